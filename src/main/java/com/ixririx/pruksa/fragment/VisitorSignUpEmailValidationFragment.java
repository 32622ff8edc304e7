/*
 * Collects the owner's email, checks it on the device, then asks the server whether the address is
 * already known before moving to the next sign-up screen. A tap on the button validates the text,
 * checks for a network and a reachable host, and only then starts validateEmailTask. The task's
 * background step writes the shared fields response, success, data and exist. onPostExecute then
 * reads them on the main thread to pick the next fragment. The owner values read from the
 * arguments in onCreate are passed on together with the typed email.
 */
package com.ixririx.pruksa.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Second step of visitor sign-up. It checks the owner's email format locally, asks the web service
 * whether the address already exists, then replaces itself with either the registered screen or
 * the activation form.
 * A failed check shows a message and keeps this screen.
 */
public class VisitorSignUpEmailValidationFragment extends Fragment {

    /**
     * Also used as the log tag in doInBackground, where the inner class has no field of that name.
     */
    private final String tag = "VisitorSignUpEmailValidationFragment";
    /**
     * Sent to the server as the sAction parameter.
     */
    private final String validateAction = "validateEmail2";

    //Input fields
    AutoCompleteTextView emailField;
    Button nextButton;

    //Request input parameters
    RequestParams request = new RequestParams();

    //Parser
    JSONObject data;

    //Response
    HashMap<String, Object> response;
    /**
     * Written on the worker thread and read in onPostExecute. It is false when the server reports
     * failure or when the data part cannot be parsed.
     */
    Boolean success;

    //Bundle and input
    private String companyId = "";
    /**
     * These and companyId keep their empty default when an argument is missing. They are forwarded
     * unchanged to whichever screen comes next.
     */
    private String propertyId = "";
    private String occupancy = "";
    private String ownerName = "";
    private String ownerMobile = "";
    /**
     * Not taken from the arguments; set from the field on each tap, before validation.
     */
    private String ownerEmail = "";

    //Custom reply
    private String exist = "";

    public VisitorSignUpEmailValidationFragment() {
    }

    private boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * A tap ends in one of three ways: a required-field error, a format error, or a network check
     * that may start the server request.
     */
    private void setListeners(){
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ownerEmail = emailField.getText().toString();
                // Checked before the format so an empty field gets its own message. A single space
                // is not empty, so it reaches the format check and gets the invalid-email error.
                if(ownerEmail.isEmpty()) {
                    //If email field is empty
                    emailField.setError(getResources().getString(R.string.error_field_required));
                }
                else{
                    if(isValidEmail(ownerEmail)) {
                        //If email is in correct format
                        emailField.setError(null);
                        // The error is cleared before the request so a stale message does not stay
                        // during loading.
                        startEmailValidation();
                    }
                    else {
                        emailField.setError(getResources().getString(R.string.error_invalid_email));
                    }
                }
            }
        });
    }

    private void bindViews(View view) {
        emailField = (AutoCompleteTextView) view.findViewById(R.id.txt_email);
        nextButton = (Button) view.findViewById(R.id.btn_next);
    }

    /**
     * Gives two gates before any request: a network must be available and the host must answer. If
     * either fails, no task starts; any open progress dialog is closed and a message is shown.
     */
    private void startEmailValidation() {
        String error_msg = "";
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new validateEmailTask(validateAction, ownerEmail).execute(new Void[0]);
                // Cleared only on the path that actually launches the task.
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                error_msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), error_msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            error_msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), error_msg, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view;
        //Inflate layout
        view = layoutInflater.inflate(R.layout.fragment_visitor_sign_up_email_validation, viewGroup, false);

        //Find views
        bindViews(view);

        //Set listeners
        setListeners();

        return view;
    }

    /**
     * Arguments must be set before this fragment is created, because getString is called on the
     * bundle without a null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Bundle
        Bundle b = getArguments();
        companyId = b.getString("COMPANY_ID", companyId);
        propertyId = b.getString("PROPERTY_ID", propertyId);
        occupancy = b.getString("OCCUPANCY", occupancy);
        ownerName = b.getString("OWNER_NAME", ownerName);
        ownerMobile = b.getString("OWNER_MOBILE", ownerMobile);
    }

    /**
     * Keeps the action and the email given at tap time, so later edits to the field do not change
     * the request in flight.
     */
    private class validateEmailTask extends AsyncTask<Void, Void, Void> {
        private WebService webService = new WebService();
        private final String action;
        private final String email;

        public validateEmailTask(String action, String email){
            this.action = action;
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before the request; doInBackground closes it at its end.
            CommonUtilities.showProgressDialog(getContext(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // If the fragment was detached while the request ran, getActivity and getResources
            // cannot be used, so the result is dropped.
            if (!isAdded())
                return;
            Fragment nextFragment;
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Bundle b;
            String tag;
            FragmentTransaction ft;

            // A failed or unreadable check leads to neither screen: the user is told and may try
            // again.
            if (!success) {
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.txt_something_went_wrong_please_try_again), false);
                return;
            }

            // Only "Y", in any case, leads to the registered screen; "N" or any other value leads
            // to the activation form.
            if(exist.equalsIgnoreCase("Y")){
                nextFragment = new VisitorSignUpEmailRegisteredFragment();
                b = new Bundle();
                b.putString("COMPANY_ID", companyId);
                b.putString("PROPERTY_ID", propertyId);
                b.putString("OCCUPANCY", occupancy);
                b.putString("OWNER_EMAIL", ownerEmail);
                b.putString("OWNER_NAME", ownerName);
                b.putString("OWNER_MOBILE", ownerMobile);
                nextFragment.setArguments(b);
                tag = "VisitorSignUpEmailRegisteredFragment";
                ft = fm.beginTransaction();
                // Hiding instead of replacing keeps this fragment and its typed email alive.
                // Pressing back pops the add and shows it again, and commitAllowingStateLoss lets
                // the commit go through even after the activity state was saved.
                ft.hide(VisitorSignUpEmailValidationFragment.this);
                ft.add(R.id.frame_container, nextFragment);
                ft.addToBackStack(tag);
                ft.commitAllowingStateLoss();
            }
            else {
                nextFragment = new VisitorSignUpActivationFormFragment();
                b = new Bundle();
                b.putString("COMPANY_ID", companyId);
                b.putString("PROPERTY_ID", propertyId);
                b.putString("OCCUPANCY", occupancy);
                b.putString("OWNER_NAME", ownerName);
                b.putString("OWNER_EMAIL", ownerEmail);
                b.putString("OWNER_MOBILE", ownerMobile);
                nextFragment.setArguments(b);
                tag = "VisitorSignUpActivationFragment";
                ft = fm.beginTransaction();
                ft.hide(VisitorSignUpEmailValidationFragment.this);
                ft.add(R.id.frame_container, nextFragment);
                ft.addToBackStack(tag);
                ft.commitAllowingStateLoss();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            request.put("sAction", this.action);
            request.put("sEmail", this.email);
            response = webService.sendRequest(request);
            // parseBoolean gives true only for "true" in any case; any other text counts as a
            // failed check.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // The data entry is itself a JSON string; a missing "exist" key throws and is
                    // handled below.
                    data = new JSONObject(response.get("data").toString());
                    exist = data.getString("exist");
                } catch (JSONException e) {
                    // Counted as a failed check, so the old exist value is not used.
                    success = false;
                    e.printStackTrace();
                }
            }
            else
                Log.e(tag, "Webservice call failed, error message: " + response.get("reason").toString());

            // Closed here, before onPostExecute runs, so the dialog is gone before any message or
            // screen change.
            CommonUtilities.dismissProgressDialog();
            return null;

        }
    }
}
