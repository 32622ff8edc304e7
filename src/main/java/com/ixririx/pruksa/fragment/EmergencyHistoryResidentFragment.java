/*
 * Shows the signed-in user's emergency (panic) event history as a paged list, with a collapsible
 * search panel that filters by event type and date range. onCreateView wires the views and
 * listeners and starts the first load. Every later load, whether from search, pull-to-refresh or
 * scrolling to the bottom, goes through loadHistory, which checks connectivity and starts a
 * ReqHistoryTask2. That task posts the request in the background, turns each returned "panic" JSON
 * into a map, and on the UI thread appends the maps to historyItems, which
 * CustomEmergencyHistoryAdapter renders. Paging counters, the loading flag and the last response
 * live in fragment fields shared by the listeners and the task, so search and refresh reset the
 * list and counters before loading again.
 */
package com.ixririx.pruksa.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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
 * Keeps list rows, search criteria and paging counters in fields so the scroll, search and refresh
 * listeners and the background task all read and write the same values.
 */
public class EmergencyHistoryResidentFragment extends Fragment {

    //Search Options
    private int selectedYear, selectedMonth, selectedDay;
    /**
     * Month name for the last date picked in either dialog, looked up from CommonString with a
     * 1-based month number.
     */
    private String selectedMonthText;
    private SessionManager sessionManager;
    /**
     * Created anew whenever a page arrives with lastId 0; later pages only notify it, so it must
     * already exist before any non-zero offset is loaded.
     */
    private CustomEmergencyHistoryAdapter historyAdapter;

    //Global variables
    private String actionName = "getMyPanicEvents";
    /**
     * Raw "panic" JSON text of the most recently parsed record, overwritten for each record.
     */
    private String panicJson;
    /**
     * token is sent with every request; fragmentFrom is forwarded to the details screen as
     * FRAGMENT_FROM_ROOT.
     */
    private String token = "", userId = "", companyId = "", userType = "", userRole = "", fragmentFrom = "";

    //Pagination
    int loadedCount, pageOffset;
    /**
     * Server "data" array from the last successful response; onPostExecute reads it only for
     * logging.
     */
    JSONArray dataArray;
    /**
     * One RequestParams instance is reused by every task; each request puts the same nine keys, so
     * the previous request's values are replaced rather than accumulated.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * response and success are written by doInBackground and read by onPostExecute of the same
     * task.
     */
    HashMap<String, Object> response;
    boolean success;
    private ReqHistoryTask2 historyTask = null;
    /**
     * Set on the first search button press and not reset here; onPostExecute uses it to choose the
     * empty-state text.
     */
    private boolean searched = false;
    /**
     * Current search criteria, reused by refresh and paging so later pages keep the same filter;
     * after a search fromDate and toDate hold yyyy-MM-dd text. loadMode stays "first" and is used
     * only by the initial load in onCreateView.
     */
    private String eventTypeFilter = "", searchType = "", fromDate = "", toDate = "", loadMode = "first";
    /**
     * Sent as iLimit; pageOffset advances by this amount per page and is sent as iLastId, while
     * loadedCount sums all records the server returned, including ones later skipped for an empty
     * panic field.
     */
    final int pageSize = 20;

    //Array Lists
    private String[] filterOptions = null;
    /**
     * Backing list for the adapter; tasks append to it on the UI thread, and search and refresh
     * clear it before reloading.
     */
    ArrayList<HashMap<String, Object>> historyItems = new ArrayList<>();
    /**
     * Guards the scroll listener so only one next-page request starts at a time; cleared in
     * onPostExecute after a successful response.
     */
    Boolean isLoading = false;

    //Helper
    ImageLoader dataHelper = ImageLoader.getInstance();

    /**
     * Paging starts at offset 0; loadedCount starts at the Java default of 0.
     */
    public EmergencyHistoryResidentFragment() {
        pageOffset = 0;
    }

    //Layouts
    AVLoadingIndicatorView loadingIndicator;
    ListView historyList;
    LinearLayout arrowDownLayout;
    LinearLayout arrowUpLayout;
    LinearLayout searchLayout;
    Spinner filterSpinner;
    EditText firstDateEdit;
    EditText lastDateEdit;
    Button searchButton;
    SwipeRefreshLayout refreshLayout;
    RelativeLayout noHistoryLayout;
    TextView noResultText;

    /**
     * Converts picker text in the form "dd Month yyyy " to yyyy-MM-dd for the server.
     * parse(String) reads from the start and ignores trailing characters, so the trailing space
     * the pickers add does not matter; the month word must be one the default-locale MMM pattern
     * accepts, otherwise the ParseException is printed and null is returned.
     */
    public static String toServerDate(String inputDate) {
        SimpleDateFormat appFormat = new SimpleDateFormat("dd MMM yyyy");
        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd");
        String serverDate = null;
        try {
            Date selectedDate = appFormat.parse(inputDate);
            serverDate = serverFormat.format(selectedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return serverDate;
    }

    /**
     * Pads values below 10 with a leading zero, so 7 becomes "07" and 12 stays "12"; a four-digit
     * year passes through unchanged.
     */
    private static String padTwoDigits(int day) {
        return (day >=10 ? String.valueOf(day) : "0" + String.valueOf(day));
    }

    /**
     * Pops everything down to and including the oldest back-stack entry, leaving the stack empty;
     * does nothing when the stack has no entries.
     */
    private void popFragmentBackStack() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            int id = fragmentManager.getBackStackEntryAt(0).getId();
            fragmentManager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Inflates the layout, finds the views, configures the shared activity toolbar and registers
     * every listener, then starts the first load with loadMode "first" so the inline indicator
     * rather than a dialog covers it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emergency_personal_history, container, false);

        //Layouts
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        historyList = (ListView) view.findViewById(R.id.lvHistory);
        arrowDownLayout = (LinearLayout) view.findViewById(R.id.ll_arrow_down);
        arrowUpLayout = (LinearLayout) view.findViewById(R.id.ll_arrow_up);
        searchLayout = (LinearLayout) view.findViewById(R.id.ll_search);
        filterSpinner = (Spinner) view.findViewById(R.id.spin_filterby);
        firstDateEdit = (EditText) view.findViewById(R.id.edt_first_date);
        lastDateEdit = (EditText) view.findViewById(R.id.edt_last_date);
        searchButton = (Button) view.findViewById(R.id.btn_search);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        noHistoryLayout = (RelativeLayout) view.findViewById(R.id.rl_no_emergency_history);
        noResultText = (TextView) view.findViewById(R.id.tv_no_result);

        // The spinner adapter has to be in place before the search button calls getSelectedItem on
        // it.
        setupFilterSpinner();

        //Setup toolbar
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
        final TextView customTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
        customTitle.setText(getResources().getString(R.string.txt_emergency_history));

        ImageButton customRightIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        customRightIcon.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_content_add));
        customRightIcon.setVisibility(View.GONE);

        ImageButton customBackIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        customBackIcon.setVisibility(View.VISIBLE);

        customBackIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // If getBackStackEntryCount() reports no entries, the handler puts ResidenceHomeBottomMenuFragment into
                // frame_container instead.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    // When entries exist, a single pop returns to the previous screen and the
                    // action bar is hidden again.
                    fragmentManager.popBackStack();
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                }
                else {
                    ResidenceHomeBottomMenuFragment newFragment = new ResidenceHomeBottomMenuFragment();
                    android.support.v4.app.FragmentTransaction mFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    mFragmentTransaction.replace(R.id.frame_container, newFragment);
                    mFragmentTransaction.hide(EmergencyHistoryResidentFragment.this);
                    mFragmentTransaction.commit();
                    popFragmentBackStack();
                }

            }
        });


        // Expanding the search panel swaps the down arrow for the up arrow.
        arrowDownLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                arrowUpLayout.setVisibility(View.VISIBLE);
                arrowDownLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
            }
        });

        // Collapsing hides the panel and shows the down arrow but leaves arrowUpLayout visible;
        // the row click handler checks that visibility to decide whether to collapse the panel.
        arrowUpLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
            }
        });

        // The date fields open pickers instead of taking typed input; 1 selects the start-date
        // dialog and 2 the end-date dialog in createDatePickerDialog.
        firstDateEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Dialog newPickerDialog = createDatePickerDialog(1);
                newPickerDialog.show();
            }
        });

        lastDateEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Dialog newPickerDialog = createDatePickerDialog(2);
                newPickerDialog.show();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Validation rule: a start date requires an end date, while an end date alone or
                // no dates at all is accepted.
                boolean cancel = false;
                View focusView = null;

                //Mark that a search was made
                searched = true;

                // Date text is still in picker format here and is converted to server format only
                // after validation passes.
                fromDate = firstDateEdit.getText().toString();
                if(fromDate.equals(null) || fromDate.equals("") || fromDate.equals("NULL")) {

                    fromDate = "";
                }

                toDate = lastDateEdit.getText().toString();
                if(toDate.equals(null) || toDate.equals("") || toDate.equals("NULL")) {

                    toDate = "";
                }

                // The placeholder at position 0 means no type filter, so it is sent as an empty
                // sEventType.
                eventTypeFilter = filterSpinner.getSelectedItem().toString();
                if(eventTypeFilter.equalsIgnoreCase(getResources().getString(R.string.txt_please_select))) {

                    eventTypeFilter = "";
                }

                //Get error messages
                if(!TextUtils.isEmpty(fromDate) && TextUtils.isEmpty(toDate)) {
                    lastDateEdit.setError(getString(R.string.error_field_required));
                    focusView = lastDateEdit;
                    cancel = true;
                }

                if (cancel) {
                    // focusView is non-null here because cancel is only set in the branch that
                    // assigns it.
                    focusView.requestFocus();
                }
                else {
                    searchLayout.setVisibility(View.GONE);
                    arrowDownLayout.setVisibility(View.VISIBLE);

                    if(!fromDate.equals("")) {
                        fromDate =  toServerDate(fromDate);
                    }

                    if(!toDate.equals("")) {
                        toDate =  toServerDate(toDate);
                    }

                    // Clearing the list and zeroing both counters makes the response arrive with
                    // lastId 0, so onPostExecute builds a fresh adapter; mode "second" makes the
                    // task show a progress dialog.
                    historyItems.clear();
                    pageOffset = 0;
                    loadedCount = 0;
                    loadHistory(pageOffset, pageSize, "MY", eventTypeFilter, searchType, fromDate, toDate, "second");

                }
                // These resets run on both branches, so the inputs are emptied after a validation
                // error too; the applied criteria remain in fromDate, toDate and eventTypeFilter.
                firstDateEdit.setText("");
                lastDateEdit.setText("");
                filterSpinner.setSelection(0);
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Repeats the connectivity checks of loadHistory; if either fails, a message
                // dialog explains why nothing reloaded and the list stays as it was.
                if(CommonUtilities.isNetworkAvailable(getActivity())) {

                    if(CommonUtilities.isHostReachable()) {

                        refreshLayout.setRefreshing(true);
                        historyItems.clear();
                        pageOffset = 0;
                        loadedCount = 0;
                        loadHistory(pageOffset, pageSize, "MY", eventTypeFilter, searchType, fromDate, toDate, "second");

                        CommonUtilities.loggedOutFlag = false;
                    }
                    else {
                        CommonUtilities.dismissProgressDialog();

                        String message = getResources().getString(R.string.lost_connection_to_host);
                        boolean isActive = false;
                        CommonUtilities.showMessageDialog(getActivity(), message, isActive);
                    }
                }
                else {
                    CommonUtilities.dismissProgressDialog();
                    String message = getResources().getString(R.string.no_internet_connection);
                    boolean isActive = false;
                    CommonUtilities.showMessageDialog(getActivity(), message, isActive);
                }

                // The swipe spinner is switched off as soon as the task starts, and the task's
                // progress dialog covers the wait instead.
                refreshLayout.setRefreshing(false);
            }
        });

        historyList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Scroll paging: nothing is requested while the rows outnumber loadedCount.
                // Otherwise the next page loads only when the last row is visible, the list holds
                // more rows than fit on screen, the row count is a whole multiple of pageSize and
                // no load is running. Example: 20 rows, 8 visible, first visible 12, so 12 + 8 =
                // 20 and 20 % 20 == 0, and pageOffset moves from 0 to 20. If that page then
                // returns 13 rows, 33 is not a multiple of 20 and paging stops.
                if (loadedCount < totalItemCount) {

                } else if (totalItemCount > visibleItemCount && (firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0 && (totalItemCount % pageSize) == 0 && !isLoading) {
                    isLoading = true;
                    pageOffset = (pageOffset + pageSize);

                    loadHistory(pageOffset, pageSize, "MY", eventTypeFilter, searchType, fromDate, toDate, "second");
                }
            }
        });

        // Initial load at pageOffset 0 with empty criteria.
        loadHistory(pageOffset, pageSize, "MY", eventTypeFilter, searchType, fromDate, toDate, loadMode);

        return view;
    }

    /**
     * Single entry point for every fetch; lastId is the paging offset and mode selects the inline
     * loader or the progress dialog. A ReqHistoryTask2 starts only when the network is available
     * and the host reachable; otherwise any progress dialog is dismissed, the matching message is
     * shown, and historyItems and the counters are left untouched.
     */
    public void loadHistory(int lastId, int limit, String type, String eventType, String keyword, String searchFrom, String searchTo, String mode) {

        if(CommonUtilities.isNetworkAvailable(getActivity())) {

            if(CommonUtilities.isHostReachable()) {

                // Only mode "first" clears the list here; search and refresh clear it themselves
                // before calling.
                if(mode.equalsIgnoreCase("first")) {
                    historyItems.clear();
                }

                new ReqHistoryTask2(actionName, token, lastId, limit, type, eventType, keyword, searchFrom, searchTo, mode).execute();
                CommonUtilities.loggedOutFlag = false;
            }
            else {
                CommonUtilities.dismissProgressDialog();

                String message = getResources().getString(R.string.lost_connection_to_host);
                boolean isActive = false;
                CommonUtilities.showMessageDialog(getActivity(), message, isActive);
            }
        }
        else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            boolean isActive = false;
            CommonUtilities.showMessageDialog(getActivity(), message, isActive);
        }
    }

    /**
     * Reads the session before the view is created, so token is ready for the first request made
     * in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        HashMap<String, String> userDetails = sessionManager.getUserDetails();
        token = userDetails.get("token");
        userId = userDetails.get("userid");
        companyId = userDetails.get("companyid");
        userType = userDetails.get("usertype");

        // Arguments are optional; FRAGMENT_FROM is kept only to pass on to the details screen.
        Bundle bundle = this.getArguments();
        if(bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            Log.d("EmergencyHistoryResidentFragment", "bundle: " + bundle);
        }

        // userRole becomes ADMIN for Owner or Staff users, matched case-insensitively, and stays
        // empty for any other type.
        boolean isOwner = userType.equalsIgnoreCase("Owner");
        boolean isStaff = userType.equalsIgnoreCase("Staff");

        if(isOwner || isStaff) {
            userRole = "ADMIN";
        }
    }

    /**
     * Builds five entries, a placeholder at position 0 and four event types, all from string
     * resources so the search button can compare the selection with the placeholder text.
     */
    public void setupFilterSpinner() {

        filterOptions = new String[5];
        filterOptions[0] = getResources().getString(R.string.txt_please_select);
        filterOptions[1] = getResources().getString(R.string.txt_general);
        filterOptions[2] = getResources().getString(R.string.txt_ambulance);
        filterOptions[3] = getResources().getString(R.string.txt_fire);
        filterOptions[4] = getResources().getString(R.string.txt_burglary);

        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The subclass hides the placeholder only in the dropdown; the closed spinner still
        // displays it whenever selection 0 is set, as after each search.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner_with_white_font, filterOptions)
        {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View view;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                }
                else {
                    // Pass convertView as null to prevent reuse of special case views
                    view = super.getDropDownView(position, null, parent);
                }

                // Hide the scroll bar; this does not prevent scrolling
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }

        };
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(spinnerArrayAdapter);
    }

    /**
     * id 1 builds the start-date picker, id 2 the end-date picker, and any other id yields null.
     */
    protected Dialog createDatePickerDialog(int id) {

        Dialog dialog = null;
        switch(id) {

            case 1:
                // Stores the chosen date in the shared selected fields, writes "dd Month yyyy "
                // into the start field and enables the end field. Picker months are 0-based, hence
                // the +1 for the name lookup.
                DatePickerDialog.OnDateSetListener firstDateListener = new DatePickerDialog.OnDateSetListener() {

                    // the callback received when the user "sets" the date in the dialog
                    public void onDateSet(DatePicker view, int year, int month, int day) {

                        selectedYear = year;
                        selectedMonth = month;
                        selectedDay = day;
                        selectedMonthText = CommonString.getMonthName(selectedMonth + 1);
                        firstDateEdit.setText(new StringBuilder().append(padTwoDigits(selectedDay))
                                .append(" ").append(selectedMonthText).append(" ")
                                .append(padTwoDigits(selectedYear)).append(" "));
                        lastDateEdit.setEnabled(true);
                    }
                };

                // create the date picker dialog
                try {
                    //Get the current date
                    Calendar calendar = Calendar.getInstance();
                    // The start picker opens on today's date from the device calendar.
                    int mYear = calendar.get(Calendar.YEAR);
                    int mMonth = calendar.get(Calendar.MONTH);
                    int mDayofMonth = calendar.get(Calendar.DAY_OF_MONTH);

                    dialog = new DatePickerDialog(getActivity(), firstDateListener, mYear, mMonth, mDayofMonth);
                    DatePicker dp = ((DatePickerDialog) dialog).getDatePicker();

                    Calendar minDate = Calendar.getInstance();
                }
                catch(Exception ex) {

                    // Fallback opens on the last date picked in either dialog.
                    dialog = new DatePickerDialog(getActivity(), firstDateListener, selectedYear, selectedMonth, selectedDay);
                }
                break;
            case 2:

                // Same format as the start listener but writes the end field; it also overwrites
                // the shared selected fields.
                DatePickerDialog.OnDateSetListener lastDateListener = new DatePickerDialog.OnDateSetListener() {

                    // the callback received when the user "sets" the date in the dialog
                    public void onDateSet(DatePicker view, int year, int month, int day) {

                        selectedYear = year;
                        selectedMonth = month;
                        selectedDay = day;
                        selectedMonthText = CommonString.getMonthName(selectedMonth + 1);
                        lastDateEdit.setText(new StringBuilder().append(padTwoDigits(selectedDay))
                                .append(" ").append(selectedMonthText).append(" ")
                                .append(padTwoDigits(selectedYear)).append(" "));
                    }
                };

                // create the date picker dialog
                try {

                    // The end picker opens on the last date chosen in either dialog and uses it as
                    // its minimum. set replaces year, month and day with those values, so the
                    // minimum is that date at the current time of day. Before any pick, all three
                    // selected fields are 0.
                    Calendar newCalendar = Calendar.getInstance();
                    newCalendar.add(Calendar.YEAR, selectedYear);
                    newCalendar.add(Calendar.MONTH, selectedMonth);
                    newCalendar.add(Calendar.DAY_OF_MONTH, selectedDay);
                    newCalendar.set(selectedYear, selectedMonth, selectedDay);
                    dialog = new DatePickerDialog(getActivity(), lastDateListener, selectedYear, selectedMonth, selectedDay);
                    DatePicker dp = ((DatePickerDialog) dialog).getDatePicker();
                    dp.setMinDate(newCalendar.getTimeInMillis());
                }
                catch(Exception ex) {

                    dialog = new DatePickerDialog(getActivity(), lastDateListener, selectedYear, selectedMonth, selectedDay);
                }
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    //Custom Adapter Class
    public class CustomEmergencyHistoryAdapter extends SimpleAdapter implements
            Filterable {

        //Array lists
        private ArrayList<HashMap<String, Object>> items  = new ArrayList<HashMap<String, Object>>();
        /**
         * Renders historyItems rows from maps with the keys panicStart, location and eventType
         * filled by the task; SimpleAdapter gets empty from and to arrays, so all binding happens
         * in getView.
         */
        public LayoutInflater inflater = null;
        private ImageLoader dataHelper = ImageLoader.getInstance();
        private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>();
        private Context context;

        public CustomEmergencyHistoryAdapter(Context context, List<? extends Map<String, ?>> data,
                                             int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

            this.context = context;
            // Keeps the list object passed in, which is historyItems, so appending to it and
            // calling notifyDataSetChanged shows new pages without a new adapter; the cast
            // requires an ArrayList of HashMap.
            items = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        /**
         * Reuses rows through a ViewHolder stored as the view tag, so findViewById runs only when
         * a row is first inflated. Any exception while binding is logged and the row is returned
         * as it is.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            try {
                ViewHolder holder = null;
                if(convertView == null) {

                    convertView = inflater.inflate(R.layout.list_personal_emergency_history, null);
                    holder = new ViewHolder();

                    holder.timeDateText = (TextView) convertView.findViewById(R.id.tv_time_date);
                    holder.addressText = (TextView) convertView.findViewById(R.id.tv_address);
                    holder.eventTypeText = (TextView) convertView.findViewById(R.id.tv_event_type);

                    convertView.setTag(holder);
                }
                else {
                    holder = (ViewHolder) convertView.getTag();
                }

                HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
                String panicId = (String) item.get("panicId");
                String eventType = (String) item.get("eventType");
                String location = (String) item.get("location");
                String panicStart = (String) item.get("panicStart");
                String capEventType = CommonUtilities.capitalize(eventType);

                holder.timeDateText.setText(panicStart);
                holder.addressText.setText(location);
                holder.eventTypeText.setText(capEventType);
            }
            catch(Exception ex) {
                Log.e("EmergencyHistoryResidentFragment", "Error :" + ex.getMessage());
            }

            return convertView;
        }

        /**
         * Caches the three text views of one row.
         */
        private class ViewHolder {
            TextView timeDateText, addressText, eventTypeText;
        }
    }
    //Request Task
    public class ReqHistoryTask2 extends AsyncTask<Void, Void, Void> {

        //Params
        private final String action, token, type, eventType, keyword, fromDate, toDate, loadMode;
        /**
         * Constructor arguments go into final fields, so each task sends the values current when
         * it was created even if the fragment's criteria change meanwhile.
         */
        private final int lastId, limit;

        WebService webService = new WebService();
        /**
         * Per-task buffer filled off the UI thread and merged into historyItems only in
         * onPostExecute, so the adapter's list is not changed while the background thread runs.
         */
        private final ArrayList<HashMap<String, Object>> newItems = new ArrayList<HashMap<String, Object>>();

        ReqHistoryTask2(String action, String token, int lastId, int limit, String type, String eventType, String keyword, String fromDate, String toDate, String mode) {

            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
            this.type = type;
            this.eventType = eventType;
            this.keyword = keyword;
            this.fromDate = fromDate;
            this.toDate = toDate;
            this.loadMode = mode;
        }

        /**
         * Runs off the UI thread: fills the shared requestParams, sends it through WebService and
         * parses the reply. It writes the fragment fields response, success, dataArray, panicJson
         * and loadedCount, which onPostExecute and the scroll listener later read.
         */
        @Override
        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);
            requestParams.put("sType", type);

            requestParams.put("sEventType", eventType);
            requestParams.put("sKeyword", keyword);
            requestParams.put("sSearchFrom", fromDate);
            requestParams.put("sSearchTo", toDate);

            response = webService.sendRequest(requestParams);
            // success comes from the "success" entry as text; any text other than "true", ignoring
            // case, counts as false.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if(success) {

                try {

                    String action = this.action;
                    //Get My Emergency History
                    if (action == actionName) {
                        // Each element of "data" carries a "panic" field holding a JSON object as
                        // a string, which is parsed a second time below.
                        dataArray = new JSONArray(response.get("data").toString());

                        // Counts every returned element, including those skipped below for an
                        // empty panic; a page of 20 elements with 2 empty adds 20 here but only 18
                        // rows.
                        loadedCount = loadedCount + dataArray.length();
                        for(int i = 0; i < dataArray.length(); i++) {
                            JSONObject jsonData = dataArray.getJSONObject(i);
                            String panic = jsonData.getString("panic");

                            if(!panic.equalsIgnoreCase("")) {

                                panicJson = jsonData.getString("panic");
                                JSONObject obj = new JSONObject(panicJson);
                                String panicId = obj.getString("panicId");
                                String eventType = obj.getString("eventType");
                                String location = obj.getString("location");
                                String panicStart = obj.getString("panicStart");

                                HashMap<String, Object> items = new HashMap<String, Object>();
                                items.put("panicId", panicId);
                                items.put("eventType", eventType);
                                items.put("location", location);
                                items.put("panicStart", panicStart);

                                newItems.add(items);
                            }
                        }
                    }
                }
                catch (JSONException e) {
                    // Records parsed before the failing element stay in newItems and are still
                    // shown.
                    e.printStackTrace();
                    String error = "Fail to catch json data. ";
                    Log.d("EmergencyHistoryResidentFragment", error);
                }
            }
            else {

                String errorMsg = "Couldn't get any data from the url";
                Log.e("EmergencyHistoryResidentFragment", errorMsg);
            }

            return null;
        }

        /**
         * Runs on the UI thread: merges the new rows, hides whichever loader onPreExecute showed,
         * then updates the views only while the fragment is attached.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Rows are appended before the isAdded check, so the list keeps them even when the
            // fragment has been detached.
            historyItems.addAll(newItems);

            if(loadMode.equalsIgnoreCase("first")) {

                //Specified loading layout
                CommonUtilities.hideLoader(loadingIndicator);
            }
            else {
                CommonUtilities.dismissProgressDialog();
            }

            if (isAdded()) {
                if(success) {
                    refreshLayout.setVisibility(View.VISIBLE);
                    noHistoryLayout.setVisibility(View.GONE);

                    // A zero offset means the first page after the initial load, a search or a
                    // refresh, so a new adapter and click listener are attached; later pages reuse
                    // the adapter and only notify it.
                    if(lastId == 0) {
                        Log.d("Jack", String.valueOf(dataArray.length()));
                        try {

                            if(getActivity() != null)	 {
                                historyAdapter = new CustomEmergencyHistoryAdapter(getActivity(), historyItems, R.layout.list_personal_emergency_history, new String[] {}, new int[] {});
                                historyList.setAdapter(historyAdapter);
                                historyList.setTextFilterEnabled(true);
                                historyAdapter.notifyDataSetChanged();

                                //Click list item
                                historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                                        //Open the panic event details page
                                        try {

                                            // The clicked position indexes historyItems directly
                                            // because the adapter wraps that list.
                                            HashMap<String, Object> map = (HashMap<String, Object>) historyAdapter.getItem(position);
                                            String panicId = (String) map.get("panicId");

                                            Fragment newFragment = new PanicEventDetailsNewFragment();
                                            Bundle args = new Bundle();
                                            args.putString("FRAGMENT_FROM", "EmergencyHistoryResidentFragment");
                                            args.putString("FRAGMENT_FROM_ROOT", fragmentFrom);
                                            args.putString("PanicId", panicId);
                                            newFragment.setArguments(args);
                                            android.support.v4.app.FragmentTransaction mFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                            // add plus hide keeps this fragment and its list state
                                            // alive beneath the details screen, and the back-stack
                                            // entry lets the back button return here.
                                            mFragmentTransaction.add(R.id.frame_container, newFragment);
                                            mFragmentTransaction.hide(EmergencyHistoryResidentFragment.this);
                                            mFragmentTransaction.addToBackStack("EmergencyHistoryResidentFragment");
                                            mFragmentTransaction.commit();

                                            // Collapses an open search panel so it is closed on
                                            // return.
                                            if(arrowUpLayout.getVisibility() == View.VISIBLE) {

                                                arrowDownLayout.setVisibility(View.VISIBLE);
                                                arrowUpLayout.setVisibility(View.GONE);
                                                searchLayout.setVisibility(View.GONE);
                                            }

                                        } catch (IndexOutOfBoundsException ex) {
                                            Log.e("EmergencyHistoryResidentFragment", "Index out of bound Error :" + ex.getMessage());
                                        }

                                    }

                                });
                            }

                        }
                        catch (Exception e) {
                            Log.e("EmergencyHistoryResidentFragment", "Error :" + e.getMessage());
                        }
                    }
                    else {
                        historyAdapter.notifyDataSetChanged();
                    }

                    isLoading = false;
                }
                else {

                    // On failure the empty state appears only when nothing has been loaded; a
                    // failed later page leaves the existing rows. When searched is true the
                    // layout's own text is kept, otherwise it is replaced with the no-history
                    // message.
                    if(loadedCount == 0) {
                        refreshLayout.setVisibility(View.GONE);

                        if(searched) {
                            noHistoryLayout.setVisibility(View.VISIBLE);
                        }
                        else {
                            noHistoryLayout.setVisibility(View.VISIBLE);
                            noResultText.setText(getResources().getString(R.string.txt_no_search_emergency_history));
                        }
                    }
                }
            }
        }

        /**
         * Shows the inline indicator for the first load and a modal progress dialog otherwise;
         * onPostExecute hides the same one by checking loadMode again.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(loadMode.equalsIgnoreCase("first")) {

                //Specified loading layout
                CommonUtilities.showLoader(loadingIndicator);
            }
            else {
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }

        }
    }
}
