/*
 * Shows the signed-in user's neighbourhood visitor history as a paged list, loaded from the web
 * service twenty rows per request. It also offers a keyword and date-range search,
 * pull-to-refresh, a visitor profile on row tap and the identity photo on photo tap. onCreate
 * reads the session token that every request sends, and onCreateView binds the views and starts
 * the first load. Each load goes through fetchHistory, which checks the connection and starts a
 * GetNeighbourhoodVisitorsHistoryTask; the task fetches and parses one page off the main thread,
 * then appends it to eList, the list the adapter draws from. The fields offset, totalCount,
 * loadingMore and the search values are shared by the scroll listener, search, refresh and task,
 * and decide which page is asked for next.
 */
package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.activity.ShowImageByUrlActivity;
import com.ixririx.pruksa.utils.CommonString;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate must run before onCreateView, because the first load started from onCreateView uses the
 * progress dialog and session token that onCreate sets.
 */
public class VisitorHistoryFragment extends Fragment {

    /**
     * Session token read in onCreate and sent as sToken with every history request; the other user
     * fields here are read alongside it.
     */
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
   /**
    * Set in onCreate to RESIDENT or ADMIN from the user type, and left empty for any other type.
    */
   private  String neighbourhoodId = "";
   private  String userRole = "";

    /**
     * One dialog shared by every load task: each task shows it in onPreExecute and dismisses it in
     * onPostExecute.
     */
    ProgressDialog progressDialog;
    private SessionManager sessionManager;

    private ImageView arrowDownImage, arrowUpImage;
    private LinearLayout noEventLayout, arrowDownLayout, eventListingLayout, searchLayout;
    private EditText searchInput;
    private Button searchButton;
    private TextView noEventText,hostNameText;
    private ImageButton backButton;

    private EditText firstDateInput, lastDateInput;

    private ListView historyListView;
    private AlertDialog commonDialog;
    /**
     * searchKeyword, searchFrom and searchTo hold the filter of the list on screen and are resent
     * with every further page; they are null until a search or refresh sets them, so the very
     * first load passes null for all three.
     */
    private String monthString, searchKeyword, searchFrom, searchTo;

    /**
     * The picked fields are written by both date listeners and serve as the fallback start date
     * when building a picker throws; totalCount sums the rows received since the last search
     * reset.
     */
    private int pickedYear,
            pickedMonth,
            pickedDay,
            totalCount = 0;

    // Date last set in the first-date picker
    private int firstYear, firstMonth, firstDay;

    /**
     * Written by the task on its background thread and read back in onPostExecute on the main
     * thread, so they hold the most recently parsed response.
     */
    HashMap<String, Object> responseMap;
    JSONArray data;
    /**
     * Replaced with a fresh parameter set at the start of each request.
     */
    RequestParams apiRequest = new RequestParams();
    private Map<String, Bitmap> photoCache = new HashMap<>();
    // Adapter for the listview
    private CustomVisitorHistoryAdapter customAdapter;

    private String hostName = "";
    Fragment fragment = null;

    // Flags handling loading content state in ListView
    Boolean loadingMore = false, success;

    // Set when a search has been started
    private boolean searchActive = false;

    // Name of the fragment this one was opened from
    private String fragmentFrom = "";
    /**
     * Both fields get the same FRAGMENT_FROM argument in onCreate; they stay empty when no
     * arguments were passed.
     */
    private String fragmentFromCopy = "";

    // List to display into Listview
    ArrayList<HashMap<String, Object>> eList = new ArrayList<>();
    private SwipeRefreshLayout swipeRefresh;

    // Loads images from URLs with caching
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Value of sAction for every request made here, and the key the task checks before it parses
     * the data array.
     */
    private final String actionName = "getNeighbourhoodVisitorsHistory";

    // Determines item number for every loading
    final int pageSize = 20;

    /**
     * Start position of the page asked for next, sent as iLastId; it moves in steps of pageSize,
     * and a search, a refresh or restorePagingState sets it back.
     */
    int offset = 0;

    /**
     * Turns picker text of the form day, abbreviated month name and four-digit year into
     * year-month-day with dashes, parsing and formatting in the device's default locale. Returns
     * null when the text does not parse, and that null is what then goes into the request.
     */
    public static String toIsoDate(String date) {
        //Your existing date format
        SimpleDateFormat sdfSource = new SimpleDateFormat("dd MMM yyyy");

        //To convert to ISO format
        SimpleDateFormat sdfirdesired = new SimpleDateFormat("yyyy-MM-dd");
        String formatDate = null;
        try {
            // parse(String) reads from the start and ignores trailing text, so the space the date
            // listeners append after the year does not by itself make it fail.
            formatDate = sdfirdesired.format(sdfSource.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formatDate;
    }

    private void bindSearchListeners() {

        // First load: offset 0 and the search fields as they stand before any search.
        fetchHistory(offset, pageSize, searchKeyword, searchFrom, searchTo);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Left-pads a value below ten with one zero: 7 gives 07, while 12 and a four-digit year stay
     * as they are.
     */
    private static String padTwoDigits(int number) {
        return (number >= 10) ? String.valueOf(number) : "0" + String.valueOf(number);
    }

    /**
     * Clears the loading flag and points offset at the last page held in eList, so the next
     * scroll asks for the page after it.
     */
    private void restorePagingState() {
        loadingMore = false;
        // Integer division rounds down to a page boundary. With 45 rows, (45 - 1) / 20 * 20 = 40.
        // With 40 rows, 39 / 20 * 20 = 20, so the next scroll adds 20 and asks for offset 40
        // again. An empty list gives 0.
        offset = Math.max(eList.size() - 1, 0) / pageSize * pageSize;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("VisitorHistoryFragment", "DESTROY");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
        View rootView = inflater.inflate(R.layout.fragment_view_visitor_history, container, false);

        noEventLayout = (LinearLayout) rootView.findViewById(R.id.vh_ll_no_event);
        arrowDownLayout = (LinearLayout) rootView.findViewById(R.id.vh_ll_arrow_down);
        searchLayout = (LinearLayout) rootView.findViewById(R.id.vh_ll_search);
        eventListingLayout = (LinearLayout) rootView.findViewById(R.id.vh_ll_event_listing);
        searchInput = (EditText) rootView.findViewById(R.id.vh_edt_input_search);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.vh_srl_refresh);
        noEventText = (TextView) rootView.findViewById(R.id.vh_tv_no_event);
        historyListView = (ListView) rootView.findViewById(R.id.lv_history);
        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        hostNameText = (TextView) rootView.findViewById(R.id.tv_host_name);

        // Runs after backButton is found, since it sets that button's listener; its load is
        // asynchronous, so every listener bound below is in place before any result arrives.
        bindSearchListeners();

        hostNameText.setText(getResources().getString(R.string.txt_history_description));
        searchInput.setHint(getResources().getString(R.string.txt_search_by_visitor_name_id_plateNO));
        firstDateInput = (EditText) rootView.findViewById(R.id.vh_edt_first_date);
        firstDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id 1 builds the first-date picker; a new dialog is built on every tap, so it
                // always reflects the current state.
                createDatePicker(1).show();
            }
        });

        lastDateInput = (EditText) rootView.findViewById(R.id.vh_edt_last_date);
        lastDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id 2 builds the last-date picker, whose earliest selectable day is the chosen
                // first date when one is entered.
                createDatePicker(2).show();
            }
        });

        arrowDownImage = (ImageView) rootView.findViewById(R.id.vh_in_arrow_down);
        arrowDownImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow pair toggles the search panel: the down arrow opens it and hides
                // itself, the up arrow below does the reverse.
                searchLayout.setVisibility(View.VISIBLE);
                arrowDownLayout.setVisibility(View.GONE);
            }
        });

        arrowUpImage = (ImageView) rootView.findViewById(R.id.vh_iv_arrow_up);
        arrowUpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
            }
        });

        searchButton = (Button) rootView.findViewById(R.id.vh_btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A failure anywhere in the search or in hiding the keyboard is shown as a
                    // toast and logged rather than thrown.
                    performSearch("Search", v);
                    // hide Keypad
                    hideKeyboard(v);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Search Error", Toast.LENGTH_SHORT).show();
                    Log.e("VisitorHistoryFragment", "Error :" + e);
                }
            }
        });

        eventListingLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The keyboard is only hidden when the touched layout holds focus; returning false
                // lets the touch carry on to the views beneath.
                if (v.hasFocus()) {
                    // hide Keypad
                    hideKeyboard(v);
                }
                return false;
            }
        });

        historyListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging only goes on while the rows received so far are at least as many as the
                // list holds.
                if (totalCount >= totalItemCount) {
                    // A new page is asked for when the list is longer than the screen, its last
                    // row is visible, it holds a whole number of pages and no page is loading.
                    // With 40 rows, 8 visible and first visible 32, 32 + 8 = 40 and 40 % 20 = 0,
                    // so offset moves from 20 to 40. A short last page, say 35 rows, stops further
                    // requests because 35 % 20 is 15.
                    if ((totalItemCount > visibleItemCount) && (firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0 && totalItemCount % pageSize == 0 && !loadingMore) {
                        // Set before the request, because onScroll keeps firing while the list
                        // sits at its end; the task or restorePagingState clears it again.
                        loadingMore = true;
                        offset += pageSize;
                        // Paging keeps the keyword and dates of the listing on screen.
                        fetchHistory(offset, pageSize, searchKeyword, searchFrom, searchTo);
                    }
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String errorMsg;
                if (CommonUtilities.isNetworkAvailable(getActivity()) == true) {
                    if (CommonUtilities.isHostReachable()) {
                        swipeRefresh.setRefreshing(true);
                        // Refresh drops every row and starts over from offset 0 with no keyword
                        // but keeps the last search dates, so a date filter survives a
                        // pull-to-refresh.
                        eList.clear();
                        if (customAdapter != null) {
                            // The list view learns of the emptied list before its next layout.
                            customAdapter.notifyDataSetChanged();
                        }
                        offset = 0;
                        searchKeyword = "";
                        // call call back method to load latest 20 items
                        fetchHistory(offset, pageSize, "", searchFrom, searchTo);
                        CommonUtilities.connectionLost = false;
                    } else {
                        errorMsg = getResources().getString(
                                R.string.lost_connection_to_host);
                        CommonUtilities.dismissProgressDialog();
                        CommonUtilities
                                .showMessageDialog(getActivity(), errorMsg, false);
                    }
                } else {
                    errorMsg = getResources().getString(
                            R.string.no_internet_connection);
                    CommonUtilities.dismissProgressDialog();
                    CommonUtilities
                            .showMessageDialog(getActivity(), errorMsg, false);
                }
                // Reached on every path, so the swipe spinner stops at once; while the load runs,
                // the task's progress dialog shows instead.
                swipeRefresh.setRefreshing(false);
            }
        });
        return rootView;
    }

    /**
     * Fetch the history records
     *
     * @param offset       int, starting point
     * @param limit        int, total fetchable items
     * @param tempKeyword  String, keyword for query
     * @param tempFirstDay String, first-date for query
     * @param tempLastDay  String, last-date for query
     */

    public void fetchHistory(int offset,
                             int limit,
                             String tempKeyword,
                             String tempFirstDay,
                             String tempLastDay) {


        String errorMsg;
        // When the network or host check fails, no task is started, so no progress dialog appears
        // and the paging state is restored.
        if (CommonUtilities.isNetworkAvailable(getActivity()) == true) {
            if (CommonUtilities.isHostReachable()) {
                // A new task per page; it keeps its own copy of the query values and offset, so
                // later changes to the fragment's fields do not alter a request already started.
                new GetNeighbourhoodVisitorsHistoryTask(actionName, token, tempKeyword, tempFirstDay, tempLastDay, offset, limit).execute();
                CommonUtilities.connectionLost = false;
            } else {
                errorMsg = getResources()
                        .getString(R.string.lost_connection_to_host);
                // The offset that the scroll listener already advanced is pulled back and
                // loadingMore cleared, so the same page can be asked for on the next scroll.
                restorePagingState();
                CommonUtilities.dismissProgressDialog();
                CommonUtilities
                        .showMessageDialog(getActivity(), errorMsg, false);
            }
        } else {
            errorMsg = getResources().getString(
                    R.string.no_internet_connection);
            restorePagingState();
            CommonUtilities.dismissProgressDialog();
            CommonUtilities
                    .showMessageDialog(getActivity(), errorMsg, false);
        }

    }

    // Async getNeighbourhoodVisitorsHistory
    public class GetNeighbourhoodVisitorsHistoryTask extends
            AsyncTask<Void, Void, Void> {

        /**
         * Snapshot of the request made in fetchHistory; this offset, not the fragment's, decides
         * in onPostExecute whether the adapter is rebuilt.
         */
        private final String key, token, keyword, tempFirstDay, tempLastDay;
        private final int offset, limit;
        /**
         * Rows parsed on the background thread; they reach eList only in onPostExecute on the main
         * thread, which is the only thread that changes eList in this fragment.
         */
        private final ArrayList<HashMap<String, Object>> rows = new ArrayList<>();

        GetNeighbourhoodVisitorsHistoryTask(String key, String token, String keyword,
                                            String tempFirstDay, String tempLastDay,
                                            int offset, int limit) {

            this.key = key;
            this.token = token;
            this.keyword = keyword;
            this.tempFirstDay = tempFirstDay;
            this.tempLastDay = tempLastDay;
            this.limit = limit;
            this.offset = offset;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so back cannot close it while a page loads.
            progressDialog.setCancelable(false);
            progressDialog.getWindow()
                    .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            // The custom content is set after show(), since a progress dialog installs its own
            // default content when it is first created, which would replace a layout set earlier.
            progressDialog.setContentView(R.layout.loading_indicator_view);


        }

        /**
         * Each task creates its own WebService for its single request.
         */
        WebService webService = new WebService();

        @Override
        protected Void doInBackground(Void... params) {
            apiRequest = new RequestParams();
            // The query sends the action, token, keyword and both dates as given; iLastId is given
            // the offset value and iLimit the page size.
            apiRequest.put("sAction", key);
            apiRequest.put("sToken", token);
            apiRequest.put("sKeyword", keyword);
            apiRequest.put("sSearchFrom", tempFirstDay);
            apiRequest.put("sSearchTo", tempLastDay);
            apiRequest.put("iLimit", limit);
            apiRequest.put("iLastId", offset);

            // sendRequest returns the response map directly, so this call blocks the background
            // thread until it has one. success is true only when the success value reads true
            // ignoring case; any other text counts as a failure.
            responseMap = webService.sendRequest(apiRequest);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (success) {
                // A JSONException stops parsing at the faulty row; rows built before it stay in
                // rows and success remains true, so they are still shown.
                try {

                    // get items list from the JSON data
                    if (key == "getNeighbourhoodVisitorsHistory") {
                        //get Data array
                        data = new JSONArray(responseMap.get("data").toString());

                        //calculate total count
                        totalCount += data.length();

                        //get json object one by one
                        for (int k = 0; k < data.length(); k++) {
                            // VISITOR and RESIDENT are read as text with getString, which yields
                            // the JSON text of a nested object as well as a plain string, and each
                            // is then parsed into its own object.
                            JSONObject jsonObject = data.getJSONObject(k);
                            String visitor = jsonObject.getString("VISITOR");
                            String resident = jsonObject.getString("RESIDENT");

                            //get data from visitor
                            JSONObject jsonObject1 = new JSONObject(visitor);
                            // A missing key here throws and ends the loop; a JSON null comes back
                            // from getString as the text null, which getView treats as an absent
                            // value.
                            String id = jsonObject1.getString("id");
                            String name = jsonObject1.getString("name");
                            String gender = jsonObject1.getString("gender");
                            String photo = jsonObject1.getString("photo");

                            String identityType = jsonObject1.getString("identityType");
                            String identityNo = jsonObject1.getString("identityNo");
                            String vehicleType = jsonObject1.getString("vehicleType");
                            String vehicleNo = jsonObject1.getString("vehicleNo");

                            String checkIn = jsonObject1.getString("checkIn");
                            String checkOut = jsonObject1.getString("checkOut");
                            String stayDuration = jsonObject1.getString("stayDuration");
                            String visitorPass = jsonObject1.getString("visitorPass");
                            String status = jsonObject1.getString("status");
                            String identityPhoto = jsonObject1.getString("identityPhoto");

                            //get data from resident
                            JSONObject jsonObject2 = new JSONObject(resident);
                            String residentName = jsonObject2.getString("name");
                            String residentUnit = jsonObject2.getString("unit");

                            // Each row maps fixed key names to the visitor and resident values;
                            // getView and the row click read them back by these names.
                            HashMap<String, Object> visitorItem = new HashMap<>();
                            visitorItem.put("visitorIdNo", id);
                            visitorItem.put("visitorName", name);
                            visitorItem.put("visitorGender", gender);

                            visitorItem.put("visitorIdentityType", identityType);
                            visitorItem.put("visitorIdentityNo", identityNo);
                            visitorItem.put("visitorVehicleType", vehicleType);
                            visitorItem.put("visitorVehicleNo", vehicleNo);
                            visitorItem.put("visitorCheckIn", checkIn);
                            visitorItem.put("visitorCheckOut", checkOut);
                            visitorItem.put("visitorStayDuration", stayDuration);
                            visitorItem.put("visitorPass", visitorPass);
                            visitorItem.put("visitorStatus", status);
                            visitorItem.put("identityPhoto", identityPhoto);

                            visitorItem.put("photo", photo);

                            visitorItem.put("residentName", residentName);
                            visitorItem.put("residentUnit", residentUnit);
                            rows.add(visitorItem);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("VisitorHistoryFragment", "Fail to catch json data. ");
                }
            } else
                Log.e("VisitorHistoryFragment", "Couldn't get any data from the url");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Rows are appended and the dialog dismissed even when the fragment is no longer
            // attached, so the received page is kept and the dialog closes once the load ends.
            eList.addAll(rows);
            // Dismiss the progress dialog
            progressDialog.dismiss();

            // Views are only touched while the fragment is attached; a task finishing after the
            // fragment left stops here.
            if (isAdded()) {

                // On success the list is shown and the empty-state message hidden, even when the
                // page held no rows.
                if (success) {

                    //Set visibility for root layout and views
                    swipeRefresh.setVisibility(View.VISIBLE);
                    noEventLayout.setVisibility(View.GONE);

                    // searchActive is reset here; without that, after the first search
                    // every successful load clears the inputs and collapses the search panel.
                    if (searchActive == true) {
                        searchActive = false;
                        // hide keypad
                        hideKeyboard(getView());
                        // searchActive is set by performSearch before its validation, so even a
                        // search stopped by a missing last date makes the next successful load
                        // clear these inputs.
                        searchInput.getText().clear();
                        lastDateInput.getText().clear();
                        searchLayout.setVisibility(View.GONE);
                        arrowDownLayout.setVisibility(View.VISIBLE);
                    }

                    // A task for offset 0, from the first load, a search or a refresh, builds a
                    // fresh adapter on eList and rebinds the row click; later pages only notify
                    // the existing adapter.
                    if (offset == 0) {
                        Log.d("VisitorHistoryFragment", "onPostExecute: " + String.valueOf(data.length()));
                        Log.d("VisitorHistoryFragment", "onPostExecute:1 " + eList);
                        // display the items to Listview
                        try {
                            if (getActivity() != null) {
                                // Empty from and to arrays give the base adapter no columns to
                                // bind; getView below fills each row itself.
                                customAdapter = new CustomVisitorHistoryAdapter(getActivity(), eList,
                                        R.layout.fragment_view_visitors_history_item, new String[0], new int[0]);

                                historyListView.setAdapter(customAdapter);
                                historyListView.setTextFilterEnabled(true);
                                customAdapter.notifyDataSetChanged();
                                historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent,
                                                            View view, int position, long id) {

                                        // position indexes the adapter's rows, so this is the
                                        // visitor id of the tapped row, which differs from the
                                        // identity number shown on it.
                                        String idNo = (String) ((HashMap) customAdapter.getItem(position)).get("visitorIdNo");

                                        fragment = new VisitorProfileFragment();
                                        FragmentManager fm = getActivity().getSupportFragmentManager();
                                        //instantiate bundle
                                        Bundle tranBundle = new Bundle();
                                        tranBundle.putString("ID", idNo);
                                        tranBundle.putString("caller", "VisitorHistoryFragment");
                                        fragment.setArguments(tranBundle);

                                        FragmentTransaction tx = fm.beginTransaction();
                                        // The profile is added on top and this fragment hidden
                                        // rather than replaced, so its view and loaded rows remain
                                        // when the back stack entry is popped.
                                        tx.add(R.id.frame_container, fragment);

                                        // keep this fragment behind the profile fragment
                                        tx.hide(VisitorHistoryFragment.this);

                                        // add to stack, when pressed back button, fragment pop from the fragment stack
                                        tx.addToBackStack("VisitorHistoryFragment");
                                        tx.commit();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e("VisitorHistoryFragment", "onPostExecute:  Error:" + e.getMessage());
                        }
                    } else {
                        //refresh data in listview
                        customAdapter.notifyDataSetChanged();
                    }
                    // Clearing the flag lets the next scroll to the end ask for another page.
                    loadingMore = false;
                } else {
                    Log.d("VisitorHistoryFragment", "onPostExecute: " + String.valueOf(totalCount));
                    // A failed or unsuccessful response rolls the offset back to the last page
                    // held, so scrolling to the end again retries it.
                    restorePagingState();

                    //Set visibility to root layout and views
                    if (totalCount == 0) {
                        // The empty message replaces the list only when nothing has been received
                        // since the last search reset; otherwise the rows already shown stay.
                        swipeRefresh.setVisibility(View.GONE);
                        noEventLayout.setVisibility(View.VISIBLE);
                    }
                }

            }
        }

    }

    /**
     * Only the key Search does anything. It reads the search panel, requires a last date whenever
     * a first date is entered, and on success converts both dates, uppercases the keyword, empties
     * the list and loads from offset 0 with the new filter, then clears the inputs.
     */
    public void performSearch(String key, View view) {

        View focusView = null;
        boolean cancel = false;
        if (key.equals("Search")) {
            // Set before validation, so a search stopped by the missing last date still leaves it
            // on for the next successful load.
            searchActive = true;

            // Reset errors.
            firstDateInput.setError(null);
            lastDateInput.setError(null);

            searchKeyword = searchInput.getText().toString();
            searchFrom = firstDateInput.getText().toString();
            searchTo = lastDateInput.getText().toString();

            // Check for a valid first date.
            if (!TextUtils.isEmpty(searchFrom)) {

                // Only a first date without a last date is rejected; a last date alone or no dates
                // at all pass, and empty date texts are sent as empty strings.
                if (TextUtils.isEmpty(searchTo)) {
                    lastDateInput.setError(getString(R.string.error_field_required));
                    focusView = lastDateInput;
                    cancel = true;
                }
            }

            if (cancel) {
                // There was an error; focus the field with the error.
                focusView.requestFocus();
            } else {

                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                if (!searchFrom.equals("")) {
                    // A date text that fails to parse becomes null here and is sent that way.
                    searchFrom = toIsoDate(searchFrom);
                }
                if (!searchTo.equals("")) {
                    searchTo = toIsoDate(searchTo);
                }
                //show data
                searchKeyword = searchKeyword.toUpperCase();
                // totalCount is reset together with the list, so the empty-state check and the
                // scroll condition count only rows of this search.
                eList.clear();
                offset = 0;
                totalCount = 0;
                fetchHistory(offset,
                        pageSize,
                        searchKeyword,
                        searchFrom,
                        searchTo);

                // The inputs are cleared right after the load starts; the filter lives on in the
                // search fields for the paging requests.
                firstDateInput.setText("");
                lastDateInput.setText("");
                searchInput.setText("");
            }
        }
    }

    /**
     * Hides the soft keyboard for the window that the given view belongs to.
     */
    public void hideKeyboard(View view) {
        InputMethodManager in = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // For Date Filter
    private DatePickerDialog.OnDateSetListener firstDateListener =
            new DatePickerDialog.OnDateSetListener() {

                // Stores the pick in the shared picked fields and in the first-date fields, then
                // writes it to the first input as padded day, month name and year, followed by a
                // space.
                public void onDateSet(DatePicker view, int selectedYear,
                                      int selectedMonth, int selectedDay) {

                    pickedYear = selectedYear;
                    pickedMonth = selectedMonth;
                    pickedDay = selectedDay;

                    // This copy survives a later last-date pick, which overwrites only the shared
                    // fields; createDatePicker reads it to set the last date's minimum.
                    firstYear = selectedYear;
                    firstMonth = selectedMonth;
                    firstDay = selectedDay;

                    // DatePicker months run from 0, so 1 is added for getMonthName; a pick in
                    // month index 2 asks for month 3.
                    monthString = CommonString.getMonthName(pickedMonth + 1);

                    // The text is day, month name and year separated by spaces, the order
                    // toIsoDate parses with the pattern dd MMM yyyy.
                    firstDateInput
                            .setText(new StringBuilder()
                                    .append(padTwoDigits(pickedDay)).append(" ")
                                    .append(monthString).append(" ").append
                                    (padTwoDigits(pickedYear))
                                    .append(" "));
                }
            };

    // For Date Filter
    private DatePickerDialog.OnDateSetListener lastDateListener =
            new DatePickerDialog.OnDateSetListener() {

                // Same as the first-date listener, but it writes only the shared picked fields and
                // the last-date input.
                public void onDateSet(DatePicker view, int selectedYear,
                                      int selectedMonth, int selectedDay) {

                    pickedYear = selectedYear;
                    pickedMonth = selectedMonth;
                    pickedDay = selectedDay;

                    monthString = CommonString.getMonthName(pickedMonth + 1);

                    lastDateInput
                            .setText(new StringBuilder()
                                    .append(padTwoDigits(pickedDay)).append(" ")
                                    .append(monthString).append(" ").append
                                    (padTwoDigits(pickedYear))
                                    .append(" "));
                }
            };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance with the activity context and reused by every load
        // task.
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> userFromDB = sessionManager.getUserDetails();
        // These keys come from the stored session; token is the only one sent with the history
        // requests here.
        token = userFromDB.get("token");
        userId = userFromDB.get("userid");
        companyId = userFromDB.get("companyid");
        userType = userFromDB.get("usertype");

        // User types are compared ignoring case: RESIDENT and RESIDENTOWNER map to the RESIDENT
        // role, the four staff-side types to ADMIN, and anything else leaves userRole empty.
        if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
            userRole = "RESIDENT";
        } else if (userType.equalsIgnoreCase("COMMITTEE")
                || userType.equalsIgnoreCase("STAFF")
                || userType.equalsIgnoreCase("OWNER")
                || userType.equalsIgnoreCase("COMMUNITY")) {
            userRole = "ADMIN";
        }

        // Arguments are optional; without them both from-fields stay empty.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Saving the name of the calling fragment
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            fragmentFromCopy = bundle.getString("FRAGMENT_FROM");
            Log.d("VisitorHistoryFragment", "bundle: " + bundle + fragmentFrom);
        }
    }

    //show No photo dialog
    public void showNoPhotoDialog() {
        // layout inflater object to inflate our custom layout
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        // inflate the dialog_common layout
        View promptView = layoutInflater.inflate(R.layout.dialog_common, null);

        // create alert dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // set the dialog_common layout to alertdialog builder
        alertDialogBuilder.setView(promptView);
        // Not cancelable, so only the OK button closes it.
        alertDialogBuilder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) promptView.findViewById(R.id.layout_root);

        // init the widgets
        final Button btnOk = (Button) promptView.findViewById(R.id.btn_ok);

        final ImageView iconImage = (ImageView) promptView.findViewById(R.id.img_icon);
        final TextView messageText = (TextView) promptView.findViewById(R.id.tv_msg);

        // The dialog and button backgrounds are only replaced from Lollipop on; earlier versions
        // keep those of the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            iconImage.setImageResource(R.drawable.icon_alert);
            messageText.setText(getResources().getString(R.string.txt_no_photo_captured));
        } catch (Exception e) {
            Log.e("VisitorHistoryFragment", "" + e.getMessage());
        }

        // create the alert dialog
        commonDialog = alertDialogBuilder.create();
        // The window background is made transparent so that only the inflated layout's own
        // background shows.
        commonDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // show alertdialog
        commonDialog.show();

        // The listener is attached after show() and only closes the dialog, which is kept in
        // commonDialog for that purpose.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commonDialog.dismiss();
            }
        });
    }

    /**
     * Row adapter for the history list. It passes the list to the base adapter for the row count
     * and getItem, but draws every row itself in getView.
     */
    public class CustomVisitorHistoryAdapter extends SimpleAdapter implements Filterable {
        public LayoutInflater inflater = null;
        private Context context;
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        private ImageLoader adapterImageLoader = ImageLoader.getInstance();
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();

        public CustomVisitorHistoryAdapter(Context context,
                                           List<? extends Map<String, ?>> data, int resource, String[] from,
                                           int[] to) {
            super(context, data, resource, from, to);

            this.context = context;
            // The cast holds because the only caller here passes eList, an ArrayList of HashMaps;
            // items supplies the row count used in getView.
            items = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            try {
                if (convertView == null) {
                    // A new row is inflated only when there is no view to recycle; its holder
                    // caches the child views and image options so recycled rows skip the lookups.
                    view = inflater.inflate(R.layout.fragment_view_visitors_history_item, null);
                    final ViewHolder holder = new ViewHolder();

                    holder.nameText = (TextView) view.findViewById(R.id.vh_tv_name);
                    holder.idText = (TextView) view.findViewById(R.id.vh_tv_id);
                    holder.carPlateText = (TextView) view.findViewById(R.id.vh_tv_car_plate_no);
                    holder.checkInText = (TextView) view.findViewById(R.id.vh_tv_check_in);
                    holder.checkOutText = (TextView) view.findViewById(R.id.vh_tv_check_out);
                    holder.photoImage = (ImageView) view.findViewById(R.id.vh_iv_photo);
                    holder.photoProgressBar = (ProgressBar) view.findViewById(R.id.vh_pb_photo);
                    holder.passText = (TextView) view.findViewById(R.id.tvPass);
                    holder.durationText = (TextView) view.findViewById(R.id.tv_check_in_duration);
                    holder.securityCheckoutLayout = (LinearLayout) view.findViewById(R.id.ll_security_checkout);
                    holder.profileBanImage = (ImageView) view.findViewById(R.id.img_profile_ban);

                    holder.holderImageLoader = ImageLoader.getInstance();

                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    // Photos are cached in memory and on disk and drawn with their EXIF
                    // orientation applied.
                    builder.cacheInMemory(true);
                    builder.cacheOnDisk(true);
                    builder.considerExifParams(true);

                    holder.displayOptions = builder.build();

                    view.setTag(holder);

                    if (progressBars.size() < items.size()) {
                        if (progressBars.size() == position) {
                            progressBars.add(position, holder.photoProgressBar);
                        }
                    }


                } else {

                    final ViewHolder holder = (ViewHolder) view.getTag();

                    if (progressBars.size() < items.size()) {
                        if (progressBars.size() == position) {
                            progressBars.add(position, holder.photoProgressBar);
                        }
                    }
                }
             // Holder read back from the tag for new and recycled rows alike, so the binding below
             // is the same in either case.
             final   ViewHolder finalHolder = (ViewHolder) view.getTag();
                finalHolder.securityCheckoutLayout.setVisibility(View.VISIBLE);

                HashMap<String, Object> alertList;
                // Obtain the Alert info. from item
                alertList = (HashMap<String, Object>) getItem(position);
                String id = (String) alertList.get("visitorIdentityNo");
                String name = (String) alertList.get("visitorName");
                final String gender = (String) alertList.get("visitorGender");
                String imagePath = (String) alertList.get("photo");
                String carPlateNo = (String) alertList.get("visitorVehicleNo");
                String checkIn = (String) alertList.get("visitorCheckIn");
                String checkOut = (String) alertList.get("visitorCheckOut");
                String duration = (String) alertList.get("visitorStayDuration");
                String visitorPass = (String) alertList.get("visitorPass");
                String status = (String) alertList.get("visitorStatus");
                String residentUnit = (String) alertList.get("residentUnit");
                String residentName = (String) alertList.get("residentName");
                final String identityPhoto = (String) alertList.get("identityPhoto");

                Log.d("VisitorHistoryFragment", "photo: " + imagePath);

                if (progressBars.size() < items.size()) {
                    finalHolder.photoImage.setTag(position);
                    progressBars.add(position, finalHolder.photoProgressBar);

                }

                // A photo URL that is empty or the text null goes straight to the gender default;
                // any other URL is handed to the image loader.
                if (!TextUtils.isEmpty(imagePath)) {
                    if (!imagePath.equalsIgnoreCase("null")) {

                        // The listener swaps the photo and the progress bar: the bar shows while
                        // loading, and the photo is shown again when loading completes, fails or
                        // is cancelled, with the gender default on failure or cancel.
                        finalHolder.holderImageLoader.displayImage(imagePath, finalHolder.photoImage, finalHolder.displayOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                finalHolder.photoImage.setVisibility(View.GONE);
                                finalHolder.photoProgressBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                                finalHolder.photoImage.setVisibility(View.VISIBLE);
                                finalHolder.photoProgressBar.setVisibility(View.GONE);

                                // Default picture by gender: M and F each pick their own, and any
                                // other value falls back to the male picture.
                                if (gender.equalsIgnoreCase("M")) {
                                    finalHolder.photoImage.setImageResource(R.drawable.default_photo_male_visitor);
                                } else if (gender.equalsIgnoreCase("F")) {
                                    finalHolder.photoImage.setImageResource(R.drawable.default_photo_female_visitor);
                                } else {
                                    finalHolder.photoImage.setImageResource(R.drawable.default_photo_male_visitor);
                                }
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                finalHolder.photoImage.setVisibility(View.VISIBLE);
                                finalHolder.photoProgressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                finalHolder.photoImage.setVisibility(View.VISIBLE);
                                finalHolder.photoProgressBar.setVisibility(View.GONE);

                                if (gender.equalsIgnoreCase("M")) {
                                    finalHolder.photoImage.setImageResource(R.drawable.default_photo_male_visitor);
                                } else if (gender.equalsIgnoreCase("F")) {
                                    finalHolder.photoImage.setImageResource(R.drawable.default_photo_female_visitor);
                                } else {
                                    finalHolder.photoImage.setImageResource(R.drawable.default_photo_male_visitor);
                                }
                            }
                        });
                    } else {
                        finalHolder.photoImage.setVisibility(View.VISIBLE);
                        finalHolder.photoProgressBar.setVisibility(View.GONE);

                        if (gender.equalsIgnoreCase("M")) {
                            finalHolder.photoImage.setImageResource(R.drawable.default_photo_male_visitor);
                        } else if (gender.equalsIgnoreCase("F")) {
                            finalHolder.photoImage.setImageResource(R.drawable.default_photo_female_visitor);
                        } else {
                            finalHolder.photoImage.setImageResource(R.drawable.default_photo_male_visitor);
                        }
                    }
                } else {
                    finalHolder.photoImage.setVisibility(View.VISIBLE);
                    finalHolder.photoProgressBar.setVisibility(View.GONE);

                    if (gender.equalsIgnoreCase("M")) {
                        finalHolder.photoImage.setImageResource(R.drawable.default_photo_male_visitor);
                    } else if (gender.equalsIgnoreCase("F")) {
                        finalHolder.photoImage.setImageResource(R.drawable.default_photo_female_visitor);
                    } else {
                        finalHolder.photoImage.setImageResource(R.drawable.default_photo_male_visitor);
                    }
                }

                //Set profile ban icon
                if (status.equalsIgnoreCase("B") || status.equalsIgnoreCase("PB")) {
                    // Status B or PB, compared ignoring case, shows the ban icon; every other
                    // status hides it, which also resets a recycled row.
                    finalHolder.profileBanImage.setVisibility(View.VISIBLE);
                } else {
                    finalHolder.profileBanImage.setVisibility(View.GONE);
                }

                finalHolder.nameText.setText(name);
                finalHolder.idText.setText(id);

                Log.d("VisitorHistoryFragment", "getView3: "+status);

                //Photo click action
                selectedIdentityPhoto = identityPhoto;
                // The tap opens the identity photo, not the visitor photo shown in the row; a
                // blank or null identity photo shows the no-photo dialog instead.
                finalHolder.photoImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (!identityPhoto.equalsIgnoreCase("") && !identityPhoto.equals("null") && identityPhoto != null) {

                                // Opens the image screen with the URL and a from marker, with the
                                // transition animation turned off.
                                Intent intent = new Intent(getActivity(), ShowImageByUrlActivity.class);
                                intent.putExtra("url", identityPhoto);
                                intent.putExtra("from", "vstChckIn");
                                startActivity(intent);
                                getActivity().overridePendingTransition(0, 0);
                            } else {
                                showNoPhotoDialog();
                            }
                        } catch (Exception e) {
                            Log.e("VisitorHistoryFragment", "Error : " + e.getMessage());
                        }
                    }
                });

                // An empty duration or pass value is shown as a dash.
                if (!duration.equalsIgnoreCase("") && !duration.equalsIgnoreCase(null)) {
                    finalHolder.durationText.setText(duration);
                    Log.d("VisitorHistoryFragment", "getView1: "+duration);
                } else {
                    finalHolder.durationText.setText("-");
                }

                if (!visitorPass.equalsIgnoreCase("") && !visitorPass.equalsIgnoreCase(null)) {
                    finalHolder.passText.setText(visitorPass);
                    Log.d("VisitorHistoryFragment", "getView2: "+visitorPass);
                } else {
                    finalHolder.passText.setText("-");
                }

                // Identity number, plate and check-out show a dash when empty or the text null,
                // the form a JSON null arrives in; check-in is shown as received.
                if (!id.equals("null") && !id.equals("") && !id.equals(null)) {
                    finalHolder.idText.setText(id);
                } else {
                    finalHolder.idText.setText("-");
                }

                if (!carPlateNo.equals("null") && !carPlateNo.equals("") && !carPlateNo.equals(null)) {
                    finalHolder.carPlateText.setText(carPlateNo);
                } else {
                    finalHolder.carPlateText.setText("-");
                }
                finalHolder.checkInText.setText(checkIn);
                if (!checkOut.equals("null") && !checkOut.equals("") && !checkOut.equals(null)) {
                    finalHolder.checkOutText.setText(checkOut);
                } else {
                    finalHolder.checkOutText.setText("-");
                }
            } catch (Exception e) {
                // An error while binding is logged, and the row is returned filled as far as
                // binding got.
                Log.e("VisitorHistoryFragment", "Error: " + e.getMessage());
            }

            return view;
        }

        /**
         * Cached child views of one row, plus the image loader and display options used for its
         * photo.
         */
        private class ViewHolder {
            TextView nameText;
            TextView idText;
            TextView carPlateText;
            TextView checkInText;
            TextView checkOutText;
            ImageView photoImage;
            ProgressBar photoProgressBar;
            ImageLoader holderImageLoader;
            DisplayImageOptions displayOptions;
            TextView durationText;
            TextView passText;
            LinearLayout securityCheckoutLayout;
            ImageView profileBanImage;
        }
    }

    /**
     * Builds the picker for id 1 (first date) or id 2 (last date) and returns null for any other
     * id. Each case falls back to a plain picker on the shared picked date if building the normal
     * one throws.
     */
    protected Dialog createDatePicker(int id) {
        switch (id) {
            case 1:
                try {
                    // The first-date picker opens on today, with no minimum or maximum date set.
                    Calendar minDate = Calendar.getInstance();
                    int year = minDate.get(Calendar.YEAR);
                    // Calendar months run from 0 (January) to 11 (December)
                    int month = minDate.get(Calendar.MONTH);
                    int day = minDate.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog datePicker = new DatePickerDialog(getActivity(), firstDateListener, year, month, day);
                    DatePicker dpicker = datePicker.getDatePicker();
                    Calendar c = Calendar.getInstance();
                    return datePicker;
                } catch (Exception e) {
                    // The fallback opens on the last shared pick; before any pick those fields are
                    // still 0.
                    return new DatePickerDialog(getActivity(), firstDateListener,
                            pickedYear, pickedMonth,
                            pickedDay);
                }

            case 2:
                try {
                    final Calendar c = Calendar.getInstance();
                    if (TextUtils.isEmpty(firstDateInput.getText())) {
                        // Without a first date the picker opens on today with no minimum.
                        return new DatePickerDialog(getActivity(), lastDateListener,
                                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    }
                    // The picked fields are set back to the first date, the last day picked in
                    // the first-date picker, as a last date picked before overwrote them.
                    pickedYear = firstYear;
                    pickedMonth = firstMonth;
                    pickedDay = firstDay;
                    c.add(Calendar.YEAR, pickedYear);
                    c.add(Calendar.MONTH, pickedMonth);
                    c.add(Calendar.DAY_OF_MONTH, pickedDay);

                    // set replaces year, month and day with the first date, while the time of day
                    // stays as getInstance gave it, so the minimum lands on the first date's day.
                    c.set(pickedYear, pickedMonth, pickedDay);
                    // the last date cannot be before the picked first date
                    DatePickerDialog datePicker = new DatePickerDialog(getActivity(), lastDateListener, pickedYear, pickedMonth, pickedDay);
                    // Days before the first date cannot be selected in this picker.
                    datePicker.getDatePicker().setMinDate(c.getTimeInMillis());
                    return datePicker;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), lastDateListener,
                            pickedYear, pickedMonth,
                            pickedDay);
                }

        }
        return null;
    }


    /**
     * Holds the identity photo URL of the row that getView bound most recently.
     */
    private String selectedIdentityPhoto;

}
