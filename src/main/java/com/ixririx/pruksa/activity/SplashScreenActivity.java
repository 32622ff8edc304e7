/*
 * Decides where the app goes on launch: the login screen, a home screen chosen by the signed-in
 * user's role, or an error dialog. onCreate prepares the image loader, server URLs, a background
 * service and a default locale, then checks the local database and starts network tasks that
 * download country and time-zone lists or compare the server's country checksum. When GetChecksum
 * finishes, a signed-in user goes through routeToHome and anyone else is sent to LoginActivity
 * after a short delay. routeToHome picks the home activity and language, then waits briefly and
 * either fetches account settings online or decides from cached module availability offline. The
 * redirectPending flag, the shared request and response fields, and the static flags in
 * CommonUtilities are all read and written by these inner tasks on different threads.
 */
package com.ixririx.pruksa.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.ixririx.pruksa.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.VisitorMemberHomeActivityBM;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.appKilled.AppKilledService;
import com.ixririx.pruksa.bean.Checksum;
import com.ixririx.pruksa.bean.CompanyTimeZone;
import com.ixririx.pruksa.bean.Country;
import com.ixririx.pruksa.entity.NotificationSettings;
import com.ixririx.pruksa.fcm.NotificationUtils;
import com.ixririx.pruksa.helper.DatabaseHandler;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {
    /**
     * Set true when routeToHome reaches the role-based home path and false when it logs the user
     * out; it is static, so it keeps its value beyond this activity instance.
     */
    public static boolean sessionActive = false;
    /**
     * Assigned this activity in onCreate and handed out by getAppContext; it stays null until the
     * first onCreate.
     */
    static Context appContext;
    SessionManager sessionManager;
    /**
     * Written by Logout and GetAccountSettingTask from their background threads; GetChecksum,
     * GetCountry and GetTimeZone use their own fields of the same names instead.
     */
    HashMap<String, Object> responseMap;
    Boolean success;
    /**
     * Filled only by GetChecksum when the server reports failure, then read in that task's
     * onPostExecute to choose between the maintenance dialog and the login screen.
     */
    String errorMessage;
    /**
     * Milliseconds before each timed jump to LoginActivity, so 1000 gives a one-second splash.
     */
    long splashDelay = 1000;
    ArrayList<HashMap<String, String>> resultList = new ArrayList<HashMap<String, String>>();
    DatabaseHandler databaseHandler;
    /**
     * Starts true in the constructor; each path that schedules a delayed login redirect checks it
     * first and then clears it, so later tasks do not schedule another redirect.
     */
    boolean redirectPending;
    /**
     * One instance shared by Logout and GetAccountSettingTask; each puts its keys into the same
     * object, overwriting sAction and sToken.
     */
    RequestParams requestParams = new RequestParams();
    private String userType, companyId, token, profileId;
    private SharedPreferences preferences;
    private String languageCode;
    private Locale locale;
    private AccountSettingManager accountSettingManager;
    private NotificationSettings notificationSettings;
    private Intent homeIntent = null;
    /**
     * Defaults to 1 and is replaced by the stored useraccountcount in routeToHome.
     */
    private int accountCount = 1;
    /**
     * Replaced in onCreate by the availability map from AccountSettingManager;
     * loadModuleAvailability reads its entries.
     */
    private HashMap<String, String> appSettings = new HashMap<>();
    /**
     * Only ever switched to true, by loadModuleAvailability; the offline branch of routeToHome
     * reads them.
     */
    private boolean doorAvailable = false, liftAvailable = false, gateAvailable = false;
    private Intent appKilledIntent;

    public SplashScreenActivity() {
        // Created in the constructor, before onCreate, so the helper methods and tasks can use it
        // at any time after construction.
        this.databaseHandler = new DatabaseHandler(this);
        redirectPending = true;
    }

    /**
     * Builds a non-cancelable dialog from the dialog_common layout, so it can only be closed with
     * its OK button; when forceTerminate is true, pressing OK also finishes the given activity.
     * GetChecksum uses it with true for the maintenance message.
     */
    public static void showCommonDialog(final Activity context, String message, final boolean forceTerminate) {

        LayoutInflater li = LayoutInflater.from(context);
        final View alertDialogView = li.inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setView(alertDialogView);
        adb.setCancelable(false);

        LinearLayout root = (LinearLayout) alertDialogView
                .findViewById(R.id.layout_root);
        Button ok = (Button) alertDialogView.findViewById(R.id.btn_ok);

        TextView msg = (TextView) alertDialogView.findViewById(R.id.tv_msg);
        ImageView imgStatus = (ImageView) alertDialogView.findViewById(R.id.img_icon);
        // The rounded dialog and button drawables are applied only on API 21 and later; older
        // devices keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            root.setBackgroundResource(R.drawable.common_dialog);
            ok.setBackgroundResource(R.drawable.common_dialog_button);
        }
        // A failure setting the icon or text is only logged, and the dialog is still shown.
        try {
            imgStatus.setImageResource(R.drawable.icon_alert);
            msg.setText(message);
        } catch (Exception ex) {
            Log.e("CommonUtilities", "" + ex.getMessage());
        }
        final AlertDialog dialog = adb.create();

        // A fully transparent window background lets the layout's own background define the
        // visible shape of the dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        dialog.show();

        // The listener is attached after show(), which is harmless because no click can arrive
        // before this method returns on the main thread.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (forceTerminate)
                    context.finish();
            }
        });

    }

    /**
     * Executes the task only when a network is present and the host answers; otherwise it closes
     * any progress dialog and shows the matching message with true as the last argument. A task
     * that is never run also never reaches its onPostExecute redirect.
     */
    private void runIfConnected(AsyncTask<Void, Void, Boolean> task) {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isHostReachable()) {
                task.execute();
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = this.getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(this, message, true);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = this.getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(this, message, true);
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Reads the saved session and takes one of two paths: a logout when the account count is
     * missing, or when several accounts exist with no company selected; otherwise it maps the role
     * to a home screen, applies the saved language and starts a 500 ms timer that finishes the
     * routing.
     */
    private void routeToHome() {
        HashMap<String, String> user = sessionManager.getUserDetails();
        userType = user.get("usertype");
        companyId = user.get("companyid");
        token = user.get("token");
        profileId = user.get("profileid");
        Log.d("SplashScreen", "user: " + user);

        // Stays -1 for a role the switch does not know, which leaves homeIntent null.
        int userTypeValue = -1;

        // A session without useraccountcount goes to the logout branch at the end; a non-numeric
        // count makes Integer.parseInt throw NumberFormatException.
        if (user.get("useraccountcount") != null) {
            accountCount = Integer.parseInt(user.get("useraccountcount"));
            // For example, a count of 3 with no companyid logs out, while a count of 1 with no
            // companyid continues to the home path.
            if (accountCount > 1 && accountCount != 0 && companyId == null) {
                // The server logout runs in the background while local state is cleared at once,
                // without waiting for its response.
                new Logout(token).execute();

                sessionActive = false;
                AccountSettingManager asm = new AccountSettingManager(this);
                asm.clear();
                new SessionManager(this).logout();
                // The advertisement timer state is reset and the timer stopped so nothing from the
                // old session keeps running.
                CommonUtilities.advertisementTimerDone = false;

                if (CommonUtilities.advertisementTimer != null)
                    CommonUtilities.advertisementTimer.cancel();

            } else {
                // Availability flags are loaded before the timer starts, because the offline
                // decision in onFinish depends on them.
                loadModuleAvailability();
                // A switch on a String throws NullPointerException when the session holds no
                // usertype.
                switch (userType) {
                    case "RESIDENTOWNER":
                        userTypeValue = 1;
                        break;
                    case "COMMITTEE":
                        userTypeValue = 2;
                        break;
                    case "OWNER":
                        userTypeValue = 3;
                        break;
                    case "STAFF":
                        userTypeValue = 4;
                        break;
                    case "SECGUARD":
                        userTypeValue = 5;
                        break;
                    case "SECGUARDHS":
                        userTypeValue = 6;
                        break;
                    case "VISITOR":
                        userTypeValue = 7;
                        break;
                    case "RESIDENT":
                        userTypeValue = 0;
                        break;
                }

                // Example: "SECGUARDHS" becomes 6 and opens SecurityHomeActivityBM, "STAFF"
                // becomes 4 and opens CommitteeHomeActivityBM, and "RESIDENT" becomes 0 and opens
                // ResidenceHomeActivityBM.
                switch (userTypeValue) {
                    case 0:
                    case 1:
                        homeIntent = new Intent(this, ResidenceHomeActivityBM.class);
                        break;
                    case 2:
                    case 3:
                    case 4:
                        homeIntent = new Intent(this, CommitteeHomeActivityBM.class);
                        break;
                    case 5:
                    case 6:
                        homeIntent = new Intent(this, SecurityHomeActivityBM.class);
                        break;
                    case 7:
                        homeIntent = new Intent(this, VisitorMemberHomeActivityBM.class);
                        break;
                }

                // With no stored code this is the empty string, which reaches the default branch.
                languageCode = preferences.getString("languageCode", "");
                // Stored language codes are matched case-insensitively; Thai is the fallback
                switch (languageCode.toUpperCase(Locale.ROOT)) {
                    // Example: a stored "sp" is upper-cased to "SP" and applies the "es" locale.
                    case "EN":
                        setAppLanguage("en");
                        break;
                    case "SP":
                        setAppLanguage("es");
                        break;
                    case "IN":
                        setAppLanguage("in");
                        break;
                    case "MY":
                        setAppLanguage("ms");
                        break;
                    case "SC":
                        setAppLanguage("zh");
                        break;
                    case "TC":
                        setAppLanguage("za");
                        break;
                    case "TH":
                        setAppLanguage("th");
                        break;
                    case "AR":
                        setAppLanguage("ar");
                        break;
                    case "VI":
                        setAppLanguage("vi");
                        break;
                    case "HI":
                        setAppLanguage("hi");
                        break;
                    case "TK":
                        setAppLanguage("tr");
                        break;
                    case "NE":
                        setAppLanguage("ne");
                        break;
                    default:
                        setAppLanguage("th");
                }
                // Both session flags are set before the timer so other code sees an active session
                // while routing completes.
                CommonUtilities.sessionFlag = true;
                sessionActive = true;

                // A 500 ms timer with one 500 ms interval, so onTick does nothing of use and only
                // onFinish matters; the callbacks run on the thread that created the timer, here
                // the main thread.
                CountDownTimer cdt = new CountDownTimer(500, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        // Online, fetchAccountSettings starts GetAccountSettingTask, which opens
                        // homeIntent when it completes.
                        if (CommonUtilities.isNetworkAvailable(SplashScreenActivity.this))
                            fetchAccountSettings();
                        else {
                            // Offline: only open home when a usable offline module is enabled
                            if (doorAvailable || gateAvailable || liftAvailable) {
                                // The home screen opens when no module settings are loaded, or
                                // when any of the five listed modules is enabled; otherwise the
                                // user is sent to login.
                                if (CommonUtilities.moduleSettingManagers.isEmpty() ||
                                        (CommonUtilities.moduleSettingManagers.get("SMART_LOCK").isEnabled() ||
                                                CommonUtilities.moduleSettingManagers.get("SMART_BARRIER").isEnabled() ||
                                                CommonUtilities.moduleSettingManagers.get("BLE_LIFT").isEnabled() ||
                                                CommonUtilities.moduleSettingManagers.get("PANIC_BUTTON").isEnabled() ||
                                                CommonUtilities.moduleSettingManagers.get("SMART_TURNSTILE").isEnabled())) {
                                    startActivity(homeIntent);
                                    finish();
                                } else {
                                    finish();
                                    startActivity(new Intent(SplashScreenActivity.this, LoginActivity.class));
                                }
                            } else if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                                startActivity(homeIntent);
                                finish();
                            } else {
                                finish();
                                startActivity(new Intent(SplashScreenActivity.this, LoginActivity.class));
                            }
                        }
                    }
                };
                cdt.start();
                // Returning here skips the notification cancel and finish below; the activity
                // stays open until the timer or the settings task finishes it.
                return;
            }
        } else {
            new Logout(token).execute();

            sessionActive = false;
            AccountSettingManager asm = new AccountSettingManager(this);
            asm.clear();
            new SessionManager(this).logout();
            CommonUtilities.advertisementTimerDone = false;

            if (CommonUtilities.advertisementTimer != null)
                CommonUtilities.advertisementTimer.cancel();
        }

        // Reached only after a logout branch: notifications are cleared and the splash closes
        // without starting another screen.
        NotificationUtils.cancelAll2(this);
        finish();
    }

    /**
     * Each flag is set only when its entry equals "Y" in any case; a missing, empty or "null"
     * entry leaves it false. Example: "y" sets the flag, "N" leaves it unchanged.
     */
    private void loadModuleAvailability() {
        if (appSettings.get("smartlock_availability") != null &&
                !appSettings.get("smartlock_availability").isEmpty() &&
                !appSettings.get("smartlock_availability").equalsIgnoreCase("null") &&
                appSettings.get("smartlock_availability").equalsIgnoreCase("Y")) {
            doorAvailable = true;
        }

        if (appSettings.get("blelift_availability") != null &&
                !appSettings.get("blelift_availability").isEmpty() &&
                !appSettings.get("blelift_availability").equalsIgnoreCase("null") &&
                appSettings.get("blelift_availability").equalsIgnoreCase("Y")) {
            liftAvailable = true;
        }

        if (appSettings.get("ble2_availability") != null &&
                !appSettings.get("ble2_availability").isEmpty() &&
                !appSettings.get("ble2_availability").equalsIgnoreCase("null") &&
                appSettings.get("ble2_availability").equalsIgnoreCase("Y")) {
            gateAvailable = true;
        }

        Log.d("SplashScreen", "lift: " + liftAvailable + "; door: " + doorAvailable + "; gate: " + gateAvailable);
    }

    public void clearCountries() {
        // Removes every stored country row so a fresh download does not sit beside old data.
        this.databaseHandler.deleteAllCountries();
    }

    /**
     * Replaces the locale in the current resource configuration and pushes it back, so resources
     * looked up afterward use that language.
     */
    public void setAppLanguage(String languageCode) {
        locale = new Locale(languageCode);
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, displayMetrics);
    }

    public void clearTimeZones() {
        this.databaseHandler.deleteAllTimeZones();
    }

    /**
     * Runs the same connectivity checks as runIfConnected but passes false to the message dialog;
     * only when both checks pass does it start GetAccountSettingTask.
     */
    public void fetchAccountSettings() {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isHostReachable()) {
                new GetAccountSettingTask("getAccountSetting", token, userType, profileId).execute();
                // Cleared right after execute(), without waiting for the task to finish.
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = this.getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(this, message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = this.getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(this, message, false);
        }
    }

    /**
     * True when at least one country row is stored; onCreate downloads the list when this is
     * false.
     */
    public boolean hasCountries() {
        int countryCount = this.databaseHandler.getAllCountries().size();
        if (countryCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * Any exception while reading the table counts as having no time zones, which makes onCreate
     * download them.
     */
    public boolean hasTimeZones() {
        try {
            int tzCount = this.databaseHandler.getAllTimeZones().size();
            if (tzCount > 0) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    public void setHomeKeyToApp() {
        // Writes the system setting only when it is not already 1, so repeat launches do not
        // rewrite it.
        if (Settings.System.getInt(getContentResolver(), "sys.home_key_to_app", 0) != 1) {
            Settings.System.putInt(getContentResolver(), "sys.home_key_to_app", 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared ImageLoader singleton is initialised at most once per process, with default
        // configuration.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        // Window features have to be requested before setContentView, which is why this call comes
        // first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        CommonUtilities.setOrientationByScreenSize(this);
        CommonUtilities.currentActivityName = "SplashScreen";
        // Keeps this activity as the value returned by getAppContext.
        appContext = this;
        setContentView(R.layout.splash_screen);
        Log.d("SplashScreen", "content view set");
        this.sessionManager = new SessionManager(getApplicationContext());
        // The language code stored in this preferences file is read here and later in routeToHome.
        preferences = getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);

        accountSettingManager = new AccountSettingManager(getApplicationContext());

        // When server switching is enabled, the stored choice selects production or test URLs
        // before any network task runs.
        if (CommonUtilities.serverChoiceEnabled) {
            if (accountSettingManager.isLiveServer())
                CommonUtilities.setProductionUrls();
            else
                CommonUtilities.setTestUrls();
        }

        // This snapshot of the availability map is what loadModuleAvailability later reads; it is
        // not refreshed during this activity.
        appSettings = accountSettingManager.getAvailabilityMap();

        Log.d("SplashScreen", "setting: " + appSettings);

        appKilledIntent = new Intent(getApplicationContext(), AppKilledService.class);
        // AppKilledService is started on every launch of the splash screen.
        startService(appKilledIntent);

        notificationSettings = new NotificationSettings(getApplicationContext());

        // The home-key system setting is written only on devices whose model name matches exactly,
        // ignoring case.
        if (Build.MODEL.equalsIgnoreCase("Android Handheld Terminal")) {
            setHomeKeyToApp();
        }

        // First launch with no saved language: the Thai locale is applied to the resources and
        // onConfigurationChanged is called directly with the updated configuration.
        if (!preferences.contains("languageCode")) {
            locale = new Locale("TH");
            Resources resources = getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, displayMetrics);
            onConfigurationChanged(configuration);
            Log.d("SplashScreen", "2langpref: " + preferences.getAll());
        }

        // Only the presence of the named database file is checked, giving the text "Found" or "Not
        // Found".
        String databasePath = this.getApplicationContext().getDatabasePath(
                "pruksa").exists() ? "Found" : "Not Found";
        // With no database, both tables are cleared and downloaded and no checksum is fetched;
        // whichever of GetCountry and GetTimeZone finishes first schedules the login redirect
        // through redirectPending.
        if (databasePath.equals("Not Found")) {
            this.clearCountries();
            runIfConnected(new GetCountry());
            this.clearTimeZones();
            runIfConnected(new GetTimeZone());
        } else {
            // With an existing database, only an empty country or time-zone table is downloaded
            // again.
            if (!this.hasCountries()) {
                runIfConnected(new GetCountry());
            }
            if (!this.hasTimeZones()) {
                runIfConnected(new GetTimeZone());
            }

            // Online, the checksum result decides the routing; offline, a signed-in user goes to
            // routeToHome and anyone else is sent to login after splashDelay.
            if (CommonUtilities.isNetworkAvailable(this)) {
                runIfConnected(new GetChecksum("country"));
            } else if (sessionManager.isLoggedIn()) {
                routeToHome();
            } else {
                if (redirectPending) {
                    Timer loginTimer = new Timer();
                    // The TimerTask runs on the Timer's own background thread, which is where
                    // finish and startActivity are called.
                    loginTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            SplashScreenActivity.this.finish();
                            Intent login = new Intent(SplashScreenActivity.this, LoginActivity.class);
                            SplashScreenActivity.this.startActivity(login);
                        }
                    }, splashDelay);
                }
                // Cleared even when no redirect was scheduled, so later tasks will not schedule
                // one.
                redirectPending = false;
            }
        }

        Log.i("Database", databasePath);
    }

    /**
     * Sends a Logout request with the given token; the outcome is only logged and nothing else
     * depends on it.
     */
    public class Logout extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String token;

        Logout(String token) {
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Uses the activity's shared requestParams, so keys left there by an earlier request
            // are sent as well.
            requestParams.put("sAction", "Logout");
            requestParams.put("sToken", token);
            responseMap = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (success == false) {
                Log.e("CLEAR SESSION TOKEN", "Clear session token fail.");
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread after the request, closing any progress dialog left open.
            CommonUtilities.dismissProgressDialog();
        }
    }

    /**
     * Fetches the account settings for the current token, role and profile and stores them through
     * AccountSettingManager. Each section in the reply is either the text "null" or JSON text that
     * is parsed and read from; every value starts as "" and stays "" when its section is "null".
     */
    private class GetAccountSettingTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String userType;
        private final String profileId;
        private String facilityAvailable = "";
        private String facilityRequireBooking = "";
        private String smartLockAvailable = "";
        private String epiCameraAvailable = "";
        private String ble2Available = "";
        private String block = "";
        private String iadvEnable = "";
        private String iadvSuspended = "";
        private String iadvSetting = "";
        private String popupFullscreen = "";
        private String bottomBanner = "";
        private String scrollerAdv = "";
        private String bleLiftAvailable = "";
        private String emergencyContact = "";
        private String panicEnabled = "";
        private String panicLatitude = "";
        private String panicLongitude = "";
        private String panicRadius = "";
        private String systemRole = "";
        private String blockLevel = "";
        private String moduleSetting = "";
        private String defectReport = "";
        private String keyCollection = "";
        private String accounting = "";

        GetAccountSettingTask(String action, String token, String userType, String profileId) {
            this.action = action;
            this.token = token;
            this.userType = userType;
            this.profileId = profileId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The role and profile id are sent with the token so the server can return
            // role-specific sections.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", userType);
            requestParams.put("iProfileId", profileId);
            responseMap = webService.sendRequest(requestParams);
            // A reply whose success value is not "true" in any case parses as false, so nothing is
            // saved in onPostExecute.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (success) {
                try {
                    // The data field holds JSON array text, and only its first object is read.
                    JSONObject setting = new JSONArray(responseMap.get("data").toString()).getJSONObject(0);

                    // Pattern used by most sections: the value is JSON array text, and its first
                    // object holds the fields. For example, a FACILITY value whose first object
                    // has available "Y" sets facilityAvailable to "Y".
                    if (!setting.getString("FACILITY").equalsIgnoreCase("null")) {
                        String facilityString = setting.getString("FACILITY");
                        JSONObject facilitySettingObj = new JSONArray(facilityString).getJSONObject(0);

                        facilityAvailable = facilitySettingObj.getString("available");
                        facilityRequireBooking = facilitySettingObj.getString("facilityRequireBooking");
                    }

                    if (!setting.getString("SMART_LOCK").equalsIgnoreCase("null")) {
                        String smartLockString = setting.getString("SMART_LOCK");
                        JSONObject smartLockSettingObj = new JSONArray(smartLockString).getJSONObject(0);

                        smartLockAvailable = smartLockSettingObj.getString("available");
                    }

                    if (!setting.getString("EPI_CAMERA").equalsIgnoreCase("null")) {
                        String epiCameraString = setting.getString("EPI_CAMERA");
                        JSONObject epiCameraSettingObj = new JSONArray(epiCameraString).getJSONObject(0);

                        epiCameraAvailable = epiCameraSettingObj.getString("available");
                    }

                    if (!setting.getString("BLE2").equalsIgnoreCase("null")) {
                        String ble2String = setting.getString("BLE2");
                        JSONObject ble2SettingObj = new JSONArray(ble2String).getJSONObject(0);

                        ble2Available = ble2SettingObj.getString("available");
                    }

                    // IADV adds a second level: when its setting field is not "null", that field
                    // is JSON object text with the three advertisement options.
                    if (!setting.getString("IADV").equalsIgnoreCase("null")) {
                        String iadvString = setting.getString("IADV");
                        JSONObject iadvSettingObj = new JSONArray(iadvString).getJSONObject(0);

                        iadvEnable = iadvSettingObj.getString("enable");
                        iadvSuspended = iadvSettingObj.getString("suspended");

                        if (!iadvSettingObj.getString("setting").equalsIgnoreCase("null")) {
                            iadvSetting = iadvSettingObj.getString("setting");

                            JSONObject settingDetailObj = new JSONObject(iadvSetting);
                            popupFullscreen = settingDetailObj.getString("popup_fullscreen");
                            bottomBanner = settingDetailObj.getString("bottom_banner");
                            scrollerAdv = settingDetailObj.getString("scroller_adv");
                        }
                    }

                    if (!setting.getString("BLE_LIFT").equalsIgnoreCase("null")) {
                        String liftString = setting.getString("BLE_LIFT");
                        JSONObject liftSettingObj = new JSONArray(liftString).getJSONObject(0);

                        bleLiftAvailable = liftSettingObj.getString("available");
                    }

                    // Emergency contact and panic settings are read only for the two resident
                    // roles, so for other roles they stay "".
                    if (userType.equalsIgnoreCase("RESIDENTOWNER") ||
                            userType.equalsIgnoreCase("RESIDENT")) {

                        if (!setting.getString("EMERGENCY_CONTACT").equalsIgnoreCase("null")) {
                            emergencyContact = setting.getString("EMERGENCY_CONTACT");
                        }

                        if (!setting.getString("PANIC").equalsIgnoreCase("null")) {
                            String panicString = setting.getString("PANIC");
                            JSONObject panicSettingObj = new JSONArray(panicString).getJSONObject(0);

                            panicEnabled = panicSettingObj.getString("enablePanic");
                            panicLatitude = panicSettingObj.getString("latitude");
                            panicLongitude = panicSettingObj.getString("longitude");
                            panicRadius = panicSettingObj.getString("radius");
                        }


                    }

                    // Block, system role and block level are read only for these four roles; a
                    // present SYSTEM_ROLE also sets the shared hasSystemRole flag.
                    if (userType.equalsIgnoreCase("OWNER") ||
                            userType.equalsIgnoreCase("STAFF") ||
                            userType.equalsIgnoreCase("SECGUARD") ||
                            userType.equalsIgnoreCase("SECGUARDHS")) {

                        if (!setting.getString("BLOCK").equalsIgnoreCase("null")) {
                            block = setting.getString("BLOCK");
                        }

                        if (!setting.getString("SYSTEM_ROLE").equalsIgnoreCase("null")) {
                            systemRole = setting.getString("SYSTEM_ROLE");
                            CommonUtilities.hasSystemRole = true;
                        }

                        if (!setting.getString("BLOCK_LEVEL").equalsIgnoreCase("null")) {
                            blockLevel = setting.getString("BLOCK_LEVEL");
                        }
                    }

                    if (!setting.getString("MODULE_SETTING").equalsIgnoreCase("null")) {
                        // MODULE_SETTING is kept as raw text for AccountSettingManager, and the
                        // shared hasModuleSetting flag records that it was present.
                        moduleSetting = setting.getString("MODULE_SETTING");
                        CommonUtilities.hasModuleSetting = true;
                    }

                    if (!setting.getString("DEFECT_REPORT").equalsIgnoreCase("null")) {
                        defectReport = setting.getString("DEFECT_REPORT");
                    }

                    if (!setting.getString("KEY_COLLECTION").equalsIgnoreCase("null")) {
                        keyCollection = setting.getString("KEY_COLLECTION");
                    }

                    if (!setting.getString("ACCOUNTING").equalsIgnoreCase("null")) {
                        accounting = setting.getString("ACCOUNTING");
                    }

                } catch (JSONException e) {
                    // Any missing key or bad JSON marks the request failed, so values parsed
                    // before the error are not saved.
                    success = false;
                    e.printStackTrace();
                    Log.d("SplashScreen", "Fail to catch json data. ");
                }
            } else {
                Log.e("SplashScreen", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Row taps are re-enabled whether or not the request succeeded.
            CommonUtilities.rowTapAllowed = true;

            if (success) {
                // All parsed values are saved in one call, in the order this method takes them; ad
                // settings are passed as the three detail values rather than the raw IADV setting
                // text.
                accountSettingManager.saveAccountSettings(facilityAvailable,
                        facilityRequireBooking,
                        smartLockAvailable,
                        epiCameraAvailable,
                        ble2Available,
                        block,
                        iadvEnable,
                        iadvSuspended,
                        popupFullscreen,
                        bottomBanner,
                        scrollerAdv,
                        bleLiftAvailable,
                        emergencyContact,
                        panicEnabled,
                        panicLatitude,
                        panicLongitude,
                        panicRadius,
                        systemRole,
                        blockLevel,
                        moduleSetting,
                        defectReport,
                        keyCollection,
                        accounting);

                notificationSettings.closeModule();
            }

            // The home screen is opened whether or not the settings were saved, using the intent
            // chosen in routeToHome.
            startActivity(homeIntent);
            finish();
        }
    }

    /**
     * Downloads the country list, inserts each entry into the local database, and then handles the
     * delayed login redirect if none has been scheduled yet.
     */
    private class GetCountry extends AsyncTask<Void, Void, Boolean> {
        HashMap<String, Object> responseMap;
        Boolean success;
        JSONArray dataArray;
        WebService webService = new WebService();
        RequestParams requestParams = new RequestParams();
        private final String action;

        GetCountry() {
            this.action = "getCountrys";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The request is built on the main thread before the background request starts.
            requestParams.put("sAction", action);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            responseMap = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            if (success) {
                try {
                    dataArray = new JSONArray(responseMap.get("data").toString());

                    // Each element adds one Country row from CountryName and Nationality; a JSON
                    // error stops the loop, and rows added before it stay in the database.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject dataObject = dataArray.getJSONObject(i);
                        String countryName = dataObject.getString("CountryName");
                        String nationality = dataObject.getString("Nationality");

                        Country country = new Country(countryName, nationality);

                        databaseHandler.addCountry(country);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("SplashScreen", "Fail to catch json data. ");
                }
            } else {
                Log.e("SplashScreen", "Couldn't get any data from the url");
            }

            // Always returns null; onPostExecute ignores the result.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // Online, the activity finishes after splashDelay and opens login only when no user is
            // signed in; offline, it shows the no-connection message and finishes at once.
            if (redirectPending) {
                Timer loginTimer = new Timer();
                if (CommonUtilities.isNetworkAvailable(SplashScreenActivity.this)) {
                    loginTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            SplashScreenActivity.this.finish();
                            if (!sessionManager.isLoggedIn()) {
                                Intent login = new Intent(SplashScreenActivity.this, LoginActivity.class);
                                SplashScreenActivity.this.startActivity(login);
                            }
                        }
                    }, splashDelay);
                } else {
                    String message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(SplashScreenActivity.this, message, true);
                    SplashScreenActivity.this.finish();
                }
                redirectPending = false;
            }
        }
    }

    /**
     * Same flow as GetCountry for time zones, with each row built from name and value; its delayed
     * redirect opens login without checking the session.
     */
    private class GetTimeZone extends AsyncTask<Void, Void, Boolean> {
        HashMap<String, Object> responseMap;
        Boolean success;
        JSONArray dataArray;
        WebService webService = new WebService();
        RequestParams requestParams = new RequestParams();
        private final String action;

        GetTimeZone() {
            this.action = "getTimezone";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            requestParams.put("sAction", action);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            responseMap = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            if (success) {
                try {
                    dataArray = new JSONArray(responseMap.get("data").toString());

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject dataObject = dataArray.getJSONObject(i);
                        String name = dataObject.getString("name");
                        String value = dataObject.getString("value");

                        CompanyTimeZone companyTimeZone = new CompanyTimeZone(name, value);

                        databaseHandler.addTimeZone(companyTimeZone);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("SplashScreen", "Fail to catch json data. ");
                }
            } else {
                Log.e("SplashScreen", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            if (redirectPending) {
                Timer loginTimer = new Timer();
                // The network is checked again here, because it may have dropped while the
                // download ran.
                if (CommonUtilities.isNetworkAvailable(SplashScreenActivity.this)) {
                    loginTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            SplashScreenActivity.this.finish();
                            Intent login = new Intent(SplashScreenActivity.this, LoginActivity.class);
                            SplashScreenActivity.this.startActivity(login);
                        }
                    }, splashDelay);
                } else {
                    String message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(SplashScreenActivity.this, message, true);
                    SplashScreenActivity.this.finish();
                }
                redirectPending = false;
            }
        }
    }

    /**
     * Asks the server for the checksum of one table and compares each returned hash with the
     * stored one; the result drives the final routing in onPostExecute.
     */
    private class GetChecksum extends AsyncTask<Void, Void, Boolean> {
        private final String action;
        private final String tableName;
        HashMap<String, Object> responseMap;
        Boolean success;
        JSONArray dataArray;
        WebService webService = new WebService();
        RequestParams requestParams = new RequestParams();

        GetChecksum(String tableName) {
            this.action = "getChecksum";
            this.tableName = tableName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            requestParams.put("sAction", action);
            requestParams.put("sTableName", tableName);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            responseMap = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            if (success) {
                try {
                    dataArray = new JSONArray(responseMap.get("data").toString());

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject dataObject = dataArray.getJSONObject(i);
                        int webId = dataObject.getInt("id");
                        // This local variable shadows the field, so lookups and updates use the
                        // table name returned by the server.
                        String tableName = dataObject.getString("tablename");
                        String webHash = dataObject.getString("hash");
                        String tempSrc = databaseHandler.getChecksumHash(tableName);

                        // Store a new checksum, or refresh the table when the server hash changed
                        if (tempSrc.trim().equals("")) {
                            // Blank local hash: the checksum is recorded for the first time
                            // without reloading the table.
                            Checksum c = new Checksum(webId, tableName, webHash);
                            databaseHandler.addChecksum(c);
                        } else if (!webHash.equals(tempSrc)) {
                            // Changed hash: the stored checksum is updated, and only the country
                            // table is cleared and downloaded again. Example: local "abc" against
                            // server "abd" updates the row and starts GetCountry; equal hashes do
                            // nothing.
                            Checksum c = new Checksum(webId, tableName, webHash);
                            databaseHandler.updateChecksum(c);
                            if (tableName.equals("country")) {
                                clearCountries();
                                runIfConnected(new GetCountry());
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("SplashScreen", "Fail to catch json data. ");
                }
            } else {
                Log.e("SplashScreen", "Couldn't get any data from the url");
                // On failure the server's error value is kept for onPostExecute, which compares it
                // with "DB_ERROR".
                errorMessage = responseMap.get("error").toString();
            }

            // A JSON error inside the success branch leaves success true, so routing still
            // continues as if the check passed.
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Log.d("SplashScreen", "result: " + result);

            // On success a signed-in user is routed home, and anyone else is sent to login after
            // splashDelay if no redirect is pending yet.
            if (result) {
                if (sessionManager.isLoggedIn())
                    routeToHome();
                else {
                    if (redirectPending) {
                        Timer loginTimer = new Timer();
                        loginTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                SplashScreenActivity.this.finish();
                                Intent login = new Intent(SplashScreenActivity.this, LoginActivity.class);
                                SplashScreenActivity.this.startActivity(login);
                            }
                        }, splashDelay);
                    }
                    redirectPending = false;
                }
            } else {
                // "DB_ERROR" shows the maintenance dialog, which finishes the activity on OK; any
                // other error sends the user to login at once with no delay.
                if (errorMessage.equals("DB_ERROR")) {
                    String message = getResources().getString(R.string.txt_server_under_maintenance) +
                            "\n" + getResources().getString(R.string.txt_under_maintenance_msg);
                    showCommonDialog(SplashScreenActivity.this, message, true);
                } else {
                    Log.d("SplashScreen", "herereree");
                    SplashScreenActivity.this.finish();
                    Intent login = new Intent(SplashScreenActivity.this, LoginActivity.class);
                    SplashScreenActivity.this.startActivity(login);
                }
            }
        }
    }
}
