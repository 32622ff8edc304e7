/*
 * Reuses the add form to edit an existing report, taking the report id from the arguments and
 * swapping in its own submit action. After the types load, a getReport request fills the fields
 * through parseReply, and onReportLoaded then selects the matching spinner rows and sets the
 * texts. Saving sends iReportId together with the base fields, and after success any detail
 * fragments still held by the fragment manager reload before the form closes.
 */
package com.ixririx.pruksa.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits an incident report in the add form: the report is loaded with getReport, saved with
 * editReport2, and new attachments are added with addReportAttachment2. The report detail screen
 * underneath is reloaded on the way back.
 */
public class ReportEditFragmentNew extends ReportAddFragmentNew {

    private String getReportAction = "getReport";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaced after super.onCreate and before onCreateView starts any task, so every
        // ReportTask built from submitAction uses the edit action.
        submitAction = "editReport2";

        // The detail screen passes the id as text under "iReportId".
        reportId = getArguments().getString("iReportId");
    }

    @Override
    int getTitle() {
        return R.string.txt_edit_report;
    }

    @Override
    void onIncidentTypesLoaded() {
        // The report is requested only after the types are loaded, so the spinner rows exist when
        // onReportLoaded selects one.
        if (checkConnection()) {
            new ReportTask(getReportAction).execute();
        }
    }

    @Override
    void putReportParams() {
        requestParams.put("iReportId", reportId);
        super.putReportParams();
    }

    @Override
    void parseReply(String action, String data) throws JSONException {
        // The reply is an array with lowercase keys; each object overwrites the fields, so the
        // last one wins, and an empty array leaves them unchanged.
        if (action == getReportAction) {
            JSONArray reportArray = new JSONArray(data);
            for (int i = 0; i < reportArray.length(); i++) {
                JSONObject report = reportArray.getJSONObject(i);
                incidentId = report.getString("incidentid");
                priority = report.getString("priority");
                location = report.getString("location");
                locationRemark = report.getString("locationremark");
                remark = report.getString("remark");
                allowShare = report.getString("allowshare");
            }
        } else {
            super.parseReply(action, data);
        }
    }

    @Override
    void onReportLoaded() {
        // A missing id gives indexOf -1, which lands on the placeholder at 0; an id at index 2
        // selects position 3.
        incidentTypeSpinner.setSelection(incidentIds.indexOf(incidentId) + 1);
        // The case is ignored, so "low" selects 2; an unknown value gives -1, which is clamped to
        // 0, HIGH.
        prioritySpinner.setSelection(Math.max(0, Arrays.asList(PRIORITIES).indexOf(priority.toUpperCase())));
        locationInput.setText(CommonUtilities.decodeText(location));
        locationRemarkInput.setText(CommonUtilities.decodeText(locationRemark));
        remarkInput.setText(CommonUtilities.decodeText(remark));
        allowShareSwitch.setChecked(allowShare.equalsIgnoreCase("Y"));
    }

    @Override
    void onReportSaved() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Detail screens still held by the manager reload before the pop, so the one underneath
        // shows the saved values.
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof ReportDetailFragmentNew) {
                ((ReportDetailFragmentNew) fragment).loadReportDetail();
            }
        }
        fragmentManager.popBackStack();
        CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.txt_update_successful), false);
    }
}
