/*
 * Shows one ticket's defect items as a list and, on submit, marks the ticket complete through the
 * web service. The ticket id and the serialized Case list come from the fragment arguments, and
 * the session token comes from SessionManager; all are read in onCreate. Submit joins the case ids
 * into a comma list. A non-empty list first runs ReOpenUnsolvedCaseTask, whose success chains into
 * UpdtDefectTicketStatusTask with status "PS"; an empty list goes straight to the status update.
 * Both tasks write the fragment's shared request, response and success fields, and a successful
 * update broadcasts two refresh intents before showing a dialog that pops this fragment.
 */
package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.entity.DefectReport.Case;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DefectReportRepairsCompletedFragment extends Fragment {
    public static final String TAG = DefectReportRepairsCompletedFragment.class.getSimpleName();

    /**
     * Written by whichever task's doInBackground runs and read back in its onPostExecute, so only
     * one request should be in flight at a time.
     */
    RequestParams requestParams;
    HashMap<String, Object> responseMap;

    /**
     * Boxed and unset until a task's background step parses the response; onPostExecute unboxes
     * it, so it must not be read before a task has run.
     */
    Boolean isSuccess;

    ProgressDialog progressDialog;

    JSONObject dataJson;

    private TextView toolbarTitle;
    private ImageButton backButton;
    private ListView listView;

    private Button submitButton;

    Fragment parentFragment = null;

    /**
     * The reopen task compares its action to this field by reference, which matches because
     * reOpenUnsolvedCase passes this very field.
     */
    private String reOpenAction = "reOpenUnsolvedCase";
    private String updateStatusAction = "updtDefectTicketStatus";

    private DefectReportItemAdapter adapter = null;

    /**
     * Filled from the "ticketId" of a successful reopen response; the chained status update still
     * uses the ticket id from the arguments.
     */
    private String reopenedTicketId = "";

    private String companyId = "";
    private String userId = "";
    private String token = "";
    private String userType = "";
    private Boolean isLoggedIn = false;

    // view data from the fragment arguments
    private String fragmentFrom = "";
    private String ticketIdArg = "";
    private ArrayList<Case> defectItems = new ArrayList<>();

    SessionManager sessionManager;

    private AlertDialog alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        // getting user detail from sessionmanager
        sessionManager = new SessionManager(getActivity());
        // Without a logged-in session, token and the user fields stay empty strings, and the
        // requests below send that empty token.
        if (sessionManager.isLoggedIn()) {
            isLoggedIn = true;
            sessionManager.redirectToLogin();

            HashMap<String, String> user = sessionManager.getUserDetails();
            token = user.get("token");
            companyId = user.get("companyid");
            userId = user.get("userid");
            userType = user.get("usertype");
        }
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("fragment_from");
            ticketIdArg = bundle.getString("ticket_id");
            // Unchecked cast, so the arguments must hold an ArrayList of Case under this key.
            // Without any arguments defectItems stays the empty list, and submit then skips the
            // reopen call.
            defectItems = (ArrayList<Case>) bundle.getSerializable("defect_item_list");
            Log.d(TAG, "bundle: " + bundle);
        }
    }

    /**
     * Built on every success and kept in a field so the OK listener can dismiss it. It is not
     * cancelable, so OK is the only way out, and OK also leaves this screen.
     */
    private void showSuccessDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View alertDialogView = inflater.inflate(R.layout.dialog_common, null);

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(alertDialogView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) alertDialogView.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) alertDialogView.findViewById(R.id.img_icon);
        Button btnOk = (Button) alertDialogView.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) alertDialogView.findViewById(R.id.tv_msg);

        // check condition whether device use material design
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            imgIcon.setImageResource(R.drawable.dialog_icon_thick);
            tvMsg.setText(getResources().getString(R.string.txt_repairs_completed_success_msg));
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        // The window background is set after create() because the window only exists on the
        // created dialog.
        alertDialog = alertDialogBuilder.create();

        // getting rid of the white edge around alert dialog
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // show the alert dialog
        alertDialog.show();

        // Dismissing first, then popping the back stack, removes the dialog before the fragment
        // that owns it is gone; the support action bar is hidden again afterwards.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                getActivity().getSupportFragmentManager().popBackStack();

                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });
    }

    /**
     * Needs initViews to have run, since it uses toolbarTitle and listView. The adapter holds the
     * same list object as defectItems, so the list and the submitted ids always match.
     */
    private void populateList() {
        toolbarTitle.setText(getResources().getString(R.string.txt_repairs_completed));

        adapter = new DefectReportItemAdapter(getActivity(), defectItems);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_defect_report_repairs_completed, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // Views must be bound before populateList and setListeners, which dereference the view
        // fields.
        initViews(rootView);

        populateList();

        setListeners();
        return rootView;
    }

    public void initViews(View view) {
        // initialize view object
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        backButton = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        listView = (ListView) view.findViewById(R.id.lv_defect_item);
        submitButton = (Button) view.findViewById(R.id.btn_submit);
    }

    /**
     * Back only pops this fragment and sends nothing; submit decides between the two web calls.
     */
    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();

                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check condition if any defect item not complete, reopen case
                String arrCaseId = "";
                // Joins every item's id, with a comma after all but the last. For ids 5, 7 and 9
                // the loop yields "5", "5,7", then "5,7,9"; a single id 5 yields "5" with no
                // comma.
                for (int x = 0; x < defectItems.size(); x++) {
                    arrCaseId = x == (defectItems.size() - 1)
                            ? arrCaseId + defectItems.get(x).getId()
                            : arrCaseId + defectItems.get(x).getId() + ",";
                }
                Log.d(TAG, "arrCaseId: " + arrCaseId);
                // The joined string is empty only when defectItems has no entries, so any listed
                // item sends the ticket through the reopen path first.
                if (!TextUtils.isEmpty(arrCaseId)) {
                    reOpenUnsolvedCase(ticketIdArg, arrCaseId);
                } else { //ALL DEFECT ITEMS COMPLETE. complete ticket
                    // Direct path with showProgress true, because no earlier task has put up a
                    // progress dialog.
                    updateDefectTicketStatus(ticketIdArg, "PS", true);
                }
            }
        });
    }

    /**
     * Checks network availability first, then host reachability. Each failure dismisses any
     * progress dialog held by CommonUtilities and shows a message without starting the request.
     */
    public void reOpenUnsolvedCase(String ticketId, String arrCaseId) {
        boolean isOnline = CommonUtilities.isNetworkAvailable(getActivity());
        if (isOnline) {
            boolean isHostReachable = CommonUtilities.isHostReachable();
            if (isHostReachable) {

                new ReOpenUnsolvedCaseTask(reOpenAction, token, ticketId, arrCaseId).execute();
                // Cleared right after the task starts, only on the path where the request is
                // actually sent.
                CommonUtilities.pendingRetry = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String infoMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), infoMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String infoMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), infoMsg, false);
        }
    }

    /**
     * Same connectivity gate as reOpenUnsolvedCase. showProgress tells the task whether to open
     * its own dialog or to keep the one the reopen task left on screen.
     */
    public void updateDefectTicketStatus(String ticketId, String status, final boolean showProgress) {
        boolean isOnline = CommonUtilities.isNetworkAvailable(getActivity());
        if (isOnline) {
            boolean isHostReachable = CommonUtilities.isHostReachable();
            if (isHostReachable) {

                new UpdtDefectTicketStatusTask(updateStatusAction, token, ticketId, status, showProgress).execute();
                CommonUtilities.pendingRetry = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String infoMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), infoMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String infoMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), infoMsg, false);
        }
    }

    /**
     * First step of the chained submit: reopens the listed cases on the ticket and, on success,
     * starts the status update for the same ticket.
     */
    private class ReOpenUnsolvedCaseTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String action, token, ticketId, caseIds;

        ReOpenUnsolvedCaseTask(String action, String token, String ticketId, String caseIds) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.caseIds = caseIds;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This dialog can stay open after this task ends, because the chained status update
            // dismisses it.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iTicketId", ticketId);
            requestParams.put("arrCaseId", caseIds);
            requestParams.put("sRequestType", "GET");

            // Runs on the background thread, so responseMap and isSuccess are written off the UI
            // thread and read in onPostExecute.
            responseMap = webService.sendRequest(requestParams);

            // Convert String to boolean
            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (isSuccess) {
                try {
                    // Only the reopen action carries a "data" object; a JSON error is logged and
                    // the task still counts as successful.
                    if (action == reOpenAction) {
                        dataJson = new JSONObject(responseMap.get("data").toString());
                        reopenedTicketId = dataJson.getString("ticketId");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // On failure, or if the fragment is detached, the dialog is dismissed here. On success
            // it stays up so that the non-progress status update continues under it.
            if (!isAdded() || !isSuccess) {
                CommonUtilities.dismissProgressDialog();
            }

            if (isAdded()) {
                if (isSuccess) {
                    // Passes showProgress false because the reopen dialog is still showing; that
                    // task's onPostExecute closes it.
                    updateDefectTicketStatus(ticketId, "PS", false);
                }
            }
        }

    }

    /**
     * Sets the ticket status and, on success, tells other screens to refresh before showing the
     * success dialog.
     */
    private class UpdtDefectTicketStatusTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String action, token, ticketId, status;
        private final boolean showProgress;

        UpdtDefectTicketStatusTask(String action, String token, String ticketId, String status, boolean showProgress) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.status = status;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Skipped when chained from the reopen task, so that two progress dialogs are not
            // stacked.
            if (showProgress)
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iTicketId", ticketId);
            requestParams.put("sStatus", status);
            requestParams.put("sRequestType", "GET");

            responseMap = webService.sendRequest(requestParams);
            // The same shared flag the reopen task uses; here it only gates the broadcasts and the
            // dialog.
            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (!isSuccess) {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismisses in every case, closing either this task's own dialog or the one inherited
            // from the reopen task.
            CommonUtilities.dismissProgressDialog();

            if (isAdded()) {
                if (isSuccess) {
                    // Both broadcasts carry show_progress false, so their receivers can refresh
                    // quietly behind the success dialog.
                    Intent responseIntent = new Intent("com.ixririx.pruksa.defect_report.get_defect_details");
                    responseIntent.putExtra("show_progress", false);
                    getActivity().sendBroadcast(responseIntent);

                    Intent responseIntentList = new Intent("com.ixririx.pruksa.defect_report.refresh_report_listing");
                    responseIntentList.putExtra("show_progress", false);
                    getActivity().sendBroadcast(responseIntentList);

                    // Shown only while still attached, since getActivity() inside it would be null
                    // after detach.
                    showSuccessDialog();
                }
            }
        }
    }

    /**
     * DEFECT REPORT ITEM ADAPTER
     */
    private class DefectReportItemAdapter extends BaseAdapter {
        private Context context;

        public LayoutInflater inflater = null;

        /**
         * The constructor replaces this default list with the caller's list, so the adapter shares
         * it rather than copying it.
         */
        private ArrayList<Case> cases = new ArrayList();

        DefectReportItemAdapter(Context mContext, ArrayList<Case> cases) {
            context = mContext;
            this.cases = cases;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            // The row position serves as the id; the id from Case is not used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            try {
                ViewHolder viewHolder;
                // Inflates and caches the row views only for a new row; a recycled row gets its
                // holder back from the tag.
                if (vi == null) {
                    vi = inflater.inflate(R.layout.list_single_item_defect_item, null);
                    viewHolder = new ViewHolder();

                    viewHolder.tvDefectType = (TextView) vi.findViewById(R.id.tv_defect_type);
                    viewHolder.tvDefectItem = (TextView) vi.findViewById(R.id.tv_defect_item);
                    viewHolder.tvDefectRemark = (TextView) vi.findViewById(R.id.tv_defect_remark);
                    viewHolder.rlDefectRemark = (RelativeLayout) vi.findViewById(R.id.rl_defect_remark);

                    vi.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) vi.getTag();
                }

                Case item = getItem(position);

                String type = item.getType();
                String mItem = item.getItem();
                String remark = item.getFormattedRemark();

                viewHolder.tvDefectType.setText(type);
                viewHolder.tvDefectItem.setText(mItem);
                // An empty remark or the literal text "null", in any case, shows as "-", so a row
                // never prints "null".
                if (!TextUtils.isEmpty(remark) && !remark.equalsIgnoreCase("null")) {
                    viewHolder.tvDefectRemark.setText(remark);
                } else {
                    viewHolder.tvDefectRemark.setText("-");
                }
                // Set on every bind, so a recycled row always shows the remark block.
                viewHolder.rlDefectRemark.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Any exception while binding is only printed, and the row view is returned as it
            // stands.
            return vi;
        }

        private class ViewHolder {

            TextView tvDefectType;
            TextView tvDefectItem;
            TextView tvDefectRemark;
            RelativeLayout rlDefectRemark;

        }
    }
}
