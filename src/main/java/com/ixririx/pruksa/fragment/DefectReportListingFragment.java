/*
 * Shows the signed-in user's defect reports in one of two modes chosen in onCreate from the
 * session's user type: an admin list filtered by day-taken band, keyword, date range and status,
 * or a resident list fetched in pages of 20. onCreateView binds the views, wires the listeners and
 * calls loadReports, which checks the network and host and then starts getDefectReportTask. The
 * task builds and sends the request off the main thread, parses the JSON data array into
 * DefectReport objects, and in onPostExecute appends them to the shared reports list and refreshes
 * or rebuilds the adapter. Swipe-to-refresh, the resident scroll listener and a broadcast receiver
 * registered in onCreate all reset or advance offset and call loadReports again. The fields
 * reports, offset, loadedCount, isLoadingMore and the filter strings are shared by these callbacks
 * and the task.
 */
package com.ixririx.pruksa.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.entity.DefectReport.DefectBroadcast;
import com.ixririx.pruksa.entity.DefectReport.DefectReport;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Other screens open on top of this one in R.id.frame_container through a hide, add and
 * addToBackStack transaction, so this fragment and its list survive underneath and reappear when
 * the back stack is popped.
 */
public class DefectReportListingFragment extends Fragment {
    private View toolbarLayout;
    private ImageButton backButton, addButton;
    private TextView toolbarTitle, filterStatusText, noReportText;
    private LinearLayout rootLayout, filterLayout, hasReportLayout, filterStatusLayout;
    private RelativeLayout noReportLayout;
    private ListView reportListView;
    private SwipeRefreshLayout refreshLayout, refreshLayoutNoData;

    private BroadcastReceiver refreshReceiver;
    /**
     * Filled from the SessionManager user details in onCreate; token is sent with every request as
     * sToken.
     */
    private String token = "", userId = "", userName = "", userType = "", condoId, companyId;
    /**
     * Set only in onPostExecute, from the finished task's success flag.
     */
    private Boolean requestSuccess;
    /**
     * isAdmin starts false, so an empty user type, or one that matches neither pair checked in
     * onCreate, gets resident mode. showAddButton is decided in onCreate before bindViews reads
     * it.
     */
    private boolean isAdmin = false, showAddButton = true;
    /**
     * Sent as the sAction parameter, allReportsAction for admins and myReportsAction for
     * residents.
     */
    private String myReportsAction = "getMyDefectReports", allReportsAction = "getDefectReports";
    /**
     * Replaced with a fresh RequestParams at the start of each doInBackground, so parameters from
     * an earlier request never carry over.
     */
    private RequestParams webRequest = new RequestParams();
    /**
     * Written on the task's background thread by doInBackground.
     */
    private HashMap<String, Object> responseMap;
    private SessionManager sessionManager;
    private AccountSettingManager accountSettingManager;
    /**
     * Defaults give an unfiltered admin query in the first day-taken band ("1"). The broadcast
     * receiver overwrites each filter only when its extra is present, so the values persist across
     * reloads.
     */
    private String errorMessage, filterDayTaken = "1", filterKeyword = "", filterStartDate = "", filterEndDate = "", filterStatus = "";
    /**
     * Both adapters keep this same list object, so clearing or appending here changes what they
     * show once notifyDataSetChanged is called.
     */
    ArrayList<DefectReport> reports = new ArrayList<>();
    private DefectReportAdminAdapter adminAdapter = null;
    private DefectReportResidentAdapter residentAdapter = null;
    private JSONArray dataArray;
    /**
     * Page size for resident requests (sent as iLimit) and the step by which offset moves per
     * page.
     */
    private final int pageSize = 20;
    /**
     * offset is sent as iLastId and moves in steps of pageSize: 0, 20, 40. loadedCount adds up the
     * element count of every finished response, and onScroll compares it with the list length.
     */
    private int offset = 0, loadedCount = 0;
    /**
     * Stops onScroll from starting a second page while one is in flight. The success branch
     * of onPostExecute clears it; a page that fails or is never sent also steps offset back.
     */
    private Boolean isLoadingMore = false;
    /**
     * Picks the empty-state message after a failed load. It is set from the from_filter broadcast
     * extra and forced to false for residents in updateFilterStatus.
     */
    private boolean hasFilter = false;

    /**
     * Row adapter for residents: ticket number, created time and a status line, plus optional
     * last-updated, reviewed-on and rate rows whose visibility depends on the status code.
     */
    private class DefectReportResidentAdapter extends BaseAdapter {
        private ArrayList<DefectReport> reports = new ArrayList<>();
        public LayoutInflater inflater = null;
        private Context context;

        /**
         * Keeps the caller's list by reference instead of copying it, so the fragment's reports
         * list drives the rows.
         */
        DefectReportResidentAdapter(Context context, ArrayList<DefectReport> reports) {
            this.context = context;
            this.reports = reports;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return reports.size();
        }

        @Override
        public DefectReport getItem(int position) {
            return reports.get(position);
        }

        /**
         * The position doubles as the id, so ids follow list order and are not tied to a report.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            try {
                ViewHolder viewHolder;

                // A null view means no row is being recycled, so the layout is inflated and its
                // child views are looked up once and cached in the tag.
                if (view == null) {
                    view = inflater.inflate(R.layout.list_single_defect_report_resident, null);
                    viewHolder = new ViewHolder();

                    viewHolder.ticketIdText = (TextView) view.findViewById(R.id.tv_ticket_id);
                    viewHolder.dateText = (TextView) view.findViewById(R.id.tv_date);
                    viewHolder.lastUpdatedText = (TextView) view.findViewById(R.id.tv_last_updated);
                    viewHolder.reviewText = (TextView) view.findViewById(R.id.tv_review);
                    viewHolder.statusText = (TextView) view.findViewById(R.id.tv_status);
                    viewHolder.rateButton = (Button) view.findViewById(R.id.btn_rate);

                    viewHolder.lastUpdatedLayout = (LinearLayout) view.findViewById(R.id.ll_last_updated);
                    viewHolder.reviewLayout = (LinearLayout) view.findViewById(R.id.ll_review);
                    viewHolder.rateLayout = (LinearLayout) view.findViewById(R.id.ll_rate);

                    view.setTag(viewHolder);

                } else {
                    viewHolder = (ViewHolder) view.getTag();
                }

                // The report is final because the rate button's click listener below captures it.
                final DefectReport report = getItem(position);
                String ticketId = report.getTicketNo();
                String dateTime = report.getCreatedTime();
                String lastUpdated = report.getModifiedTime();
                String status = report.getStatus();
                // Falls back to "-" when there is no rating. It is only shown in the closed (TC)
                // branch and only when the rating's created time is not empty.
                String reviewedOn = report.getRating() != null ? report.getRating().getCreatedTime() : "-";

                viewHolder.ticketIdText.setText(ticketId);
                viewHolder.dateText.setText(dateTime);

                // Status codes are compared ignoring case: N, IP, PS and TC each get a label and
                // colour, and any other code shows "-". Every branch sets the visibility of all
                // three optional rows, because a recycled view still carries the previous row's
                // settings.
                if (status.equalsIgnoreCase("N")) {
                    viewHolder.statusText.setText(getResources().getString(R.string.txt_new));
                    viewHolder.statusText.setTextColor(getResources().getColor(R.color.txt_error));

                    viewHolder.lastUpdatedLayout.setVisibility(View.GONE);
                    viewHolder.reviewLayout.setVisibility(View.GONE);
                    viewHolder.rateLayout.setVisibility(View.GONE);

                } else if (status.equalsIgnoreCase("IP")) {
                    viewHolder.statusText.setText(getResources().getString(R.string.txt_in_progress_dash));
                    viewHolder.statusText.setTextColor(getResources().getColor(R.color.status_pending_blacklist_text_color));

                    viewHolder.lastUpdatedLayout.setVisibility(View.VISIBLE);
                    // The string resource holds the literal placeholder "[date, time]", which is
                    // replaced with the report's modified time.
                    viewHolder.lastUpdatedText.setText(getResources().getString(R.string.txt_last_update_on).replace("[date, time]", lastUpdated));

                    viewHolder.reviewLayout.setVisibility(View.GONE);
                    viewHolder.rateLayout.setVisibility(View.GONE);

                } else if (status.equalsIgnoreCase("PS")) {
                    viewHolder.statusText.setText(getResources().getString(R.string.txt_pending_signature));
                    viewHolder.statusText.setTextColor(getResources().getColor(R.color.common_text_color));

                    viewHolder.lastUpdatedLayout.setVisibility(View.VISIBLE);
                    viewHolder.lastUpdatedText.setText(getResources().getString(R.string.txt_last_update_on).replace("[date, time]", lastUpdated));

                    viewHolder.reviewLayout.setVisibility(View.GONE);
                    viewHolder.rateLayout.setVisibility(View.GONE);

                } else if (status.equalsIgnoreCase("TC")) {
                    viewHolder.statusText.setText(getResources().getString(R.string.txt_closed));
                    viewHolder.statusText.setTextColor(getResources().getColor(R.color.status_positive));

                    viewHolder.lastUpdatedLayout.setVisibility(View.VISIBLE);
                    viewHolder.lastUpdatedText.setText(getResources().getString(R.string.txt_last_update_on).replace("[date, time]", lastUpdated));

                    // A closed ticket without a review can still be rated
                    if (report.getRating() != null) {
                        // Any rating object hides the rate row, even one whose created time is
                        // empty.
                        viewHolder.rateLayout.setVisibility(View.GONE);

                        // A rating with an empty created time hides the reviewed-on row too, so
                        // that row shows neither review nor rate.
                        if (TextUtils.isEmpty(report.getRating().getCreatedTime())) {
                            viewHolder.reviewLayout.setVisibility(View.GONE);

                        } else {
                            viewHolder.reviewText.setText(getResources().getString(R.string.txt_reviewed_on).replace("[date, time]", reviewedOn));
                            viewHolder.reviewLayout.setVisibility(View.VISIBLE);
                        }

                    } else {
                        // Without a rating, a closed ticket shows only the rate row, which opens
                        // the rate-and-review screen.
                        viewHolder.reviewLayout.setVisibility(View.GONE);
                        viewHolder.rateLayout.setVisibility(View.VISIBLE);
                    }

                } else {
                    // Unknown codes hide all three optional rows and use the subtitle colour.
                    viewHolder.statusText.setText("-");
                    viewHolder.statusText.setTextColor(getResources().getColor(R.color.txt_subtitle_black_color));

                    viewHolder.lastUpdatedLayout.setVisibility(View.GONE);
                    viewHolder.reviewLayout.setVisibility(View.GONE);
                    viewHolder.rateLayout.setVisibility(View.GONE);
                }

                // The listener is replaced on every bind, so a recycled row's button always acts
                // on the report now bound to it. The button can only be reached in the
                // TC-without-rating case, where its row is visible.
                viewHolder.rateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        // The destination gets the internal ticket id from getTicketId, not the
                        // ticket number shown in the row.
                        bundle.putString("fragment_from", "DRListingFragment");
                        bundle.putString("ticket_id", report.getTicketId());

                        Fragment fragment = new DefectReportRateReviewFragment();
                        FragmentManager fragManager = getActivity().getSupportFragmentManager();
                        fragment.setArguments(bundle);
                        FragmentTransaction ft = fragManager.beginTransaction();
                        // This fragment is hidden rather than replaced, so popping the
                        // "DRListingFragment" back-stack entry brings back the same list and
                        // scroll position without a reload.
                        ft.hide(DefectReportListingFragment.this);
                        ft.add(R.id.frame_container, fragment);
                        ft.addToBackStack("DRListingFragment");
                        ft.commit();
                    }
                });

            } catch (Exception ex) {
                // A failed bind only prints the stack trace, and the row keeps any values already
                // set on it.
                ex.printStackTrace();
            }

            return view;
        }

        private class ViewHolder {
            TextView ticketIdText, dateText, lastUpdatedText, reviewText, statusText;
            Button rateButton;
            LinearLayout lastUpdatedLayout, reviewLayout, rateLayout;
        }
    }

    /**
     * Row adapter for admins: ticket number, created time, unit, reporter name, days taken and a
     * status line. It has no optional rows and no per-row buttons.
     */
    private class DefectReportAdminAdapter extends BaseAdapter {
        private ArrayList<DefectReport> reports = new ArrayList<>();
        public LayoutInflater inflater = null;
        private Context context;

        /**
         * Like the resident adapter, it holds the fragment's reports list by reference.
         */
        DefectReportAdminAdapter(Context context, ArrayList<DefectReport> reports) {
            this.context = context;
            this.reports = reports;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return reports.size();
        }

        @Override
        public DefectReport getItem(int position) {
            return reports.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the same ViewHolder recycling and catch-all error handling as the resident adapter.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            try {
                ViewHolder viewHolder;

                if (view == null) {
                    view = inflater.inflate(R.layout.list_single_defect_report_admin, null);
                    viewHolder = new ViewHolder();

                    viewHolder.ticketIdText = (TextView) view.findViewById(R.id.tv_ticket_id);
                    viewHolder.dateText = (TextView) view.findViewById(R.id.tv_date);
                    viewHolder.unitText = (TextView) view.findViewById(R.id.tv_unit);
                    viewHolder.reporterText = (TextView) view.findViewById(R.id.tv_reporter);
                    viewHolder.statusText = (TextView) view.findViewById(R.id.tv_status);

                    viewHolder.dayText = (TextView) view.findViewById(R.id.tv_day);
                    viewHolder.dayLabelText = (TextView) view.findViewById(R.id.tv_day_text);

                    view.setTag(viewHolder);

                } else {
                    viewHolder = (ViewHolder) view.getTag();
                }

                // Every text field is written on each bind, so no visibility needs resetting for
                // recycled rows.
                DefectReport report = getItem(position);

                String ticketId = report.getTicketNo();
                String dateTime = report.getCreatedTime();
                String unit = report.getFormattedUnit();
                String reporter = report.getFormattedName();
                String status = report.getStatus();
                String dayTaken = report.getDayTaken();

                viewHolder.ticketIdText.setText(ticketId);
                viewHolder.dateText.setText(dateTime);

                // Values that are empty or the literal text "null" are shown as "-"; the same rule
                // applies to the reporter.
                if (!TextUtils.isEmpty(unit) && !unit.equalsIgnoreCase("null")) {
                    viewHolder.unitText.setText(unit);

                } else {
                    viewHolder.unitText.setText("-");
                }

                if (!TextUtils.isEmpty(reporter) && !reporter.equalsIgnoreCase("null")) {
                    viewHolder.reporterText.setText(reporter);

                } else {
                    viewHolder.reporterText.setText("-");
                }

                // A missing day count, or the literal "null", shows "0" with the singular label.
                if (!TextUtils.isEmpty(dayTaken) && !dayTaken.equalsIgnoreCase("null")) {
                    // Only "0" and "1" take the singular label; for example "12" shows as "12"
                    // with txt_days.
                    if (dayTaken.equals("0") || dayTaken.equals("1")) {
                        viewHolder.dayLabelText.setText(getResources().getString(R.string.txt_day));

                    } else {
                        viewHolder.dayLabelText.setText(getResources().getString(R.string.txt_days));
                    }

                    viewHolder.dayText.setText(dayTaken);

                } else {
                    viewHolder.dayLabelText.setText(getResources().getString(R.string.txt_day));
                    viewHolder.dayText.setText("0");
                }

                // The status code sets the colour of the day count as well as the status text;
                // closed, pending-signature and unknown codes share the same day colour.
                if (status.equalsIgnoreCase("N")) {
                    viewHolder.statusText.setText(getResources().getString(R.string.txt_new));
                    viewHolder.statusText.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                    viewHolder.dayText.setTextColor(getResources().getColor(R.color.status_positive));

                } else if (status.equalsIgnoreCase("IP")) {
                    viewHolder.statusText.setText(getResources().getString(R.string.txt_in_progress_dash));
                    viewHolder.statusText.setTextColor(getResources().getColor(R.color.status_pending_text_color));
                    viewHolder.dayText.setTextColor(getResources().getColor(R.color.status_pending_text_color));

                } else if (status.equalsIgnoreCase("PS")) {
                    viewHolder.statusText.setText(getResources().getString(R.string.txt_pending_signature));
                    viewHolder.statusText.setTextColor(getResources().getColor(R.color.common_text_color));
                    viewHolder.dayText.setTextColor(getResources().getColor(R.color.common_text_color_new));

                } else if (status.equalsIgnoreCase("TC")) {
                    // For closed tickets the "[date, time]" placeholder in the label is replaced
                    // with the report's close time.
                    viewHolder.statusText.setText(getResources().getString(R.string.txt_closed_on_date_time).replace("[date, time]", report.getCloseTime()));
                    viewHolder.statusText.setTextColor(getResources().getColor(R.color.status_positive));
                    viewHolder.dayText.setTextColor(getResources().getColor(R.color.common_text_color_new));

                } else {
                    // Unknown status codes fall back to "-" in the subtitle colour.
                    viewHolder.statusText.setText("-");
                    viewHolder.statusText.setTextColor(getResources().getColor(R.color.txt_subtitle_black_color));
                    viewHolder.dayText.setTextColor(getResources().getColor(R.color.common_text_color_new));
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return view;
        }

        private class ViewHolder {
            TextView ticketIdText, dateText, unitText, reporterText, statusText, dayText, dayLabelText;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // redirectToLogin runs before the user details are read, and the rest of onCreate still
        // runs after it.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        // All session values are read once here, so the fragment does not see a session change
        // until it is recreated.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        Log.d("DRListingFragment", "usertype: " + userType);

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());

        // RESIDENT and RESIDENTOWNER mean resident mode, STAFF and OWNER mean admin mode, all
        // compared ignoring case.
        if (!TextUtils.isEmpty(userType)) {
            if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                isAdmin = false;

            } else if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                isAdmin = true;
            }
        }

        // Admins always get the add button; residents get it only when the account setting allows
        // owners to report.
        if (isAdmin) {
            showAddButton = true;

        } else {
            if (accountSettingManager.isAllowOwnerToReport()) {
                showAddButton = true;

            } else {
                showAddButton = false;
            }
        }

        // Reloads the list when another screen broadcasts the refresh action. It starts over from
        // offset 0 with an emptied list and applies any filter values carried in the intent.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("DRListingFragment", "received: " + intent.getAction());

                // The action is compared exactly, because the filter from DefectBroadcast may let
                // through other actions as well.
                if (intent.getAction().equals("com.ixririx.pruksa.defect_report.refresh_report_listing")) {
                    offset = 0;
                    reports.clear();

                    // Missing extras default to no progress dialog and not-from-filter. Missing
                    // filter strings leave the current filter as it is.
                    boolean showProgress = intent.getBooleanExtra("show_progress", false);
                    boolean fromFilter = intent.getBooleanExtra("from_filter", false);
                    String dayTaken = intent.getStringExtra("day_taken");
                    String keyword = intent.getStringExtra("keyword");
                    String startDate = intent.getStringExtra("start_date");
                    String endDate = intent.getStringExtra("end_date");
                    String filterStatus = intent.getStringExtra("filter_status");

                    // A null extra keeps the previous value, so a sender clears a filter by
                    // passing an empty string, not by leaving the extra out.
                    if (dayTaken != null) {
                        filterDayTaken = dayTaken;
                    }

                    if (keyword != null) {
                        filterKeyword = keyword;
                    }

                    if (startDate != null) {
                        filterStartDate = startDate;
                    }

                    if (endDate != null) {
                        filterEndDate = endDate;
                    }

                    if (filterStatus != null) {
                        // The local filterStatus shadows the field, which is why the field is
                        // reached through the outer-class reference.
                        DefectReportListingFragment.this.filterStatus = filterStatus;
                    }

                    // Any broadcast without from_filter set to true turns hasFilter off, even if
                    // earlier filter values are still in force.
                    hasFilter = fromFilter ? true : false;

                    // The banner is updated before the request, so it shows the new day band while
                    // the load is running.
                    updateFilterStatus();
                    loadReports(showProgress);
                }
            }
        };

        // Paired with the unregisterReceiver call in onDestroy().
        getActivity().registerReceiver(refreshReceiver, DefectBroadcast.createIntentFilter());
    }

    /**
     * bindViews runs first because setListeners and loadReports use the view fields it sets. Each
     * time the view is created, a load starts with a progress dialog.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_defect_report_listing, container, false);

        bindViews(view);
        setListeners();
        loadReports(true);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("DRListingFragment", "DESTROY");
        // Undoes the registration made in onCreate, so the receiver stops receiving refresh
        // broadcasts once the fragment is destroyed.
        getActivity().unregisterReceiver(refreshReceiver);
    }

    /**
     * Looks up the toolbar's child views inside the included toolbar layout and the rest in the
     * root view, then applies the add-button and admin-only filter visibility chosen in onCreate.
     */
    private void bindViews(View view) {
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        backButton = (ImageButton) toolbarLayout.findViewById(R.id.toolbar_back_btn);
        addButton = (ImageButton) toolbarLayout.findViewById(R.id.toolbar_icon);
        toolbarTitle = (TextView) toolbarLayout.findViewById(R.id.toolbar_title);
        filterStatusText = (TextView) view.findViewById(R.id.tv_filter_status);
        noReportText = (TextView) view.findViewById(R.id.tv_no_defect_report);
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        filterLayout = (LinearLayout) view.findViewById(R.id.ll_filter);
        hasReportLayout = (LinearLayout) view.findViewById(R.id.ll_has_defect_report);
        filterStatusLayout = (LinearLayout) view.findViewById(R.id.ll_filter_status);
        noReportLayout = (RelativeLayout) view.findViewById(R.id.rl_no_defect_report);
        reportListView = (ListView) view.findViewById(R.id.lv_defect_report);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        refreshLayoutNoData = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh_no_data);

        toolbarTitle.setText(getResources().getString(R.string.txt_defect_report));
        // The add icon is set as the button's background, not as its image.
        addButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_content_add));

        if (showAddButton) {
            addButton.setVisibility(View.VISIBLE);

        } else {
            addButton.setVisibility(View.GONE);
        }

        // The filter entry and the filter banner exist only for admins. Residents never reach the
        // filter screen, so residents' filter fields keep their defaults.
        if (isAdmin) {
            filterLayout.setVisibility(View.VISIBLE);
            filterStatusLayout.setVisibility(View.VISIBLE);

        } else {
            filterLayout.setVisibility(View.GONE);
            filterStatusLayout.setVisibility(View.GONE);
        }

        // Shows the banner for the current day band, which is "1" on first creation.
        updateFilterStatus();
    }

    /**
     * For admins, shows the banner for the current day-taken band or hides it. For residents it
     * only resets hasFilter, so residents always get the "no report submitted" message on failure.
     */
    private void updateFilterStatus() {
        if (isAdmin) {
            // Bands "1" to "4" map to 1–10, 11–20, 21–30 and more than 30 days.
            switch (filterDayTaken) {
                case "1":
                    filterStatusText.setText(getResources().getString(R.string.txt_ticket_1_10_days));
                    filterStatusLayout.setVisibility(View.VISIBLE);
                    break;

                case "2":
                    filterStatusText.setText(getResources().getString(R.string.txt_ticket_11_20_days));
                    filterStatusLayout.setVisibility(View.VISIBLE);
                    break;

                case "3":
                    filterStatusText.setText(getResources().getString(R.string.txt_ticket_21_30_days));
                    filterStatusLayout.setVisibility(View.VISIBLE);
                    break;

                case "4":
                    filterStatusText.setText(getResources().getString(R.string.txt_ticket_more_than_30_days));
                    filterStatusLayout.setVisibility(View.VISIBLE);
                    break;

                // Any other value, including an empty string, hides the banner; loadReports still
                // sends "1" for an empty band.
                default:
                    filterStatusLayout.setVisibility(View.GONE);
                    break;
            }

        } else {
            // Residents never use filters, so the filter-based empty message is disabled for them.
            hasFilter = false;
        }
    }

    /**
     * Wires the toolbar, the filter entry, both swipe-refresh layouts and the resident paging
     * scroll listener. It expects bindViews to have run first.
     */
    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leaves this screen by popping the activity's fragment back stack, not by
                // finishing the activity.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Opens the add-report screen on top of this one in the same hide-and-add way as the rows
        // do.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new DefectReportAddFragment();
                FragmentManager fragManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", "DRListingFragment");
                fragment.setArguments(bundle);
                FragmentTransaction ft = fragManager.beginTransaction();
                ft.hide(DefectReportListingFragment.this);
                ft.add(R.id.frame_container, fragment);
                ft.addToBackStack("DRListingFragment");
                ft.commit();
            }
        });

        // Opens the filter screen; this layout is only visible to admins.
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new DefectReportFilterFragment();
                FragmentManager fragManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", "DRListingFragment");
                fragment.setArguments(bundle);
                FragmentTransaction ft = fragManager.beginTransaction();
                ft.hide(DefectReportListingFragment.this);
                ft.add(R.id.frame_container, fragment);
                ft.addToBackStack("DRListingFragment");
                ft.commit();
            }
        });

        // Pull-to-refresh on the list: it checks the network and then the host before touching any
        // data, so a failed check leaves the current rows in place and only shows a message.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        // The spinner is switched off again at the end of this method, and
                        // loadReports(true) shows the progress dialog while the request runs.
                        refreshLayout.setRefreshing(true);
                        reports.clear();
                        // The adapter is notified right after clearing, because the ListView must
                        // not see its adapter's count change without a notification.
                        BaseAdapter current = isAdmin ? adminAdapter : residentAdapter;
                        if (current != null) {
                            current.notifyDataSetChanged();
                        }
                        // Starting again from offset 0 makes the next response rebuild the adapter
                        // as a first page.
                        offset = 0;
                        loadReports(true);
                        CommonUtilities.connectionLost = false;

                    } else {
                        // Dismisses any progress dialog still open before the error dialog is
                        // shown.
                        CommonUtilities.dismissProgressDialog();
                        String noInternet = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), noInternet, false);
                    }

                } else {
                    CommonUtilities.dismissProgressDialog();
                    String noInternet = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), noInternet, false);
                }

                refreshLayout.setRefreshing(false);
            }
        });

        // The same refresh for the empty-state layout, which is shown when the list is hidden, so
        // no adapter is notified here.
        refreshLayoutNoData.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        refreshLayoutNoData.setRefreshing(true);
                        reports.clear();
                        // Resets offset before loading, so the response is treated as a first
                        // page.
                        offset = 0;
                        loadReports(true);
                        CommonUtilities.connectionLost = false;

                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String noInternet = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), noInternet, false);
                    }

                } else {
                    CommonUtilities.dismissProgressDialog();
                    String noInternet = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), noInternet, false);
                }

                // Runs on every path, so the spinner never stays on after this method returns.
                refreshLayoutNoData.setRefreshing(false);
            }
        });

        reportListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Residents page through their reports; load the next page once the last full page is visible
                if (!isAdmin) {
                    // Requires that every row the responses delivered is in the list and that the
                    // list is longer than the screen.
                    if (loadedCount >= totalItemCount && totalItemCount > visibleItemCount) {
                        // Needs the last row on screen and a list length that is a whole number of
                        // pages. For example 20 rows, 8 visible and first visible 12 gives 12 + 8
                        // = 20 and 20 % 20 = 0, so the next page loads; after a page of 7 the
                        // length is 27 and paging stops.
                        boolean loadMore = (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && totalItemCount % pageSize == 0);

                        if (loadMore) {
                            if (!isLoadingMore) {
                                isLoadingMore = true;
                                // offset moves forward before the request is sent; undoLoadMore
                                // moves it back if the page cannot be sent or fails.
                                offset = offset + pageSize;

                                loadReports(true);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Checks connectivity and then starts one task: a filtered admin request that ignores offset,
     * or a resident page at the current offset.
     */
    private void loadReports(boolean showProgress) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                if (isAdmin) {
                    // An empty band is sent as "1", the first band, though the banner was hidden
                    // for the empty value.
                    if (TextUtils.isEmpty(filterDayTaken)) {
                        filterDayTaken = "1";
                    }

                    // Every admin request sends the full filter set, and this constructor leaves
                    // the task's lastId at 0.
                    new getDefectReportTask(allReportsAction, token, filterDayTaken, filterKeyword, filterStartDate, filterEndDate, filterStatus, showProgress).execute();

                } else {
                    // offset goes in as the task's lastId, which onPostExecute uses to tell a
                    // first page from a later one.
                    new getDefectReportTask(myReportsAction, token, offset, pageSize, showProgress).execute();
                }

                // Clears the shared flag in CommonUtilities once the host was reachable.
                CommonUtilities.connectionLost = false;

            } else {
                // A request that is never sent must not leave a scroll-started page marked as
                // loading, so the offset advance is undone here as well as on the network branch
                // below.
                CommonUtilities.dismissProgressDialog();
                undoLoadMore();
                String noInternet = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), noInternet, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            undoLoadMore();
            String noInternet = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternet, false);
        }
    }

    /**
     * Rolls back a page advance started by onScroll, for example offset 40 back to 20, and clears
     * the flag so the next scroll can try again.
     */
    private void undoLoadMore() {
        // Acts only while a page load is pending, so calls from refreshes or initial loads, where
        // the flag is false, leave offset as it is.
        if (isLoadingMore) {
            isLoadingMore = false;
            offset = offset - pageSize;
        }
    }

    /**
     * Sends one list request and parses its reply on a background thread. The parsed reports are
     * handed back to the fragment's list and views only in onPostExecute, on the main thread.
     */
    private class getDefectReportTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task makes its own WebService, and each task instance runs once.
         */
        WebService webService = new WebService();
        private String action, token, dayTaken, keyword, startDate, endDate, status;
        /**
         * lastId is the page offset for residents and stays 0 for admin tasks, so every admin
         * result is treated as a first page.
         */
        private int lastId, limit;
        private boolean showProgress;
        /**
         * Written in doInBackground and read in onPostExecute; it stays false when the request
         * fails.
         */
        private boolean success;
        /**
         * Holds the number of elements in the data array, and stays 0 when the request fails.
         */
        private int count;
        /**
         * Parsed reports are collected here instead of in the shared list, so that list is only
         * changed on the main thread.
         */
        private ArrayList<DefectReport> received = new ArrayList<>();

        /**
         * Resident constructor: page offset and page size.
         */
        getDefectReportTask(String action, String token, int lastId, int limit, boolean showProgress) {
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
            this.showProgress = showProgress;
        }

        /**
         * Admin constructor: the five filter strings, sent exactly as given.
         */
        getDefectReportTask(String action, String token, String dayTaken, String keyword, String startDate, String endDate, String status, boolean showProgress) {
            this.action = action;
            this.token = token;
            this.dayTaken = dayTaken;
            this.keyword = keyword;
            this.startDate = startDate;
            this.endDate = endDate;
            this.status = status;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Only tasks created with showProgress show the dialog, and onPostExecute dismisses it
            // under the same flag.
            if (showProgress) {
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            webRequest = new RequestParams();
            webRequest.put("sAction", action);
            webRequest.put("sToken", token);

            // Which parameters are sent depends on the fragment's isAdmin at run time, which
            // matches the constructor loadReports used.
            if (isAdmin) {
                webRequest.put("sDayTaken", dayTaken);
                webRequest.put("sKeyword", keyword);
                webRequest.put("sStartDate", startDate);
                webRequest.put("sEndDate", endDate);
                webRequest.put("sStatus", status);

            } else {
                // Residents send paging values only; the filter fields stay null in this mode.
                webRequest.put("iLastId", lastId);
                webRequest.put("iLimit", limit);
            }

            // The request is sent and waited for on this background thread.
            responseMap = webService.sendRequest(webRequest);
            // Boolean.parseBoolean gives true only for the text "true" in any case; any other
            // value counts as failure.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            // The error text is stored in the errorMessage field.
            errorMessage = responseMap.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseMap));

            // On failure, received stays empty and count stays 0, so onPostExecute adds nothing to
            // the list.
            if (success) {
                try {
                    // The data value is turned to a string and parsed again as a JSON array.
                    dataArray = new JSONArray(responseMap.get("data").toString());

                    // Counted before parsing. If one element fails with a JSONException, the count
                    // includes it, the reports parsed before it are still added to the list, and
                    // requestSuccess stays true.
                    count = dataArray.length();

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject jsonObject = dataArray.getJSONObject(i);
                        // The isAdmin flag is passed to DefectReport along with the JSON object.
                        DefectReport report = new DefectReport(jsonObject, isAdmin);

                        received.add(report);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    Log.d("DRListingFragment", "Fail to catch json data. ");
                }

            } else {
                // Failures are only logged here; onPostExecute chooses what the screen shows.
                Log.e("DRListingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // requestSuccess reflects only whether the request succeeded, so a successful reply
            // with an empty data array still takes the list branch and shows the list layout with
            // no new rows.
            requestSuccess = success;
            // The count is added even on a partial parse, so loadedCount can exceed the number of
            // rows in the list.
            loadedCount += count;
            // Appends to whatever the list already holds; callers that start over clear it first.
            reports.addAll(received);

            // Dismissed before the isAdded check, so the dialog closes even if the fragment has
            // been detached.
            if (showProgress) {
                CommonUtilities.dismissProgressDialog();
            }

            // View and resource access is skipped once the fragment is no longer attached.
            if (isAdded()) {
                // On success the list layout is shown and the empty state hidden, even when the
                // list has no rows.
                if (requestSuccess) {
                    hasReportLayout.setVisibility(View.VISIBLE);
                    noReportLayout.setVisibility(View.GONE);

                    try {
                        BaseAdapter adapter;

                        // The first page creates a new adapter; later pages reuse the existing one
                        if (lastId == 0) {
                            // The new adapter wraps the shared reports list, so rows kept from
                            // before the load still show.
                            if (isAdmin) {
                                adminAdapter = new DefectReportAdminAdapter(getActivity(), reports);
                                reportListView.setAdapter(adminAdapter);
                                adapter = adminAdapter;

                            } else {
                                residentAdapter = new DefectReportResidentAdapter(getActivity(), reports);
                                reportListView.setAdapter(residentAdapter);
                                adapter = residentAdapter;
                            }

                        } else {
                            // Later resident pages reuse the adapter already bound to the list.
                            adapter = isAdmin ? adminAdapter : residentAdapter;
                        }

                        // The adapter is notified after the rows were added above.
                        adapter.notifyDataSetChanged();
                        // Clearing the flag here lets onScroll request the next page.
                        isLoadingMore = false;

                        // The listener is reset on every successful load. It reads the clicked
                        // report from the adapter that matches the current mode and opens the
                        // details screen with its ticket id.
                        reportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The position maps straight into the shared reports list.
                                DefectReport report = isAdmin ? adminAdapter.getItem(position) : residentAdapter.getItem(position);

                                Bundle bundle = new Bundle();
                                bundle.putString("fragment_from", "DRListingFragment");
                                // The details screen, like the rate screen, gets the internal
                                // ticket id rather than the displayed ticket number.
                                bundle.putString("ticket_id", report.getTicketId());

                                Fragment fragment = new DefectReportDetailsFragment();
                                FragmentManager fragManager = getActivity().getSupportFragmentManager();
                                fragment.setArguments(bundle);
                                FragmentTransaction ft = fragManager.beginTransaction();
                                ft.hide(DefectReportListingFragment.this);
                                ft.add(R.id.frame_container, fragment);
                                ft.addToBackStack("DRListingFragment");
                                ft.commit();
                            }
                        });

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else {
                    // Admins coming from the filter screen see "no report found"; everyone else
                    // sees "no report submitted".
                    if (hasFilter) {
                        noReportText.setText(getResources().getString(R.string.txt_no_defect_report_found_msg));

                    } else {
                        noReportText.setText(getResources().getString(R.string.txt_no_defect_report_submitted));
                    }

                    // A failed admin request always hides the list, whatever rows it held.
                    if (isAdmin) {
                        hasReportLayout.setVisibility(View.GONE);
                        noReportLayout.setVisibility(View.VISIBLE);

                    } else {
                        // A failed resident page keeps the rows already shown. The empty state
                        // appears only if the list holds no report.
                        if (lastId != 0) {
                            // Puts offset back to the page before the failed one, so the same page
                            // is requested again on the next qualifying scroll.
                            undoLoadMore();
                        }
                        // An empty list after a failed first page shows the empty state, and a
                        // pull on the empty-state layout can reload it.
                        if (reports.isEmpty()) {
                            hasReportLayout.setVisibility(View.GONE);
                            noReportLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }
}
