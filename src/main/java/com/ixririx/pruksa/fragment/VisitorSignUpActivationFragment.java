/*
 * Collects a six-character activation code typed one character per box, sends it to a web service
 * from a background task, and opens the next sign-up screen based on the reply. onCreate reads the
 * company id and token from the session, and onCreateView inflates the layout, binds the views and
 * wires the listeners. Filling a box moves focus to the next one. Filling the sixth box, or
 * pressing activate with every box filled, calls requestActivationCode, which checks the network
 * and the host before starting GetActivationCodeTask. The task writes the reply into shared fields
 * on the background thread, and onPostExecute reads them on the UI thread to choose one of three
 * next fragments or to show an error.
 */
package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorSignUpActivationFragment extends Fragment {

//    Attribute declaration
    private String actionName = "getActivationCode";
    /**
     * Shared across attempts: each task run puts sAction and sCode into this same instance rather
     * than into a fresh one.
     */
    RequestParams request = new RequestParams();
    /**
     * Filled in onCreate only when the session reports a logged-in user; otherwise both values
     * stay empty strings.
     */
    private String sessionCompanyId = "";
    /**
     * Passed to showLoginDisabledDialog when the server replies NOT_BELONGS with one of the listed
     * owner values.
     */
    private String sessionToken = "";
    /**
     * Built up by the text watchers, then rebuilt from all six boxes in requestActivationCode, and
     * that rebuilt value is what gets sent; boxes 1,2,3,A,B,C give "123ABC".
     */
    private String activationCode = "";
    /**
     * Set in doInBackground only for a NOT_BELONGS reply, either from the reply's reason or as an
     * empty string when the reason cannot be read.
     */
    private String belongsToCompany;

    private Button activateButton;
    private ImageButton backButton;
    private EditText codeInput1, codeInput2, codeInput3, codeInput4, codeInput5, codeInput6;
    private LinearLayout activationPageLayout, codeLayout1, codeLayout2, codeLayout3, codeLayout5, codeLayout6;

    /**
     * Static, so every instance of this fragment shares it; the OK listener dismisses whichever
     * dialog this field holds at the moment of the click.
     */
    private static AlertDialog dialog;

    /**
     * These reply fields are written in doInBackground on the worker thread and read afterwards in
     * onPostExecute on the UI thread.
     */
    HashMap<String, Object> responseData;
    JSONObject jsonData;
    private String ownerName, companyId, propertyId, occupancy, ownerEmail, ownerMobile, ownerExists, errorCode;
    Boolean success;

//    The session used to get the user details
    SessionManager sessionManager;

    /**
     * Builds a dialog from dialog_common that can only be closed with its OK button; only the
     * "error" type sets a message and an icon, so any other type shows the layout's own defaults.
     */
    private void showDialog(String type) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        final Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);

        TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);

        ImageView imgView = (ImageView) dialogView.findViewById(R.id.img_icon);
        // On devices before Lollipop the root and button keep the backgrounds the layout gives
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // A null type makes equalsIgnoreCase throw; the exception is caught and logged, and the
        // dialog is still shown, without the message and icon.
        try{
          if(type.equalsIgnoreCase("error")){
              tvMsg.setText(getResources().getString(R.string.txt_activation_error));
              imgView.setImageResource(R.drawable.icon_alert);
          }
        }catch (Exception e){
            Log.e("VisitorSignUpActivationFragment", "" + e.getMessage());
        }


        dialog = alertDialogBuilder.create();
        // The window background is made transparent before show, so only the layout's own
        // background is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // The listener is attached after show; it does not close the dialog until OK is tapped,
        // because the builder made the dialog non-cancelable.
        btnOk.setOnClickListener(new View.OnClickListener() {
                                     public void onClick(View v) {
                                         dialog.dismiss();
                                     }
                                 }
        );


    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_activation, container, false);

//        Setup action bar
        android.support.v7.app.ActionBar actionBar =
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.hide();

        // bindViews must run before setupListeners, because every listener reads the view fields
        // that bindViews fills.
        bindViews(view);

        setupListeners();
        return view;
    }

    public void bindViews(View view){
        activateButton = (Button) view.findViewById(R.id.btnActivate);
        backButton = (ImageButton) view.findViewById(R.id.btnBack);
        activationPageLayout = (LinearLayout) view.findViewById(R.id.ll_activation_page);

        codeLayout1 = (LinearLayout) view.findViewById(R.id.ll_ac1);
        codeLayout2 = (LinearLayout) view.findViewById(R.id.ll_ac2);
        codeLayout3 = (LinearLayout) view.findViewById(R.id.ll_ac3);
        codeLayout5 = (LinearLayout) view.findViewById(R.id.ll_ac5);
        codeLayout6 = (LinearLayout) view.findViewById(R.id.ll_ac6);

        codeInput1   = (EditText) view.findViewById(R.id.edt_ac1);
        codeInput2  = (EditText) view.findViewById(R.id.edt_ac2);
        codeInput3  = (EditText) view.findViewById(R.id.edt_ac3);
        codeInput4  = (EditText) view.findViewById(R.id.edt_ac4);
        codeInput5  = (EditText) view.findViewById(R.id.edt_ac5);
        codeInput6  = (EditText) view.findViewById(R.id.edt_ac6);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Session manager
        sessionManager = new SessionManager(getActivity());

        // The user details map supplies "companyid" and "token"; if no user is logged in, both
        // fields keep their empty defaults.
        if (sessionManager.isLoggedIn()) {
            sessionManager.redirectToLogin();
            // get user data from session
            HashMap<String, String> user = sessionManager.getUserDetails();
            sessionCompanyId = user.get("companyid");
            sessionToken= user.get("token");
        }
    }

    /**
     * Uses the window token of the given view, so any view currently in this window works; flag 0
     * requests no special hide behaviour.
     */
    public void hideKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

    }

//  Request for the activation code
    public void requestActivationCode() {
        String message;
        // A request is sent only when a network is available and the host is reachable; each
        // failure shows its own message instead.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            // Check if host exits in network
            if(CommonUtilities.isHostReachable()){
                // Reads the six boxes in order at send time, so the value sent never depends on
                // how the watchers built up activationCode.
                activationCode = codeInput1.getText().toString() + codeInput2.getText() + codeInput3.getText() + codeInput4.getText() + codeInput5.getText() + codeInput6.getText();
                // A new task is created for each attempt, because an AsyncTask instance can be
                // executed only once.
                GetActivationCodeTask getActivationCode = new GetActivationCodeTask(actionName, activationCode);
                getActivationCode.execute();

                // Runs right after execute returns, so it is set before the background request
                // finishes.
                CommonUtilities.loggedOutFlag = false;
            }else{
                // Clears any progress dialog that is still showing before the message dialog
                // appears.
                CommonUtilities.dismissProgressDialog();
                message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
            // end ensureEmulatorCheck


        } else {
            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }
    public void setupListeners() {

        // Tapping empty space on the page hides the soft keyboard.
        activationPageLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                hideKeyboard(v);
            }
        });

        // The keyboard is hidden when the last box loses focus, because no box comes after it.
        codeInput6.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                    // code to execute when EditText loses focus
                    hideKeyboard(view);
                }
            }
        });

        codeInput1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                // method stub
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Only the first box resets activationCode, so retyping from box 1 starts a fresh
                // value instead of adding to an old one.
                activationCode = "";
                // Focus moves only when the box holds exactly one character; deleting it (length
                // 0) or entering two characters at once leaves focus where it is. Typing "7" here
                // sets activationCode to "7" and focuses box 2.
                if (codeInput1.getText().toString().length() == 1) {
                    activationCode+= codeInput1.getText().toString();
                    codeInput2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // method stub
            }
        });

        codeInput2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                // method stub
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if (codeInput2.getText().toString().length() == 1) {
                    // Appends to whatever activationCode already holds; with box 1 set to "7",
                    // typing "3" here makes it "73".
                    activationCode+= codeInput2.getText().toString();
                    codeInput3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // method stub
            }
        });

        codeInput3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                // method stub
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if (codeInput3.getText().toString().length() == 1) {
                    activationCode+= codeInput3.getText().toString();
                    codeInput4.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // method stub
            }
        });

        codeInput4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                // method stub
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if (codeInput4.getText().toString().length() == 1) {
                    activationCode+= codeInput4.getText().toString();
                    codeInput5.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // method stub
            }
        });

        codeInput5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                // method stub
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if (codeInput5.getText().toString().length() == 1) {
                    activationCode+= codeInput5.getText().toString();
                    codeInput6.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // method stub
            }
        });

        codeInput6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                // method stub
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if (codeInput6.getText().toString().length() == 1) {
                    activationCode+= codeInput6.getText().toString();
                    // Filling the last box sends the request at once, without pressing the
                    // activate button.
                    requestActivationCode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // method stub
            }
        });

        activateButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Only the first empty box in order is flagged, because of the else-if chain; with
                // boxes 2 and 4 empty, only box 2 gets an error and focus.
                hideKeyboard(view);
                boolean cancel = false;
                View focusView = null;

                // Reset errors.
                codeInput1.setError(null);
                codeInput2.setError(null);
                codeInput3.setError(null);
                codeInput4.setError(null);
                codeInput5.setError(null);
                codeInput6.setError(null);

                // Store values at the time of the activation attempt.
                String input1 = codeInput1.getText().toString();
                String input2 = codeInput2.getText().toString();
                String input3 = codeInput3.getText().toString();
                String input4 = codeInput4.getText().toString();
                String input5 = codeInput5.getText().toString();
                String input6 = codeInput6.getText().toString();

                if (TextUtils.isEmpty(input1)) {
                    codeInput1.setError(getString(R.string.error_field_required));
                    focusView = codeInput1;
                    cancel = true;
                }else if (TextUtils.isEmpty(input2)) {
                    codeInput2.setError(getString(R.string.error_field_required));
                    focusView = codeInput2;
                    cancel = true;
                }else if (TextUtils.isEmpty(input3)) {
                    codeInput3.setError(getString(R.string.error_field_required));
                    focusView = codeInput3;
                    cancel = true;
                }else if (TextUtils.isEmpty(input4)) {
                    codeInput4.setError(getString(R.string.error_field_required));
                    focusView = codeInput4;
                    cancel = true;
                }else if (TextUtils.isEmpty(input5)) {
                    codeInput5.setError(getString(R.string.error_field_required));
                    focusView = codeInput5;
                    cancel = true;
                }else if (TextUtils.isEmpty(input6)) {
                    codeInput6.setError(getString(R.string.error_field_required));
                    focusView = codeInput6;
                    cancel = true;
                }

                // Every branch that sets cancel also sets focusView, so focusView is never null
                // when cancel is true.
                if (cancel) {
                    // There was an error; don't attempt activation and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                }else {
                    // Sends the six boxes' characters, joined in box order.
                    requestActivationCode();
                }

            }

        });

        // Finishes the whole host activity rather than popping only this fragment.
        backButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
//                Close the activity
                getActivity().finish();
            }
        });

    }



    //  Task used to send the activation code request to the webservice
    private class GetActivationCodeTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        /**
         * The action and code are fixed when the task is built, so later edits to the boxes do not
         * change the request being sent.
         */
        private final String action;
        private final String code;
        GetActivationCodeTask(String action, String code) {
            this.action= action;
            this.code=code;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Populate the parameter
            request.put("sAction", action);
            request.put("sCode", code);
            // Sending the request to the webservice
            responseData = webService.sendRequest(request);
            // Boolean.parseBoolean gives true only for the text "true", ignoring case, so a value
            // such as "1" counts as a failure.
            success = Boolean.parseBoolean(responseData.get("success").toString());

            // Check the response data
            Log.d("RESPONSE", String.valueOf(responseData));

            if(success){
                try{
                    // getString throws JSONException when a key is missing, so one missing field
                    // sends the whole reply into the catch below.
                    jsonData= new JSONObject(responseData.get("data").toString());
                    companyId = jsonData.getString("companyid");
                    propertyId = jsonData.getString("propertyid");
                    occupancy = jsonData.getString("occupancy");
                    ownerName = jsonData.getString("name");
                    ownerEmail = jsonData.getString("email");
                    ownerMobile = jsonData.getString("mobile");
                    ownerExists = jsonData.getString("exist");

                }
                catch (JSONException e)
                {
                    // An unreadable reply takes the error path, so no missing or stale owner
                    // field is used; it is shown as an activation error.
                    success = false;
                    errorCode = "";
                    CommonUtilities.dismissProgressDialog();
                    e.printStackTrace();
                    // Failed to catch the json data
                    Log.d("VisitorSignUpActivationFragment", "Fail to catch json data. ");
                }
            }else{
                try{
                    // Get the error message
                    errorCode = responseData.get("error").toString();
                    // Only a NOT_BELONGS error carries a reason that is parsed, and that reason is
                    // itself JSON text holding "belongsTo".
                    if(errorCode.equalsIgnoreCase("NOT_BELONGS")){
                        jsonData = new JSONObject(responseData.get("reason").toString());
                        belongsToCompany =jsonData.getString("belongsTo");
                    }

                }catch (Exception e){
                    // An unreadable reason names no known owner, so no earlier or missing value
                    // is read; it counts as any other NOT_BELONGS value.
                    belongsToCompany = "";
                    CommonUtilities.dismissProgressDialog();
                    e.printStackTrace();
                    Log.d("VisitorSignUpActivationFragment", "Fail to catch json data. ");
                }

                CommonUtilities.dismissProgressDialog();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the progress dialog is already up
            // while the request is in flight.
            String message = getResources().getString(R.string.loading_progress);
            CommonUtilities.showProgressDialog(getActivity(), message);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress dialog is dismissed before the isAdded check, so it goes away even when
            // the fragment is no longer attached and the result is dropped.
            CommonUtilities.dismissProgressDialog();
            if (!isAdded())
                return;
            // Routing: with a non-empty email, exist "N" (any case) leads to the form, and any
            // other exist value leads to the email-registered screen; with an empty email, the
            // email-validation screen opens.
            if(success){
                // Store the data into the intent extras
                if(!ownerEmail.isEmpty()){
                    if(ownerExists.equalsIgnoreCase("N")){
                        // Proceed to the form fill in page
                        // Get the activity reference and commit the changes
                        Fragment newFragment = new VisitorSignUpActivationFormFragment();

                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();


                        // Send the extra data
                        Bundle extras = new Bundle();
                        extras.putString("COMPANY_ID", companyId);
                        extras.putString("PROPERTY_ID", propertyId);
                        extras.putString("OCCUPANCY", occupancy);
                        extras.putString("OWNER_NAME", ownerName);

                        extras.putString("OWNER_EMAIL", ownerEmail);
                        extras.putString("OWNER_MOBILE", ownerMobile);
                        newFragment.setArguments(extras);

                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // This fragment is hidden, not removed, so going back through the back
                        // stack shows it again with the boxes still filled.
                        fragmentTransaction.hide(VisitorSignUpActivationFragment.this);

                        fragmentTransaction.add(R.id.frame_container, newFragment);
                        fragmentTransaction.addToBackStack("VisitorSignUpActivationFragment");
                        // commitAllowingStateLoss lets the transaction go ahead even after the
                        // activity has saved its state, at the cost of the change possibly not
                        // being restored.
                        fragmentTransaction.commitAllowingStateLoss();
                    }else {
                        Fragment newFragment = new VisitorSignUpEmailRegisteredFragment();

                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                        // Send the extra data
                        Bundle extras = new Bundle();
                        extras.putString("COMPANY_ID", companyId);
                        extras.putString("PROPERTY_ID", propertyId);
                        extras.putString("OCCUPANCY", occupancy);
                        extras.putString("OWNER_EMAIL", ownerEmail);
                        extras.putString("OWNER_NAME", ownerName);
                        extras.putString("OWNER_MOBILE", ownerMobile);
                        newFragment.setArguments(extras);

                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(VisitorSignUpActivationFragment.this);

                        fragmentTransaction.add(R.id.frame_container, newFragment);
                        fragmentTransaction.addToBackStack("VisitorSignUpEmailRegisteredFragment");
                        fragmentTransaction.commitAllowingStateLoss();
                    }

                }else{

                    // The email is empty on this path, so OWNER_EMAIL is left out of this screen's
                    // arguments.
                    Fragment newFragment = new VisitorSignUpEmailValidationFragment();

                    // Get the activity reference and commit the changes
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    // Send the extra data
                    Bundle extras = new Bundle();
                    extras.putString("COMPANY_ID", companyId);
                    extras.putString("PROPERTY_ID", propertyId);
                    extras.putString("OCCUPANCY", occupancy);
                    extras.putString("OWNER_NAME", ownerName);
                    extras.putString("OWNER_MOBILE", ownerMobile);
                    newFragment.setArguments(extras);

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(VisitorSignUpActivationFragment.this);

                    fragmentTransaction.add(R.id.frame_container, newFragment);
                    fragmentTransaction.addToBackStack("VisitorSignUpEmailRegisteredFragment");
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }else{

                // A NOT_BELONGS reply whose owner value is none of the three listed leaves the
                // screen as it is, with no dialog and the boxes kept.
                if(errorCode.equalsIgnoreCase("NOT_BELONGS")){
                    if(belongsToCompany.equalsIgnoreCase("IOI") || belongsToCompany.equalsIgnoreCase("PRUKSA") || belongsToCompany.equalsIgnoreCase("PJH")) {
                        CommonUtilities.showLoginDisabledDialog(sessionToken, getActivity());
                    }

                }else{
                    // Clearing box 1 fires its watcher, which resets activationCode; the empty
                    // later boxes neither append anything nor move focus, and clearing box 6 does
                    // not resend the request.
                    codeInput1.setText("");
                    codeInput2.setText("");
                    codeInput3.setText("");
                    codeInput4.setText("");
                    codeInput5.setText("");
                    codeInput6.setText("");
                    activationCode = "";
                    // Focus goes back to the first box so the user can retype the code from the
                    // start.
                    codeInput1.requestFocus();

                    showDialog("error");

                    Log.d("VisitorSignUpActivationFragment", "Error that does not return error message. ");
                }


            }
        }

    }
}
