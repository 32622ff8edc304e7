/*
 * Signs in a visitor whose email is already registered, activates their account against a
 * property, and then routes them to the home screen for their profile type. The email and property
 * come from the fragment arguments. The login button runs attemptLogin, which validates the input,
 * stores the username in login preferences and calls activateAccount, which starts
 * activateROWithExAccTask. That task parses the token, user and profile into fragment fields; its
 * onPostExecute applies the user's language, saves the session, and then either starts the chosen
 * activity or, for a single account, first runs GetAccountSettingTask through fetchAccountSetting.
 * A separate forgot-password panel makes the user retype a random code before ResetPassword sends
 * the reset request, and all tasks share requestParams, responseMap and success with the fragment.
 */
package com.ixririx.pruksa.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.VisitorMemberHomeActivityBM;
import com.ixririx.pruksa.activity.ChooseLoginProfileActivityNew;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.AlertDialogManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be created with an arguments Bundle, because onCreate reads it without a null check. Views
 * are bound on each onCreateView, and activateTask also serves as a guard against overlapping
 * login requests.
 */
public class VisitorSignUpEmailRegisteredFragment extends Fragment
{
    private final String TAG = "VisitorSignUpEmailRegisteredFragment";

    //API Related
    private String activateAction = "activateROWithExAcc";
    /**
     * GetAccountSettingTask compares its action with this field by reference, so
     * fetchAccountSetting must pass this very field for the settings to be parsed.
     */
    private String settingAction = "getAccountSetting";
    /**
     * Shared request parameters: ResetPassword and activateROWithExAccTask add their keys to this
     * same object, while GetAccountSettingTask replaces it with a fresh one before filling it.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Written by each task's doInBackground and read afterwards on the UI thread. Every task calls
     * toString on its "success" entry, so a response without that entry throws.
     */
    HashMap<String,Object> responseMap;
    /**
     * Boxed flag that is unboxed in onPostExecute of ResetPassword and GetAccountSettingTask, so
     * the matching doInBackground must have set it first.
     */
    Boolean success;

    //View
    private ProgressDialog progressDialog;
    /**
     * Used only for the login error dialog, when the server reports success for an action other
     * than the activation one.
     */
    AlertDialogManager alertManager = new AlertDialogManager();
    private Locale locale;
    /**
     * loginPrefs keeps the saved username. The editor is created once in onCreate and reused on
     * every attemptLogin.
     */
    private SharedPreferences loginPrefs;
    private SharedPreferences.Editor loginEditor;
    /**
     * App-wide preference file where the user's language code is stored after a successful login.
     */
    private SharedPreferences appPrefs;
    /**
     * Receives the feature settings parsed by GetAccountSettingTask before the home activity
     * starts.
     */
    AccountSettingManager accountSettings;

    // Values for email and password at the time of the login attempt.
    private String email = "";
    /**
     * The email above starts from the OWNER_EMAIL argument and is the value login sends. The
     * password is read again from passwordField on every attempt.
     */
    private String password = "";
    /**
     * Home activity chosen by the login task. It stays null when COUNT is zero or the profile type
     * is not one of the six known ones, and that null leads to the no-neighbourhood message.
     */
    private Intent nextIntent = null;
    private ImageButton backButton;
    private Button loginButton;
    private Button forgotButton;
    private TextView forgotCodeText;
    private TextView errorText;
    private ImageView reloadIcon;
    private ImageView forgotCloseIcon;
    private ImageView emailSentCloseIcon;
    private TextView emailSentContinue;
    private EditText forgotEmailField;
    private EditText forgotCodeField;
    private LinearLayout resetPasswordLayout;
    private LinearLayout forgotPasswordLayout;
    private LinearLayout emailSentLayout;
    private RelativeLayout formLayout;
    private AutoCompleteTextView emailField;
    private EditText passwordField;
    private FrameLayout visitorLayout;

    /**
     * Non-null while a login request runs, and attemptLogin returns early while it is set. Both
     * onPostExecute and onCancelled reset it.
     */
    private activateROWithExAccTask activateTask = null;
    SessionManager session;
    /**
     * Filled by the login task from the server response and later written to the session. A
     * VISITOR profile leaves the company and unit fields untouched, so they stay empty on a fresh
     * fragment.
     */
    private String token = "";
    private String userType = "";
    private String profileType = "";
    /**
     * Server error code taken from the "error" entry on failure and shown in the login error
     * dialog.
     */
    private String errorCode = "";
    private String userId = "";
    private String userName = "";
    private String userGender = "";
    private String userIdentityNo = "";
    private String userPhoto = "";
    private String companyId = "";
    private String cloudCompanyId = "";
    private String companyType = "";
    /**
     * bundleCompanyId, propertyId, occupancy, ownerName and ownerMobile are all read from the
     * arguments in onCreate, and each keeps its empty default when its key is absent.
     */
    private String bundleCompanyId = "";
    private String companyName = "";
    private String companyLogo = "";
    private String occupancy = "";
    private String sessionCompanyId="";
    private String propertyId = "";


    /**
     * Raw PROFILE JSON string from the login response, stored in the session as received.
     */
    private String profileJson = "";
    /**
     * Parsed "data" array of the latest response. The login task and the settings task each
     * overwrite it.
     */
    JSONArray dataArray;
    private String userJson = "";
    /**
     * Language code from the user object, such as "EN" or "TH". It is mapped to a locale tag after
     * login.
     */
    private String languageCode = "";
    private String unitId = "";
    private String unitName = "";
    private String profileId = "";
    private String ownerName = "";
    private String ownerMobile = "";
    /**
     * Code shown in the forgot panel. It is regenerated when the panel opens, on reload, on a
     * mismatch and after a failed reset.
     */
    private String forgotCode = "";
    private String codeInput = "";
    private String emailInput = "";


    /**
     * COUNT from the login response. Zero gives no next screen, 1 goes straight to a home
     * activity, and more than 1 opens the profile chooser.
     */
    int accountCount = 0;
    /**
     * Filled by loadAppVersion just before the login request and sent as the device and app
     * versions.
     */
    private String osRelease = "";
    private String appVersion = "";

    /**
     * Shows a non-cancelable alert built from dialog_common, with the alert icon and msg. The only
     * way out is the OK button, which dismisses the alert and, when finishNow is true, finishes
     * the activity. Here it is used for the server maintenance message.
     */
    public static void showDialog(Activity activity, String msg, final boolean finishNow) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false);
        LinearLayout layout_Root = (LinearLayout) view.findViewById(R.id.layout_root);

        final Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
        TextView tv_msg = (TextView) view.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) view.findViewById(R.id.img_icon);
        // The custom rounded backgrounds are applied only on Lollipop and later; older versions
        // keep the layout's default look.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_Root.setBackgroundResource(R.drawable.common_dialog);
            btn_ok.setBackgroundResource(com.ixririx.pruksa.R.drawable.common_dialog_button);
        }
        // A failure while setting the icon or text is logged, and the dialog is still shown,
        // possibly without its message.
        try {
            img_icon.setImageResource(com.ixririx.pruksa.R.drawable.icon_alert);
            tv_msg.setText(msg);

        }catch (Exception ex) {

            Log.e("CommonUtilities", "" +ex.getMessage());
        }

        final AlertDialog alertDialog = dialogBuilder.create();
        // A transparent window background (color 0) lets only the layout's own background show.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        alertDialog.show();
        // The listener is attached after show. Because the dialog cannot be cancelled, this button
        // is the only way to dismiss it.
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if(finishNow)
                    activity.finish();
            }
        });
    }

    /**
     * Binds every view from the inflated layout. It must run before setupListeners, which assumes
     * all these fields are non-null.
     */
    private void initViews(View view) {
        visitorLayout = (FrameLayout) view.findViewById(R.id.fl_visitor);
        emailField = (AutoCompleteTextView) view.findViewById(R.id.txt_email);
        passwordField = (EditText) view.findViewById(R.id.txt_password);
        loginButton = (Button) view.findViewById(R.id.btnLogin);
        backButton = (ImageButton) view.findViewById(R.id.btnBack);
        resetPasswordLayout = (LinearLayout) view.findViewById(R.id.ll_btnresetpassword);
        forgotButton = (Button) view.findViewById(R.id.btnForgot);
        forgotPasswordLayout = (LinearLayout) view.findViewById(R.id.ll_forgetpassword);
        formLayout = (RelativeLayout) view.findViewById(R.id.relativeLayoutForm);
        forgotCodeText = (TextView) view.findViewById(R.id.tv_forgot_pw_code);
        errorText = (TextView) view.findViewById(R.id.tv_errormsg);
        forgotEmailField = (EditText) view.findViewById(R.id.et_forgot_pw_email);
        forgotCodeField = (EditText) view.findViewById(R.id.et_forgot_pw_code);
        forgotCloseIcon = (ImageView) view.findViewById(R.id.iv_forgetpassword_close);
        emailSentCloseIcon = (ImageView) view.findViewById(R.id.iv_emailsent_close);
        reloadIcon = (ImageView) view.findViewById(R.id.ibtn_forgot_pw_reload);
        emailSentLayout = (LinearLayout) view.findViewById(R.id.ll_emailsent);
        emailSentContinue = (TextView) view.findViewById(R.id.tv_emailsent_continue);

        // Display only: attemptLogin sends the email string from the arguments, not text typed
        // into this view.
        emailField.setText(email);
    }

    /**
     * Wires the login form and the forgot-password panel. The form, forgot and email-sent panels
     * are switched by visibility, and these handlers show one at a time.
     */
    private void setupListeners() {
        // Touching the background hides the keyboard when the layout itself has focus. Returning
        // false lets the touch reach other handlers.
        visitorLayout.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()){
                    hideKeyboard(v);
                }
                return false;
            }
        });
        // Hide the keyboard when either text field loses focus.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus == false)
                    hideKeyboard(v);
            }
        });
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus == false)
                    hideKeyboard(v);
            }
        });

        // Back pops this fragment off the back stack, returning to the previous sign-up step.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin("Login");
            }
        });

        // Opening the forgot panel hides the form and shows a fresh 8-character code, which the
        // user must type back before a reset is sent.
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgotPasswordLayout.setVisibility(View.VISIBLE);
                formLayout.setVisibility(View.GONE);
                forgotCode = CommonUtilities.generateRandomString(8);
                forgotCodeText.setText(forgotCode);
            }
        });
        // Validates the forgot panel: both fields are required, and the email must pass
        // isValidEmail. When several checks fail, focus lands on the email field because its check
        // runs last.
        resetPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean focus = false;
                View focusView = null;
                errorText.setVisibility(View.INVISIBLE);
                forgotEmailField.setError(null);
                forgotCodeField.setError(null);

                // The expected code is read from the shown text, which matches forgotCode because
                // every handler sets them together.
                String mForgotCode = forgotCodeText.getText().toString();
                emailInput = forgotEmailField.getText().toString();
                codeInput = forgotCodeField.getText().toString();

                if (TextUtils.isEmpty(codeInput)) {
                    forgotCodeField.setError(getString(R.string.error_field_required));
                    focusView = forgotCodeField;
                    focus = true;
                }

                if (TextUtils.isEmpty(emailInput)) {

                    forgotEmailField.setError(getString(R.string.error_field_required));
                    focusView = forgotEmailField;
                    focus = true;
                }
                else if(!CommonUtilities.isValidEmail(emailInput)){
                    forgotEmailField.setError(getString(R.string.error_invalid_email));
                    focusView = forgotEmailField;
                    focus = true;
                }

                if (focus) {
                    focusView.requestFocus();
                } else {

                    String mCode = codeInput;

                    // Exact, case-sensitive String.equals, so typing the code in a different
                    // letter case counts as a mismatch.
                    if (mCode.equals(mForgotCode)) {

                        // Network and host checks guard the request. With no network, the message
                        // dialog finishes the activity; with an unreachable host, it does not.
                        if (CommonUtilities.isNetworkAvailable(getContext())) {

                            if (CommonUtilities.isHostReachable()) {

                                // The reset runs in the background, and its onPreExecute shows the
                                // progress dialog.
                                new ResetPassword(emailInput).execute();
                                CommonUtilities.loggedOutFlag = false;

                            } else {

                                CommonUtilities.dismissProgressDialog();
                                String msg = getResources().getString(R.string.lost_connection_to_host);
                                CommonUtilities.showMessageDialog(getActivity(), msg, false);
                                return;
                            }

                        } else {

                            String msg = getResources().getString(R.string.no_internet_connection);
                            CommonUtilities.showMessageDialog(getActivity(), msg, true);
                            return;
                        }

                    } else {
                        // A wrong code shows the error text, replaces the code and clears the
                        // input, so every retry needs the latest code.
                        errorText.setVisibility(View.VISIBLE);
                        forgotCode = CommonUtilities.generateRandomString(8);
                        forgotCodeText.setText(forgotCode);
                        forgotCodeField.setText("");

                    }
                }
            }
        }
        );
        // Reload gives the user a new code without validating anything.
        reloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgotCode = CommonUtilities.generateRandomString(8);
                forgotCodeText.setText(forgotCode);
            }
        });
        // Closing the forgot panel or the email-sent panel (either icon or continue) returns to
        // the login form.
        forgotCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgotPasswordLayout.setVisibility(View.GONE);
                formLayout.setVisibility(View.VISIBLE);
            }
        });
        emailSentCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailSentLayout.setVisibility(View.GONE);
                formLayout.setVisibility(View.VISIBLE);
            }
        });
        emailSentContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailSentLayout.setVisibility(View.GONE);
                formLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate first, then bind views, then attach listeners, since the listeners need the
        // bound fields.
        View v = inflater.inflate(R.layout.fragment_visitor_signup_email_registered, container, false);
        initViews(v);
        setupListeners();

        return v;
    }








    /**
     * Sends a resetPassword request for the given email and switches to the email-sent panel on
     * success. It adds its keys to the shared requestParams instead of creating new ones.
     */
    private class ResetPassword extends AsyncTask<Void,Void,Void> {

        private final String email;

        ResetPassword(String email){
            this.email = email;
        }
        WebService webService = new WebService();

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.put("sAction","resetPassword");
            requestParams.put("sEmail",email);
            responseMap = webService.sendRequest(requestParams);
            // Boolean.parseBoolean treats anything other than "true", ignoring case, as failure. A
            // missing "success" entry throws here.
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {

            super.onPostExecute(result);
            // Dismisses the dialog shown in onPreExecute, whatever the result.
            progressDialog.dismiss();

            // On success the email-sent panel replaces the forgot panel. On failure the
            // incorrect-email text is shown and a new code is issued, so the old one no longer
            // matches.
            if(success){
                forgotPasswordLayout.setVisibility(View.GONE);
                emailSentLayout.setVisibility(View.VISIBLE);
                forgotEmailField.setText("");
            }
            else{
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getResources().getString(R.string.txt_incorrect_email_address));
                forgotCode = CommonUtilities.generateRandomString(8);
                forgotCodeText.setText(forgotCode);
            }

            // The typed code is cleared in both cases.
            forgotCodeField.setText("");

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the fragment's own ProgressDialog, made non-cancelable with a transparent
            // window. The loading layout is set after show, replacing the default content.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

    }
    /**
     * Fetches the feature settings for the chosen profile. On success it stores them through
     * accountSettings, starts the given intent and finishes the host activity. Each setting stays
     * an empty string when its section is sent as null.
     */
    private class GetAccountSettingTask extends AsyncTask<Void,Void,Void> {
        WebService webService = new WebService();
        private String facilityAvailable = "",facilityRequireBooking = "",smartLock = "",epiCamera = "",ble2 = "",block = "";
        private String iadvEnable = "",iadvSuspended = "";
        private String iadvSetting = "",popupFullscreen = "",bottomBanner = "",scrollerAdv = "";
        private String bleLift = "";
        private String emergencyContact = "";
        private String panicEnable = "",panicLatitude = "",panicLongitude = "",panicRadius = "";
        private String systemRole = "",blockLevel = "",moduleSetting = "";
        private String defectReport = "";
        private String keyCollection = "";
        private String accounting = "";


        private final String settingAction;
        private final String token;
        private final String accountType;
        private final Intent intent;
        private final String profileId;

        /**
         * accountType is the profile type key, such as RESIDENT or OWNER, and it decides which
         * role-specific sections are read.
         */
        GetAccountSettingTask(String action, String token, String accountType, Intent intent, String pId) {
            this.settingAction = action;
            this.token = token;
            this.accountType = accountType;
            this.intent = intent;
            this.profileId = pId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Starts from fresh parameters, so keys from the login request are not sent with this
            // one.
            requestParams = new RequestParams();
            requestParams.put("sAction",  settingAction);
            requestParams.put("sToken",  token);
            requestParams.put("sType",  this.accountType);
            requestParams.put("iProfileId",  profileId);
            responseMap = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {

                try {

                    // Reference comparison: it is true when the action passed in is the fragment's
                    // settingAction field itself, which is what fetchAccountSetting passes.
                    if(settingAction == VisitorSignUpEmailRegisteredFragment.this.settingAction){

                        // Only the first object of "data" is read.
                        dataArray = new JSONArray(responseMap.get("data").toString());
                        JSONObject dataObject = dataArray.getJSONObject(0);

                        // org.json returns the text "null" for JSON null values, so a null section
                        // is skipped. A missing key instead throws, which ends parsing with
                        // success set to false.
                        if (!dataObject.getString("FACILITY").equalsIgnoreCase("null")) {

                            // Sections arrive as JSON strings holding an array, and only the
                            // array's first object is used.
                            String facility = dataObject.getString("FACILITY");
                            JSONArray facilityArray = new JSONArray(facility);

                            JSONObject facilityObj = facilityArray.getJSONObject(0);
                            facilityAvailable = facilityObj.getString("available");
                            facilityRequireBooking = facilityObj.getString("facilityRequireBooking");
                        }

                        if (!dataObject.getString("SMART_LOCK").equalsIgnoreCase("null")) {

                            String smartLockObj = dataObject.getString("SMART_LOCK");
                            JSONArray smartLockArray = new JSONArray(smartLockObj);

                            JSONObject smartObj = smartLockArray.getJSONObject(0);
                            smartLock = smartObj.getString("available");
                        }

                        if (!dataObject.getString("EPI_CAMERA").equalsIgnoreCase("null")) {

                            String epiCameraObj = dataObject.getString("EPI_CAMERA");
                            JSONArray epiCameraArray = new JSONArray(epiCameraObj);

                            JSONObject epiObj = epiCameraArray.getJSONObject(0);
                            epiCamera = epiObj.getString("available");
                        }

                        if (!dataObject.getString("BLE2").equalsIgnoreCase("null")) {

                            String ble2Obj = dataObject.getString("BLE2");
                            JSONArray ble2Array = new JSONArray(ble2Obj);

                            JSONObject ble2Objects = ble2Array.getJSONObject(0);
                            ble2 = ble2Objects.getString("available");
                        }

                        // IADV holds enable and suspended flags plus an optional nested setting
                        // object with the three ad placement values.
                        if (!dataObject.getString("IADV").equalsIgnoreCase("null")) {

                            String iadvObj = dataObject.getString("IADV");
                            JSONArray iadvArray = new JSONArray(iadvObj);

                            JSONObject iadvObject = iadvArray.getJSONObject(0);
                            iadvEnable = iadvObject.getString("enable");
                            iadvSuspended = iadvObject.getString("suspended");

                            if (!iadvObject.getString("setting").equalsIgnoreCase("null")) {

                                iadvSetting = iadvObject.getString("setting");
                                JSONObject settingObject = new JSONObject(iadvSetting);
                                popupFullscreen = settingObject.getString("popup_fullscreen");
                                bottomBanner = settingObject.getString("bottom_banner");
                                scrollerAdv = settingObject.getString("scroller_adv");
                            }
                        }

                        if (!dataObject.getString("BLE_LIFT").equalsIgnoreCase("null")) {

                            String bleLiftObj = dataObject.getString("BLE_LIFT");
                            JSONArray bleLiftArray = new JSONArray(bleLiftObj);

                            JSONObject bleLiftOjects = bleLiftArray.getJSONObject(0);
                            bleLift = bleLiftOjects.getString("available");
                        }

                        // Emergency contact and panic settings are read only for resident
                        // profiles.
                        if (accountType.equalsIgnoreCase("RESIDENTOWNER") || accountType.equalsIgnoreCase("RESIDENT")) {

                            if (!dataObject.getString("EMERGENCY_CONTACT").equalsIgnoreCase("null")) {
                                emergencyContact = dataObject.getString("EMERGENCY_CONTACT");
                            }

                            if (!dataObject.getString("PANIC").equalsIgnoreCase("null")) {

                                String panicObj = dataObject.getString("PANIC");
                                JSONArray panicArray = new JSONArray(panicObj);

                                JSONObject panicObject = panicArray.getJSONObject(0);
                                panicEnable = panicObject.getString("enablePanic");
                                panicLatitude = panicObject.getString("latitude");
                                panicLongitude = panicObject.getString("longitude");
                                panicRadius = panicObject.getString("radius");

                            }
                        }

                        // Block, system role and block level are read only for OWNER and STAFF. A
                        // non-null system role also sets CommonUtilities.hasSystemRole.
                        if (accountType.equalsIgnoreCase("OWNER") || accountType.equalsIgnoreCase("STAFF")) {

                            if (!dataObject.getString("BLOCK").equalsIgnoreCase("null"))
                                block = dataObject.getString("BLOCK");

                            if (!dataObject.getString("SYSTEM_ROLE").equalsIgnoreCase("null")) {
                                systemRole = dataObject.getString("SYSTEM_ROLE");
                                CommonUtilities.hasSystemRole = true;
                            }

                            if (!dataObject.getString("BLOCK_LEVEL").equalsIgnoreCase("null"))
                                blockLevel = dataObject.getString("BLOCK_LEVEL");

                        }

                        // A non-null module setting also sets CommonUtilities.hasModuleSetting.
                        // fetchAccountSetting cleared that flag before this task started.
                        if (!dataObject.getString("MODULE_SETTING").equalsIgnoreCase("null")) {
                            moduleSetting = dataObject.getString("MODULE_SETTING");
                            CommonUtilities.hasModuleSetting = true;
                        }

                        if (!dataObject.getString("DEFECT_REPORT").equalsIgnoreCase("null"))
                            defectReport = dataObject.getString("DEFECT_REPORT");


                        if (!dataObject.getString("KEY_COLLECTION").equalsIgnoreCase("null"))
                            keyCollection = dataObject.getString("KEY_COLLECTION");

                        if (!dataObject.getString("ACCOUNTING").equalsIgnoreCase("null"))
                            accounting = dataObject.getString("ACCOUNTING");

                    }

                } catch (JSONException e) {
                    // A parse failure turns success false, so onPostExecute saves nothing and the
                    // user stays on this screen.
                    success = false;
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }

            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);

            // Runs whatever the result: it clears the progress dialog and re-enables row taps.
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.rowTapAllowed = true;

            if (success) {
                // Argument order must match saveAccountSettings. Every value is a string, empty
                // when its section was null or was not read for this profile type.
                accountSettings.saveAccountSettings(facilityAvailable,facilityRequireBooking,smartLock, epiCamera, ble2, block,iadvEnable,iadvSuspended,popupFullscreen,bottomBanner,scrollerAdv,bleLift,emergencyContact,panicEnable,panicLatitude,panicLongitude,panicRadius,systemRole, blockLevel,moduleSetting,defectReport,keyCollection,accounting);
                Log.d(TAG, "Starting Activity");
                startActivity(intent);
                // The host activity is finished after the next one starts, so Back does not return
                // to this sign-up screen.
                getActivity().finish();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
    /**
     * Second step of a single-account login. After the connectivity checks it clears the two
     * CommonUtilities flags that GetAccountSettingTask may set, then starts that task with the
     * token, profileType and profileId left by the login task.
     */
    public void fetchAccountSetting(Intent intent){

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if(CommonUtilities.isHostReachable()) {

                CommonUtilities.hasModuleSetting = false;//reset keypad flag to false before getting value
                CommonUtilities.hasSystemRole = false;//Reset keypad open flag

                new GetAccountSettingTask(settingAction, token, profileType, intent, profileId).execute();
                CommonUtilities.loggedOutFlag = false;
            }
            else{
                // When a check fails, the progress dialog is closed and a message is shown; the
                // intent is not started.
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
                return;
            }

        } else {

            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
            return;
        }
    }








    /*-------------------------------------------------------------------------------*/

    public void hideKeyboard(View view) {
        // Hides the soft keyboard for the window holding view. It goes through getActivity, so it
        // needs the fragment to be attached.
        InputMethodManager inputMethodManager = (InputMethodManager)
                getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        // Hides the soft keyboard
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * Validates and saves the login, then calls activateAccount. Only the "Login" action runs
     * validation; any other action goes straight to activateAccount. It returns at once while a
     * login task is still running.
     */
    public void attemptLogin(final String loginAction) {

        if (activateTask != null)
            return;


        boolean focus = false;
        View focusView = null;
        passwordField.setError(null);

        if (loginAction.equals("Login")) {

            String loading = getResources().getString(R.string.loading_progress);
            password = passwordField.getText().toString();

            if (TextUtils.isEmpty(password)) {
                passwordField.setError(getString(R.string.error_field_required));
                focusView = passwordField;
                focus = true;
            }

            // Checks the email from the arguments, not the field text. When both fields are empty,
            // focus ends on the email field because its check runs last.
            if (TextUtils.isEmpty(email)) {
                emailField.setError(getString(R.string.error_field_required));
                focusView = emailField;
                focus = true;
            }

            // The username is saved on every "Login" attempt, including ones that then stop at
            // validation. commit writes synchronously.
            loginEditor.putBoolean("saveLogin", true);
            loginEditor.putString("username", email);
            // the password is not kept
            loginEditor.remove("password");
            loginEditor.commit(); // commit changes

        }

        if (focus) {
            focusView.requestFocus();
        } else {
            activateAccount();
        }
    }

    /**
     * getArguments() is used directly, and each key falls back to the field's empty default when
     * absent. Preferences, session and the fragment's ProgressDialog are created here, so they
     * exist before any listener can fire.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        bundleCompanyId = bundle.getString("COMPANY_ID", bundleCompanyId);
        propertyId = bundle.getString("PROPERTY_ID", propertyId);
        occupancy = bundle.getString("OCCUPANCY", occupancy);
        ownerName = bundle.getString("OWNER_NAME", ownerName);
        ownerMobile = bundle.getString("OWNER_MOBILE", ownerMobile);
        email = bundle.getString("OWNER_EMAIL", email);

        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        appPrefs=getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);
        loginPrefs = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginEditor = loginPrefs.edit();

        session = new SessionManager(getActivity().getApplicationContext());
        progressDialog = new ProgressDialog(getContext());
    }

    /**
     * Switches this fragment's Resources to the given language by updating their configuration.
     * Strings loaded afterwards use the new language.
     */
    public void setLocale(String languageCode) {
        locale = new Locale(languageCode);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);


    }

    /*-------------------------------------------------------------------------------*/

    public void loadAppVersion() {

        // Builds appVersion as "v" + versionName + " (Build " + versionCode + ")"; for example,
        // versionName 2.1 and versionCode 34 give "v2.1 (Build 34)". osRelease becomes the release
        // plus the SDK level, so release 9 on SDK 28 gives "9 (28)". If the package lookup fails,
        // appVersion keeps its previous value.
        PackageManager manager;
        PackageInfo info = null;

        manager = getActivity().getPackageManager();

        try {

            info = manager.getPackageInfo(getActivity().getPackageName(), 0);

            appVersion = "v" + info.versionName + " (Build " + info.versionCode + ")";

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        osRelease = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
    }

    /**
     * Checks network and host reachability before starting the login task. loadAppVersion must run
     * first because the task captures osRelease and appVersion when it is constructed. The
     * progress dialog shown here is closed by the task's onPostExecute or onCancelled.
     */
    public void activateAccount() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {

                loadAppVersion();
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
                activateTask = new activateROWithExAccTask(activateAction, propertyId, email, password, CommonUtilities.deviceModel, osRelease, appVersion);
                // activateTask is set before execute, which blocks further attemptLogin calls
                // until the task clears it.
                activateTask.execute((Void) null);
                CommonUtilities.loggedOutFlag = false;
            }
            else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
                return;
            }

        } else {

            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
            return;
        }
    }

    /**
     * Sends the activation request and turns the response into fragment state: the token, user
     * details, profile and the next activity to open.
     */
    private class activateROWithExAccTask extends AsyncTask<Void,Void,Boolean> {
        private final String actionName;
        private final String propertyId;
        private final String email;
        private final String password;
        private final String deviceModel;
        private final String deviceVersion;
        private final String appVersion;
        WebService webService = new WebService();
        /**
         * Values are captured at construction, so later changes to the fragment's email or
         * password do not affect a running request.
         */
        activateROWithExAccTask(String login, String pId, String email, String password, String DModel, String DVersion, String AVersion) {
            this.actionName = login;
            this.propertyId = pId;
            this.email = email;
            this.password = password;
            this.deviceModel = DModel;
            this.deviceVersion = DVersion;
            this.appVersion = AVersion;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            requestParams.put("sAction", actionName);
            requestParams.put("iPropertyId", propertyId);
            requestParams.put("sEmail", email);

            // The password is sent only after passing through CommonUtilities.md5Hex.
            String mPassword = CommonUtilities.md5Hex(password);
            requestParams.put("sPassword", mPassword);
            requestParams.put("sDeviceModel", deviceModel);
            requestParams.put("sDeviceVersion", deviceVersion);
            requestParams.put("sAppVersion", appVersion);

            // If reading the Android ID throws, the request goes out without sDeviceId.
            try {

                String androidId = CommonUtilities.getAndroidId(getActivity());
                requestParams.put("sDeviceId", androidId);

            } catch (Exception e) {
                e.printStackTrace();
            }

            responseMap = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            // The response carries the session token, so only the outcome is logged
            Log.d("RESPONSE", String.valueOf(success));

            if (success) {
                try {

                    dataArray = new JSONArray(responseMap.get("data").toString());

                    // Each element overwrites token, count, user and profile, so the last
                    // element's values win.
                    for(int a =0; a<dataArray.length(); a++) {

                        JSONObject dataObject = dataArray.getJSONObject(a);

                        token = dataObject.getString("TOKEN");
                        accountCount = dataObject.getInt("COUNT");

                        userJson = dataObject.getString("USER");
                        profileJson = dataObject.getString("PROFILE");

                        // USER and PROFILE may be the text "null", in which case the matching
                        // fields keep their earlier values.
                        if (!userJson.equalsIgnoreCase("null")) {

                            JSONObject userObj = new JSONObject(userJson);
                            userId = userObj.getString("userId");
                            userName = userObj.getString("userName");
                            userGender = userObj.getString("userGender");
                            userIdentityNo = userObj.getString("userIdentityNo");
                            userPhoto = userObj.getString("userPhoto");
                            languageCode = userObj.getString("userLanguage");
                        }

                        if (!profileJson.equalsIgnoreCase("null")) {

                            JSONArray profileArr = new JSONArray(profileJson);

                            // Profile details are read only when PROFILE holds exactly one entry;
                            // with any other length they are not read here.
                            if(profileArr.length() == 1) {

                                for (int i = 0; i < profileArr.length(); i++) {

                                    JSONObject profileOjb = profileArr.getJSONObject(i);

                                    // Each key of the profile object is a profile type, and with
                                    // several keys the last one read wins. Its value is a JSON
                                    // string holding ProfileId and, for non-visitors, COMPANY and
                                    // UNIT.
                                    Iterator<String> iterator = profileOjb.keys();

                                    while (iterator.hasNext()) {

                                        String key = iterator.next();

                                        profileType = key;

                                        String account = profileOjb.getString(profileType);
                                        JSONObject accObjects = new JSONObject(account);
                                        profileId = accObjects.getString("ProfileId");

                                        if (!profileType.equalsIgnoreCase("VISITOR")) {

                                            if (!accObjects.getString("COMPANY").equalsIgnoreCase("null")) {

                                                String Company = accObjects.getString("COMPANY");
                                                JSONObject companyObj = new JSONObject(Company);
                                                companyId = companyObj.getString("companyId");
                                                cloudCompanyId = companyObj.getString("cloudCompanyId");
                                                companyType = companyObj.getString("companyType");
                                                companyName = companyObj.getString("companyName");
                                                companyLogo = companyObj.getString("companyLogo");
                                            }

                                            if (!accObjects.getString("UNIT").equalsIgnoreCase("null")) {

                                                String Unit = accObjects.getString("UNIT");
                                                JSONObject unitObj = new JSONObject(Unit);
                                                unitId = unitObj.getString("unitId");
                                                unitName = unitObj.getString("unit");
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }

                    // Picks the next screen from COUNT. Exactly one account maps its profile type
                    // to a home activity; more than one opens the profile chooser, tagged with
                    // this fragment as its origin; zero leaves nextIntent null.
                    if (accountCount > 0) {

                        if (accountCount == 1) {

                            String accountTypeName = "";
                            int ROLE = -1;

                            accountTypeName = profileType;

                            // Case-sensitive mapping of the profile type to ROLE, and then of ROLE
                            // to an activity. RESIDENT and RESIDENTOWNER share the residence home,
                            // and OWNER and STAFF share the committee home. For example, "STAFF"
                            // gives 3 and CommitteeHomeActivityBM. Any other type, including an
                            // empty one, keeps ROLE at -1 and creates no intent.
                            switch (accountTypeName) {

                                case "RESIDENT":
                                    ROLE = 0;
                                    break;

                                case "RESIDENTOWNER":
                                    ROLE = 1;
                                    break;

                                case "OWNER":
                                    ROLE = 2;
                                    break;

                                case "STAFF":
                                    ROLE = 3;
                                    break;

                                case "SECGUARDHS":
                                    ROLE = 4;
                                    break;

                                case "VISITOR":
                                    ROLE = 5;
                                    break;
                            }

                            switch (ROLE) {

                                case 0:
                                    nextIntent = new Intent(getActivity(), ResidenceHomeActivityBM.class);
                                    break;

                                case 1:
                                    nextIntent = new Intent(getActivity(), ResidenceHomeActivityBM.class);
                                    break;

                                case 2:
                                    nextIntent = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                                    break;

                                case 3:
                                    nextIntent = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                                    break;

                                case 4:
                                    nextIntent = new Intent(getActivity(), SecurityHomeActivityBM.class);
                                    break;

                                case 5:
                                    nextIntent = new Intent(getActivity(), VisitorMemberHomeActivityBM.class);
                                    break;
                            }


                        } else {
                            Log.d(TAG, "In else block");
                            nextIntent = new Intent(getActivity(), ChooseLoginProfileActivityNew.class);
                            nextIntent.putExtra("FRAGMENT_FROM","VisitorSignUpEmailRegisteredFragment");
                        }
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }

            } else {

                // On failure the server's error code is kept for the dialogs in onPostExecute.
                errorCode = responseMap.get("error").toString();

            }

            // The returned value becomes onPostExecute's parameter, which shadows the fragment's
            // success field there.
            return success;
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first, so a new attempt is possible whatever happens next.
            activateTask = null;
            CommonUtilities.dismissProgressDialog();
            Log.d("EmailRegistered Success: ", success.toString());
            if (success) {
                if (actionName.equalsIgnoreCase("activateROWithExAcc")){
                    try{
                    if (nextIntent != null) {
                        // The language code is stored for later launches before the locale switch.
                        appPrefs.edit().putString("languageCode",languageCode).commit();

                        // Server language codes map to locale tags as listed; for example, "SP"
                        // becomes "es" and "MY" becomes "ms". Any other code, including an empty
                        // one, reaches the final branch.
                        if(languageCode.equalsIgnoreCase("EN")){
                            setLocale("en");
                        }
                        else if(languageCode.equalsIgnoreCase("SP")){
                            setLocale("es");
                        }
                        else if(languageCode.equalsIgnoreCase("IN")){
                            setLocale("in");
                        }
                        else if(languageCode.equalsIgnoreCase("MY")){
                            setLocale("ms");
                        }
                        else if(languageCode.equalsIgnoreCase("SC")){
                            setLocale("zh");
                        }
                        else if(languageCode.equalsIgnoreCase("TC")){
                            setLocale("za");
                        }
                        else if(languageCode.equalsIgnoreCase("TH")){
                            setLocale("th");
                        }
                        else if(languageCode.equalsIgnoreCase("AR")){
                            setLocale("ar");
                        }
                        else if(languageCode.equalsIgnoreCase("VI")){
                            setLocale("vi");
                        }
                        else if(languageCode.equalsIgnoreCase("HI")){
                            setLocale("hi");
                        }
                        else if(languageCode.equalsIgnoreCase("TK")){
                            setLocale("tr");
                        }
                        else if(languageCode.equalsIgnoreCase("NE")){
                            setLocale("ne");
                        }
                        else {
                            // Unknown language codes fall back to Thai
                            setLocale("th");
                        }

                        // Cleared before either session branch, so the flag starts fresh for the
                        // new login.
                        CommonUtilities.moduleSettingPending = false;

                        if (accountCount>0) {

                            // A single account saves the full session, including company and unit,
                            // with userType fixed to NEIGHBOUR and the company id reused as the
                            // session company id. It then loads the account settings, and
                            // GetAccountSettingTask starts the activity.
                            if (accountCount == 1) {

                                userType = "NEIGHBOUR";

                                sessionCompanyId=companyId;

                                session.saveFullLoginSession(token, userId, companyId, cloudCompanyId, userType, companyType, profileType, userName, userGender, userIdentityNo, companyName, sessionCompanyId,companyLogo, userPhoto, profileJson, String.valueOf(accountCount),unitName,unitId,profileId);

                                fetchAccountSetting(nextIntent);

                            } else {

                                // Several accounts save only the user-level session and go
                                // straight to the profile chooser.
                                session.saveLoginSession(token, userId, userName, userGender, userIdentityNo, userPhoto, profileJson, String.valueOf(accountCount));
                                Log.d(TAG, "Starting Activity");
                                startActivity(nextIntent);
                                getActivity().finish();
                            }
                        }
                    } else {

                        // Reached when nextIntent is null: zero accounts, or a single account
                        // whose profile type was empty or unrecognised.
                        String msg = getResources().getString(R.string.error_no_neighbourhood_assigned);
                        CommonUtilities.showMessageDialog(getActivity(), msg, false);
                    }
                }catch(Exception e){

                        // Any exception in this branch is only logged, and the user stays on this
                        // screen.
                        Log.e("VisitorSignUpEmailRegisteredFragment", "ERROR:Undefine user type login." + e.getMessage());
                    }


                }
                else if (actionName.equalsIgnoreCase("activateROWithExAcc")){
                    alertManager.showMessageDialog(getActivity(), getResources().getString(R.string.error_login), errorCode, null);
                }
            } else {

                // Failures read "error" again from the response. The cases are NOT_BELONGS,
                // DB_ERROR, and anything else, which is treated as bad credentials.
                errorCode = responseMap.get("error").toString();

                if (errorCode.equals("NOT_BELONGS")) {

                    String belongsTo = "";

                    try {

                        // For NOT_BELONGS, "reason" is a JSON string whose belongsTo field is
                        // checked. Any value other than INB is stored and shown through the
                        // login-disabled dialog, while INB shows nothing.
                        JSONObject obj = new JSONObject(responseMap.get("reason").toString());
                        belongsTo = obj.getString("belongsTo");

                        if (!belongsTo.equals("INB")) {

                            CommonUtilities.solutionCode = belongsTo;
                            CommonUtilities.showLoginDisabledDialog(token,getActivity());
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (errorCode.equals("DB_ERROR")) {

                    // Maintenance uses the local showDialog with finishNow false, so the activity
                    // stays open.
                    String msg = getResources().getString(R.string.txt_server_under_maintenance) + "\n" + getResources().getString(R.string.txt_under_maintenance_msg);
                    showDialog(getActivity(), msg, false);

                } else {

                    String msg = getResources().getString(R.string.error_invalid_username_password);
                    CommonUtilities.showMessageDialog(getActivity(), msg, false);

                }
            }
        }
        @Override
        protected void onCancelled() {
            // Resets the guard and closes the dialog so the user can try again after a cancelled
            // request.
            activateTask = null;
            CommonUtilities.dismissProgressDialog();
        }
    }

}
