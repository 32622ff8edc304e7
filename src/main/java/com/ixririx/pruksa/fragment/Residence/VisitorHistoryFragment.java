/*
 * Shows a resident's visitor history as a paged list loaded from a web service, with keyword and
 * date-range search, a single-status filter dialog, pull-to-refresh and load-on-scroll. onCreate
 * reads the session token and arguments and builds the progress dialog, then onCreateView wires
 * the views and starts the first load. Every load goes through loadVisitors or
 * loadVisitorsByStatus, which run a GetVisitors task: its background step turns the JSON rows into
 * maps, and its main-thread step appends them to the shared visitors list behind the adapter. The
 * handlers share the fields offset, visitorCount, loadingMore, statusFilter and the search fields,
 * so each search, filter or refresh resets them before it starts a new first page.
 */
package com.ixririx.pruksa.fragment.Residence;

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
import com.ixririx.pruksa.adapter.CustomResidenceVisitorAdapterHistory;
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

/**
 * Holds the list state in fields so that the scroll listener, the search and filter handlers and
 * the GetVisitors task can each read and reset the same paging position and query.
 */
public class VisitorHistoryFragment extends Fragment {
    /**
     * Rebuilt in each doInBackground, so it only ever holds the parameters of the latest request.
     */
    RequestParams request = new RequestParams();
    /**
     * Written on the background thread and read again in onPostExecute for the "error" entry, so
     * it always belongs to the last task that finished its background step.
     */
    HashMap<String, Object> response;
    /**
     * success is set by doInBackground for onPostExecute. firstLoad stays true until the first
     * onPostExecute ends and picks the in-layout loading view over the modal dialog.
     */
    boolean success,firstLoad = true;
    ImageLoader apiClient = ImageLoader.getInstance();
    String connectionMessage;
    JSONArray dataArray;
    /**
     * Backing list of the main adapter: each page is appended, and a search, filter or server
     * refresh clears it before page 0 is loaded again.
     */
    ArrayList<HashMap<String, Object>> visitors = new ArrayList<>();
    /**
     * Holds the rows that match selectedStatuses when refresh or scroll filters locally in place
     * of asking the server.
     */
    ArrayList<HashMap<String, Object>> filteredVisitors = new ArrayList<>();
    private LinearLayout messageLayout;
    private TextView messageText;
    private ListView listView;
    private RelativeLayout contactLoadingLayout;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Used both as the request limit and as the step for offset, and the scroll listener only asks
     * for more when the row count is a multiple of it. For example, 40 rows lead to a request at
     * offset 40, while 37 rows mean the last page came back short and paging stops.
     */
    final int pageSize = 20;
    CustomResidenceVisitorAdapterHistory historyAdapter;
    private Button searchButton;
    private Button preRegisterButton;
    private EditText firstDateInput;
    private EditText lastDateInput;
    private EditText searchInput;
    private ImageView arrowDownImage;
    private ImageView arrowUpImage;
    private LinearLayout contactParentLayout;
    private LinearLayout searchLayout;
    private LinearLayout eventListingLayout;
    private LinearLayout arrowDownLayout;
    private LinearLayout contentLayout;
    private LinearLayout filterLayout;
    private LinearLayout approvedFilterLayout;
    private LinearLayout pendingFilterLayout;
    private LinearLayout declinedFilterLayout;
    private EditText filterInput;
    private AlertDialog filterDialog;
    ProgressDialog progressDialog;
    /**
     * Sent as sAction on every request.
     */
    private final String visitorAction = "getVisitors3";
    /**
     * Filled from the session in onCreate. token goes into each request and userType into
     * navigation setup.
     */
    private String token = "", userId = "", companyId = "", userType = "";
    /**
     * Hold the query in the form the server gets (keyword upper-cased, dates as yyyy-MM-dd), so
     * later pages from the scroll listener repeat the same query.
     */
    private String searchKeyword ="", searchFrom = "", searchTo = "";
    /**
     * offset is the row offset sent as iLastId. visitorCount is the number of rows received since
     * the last reset and is checked against the list size for paging and empty states.
     */
    int offset, visitorCount;
    /**
     * Set before a scroll-triggered load and cleared when a result arrives, so the repeated
     * onScroll calls made while the last row stays visible start only one request.
     */
    Boolean loadingMore = false;
    private SessionManager sessionManager;
    ArrayList<HashMap<String, Object>> visitorCache = new ArrayList<>();
    private boolean searching = false;
    /**
     * Comma-separated statuses sent as sType. The filter dialog replaces it with one status, and
     * the server branch of refresh restores this list.
     */
    private String  statusFilter = "CHECKED_OUT,EXPIRED,HISTORY_REJECTED,HISTORY_CANCELLED";
    private String monthText, fragmentFromRoot = "";
    //filter
    String flags[] = {"Y", "Y", "Y"};
    /**
     * When not empty, refresh and scroll build filteredVisitors from the rows already loaded in
     * place of calling the server. Empty means they reload from the server.
     */
    private String selectedStatuses = "";
    /**
     * Shared by both date listeners, so picking the last date overwrites the values picked for the
     * first one. The month is zero-based as the picker gives it.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;

    /**
     * Identify which picker createDatePickerDialog builds: 1 for the start date, 2 for the end
     * date.
     */
    static final int MY_DATE_DIALOG_ID_1 = 1;
    static final int MY_DATE_DIALOG_ID_2 = 2;

    /**
     * Left-pads values under ten with a zero: 5 becomes "05", while 12 and 2024 are returned as
     * they are.
     */
    private static String padTwoDigits(int n) {
        return (n >= 10) ? String.valueOf(n) : ("0" + String.valueOf(n));
    }

    /**
     * Writes the picked start date as "dd <month name> yyyy " into the start field. The month is
     * shifted by one because the picker counts from zero. formatDate later reads this text with
     * the pattern "dd MMM yyyy", and the trailing space does no harm because
     * DateFormat.parse(String) stops once the pattern is matched.
     */
    private DatePickerDialog.OnDateSetListener firstDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int pYear, int pMonth, int pDay) {
            selectedYear = pYear;
            selectedMonth = pMonth;
            selectedDay = pDay;
            monthText = CommonString.getMonthName(selectedMonth + 1);
            firstDateInput.setText(new StringBuilder().append(padTwoDigits(selectedDay)).append(" ").append(monthText).append(" ").append(padTwoDigits(selectedYear)).append(" "));
        }
    };

    /**
     * Same as the start listener but fills the end field. Because it also overwrites selectedYear,
     * selectedMonth and selectedDay, the next end picker opens at this date.
     */
    private DatePickerDialog.OnDateSetListener lastDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int pYear, int pMonth, int pDay) {
            selectedYear = pYear;
            selectedMonth = pMonth;
            selectedDay = pDay;
            monthText = CommonString.getMonthName(selectedMonth + 1);
            lastDateInput.setText(new StringBuilder().append(padTwoDigits(selectedDay)).append(" ").append(monthText).append(" ").append(padTwoDigits(selectedYear)).append(" "));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        // Inflates the layout and keeps references to its views. The listeners set up below all
        // work on these fields.
        View v = inflater.inflate(R.layout.fragment_resident_visitor_upcoming, container, false);
        messageLayout = (LinearLayout) v.findViewById(R.id.linear_msg);
        messageText = (TextView) v.findViewById(R.id.tv_msg);
        listView = (ListView) v.findViewById(R.id.listView);
        arrowDownLayout = (LinearLayout) v.findViewById(R.id.vh_ll_arrow_down);
        searchLayout = (LinearLayout) v.findViewById(R.id.vh_ll_search);
        eventListingLayout = (LinearLayout) v.findViewById(R.id.vh_ll_event_listing);
        searchInput = (EditText) v.findViewById(R.id.vh_edt_input_search);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.pullToRefresh);
        contactParentLayout = (LinearLayout) v.findViewById(R.id.ll_contact_parent);
        contentLayout = (LinearLayout) v.findViewById(R.id.linear_show);
        //region filter
        filterLayout = (LinearLayout) v.findViewById(R.id.ll_filter);
        approvedFilterLayout = (LinearLayout) v.findViewById(R.id.ll_filter_approved);
        pendingFilterLayout = (LinearLayout) v.findViewById(R.id.ll_filter_pending);
        declinedFilterLayout = (LinearLayout) v.findViewById(R.id.ll_filter_declined);
        // The filter row is hidden in the layout by default and is shown for this screen.
        filterLayout.setVisibility(View.VISIBLE);
        filterInput = (EditText) v.findViewById(R.id.img_filter);
        // The filter field is used as a button: tapping it opens the status dialog, and the chosen
        // label is written back into it.
        filterInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterDialog();
            }
        });
        //endregion
        searchInput.setHint(getResources().getString(R.string.txt_search_name));
        firstDateInput = (EditText) v.findViewById(R.id.vh_edt_first_date);
        // Each date field opens its own picker. createDatePickerDialog decides the start date and
        // any minimum date.
        firstDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createDatePickerDialog(MY_DATE_DIALOG_ID_1).show();
            }
        });
        lastDateInput = (EditText) v.findViewById(R.id.vh_edt_last_date);
        lastDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createDatePickerDialog(MY_DATE_DIALOG_ID_2).show();
            }
        });
        arrowDownImage = (ImageView) v.findViewById(R.id.vh_in_arrow_down);
        // The two arrows switch between the open search panel and the collapsed bar that has only
        // the down arrow.
        arrowDownImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchLayout.setVisibility(View.VISIBLE);
                arrowDownLayout.setVisibility(View.GONE);
            }
        });
        arrowUpImage = (ImageView) v.findViewById(R.id.vh_iv_arrow_up);
        arrowUpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
            }
        });
        searchButton = (Button) v.findViewById(R.id.vh_btn_search);
        // Any exception thrown by search or by hiding the keyboard is caught and shown as a short
        // toast, so a bad date entry does not crash the screen.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    search("Search", view);
                    hideKeyboard(view);
                }catch(Exception e){
                    Toast.makeText(getActivity(),"Search Error", Toast.LENGTH_SHORT).show();
                    Log.e("VisitorHistory","Error :"+e);
                }
            }
        });
        preRegisterButton = (Button) v.findViewById(R.id.btn_pre_register);
        // Adds the invitation screen over this one and hides this fragment rather than replacing
        // it, so the back stack entry brings back this list with its loaded rows and scroll
        // position.
        preRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtilities.prepareNavigation(getActivity(),userType);

                Fragment invitationFragment = new InvitationFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM","VisitorHistory");
                invitationFragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, invitationFragment);
                transaction.hide(VisitorHistoryFragment.this);
                transaction.addToBackStack("VisitorHistory");
                transaction.commit();
            }
        });

        contactLoadingLayout = (RelativeLayout) v.findViewById(R.id.rl_contact_loading);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.pullToRefresh);
        // On pull-down, after checking the network and host, either filters the rows already
        // loaded when selectedStatuses is set or resets all query state and reloads page 0 from
        // the server.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        refreshLayout.setRefreshing(true);
                        // Reset first so that the local filter starts from an empty result and any
                        // later load starts at the first page.
                        filteredVisitors.clear();
                        offset = 0;
                        if(!selectedStatuses.equals("")) {

                            // Loops over the statuses in order and, for each one, scans every
                            // loaded row, so the result is grouped by status. For example, "A,B"
                            // gives all A rows and then all B rows, and a status listed twice adds
                            // its rows twice.
                            String[] fetures = selectedStatuses.split(",");
                            for (int i1 = 0; i1 < fetures.length; i1++) {
                                String phrases = fetures[i1];
                                for (int i = 0; i < visitors.size(); i++) {
                                    if (visitors.get(i).get("status").equals(phrases)) {
                                        filteredVisitors.add(visitors.get(i));
                                    }
                                }
                            }
                            try {
                                // A new adapter over filteredVisitors replaces the current one, so
                                // the list shows only the matching rows until the next server load
                                // builds an adapter over visitors again.
                                historyAdapter = new CustomResidenceVisitorAdapterHistory(
                                        getActivity(), filteredVisitors,
                                        R.layout.list_single_resident_visitor_item_history, new String[]{},
                                        new int[]{});
                                listView.setAdapter(historyAdapter);
                                listView.setTextFilterEnabled(true);
                                historyAdapter.notifyDataSetChanged();
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
                                        // The shared tap flag is cleared before navigating, so a
                                        // second quick tap is logged and ignored instead of
                                        // opening a second profile. Something outside this method
                                        // has to set it true again.
                                        if(CommonUtilities.rowTapAllowed) {
                                            CommonUtilities.rowTapAllowed = false;
                                            HashMap<String, Object> data = (HashMap<String, Object>) historyAdapter.getItem(position);
                                            String id_1 = (String) data.get("visitorId");
                                            String type = (String) data.get("visitorType");
                                            String regType = (String) data.get("regFormType");
                                            Fragment fragment = new ResidentVisitorProfileFragment();
                                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                            Bundle data_1 = new Bundle();
                                            data_1.putString("ID", id_1);
                                            data_1.putString("caller", "VisitorUpcoming");
                                            data_1.putString("FRAGMENT_FROM_ROOT",fragmentFromRoot);
                                            fragment.setArguments(data_1);
                                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                            fragmentTransaction.hide(VisitorHistoryFragment.this);
                                            fragmentTransaction.add(R.id.frame_container, fragment);
                                            fragmentTransaction.addToBackStack("VisitorProfileFragment");
                                            fragmentTransaction.commit();
                                        }else{
                                            Log.d("VisitorHistory","flag disable");
                                        }
                                    }
                                });
                            }catch (Exception e){
                                Log.e("VisitorHistory","ERROR :"+e.getMessage());
                            }
                        }else {
                            // Server branch: clears the rows, the count, the search terms and the
                            // filter label, and restores the default status list, so the reload
                            // shows the full unfiltered history from page 0.
                            visitors.clear();
                            visitorCount = 0;
                            searchKeyword = "";
                            searchFrom = "";
                            searchTo = "";
                            statusFilter = "CHECKED_OUT,EXPIRED,HISTORY_REJECTED,HISTORY_CANCELLED";
                            filterInput.getText().clear();
                            loadVisitors(offset, pageSize,"","","");
                        }
                        // Cleared on each refresh that passes the network and host checks.
                        CommonUtilities.loggedOutFlag = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), message, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), message, false);
                }

                // Runs right after the load is started and not when it ends, so the pull spinner
                // stops at once and GetVisitors' own loading UI covers the wait.
                refreshLayout.setRefreshing(false);
            }
        });

        // Load-on-scroll. It needs all five conditions: at least as many rows received as shown, a
        // list longer than the screen, the last row visible, a row count that is a multiple of
        // pageSize, and no load in progress. Example: 20 rows with 8 visible and the first visible
        // at 12 gives 12 + 8 = 20, and 20 % 20 == 0, so offset becomes 20.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int first, int visible, int total) {
                if(visitorCount >= total) {
                    if (total > visible) {
                        if (first + visible == total) {
                            if (total != 0 && total % pageSize == 0 && !loadingMore) {
                                loadingMore = true;
                                // The offset grows by whole pages and is sent as iLastId, so the
                                // server gets a row offset (0, 20, 40, ...) rather than an id.
                                offset += pageSize;
                                if(!selectedStatuses.equals("")) {

                                    // Same local status filter as in refresh, but filteredVisitors
                                    // is not cleared first, so rows already in it stay and new
                                    // matches are appended after them.
                                    String[] fetures = selectedStatuses.split(",");
                                    for (int i1 = 0; i1 < fetures.length; i1++) {
                                        String phrases = fetures[i1];
                                        for (int i = 0; i < visitors.size(); i++) {
                                            if (visitors.get(i).get("Status").equals(phrases)) {
                                                filteredVisitors.add(visitors.get(i));
                                            }
                                        }
                                    }
                                    try {
                                        historyAdapter = new CustomResidenceVisitorAdapterHistory(
                                                getActivity(), filteredVisitors,
                                                R.layout.list_single_resident_visitor_item_history, new String[]{},
                                                new int[]{});
                                        listView.setAdapter(historyAdapter);
                                        listView.setTextFilterEnabled(true);
                                        historyAdapter.notifyDataSetChanged();
                                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
                                                if(CommonUtilities.rowTapAllowed) {
                                                    CommonUtilities.rowTapAllowed = false;
                                                    HashMap<String, Object> data = (HashMap<String, Object>) historyAdapter.getItem(position);
                                                    String id_1 = (String) data.get("visitorId");
                                                    String type = (String) data.get("visitorType");
                                                    String regType = (String) data.get("regFormType");
                                                    Fragment fragment = new ResidentVisitorProfileFragment();
                                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                                    Bundle data_1 = new Bundle();
                                                    data_1.putString("ID", id_1);
                                                    data_1.putString("caller", "VisitorUpcoming");
                                                    data_1.putString("FRAGMENT_FROM_ROOT",fragmentFromRoot);
                                                    fragment.setArguments(data_1);
                                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                                    fragmentTransaction.hide(VisitorHistoryFragment.this);
                                                    fragmentTransaction.add(R.id.frame_container, fragment);
                                                    fragmentTransaction.addToBackStack("VisitorProfileFragment");
                                                    fragmentTransaction.commit();
                                                }else{
                                                    Log.d("VisitorHistory","flag disable");
                                                }
                                            }
                                        });
                                    }catch (Exception e){
                                        Log.e("VisitorHistory","ERROR :"+e.getMessage());
                                    }
                                }else {
                                    // Reuses the stored query fields, so the next page keeps the
                                    // same keyword, dates and statusFilter as page 0.
                                    loadVisitors(offset, pageSize, searchKeyword, searchFrom, searchTo);
                                }
                            }
                        }
                    }
                }
            }
        });
        // The first load runs with offset 0 and empty search terms, so it always asks for the
        // first page of the default statuses.
        loadVisitors(offset, pageSize,searchKeyword,searchFrom,searchTo);
        return v;
    }

    /**
     * Only the action "Search" does anything. It reads the three inputs, checks that a start date
     * has an end date, turns the inputs into server values, resets paging and loads page 0. The
     * inputs are then cleared, while the fields keep the query for later pages.
     */
    public void search(String action, View view) {
        if (action.equals("Search")) {
            boolean cancel = false;
            View focusView = null;
            // Set before validation, so from now on an empty result shows the search message
            // rather than the no-visitor message, even if validation fails.
            searching = true;
            // Reset errors.
            firstDateInput.setError(null);
            lastDateInput.setError(null);

            searchKeyword = searchInput.getText().toString();
            searchFrom = firstDateInput.getText().toString();
            searchTo = lastDateInput.getText().toString();

            // Only a start date without an end date is rejected. An end date alone, or no dates at
            // all, passes.
            if (!TextUtils.isEmpty(searchFrom) && TextUtils.isEmpty(searchTo)) {
                lastDateInput.setError(getString(R.string.error_field_required));
                focusView = lastDateInput;
                cancel = true;
            }

            if (cancel) {
                focusView.requestFocus();
            } else {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                // Empty dates are sent as empty strings. A date text that formatDate cannot parse
                // becomes null here and is passed on as null.
                if(!searchFrom.equals("")){
                    searchFrom = formatDate(searchFrom);
                }
                if(!searchTo.equals("")){
                    searchTo = formatDate(searchTo);
                }
                // The keyword is sent upper-cased. For example, "anna" is sent as "ANNA".
                searchKeyword = searchKeyword.toUpperCase();
                // Clears the rows and counters before the load, so onPostExecute sees lastId 0 and
                // builds a new adapter rather than appending to old results.
                visitors.clear();
                offset = 0;
                visitorCount = 0;

                loadVisitors(offset, pageSize, searchKeyword, searchFrom, searchTo);
                firstDateInput.setText("");
                lastDateInput.setText("");
                searchInput.setText("");
            }
        }
    }

    /**
     * Turns the picker text into the server form using English month names: "05 Mar 2024" gives
     * "2024-03-05". If parsing fails it prints the stack trace and returns null.
     */
    public static String formatDate(String inputDate){
        SimpleDateFormat inputFormat  = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String finalOutput = null;
        try{
            finalOutput = outputFormat.format(inputFormat.parse(inputDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return finalOutput;
    }

    /**
     * Starts a GetVisitors task with the current statusFilter. When the network or host check
     * fails, it closes the shared progress dialog and shows a message instead, and no request is
     * made.
     */
    private void loadVisitors(int offset, int pageSize, String search, String date1, String date2) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetVisitors(visitorAction, token, statusFilter, search, date1, date2, offset, pageSize).execute();
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            connectionMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), connectionMessage, false);
        }
    }

    /**
     * Same as loadVisitors except that it first stores type as statusFilter, so the scroll
     * listener's later calls to loadVisitors go on with that status.
     */
    private void loadVisitorsByStatus(int offset, int pageSize, String search, String date1, String date2, String type) {
        statusFilter = type;
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetVisitors(visitorAction, token, type, search, date1, date2, offset, pageSize).execute();
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            connectionMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), connectionMessage, false);
        }
    }

    /**
     * Hides the soft keyboard using the window token of the view that was tapped.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Captures the query values when it is created, so fields changed later do not alter a request
     * already running. Rows are collected in page in the background and only merged into visitors
     * on the main thread.
     */
    private class GetVisitors extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String type;
        private final String keyword;
        private final String searchFrom;
        private final String searchTo;
        private final int limit;
        /**
         * lastId carries the row offset. A value of 0 marks the first page of a new listing, which
         * onPostExecute uses to choose between building a new adapter and appending.
         */
        private final int lastId;
        private final ArrayList<HashMap<String, Object>> page = new ArrayList<>();


        /**
         * The offset comes before the limit in this parameter list. Callers pass (offset,
         * pageSize) in that order.
         */
        GetVisitors(String action, String token, String type, String keyword, String searchFrom, String searchTo, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.keyword = keyword;
            this.searchFrom = searchFrom;
            this.searchTo = searchTo;
            this.limit = limit;
            this.lastId = lastId;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Runs on the worker thread. It sends the request and, on success, fills page and
            // raises visitorCount, and it touches no views.
            request = new RequestParams();
            request.put("sToken", token);
            request.put("sAction", action);
            request.put("sType", type);
            request.put("sKeyword", keyword);
            request.put("sSearchFrom", searchFrom);
            request.put("sSearchTo", searchTo);
            request.put("iLimit", limit);
            request.put("iLastId", lastId);
            response = webService.sendRequest(request);
            // Boolean.parseBoolean gives true only for the text "true" (any case), so any other
            // value takes the failure path in onPostExecute.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());
                    // visitorCount is raised by the full array length before any row is read. If a
                    // row then throws JSONException, the count is ahead of the rows added, and the
                    // rows read before the bad one stay in page.
                    visitorCount += dataArray.length();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject jsonObject = dataArray.getJSONObject(i);
                        String visitorId = jsonObject.getString("visitorId");
                        String regFormType = jsonObject.getString("regFormType");
                        String visitorType = jsonObject.getString("visitorType");
                        String visitorGender = jsonObject.getString("visitorGender");
                        String visitorName = jsonObject.getString("visitorName");
                        String visitorPhoto = jsonObject.getString("visitorPhoto");
                        String visitType = jsonObject.getString("visitType");
                        String status = jsonObject.getString("status");
                        String visitDate = jsonObject.getString("visitDate");
                        String visitTime = jsonObject.getString("visitTime");
                        String checkIn = jsonObject.getString("checkIn");
                        String checkOut = jsonObject.getString("checkOut");
                        // These keys are the ones the adapter and the row click handlers read.
                        // "status" is also the key the refresh filter compares against.
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("visitorId", visitorId);
                        map.put("regFormType", regFormType);
                        map.put("visitorType", visitorType);
                        map.put("visitorName", visitorName);
                        map.put("visitorGender", visitorGender);
                        map.put("visitorPhoto", visitorPhoto);
                        map.put("visitType", visitType);
                        map.put("status", status);
                        map.put("visitDate", visitDate);
                        map.put("visitTime", visitTime);
                        map.put("checkIn", checkIn);
                        map.put("checkOut", checkOut);
                        page.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("VisitorHistory", "Fail to catch json data. ");
                }
            } else {
                Log.e("VisitorHistory", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The first request shows the in-layout loading view. Later ones use the modal
            // progress dialog, which is created in onCreate(), so onCreate() must have run first.
            if(firstLoad) {
                showOnlyView(contactLoadingLayout);
            } else {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The rows are merged before the isAdded check, so data that arrives while the
            // fragment is detached is still kept in visitors.
            visitors.addAll(page);
            // a new listing's first page lets paging start again
            if (lastId == 0) loadingMore = false;
            if(!firstLoad) {
                progressDialog.dismiss();
            }
            // When isAdded() is false, no view is updated at all. firstLoad is still cleared.
            if (isAdded()) {
                if (success) {
                    showOnlyView(contentLayout);
                    refreshLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    messageLayout.setVisibility(View.GONE);
                    // lastId 0 marks the first page. Only then is a new adapter built over
                    // visitors. Later pages are appended to the same list above, so a notify
                    // is enough.
                    if (lastId == 0) {
                        try {
                            historyAdapter = new CustomResidenceVisitorAdapterHistory(
                                    getActivity(), visitors,
                                    R.layout.list_single_resident_visitor_item_history, new String[]{},
                                    new int[]{});
                            listView.setAdapter(historyAdapter);
                            listView.setTextFilterEnabled(true);
                            historyAdapter.notifyDataSetChanged();

                            // Opens the profile of the tapped visitor. It is added over this
                            // fragment, which is hidden, and the root marker from this fragment's
                            // arguments is passed along so the profile knows where the flow began.
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
                                    if(CommonUtilities.rowTapAllowed) {
                                        CommonUtilities.rowTapAllowed = false;
                                        HashMap<String, Object> data = (HashMap<String, Object>) historyAdapter.getItem(position);
                                        String id_1 = (String) data.get("visitorId");
                                        String type = (String) data.get("regFormType");
                                        String regType = (String) data.get("visitorType");
                                        Fragment fragment = new ResidentVisitorProfileFragment();
                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                        Bundle data_1 = new Bundle();
                                        data_1.putString("ID", id_1);
                                        data_1.putString("caller", "VisitorHistory");
                                        data_1.putString("FRAGMENT_FROM_ROOT",fragmentFromRoot);
                                        fragment.setArguments(data_1);
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        fragmentTransaction.hide(VisitorHistoryFragment.this);
                                        fragmentTransaction.add(R.id.frame_container, fragment);
                                        fragmentTransaction.addToBackStack("VisitorProfileFragment");
                                        fragmentTransaction.commit();
                                    }else{
                                        Log.d("Alex","flag disable");
                                    }
                                }
                            });
                        }catch(Exception e){
                            Log.e("VisitorHistory","ERROR :"+e.getMessage());
                        }
                    } else {

                        historyAdapter.notifyDataSetChanged();
                    }
                    // Cleared after a successful result so that the next time the last row shows,
                    // the scroll listener can ask for another page.
                    loadingMore = false;
                } else {
                    // For the "No Record" error: if nothing has been received since the last
                    // reset, the empty-state message is shown. Otherwise it is the end of paging
                    // and only a toast is shown. Any other error just shows the content layout.
                    if (response.get("error").equals("No Record")) {
                        if (visitorCount == 0) {
                            showOnlyView(messageLayout);
                            refreshLayout.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            messageLayout.setVisibility(View.VISIBLE);
                            if (searching) {
                                messageText.setText(getResources().getString(R.string.txt_no_check_in_search));
                                // During a search, the pre-register button is hidden along with
                                // the empty-search message.
                                preRegisterButton.setVisibility(View.GONE);
                            } else {
                                messageText.setText(getResources().getString(R.string.txt_no_invited_visitor));
                            }
                        } else {
                            if (limit != 1) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visitor), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        showOnlyView(contentLayout);
                    }
                }
            }
            // Cleared even when the view was not updated, so every later load uses the modal
            // progress dialog.
            firstLoad = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        Bundle bundle = this.getArguments();
        if(bundle!=null){
            // If the key is missing from the arguments, getString returns null, and that null is
            // later put into the profile fragment's arguments.
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
        }
        Log.d("VisitorHistory","fragment from root: "+ fragmentFromRoot);
    }

    /**
     * Hides every direct child of contactParentLayout, then shows the given view. Callers then set
     * the visibility of inner views such as the list and the message themselves.
     */
    private void showOnlyView(View view) {
        int count = contactParentLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View view1 = contactParentLayout.getChildAt(i);
            view1.setVisibility(View.GONE);
        }
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Called right after a filter choice has reset visitorCount to 0 and started an async load. So
     * it shows the empty message at once, and onPostExecute replaces it with the list when rows
     * arrive.
     */
    public void showEmptyState() {
        if (visitorCount == 0) {
            showOnlyView(messageLayout);
            refreshLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            messageLayout.setVisibility(View.VISIBLE);
            if (searching) {
                messageText.setText(getResources().getString(R.string.txt_no_check_in_search));
                preRegisterButton.setVisibility(View.GONE);
            } else {
                messageText.setText(getResources().getString(R.string.txt_no_invited_visitor));
            }
        }
    }

    //region filter
    public void showFilterDialog() {
        // Builds a dialog with four buttons, each of which loads page 0 for exactly one history
        // status and writes that status's label into the filter field.
        final View addMemberView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_filter_status, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(addMemberView);
        dialogBuilder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) addMemberView.findViewById(R.id.layout_root);
        Button chk_all = (Button) addMemberView.findViewById(R.id.btn_chk_all);
        Button chk_approve = (Button) addMemberView.findViewById(R.id.btn_chk_approve);
        Button chk_pending = (Button) addMemberView.findViewById(R.id.btn_chk_pending);
        Button chk_rejected = (Button) addMemberView.findViewById(R.id.btn_chk_rejected);

        // The custom rounded backgrounds are set only on API 21 and above. Older versions keep the
        // default button look.
        if (Build.VERSION.SDK_INT >= 21) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            chk_all.setBackgroundResource(R.drawable.common_dialog_button_white_top);
            chk_rejected.setBackgroundResource(R.drawable.common_dialog_button_white);
        }

        try {
            // The button labels come from resources. A missing string is logged and the dialog
            // still opens.
            chk_all.setText(getResources().getString(R.string.txt_checked_out));
            chk_approve.setText(getResources().getString(R.string.txt_expired));
            chk_pending.setText(getResources().getString(R.string.txt_rejected));
            chk_rejected.setText(getResources().getString(R.string.txt_cancelled));
        } catch (Exception e) {
            Log.e("VisitorHistory", "" + e.getMessage());
        }

        filterDialog = dialogBuilder.create();

        // A transparent window background lets the layout's own dialog drawable show without the
        // default frame.
        filterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        filterDialog.show();
        // Set as soon as the dialog opens, so an empty result after a filter shows the
        // search-style message and hides the pre-register button.
        searching = true;

        chk_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets paging and the row list before the load, so the new status starts at page
                // 0 with a new adapter and not appended to the old rows.
                offset = 0;
                visitors.clear();
                filterInput.setText(getResources().getString(R.string.txt_checked_out));
                visitorCount = 0;
                // Sends a single status in place of statusFilter, which later pages keep until a
                // refresh restores it.
                loadVisitorsByStatus(offset, pageSize, searchKeyword, searchFrom, searchTo,"CHECKED_OUT");
                filterDialog.dismiss();
                // Collapses the search panel, then checks the empty state and hides the keyboard
                // after the request has been started.
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                showEmptyState();
                hideKeyboard(v);
            }
        });

        chk_approve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offset = 0;
                visitors.clear();
                filterInput.setText(getResources().getString(R.string.txt_expired));
                visitorCount = 0;
                // Loads page 0 for the EXPIRED status, keeping the current keyword and dates.
                loadVisitorsByStatus(offset, pageSize, searchKeyword, searchFrom, searchTo,"EXPIRED");
                filterDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                showEmptyState();
                hideKeyboard(v);
            }
        });

        chk_pending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offset = 0;
                visitors.clear();
                filterInput.setText(getResources().getString(R.string.txt_rejected));
                visitorCount = 0;
                // Loads page 0 for the HISTORY_REJECTED status, keeping the current keyword and
                // dates.
                loadVisitorsByStatus(offset, pageSize, searchKeyword, searchFrom, searchTo,"HISTORY_REJECTED");
                filterDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                showEmptyState();
                hideKeyboard(v);
            }
        });

        chk_rejected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offset = 0;
                visitors.clear();
                filterInput.setText(getResources().getString(R.string.txt_cancelled));
                visitorCount = 0;
                // Loads page 0 for the HISTORY_CANCELLED status, keeping the current keyword and
                // dates.
                loadVisitorsByStatus(offset, pageSize, searchKeyword, searchFrom, searchTo,"HISTORY_CANCELLED");
                filterDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                showEmptyState();
                hideKeyboard(v);
            }
        });

        // Set on the dialog after it is created and shown, so a tap outside the dialog closes it
        // without changing the filter.
        filterDialog.setCanceledOnTouchOutside(true);
    }
    //endregion

    protected Dialog createDatePickerDialog(final int id) {
        DatePickerDialog dialog = null;
        DatePickerDialog minDateDialog = null;
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        switch (id) {
            case MY_DATE_DIALOG_ID_1:
                try {
                    dialog = new DatePickerDialog(
                            getActivity(),
                            firstDateListener,
                            mYear, mMonth, mDay
                    );
                    DatePicker firstDateDialogDatePickerDialog = dialog.getDatePicker();
                    Calendar firstDateDialogCalendar = Calendar.getInstance();
                    return dialog;
                } catch (Exception e) {

                    // If building the picker throws, a plain picker is returned that opens at the
                    // last picked date and has no limits.
                    return new DatePickerDialog(
                            getActivity(),
                            firstDateListener,
                            selectedYear, selectedMonth, selectedDay
                    );
                }

            case MY_DATE_DIALOG_ID_2:
                try {
                    // When no date has been picked yet, the three add calls add zero and check
                    // stays at today. Once a date has been picked, set replaces whatever the adds
                    // gave. For example, a pick of 5 March 2024 makes the end picker open at 5
                    // March 2024.
                    Calendar check = Calendar.getInstance();
                    check.add(Calendar.YEAR, selectedYear);
                    check.add(Calendar.MONTH, selectedMonth);
                    check.add(Calendar.DATE, selectedDay);
                    if (selectedYear != 0) {
                        check.set(selectedYear, selectedMonth, selectedDay);
                    }
                    minDateDialog = new DatePickerDialog(
                            getActivity(),
                            lastDateListener,
                            check.get(Calendar.YEAR), check.get(Calendar.MONTH), check.get(Calendar.DAY_OF_MONTH)
                    );
                    DatePicker lastDateDialogDatePickerDialog = minDateDialog.getDatePicker();
                    // the last picked date is the earliest date that can be chosen
                    if (selectedYear != 0) lastDateDialogDatePickerDialog.setMinDate(check.getTimeInMillis());
                    return minDateDialog;
                } catch (Exception e) {

                    // Same fallback as for the start picker: it opens at the last picked values
                    // and has no minimum date.
                    return new DatePickerDialog(
                            getActivity(),
                            lastDateListener,
                            selectedYear, selectedMonth, selectedDay
                    );
                }
        }
        return null;
    }

}
