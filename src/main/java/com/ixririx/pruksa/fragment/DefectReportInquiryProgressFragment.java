/*
 * Shows the inquiry and progress history of one defect ticket as a paged list, and lets non-admin
 * users post a new inquiry. onCreate reads the session's user details and the fragment arguments,
 * decides admin status and reply rights, and registers a refresh broadcast receiver. onCreateView
 * builds the views, wires the listeners and starts the first page load. getInquiryProgressTask
 * fetches pages and appends them to the shared progressList, which InquiryProgressAdapter renders.
 * Pull-to-refresh, the refresh broadcast and a successful post by addInquiryTask all reset lastId
 * to 0 and reload from the first page; tapping an inquiry opens DefectReportInquiryReplyFragment
 * over this one for the same ticket id.
 */
package com.ixririx.pruksa.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.entity.DefectReport.DefectBroadcast;
import com.ixririx.pruksa.entity.DefectReport.InquiryProgress;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefectReportInquiryProgressFragment extends Fragment {

    /**
     * Set by both background tasks in doInBackground from the response's success entry, and read
     * in their onPostExecute. The two tasks share this field with errorMessage, responseMap and
     * requestParams.
     */
    private Boolean requestSuccess;
    private String errorMessage;
    /**
     * Holds the data array of the latest page response; its length is added to loadedCount.
     */
    private JSONArray responseData;
    private BroadcastReceiver refreshReceiver;
    private SessionManager sessionManager;
    /**
     * ticketId and fragmentFrom come from the arguments Bundle, and condoId and companyId from the
     * session. Without arguments, ticketId stays null.
     */
    private String ticketId, condoId, companyId, fragmentFrom;
    private LinearLayout rootLayout, hasProgressLayout, noProgressLayout, sendLayout;
    private View toolbarLayout;
    private TextView toolbarTitle;
    private ImageButton backButton, sendButton;
    private EditText inquiryEditText;
    private ListView progressListView;
    private HashMap<String,Object> responseMap;
    /**
     * Filled from the session in onCreate; both tasks send token with their request.
     */
    private String token = "", userId = "", userName = "", userType = "";
    /**
     * isAdminUser stays false for any user type other than STAFF or OWNER, including an empty one.
     * canReply only becomes false for admin users with no defect admin role, and it gates both the
     * reply text and the row click.
     */
    private boolean isAdminUser = false, canReply = true;
    private SwipeRefreshLayout refreshLayout, refreshLayoutNoData;
    private AccountSettingManager accountSettingManager;

    /**
     * Action names sent as sAction; getInquiryProgressTask also compares its action with
     * getProgressAction before it parses the data array.
     */
    private String getProgressAction = "getDefectProgress";
    private String addEnquiryAction = "addDefectEnquiry";

    private RequestParams requestParams = new RequestParams();
    ArrayList<InquiryProgress> progressList = new ArrayList<>();
    private InquiryProgressAdapter progressAdapter = null;
    /**
     * Number of items asked for per request, and also the step used to advance lastId.
     */
    private final int pageSize = 20;
    /**
     * lastId is the offset of the page being requested: 0 for the first page, then grown by
     * pageSize, so the third page asks with iLastId 40. loadedCount only grows, since each
     * successful page adds its item count to it.
     */
    private int lastId = 0, loadedCount = 0;
    /**
     * Keeps the scroll listener from starting a second page load while one is running; it is
     * cleared after a successful page is shown.
     */
    private Boolean isLoading = false;

    @Override
    public void onDestroy() {
        // The receiver registered at the end of onCreate() is removed here, so the two calls must stay
        // paired.
        super.onDestroy();

        Log.d("DRInquiryProgressFragment",  "DESTROY");
        // Unregister since the activity is about to be closed.
        getActivity().unregisterReceiver(this.refreshReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating with attachToRoot false returns the fragment's own layout for the framework to
        // attach.
        View view = inflater.inflate(R.layout.fragment_defect_report_inquiry_progress, container, false);

        // initViews must run before setListeners, which uses the views it finds. The load comes
        // last so that its onPostExecute has views to fill.
        initViews(view);
        setListeners();
        // On first creation lastId is 0, so this requests the first page and shows the loading
        // dialog.
        loadInquiryProgress(lastId, pageSize, true);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        // The keys of the user map select the token, user type, id, name, condo and company used
        // by later requests and role checks.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        Log.d("DRInquiryProgressFragment",  "usertype: "+userType);

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());

        // The comparison ignores case, so "staff" also counts as admin; a type outside the four
        // listed ones leaves isAdminUser at false.
        if (!TextUtils.isEmpty(userType)) {
            if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                isAdminUser = false;
            } else if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                isAdminUser = true;
            }
        }

        // Arguments are read only here, so ticketId must be in the Bundle before the fragment is
        // created.
        Bundle bundle = getArguments();

        if (bundle != null) {

            fragmentFrom = bundle.getString("fragment_from");
            ticketId = bundle.getString("ticket_id");

            Log.d("DRInquiryProgressFragment",  "bundle: "+bundle);
        }

        // admin users without a defect admin role may not reply
        if (isAdminUser && TextUtils.isEmpty(accountSettingManager.getDefectAdminRole())) {

            canReply = false;
        }

        // Reloads without a loading dialog. progressList is cleared before the request, so the
        // list is rebuilt from the first page.
        refreshReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context ctx, Intent intent) {
                Log.d("DRInquiryProgressFragment",  "received: "+intent.getAction());
                // Broadcast receiver for refreshing the page.
                if (intent.getAction().equals("com.ixririx.pruksa.defect_report.refresh_inquiry_progress")) {

                    lastId = 0;
                    progressList.clear();
                    loadInquiryProgress(lastId, pageSize, false);
                }
            }
        };

        // Registered with the filter from DefectBroadcast. The action check in onReceive still
        // decides which intents cause a reload.
        getActivity().registerReceiver(refreshReceiver, DefectBroadcast.createIntentFilter());
    }

    /**
     * Checks connectivity first and then host reachability. If either fails, it dismisses any
     * progress dialog, shows a message and starts no task. The parameters shadow the fields of the
     * same name, so the lastId passed in is the one requested.
     */
    private void loadInquiryProgress(int lastId, int pageSize, boolean showLoading) {

        if (!CommonUtilities.isNetworkAvailable(getActivity())) { // if no internet

            CommonUtilities.dismissProgressDialog();

            String noInternet = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternet, false);

        } else { // if got internet

            if (!CommonUtilities.isHostReachable()) { // lost server connection

                CommonUtilities.dismissProgressDialog();

                String lostConnection = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), lostConnection, false);

            } else {

                // The task runs asynchronously, so results reach the list only in its
                // onPostExecute. loggedOutFlag is reset as soon as the task starts.
                new getInquiryProgressTask(getProgressAction, token, lastId, pageSize, ticketId, showLoading).execute();
                CommonUtilities.loggedOutFlag = false;
            }
        }
    }

    /**
     * backButton and toolbarTitle are looked up inside the toolbar layout; the other views are
     * looked up in the fragment root.
     */
    private void initViews(View view) {

        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        backButton = (ImageButton) toolbarLayout.findViewById(R.id.toolbar_back_btn);
        sendButton = (ImageButton) view.findViewById(R.id.ib_send_inquiry);
        toolbarTitle = (TextView) toolbarLayout.findViewById(R.id.toolbar_title);
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        hasProgressLayout = (LinearLayout) view.findViewById(R.id.ll_has_inquiry_progress);
        noProgressLayout = (LinearLayout) view.findViewById(R.id.ll_no_inquiry_progress);
        sendLayout = (LinearLayout) view.findViewById(R.id.ll_send);
        progressListView = (ListView) view.findViewById(R.id.lv_inquiry_progress);
        inquiryEditText = (EditText) view.findViewById(R.id.edt_inquiry);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        refreshLayoutNoData = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh_no_data);

        toolbarTitle.setText(getResources().getString(R.string.txt_inquiry_or_progress_update));

        // Admin users get no input bar, so only non-admin users post inquiries here. Admins reach
        // replies through the row click and the reply text.
        if (isAdminUser) {

            sendLayout.setVisibility(View.GONE);

        } else {

            sendLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the same connectivity and host checks as loadInquiryProgress, then starts
     * addInquiryTask with the raw message; the task's constructor encodes it.
     */
    private void sendInquiry(String message) {

        if (!CommonUtilities.isNetworkAvailable(getActivity())) { // if no internet

            CommonUtilities.dismissProgressDialog();

            String noInternet = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternet, false);

        } else { // if got internet

            if (!CommonUtilities.isHostReachable()) { // lost server connection

                CommonUtilities.dismissProgressDialog();

                String lostConnection = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), lostConnection, false);

            } else {

                new addInquiryTask(addEnquiryAction, token, ticketId, message).execute();
                CommonUtilities.loggedOutFlag = false;
            }
        }
    }

    /**
     * Uses the window token of whatever view is passed, so callers can pass the view that was
     * touched, scrolled or lost focus.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void setListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Pops the top entry of the activity's fragment back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Both touch listeners return false so the touch still reaches the view. They only hide
        // the keyboard when the touched view has focus.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (v.hasFocus()) {

                    hideKeyboard(v);
                }

                return false;
            }
        });

        progressListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (v.hasFocus()) {

                    hideKeyboard(v);
                }

                return false;
            }
        });

        inquiryEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {

                    hideKeyboard(v);
                }
            }
        });

        // Empty text is ignored, but text of only spaces is not empty and is sent.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String inquiry = inquiryEditText.getText().toString();

                if (!TextUtils.isEmpty(inquiry)) {

                    sendInquiry(inquiry);
                }
            }
        });

        // Pull-to-refresh on the list clears progressList, resets lastId and reloads with the
        // loading dialog. setRefreshing(false) runs at the end in every case, right after the
        // request starts, so the spinner stops early and the dialog shows progress instead.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (!CommonUtilities.isNetworkAvailable(getActivity())) { // if no internet

                    CommonUtilities.dismissProgressDialog();

                    String noInternet = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), noInternet, false);

                } else { // if got internet

                    if (!CommonUtilities.isHostReachable()) { // lost server connection

                        CommonUtilities.dismissProgressDialog();

                        String lostConnection = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), lostConnection, false);

                    } else {

                        refreshLayout.setRefreshing(true);

                        progressList.clear(); // reset and load from first item
                        lastId = 0; // reset and load from first item
                        loadInquiryProgress(lastId, pageSize, true);
                        CommonUtilities.loggedOutFlag = false;
                    }
                }

                refreshLayout.setRefreshing(false);
            }
        });

        // Same refresh steps as the listener above, for the swipe layout shown in the empty state.
        refreshLayoutNoData.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (!CommonUtilities.isNetworkAvailable(getActivity())) { // if no internet

                    CommonUtilities.dismissProgressDialog();

                    String noInternet = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), noInternet, false);

                } else { // if got internet

                    if (!CommonUtilities.isHostReachable()) { // lost server connection

                        CommonUtilities.dismissProgressDialog();

                        String lostConnection = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), lostConnection, false);

                    } else {

                        refreshLayoutNoData.setRefreshing(true);

                        progressList.clear(); // reset and load from first item
                        lastId = 0; // reset and load from first item
                        loadInquiryProgress(lastId, pageSize, true);
                        CommonUtilities.loggedOutFlag = false;
                    }
                }

                refreshLayoutNoData.setRefreshing(false);
            }
        });

        progressListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state hides the keyboard.
                hideKeyboard(view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // load the next page once the end of a full page is reached
                if((loadedCount >= totalItemCount && totalItemCount > visibleItemCount && firstVisibleItem + visibleItemCount == totalItemCount)
                        && totalItemCount!=0 && (totalItemCount % pageSize == 0) && isLoading == false) {
                    // Example with pageSize 20: after one full page, totalItemCount and
                    // loadedCount are both 20. Once the last row is visible and there are more
                    // rows than fit on screen, lastId goes from 0 to 20 and the next page is
                    // requested. A short page of 15 items fails the modulo test, so no further
                    // page is asked for. isLoading is set first so repeated onScroll calls during
                    // the request start nothing.
                    isLoading = true;
                    lastId = lastId + pageSize;
                    loadInquiryProgress(lastId, pageSize, true);
                }


            }
        });
    }

    /**
     * Fetches one page of inquiry and progress entries for ticketId in the background, then on the
     * UI thread switches between the list and empty layouts. Parsed items go into the task's own
     * fetched list and are merged into progressList only in onPostExecute, so doInBackground never
     * touches the adapter's list.
     */
    private class getInquiryProgressTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action, token, ticketId;
        private final int lastId, limit;
        private final ArrayList<InquiryProgress> fetched = new ArrayList<>();
        private final boolean showLoading;

        getInquiryProgressTask(String action, String token, int lastId, int limit, String ticketId, boolean showLoading) {

            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.lastId = lastId;
            this.limit = limit;

            this.showLoading = showLoading;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is optional because the refresh broadcast passes false.
            if (showLoading)
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Replaces the shared requestParams field on each run; the request sends sAction,
            // sToken, iTicketId, iLastId and iLimit.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iTicketId", ticketId);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);

            responseMap = webService.sendRequest(requestParams);
            // The response map must hold success and error entries. The success value is parsed
            // from its string form, so anything other than "true", ignoring case, counts as
            // failure.
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (requestSuccess) {

                try {

                    if (action == getProgressAction) {

                        // The data entry is parsed as a JSON array from its string form, and each
                        // element becomes one InquiryProgress.
                        responseData = new JSONArray(responseMap.get("data").toString());

                        // For example, two full pages of 20 leave loadedCount at 40, and the
                        // scroll listener compares that with totalItemCount.
                        loadedCount = loadedCount + responseData.length();

                        for (int index = 0; index < responseData.length(); index++) {

                            JSONObject object = responseData.getJSONObject(index);
                            InquiryProgress inquiryProgress = new InquiryProgress(object);
                            // Items are collected in response order and appended to the list on the UI thread.
                            fetched.add(inquiryProgress);
                        }
                    }

                } catch (JSONException e) {

                    // Items parsed before a JSON error stay in fetched, and requestSuccess stays
                    // true, so those items are still shown.
                    e.printStackTrace();
                    Log.d("DRInquiryProgressFragment",  "Fail to catch json data. ");
                }

            } else {

                Log.e("DRInquiryProgressFragment",  "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismissed before the isAdded check, so the dialog closes even when the result is
            // dropped.
            if (showLoading)
                CommonUtilities.dismissProgressDialog();

            // Views are only updated when isAdded() holds; otherwise the result is dropped.
            if (isAdded()) {

                if (requestSuccess) {

                    hasProgressLayout.setVisibility(View.VISIBLE);
                    noProgressLayout.setVisibility(View.GONE);

                    // A first-page result replaces what the list holds, so a reload does not
                    // duplicate entries; later pages are appended.
                    if (lastId == 0) {
                        progressList.clear();
                    }
                    progressList.addAll(fetched);

                    try {

                        // A new adapter is created only for the first page. Later pages reuse it
                        // and rely on notifyDataSetChanged, because the adapter holds the same
                        // progressList object.
                        if (lastId == 0) {

                            progressAdapter = new InquiryProgressAdapter(getActivity(), progressList);
                            progressListView.setAdapter(progressAdapter);

                        }

                        progressAdapter.notifyDataSetChanged();

                        isLoading = false;

                        // The item click listener is set again after every successful page, and
                        // each new one replaces the previous one.
                        progressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                InquiryProgress inquiryProgress = progressAdapter.getItem(position);

                                if (inquiryProgress.isInquiry()) {

                                    // open the reply screen when there are replies or the admin may reply
                                    String replyCount = inquiryProgress.getReplyCount();
                                    boolean shouldTriggerClickEvent = (!TextUtils.isEmpty(replyCount) && !replyCount.equals("0")) || (isAdminUser && canReply);

                                    if (shouldTriggerClickEvent) {

                                        Fragment fragment = new DefectReportInquiryReplyFragment();

                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("fragment_from", "DRInquiryProgressFragment");
                                        // The same argument keys this fragment reads in onCreate(), so
                                        // the reply screen receives the same ticket.
                                        bundle.putString("ticket_id", DefectReportInquiryProgressFragment.this.ticketId);
                                        bundle.putSerializable("inquiry", inquiryProgress);

                                        fragment.setArguments(bundle);

                                        // Hiding this fragment instead of replacing it keeps its
                                        // views and list. The back stack entry lets Back return to
                                        // it.
                                        FragmentTransaction trans = fragmentManager.beginTransaction();
                                        trans.hide(DefectReportInquiryProgressFragment.this);
                                        trans.add(R.id.frame_container, fragment);
                                        trans.addToBackStack("DRInquiryProgressFragment");
                                        trans.commit();
                                    }
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {

                    // The empty-state layout only appears when the list is empty. A
                    // failed later page leaves the current list visible.
                    if (progressList.isEmpty()) {

                        hasProgressLayout.setVisibility(View.GONE);
                        noProgressLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }


    /**
     * Renders progressList, which it holds by reference, so the fragment's changes to that list
     * appear after notifyDataSetChanged. Each row is either an inquiry, with name, time, message
     * and reply text, or a progress update shown as one HTML status line.
     */
    private class InquiryProgressAdapter extends BaseAdapter {

        private ArrayList<InquiryProgress> items = new ArrayList<>();
        public LayoutInflater inflater = null;
        private Context context;

        InquiryProgressAdapter(Context context, ArrayList<InquiryProgress> items) {

            this.context = context;
            this.items = items;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d("DRInquiryProgressFragment",  "inquiry progress list: "+this.items.toString());
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public InquiryProgress getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; item clicks look rows up by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try {

                ViewHolder view;
                // Rows are recycled through ViewHolder tags, so both branches below set the
                // visibility of the remark layout and the progress text to undo what the recycled
                // row last showed.
                if (convertView == null) {

                    convertView = inflater.inflate(R.layout.list_single_defect_report_admin_remark, null);

                    view = new ViewHolder();
                    view.adminRemarkLayout = (LinearLayout) convertView.findViewById(R.id.ll_admin_remark);
                    view.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                    view.dateTimeText = (TextView) convertView.findViewById(R.id.tv_date_time);
                    view.messageText = (TextView) convertView.findViewById(R.id.tv_msg);
                    view.replyText = (TextView) convertView.findViewById(R.id.tv_reply);
                    view.progressUpdateText = (TextView) convertView.findViewById(R.id.tv_progress_update);
                    convertView.setTag(view);

                } else {

                    view = (ViewHolder) convertView.getTag();
                }

                final InquiryProgress progress = getItem(position);
                String name = progress.getName();
                String dateTime = progress.getDateTime();
                String message = progress.getMessage();
                String statusCode = progress.getStatus();
                String replyCount = progress.getReplyCount();

                // A name or message equal to the text "null", in any case, is shown as "-" just
                // like an empty one; dateTime is used as it is.
                if (TextUtils.isEmpty(name) || name.equalsIgnoreCase("null")) {

                    name = "-";
                }

                if (TextUtils.isEmpty(message) || message.equalsIgnoreCase("null")) {

                    message = "-";
                }

                if (progress.isInquiry()) {

                    view.nameText.setText(name);
                    view.dateTimeText.setText(dateTime);
                    view.messageText.setText(message);

                    // hide or show reply text
                    if (!TextUtils.isEmpty(replyCount) && !replyCount.equals("0")) {

                        // singular text for one reply, plural otherwise
                        if (replyCount.equals("1")) {
                            // The count replaces the [count] token in the string resource; for
                            // example, "3" fills the plural text.
                            view.replyText.setText(getResources().getString(R.string.txt_count_reply).replace("[count]", replyCount));
                        } else {
                            view.replyText.setText(getResources().getString(R.string.txt_count_replies).replace("[count]", replyCount));
                        }

                        view.replyText.setVisibility(View.VISIBLE);

                    } else {

                        // should allow admin to reply
                        if (isAdminUser && canReply) {
                            view.replyText.setText(getResources().getString(R.string.txt_reply));
                            view.replyText.setVisibility(View.VISIBLE);
                        } else {
                            view.replyText.setVisibility(View.GONE);
                        }
                    }

                    view.progressUpdateText.setVisibility(View.GONE);
                    view.adminRemarkLayout.setVisibility(View.VISIBLE);

                    // A new listener is set on every bind, so a recycled row opens the reply
                    // screen for its current item. It builds the same arguments and transaction as
                    // the row click.
                    view.replyText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Fragment fragment = new DefectReportInquiryReplyFragment();

                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            Bundle bundle = new Bundle();
                            bundle.putString("fragment_from", "DRInquiryProgressFragment");
                            bundle.putString("ticket_id", ticketId);
                            bundle.putSerializable("inquiry", progress);

                            fragment.setArguments(bundle);

                            FragmentTransaction trans = fragmentManager.beginTransaction();
                            trans.hide(DefectReportInquiryProgressFragment.this);
                            trans.add(R.id.frame_container, fragment);
                            trans.addToBackStack("DRInquiryProgressFragment");
                            trans.commit();
                        }
                    });

                } else {

                    String progressUpdateInfo;
                    // Each of the three listed codes fills [status] with a coloured font tag
                    // around its status string, and any other code uses the plain new-status
                    // string. [name] and [date, time] are filled the same way in every case.
                    switch(statusCode) {

                        case "TC":

                            progressUpdateInfo = getResources().getString(R.string.txt_ticket_status_updated_to_status_by_name_on_date).replace("[status]", "<font color=\"#31d912\">"+getResources().getString(R.string.txt_closed)+"</font>").replace("[name]", name).replace("[date, time]", dateTime);
                            break;

                        case "IP":

                            progressUpdateInfo = getResources().getString(R.string.txt_ticket_status_updated_to_status_by_name_on_date).replace("[status]", "<font color=\"#f9bb14\">"+getResources().getString(R.string.txt_in_progress_dash)+"</font>").replace("[name]", name).replace("[date, time]", dateTime);
                            break;


                        case "PS":

                            progressUpdateInfo = getResources().getString(R.string.txt_ticket_status_updated_to_status_by_name_on_date).replace("[status]", "<font color=\"#01BAF3\">"+getResources().getString(R.string.txt_pending_signature)+"</font>").replace("[name]", name).replace("[date, time]", dateTime);
                            break;

                        default: // create

                            progressUpdateInfo = getResources().getString(R.string.txt_ticket_status_updated_to_status_by_name_on_date).replace("[status]", getResources().getString(R.string.txt_new)).replace("[name]", name).replace("[date, time]", dateTime);
                            break;
                    }

                    // Html.fromHtml turns the font tags into coloured text spans.
                    view.progressUpdateText.setText(Html.fromHtml(progressUpdateInfo));

                    view.adminRemarkLayout.setVisibility(View.GONE);
                    view.progressUpdateText.setVisibility(View.VISIBLE);
                }


            } catch (Exception e) {

                // Any exception while binding is printed, and the row view is still returned,
                // possibly only partly filled.
                e.printStackTrace();
            }

            return convertView;
        }

        private class ViewHolder {

            LinearLayout adminRemarkLayout;
            TextView nameText, dateTimeText, messageText, replyText, progressUpdateText;
        }
    }

    /**
     * Posts one inquiry message for ticketId. On success it clears the input and reloads from the
     * first page; on failure it shows a short toast.
     */
    private class addInquiryTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action, token, ticketId, message;

        addInquiryTask(String action, String token, String ticketId, String message) {

            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            // The message is encoded once, here in the constructor, before it is put into the
            // request.
            this.message = CommonUtilities.encodeText(message);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Writes the same shared request and response fields that getInquiryProgressTask uses.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iTicketId", ticketId);
            requestParams.put("sMessage", message);

            responseMap = webService.sendRequest(requestParams);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (!requestSuccess) {

                Log.e("DRInquiryProgressFragment",  "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The dialog is shown in every onPreExecute, so it is dismissed here every time,
            // before the isAdded check.
            CommonUtilities.dismissProgressDialog();

            if (isAdded()) {

                if (requestSuccess) {

                    inquiryEditText.setText(null);

                    // Resetting to the first page makes getInquiryProgressTask build a new
                    // adapter, so the new inquiry appears in a freshly filled list.
                    lastId = 0 ; // reset and load from first item
                    progressList.clear(); // reset and load from first item
                    loadInquiryProgress(lastId, pageSize, true);

                } else {

                    Toast.makeText(getActivity(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
