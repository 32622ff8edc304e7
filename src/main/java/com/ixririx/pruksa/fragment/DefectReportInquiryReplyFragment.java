/*
 * Shows one inquiry of a defect ticket, passed in the fragment arguments, above a list of its
 * replies fetched from the web service. For admin users with a defect admin role it also offers a
 * box to post a new reply. The session and arguments are read in onCreate, and the view is built
 * and the first load started in onCreateView. Every network call runs in an InquiryReplyTask that
 * writes the fragment's shared request, response and success fields. A successful send clears the
 * box, broadcasts a refresh and chains a fresh load, whose result replaces replyList and rebuilds
 * the adapter.
 */
package com.ixririx.pruksa.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.entity.DefectReport.InquiryProgress;
import com.ixririx.pruksa.entity.DefectReport.InquiryReply;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One inquiry of a defect ticket with its replies. Defect admins answer it from here; the
 * inquiry progress screen is then told to refresh so its reply count follows.
 */
public class DefectReportInquiryReplyFragment extends Fragment {

    /**
     * Both action fields are passed as they are to InquiryReplyTask, which tells them apart by
     * reference with ==, so a new task must receive one of these two fields rather than an equal
     * string.
     */
    private String getRepliesAction = "getDefectEnquiryReplies";
    private String addReplyAction = "addDefectEnquiryReply";

    /**
     * Written by each task's doInBackground; requestParams, responseMap and requestSuccess are
     * shared fragment state that the latest task overwrites.
     */
    private RequestParams requestParams = new RequestParams();
    private HashMap<String, Object> responseMap;
    private Boolean requestSuccess = false;
    private SessionManager sessionManager;
    private AccountSettingManager accountSettingManager;

    private String token = "", userType = "", ticketId = "";
    private boolean isAdminUser = false, canReply = true;
    private InquiryProgress inquiry;
    private ArrayList<InquiryReply> replyList = new ArrayList<>();

    private ImageButton backButton, sendButton;
    private TextView toolbarTitle, nameText, dateTimeText, messageText, noReplyText;
    private ListView replyListView;
    private LinearLayout sendLayout;
    private EditText replyEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        // Admin means a non-empty user type equal to STAFF or OWNER in any letter case; any other
        // type, or none, is treated as a user who can only read.
        isAdminUser = !TextUtils.isEmpty(userType) && (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER"));

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The inquiry argument is dereferenced in onCreateView and in every task, so the
            // fragment expects an "inquiry" entry; ticket_id is sent with each request unchanged.
            ticketId = bundle.getString("ticket_id");
            inquiry = (InquiryProgress) bundle.getSerializable("inquiry");
            Log.d("DRInquiryReplyFragment", "bundle: " + bundle);
        }

        // As on the progress screen, an admin without a defect admin role only reads.
        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        // canReply only drops for admins; a non-admin keeps canReply true but still gets no send
        // row, because that row also requires isAdminUser.
        if (isAdminUser && TextUtils.isEmpty(accountSettingManager.getDefectAdminRole())) {
            canReply = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_defect_report_inquiry_reply, container, false);

        View toolbarLayout = view.findViewById(R.id.layout_toolbar);
        backButton = (ImageButton) toolbarLayout.findViewById(R.id.toolbar_back_btn);
        toolbarTitle = (TextView) toolbarLayout.findViewById(R.id.toolbar_title);
        nameText = (TextView) view.findViewById(R.id.tv_name);
        dateTimeText = (TextView) view.findViewById(R.id.tv_date_time);
        messageText = (TextView) view.findViewById(R.id.tv_msg);
        noReplyText = (TextView) view.findViewById(R.id.tv_no_reply);
        replyListView = (ListView) view.findViewById(R.id.lv_reply);
        sendLayout = (LinearLayout) view.findViewById(R.id.ll_send);
        replyEditText = (EditText) view.findViewById(R.id.edt_reply);
        sendButton = (ImageButton) view.findViewById(R.id.ib_send_reply);

        toolbarTitle.setText(getResources().getString(R.string.txt_reply));
        noReplyText.setText(getResources().getString(R.string.txt_no_reply_yet));
        nameText.setText(inquiry.getName());
        dateTimeText.setText(inquiry.getDateTime());
        messageText.setText(inquiry.getMessage());
        // The send row needs both conditions, so non-admins and admins without a defect admin role
        // see the thread read-only.
        sendLayout.setVisibility(isAdminUser && canReply ? View.VISIBLE : View.GONE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String reply = replyEditText.getText().toString();
                // An empty box sends nothing, but the text is not trimmed, so whitespace alone is
                // sent; the keyboard is hidden before the request starts.
                if (!TextUtils.isEmpty(reply) && checkConnection()) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    new InquiryReplyTask(addReplyAction, reply).execute();
                }
            }
        });

        // The load runs each time the view is created, including when the fragment returns from
        // the back stack, so the list is fetched again rather than restored.
        if (checkConnection()) {
            new InquiryReplyTask(getRepliesAction, null).execute();
        }
        return view;
    }

    /**
     * Checks the device network first and then the host; on either failure it dismisses any open
     * progress dialog, shows the matching message and returns false so the caller starts no task,
     * while success clears CommonUtilities.loggedOutFlag.
     */
    private boolean checkConnection() {
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
            return false;
        }
        if (!CommonUtilities.isHostReachable()) {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            return false;
        }
        CommonUtilities.loggedOutFlag = false;
        return true;
    }

    /**
     * Loads the replies (getDefectEnquiryReplies) or sends one (addDefectEnquiryReply); after a
     * reply the list is loaded again.
     */
    private class InquiryReplyTask extends AsyncTask<Void, Void, Void> {
        private final String action, message;
        private ArrayList<InquiryReply> loadedReplies;
        WebService webService = new WebService();

        InquiryReplyTask(String action, String message) {
            this.action = action;
            // Only a reply text is encoded with CommonUtilities.encodeText; a load passes null,
            // which keeps sMessage out of the request.
            this.message = message == null ? null : CommonUtilities.encodeText(message);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A fresh RequestParams for each task keeps an earlier sMessage from being sent again
            // with a later load.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iTicketId", ticketId);
            requestParams.put("iEnquiryId", inquiry.getId());
            if (message != null) {
                requestParams.put("sMessage", message);
            }

            responseMap = webService.sendRequest(requestParams);
            // The response map must carry a "success" entry; its text is parsed, so anything other
            // than "true" in any letter case counts as failure.
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (requestSuccess && action == getRepliesAction) {
                // loadedReplies is set only for a successful load; it stays null after a failed
                // load or any send, which tells onPostExecute to keep the current list.
                loadedReplies = new ArrayList<>();
                try {
                    JSONArray data = new JSONArray(responseMap.get("data").toString());
                    // If parsing fails part-way, the replies added before the bad entry are kept:
                    // three entries with a broken third leave two replies shown, and a "data"
                    // value that is not an array leaves the list empty.
                    for (int i = 0; i < data.length(); i++) {
                        loadedReplies.add(new InquiryReply(data.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("DRInquiryReplyFragment", "Fail to catch json data. ");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the isAdded check so it does not stay on screen when
            // the fragment has already left its activity.
            CommonUtilities.dismissProgressDialog();
            if (!isAdded()) return;

            if (action == addReplyAction) {
                if (requestSuccess) {
                    replyEditText.setText(null);
                    // The broadcast lets the inquiry progress screen refresh; the chained load
                    // then shows the new reply here, with its own progress dialog.
                    getActivity().sendBroadcast(new Intent("com.ixririx.pruksa.defect_report.refresh_inquiry_progress"));
                    new InquiryReplyTask(getRepliesAction, null).execute();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
                }
            } else {
                // A null loadedReplies keeps the list from the previous load instead of blanking
                // it.
                if (loadedReplies != null) {
                    replyList.clear();
                    replyList.addAll(loadedReplies);
                }
                // No replies yet (or "No Record") leaves the empty text in place of the list.
                replyListView.setAdapter(new ReplyAdapter());
                noReplyText.setVisibility(replyList.isEmpty() ? View.VISIBLE : View.GONE);
                replyListView.setVisibility(replyList.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Reply rows in the inquiry row layout of the progress screen, without its reply link.
     */
    private class ReplyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return replyList.size();
        }

        @Override
        public InquiryReply getItem(int position) {
            return replyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, since replies are given no stable id here.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Rows are recycled, so every text is bound again for the position being drawn.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.list_single_defect_report_admin_remark, parent, false);
            }
            InquiryReply reply = getItem(position);
            ((TextView) view.findViewById(R.id.tv_name)).setText(reply.getFormattedName());
            ((TextView) view.findViewById(R.id.tv_date_time)).setText(reply.getCreatedTime());
            ((TextView) view.findViewById(R.id.tv_msg)).setText(reply.getFormattedMessage());
            // The shared row layout also carries the reply link and progress update views; both
            // are hidden on each bind, since a recycled row may come from anywhere.
            view.findViewById(R.id.tv_reply).setVisibility(View.GONE);
            view.findViewById(R.id.tv_progress_update).setVisibility(View.GONE);
            return view;
        }
    }
}
