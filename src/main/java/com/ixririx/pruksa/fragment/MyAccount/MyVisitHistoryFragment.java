/*
 * Shows the signed-in user's past visits as a list, fetched from a web service one page of 20 rows
 * at a time. The list can be narrowed by a keyword and a date search or by a single status, and
 * refreshed by pulling down. Each new listing clears visits and resets offset and loadedCount,
 * then calls fetchVisits or fetchVisitsByStatus. These check connectivity and start a GetMyVisit
 * task, which fetches one page on a worker thread and then, on the main thread, appends it and
 * binds or refreshes the adapter. Search, filter and paging share the keyword, date and
 * statusFilter fields, so later pages repeat the same query, and tapping a row opens a detail
 * fragment over this one.
 */
package com.ixririx.pruksa.fragment.MyAccount;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.adapter.MyVisitAdapterHistory;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVisitHistoryFragment extends Fragment {

    /**
     * Sent as sAction on every request made by GetMyVisit.
     */
    private final String action = "getMyVisits2";

    /**
     * Session values read in onCreate. The token goes into every request as sToken, and userType
     * is passed to CommonUtilities.prepareNavigation before this fragment navigates.
     */
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    /**
     * Current search terms, kept in fields so that scroll paging and the status filter resend
     * them. performSearch uppercases the keyword and converts both dates to yyyy-MM-dd, and a
     * plain refresh empties all three.
     */
    private String keyword = "";
    private String fromDate = "";
    private String toDate = "";
    /**
     * Default sType: a comma-separated list of all four history statuses. The filter dialog
     * replaces it with one of these codes, which later pages keep until a refresh restores it.
     */
    private String statusFilter = "CHECKED_OUT,EXPIRED,HISTORY_REJECTED,HISTORY_CANCELLED";
    private String fragmentFromRoot = "";

    /**
     * These fields are shared with GetMyVisit. Each task's doInBackground overwrites request,
     * response, success and dataArray, and onPostExecute reads success and response once the
     * background work has finished.
     */
    RequestParams request = new RequestParams();
    HashMap<String, Object> response;
    ProgressDialog progressDialog;
    private SessionManager sessionManager;
    boolean success;
    JSONArray dataArray;
    /**
     * Rows received for the current listing, summed over its pages by doInBackground. Every new
     * listing sets it to 0 before fetching. The scroll listener compares it with the list size,
     * and a "No Record" reply while it is 0 means the listing is empty rather than exhausted.
     */
    int loadedCount;

    private String selectedStatus = "";
    private EditText edtFirstDate, edtLastDate, edtFilter, edtSearch;
    private LinearLayout layoutArrowDown, layoutSearch, layoutEventListing, layoutMessage, layoutShow, layoutFilter,
            layoutFilterApproved, layoutFilterPending, layoutFilterDeclined, layoutContactParent;
    private RelativeLayout layoutLoading;
    private TextView tvMessage;
    private ListView listView;
    private ImageView imgArrowDown, imgArrowUp;
    private Button btnSearch, btnPreRegister;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * While true, loading shows the in-page loader view; after that, a modal progress dialog is
     * used. It turns false after the first result that arrives while the fragment is attached.
     */
    boolean firstLoad= true;

    /**
     * Backing list of the adapter that is built for each first page, so later pages only need
     * addAll plus notifyDataSetChanged.
     */
    ArrayList<HashMap<String, Object>> visits = new ArrayList<>();
    ArrayList<HashMap<String, Object>> filteredVisits = new ArrayList<>();

    private AVLoadingIndicatorView loadingIndicator;
    private int selectedYear, selectedMonth, selectedDay;
    private String selectedMonthText;

    /**
     * Step for offset and divisor for the full-page test in onScroll. Each fetch call passes the
     * literal 20 as the limit, which equals this value, so a full listing holds a multiple of it.
     */
    final int pageSize = 20;
    /**
     * Row offset of the latest page request, sent as iLastId: 0 for a first page, then 20, 40 and
     * so on.
     */
    int offset = 0;
    /**
     * Blocks a second page request while one is pending. It is set in onScroll and cleared when a
     * first page arrives or a page succeeds.
     */
    Boolean loadingMore = false;
    MyVisitAdapterHistory adapter;
    ArrayList<HashMap<String, Object>> results = new ArrayList<>();
    String noInternetMessage;
    private boolean searching = false;
    ImageLoader helper = ImageLoader.getInstance();
    /**
     * Held in a field so that the button listeners, created before the dialog is shown, can
     * dismiss it.
     */
    private AlertDialog filterDialog;

    public MyVisitHistoryFragment() {
    }

    /**
     * Runs before onCreateView, so the session values and the root tag are ready before the first
     * fetch starts there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One progress dialog for the fragment's lifetime, reused by every load after the first.
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());

        sessionManager.redirectToLogin();

        // Reads the keys token, userid, companyid and usertype from the session map.
        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // FRAGMENT_FROM_ROOT is passed unchanged to the detail fragment opened from a row tap;
        // without arguments it stays empty.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
        }

        Log.d("MyVisitorHistory", "fragment from root: " + fragmentFromRoot);

    }

    /**
     * Binds the views, wires every listener and then starts the first page fetch, so the list
     * fills as soon as the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate (R.layout.fragment_my_visits, container, false);
        layoutMessage = (LinearLayout) view.findViewById(R.id.linear_msg);
        tvMessage = (TextView) view.findViewById(R.id.tv_msg);
        listView = (ListView) view.findViewById(R.id.listView);
        layoutArrowDown = (LinearLayout) view.findViewById(R.id.vh_ll_arrow_down);
        layoutSearch = (LinearLayout) view.findViewById(R.id.vh_ll_search);
        layoutEventListing = (LinearLayout) view.findViewById(R.id.vh_ll_event_listing);
        edtSearch = (EditText) view.findViewById(R.id.vh_edt_input_search);
        loadingIndicator =  (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        layoutContactParent = (LinearLayout) view.findViewById(R.id.ll_contact_parent);
        layoutShow = (LinearLayout) view.findViewById(R.id.linear_show);
        layoutFilter = (LinearLayout) view.findViewById(R.id.ll_filter);
        layoutFilterApproved = (LinearLayout) view.findViewById(R.id.ll_filter_approved);
        layoutFilterPending = (LinearLayout) view.findViewById(R.id.ll_filter_pending);
        layoutFilterDeclined = (LinearLayout) view.findViewById(R.id.ll_filter_declined);

        // Shows the status filter row; tapping its read-only field opens the status dialog.
        layoutFilter.setVisibility(View.VISIBLE);
        edtFilter = (EditText) view.findViewById(R.id.img_filter);
        // The filter field acts as a button: a tap opens the status dialog, and the chosen status
        // label is written back into it.
        edtFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStatusFilterDialog();
            }
        });
        edtSearch.setHint(getResources().getString(R.string.txt_search_name));
        edtFirstDate = (EditText) view.findViewById(R.id.vh_edt_first_date);
        // The date fields open pickers instead of taking typed text. Id 1 is the from date and id
        // 2 is the to date, matching the branches in showDialog.
        edtFirstDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(1).show();
            }
        });
        edtLastDate = (EditText) view.findViewById(R.id.vh_edt_last_date);
        edtLastDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(2).show();
            }
        });

        imgArrowDown = (ImageView) view.findViewById(R.id.vh_in_arrow_down);
        // The two arrows toggle the search panel and the collapsed arrow row, so exactly one of
        // the two is visible.
        imgArrowDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutSearch.setVisibility(View.VISIBLE);
                layoutArrowDown.setVisibility(View.GONE);
            }
        });
        imgArrowUp = (ImageView) view.findViewById(R.id.vh_iv_arrow_up);
        imgArrowUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutSearch.setVisibility(View.GONE);
                layoutArrowDown.setVisibility(View.VISIBLE);
            }
        });
        btnSearch = (Button) view.findViewById(R.id.vh_btn_search);
        // Any exception from the search shows a short toast and is logged, instead of crashing the
        // click handler.
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String action = "Search";
                    performSearch(action, v);
                    hideKeyboard(v);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Search Error", Toast.LENGTH_SHORT).show();
                    Log.e("MyVisitorHistory", "Error :" + e);
                }
            }
        });
        btnPreRegister = (Button) view.findViewById(R.id.btn_pre_register);
        // Adds the neighbourhood search fragment on top of this one and hides this one rather than
        // replacing it. Back pops the transaction and shows this fragment again with its list
        // intact.
        btnPreRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtilities.prepareNavigation(getActivity(), userType);

                Fragment fragment = new SearchNeighbourhoodFragmentNew();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "MyVisitorHistory");
                fragment.setArguments(bundle);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                transaction.add(R.id.frame_container, fragment);

                transaction.hide(MyVisitHistoryFragment.this);

                transaction.addToBackStack("MyVisitorHistory");
                transaction.commit();

            }
        });

        layoutLoading = (RelativeLayout) view.findViewById(R.id.rl_contact_loading);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        // Pull-to-refresh starts a new listing: with no network or no reachable host it only shows
        // a message; otherwise it resets paging and fetches again.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (!CommonUtilities.isNetworkAvailable(getActivity())) {
                    CommonUtilities.dismissProgressDialog();
                    String message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), message, false);
                }
                else if(CommonUtilities.isHostReachable())
                {
                    // Clearing visits and resetting offset and loadedCount before the fetch makes
                    // the reply count as a first page (lastId 0), which builds a fresh adapter.
                    swipeRefresh.setRefreshing(true);
                    visits.clear();
                    offset = 0;
                    loadedCount = 0;

                    if(!selectedStatus.equals("")){
                        String[] strAry = selectedStatus.split(",");

                        for(int i=0;i<strAry.length;i++){
                            String str = strAry[i];
                            for(int j=0;j<visits.size();j++){
                                if(visits.get(j).get("status").equals(str)){
                                    filteredVisits.add(visits.get(j));
                                }
                            }
                        }

                        try {
                            adapter = new MyVisitAdapterHistory(getActivity(), filteredVisits, R.layout.list_single_resident_visitor_item_history, new String[]{}, new int[]{});

                            listView.setAdapter(adapter);
                            listView.setTextFilterEnabled(true);
                            adapter.notifyDataSetChanged();

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                    if (CommonUtilities.rowTapAllowed) {
                                        CommonUtilities.rowTapAllowed = false;
                                        HashMap<String, Object> contactMap = (HashMap<String, Object>) adapter.getItem(position);
                                        String strVisitorId = (String) contactMap.get("visitorId");

                                        Fragment fragment = new MyVisitDetail2();

                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("ID", strVisitorId);
                                        bundle.putString("caller", "MyUpcomingVisitFragment");
                                        bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                                        fragment.setArguments(bundle);

                                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                                        transaction.hide(MyVisitHistoryFragment.this);

                                        transaction.add(R.id.frame_container, fragment);
                                        transaction.addToBackStack("MyVisitUpcoming");
                                        transaction.commit();
                                    }
                                    else{
                                        Log.d("MyVisitorHistory", "flag disable");
                                    }

                                }
                            });
                        }
                        catch (Exception e){
                            Log.e("MyVisitorHistory", "ERROR :" + e.getMessage());
                        }

                    }
                    else {
                        // A plain refresh drops the keyword, the dates and the filter label, and
                        // restores the default four-status sType, so the user sees the full
                        // history again.
                        visits.clear();
                        edtFilter.getText().clear();
                        keyword = "";
                        fromDate = "";
                        toDate = "";
                        statusFilter = "CHECKED_OUT,EXPIRED,HISTORY_REJECTED,HISTORY_CANCELLED";

                        // The explicit empty strings match the fields that were just cleared, so
                        // later pages from onScroll send the same empty search.
                        fetchVisits(offset, 20, "","","");
                    }

                    // Cleared on every refresh that reached the host.
                    CommonUtilities.loggedOutFlag = false;
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String message = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showMessageDialog(getActivity(), message, false);
                }

                // Runs right after the asynchronous fetch has started, so the pull spinner
                // disappears at once; during the load, the progress dialog from
                // GetMyVisit.onPreExecute is shown instead.
                swipeRefresh.setRefreshing(false);

            }
        });

        // Loads the next page when the user reaches the bottom of a list whose last page was full.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Four tests must all pass. Every received row must be in the list, the list must
                // overflow the screen, the last row must be visible, and the row count must be a
                // multiple of pageSize. For example, 40 rows with the last one visible ask for
                // offset 40, but 37 rows mean the last page was short, so nothing more is fetched.
                if (loadedCount >= totalItemCount && totalItemCount > visibleItemCount) {
                    if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                        if (totalItemCount % pageSize == 0) {
                            if (!loadingMore) {
                                loadingMore = true;
                                // The offset advances before the request and is sent as iLastId.
                                // If a later page fails, loadingMore stays true, so scrolling asks
                                // for nothing more until the next first page arrives.
                                offset += pageSize;
                                fetchVisits(offset, 20, keyword, fromDate,toDate);
                            }
                        }
                    }
                }
            }
        });

        // The first fetch uses offset 0 and empty search terms, and runs with firstLoad true, so
        // it shows the in-page loader.
        fetchVisits(offset, 20, keyword, fromDate, toDate);

        return view;
    }

    /**
     * Uses whatever statusFilter currently holds, so pages after a status choice keep that status.
     * The keyword and date parameters shadow the fields of the same names.
     */
    private void fetchVisits(final int offset, int limit, String keyword, String fromDate, String toDate) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isHostReachable()){
                new GetMyVisit(action, token, statusFilter, keyword, fromDate, toDate, offset, limit).execute();
            }
            else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            noInternetMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternetMessage, false);

        }
    }
    /**
     * Stores the status in statusFilter before fetching, so onScroll's later calls to fetchVisits
     * ask for the same status.
     */
    private void fetchVisitsByStatus(final int offset, int limit, String keyword, String fromDate, String toDate, String status) {
        statusFilter = status;
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isHostReachable()){
                new GetMyVisit(action, token, status, keyword, fromDate, toDate, offset, limit).execute();
            }
            else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            noInternetMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternetMessage, false);

        }
    }


    /**
     * Converts a picker label such as the one written by the date listeners (two-digit day,
     * English month name, four-digit year) into yyyy-MM-dd for the request. Text after the year,
     * such as the listeners' trailing space, is ignored by parse.
     */
    public static String formatDate(String date) {
        SimpleDateFormat oldFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String stringDate = null;

        try {
            Date oldDate = oldFormat.parse(date);
            stringDate = newFormat.format(oldDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Returns null when the text cannot be parsed; the stack trace is printed and the null is
        // then sent as the search date.
        return stringDate;
    }

    /**
     * Hides every child of the content container and then shows v, so v must be one of those
     * children for exactly one state view to remain visible.
     */
    private void showStateView(View v) {
        int count = layoutContactParent.getChildCount();
        View child;
        for (int i = 0; i < count; i++) {
            child = layoutContactParent.getChildAt(i);
            child.setVisibility(View.GONE);
        }
        v.setVisibility(View.VISIBLE);
    }

    /**
     * One request per page. The worker thread writes the shared fields response, success,
     * dataArray and loadedCount, and collects the page rows that onPostExecute adds to visits.
     * onPreExecute and onPostExecute run on the main thread and read them after the work is done.
     */
    private class GetMyVisit extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String type;
        private final String keyword;
        private final String fromDate;
        private final String toDate;
        private final int limit;
        private final int lastId;
        private final ArrayList<HashMap<String, Object>> pageRows = new ArrayList<>();

        /**
         * The offset is received as lastId. lastId 0 marks a first page, and onPostExecute then
         * rebuilds the adapter instead of refreshing it.
         */
        GetMyVisit(String action, String token, String type, String keyword,String fromDate, String toDate, int lastId, int limit){
            this.action = action;
            this.token = token;
            this.type = type;
            this.keyword = keyword;
            this.fromDate = fromDate;
            this.toDate = toDate;
            this.limit = limit;
            this.lastId = lastId;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // A new RequestParams per task, so parameters from an earlier page are not carried
            // into this request.
            request = new RequestParams();
            request.put("sToken", token);
            request.put("sAction", action);
            request.put("sType", type);
            request.put("sKeyword", keyword);
            request.put("sSearchFrom", fromDate);
            request.put("sSearchTo", toDate);
            request.put("iLimit", limit);
            request.put("iLastId", lastId);
            // Runs on the worker thread, and every field set from here on is read by onPostExecute
            // after this method returns.
            response = webService.sendRequest(request);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());
                    // The whole array length is added before any row is parsed, so the count
                    // includes rows that a JSON error later skips.
                    loadedCount += dataArray.length();

                    for (int i = 0; i < dataArray.length(); i++) {

                        JSONObject obj = dataArray.getJSONObject(i);

                        // Every key is read with getString, so one missing key throws a
                        // JSONException. The rows parsed before it stay in pageRows, and the rest
                        // of the page is dropped.
                        String temp_visitorId = obj.getString("visitorId");
                        String temp_regFormType = obj.getString("regFormType");
                        String temp_visitorType = obj.getString("visitorType");
                        String temp_residentName = obj.getString("residentName");
                        String temp_residentGender = obj.getString("residentGender");
                        String temp_residentPhoto = obj.getString("residentPhoto");
                        String temp_visitType = obj.getString("visitType");
                        String temp_status = obj.getString("status");
                        String temp_qrCode = obj.getString("qrCode");
                        String temp_visitDate = obj.getString("visitDate");
                        String temp_visitTime = obj.getString("visitTime");
                        String temp_checkIn = obj.getString("checkIn");
                        String temp_checkOut = obj.getString("checkOut");

                        HashMap<String, Object> map = new HashMap<>();
                        map.put("visitorId", temp_visitorId);
                        map.put("regFormType", temp_regFormType);
                        map.put("visitorType", temp_visitorType);
                        map.put("residentName", temp_residentName);
                        map.put("residentGender", temp_residentGender);
                        map.put("residentPhoto", temp_residentPhoto);
                        map.put("visitType", temp_visitType);
                        map.put("status", temp_status);
                        map.put("qrCode", temp_qrCode);
                        map.put("visitDate", temp_visitDate);
                        map.put("visitTime", temp_visitTime);
                        map.put("checkIn", temp_checkIn);
                        map.put("checkOut", temp_checkOut);

                        // Rows are kept in pageRows instead of visits so that the adapter's list
                        // is changed only on the main thread, in onPostExecute.
                        pageRows.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MyVisitorHistory", "Fail to catch json data. ");
                }
            } else {
                Log.e("MyVisitorHistory", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Chooses the loader before the worker starts: the in-page loading view for the first
            // load, and a modal, non-cancelable dialog with a transparent window for every later
            // one.
            if(firstLoad){
                showStateView(layoutLoading);
            }

            else {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                progressDialog.show();
                // The custom loading layout replaces the dialog's content after show.
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Appended before the isAdded check, so visits grows even if the fragment has been
            // detached meanwhile.
            visits.addAll(pageRows);
            // a new listing's first page lets paging start again
            if (lastId == 0) loadingMore = false;

            // Closes whichever loader onPreExecute opened, based on the same firstLoad flag.
            if(!firstLoad){
                progressDialog.dismiss();
            }
            else{
                CommonUtilities.hideLoader(loadingIndicator);
            }

            // getResources and getActivity need an attached fragment, so no view work or message
            // is done after detaching.
            if (isAdded()) {
                if (success) {
                    if(firstLoad)
                        showStateView(layoutShow);

                    showStateView(layoutShow);
                    swipeRefresh.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    layoutMessage.setVisibility(View.GONE);

                    // First page builds a new adapter; later pages only refresh it
                    if (lastId == 0) {
                        try {
                            // The adapter wraps visits itself, so pages appended later appear
                            // after notifyDataSetChanged without a new adapter.
                            adapter = new MyVisitAdapterHistory(getActivity(), visits, R.layout.list_single_resident_visitor_item_history, new String[]{}, new int[]{});

                            listView.setAdapter(adapter);
                            listView.setTextFilterEnabled(true);
                            adapter.notifyDataSetChanged();

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                    // rowTapAllowed is a shared flag that is cleared on the first
                                    // accepted tap. Further taps only log until it is set true
                                    // again, which prevents opening the detail screen twice.
                                    if (CommonUtilities.rowTapAllowed) {
                                        CommonUtilities.rowTapAllowed = false;

                                        CommonUtilities.prepareNavigation(getActivity(), userType);
                                        HashMap<String, Object> contactMap = (HashMap<String, Object>) adapter.getItem(position);
                                        String strVisitorId = (String) contactMap.get("visitorId");

                                        Fragment fragment = new MyVisitDetail2();

                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("ID", strVisitorId);
                                        bundle.putString("caller", "MyVisitHistoryFragment");
                                        bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                                        fragment.setArguments(bundle);

                                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                                        // Hiding instead of replacing keeps this fragment's list
                                        // and scroll position, and popping the back stack shows it
                                        // again.
                                        transaction.hide(MyVisitHistoryFragment.this);

                                        transaction.add(R.id.frame_container, fragment);
                                        transaction.addToBackStack("MyVisitHistory");
                                        transaction.commit();
                                    } else {
                                        Log.d("MyVisitorHistory", "flag disable");
                                    }

                                }
                            });
                        } catch (Exception e) {
                            Log.e("MyVisitorHistory", "ERROR :" + e.getMessage());
                        }
                    }
                    else{
                        // A later page was already added to the adapter's list, so a change notice
                        // is all that is needed.
                        adapter.notifyDataSetChanged();
                    }

                    // Re-enables paging once a page has arrived successfully.
                    loadingMore = false;

                }
                else {

                    // For an unsuccessful reply, the error text selects the case. A "No Record"
                    // reply is treated as empty or exhausted, and any other error text shows
                    // nothing.
                    Object eMessage = response.get("error");

                    if(eMessage.equals("No Record")) {

                        Log.d("Casey", String.valueOf(loadedCount));
                        // No rows at all in this listing: the list is hidden and the message view
                        // is shown instead.
                        if(loadedCount==0) {
                            showStateView(layoutMessage);
                            swipeRefresh.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            layoutMessage.setVisibility(View.VISIBLE);

                        // searching becomes true after the first search and picks the "no search
                        // results" text over the "no visits" text.
                        if (searching) {
                            tvMessage.setText(getResources().getString(R.string.txt_no_check_in_search));
                        } else {
                            tvMessage.setText(getResources().getString(R.string.txt_no_invited_my_visit));
                        }
                    }

                    else {

                        // "No Record" after some rows had loaded means the listing is exhausted,
                        // so a toast reports that there are no more visits whenever the limit is
                        // not 1.
                        if (limit != 1) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visit), Toast.LENGTH_LONG).show();
                        }
                        }
                    }

                }

                // From now on, loads use the modal dialog instead of the in-page loader.
                firstLoad = false;
            }
        }
    }

    /**
     * Only the action "Search" does anything. It reads the search inputs into the fields, checks
     * them and starts a new listing with the current statusFilter.
     */
    public void performSearch(String action, View v){
        if(action.equals("Search")) {
            boolean cancel = false;
            View focusView = null;
            searching = true;
            edtFirstDate.setError(null);
            edtLastDate.setError(null);

            keyword = edtSearch.getText().toString();
            fromDate = edtFirstDate.getText().toString();
            toDate = edtLastDate.getText().toString();

            // A from date needs a to date. The to date alone is accepted, and an error here stops
            // the search with focus on the to-date field.
            if (!TextUtils.isEmpty(fromDate) && TextUtils.isEmpty(toDate)) {
                edtLastDate.setError(getString(R.string.error_field_required));
                focusView = edtLastDate;
                cancel = true;
            }
            if (cancel) {
                focusView.requestFocus();
            } else {
                layoutSearch.setVisibility(View.GONE);
                layoutArrowDown.setVisibility(View.VISIBLE);

                // Converted only when filled in, since formatDate on empty text returns null.
                if(!fromDate.equals(""))
                    fromDate = formatDate(fromDate);

                if(!toDate.equals(""))
                    toDate = formatDate(toDate);

                // The keyword is sent in upper case, and the same uppercased value is reused by
                // later pages.
                keyword = keyword.toUpperCase();


                // Clearing the list and resetting offset and loadedCount turns the reply into a
                // first page with a fresh adapter and a correct empty-state check.
                visits.clear();

                this.offset = 0;
                loadedCount = 0;
                fetchVisits(offset, 20, keyword, fromDate, toDate);

                // The inputs are cleared for the next search, but the fields keep their values for
                // paging. The picker values in selectedYear, selectedMonth and selectedDay are not
                // reset.
                edtFirstDate.setText("");
                edtLastDate.setText("");
                edtSearch.setText("");

            }
        }
    }

    /**
     * Hides the soft keyboard using the window token of the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Builds a dialog whose four buttons each start a new listing limited to one history status,
     * keeping the current keyword and dates.
     */
    public void showStatusFilterDialog(){

        // custom dialog
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View textEntryView = inflater.inflate(R.layout.dialog_filter_status, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getActivity());

        alertDialogBuilder.setView(textEntryView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) textEntryView.findViewById(R.id.layout_root);
        Button btnAll = (Button) textEntryView.findViewById(R.id.btn_chk_all);
        Button btnChkApprove = (Button) textEntryView.findViewById(R.id.btn_chk_approve);
        Button btnChkPending = (Button) textEntryView.findViewById(R.id.btn_chk_pending);
        Button btnChkRejected = (Button) textEntryView.findViewById(R.id.btn_chk_rejected);


        // From Lollipop upward, the dialog root and the first and last buttons get the custom
        // dialog drawables.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnAll.setBackgroundResource(R.drawable.common_dialog_button_white_top);
            btnChkRejected.setBackgroundResource(R.drawable.common_dialog_button_white);

        }

        try {
            // The buttons are relabeled here, so their ids do not match their roles: the first
            // button is checked out, then expired, then rejected, then cancelled.
            btnAll.setText(getResources().getString(R.string.txt_checked_out));
            btnChkApprove.setText(getResources().getString(R.string.txt_expired));
            btnChkPending.setText(getResources().getString(R.string.txt_rejected));
            btnChkRejected.setText(getResources().getString(R.string.txt_cancelled));
        }

        catch (Exception e){
            Log.e("MyVisitorHistory", ""+e.getMessage());
        }

        filterDialog = alertDialogBuilder.create();

        filterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        filterDialog.show();

        // Each status button follows the same steps: reset the paging state, label the filter
        // field, fetch the first page for its status code, close the dialog and hide the keyboard.
        btnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offset = 0;
                visits.clear();

                edtFilter.setText(getResources().getString(R.string.txt_checked_out));

                loadedCount = 0;
                // The status code goes through fetchVisitsByStatus so that statusFilter keeps it
                // for later pages.
                fetchVisitsByStatus(offset, 20, keyword, fromDate, toDate, "CHECKED_OUT");

                filterDialog.dismiss();
                hideKeyboard(view);
            }
        });

        btnChkApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offset = 0;
                visits.clear();

                edtFilter.setText(getResources().getString(R.string.txt_expired));

                loadedCount = 0;
                fetchVisitsByStatus(offset, 20, keyword, fromDate, toDate, "EXPIRED");

                filterDialog.dismiss();
                hideKeyboard(view);
            }
        });

        btnChkPending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offset = 0;
                visits.clear();

                edtFilter.setText(getResources().getString(R.string.txt_rejected));

                loadedCount = 0;
                fetchVisitsByStatus(offset, 20, keyword, fromDate, toDate, "HISTORY_REJECTED");

                filterDialog.dismiss();
                hideKeyboard(view);
            }
        });

        btnChkRejected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offset = 0;
                visits.clear();

                edtFilter.setText(getResources().getString(R.string.txt_cancelled));

                loadedCount = 0;
                fetchVisitsByStatus(offset, 20, keyword, fromDate, toDate, "HISTORY_CANCELLED");

                filterDialog.dismiss();
                hideKeyboard(view);
            }
        });


        // On Android's Dialog, passing true here also makes the dialog cancelable again, so a tap
        // outside closes it without starting a fetch.
        filterDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Only the ids 1 and 2 come from the date fields' click listeners; any other id returns null,
     * which the callers' show() cannot accept.
     */
    protected Dialog showDialog(int id) {

        /* Dialog to select date from. */
        if (id == 1) {
            try {
                // The from-date picker opens on today and has no minimum date.
                Calendar today = Calendar.getInstance();
                int year = today.get(Calendar.YEAR);
                int month = today.get(Calendar.MONTH);
                int day = today.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                        fromDateListener, year, month, day);

                DatePicker datePicker = datePickerDialog.getDatePicker();

                Calendar c = Calendar.getInstance();

                return datePickerDialog;
            } catch (Exception e) {
                // If building the picker fails, a plain picker opens on the last selected date
                // instead.
                return new DatePickerDialog(getActivity(), fromDateListener,
                        selectedYear, selectedMonth, selectedDay);
            }
        }

        /* Dialog to select date to; it cannot go before the selected from date. */
        if (id == 2) {
            try {
                // The adds are overridden by the set below for year, month and day, so the minimum
                // becomes the stored selection at the current time of day. The stored selection is
                // written by both listeners.
                Calendar minStartDate = Calendar.getInstance();
                minStartDate.add(Calendar.YEAR, selectedYear);
                minStartDate.add(Calendar.MONTH, selectedMonth);
                minStartDate.add(Calendar.DAY_OF_MONTH, selectedDay);
                // When nothing has been picked yet (all zeros), the lenient calendar resolves this
                // to a date far in the past, so in practice there is no minimum.
                minStartDate.set(selectedYear, selectedMonth, selectedDay);
                // Opens on the stored selection once a year has been picked, and on today before
                // that.
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                        toDateListener,
                        selectedYear != 0 ? selectedYear : Calendar.getInstance().get(Calendar.YEAR),
                        selectedYear != 0 ? selectedMonth : Calendar.getInstance().get(Calendar.MONTH),
                        selectedYear != 0 ? selectedDay : Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

                DatePicker datePicker = datePickerDialog.getDatePicker();

                // Earlier days cannot be chosen in the to-date picker.
                datePicker.setMinDate(minStartDate.getTimeInMillis());
                return datePickerDialog;
            } catch (Exception e) {
                return new DatePickerDialog(getActivity(), toDateListener,
                        selectedYear, selectedMonth, selectedDay);
            }
        }

        // Reached only for ids other than 1 and 2.
        return null;
    }

    /* Date Picker Dialog Selected Date From Listener. */
    private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
        // Stores the pick so the to-date picker can use it as its start and minimum, then writes
        // the label that formatDate later parses.
        public void onDateSet(DatePicker datePicker, int year, int month,
                              int day) {
            selectedYear = year;
            selectedMonth = month;
            selectedDay = day;
            // DatePicker months start at 0, so one is added before asking for the month name.
            selectedMonthText = CommonString.getMonthName(selectedMonth + 1);
            // Writes the day, month name, year and a trailing space. twoDigit pads only values
            // under 10, so a day of 5 becomes "05" and a four-digit year is unchanged.
            edtFirstDate.setText(twoDigit(selectedDay) + " " + selectedMonthText + " "
                    + twoDigit(selectedYear) + " ");

        }
    };

    /* Date Picker Dialog Selected Date To Listener. */
    private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
        // Overwrites the same stored selection as the from listener, then writes the to-date
        // label.
        public void onDateSet(DatePicker datePicker, int year, int month,
                              int day) {

            selectedYear = year;
            selectedMonth = month;
            selectedDay = day;
            selectedMonthText = CommonString.getMonthName(selectedMonth + 1);
            edtLastDate.setText(twoDigit(selectedDay) + " " + selectedMonthText + " "
                    + twoDigit(selectedYear) + " ");

        }
    };

    /**
     * Pads values under 10 with one leading zero: 7 gives "07" and 12 gives "12".
     */
    private static String twoDigit(int x) {
        String temp = "";
        if (x >= 10)
            temp = String.valueOf(x);
        else
            temp = "0" + String.valueOf(x);

        return temp;
    }
}
