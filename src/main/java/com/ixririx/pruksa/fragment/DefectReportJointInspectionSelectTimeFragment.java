/*
 * Shows one or two proposed joint-inspection times, taken from the schedule list in the fragment
 * arguments, and lets the user pick one through two checkboxes that uncheck each other. onCreate
 * reads the session values and arguments, and onCreateView binds the views, wires the listeners
 * and fills in the dates, in that order. Confirm checks that a time is picked, then
 * submitInspectionDate checks connectivity and runs an AsyncTask that posts the chosen schedule
 * id. On success the task sends a broadcast and pops this fragment. Reschedule instead opens the
 * schedule fragment on top of this one.
 */
package com.ixririx.pruksa.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.entity.DefectReport.Schedule;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

public class DefectReportJointInspectionSelectTimeFragment extends Fragment{
    /**
     * Replaced by the "schedule_list" argument; populateScheduleTimes reads index 0, so an empty
     * list makes get(0) throw an IndexOutOfBoundsException.
     */
    private ArrayList<Schedule> scheduleList = new ArrayList<>();
    private View toolbarLayout;
    private ImageButton toolbarBackButton;
    private TextView toolbarTitle, dateTime1TextView, dateTime2TextView;
    private CheckBox dateTime1CheckBox, dateTime2CheckBox;
    private Button confirmButton, rescheduleButton;
    private LinearLayout rootLayout, dateTime2Layout;
    /**
     * Set by populateScheduleTimes; the checkbox listeners read their ids, so the listeners rely
     * on these being filled before a box is ticked.
     */
    private Schedule firstSchedule, secondSchedule;

    /* get api request param data */
    private String actionName = "approveDefectInspectionSchedule";
    private String token = "";
    private String ticketId, inspectionId, remark;
    /**
     * Holds a schedule id, not date text; stays empty until a checkbox is first checked.
     */
    private String selectedDateTime = "";
    private String companyId;
    private String condoId;

    /**
     * These four fields are written by the task's doInBackground and read afterwards in
     * onPostExecute.
     */
    private RequestParams requestParams = new RequestParams();
    private HashMap<String, Object> response;
    private String error;
    private Boolean success;

    private SessionManager sessionManager;
    private String userId = "";
    private String userName = "";
    private String userType = "";
    private String fragmentFrom;

    @SuppressLint("LongLogTag")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        // The token, condo and company values come from the stored session map; a missing key
        // gives null here.
        HashMap<String, String> data = sessionManager.getUserDetails();
        token = data.get("token");
        userType = data.get("usertype");
        userId = data.get("userid");
        userName = data.get("username");
        condoId = data.get("condoid");
        companyId = data.get("companyid");

        Bundle bundle = getArguments();
        if(bundle != null){
            fragmentFrom = bundle.getString("fragment_from");
            ticketId = bundle.getString("ticket_id");
            inspectionId = bundle.getString("inspection_id");
            remark = bundle.getString("remark");
            // The unchecked cast trusts that the caller put an ArrayList of Schedule under this
            // key; if the bundle is null, the empty default list stays.
            scheduleList = (ArrayList<Schedule>) bundle.getSerializable("schedule_list");

            Log.d("DRJointInspectionSelectTimeFragment", "bundle: "+bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_defect_report_joint_inspection_select_time, container, false);
        // Views must be bound first, because setupListeners and populateScheduleTimes both use the
        // fields set here.
        bindViews(view);
        setupListeners();
        populateScheduleTimes();

        return view;
    }

    private void bindViews(View view) {
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        toolbarBackButton = toolbarLayout.findViewById(R.id.toolbar_back_btn);
        toolbarTitle = toolbarLayout.findViewById(R.id.toolbar_title);

        dateTime1TextView = view.findViewById(R.id.tv_date_time_1);
        dateTime2TextView = view.findViewById(R.id.tv_date_time_2);

        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);

        dateTime2Layout = (LinearLayout) view.findViewById(R.id.ll_date_time_2);

        dateTime1CheckBox = (CheckBox) view.findViewById(R.id.cb_date_time_1);
        dateTime2CheckBox = (CheckBox) view.findViewById(R.id.cb_date_time_2);

        confirmButton = view.findViewById(R.id.btn_confirm);
        rescheduleButton = view.findViewById(R.id.btn_reschedule);

        toolbarTitle.setText(getResources().getString(R.string.txt_joint_inspection));
    }

    private void setupListeners() {
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the top back stack entry, returning to whatever fragment was shown before.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        dateTime1CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only a check acts, so unchecking a box keeps the last id in selectedDateTime;
                // the setChecked(false) on the other box fires its listener with false, which does
                // nothing, so the two listeners never loop.
                if(b){
                    dateTime2CheckBox.setChecked(false);
                    selectedDateTime = firstSchedule.getId();
                }
            }
        });
        dateTime2CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    dateTime1CheckBox.setChecked(false);
                    selectedDateTime = secondSchedule.getId();
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: two schedules, box 2 checked so selectedDateTime holds the second id,
                // then box 2 unchecked; the id is still set but neither box is checked, so the
                // toast shows. With one schedule only box 1 counts.
                boolean selectFirstSchedule = dateTime1CheckBox.isChecked() && !TextUtils.isEmpty(selectedDateTime);
                boolean selectAnySchedule = (dateTime1CheckBox.isChecked() || dateTime2CheckBox.isChecked()) && !TextUtils.isEmpty(selectedDateTime);
                // Picks the rule by list size: more than one entry allows either box, otherwise
                // only the first box counts.
                if(!(scheduleList.size() > 1 ? selectAnySchedule : selectFirstSchedule)){
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_the_date), Toast.LENGTH_SHORT).show();
                }else{
                    submitInspectionDate();
                }
            }
        });
        rescheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reschedule screen gets only the ticket id plus markers telling it the
                // request type and where it came from.
                Fragment scheduleFragment = new DefectReportJointInspectionScheduleFragment();
                final FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft;

                Bundle data = new Bundle();
                data.putString("schedule_type", "RESCHEDULE");
                data.putString("fragment_from", "DRJointInspectionSelectTimeFragment");
                data.putString("ticket_id", ticketId);
                scheduleFragment.setArguments(data);

                ft = fm.beginTransaction();
                // Hiding instead of replacing keeps this fragment and its views alive, so popping
                // the back stack entry shows it again unchanged.
                ft.hide(DefectReportJointInspectionSelectTimeFragment.this);
                ft.add(R.id.frame_container, scheduleFragment);
                ft.addToBackStack("DRJointInspectionSelectTimeFragment");
                ft.commit();
            }
        });
    }

    private void populateScheduleTimes() {
        if(scheduleList.size() > 1) {
            // Index 0 goes to the first row and every later index overwrites the second row, so
            // with three entries the third one is what row two shows and sends.
            for(int x=0; x<scheduleList.size(); x++){
                if(x == 0){
                    firstSchedule = scheduleList.get(x);
                    dateTime1TextView.setText(scheduleList.get(x).getDate());
                }else{
                    secondSchedule = scheduleList.get(x);
                    dateTime2TextView.setText(scheduleList.get(x).getDate());
                }
            }
        }else{
            // With exactly one entry the second row is hidden, so only the first checkbox can be
            // used.
            firstSchedule = scheduleList.get(0);
            dateTime1TextView.setText(scheduleList.get(0).getDate());
            dateTime2Layout.setVisibility(View.GONE);
        }
    }

    /* call approve joint inspection schedule time api */
    private void submitInspectionDate(){
        String errorMsg;
        // Network availability is checked before host reachability; either failure dismisses any
        // open progress dialog and shows a message dialog instead of starting the task.
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isHostReachable()) {
                // The task gets the current field values as arguments, so it posts the id selected
                // at the moment confirm was pressed.
                DefectReportJointInspectionSelectTimeFragment.approveInspectionDateTask task = new approveInspectionDateTask(actionName, token, ticketId, inspectionId, selectedDateTime, remark);
                task.execute();
                CommonUtilities.connectionFlag = false;
            }else {
                CommonUtilities.dismissProgressDialog();
                errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }
        }else {
            CommonUtilities.dismissProgressDialog();
            errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }
    }

    /**
     * The task keeps its own final copies of the request values, so later changes to the fragment
     * fields do not change the request.
     */
    private class approveInspectionDateTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String ticketId;
        private final String inspectionId;
        private final String scheduleId;
        private final String remark;

        approveInspectionDateTask(String action, String token, String ticketId, String inspectionId, String scheduleId, String remark){
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.inspectionId = inspectionId;
            this.scheduleId = scheduleId;
            // Only the remark is encoded, once, here in the constructor; the other values are sent
            // as given.
            this.remark = CommonUtilities.encodeText(remark);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground; the matching dismiss is in
            // onPostExecute.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A fresh RequestParams for each run, so no keys from an earlier request carry over.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iTicketId", ticketId);
            requestParams.put("iInspectionId", inspectionId);
            requestParams.put("iScheduleId", scheduleId);
            requestParams.put("sRemark", remark);

            response = webService.sendRequest(requestParams);
            // Both "success" and "error" must be present in the response map, since toString on a
            // missing entry throws; parseBoolean yields true only for the text "true" in any
            // letter case.
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                Log.e("DRJointInspectionSelectTimeFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            CommonUtilities.dismissProgressDialog();
            // The dialog is dismissed before this check so it closes even if the fragment has been
            // detached; getActivity and getResources are only used once the fragment is known to
            // be added.
            if(isAdded()) {
                if (success) {
                    // The broadcast carries show_progress set to false, presumably so the receiver
                    // reloads the defect details without its own progress dialog, and is sent
                    // before the pop that leaves this screen.
                    Intent intent = new Intent("com.ixririx.pruksa.defect_report.get_defect_details");
                    intent.putExtra("show_progress", false);

                    getActivity().sendBroadcast(intent);

                    getActivity().getSupportFragmentManager().popBackStack();
                }else{
                    // error show msg
                    Toast.makeText(getActivity(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
