/*
 * Lets a user ask for a new password. The screen shows a random eight-character code that must be
 * typed back, checks the e-mail's format, and then sends only the e-mail in a background request.
 * forgotCode holds the current code, and newCode replaces it on start, on the reload icon and
 * after each failed attempt, so a shown code is good for at most one failed try. The task's result
 * either swaps the form panel for the sent panel or shows an error under the form.
 */
package com.ixririx.pruksa.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

/**
 * Password reset: the account's e-mail and the shown verification code are sent as resetPassword;
 * the server mails the new password. Same panel as in VisitorSignUpEmailRegisteredFragment.
 */
public class ForgotPasswordActivity extends AppCompatActivity {

    private String logTag = "ForgotPasswordActivity";

    private EditText emailField;
    private EditText codeField;
    private TextView codeText;
    private TextView errorText;
    private LinearLayout forgotPasswordLayout;
    private LinearLayout emailSentLayout;
    /**
     * The code is made on the device and compared here, never sent; empty until newCode runs in
     * onCreate.
     */
    private String forgotCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtilities.setOrientationByScreenSize(this);
        setContentView(R.layout.activity_forgot_password);

        emailField = (EditText) findViewById(R.id.et_forgot_pw_email);
        codeField = (EditText) findViewById(R.id.et_forgot_pw_code);
        codeText = (TextView) findViewById(R.id.tv_forgot_pw_code);
        errorText = (TextView) findViewById(R.id.tv_errormsg);
        forgotPasswordLayout = (LinearLayout) findViewById(R.id.ll_forgetpassword);
        emailSentLayout = (LinearLayout) findViewById(R.id.ll_emailsent);
        ImageView reloadIcon = (ImageView) findViewById(R.id.ibtn_forgot_pw_reload);
        ImageView closeIcon = (ImageView) findViewById(R.id.iv_forgetpassword_close);
        LinearLayout resetPasswordLayout = (LinearLayout) findViewById(R.id.ll_btnresetpassword);
        TextView continueText = (TextView) findViewById(R.id.tv_emailsent_continue);

        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        };
        closeIcon.setOnClickListener(close);
        continueText.setOnClickListener(close);
        reloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newCode();
            }
        });
        resetPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptReset();
            }
        });

        // INVISIBLE rather than GONE keeps the error line's space, so the form does not shift when
        // a message appears.
        errorText.setVisibility(View.INVISIBLE);
        emailSentLayout.setVisibility(View.GONE);
        newCode();
    }

    private void newCode() {
        // The eight characters come from CommonUtilities.generateRandomString.
        forgotCode = CommonUtilities.generateRandomString(8);
        codeText.setText(forgotCode);
    }

    private void attemptReset() {
        errorText.setVisibility(View.INVISIBLE);
        emailField.setError(null);
        codeField.setError(null);

        String email = emailField.getText().toString();
        String code = codeField.getText().toString();
        View focusView = null;

        // The code is checked before the e-mail, so when both fail, the e-mail field, checked
        // last, gets focus; both fields still show their errors.
        if (TextUtils.isEmpty(code)) {
            codeField.setError(getString(R.string.error_field_required));
            focusView = codeField;
        }
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_field_required));
            focusView = emailField;
        } else if (!CommonUtilities.isValidEmail(email)) {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        // The comparison is exact, so case and stray spaces count. On a mismatch the old code is
        // dropped and the field emptied, so the user must read the new one.
        if (!code.equals(forgotCode)) {
            errorText.setText(getResources().getString(R.string.txt_incorrect_verification_code));
            errorText.setVisibility(View.VISIBLE);
            newCode();
            codeField.setText("");
            return;
        }

        // The two checks give different messages for no network at all and for an unreachable
        // host; the task starts only when both pass.
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isHostReachable()) {
                // This progress dialog is closed in ResetPasswordTask.onPostExecute for either
                // outcome.
                CommonUtilities.showProgressDialog(this, getResources().getString(R.string.loading_progress));
                new ResetPasswordTask(email).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.showMessageDialog(this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.showMessageDialog(this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    private class ResetPasswordTask extends AsyncTask<Void, Void, Boolean> {

        WebService webService = new WebService();
        private final String email;

        ResetPasswordTask(String email) {
            this.email = email;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", "resetPassword");
            requestParams.put("sEmail", email);
            HashMap<String, Object> responseMap = webService.sendRequest(requestParams);
            Log.d("RESPONSE", String.valueOf(responseMap));
            // Boolean.parseBoolean is true only for the text "true" in any case, so any other
            // reply counts as a refusal.
            return Boolean.parseBoolean(responseMap.get("success").toString());
        }

        @Override
        protected void onPostExecute(Boolean success) {
            CommonUtilities.dismissProgressDialog();
            // On success the form is hidden, the sent panel shown and the e-mail cleared; its
            // continue link closes the screen.
            if (success) {
                forgotPasswordLayout.setVisibility(View.GONE);
                emailSentLayout.setVisibility(View.VISIBLE);
                emailField.setText("");
            } else {
                Log.d(logTag, "reset refused");
                // A refusal shows the wrong e-mail message and also replaces the code, so the next
                // try needs the new one.
                errorText.setText(getResources().getString(R.string.txt_incorrect_email_address));
                errorText.setVisibility(View.VISIBLE);
                newCode();
            }
            // Cleared in both outcomes: after a refusal the typed code no longer matches the new
            // one, and after success the form is hidden.
            codeField.setText("");
        }
    }
}
