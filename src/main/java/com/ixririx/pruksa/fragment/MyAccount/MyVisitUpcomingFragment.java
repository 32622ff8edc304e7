/*
 * Shows the signed-in user's upcoming visits as a paged list, fetched 20 rows at a time from a web
 * service by the GetMyVisit background task. onCreate reads the session token and builds the
 * progress dialog, and onCreateView then wires the views and starts the first load, so that order
 * is needed. Search, the status filter dialog, pull-to-refresh and reaching the list's end each
 * reset or advance the shared fields lastId, totalLoaded, visitors and loadingMore, then start a
 * new GetMyVisit. Each task gathers rows off the UI thread. Its onPostExecute appends them to
 * visitors, builds or refreshes the adapter, and shows the list, an empty message or a toast.
 * Tapping a row hides this fragment and adds MyVisitDetail2 on top, on the back stack.
 */
package com.ixririx.pruksa.fragment.MyAccount;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.adapter.MyVisitsAdapter;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.pruksa.utils.CommonString;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVisitUpcomingFragment extends Fragment{

    //call API
    private static final String TAG = "MyVisitUpcoming";
    /**
     * Sent as sAction on every request this fragment makes.
     */
    private final String action = "getMyVisits2";
    /**
     * statusTypes is the comma-separated set of statuses sent as sType whenever no single status
     * has been chosen, through loadVisits. keyword, searchFrom and searchTo hold the last
     * submitted search, already upper-cased or converted to yyyy-MM-dd. Scroll paging reuses them
     * so a later page matches the first.
     */
    private String token = "", userId = "", companyId = "", userType = "",
            keyword = "", searchFrom = "", searchTo = "", statusTypes = "APPROVED,PENDING,UPCOMING_REJECTED,UPCOMING_CANCELLED";
    /**
     * When selectedStatuses is non-empty, refresh and paging filter the rows already in visitors
     * by these comma-separated statuses instead of asking the server. When it is empty, both fetch
     * from the server.
     */
    private String selectedStatuses = "", monthText;
    /**
     * Status string of the latest request. loadVisits resets it to statusTypes and
     * loadVisitsWithStatus stores the chosen status, so a scroll-triggered next page keeps the
     * same filter as the page before it.
     */
    private String pagingStatus = statusTypes;
    String[] flags = new String[]{"Y", "Y", "Y"};
    private SessionManager sessionManager;
    /**
     * requestParams, responseMap and dataArray are rebuilt by each GetMyVisit on its background
     * thread. responseMap is read again in onPostExecute to find the error text.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> responseMap;
    JSONArray dataArray;

    //global
    boolean success, firstLoad = true;;
    String message;
    ProgressDialog progressDialog;
    /**
     * Every row loaded since the last reset, in server order. GetMyVisit appends each page here on
     * the UI thread. Search, the filter buttons and a full refresh clear it before they reload
     * from offset 0.
     */
    ArrayList<HashMap<String, Object>> visitors = new ArrayList<HashMap<String, Object>>();
    /**
     * Holds the rows of visitors whose status is in selectedStatuses. When this list backs the
     * adapter, row positions refer to it rather than to visitors.
     */
    ArrayList<HashMap<String, Object>> filteredVisitors = new ArrayList<HashMap<String, Object>>();
    MyVisitsAdapter visitsAdapter;
    /**
     * Rows asked for per request. It is also the divisor that tells the scroll listener whether
     * the last page came back full.
     */
    final int pageSize = 20;
    /**
     * Count of rows the server returned since the last reset. It is added to before the rows are
     * parsed. Zero at a "No Record" reply means nothing matched, so the empty message is shown. A
     * larger value means the list has simply ended, so a toast is shown.
     */
    int totalLoaded;
    /**
     * Offset sent as iLastId. It starts at 0 for each new listing, and the scroll listener adds
     * pageSize to it for each further page: 0, 20, 40 and so on.
     */
    int lastId = 0;
    /**
     * Set when a next-page request starts and cleared when a reply arrives, so repeated scroll
     * events at the list's end start only one request.
     */
    Boolean loadingMore = false;
    /**
     * Set by performSearch so that an empty result shows the no-search-match text instead of the
     * pre-register prompt.
     */
    private boolean searching = false;
    ImageLoader appSettings = ImageLoader.getInstance();

    //View attribute and layout
    private LinearLayout llMsg, llArrowDown, llSearch, llEventListing, llShow, llContactParent, llFilter,
            llFilterApproved, llFilterPending, llFilterDeclined;
    /**
     * Text of the empty-state panel llMsg.
     */
    private TextView tvMsg;
    private ListView listView;
    private EditText edtSearch, edtFirstDate, edtLastDate, statusFilterText;
    private ImageView ivArrowDown, ivArrowUp;
    private Button btnSearch, btnPreRegister;
    private SwipeRefreshLayout swipeRefresh;
    private AVLoadingIndicatorView loadingIndicator;
    /**
     * Kept in a field so each filter button's listener can dismiss it after starting its load.
     */
    private AlertDialog filterDialog;
    /**
     * Last date chosen in either picker, with the month 0-based as DatePicker reports it. All
     * three stay 0 until a date is picked, and createDatePicker tests pickedYear against 0 to tell
     * whether one has been picked.
     */
    private int pickedYear, pickedMonth, pickedDay;

    /**
     * Read from the FRAGMENT_FROM_ROOT argument and passed on to the detail screen.
     */
    private String fragmentFromRoot = "";

    public MyVisitUpcomingFragment() {
        // Required empty public constructor
    }

    //fetch visits from the web service
    private class GetMyVisit extends AsyncTask<Void, Void, Void> {
        /**
         * A new WebService for each task, so each request has its own client.
         */
        WebService webService = new WebService();
        /**
         * Copies of the request values, fixed when the task is built. Later changes to the
         * fragment's fields of the same names do not affect a task that is already running.
         */
        private final String action, token, type, keyword, searchFrom, searchTo;
        private final int lastId, limit;
        /**
         * Rows parsed on the background thread. They reach visitors only in onPostExecute, so the
         * adapter's list is changed on the UI thread alone.
         */
        private final ArrayList<HashMap<String, Object>> page = new ArrayList<HashMap<String, Object>>();

        //constructor
        GetMyVisit(String action, String token, String type, String keyword,
                   String searchFrom, String searchTo, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.keyword = keyword;
            this.searchFrom = searchFrom;
            this.searchTo = searchTo;
            this.lastId = lastId;
            this.limit = limit;
        }

        /**
         * Runs off the UI thread. It posts the request, blocks until sendRequest returns, then
         * parses each JSON row into a map in page. success is set here and read by onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... v) {
            //request data from url
            requestParams = new RequestParams();
            // Parameter names are those the server reads. An empty keyword or date is sent as an
            // empty string.
            requestParams.put("sToken", token);
            requestParams.put("sAction", action);
            requestParams.put("sType", type);
            requestParams.put("sKeyword", keyword);
            requestParams.put("sSearchFrom", searchFrom);
            requestParams.put("sSearchTo", searchTo);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);

            // A blocking call. It is allowed here only because doInBackground runs on a worker
            // thread.
            responseMap = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            // On a false success nothing is parsed. onPostExecute then looks at the error entry of
            // responseMap.
            if (success) {
                try {
                    dataArray = new JSONArray(responseMap.get("data").toString());
                    // Counts the whole array, even rows a later parse failure skips. For example,
                    // 20 rows already loaded plus a page of 20 gives 40.
                    totalLoaded = totalLoaded + dataArray.length();
                    //Log something here for fetch data
                    Log.d(TAG, totalLoaded + " " + dataArray.length());

                    //use for loop to get data, first position is 0
                    for (int i = 0; i < dataArray.length(); i++) {
                        //retrieve json object (single visitor) data 1 by 1
                        JSONObject visitorObject = dataArray.getJSONObject(i);
                        // getString throws when a key is missing. The catch below then ends the
                        // loop, and the entries added before it are still appended to visitors.
                        String visitorId = visitorObject.getString("visitorId");
                        String regFormType = visitorObject.getString("regFormType");
                        String visitorType = visitorObject.getString("visitorType");
                        String residentName = visitorObject.getString("residentName");
                        String residentGender = visitorObject.getString("residentGender");
                        String residentPhoto = visitorObject.getString("residentPhoto");
                        String visitType = visitorObject.getString("visitType");
                        String status = visitorObject.getString("status");
                        String qrCode = visitorObject.getString("qrCode");
                        String visitDate = visitorObject.getString("visitDate");
                        String visitTime = visitorObject.getString("visitTime");
                        String checkIn = visitorObject.getString("checkIn");
                        String checkOut = visitorObject.getString("checkOut");

                        //store into visitor hashmap
                        HashMap<String, Object> visitor = new HashMap<String, Object>();
                        // Keys match the JSON names. The row-tap listeners read visitorId from
                        // these maps to open the detail screen.
                        visitor.put("visitorId", visitorId);
                        visitor.put("regFormType", regFormType);
                        visitor.put("visitorType", visitorType);
                        visitor.put("residentName", residentName);
                        visitor.put("residentGender", residentGender);
                        visitor.put("residentPhoto", residentPhoto);
                        visitor.put("visitType", visitType);
                        visitor.put("status", status);
                        visitor.put("qrCode", qrCode);
                        visitor.put("visitDate", visitDate);
                        visitor.put("visitTime", visitTime);
                        visitor.put("checkIn", checkIn);
                        visitor.put("checkOut", checkOut);

                        page.add(visitor);
                    }
                } catch (JSONException e) {
                    // A parse failure is only logged. success stays true, so onPostExecute still
                    // shows whatever rows were parsed.
                    e.printStackTrace();
                    // Log something here if fail to catch data
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                //Log error here
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * Runs on the UI thread after doInBackground. It merges page into visitors, hides
         * whichever loader onPreExecute showed, then chooses the list, the empty panel or a toast.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Appended before the isAdded check, so the rows are kept even if the fragment was
            // detached while the request ran.
            visitors.addAll(page);
            // a new listing's first page lets paging start again
            if (lastId == 0) loadingMore = false;

            // firstLoad has not changed since onPreExecute, so this branch hides the same loader
            // that onPreExecute showed.
            if (!firstLoad) {
                progressDialog.dismiss();
            } else {
                CommonUtilities.hideLoader(loadingIndicator);
            }
            // getResources, the views and getActivity are only usable while the fragment is
            // attached, so all UI work waits on this check.
            if (isAdded()) {
                if (success) {
                    // Hides every other child of llContactParent, then shows the list container.
                    MyVisitUpcomingFragment.this.showOnlyChild(llShow);
                    swipeRefresh.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    llMsg.setVisibility(View.GONE);

                    // This lastId is the task's own copy, fixed when the request was built, so
                    // later changes to the fragment's field do not affect it. At offset 0 a fresh
                    // adapter is built over visitors. Later pages only notify the existing
                    // adapter, because the page was just appended to that same list.
                    if (lastId == 0) {
                        try {
                            // The adapter wraps visitors itself, not a copy. Pages appended later
                            // show up through notifyDataSetChanged without building a new adapter.
                            visitsAdapter = new MyVisitsAdapter(getActivity(), visitors,
                                    R.layout.list_single_resident_visitor_item, new String[]{}, new int[]{});
                            listView.setAdapter(visitsAdapter);
                            listView.setTextFilterEnabled(true);
                            visitsAdapter.notifyDataSetChanged();

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position,
                                                        long id) {

                                    // rowTapAllowed is a shared flag. It is cleared before
                                    // navigating, so a second tap while it is false only logs and
                                    // cannot open a second detail screen.
                                    if (CommonUtilities.rowTapAllowed) {
                                        CommonUtilities.rowTapAllowed = false;
                                        CommonUtilities.prepareNavigation(getActivity(), userType);
                                        HashMap<String, Object> visitor = (HashMap) visitsAdapter.getItem(position);
                                        String visitorId = (String) visitor.get("visitorId");
                                        // The detail screen gets the visitor id, a caller tag and
                                        // fragmentFromRoot as arguments.
                                        Fragment fragment = new MyVisitDetail2();
                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("ID", visitorId);
                                        bundle.putString("caller", "MyUpcomingVisitFragment");
                                        bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                                        fragment.setArguments(bundle);

                                        FragmentTransaction fragmentTx = fragmentManager.beginTransaction();
                                        // This fragment is hidden rather than replaced, and the
                                        // transaction goes on the back stack. Back therefore shows
                                        // this list again with its rows and scroll position
                                        // intact.
                                        fragmentTx.hide(MyVisitUpcomingFragment.this);
                                        fragmentTx.add(R.id.frame_container, fragment);
                                        fragmentTx.addToBackStack(TAG);
                                        fragmentTx.commit();
                                    } else {
                                        Log.d(TAG, "flag disable");
                                    }

                                }
                            });

                        } catch (Exception e) {
                            Log.e(TAG, "ERROR :" + e.getMessage());
                        }
                    } else {
                        // A later page was appended to the list the current adapter already wraps,
                        // so a notify is enough.
                        visitsAdapter.notifyDataSetChanged();
                    }

                    // Lets the scroll listener ask for the next page again. On a failed reply
                    // loadingMore stays as it was, apart from the offset-0 reset above.
                    loadingMore = false; //set loadingMore to false so the app can load new data when touch the end of the visitor listView
                } else {
                    // Only a "No Record" error changes the screen. Any other error leaves the
                    // current list as it is.
                    Object result = responseMap.get("error");
                    if(result.equals("No Record")) {
                        Log.d("Robin", String .valueOf(totalLoaded));
                        // Nothing loaded since the last reset means the query matched nothing, so
                        // the empty panel replaces the list. Otherwise an earlier page already
                        // filled the list and only this next page was empty.
                        if(totalLoaded == 0 ) {
                            showOnlyChild(llMsg);
                            swipeRefresh.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            llMsg.setVisibility(View.VISIBLE);

                            // The empty text depends on whether the user has searched. Only the
                            // non-search case relabels the pre-register button.
                            if (searching) {
                                tvMsg.setText(getResources().getString(R.string.txt_no_check_in_search));
                            } else {
                                tvMsg.setText(getResources().getString(R.string.txt_no_invited_my_visit));
                                btnPreRegister.setText(getResources().getString(R.string.txt_pre_registration_now));
                            }

                        } else {
                            // No toast is shown when the request asked for a single row.
                            if (limit != 1) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visit), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                //tell the program that first time has load, and all other load is not first time
                firstLoad = false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //show the inline loader on the first load, otherwise the progress dialog
            if (firstLoad) {
                // The first load shows the inline indicator inside the layout. Every later load
                // uses the modal progress dialog.
                CommonUtilities.showLoader(loadingIndicator);
            } else {
                // Not cancelable, so the user cannot dismiss it before onPostExecute does.
                progressDialog.setCancelable(false);
                // Color 0 is fully transparent, so only the custom layout below is visible.
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                progressDialog.show();
                // Set after show, so it replaces the content the dialog builds when it is first
                // shown with the app's loading layout.
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }
    }

    //call loadVisits method to start call API
    private void loadVisits(int lastId, int limit, String keyword, String from, String to) {
        // Requests every status in statusTypes and resets pagingStatus. Later scroll pages
        // therefore ask for all statuses again, even after the filter dialog has been used.
        pagingStatus = statusTypes;
        // Check internet connection
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            // Call API
            if (CommonUtilities.isHostReachable()) {
                // The task is started only after both the network and the host checks pass. When
                // either fails, a message dialog appears and lastId and loadingMore keep whatever
                // values the caller set.
                new GetMyVisit(action, token,
                        statusTypes, keyword, from, to, lastId, limit).execute();
            } else {
                // Closes any progress dialog held by CommonUtilities before showing the message.
                CommonUtilities.dismissProgressDialog();
                String txt = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), txt, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Same flow as loadVisits, but sends the given single status as sType and remembers it in
     * pagingStatus for later pages.
     */
    private void loadVisitsWithStatus(int lastId, int limit, String keyword, String from, String to, String status) {
        pagingStatus = status;
        // Check internet connection
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            // Call API
            if (CommonUtilities.isHostReachable()) {
                new GetMyVisit(action, token,
                        status, keyword, from, to, lastId, limit).execute();
            } else {
                CommonUtilities.dismissProgressDialog();
                String txt = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), txt, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /*
     * Method to convert date from dd MMM yyyy to yyyy-MM-dd
     *
     * */
    public static String toIsoDate(String str_date) {
        // Parses an English day, three-letter month and four-digit year and writes year-month-day
        // with zero padding. DateFormat.parse(String) stops at the end of the pattern, so the
        // trailing space the date listeners add is ignored.
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat requiredFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // Stays null when parsing fails, and the caller then sends that null as the search date.
        String toIsoDate = null;
        try {
            toIsoDate = requiredFormat.format(formatter.parse(str_date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return toIsoDate;
    }

    //hide every child of the contact container, then show the given view
    private void showOnlyChild(View view) {
        // Only one child of llContactParent is shown at a time: the list container or the
        // empty-message panel.
        int childCount = llContactParent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            llContactParent.getChildAt(i).setVisibility(View.GONE);
        }
        view.setVisibility(View.VISIBLE);
    }

    //draw the layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, looks up every view, attaches the listeners, then starts the first
        // load with lastId 0. firstLoad is still true at that point, so the inline indicator is
        // used.
        View view = inflater.inflate(R.layout.fragment_my_visits, container, false);

        llMsg = (LinearLayout)view.findViewById(R.id.linear_msg);
        tvMsg = (TextView) view.findViewById(R.id.tv_msg);
        listView = (ListView) view.findViewById(R.id.listView);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);

        //include view
        llMsg = (LinearLayout) view.findViewById(R.id.linear_msg);
        tvMsg = (TextView) view.findViewById(R.id.tv_msg);
        listView = (ListView) view.findViewById(R.id.listView);

        //search
        llArrowDown = (LinearLayout) view.findViewById(R.id.vh_ll_arrow_down);
        llSearch = (LinearLayout) view.findViewById(R.id.vh_ll_search);
        llEventListing = (LinearLayout) view.findViewById(R.id.vh_ll_event_listing);
        edtSearch = (EditText) view.findViewById(R.id.vh_edt_input_search);
        llContactParent = (LinearLayout) view.findViewById(R.id.ll_contact_parent);
        llShow = (LinearLayout) view.findViewById(R.id.linear_show);
        llFilter = (LinearLayout) view.findViewById(R.id.ll_filter);
        llFilterApproved = (LinearLayout) view.findViewById(R.id.ll_filter_approved);
        llFilterPending = (LinearLayout) view.findViewById(R.id.ll_filter_pending);
        llFilterDeclined = (LinearLayout) view.findViewById(R.id.ll_filter_declined);

        // Makes the status filter row visible.
        llFilter.setVisibility(View.VISIBLE);

        // This EditText acts as a button. A tap opens the status dialog, and each dialog button
        // writes its status label into the field.
        statusFilterText = (EditText) view.findViewById(R.id.img_filter);
        statusFilterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStatusFilter();
            }
        });

        // The keyword box searches by name.
        edtSearch.setHint(getResources().getString(R.string.txt_search_name));

        edtFirstDate = (EditText) view.findViewById(R.id.vh_edt_first_date);
        edtFirstDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id 1 gives the from-date picker, and id 2 gives the to-date picker with its
                // minimum date.
                Dialog dialog = createDatePicker(1);
                dialog.show();
            }
        });

        edtLastDate = (EditText) view.findViewById(R.id.vh_edt_last_date);
        edtLastDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = createDatePicker(2);
                dialog.show();
            }
        });
        ivArrowDown = (ImageView) view.findViewById(R.id.vh_in_arrow_down);
        ivArrowDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arrow buttons toggle between the expanded search panel and the collapsed
                // arrow row.
                llSearch.setVisibility(View.VISIBLE);
                llArrowDown.setVisibility(View.GONE);
            }
        });

        ivArrowUp = (ImageView) view.findViewById(R.id.vh_iv_arrow_up);
        ivArrowUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                llSearch.setVisibility(View.GONE);
                llArrowDown.setVisibility(View.VISIBLE);
            }
        });

        //button to call search event
        btnSearch = (Button) view.findViewById(R.id.vh_btn_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // performSearch acts only on the exact command "Search".
                    performSearch("Search", v);
                    hideKeyboard(v);
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), "Search Error", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Error :" + ex);
                }
            }
        });

        btnPreRegister = (Button) view.findViewById(R.id.btn_pre_register);
        btnPreRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // prepareNavigation runs before the pre-register screen is added, as it does
                // before the detail screen.
                CommonUtilities.prepareNavigation(getActivity(), userType);
                Fragment fragment = new SearchNeighbourhoodFragmentNew();
                Bundle bundle = new Bundle();

                // Tells the neighbourhood search screen that it was opened from this list.
                bundle.putString("FRAGMENT_FROM", "MyVisitUpcoming");
                fragment.setArguments(bundle);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTx = fragmentManager.beginTransaction();
                // Added on top of this hidden fragment and put on the back stack, the same way as
                // the detail screen.
                fragmentTx.add(R.id.frame_container, fragment);
                fragmentTx.hide(MyVisitUpcomingFragment.this);
                fragmentTx.addToBackStack(TAG);
                fragmentTx.commit();
            }
        });

        //set on pull to refresh listener
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The same network and host checks as loadVisits. On failure a message is shown
                // and the listing is left unchanged.
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        swipeRefresh.setRefreshing(true);

                        // Emptied first so that rows from an earlier filtered refresh are not
                        // added a second time.
                        filteredVisitors.clear(); //to avoid same data from adding to the visitor ArrayList
                        lastId = 0;

                        // With a local status filter, refresh only re-filters the rows already
                        // loaded and sends no request. Otherwise everything is reset and the first
                        // page of all statuses is fetched again.
                        if (!selectedStatuses.equals("")) {
                            String[] split_selectedStatuses = selectedStatuses.split(",");

                            for (int st = 0; st < split_selectedStatuses.length; st++) {
                                String status = split_selectedStatuses[st];
                                // Rows are grouped in the order the statuses are listed. For
                                // example, "PENDING,APPROVED" puts all pending rows before all
                                // approved ones, each group in load order.
                                for (int r = 0; r < visitors.size(); r++) {
                                    if (visitors.get(r).get("status").equals(status)) {
                                        filteredVisitors.add(visitors.get(r));
                                    }
                                }
                            }

                            try {
                                // The adapter now wraps filteredVisitors, so tapped positions
                                // index that list. The click listener is attached again because it
                                // reads through the new adapter.
                                visitsAdapter = new MyVisitsAdapter(getActivity(), filteredVisitors,
                                        R.layout.list_single_resident_visitor_item, new String[]{}, new int[]{});
                                listView.setAdapter(visitsAdapter);
                                listView.setTextFilterEnabled(true);
                                visitsAdapter.notifyDataSetChanged();
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                                            long id) {

                                        if (CommonUtilities.rowTapAllowed) {
                                            CommonUtilities.rowTapAllowed = false;
                                            HashMap<String, Object> visitor = (HashMap) visitsAdapter.getItem(position);
                                            String visitorId = (String) visitor.get("visitorId");
                                            Fragment fragment = new MyVisitDetail2();
                                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                            Bundle bundle = new Bundle();
                                            bundle.putString("ID", visitorId);
                                            bundle.putString("caller", "MyUpcomingVisitFragment");
                                            bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                                            fragment.setArguments(bundle);

                                            FragmentTransaction fragmentTx = fragmentManager.beginTransaction();
                                            fragmentTx.hide(MyVisitUpcomingFragment.this);
                                            fragmentTx.add(R.id.frame_container, fragment);
                                            fragmentTx.addToBackStack(TAG);
                                            fragmentTx.commit();
                                        } else {
                                            Log.d(TAG, "flag disable");
                                        }

                                    }
                                });
                            } catch (Exception e) {
                                Log.e(TAG, "ERROR :" + e.getMessage());
                            }
                        } else {
                            // A full reset of the list, the row count and the stored search terms.
                            // The filter label is also cleared because loadVisits asks for all
                            // statuses.
                            visitors.clear();
                            totalLoaded = 0;
                            keyword = "";
                            searchFrom = "";
                            searchTo = "";
                            statusFilterText.getText().clear();
                            loadVisits(lastId, pageSize,"", "", "");
                        }

                        // Clears the shared logged-out flag held by CommonUtilities.
                        CommonUtilities.loggedOutFlag = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String txt = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), txt, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String txt = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), txt, false);
                }
                // The pull spinner is stopped at once. The GetMyVisit task shows its own progress
                // dialog while the reload runs.
                swipeRefresh.setRefreshing(false);
            }
        });

        //check for pagination
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // do nothing
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                //replace Adapter with the new data or make more request to load more data using pagination
                if(totalLoaded >= totalItemCount){
                    // Fires only when the list is longer than the screen and its last row is
                    // visible. A list that fits on one screen never asks for more.
                    if(totalItemCount  > visibleItemCount && (firstVisibleItem + visibleItemCount == totalItemCount) && (totalItemCount != 0)){
                        // A full last page suggests more rows may follow. For example, 20 loaded
                        // gives 20 % 20 == 0 and a request at offset 20. A page of 15 more makes
                        // 35, and 35 % 20 != 0 stops paging. Exactly 40 makes one more request,
                        // and a "No Record" reply then shows the no-more toast.
                        if((totalItemCount % pageSize == 0) && (loadingMore == false) ) {
                            // Set before the request starts, so later onScroll calls for the same
                            // position skip this block until onPostExecute clears it.
                            loadingMore = true;
                            // Moves the offset by one page, for example from 0 to 20.
                            lastId = lastId + pageSize;

                            // The local-filter branch rebuilds the adapter over filteredVisitors
                            // without sending a request.
                            if (!selectedStatuses.equals("")) {
                                String[] split_selectedStatuses = selectedStatuses.split(",");

                                for (int st = 0; st < split_selectedStatuses.length; st++) {
                                    String status = split_selectedStatuses[st];
                                    for (int r = 0; r < visitors.size(); r++) {
                                        if (visitors.get(r).get("status").equals(status)) {
                                            filteredVisitors.add(visitors.get(r));
                                        }
                                    }
                                }

                                try {
                                    visitsAdapter = new MyVisitsAdapter(getActivity(), filteredVisitors,
                                            R.layout.list_single_resident_visitor_item, new String[]{}, new int[]{});
                                    listView.setAdapter(visitsAdapter);
                                    listView.setTextFilterEnabled(true);
                                    visitsAdapter.notifyDataSetChanged();
                                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                                                long id) {

                                            if (CommonUtilities.rowTapAllowed) {
                                                CommonUtilities.rowTapAllowed = false;
                                                HashMap<String, Object> visitor = (HashMap) visitsAdapter.getItem(position);
                                                String visitorId = (String) visitor.get("visitorId");
                                                Fragment fragment = new MyVisitDetail2();
                                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                                Bundle bundle = new Bundle();
                                                bundle.putString("ID", visitorId);
                                                bundle.putString("caller", "MyUpcomingVisitFragment");
                                                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                                                fragment.setArguments(bundle);

                                                FragmentTransaction fragmentTx = fragmentManager.beginTransaction();
                                                fragmentTx.hide(MyVisitUpcomingFragment.this);
                                                fragmentTx.add(R.id.frame_container, fragment);
                                                fragmentTx.addToBackStack(TAG);
                                                fragmentTx.commit();
                                            } else {
                                                Log.d(TAG, "flag disable");
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.e(TAG, "ERROR :" + e.getMessage());
                                }
                            } else {
                                // Uses pagingStatus and the stored search terms, so the next page
                                // follows the same status and search as the pages above it.
                                loadVisitsWithStatus(lastId, pageSize, keyword, searchFrom, searchTo, pagingStatus);
                            }
                        }

                    }
                }

            }
        });

        // keyword, searchFrom and searchTo are still empty here, so the first load asks for every
        // upcoming status with no search.
        loadVisits(lastId, pageSize,keyword, searchFrom, searchTo);

        return view;
    }

    /**
     * Reads the search panel, checks that a from-date has a to-date, converts both dates to
     * yyyy-MM-dd, upper-cases the keyword, and reloads from offset 0 with all statuses.
     */
    public void performSearch(String command, View v) {
        if (command.equals("Search")) {
            // Set before validation, so even a rejected search makes a later empty result show the
            // no-match text.
            searching = true;
            boolean cancel = false;
            View focusView = null;
            // Clears errors from the previous attempt.
            edtFirstDate.setError(null);
            edtLastDate.setError(null);

            // Stored in the fields, not in locals, so scroll paging sends the same terms for later
            // pages.
            keyword = edtSearch.getText().toString();
            searchFrom = edtFirstDate.getText().toString();
            searchTo = edtLastDate.getText().toString();

            // A from-date without a to-date is rejected. A to-date alone, or no dates, is
            // accepted.
            if (!TextUtils.isEmpty(searchFrom) && TextUtils.isEmpty(searchTo)) {
                edtLastDate.setError(getString(R.string.error_field_required));
                focusView = edtLastDate;
                cancel = true;
            }

            // On an error the panel stays open and focus moves to the field with the error. No
            // request is sent.
            if (cancel) {
                focusView.requestFocus();
            } else {
                llSearch.setVisibility(View.GONE);
                llArrowDown.setVisibility(View.VISIBLE);

                // Only non-empty dates are converted. An empty one stays "" and is sent as "".
                if (!searchFrom.equals("")) {
                    searchFrom = toIsoDate(searchFrom);
                }

                if (!searchTo.equals("")) {
                    searchTo = toIsoDate(searchTo);
                }

                // Upper-cased before sending. The shown code does not change case anywhere else.
                keyword = keyword.toUpperCase();

                // Perform search
                visitors.clear();
                // A new search always starts at offset 0 with a zero count, so an empty reply
                // shows the empty panel.
                lastId = 0;
                totalLoaded = 0;
                // Goes through loadVisits, which sets pagingStatus back to all statuses, so a
                // status chosen earlier in the filter dialog is not part of the search.
                loadVisits(lastId, pageSize, keyword, searchFrom, searchTo);

                // The inputs are cleared after the values were copied into the fields, so the
                // running request and later pages still use them.
                edtFirstDate.setText("");
                edtLastDate.setText("");
                edtSearch.setText("");
            }
        }
    }

    public void hideKeyboard(View view) {
        // Hides the soft keyboard for the window that holds the given view.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView. The token and progressDialog it sets up must exist before the
        // first GetMyVisit starts.
        super.onCreate(savedInstanceState);
        // Built once here and reused by every load after the first.
        progressDialog = new ProgressDialog(getActivity());

        //get user details from session manager
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Called before the user details are read.
        sessionManager.redirectToLogin();
        HashMap<String, String> userDetails = sessionManager.getUserDetails();
        // The token is sent with every request. userType is passed to prepareNavigation.
        token = userDetails.get("token");
        userId = userDetails.get("userid");
        companyId = userDetails.get("companyid");
        userType = userDetails.get("usertype");

        // fragmentFromRoot keeps its empty default when no arguments are set.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
        }

        Log.d(TAG, "fragment from root: " + fragmentFromRoot);
    }

    /**
     * Each dialog button resets paging and starts a one-status load. Go by label and status, not
     * by the button names: btnChkAll is labelled accept and sends APPROVED, btnChkApprove pending
     * and PENDING, btnChkPending rejected and UPCOMING_REJECTED, btnChkRejected cancelled and
     * UPCOMING_CANCELLED.
     */
    public void showStatusFilter() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogView = inflater.inflate(R.layout.dialog_filter_status, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        // setCanceledOnTouchOutside(true) is called after the dialog is created, so a tap outside
        // still closes it, with no new load and no change to the filter text.
        dialogBuilder.setCancelable(false);

        final LinearLayout layout_root = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        final Button btnChkAll = (Button) dialogView.findViewById(R.id.btn_chk_all);
        final Button btnChkApprove = (Button) dialogView.findViewById(R.id.btn_chk_approve);
        final Button btnChkPending = (Button) dialogView.findViewById(R.id.btn_chk_pending);
        final Button btnChkRejected = (Button) dialogView.findViewById(R.id.btn_chk_rejected);

        // From Lollipop on, the root and the top and bottom buttons get the rounded dialog
        // backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            btnChkAll.setBackgroundResource(R.drawable.common_dialog_button_white_top);
            btnChkRejected.setBackgroundResource(R.drawable.common_dialog_button_white);
        }

        try{
            btnChkAll.setText(getResources().getString(R.string.txt_status_accept));
            btnChkApprove.setText(getResources().getString(R.string.txt_status_pending));
            btnChkPending.setText(getResources().getString(R.string.txt_rejected));
            btnChkRejected.setText(getResources().getString(R.string.txt_cancelled));
        }catch(Exception ex){
            Log.e(TAG, ""+ex.getMessage());
        }

        filterDialog = dialogBuilder.create();
        // A transparent window background lets the rounded root drawable show without a frame
        // behind it.
        filterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        filterDialog.show();

        btnChkAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // lastId and totalLoaded go back to 0 and visitors is emptied, so the chosen
                // status starts a fresh list. An empty result then shows the empty panel instead
                // of a toast.
                lastId = 0;
                visitors.clear();
                statusFilterText.setText(getResources().getString(R.string.txt_status_accept));
                totalLoaded = 0;
                // The stored keyword and dates are kept, so a search made earlier still narrows
                // the filtered list.
                loadVisitsWithStatus(lastId, pageSize, keyword, searchFrom, searchTo, "APPROVED");
                filterDialog.dismiss();
                hideKeyboard(v);
            }
        });

        btnChkApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastId = 0;
                visitors.clear();
                statusFilterText.setText(getResources().getString(R.string.txt_status_pending));
                totalLoaded = 0;
                // Same reset as the approved button, but sends PENDING.
                loadVisitsWithStatus(lastId, pageSize, keyword, searchFrom, searchTo, "PENDING");
                filterDialog.dismiss();
                hideKeyboard(v);
            }
        });

        btnChkPending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastId = 0;
                visitors.clear();
                statusFilterText.setText(getResources().getString(R.string.txt_rejected));
                lastId = 0;
                totalLoaded = 0;
                // Same reset, but sends UPCOMING_REJECTED.
                loadVisitsWithStatus(lastId, pageSize, keyword, searchFrom, searchTo, "UPCOMING_REJECTED");
                filterDialog.dismiss();
                hideKeyboard(v);
            }
        });

        btnChkRejected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastId = 0;
                visitors.clear();
                statusFilterText.setText(getResources().getString(R.string.txt_cancelled));
                lastId = 0;
                totalLoaded = 0;
                // Same reset, but sends UPCOMING_CANCELLED.
                loadVisitsWithStatus(lastId, pageSize, keyword, searchFrom, searchTo, "UPCOMING_CANCELLED");
                filterDialog.dismiss();
                hideKeyboard(v);
            }
        });

        filterDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Pads to two digits. For example, 7 becomes "07" and 12 stays "12". A four-digit year is
     * returned unchanged.
     */
    private static String padTwo(int number) {
        return (number >= 10) ? String.valueOf(number) : "0" + number;
    }

    /**
     * Fills the from-date field as day, month name and year with a trailing space. It also writes
     * the shared picked fields, which the to-date picker uses as its start and minimum.
     */
    private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            pickedYear = year;
            pickedMonth = monthOfYear;
            pickedDay = dayOfMonth;
            // DatePicker months are 0-based, so 1 is added before the name lookup. For example, 0
            // becomes 1.
            monthText = CommonString.getMonthName(pickedMonth + 1);
            // For toIsoDate to parse this text, the month name must match the English MMM pattern.
            // Otherwise the search date becomes null.
            edtFirstDate.setText(new StringBuilder().append(padTwo(pickedDay)).append(" ").append(monthText).append(" ").append(padTwo(pickedYear)).append(" "));
        }
    };

    /**
     * Writes the same shared picked fields as the from-date listener. After a to-date is chosen,
     * reopening the to-date picker starts from that date instead of the from-date.
     */
    private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            pickedYear = year;
            pickedMonth = monthOfYear;
            pickedDay = dayOfMonth;
            monthText = CommonString.getMonthName(pickedMonth + 1);
            edtLastDate.setText(new StringBuilder().append(padTwo(pickedDay)).append(" ").append(monthText).append(" ").append(padTwo(pickedYear)).append(" "));
        }
    };

    /**
     * Id 1 builds the from-date picker and id 2 the to-date picker. Any other id gives null, and
     * both callers pass 1 or 2.
     */
    protected Dialog createDatePicker(int id) {
        switch (id) {
            case 1:
                try {
                    // The from-date picker always opens at today, with no minimum date.
                    final Calendar cal = Calendar.getInstance();
                    int mYear = cal.get(Calendar.YEAR);
                    int mMonth = cal.get(Calendar.MONTH);
                    int mDay = cal.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), fromDateListener, mYear, mMonth, mDay);
                    datePickerDialog.getDatePicker();
                    Calendar.getInstance();

                    return datePickerDialog;
                }catch (Exception e){
                    // On an exception the picker opens at the last picked date. Before any pick,
                    // that is year 0, month 0, day 0.
                    return new DatePickerDialog(getActivity(), fromDateListener, pickedYear, pickedMonth, pickedDay);
                }
            // The to-date picker opens at the last picked date and allows nothing earlier. Before
            // any date is picked, it opens at today.
            case 2:
                try {
                    Calendar startCalendar = Calendar.getInstance();
                    // Before any pick all three values are 0, so these additions leave today
                    // unchanged. After a pick, the set call below overrides the result.
                    startCalendar.add(Calendar.YEAR, pickedYear);
                    startCalendar.add(Calendar.MONTH, pickedMonth);
                    startCalendar.add(Calendar.DATE, pickedDay);
                    if (pickedYear != 0) {
                        // Keeps the current time of day, so the minimum below is that time on the
                        // picked day.
                        startCalendar.set(pickedYear, pickedMonth, pickedDay);
                    }

                    final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), toDateListener,
                            startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));
                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    // The minimum is set only once a date has been picked. Until then any date can
                    // be chosen.
                    if (pickedYear != 0) {
                        datePicker.setMinDate(startCalendar.getTimeInMillis());
                    }

                    return datePickerDialog;
                }catch (Exception e){
                    // Same fallback as the from-date picker, using the last picked values.
                    return new DatePickerDialog(getActivity(), toDateListener, pickedYear, pickedMonth, pickedDay);
                }
        }
        return null;
    }
}
