/*
 * Shows the signed-in user's visits with status CHECKED_IN as a list, loaded from a web service
 * one page of 20 rows at a time. The user can filter by keyword and date range, pull to refresh,
 * or scroll to the end to load the next page. onCreate reads the session token, and onCreateView
 * wires the views and requests the first page. fetchVisits checks the connection and then runs
 * GetMyVisit, which parses rows on a background thread and appends them to visitList on the main
 * thread. visitList, offset, totalLoaded, loadingMore and requestGeneration are shared by all of
 * these paths. Refresh and search reset them and raise the generation so that late responses are
 * dropped.
 */
package com.ixririx.pruksa.fragment.MyAccount;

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
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opening the detail page or the search page adds the new fragment and hides this one rather than
 * replacing it, so its list and paging state are still there when the user comes back through the
 * back stack.
 */
public class MyVisitCheckedInFragment extends Fragment {
    // declare variables
    private TextView messageText;
    private ListView visitListView;
    private LinearLayout eventListingLayout, searchLayout, searchToggleArrowDownLayout, messageLayout;
    private ImageView arrowDownImage, arrowUpImage;
    private Button searchButton;
    private EditText searchInput, firstDateEdit, lastDateEdit;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The date picked last in either picker. The end-date picker opens on it. Both stay 0 until a
     * date is set.
     */
    private int selectedYear, selectedMonth, selectedDay;
    /**
     * Written only by the start-date picker. Gives the end-date picker its minimum date.
     */
    private int startYear, startMonth, startDay;
    private String selectedMonthText;
    // A string for api request
    private final String actionName = "getMyVisits2";
    // declare instance
    ProgressDialog progressDialog;
    private SessionManager sessionManager;
    // display contact layout
    private LinearLayout contactParentLayout;
    private RelativeLayout contactLoadingLayout;
    private LinearLayout showLayout;
    private AVLoadingIndicatorView loadingIndicator;
    // declare instance
    private Button preRegisterButton;

    // declare variables to retrieve from SessionManager
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    private String searchKeyword = "";
    private String searchFrom = "";
    private String searchTo = "";
    /**
     * Sent as sType on every request, so this list only ever asks the server for checked-in
     * visits.
     */
    private String status = "CHECKED_IN";
    private String fragmentFromRoot = "";
    // intilise Array adapter
    MyVisitsAdapter visitsAdapter;
    // request params for the webservice
    RequestParams request = new RequestParams();
    // initialise data
    HashMap<String, Object> response;
    // declare boolean for check success
    boolean success, firstLoad = true;
    /**
     * Once a search has run, an empty result shows the search-specific message instead of the
     * pre-register prompt.
     */
    private boolean searchPerformed = false;
    // Declare array list and list map string
    JSONArray dataArray;
    ArrayList<HashMap<String, Object>> visitList = new ArrayList<>();
    ArrayList<HashMap<String, Object>> unusedList = new ArrayList<>();
    // Pagination
    final int pageSize = 20;
    /**
     * offset is the row index sent as iLastId for the next page. totalLoaded counts the rows
     * received since the last reset. After two full pages, offset is 20 and totalLoaded is 40.
     */
    int offset = 0, totalLoaded;
    Boolean loadingMore = false;
    // Raised whenever the list is reset, so that results of older requests are dropped.
    private int requestGeneration = 0;
    ImageLoader sharedHelper = ImageLoader.getInstance();
    String[] visibleFlags = {"Y", "Y", "Y"};
    String noInternetMessage;
    private String pendingMessage = "";

    // Format the date to passing to API
    public static String convertDate(String dateInMilliseconds) {
        String dateFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        String date = null;
        try {
            Date newDate = sdf.parse(dateInMilliseconds);
            date = format.format(newDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_visitor_registration_approval, container, false);
        messageLayout = (LinearLayout) rootView.findViewById(R.id.linear_msg);
        messageText = (TextView) rootView.findViewById(R.id.tv_msg);
        visitListView = (ListView) rootView.findViewById(R.id.listView);
        searchToggleArrowDownLayout = (LinearLayout) rootView.findViewById(R.id.vh_ll_arrow_down);
        searchLayout = (LinearLayout) rootView.findViewById(R.id.vh_ll_search);
        eventListingLayout = (LinearLayout) rootView.findViewById(R.id.vh_ll_event_listing);
        searchInput = (EditText) rootView.findViewById(R.id.vh_edt_input_search);
        loadingIndicator = (AVLoadingIndicatorView) rootView.findViewById(R.id.loading_indicator);
        // contactParentLayout is the container whose children showOnlyChild switches between: the
        // list area (showLayout) or the empty message (messageLayout).
        contactParentLayout = (LinearLayout) rootView.findViewById(R.id.ll_contact_parent);
        showLayout = (LinearLayout) rootView.findViewById(R.id.linear_show);

        contactLoadingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_contact_loading);
        searchButton = (Button) rootView.findViewById(R.id.vh_btn_search);
        // Runs the search from the panel inputs and closes the keyboard. Any exception becomes a
        // short toast plus a log line, so the fragment stays usable.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    performSearch("Search", view);
                    // it hide or close the keyboard after performing the search action is called
                    hideKeyboard(view);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Search Error", Toast.LENGTH_SHORT).show();
                    Log.e("MyVisitCheckedIn", "Error :" + e);
                }

            }
        });
        searchInput.setHint(getResources().getString(R.string.txt_search_name));


        firstDateEdit = (EditText) rootView.findViewById(R.id.vh_edt_first_date);
        firstDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // id 1 opens the start-date picker.
                createDatePicker(1).show();
            }
        });
        lastDateEdit = (EditText) rootView.findViewById(R.id.vh_edt_last_date);
        lastDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // id 2 opens the end-date picker, which may be limited to dates on or after the
                // chosen start date.
                createDatePicker(2).show();
            }
        });
        arrowDownImage = (ImageView) rootView.findViewById(R.id.vh_in_arrow_down);
        // The down arrow opens the search panel and hides the collapsed bar. The up arrow does the
        // reverse. A successful search also collapses the panel.
        arrowDownImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.VISIBLE);
                searchToggleArrowDownLayout.setVisibility(View.GONE);

            }
        });
        arrowUpImage = (ImageView) rootView.findViewById(R.id.vh_iv_arrow_up);
        arrowUpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.GONE);
                searchToggleArrowDownLayout.setVisibility(View.VISIBLE);

            }
        });

        searchButton = (Button) rootView.findViewById(R.id.vh_btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    performSearch("Search", view);
                    // it hide or close the keyboard after performing the search action is called
                    hideKeyboard(view);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Search Error", Toast.LENGTH_SHORT).show();
                    Log.e("MyVisitCheckedIn", "Error :" + e);
                }
            }
        });

        preRegisterButton = (Button) rootView.findViewById(R.id.btn_pre_register);
        preRegisterButton.setText(getString(R.string.txt_pre_registration_now));
        // Opens the neighbourhood search page and passes this fragment's tag as FRAGMENT_FROM.
        // prepareNavigation runs with the user type before the transaction.
        preRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtilities.prepareNavigation(getActivity(), userType);
                // navigate to search page
                Fragment fragment = new SearchNeighbourhoodFragmentNew();
                // pass the caller to the search page
                Bundle data = new Bundle();
                data.putString("FRAGMENT_FROM", "MyVisitCheckedIn");
                fragment.setArguments(data);
                // begin a fragment transaction
                FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                // The page is added and this fragment hidden, under the back-stack name
                // "MyVisitCheckedIn", so going back shows this list unchanged.
                fragmentManager.add(R.id.frame_container, fragment);
                fragmentManager.hide(MyVisitCheckedInFragment.this);
                fragmentManager.addToBackStack("MyVisitCheckedIn");
                fragmentManager.commit();
            }
        });
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefresh);

        // Refresh only resets anything when both the network and the host are reachable. Otherwise
        // the current rows stay and a message dialog appears.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        swipeRefreshLayout.setRefreshing(true);
                        // clear before the array list
                        visitList.clear();
                        if (visitsAdapter != null) {
                            visitsAdapter.notifyDataSetChanged();
                        }
                        requestGeneration++;
                        loadingMore = false;
                        offset = 0;
                        totalLoaded = 0;
                        // The current searchKeyword, searchFrom and searchTo are kept, so a
                        // refresh reloads the same filtered results from offset 0.
                        fetchVisits(offset, pageSize, searchKeyword, searchFrom, searchTo);
                        // reset the loggedOutFlag
                        CommonUtilities.loggedOutFlag = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String lost_connection_to_host = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), lost_connection_to_host, false);
                    }

                } else {
                    CommonUtilities.dismissProgressDialog();
                    String no_internet_connection = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), no_internet_connection, false);
                }
                // The swipe spinner is turned off straight away. After the first load, the task's
                // progress dialog shows the progress instead.
                swipeRefreshLayout.setRefreshing(false);
            }
        });


        visitListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A next page is requested only when every shown row has been counted in
                // totalLoaded, the list is longer than the screen, and the last row is visible.
                if (totalLoaded >= totalItemCount) {
                    if (totalItemCount > visibleItemCount && (firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0) {
                        // A row count that is a multiple of the page size means the last page came
                        // back full, so more rows may exist. Example: 40 rows, 8 visible, first
                        // visible 32 gives 32 + 8 = 40, and 40 % 20 == 0, so offset moves from 20
                        // to 40 and page three is requested. With 35 rows, no request is made.
                        if (totalItemCount % 20 == 0) {
                            // loadingMore blocks a second page request while one is already in
                            // flight. It is set back to false when a response arrives, unless the
                            // server reports no more records, and on refresh or search.
                            if (loadingMore) {
                            } else {
                                loadingMore = true;
                                offset += pageSize;
                                fetchVisits(offset, pageSize, searchKeyword, searchFrom, searchTo);
                            }
                        }
                    }
                }
            }

        });
        // The first page loads as soon as the view exists. Because offset is 0, onPostExecute
        // creates the adapter for it.
        fetchVisits(offset, pageSize, searchKeyword, searchFrom, searchTo);
        return rootView;
    }

    /**
     * The parameters are the values for this one request. When the network or host is unavailable,
     * endPageRequest(offset) rolls back the offset the scroll handler already advanced. Example:
     * offset 40 with no network goes back to 20 and loadingMore becomes false, so the next scroll
     * tries offset 40 again.
     */
    private void fetchVisits(int offset, int pageSize, String searchKeyword, String searchFrom, String searchTo) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // The task records requestGeneration when it is built, so a reset made later makes
                // its result stale.
                GetMyVisit asyncTask = new GetMyVisit(actionName, token, status, searchKeyword, searchFrom, searchTo, offset, pageSize);
                asyncTask.execute();
            } else {
                CommonUtilities.dismissProgressDialog();
                endPageRequest(offset);
                String lost_connection_to_host = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), lost_connection_to_host, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            endPageRequest(offset);
            noInternetMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternetMessage, false);
        }
    }

    /**
     * Only the action "Search" does anything. The keyword and dates are read from the panel,
     * checked, converted and stored in fields, so refresh and paging reuse them after the inputs
     * are cleared.
     */
    public void performSearch(String action, View rootView) {
        if (action.equals("Search")) {
            boolean cancel = false;
            View focusView = null;
            searchPerformed = true;
            firstDateEdit.setError(null);
            lastDateEdit.setError(null);

            searchKeyword = searchInput.getText().toString();
            searchFrom = firstDateEdit.getText().toString();
            searchTo = lastDateEdit.getText().toString();

            // an end date is required once a start date is given
            if (!TextUtils.isEmpty(searchFrom)) {
                if (TextUtils.isEmpty(searchTo)) {
                    cancel = true;
                    lastDateEdit.setError(getString(R.string.error_field_required));
                    focusView = lastDateEdit;
                }
            }

            if (cancel) {
                // There was an error; focus the field with the error.
                focusView.requestFocus();
            } else {
                searchLayout.setVisibility(View.GONE);
                searchToggleArrowDownLayout.setVisibility(View.VISIBLE);
                // Empty dates stay empty strings, which the request sends as they are. Filled
                // dates are converted to yyyy-MM-dd. Text that cannot be parsed becomes null.
                if (!searchFrom.equals("")) {
                    searchFrom = convertDate(searchFrom);
                }

                if (!searchTo.equals("")) {
                    searchTo = convertDate(searchTo);
                }

                // The keyword is sent in upper case, using the device's default locale.
                searchKeyword = searchKeyword.toUpperCase();

                // Same reset as pull to refresh: empty the list, raise the generation and restart
                // paging at 0, so rows from the previous filter cannot mix in.
                visitList.clear();
                if (visitsAdapter != null) {
                    visitsAdapter.notifyDataSetChanged();
                }
                requestGeneration++;
                loadingMore = false;
                offset = 0;
                totalLoaded = 0;
                fetchVisits(offset, pageSize, searchKeyword, searchFrom, searchTo);
                // The inputs are cleared only after the request values are stored. An empty start
                // field also means the next end-date picker has no minimum date.
                firstDateEdit.setText("");
                lastDateEdit.setText("");

                searchInput.setText("");
            }
        }
    }

    /**
     * Uses the window token of the view that was clicked to close the soft keyboard.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One ProgressDialog is created here and reused by every load after the first.
        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        // The session values come from the session manager's map. token is sent as sToken, and
        // userType is passed to prepareNavigation before each page change.
        HashMap<String, String> details = sessionManager.getUserDetails();
        token = details.get("token");
        userId = details.get("userid");
        companyId = details.get("companyid");
        userType = details.get("usertype");
        // FRAGMENT_FROM_ROOT, when present, is forwarded to the detail page as-is. Otherwise it
        // stays an empty string.
        Bundle data = getArguments();
        if (data != null) {
            fragmentFromRoot = data.getString("FRAGMENT_FROM_ROOT");
        }

        Log.d("MyVisitCheckedIn", "fragment from root: " + fragmentFromRoot);
    }

    /**
     * Returns a date dialog for the start date (id 1) or the end date (id 2). Any other id returns
     * null, which would fail at the show() call.
     */
    protected Dialog createDatePicker(int id) {

        switch (id) {
            case 1:
                try {
                    // The start-date picker always opens on today's date, whatever was picked
                    // before.
                    Calendar c = Calendar.getInstance();
                    int cyear = c.get(Calendar.YEAR);
                    int cmonth = c.get(Calendar.MONTH);
                    int cday = c.get(Calendar.DAY_OF_MONTH);

                    // Create a new instance of DatePickerDialog and return it
                    DatePickerDialog datePickerDialog = new DatePickerDialog(
                            getActivity(),
                            fromDateListener,
                            cyear,
                            cmonth,
                            cday);
                    DatePickerDialog datePickerDialog1 = datePickerDialog;
                    DatePicker datePicker = datePickerDialog1.getDatePicker();
                    Calendar maxDate = Calendar.getInstance();

                    return datePickerDialog;
                } catch (Exception e) {

                    // If building the dialog throws, a plain picker is created on the stored date
                    // fields instead. These are all 0 if nothing was picked yet.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(
                            getActivity(),
                            fromDateListener,
                            selectedYear,
                            selectedMonth,
                            selectedDay);


                    return datePickerDialog;
                }
            case 2:
                try {

                    // The end picker opens on the date picked last, or on today when none was
                    // picked yet.
                    Calendar c = Calendar.getInstance();
                    if (selectedYear != 0) {
                        c.set(selectedYear, selectedMonth, selectedDay);
                    }
                    // The earliest date the end picker allows is the start date, when one is set.
                    Calendar minimumDate = Calendar.getInstance();
                    // The time is set to midnight so the whole start day can be chosen. Example: a
                    // start date on the 10th lets the end picker choose the 10th but nothing
                    // earlier.
                    minimumDate.set(startYear, startMonth, startDay, 0, 0, 0);
                    DatePickerDialog newDatePickerDialog = new DatePickerDialog(
                            getActivity(),
                            toDateListener,
                            c.get(Calendar.YEAR),
                            c.get(Calendar.MONTH),
                            c.get(Calendar.DAY_OF_MONTH));

                    DatePickerDialog newDatePickerDialog1 = newDatePickerDialog;
                    // The limit applies only while the start field shows text. After a search
                    // clears it, the stored start fields are ignored.
                    if (!TextUtils.isEmpty(firstDateEdit.getText())) {
                        newDatePickerDialog1.getDatePicker().setMinDate(minimumDate.getTimeInMillis());
                    }
                    return newDatePickerDialog;
                } catch (Exception e) {

                    DatePickerDialog datePickerDialog = new DatePickerDialog(
                            getActivity(),
                            toDateListener,
                            selectedYear,
                            selectedMonth,
                            selectedDay);
                    return datePickerDialog;
                }
        }
        return null;
    }

    // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            startYear = year;
            startMonth = monthOfYear;
            startDay = dayOfMonth;
            // DatePicker months start at 0, so 1 is added before getMonthName. For example,
            // monthOfYear 2 asks for month 3.
            selectedMonthText = CommonString.getMonthName(selectedMonth + 1);
            // Writes day, month name and year separated by spaces, with a trailing space. This is
            // the text convertDate later parses with "dd MMM yyyy".
            firstDateEdit.setText(new StringBuilder().append(padTwoDigits(selectedDay)).append(" ").append(selectedMonthText).append(" ").append(padTwoDigits(selectedYear)).append(" "));

        }
    };

    /**
     * Adds a leading zero to values below 10: 7 gives "07", 12 gives "12". A four-digit year is
     * returned unchanged.
     */
    private static String padTwoDigits(int n) {
        return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
    }

    // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Only the selected date changes here. The start fields, and so the end picker's
            // minimum, are left as they were.
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            selectedMonthText = CommonString.getMonthName(selectedMonth + 1);

            lastDateEdit.setText(new StringBuilder().append(padTwoDigits(selectedDay)).append(" ").append(selectedMonthText).append(" ").append(padTwoDigits(selectedYear)).append(" "));

        }
    };

    /**
     * Fetches one page of checked-in visits. It parses the rows on the background thread and adds
     * them to visitList on the main thread.
     */
    private class GetMyVisit extends AsyncTask<Void, Void, Void> {
        // instance for webservice
        WebService webService = new WebService();
        private final String action, token, type, keyword, searchFrom, searchTo;
        /**
         * lastId is the starting row index, sent as iLastId. limit is the page size, sent as
         * iLimit. In the constructor, lastId comes before limit.
         */
        private final int limit, lastId;
        // rows parsed in the background, added to visitList on the main thread
        private final ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        /**
         * This initializer runs when the task is constructed on the main thread, which freezes the
         * generation the request belongs to.
         */
        private final int generation = requestGeneration;
        /**
         * Stays 0 unless the data array parses, so a failed request adds nothing to totalLoaded.
         */
        private int loadedCount;

        GetMyVisit(String action, String token, String type, String keyword, String searchFrom, String searchTo, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.keyword = keyword;
            this.searchFrom = searchFrom;
            this.searchTo = searchTo;
            this.limit = limit;
            this.lastId = lastId;

        }

        // execute webservice
        @Override
        protected Void doInBackground(Void... params) {

            /*
            * sToken: Token Number
            * sAction: Action Name
            *sType: Status
            * iLastId: Record start with - For Pagination
            * iLimit: Record Limit - For Pagination
             */

            // add the api name and request params into webservice
            request = new RequestParams();
            request.put("sToken", this.token);
            request.put("sAction", this.action);
            request.put("sType", this.type);
            request.put("sKeyword", this.keyword);
            request.put("sSearchFrom", this.searchFrom);
            request.put("sSearchTo", this.searchTo);
            request.put("iLimit", this.limit);
            request.put("iLastId", this.lastId);

            // send request
            response = webService.sendRequest(request);

            // Boolean.parseBoolean is true only for the text "true" in any letter case. Any other
            // value counts as a failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // loadedCount is the size of the whole array and is set before any row is
                    // parsed.
                    dataArray = new JSONArray(response.get("data").toString());
                    loadedCount = dataArray.length();
                    for (int i = 0; i < dataArray.length(); i++) {

                        // getString throws JSONException when a key is missing. Parsing then
                        // stops, and only the rows already built stay in rows.
                        JSONObject c = (JSONObject) dataArray.getJSONObject(i);
                        //it will return the id of the visitor
                        String visitorId = c.getString("visitorId");
                        String regFormType = c.getString("regFormType");
                        String visitor_type = c.getString("visitorType");
                        String srti_alias = c.getString("residentName");
                        String resident_gender = c.getString("residentGender");
                        String resident_profile_photo = c.getString(("residentPhoto"));
                        String visit_type = c.getString(("visitType"));
                        String status = c.getString(("status"));
                        String qrCode = c.getString(("qrCode"));
                        String visitDate = c.getString(("visitDate"));
                        String visitTime = c.getString(("visitTime"));
                        String checkInTimeResp = c.getString(("checkIn"));
                        String checkOutTimeResp = c.getString(("checkOut"));

                        //set data to the arraylist
                        HashMap<String, Object> infoMap = new HashMap<>();
                        infoMap.put("visitorId", visitorId);
                        infoMap.put("regFormType", regFormType);
                        infoMap.put("visitorType", visitor_type);
                        infoMap.put("residentName", srti_alias);
                        infoMap.put("residentGender", resident_gender);
                        infoMap.put("residentPhoto", resident_profile_photo);
                        infoMap.put("visitType", visit_type);
                        infoMap.put("status", status);
                        infoMap.put("qrCode", qrCode);
                        infoMap.put("visitDate", visitDate);
                        infoMap.put("visitTime", visitTime);
                        infoMap.put("checkIn", checkInTimeResp);
                        infoMap.put("checkOut", checkOutTimeResp);
//push data into array list
                        rows.add(infoMap);

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MyVisitCheckedIn", "Fail to catch json data. ");

                }
            } else {
                Log.e("MyVisitCheckedIn", "Couldn't get any data from the url");
            }

            return null;
        }


        /**
         * Runs on the main thread. The progress display is closed even for a stale result, but
         * nothing else is done unless the fragment is attached and the generation is still
         * current.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // check if it's not first load
            if (!firstLoad) {
                //time to stop Progress Dialog
                progressDialog.dismiss();

            } else {
                // hide loader
                CommonUtilities.hideLoader(loadingIndicator);


            }
            // Nothing below runs unless isAdded() is true. firstLoad still becomes false either way.
            if (isAdded() && generation == requestGeneration) {
                // The rows are added to the shared list only here, on the main thread, so the
                // adapter is never fed from the background thread.
                totalLoaded += loadedCount;
                visitList.addAll(rows);

                if (success) {
                    if (firstLoad) {
                        // hide the not found layout
                        showOnlyChild(showLayout);

                    }
                    showOnlyChild(showLayout);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    visitListView.setVisibility(View.VISIBLE);
                    messageLayout.setVisibility(View.GONE);
                    // lastId 0 marks the first page of a new list, so a fresh adapter is built
                    // over visitList. Later pages add to that same list and only need
                    // notifyDataSetChanged.
                    if (lastId == 0) {
                        try {
                            visitsAdapter = new MyVisitsAdapter(getActivity(), visitList, R.layout.list_single_resident_visitor_item, new String[]{}, new int[]{});
                            visitListView.setAdapter(visitsAdapter);
                            visitListView.setTextFilterEnabled(true);
                            visitsAdapter.notifyDataSetChanged();
                            visitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, final View view,
                                                        final int position, long id) {
                                    // rowTapAllowed is a shared flag. It is cleared here before
                                    // navigating, so further taps are ignored until it is set true
                                    // again.
                                    if (CommonUtilities.rowTapAllowed) {
                                        CommonUtilities.rowTapAllowed = false;
                                        CommonUtilities.prepareNavigation(getActivity(), userType);
                                        // The tapped row's visitorId goes to the detail page as
                                        // ID, together with this fragment's caller name and the
                                        // root value it received.
                                        HashMap<String, Object> obj = (HashMap<String, Object>) visitsAdapter.getItem(position);
                                        String rowId = (String) obj.get("visitorId");
                                        // go to detail
                                        Fragment fragment = new MyVisitDetail2();
                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                        Bundle data = new Bundle();
                                        data.putString("ID", rowId);
                                        data.putString("caller", "MyVisitCheckedFragment");
                                        data.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                                        fragment.setArguments(data);
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        // Hide and add, under the back-stack name
                                        // "MyVisitCheckedIn", so back returns to this list at the
                                        // same scroll state.
                                        fragmentTransaction.hide(MyVisitCheckedInFragment.this);
                                        fragmentTransaction.add(R.id.frame_container, fragment);
                                        fragmentTransaction.addToBackStack("MyVisitCheckedIn");
                                        fragmentTransaction.commit();

                                    } else {
                                        Log.d("MyVisitCheckedIn", "flag disable");
                                    }
                                }
                            });

                        } catch (Exception e) {
                            Log.e("MyVisitCheckedIn", "ERROR :" + e.getMessage());
                        }
                    } else {

                        visitsAdapter.notifyDataSetChanged();
                    }
                    // loadingMore is reset here after a successful page, and by endPageRequest
                    // after a failed one.
                    loadingMore = false;
                } else {
                    // error response
                    if (response.get("error").equals("No Record")) {
                        Log.d("Jack", String.valueOf(totalLoaded));
                        if (totalLoaded == 0) {
                            showOnlyChild(messageLayout);
                            swipeRefreshLayout.setVisibility(View.VISIBLE);
                            visitListView.setVisibility(View.GONE);
                            messageLayout.setVisibility(View.VISIBLE);
                            if (searchPerformed) {
                                messageText.setText(getResources().getString(R.string.txt_no_check_in_search));

                            } else {
                                messageText.setText(getResources().getString(R.string.txt_no_invited_my_visit));
                                preRegisterButton.setText(getResources().getString(R.string.txt_pre_registration_now));
                            }

                        } else {
                            if (limit != 1) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visit), Toast.LENGTH_LONG).show();
                            }
                        }

                    } else {
                        // Any other error rolls the offset back one page and allows paging again.
                        // Example: a failed page at offset 40 leaves offset at 20.
                        endPageRequest(lastId);
                    }
                }
            }
            // Set after every response, even a stale or detached one, so every later load uses the
            // progress dialog.
            firstLoad = false;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (firstLoad) {
                CommonUtilities.showLoader(loadingIndicator);
            } else {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }
    }

    // Lets paging run again after a page request that did not load, moving the offset back.
    private void endPageRequest(int requestOffset) {
        // A failed first page (offset 0) leaves offset at 0. Any later offset goes back one page,
        // for example 60 to 40.
        if (requestOffset > 0) {
            offset = requestOffset - pageSize;
        }
        loadingMore = false;
    }

    /**
     * Hides every child of contactParentLayout and then shows the given view, so only one of them
     * is visible at a time.
     */
    private void showOnlyChild(View viewToShow) {
        int count = contactParentLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            contactParentLayout.getChildAt(i).setVisibility(View.GONE);
        }

        viewToShow.setVisibility(View.VISIBLE);


    }
}
