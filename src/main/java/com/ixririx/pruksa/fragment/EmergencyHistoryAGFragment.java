/*
 * Shows a paged list of emergency (panic) events fetched from the web service 20 rows at a time,
 * drawn through a custom list adapter. onCreate reads the session token and user type.
 * onCreateView then wires the toolbar, a collapsible search panel with a type spinner and two date
 * pickers, pull-to-refresh and an endless-scroll listener, and starts the first load. Every load
 * goes through loadHistory, which checks connectivity and runs a ReqHistoryTask2. The task fills
 * the shared request parameters in the background and parses each returned row into a map; back on
 * the main thread it appends those maps to emergencyList, which the adapter reads directly. Paging
 * state lives in lastId, loadedCount and isLoading, a failed page is undone through rollBackPage,
 * and tapping a row opens a details fragment on the back stack.
 */
package com.ixririx.pruksa.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.Residence.ResidenceHomeBottomMenuFragment;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds its search criteria and paging cursor as fields; the inner task writes parse results into
 * fragment fields in the background and merges rows into emergencyList in onPostExecute on the
 * main thread, where the adapter reads them.
 */
public class EmergencyHistoryAGFragment extends Fragment {
    /**
     * Server action sent as sAction; ReqHistoryTask2 only parses the reply when its own action is
     * this same string object.
     */
    private String action = "getMyPanicEvents";
    /**
     * Filled from the session in onCreate: token goes with every request, and userType picks the
     * toolbar title and the role.
     */
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    /**
     * Set to ADMIN in onCreate when the user type is Owner or Staff.
     */
    private String role = "";
    /**
     * Value of the FRAGMENT_FROM argument, forwarded as FRAGMENT_FROM_ROOT when a row opens the
     * details screen.
     */
    private String fromFragment = "";
    /**
     * One parameter set reused by every request; each task puts all nine keys before sending, so
     * no value carries over from an earlier request.
     */
    RequestParams requestParams = new RequestParams();
    private SessionManager sessionManager;
    /**
     * Latest server reply and its success flag, written by the task in the background and read
     * again in onPostExecute.
     */
    HashMap<String, Object> response;
    boolean isSuccess;
    private ListView historyList;
    private EmergencyHistoryAGFragment.CustomEmergencyHistoryAdapter historyAdapter;
    private LinearLayout arrowUpLayout;
    private LinearLayout arrowDownLayout;
    private LinearLayout searchLayout;
    private Spinner filterSpinner;
    private EditText firstDateField;
    private EditText lastDateField;
    private Button searchButton;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout noEmergencyLayout;
    private TextView noResultView;
    private AVLoadingIndicatorView loadingIndicator;
    /**
     * Raw JSON text of the panic and user parts of the row being parsed; only scratch during
     * parsing.
     */
    private String panicJson;
    JSONArray dataArray;
    private String userJson;

    private EmergencyHistoryAGFragment.ReqHistoryTask2 currentTask = null;

    /**
     * Set by the search button; decides which empty-state text is shown when nothing loads.
     */
    private boolean isSearching = false;
    /**
     * Active search criteria, reused by refresh and endless scroll so later pages match the same
     * search; searchFrom and searchTo hold yyyy-MM-dd text or are empty.
     */
    private String filterType = "";
    private String eventType = "";
    private String searchFrom = "";
    private String searchTo = "";
    /**
     * Mode of the initial load: "first" clears the list and uses the inline loader, any other
     * value uses the progress dialog.
     */
    private String loadMode = "first";
    /**
     * Backing list shared with the adapter, which is built over this same object, so appending
     * here and calling notifyDataSetChanged shows new rows.
     */
    ArrayList<HashMap<String,Object>> emergencyList = new ArrayList<HashMap<String,Object>>();
    /**
     * Rows the server returned across loaded pages, counted before rows without user data are
     * dropped; the scroll listener compares it with the list size.
     */
    int loadedCount;
    /**
     * Page size and the offset of the next request: lastId grows by pageSize per scrolled page (0,
     * 20, 40, …) and returns to 0 on search or refresh.
     */
    final int pageSize = 20;
    int lastId = 0;
    private String[] filterOptions = null;
    /**
     * Keeps the scroll listener from firing a second page request while one is in flight. It is
     * reset in onPostExecute, and also when a page fails or cannot be sent.
     */
    Boolean isLoading = false;
    /**
     * Date chosen most recently in either picker; the last-date picker opens at this date and may
     * not go before it.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    private String formattedMonth;

    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Turns picker text (two-digit day, abbreviated month name, year) into yyyy-MM-dd for the
     * server. Month names are parsed in the default locale. Text that cannot be parsed returns
     * null, and anything after the year, such as the trailing space the pickers append, is ignored
     * by parse.
     */
    public static String toIsoDate(String old) {
        String iso = null;
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd MMM yyyy");
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");

        try {
            Date oldDate = inputFormat.parse(old);
            iso = outputFormat.format(oldDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return iso;
    }

    /**
     * Pops the whole back stack, up to and including its first entry; does nothing when the stack
     * is empty.
     */
    private void popBackStackEntry() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        if (fragmentManager.getBackStackEntryCount() > 0) {

            // 1 = pop inclusive of the first back stack entry
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Left-pads values below 10 with a zero: 7 gives "07", 12 stays "12".
     */
    private static String padTwoDigits(int n) {

        return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
    }

    /**
     * Undoes the offset step of a failed page and clears isLoading. It only steps back when
     * failedId is the current lastId, so a failed first load (failedId 0) or an outdated request
     * leaves the cursor alone. Example: scrolling moves lastId from 20 to 40, the page at 40
     * fails, lastId returns to 20, and the next scroll asks for 40 again.
     */
    private void rollBackPage(int failedId) {
        isLoading = false;
        if (failedId > 0 && lastId == failedId) {
            lastId -= pageSize;
        }
    }

    /**
     * Builds the view and wires the toolbar, search panel, date pickers, refresh and scrolling,
     * then fires the first load with the field values as they stand: empty criteria, offset 0 and
     * mode "first".
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_emergency_ag_history, container, false);

        // Findview part
        loadingIndicator    = (AVLoadingIndicatorView)rootView.findViewById(R.id.loading_indicator);
        historyList        = (ListView)rootView.findViewById(R.id.lvHistory);
        arrowDownLayout     = (LinearLayout) rootView.findViewById(R.id.ll_arrow_down);
        arrowUpLayout       = (LinearLayout) rootView.findViewById(R.id.ll_arrow_up);
        searchLayout        = (LinearLayout) rootView.findViewById(R.id.ll_search);
        filterSpinner       = (Spinner) rootView.findViewById(R.id.spin_filterby);
        firstDateField      = (EditText) rootView.findViewById(R.id.edt_first_date);
        lastDateField       = (EditText) rootView.findViewById(R.id.edt_last_date);
        searchButton        = (Button) rootView.findViewById(R.id.btn_search);
        refreshLayout       = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_refresh);
        noEmergencyLayout   = (RelativeLayout)rootView.findViewById(R.id.rl_no_emergency_history);
        noResultView        = (TextView) rootView.findViewById(R.id.tv_no_result);
        // Findview part

        // Spinner Part
        setupFilterSpinner();
        // Spinner Part

        // Toolbar Part
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();

        TextView toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);

        // userType comes from the session in onCreate(), so it must be filled before this view is built
        // or neither title check can match.
        if (userType.equalsIgnoreCase("staff") || userType.equalsIgnoreCase("secguardhs")) {
        	toolbarTitle.setText(getResources().getString(R.string.txt_emergency_event_history));
        } else {
        	toolbarTitle.setText(getResources().getString(R.string.txt_emergency_history));
        }

        // With entries on the back stack, back pops one and hides the action bar; with none, it
        // swaps in the residence home screen and then clears the back stack.
        ImageButton backBtn = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
        	public void onClick(View v) {

                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getActivity().getSupportFragmentManager().popBackStack();

                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                } else {
                    ResidenceHomeBottomMenuFragment mainFragment = new ResidenceHomeBottomMenuFragment();

                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, mainFragment);
                    fragmentTransaction.hide(EmergencyHistoryAGFragment.this);
                    fragmentTransaction.commit();

                    popBackStackEntry();
                }

            }
        });

        // The toolbar's right icon gets this screen's image but stays hidden here.
        ImageView imgRight = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        imgRight.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_content_add));
        imgRight.setVisibility(View.GONE);
        // Toolbar Part

        // Setup Search Bar Part
        arrowDownLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Expanding swaps the arrows and shows the search fields.
                arrowUpLayout.setVisibility(View.VISIBLE);
                arrowDownLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
            }
        });

        arrowUpLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Collapsing hides the panel and shows the down arrow; the up arrow's visibility
                // is left as it is.
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
            }
        });

        // DatePicker Keypad part
        // Open date picker
        firstDateField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Id 1 picks the first date, starting at today.
                EmergencyHistoryAGFragment.this.createDatePickerDialog(1).show();
            }
        });

        lastDateField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Id 2 picks the last date, starting at and bounded below by the date picked most
                // recently.
                EmergencyHistoryAGFragment.this.createDatePickerDialog(2).show();
            }
        });
        // DatePicker Keypad part

        // Search Button Part
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the current criteria so a rejected search leaves refresh and scrolling on
                // the previous search.
                View focusView = null;
                boolean cancel = false;
                final String prevFrom = searchFrom;
                final String prevTo = searchTo;
                final String prevFilter = filterType;

                isSearching = true;
                searchFrom = firstDateField.getText().toString();

                // Empty, or the literal text NULL, means no lower date bound.
                if (searchFrom.equals(null) || searchFrom.equals("") || searchFrom.equals("NULL")) {
                    searchFrom = "";
                }

                searchTo = lastDateField.getText().toString();

                if (searchTo.equals(null) || searchTo.equals("") || searchTo.equals("NULL")) {
                    searchTo = "";
                }

                // Position 0 is the "please select" prompt, which maps to no type filter.
                filterType = filterSpinner.getSelectedItem().toString();

                if (filterType.equalsIgnoreCase(EmergencyHistoryAGFragment.this.getResources().getString(R.string.txt_please_select))) {
                    filterType = "";
                }

                // The last date is required once a first date is entered.
                if (!TextUtils.isEmpty(searchFrom) && TextUtils.isEmpty(searchTo)) {
                    lastDateField.setError(getString(R.string.error_field_required));
                    focusView = lastDateField;
                    cancel = true;
                }

                // Check if the user did input the first date BUT wanna skip the last date.
                if (cancel) {
                    // Rejected search: focus the flagged field and restore the saved criteria.
                    focusView.requestFocus();
                    searchFrom = prevFrom;
                    searchTo = prevTo;
                    filterType = prevFilter;
                } else {
                    // An accepted search collapses the panel; dates go to the server as
                    // yyyy-MM-dd.
                    searchLayout.setVisibility(View.GONE);
                    arrowDownLayout.setVisibility(View.VISIBLE);

                    // We convert the inputed date to ISO format to send to backend.
                    if (!searchFrom.equals("")) {
                        searchFrom = EmergencyHistoryAGFragment.toIsoDate(searchFrom);
                    }

                    if (!searchTo.equals("")) {
                        searchTo = EmergencyHistoryAGFragment.toIsoDate(searchTo);
                    }

                    // Start the search from the first page with an empty list
                    emergencyList.clear();
                    lastId = 0;
                    loadedCount = 0;

                    // Starts over from offset 0 in progress-dialog mode; the task builds a fresh
                    // adapter because its lastId is 0.
                    loadHistory(lastId, pageSize, "OTHER", filterType, eventType, searchFrom, searchTo, "second");
                }

                // The inputs are reset whether or not the search went ahead; the active criteria
                // stay in searchFrom, searchTo and filterType.
                firstDateField.setText("");
                lastDateField.setText("");
                filterSpinner.setSelection(0);
            }
        });

        // Pull to refresh part
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Checking internet connection
                if (CommonUtilities.isNetworkAvailable(getActivity())) {

                    // Refresh reloads page one with the current search criteria, but only once
                    // both the network check and the host check pass.
                    if (CommonUtilities.isHostReachable()) {

                        refreshLayout.setRefreshing(true);
                        emergencyList.clear();

                        lastId = 0;
                        loadedCount = 0;

                        // Load server data
                        loadHistory(lastId, pageSize, "OTHER", filterType, eventType, searchFrom, searchTo, "second");

                        CommonUtilities.connectionLost = false;

                    } else {
                        CommonUtilities.dismissProgressDialog();
                        // display error message - lost connection to host
                        String strMessage = EmergencyHistoryAGFragment.this.getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), strMessage, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    // display error message - no internet connection
                    String strMessage = EmergencyHistoryAGFragment.this.getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), strMessage, false);
                }

                // The refresh spinner stops at once; the load runs asynchronously behind its own
                // progress dialog.
                refreshLayout.setRefreshing(false);
            }
        });
        // Pull to refresh part

        // Infinity Scroll Part
        historyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Asks for the next page only when every gate holds: the counted rows cover the
                // list, the list is longer than the screen, the last row is visible, the list is
                // not empty, its size is a whole multiple of pageSize, and no page is in flight.
                // Example: 40 rows with 10 visible and the last on screen pass, so offset 40 is
                // requested; 35 rows fail the multiple test, which ends paging after a short page.
                if (loadedCount >= totalItemCount) {

                    if (totalItemCount > visibleItemCount) {

                        if (firstVisibleItem + visibleItemCount == totalItemCount) {

                            if (totalItemCount != 0) {

                                // True when the size divides evenly by pageSize, meaning the last
                                // page came back full.
                                boolean hasRemainder = (totalItemCount % pageSize) == 0;

                                if (hasRemainder) {

                                    if (!isLoading) {
                                        // Set before the request so scroll callbacks that arrive
                                        // in the meantime do nothing.
                                        isLoading = true;

                                        // Advances the shared cursor; rollBackPage reverses this
                                        // step if the page fails.
                                        lastId += pageSize;

                                        loadHistory(lastId, pageSize, "OTHER", filterType, eventType, searchFrom, searchTo, "second");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        // Infinity Scroll Part

        this.loadHistory(lastId, pageSize, "OTHER", filterType, eventType, searchFrom, searchTo, this.loadMode);

        return rootView;
    }

    /**
     * Starts one ReqHistoryTask2 after checking the network and then the host. Arguments pass by
     * position, so the task gets type as its filterType, filterType as its eventType, and keyword
     * as keyword. The request therefore carries sType "OTHER", sEventType the spinner filter and
     * sKeyword the fragment's eventType. If either check fails, it closes any progress dialog,
     * rolls the page cursor back and shows a message.
     */
    public void loadHistory(int lastId, int limit, String type, String filterType, String keyword, String searchFrom, String searchTo, String loadMode) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {

                // "first" clears the list here; for other modes the callers clear it before
                // starting over.
                if (loadMode.equalsIgnoreCase("first")) {
                    // clear previous data
                    emergencyList.clear();
                }

                new ReqHistoryTask2(action, token, lastId, limit, type, filterType, keyword, searchFrom, searchTo, loadMode ).execute();

                CommonUtilities.connectionLost = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                // display error message - lost connection to host
                String strMessage = getResources().getString(R.string.lost_connection_to_host);
                rollBackPage(lastId);
                CommonUtilities.showMessageDialog(getActivity(), strMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            // display error message - no internet connection
            String strMessage = getResources().getString(R.string.no_internet_connection);
            rollBackPage(lastId);
            CommonUtilities.showMessageDialog(getActivity(), strMessage, false);
        }
    }

    /**
     * Reads the session before the view is built, and onCreateView relies on userType being set
     * here. Also keeps FRAGMENT_FROM for the details screen and gives Owner or Staff users the
     * ADMIN role.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Session manager
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> cDetails = sessionManager.getUserDetails();
        token = cDetails.get("token");
        userId = cDetails.get("userid");
        companyId = cDetails.get("companyid");
        userType = cDetails.get("usertype");

        // Check bundle
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            this.fromFragment = bundle.getString("FRAGMENT_FROM");
            Log.d("EmergencyHistoryAGFragment", "bundle: " + bundle + this.fromFragment);
        }

        boolean isOwner = userType.equalsIgnoreCase("Owner");
        boolean isStaff = userType.equalsIgnoreCase("Staff");

        if (isOwner || isStaff) {
            role = "ADMIN";
        }
    }

    /**
     * Fills the type spinner with a prompt at position 0 followed by four event types. The
     * drop-down returns a zero-height, gone view for position 0, so only a real type can be
     * picked, while the closed spinner still shows the prompt until one is chosen. The selection
     * listener does nothing; the choice is read when the search button is pressed.
     */
    public void setupFilterSpinner(){

        filterOptions = new String[]{
                getResources().getString(R.string.txt_please_select),
                getResources().getString(R.string.txt_general),
                getResources().getString(R.string.txt_ambulance),
                getResources().getString(R.string.txt_fire),
                getResources().getString(R.string.txt_burglary)
        };

        final AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected( AdapterView<?> parent, android.view.View v, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        filterSpinner.setOnItemSelectedListener(itemSelectedListener);

        ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_white_font, filterOptions) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                } else {
                    // convertView is passed as null so the hidden prompt view is never recycled
                    // into a real row.
                    view = super.getDropDownView(position,
                            null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);

                return view;
            }
        };

        filterAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);

        filterSpinner.setAdapter( filterAdapter);
    }

    /**
     * Builds the picker for id 1 (first date, starting today) or id 2 (last date); any other id
     * returns null. For id 2 the dialog starts at the most recently picked date, and its minimum
     * is that date at the current time of day, because set replaces the year, month and day that
     * the add calls changed. If building fails, a plain dialog without the minimum is returned.
     */
    protected Dialog createDatePickerDialog(int id) {

        DatePickerDialog dpd = null;

        switch (id) {
            case 1:
                try {
                    Calendar calendar = Calendar.getInstance();
                    int cyear = calendar.get(Calendar.YEAR);
                    int cmonth = calendar.get(Calendar.MONTH);
                    int cday = calendar.get(Calendar.DAY_OF_MONTH);
                    // create the dialog here

                    dpd = new DatePickerDialog(getActivity(), firstDateListener, cyear, cmonth, cday); // start at the current date

                    dpd.getDatePicker();
                    Calendar.getInstance();
                } catch (Exception e) {
                    dpd = new DatePickerDialog(getActivity(), firstDateListener, selectedYear, selectedMonth, selectedDay);
                }

                break;
            case 2:

                try {
                    // get the current date
                    Calendar c = Calendar.getInstance();

                    // create the dialog here
                    c.add(Calendar.YEAR, selectedYear);
                    c.add(Calendar.MONTH, selectedMonth);
                    c.add(Calendar.DATE, selectedDay);
                    c.set(selectedYear, selectedMonth, selectedDay);

                    dpd = new DatePickerDialog(getActivity(), lastDateListener, selectedYear, selectedMonth, selectedDay);
                    dpd.getDatePicker().setMinDate(c.getTimeInMillis());
                } catch (Exception e) {
                    dpd = new DatePickerDialog(getActivity(), lastDateListener, selectedYear, selectedMonth, selectedDay);
                }

                break;
        }

        return dpd;
    }

    /* DATE PICKER */
    private DatePickerDialog.OnDateSetListener firstDateListener = new DatePickerDialog.OnDateSetListener() {
        // when dialog box is closed, below method will be called.
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Stored so the last-date picker can open at this date and be bounded by it.
            selectedYear = year;
            selectedMonth = month;
            selectedDay = day;
            // Picker months start at 0, so adding 1 gives the 1-based month passed to
            // getMonthName.
            formattedMonth = CommonString.getMonthName(selectedMonth + 1);
            // set selected date into EditText
            firstDateField.setText(new StringBuilder().append(padTwoDigits(selectedDay)).append(" " + formattedMonth).append(" " + padTwoDigits(selectedYear)).append(" "));

            // Enable the last date field once the first date is set
            lastDateField.setEnabled(true);
        }
    };

    /**
     * Writes the chosen last date in the same day, month name, year text as the first date, which
     * toIsoDate later parses; it also overwrites the shared selected date.
     */
    private DatePickerDialog.OnDateSetListener lastDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            selectedYear = year;
            selectedMonth = month;
            selectedDay = day;
            formattedMonth = CommonString.getMonthName(selectedMonth + 1);

            // set selected date into EditText
            lastDateField.setText(new StringBuilder().append(padTwoDigits(selectedDay)).append(" " + formattedMonth).append(" " + padTwoDigits(selectedYear)).append(" "));

        }
    };

    /**
     * Fetches one page. The constructor captures the parameters; doInBackground sends them and
     * turns each returned row into a map in pageRows; onPostExecute, on the main thread, merges
     * pageRows into emergencyList and updates loadedCount and the views. Its lastId field shadows
     * the fragment's and holds the offset this task asked for.
     */
    public class ReqHistoryTask2 extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final int lastId;
        private final int limit;
        private final String filterType;
        private final String eventType;
        private final String keyword;
        private final String searchFrom;
        private final String searchTo;
        private final String loadMode;
        /**
         * Rows parsed by this task, kept apart so the shared list is only changed in
         * onPostExecute.
         */
        private final ArrayList<HashMap<String, Object>> pageRows = new ArrayList<>();
        /**
         * Count of all rows in the reply, including ones later dropped for lacking user data.
         */
        private int pageCount = 0;

        ReqHistoryTask2(String accion, String token, int lastId, int limit, String filterType, String eventType, String keyword, String searchFrom, String searchTo, String loadMode) {
            // set request param values
            this.action = accion;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
            this.filterType = filterType;
            this.eventType = eventType;
            this.keyword = keyword;
            this.searchFrom = searchFrom;
            this.searchTo = searchTo;
            this.loadMode = loadMode;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Set request parameters
            requestParams.put("sAction", this.action);
            requestParams.put("sToken", this.token);
            requestParams.put("iLastId", this.lastId);
            requestParams.put("iLimit", this.limit);
            requestParams.put("sType", this.filterType);
            requestParams.put("sEventType", this.eventType);
            requestParams.put("sKeyword", this.keyword);
            requestParams.put("sSearchFrom", this.searchFrom);
            requestParams.put("sSearchTo", this.searchTo);
            // Sends synchronously; this runs on the AsyncTask worker thread.
            response = webService.sendRequest(requestParams);

            // The flag is read as text, so any value other than "true" (in any letter case) counts
            // as failure.
            isSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (isSuccess) {
                try {
                    // Compares string references; loadHistory passes the fragment's own field, so
                    // the same object is on both sides and parsing proceeds.
                    if (this.action == EmergencyHistoryAGFragment.this.action) {
                        JSONObject jsonObject;
                        // Get data json object
                        dataArray = new JSONArray(response.get("data").toString());

                        pageCount = dataArray.length();

                        for (int i = 0; i < dataArray.length(); i++) {

                            jsonObject = dataArray.getJSONObject(i);
                            HashMap<String, Object> dataObjects = new HashMap<>();

                            // An empty "panic" string skips the event fields, leaving those keys
                            // out of the row map.
                            if (!jsonObject.getString("panic").equalsIgnoreCase("")) {

                                panicJson = jsonObject.getString("panic");

                                // j_contents is a JSON Object
                                final JSONObject j_contents = new JSONObject(panicJson);

                                String panicId = j_contents.getString("panicId");
                                String eventType = j_contents.getString("eventType");
                                String location = j_contents.getString("location");
                                String panicStart = j_contents.getString("panicStart");

                                dataObjects.put("panicId",panicId);
                                dataObjects.put("eventType",eventType);
                                dataObjects.put("location",location);
                                dataObjects.put("panicStart",panicStart);
                            }

                            // Only rows with a non-empty "user" are added, so a row without user
                            // data is dropped even when it has panic data.
                            if (!jsonObject.getString("user").equalsIgnoreCase("")) {

                                userJson = jsonObject.getString("user");

                                // j_contents is a JSON Object
                                final JSONObject j_contents = new JSONObject(userJson);

                                String name = j_contents.getString("name");
                                String unit = j_contents.getString("unit");
                                String photo = j_contents.getString("photo");
                                String gender = j_contents.getString("gender");

                                dataObjects.put("name",name);
                                dataObjects.put("unit",unit);
                                dataObjects.put("photo",photo);
                                dataObjects.put("gender",gender);

                                pageRows.add(dataObjects);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed row stops parsing; rows parsed before it stay in pageRows and
                    // are shown.
                    e.printStackTrace();
                    Log.d("EmergencyHistoryAGFragment","Fail to catch json data. ");
                }
            } else {
                Log.e("EmergencyHistoryAGFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            // Rows are merged before the isAdded check, so the shared list and count are updated
            // even after the fragment is detached.
            emergencyList.addAll(pageRows);
            loadedCount = loadedCount + pageCount;

            // Closes whichever indicator onPreExecute opened for this mode.
            if (loadMode.equalsIgnoreCase("first")) {
                CommonUtilities.hideLoader(loadingIndicator);
            } else {
                CommonUtilities.dismissProgressDialog();
            }

            if (EmergencyHistoryAGFragment.this.isAdded()) {

                if (isSuccess) {
                    refreshLayout.setVisibility(View.VISIBLE);
                    noEmergencyLayout.setVisibility(View.GONE);

                    // Offset 0 means a first, searched or refreshed load: a new adapter is built
                    // over emergencyList and the row click handler is set. Later pages only
                    // refresh the existing adapter.
                    if (lastId == 0) {
                        Log.d("EmergencyHistoryAGFragment", "emergencyHistoryList: " + emergencyList);

                        try {
                            if (getActivity() != null) {

                                historyAdapter = new EmergencyHistoryAGFragment.CustomEmergencyHistoryAdapter(getActivity(), emergencyList, R.layout.list_ag_emergency_history, new String[]{}, new int[]{});
                                historyList.setAdapter(historyAdapter);
                                historyList.setTextFilterEnabled(true);
                                historyAdapter.notifyDataSetChanged();

                                // Opens the event details for the tapped row, passing its panicId
                                // and the names of the screens it came from; the transaction goes
                                // on the back stack so back returns here.
                                historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                        try {
                                            // Getting data from each Item
                                            HashMap<String, Object> map = (HashMap<String, Object>) historyAdapter.getItem(position);

                                            String panicId = (String) map.get("panicId");

                                            // Create new fragment and transaction
                                            Fragment newFragment = new PanicEventDetailsNewFragment();

                                            // create a Bundle to hold the data
                                            //Add data to bundle
                                            Bundle bundle = new Bundle();
                                            bundle.putString("FRAGMENT_FROM", "EmergencyHistoryAGFragment");
                                            bundle.putString("FRAGMENT_FROM_ROOT", EmergencyHistoryAGFragment.this.fromFragment);
                                            bundle.putString("PanicId", panicId);
                                            newFragment.setArguments(bundle);

                                            // Create transaction
                                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

                                            // Add the fragment to frame_container, hide this one
                                            // and add the transaction to the back stack
                                            fragmentTransaction.add(R.id.frame_container, newFragment);
                                            fragmentTransaction.hide(EmergencyHistoryAGFragment.this);
                                            fragmentTransaction.addToBackStack("EmergencyHistoryAGFragment");

                                            // Commit transaction
                                            fragmentTransaction.commit();

                                            // Collapses an open search panel so it is closed when
                                            // the user comes back.
                                            if (arrowUpLayout.getVisibility() == View.VISIBLE) {
                                                arrowDownLayout.setVisibility(View.VISIBLE);
                                                arrowUpLayout.setVisibility(View.GONE);
                                                searchLayout.setVisibility(View.GONE);
                                            }
                                        } catch (IndexOutOfBoundsException e) {
                                            Log.e("EmergencyHistoryAGFragment", "Index out of bound Error :" + e.getMessage());
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e("EmergencyHistoryAGFragment", "Error :" + e.getMessage());
                        }
                    } else {
                        // Rows were appended to the shared list above, so this redraws
                        // the list with them added.
                        historyAdapter.notifyDataSetChanged();
                    }
                    // Success ends the in-flight page and lets scrolling request the next one.
                    isLoading = false;
                } else {
                    // On failure the cursor steps back if this task's offset is still current. The
                    // empty state appears only when nothing has been loaded at all, so a failed
                    // later page leaves the visible list as it is.
                    rollBackPage(lastId);
                    if (loadedCount == 0) {
                        refreshLayout.setVisibility(View.GONE);

                        // isSearching is set only by the search button. Before any search, the
                        // no-results text is replaced with the no-search-history message; after a
                        // search, the layout keeps its existing text.
                        if (isSearching) {
                            noEmergencyLayout.setVisibility(View.VISIBLE);
                        } else {
                            noEmergencyLayout.setVisibility(View.VISIBLE);
                            noResultView.setText(getResources().getString(R.string.txt_no_search_emergency_history));
                        }
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // "first" shows the inline loading indicator; other modes show a progress dialog with
            // the loading message.
            if (loadMode.equalsIgnoreCase("first")) {
                CommonUtilities.showLoader(loadingIndicator);
            } else {
                CommonUtilities.showProgressDialog(getActivity(), EmergencyHistoryAGFragment.this.getResources().getString(R.string.loading_progress));
            }
        }
    }

    /**
     * Binds row maps to the list_ag_emergency_history layout itself in getView, so the empty
     * from/to arrays given to SimpleAdapter take no part in binding. It is built over
     * emergencyList, and getItem returns that list's maps.
     */
    public class CustomEmergencyHistoryAdapter extends SimpleAdapter implements Filterable {

        private Context context;

        private ArrayList<HashMap<String,Object>> items = new ArrayList<>();
        public LayoutInflater inflater = null;
        private ImageLoader imageLoader = ImageLoader.getInstance();

        public CustomEmergencyHistoryAdapter( Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

            this.context = context;
            // Keeps the same list object that was passed in; the cast does not copy it.
            this.items = (ArrayList) data;

            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            EmergencyHistoryAGFragment.CustomEmergencyHistoryAdapter.ViewHolder holder;

            try{
                // Inflates a new row only when there is no view to recycle; recycled rows carry
                // their ViewHolder in the tag.
                if (convertView == null){
                    convertView = inflater.inflate(R.layout.list_ag_emergency_history, null);
                    holder = new EmergencyHistoryAGFragment.CustomEmergencyHistoryAdapter.ViewHolder();

                    holder.dateTimeView = (TextView) convertView.findViewById(R.id.tv_date_time);
                    holder.addressView = (TextView) convertView.findViewById(R.id.tv_address);
                    holder.eventTypeView = (TextView) convertView.findViewById(R.id.tv_event_type);
                    holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                    holder.unitNoView = (TextView) convertView.findViewById(R.id.tv_unit_no);
                    holder.photoView = (ImageView) convertView.findViewById(R.id.iv_photo);

                    convertView.setTag(holder);

                } else {
                    holder = (EmergencyHistoryAGFragment.CustomEmergencyHistoryAdapter.ViewHolder) convertView.getTag();
                }

                HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);

                String panicId = (String) map.get("panicId");
                String eventType = (String) map.get("eventType");
                String location = (String) map.get("location");
                String panicStart = (String) map.get("panicStart");
                String name = (String) map.get("name");
                String unit = (String) map.get("unit");
                String photo = (String) map.get("photo");
                String gender = (String) map.get("gender");

                // A unit is shown as two spaces and brackets, so "A12" becomes "  (A12)"; an empty
                // unit or the text "null" shows nothing.
                String unitFinal;
                if (unit.equalsIgnoreCase(null) || unit.equalsIgnoreCase("null") || unit.equalsIgnoreCase("")) {
                    unitFinal = "";
                }else {
                    unitFinal = "  (" + unit + ")";
                }

                String eventTypeFinal = CommonUtilities.capitalize(eventType);

                holder.dateTimeView.setText(panicStart);
                holder.addressView.setText(location);
                holder.eventTypeView.setText(eventTypeFinal);
                holder.nameView.setText(name);
                holder.unitNoView.setText(unitFinal);

                // Without a usable photo URL, gender "F" picks the female placeholder and any
                // other value the male one; otherwise the image loads from the URL through the
                // image loader.
                if (photo.equalsIgnoreCase(null) || photo.equalsIgnoreCase("null") || photo.equalsIgnoreCase("")) {

                    if (gender.equalsIgnoreCase("F")) {
                        holder.photoView.setImageResource(R.drawable.default_photo_female_user);
                    } else {
                        holder.photoView.setImageResource(R.drawable.default_photo_male_user);
                    }
                }else {
                    imageLoader.displayImage(photo, holder.photoView);
                }

            }catch (Exception e) {
                // Binding errors are logged, and the row is returned as far as it was filled.
                Log.e("EmergencyHistoryAGFragment", "Error :" + e.getMessage());
            }

            return convertView;
        }

        /**
         * Caches the row's child views so findViewById runs once per inflated row.
         */
        private class ViewHolder {
            TextView dateTimeView;
            TextView addressView;
            TextView eventTypeView;
            TextView nameView;
            TextView unitNoView;
            ImageView photoView;
        }
    }
}
