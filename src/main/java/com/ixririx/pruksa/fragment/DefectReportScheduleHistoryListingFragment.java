/*
 * Shows the history of joint inspection schedules for one defect ticket as a swipe-to-refresh
 * list. onCreate reads the session token and the ticket id from the arguments, and onCreateView
 * then binds the views, attaches listeners and starts the first load. Each load checks
 * connectivity, then runs a background task that posts the action, token and ticket id and parses
 * the returned data array into JointInspectionDetails. Back on the UI thread it appends them to
 * the shared inspectionList and swaps in a new adapter. A failed request shows the empty-state
 * layout instead, whose own refresh gesture retries the load.
 */
package com.ixririx.pruksa.fragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.entity.DefectReport.JointInspectionDetails;
import com.ixririx.pruksa.entity.DefectReport.Schedule;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefectReportScheduleHistoryListingFragment extends Fragment {

    private View toolbarLayout;
    private ImageButton toolbarBackButton;
    /**
     * Only one of these two layouts is shown at a time: the list layout after a successful
     * request, the no-data layout after a failed one.
     */
    private LinearLayout rootLayout, hasScheduleHistoryLayout;
    private RelativeLayout noScheduleHistoryLayout;
    private ListView scheduleHistoryListView;
    private TextView toolbarTitle;
    /**
     * Each content layout has its own swipe-refresh container, so a reload can be started from the
     * list or from the empty state.
     */
    private SwipeRefreshLayout refreshLayout, refreshNoDataLayout;

    private SessionManager sessionManager;
    private String companyId;
    private String condoId;
    private String ticketId;
    private String fragmentFrom;
    /**
     * Written by the background task in doInBackground and read in onPostExecute; AsyncTask makes
     * these writes visible to the UI thread.
     */
    private HashMap<String, Object> response;

    private Boolean requestSuccess;
    private JSONArray scheduleData;

    private String token = "";
    private String userId = "";
    private String username = "";
    private String userType = "";
    /**
     * The action string is both the request's sAction value and the reference the task compares
     * against before parsing data; errorMessage is refilled from each response's error field.
     */
    private String action = "getDefectInspectionHistory", errorMessage;
    private RequestParams request = new RequestParams();

    /**
     * Backing list shared with the adapter, which keeps this same reference, so clearing it here
     * empties the visible list once the adapter is notified.
     */
    ArrayList<JointInspectionDetails> inspectionList = new ArrayList<>();

    private ScheduleHistoryAdapter adapter = null;

    /**
     * Must run before setListeners and loadScheduleHistory, which use the views found here; the
     * toolbar controls are looked up inside the included toolbar layout.
     */
    private void initViews(View view) {
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        toolbarBackButton = (ImageButton) toolbarLayout.findViewById(R.id.toolbar_back_btn);
        toolbarTitle = (TextView) toolbarLayout.findViewById(R.id.toolbar_title);
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        hasScheduleHistoryLayout = (LinearLayout) view.findViewById(R.id.ll_has_schedule_history);
        noScheduleHistoryLayout = (RelativeLayout) view.findViewById(R.id.rl_no_schedule_history);
        scheduleHistoryListView = (ListView) view.findViewById(R.id.lv_schedule_historyy);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        refreshNoDataLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh_no_data);
        toolbarTitle.setText(getResources().getString(R.string.txt_schedule_history));
    }

    /**
     * Starts a fetch only when the device has a network and the host answers; otherwise it closes
     * any open progress dialog and shows the matching error message. Results arrive later and are
     * appended to inspectionList, so a caller that wants a fresh list must clear it first.
     */
    private void loadScheduleHistory() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new getScheduleHistoryTask(action, token, ticketId).execute();
                // Reset only on the path that actually launches the task.
                CommonUtilities.connectionLost = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(this.getActivity(), errorMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(this.getActivity(), errorMsg, false);
        }
    }

    private void setListeners() {

        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous screen by popping this fragment's back-stack entry.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Refresh on the list layout clears the current rows and reloads; loadScheduleHistory
        // repeats the same connectivity checks before starting the task.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        refreshLayout.setRefreshing(true);
                        // Cleared before reloading because the task appends to inspectionList;
                        // without this each refresh would repeat every entry. The adapter is still
                        // null if no load has succeeded yet.
                        inspectionList.clear();
                        if (adapter != null) adapter.notifyDataSetChanged();
                        loadScheduleHistory();
                        CommonUtilities.connectionLost = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String errorMsg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
                }

                // The spinner is stopped at once in every branch; progress during the load is
                // shown by the dialog the task opens.
                refreshLayout.setRefreshing(false);
            }
        });

        // Same flow as the list refresh, attached to the empty-state layout so a failed load can
        // be retried by swiping there.
        refreshNoDataLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        refreshNoDataLayout.setRefreshing(true);
                        inspectionList.clear();
                        if (adapter != null) adapter.notifyDataSetChanged();
                        loadScheduleHistory();
                        CommonUtilities.connectionLost = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String errorMsg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
                }

                refreshNoDataLayout.setRefreshing(false);
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views and listeners must exist before loading, because onPostExecute writes to the
        // layouts and list view found in initViews.
        View view = inflater.inflate(R.layout.fragment_defect_report_schedule_history_listing, container, false);
        initViews(view);
        setListeners();
        // Starts a new fetch each time the view is created; token and ticketId were set in
        // onCreate, which runs first.
        loadScheduleHistory();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Session Manager
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Checked before the user details are read, so the token below comes from the current
        // session.
        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        username = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        Bundle bundle = this.getArguments();
        // Without arguments ticketId stays null and is passed to the request as it is.
        if (bundle != null) {
            fragmentFrom = bundle.getString("fragment_from");
            ticketId = bundle.getString("ticket_id");
            Log.d("DRScheduleHistoryListingFragment", "bundle: " + bundle);
        }
    }

    /**
     * Background fetch of the history. Parsed entries go into fetchedList, private to the task,
     * and are merged into inspectionList only in onPostExecute on the UI thread, so the adapter's
     * list is never touched from the worker thread.
     */
    private class getScheduleHistoryTask extends AsyncTask<Void, Void, Void> {

        private final String action, token, ticketId;

        WebService webService = new WebService();
        private final ArrayList<JointInspectionDetails> fetchedList = new ArrayList<>();

        getScheduleHistoryTask(String action, String token, String ticketId) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground; onPostExecute dismisses this dialog
            // whatever the outcome.
            super.onPreExecute();
            //show dialog, execute before task
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // A fresh RequestParams on each run keeps parameters of an earlier request out of this
            // one.
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iTicketId", ticketId);

            response = webService.sendRequest(request);

            // success and error are read as text from the response map; parseBoolean counts only
            // the text true, in any letter case, as success.
            requestSuccess = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            //json process
            if (requestSuccess) {
                try {
                    // A reference comparison: the only construction shown passes the fragment's
                    // own action field, so it matches and the data array is parsed.
                    if (action == DefectReportScheduleHistoryListingFragment.this.action) {
                        scheduleData = new JSONArray(response.get("data").toString());

                        // Each element of the data array becomes one JointInspectionDetails, kept
                        // in server order. If parsing fails partway, the entries parsed before the
                        // failure stay in fetchedList and are still shown, since requestSuccess
                        // remains true.
                        for (int i = 0; i < scheduleData.length(); i++) {
                            JSONObject jsonData = scheduleData.getJSONObject(i);
                            JointInspectionDetails data = new JointInspectionDetails(jsonData);
                            fetchedList.add(data);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    Log.d("DRScheduleHistoryListingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("DRScheduleHistoryListingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // The task can finish after the fragment is detached; isAdded guards getActivity and
            // the view writes below.
            if (isAdded()) {
                if (requestSuccess) {
                    // Appends rather than replaces, which is why both refresh handlers clear
                    // inspectionList first.
                    inspectionList.addAll(fetchedList);
                    hasScheduleHistoryLayout.setVisibility(View.VISIBLE);
                    noScheduleHistoryLayout.setVisibility(View.GONE);
                    try {
                        // A new adapter is built on every successful load, wrapping the same
                        // inspectionList.
                        adapter = new ScheduleHistoryAdapter(getActivity(), inspectionList);
                        scheduleHistoryListView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed request hides the list and shows the empty state, whatever rows
                    // inspectionList still holds.
                    hasScheduleHistoryLayout.setVisibility(View.GONE);
                    noScheduleHistoryLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    //create custom adapter
    private class ScheduleHistoryAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<JointInspectionDetails> items = new ArrayList<>();
        public LayoutInflater inflater = null;

        /**
         * Keeps the given list itself, so later changes to inspectionList appear after
         * notifyDataSetChanged.
         */
        ScheduleHistoryAdapter(Context context, ArrayList<JointInspectionDetails> items) {
            this.context = context;
            this.items = items;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d("DRScheduleHistoryListingFragment", "schedule history list: " + this.items);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public JointInspectionDetails getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; rows have no stable identity across reloads.
            return position;
        }

        /**
         * Binds one history entry to a recycled or newly inflated row. Each field, including
         * visibility and the date title, is set on every call, because a recycled row still shows
         * the values of the entry it held before.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View list = convertView;
            ViewHolder view;

            try {
                if (convertView != null) {

                    // A recycled row carries the ViewHolder stored in its tag when it was first
                    // inflated.
                    view = (ViewHolder) convertView.getTag();

                } else {

                    list = inflater.inflate(R.layout.list_single_schedule_history, null);

                    view = new ViewHolder();
                    view.dateTitleText = (TextView) list.findViewById(R.id.tv_date_time_1_title);
                    view.dateTime1Text = (TextView) list.findViewById(R.id.tv_date_time_1);
                    view.dateTime2Text = (TextView) list.findViewById(R.id.tv_date_time_2);
                    view.statusText = (TextView) list.findViewById(R.id.tv_status);
                    view.remarkText = (TextView) list.findViewById(R.id.tv_remark);
                    view.updatedByText = (TextView) list.findViewById(R.id.tv_updated_by);
                    view.dateTime1Layout = (LinearLayout) list.findViewById(R.id.ll_date_time_1);
                    view.dateTime2Layout = (LinearLayout) list.findViewById(R.id.ll_date_time_2);
                    view.statusLayout = (LinearLayout) list.findViewById(R.id.ll_status);
                    view.remarkLayout = (LinearLayout) list.findViewById(R.id.ll_remark);
                    view.updatedByLayout = (LinearLayout) list.findViewById(R.id.ll_updated_by);
                    // The layout's own title text and status colors are captured once per inflated
                    // row, so later binds can restore them after an approved or known-status entry
                    // changed them.
                    view.defaultDateTitle = view.dateTitleText.getText();
                    view.defaultStatusColors = view.statusText.getTextColors();

                    list.setTag(view);
                }

                final JointInspectionDetails data = getItem(position);

                String status = data.getStatus();
                // A null status becomes empty so the string switch below does not throw.
                if (status == null) {
                    status = "";
                }
                String remark = data.getFormattedRemark();
                String updatedName = data.getFormattedName();
                String updatedTime = data.getCreatedTime();
                ArrayList<Schedule> schedulesData = data.getSchedules();

                String dateTime1 = "";
                String dateTime2 = "";
                int typeIndex = -1;
                // Reset to visible because a recycled row may have had both rows hidden by the
                // null-schedules case.
                view.dateTime1Layout.setVisibility(View.VISIBLE);
                view.dateTime2Layout.setVisibility(View.VISIBLE);

                try {
                    // The first schedule fills dateTime1 and each later one overwrites dateTime2,
                    // so the last wins: schedules dated A, B, C give dateTime1 A and dateTime2 C.
                    // A single schedule leaves dateTime2 empty.
                    for (int i = 0; i < schedulesData.size(); i++) {
                        Schedule scheduleData = schedulesData.get(i);
                        if (i == 0) {
                            dateTime1 = scheduleData.getDate();
                        } else {
                            dateTime2 = scheduleData.getDate();
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    // Reached when getSchedules returns null; both date rows are hidden for this
                    // entry.
                    view.dateTime1Layout.setVisibility(View.GONE);
                    view.dateTime2Layout.setVisibility(View.GONE);
                }

                // A null status has been replaced by an empty one above, so it reaches the default
                // case.
                switch (status) {
                    case "APPROVED":
                        typeIndex = 0;
                        break;
                    case "PROPOSED":
                        typeIndex = 1;
                        break;
                    case "PENDING":
                        typeIndex = 2;
                        break;
                    case "RESCHEDULED":
                        typeIndex = 3;
                        break;
                }

                // typeIndex stays -1 for any status not matched above, which sends it to the
                // default case.
                switch (typeIndex) {
                    case 0:
                        view.statusText.setText(getResources().getString(R.string.txt_status_accept));
                        view.statusText.setTextColor(getResources().getColor(R.color.status_positive));
                        break;
                    case 1:
                        view.statusText.setText(getResources().getString(R.string.txt_proposed_date));
                        view.statusText.setTextColor(getResources().getColor(R.color.common_text_color));
                        break;
                    case 2:
                        // getCount is the size of the whole list, not this row's position: a
                        // PENDING entry reads as rescheduled when the history has two or more
                        // entries, and as a proposed date when it is the only one.
                        if (getCount() > 1) {
                            view.statusText.setText(getResources().getString(R.string.txt_rescheduled));
                            view.statusText.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                        } else {
                            view.statusText.setText(getResources().getString(R.string.txt_proposed_date));
                            view.statusText.setTextColor(getResources().getColor(R.color.common_text_color));
                        }
                        break;
                    case 3:
                        view.statusText.setText(getResources().getString(R.string.txt_rescheduled));
                        view.statusText.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                        break;
                    // Any status outside the four known values is shown as its raw text, in the
                    // text view's original color.
                    default:
                        view.statusText.setText(status);
                        view.statusText.setTextColor(view.defaultStatusColors);
                }

                // An approved entry shows the approved schedule's date in the first slot, a dash
                // in the second and a different title; if getApprovedSchedule returns null, both
                // slots show dashes.
                if (status.equals("APPROVED")) {
                    try {
                        Schedule approvedData = data.getApprovedSchedule();
                        view.dateTitleText.setText(getResources().getString(R.string.txt_date_and_time));
                        view.dateTime1Text.setText(approvedData.getDate());
                        view.dateTime2Text.setText("-");
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        view.dateTime1Text.setText("-");
                        view.dateTime2Text.setText("-");
                    }
                } else {
                    // Restores the title captured at inflation, undoing an approved title a
                    // recycled row may still show.
                    view.dateTitleText.setText(view.defaultDateTitle);
                    if (!TextUtils.isEmpty(dateTime1)) {
                        view.dateTime1Text.setText(dateTime1);
                    } else {
                        view.dateTime1Text.setText("-");
                    }

                    if (!TextUtils.isEmpty(dateTime2)) {
                        view.dateTime2Text.setText(dateTime2);
                    } else {
                        view.dateTime2Text.setText("-");
                    }
                }

                // An empty or null remark shows as a dash.
                if (!TextUtils.isEmpty(remark)) {
                    view.remarkText.setText(remark);
                } else {
                    view.remarkText.setText("-");
                }

                // The text null, in any letter case, counts as missing, as do empty and null
                // values.
                if (TextUtils.isEmpty(updatedName) || updatedName.equalsIgnoreCase("null")) {
                    updatedName = "-";
                }

                if (TextUtils.isEmpty(updatedTime) || updatedTime.equalsIgnoreCase("null")) {
                    updatedTime = "-";
                }

                // Fills the [name] and [date, time] placeholders of the string resource, with a
                // dash for each missing value.
                view.updatedByText.setText(getResources().getString(R.string.txt_name_on_date_time).replace("[name]", updatedName).replace("[date, time]", updatedTime));

            } catch (Exception e) {
                // Any other failure while binding is logged and the row is still returned.
                e.printStackTrace();
            }

            return list;
        }

        /**
         * Caches a row's child views and its original title and status colors so recycled rows
         * skip the findViewById lookups.
         */
        private class ViewHolder {
            TextView dateTitleText, dateTime1Text, dateTime2Text, statusText, remarkText, updatedByText;
            LinearLayout dateTime1Layout, dateTime2Layout, statusLayout, remarkLayout, updatedByLayout;
            CharSequence defaultDateTitle;
            ColorStateList defaultStatusColors;
        }
    }
}
