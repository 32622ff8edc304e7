/*
 * Shows one key collection booking, loaded from the web service by the booking id passed in the
 * fragment arguments, and lets the user change its status. onCreate reads the session token,
 * arguments and permission flags. onCreateView binds the views, wires the listeners and calls
 * fetchBookingDetail, whose GetKcBookingDetailTask fills the booking fields off the UI thread and
 * then renders them according to status. The action buttons and dialogs set selectedStatus before
 * updateBooking starts updateKcBookingTask. On success, the result dialog's OK button clears
 * selectedStatus and reloads the details. requestParams, response and isSuccess are fragment
 * fields written in doInBackground and read again in onPostExecute.
 */
package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built around a single booking: every field below describes the booking last loaded, and the two
 * AsyncTask inner classes write into them directly.
 */
public class KeyCollectionVisitorFragment extends Fragment {

    /**
     * Filled from SessionManager's user details in onCreate; only token is sent to the server, as
     * sToken in both requests.
     */
    private String token = "", userId = "", companyId = "", userType = "";
    /**
     * bookingId and residentName come from the arguments. The rest are assigned by
     * GetKcBookingDetailTask from the response's data object. detailResidentName keeps the
     * server's residentName apart from the argument value shown in the toolbar.
     */
    private String bookingId, bookingDate, bookingTime, bookingStatus, residentName, detailResidentName, residentMobile, unit, unitId, lotNo, adminName, modifiedTime, createdTime, remarkDetail, outstandingAmount;
    private AccountSettingManager accountSettings;
    private SessionManager sessionManager;
    /**
     * Taken from AccountSettingManager.isApprover() in onCreate; for a PENDING booking, only when
     * this is true are the approve and reject buttons made visible.
     */
    private boolean isAdmin;
    /**
     * selectedStatus is the sType of the next update: ADMIN_APPROVE, ADMIN_REJECT, ADMIN_CANCEL,
     * ADMIN_COLLECTED or ADMIN_ABSENT. Dialog cancel buttons and the success dialog's OK set it
     * back to null. The two strings hold the remark typed into the update and reason dialogs.
     */
    private String selectedStatus = null, updateRemark = "", cancelReason = "";
    /**
     * Built from string resources in updateKcBookingTask.onPostExecute and passed to showDialog.
     */
    private String statusMessage;
    /**
     * Shared by all three dialog builders; each one overwrites it, and every button handler
     * dismisses whichever dialog was assigned last.
     */
    private AlertDialog dialog;
    private String fromFragment;
    /**
     * Starts true and is cleared in onCreate when the system role check denies
     * NEIGHBOUR_KEY_COLLECTION. While false, the APPROVED and PENDING branches never make the
     * action buttons visible.
     */
    private boolean keyCollectionEnabled = true;


    /**
     * The parsed data object from the last successful detail response.
     */
    JSONObject bookingDetail;
    /**
     * Replaced with a fresh instance at the start of each task's doInBackground, so parameters
     * from an earlier request never carry over.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Written on the background thread by whichever task ran last; updateKcBookingTask reads
     * isSuccess back in onPostExecute.
     */
    HashMap<String, Object> response;
    Boolean isSuccess;
    /**
     * Sent as sAction; GetKcBookingDetailTask only parses the data object when its action equals
     * this value.
     */
    private String detailAction = "getKCBookingDetail";
    /**
     * Sent as sAction by updateBooking together with selectedStatus as sType.
     */
    private String updateAction = "updtKCBooking";


    /**
     * Assigned in bindViews from the inflated layout; onPostExecute writes the booking values into
     * these text views.
     */
    private TextView dateText;
    private TextView slotText;
    private TextView updatedByText;
    private TextView updatedOnText;
    private TextView statusText;
    private ImageButton backButton;
    private ImageButton historyButton;
    private TextView lotNoText, unitNoText, contactText, outstandingText, remarkText;
    /**
     * actionButtonsLayout's visibility is switched per status in onPostExecute. remarkLayout is
     * made visible only for finished statuses.
     */
    private RelativeLayout actionButtonsLayout, statusLayout;
    private LinearLayout remarkLayout, remarkContents, detailsContents, ownerContents;
    private LinearLayout remarkTitle, detailsTitle, ownerTitle;
    /**
     * Each collapsible section has a horizontal and a vertical indicator. A visible horizontal one
     * marks the section as collapsed, and the title click listeners swap the two.
     */
    private ImageView remarkHorzIndicator, remarkVertIndicator, detailsHorzIndicator, detailsVertIndicator, ownerHorzIndicator, ownerVertIndicator;
    private Button positiveButton, negativeButton;
    /**
     * The layout's own toolbar, used because onCreateView hides the activity's action bar.
     */
    View toolbar;
    public KeyCollectionVisitorFragment() {
        // Required empty public constructor
    }

    /**
     * Looks up the content views inside the inflated root. It must run before setClickListeners,
     * which dereferences these fields. The back and history buttons are found separately inside
     * the toolbar in onCreateView.
     */
    private void bindViews(View view) {
        remarkText = (TextView) view.findViewById(R.id.tv_remark_reason);
        statusText = (TextView) view.findViewById(R.id.tv_status);
        dateText = (TextView) view.findViewById(R.id.tv_date);
        slotText = (TextView) view.findViewById(R.id.tv_slot);
        updatedByText = (TextView) view.findViewById(R.id.tv_updated_by);
        updatedOnText = (TextView) view.findViewById(R.id.tv_updated_on);
        lotNoText = (TextView) view.findViewById(R.id.tv_lotno);
        unitNoText = (TextView) view.findViewById(R.id.tv_unitno);
        contactText = (TextView) view.findViewById(R.id.tv_contact);
        outstandingText = (TextView) view.findViewById(R.id.tv_outstanding);
        remarkHorzIndicator = (ImageView) view.findViewById(R.id.iv_indicator_horz_remark);
        remarkVertIndicator = (ImageView) view.findViewById(R.id.iv_indicator_vert_remark);
        detailsHorzIndicator = (ImageView) view.findViewById(R.id.iv_indicator_horz_details);
        detailsVertIndicator = (ImageView) view.findViewById(R.id.iv_indicator_vert_details);
        ownerHorzIndicator = (ImageView) view.findViewById(R.id.iv_indicator_horz_owner);
        ownerVertIndicator = (ImageView) view.findViewById(R.id.iv_indicator_vert_owner);
        actionButtonsLayout = (RelativeLayout) view.findViewById(R.id.just_fill_views);
        statusLayout = (RelativeLayout) view.findViewById(R.id.rl_status);
        remarkLayout = (LinearLayout) view.findViewById(R.id.ll_remark);
        remarkContents = (LinearLayout) view.findViewById(R.id.ll_remark_contents);
        detailsContents = (LinearLayout) view.findViewById(R.id.ll_details_contents);
        ownerContents = (LinearLayout) view.findViewById(R.id.ll_owner_contents);
        remarkTitle = (LinearLayout) view.findViewById(R.id.ll_remark_title);
        ownerTitle = (LinearLayout) view.findViewById(R.id.ll_owner_title);
        detailsTitle = (LinearLayout) view.findViewById(R.id.ll_details_title);
        positiveButton = (Button) view.findViewById(R.id.btn_positive);
        negativeButton = (Button) view.findViewById(R.id.btn_negative);
    }

    /**
     * Hides the soft keyboard using the window token of the given view; showUpdateDialog's root
     * touch listener calls it so a tap outside the remark field closes the keyboard.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Wires the toolbar buttons, the three collapsible sections and the two action buttons. It
     * needs both backButton/historyButton from onCreateView and the fields from bindViews to be
     * set first.
     */
    private void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Pops the top back stack entry, returning to whatever screen added this
                    // fragment.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
        });

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The history screen gets unitId and the argument resident name; unitId stays null
                // until a detail load has assigned it.
                Fragment historyFragment = new KeyCollectionHistoryFragment();
                FragmentManager manager = getActivity().getSupportFragmentManager();

                Bundle args = new Bundle();
                args.putString("bundle_propertyId", unitId);
                args.putString("bundle_residentName", residentName);
                historyFragment.setArguments(args);

                FragmentTransaction transaction = manager.beginTransaction();
                // Adds the history fragment over this one and hides this one instead of replacing
                // it, so this fragment's views and loaded fields survive. addToBackStack lets back
                // reverse both steps and show it again.
                transaction.add(R.id.frame_container, historyFragment);
                transaction.hide(KeyCollectionVisitorFragment.this);
                transaction.addToBackStack("KeyCollectionVisitorFragment");
                transaction.commit();
            }
        });

        remarkTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expands when the section is collapsed and collapses otherwise; the details and
                // owner sections below follow the same pattern with their own views.
                if (remarkHorzIndicator.getVisibility() == View.VISIBLE) {
                    remarkHorzIndicator.setVisibility(View.GONE);
                    remarkVertIndicator.setVisibility(View.VISIBLE);
                    remarkContents.setVisibility(View.VISIBLE);
                } else {
                    remarkVertIndicator.setVisibility(View.GONE);
                    remarkHorzIndicator.setVisibility(View.VISIBLE);
                    remarkContents.setVisibility(View.GONE);
                }
            }
        });

        detailsTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (detailsHorzIndicator.getVisibility() == View.VISIBLE) {
                    detailsHorzIndicator.setVisibility(View.GONE);
                    detailsVertIndicator.setVisibility(View.VISIBLE);
                    detailsContents.setVisibility(View.VISIBLE);
                } else {
                    detailsVertIndicator.setVisibility(View.GONE);
                    detailsHorzIndicator.setVisibility(View.VISIBLE);
                    detailsContents.setVisibility(View.GONE);
                }
            }
        });

        ownerTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ownerHorzIndicator.getVisibility() == View.VISIBLE) {
                    ownerHorzIndicator.setVisibility(View.GONE);
                    ownerVertIndicator.setVisibility(View.VISIBLE);
                    ownerContents.setVisibility(View.VISIBLE);
                } else {
                    ownerVertIndicator.setVisibility(View.GONE);
                    ownerHorzIndicator.setVisibility(View.VISIBLE);
                    ownerContents.setVisibility(View.GONE);
                }
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bookingStatus is the value from the last detail load. A PENDING booking is
                // approved at once with an empty remark and no dialog. Otherwise the buttons are
                // only shown for APPROVED, and the collected/absent picker opens instead.
                if (bookingStatus.equals("PENDING")) {
                    selectedStatus = "ADMIN_APPROVE";
                    updateBooking("");
                } else {
                    showUpdateDialog();
                }

            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both outcomes need a reason: PENDING becomes a rejection, any other status a
                // cancellation, and the reason dialog's submit sends the typed text as the remark.
                if (bookingStatus.equals("PENDING")) {
                    selectedStatus = "ADMIN_REJECT";
                } else {
                    selectedStatus = "ADMIN_CANCEL";
                }
                // The string must contain a line break, because showCancelReasonDialog splits it
                // into a title and a subtitle at "\n".
                showCancelReasonDialog(getActivity().getResources().getString(R.string.txt_cancel_reason));
            }
        });
    }

    /**
     * Hides the activity's action bar because the layout supplies its own toolbar; the cast
     * requires the host activity to be an AppCompatActivity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        View rootView = inflater.inflate(R.layout.fragment_key_collection_visitor, container, false);
        toolbar = rootView.findViewById(R.id.common_toolbar);
        backButton = (ImageButton) toolbar.findViewById(R.id.toolbar_back_btn);
        historyButton = (ImageButton) toolbar.findViewById(R.id.toolbar_icon);

        historyButton.setVisibility(View.VISIBLE);
        historyButton.setBackgroundResource(R.drawable.icn_history);
        backButton.setBackgroundResource(R.drawable.icon_action_navigation_previous_item);
        backButton.setVisibility(View.VISIBLE);
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        // Uses the resident name from the arguments, so the title is set before any network data
        // exists.
        title.setText(residentName);

        // Order matters: the views must be bound before listeners are attached, and both before
        // fetchBookingDetail, whose onPostExecute writes into these views. Each new view creation
        // triggers a fresh load.
        bindViews(rootView);
        setClickListeners();
        fetchBookingDetail();

        return rootView;
    }

    /**
     * Shows a one-button result dialog. Because it is not cancelable, only OK closes it, and OK
     * also clears selectedStatus and reloads the booking so the screen shows the status the server
     * now holds.
     */
    public void showDialog(String message) {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        View mView = layoutInflaterAndroid.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(getActivity());
        alertDialogBuilderUserInput.setView(mView);
        alertDialogBuilderUserInput.setCancelable(false);
        LinearLayout layoutRoot = (LinearLayout) mView.findViewById(R.id.layout_root);
        final Button btnOK = (Button) mView.findViewById(R.id.btn_ok);
        TextView txtMessage = (TextView) mView.findViewById(R.id.tv_msg);
        ImageView img = (ImageView) mView.findViewById(R.id.img_icon);

        // The rounded dialog and button backgrounds are applied only on Lollipop and later; older
        // versions keep the layout defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // If setting the icon or text throws, the error is logged and the dialog is still created
        // and shown.
        try {
            img.setImageResource(R.drawable.dialog_icon_thick);
            txtMessage.setText(message);
        } catch (Exception e) {
            Log.e(KeyCollectionVisitorFragment.class.getSimpleName(), "" + e.getMessage());
        }

        dialog = alertDialogBuilderUserInput.create();
        // A transparent window background lets the layout's own background drawable define the
        // dialog's visible shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedStatus = null;
                dialog.dismiss();
                fetchBookingDetail();
            }
        });
    }

    /**
     * Runs before onCreateView, so the token, bookingId, residentName, isAdmin and
     * keyCollectionEnabled are all ready when the first load starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        // Get user details
        HashMap<String, String> user = sessionManager.getUserDetails();
        // Only token is used by this fragment's requests; the other three are stored alongside it.
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // Without arguments, bookingId, residentName and fromFragment stay null, so the toolbar
        // title is empty and the detail request carries a null booking id.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            bookingId = bundle.getString("bundle_bookingId");
            residentName = bundle.getString("bundle_residentName");
        }
        isAdmin = accountSettings.isApprover();

        // The permission check applies only when a system role is present and the manager map is
        // not empty; in every other case keyCollectionEnabled keeps its default of true.
        if (CommonUtilities.hasSystemRole && !CommonUtilities.systemRoleManagers.isEmpty()) {
            if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_KEY_COLLECTION").hasPermission()) {
                keyCollectionEnabled = false;
            }
        }
    }

    /**
     * Asks for a rejection or cancellation reason. The message is split at "\n": for "A\nB" the
     * title is "A" and the subtitle "B", and any further lines are ignored. Without a line break,
     * split[1] throws, the catch logs it, and the dialog still appears with the steps after the
     * split skipped.
     */
    public void showCancelReasonDialog(String message) {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        View mView = layoutInflaterAndroid.inflate(R.layout.dialog_prompt_two_btn, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(getActivity());
        alertDialogBuilderUserInput.setView(mView);
        alertDialogBuilderUserInput.setCancelable(false);
        LinearLayout layoutRoot = (LinearLayout) mView.findViewById(R.id.ll_visitor_pass);
        // The submit button gets the continue text and the cancel button the cancel text in the
        // try block below.
        final Button btnSubmit = (Button) mView.findViewById(R.id.btn_check_in_cancel);
        final Button btnCancel = (Button) mView.findViewById(R.id.btn_check_in1);
        TextView txtTitle = (TextView) mView.findViewById(R.id.tv_title_dialog);
        TextView txtSubTitle = (TextView) mView.findViewById(R.id.tv_sub_dialog);
        ImageView img = (ImageView) mView.findViewById(R.id.img_icon);
        EditText edtFeedbackReason = (EditText) mView.findViewById(R.id.edt_txt_dialog);
        ImageView cancel = (ImageView) mView.findViewById(R.id.img_exit2);

        String titleText, subTitleText;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnSubmit.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnCancel.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            img.setVisibility(View.VISIBLE);
            // Shows the alert icon and hides the close image, so the two buttons are the only way
            // out of this non-cancelable dialog.
            cancel.setVisibility(View.GONE);
            img.setImageResource(R.drawable.icon_alert);

            btnSubmit.setText(getActivity().getResources().getString(R.string.txt_continue));
            btnCancel.setText(getActivity().getResources().getString(R.string.txt_action_cancel));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                    txtTitle.getLayoutParams();

            // -1 is RelativeLayout.TRUE, so this centres the title horizontally; the subtitle is
            // centred too and placed below the title.
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);

            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams)
                    txtSubTitle.getLayoutParams();
            layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            layoutParams1.addRule(RelativeLayout.BELOW, R.id.tv_title_dialog);

            txtSubTitle.setVisibility(View.VISIBLE);
            String[] split = message.split("\n");
            titleText = split[0];
            subTitleText = split[1];
            txtTitle.setText(titleText);
            txtSubTitle.setText(subTitleText);
            // Caps the reason at 100 characters; an empty reason is still accepted and sent.
            edtFeedbackReason.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});


        } catch (Exception e) {
            Log.e(KeyCollectionVisitorFragment.class.getSimpleName(), "" + e.getMessage());
        }

        dialog = alertDialogBuilderUserInput.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // The dialog is dismissed only once updateBooking has been called. On a network or host
        // failure it stays open with the typed reason, so the user can retry after the message
        // dialog.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean hasProceeded = false;
                Resources res;
                String message;

                // Reads the text at click time into cancelReason; updateBooking receives it as the
                // sRemark value.
                cancelReason = String.valueOf(edtFeedbackReason.getText());
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        updateBooking(cancelReason);
                        hasProceeded = true;


                    } else {
                        // Closes any progress dialog still showing before the error message is
                        // displayed.
                        CommonUtilities.dismissProgressDialog();
                        res = getResources();
                        message = res.getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), message, false);
                    }
                } else {
                    res = getResources();
                    message = res.getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), message, false);
                }

                if (hasProceeded) {
                    dialog.dismiss();

                }
            }
        });

        // Clears selectedStatus so the rejection or cancellation chosen by the negative button is
        // not kept once the user backs out.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedStatus = null;
                dialog.dismiss();
            }
        });
    }

    /**
     * Starts a detail load only when the network is available and the host is reachable; otherwise
     * it closes any progress dialog and shows the matching error message. Called from onCreateView
     * and from the OK button of the success dialog.
     */
    public void fetchBookingDetail() {
        Resources res;
        String message;
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetKcBookingDetailTask(detailAction, token, bookingId).execute();
                // CommonUtilities.loggedOutFlag is reset each time a request is actually started.
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                res = getResources();
                message = res.getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            res = getResources();
            message = res.getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }


    /**
     * Loads one booking. Its constructor copies action, token and bookingId, so later changes to
     * the fragment's fields don't affect a task already created.
     */
    public class GetKcBookingDetailTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token, bookingId;

        GetKcBookingDetailTask(String action, String token, String bookingId) {
            this.action = action;
            this.token = token;
            this.bookingId = bookingId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            // Sent as iBookingId, the single-id key used by the detail action.
            requestParams.put("iBookingId", bookingId);

            response = webService.sendRequest(requestParams);
            // The response must contain a success entry. parseBoolean yields true only for "true"
            // in any letter case, so "TRUE" gives true while "1" or "yes" give false.
            isSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (isSuccess) {
                try {
                    if (action.equals(detailAction)) {
                        // getString turns a JSON null into the string "null", which is why
                        // onPostExecute treats "null" like an empty value. A missing key throws
                        // here: fields assigned before it keep their new values and later ones
                        // keep earlier values.
                        bookingDetail = new JSONObject(response.get("data").toString());
                        bookingDate = bookingDetail.getString("date");
                        bookingTime = bookingDetail.getString("time");
                        bookingStatus = bookingDetail.getString("status");
                        detailResidentName = bookingDetail.getString("residentName");
                        residentMobile = bookingDetail.getString("residentMobile");
                        unit = bookingDetail.getString("unit");
                        unitId = bookingDetail.getString("unitId");
                        lotNo = bookingDetail.getString("lotNo");
                        remarkDetail = bookingDetail.getString("remark");
                        outstandingAmount = bookingDetail.getString("outstandingAmount");
                        adminName = bookingDetail.getString("adminName");
                        modifiedTime = bookingDetail.getString("modifiedTime");
                        createdTime = bookingDetail.getString("createdTime");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(KeyCollectionVisitorFragment.class.getSimpleName(), "Fail to catch json data. ");
                }
            } else {
                Log.e(KeyCollectionVisitorFragment.class.getSimpleName(), "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread, after doInBackground has assigned the fields it reads.
            super.onPostExecute(aVoid);

            // When this check fails, no view is touched; if the activity is still attached, a toast
            // is shown and the same call as the back button runs.
            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();
                // A null status is switched as "", so the switch itself can't throw. A status
                // matching no case leaves the status area unchanged while the detail fields below
                // are still filled.
                switch (bookingStatus == null ? "" : bookingStatus) {
                    case "APPROVED":
                        statusText.setText(getActivity().getResources().getString(R.string.txt_approved));
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_approve_color));

                        // An approved booking offers update status and cancel. When
                        // keyCollectionEnabled is false the layout's visibility is left as it is.
                        if (keyCollectionEnabled) {
                            actionButtonsLayout.setVisibility(View.VISIBLE);
                            positiveButton.setText(getActivity().getResources().getString(R.string.txt_update_status));
                            negativeButton.setText(getActivity().getResources().getString(R.string.txt_booking_cancel));
                        }
                        break;

                    case "PENDING":
                        statusText.setText(getActivity().getResources().getString(R.string.txt_pending_approval));
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_pending_color));

                        // Only approvers with the key collection permission can approve or reject
                        // a pending booking; everyone else has the buttons hidden.
                        if (isAdmin && keyCollectionEnabled) {
                            actionButtonsLayout.setVisibility(View.VISIBLE);
                            positiveButton.setText(getActivity().getResources().getString(R.string.txt_approve));
                            negativeButton.setText(getActivity().getResources().getString(R.string.txt_reject));
                        } else {
                            actionButtonsLayout.setVisibility(View.GONE);
                        }
                        break;

                    case "DECLINED":
                    case "ABSENT":
                    case "CANCELLED":
                        // The inner switch only picks the label; all three outcomes share the red
                        // background, the remark section and hidden action buttons.
                        switch (bookingStatus) {
                            case "DECLINED":
                                statusText.setText(getActivity().getResources().getString(R.string.txt_rejected));
                                break;

                            case "ABSENT":
                                statusText.setText(getActivity().getResources().getString(R.string.txt_unsuccessful));
                                break;

                            case "CANCELLED":
                                statusText.setText(getActivity().getResources().getString(R.string.txt_cancelled));
                                break;
                        }
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_reject_text_color));

                        // An empty or "null" remark shows as "-"; a null remark leaves the text
                        // view unchanged.
                        if (remarkDetail != null) {
                            if (TextUtils.isEmpty(remarkDetail) || remarkDetail.equals("null")) {
                                remarkText.setText("-");
                            } else {
                                remarkText.setText(remarkDetail);
                            }
                        }

                        actionButtonsLayout.setVisibility(View.GONE);
                        remarkLayout.setVisibility(View.VISIBLE);
                        break;


                    // Expired bookings show no remark section and no action buttons.
                    case "EXPIRED":
                        statusText.setText(getActivity().getResources().getString(R.string.txt_expired));
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_reject_color));
                        actionButtonsLayout.setVisibility(View.GONE);
                        break;

                    case "COLLECTED":
                        statusText.setText(getActivity().getResources().getString(R.string.txt_collected));
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_approve_color));

                        if (remarkDetail != null) {
                            if (TextUtils.isEmpty(remarkDetail) || remarkDetail.equals("null")) {
                                remarkText.setText("-");
                            } else {
                                remarkText.setText(remarkDetail);
                            }
                        }

                        remarkLayout.setVisibility(View.VISIBLE);
                        actionButtonsLayout.setVisibility(View.GONE);
                        break;
                }

                // Each detail field below follows one rule: null leaves the view unchanged, an
                // empty string or "null" shows "-", and any other value is shown as given.
                if (bookingDate != null) {
                    if (TextUtils.isEmpty(bookingDate) || bookingDate.equals("null")) {
                        dateText.setText("-");
                    } else {
                        dateText.setText(bookingDate);
                    }
                }

                if (bookingTime != null) {
                    if (TextUtils.isEmpty(bookingTime) || bookingTime.equals("null")) {
                        slotText.setText("-");
                    } else {
                        slotText.setText(bookingTime);
                    }
                }

                if (adminName != null) {
                    if (TextUtils.isEmpty(adminName) || adminName.equals("null")) {
                        updatedByText.setText("-");
                    } else {
                        updatedByText.setText(adminName);
                    }
                }

                if (modifiedTime != null) {
                    if (TextUtils.isEmpty(modifiedTime) || modifiedTime.equals("null")) {
                        updatedOnText.setText("-");
                    } else {
                        updatedOnText.setText(modifiedTime);
                    }
                }

                if (lotNo != null) {
                    if (TextUtils.isEmpty(lotNo) || lotNo.equals("null")) {
                        lotNoText.setText("-");
                    } else {
                        lotNoText.setText(lotNo);
                    }
                }

                if (unit != null) {
                    if (TextUtils.isEmpty(unit) || unit.equals("null")) {
                        unitNoText.setText("-");
                    } else {
                        unitNoText.setText(unit);
                    }
                }

                if (residentMobile != null) {
                    if (TextUtils.isEmpty(residentMobile) || residentMobile.equals("null")) {
                        contactText.setText("-");
                    } else {
                        contactText.setText(residentMobile);
                    }
                }

                if (outstandingAmount != null) {
                    if (TextUtils.isEmpty(outstandingAmount) || outstandingAmount.equals("null")) {
                        outstandingText.setText("-");
                    } else {
                        // The amount is prefixed with "RM ", so "120.50" is shown as "RM 120.50".
                        outstandingText.setText("RM " + outstandingAmount);
                    }
                }

            } else if (getActivity() != null) {
                Toast.makeText(getActivity(), "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows the loading dialog; onPostExecute dismisses it when the fragment is still
            // added, and fetchBookingDetail's failure paths dismiss it when no task starts.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Sends one status change. type is the selectedStatus captured when updateBooking creates the
     * task, and remark is the text from whichever dialog started it.
     */
    public class updateKcBookingTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token, bookingId, type, remark;

        updateKcBookingTask(String action, String token, String bookingId, String type, String remark) {
            this.action = action;
            this.token = token;
            this.bookingId = bookingId;
            this.type = type;
            this.remark = remark;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            // The single booking id is sent under arrBookingId, the key the update action reads.
            requestParams.put("arrBookingId", bookingId);
            requestParams.put("sType", type);
            // Empty for a direct approval, otherwise the reason or optional remark typed by the
            // user.
            requestParams.put("sRemark", remark);

            response = webService.sendRequest(requestParams);
            isSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (isSuccess) {
                Log.d(KeyCollectionVisitorFragment.class.getSimpleName(), "Status update success");
            } else {
                Log.e(KeyCollectionVisitorFragment.class.getSimpleName(), "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();
                // When isSuccess is false, only the progress dialog is dismissed. selectedStatus
                // keeps its value until the next button press or dialog cancel changes it.
                if (isSuccess) {
                    // Picks a bold heading and a body for the status just sent. Html.fromHtml
                    // followed by String.valueOf keeps only plain text, so the message becomes
                    // "heading\nbody" with the line break coming from <br/>.
                    switch (selectedStatus) {
                        case "ADMIN_ABSENT":
                        case "ADMIN_COLLECTED":
                            statusMessage = String.valueOf(Html.fromHtml("<b>" + getResources().getString(R.string.success) + "</b><br/>" + getResources().getString(R.string.txt_status_updated)));
                            break;


                        case "ADMIN_APPROVE":
                            statusMessage = String.valueOf(Html.fromHtml("<b>" + getResources().getString(R.string.success) + "</b><br/>" + getResources().getString(R.string.txt_apt_approved)));
                            break;

                        case "ADMIN_REJECT":
                            statusMessage = String.valueOf(Html.fromHtml("<b>" + getResources().getString(R.string.txt_rejected) + "</b><br/>" + getResources().getString(R.string.txt_apt_declined)));
                            break;

                        case "ADMIN_CANCEL":
                            statusMessage = String.valueOf(Html.fromHtml("<b>" + getResources().getString(R.string.txt_cancelled) + "</b><br/>" + getResources().getString(R.string.txt_apt_cancelled)));
                            break;
                    }

                    // To display refreshed data onto the calendar page.
                    Intent refreshCalItent = new Intent("com.ixririx.pruksa.refresh_calendar");
                    refreshCalItent.putExtra("show_progress", false);
                    // The extra show_progress=false is sent with the refresh broadcast.
                    getActivity().sendBroadcast(refreshCalItent);


                    // showDialog's OK button then clears selectedStatus and reloads the booking.
                    KeyCollectionVisitorFragment.this.showDialog(statusMessage);
                }
            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Sends selectedStatus as the new status, so callers must set it first. It repeats the network
     * and host checks the dialog handlers make, and on failure it closes any progress dialog and
     * shows an error without starting a task.
     */
    public void updateBooking(String remark) {
        Resources res;
        String message;
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // CommonUtilities.loggedOutFlag is reset when the update task starts, as in
                // fetchBookingDetail.
                new updateKcBookingTask(updateAction, token, bookingId, selectedStatus, remark).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                res = getResources();
                message = res.getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            res = getResources();
            message = res.getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Lets the user mark an approved booking as collected or unsuccessful, with an optional remark
     * of up to 100 characters. The radio buttons set selectedStatus and the update button sends
     * it.
     */
    public void showUpdateDialog() {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        View mView = layoutInflaterAndroid.inflate(R.layout.dialog_selective_two_buttons, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(getActivity());
        alertDialogBuilderUserInput.setView(mView);
        alertDialogBuilderUserInput.setCancelable(false);
        LinearLayout layoutRoot = (LinearLayout) mView.findViewById(R.id.layout_root);
        final Button btnDecline = (Button) mView.findViewById(R.id.btn_negative);
        final Button btnAccept = (Button) mView.findViewById(R.id.btn_positive);
        final EditText edtRemark = (EditText) mView.findViewById(R.id.edt_remark);
        edtRemark.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        TextView txtTitle = (TextView) mView.findViewById(R.id.tv_title);
        ImageView img = (ImageView) mView.findViewById(R.id.img_icon);
        TextView tvMsg = (TextView) mView.findViewById(R.id.tv_msg);
        TextView tvMsg2 = (TextView) mView.findViewById(R.id.tv_msg2);
        RadioButton firstRadio = (RadioButton) mView.findViewById(R.id.first_radio);
        RadioButton secondRadio = (RadioButton) mView.findViewById(R.id.second_radio);
        RadioGroup radioGroup = (RadioGroup) mView.findViewById(R.id.radio_group);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnAccept.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnDecline.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_alert));
            btnAccept.setText(getResources().getString(R.string.txt_update));
            btnDecline.setText(getResources().getString(R.string.txt_action_cancel));
            txtTitle.setText(getResources().getString(R.string.txt_select_status));
            tvMsg.setText(getResources().getString(R.string.txt_select_status));
            tvMsg2.setText(getResources().getString(R.string.txt_remark_optional));
            firstRadio.setText(getResources().getString(R.string.txt_collected));
            secondRadio.setText(getResources().getString(R.string.txt_unsuccessful));

            // The only place this dialog sets selectedStatus: the first radio maps to
            // ADMIN_COLLECTED and the second to ADMIN_ABSENT.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.first_radio:
                            selectedStatus = "ADMIN_COLLECTED";
                            break;
                        case R.id.second_radio:
                            selectedStatus = "ADMIN_ABSENT";
                            break;
                    }
                }
            });

            // Any touch on the dialog's root closes the soft keyboard; returning true consumes the
            // event.
            layoutRoot.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(v);
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e(KeyCollectionVisitorFragment.class.getSimpleName(), "" + e.getMessage());
        }

        dialog = alertDialogBuilderUserInput.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // setCanceledOnTouchOutside(true) also makes the dialog cancelable, overriding the
        // builder's setCancelable(false), so a tap outside or the back key cancels it and triggers
        // the listener below.
        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling by touch outside or back clears any radio choice, so the next dialog
                // starts without a status.
                selectedStatus = null;
            }
        });

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean hasProceeded = false;
                Resources res;
                String message;

                // Read at click time; an empty remark is accepted because the remark is optional.
                updateRemark = String.valueOf(edtRemark.getText());
                // Proceeds only when one of the two radio values is set. Any other value, null
                // included, shows a toast and leaves the dialog open.
                if ("ADMIN_COLLECTED".equals(selectedStatus) || "ADMIN_ABSENT".equals(selectedStatus)) {
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isHostReachable()) {
                            updateBooking(updateRemark);
                            hasProceeded = true;


                        } else {
                            // Closes any progress dialog still showing before the error message is
                            // displayed.
                            CommonUtilities.dismissProgressDialog();
                            res = getResources();
                            message = res.getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), message, false);
                        }
                    } else {
                        res = getResources();
                        message = res.getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), message, false);
                    }
                } else {
                    Toast.makeText(getActivity(), "Please select a status before proceeding", Toast.LENGTH_SHORT).show();
                }
                // As in the reason dialog, it is dismissed only after the update has started, so a
                // network failure keeps the chosen status and remark on screen.
                if (hasProceeded) {
                    dialog.dismiss();

                }
            }
        });

        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss does not fire the cancel listener, so the status is cleared here
                // explicitly.
                selectedStatus = null;
                dialog.dismiss();
            }
        });
    }
}
