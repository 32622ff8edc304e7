/*
 * Shows the cases of one defect ticket as a list, with a status badge and an item count. The first
 * data comes from the fragment arguments read in onCreate, and onCreateView draws it. A refresh
 * broadcast starts getDefectReportDetailsTask, which fills the shared fields responseMap, success,
 * error and reportDetails on a worker thread; onPostExecute then redraws the badge and list from
 * reportDetails on the UI thread. Tapping a row opens DefectReportItemDetailsFragment on top of
 * this one.
 */
package com.ixririx.pruksa.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.entity.DefectReport.Case;
import com.ixririx.pruksa.entity.DefectReport.DefectBroadcast;
import com.ixririx.pruksa.entity.DefectReport.ReportDetails;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DefectReportItemListingFragment extends Fragment {
    private TextView toolbarTitle, statusText, itemsCountText;
    private ImageButton backButton;
    private ListView listView;
    /**
     * These fields are written from the fragment's own methods and from
     * getDefectReportDetailsTask, so one running task's results can be read by the UI thread in
     * onPostExecute.
     */
    Fragment emptyFragment = null;
    ProgressDialog progressDialog;
    private DefectReportItemAdapter adapter = null;
    private HashMap<String, Object> responseMap;
    private ReportDetails reportDetails;
    private Boolean success;
    /**
     * Sent as "sAction" on every detail request; it is never reassigned, so each refresh asks the
     * server for the same action.
     */
    private String actionName = "getDefectReportDetail", error;
    private RequestParams request = new RequestParams();
    SessionManager sessionManager;
    private String companyId = "", userId = "", token = "", userType = "";
    private Boolean loggedIn = false;

    private String fragmentFrom = "";
    private String status = "", ticketId = "", ticketNo = "";
    /**
     * Set in onCreate from the "defect_item_list" argument and drawn once by populateViews; later
     * refreshes draw reportDetails.getCases() and leave this field as it was.
     */
    private ArrayList<Case> defectItems = new ArrayList<>();

    private BroadcastReceiver receiver;

    /**
     * Builds a new adapter on each call rather than updating the old one, so the click listener
     * always reads from the latest list.
     */
    private void showDefectItems(ArrayList<Case> items) {
        // With three items the resource text has "[count]" replaced by "3". For a null list the
        // text is the bare "0", and the ListView keeps its previous adapter, or none at all.
        String defectItemCount = (items != null) ? getResources().getString(R.string.txt_defect_items_count).replace("[count]", String.valueOf(items.size())) : "0";
        itemsCountText.setText(defectItemCount);

        if (items != null) {
            adapter = new DefectReportItemAdapter(getActivity(), items);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps the ticket status code to a label and a background color resource. "IP" gives the
     * in-progress text on the pending color, "PS" the pending-signature text on the common text
     * color, and "TC" the closed text on the positive color. "N" and any code not listed show the
     * "new" text on the reject color. A null code throws NullPointerException, because a switch on
     * a String dereferences it.
     */
    private void showStatus(String status) {
        String statusString = getResources().getString(R.string.txt_new);
        // color resource id used as the status background
        int color = R.color.status_reject_text_color;

        switch (status) {
            case "N":
                statusString = getResources().getString(R.string.txt_new);
                break;
            case "IP":
                statusString = getResources().getString(R.string.txt_in_progress_dash);
                color = R.color.status_pending_text_color;
                break;
            case "PS":
                statusString = getResources().getString(R.string.txt_pending_signature);
                color = R.color.common_text_color;
                break;
            case "TC":
                statusString = getResources().getString(R.string.txt_closed);
                color = R.color.status_positive;
                break;
        }

        statusText.setText(statusString);
        statusText.setBackgroundResource(color);
    }

    /**
     * Needs bindViews to have run first, because it writes to the views found there. It uses the
     * arguments read in onCreate, which runs before onCreateView.
     */
    private void populateViews() {
        toolbarTitle.setText(ticketNo);
        showStatus(status);
        showDefectItems(defectItems);
    }

    /**
     * The host is checked only after the network check passes. On either failure any open progress
     * dialog is closed and a message dialog is shown instead.
     */
    private void fetchReportDetails (boolean showProgress) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new getDefectReportDetailsTask(actionName, token, ticketId, showProgress).execute();
                // Cleared as soon as the task is started, before any response arrives.
                CommonUtilities.refreshRequired = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("DefectReportItemListingFragment", "DESTROY");
        // This unregister pairs with the registration at the end of onCreate(). Unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_defect_report_item_listing, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // Views are bound before populateViews and setListeners, because both dereference the view
        // fields.
        bindViews(rootView);

        // do populate views
        populateViews();

        // do set listeners
        setListeners();

        return rootView;
    }

    public void bindViews(View view) {
        // Keeps the soft keyboard hidden while this screen is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        backButton = (ImageButton) view.findViewById(R.id.toolbar_back_btn);

        statusText = (TextView) view.findViewById(R.id.tv_status);
        itemsCountText = (TextView) view.findViewById(R.id.tv_defect_items_count);
        listView = (ListView) view.findViewById(R.id.lv_defect_item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity());
        // Session values stay as empty strings when no one is logged in, so a later fetch would
        // send an empty token.
        if (sessionManager.isLoggedIn()) {
            loggedIn = true;
            sessionManager.redirectToLogin();

            // get user data from session
            HashMap<String, String> user = sessionManager.getUserDetails();

            // get token
            token = user.get("token");

            // get companyid
            companyId = user.get("companyid");

            // get userid
            userId = user.get("userid");

            // get user type
            userType = user.get("usertype");
        }

        Bundle args = this.getArguments();
        if (args != null) {
            fragmentFrom = args.getString("fragment_from");
            ticketId = args.getString("ticket_id");
            ticketNo = args.getString("ticket_no");
            status = args.getString("status");
            // Unchecked cast of the serialized list. If the key is absent this sets defectItems to
            // null, and showDefectItems then shows "0" without attaching an adapter.
            defectItems = (ArrayList<Case>) args.getSerializable("defect_item_list");
            Log.d("DefectReportItemListingFragment", "bundle: " + args);
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("DefectReportItemListingFragment", "received: " + intent.getAction());

                // The action string is compared before isAdded(), so broadcasts the filter lets
                // through for other actions are ignored. "show_progress" defaults to false, giving
                // a silent refresh.
                if (intent.getAction().equals("com.ixririx.pruksa.defect_report.refresh_defect_item_listing") && isAdded()) {
                    boolean showProgress = intent.getBooleanExtra("show_progress", false);
                    fetchReportDetails(showProgress);
                }
            }
        };

        getActivity().registerReceiver(receiver, DefectBroadcast.createIntentFilter());
    }

    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the back stack undoes the transaction that showed this fragment.
                getActivity().getSupportFragmentManager().popBackStack();

                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from the current adapter. The adapter is set whenever rows exist, so a
                // click always has a list behind it.
                Case caze = adapter.getItem(position);

                Bundle args = new Bundle();
                // These keys match the ones read in onCreate(). The selected case goes in as a Parcelable
                // under "case_detail".
                args.putString("fragment_from", "DefectReportItemListingFragment");
                args.putString("ticket_id", ticketId);
                args.putString("ticket_no", ticketNo);
                args.putString("status", status);
                args.putParcelable("case_detail", caze);

                Fragment fragment = new DefectReportItemDetailsFragment();
                fragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The listing is hidden instead of replaced, so its views and list survive.
                // Popping the "DefectReportItemListingFragment" back-stack entry shows it again.
                transaction.hide(DefectReportItemListingFragment.this);
                transaction.add(R.id.frame_container, fragment);
                transaction.addToBackStack("DefectReportItemListingFragment");
                transaction.commit();
            }
        });
    }

    /**
     * Captures the action, token, ticket id and progress flag when it is built, so later changes
     * to the fragment's fields do not affect a task that is already queued.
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

        @Override
        protected Void doInBackground(Void... arg0) {
            // A fresh RequestParams is made for each run, so parameters from an earlier request
            // are not carried over.
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iTicketId", ticketId);
            responseMap = webService.sendRequest(request);
            // The "success" and "error" values are turned into strings, so both keys must be
            // present in the map returned by WebService.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            error = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {
                try {
                    // If parsing throws, success stays true while reportDetails keeps whatever an
                    // earlier run stored, possibly null.
                    JSONObject propertyObj = new JSONObject(responseMap.get("data").toString());
                    reportDetails = new ReportDetails(propertyObj);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    Log.d("DefectReportItemListingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("DefectReportItemListingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The dialog is closed only when this task opened it in onPreExecute.
            if (showProgress) {
                CommonUtilities.dismissProgressDialog();
            }

            // Views are touched only while isAdded() is true, the same check the receiver makes before
            // it starts a fetch.
            if (isAdded()) {
                if (success) {
                    try {
                        // Any exception here is caught and printed, including a null
                        // reportDetails, so a failed refresh leaves the old badge and list on
                        // screen.
                        showStatus(reportDetails.getStatus());
                        showDefectItems(reportDetails.getCases());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground, so the dialog appears before the
            // request is sent.
            if (showProgress) {
                String message = getResources().getString(R.string.loading_progress);
                CommonUtilities.showProgressDialog(getActivity(), message);
            }
        }
    }

    /**
     * Wraps the list it is given instead of copying it. Row ids are the positions.
     */
    private class DefectReportItemAdapter extends BaseAdapter {
        private ArrayList<Case> items = new ArrayList<>();
        private Context context;
        public LayoutInflater inflater = null;

        DefectReportItemAdapter(Context context, ArrayList<Case> list) {
            this.context = context;
            items = list;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Case getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder;

            try {
                // A new row is inflated only when there is no view to recycle. Its ViewHolder is
                // stored as the tag, and a recycled view gives it back through getTag.
                if (convertView == null) {
                    vi = inflater.inflate(R.layout.list_single_item_defect_item, null);
                    holder = new ViewHolder();

                    holder.typeText = (TextView) vi.findViewById(R.id.tv_defect_type);
                    holder.itemText = (TextView) vi.findViewById(R.id.tv_defect_item);
                    holder.statusText = (TextView) vi.findViewById(R.id.tv_defect_status);
                    holder.statusLayout = (RelativeLayout) vi.findViewById(R.id.rl_defect_status);

                    vi.setTag(holder);
                } else {
                    holder = (ViewHolder) vi.getTag();
                }

                final Case caze = getItem(position);

                // Get values
                String type = caze.getType();
                String item = caze.getItem();
                String status = caze.getStatus();

                // Set values
                holder.typeText.setText(type);
                holder.itemText.setText(item);

                // Every case row shows the pending text and color unless its status is "A",
                // compared case-insensitively, which shows the rectified message in the common
                // text color. A null status throws, and the catch below leaves that row partly
                // filled.
                String statusString = getResources().getString(R.string.txt_pending);
                int color = getResources().getColor(R.color.status_pending_color);
                if (status.equalsIgnoreCase("A")) {
                    statusString = getResources().getString(R.string.txt_status_rectified_msg);
                    color = getResources().getColor(R.color.common_text_color);
                }

                // The status layout is made visible on every bind.
                holder.statusLayout.setVisibility(View.VISIBLE);
                holder.statusText.setText(statusString);
                holder.statusText.setTextColor(color);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returned even when binding failed, so the list always gets a view for the position.
            return vi;
        }

        private class ViewHolder {
            TextView typeText, itemText, statusText;
            RelativeLayout statusLayout;
        }
    }
}
