/*
 * Shows a resident's visitors whose status is CHECKED_IN as a list that can be searched and is
 * fetched from the web service in pages of 20. Every load goes through loadVisitors, which checks
 * connectivity and then starts a GetVisitors task. The task fetches one page off the main thread,
 * and onPostExecute appends it to the shared visitors list, building a new adapter for a fresh
 * listing (offset 0) and only refreshing it otherwise. Search, pull-to-refresh and
 * scroll-to-bottom share keyword, dateFrom, dateTo, offset, loadedCount and loadingMore, so a new
 * listing must clear visitors and zero offset and loadedCount before loading. Tapping a row or the
 * invite button adds another fragment over frame_container and hides this one on the back stack.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.adapter.CustomResidenceVisitorAdapter;
import com.ixririx.pruksa.utils.CommonString;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorCheckedInFragment extends Fragment {

    /**
     * Sent as sAction on every request GetVisitors makes.
     */
    private final String action = "getVisitors3";
    /**
     * Read from the FRAGMENT_FROM_ROOT argument and passed on unchanged to the visitor profile
     * fragment.
     */
    private String fragmentFromRoot = "";
    /**
     * keyword, dateFrom and dateTo hold the last submitted search, uppercased and converted to
     * yyyy-MM-dd. Refresh and paging reuse them until the next search replaces them.
     */
    private String token = "", userId = "", companyId = "", userType = "", keyword = "", dateFrom = "", dateTo = "";
    /**
     * Sent as sType, which selects the visitor state the service returns.
     */
    private String status = "CHECKED_IN";
    private LinearLayout messageLayout, eventListingLayout, searchLayout;
    private RelativeLayout loadingLayout;
    private TextView messageText;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout arrowDownLayout, contentLayout,contactLayout;
    private ImageView searchArrowDown, searchArrowUp;
    private EditText searchInput, firstDateEdit, lastDateEdit;
    private Button searchButton, inviteButton;
    private ListView listView;
    private SessionManager sessionManager;
    CustomResidenceVisitorAdapter adapter;
    /**
     * Modal spinner used for every load after the first one; the first load shows loadingLayout
     * inside the screen instead.
     */
    ProgressDialog progressDialog;
    String noInternetText;
    /**
     * Each GetVisitors run overwrites response, success and dataArray in doInBackground and reads
     * them back in onPostExecute, so they always describe the most recent response.
     */
    HashMap<String, Object> response;
    boolean success;
    JSONArray dataArray;
    /**
     * Running total of rows the server returned for the current listing. The scroll listener
     * compares it with the list size, and when it is zero a No Record answer means the listing is
     * empty.
     */
    int loadedCount;
    RequestParams request = new RequestParams();
    /**
     * visitors is the list the adapter displays; pages are appended to it in onPostExecute on the
     * main thread.
     */
    ArrayList<HashMap<String, Object>> visitors = new ArrayList<>(), pendingVisitors = new ArrayList<>();
    final int pageSize = 20;
    /**
     * Start position of the next page, sent as iLastId. It grows by pageSize for each extra page,
     * so the third page is requested with 40.
     */
    int offset = 0;
    /**
     * Set when a next-page request starts so that further scroll callbacks do not start another
     * one; it is cleared in onPostExecute.
     */
    Boolean loadingMore = false;
    /**
     * True until the first response reaches an attached fragment; it decides between the in-layout
     * loading view and the progress dialog.
     */
    boolean firstLoad = true;
    /**
     * Set once a search is submitted and not cleared in this class; it picks the no-results
     * message and hides the invite button.
     */
    private boolean searching = false;
    ImageLoader helper = ImageLoader.getInstance();
    String[] flags = {"Y", "Y", "Y"};
    private String lastQuery = "";

    public VisitorCheckedInFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once here, then shown and dismissed by GetVisitors on later loads.
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        // token is sent with each request; userType is handed to prepareNavigation before the
        // invite screen opens.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // Arguments are optional; without them fragmentFromRoot stays empty.
        Bundle b = getArguments();
        if (b != null) {
            fragmentFromRoot = b.getString("FRAGMENT_FROM_ROOT");
        }
        Log.d("VisitorCheckedIn", "fragment from root: " + fragmentFromRoot);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visitor_registration_approval, container, false);

        //region findViewById
        messageLayout = (LinearLayout) view.findViewById(R.id.linear_msg);
        messageText = (TextView) view.findViewById(R.id.tv_msg);
        listView = (ListView) view.findViewById(R.id.listView);
        arrowDownLayout = (LinearLayout) view.findViewById(R.id.vh_ll_arrow_down);
        searchLayout = (LinearLayout) view.findViewById(R.id.vh_ll_search);
        eventListingLayout = (LinearLayout) view.findViewById(R.id.vh_ll_event_listing);
        searchInput = (EditText) view.findViewById(R.id.vh_edt_input_search);
        contactLayout = (LinearLayout) view.findViewById(R.id.ll_contact_parent);
        contentLayout = (LinearLayout) view.findViewById(R.id.linear_show);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_contact_loading);
        //endregion

        searchInput.setHint(getResources().getString(R.string.txt_search_name));

        firstDateEdit = (EditText) view.findViewById(R.id.vh_edt_first_date);
        // Both date fields open a picker on click, so their text normally comes from the listeners
        // in the picker's dd MMM yyyy form.
        firstDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id 1 selects the from-date picker and id 2 the to-date picker in
                // createDatePickerDialog.
                createDatePickerDialog(1).show();
            }
        });

        lastDateEdit = (EditText) view.findViewById(R.id.vh_edt_last_date);
        lastDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePickerDialog(2).show();
            }
        });

        searchArrowDown = (ImageView) view.findViewById(R.id.vh_in_arrow_down);
        // The two arrows switch between the expanded search form and the collapsed bar; each
        // handler shows one and hides the other.
        searchArrowDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.VISIBLE);
                arrowDownLayout.setVisibility(View.GONE);
            }
        });

        searchArrowUp = (ImageView) view.findViewById(R.id.vh_iv_arrow_up);
        searchArrowUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
            }
        });

        searchButton = (Button) view.findViewById(R.id.vh_btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An exception from validation, date conversion or starting the load shows a toast
                // instead of escaping the click handler.
                try {
                    handleAction("Search", v);
                    hideKeyboard(v);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Search Error", Toast.LENGTH_SHORT).show();
                    Log.e("VisitorCheckedIn", "Error :" + e);
                }
            }
        });

        inviteButton = (Button) view.findViewById(R.id.btn_pre_register);
        inviteButton.setText(getResources().getString(R.string.txt_invite_now));
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtilities.prepareNavigation(getActivity(), userType);
                //menambah fragment kedalam Frame
                Fragment inviteFrag = new InvitationFragment();
                Bundle b = new Bundle();
                b.putString("FRAGMENT_FROM", "VisitorCheckedIn");
                inviteFrag.setArguments(b);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Adding and hiding, rather than replacing, keeps this fragment and its loaded
                // list alive, and the back-stack entry lets Back reveal it again.
                ft.add(R.id.frame_container, inviteFrag);
                ft.hide(VisitorCheckedInFragment.this);
                ft.addToBackStack("VisitorCheckedIn");
                ft.commit();
            }
        });

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list is cleared only when a request can be sent; otherwise the current rows
                // stay and a dialog explains why.
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        refreshLayout.setRefreshing(true);
                        // Resetting visitors, offset and loadedCount starts a new listing, so
                        // onPostExecute builds a fresh adapter. The last search filters stay in
                        // effect.
                        visitors.clear();
                        offset = 0;
                        loadedCount = 0;
                        loadVisitors(offset, pageSize, keyword, dateFrom, dateTo);
                        CommonUtilities.loggedOutFlag = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
                }
                // The request runs asynchronously, so the pull indicator is hidden right after it
                // starts; onPreExecute shows the progress dialog instead.
                refreshLayout.setRefreshing(false);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Paging happens only when every row shown came from the server and the list is
                // longer than the screen, so a short list that fits never asks for more.
                if (loadedCount >= totalItemCount && totalItemCount > visibleItemCount) {
                    // True once the last row is in view.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                        if (totalItemCount % pageSize == 0) { //a full last page means more items may follow
                            if (!loadingMore) {
                                loadingMore = true;
                                // Example: with 40 rows loaded and row 40 visible, 40 % 20 is 0,
                                // so offset becomes 40 and the third page is requested. With 35
                                // rows the remainder is 15, so nothing is loaded.
                                offset += pageSize;
                                loadVisitors(offset, pageSize, keyword, dateFrom, dateTo);
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }
        });

        // First page, with an empty keyword and no dates.
        loadVisitors(offset, pageSize, keyword, dateFrom, dateTo);
        return view;
    }

    /**
     * Only the "Search" action is handled; any other value does nothing.
     */
    public void handleAction(String action, View v) {
        if (action.equals("Search")) {

            boolean cancel = false;
            searching = true;
            View focusView = null;
            firstDateEdit.setError(null);
            lastDateEdit.setError(null);

            keyword = searchInput.getText().toString();
            dateFrom = firstDateEdit.getText().toString();
            dateTo = lastDateEdit.getText().toString();

            // A start date requires an end date. An end date on its own is accepted and sent with
            // an empty start.
            if (!TextUtils.isEmpty(dateFrom) && TextUtils.isEmpty(dateTo)) {
                lastDateEdit.setError(getString(R.string.error_field_required));
                focusView = lastDateEdit;
                cancel = true;
            }

            // On a validation error nothing is loaded, but keyword, dateFrom and dateTo already
            // hold the raw input, so a refresh or page load before the next search sends those
            // values unconverted.
            if (cancel) {
                focusView.requestFocus();
            } else {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);

                // Converts picker text from dd MMM yyyy to yyyy-MM-dd. An empty field stays empty,
                // and text that does not parse becomes null.
                if (!dateFrom.equals("")) {
                    dateFrom = formatDate(dateFrom);
                }

                if (!dateTo.equals("")) {
                    dateTo = formatDate(dateTo);
                }

                keyword = keyword.toUpperCase();
                // Clearing the list and zeroing offset and loadedCount makes the result a new
                // listing with a new adapter.
                visitors.clear();
                offset = loadedCount = 0;
                loadVisitors(offset, pageSize, keyword, dateFrom, dateTo);
                // The form is emptied after the request starts; the submitted values live on in
                // keyword, dateFrom and dateTo.
                firstDateEdit.setText("");
                lastDateEdit.setText("");
                searchInput.setText("");
            }
        }
    }

    public void hideKeyboard(View view) {
        // Hides the soft keyboard attached to the window of the given view, here the search
        // button.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Callers pass offset as lastId, so it goes out as iLastId. On a failed connectivity check no
     * task is started and any shared progress dialog is dismissed.
     */
    private void loadVisitors(int lastId, int limit, String keyword, String dateFrom, String dateTo) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // Each call builds a new task because an AsyncTask instance can be executed only
                // once.
                GetVisitors runner = new GetVisitors(action, token, status, keyword, dateFrom, dateTo, lastId, limit);
                runner.execute();
            } else {
                // The current list is left as it is; only a message dialog is shown.
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            noInternetText = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternetText, false);
        }
    }

    /**
     * Static helper that reads English dd MMM yyyy and writes yyyy-MM-dd. SimpleDateFormat.parse
     * reads from the start of the text and ignores what follows, so the trailing space the pickers
     * append does not matter. On a ParseException it prints the stack trace and returns null.
     */
    public static String formatDate(String dateInput) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        String outputDate = null;
        try {
            outputDate = outputFormat.format(inputFormat.parse(dateInput));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return outputDate;
    }

    /**
     * Hides every child of contactLayout and then shows the given view, so when that view is one
     * of those children it ends up the only visible one. This is how the screen switches between
     * its loading, list and message states.
     */
    private void showOnlyView(View child) {
        for (int i = 0; i < contactLayout.getChildCount(); i++) {
            View view = contactLayout.getChildAt(i);
            view.setVisibility(View.GONE);
        }
        child.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches one page for the given filters. doInBackground runs on a worker thread and fills
     * only its own page list and the shared response fields. onPreExecute and onPostExecute run on
     * the main thread and change the views.
     */
    private class GetVisitors extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String type;
        private final String keyword;
        private final String dateFrom;
        private final String dateTo;
        private final int limit;
        private final int lastId;
        /**
         * Rows parsed for this request. They are kept apart from visitors until onPostExecute, so
         * the adapter's list changes only on the main thread.
         */
        private final ArrayList<HashMap<String, Object>> page = new ArrayList<>();

        GetVisitors(String action, String token, String type, String keyword, String dateFrom, String dateTo, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.keyword = keyword;
            this.dateFrom = dateFrom;
            this.dateTo = dateTo;
            this.limit = limit;
            this.lastId = lastId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A new RequestParams for each request, so no parameters carry over from an earlier
            // one.
            request = new RequestParams();
            request.put("sToken", token);
            request.put("sAction", action);
            request.put("sType", type);
            request.put("sKeyword", keyword);
            request.put("sSearchFrom", dateFrom);
            request.put("sSearchTo", dateTo);
            request.put("iLimit", limit);
            request.put("iLastId", lastId);

            response = webService.sendRequest(request);
            // The success entry is read as text, so any value other than "true" (case-insensitive)
            // counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());
                    // Counted before the rows are parsed, so loadedCount includes every element
                    // the server sent even if a later row fails to parse.
                    loadedCount += dataArray.length();

                    for (int i = 0; i < dataArray.length(); i++) {
                        // Each key is read with getString, which throws JSONException when the key
                        // is missing. The loop then stops, and rows already added to page are
                        // still shown.
                        JSONObject objectVisitor = dataArray.getJSONObject(i);
                        String visitorId = objectVisitor.getString("visitorId");
                        String takeDocType = objectVisitor.getString("regFormType");
                        String photoType = objectVisitor.getString("visitorType");
                        String gender = objectVisitor.getString("visitorGender");
                        String name = objectVisitor.getString("visitorName");
                        String photo = objectVisitor.getString("visitorPhoto");
                        String visitType = objectVisitor.getString("visitType");
                        String status = objectVisitor.getString("status");
                        String visitDate = objectVisitor.getString("visitDate");
                        String visitime = objectVisitor.getString("visitTime");
                        String checkIn = objectVisitor.getString("checkIn");
                        String checkOut = objectVisitor.getString("checkOut");

                        // The map keys match the JSON field names, and rows are read back by these
                        // keys when a row is tapped.
                        HashMap<String, Object> objectAdapter = new HashMap<>();
                        objectAdapter.put("visitorId", visitorId);
                        objectAdapter.put("regFormType", takeDocType);
                        objectAdapter.put("visitorType", photoType);
                        objectAdapter.put("visitorName", name);
                        objectAdapter.put("visitorGender", gender);
                        objectAdapter.put("visitorPhoto", photo);
                        objectAdapter.put("visitType", visitType);
                        objectAdapter.put("status", status);
                        objectAdapter.put("visitDate", visitDate);
                        objectAdapter.put("visitTime", visitime);
                        objectAdapter.put("checkIn", checkIn);
                        objectAdapter.put("checkOut", checkOut);

                        page.add(objectAdapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("VisitorCheckedIn", "Fail to catch json data. ");
                }
            } else {
                Log.e("VisitorCheckedIn", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs before the isAdded and success checks, so a page reaches visitors even after
            // the fragment is detached.
            visitors.addAll(page);
            // a new listing's first page lets paging start again
            if (lastId == 0) loadingMore = false;
            // Only later loads opened the progress dialog in onPreExecute, so only they dismiss
            // it.
            if (!firstLoad) {
                progressDialog.dismiss();
            }

            // Views change only while the fragment is attached; otherwise firstLoad also stays
            // true.
            if (isAdded()) {
                if (success) {
                    //region success
                    showOnlyView(contentLayout);
                    refreshLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    messageLayout.setVisibility(View.GONE);

                    // Offset 0 means a new listing, so a new adapter is built over visitors and
                    // the click listener is installed. Later pages only notify the existing
                    // adapter, which already holds the same list.
                    if (lastId == 0) {
                        try {
                            if (getActivity() != null) {
                                adapter = new CustomResidenceVisitorAdapter(getActivity(), visitors, R.layout.list_single_resident_visitor_item, new String[]{},
                                        new int[]{});
                                listView.setAdapter(adapter);
                                listView.setTextFilterEnabled(true);
                                adapter.notifyDataSetChanged();
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    public void onItemClick(AdapterView<?> parent, final View view,
                                                            int position, long id) {

                                        // rowTapAllowed is a shared flag cleared before
                                        // navigating, so further taps only log until something
                                        // sets it back to true.
                                        if (CommonUtilities.rowTapAllowed) {
                                            CommonUtilities.rowTapAllowed = false;
                                            HashMap<String, Object> item = (HashMap<String, Object>) adapter.getItem(position);
                                            String passVisitorId = (String) item.get("visitorId");
                                            String passRegFormType = (String) item.get("regFormType");
                                            String passVisitorType = (String) item.get("visitorType");

                                            // The profile screen receives the visitor id, this
                                            // screen's caller tag and fragmentFromRoot. It is
                                            // added over this hidden fragment, so Back returns to
                                            // the list intact.
                                            Fragment f = new ResidentVisitorProfileFragment();
                                            FragmentManager fm = getActivity().getSupportFragmentManager();
                                            Bundle b = new Bundle();
                                            b.putString("ID", passVisitorId);
                                            b.putString("caller", "VisitorCheckedIn");
                                            b.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                                            f.setArguments(b);
                                            FragmentTransaction ft = fm.beginTransaction();
                                            ft.hide(VisitorCheckedInFragment.this);
                                            ft.add(R.id.frame_container, f);
                                            ft.addToBackStack("VisitorCheckedInFragment");
                                            ft.commit();
                                        } else {
                                            Log.d("VisitorCheckedIn", "flag disable");
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e("VisitorCheckedIn", "Error :" + e.getMessage());
                        }
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // Reopens paging after every successful page.
                    loadingMore = false;
                    //endregion
                } else {
                    //region Not success
                    if (response.get("error").equals("No Record")) {
                        // With nothing loaded, a No Record answer replaces the list with the
                        // message layout; with rows already shown it only means there are no
                        // further pages.
                        if (loadedCount == 0) {
                            showOnlyView(messageLayout);
                            refreshLayout.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            messageLayout.setVisibility(View.VISIBLE);

                            // After a search the no-match text is shown and the invite button is
                            // hidden; otherwise the not-invited-yet text is shown.
                            if (searching) {
                                messageText.setText(getResources().getString(R.string.txt_no_check_in_search));
                                inviteButton.setVisibility(View.GONE);
                            }else {
                                messageText.setText(getResources().getString(R.string.txt_not_invited_yet));
                            }
                        } else {
                            // The no-more-visitors toast is skipped only for requests whose limit
                            // is one.
                            if (limit != 1) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visitor), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        // Any other error leaves the list content visible with no message.
                        showOnlyView(contentLayout);
                    }
                    //endregion
                }
                // From now on, loads use the progress dialog.
                firstLoad = false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The first load swaps the screen to loadingLayout. Later loads show a non-cancelable
            // dialog with a transparent background and the loading indicator layout, which
            // onPostExecute dismisses.
            if (firstLoad) {
                showOnlyView(loadingLayout);
            } else {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }

        }
    }

    /**
     * Example: 7 gives "07" and 12 gives "12"; four-digit years pass through unchanged.
     */
    private static String padTwoDigits(int n) {
        return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
    }
    /**
     * Both date listeners write these fields, so they hold whichever date was picked last in
     * either dialog. createDatePickerDialog uses them for the to-date picker's start, for its
     * minimum, and for the fallbacks.
     */
    private int selectedYear, selectedMonth, selectedDay;
    private String monthText;
    private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            // DatePicker months are zero-based, so 1 is added before the name lookup. The
            // resulting text has to match the dd MMM yyyy pattern that formatDate parses.
            monthText = CommonString.getMonthName(selectedMonth + 1);
            firstDateEdit.setText(padTwoDigits(selectedDay) + " " + monthText + " " + padTwoDigits(selectedYear) + " ");
        }
    };

    private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            monthText = CommonString.getMonthName(selectedMonth + 1);
            lastDateEdit.setText(padTwoDigits(selectedDay) + " " + monthText + " " + padTwoDigits(selectedYear) + " ");
        }
    };

    /**
     * Returns null for any id other than 1 or 2.
     */
    protected Dialog createDatePickerDialog(int id) {
        Calendar calender;
        DatePickerDialog dpDialog;
        switch (id) {
            case 1:
                try {
                    // The from-date picker always opens on today; the catch branch falls back to
                    // the last picked date.
                    calender = Calendar.getInstance();
                    int year = calender.get(Calendar.YEAR);
                    int month = calender.get(Calendar.MONTH);
                    int day = calender.get(Calendar.DAY_OF_MONTH);
                    dpDialog = new DatePickerDialog(getActivity(), fromDateListener, year, month, day);
                    dpDialog.getDatePicker();
                    Calendar.getInstance();
                    return dpDialog;
                } catch (Exception ex) {
                    dpDialog = new DatePickerDialog(getActivity(), fromDateListener,
                            selectedYear, selectedMonth, selectedDay);
                    return dpDialog;
                }
            case 2:
                try {
                    calender = Calendar.getInstance();
                    // When no date has been picked, all three fields are zero, so these additions
                    // leave today's date. Otherwise set replaces it with the picked date.
                    calender.add(Calendar.YEAR, selectedYear);
                    calender.add(Calendar.MONTH, selectedMonth);
                    calender.add(Calendar.DATE, selectedDay);
                    if (selectedYear != 0) {
                        calender.set(selectedYear, selectedMonth, selectedDay);
                    }
                    dpDialog = new DatePickerDialog(getActivity(), toDateListener,
                            calender.get(Calendar.YEAR), calender.get(Calendar.MONTH), calender.get(Calendar.DAY_OF_MONTH));
                    DatePicker dp2 = dpDialog.getDatePicker();
                    // The picked date becomes the earliest selectable end date. With nothing
                    // picked yet, no minimum is set.
                    if (selectedYear != 0) dp2.setMinDate(calender.getTimeInMillis());
                    return dpDialog;
                } catch (Exception ex) {
                    dpDialog = new DatePickerDialog(getActivity(), toDateListener,
                            selectedYear, selectedMonth, selectedDay);
                    return dpDialog;
                }
        }
        return null;
    }

}
