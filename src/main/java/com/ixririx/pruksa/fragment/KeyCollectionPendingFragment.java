/*
 * Shows the key collection bookings that are waiting for approval and lets an approver approve or
 * reject them, either one row at a time or as a batch of selected rows. onCreate reads the session
 * token and the permission flags. onCreateView then binds the toolbar and views, wires the
 * listeners and starts GetPendingTask, which fills the shared items list and attaches a new
 * KeyCollectionPendingAdapter. Select mode, selectedIds and selectedCount are static fields that
 * the adapter's rows, the select-all box and the approve and reject buttons all read and write.
 * Every status change goes through updateBookings into updateKcBookingTask. On success a result
 * dialog appears, and its OK button clears the selection and reloads the list.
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
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns the pending list, its two async tasks and its adapter. The inner classes read
 * and write this fragment's fields directly.
 */
public class KeyCollectionPendingFragment extends Fragment {
    private RelativeLayout actionLayout;
    private ListView historyList;
    private LinearLayout emptyLayout;
    private LinearLayout swipeRefreshWrap;
    private LinearLayout listWrap;
    private TextView titleView;
    Fragment detailFragment = null;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Sent as sAction when loading the list. GetPendingTask parses rows only when its action
     * equals this value.
     */
    private String pendingAction = "getKCAppointments";
    /**
     * Sent as sAction for approve and reject requests.
     */
    private String updateAction = "updtKCBooking";

    /**
     * Replaced with a new instance at the start of each task's doInBackground, so one request's
     * parameters never carry over into the next.
     */
    RequestParams requestParams = new RequestParams();
    private String token = "";

    /**
     * Written by whichever task's doInBackground ran last and read in that task's onPostExecute.
     * Both task classes share these three fields.
     */
    HashMap<String, Object> responseMap;
    Boolean requestSuccess;
    JSONArray dataArray;

    private SessionManager sessionManager;
    private AccountSettingManager accountSettings;
    /**
     * Stays true unless onCreate finds the NEIGHBOUR_KEY_COLLECTION role without permission. Row
     * approve and reject buttons and the select-all icon need it.
     */
    private boolean keyCollectionEnabled = true;
    /**
     * Comes from accountSettings.isApprover() in onCreate. Checkboxes and approve and reject
     * controls appear only when it is true.
     */
    private boolean canSelect;
    private String userId = "";
    private String companyId = "";
    private String userType = "";

    private AlertDialog dialog;

    /**
     * Running total of rows received across all loads. It is only ever added to, and it is logged
     * when a load fails.
     */
    int loadedCount = 0;
    Boolean loading = false;
    final int pageSize = 20;
    int offset = 0;

    /**
     * Sent as sStatus so that the server returns pending bookings.
     */
    private String pendingStatus = "PENDING";

    private String message;

    private ImageButton backButton;
    private ImageButton selectAllButton;
    private RelativeLayout selectAllLayout;
    /**
     * Static so that the adapter reads the current mode when it rebinds rows. It is true between a
     * tap on the select-all icon and leaving select mode through back or onStop.
     */
    public static boolean selectMode = false;
    public static boolean selectAll = false;
    public static String bookingIds;
    // comma-separated booking ids picked in selection mode
    public static String selectedIds;
    /**
     * Number of rows currently ticked. The select-all listener compares it with items.size() to
     * tell a user tap apart from a setChecked call made by a row.
     */
    public static int selectedCount;
    /**
     * Static and assigned in bindViews. Row checkbox listeners call setChecked on it when the
     * count reaches, or drops below, the item count.
     */
    public static CheckBox selectAllCheckBox;
    private Button positiveButton;
    private Button negativeButton;
    /**
     * Status codes sent as sType. updateKcBookingTask switches on these same strings to pick its
     * result message.
     */
    private String rejectStatus = "ADMIN_REJECT";
    private String approveStatus = "ADMIN_APPROVE";
    /**
     * Last reason typed into the reject dialog. It is sent as sRemark.
     */
    private String remark;

    /**
     * The same list object is handed to each new adapter, so clearing or adding here changes what
     * the adapter shows. It is only changed on the UI thread.
     */
    private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
    private KeyCollectionPendingAdapter adapter;

    /**
     * Hides the activity's action bar and uses the layout's own toolbar. Each call starts a fresh
     * load, so the list is fetched again whenever the view is recreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
        View view = inflater.inflate(R.layout.fragment_key_collection_history, container, false);
        View commonToolbar = view.findViewById(R.id.common_toolbar);
        backButton = commonToolbar.findViewById(R.id.toolbar_back_btn);
        selectAllButton = commonToolbar.findViewById(R.id.toolbar_icon);

        // canSelect and keyCollectionEnabled are set in onCreate(). Until then they keep their defaults,
        // false and true.
        if (canSelect && keyCollectionEnabled) {
            selectAllButton.setBackgroundResource(R.drawable.nav_bar_selectall);
            selectAllButton.setVisibility(View.VISIBLE);
        }else{
            selectAllButton.setVisibility(View.GONE);
        }

        backButton.setBackgroundResource(R.drawable.icon_action_navigation_previous_item);

        titleView = commonToolbar.findViewById(R.id.toolbar_title);
        titleView.setText(getActivity().getResources().getString(R.string.txt_pending_approval));

        bindViews(view);
        setupListeners();
        loadPendingBookings();
        setupRefreshListener();

        return view;
    }

    /**
     * Applies the same select-all icon rule as onCreateView again when the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (canSelect && keyCollectionEnabled) {
            selectAllButton.setBackgroundResource(R.drawable.nav_bar_selectall);
            selectAllButton.setVisibility(View.VISIBLE);
        }else{
            selectAllButton.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves select mode and restores the normal layout. selectedIds and selectedCount are left as
     * they are, so a later load starts from them unless the result dialog has cleared them.
     */
    @Override
    public void onStop() {
        Log.d("KeyCollectionPendingFragment", "onStopBack: ");
        super.onStop();
        selectMode = false;
        selectAllButton.setVisibility(View.VISIBLE);
        // Height 0 with weight 1 lets the list fill the space freed when actionLayout is hidden.
        // Select mode uses weight 0.9 instead.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        swipeRefreshWrap.setLayoutParams(params1);
        actionLayout.setVisibility(View.GONE);
        selectAllLayout.setVisibility(View.GONE);
        // Setting the adapter again rebuilds the rows in the new mode.
        historyList.setAdapter(adapter);
    }

    /**
     * Must run before setupListeners and setupRefreshListener, because both attach listeners to
     * the views stored here.
     */
    private void bindViews(View view){
        refreshLayout = view.findViewById(R.id.swipeKcHistory);
        emptyLayout = view.findViewById(R.id.ll_no_kc_history);
        listWrap = view.findViewById(R.id.ll_wrap_swipe);
        historyList = view.findViewById(R.id.lv_kc_history);
        selectAllLayout = view.findViewById(R.id.rl_select_all);
        selectAllCheckBox = view.findViewById(R.id.cb_select_all);
        positiveButton = view.findViewById(R.id.btn_positive);
        negativeButton = view.findViewById(R.id.btn_negative);
        actionLayout = view.findViewById(R.id.just_fill_views);
        swipeRefreshWrap = view.findViewById(R.id.ll_swipe_refresh);
    }

    /**
     * Starts GetPendingTask only when the network is available and the host answers. Otherwise it
     * closes any open progress dialog and shows the matching connection message.
     */
    private void loadPendingBookings(){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isHostReachable()){
                new GetPendingTask(pendingAction, token, pendingStatus, "").execute();
                CommonUtilities.loggedOutFlag = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Pull-to-refresh runs the same connectivity checks, then resets paging, empties the list and
     * loads it again.
     */
    private void setupRefreshListener() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        refreshLayout.setRefreshing(true);
                        offset = 0;
                        // Needed because onPostExecute appends with addAll. Without clearing, the
                        // refreshed rows would be added after the old ones.
                        items.clear();
                        if (adapter != null) adapter.notifyDataSetChanged();
                        loadPendingBookings();
                        CommonUtilities.loggedOutFlag = false;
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
                // Runs right after the task is started, so the swipe spinner stops at once and the
                // task's progress dialog shows the wait instead.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Wires the toolbar back and select-all buttons, the select-all checkbox and the batch approve
     * and reject buttons.
     */
    private void setupListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A hidden select-all icon means select mode is on. In that case back only leaves
                // select mode and rebinds the rows. In every other case it pops the fragment back
                // stack.
                if (canSelect && keyCollectionEnabled && selectAllButton.getVisibility() != View.VISIBLE) {
                    selectMode = false;
                    selectAllButton.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                    swipeRefreshWrap.setLayoutParams(params1);
                    actionLayout.setVisibility(View.GONE);
                    selectAllLayout.setVisibility(View.GONE);
                    historyList.setAdapter(adapter);
                }
                else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        // Enters select mode. Rebinding the adapter makes each row show its checkbox in place of
        // the approve and reject buttons.
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMode = true;
                selectAllButton.setVisibility(View.GONE);
                selectAllLayout.setVisibility(View.VISIBLE);
                historyList.setAdapter(adapter);
                // Weight 0.9 shrinks the list so that actionLayout, made visible below it, has
                // room.
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, (float) 0.9);
                swipeRefreshWrap.setLayoutParams(params1);
                actionLayout.setVisibility(View.VISIBLE);
            }
        });

        // Row listeners also call setChecked on this box, so the count check tells those calls
        // apart from a user tap. Checking while every row is already selected does nothing.
        // Unchecking while not every row is selected (one row was just unticked) does nothing.
        // Otherwise selectAll flips, and selectedIds and the count are set for every row or
        // cleared. Rebinding then shows the new state. For example, with 3 items the count goes
        // to 3.
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (selectAllCheckBox.isChecked()){
                    if (selectedCount != items.size()) {
                        selectAll = true;
                        selectedIds = null;
                        // Builds the id list with a trailing comma after each id. For example,
                        // items with bookingId 7 and 9 give "7,9,", the same format the row
                        // listeners use.
                        StringBuilder allIds = new StringBuilder();
                        for (HashMap<String, Object> item : items) {
                            allIds.append(item.get("bookingId")).append(",");
                        }
                        if (allIds.length() > 0) selectedIds = allIds.toString();
                    }
                    else return;
                }
                else {
                    if (selectedCount != items.size()) return;
                    else {
                        selectAll = false;
                        selectedIds = null;
                    }
                }
                selectedCount = selectAll ? items.size() : 0;
                historyList.setAdapter(adapter);
            }
        });

        // Approves every selected booking in one request. A toast is shown instead when nothing is
        // selected.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedIds == null) {
                    Toast.makeText(getActivity(), "Please select at least one checkbox to proceed", Toast.LENGTH_SHORT).show();
                } else {
                    // Strips whitespace and one leading and one trailing comma. For example,
                    // ",7,9," becomes ",7,9" and then "7,9", which is sent as arrBookingId.
                    bookingIds = selectedIds.replaceAll("\\s+", "").trim();
                    if (bookingIds.endsWith(","))
                        bookingIds = bookingIds.substring(0, bookingIds.length() - 1);
                    if (bookingIds.startsWith(","))
                        bookingIds = bookingIds.substring(1);

                    Toast.makeText(getActivity(), bookingIds, Toast.LENGTH_SHORT).show();
                    // Approval sends an empty remark. The result dialog follows only when the
                    // request succeeds.
                    updateBookings(bookingIds, approveStatus, "");
                }
            }
        });

        // Rejects the selected bookings. It first asks for a reason through showRejectDialog,
        // using the same id cleanup as approve.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedIds == null) {
                    Toast.makeText(getActivity(), "Please select at least one checkbox to proceed", Toast.LENGTH_SHORT).show();
                } else {
                    bookingIds = selectedIds.replaceAll("\\s+", "").trim();
                    if (bookingIds.endsWith(","))
                        bookingIds = bookingIds.substring(0, bookingIds.length() - 1);
                    if (bookingIds.startsWith(","))
                        bookingIds = bookingIds.substring(1);

                    // This local remark is the dialog title. The remark sent to the server is
                    // whatever the user types in the dialog.
                    String remark = getActivity().getResources().getString(R.string.txt_cancel_reason);
                    showRejectDialog(bookingIds, remark);
                }
            }
        });
    }

    /**
     * Runs before onCreateView, so canSelect and keyCollectionEnabled already hold their final
     * values when the toolbar is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Called before the stored user details are read. The token read next is sent with every
        // request this fragment makes.
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        canSelect = accountSettings.isApprover();

        // The role check applies only when a system role is set and the role map has entries.
        // Otherwise keyCollectionEnabled stays true.
        if (CommonUtilities.hasSystemRole){
            if(!CommonUtilities.systemRoleManagers.isEmpty()) {
                boolean isKeyCollection = CommonUtilities.systemRoleManagers.get("NEIGHBOUR_KEY_COLLECTION").hasPermission();
                if (!isKeyCollection) {keyCollectionEnabled = false;}
            }
        }
    }

    /**
     * Shows a two-button prompt with a reason field. btnApprove carries the cancel label and only
     * closes the prompt. btnReject carries the continue label and sends ADMIN_REJECT for
     * bookingId, which may be one id or a comma-separated list.
     */
    public void showRejectDialog(final String bookingId, final String title) {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View dialogView = layoutInflater.inflate(R.layout.dialog_prompt_two_btn, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        LinearLayout linearLayout = dialogView.findViewById(R.id.ll_visitor_pass);
        final Button btnApprove = dialogView.findViewById(R.id.btn_check_in1);
        final Button btnReject = dialogView.findViewById(R.id.btn_check_in_cancel);
        final TextView tvTitle = dialogView.findViewById(R.id.tv_title_dialog);
        ImageView imgIcon = dialogView.findViewById(R.id.img_icon);
        final EditText edtReason = dialogView.findViewById(R.id.edt_txt_dialog);
        final ImageView imgClose = dialogView.findViewById(R.id.img_exit2);

        // The custom dialog and button backgrounds are applied only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            linearLayout.setBackgroundResource(R.drawable.common_dialog);
            btnApprove.setBackgroundResource(R.drawable.common_dialog_button_left);
            btnReject.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        // A failure while styling is logged, and the dialog is still created and shown.
        try {
            imgIcon.setVisibility(View.VISIBLE);
            imgClose.setVisibility(View.GONE);
            imgIcon.setImageResource(R.drawable.icon_alert);
            btnReject.setText(getActivity().getResources().getString(R.string.txt_continue));
            btnApprove.setText(getActivity().getResources().getString(R.string.txt_action_cancel));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
            tvTitle.setLayoutParams(params);
            tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            tvTitle.setText(title);
            // Limits the reason to 100 characters.
            edtReason.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});
        }catch (Exception e) {
            Log.e("KeyCollectionPendingFragment", "" + e.getMessage());
        }
        dialog = dialogBuilder.create();
        // Clears the window background so that only the inflated layout's own background is
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // The listeners read the shared dialog field when clicked. The reject dialog is still
        // stored there because the result dialog only opens later, from onPostExecute.
        btnReject.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The typed text is stored in the remark field and passed to updateBookings. The
                // dialog closes right away, without waiting for the request.
                remark = String.valueOf(edtReason.getText());
                updateBookings(bookingId, rejectStatus, remark);
                dialog.dismiss();
            }
        });

        btnApprove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows the result of a status update. Its OK button is the step that resets selection and
     * paging and reloads the list.
     */
    public void showMessageDialog(String message) {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View dialogView = layoutInflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        LinearLayout linearLayout = dialogView.findViewById(R.id.layout_root);
        final Button btnOk = dialogView.findViewById(R.id.btn_ok);
        TextView tvMessage = dialogView.findViewById(R.id.tv_msg);
        ImageView imgIcon = dialogView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            linearLayout.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            imgIcon.setImageResource(R.drawable.dialog_icon_thick);
            tvMessage.setText(message);
        }catch (Exception e) {
            Log.e("KeyCollectionPendingFragment", "" + e.getMessage());
        }
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // The clear runs in a fixed order: detach the adapter from the list, drop it,
                // empty items, then reload. GetPendingTask then attaches a new adapter, so no
                // stale ticks or rows remain.
                offset = 0;
                selectedIds = null;
                selectedCount = 0;
                selectAll = false;
                historyList.setAdapter(null);
                adapter.notifyDataSetChanged();
                adapter = null;
                items.clear();
                loadPendingBookings();
            }
        });
    }

    /**
     * Shared by the row buttons, which pass a single id, and the batch buttons, which pass a
     * comma-separated list. It uses the same connectivity gating as loadPendingBookings.
     */
    private void updateBookings(String bookingIds, String status, String remark){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isHostReachable()){
                new updateKcBookingTask(updateAction, token, bookingIds, status, remark).execute();
                CommonUtilities.loggedOutFlag = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Sends one approve or reject request in the background. It shows a progress dialog first and,
     * on success, a result dialog.
     */
    public class updateKcBookingTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String bookingIds;
        private final String type;
        private final String remark;
        WebService webService = new WebService();

        updateKcBookingTask(String action,
                            String token,
                            String bookingIds,
                            String type,
                            String remark) {
            this.action = action;
            this.token = token;
            this.bookingIds = bookingIds;
            this.type = type;
            this.remark = remark;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Builds a fresh parameter set for this request. The ids are sent as one string in
            // arrBookingId.
            requestParams =  new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("arrBookingId", bookingIds);
            requestParams.put("sType", type);
            requestParams.put("sRemark", remark);

            // send request and get response
            responseMap = webService.sendRequest(requestParams);
            // Boolean.parseBoolean is true only for the text "true", ignoring case, so any other
            // success value counts as a failure.
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (requestSuccess) {
                Log.d("KeyCollectionPendingFragment", "Status update success");
            } else {
                Log.e("KeyCollectionPendingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The UI is touched only when isAdded() returns true. Nothing is shown when the request
            // fails.
            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();
                if (requestSuccess) {
                    // Picks the message for the two status codes this fragment sends. For any
                    // other type, message keeps its previous value.
                    switch (type){
                        case "ADMIN_APPROVE":
                            message = String.valueOf(Html.fromHtml("<b>" + getResources().getString(R.string.success) + "</b><br/>" + getResources().getString(R.string.txt_apt_approved)));
                            break;
                        case "ADMIN_REJECT":
                            message = String.valueOf(Html.fromHtml("<b>" + getResources().getString(R.string.txt_rejected) + "</b><br/>" + getResources().getString(R.string.txt_apt_declined)));
                            break;
                    }

                    // Broadcasts the refresh_calendar action with show_progress set to false to
                    // any receiver registered for it.
                    Intent refreshIntent = new Intent("com.ixririx.pruksa.refresh_calendar");
                    refreshIntent.putExtra("show_progress", false);
                    getActivity().sendBroadcast(refreshIntent);

                    // The list is reloaded only once the user taps OK in this dialog.
                    showMessageDialog(message);
                }
            }
        }
    }

    /**
     * Fetches pending bookings. Rows are collected in loadedItems off the UI thread and merged
     * into items only in onPostExecute, on the UI thread.
     */
    public class GetPendingTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String status;
        private final String keyword;
        WebService webService = new WebService();
        /**
         * Private to each task run, so a background parse never changes the list the adapter is
         * showing.
         */
        private final ArrayList<HashMap<String, Object>> loadedItems = new ArrayList<>();

        GetPendingTask(String action,
                       String token,
                       String status,
                       String keyword) {
            this.action = action;
            this.token = token;
            this.status = status;
            this.keyword = keyword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams =  new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sStatus", status);
            requestParams.put("sKeyword", keyword);

            // send request and get response
            responseMap = webService.sendRequest(requestParams);
            // The same parseBoolean rule as the update task applies. The data field is only read
            // when success is true.
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (requestSuccess) {
                try {
                    if(action.equals(pendingAction)) {
                        dataArray = new JSONArray(responseMap.get("data").toString());
                        // Counts every row in the response before parsing, including rows that
                        // later fail to parse.
                        loadedCount += dataArray.length();

                        // Each object must have all seven keys. getString throws JSONException on
                        // a missing key, which ends the loop, and rows added before that point are
                        // kept.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject data = dataArray.getJSONObject(i);
                            String bookingId = data.getString("bookingId");
                            String bkDate = data.getString("date");
                            String status = data.getString("status");
                            String resName = data.getString("residentName");
                            String resPhone = data.getString("residentMobile");
                            String resUnit = data.getString("unit");
                            String resAmount = data.getString("outstandingAmount");

                            HashMap<String, Object> map = new HashMap<>();
                            map.put("bookingId", bookingId);
                            map.put("date", bkDate);
                            map.put("status", status);
                            map.put("residentName", resName);
                            map.put("residentMobile", resPhone);
                            map.put("unit", resUnit);
                            map.put("outstandingAmount", resAmount);
                            loadedItems.add(map);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("KeyCollectionPendingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("KeyCollectionPendingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Skips all UI work if the fragment has been detached while the request ran.
            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();
                if (requestSuccess) {
                    // Appends to items. The refresh and OK-dialog paths empty items first, so a
                    // reload replaces the list rather than extending it.
                    items.addAll(loadedItems);
                    String titleText = getActivity().getResources().getString(R.string.txt_pending_approval);
                    // The title count is the number of rows in this response. For example, 5 rows
                    // give the pending-approval text followed by " (5)".
                    titleView.setText(titleText + " (" + dataArray.length() + ")");
                    listWrap.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                    Log.d("KeyCollectionPendingFragment", "onPostExecute: " + String.valueOf(dataArray.length()));
                    try {
                        if (getActivity() != null) {
                            // A new adapter is built on the same items list on every load. The
                            // empty from and to arrays leave all binding to getView.
                            adapter = new KeyCollectionPendingAdapter(getActivity(),
                                    items,
                                    R.layout.list_item_collections,
                                    new String[]{},
                                    new int[]{});
                            historyList.setAdapter(adapter);
                            historyList.setTextFilterEnabled(true);
                            adapter.notifyDataSetChanged();

                            // Opens KeyCollectionVisitorFragment for the tapped booking. It adds
                            // that fragment over this one, hides this one and pushes the
                            // transaction on the back stack, so back shows this list again.
                            historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    HashMap<String, Object> currentItem = (HashMap<String, Object>) adapter.getItem(position);
                                    String bookingId = (String) currentItem.get("bookingId");
                                    String residentName = (String) currentItem.get("residentName");

                                    detailFragment = new KeyCollectionVisitorFragment();
                                    FragmentManager fromFrag = getActivity().getSupportFragmentManager();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("bundle_bookingId", bookingId);
                                    bundle.putString("bundle_residentName", residentName);
                                    // Tells the detail fragment which screen opened it.
                                    bundle.putString("FRAGMENT_FROM", "KeyCollectionPendingFragment");
                                    detailFragment.setArguments(bundle);
                                    FragmentTransaction transition = fromFrag.beginTransaction();
                                    transition.add(R.id.frame_container, detailFragment);
                                    transition.hide(KeyCollectionPendingFragment.this);
                                    transition.addToBackStack("KeyCollectionPendingFragment");
                                    transition.commit();
                                }
                            });
                        }
                    }catch (Exception e){
                        Log.e("KeyCollectionPendingFragment", "onPostExecute:  Error:" + e.getMessage());
                    }
                    loading = false;
                }else {
                    Log.d("KeyCollectionPendingFragment", "onPostExecute: " + String.valueOf(loadedCount));
                    // On failure the list is hidden and the empty layout is shown. items is not
                    // cleared here.
                    listWrap.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Row adapter over the fragment's items list. getView does all row binding and reads the
     * fragment's static selection state.
     */
    public class KeyCollectionPendingAdapter extends SimpleAdapter implements Filterable {
        public LayoutInflater inflater = null;
        private Context context;
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        private KeyCollectionPendingAdapter(Context context,
                                             List<? extends Map<String, ?>> items,
                                             int resource,
                                             String[] from,
                                             int[] to) {
            super(context, items, resource, from, to);
            this.context = context;
            // The cast requires the list passed in to be an ArrayList of HashMaps, which is what
            // GetPendingTask supplies.
            this.items = (ArrayList<HashMap<String, Object>>) items;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled convertView reuses its holder and is bound again to this position.
                try {
                    final ViewHolder holder;
                    if (view == null) {
                        view = inflater.inflate(R.layout.list_item_collections, null);
                        holder = new ViewHolder();
                        holder.dateView = view.findViewById(R.id.tv_date);
                        holder.unitView = view.findViewById(R.id.tv_block_unit);
                        holder.nameView = view.findViewById(R.id.tv_name);
                        holder.statusView = view.findViewById(R.id.tv_status);
                        holder.approveRejectLayout = view.findViewById(R.id.ll_approve_reject);
                        holder.approveButton = view.findViewById(R.id.img_approve);
                        holder.rejectButton = view.findViewById(R.id.img_reject);
                        holder.statusLayout = view.findViewById(R.id.ll_status);
                        holder.selectiveLayout = view.findViewById(R.id.rl_selective);
                        holder.checkBox = view.findViewById(R.id.cb_select);

                        view.setTag(holder);
                    } else {
                        holder = (ViewHolder) view.getTag();
                    }

                    // SimpleAdapter.getItem returns the map stored at this position in the list.
                    HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
                    String date = (String) item.get("date");
                    String unit = (String) item.get("unit");
                    String residentName = (String) item.get("residentName");
                    String status = (String) item.get("status");
                    final String bookingId = (String) item.get("bookingId");

                    // The status area is always hidden on this screen.
                    holder.statusLayout.setVisibility(View.GONE);
                    // There are three row states. In select mode for an approver the row shows a
                    // checkbox. For an approver with key collection enabled it shows approve and
                    // reject buttons. In every other case it shows neither.
                    if (selectMode && canSelect) {
                        holder.approveRejectLayout.setVisibility(View.GONE);
                        holder.selectiveLayout.setVisibility(View.VISIBLE);
                    } else if (canSelect && keyCollectionEnabled) {
                        holder.selectiveLayout.setVisibility(View.GONE);
                        holder.approveRejectLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.selectiveLayout.setVisibility(View.GONE);
                        holder.approveRejectLayout.setVisibility(View.GONE);
                    }

                    // The button listeners are set again on each bind, so a recycled row acts on
                    // its current bookingId.
                    holder.approveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateBookings(bookingId, "ADMIN_APPROVE", "");
                        }
                    });

                    holder.rejectButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The reject-reason string becomes the dialog title, and the user
                            // types the actual remark.
                            String remark = context.getResources().getString(R.string.txt_cancel_reason);
                            showRejectDialog(bookingId, remark);
                        }
                    });

                    // Shows "-" for an empty value or the literal text "null", which is how a JSON
                    // null arrives through getString.
                    if (null != date) {
                        if (!date.equals("null") && !TextUtils.isEmpty(date)) {
                            holder.dateView.setText(date);
                        } else {
                            holder.dateView.setText("-");
                        }
                    }

                    if (null != unit) {
                        if (!unit.equals("null") && !TextUtils.isEmpty(unit)) {
                            holder.unitView.setText(unit);
                        } else {
                            holder.unitView.setText("-");
                        }
                    }

                    if (null != residentName) {
                        if (!residentName.equals("null") && !TextUtils.isEmpty(residentName)) {
                            holder.nameView.setText(residentName);
                        } else {
                            holder.nameView.setText("-");
                        }
                    }

                    // The id plus a trailing comma matches one entry in selectedIds. For example,
                    // booking 7 gives "7,".
                    final String comp = bookingId+",";
                    // The box shows whether this booking is in selectedIds. The listener is
                    // detached while the state is set, so binding does not count the row.
                    holder.checkBox.setOnCheckedChangeListener(null);
                    holder.checkBox.setChecked(isSelected(comp));
                    holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // A tick adds comp and raises the count. For example, "7," with
                            // booking 9 becomes "7,9,". When the count reaches items.size(), the
                            // select-all box is checked, and its listener returns because the
                            // counts match.
                            if (holder.checkBox.isChecked()) {
                                if (selectedIds == null) {
                                    selectedCount++;
                                    selectedIds = comp;
                                    if (selectedCount == items.size()) selectAllCheckBox.setChecked(true);
                                }
                                else {
                                    // When selectedIds does not end with a comma, only a comma is
                                    // appended on this tick and comp is not.
                                    selectedIds = !selectedIds.endsWith(",") ? selectedIds + "," : selectedIds + comp;
                                    selectedCount++;
                                    if (selectedCount == items.size()) selectAllCheckBox.setChecked(true);
                                }
                            }
                            else {
                                // An untick lowers the count and removes this entry. For example,
                                // "7,9," becomes ",7,9,", then ",7," after replacing ",9," with
                                // ",", and "7," after dropping the first character. An empty
                                // result becomes null.
                                if (selectedIds == null) return;
                                selectedCount--;
                                if (selectedIds.contains(comp)) {
                                    selectedIds = ("," + selectedIds).replace("," + comp, ",").substring(1);
                                }
                                if (selectedIds.equals("")) selectedIds = null;
                                // Unchecking the select-all box here is ignored by its listener,
                                // because the count is now below items.size().
                                selectAllCheckBox.setChecked(false);
                            }
                        }
                    });

                } catch (Exception e) {
                    Log.e("KeyCollectionPendingFragment", "Error Message: " + e.getMessage());
                }
            return view;
        }

        /**
         * The leading comma makes the match exact. For example, selectedIds "17," becomes ",17,",
         * which does not contain ",7,", so booking 7 is not shown as selected.
         */
        private boolean isSelected(String comp) {
            return selectedIds != null && ("," + selectedIds).contains("," + comp);
        }

        /**
         * Caches the row's views in the view's tag, so a recycled row skips the findViewById
         * lookups.
         */
        private class ViewHolder {
            TextView dateView;
            TextView unitView;
            TextView nameView;
            TextView statusView;
            LinearLayout approveRejectLayout;
            ImageButton approveButton;
            ImageButton rejectButton;
            LinearLayout statusLayout;
            RelativeLayout selectiveLayout;
            CheckBox checkBox;
        }
    }
}
