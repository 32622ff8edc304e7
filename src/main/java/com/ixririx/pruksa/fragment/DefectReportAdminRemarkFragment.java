/*
 * Shows the remarks attached to one defect ticket as a paged list and lets the user post a new
 * one. onCreate reads the session user and the ticket id from the arguments and decides whether
 * the send bar appears, then onCreateView binds views, wires listeners and requests the first
 * page. Each page fetch and each new remark runs in a background task that writes shared fields
 * (request params, response map, success flag), which its onPostExecute then reads on the main
 * thread. Pages are appended to one list that the adapter also holds. A swipe refresh or a
 * successful send reloads from offset 0, and scrolling to the end of a full page requests the next
 * one.
 */
package com.ixririx.pruksa.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.entity.DefectReport.Remark;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefectReportAdminRemarkFragment extends Fragment {

    /**
     * Number of remarks requested per page. The scroll listener also divides by it to tell whether
     * the last page came back full.
     */
    private final int pageSize = 20;
    private View toolbarLayout;
    private TextView toolbarTitle;

    //Layout
    private LinearLayout rootLayout;
    private LinearLayout hasAdminRemarkLayout;
    private LinearLayout noAdminRemarkLayout;

    //Admin Remark
    private LinearLayout sendLayout;
    private ListView remarkListView;
    private EditText remarkInput;
    private ImageButton backButton;
    private ImageButton sendButton;

    //Refresh Layout
    private SwipeRefreshLayout refreshLayout;
    private SwipeRefreshLayout noDataRefreshLayout;

    //Global Variable
    private String token = "";
    private String userId = "";
    private String userName = "";
    private String userType = "";
    private String companyId;
    private String condoId;

    /**
     * Starts true, so residents and any unrecognised user type can send. onCreate clears it only
     * for staff without a defect admin role, and bindViews reads it to hide the send bar.
     */
    private boolean canSendRemark = true;
    private boolean isStaff = false;

    //Session Manager
    private SessionManager sessionManager;
    private AccountSettingManager accountSettings;

    /**
     * Written by whichever background task ran last and read right after by that same task. Both
     * tasks share it, along with requestParams, success and errorMessage.
     */
    private HashMap<String, Object> responseMap;

    //WebService
    private String getRemarksAction = "getDefectRemarks";
    private String addRemarkAction = "addDefectRemark";
    private RequestParams requestParams = new RequestParams();
    private String errorMessage;
    /**
     * Set in doInBackground and read in onPostExecute to choose between showing results and the
     * failure path.
     */
    private Boolean success;

    private JSONArray remarkArray;

    // page
    private int pageOffset = 0;
    /**
     * Running total of remarks parsed across all pages. It is added to in the background, and the
     * scroll listener requires it to be at least the list's item count before paging.
     */
    private int loadedCount = 0;
    /**
     * Set when the scroll listener requests a page and cleared after a successful page is shown,
     * so staying at the list's end does not request the same page again.
     */
    private Boolean isLoading = false;

    // Fragment From
    private String fragmentFrom;

    // Bundle
    private String ticketId;

    /**
     * The list the adapter displays. The adapter keeps this same reference, so clearing or
     * appending here changes the rows once notifyDataSetChanged runs.
     */
    ArrayList<Remark> remarks = new ArrayList<>();
    private AdminRemarkAdapter adapter = null;

    public DefectReportAdminRemarkFragment() {
    }

    /**
     * Reads the user's token, type and ids from the session, and the ticket id and origin from the
     * arguments. When no arguments were passed, ticketId stays null and is still sent with every
     * request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());

        Bundle bundle = getArguments();
        if(bundle != null) {
            fragmentFrom = bundle.getString("fragment_from");
            ticketId = bundle.getString("ticket_id");
            Log.d("DRAdminRemarkFragment", "bundle: " + bundle);
        }

        // Only the four listed user types change isStaff. Any other value, or an empty one, leaves
        // it false, so such users are handled like residents.
        if(!TextUtils.isEmpty(userType)) {
            if(userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                isStaff = false;
            } else if(userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                isStaff = true;
            }
        }

        // Staff may post only when the account settings hold a non-empty defect admin role.
        // Non-staff users keep canSendRemark true.
        if(isStaff) {
            if(TextUtils.isEmpty(accountSettings.getDefectAdminRole())) {
                canSendRemark = false;
            }
        }
    }

    /**
     * Requests the page at the current pageOffset, which is 0 the first time the view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_defect_report_admin_remark,
                container, false);

        bindViews(rootView);
        setListeners();

        loadRemarks(pageOffset, pageSize);

        return rootView;
    }

    private void bindViews(View rootView) {
        toolbarLayout = rootView.findViewById(R.id.layout_toolbar);
        backButton = toolbarLayout.findViewById(R.id.toolbar_back_btn);
        sendButton = rootView.findViewById(R.id.ib_send_remark);
        toolbarTitle = toolbarLayout.findViewById(R.id.toolbar_title);

        rootLayout = rootView.findViewById(R.id.ll_root);
        hasAdminRemarkLayout = rootView.findViewById(R.id.ll_has_admin_remark);
        noAdminRemarkLayout = rootView.findViewById(R.id.ll_no_admin_remark);
        sendLayout = rootView.findViewById(R.id.ll_send);

        remarkListView = rootView.findViewById(R.id.lv_admin_remark);
        remarkInput = rootView.findViewById(R.id.edt_remark);

        refreshLayout = rootView.findViewById(R.id.srl_refresh);
        noDataRefreshLayout = rootView.findViewById(R.id.srl_refresh_no_data);

        toolbarTitle.setText(getResources().getString(R.string.txt_admin_remark));
        // canSendRemark is fixed in onCreate, which runs before onCreateView, so the send bar's
        // visibility is settled before it is first drawn.
        sendLayout.setVisibility(canSendRemark == false ? View.GONE : View.VISIBLE);
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Returning false leaves the touch unconsumed, so it still reaches the views beneath. The
        // keyboard is hidden only when the touched layout itself holds focus.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(v.hasFocus()) {
                    hideKeyboard(v);
                }

                return false;
            }
        });

        noAdminRemarkLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(v.hasFocus()) {
                    hideKeyboard(v);
                }

                return false;
            }
        });

        remarkInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String remark = remarkInput.getText().toString();

                // Empty text is ignored. Text made only of spaces is not empty and is sent.
                if(!TextUtils.isEmpty(remark)) {

                    sendRemark(remark);

                }

            }
        });

        // The list is cleared and reloaded from offset 0 only when both the network and the host
        // checks pass. setRefreshing(false) at the end runs right after the request starts, so the
        // swipe spinner stops at once and the task's progress dialog shows the loading instead.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if(CommonUtilities.isNetworkAvailable(getActivity())) {
                    if(CommonUtilities.isHostReachable()) {
                        refreshLayout.setRefreshing(true);
                        remarks.clear();
                        pageOffset = 0;
                        loadRemarks(pageOffset, pageSize);
                        CommonUtilities.loggedOutFlag = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String msg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), msg, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), msg, false);
                }

                refreshLayout.setRefreshing(false);

            }
        });

        // Same steps as the other refresh listener, for the layout shown when there are no
        // remarks.
        noDataRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if(CommonUtilities.isNetworkAvailable(getActivity())) {
                    if(CommonUtilities.isHostReachable()) {
                        noDataRefreshLayout.setRefreshing(true);
                        remarks.clear();
                        pageOffset = 0;
                        loadRemarks(pageOffset, pageSize);
                        CommonUtilities.loggedOutFlag = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String msg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), msg, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), msg, false);
                }

                noDataRefreshLayout.setRefreshing(false);
            }
        });

        remarkListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state, including the start of a fling, hides the keyboard.
                hideKeyboard(view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Load the next page once the end of a full page has been reached
                if (loadedCount >= totalItemCount && totalItemCount > visibleItemCount && firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && (totalItemCount % pageSize) == 0 && !isLoading) {
                    // Example: the first page returns 20 remarks, so loadedCount and
                    // totalItemCount are both 20. With 8 rows visible from row 12, 12 + 8 = 20 and
                    // 20 % 20 == 0, so the offset becomes 20. If that page returns 7, the count 27
                    // is not a multiple of 20, so no further page is requested.
                    isLoading = true;
                    pageOffset = pageOffset + pageSize;

                    loadRemarks(pageOffset, pageSize);
                }

            }
        });

    }

    /**
     * Starts the fetch only when the network is available and the host is reachable. Otherwise it
     * dismisses any progress dialog, shows a message, and runs no task. The parameters shadow the
     * fields of the same names.
     */
    private void loadRemarks(int pageOffset, int pageSize) {

        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isHostReachable()) {
                new getDefectRemarkTask(getRemarksAction, token, pageOffset, pageSize, ticketId).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }

    }

    /**
     * Runs the same network and host checks as loadRemarks before starting the add task. On
     * failure the typed text stays in the input.
     */
    private void sendRemark(String remark) {
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isHostReachable()) {
                new addRemarkTask(addRemarkAction, token, ticketId, remark).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Uses the window token of the given view, so any view attached to the fragment's window
     * works. The 0 passes no hide flags.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Fetches one page of remarks for the ticket. onPreExecute shows a progress dialog,
     * doInBackground sends the request and parses the data into the task's own list, and
     * onPostExecute merges that list into remarks on the main thread. lastId holds the page offset
     * and is sent as iLastId.
     */
    private class getDefectRemarkTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String ticketId;
        private final int lastId;
        private final int limit;
        /**
         * Filled off the main thread and copied into remarks only in onPostExecute, so the
         * adapter's list is changed only on the main thread.
         */
        private final ArrayList<Remark> fetched = new ArrayList<>();
        WebService webService = new WebService();

        getDefectRemarkTask(String action, String token, int lastId, int limit, String ticketId) {
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
            this.ticketId = ticketId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);
            requestParams.put("iTicketId", ticketId);

            responseMap = webService.sendRequest(requestParams);
            // The response map is expected to carry success and error entries, and a data entry
            // holding a JSON array when the request succeeds.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseMap));

            if(success) {
                try {
                    // This is a reference comparison. It holds because loadRemarks passes the
                    // getRemarksAction field itself.
                    if(action == getRemarksAction) {
                        remarkArray = new JSONArray(responseMap.get("data").toString());
                        // loadedCount grows by the whole page before parsing, so a page that fails
                        // partway still counts all its items.
                        loadedCount += remarkArray.length();
                        for(int i = 0; i < remarkArray.length(); i++) {
                            JSONObject jsonObject = remarkArray.getJSONObject(i);
                            Remark remark = new Remark(jsonObject);
                            fetched.add(remark);
                        }

                    }
                } catch (JSONException e) {
                    // A malformed item stops parsing at that point. Remarks already in fetched are
                    // kept and still shown, because success stays true.
                    e.printStackTrace();
                    Log.d("DRAdminRemarkFragment", "Fail to catch json data. ");
                }
            } else {
                String msg = "Couldn't get any data from the url";
                Log.e("DRAdminRemarkFragment", msg);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // The task may finish after the fragment has left its activity. This check keeps it
            // from touching views or resources then, while the dialog dismissal above still runs.
            if(isAdded()) {
                if(success) {
                    hasAdminRemarkLayout.setVisibility(View.VISIBLE);
                    noAdminRemarkLayout.setVisibility(View.GONE);

                    // Offset 0 marks a fresh load, so earlier remarks are dropped here even if a
                    // refresh already cleared them.
                    if(lastId == 0) {
                        remarks.clear();
                    }
                    remarks.addAll(fetched);

                    try {
                        // A new adapter is built only at offset 0. Later pages rely on that
                        // adapter already existing and only notify it of the appended rows.
                        if(lastId == 0) {
                            adapter = new AdminRemarkAdapter(getActivity(), remarks);
                            remarkListView.setAdapter(adapter);
                        }

                        adapter.notifyDataSetChanged();
                        // Clearing isLoading here lets the scroll listener request the next page.
                        isLoading = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The no-data layout appears only when the request fails and the list is
                    // empty. A successful empty page still shows the list layout.
                    if(remarks.isEmpty()) {
                        hasAdminRemarkLayout.setVisibility(View.GONE);
                        noAdminRemarkLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Shows each Remark as one row with name, creation time and text. It keeps the list reference
     * passed in, not a copy.
     */
    private class AdminRemarkAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<Remark> remarks = new ArrayList<>();
        public LayoutInflater inflater = null;

        AdminRemarkAdapter(Context context, ArrayList<Remark> remarks) {
            this.context = context;
            this.remarks = remarks;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d("DRAdminRemarkFragment", "admin remark list: " + this.remarks);
        }

        @Override
        public int getCount() {
            return this.remarks.size();
        }

        @Override
        public Remark getItem(int position) {
            return remarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the item id.
            return position;
        }

        /**
         * Rows are reused through a ViewHolder kept in the view's tag, so the findViewById lookups
         * run only when a row is first inflated. Any exception while binding is printed, and the
         * row is returned as it stands.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            try {
                if(convertView == null) {
                    // Inflated without a parent, so the row is not attached here; the ListView
                    // attaches it.
                    convertView = inflater.inflate(R.layout.list_single_defect_report_admin_remark, null);
                    holder = new ViewHolder();

                    holder.nameTextView = convertView.findViewById(R.id.tv_name);
                    holder.dateTimeTextView = convertView.findViewById(R.id.tv_date_time);
                    holder.messageTextView = convertView.findViewById(R.id.tv_msg);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                Remark remark = getItem(position);
                String name = remark.getName();
                String createdTime = remark.getCreatedTime();
                String message = remark.getRemark();

                holder.nameTextView.setText(name);
                holder.dateTimeTextView.setText(createdTime);
                holder.messageTextView.setText(message);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        private class ViewHolder {
            TextView nameTextView;
            TextView dateTimeTextView;
            TextView messageTextView;
        }

    }

    /**
     * Posts a new remark for the ticket. On success it clears the input and reloads from offset 0
     * so the new remark appears with the rest. On failure it shows a short toast and keeps the
     * typed text.
     */
    private class addRemarkTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String ticketId;
        private final String remark;
        WebService webService = new WebService();

        addRemarkTask(String action, String token, String ticketId, String remark) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            // The remark is encoded by CommonUtilities.encodeText when the task is built, before
            // any request is sent.
            this.remark = CommonUtilities.encodeText(remark);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iTicketId", ticketId);
            requestParams.put("sRemark", remark);

            responseMap = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseMap));

            // No data is read from this response; only the success flag decides the outcome.
            if(!success) {
                String msg = "Couldn't get any data from the url";
                Log.e("DRAdminRemarkFragment", msg);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            if(isAdded()) {
                if(success) {
                    remarkInput.setText(null);
                    // Resetting pageOffset and clearing the list make the next fetch run at offset
                    // 0, which rebuilds the adapter with the full list.
                    pageOffset = 0;
                    remarks.clear();
                    loadRemarks(pageOffset, pageSize);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
