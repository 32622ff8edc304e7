/*
 * Signs a user in and sends them on. attemptLogin checks the fields, then RequestLoginTask calls
 * Login and then getUserLoginProfiles in the background. Its onPostExecute either stores a partial
 * session and opens the profile chooser, or stores the full session and starts
 * GetAccountSettingTask, which saves the account settings and opens the home. The progress dialog
 * opened in attemptLogin stays up across both tasks on the single-profile path and is closed by
 * whichever step ends the chain. The account's language is stored and applied before any next
 * screen starts.
 */
package com.ixririx.pruksa.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.IAmVisitorHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.VisitorMemberHomeActivityBM;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.VisitorSignUpActivationFragment;
import com.ixririx.pruksa.utils.AccountSettingManager;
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
 * Sign-in screen: e-mail and password, then the profile chooser (several profiles) or the home for
 * the user type. It also leads to password reset, account activation, visitor sign-up and the
 * "I am visitor" home. Started with the extra "activation" = true, it hosts the activation steps
 * instead of the form, so their back button returns to the form.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private String logTag = "LoginActivity";

    /**
     * The sAction values of the three requests this screen sends.
     */
    private String loginAction = "Login";
    private String loginProfilesAction = "getUserLoginProfiles";
    private String accountSettingAction = "getAccountSetting";

    private EditText emailField;
    private EditText passwordField;

    private SessionManager sessionManager;
    private AccountSettingManager accountSettingManager;
    /**
     * loginPrefs keeps the remembered e-mail under username; appPrefs receives the account's
     * language code under languageCode.
     */
    private SharedPreferences loginPrefs;
    private SharedPreferences appPrefs;
    /**
     * Non-null while a sign-in runs; attemptLogin returns at once in that state, so a second tap
     * cannot start a second request.
     */
    private RequestLoginTask loginTask = null;

    /**
     * Filled by loadAppVersion just before each sign-in and sent with the Login request.
     */
    private String osRelease = "";
    private String appVersion = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtilities.setOrientationByScreenSize(this);
        CommonUtilities.currentActivityName = logTag;

        sessionManager = new SessionManager(getApplicationContext());
        accountSettingManager = new AccountSettingManager(getApplicationContext());
        appPrefs = getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);

        // This mode returns before the form views are looked up, so emailField and the buttons
        // stay null here; onClick and attemptLogin are reached only from the form layout.
        if (getIntent().getBooleanExtra("activation", false)) {
            // Hosted as IAmVisitorSignUpActivity hosts the sign-up steps.
            setContentView(R.layout.activity_home_visitor);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            // Only on a fresh create: after a recreation the fragment manager restores the
            // fragment itself, and adding it again would stack a second copy.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, new VisitorSignUpActivationFragment()).commit();
            }
            return;
        }

        setContentView(R.layout.activity_login);

        emailField = (EditText) findViewById(R.id.txt_email);
        passwordField = (EditText) findViewById(R.id.txt_password);
        Button loginButton = (Button) findViewById(R.id.btnLogin);
        Button forgotButton = (Button) findViewById(R.id.btnForgot);
        Button activationButton = (Button) findViewById(R.id.btn_activation);
        Button signUpButton = (Button) findViewById(R.id.btn_visitor_sign_up);
        Button visitorButton = (Button) findViewById(R.id.btn_i_am_visitor);

        loginButton.setOnClickListener(this);
        forgotButton.setOnClickListener(this);
        activationButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        visitorButton.setOnClickListener(this);

        // The last account signed in with is filled in, as the sign-in dialog of the visit form does.
        if (loginPrefs.getBoolean("saveLogin", false)) {
            // attemptLogin removes the stored password, so after a sign-in through this form only
            // the e-mail comes back and the password field gets "".
            emailField.setText(loginPrefs.getString("username", ""));
            passwordField.setText(loginPrefs.getString("password", ""));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // WebService shows no maintenance dialog while this screen is current.
        CommonUtilities.currentActivityName = logTag;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnLogin) {
            attemptLogin();
        } else if (id == R.id.btnForgot) {
            startActivity(new Intent(this, ForgotPasswordActivity.class));
        } else if (id == R.id.btn_activation) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("activation", true);
            startActivity(intent);
        } else if (id == R.id.btn_visitor_sign_up) {
            startActivity(new Intent(this, IAmVisitorSignUpActivity.class));
        } else if (id == R.id.btn_i_am_visitor) {
            startActivity(new Intent(this, IAmVisitorHomeActivityBM.class));
        }
    }

    /**
     * Refuses an empty field, as the other sign-in forms do, else signs in.
     */
    public void attemptLogin() {
        // A sign-in is already running; the tap is ignored.
        if (loginTask != null) {
            return;
        }
        emailField.setError(null);
        passwordField.setError(null);

        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        View focusView = null;

        // The password is checked before the e-mail, so when both are empty the e-mail field gets
        // focus.
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
        }
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_field_required));
            focusView = emailField;
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        // Saved before the network checks, so the e-mail is remembered even when no request can be
        // sent; commit writes at once.
        loginPrefs.edit().putBoolean("saveLogin", true).putString("username", email)
                .remove("password").commit();

        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isHostReachable()) {
                // The version strings must be set before the task reads them in doInBackground.
                loadAppVersion();
                CommonUtilities.showProgressDialog(this, getResources().getString(R.string.loading_progress));
                loginTask = new RequestLoginTask(email, password);
                loginTask.execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.showMessageDialog(this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.showMessageDialog(this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Login answers the session fields of the account; the profiles (ids, unit, cloud company)
     * come from getUserLoginProfiles, as ChooseLoginProfileActivityNew reads them.
     */
    private class RequestLoginTask extends AsyncTask<Void, Void, Boolean> {

        WebService webService = new WebService();
        private final String email, password;
        /**
         * The data map of the Login reply, read by key in onPostExecute.
         */
        private HashMap<String, String> session = new HashMap<>();
        private String errorCode = "", reason = "";
        /**
         * The text "null" is what gets stored as the profile JSON when the profiles request fails.
         * The ids stay "" unless exactly one profile is parsed.
         */
        private String profileJson = "null", profileId = "", cloudCompanyId = "", unitId = "", unitName = "";
        /**
         * Starts from the Login reply's profilenumber. It is then replaced by the profiles reply's
         * COUNT, or set to 0 when that reply cannot be parsed.
         */
        private int accountCount = 0;

        RequestLoginTask(String email, String password) {
            this.email = email;
            this.password = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", loginAction);
            requestParams.put("sUserName", email);
            // The password is sent as the MD5 hex digest of the typed text.
            requestParams.put("sPassword", CommonUtilities.md5Hex(password));
            requestParams.put("sDeviceModel", CommonUtilities.deviceModel);
            requestParams.put("sDeviceVersion", osRelease);
            requestParams.put("sAppVersion", appVersion);

            HashMap<String, Object> responseMap = webService.sendRequest(requestParams);
            boolean success = Boolean.parseBoolean(responseMap.get("success").toString());
            // The response carries the session token, so only the outcome is logged
            Log.d("RESPONSE", String.valueOf(success));
            // A reply that misses a session key leaves no session map, only a parse error
            if (!success || !(responseMap.get("data") instanceof HashMap)) {
                // String.valueOf turns a missing reason into the text "null" instead of throwing.
                errorCode = responseMap.get("error").toString();
                reason = String.valueOf(responseMap.get("reason"));
                return false;
            }
            session.putAll((HashMap<String, String>) responseMap.get("data"));
            accountCount = Integer.parseInt(session.get("profilenumber"));

            RequestParams profileParams = new RequestParams();
            profileParams.put("sAction", loginProfilesAction);
            profileParams.put("sToken", session.get("token"));
            responseMap = webService.sendRequest(profileParams);
            // If this request is refused, accountCount keeps the profilenumber value and the ids
            // stay "", and sign-in still counts as done. For example, a profilenumber of "1" then
            // leads to a full session with an empty profile id.
            if (Boolean.parseBoolean(responseMap.get("success").toString())) {
                try {
                    // The data is JSON array text whose first element holds COUNT and PROFILE.
                    JSONObject data = new JSONArray(responseMap.get("data").toString()).getJSONObject(0);
                    accountCount = data.getInt("COUNT");
                    profileJson = data.getString("PROFILE");
                    // Only a single profile is unpacked here; with several, the chooser gets the
                    // raw PROFILE text.
                    if (accountCount == 1) {
                        JSONObject profile = new JSONArray(profileJson).getJSONObject(0);
                        Iterator<String> it = profile.keys();
                        // The first profile object has one key whose value is the account as JSON
                        // text; the iterator's first key is taken, whatever its name.
                        JSONObject account = new JSONObject(profile.getString(it.next()));
                        profileId = account.getString("ProfileId");
                        // COMPANY and UNIT come as the text "null" when absent, in which case
                        // cloudCompanyId, unitId and unitName stay "".
                        if (!account.getString("COMPANY").equalsIgnoreCase("null")) {
                            cloudCompanyId = new JSONObject(account.getString("COMPANY")).getString("cloudCompanyId");
                        }
                        if (!account.getString("UNIT").equalsIgnoreCase("null")) {
                            JSONObject unit = new JSONObject(account.getString("UNIT"));
                            unitId = unit.getString("unitId");
                            unitName = unit.getString("unit");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                    // A count of 0 sends onPostExecute to the no-neighbourhood message.
                    accountCount = 0;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared first, so a new attempt is possible after any outcome.
            loginTask = null;
            if (!success) {
                CommonUtilities.dismissProgressDialog();
                showLoginError(errorCode, reason);
                return;
            }

            String token = session.get("token");
            String userType = session.get("usertype");
            // Applied before either next screen starts, so that screen opens in the account's
            // language.
            applyLanguage(session.get("language"));

            // Several profiles: a partial session with the profile JSON and count is saved, and
            // the chooser opens. finish keeps this form out of the back stack.
            if (accountCount > 1) {
                CommonUtilities.dismissProgressDialog();
                sessionManager.saveLoginSession(token, session.get("userid"), session.get("username"), session.get("usergender"),
                        "", session.get("userphoto"), profileJson, String.valueOf(accountCount));
                Intent intent = new Intent(LoginActivity.this, ChooseLoginProfileActivityNew.class);
                intent.putExtra("FRAGMENT_FROM", logTag);
                startActivity(intent);
                finish();
                return;
            }

            Intent homeIntent = getHomeIntent(userType);
            // Only exactly one profile with a known user type leads on. A count of 0, for instance
            // after a parse failure, or a type that getHomeIntent does not list shows the message
            // and leaves the user on the form.
            if (accountCount == 1 && homeIntent != null) {
                sessionManager.saveFullLoginSession(token, session.get("userid"), session.get("companyid"), cloudCompanyId,
                        session.get("companytype"), session.get("companypropertytype"), userType, session.get("username"),
                        session.get("usergender"), "", session.get("companyname"), session.get("condoid"),
                        session.get("companylogo"), session.get("userphoto"), profileJson, "1", unitName, unitId, profileId);
                CommonUtilities.moduleSettingPending = false;
                // The progress dialog stays open; fetchAccountSetting's failure branches or
                // GetAccountSettingTask close it.
                fetchAccountSetting(homeIntent, token, userType, profileId);
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(LoginActivity.this, getResources().getString(R.string.error_no_neighbourhood_assigned), false);
            }
        }

        @Override
        protected void onCancelled() {
            loginTask = null;
            CommonUtilities.dismissProgressDialog();
        }
    }

    private void showLoginError(String errorCode, String reason) {
        // For NOT_BELONGS the reason is JSON with belongsTo. Any value other than "INB" is stored
        // in solutionCode before the dialog opens. A reason that does not parse only prints a
        // stack trace, and no dialog appears.
        if (errorCode.equals("NOT_BELONGS")) {
            try {
                String belongsTo = new JSONObject(reason).getString("belongsTo");
                if (!belongsTo.equals("INB")) {
                    CommonUtilities.solutionCode = belongsTo;
                    CommonUtilities.showLoginDisabledDialog("", this);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (errorCode.equals("DB_ERROR")) {
            CommonUtilities.showMessageDialog(this, getResources().getString(R.string.txt_server_under_maintenance) + "\n"
                    + getResources().getString(R.string.txt_under_maintenance_msg), false);
        } else {
            // The server's own message, e.g. for a wrong password
            CommonUtilities.showMessageDialog(this, errorCode, false);
        }
    }

    /**
     * The home for the user type, as SplashScreenActivity routes a stored session; null for an
     * unknown type.
     */
    private Intent getHomeIntent(String userType) {
        // Several types share a home: both resident types, then OWNER, STAFF and COMMITTEE, then
        // both guard types.
        switch (userType) {
            case "RESIDENT":
            case "RESIDENTOWNER":
                return new Intent(this, ResidenceHomeActivityBM.class);
            case "OWNER":
            case "STAFF":
            case "COMMITTEE":
                return new Intent(this, CommitteeHomeActivityBM.class);
            case "SECGUARD":
            case "SECGUARDHS":
                return new Intent(this, SecurityHomeActivityBM.class);
            case "VISITOR":
                return new Intent(this, VisitorMemberHomeActivityBM.class);
            default:
                return null;
        }
    }

    /**
     * Stores the account's language and applies it; unknown codes fall back to Thai, as on the
     * splash screen.
     */
    private void applyLanguage(String languageCode) {
        appPrefs.edit().putString("languageCode", languageCode).commit();
        // The codes come in pairs: a server code at an even index and its locale language after
        // it. Only even indexes are compared, ignoring case, so "sc" gives "zh" and an unlisted
        // code such as "XX" keeps "th". The loop does not stop at a match, so a later duplicate
        // would win.
        String[] codes = {"EN", "en", "SP", "es", "IN", "in", "MY", "ms", "SC", "zh", "TC", "za",
                "TH", "th", "AR", "ar", "VI", "vi", "HI", "hi", "TK", "tr", "NE", "ne"};
        String language = "th";
        for (int i = 0; i < codes.length; i += 2) {
            if (codes[i].equalsIgnoreCase(languageCode)) {
                language = codes[i + 1];
            }
        }
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        // After this update, strings read through these resources use the new locale.
        configuration.locale = new Locale(language);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public void loadAppVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // For example, versionName "2.1" with versionCode 35 gives "v2.1 (Build 35)"; if the
            // package lookup fails, appVersion keeps its last value.
            appVersion = "v" + info.versionName + " (Build " + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // For example, "9 (28)": the release name and then the API level.
        osRelease = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
    }

    public void fetchAccountSetting(Intent homeIntent, String token, String userType, String profileId) {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isHostReachable()) {
                // Reset before the task, so flags from an earlier account do not carry over; the
                // task sets them again only while parsing a reply.
                CommonUtilities.hasModuleSetting = false;
                CommonUtilities.hasSystemRole = false;
                new GetAccountSettingTask(token, userType, profileId, homeIntent).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                // These branches close the dialog left open by RequestLoginTask, and the home is
                // not opened.
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Reads the account settings as the splash screen does, saves them and opens the home; the home
     * opens with the stored settings when the request fails.
     */
    private class GetAccountSettingTask extends AsyncTask<Void, Void, Boolean> {

        WebService webService = new WebService();
        private final String token, userType, profileId;
        private final Intent homeIntent;
        /**
         * All start as "", so any section skipped for the user type or left unread after a failure
         * is saved or left as "".
         */
        private String facilityAvailable = "", facilityRequireBooking = "", smartLockAvailable = "", epiCameraAvailable = "",
                ble2Available = "", block = "", iadvEnable = "", iadvSuspended = "", popupFullscreen = "", bottomBanner = "",
                scrollerAdv = "", bleLiftAvailable = "", emergencyContact = "", panicEnabled = "", panicLatitude = "",
                panicLongitude = "", panicRadius = "", systemRole = "", blockLevel = "", moduleSetting = "",
                defectReport = "", keyCollection = "", accounting = "";

        GetAccountSettingTask(String token, String userType, String profileId, Intent homeIntent) {
            this.token = token;
            this.userType = userType;
            this.profileId = profileId;
            this.homeIntent = homeIntent;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", accountSettingAction);
            requestParams.put("sToken", token);
            requestParams.put("sType", userType);
            requestParams.put("iProfileId", profileId);
            HashMap<String, Object> responseMap = webService.sendRequest(requestParams);
            boolean success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            // A refused reply skips saving, but onPostExecute still opens the home.
            if (!success) {
                Log.e(logTag, "Couldn't get any data from the url");
                return false;
            }
            try {
                // The data is JSON array text whose first element maps section names to section
                // values, each itself JSON text.
                JSONObject setting = new JSONArray(responseMap.get("data").toString()).getJSONObject(0);
                facilityAvailable = first(setting, "FACILITY", "available");
                facilityRequireBooking = first(setting, "FACILITY", "facilityRequireBooking");
                smartLockAvailable = first(setting, "SMART_LOCK", "available");
                epiCameraAvailable = first(setting, "EPI_CAMERA", "available");
                ble2Available = first(setting, "BLE2", "available");
                iadvEnable = first(setting, "IADV", "enable");
                iadvSuspended = first(setting, "IADV", "suspended");
                String iadvSetting = first(setting, "IADV", "setting");
                // The IADV setting is itself JSON object text; when it is empty or "null", the
                // three ad fields stay "".
                if (!iadvSetting.isEmpty() && !iadvSetting.equalsIgnoreCase("null")) {
                    JSONObject settingObj = new JSONObject(iadvSetting);
                    popupFullscreen = settingObj.getString("popup_fullscreen");
                    bottomBanner = settingObj.getString("bottom_banner");
                    scrollerAdv = settingObj.getString("scroller_adv");
                }
                bleLiftAvailable = first(setting, "BLE_LIFT", "available");
                // The emergency and panic sections are read only for resident accounts.
                if (userType.equalsIgnoreCase("RESIDENTOWNER") || userType.equalsIgnoreCase("RESIDENT")) {
                    emergencyContact = plain(setting, "EMERGENCY_CONTACT");
                    panicEnabled = first(setting, "PANIC", "enablePanic");
                    panicLatitude = first(setting, "PANIC", "latitude");
                    panicLongitude = first(setting, "PANIC", "longitude");
                    panicRadius = first(setting, "PANIC", "radius");
                }
                // BLOCK, SYSTEM_ROLE and BLOCK_LEVEL are read only for these four types; COMMITTEE
                // and VISITOR accounts keep "".
                if (userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF")
                        || userType.equalsIgnoreCase("SECGUARD") || userType.equalsIgnoreCase("SECGUARDHS")) {
                    block = plain(setting, "BLOCK");
                    systemRole = plain(setting, "SYSTEM_ROLE");
                    // True for any non-empty role text.
                    CommonUtilities.hasSystemRole = !systemRole.isEmpty();
                    blockLevel = plain(setting, "BLOCK_LEVEL");
                }
                moduleSetting = plain(setting, "MODULE_SETTING");
                CommonUtilities.hasModuleSetting = !moduleSetting.isEmpty();
                defectReport = plain(setting, "DEFECT_REPORT");
                keyCollection = plain(setting, "KEY_COLLECTION");
                accounting = plain(setting, "ACCOUNTING");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(logTag, "Fail to catch json data. ");
                return false;
            }
            return true;
        }

        /** A section's value, "" when the server sends "null". */
        private String plain(JSONObject setting, String key) throws JSONException {
            String value = setting.getString(key);
            // The check ignores case, so "NULL" also gives "".
            return value.equalsIgnoreCase("null") ? "" : value;
        }

        /** A field of the first element of a section that is a JSON array, "" when absent. */
        private String first(JSONObject setting, String key, String field) throws JSONException {
            String value = plain(setting, key);
            // For example, the section text [{"available":"1"}] with the field "available" gives
            // "1"; an empty or "null" section gives "".
            return value.isEmpty() ? "" : new JSONArray(value).getJSONObject(0).getString(field);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.rowTapAllowed = true;
            if (success) {
                accountSettingManager.saveAccountSettings(facilityAvailable, facilityRequireBooking, smartLockAvailable,
                        epiCameraAvailable, ble2Available, block, iadvEnable, iadvSuspended, popupFullscreen, bottomBanner,
                        scrollerAdv, bleLiftAvailable, emergencyContact, panicEnabled, panicLatitude, panicLongitude,
                        panicRadius, systemRole, blockLevel, moduleSetting, defectReport, keyCollection, accounting);
            }
            // The home opens whatever the outcome, and finish removes this screen from the back
            // stack.
            startActivity(homeIntent);
            finish();
        }
    }
}
