/*
 * Shows one emergency-contact request to the signed-in user and lets them accept or reject it.
 * onCreate reads the session token and the request id (TypeId) from the arguments. onCreateView
 * binds the views and, when both the network and the host are reachable, starts
 * GetEmyContactInfoTask, whose reply fills the resident fields and chooses the message and buttons
 * from the request's status. Accept sends status "A" at once, while reject sends "R" only after a
 * reason is typed; both run GetRequestResponseTask with the link token from the first reply and
 * switch the screen without waiting for the answer. Both tasks write into the same requestParams,
 * responseData and isSuccess fields.
 */
package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DownloadProfilePhoto;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmyContactResponseFragment extends Fragment {

    /**
     * Action name for the info request; onCreateView passes this very field to
     * GetEmyContactInfoTask, and doInBackground compares the task's action against it to decide
     * whether to parse resident data.
     */
    private String infoActionName = "getEmergencyContactInfo";
    /**
     * Request id from the TypeId argument, sent as iEmergencyId by both the info fetch and the
     * accept or reject response.
     */
    private String typeId;

    private SessionManager sessionManager;
    private String token = "";
    private String userId = "";
    private String companyId = "";
    /**
     * Filled on the worker thread from the first object of the info reply; each stays null if the
     * reply failed or parsing threw before reaching it, and linkToken is sent back as sLinkToken
     * when answering.
     */
    private String emergencyStatus, residentGender, residentPhoto, residentId, residentName, residentAddress, linkToken;

    // Web services
    HashMap<String, Object> responseData;
    /**
     * One parameter set shared by both tasks: the response task overwrites sAction, sToken and
     * iEmergencyId and adds sLinkToken, sStatus and sReason to whatever the info fetch left in it.
     */
    RequestParams requestParams = new RequestParams();
    ArrayList<HashMap<String, String>> contactItems = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> messageItems = new ArrayList<HashMap<String, String>>();
    /**
     * Holds the success flag of whichever task's reply arrived last.
     */
    boolean isSuccess;
    JSONArray dataArray;
    ImageLoader appHelper = ImageLoader.getInstance();

    private String extraText1 = "";
    private String extraText2 = "";
    private String extraText3 = "";

    private ImageButton backButton;
    private TextView titleView, nameView, addressView, messageView, explanationView ;
    private ImageView photoView, quoteOpenView, quoteCloseView;
    private Button acceptButton, rejectButton ;
    private LinearLayout buttonLayout, messageLayout ;
    private ProgressBar progressBar;
    private AlertDialog successDialog, rejectDialog;

    private boolean backToNotifications = true;

    /**
     * Value of the FRAGMENT_FROM argument; when it equals NotificationDialogActivity, ignoring
     * case, the back button defers to the activity instead of rebuilding the notification list.
     */
    private String fragmentFrom = "";

    /**
     * Fetches the request details on a worker thread, then on the main thread shows the resident
     * and the message and buttons that match the request's status.
     */
    private class GetEmyContactInfoTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String emergencyId;

        WebService webService = new WebService();

        public GetEmyContactInfoTask(String action, String token, String emergencyId) {
            this.action = action;
            this.token = token;
            this.emergencyId = emergencyId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iEmergencyId", emergencyId);

            // Blocking call, which is why it runs in doInBackground; if the returned map has no
            // success entry, get returns null and the toString on the next line throws.
            responseData = webService.sendRequest(requestParams);

            // parseBoolean gives true only for the text true in any letter case; a value such as 1
            // or yes reads as false and takes the error branch.
            isSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            if (isSuccess) {
                try {
                    // This is a reference comparison; it matches because onCreateView passes the
                    // infoActionName field itself as the action.
                    if (action == infoActionName) {
                        // data holds a JSON array as text and only its first object is read; an
                        // empty array makes getJSONObject(0) throw, which the catch below logs,
                        // leaving every resident field null.
                        dataArray = new JSONArray(responseData.get("data").toString());
                        JSONObject object = dataArray.getJSONObject(0);

                        residentId = object.getString("ResidentId");
                        residentName = object.getString("ResidentName");
                        residentAddress = object.getString("ResidentAddress");
                        // Fields are assigned in order and getString throws on a missing key, so
                        // if ResidentPhoto, ResidentGender or linktoken is absent, emergencyStatus
                        // is already set while the later fields stay null.
                        emergencyStatus = object.getString("EmergencyContactStatus");
                        residentPhoto = object.getString("ResidentPhoto");
                        residentGender = object.getString("ResidentGender");
                        // This key is all lower case unlike the others, and JSONObject lookups are
                        // case-sensitive.
                        linkToken = object.getString("linktoken");

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("EmyContactResponseFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("EmyContactResponseFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The user may have left the screen before the reply came.
            if (!isAdded()) {
                return;
            }

            // A null status means no usable reply: a failed request, empty data, or a parse error
            // before this field; the else branch then hides the message, explanation and buttons
            // and stops the spinner.
            if(emergencyStatus!=null){
                nameView.setText(residentName);
                addressView.setText(residentAddress);
                // The progress bar and photo view are handed to DownloadProfilePhoto; this branch
                // does not hide the progress bar itself.
                new DownloadProfilePhoto(residentPhoto, residentGender, progressBar, photoView).execute();

                messageLayout.setVisibility(View.VISIBLE);

                // Only status P shows the explanation and the accept and reject buttons; A and R
                // show the same texts that showSuccessDialog and showRejectDialog set after
                // answering, N also hides both quote images, and any other value leaves those
                // views unchanged.
                if(emergencyStatus.equalsIgnoreCase("P")){
                    messageView.setText(getResources().getString(R.string.txt_emy_contact_msg1));
                    explanationView.setText(getResources().getString(R.string.txt_emy_contact_msg6));
                    explanationView.setVisibility(View.VISIBLE);
                    buttonLayout.setVisibility(View.VISIBLE);
                }
                if(emergencyStatus.equalsIgnoreCase("A")){
                    messageView.setText(getResources().getString(R.string.txt_emy_contact_msg3));
                    explanationView.setText("");
                    explanationView.setVisibility(View.INVISIBLE);
                    buttonLayout.setVisibility(View.INVISIBLE);
                }
                if(emergencyStatus.equalsIgnoreCase("R")){
                    messageView.setText(getResources().getString(R.string.txt_emy_contact_msg4));
                    explanationView.setText("");
                    explanationView.setVisibility(View.INVISIBLE);
                    buttonLayout.setVisibility(View.INVISIBLE);
                }
                if(emergencyStatus.equalsIgnoreCase("N")){
                    messageView.setText("");
                    quoteOpenView.setVisibility(View.GONE);
                    quoteCloseView.setVisibility(View.GONE);
                    explanationView.setText("");
                    explanationView.setVisibility(View.INVISIBLE);
                    buttonLayout.setVisibility(View.INVISIBLE);
                }

            }
            else{
                messageView.setText("");
                explanationView.setText("");
                explanationView.setVisibility(View.INVISIBLE);
                buttonLayout.setVisibility(View.INVISIBLE);
                messageLayout.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Sends the user's answer, A with an empty reason or R with the typed reason, behind a
     * progress dialog; the reply is only logged, so the screen the caller already switched stays
     * as it is even if the server reports failure.
     */
    private class GetRequestResponseTask extends AsyncTask<Void, Void, Void> {

        private final String token;
        private final String emergencyId, linkToken, status, reason;

        WebService webService = new WebService();

        public GetRequestResponseTask(String token, String emergencyId, String linkToken, String status, String reason) {
            this.token = token;
            this.emergencyId = emergencyId;
            this.linkToken = linkToken;
            this.status = status;
            this.reason = reason;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown here and dismissed in onPostExecute, so it covers the request whatever the
            // success flag says.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", "responseEmergencyRequest");
            requestParams.put("sToken", token);
            requestParams.put("iEmergencyId", emergencyId);
            requestParams.put("sLinkToken", linkToken);
            requestParams.put("sStatus", status);
            requestParams.put("sReason", reason);

            responseData = webService.sendRequest(requestParams);

            isSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            if (!isSuccess) {
                Log.e("EmyContactResponseFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissProgressDialog();
        }
    }

    /**
     * Asks for a reason before rejecting; the request goes out only from the submit button, once
     * the reason is non-empty and both connectivity checks pass.
     */
    private void showRejectDialog(String name){
        //inflate view
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_reject_emy_contact, null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(view);
        alertDialog.setCancelable(true);

        Button submit = view.findViewById(R.id.btn_submit);
        Button cancel = view.findViewById(R.id.btn_cancel);
        TextView message = view.findViewById(R.id.tv_msg);
        final EditText reason = view.findViewById(R.id.edt_reason);
        LinearLayout layoutRoot = view.findViewById(R.id.layout_root);

        // Rounded dialog backgrounds are applied only from Lollipop up; older versions keep the
        // layout's own backgrounds.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            submit.setBackgroundResource(R.drawable.common_dialog_button_right);
            cancel.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try{
            // Replaces the [resident name] placeholder; if the info fetch never filled
            // residentName, name is null, String.replace throws NullPointerException, and the
            // catch leaves the layout's own message text.
            String txtMsg =getResources().getString(R.string.txt_reject_emy_contact_msg).replace("[resident name]",name);
            message.setText(txtMsg);
        }
        catch (Exception ex){
            Log.e("EmyContactResponseFragment", ""+ex.getMessage());
        }

        rejectDialog = alertDialog.create();
        // The transparent window background lets the layout's own background shape show instead of
        // the default dialog frame.
        rejectDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rejectDialog.show();

        // Buttons inside a custom view do not close an AlertDialog by themselves, so each path
        // below decides explicitly whether rejectDialog is dismissed.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset errors.
                reason.setError(null);

                // Store the entered reason.
                String reasonText = reason.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // A reason is required.
                if (TextUtils.isEmpty(reasonText)) {
                    reason.setError(getString(R.string.error_field_required));
                    focusView = reason;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't send the response and focus the field with the error.
                    focusView.requestFocus();
                } else {
                    // Check Internet Connection
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isHostReachable()) {
                            new GetRequestResponseTask(token, typeId, linkToken,"R", reasonText).execute();
                            CommonUtilities.loggedOutFlag  = false;
                        }
                        else{
                            CommonUtilities.dismissProgressDialog();
                            String message = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), message, false);
                            // Nothing was sent: the dialog and the buttons stay, to answer again.
                            return;
                        }
                    } else {
                        String message = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), message, true);
                        return;
                    }
                    // Once the request is sent, the dialog closes and
                    // the screen switches to the rejected text without waiting for the reply.
                    rejectDialog.dismiss();
                    messageView.setText(getResources().getString(R.string.txt_emy_contact_msg4));
                    explanationView.setVisibility(View.INVISIBLE);
                    buttonLayout.setVisibility(View.INVISIBLE);

                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rejectDialog.dismiss();
            }
        });
    }

    /**
     * Called from the accept button with residentName; unlike rejecting, no input is asked for, so
     * the only gate before sending is the pair of connectivity checks.
     */
    private void showSuccessDialog(String name){

        // Nothing is sent while offline or while the host is unreachable; the request stays open
        // so the user can answer it once connected.
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
            return;
        }
        if (!CommonUtilities.isHostReachable()) {
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            return;
        }

        // Once connected, acceptance is sent before the dialog appears. The dialog
        // only confirms it, and the screen switches to the accepted text without waiting for the
        // server's reply.
        new GetRequestResponseTask(token, typeId, linkToken,"A", "").execute();

        //inflate view
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(view);
        alertDialog.setCancelable(true);

        LinearLayout layoutRoot = view.findViewById(R.id.layout_root);
        Button ok = view.findViewById(R.id.btn_ok);
        TextView message = view.findViewById(R.id.tv_msg);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            ok.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try{
            // The screen updates sit in the same try after the placeholder replace, so a null name
            // skips them too and the accept and reject buttons stay visible, though acceptance was
            // already sent.
            String txtMsg =getResources().getString(R.string.txt_success_emy_contact_msg).replace("[resident name]",name);
            message.setText(txtMsg);
            messageView.setText(getResources().getString(R.string.txt_emy_contact_msg3));
            explanationView.setVisibility(View.INVISIBLE);
            buttonLayout.setVisibility(View.INVISIBLE);
        }
        catch (Exception ex){
            Log.e("EmyContactResponseFragment", ""+ex.getMessage());
        }


        // Created and shown even when the message text could not be set, so the user still gets an
        // OK button to close it.
        successDialog = alertDialog.create();
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // display dialog
        successDialog.show();

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();
            }
        });
    }

    /**
     * Empties the back stack: popping the first entry's id with POP_BACK_STACK_INCLUSIVE removes
     * it and everything above it, so a stack of three entries ends empty; with no entries,
     * getBackStackEntryAt(0) has nothing to return, hence the count check.
     */
    private void clearBackStack() {
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // pop up to and including the first back stack entry
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Binds the views and click handlers, then starts the info fetch. The fetch uses token and
     * typeId, which come from onCreate(...).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_emy_contact_notification, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        backButton = view.findViewById(R.id.img_navigate_back);
        titleView = view.findViewById(R.id.tv_ece_fragment_name);
        photoView =view.findViewById(R.id.img_photo);
        nameView =view.findViewById(R.id.tv_neighbour_name);
        addressView =view.findViewById(R.id.tv_unit_street);
        messageView = view.findViewById(R.id.tv_message);
        explanationView =view.findViewById(R.id.tv_msg_explanation);
        acceptButton = view.findViewById(R.id.btn_accept);
        rejectButton = view.findViewById(R.id.btn_reject);
        progressBar = view.findViewById(R.id.pBar);
        buttonLayout = view.findViewById(R.id.ll_button_action);
        messageLayout = view.findViewById(R.id.ll_show_message);
        quoteOpenView = view.findViewById(R.id.img_quote_open);
        quoteCloseView = view.findViewById(R.id.img_quote_close);

        titleView.setText(getResources().getString(R.string.txt_emergency_contact_request));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Opened from NotificationDialogActivity, back is left to the activity;
                    // otherwise the notification list replaces this fragment in frame_container.
                    if(fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")){
                        getActivity().onBackPressed();
                    }else{
                        if(backToNotifications) {
                            final NotificationFragment fragment = new NotificationFragment();
                            // Cleared before the replace so that back from the notification list
                            // does not return here or to the screens stacked before it.
                            clearBackStack();
                            final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.frame_container, fragment);
                            transaction.commit();
                        }
                        else{
                            ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                            getActivity().getSupportFragmentManager().popBackStack();
                        }

                        // Reset on both in-app paths so list rows accept taps again; it is not
                        // touched when the activity handles back.
                        CommonUtilities.rowTapAllowed = true;
                    }

            }
        });

        // Both handlers pass residentName as loaded by the info task, which is still null if that
        // reply has not arrived or failed.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSuccessDialog(residentName);

            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRejectDialog(residentName);
            }
        });

        // Check Internet Connection
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
                if (CommonUtilities.isHostReachable()) {
                    new GetEmyContactInfoTask(infoActionName, token, typeId).execute();
                    CommonUtilities.loggedOutFlag  = false;
                }
                else{
                    CommonUtilities.dismissProgressDialog();
                    String message = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showMessageDialog(getActivity(), message, false);
                }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        // These session values are read before onCreateView runs, so token is in place when the
        // info fetch starts there.
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");

        // The fragment must be created with arguments holding FRAGMENT_FROM and TypeId; the bundle
        // is read here without a null check.
        Bundle bundle = this.getArguments();

        fragmentFrom = bundle.getString("FRAGMENT_FROM");
        typeId = bundle.getString("TypeId");
        Log.d("EmyContactResponseFragment", "bundle: "+bundle);
    }
}
