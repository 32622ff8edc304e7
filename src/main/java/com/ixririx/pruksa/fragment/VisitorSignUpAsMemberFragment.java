/*
 * Collects a visitor's name, gender, e-mail and password, checks them locally and sends them to
 * the web service as a signupVisitor request. onCreateView binds the form, fills the gender
 * spinner and wires the buttons. submit validates the fields, then starts VisitorSignUpTask only
 * when both the network and the host are reachable. The task writes its outcome to the shared
 * success and errorMessage fields in the background. onPostExecute then reads them to swap the
 * form for the success panel or to report the server's error.
 */
package com.ixririx.pruksa.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

/**
 * Sign-up form for a visitor member account, hosted by IAmVisitorSignUpActivity. The account is
 * created with a name, gender, e-mail and password; the member then signs in with that e-mail.
 */
public class VisitorSignUpAsMemberFragment extends Fragment {

    private String logTag = "VisitorSignUpAsMemberFragment";
    /**
     * Sent as sAction to select the sign-up operation.
     */
    private String signupAction = "signupVisitor";
    /**
     * Holds the FRAGMENT_FROM argument, or an empty string when the argument or the whole bundle
     * is missing.
     */
    private String fragmentFrom = "";

    private TextView titleText;
    private ImageButton navigateBackButton;
    private EditText nameField, emailField, confirmEmailField, passwordField, confirmPasswordField;
    private Spinner genderSpinner;
    private Button submitButton, loginButton;
    private ScrollView scrollView;
    private RelativeLayout successLayout;

    /**
     * These fields are written by VisitorSignUpTask on its background thread and read in
     * onPostExecute, so they only ever describe the latest attempt.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> response;
    Boolean success;
    String errorMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM", "");
        }
        Log.d(logTag, "bundle: " + bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visitor_member_signup, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        titleText = (TextView) view.findViewById(R.id.tv_sn_fragment_name);
        navigateBackButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        nameField = (EditText) view.findViewById(R.id.edt_name);
        genderSpinner = (Spinner) view.findViewById(R.id.spin_gender);
        emailField = (EditText) view.findViewById(R.id.edt_login_email);
        confirmEmailField = (EditText) view.findViewById(R.id.edt_confirm_email);
        passwordField = (EditText) view.findViewById(R.id.edt_password);
        confirmPasswordField = (EditText) view.findViewById(R.id.edt_confirm_password);
        submitButton = (Button) view.findViewById(R.id.btn_submit);
        scrollView = (ScrollView) view.findViewById(R.id.sv_member_signup);
        successLayout = (RelativeLayout) view.findViewById(R.id.rl_signup_success);
        loginButton = (Button) view.findViewById(R.id.btn_login);

        titleText.setText(getResources().getString(R.string.txt_sign_up));
        // The form starts visible with the success panel hidden, and only a successful sign-up
        // swaps the two.
        successLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        // The password variation combined with TYPE_CLASS_TEXT makes both password fields mask
        // what is typed.
        passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        confirmPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        // Position 0 is "M" and position 1 is "F"; submit depends on this order.
        String[] genders = new String[]{getResources().getString(R.string.txt_male), getResources().getString(R.string.txt_female)};
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, genders);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);

        // Both leave the sign-up screen; the host activity finishes when nothing is stacked.
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                submit();
            }
        });

        return view;
    }

    /**
     * Uses the window token of the tapped view to close the soft keyboard for that window.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Checks the fields in screen order and focuses the first wrong one; the request is sent only
     * when all pass.
     */
    private void submit() {
        // Earlier errors are cleared first, so only the current first failure is marked.
        nameField.setError(null);
        emailField.setError(null);
        confirmEmailField.setError(null);
        passwordField.setError(null);
        confirmPasswordField.setError(null);

        // The name and both e-mails are trimmed, but the passwords are compared and sent exactly
        // as typed, so spaces count.
        String name = nameField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        String confirmEmail = confirmEmailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();

        EditText focusView = null;
        // Only the first failing rule is reported. For example, with an empty name and a badly
        // formed e-mail, only the name field gets an error.
        if (TextUtils.isEmpty(name)) {
            nameField.setError(getString(R.string.error_field_required));
            focusView = nameField;
        } else if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_field_required));
            focusView = emailField;
        } else if (!CommonUtilities.isValidEmail(email)) {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
        } else if (!email.equals(confirmEmail)) {
            confirmEmailField.setError(getString(R.string.error_email_no_match));
            focusView = confirmEmailField;
        } else if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
        } else if (!password.equals(confirmPassword)) {
            confirmPasswordField.setError(getString(R.string.txt_password_not_match));
            focusView = confirmPasswordField;
        } else if (!CommonUtilities.isValidPassword(password) || password.length() < 8) {
            confirmPasswordField.setError(getString(R.string.txt_password_requirement));
            focusView = confirmPasswordField;
        }

        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        // Any position other than 1 maps to M, so the male entry at position 0 is also the
        // fallback.
        String gender = genderSpinner.getSelectedItemPosition() == 1 ? "F" : "M";
        // A missing network and an unreachable host get different messages.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // The server receives the md5Hex of the typed password, never the typed text.
                new VisitorSignUpTask(signupAction, name, gender, email, CommonUtilities.md5Hex(password)).execute();
            } else {
                // Any progress dialog still open is closed before the message dialog appears.
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    private class VisitorSignUpTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, name, gender, email, password;

        VisitorSignUpTask(String action, String name, String gender, String email, String password) {
            this.action = action;
            this.name = name;
            this.gender = gender;
            this.email = email;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A new RequestParams replaces the field on each run, so values from an earlier
            // attempt are not carried over.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sName", name);
            requestParams.put("sGender", gender);
            requestParams.put("sEmail", email);
            requestParams.put("sPassword", password);

            response = webService.sendRequest(requestParams);
            // Only the text "true", in any case, counts as success.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (!success) {
                // On failure the server's error text is kept for onPostExecute to show.
                errorMessage = response.get("error").toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // Dropping the result when detached avoids touching views or resources of a fragment
            // that is gone.
            if (!isAdded())
                return;
            if (success) {
                scrollView.setVisibility(View.GONE);
                successLayout.setVisibility(View.VISIBLE);
            } else if (errorMessage.equals("Email already exist.")) {
                emailField.setError(errorMessage);
                emailField.requestFocus();
            } else {
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
            }
        }
    }
}
