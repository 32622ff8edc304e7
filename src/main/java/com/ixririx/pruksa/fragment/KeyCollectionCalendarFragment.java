/*
 * Shows a month grid of key-collection bookings and lets the user open pending, approved or
 * walk-in booking screens for a chosen day. On first display, on each month change and on each
 * refresh broadcast, fetchCalendar starts a chain of three background requests on the main
 * thread's AsyncTask executor: approved appointments and the pending count for the month, then the
 * month's public holidays, then the year's closed weekdays. Each step starts the next only from
 * its onPostExecute, and the last step binds the adapter and rebuilds the grid. The background
 * steps fill static lists that the nested KcCalendarAdapter reads when it styles each cell, and
 * both share the one Calendar object that decides which month is shown.
 */
package com.ixririx.pruksa.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyCollectionCalendarFragment extends Fragment {

    /**
     * Hidden when the "enableBooking" argument is "N" and disabled when the user's system role
     * lacks permission; a tap opens KeyCollectionBookFragment with the last date passed to
     * selectDate.
     */
    private Button walkInBookButton;

    private ImageButton backButton, listIconButton;
    private RelativeLayout previousMonthLayout, nextMonthLayout;
    private LinearLayout approveView, pendingView;
    private TextView monthTitleView, approveStatusText, pendingStatusText, approveFullText;
    /**
     * The grid gets its adapter only after the closed-weekday request finishes. Cells that fall
     * outside the shown month are still in the adapter but are drawn transparent.
     */
    GridView calendarGrid;
    private View rootView;
    private SessionManager sessionManager;

    /**
     * These three action names are sent as "sAction". Each task parses "data" only when its own
     * action equals the matching name here.
     */
    private String actionCalendar = "getKeyCollectionCalendar";
    private String actionHoliday = "getCompanyPublicHoliday";
    private String actionWorkingDay = "getCompanyWorkingDay";
    /**
     * currentCalendar is the month on screen and is the same object the adapter keeps, so
     * nextMonth and previousMonth change the adapter's month as well. todayCalendar is cloned
     * before the adapter constructor moves currentCalendar to day 1.
     */
    public Calendar currentCalendar, todayCalendar;

    public KcCalendarAdapter calendarAdapter;

    public Handler handler;

    /**
     * One params object is shared by all three tasks. Each task puts its keys before sending, and
     * put replaces an earlier value for the same key, so fields from an earlier request stay
     * unless they are overwritten.
     */
    RequestParams requestParams = new RequestParams();
    public ArrayList<String> bookedDates;

    /**
     * Filled from the session in onCreate. The token goes with every request, and userType is
     * passed to CommonUtilities.prepareNavigation on each cell tap.
     */
    private String token = "", userId = "", companyId = "", userType = "";
    private String enableBooking = "";
    private String advanceBookingDay = "";

    HashMap<String, Object> responseMap;

    Boolean requestSucceeded;
    /**
     * Written on a task's background thread. dataArray is reused by the holiday task and the
     * closed-weekday task, which run one after the other in the chain.
     */
    JSONObject calendarJson;
    JSONArray dataArray;

    Fragment currentFragment = null;

    /**
     * The first four are overwritten for each approved entry while parsing. pendingCount is set by
     * the calendar task and read when the chain ends to show or hide the pending banner.
     */
    private String approvedDate, maximumSlot, bookingCount, isFull, pendingCount;

    /**
     * When this is 1, applyDayStyle selects today's cell as it is drawn, which fills the approved
     * banner for today. A tap sets it to 0 so a redraw keeps the tapped date. A month change sets
     * it back to 1.
     */
    private int pendingSelection = 1;
    /**
     * Set to false in onCreate only when a system role is present, the role map is not empty, and
     * the NEIGHBOUR_KEY_COLLECTION entry denies permission.
     */
    private boolean bookingEnabled = true;
    /**
     * Parallel lists: index i in each comes from the same APPROVED entry, and selectDate relies on
     * that to pair a date with its count and slot limit. They are static so the static adapter can
     * read approvedDates.
     */
    public static ArrayList<String> approvedDates, approvedCounts, maximumSlots;

    public static ArrayList<String> dateList = new ArrayList<>();

    /**
     * nonWorkingDays holds weekday codes such as "MON" whose "open" flag is "N". publicHolidays
     * holds the raw "date" strings. The adapter matches these by equals against its own yyyy-MM-dd
     * cell strings.
     */
    public static ArrayList<String> nonWorkingDays = new ArrayList<>();
    public static ArrayList<String> publicHolidays = new ArrayList<>();

    /**
     * selectedDate is written by selectDate and sent to the booking screen. selectedApproveDate is
     * written by the adapter's selectDay for any tapped date and sent to the approved screen.
     * Being static, they keep their last values across instances of this fragment.
     */
    private static String selectedDate, selectedApproveDate;
    private static boolean approvedDateSelected;
    private static View selectedItemView;

    /**
     * On the refresh action it starts the full fetch chain, with a progress dialog only if the
     * "show_progress" extra is true (default false). It then redraws the grid at once.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("KeyCollectionCalendarFragment", "calendar changes received: " + intent.getAction());

            boolean showProgress = intent.getBooleanExtra("show_progress", false);

            if (intent.getAction().equals("com.ixririx.pruksa.refresh_calendar")) {
                fetchCalendar(showProgress);

                // The fetch is asynchronous, so this first redraw uses the lists from the previous
                // fetch. The end of the chain calls refreshCalendar again with the new data.
                refreshCalendar();
            }
        }
    };

    /**
     * Hides the activity's action bar and sets up the toolbar's back button, list icon and title.
     * Both calendars must exist before initViews because the adapter is built from
     * currentCalendar. setListeners then starts the first fetch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        rootView = inflater.inflate(R.layout.fragment_key_collection_calendar, container, false);

        View toolbarSearch = rootView.findViewById(R.id.common_toolbar);
        backButton = (ImageButton) toolbarSearch.findViewById(R.id.toolbar_back_btn);
        backButton.setBackgroundResource(R.drawable.icon_action_navigation_previous_item);

        listIconButton = (ImageButton) toolbarSearch.findViewById(R.id.toolbar_icon);
        listIconButton.setBackgroundResource(R.drawable.icn_listview);
        listIconButton.setVisibility(View.VISIBLE);

        TextView titleLabel = (TextView) toolbarSearch.findViewById(R.id.toolbar_title);
        titleLabel.setText(getActivity().getString(R.string.txt_key_collection));

        currentCalendar = Calendar.getInstance();

        // This clone keeps the real day of month, because the adapter constructor will set
        // currentCalendar to the 1st.
        todayCalendar = (Calendar) currentCalendar.clone();

        initViews(rootView);
        setListeners();

        return rootView;
    }

    /**
     * Runs before onCreateView, so the token, the booking arguments and bookingEnabled are ready
     * when initViews and setListeners use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());

        // This call is made before any user details are read from the session.
        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // The matching unregisterReceiver is in onDestroy(). Registering here without that removal, or
        // removing twice, would break that pairing.
        getActivity().registerReceiver(this.refreshReceiver, createRefreshFilter());

        Bundle bundle = getArguments();

        // Without arguments, enableBooking and advanceBookingDay keep their initial values and the
        // walk-in button stays visible.
        if (bundle != null) {

            enableBooking = bundle.getString("enableBooking");
            advanceBookingDay = bundle.getString("advanceBookingDay");
        }

        if (CommonUtilities.hasSystemRole) {

            if (!CommonUtilities.systemRoleManagers.isEmpty()) {

                if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_KEY_COLLECTION").hasPermission()) {

                    bookingEnabled = false;
                }
            }
        }
    }

    /**
     * The adapter is created first; its constructor moves currentCalendar to the 1st of the month
     * and builds the cell dates straight away. The static lists are created last but before
     * setListeners starts the fetch, whose background thread clears and refills them.
     */
    private void initViews(View view) {

        calendarAdapter = new KcCalendarAdapter(getActivity(), currentCalendar, this);

        previousMonthLayout = (RelativeLayout) view.findViewById(R.id.previousMonth);
        nextMonthLayout = (RelativeLayout) view.findViewById(R.id.nextMonth);

        monthTitleView = (TextView) view.findViewById(R.id.monthTitle);

        approveStatusText = (TextView) view.findViewById(R.id.tv_status_approve);
        approveFullText = (TextView) view.findViewById(R.id.tv_approve_full);
        pendingStatusText = (TextView) view.findViewById(R.id.tv_status_pending);

        approveView = (LinearLayout) view.findViewById(R.id.approve_view);
        pendingView = (LinearLayout) view.findViewById(R.id.pending_view);
        calendarGrid = (GridView) view.findViewById(R.id.gridview_calendar);

        walkInBookButton = (Button) view.findViewById(R.id.walkInBookBtn);

        // Formats the shown month as the full month name followed by a four-digit year.
        // refreshCalendar repeats this after every month change.
        monthTitleView.setText(android.text.format.DateFormat.format("MMMM yyyy", currentCalendar));

        if (enableBooking.equals("N")) {

            walkInBookButton.setVisibility(View.GONE);
        }

        if (!bookingEnabled) {

            walkInBookButton.setEnabled(false);
            walkInBookButton.setAlpha(0.8f);
        }

        approvedCounts = new ArrayList<>();
        maximumSlots = new ArrayList<>();
        approvedDates = new ArrayList<>();
        bookedDates = new ArrayList<>();
    }

    private static IntentFilter createRefreshFilter() {

        final IntentFilter refreshFilter = new IntentFilter();
        refreshFilter.addAction("com.ixririx.pruksa.refresh_calendar");

        return refreshFilter;
    }

    private void setListeners() {

        fetchCalendar(true);

        // Screens whose densityDpi is at most 265 get 85 px of vertical spacing between rows;
        // other screens keep the spacing from the layout.
        if (getResources().getDisplayMetrics().densityDpi <= 265) {

            calendarGrid.setVerticalSpacing(85);
        }

        // The list icon leaves this calendar by popping one back-stack entry and clears the
        // approved-date flag.
        listIconButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                approvedDateSelected = false;

                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                approvedDateSelected = false;

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                // With more than two entries, popping to the entry at index 1 with flag 0 removes
                // everything above it but keeps that entry. The next pop then removes that entry
                // too. For example, four entries [0,1,2,3] become [0,1] and then [0]; with two or
                // fewer, only one entry is popped.
                if (fragmentManager.getBackStackEntryCount() > 2) {

                    fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(1).getId(), 0);
                }

                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        calendarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Cells of adjacent months report isEnabled false, so the grid does not deliver
                // clicks for them. The date here is therefore a day of the month on screen in
                // yyyy-MM-dd form.
                CommonUtilities.prepareNavigation(getActivity(), userType);

                String selectedDate = KcCalendarAdapter.approvedDateList.get(position);
                selectedItemView = v;

                // selectDate fills the approved banner first. Setting pendingSelection to 0 before
                // selectDay means that restoring today's cell in applyDayStyle does not call
                // selectDate again and replace the banner for the tapped date.
                selectDate(selectedDate);
                pendingSelection = 0;

                KcCalendarAdapter calendarAdapter = (KcCalendarAdapter) parent.getAdapter();
                calendarAdapter.selectDay(v, selectedDate);
            }
        });

        previousMonthLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                approvedDateSelected = false;

                // Moves the shared calendar one month back, re-arms the auto-selection of today,
                // and starts the fetch chain for the new month. refreshCalendar redraws the new
                // month right away with the old lists until the chain finishes.
                previousMonth();
                pendingSelection = 1;
                fetchCalendar(true);
                refreshCalendar();
            }
        });

        nextMonthLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                approvedDateSelected = false;

                // Same sequence as the previous-month handler, one month forward.
                nextMonth();
                pendingSelection = 1;
                fetchCalendar(true);
                refreshCalendar();
            }

        });

        pendingView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The new screen is added over this one, which is hidden rather than removed, so
                // its view and broadcast receiver stay alive. Pressing back returns to it through
                // the "KeyCollectionCalendarFragment" back-stack entry.
                currentFragment = new KeyCollectionPendingFragment();

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.frame_container, currentFragment);
                fragmentTransaction.hide(KeyCollectionCalendarFragment.this);
                fragmentTransaction.addToBackStack("KeyCollectionCalendarFragment");
                fragmentTransaction.commit();
            }
        });

        approveView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                currentFragment = new KeyCollectionApproveFragment();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                // This is the date last stored by selectDay. In a fresh process it is null until a
                // cell is tapped.
                bundle.putString("bundle_date", selectedApproveDate);

                currentFragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.frame_container, currentFragment);
                fragmentTransaction.hide(KeyCollectionCalendarFragment.this);
                fragmentTransaction.addToBackStack("KeyCollectionCalendarFragment");
                fragmentTransaction.commit();
            }
        });

        walkInBookButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                currentFragment = new KeyCollectionBookFragment();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                // This is the date last passed to selectDate; it may be today's date picked by the
                // auto-selection in applyDayStyle.
                bundle.putString("bundle_date", selectedDate);
                bundle.putString("advanceBookingDay", advanceBookingDay);

                currentFragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.frame_container, currentFragment);
                fragmentTransaction.hide(KeyCollectionCalendarFragment.this);
                fragmentTransaction.addToBackStack("KeyCollectionCalendarFragment");
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * First step of the fetch chain. It reads approved dates with their counts and slot limits,
     * plus the pending count, for one month, and on success starts the holiday step.
     */
    private class GetKcCalendarTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String year;
        private final String month;
        private final boolean showProgress;

        HashMap<String, Object> responseMap;
        Boolean requestSucceeded;

        GetKcCalendarTask(String action, String token, String year, String month, Boolean showProgress) {

            this.action = action;
            this.token = token;
            this.year = year;
            this.month = month;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog opened here is dismissed later: by this task's failure branch, by the
            // holiday task's failure branch, or at the end of the closed-weekday task.
            if (showProgress) {

                Log.d("KeyCollectionCalendarFragment", "show progress true");
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sYear", year);
            requestParams.put("sMonth", month);

            responseMap = webService.sendRequest(requestParams);

            // The "success" value is turned into text and parsed; only "true", in any letter case,
            // counts as success.
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());

            if (requestSucceeded) {

                if (action.equals(actionCalendar)) {

                    try {

                        // "data" is expected to be an object whose "APPROVED" value is an array,
                        // read here as text and parsed again below, and whose "PENDING" value is
                        // the pending count.
                        calendarJson = new JSONObject(responseMap.get("data").toString());

                        String approvedArray = calendarJson.getString("APPROVED");

                        pendingCount = calendarJson.getString("PENDING");

                        JSONArray jsonArray = new JSONArray(approvedArray);

                        // The lists are cleared and refilled on the background thread. A
                        // JSONException part way through leaves the entries parsed so far in the
                        // lists.
                        approvedDates.clear();
                        approvedCounts.clear();
                        maximumSlots.clear();

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            approvedDate = jsonObject.getString("date");
                            maximumSlot = jsonObject.getString("maximumSlot");
                            bookingCount = jsonObject.getString("count");
                            isFull = jsonObject.getString("isFull");

                            approvedDates.add(approvedDate);
                            approvedCounts.add(bookingCount);
                            maximumSlots.add(maximumSlot);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else {

                Log.e("KeyCollectionCalendarFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void dummy) {

            super.onPostExecute(dummy);

            // If the fragment is no longer attached, the chain stops here and nothing touches the
            // views.
            if (!isAdded()) {
                return;
            }

            // On success the holiday step starts. On failure the dialog is dismissed and the chain
            // ends without rebinding the grid.
            if (requestSucceeded) {

                try {

                    if (getActivity() != null) {

                        fetchPublicHolidays();
                    }

                } catch (Exception err) {

                    Log.e("KeyCollectionCalendarFragment", "onPostExecute Error:" + err.getMessage());
                }

            } else {

                CommonUtilities.dismissProgressDialog();
            }
        }
    }

    /**
     * Second step of the chain. It collects the month's public holiday dates into publicHolidays
     * and then starts the closed-weekday step.
     */
    private class GetPublicHolidayTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String year;
        private final String month;

        HashMap<String, Object> responseMap;
        Boolean requestSucceeded;

        GetPublicHolidayTask(String action, String token, String year, String month) {

            this.action = action;
            this.token = token;
            this.year = year;
            this.month = month;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sYear", year);
            requestParams.put("sMonth", month);

            responseMap = webService.sendRequest(requestParams);

            Log.d("KeyCollectionCalendarFragment", "getHolidayError: " + responseMap.get("error"));
            // The list is cleared after every response, so a failed request leaves no holidays to
            // mark.
            publicHolidays.clear();

            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());

            if (requestSucceeded) {

                if (action.equals(actionHoliday)) {

                    try {

                        dataArray = new JSONArray(responseMap.get("data").toString());

                        for (int i = 0; i < dataArray.length(); i++) {

                            JSONObject jsonObject = dataArray.getJSONObject(i);
                            // The value is discarded, but getString throws when "name" is absent,
                            // which ends parsing at that entry.
                            jsonObject.getString("name");
                            String holidayDate = jsonObject.getString("date");

                            publicHolidays.add(holidayDate);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else {

                Log.e("KeyCollectionCalendarFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void dummy) {

            super.onPostExecute(dummy);

            if (!isAdded()) {
                return;
            }

            // An error of "NO_PUBLIC_HOLIDAY" also lets the chain go on, with an empty holiday
            // list, so months without holidays still finish loading.
            if (requestSucceeded || responseMap.get("error").equals("NO_PUBLIC_HOLIDAY")) {

                try {

                    if (getActivity() != null) {

                        fetchNonWorkingDays();
                    }

                } catch (Exception err) {

                    Log.e("KeyCollectionCalendarFragment", "onPostExecute Error:" + err.getMessage());
                }

            } else {

                CommonUtilities.dismissProgressDialog();
            }
        }
    }

    /**
     * Last step of the chain. It sends only the year, collects the weekdays marked closed, then
     * dismisses the dialog and refreshes the grid and the pending banner.
     */
    private class GetNonWorkingTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String year;

        HashMap<String, Object> responseMap;
        Boolean requestSucceeded;

        GetNonWorkingTask(String action, String token, String year) {

            this.action = action;
            this.token = token;
            this.year = year;
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sYear", year);

            responseMap = webService.sendRequest(requestParams);
            nonWorkingDays.clear();

            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());

            if (requestSucceeded) {

                if (action.equals(actionWorkingDay)) {

                    try {

                        dataArray = new JSONArray(responseMap.get("data").toString());

                        for (int i = 0; i < dataArray.length(); i++) {

                            JSONObject jsonObject = dataArray.getJSONObject(i);

                            String day = jsonObject.getString("day");
                            String open = jsonObject.getString("open");

                            // Only weekdays whose "open" flag is "N" are kept. buildDates
                            // recognises the codes "MON" to "SUN"; any other code never marks a
                            // cell.
                            if (open.equals("N")) {

                                nonWorkingDays.add(day);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else {

                Log.e("KeyCollectionCalendarFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void dummy) {

            super.onPostExecute(dummy);

            if (!isAdded()) {
                return;
            }

            // The dialog is dismissed whether or not this request succeeded.
            CommonUtilities.dismissProgressDialog();

            // An error of "NO_WORKING_DAY" is treated like success, so the grid is still shown,
            // with no closed weekdays.
            if (requestSucceeded || responseMap.get("error").equals("NO_WORKING_DAY")) {

                try {

                    if (getActivity() != null) {

                        calendarGrid.setAdapter(calendarAdapter);

                        handler = new Handler();
                        handler.post(emptyRunnable);

                        // A null pendingCount leaves the banner as it was. An empty value, the
                        // text "null" or "0" hides it. Any other value, for example "3", replaces
                        // "[count]" in the template with "3".
                        if (pendingCount != null) {

                            if (TextUtils.isEmpty(pendingCount) || pendingCount.equals("null") || pendingCount.equals("0")) {

                                pendingView.setVisibility(View.GONE);

                            } else {

                                pendingView.setVisibility(View.VISIBLE);
                                pendingStatusText.setText(getActivity().getResources().getString(R.string.txt_pending_approved_count).replace("[count]", pendingCount));
                            }
                        }

                        // Rebuilding here recomputes nonWorkingDates from the fresh nonWorkingDays
                        // and restyles every cell with the new approved and holiday lists.
                        refreshCalendar();
                    }

                } catch (Exception err) {

                    Log.e("KeyCollectionCalendarFragment", "onPostExecute Error:" + err.getMessage());
                }
            }
        }
    }

    /**
     * Checks the network and then the host before starting the chain, and shows a message dialog
     * instead if either check fails. Calendar.MONTH counts from 0, so January is sent as "1". A
     * NullPointerException raised here is only printed, and no request starts.
     */
    private void fetchCalendar(Boolean showProgress) {

        try {

            if (CommonUtilities.isNetworkAvailable(getActivity())) {

                if (CommonUtilities.isHostReachable()) {

                    int year = currentCalendar.get(Calendar.YEAR);
                    int month = currentCalendar.get(Calendar.MONTH);

                    String currentYear = String.valueOf(year);
                    String currentMonth = String.valueOf(month + 1);

                    new GetKcCalendarTask(actionCalendar, token, currentYear, currentMonth, showProgress).execute();

                    CommonUtilities.pendingRetry = false;

                } else {

                    CommonUtilities.dismissProgressDialog();

                    String paymentHostString = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showMessageDialog(getActivity(), paymentHostString, false);
                }

            } else {

                CommonUtilities.dismissProgressDialog();

                String noInternetMsg = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showMessageDialog(getActivity(), noInternetMsg, false);
            }

        } catch (NullPointerException e) {

            e.printStackTrace();
        }
    }

    /**
     * Called from the calendar task's onPostExecute and reads currentCalendar as it is at that
     * moment. It makes the same two checks as fetchCalendar.
     */
    private void fetchPublicHolidays() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {

                int year = currentCalendar.get(Calendar.YEAR);
                int month = currentCalendar.get(Calendar.MONTH);

                String currentYear = String.valueOf(year);
                String currentMonth = String.valueOf(month + 1);

                new GetPublicHolidayTask(actionHoliday, token, currentYear, currentMonth).execute();

                CommonUtilities.pendingRetry = false;

            } else {

                CommonUtilities.dismissProgressDialog();

                String paymentHostString = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), paymentHostString, false);
            }

        } else {

            CommonUtilities.dismissProgressDialog();

            String noInternetMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternetMsg, false);
        }
    }

    /**
     * Sends only the year because the closed weekdays apply to the whole year.
     */
    private void fetchNonWorkingDays() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {

                int year = currentCalendar.get(Calendar.YEAR);

                String currentYear = String.valueOf(year);

                new GetNonWorkingTask(actionWorkingDay, token, currentYear).execute();

                CommonUtilities.pendingRetry = false;

            } else {

                CommonUtilities.dismissProgressDialog();

                String paymentHostString = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), paymentHostString, false);
            }

        } else {

            CommonUtilities.dismissProgressDialog();

            String noInternetMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternetMsg, false);
        }
    }

    /**
     * Stores the date, then looks it up in approvedDates. On a match it shows the approved banner
     * with the count at the same index, or the uppercased "full" text when the count equals the
     * slot limit. Otherwise it removes the "([count])" placeholder and hides the banner.
     */
    public void selectDate(String dateText) {

        selectedDate = dateText;

        Log.d("KeyCollectionCalendarFragment", "onItemClick: " + selectedDate);

        String approvedText = getActivity().getResources().getString(R.string.txt_approved_appointment);

        if (approvedDates != null) {

            if (approvedDates.contains(selectedDate) && approvedDates != null) {

                for (int i = 0; i < approvedDates.size(); i++) {

                    if (selectedDate.equals(approvedDates.get(i))) {

                        String count = approvedCounts.get(i);

                        // This is a text comparison, ignoring case: "5" against "5" shows the full
                        // text, while "3" against "5" shows "3".
                        if (count.equalsIgnoreCase(maximumSlots.get(i))) {

                            count = getActivity().getResources().getString(R.string.txt_action_full).toUpperCase();
                        }

                        approvedText = approvedText.replace("[count]", count);
                        approveStatusText.setText(approvedText);

                        approveView.setVisibility(View.GONE);
                        approveView.setVisibility(View.VISIBLE);
                    }
                }

            } else {

                approvedText = approvedText.replace("([count])", "");
                approveStatusText.setText(approvedText);

                approveView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the cell dates from the shared calendar and the current closed weekdays, then
     * notifies the grid so that getView restyles every cell. It also updates the month title.
     */
    public void refreshCalendar() {

        calendarAdapter.buildDates();
        calendarAdapter.notifyDataSetChanged();

        handler = new Handler();
        handler.post(emptyRunnable);

        monthTitleView.setText(android.text.format.DateFormat.format("MMMM yyyy", currentCalendar));
    }

    /**
     * In the last month (MONTH 11 in a Gregorian calendar) it jumps to month 0, day 1 of the next
     * year; otherwise it adds one to MONTH. The day stays at 1, set by the adapter constructor, so
     * changing MONTH never rolls into the month after, as a day 31 in a 30-day month would.
     */
    protected void nextMonth() {

        if (currentCalendar.get(Calendar.MONTH) == currentCalendar.getActualMaximum(Calendar.MONTH)) {

            currentCalendar.set(currentCalendar.get(Calendar.YEAR) + 1, currentCalendar.getActualMinimum(Calendar.MONTH), 1);

        } else {

            currentCalendar.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH) + 1);
        }
    }

    /**
     * In month 0 it jumps to the last month, day 1 of the previous year; otherwise it subtracts
     * one from MONTH, keeping day 1.
     */
    protected void previousMonth() {

        if (currentCalendar.get(Calendar.MONTH) == currentCalendar.getActualMinimum(Calendar.MONTH)) {

            currentCalendar.set((currentCalendar.get(Calendar.YEAR) - 1), currentCalendar.getActualMaximum(Calendar.MONTH), 1);

        } else {

            currentCalendar.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH) - 1);
        }
    }

    /**
     * run has no body, so posting it only queues an empty message on the main thread.
     */
    public Runnable emptyRunnable = new Runnable() {

        @Override
        public void run() {

        }
    };

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // must stay paired with the registration in onCreate().
        getActivity().unregisterReceiver(refreshReceiver);
    }

    /**
     * Builds one yyyy-MM-dd string per grid cell for whole weeks covering the shown month,
     * including leading days of the previous month and trailing days of the next. It styles each
     * cell from the fragment's static lists. approvedDateList holds every cell's date, not only
     * approved ones, and the fragment's click listener reads it by position.
     */
    public static class KcCalendarAdapter extends BaseAdapter {

        /**
         * This is the fragment's currentCalendar itself, set to day 1 in the constructor and moved
         * by the fragment's month navigation.
         */
        private Calendar calendar;
        private Context context;

        public static List<String> approvedDateList;
        private ArrayList<String> tempList;

        String dateString, todayString;
        java.text.DateFormat dateFormat;
        public GregorianCalendar gridCalendar, previousCalendar;

        /**
         * weekCount is the most weeks in the shown month and cellCount is that times seven.
         * firstDayOfWeek is the DAY_OF_WEEK of the 1st, with Sunday as 1. gridStartDay is the day
         * of the previous month just before the first cell.
         */
        int weekCount, cellCount, firstDayOfWeek, previousMonthDays, gridStartDay;

        KeyCollectionCalendarFragment parentFragment;
        private GregorianCalendar todayCalendarCopy;
        private String selectedDate;
        private View selectedView;
        /**
         * Concrete dates in the current grid that fall on a closed weekday. Rebuilt by every
         * buildDates call.
         */
        public static List<String> nonWorkingDates;

        public KcCalendarAdapter(Context context, Calendar calendar, KeyCollectionCalendarFragment kcCalendarFragment) {

            approvedDateList = new ArrayList<>();
            nonWorkingDates = new ArrayList<>();

            parentFragment = kcCalendarFragment;

            this.calendar = calendar;
            // Cloned before the day is set to 1, so todayString is the real current date.
            this.todayCalendarCopy = (GregorianCalendar) calendar.clone();
            this.context = context;
            this.calendar.set(Calendar.DAY_OF_MONTH, 1);
            tempList = new ArrayList<>();
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            todayString = dateFormat.format(todayCalendarCopy.getTime());

            // At construction nonWorkingDays is still empty unless an earlier instance filled the
            // static list, so the first grid may mark no closed days.
            buildDates();
        }

        /**
         * Moves previousCalendar, a clone of the shown month at day 1, back by one month and
         * returns that month's length. For example, a shown January gives December of the year
         * before and 31. previousCalendar must already be cloned, which buildDates does first.
         */
        private int getPreviousMonthDays() {

            if (calendar.get(Calendar.MONTH) == calendar.getActualMinimum(Calendar.MONTH)) {

                previousCalendar.set((calendar.get(Calendar.YEAR) - 1), calendar.getActualMaximum(Calendar.MONTH), 1);

            } else {

                previousCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
            }

            return previousCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        /**
         * Today gets white text and the today background, plus a white underline if it is
         * approved. Other approved days get the normal background and an underline. The holiday
         * background is applied last, so it wins over both. A closed weekday turns the text red
         * after all of that, today included.
         */
        private void applyDayStyle(View view, String dateStr) {

            if (dateStr.equals(todayString) || approvedDates.contains(dateStr) || publicHolidays.contains(dateStr)) {

                if (dateStr.equals(todayString)) {

                    if (approvedDates.contains(dateStr)) {

                        ((View) view.findViewById(R.id.tv_underlined)).setBackgroundColor(context.getResources().getColor(R.color.white));
                        view.findViewById(R.id.tv_underlined).setVisibility(View.VISIBLE);
                    }

                    TextView textDate = (TextView) view.findViewById(R.id.date);
                    textDate.setTextColor(Color.WHITE);

                    view.setBackgroundResource(R.drawable.calendar_today_background);

                    // Auto-selects today while pendingSelection is 1, which happens after opening
                    // or changing month, so the approved banner shows today's status without a
                    // tap.
                    if (parentFragment.pendingSelection == 1) {

                        parentFragment.selectDate(dateStr);

                        parentFragment.pendingSelection = 1;
                    }
                }

                if (approvedDates.contains(dateStr) && !dateStr.equals(todayString)) {

                    view.setBackgroundResource(R.drawable.calendar_normal_background);
                    view.findViewById(R.id.tv_underlined).setVisibility(View.VISIBLE);
                }

                if (publicHolidays.contains(dateStr)) {

                    view.setBackgroundResource(R.drawable.calendar_holiday_background);
                }

            } else {

                view.setBackgroundResource(R.drawable.calendar_normal_background);
            }

            if (nonWorkingDates.contains(dateStr)) {

                TextView textDate = (TextView) view.findViewById(R.id.date);
                textDate.setTextColor(Color.RED);
            }
        }

        /**
         * Restores the previously selected cell by restyling it with its own date, then paints the
         * new cell with the selected background. selectedApproveDate is stored for any date.
         * approvedDateSelected is only ever set to true here; the fragment's navigation handlers
         * reset it.
         */
        public View selectDay(View view, String selectedDate) {

            if (approvedDates.contains(selectedDate)) {

                approvedDateSelected = true;
            }

            if (selectedView != null) {

                applyDayStyle(selectedView, this.selectedDate);
            }

            selectedView = view;
            this.selectedDate = selectedDate;
            selectedApproveDate = this.selectedDate;

            view.setBackgroundResource(R.drawable.calendar_selected_background);

            return view;
        }

        /**
         * Worked example: if the 1st is a Wednesday (DAY_OF_WEEK 4) and the previous month has 30
         * days, gridStartDay is 30 - 3 = 27 and the grid starts on day 28 of that month, giving
         * three leading cells. If the 1st is a Sunday, day previousMonthDays + 1 rolls over to the
         * 1st itself and there are no leading cells. With a weekCount of 5 the grid has 35 cells.
         */
        public void buildDates() {

            tempList.clear();
            approvedDateList.clear();
            nonWorkingDates.clear();

            previousCalendar = (GregorianCalendar) calendar.clone();
            firstDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            // WEEK_OF_MONTH uses the calendar's locale settings, so the number of rows follows
            // them.
            weekCount = calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
            cellCount = weekCount * 7;

            previousMonthDays = getPreviousMonthDays();
            gridStartDay = previousMonthDays - (firstDayOfWeek - 1);

            gridCalendar = (GregorianCalendar) previousCalendar.clone();
            gridCalendar.set(Calendar.DAY_OF_MONTH, gridStartDay + 1);

            for (int i = 0; i < cellCount; i++) {

                ArrayList<String> mNonWorkingDays = nonWorkingDays;

                dateString = dateFormat.format(gridCalendar.getTime());

                // Each closed weekday code is checked against the cell's DAY_OF_WEEK, where Sunday
                // is 1 and Saturday is 7. A matching cell's date is added once per matching code.
                for (int j = 0; j < mNonWorkingDays.size(); j++) {

                    boolean valid = false;

                    if (mNonWorkingDays.get(j).equals("MON")) {

                        if (gridCalendar.get(Calendar.DAY_OF_WEEK) == 2) {

                            valid = true;
                        }

                    } else if (mNonWorkingDays.get(j).equals("TUE")) {

                        if (gridCalendar.get(Calendar.DAY_OF_WEEK) == 3) {

                            valid = true;
                        }

                    } else if (mNonWorkingDays.get(j).equals("WED")) {

                        if (gridCalendar.get(Calendar.DAY_OF_WEEK) == 4) {

                            valid = true;
                        }

                    } else if (mNonWorkingDays.get(j).equals("THU")) {

                        if (gridCalendar.get(Calendar.DAY_OF_WEEK) == 5) {

                            valid = true;
                        }

                    } else if (mNonWorkingDays.get(j).equals("FRI")) {

                        if (gridCalendar.get(Calendar.DAY_OF_WEEK) == 6) {

                            valid = true;
                        }

                    } else if (mNonWorkingDays.get(j).equals("SAT")) {

                        if (gridCalendar.get(Calendar.DAY_OF_WEEK) == 7) {

                            valid = true;
                        }

                    } else if (mNonWorkingDays.get(j).equals("SUN")) {

                        if (gridCalendar.get(Calendar.DAY_OF_WEEK) == 1) {

                            valid = true;
                        }
                    }

                    if (valid) {

                        nonWorkingDates.add(dateString);
                    }
                }

                // The date is formatted before this step, so each string is the cell's own date
                // and the next cell gets the following day.
                gridCalendar.add(Calendar.DATE, 1);

                approvedDateList.add(dateString);
            }
        }

        /**
         * Returning false makes the grid ask isEnabled for each position, which keeps out cells of
         * adjacent months.
         */
        @Override
        public boolean areAllItemsEnabled() {

            return false;
        }

        @Override
        public boolean isEnabled(int position) {

            // Takes the middle (month) field of the yyyy-MM-dd string and strips leading zeros, so
            // "03" becomes "3". The cell is enabled only when that number equals the shown MONTH
            // plus one.
            String day = getItem(position).split("-")[1].replaceFirst("^0*", "");

            return (calendar.get(Calendar.MONTH) + 1 == Integer.parseInt(day));
        }

        @Override
        public int getCount() {
            return approvedDateList.size();
        }

        @Override
        public String getItem(int position) {
            return approvedDateList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // Recycles the cell view the grid passes in; otherwise it inflates vp_calendar_item
            // without a parent.
            if (view == null) {
                final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.vp_calendar_item, null);
            }

            String date = getItem(position);
            TextView cellDate = (TextView) view.findViewById(R.id.date);
            // A recycled cell may still show an approved date's underline; applyDayStyle shows it
            // again only for an approved date of the displayed month.
            view.findViewById(R.id.tv_underlined).setVisibility(View.INVISIBLE);
            // mCurrentDay holds the month field and mCurrentRow holds the day-of-month field, both
            // without leading zeros.
            String mCurrentDay = date.split("-")[1].replaceFirst("^0*", "");
            String mCurrentRow = date.split("-")[2].replaceFirst("^0*", "");

            // Cells of another month get transparent text and background and a disabled date
            // label. Cells of the shown month reset to black text before applyDayStyle, which may
            // turn it white or red.
            if ((calendar.get(Calendar.MONTH) + 1) != Integer.parseInt(mCurrentDay)) {

                cellDate.setTextColor(Color.TRANSPARENT);
                view.setBackgroundColor(Color.TRANSPARENT);
                cellDate.setClickable(false);
                cellDate.setFocusable(false);
                cellDate.setEnabled(false);

            } else {

                cellDate.setTextColor(Color.BLACK);
                applyDayStyle(view, date);
            }

            // Shows the day without its leading zero, so "07" is shown as "7".
            cellDate.setText(mCurrentRow);

            if (date.length() == 1) {

                date = "0" + date;
            }

            String monthStr = "" + (calendar.get(Calendar.MONTH) + 1);

            if (monthStr.length() == 1) {

                monthStr = "0" + monthStr;
            }

            return view;
        }
    }
}
