/*
 * Builds a new incident report from a form, sends it with WebService, then uploads each picked
 * file against the report id the reply returns. Creating the view fetches the incident types, and
 * when they arrive they fill the spinner behind a placeholder row before onIncidentTypesLoaded
 * runs. Submit validates the inputs and copies them into fields. A ReportTask for the submit
 * action then sends them, parses the reply and uploads the attachments one at a time on its worker
 * thread. Each ReportTask rebuilds the shared requestParams, response and success fields, and
 * onPostExecute picks the follow-up by comparing its action with == against the action fields.
 * getTitle, onIncidentTypesLoaded, putReportParams, parseReply, onReportSaved and onReportLoaded
 * are the hooks a subclass overrides.
 */
package com.ixririx.pruksa.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for a new incident report: incident type, priority, location, remark, whether it may be
 * shared, and attachments. The report is sent with addReport3 and each attachment with
 * addReportAttachment2; the report listings are then told to refresh. ReportEditFragmentNew
 * reuses the form for an existing report.
 */
public class ReportAddFragmentNew extends Fragment {

    /**
     * Sent as sPriority; the spinner shows them in this order.
     */
    static final String[] PRIORITIES = {"HIGH", "MEDIUM", "LOW"};

    /**
     * ReportTask and parseReply compare actions with ==, so every task must be built from these
     * fields themselves; an equal string built elsewhere would match no branch.
     */
    String incidentTypeAction = "getIncidentTypes";
    String submitAction = "addReport3";
    String attachmentAction = "addReportAttachment2";

    /**
     * requestParams, response and success belong to the fragment, are written by each ReportTask
     * on its worker thread and are read back in onPostExecute, so they describe the latest
     * request.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> response;
    Boolean success = false;
    SessionManager sessionManager;

    /**
     * Read once in onCreate and sent as sToken with every request, attachments included.
     */
    String token = "";
    /**
     * Set from the addReport3 reply; the edit screen gets it from its arguments.
     */
    String reportId = "";
    /**
     * Filled from the inputs when submit passes validation, or by the edit screen's parseReply;
     * allowShare holds "Y" or "N".
     */
    String incidentId = "", priority = "", location = "", locationRemark = "", remark = "", allowShare = "N";

    /**
     * Parallel lists in reply order: spinner position p shows incidentNames at p - 1, because
     * position 0 is the placeholder row.
     */
    ArrayList<String> incidentIds = new ArrayList<>();
    ArrayList<String> incidentNames = new ArrayList<>();
    /**
     * Paths of picked files in pick order; the same path can be added more than once.
     */
    ArrayList<String> attachments = new ArrayList<>();

    ImageButton backButton, addAttachmentButton;
    TextView hostNameView;
    Spinner incidentTypeSpinner, prioritySpinner;
    EditText locationInput, locationRemarkInput, remarkInput;
    Switch allowShareSwitch;
    LinearLayout attachmentLayout;
    Button submitButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        token = sessionManager.getUserDetails().get("token");
        Log.d("ReportAddFragmentNew", "bundle: " + getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_add_new, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        incidentTypeSpinner = (Spinner) view.findViewById(R.id.spin_incident_type);
        prioritySpinner = (Spinner) view.findViewById(R.id.spin_priority);
        locationInput = (EditText) view.findViewById(R.id.edt_location);
        locationRemarkInput = (EditText) view.findViewById(R.id.edt_location_remark);
        remarkInput = (EditText) view.findViewById(R.id.edt_remark);
        allowShareSwitch = (Switch) view.findViewById(R.id.sw_allow_share);
        addAttachmentButton = (ImageButton) view.findViewById(R.id.img_add_attachment);
        attachmentLayout = (LinearLayout) view.findViewById(R.id.ll_attachments);
        submitButton = (Button) view.findViewById(R.id.btn_submit);

        // getTitle gives the heading and also tells the add screen from the edit screen in the
        // back button.
        hostNameView.setText(getResources().getString(getTitle()));
        ArrayAdapter<String> priorityAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, new String[]{
                getResources().getString(R.string.txt_high_priority), getResources().getString(R.string.txt_medium_priority),
                getResources().getString(R.string.txt_low_priority)});
        priorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prioritySpinner.setAdapter(priorityAdapter);
        // Position 1 maps to MEDIUM in PRIORITIES, so MEDIUM is preselected.
        prioritySpinner.setSelection(1);

        setListeners();
        if (checkConnection()) {
            // If the check fails, the incident spinner gets no adapter, its selected position
            // stays -1, and submit only shows the select-type toast.
            new ReportTask(incidentTypeAction).execute();
        }
        return view;
    }

    int getTitle() {
        return R.string.txt_new_report;
    }

    /**
     * Runs once the incident types are in the spinner. The edit screen loads the report here.
     */
    void onIncidentTypesLoaded() {
    }

    /**
     * Runs after the report and its attachments were saved.
     */
    void onReportSaved() {
        // Pops this form and shows the action bar that onCreateView hid, then reports success.
        getActivity().getSupportFragmentManager().popBackStack();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.txt_report_submitted_success_msg), false);
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
                // The action bar is shown again only on the add screen; the edit screen goes back
                // with it still hidden.
                if (getTitle() == R.string.txt_new_report) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                }
            }
        });

        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    openFilePicker();
                } else {
                    // Request code 102 is the one onRequestPermissionsResult waits for before
                    // opening the picker.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Old errors are cleared first, and the checks below stop at the first failure, so
                // at most one field is flagged per tap.
                locationInput.setError(null);
                remarkInput.setError(null);
                location = locationInput.getText().toString();
                locationRemark = locationRemarkInput.getText().toString();
                remark = remarkInput.getText().toString();

                // A value of 0 or less covers both the placeholder row and a spinner with no
                // adapter (-1).
                if (incidentTypeSpinner.getSelectedItemPosition() <= 0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_incident_type), Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(location)) {
                    locationInput.setError(getString(R.string.error_field_required));
                    locationInput.requestFocus();
                } else if (TextUtils.isEmpty(remark)) {
                    remarkInput.setError(getString(R.string.error_field_required));
                    remarkInput.requestFocus();
                } else if (checkConnection()) {
                    // The placeholder shifts positions by one: spinner position 3 reads
                    // incidentIds.get(2).
                    incidentId = incidentIds.get(incidentTypeSpinner.getSelectedItemPosition() - 1);
                    // Spinner positions 0, 1 and 2 match PRIORITIES, so position 2 sends "LOW".
                    priority = PRIORITIES[prioritySpinner.getSelectedItemPosition()];
                    allowShare = allowShareSwitch.isChecked() ? "Y" : "N";
                    new ReportTask(submitAction).execute();
                }
            }
        });
    }

    boolean checkConnection() {
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            // Every failure path closes any open progress dialog, because callers such as the edit
            // screen's onIncidentTypesLoaded can run while one is up.
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
            return false;
        }
        if (!CommonUtilities.isHostReachable()) {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            return false;
        }
        // The flag is reset only when both checks pass.
        CommonUtilities.loggedOutFlag = false;
        return true;
    }

    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Request code 1 is the one onActivityResult accepts.
        startActivityForResult(intent, 1);
        CommonUtilities.popupShownFlag = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial or an empty result array leaves the picker closed, with no message.
        if (requestCode == 102 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFilePicker();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and picks with no data are ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            // A null path is refused with the same message as a file over the size limit.
            String path = ReportAddProgressUpdateFragment.getFilePath(getActivity(), data.getData());
            // Files over 25 MB are refused, as on the other report screens.
            if (path == null || new File(path).length() > 25L * 1048576) {
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.txt_upload_attachment_failed_msg), false);
            } else {
                attachments.add(path);
                showAttachments();
            }
        }
    }

    /**
     * One row per picked file; tapping a row removes it.
     */
    void showAttachments() {
        // The list is rebuilt from scratch on every change so the rows always match attachments.
        attachmentLayout.removeAllViews();
        for (final String path : attachments) {
            TextView row = new TextView(getActivity());
            // Only the text after the last slash is shown, e.g. "/sdcard/Download/a.pdf" shows as
            // "a.pdf".
            row.setText(path.substring(path.lastIndexOf("/") + 1));
            row.setPadding(0, 12, 0, 12);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove(Object) drops the first equal entry, so with a path added twice one
                    // tap removes one copy.
                    attachments.remove(path);
                    showAttachments();
                }
            });
            attachmentLayout.addView(row);
        }
    }

    void showIncidentTypes() {
        ArrayList<String> names = new ArrayList<>();
        // The placeholder goes first, which is why positions run one ahead of incidentIds.
        names.add(getResources().getString(R.string.txt_please_select));
        names.addAll(incidentNames);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        incidentTypeSpinner.setAdapter(adapter);
    }

    /**
     * Fills the request for the submit action; the edit screen adds the report id.
     */
    void putReportParams() {
        requestParams.put("iIncidentId", incidentId);
        requestParams.put("sPriority", priority);
        // The free texts pass through encodeText; the edit screen's onReportLoaded applies
        // decodeText when filling the form.
        requestParams.put("sLocation", CommonUtilities.encodeText(location));
        requestParams.put("sLocationRemark", CommonUtilities.encodeText(locationRemark));
        requestParams.put("sRemark", CommonUtilities.encodeText(remark));
        requestParams.put("sAllowShare", allowShare);
    }

    /**
     * Loads data into the fields on the worker thread; the edit screen parses the report here.
     */
    void parseReply(String action, String data) throws JSONException {
        // Runs inside doInBackground, so it sets fields only; views are filled later in
        // onPostExecute.
        if (action == incidentTypeAction) {
            JSONArray types = new JSONArray(data);
            // Both lists are cleared so that a repeated load replaces the types instead of
            // appending to them.
            incidentIds.clear();
            incidentNames.clear();
            for (int i = 0; i < types.length(); i++) {
                JSONObject type = types.getJSONObject(i);
                incidentIds.add(type.getString("incidentId"));
                incidentNames.add(type.getString("incidentName"));
            }
        } else if (action == submitAction && submitAction.equals("addReport3")) {
            reportId = new JSONObject(data).getString("reportId");
        }
    }

    /**
     * One task for every request of the form. For the submit action the attachments are uploaded
     * one after another on the same worker thread once the report exists.
     */
    class ReportTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        /**
         * Each task owns its WebService; the report request and its attachment uploads share it.
         */
        WebService webService = new WebService();
        /**
         * Set by any failed upload and read in onPostExecute; a failure does not stop the
         * remaining uploads.
         */
        boolean attachmentFailed = false;

        ReportTask(String action) {
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A fresh RequestParams per run keeps keys from an earlier request out of this one.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            if (action == submitAction) {
                putReportParams();
            } else if (!reportId.isEmpty()) {
                requestParams.put("iReportId", reportId);
            }

            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    parseReply(action, response.get("data").toString());
                    // Uploads start only after parseReply succeeds, so reportId is already set
                    // when they run.
                    if (action == submitAction) {
                        for (String path : attachments) {
                            uploadAttachment(path);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ReportAddFragmentNew", "Fail to catch json data. ");
                    // A parse failure skips every upload, and the flag is raised only if there
                    // were files to send; success stays true, so the save path still runs.
                    attachmentFailed = !attachments.isEmpty();
                }
            } else {
                Log.e("ReportAddFragmentNew", "Couldn't get any data from the url");
            }
            return null;
        }

        private void uploadAttachment(String path) {
            // Separate params keep the report's requestParams untouched; each file goes alone
            // under "attachment1".
            RequestParams attachmentParams = new RequestParams();
            attachmentParams.put("sAction", attachmentAction);
            attachmentParams.put("sToken", token);
            attachmentParams.put("sRequestType", "POST");
            attachmentParams.put("iReportId", reportId);
            try {
                attachmentParams.put("attachment1", new File(path));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A file that cannot be found is counted as failed and not sent.
                attachmentFailed = true;
                return;
            }
            HashMap<String, Object> attachmentResponse = webService.sendRequest(attachmentParams);
            Log.d("RESPONSE", String.valueOf(attachmentResponse));
            // String.valueOf turns a missing key into "null", which parses as false and counts as
            // a failure.
            if (!Boolean.parseBoolean(String.valueOf(attachmentResponse.get("success")))) {
                attachmentFailed = true;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is closed before the isAdded check, so it also closes when the fragment
            // has already gone.
            CommonUtilities.dismissProgressDialog();
            if (!isAdded()) return;

            if (!success) {
                // The server's own error text is shown for every failed action.
                CommonUtilities.showMessageDialog(getActivity(), response.get("error").toString(), false);
            } else if (action == incidentTypeAction) {
                showIncidentTypes();
                // The hook runs after the adapter is set, so a subclass can select items right
                // away.
                onIncidentTypesLoaded();
            } else if (action == submitAction) {
                // The refresh broadcast is sent before onReportSaved pops the form; the attachment
                // warning follows the success dialog.
                getActivity().sendBroadcast(new Intent("com.ixririx.pruksa.refresh_report_listing"));
                onReportSaved();
                if (attachmentFailed) CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.txt_upload_attachment_failed_msg), false);
            } else {
                // Only actions other than the type list and submit reach this branch, which is the
                // edit screen's getReport.
                onReportLoaded();
            }
        }
    }

    /**
     * Runs after the edit screen's own load request; nothing is loaded on the add screen.
     */
    void onReportLoaded() {
    }
}
