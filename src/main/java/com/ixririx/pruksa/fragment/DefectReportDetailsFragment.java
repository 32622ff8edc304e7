/*
 * Shows one defect-report ticket fetched from a web service by ticket id, and lets the user move
 * to the screens that act on it. onCreate reads the session user, derives the role flags
 * isStaffOrOwner, isAllowed and userRole, reads the ticket id from the arguments and registers a
 * receiver that re-fetches on request. onCreateView binds views, wires clicks and starts
 * getDefectReportDetailsTask. That task fills reportDetails off the main thread, then
 * onPostExecute renders the ticket fields and the joint inspection section by status code N, IP,
 * PS or TC. The toolbar icon opens a settings dialog whose buttons follow the same status and role
 * rules. Marking repairs completed sends status PS through UpdtDefectTicketStatusTask, whose
 * broadcast comes back to this fragment's own receiver and reloads it.
 */
package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.entity.DefectReport.Case;
import com.ixririx.pruksa.entity.DefectReport.DefectBroadcast;
import com.ixririx.pruksa.entity.DefectReport.JointInspectionDetails;
import com.ixririx.pruksa.entity.DefectReport.ReportDetails;
import com.ixririx.pruksa.entity.DefectReport.Schedule;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call order matters here: onCreate must finish before onCreateView, because bindViews and every
 * render path read the role flags and ticketId that onCreate sets. Each child screen is added on
 * top of this fragment, which is hidden and not destroyed, so its fields and its registered
 * receiver stay alive until the back stack pops past it.
 */
public class DefectReportDetailsFragment extends Fragment {

    /**
     * Sent as sAction by getDefectReportDetailsTask to ask the service for one ticket's details.
     */
    private String getDetailAction = "getDefectReportDetail";
    /**
     * Sent as sAction by UpdtDefectTicketStatusTask together with an sStatus value.
     */
    private String updateStatusAction = "updtDefectTicketStatus";
    /**
     * Replaced with a fresh instance at the start of each task's doInBackground, so the initial
     * instance is never sent.
     */
    private RequestParams requestParams = new RequestParams();
    /**
     * Shared by both AsyncTasks: written in doInBackground on a worker thread and read in
     * onPostExecute on the main thread. isSuccess is null until the first task has finished its
     * request.
     */
    private HashMap<String, Object> response;
    private Boolean isSuccess;
    private String errorMessage;

    private SessionManager sessionManager;
    /**
     * Filled from the session map in onCreate. HashMap.get returns null for a missing key, so any
     * of these can be null after onCreate even though token, userId, userName and userType start
     * as empty strings.
     */
    private String token = "", userId = "", userName = "", userType = "", condoId, companyId;
    private AccountSettingManager accountSettingManager;
    /**
     * Holds whichever dialog was shown last, the settings dialog or the repairs-completed dialog;
     * their click handlers dismiss through this field.
     */
    private AlertDialog dialog;

    /**
     * True only when userType is STAFF or OWNER, compared without case. Residents, empty types and
     * any other type leave it false.
     */
    private boolean isStaffOrOwner = false;
    /**
     * Starts true and becomes false only for a staff or owner user whose defect admin role is not
     * CRM, DMT or CONTRACTOR. Residents therefore keep true, which matters wherever isAllowed is
     * tested without isStaffOrOwner.
     */
    private boolean isAllowed = true;
    /**
     * Holds the staff role CRM, DMT or CONTRACTOR as stored; it stays empty for residents and is
     * cleared for staff with any other role, so CONTRACTOR checks fail for them.
     */
    private String userRole = "";
    /**
     * Both come from the fragment arguments. ticketId is sent as iTicketId and passed on to every
     * child screen; sourceFragment decides how the back button leaves.
     */
    private String sourceFragment, ticketId;

    /**
     * Null until the first successful fetch and replaced on each later success; the render
     * methods, the settings dialog and the click handlers all read it.
     */
    private ReportDetails reportDetails;

    /**
     * Created and registered in onCreate and unregistered in onDestroy, so it stays active while
     * this fragment is hidden under a child screen.
     */
    private BroadcastReceiver detailsReceiver;

    private View toolbarLayout;
    private ImageButton toolbarBackButton, toolbarIconButton;
    private TextView toolbarTitle;
    /**
     * Filled by onPostExecute, updateJointInspectionSection and showJointInspection. The two joint
     * inspection date-time slots are reused: in the approved and closed paths the second slot
     * shows the updater's name under a changed title.
     */
    private TextView statusText, ticketIdText,
            dateTimeText, lotNoText, unitNoText, reportedByText,
            relationshipText, daysTakenText, dueDateText,
            attemptsText, defectItemsText,
            jointInspectionDateTime1TitleText, jointInspectionDateTime2TitleText,
            jointInspectionDateTime1Text, jointInspectionDateTime2Text,
            jointInspectionRemarkText, jointInspectionUpdatedByText, jointInspectionStatusText;
    /**
     * Row containers whose visibility the render code switches by status and role; contentLayout
     * is made visible only at the end of a render that throws no exception.
     */
    private LinearLayout rootLayout,
            jointInspectionLayout, jointInspectionContentLayout, noScheduleJointInspectionLayout,
            jointInspectionDateTime1Layout, jointInspectionDateTime2Layout,
            jointInspectionRemarkLayout, jointInspectionUpdatedByLayout, jointInspectionStatusLayout,
            defectItemsLayout, adminRemarkLayout, inquiryProgressLayout,
            ticketIdLayout, dateTimeLayout, lotNoLayout, unitNoLayout,
            reportedByLayout, relationshipLayout, daysTakenLayout, dueDateLayout,
            contentLayout, jointInspectionExpiredLayout, attemptsLayout;
    /**
     * Joint inspection action buttons. Each opens the schedule screen with a different
     * schedule_type: SCHEDULE, RESCHEDULE, AB or US.
     */
    private Button scheduleButton, confirmScheduleButton, rescheduleButton,
            absentButton, unsatisfiedButton;

    /**
     * Unregisters the receiver registered in onCreate(Bundle). The two must stay paired, since
     * unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("DRDetailsFragment", "DESTROY");
        getActivity().unregisterReceiver(detailsReceiver);
    }

    /**
     * Inflates the details layout and hides the activity action bar, since the screen uses the
     * toolbar row inside its own layout, then binds views, wires listeners and starts the first
     * load with a progress dialog. bindViews must come before setupClickListeners because the
     * listeners are set on the fields that bindViews fills.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_defect_report_details, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        bindViews(view);
        setupClickListeners();

        // The first load shows a progress dialog; later reloads started through the receiver
        // choose this from the broadcast's show_progress extra.
        fetchReportDetails(true);

        return view;
    }

    /**
     * Reads the session user, classifies the role, reads the arguments and registers the reload
     * receiver. All of this must be done before onCreateView, because bindViews and
     * fetchReportDetails read the values set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Runs before the user details are read, so the session is checked first.
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        Log.d("DRDetailsFragment", "usertype: " + userType);

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());

        // An empty or unrecognised userType leaves isStaffOrOwner at its default false, so such
        // users are handled like residents.
        if (!TextUtils.isEmpty(userType)) {
            if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                isStaffOrOwner = false;
            } else if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                isStaffOrOwner = true;
            }
        }


        // Without arguments, ticketId stays null, it is sent as null in the request, and
        // sourceFragment stays null for the back button.
        final Bundle bundle = getArguments();
        if (bundle != null) {
            sourceFragment = bundle.getString("fragment_from");
            ticketId = bundle.getString("ticket_id");
            Log.d("DRDetailsFragment", "bundle: " + bundle);
        }

        // Role filter for staff or owner, compared without case. For example a stored role "dmt"
        // passes and is kept as is, while any role outside CRM, DMT and CONTRACTOR clears userRole
        // and sets isAllowed false, which hides the schedule button, repairs completed and
        // reschedule for that user.
        if (isStaffOrOwner) {
            userRole = accountSettingManager.getDefectAdminRole();
            if (userRole.equalsIgnoreCase("CRM") || userRole.equalsIgnoreCase("DMT") || userRole.equalsIgnoreCase("CONTRACTOR")) {

            } else {
                userRole = "";
                isAllowed = false;
            }
        }

        // Receives the broadcast that asks this screen to reload. UpdtDefectTicketStatusTask sends
        // it with show_progress false after a status change; other senders can pass true to get a
        // progress dialog.
        detailsReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                Log.d("DRDetailsFragment", "received: " + intent.getAction());


                // The filter from DefectBroadcast may match more actions than this one; only the
                // details action triggers a reload and the others are ignored.
                if (intent.getAction().equals("com.ixririx.pruksa.defect_report.get_defect_details")) {

                    // A missing extra defaults to false, so a reload without the extra runs
                    // without a progress dialog.
                    boolean showProgress = intent.getBooleanExtra("show_progress", false);
                    fetchReportDetails(showProgress);
                }

            }
        };

        // Paired with unregisterReceiver in onDestroy. Registering on the activity keeps the
        // receiver bound to the activity context, not to this fragment's view.
        getActivity().registerReceiver(detailsReceiver, DefectBroadcast.createIntentFilter());
    }

    /**
     * Starts a details request only when the network is available and the host is reachable.
     * Otherwise it dismisses any progress dialog and shows the matching error message, and no
     * retry is made, so the screen keeps what it last showed.
     */
    private void fetchReportDetails(boolean showProgress) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new getDefectReportDetailsTask(getDetailAction, token, ticketId, showProgress).execute();
                // The flag is cleared right after execute returns, before the request itself has
                // finished.
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
        }
    }

    /**
     * Loads one ticket's details. onPreExecute may show a progress dialog, doInBackground sends
     * the request and parses the data into reportDetails, and onPostExecute renders the result on
     * the main thread. The constructor captures its inputs so that later changes to the fragment's
     * fields do not change this request.
     */
    private class getDefectReportDetailsTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String ticketId;
        private final boolean showProgress;

        getDefectReportDetailsTask(String action, String token, String ticketId, boolean showProgress) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.showProgress = showProgress;
        }

        /**
         * Runs on a worker thread and writes the fragment fields requestParams, response,
         * isSuccess, errorMessage and reportDetails. The response map must hold success and error
         * keys, because toString on a missing key's null value throws NullPointerException.
         */
        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iTicketId", ticketId);

            response = webService.sendRequest(requestParams);
            // Boolean.parseBoolean is true only for the text "true" in any case, so any other
            // value, including a missing or malformed one, counts as failure.
            isSuccess = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();


            Log.d("RESPONSE", String.valueOf(response));

            if (isSuccess) {

                try {
                    // A JSONException here is only logged: isSuccess stays true and reportDetails
                    // keeps its earlier value, which is null on the first load, and
                    // onPostExecute's catch then absorbs the failed render.
                    JSONObject jsonObj = new JSONObject(response.get("data").toString());
                    reportDetails = new ReportDetails(jsonObj);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("DRDetailsFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("DRDetailsFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * Dismisses the progress dialog only if this task showed one, then renders the ticket
         * header, the info rows and the joint inspection section. Any exception in the rendering
         * is caught and printed, which also leaves contentLayout at its earlier visibility.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (showProgress) {
                CommonUtilities.dismissProgressDialog();
            }

            // Renders only when isAdded() holds and the request succeeded. On failure the screen keeps
            // what it showed and no message appears.
            if (isAdded() && isSuccess) {
                try {
                    // Must run before any isCanClose read below, in the PS icon rule and later in
                    // the settings dialog, because it updates that flag from the current role.
                    reportDetails.updateCanClose(isStaffOrOwner, isAllowed, userRole);

                    // The service can send the literal text "null", so each field is checked for
                    // both empty and "null" before it is shown; the title falls back to the
                    // generic report label and the rows fall back to "-".
                    if (!TextUtils.isEmpty(reportDetails.getTicketNo()) && !reportDetails.getTicketNo().equalsIgnoreCase("null"))
                        toolbarTitle.setText(reportDetails.getTicketNo());
                    else
                        toolbarTitle.setText(getResources().getString(R.string.txt_defect_report));

                    // Sets the status badge and decides whether the toolbar settings icon is
                    // visible. switch on a null String throws NullPointerException, which the
                    // surrounding catch absorbs.
                    String status = reportDetails.getStatus();
                    switch (status) {
                        // For a new ticket the icon appears only when linked defects exist,
                        // because linked tickets is the only dialog entry that can be visible in
                        // this state.
                        case "N":
                            statusText.setText(getResources().getString(R.string.txt_new));
                            statusText.setBackgroundColor(getResources().getColor(R.color.status_reject_text_color));
                            if (reportDetails.isHadLinkedDefect())
                                toolbarIconButton.setVisibility(View.VISIBLE);
                            else
                                toolbarIconButton.setVisibility(View.GONE);
                            break;

                        // Allowed staff or owner always see the icon here, so they can reach
                        // repairs completed. Everyone else sees it only when linked defects exist.
                        case "IP":
                            statusText.setText(getResources().getString(R.string.txt_in_progress_dash));
                            statusText.setBackgroundColor(getResources().getColor(R.color.status_pending_color));
                            if (isStaffOrOwner) {
                                if (isAllowed)
                                    toolbarIconButton.setVisibility(View.VISIBLE);
                                else {
                                    if (reportDetails.isHadLinkedDefect()) {
                                        toolbarIconButton.setVisibility(View.VISIBLE);
                                    } else {
                                        toolbarIconButton.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                if (reportDetails.isHadLinkedDefect()) {
                                    toolbarIconButton.setVisibility(View.VISIBLE);
                                } else {
                                    toolbarIconButton.setVisibility(View.GONE);
                                }
                            }
                            break;

                        // The icon is shown if the ticket can be closed, if the joint inspection
                        // has details and the role is not CONTRACTOR, or if linked defects exist.
                        // Residents have an empty userRole, so the CONTRACTOR test passes for
                        // them. If getJointInspection() returns null, the catch retries without
                        // the inspection term.
                        case "PS":
                            statusText.setText(getResources().getString(R.string.txt_pending_signature));
                            statusText.setBackgroundColor(getResources().getColor(R.color.common_text_color));
                            try {
                                if (reportDetails.isCanClose() ||
                                        (reportDetails.getJointInspection().hasDetails() && !userRole.equalsIgnoreCase("CONTRACTOR")) ||
                                        reportDetails.isHadLinkedDefect()) {
                                    toolbarIconButton.setVisibility(View.VISIBLE);
                                } else {
                                    toolbarIconButton.setVisibility(View.GONE);
                                }
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                if (reportDetails.isCanClose() || reportDetails.isHadLinkedDefect())
                                    toolbarIconButton.setVisibility(View.VISIBLE);
                                else
                                    toolbarIconButton.setVisibility(View.GONE);
                            }

                            break;

                        // A closed ticket always shows the icon, because view signature is always
                        // visible in the dialog for this status.
                        case "TC":
                            statusText.setText(getResources().getString(R.string.txt_closed));
                            statusText.setBackgroundColor(getResources().getColor(R.color.status_positive));
                            toolbarIconButton.setVisibility(View.VISIBLE);
                            break;

                        // An unknown status hides the badge and leaves the toolbar icon's
                        // visibility as it was.
                        default:
                            statusText.setVisibility(View.GONE);
                            break;
                    }

                    if (!TextUtils.isEmpty(reportDetails.getTicketNo()) && !reportDetails.getTicketNo().equalsIgnoreCase("null"))
                        ticketIdText.setText(reportDetails.getTicketNo());
                    else
                        ticketIdText.setText("-");

                    if (!TextUtils.isEmpty(reportDetails.getCreatedTime()) && !reportDetails.getCreatedTime().equalsIgnoreCase("null"))
                        dateTimeText.setText(reportDetails.getCreatedTime());
                    else
                        dateTimeText.setText("-");

                    // Lot, unit, days taken and due date appear only for staff or owner; for
                    // residents their rows are hidden instead of filled.
                    if (isStaffOrOwner) {
                        if (!TextUtils.isEmpty(reportDetails.getLotNo()) && !reportDetails.getLotNo().equalsIgnoreCase("null"))
                            lotNoText.setText(reportDetails.getLotNo());
                        else
                            lotNoText.setText("-");
                    } else {
                        lotNoLayout.setVisibility(View.GONE);
                    }

                    if (isStaffOrOwner) {
                        if (!TextUtils.isEmpty(reportDetails.getUnit()) && !reportDetails.getUnit().equalsIgnoreCase("null"))
                            unitNoText.setText(reportDetails.getUnit());
                        else
                            unitNoText.setText("-");
                    } else {
                        unitNoLayout.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(reportDetails.getName()) && !reportDetails.getName().equalsIgnoreCase("null"))
                        reportedByText.setText(reportDetails.getName());
                    else
                        reportedByText.setText("-");

                    // A known relationship code is replaced by its localised label. An
                    // unrecognised non-empty code leaves the text empty, not "-".
                    if (!TextUtils.isEmpty(reportDetails.getRelationship()) && !reportDetails.getRelationship().equalsIgnoreCase("null")) {
                        String relationship = "";
                        if (reportDetails.getRelationship().equalsIgnoreCase("OWNER")) {
                            relationship = getResources().getString(R.string.txt_owner);
                        } else if (reportDetails.getRelationship().equalsIgnoreCase("FAMILY")) {
                            relationship = getResources().getString(R.string.txt_family);
                        } else if (reportDetails.getRelationship().equalsIgnoreCase("RELATIVE")) {
                            relationship = getResources().getString(R.string.txt_relative);
                        } else if (reportDetails.getRelationship().equalsIgnoreCase("FRIEND")) {
                            relationship = getResources().getString(R.string.txt_friend);
                        } else if (reportDetails.getRelationship().equalsIgnoreCase("TENANT")) {
                            relationship = getResources().getString(R.string.txt_tenant);
                        }
                        relationshipText.setText(relationship);
                    } else
                        relationshipText.setText("-");

                    if (isStaffOrOwner) {
                        // "0" and "1" use the singular resource and every other value uses the
                        // plural one, with [count] replaced by the raw text. For example "1" gives
                        // txt_day_count with 1 and "5" gives txt_days_count with 5; no number is
                        // parsed.
                        if (!TextUtils.isEmpty(reportDetails.getDayTaken()) && !reportDetails.getDayTaken().equalsIgnoreCase("null"))
                            if (reportDetails.getDayTaken().equalsIgnoreCase("0") || reportDetails.getDayTaken().equalsIgnoreCase("1")) {
                                String dayTaken = getResources().getString(R.string.txt_day_count).replace("[count]", reportDetails.getDayTaken());
                                daysTakenText.setText(dayTaken);
                            } else {
                                String daysTaken = getResources().getString(R.string.txt_days_count).replace("[count]", reportDetails.getDayTaken());
                                daysTakenText.setText(daysTaken);
                            }
                        else
                            daysTakenText.setText("-");
                    } else {
                        daysTakenLayout.setVisibility(View.GONE);
                    }

                    if (isStaffOrOwner) {
                        if (!TextUtils.isEmpty(reportDetails.getDueDate()) && !reportDetails.getDueDate().equalsIgnoreCase("null"))
                            dueDateText.setText(reportDetails.getDueDate());
                        else
                            dueDateText.setText("-");
                    } else {
                        dueDateLayout.setVisibility(View.GONE);
                    }

                    // Attempts are shown only for PS. Empty or "null" shows "0", which matches the
                    // zero the reschedule rule assumes when the value does not parse.
                    if (reportDetails.getStatus().equals("PS")) {
                        if (!TextUtils.isEmpty(reportDetails.getAttempt()) && !reportDetails.getAttempt().equalsIgnoreCase("null"))
                            attemptsText.setText(reportDetails.getAttempt());
                        else
                            attemptsText.setText("0");
                        attemptsLayout.setVisibility(View.VISIBLE);
                    } else {
                        attemptsLayout.setVisibility(View.GONE);
                    }

                    // The count is the size of the case list, for example 3 cases put 3 in place
                    // of [count]. A null list hides the whole row, and with it the click target
                    // that opens the item listing.
                    if (reportDetails.getCases() != null) {
                        int count = reportDetails.getCases().size();
                        String itemCount = getResources().getString(R.string.txt_defect_item_count).replace("[count]", String.valueOf(count));
                        defectItemsText.setText(itemCount);
                    } else {
                        defectItemsLayout.setVisibility(View.GONE);
                    }

                    // Runs after the ticket fields, so its exceptions land in the same catch.
                    // These include an empty schedule list or a null joint inspection status.
                    updateJointInspectionSection();


                    // Shown last, so a render that throws anywhere above leaves the content at its
                    // earlier visibility.
                    contentLayout.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Runs on the main thread before doInBackground; the dialog it shows is dismissed in
         * onPostExecute only when showProgress is true, matching this condition.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgress) {
                String progressMsg = getResources().getString(R.string.loading_progress);
                CommonUtilities.showProgressDialog(getActivity(), progressMsg);
            }

        }
    }

    /**
     * Shows the joint inspection section only for PS and TC tickets that require one, and never
     * for the CONTRACTOR role. Every other status, including unknown codes, hides it. It reads the
     * role fields from onCreate and delegates schedule rendering to showJointInspection.
     */
    private void updateJointInspectionSection() {
        String status = reportDetails.getStatus();
        switch (status) {
            case "N":
            case "IP":
            default:
                jointInspectionLayout.setVisibility(View.GONE);
                break;

            // In PS, staff or owner always see the section once it is required: a schedule list
            // shows the schedule, and otherwise the no-schedule panel appears. The schedule button
            // shows only when isAllowed. Residents see the section only when a schedule list
            // exists, with no empty-state panel.
            case "PS":
                if (reportDetails.isRequireJointInspection() && !userRole.equalsIgnoreCase("CONTRACTOR")) {
                    if (isStaffOrOwner) {
                        JointInspectionDetails jointInspectionDetails;
                        if (reportDetails.getJointInspection() != null && reportDetails.getJointInspection().hasDetails()) {
                            jointInspectionDetails = reportDetails.getJointInspection().getDetails();
                            if (jointInspectionDetails != null && jointInspectionDetails.getSchedules() != null) {
                                showJointInspection(jointInspectionDetails);
                            } else {
                                noScheduleJointInspectionLayout.setVisibility(View.VISIBLE);
                                jointInspectionContentLayout.setVisibility(View.GONE);
                            }
                        } else {
                            noScheduleJointInspectionLayout.setVisibility(View.VISIBLE);
                            jointInspectionContentLayout.setVisibility(View.GONE);
                        }

                        if (isAllowed) {
                            scheduleButton.setVisibility(View.VISIBLE);
                        } else {
                            scheduleButton.setVisibility(View.GONE);
                        }

                        jointInspectionLayout.setVisibility(View.VISIBLE);
                    } else {
                        if (reportDetails.getJointInspection() != null && reportDetails.getJointInspection().hasDetails()) {
                            JointInspectionDetails jointInspectionDetails = reportDetails.getJointInspection().getDetails();
                            if (jointInspectionDetails != null && jointInspectionDetails.getSchedules() != null) {
                                showJointInspection(jointInspectionDetails);
                                jointInspectionLayout.setVisibility(View.VISIBLE);
                            } else {
                                jointInspectionLayout.setVisibility(View.GONE);
                            }
                        } else {
                            jointInspectionLayout.setVisibility(View.GONE);
                        }
                    }
                } else {
                    jointInspectionLayout.setVisibility(View.GONE);
                }

                break;

            // In TC the section is shown only when the ticket is not signed. getSignature() must
            // then be non-null. It summarises the approved schedule: date in slot 1, updater name
            // in slot 2 with both titles changed, and the remark.
            case "TC":
                if (reportDetails.isRequireJointInspection() && !userRole.equalsIgnoreCase("CONTRACTOR") && !reportDetails.getSignature().isSigned()) {
                    if (reportDetails.getJointInspection() != null && reportDetails.getJointInspection().hasDetails()) {
                        JointInspectionDetails jointInspectionDetails = reportDetails.getJointInspection().getDetails();
                        if (jointInspectionDetails != null && jointInspectionDetails.getApprovedSchedule() != null) {
                            String dateTime;
                            // A null approved-schedule date throws NullPointerException inside
                            // getDate or on the empty check; the catch shows "-" in slot 1 and
                            // leaves that slot's layout as it was.
                            try {
                                dateTime = jointInspectionDetails.getApprovedSchedule().getDate();
                                if (TextUtils.isEmpty(dateTime) || dateTime.equalsIgnoreCase("null")) {
                                    jointInspectionDateTime1Text.setText("-");
                                } else {
                                    jointInspectionDateTime1TitleText.setText(getResources().getString(R.string.txt_date_and_time));
                                    jointInspectionDateTime1Text.setText(dateTime);
                                    jointInspectionDateTime1Layout.setVisibility(View.VISIBLE);
                                }
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                jointInspectionDateTime1Text.setText("-");
                            }

                            String updatedBy = jointInspectionDetails.getFormattedName();
                            if (TextUtils.isEmpty(updatedBy) || updatedBy.equalsIgnoreCase("null")) {
                                jointInspectionDateTime2Text.setText("-");
                            } else {
                                jointInspectionDateTime2TitleText.setText(getResources().getString(R.string.txt_updated_by));
                                jointInspectionDateTime2Text.setText(updatedBy);
                                jointInspectionDateTime2Layout.setVisibility(View.VISIBLE);
                            }

                            String remark = jointInspectionDetails.getFormattedRemark();
                            if (TextUtils.isEmpty(remark) || remark.equalsIgnoreCase("null")) {
                                jointInspectionRemarkText.setText("-");
                            } else {
                                jointInspectionRemarkText.setText(remark);
                                jointInspectionRemarkLayout.setVisibility(View.VISIBLE);
                            }

                            // The summary has no status row and no confirm or reschedule action,
                            // so these are hidden before the content is shown and the empty-state
                            // panel is replaced.
                            jointInspectionUpdatedByLayout.setVisibility(View.GONE);
                            jointInspectionStatusLayout.setVisibility(View.GONE);
                            confirmScheduleButton.setVisibility(View.GONE);
                            rescheduleButton.setVisibility(View.GONE);

                            jointInspectionContentLayout.setVisibility(View.VISIBLE);
                            noScheduleJointInspectionLayout.setVisibility(View.GONE);
                            jointInspectionLayout.setVisibility(View.VISIBLE);
                        } else {
                            jointInspectionLayout.setVisibility(View.GONE);
                        }
                    } else {
                        jointInspectionLayout.setVisibility(View.GONE);
                    }
                } else {
                    jointInspectionLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Builds the ticket actions dialog. The first try block sets each entry's visibility by status
     * and role, then on Lollipop and later gives the visible entries background shapes so the list
     * looks like one rounded card. The second try block sets the close-ticket text colour. Then
     * the dialog is shown and one click handler is attached per entry; each handler dismisses the
     * dialog and opens a child screen.
     */
    private void showSettingsDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_defect_report_details_setting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(true);

        Button repairsCompleted = (Button) dialogView.findViewById(R.id.btn_repair_completed);
        Button closeTicket = (Button) dialogView.findViewById(R.id.btn_close_ticket);
        Button scheduleHistory = (Button) dialogView.findViewById(R.id.btn_schedule_history);
        Button viewSignature = (Button) dialogView.findViewById(R.id.btn_view_signature);
        Button reopenDefectItem = (Button) dialogView.findViewById(R.id.btn_reopen_defect_item);
        Button linkedTickets = (Button) dialogView.findViewById(R.id.btn_view_all_tickets);

        LinearLayout repairsCompletedLayout = (LinearLayout) dialogView.findViewById(R.id.ll_repair_completed);
        LinearLayout closeTicketLayout = (LinearLayout) dialogView.findViewById(R.id.ll_close_ticket);
        LinearLayout scheduleHistoryLayout = (LinearLayout) dialogView.findViewById(R.id.ll_schedule_history);
        LinearLayout viewSignatureLayout = (LinearLayout) dialogView.findViewById(R.id.ll_view_signature);
        LinearLayout reopenDefectItemLayout = (LinearLayout) dialogView.findViewById(R.id.ll_reopen_defect_item);
        LinearLayout linkedTicketsLayout = (LinearLayout) dialogView.findViewById(R.id.ll_view_all_tickets);
        LinearLayout dialogRootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        RelativeLayout buttonLayout = (RelativeLayout) dialogView.findViewById(R.id.rl_buttons);
        LinearLayout buttonsLayout = (LinearLayout) dialogView.findViewById(R.id.ll_buttons);

        View repairsCompletedPadding = dialogView.findViewById(R.id.v_repair_completed);
        View closeTicketPadding = dialogView.findViewById(R.id.v_close_ticket);
        View scheduleHistoryPadding = dialogView.findViewById(R.id.v_schedule_history);
        View viewSignaturePadding = dialogView.findViewById(R.id.v_view_signature);
        View reopenDefectItemPadding = dialogView.findViewById(R.id.v_reopen_defect_item);
        View linkedTicketsPadding = dialogView.findViewById(R.id.v_view_all_tickeets);

        try {
            String status = reportDetails.getStatus();
            // There is no default case, so an unknown status leaves every entry at its layout
            // visibility until the linked-ticket and schedule-history rules below run.
            switch (status) {
                case "N":
                    repairsCompletedLayout.setVisibility(View.GONE);
                    closeTicketLayout.setVisibility(View.GONE);
                    scheduleHistoryLayout.setVisibility(View.GONE);
                    viewSignatureLayout.setVisibility(View.GONE);
                    reopenDefectItemLayout.setVisibility(View.GONE);
                    break;

                // Repairs completed is offered only to allowed staff or owner and only in
                // progress; its handler sends status PS.
                case "IP":
                    if (isStaffOrOwner && isAllowed) {
                        repairsCompletedLayout.setVisibility(View.VISIBLE);
                    } else {
                        repairsCompletedLayout.setVisibility(View.GONE);
                    }
                    closeTicketLayout.setVisibility(View.GONE);
                    scheduleHistoryLayout.setVisibility(View.GONE);
                    viewSignatureLayout.setVisibility(View.GONE);
                    reopenDefectItemLayout.setVisibility(View.GONE);
                    break;

                // Close ticket appears only when updateCanClose set isCanClose in the last render.
                // The schedule history set visible here is overridden by the joint inspection
                // check further down.
                case "PS":
                    repairsCompletedLayout.setVisibility(View.GONE);
                    if (reportDetails.isCanClose()) {
                        closeTicketLayout.setVisibility(View.VISIBLE);
                    } else {
                        closeTicketLayout.setVisibility(View.GONE);
                    }

                    scheduleHistoryLayout.setVisibility(View.VISIBLE);
                    viewSignatureLayout.setVisibility(View.GONE);
                    reopenDefectItemLayout.setVisibility(View.GONE);
                    break;

                // Reopen appears only when canCrmClose holds for the current role flags; view
                // signature is shown to every user for a closed ticket.
                case "TC":
                    repairsCompletedLayout.setVisibility(View.GONE);
                    closeTicketLayout.setVisibility(View.GONE);
                    scheduleHistoryLayout.setVisibility(View.VISIBLE);
                    viewSignatureLayout.setVisibility(View.VISIBLE);
                    if (reportDetails.canCrmClose(isStaffOrOwner, isAllowed, userRole)) {
                        reopenDefectItemLayout.setVisibility(View.VISIBLE);
                    } else {
                        reopenDefectItemLayout.setVisibility(View.GONE);
                    }
                    break;
            }

            // Records whether schedule history ended up visible, because the background rules
            // below pick a different top entry depending on it.
            boolean canScheduleHistory = false;
            // Linked tickets follows only the linked-defect flag, whatever the status.
            if (reportDetails.isHadLinkedDefect())
                linkedTicketsLayout.setVisibility(View.VISIBLE);
            else
                linkedTicketsLayout.setVisibility(View.GONE);
            try {
                // This decides schedule history for every status and overrides the switch. For
                // example a new ticket whose joint inspection has details still shows schedule
                // history to a resident, while CONTRACTOR never sees it. A null joint inspection
                // hides it through the catch.
                if (reportDetails.getJointInspection().hasDetails() && !userRole.equalsIgnoreCase("CONTRACTOR")) {
                    scheduleHistoryLayout.setVisibility(View.VISIBLE);
                    canScheduleHistory = true;
                } else {
                    scheduleHistoryLayout.setVisibility(View.GONE);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                scheduleHistoryLayout.setVisibility(View.GONE);
                canScheduleHistory = false;
            }

            // Rounded corners: the first visible button takes the top shape, the last one the bottom shape
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dialogRootLayout.setBackgroundResource(R.drawable.common_dialog);
                buttonLayout.setBackgroundResource(R.drawable.common_dialog);
                buttonsLayout.setBackgroundResource(R.drawable.common_dialog);
                // Picks shapes from the entries visible after the rules above: the top entry gets
                // the _top shape, a following entry the plain white button shape, and a lone entry
                // the full common_dialog shape. The padding view after a shaped entry is hidden.
                String status1 = reportDetails.getStatus();
                switch (status1) {
                    case "N":
                        linkedTicketsLayout.setBackgroundResource(R.drawable.common_dialog);
                        linkedTickets.setBackgroundResource(R.drawable.common_dialog);
                        linkedTicketsPadding.setVisibility(View.GONE);
                        break;

                    // In progress with linked defects, allowed staff or owner see repairs
                    // completed then linked tickets, so they get top and white shapes; others see
                    // only linked tickets with the full shape. Without linked defects only repairs
                    // completed can be visible.
                    case "IP":
                        if (reportDetails.isHadLinkedDefect()) {
                            if (isStaffOrOwner && isAllowed) {
                                repairsCompletedLayout.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                                repairsCompleted.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                                linkedTicketsLayout.setBackgroundResource(R.drawable.common_dialog_button_white);
                                linkedTickets.setBackgroundResource(R.drawable.common_dialog_button_white);
                            } else {
                                linkedTicketsLayout.setBackgroundResource(R.drawable.common_dialog);
                                linkedTickets.setBackgroundResource(R.drawable.common_dialog);
                            }
                            linkedTicketsPadding.setVisibility(View.GONE);
                        } else {
                            repairsCompletedLayout.setBackgroundResource(R.drawable.common_dialog);
                            repairsCompleted.setBackgroundResource(R.drawable.common_dialog);
                            repairsCompletedPadding.setVisibility(View.GONE);
                        }
                        break;

                    // Pending signature: with linked defects the top entry is close ticket if it
                    // is allowed, else schedule history, and linked tickets takes the white shape.
                    // Without linked defects the top entry is chosen from close ticket and
                    // schedule history. When none of these three is visible no shape is set.
                    case "PS":
                        if (reportDetails.isHadLinkedDefect()) {
                            if (canScheduleHistory) {
                                if (reportDetails.isCanClose()) {
                                    closeTicketLayout.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                                    closeTicket.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                                    linkedTicketsLayout.setBackgroundResource(R.drawable.common_dialog_button_white);
                                    linkedTickets.setBackgroundResource(R.drawable.common_dialog_button_white);
                                } else {
                                    scheduleHistoryLayout.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                                    scheduleHistory.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                                    linkedTicketsLayout.setBackgroundResource(R.drawable.common_dialog_button_white);
                                    linkedTickets.setBackgroundResource(R.drawable.common_dialog_button_white);
                                }
                            } else {
                                if (reportDetails.isCanClose()) {
                                    closeTicketLayout.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                                    closeTicket.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                                    linkedTicketsLayout.setBackgroundResource(R.drawable.common_dialog_button_white);
                                    linkedTickets.setBackgroundResource(R.drawable.common_dialog_button_white);
                                } else {
                                    linkedTicketsLayout.setBackgroundResource(R.drawable.common_dialog);
                                    linkedTickets.setBackgroundResource(R.drawable.common_dialog);
                                }
                            }

                            linkedTicketsPadding.setVisibility(View.GONE);
                        } else {
                            if (canScheduleHistory) {
                                if (reportDetails.isCanClose()) {
                                    closeTicketLayout.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                                    closeTicket.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                                    scheduleHistoryLayout.setBackgroundResource(R.drawable.common_dialog_button_white);
                                    scheduleHistory.setBackgroundResource(R.drawable.common_dialog_button_white);
                                } else {
                                    scheduleHistoryLayout.setBackgroundResource(R.drawable.common_dialog);
                                    scheduleHistory.setBackgroundResource(R.drawable.common_dialog);
                                }
                                scheduleHistoryPadding.setVisibility(View.GONE);
                            } else {
                                if (reportDetails.isCanClose()) {
                                    closeTicketLayout.setBackgroundResource(R.drawable.common_dialog);
                                    closeTicket.setBackgroundResource(R.drawable.common_dialog);
                                    closeTicketPadding.setVisibility(View.GONE);
                                }
                            }
                        }
                        break;

                    // Closed: with linked defects the top entry is schedule history if visible,
                    // else view signature, and linked tickets takes the white shape. Without them
                    // the pair is schedule history or view signature on top, followed by reopen
                    // when canCrmClose holds for allowed staff or owner, else by view signature.
                    case "TC":

                        if (reportDetails.isHadLinkedDefect()) {
                            if (canScheduleHistory) {
                                scheduleHistoryLayout.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                                scheduleHistory.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                                linkedTicketsLayout.setBackgroundResource(R.drawable.common_dialog_button_white);
                                linkedTickets.setBackgroundResource(R.drawable.common_dialog_button_white);
                            } else {
                                viewSignatureLayout.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                                viewSignature.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                                linkedTicketsLayout.setBackgroundResource(R.drawable.common_dialog_button_white);
                                linkedTickets.setBackgroundResource(R.drawable.common_dialog_button_white);
                            }
                            linkedTicketsPadding.setVisibility(View.GONE);
                        } else {
                            if (canScheduleHistory) {
                                if (isStaffOrOwner && isAllowed && reportDetails.canCrmClose(isStaffOrOwner, isAllowed, userRole)) {
                                    scheduleHistoryLayout.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                                    scheduleHistory.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                                    reopenDefectItemLayout.setBackgroundResource(R.drawable.common_dialog_button_white);
                                    reopenDefectItem.setBackgroundResource(R.drawable.common_dialog_button_white);
                                    reopenDefectItemPadding.setVisibility(View.GONE);
                                } else {
                                    scheduleHistoryLayout.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                                    scheduleHistory.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                                    viewSignatureLayout.setBackgroundResource(R.drawable.common_dialog_button_white);
                                    viewSignature.setBackgroundResource(R.drawable.common_dialog_button_white);
                                    viewSignaturePadding.setVisibility(View.GONE);
                                }
                            } else {
                                if (isStaffOrOwner && isAllowed && reportDetails.canCrmClose(isStaffOrOwner, isAllowed, userRole)) {
                                    viewSignatureLayout.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                                    viewSignature.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                                    reopenDefectItemLayout.setBackgroundResource(R.drawable.common_dialog_button_white);
                                    reopenDefectItem.setBackgroundResource(R.drawable.common_dialog_button_white);
                                    reopenDefectItemPadding.setVisibility(View.GONE);
                                } else {
                                    viewSignatureLayout.setBackgroundResource(R.drawable.common_dialog);
                                    viewSignature.setBackgroundResource(R.drawable.common_dialog);
                                    viewSignaturePadding.setVisibility(View.GONE);
                                }
                            }

                        }
                        break;
                }
            }
        } catch (Exception e) {
            Log.e("DRDetailsFragment", "" + e.getMessage());
        }

        try {
            if (isStaffOrOwner) {
                // For staff or owner the force-close flag is tested first, and only when it is
                // false are the joint inspection details read for isApprovalDue. Grey text marks
                // close ticket as blocked. A null joint inspection or details throws here and the
                // catch falls back to the normal colour.
                if (reportDetails.isAllowAdminForceClose() || reportDetails.getJointInspection().getDetails().isApprovalDue()) {
                    closeTicket.setTextColor(getResources().getColor(R.color.common_text_color));
                } else {
                    closeTicket.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                }
            } else {
                closeTicket.setTextColor(getResources().getColor(R.color.common_text_color));
            }
        } catch (Exception e) {
            Log.e("DRDetailsFragment", "exception", e);
            closeTicket.setTextColor(getResources().getColor(R.color.common_text_color));
        }


        dialog = builder.create();
        // The transparent window background lets the rounded drawables set above show their
        // corners; touching outside closes the dialog like the back key.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // With no open cases left, the status update is sent at once. Otherwise the open cases are
        // passed to the repairs-completed screen; getOpenCases must return a non-null list.
        repairsCompleted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ArrayList<Case> openDefectItemList = reportDetails.getOpenCases();
                if (openDefectItemList.isEmpty()) {
                    updateTicketStatus();
                } else {
                    Fragment repairsCompletedFragment = new DefectReportRepairsCompletedFragment();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("fragment_from", "DRDetailsFragment");
                    bundle.putString("ticket_id", ticketId);
                    bundle.putSerializable("defect_item_list", openDefectItemList);
                    repairsCompletedFragment.setArguments(bundle);

                    // Hiding this fragment and adding the next one on frame_container under the
                    // back-stack name DRDetailsFragment keeps this instance alive. Popping the
                    // stack shows it again with its data and without a reload, unless a broadcast
                    // asks for one.
                    FragmentTransaction fragmentTransition = fm.beginTransaction();
                    fragmentTransition.hide(DefectReportDetailsFragment.this);
                    fragmentTransition.add(R.id.frame_container, repairsCompletedFragment);
                    fragmentTransition.addToBackStack("DRDetailsFragment");
                    fragmentTransition.commit();
                }

            }
        });

        closeTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean canClose = true;
                // For staff or owner, the force-close flag is read first; without it the joint
                // inspection details must be non-null here. Residents always proceed. When closing
                // is not permitted, the dialog stays open and a toast explains why.
                if (isStaffOrOwner)
                    canClose = reportDetails.isAllowAdminForceClose() || reportDetails.getJointInspection().getDetails().isApprovalDue();

                // When closing is blocked the dialog stays open, so the user can pick another
                // entry.
                if (canClose) {
                    dialog.dismiss();
                    Fragment closeTicketFragment = new DefectReportCloseTicketFragment();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("fragment_from", "DRDetailsFragment");
                    bundle.putString("ticket_id", ticketId);
                    closeTicketFragment.setArguments(bundle);
                    FragmentTransaction fragmentTransition = fm.beginTransaction();
                    fragmentTransition.hide(DefectReportDetailsFragment.this);
                    fragmentTransition.add(R.id.frame_container, closeTicketFragment);
                    fragmentTransition.addToBackStack("DRDetailsFragment");
                    fragmentTransition.commit();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_close_ticket_disabled_until_third_attempts), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Only the ticket id is passed; the history screen loads its own data.
        scheduleHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Fragment scheduleHistoryFragment = new DefectReportScheduleHistoryListingFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", "DRDetailsFragment");
                bundle.putString("ticket_id", ticketId);
                scheduleHistoryFragment.setArguments(bundle);

                FragmentTransaction fragmentTransition = fm.beginTransaction();
                fragmentTransition.hide(DefectReportDetailsFragment.this);
                fragmentTransition.add(R.id.frame_container, scheduleHistoryFragment);
                fragmentTransition.addToBackStack("DRDetailsFragment");
                fragmentTransition.commit();
            }
        });

        // The signature screen gets the displayed header values and the signature object instead
        // of the ticket id, so it shows what this screen loaded last.
        viewSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Fragment signatureFragment = new DefectReportTicketSignatureFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", "DRDetailsFragment");
                bundle.putString("ticket_no", reportDetails.getTicketNo());
                bundle.putString("date_time", reportDetails.getCreatedTime());
                bundle.putString("lot", reportDetails.getLotNo());
                bundle.putString("unit_name", reportDetails.getUnit());
                bundle.putString("reported_by", reportDetails.getName());
                bundle.putString("relationship", reportDetails.getRelationship());
                bundle.putSerializable("signature", reportDetails.getSignature());
                signatureFragment.setArguments(bundle);

                FragmentTransaction fragmentTransition = fm.beginTransaction();
                fragmentTransition.hide(DefectReportDetailsFragment.this);
                fragmentTransition.add(R.id.frame_container, signatureFragment);
                fragmentTransition.addToBackStack("DRDetailsFragment");
                fragmentTransition.commit();
            }
        });

        // All cases are passed, not only the open ones as with repairs completed.
        reopenDefectItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Fragment reopenDefectFragment = new DefectReportReopenDefectItemFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", "DRDetailsFragment");
                bundle.putString("ticket_id", ticketId);
                bundle.putSerializable("defect_item", reportDetails.getCases());
                reopenDefectFragment.setArguments(bundle);

                FragmentTransaction fragmentTransition = fm.beginTransaction();
                fragmentTransition.hide(DefectReportDetailsFragment.this);
                fragmentTransition.add(R.id.frame_container, reopenDefectFragment);
                fragmentTransition.addToBackStack("DRDetailsFragment");
                fragmentTransition.commit();
            }
        });

        // The unit name is passed together with the ticket id, for the listing screen to display.
        linkedTickets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Fragment linkedTicketListingFragment = new DefectReportLinkedTicketListingFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", "DRDetailsFragment");
                bundle.putString("ticket_id", ticketId);
                bundle.putString("unit_name", reportDetails.getUnit());
                linkedTicketListingFragment.setArguments(bundle);

                FragmentTransaction fragmentTransition = fm.beginTransaction();
                fragmentTransition.hide(DefectReportDetailsFragment.this);
                fragmentTransition.add(R.id.frame_container, linkedTicketListingFragment);
                fragmentTransition.addToBackStack("DRDetailsFragment");
                fragmentTransition.commit();
            }
        });
    }

    /**
     * Same network and host checks as fetchReportDetails, but it sends status PS for the current
     * ticket. It is reached only from the repairs-completed entry when no open cases remain.
     */
    private void updateTicketStatus() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new UpdtDefectTicketStatusTask(updateStatusAction, token, ticketId, "PS").execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
        }
    }

    /**
     * Sends one status change for one ticket. It shares requestParams, response and isSuccess with
     * the details task, since both write the same fragment fields. On success it broadcasts a
     * reload of this screen and of the report listing, then shows the success dialog.
     */
    private class UpdtDefectTicketStatusTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String ticketId;
        private final String status;

        UpdtDefectTicketStatusTask(String action, String token, String ticketId, String status) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.status = status;
        }

        /**
         * Like the details task, it needs a success key in the response; the error text is not
         * read here.
         */
        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iTicketId", ticketId);
            requestParams.put("sStatus", status);

            response = webService.sendRequest(requestParams);
            isSuccess = Boolean.parseBoolean(response.get("success").toString());


            Log.d("RESPONSE", String.valueOf(response));

            if (!isSuccess) {
                Log.e("DRDetailsFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * The progress dialog is dismissed whatever the result, matching onPreExecute, which shows
         * it on every run.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            if (isAdded() && isSuccess) {

                // Caught by this fragment's own detailsReceiver, which calls
                // fetchReportDetails(false), so the new status is reloaded without a second
                // progress dialog.
                Intent intent = new Intent("com.ixririx.pruksa.defect_report.get_defect_details");
                intent.putExtra("show_progress", false);
                getActivity().sendBroadcast(intent);

                // For the report listing screen, so it refreshes before the user goes back to it.
                Intent intent2 = new Intent("com.ixririx.pruksa.defect_report.refresh_report_listing");
                intent2.putExtra("show_progress", false);
                getActivity().sendBroadcast(intent2);

                // The reloads run asynchronously, so this dialog appears before the refreshed
                // details arrive.
                showRepairsCompletedDialog();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String progressMsg = getResources().getString(R.string.loading_progress);
            CommonUtilities.showProgressDialog(getActivity(), progressMsg);
        }
    }

    /**
     * Shows a success message with a single OK button. setCancelable(false) means only that button
     * closes it. The dialog field now refers to this dialog in place of the settings dialog.
     */
    private void showRepairsCompletedDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);


        LinearLayout dialogRootLayout =
                (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView dialogIcon =
                (ImageView) dialogView.findViewById(R.id.img_icon);
        Button dialogOkButton =
                (Button) dialogView.findViewById(R.id.btn_ok);
        TextView dialogMessage =
                (TextView) dialogView.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialogRootLayout.setBackgroundResource(R.drawable.common_dialog);
            dialogOkButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            dialogIcon.setImageResource(R.drawable.dialog_icon_thick);
            dialogMessage.setText(getResources().getString(R.string.txt_repairs_completed_success_msg));
        } catch (Exception e) {
            Log.e("DRDetailsFragment", "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        // Buttons Functions
        dialogOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Renders the schedule list of a joint inspection by its status: P and EX show proposed dates
     * and a status row, A shows the approved date with the updater and remark, and any other
     * status only swaps the empty-state panel for the content. The list returned by getSchedules
     * is reversed in place before it is read.
     */
    private void showJointInspection(JointInspectionDetails jointInspectionDetails) {
        String status = jointInspectionDetails.getStatus();
        ArrayList<Schedule> scheduleList = jointInspectionDetails.getSchedules();
        Collections.reverse(scheduleList);
        jointInspectionExpiredLayout.setVisibility(View.GONE);
        if (status.equals("P") || status.equals("EX")) {
            // With more than one schedule, index 0 fills slot 1 and every later index overwrites
            // slot 2, so slot 2 ends on the last one. For example [A, B, C] reversed is [C, B, A]:
            // slot 1 shows C and slot 2 shows A.
            if (scheduleList.size() > 1) {
                for (int i = 0; i < scheduleList.size(); i++) {
                    Schedule schedule = scheduleList.get(i);
                    String dateTime = schedule.getDate();
                    if (i == 0) {
                        if (TextUtils.isEmpty(dateTime) || dateTime.equalsIgnoreCase("null")) {
                            jointInspectionDateTime1Text.setText("-");
                        } else {
                            jointInspectionDateTime1Text.setText(dateTime);
                            jointInspectionDateTime1Layout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (TextUtils.isEmpty(dateTime) || dateTime.equalsIgnoreCase("null")) {
                            jointInspectionDateTime2Text.setText("-");
                        } else {
                            jointInspectionDateTime2Text.setText(dateTime);
                            jointInspectionDateTime2Layout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                // Covers a single schedule; an empty list throws IndexOutOfBoundsException from
                // get(0), which the render catch absorbs. Slot 2 is shown with "-" so both rows
                // stay visible.
                String dateTime = scheduleList.get(0).getDate();
                if (TextUtils.isEmpty(dateTime) || dateTime.equalsIgnoreCase("null")) {
                    jointInspectionDateTime1Text.setText("-");
                } else {
                    jointInspectionDateTime1Text.setText(dateTime);
                    jointInspectionDateTime1Layout.setVisibility(View.VISIBLE);
                }

                jointInspectionDateTime2Text.setText("-");
                jointInspectionDateTime2Layout.setVisibility(View.VISIBLE);
            }

            String remark = jointInspectionDetails.getFormattedRemark();
            if (TextUtils.isEmpty(remark) || remark.equalsIgnoreCase("null")) {
                jointInspectionRemarkText.setText("-");
            } else {
                jointInspectionRemarkText.setText(remark);
                jointInspectionRemarkLayout.setVisibility(View.VISIBLE);
            }

            // A pending schedule suggested by ADMIN waits for the unit owner, so only residents
            // get confirm. Any other suggester waits for an admin, so only allowed staff or owner
            // get confirm. Reschedule is hidden while pending.
            String suggestedBy = jointInspectionDetails.getSuggestedBy();
            if (status.equals("P")) {
                jointInspectionStatusText.setTextColor(getResources().getColor(R.color.status_pending_text_color));
                if (suggestedBy.equals("ADMIN")) {
                    jointInspectionStatusText.setText(getResources().getString(R.string.txt_pending_unit_owner_confirmation));
                    if (isStaffOrOwner) {
                        confirmScheduleButton.setVisibility(View.GONE);
                    } else {
                        confirmScheduleButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    jointInspectionStatusText.setText(getResources().getString(R.string.txt_pending_admin_confirmation));
                    if (isStaffOrOwner && isAllowed) {
                        confirmScheduleButton.setVisibility(View.VISIBLE);
                    } else {
                        confirmScheduleButton.setVisibility(View.GONE);
                    }
                }
                rescheduleButton.setVisibility(View.GONE);
            } else if (status.equals("EX")) {
                jointInspectionStatusText.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                jointInspectionStatusText.setText(getResources().getString(R.string.txt_expired));
                confirmScheduleButton.setVisibility(View.GONE);

                if (isStaffOrOwner && isAllowed) {
                    // Empty or "null" attempts count as 0, as the attempts row shows them.
                    // Reschedule stays available below 3 attempts: 2 shows it and 3 hides it.
                    int currentAttempt = 0;
                    try {
                        currentAttempt = Integer.parseInt(reportDetails.getAttempt());
                    } catch (NumberFormatException e) {
                        Log.d("DRDetailsFragment", "exception", e);
                    }
                    if (currentAttempt < 3) {
                        rescheduleButton.setVisibility(View.VISIBLE);
                    } else {
                        rescheduleButton.setVisibility(View.GONE);
                    }
                } else {
                    rescheduleButton.setVisibility(View.GONE);
                }
            }

            // For both P and EX the updated-by row is hidden and the status row carries the state.
            jointInspectionUpdatedByLayout.setVisibility(View.GONE);
            jointInspectionStatusLayout.setVisibility(View.VISIBLE);

        } else if (status.equals("A")) {
            try {
                String dateTime = jointInspectionDetails.getApprovedSchedule().getDate();
                if (TextUtils.isEmpty(dateTime) || dateTime.equalsIgnoreCase("null")) {
                    jointInspectionDateTime1Text.setText("-");
                } else {
                    jointInspectionDateTime1TitleText.setText(getResources().getString(R.string.txt_date_and_time));
                    jointInspectionDateTime1TitleText.setText(getResources().getString(R.string.txt_date_and_time));
                    jointInspectionDateTime1Text.setText(dateTime);
                    jointInspectionDateTime1Layout.setVisibility(View.VISIBLE);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                jointInspectionDateTime1Text.setText("-");
            }

            String updatedBy = jointInspectionDetails.getFormattedName();
            if (TextUtils.isEmpty(updatedBy) || updatedBy.equalsIgnoreCase("null")) {
                jointInspectionDateTime2Text.setText("-");
            } else {
                jointInspectionDateTime2TitleText.setText(getResources().getString(R.string.txt_updated_by));
                jointInspectionDateTime2Text.setText(updatedBy);
                jointInspectionDateTime2Layout.setVisibility(View.VISIBLE);
            }

            String remark = jointInspectionDetails.getFormattedRemark();
            if (TextUtils.isEmpty(remark) || remark.equalsIgnoreCase("null")) {
                jointInspectionRemarkText.setText("-");
            } else {
                jointInspectionRemarkText.setText(remark);
                jointInspectionRemarkLayout.setVisibility(View.VISIBLE);
            }


            jointInspectionUpdatedByLayout.setVisibility(View.GONE);
            jointInspectionStatusLayout.setVisibility(View.GONE);
            confirmScheduleButton.setVisibility(View.GONE);

            // When the approved time has passed, reschedule is hidden, and allowed staff or owner
            // get the expired panel with absent shown below 3 attempts. An attempts value that
            // does not parse throws before the panel is made visible, so it stays hidden. Before
            // that time reschedule follows isAllowed alone, so residents, who keep isAllowed true,
            // also see it.
            try {
                if (jointInspectionDetails.hasApprovalPassed()) {
                    rescheduleButton.setVisibility(View.GONE);
                    if (isStaffOrOwner && isAllowed) {
                        try {
                            int currentAttempt = Integer.parseInt(reportDetails.getAttempt());
                            if (currentAttempt >= 3) {
                                absentButton.setVisibility(View.GONE);
                            } else {
                                absentButton.setVisibility(View.VISIBLE);
                            }
                            jointInspectionExpiredLayout.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            Log.d("DRDetailsFragment", "exception", e);
                        }
                    }
                } else {
                    if (isAllowed) {
                        rescheduleButton.setVisibility(View.VISIBLE);
                    } else {
                        rescheduleButton.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                Log.e("DRDetailsFragment", "exception", e);
            }
        }

        // Runs for every joint inspection status, including ones the branches above do not handle.
        jointInspectionContentLayout.setVisibility(View.VISIBLE);
        noScheduleJointInspectionLayout.setVisibility(View.GONE);
    }

    /**
     * Must run after onCreate(Bundle) has set isStaffOrOwner and userRole, which the tail reads.
     * Residents lose admin remark, and CONTRACTOR loses both admin remark and inquiry progress.
     * Staff or owner with any other role keep both.
     */
    private void bindViews(View view) {
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        toolbarBackButton = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        // The settings icon is looked up inside the toolbar layout, not the whole view.
        toolbarIconButton = (ImageButton) toolbarLayout.findViewById(R.id.toolbar_icon);
        statusText = (TextView) view.findViewById(R.id.tv_status);
        ticketIdText = (TextView) view.findViewById(R.id.tv_ticket_id);
        dateTimeText = (TextView) view.findViewById(R.id.tv_date_time);
        lotNoText = (TextView) view.findViewById(R.id.tv_lot_no);
        unitNoText = (TextView) view.findViewById(R.id.tv_unit_no);
        reportedByText = (TextView) view.findViewById(R.id.tv_reported_by);
        relationshipText = (TextView) view.findViewById(R.id.tv_relationship);
        daysTakenText = (TextView) view.findViewById(R.id.tv_days_taken);
        dueDateText = (TextView) view.findViewById(R.id.tv_due_date);
        defectItemsText = (TextView) view.findViewById(R.id.tv_defect_items);
        jointInspectionDateTime1TitleText = (TextView) view.findViewById(R.id.tv_join_inspection_date_time_1_title);
        jointInspectionDateTime2TitleText = (TextView) view.findViewById(R.id.tv_join_inspection_date_time_2_title);
        jointInspectionDateTime1Text = (TextView) view.findViewById(R.id.tv_joint_inspection_date_time_1);
        jointInspectionDateTime2Text = (TextView) view.findViewById(R.id.tv_joint_inspection_date_time_2);
        jointInspectionRemarkText = (TextView) view.findViewById(R.id.tv_joint_inspection_remark);
        jointInspectionUpdatedByText = (TextView) view.findViewById(R.id.tv_joint_inspection_updated_by);
        jointInspectionStatusText = (TextView) view.findViewById(R.id.tv_joint_inspection_status);
        attemptsText = (TextView) view.findViewById(R.id.tv_attempts);
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        jointInspectionLayout = (LinearLayout) view.findViewById(R.id.ll_joint_inspection);
        jointInspectionContentLayout = (LinearLayout) view.findViewById(R.id.ll_joint_inspection_content);
        noScheduleJointInspectionLayout = (LinearLayout) view.findViewById(R.id.ll_no_schedule_joint_inspection);
        jointInspectionDateTime1Layout = (LinearLayout) view.findViewById(R.id.ll_joint_inspection_date_time_1);
        jointInspectionDateTime2Layout = (LinearLayout) view.findViewById(R.id.ll_joint_inspection_date_time_2);
        jointInspectionRemarkLayout = (LinearLayout) view.findViewById(R.id.ll_joint_inspection_remark);
        jointInspectionUpdatedByLayout = (LinearLayout) view.findViewById(R.id.ll_joint_inspection_updated_by);
        jointInspectionStatusLayout = (LinearLayout) view.findViewById(R.id.ll_joint_inspection_status);
        defectItemsLayout = (LinearLayout) view.findViewById(R.id.ll_defect_items);
        adminRemarkLayout = (LinearLayout) view.findViewById(R.id.ll_admin_remark);
        inquiryProgressLayout = (LinearLayout) view.findViewById(R.id.ll_inquiry_progress_update);
        ticketIdLayout = (LinearLayout) view.findViewById(R.id.ll_ticket_id);
        dateTimeLayout = (LinearLayout) view.findViewById(R.id.ll_date_time);
        lotNoLayout = (LinearLayout) view.findViewById(R.id.ll_lot_no);
        unitNoLayout = (LinearLayout) view.findViewById(R.id.ll_unit_no);
        reportedByLayout = (LinearLayout) view.findViewById(R.id.ll_reported_by);
        relationshipLayout = (LinearLayout) view.findViewById(R.id.ll_relationship);
        daysTakenLayout = (LinearLayout) view.findViewById(R.id.ll_days_taken);
        dueDateLayout = (LinearLayout) view.findViewById(R.id.ll_due_date);
        contentLayout = (LinearLayout) view.findViewById(R.id.ll_content);
        jointInspectionExpiredLayout = (LinearLayout) view.findViewById(R.id.ll_joint_inspection_expired);
        attemptsLayout = (LinearLayout) view.findViewById(R.id.ll_attempts);
        scheduleButton = (Button) view.findViewById(R.id.btn_schedule);
        confirmScheduleButton = (Button) view.findViewById(R.id.btn_confirm_schedule);
        rescheduleButton = (Button) view.findViewById(R.id.btn_reschedule);
        absentButton = (Button) view.findViewById(R.id.btn_absent);
        unsatisfiedButton = (Button) view.findViewById(R.id.btn_unsatisfied);

        // The gear image is set as the button background, not as its image source.
        toolbarIconButton.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.icn_setting_white));

        if (!isStaffOrOwner) {
            adminRemarkLayout.setVisibility(View.GONE);
            return;
        } else {
            if (!userRole.equalsIgnoreCase("CONTRACTOR"))
                return;
        }

        adminRemarkLayout.setVisibility(View.GONE);
        inquiryProgressLayout.setVisibility(View.GONE);
    }

    /**
     * Attaches all listeners on the bound views. Most of them open a child screen with the same
     * hide, add and back-stack transaction as the settings dialog, passing ticketId and, where
     * needed, values read from reportDetails when clicked. These reads need a completed load;
     * before one, reportDetails is null.
     */
    private void setupClickListeners() {
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A screen opened from NotificationDialogActivity leaves through the activity's
                // back handling; any other source pops this fragment's back-stack entry.
                // sourceFragment must be non-null here.
                if (sourceFragment.equals("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                    getActivity().getSupportFragmentManager().popBackStack();
                }


            }
        });

        // Opens the actions dialog built from the current reportDetails, so its entries reflect
        // the last successful load.
        toolbarIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsDialog();
            }
        });

        // Starts a first scheduling round; RESCHEDULE, AB and US below open the same screen in
        // other modes.
        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment jointInspectionScheduleFragment = new DefectReportJointInspectionScheduleFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("schedule_type", "SCHEDULE");
                bundle.putString("fragment_from", "DRDetailsFragment");
                bundle.putString("ticket_id", ticketId);
                jointInspectionScheduleFragment.setArguments(bundle);

                FragmentTransaction fragmentTransition = fm.beginTransaction();
                fragmentTransition.hide(DefectReportDetailsFragment.this);
                fragmentTransition.add(R.id.frame_container, jointInspectionScheduleFragment);
                fragmentTransition.addToBackStack("DRDetailsFragment");
                fragmentTransition.commit();
            }
        });

        // Opens time selection only when a schedule list exists and is non-empty. A null joint
        // inspection or details is caught while reading the list and leaves an empty list, so
        // nothing happens.
        confirmScheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Schedule> scheduleList = new ArrayList<>();

                try {
                    scheduleList = reportDetails.getJointInspection().getDetails().getSchedules();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                if (scheduleList != null && scheduleList.size() > 0) {
                    Fragment selectJointInspectionTimeFragment = new DefectReportJointInspectionSelectTimeFragment();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("fragment_from", "DRDetailsFragment");
                    bundle.putString("ticket_id", ticketId);
                    // The inspection id and the formatted remark go with the schedules, so the
                    // selection screen can submit a confirmation for that inspection.
                    bundle.putString("inspection_id", reportDetails.getJointInspection().getDetails().getInspectionId());
                    bundle.putString("remark", reportDetails.getJointInspection().getDetails().getFormattedRemark());
                    bundle.putSerializable("schedule_list", scheduleList);
                    selectJointInspectionTimeFragment.setArguments(bundle);
                    FragmentTransaction fragmentTransition = fm.beginTransaction();
                    fragmentTransition.hide(DefectReportDetailsFragment.this);
                    fragmentTransition.add(R.id.frame_container, selectJointInspectionTimeFragment);
                    fragmentTransition.addToBackStack("DRDetailsFragment");
                    fragmentTransition.commit();
                }
            }
        });

        rescheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment jointInspectionScheduleFragment = new DefectReportJointInspectionScheduleFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("schedule_type", "RESCHEDULE");
                bundle.putString("fragment_from", "DRDetailsFragment");
                bundle.putString("ticket_id", ticketId);
                jointInspectionScheduleFragment.setArguments(bundle);

                FragmentTransaction fragmentTransition = fm.beginTransaction();
                fragmentTransition.hide(DefectReportDetailsFragment.this);
                fragmentTransition.add(R.id.frame_container, jointInspectionScheduleFragment);
                fragmentTransition.addToBackStack("DRDetailsFragment");
                fragmentTransition.commit();
            }
        });

        // AB and US both pass the inspection id, read from reportDetails at click time, so the
        // joint inspection details must be present.
        absentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment jointInspectionScheduleFragment = new DefectReportJointInspectionScheduleFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("schedule_type", "AB");
                bundle.putString("fragment_from", "DRDetailsFragment");
                bundle.putString("ticket_id", ticketId);
                bundle.putString("inspection_id", reportDetails.getJointInspection().getDetails().getInspectionId());
                jointInspectionScheduleFragment.setArguments(bundle);

                FragmentTransaction fragmentTransition = fm.beginTransaction();
                fragmentTransition.hide(DefectReportDetailsFragment.this);
                fragmentTransition.add(R.id.frame_container, jointInspectionScheduleFragment);
                fragmentTransition.addToBackStack("DRDetailsFragment");
                fragmentTransition.commit();
            }
        });

        unsatisfiedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment jointInspectionScheduleFragment = new DefectReportJointInspectionScheduleFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("schedule_type", "US");
                bundle.putString("fragment_from", "DRDetailsFragment");
                bundle.putString("ticket_id", ticketId);
                bundle.putString("inspection_id", reportDetails.getJointInspection().getDetails().getInspectionId());
                jointInspectionScheduleFragment.setArguments(bundle);

                FragmentTransaction fragmentTransition = fm.beginTransaction();
                fragmentTransition.hide(DefectReportDetailsFragment.this);
                fragmentTransition.add(R.id.frame_container, jointInspectionScheduleFragment);
                fragmentTransition.addToBackStack("DRDetailsFragment");
                fragmentTransition.commit();
            }
        });

        // The item listing gets the ticket number, the status and all cases, so it can show them
        // without loading again.
        defectItemsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment defectItemListingFragment = new DefectReportItemListingFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", "DRDetailsFragment");
                bundle.putString("ticket_id", ticketId);
                bundle.putString("ticket_no", reportDetails.getTicketNo());
                bundle.putString("status", reportDetails.getStatus());
                bundle.putSerializable("defect_item_list", reportDetails.getCases());
                defectItemListingFragment.setArguments(bundle);

                FragmentTransaction fragmentTransition = fm.beginTransaction();
                fragmentTransition.hide(DefectReportDetailsFragment.this);
                fragmentTransition.add(R.id.frame_container, defectItemListingFragment);
                fragmentTransition.addToBackStack("DRDetailsFragment");
                fragmentTransition.commit();
            }
        });

        // Only reachable for staff or owner whose role is not CONTRACTOR, because bindViews hides
        // this row for everyone else; the inquiry progress row is hidden for CONTRACTOR.
        adminRemarkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment adminRemarkFragment = new DefectReportAdminRemarkFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", "DRDetailsFragment");
                bundle.putString("ticket_id", ticketId);
                adminRemarkFragment.setArguments(bundle);

                FragmentTransaction fragmentTransition = fm.beginTransaction();
                fragmentTransition.hide(DefectReportDetailsFragment.this);
                fragmentTransition.add(R.id.frame_container, adminRemarkFragment);
                fragmentTransition.addToBackStack("DRDetailsFragment");
                fragmentTransition.commit();
            }
        });

        inquiryProgressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment inquiryProgressFragment = new DefectReportInquiryProgressFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", "DRDetailsFragment");
                bundle.putString("ticket_id", ticketId);
                inquiryProgressFragment.setArguments(bundle);

                FragmentTransaction fragmentTransition = fm.beginTransaction();
                fragmentTransition.hide(DefectReportDetailsFragment.this);
                fragmentTransition.add(R.id.frame_container, inquiryProgressFragment);
                fragmentTransition.addToBackStack("DRDetailsFragment");
                fragmentTransition.commit();
            }
        });
    }

}
