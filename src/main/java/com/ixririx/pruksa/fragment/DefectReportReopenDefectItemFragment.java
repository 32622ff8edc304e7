/*
 * Lists the defect cases passed in the fragment arguments, lets the user tick some of them, and
 * asks the web service to reopen the ticked cases. onCreate reads the session token and the bundle
 * arguments. onCreateView then builds the views, wires the listeners and fills the list with every
 * selection flag cleared. Ticking a row adds its Case to selectedCases and unticking removes it;
 * the submit button joins their ids with commas and calls submitReopen, which checks connectivity
 * before starting reopenDefectItemTask. On success the task sends two refresh broadcasts and shows
 * a dialog whose OK button pops the back stack; on failure it shows a toast.
 */
package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.entity.DefectReport.Case;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

public class DefectReportReopenDefectItemFragment extends Fragment {

    public static final String TAG = "DefectReportReopenDefectItemFragment";

    private String fragmentFrom;
    private String ticketId;
    /**
     * Sent as the sAction request parameter, so it picks which server operation runs.
     */
    private String reopenAction = "reOpenUnsolvedCase";

    private RequestParams requestParams = new RequestParams();
    private AlertDialog dialog;
    /**
     * Written by doInBackground on the worker thread and read by onPostExecute on the main thread;
     * AsyncTask makes the worker's writes visible to onPostExecute.
     */
    private Boolean success;
    private String errorMessage;
    private ArrayList<Case> defectItems;
    private DefectItemAdapter adapter;
    SessionManager sessionManager;
    /**
     * Shared by the adapter's checkbox listener, which adds and removes cases, and the submit
     * listener, which reads their ids; it holds cases in the order they were ticked.
     */
    ArrayList<Case> selectedCases = new ArrayList<>();
    /**
     * Rebuilt from selectedCases on every submit click and passed to the task as arrCaseId.
     */
    private String selectedCaseIds = "";
    private HashMap<String, Object> response;

    //Widgets and layouts
    private TextView titleView;
    private ImageButton backButton;
    private ListView defectItemList;
    private Button submitButton;

    private String token = "", companyId = "", userId = "", userType = "";

    /**
     * Builds a non-cancelable dialog from dialog_common, so only the OK button closes it; that
     * button also leaves this screen.
     */
    private void showSuccessDialog() {

        View promptsView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // Set layout view to alert dialog builder
        alertDialogBuilder.setView(promptsView);

        alertDialogBuilder.setCancelable(false);

        final LinearLayout rootLayout = promptsView.findViewById(R.id.layout_root);
        final Button btnOK = promptsView.findViewById(R.id.btn_ok);

        final TextView tvMsg = promptsView.findViewById(R.id.tv_msg);
        final ImageView imgIcon = promptsView.findViewById(R.id.img_icon);

        // The custom dialog and button backgrounds are set only on API 21 and later; older
        // versions keep the layout defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            btnOK.setBackgroundResource(R.drawable.common_dialog_button);

        }

        try {

            imgIcon.setImageResource(R.drawable.dialog_icon_thick);
            tvMsg.setText(getResources().getString(R.string.txt_reopen_defect_item_success_msg));

        } catch (Exception ex) {
            Log.e(TAG, "" + ex.getMessage());

        }

        dialog = alertDialogBuilder.create();

        // Makes the window background transparent so only the inflated layout's own background is
        // visible around the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();


                // Popping the back stack removes this fragment once the reopen has succeeded.
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });

    }

    /**
     * Sends one reopen request off the main thread; the result is passed through the outer fields
     * success and errorMessage.
     */
    private class reopenDefectItemTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String ticketId;
        private final String caseIds;

        reopenDefectItemTask(String action, String token, String ticketId, String caseIds) {

            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.caseIds = caseIds;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog opened here is closed in onPostExecute whether or not the
            // request succeeded.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));

        }

        @Override
        protected Void doInBackground(Void... params) {

            // A fresh RequestParams on each run, so values from an earlier request are not carried
            // over.
            requestParams = new RequestParams();

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iTicketId", ticketId);
            // caseIds is the comma-joined string built on submit, for example "7,9".
            requestParams.put("arrCaseId", caseIds);

            response = webService.sendRequest(requestParams);

            // Boolean.parseBoolean is true only for the text "true", ignoring case, so any other
            // value, such as "1", takes the failure branch.
            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // The request can finish after the fragment has been detached; without this check
            // getActivity() and getResources() would have no activity.
            if (isAdded()) {

                if (success) {

                    // Both broadcasts carry show_progress=false, so their receivers are asked to
                    // refresh without showing their own progress indicator.
                    Intent getDefectDetails = new Intent("com.ixririx.pruksa.defect_report.get_defect_details");
                    getDefectDetails.putExtra("show_progress", false);
                    getActivity().sendBroadcast(getDefectDetails);

                    Intent refreshReportListing = new Intent("com.ixririx.pruksa.defect_report.refresh_report_listing");
                    refreshReportListing.putExtra("show_progress", false);
                    getActivity().sendBroadcast(refreshReportListing);

                    showSuccessDialog();

                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
                }

            }

        }

    }

    /**
     * Binds each Case to a row with type, item, remark and a checkbox, and keeps selectedCases in
     * step with the checkboxes.
     */
    private class DefectItemAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<Case> cases = new ArrayList<>();
        public LayoutInflater inflater = null;

        DefectItemAdapter(Context context, ArrayList<Case> cases) {
            this.context = context;
            this.cases = cases;

            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d(TAG, "defect item list: " + this.cases);

        }

        @Override
        public int getCount() {
            return cases.size();
        }

        @Override
        public Case getItem(int position) {
            return cases.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id; the adapter does not use the case id here.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            try {

                final ViewHolder finalHolder;

                // A new row is inflated only when there is no recycled view; its child views are
                // cached in a ViewHolder stored as the view tag.
                if (convertView == null) {

                    convertView = inflater.inflate(R.layout.list_single_item_defect_item, null);
                    finalHolder = new ViewHolder();
                    finalHolder.defectTypeView = (TextView) convertView.findViewById(R.id.tv_defect_type);
                    finalHolder.defectItemView = (TextView) convertView.findViewById(R.id.tv_defect_item);
                    finalHolder.defectRemarkView = (TextView) convertView.findViewById(R.id.tv_defect_remark);
                    finalHolder.remarkLayout = (RelativeLayout) convertView.findViewById(R.id.rl_defect_remark);
                    finalHolder.statusLayout = (RelativeLayout) convertView.findViewById(R.id.rl_defect_status);
                    finalHolder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_select);
                    convertView.setTag(finalHolder);

                } else {
                    finalHolder = (ViewHolder) convertView.getTag();
                }

                final Case caseItem = getItem(position);

                final String caseType = caseItem.getType();
                final String caseItemName = caseItem.getItem();
                final String caseRemark = caseItem.getFormattedRemark();

                // This screen hides the status area and always shows the checkbox and remark area.
                finalHolder.statusLayout.setVisibility(View.GONE);

                // Recycled rows keep the previous row's checkbox state, so it is reset from the
                // case's own selected flag on every bind.
                finalHolder.checkBox.setChecked(caseItem.isSelected());
                finalHolder.checkBox.setVisibility(View.VISIBLE);

                // An empty value, or the literal text "null" in any case, is shown as "-"; the
                // same rule is applied to item and remark.
                if (TextUtils.isEmpty(caseType) || caseType.equalsIgnoreCase("null")) {
                    finalHolder.defectTypeView.setText("-");
                } else {
                    finalHolder.defectTypeView.setText(caseType);
                }

                if (TextUtils.isEmpty(caseItemName) || caseItemName.equalsIgnoreCase("null")) {
                    finalHolder.defectItemView.setText("-");
                } else {
                    finalHolder.defectItemView.setText(caseItemName);
                }

                if (TextUtils.isEmpty(caseRemark) || caseRemark.equalsIgnoreCase("null")) {
                    finalHolder.defectRemarkView.setText("-");
                } else {
                    finalHolder.defectRemarkView.setText(caseRemark);
                }

                finalHolder.remarkLayout.setVisibility(View.VISIBLE);

                // The listener is replaced on every bind so that it refers to the case now shown
                // in this possibly recycled row.
                finalHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.d(TAG, "case id: " + caseItem.getId());

                        // When the click listener runs, isChecked() already shows the new state,
                        // so false here means the user just unticked the box.
                        if (!finalHolder.checkBox.isChecked()) { //unchecking

                            // The case is found by id, not by reference; only the first match is
                            // removed and its selected flag is cleared.
                            for (int x = 0; x < selectedCases.size(); x++) {
                                String caseId = selectedCases.get(x).getId();

                                if (caseItem.getId().equals(caseId)) {
                                    caseItem.setSelected(false);
                                    selectedCases.remove(selectedCases.get(x));
                                    break;
                                }
                            }

                        } else { // checking
                            // Ticking appends the case and sets its flag so the tick survives row
                            // recycling.
                            selectedCases.add(caseItem);
                            caseItem.setSelected(true);
                        }
                    }
                });

            } catch (Exception e) {
                // Any exception while binding is only printed, and the row view is returned as it
                // stands.
                e.printStackTrace();
            }

            return convertView;
        }

        private class ViewHolder {
            TextView defectTypeView;
            TextView defectItemView;
            TextView defectRemarkView;
            RelativeLayout remarkLayout;
            RelativeLayout statusLayout;
            CheckBox checkBox;
        }
    }

    /**
     * Starts the request only when both the network and the host are reachable; otherwise it
     * closes any progress dialog and shows the matching message.
     */
    private void submitReopen() {

        String msg = "";

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {

                // The task is asynchronous, so this method returns before the server answers and
                // the result is handled in onPostExecute.
                new reopenDefectItemTask(reopenAction, token, ticketId, selectedCaseIds)
                        .execute();

                CommonUtilities.loggedOutFlag = false;
                return;

            } else {
                CommonUtilities.dismissProgressDialog();
                msg = getResources().getString(R.string.lost_connection_to_host);
            }


        } else {

            CommonUtilities.dismissProgressDialog();
            msg = getResources().getString(R.string.no_internet_connection);
        }

        CommonUtilities.showMessageDialog(getActivity(), msg, false);

    }

    /**
     * Clears every case's selected flag before binding, so the list always opens with nothing
     * ticked, whatever flags the cases arrived with.
     */
    private void populateList() {

        for (int x = 0; x < defectItems.size(); x++) {
            defectItems.get(x).setSelected(false);
        }

        adapter = new DefectItemAdapter(getActivity(), defectItems);
        defectItemList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_defect_report_reopen_defect_item, container, false);

        // initViews must run first because setListeners and populateList use the views it looks
        // up.
        initViews(view);
        setListeners();
        populateList();

        return view;
    }

    public void initViews(View view) {

        titleView = view.findViewById(R.id.toolbar_title);
        backButton = view.findViewById(R.id.toolbar_back_btn);

        // Keeps the soft keyboard hidden while this screen is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        defectItemList = view.findViewById(R.id.lv_defect_item);
        submitButton = view.findViewById(R.id.btn_submit);

        titleView.setText(getResources().getString(R.string.txt_reopen_defect_items));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity());

        // validate session
        if (sessionManager.isLoggedIn()) {
            sessionManager.redirectToLogin();

            // get user details
            HashMap<String, String> user = sessionManager.getUserDetails();

            // extract session data
            token = user.get("token");
            companyId = user.get("companyid");
            userId = user.get("userid");
            userType = user.get("usertype");
        }

        Bundle args = this.getArguments();

        // With no arguments, ticketId and defectItems stay null.
        if (args != null) {

            fragmentFrom = args.getString("fragment_from");
            ticketId = args.getString("ticket_id");
            // defect_item is expected to be a serialized ArrayList of Case; the cast is unchecked.
            defectItems = (ArrayList<Case>) args.getSerializable("defect_item");

            Log.d(TAG, "bundle: " + args);
        }
    }

    public void setListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back pops this fragment and also hides the activity's support action bar.
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

            }
        });


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cleared first so ids from an earlier click are not repeated.
                selectedCaseIds = "";

                for (int x = 0; x < selectedCases.size(); x++) {

                    String caseId = selectedCases.get(x).getId();

                    // A comma is added after every id except the last one; for ids "7" and "9" the
                    // result is "7,9".
                    if (x == selectedCases.size() - 1) {
                        selectedCaseIds = selectedCaseIds + caseId;
                    } else {
                        selectedCaseIds = selectedCaseIds + caseId + ",";
                    }
                }

                // An empty string means no case is ticked, so the user gets a toast and no request
                // is sent.
                if (TextUtils.isEmpty(selectedCaseIds)) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_at_least_one_item), Toast.LENGTH_SHORT).show();
                } else {
                    Log.d(TAG, "selected case: " + selectedCaseIds);
                    submitReopen();
                }

            }
        });

    }

}
