package com.ixririx.pruksa.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.ixririx.pruksa.DrawerNew.CustomExpandAdapter;
import com.ixririx.pruksa.DrawerNew.NavDrawerItemChildNew;
import com.ixririx.pruksa.DrawerNew.NavDrawerItemNew;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.activity.SplashScreenActivity;
import com.ixririx.pruksa.entity.NotificationSettings;
import com.ixririx.pruksa.fcm.NotificationUtils;
import com.ixririx.pruksa.helper.Notifications;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import fenvevex.isenselib.CardTypes;

/**
 * State shared between screens and the helpers every screen uses: the progress and message
 * dialogs, connectivity checks, the web-service URLs, the permission maps filled by
 * AccountSettingManager, push and notification state, text encoding, dates and card-reader hex.
 * Everything is static and is used from the main thread unless a method says otherwise.
 */
public class CommonUtilities {

    private static final String TAG = "CommonUtilities";

    // ------------------------------------------------------------------------------------------
    // Server URLs. Both sets come from settings: app_base_url (the test set, used until
    // setProductionUrls is called) and app_base_url_live. They are read from the resources the
    // first time an activity registers or a network check is made.
    // ------------------------------------------------------------------------------------------

    /** The web-service base: WebService calls it + "/webService/webservice.php". */
    public static String appBaseUrlTest;
    /** Base of the upload script and of the stored user photos. */
    public static String baseUrl;
    public static String serverUrl;
    /** Base of the merchant directory (rest/*.php, uploads/images/store/, webService/ineighbour.php). */
    public static String merchantBaseUrl;
    public static String SERVER_URL;
    /** Base of the advertisement pages (app/ad.php). */
    public static String adHubBaseUrl;
    /** Shortener endpoint: takes {"longUrl": ...} and answers {"id": shortUrl}. */
    public static String urlShortenerEndpoint;
    /**
     * Whether this build lets the stored server choice (AccountSettingManager.isLiveServer) switch
     * the URL set. Off: the test set from the settings stays in use.
     */
    public static boolean serverChoiceEnabled = false;

    private static String testBaseUrl;
    private static String liveBaseUrl;

    // ------------------------------------------------------------------------------------------
    // Push registration values: each home screen stores what it hands to
    // ServerUtilities.registerDevice / register.
    // ------------------------------------------------------------------------------------------

    /**
     * What the other homes hand to registerDevice, which GCMIntentService sends again once GCM
     * answers: the device's ANDROID_ID (the deviceId argument of registerDevice), the device
     * type "android", the push alias "EPIC_" + user id and the push enabled flag "Y". The
     * bottom-menu resident home keeps its values in deviceId, deviceType, deviceAlias and
     * pushEnabled, which GCMIntentService does not read.
     */
    public static String gcmDeviceId;
    public static String gcmDeviceType;
    public static String gcmDeviceAlias;
    public static String gcmPushEnabled;
    public static String deviceType;
    public static String deviceAlias;
    public static String pushEnabled;
    /** Device model, also sent at login. */
    public static String deviceModel = Build.MODEL;
    public static String deviceId;
    public static String devicePlatform;
    public static String deviceUserKey;
    public static String deviceActiveFlag;
    /** Id of the channel the app's notifications are posted to. */
    public static String notificationChannelId = "ineighbour_notification";

    // ------------------------------------------------------------------------------------------
    // Screens
    // ------------------------------------------------------------------------------------------

    /** Name of the running screen; WebService compares it with "SplashScreen" and "LoginActivity". */
    public static String currentActivityName = "";
    /** Role of the running home screen: "RESIDENT", "ADMIN" or "SECURITY". */
    public static String userRole = "";
    /** The bottom navigation of the running *HomeActivityBM. */
    public static AHBottomNavigation bottomNavigation;
    public static ArrayList<NavDrawerItemNew> navDrawerItems = new ArrayList<>();
    public static ArrayList<NavDrawerItemNew> navDrawerSecondaryItems = new ArrayList<>();
    public static HashMap<String, List<NavDrawerItemChildNew>> navDrawerChildItems = new HashMap<>();
    /**
     * The drawer adapter of the running *HomeActivityNew. The bottom-bar homes have no drawer; until
     * a drawer home sets its own, an adapter over the (empty) drawer lists takes their count updates.
     */
    public static BaseExpandableListAdapter drawerAdapter = new CustomExpandAdapter(null, navDrawerItems, navDrawerChildItems);
    public static HashMap<String, List<NavDrawerItemNew>> navDrawerSections = new HashMap<>();
    public static ArrayList<Notifications> notificationList = new ArrayList<>();
    public static BaseAdapter notificationAdapter;
    /** The settings-updated dialog, while one is showing. */
    public static Dialog settingDialog;

    private static Activity currentActivity;
    private static ProgressDialog progressDialog;

    // ------------------------------------------------------------------------------------------
    // Account settings and permissions. AccountSettingManager fills the three maps; the other map
    // names are the same map objects.
    // ------------------------------------------------------------------------------------------

    public static final HashMap<String, ModuleSettingManager> moduleSettingManagers = new HashMap<>();
    public static final HashMap<String, SystemRoleManager> systemRoleManagers = new HashMap<>();
    public static final HashMap<String, MenuAvailabilityManager> menuAvailabilityManagers = new HashMap<>();

    public static final HashMap<String, ModuleSettingManager> moduleSettings = moduleSettingManagers;
    public static final HashMap<String, ModuleSettingManager> moduleAccessMap = moduleSettingManagers;
    public static final HashMap<String, SystemRoleManager> permissionSettings = systemRoleManagers;
    public static final HashMap<String, SystemRoleManager> functionAccessMap = systemRoleManagers;
    public static final HashMap<String, SystemRoleManager> accessRightMap = systemRoleManagers;
    public static final HashMap<String, SystemRoleManager> permissions = systemRoleManagers;
    public static final HashMap<String, SystemRoleManager> rolePermissions = systemRoleManagers;
    public static final HashMap<String, SystemRoleManager> systemRoles = systemRoleManagers;
    public static final HashMap<String, SystemRoleManager> modulePermissions = systemRoleManagers;
    public static final HashMap<String, SystemRoleManager> featureControls = systemRoleManagers;
    public static final HashMap<String, MenuAvailabilityManager> featureSettings = menuAvailabilityManagers;

    /** The account has a system role (SYSTEM_ROLE set), so role permissions apply. */
    public static boolean hasSystemRole = false;
    /** The account has module settings (MODULE_SETTING set), so disabled modules are refused. */
    public static boolean hasModuleSetting = false;
    public static boolean accountSettingLoaded = false;
    public static boolean accountSettingReady = false;
    public static boolean accountSettingFetched = false;
    public static boolean accountActivated = false;
    public static boolean moduleSettingLoaded = false;
    public static boolean moduleSettingPending = false;
    public static boolean systemRoleLoaded = false;
    /** Solution the account belongs to ("INB" for this app). */
    public static String solutionCode = "";
    public static boolean solutionLoginBlocked = false;

    // ------------------------------------------------------------------------------------------
    // Notifications
    // ------------------------------------------------------------------------------------------

    /** A tapped notification is being opened; notificationType / notificationTypeId say which. */
    public static boolean openedFromNotification = false;
    public static String notificationType = "";
    public static String notificationTypeId = "";
    /** The last push was addressed to the signed-in profile. */
    public static boolean pushForThisProfile = false;
    /** Notification type to "Y" when tapping it opens the matching screen. */
    public static final HashMap<String, String> notificationSettingsMap = new HashMap<>();
    /** The panic siren may sound. The app only ever sets it (back) to true, so it starts true. */
    public static boolean alarmEnabled = true;
    /** The guard home (SecurityHomeActivityBM) may sound and stop the panic siren. */
    public static boolean securityAlarmEnabled = false;
    public static boolean announcementAlertChecked = false;
    public static boolean announcementAlertPending = false;
    public static boolean isHomeLoaded = false;
    public static boolean finishAffinityOnExit = false;
    public static boolean finishAllOnExit = false;

    /** Notification types whose screen NotificationDialogActivity opens. */
    private static final String[] NAVIGABLE_NOTIFICATION_TYPES = {
            "ACC_STATEMENT", "ANNOUNCEMENT", "ANNOUNCEMENT_EDIT", "EMY_NEIGHBOUR", "EPOLLING_CANCELLED",
            "EPOLLING_CREATED", "EPOLLING_EDIT", "EPOLLING_EXPIRED", "EPOLLING_PUBLISHED",
            "EPOLLING_REMINDER_EXPIRED", "EPOLLING_REMINDER_VOTED", "EPOLLING_VOTED", "EVENT", "EVENT_INQUIRY",
            "EVENT_NOTICE", "FACILITY_BOOKING", "INVITE_NEIGHBOUR", "INVITE_NEIGHBOUR_ACCEPTED",
            "INVITE_NEIGHBOUR_REJECTED", "INVITE_VISITOR", "INVITE_VISITOR_ACCEPT", "INVITE_VISITOR_REJECT",
            "INVOICE", "INVOICE_REMINDER", "MY_VISIT_ACCEPTED", "MY_VISIT_REJECTED", "PANIC", "PANIC_CANCEL",
            "PANIC_COMMENT", "PRE_REG", "REPORT", "VISITATION_REMINDER_RESIDENT", "VISITATION_REMINDER_VISITOR",
            "VISITOR_CHECKIN", "VISITOR_CHECKOUT", "WALKIN_SETTING", "WALK_IN"};

    private static final String ACTION_DISPLAY_MESSAGE = "com.ixririx.pruksa.DISPLAY_MESSAGE";

    // ------------------------------------------------------------------------------------------
    // Advertisements
    // ------------------------------------------------------------------------------------------

    /** The account shows advertisements (iadv settings on). */
    public static boolean showsAdvertisements = false;
    public static boolean advertisementAllowed = false;
    public static boolean advertisementTimerDone = false;
    public static CountDownTimer advertisementTimer;
    public static boolean advertisementClosedFlag = false;
    /** The one-tap guard of the visit and guard lists; screens set it when a task ends or they resume. */
    public static boolean rowTapAllowed = false;
    /** The panic event map holds the location permission and shows the user's location. */
    public static boolean myLocationLayerEnabled = false;

    private static final Set<String> shownAdvertisements = new HashSet<>();
    private static final Set<String> dismissedAdvertisements = new HashSet<>();

    // ------------------------------------------------------------------------------------------
    // Devices and features
    // ------------------------------------------------------------------------------------------

    /** Boom-gate detection is built into this app; the account's gate availability decides. */
    public static boolean boomGateEnabled = true;
    /** BoomGateNearbyActivity is open. */
    public static boolean boomGateNearbyShown = false;

    /** Document types handed to the OCR reader. IC is the card's front, LICENSE its back. */
    public static final int IC_CARD_TYPE = CardTypes.MALAYSIA_FRONT;
    public static final int LICENSE_CARD_TYPE = CardTypes.MALAYSIA_BACK;
    public static final int THAI_IC_CARD_TYPE = CardTypes.THAILAND_FRONT;
    public static final int THAI_LICENSE_CARD_TYPE = CardTypes.THAILAND_BACK;
    /** The passport document type. */
    public static final int PASSPORT_CARD_TYPE = CardTypes.PASSPORT;

    public static boolean cameraPermissionGranted = false;
    public static boolean storagePermissionGranted = false;
    public static boolean locationPermissionGranted = false;
    public static boolean isCameraPermissionGranted = false;
    public static boolean isStoragePermissionGranted = false;
    public static boolean isLocationPermissionGranted = false;
    public static boolean contactPermissionGranted = false;

    /**
     * One-tap guards: a list lets a single tap through, then ignores taps until the flag is set
     * again.
     */
    public static boolean clickAllowed = true;
    public static boolean clickEnabled = true;
    public static boolean isClickEnabled = true;
    public static boolean itemClickAllowed = true;

    // Set by screens when they start a request, launch a picker or camera, or leave the app for
    // another screen; no screen reads them back.
    public static boolean loggedOutFlag, connectionLost, connectionChecked, connectionErrorShown,
            connectionFlag, hostChecked, hostCheckFlag, hostCheckRequired, hostReachable, isConnectionLost,
            isCheckingConnection, isLostConnectionShown, isRetryingConnection, lostConnection, networkFlag,
            needRefresh, needsRefresh, needsReload, isRefreshRequired, pendingRetry, reconnectPending,
            refreshPending, refreshRequired, reloadRequired, requestAllowed, requestFlag, requestPending,
            retryRequest, retryRequired, shouldRefresh, shouldReload, taskCancelled, taskFinished,
            waitForResponse, uploadPending, allowCheckIn, downloadStarted, locationChecked,
            contactPickerOpened, sessionFlag, keypadVisibleFlag, popupShownFlag, cameraLaunched, isCameraOpen,
            isCameraOpened, imagePickerLaunched, imageRequestLaunched, isImagePickerOpen, isPhotoIntentOpened,
            isPickingFile, isPickingImage, isTakingPhoto, filePickerOpened, isFilePickerOpened,
            mediaPickerLaunched, pickerLaunched, contactActionStarted, phoneCallStarted;

    // ------------------------------------------------------------------------------------------
    // Dates. The server sends date-times as "dd-MMM-yyyy, hh:mm a" (some older fields as
    // "yyyy-MM-dd HH:mm:ss"), dates as "yyyy-MM-dd" and times as "HH:mm:ss".
    // ------------------------------------------------------------------------------------------

    private static final String[] SERVER_DATE_PATTERNS = {"dd-MMM-yyyy, hh:mm a", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
    private static final String[] SERVER_TIME_PATTERNS = {"HH:mm:ss", "HH:mm"};
    private static final String DISPLAY_DATE_TIME = "dd MMM yyyy, hh:mm a";
    private static final String DISPLAY_DATE = "dd MMM yyyy";
    private static final String INPUT_DATE = "dd-MMM-yyyy";
    private static final String DISPLAY_TIME = "hh:mm a";

    /** How long the web-service host may take to accept a connection. */
    private static final int HOST_CHECK_TIMEOUT_MS = 1500;
    /** A request task still running after this long is cancelled. */
    private static final long REQUEST_TIMEOUT_MS = 60000;

    private static Handler mainHandler;
    private static Runnable requestTimeout;

    // ==========================================================================================
    // Activities
    // ==========================================================================================

    /**
     * Called first in an activity's onCreate. Registers the activity as the one
     * getActivityContext returns, loads the URL settings, and locks phones to portrait while
     * tablets follow the sensor.
     */
    public static void setOrientationByScreenSize(Activity activity) {
        currentActivity = activity;
        loadUrlSettings(activity);
        boolean tablet = activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        activity.setRequestedOrientation(tablet ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * The activity registered last by setOrientationByScreenSize.
     */
    public static Context getActivityContext() {
        return currentActivity;
    }

    /**
     * Runs before every navigation to another screen: closes the soft keyboard, so it does not
     * stay open over the next screen.
     */
    public static void prepareNavigation(Activity activity, String userType) {
        if (activity != null) {
            hideKeyboard(activity.getCurrentFocus());
        }
    }

    /**
     * Touching anything but a text field under the given view closes the soft keyboard.
     */
    public static void setupUI(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(v);
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupUI(group.getChildAt(i));
            }
        }
    }

    private static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // ==========================================================================================
    // Dialogs and loaders
    // ==========================================================================================

    /**
     * Shows the one progress dialog with the given message, replacing any that is showing. It
     * cannot be cancelled; dismissProgressDialog closes it.
     */
    public static void showProgressDialog(Context context, String message) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Closes the progress dialog. Does nothing when none is showing.
     */
    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // The activity that showed it has already gone; its window went with it.
                Log.e(TAG, "" + e.getMessage());
            }
            progressDialog = null;
        }
    }

    public static void showLoader(AVLoadingIndicatorView loader) {
        loader.setVisibility(View.VISIBLE);
        loader.show();
    }

    public static void hideLoader(AVLoadingIndicatorView loader) {
        loader.hide();
        loader.setVisibility(View.GONE);
    }

    /**
     * Shows a message that only OK closes. With exit set, OK also finishes the activity that
     * showed it (used when the screen cannot go on, e.g. without a connection).
     */
    public static void showMessageDialog(final Context context, String message, final boolean exit) {
        showCommonDialog(context, message, new Runnable() {
            @Override
            public void run() {
                if (exit && context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
    }

    /**
     * Shows a pushed notification's title and body. The caller shows dialogLayout (the dimmed
     * backdrop) first; OK hides it again.
     */
    public static void showNotificationDialog(final Context context, String title, String body, final boolean exit,
                                              final View dialogLayout) {
        String text = (title == null ? "" : title) + "\n\n" + (body == null ? "" : body);
        showCommonDialog(context, text, new Runnable() {
            @Override
            public void run() {
                dialogLayout.setVisibility(View.GONE);
                if (exit && context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
    }

    /** The signed-in role has no permission for the chosen function. */
    public static void showAccessDenied(Context context) {
        showMessageDialog(context, context.getString(R.string.txt_access_denied), false);
    }

    /** The chosen module is switched off for this neighbourhood. */
    public static void showModuleDisabled(Context context) {
        showMessageDialog(context, context.getString(R.string.txt_module_disabled), false);
    }

    /**
     * The management changed the module settings or the system roles (type MODULE_SETTING or
     * SYSTEM_ROLE_UPDATE). OK restarts the home screen with caller "UpdateSettingDialog", which
     * reloads the settings. The dialog is kept in settingDialog so a panic alert can close it.
     */
    public static void showUpdateSettingDialog(final Activity activity, String type, String userType) {
        settingDialog = showCommonDialog(activity, activity.getString(R.string.txt_system_updated), new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, activity.getClass());
                intent.putExtra("caller", "UpdateSettingDialog");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
            }
        });
    }

    /**
     * The account belongs to another solution and cannot sign in here. OK signs out.
     */
    public static void showLoginDisabledDialog(final String token, final Activity activity) {
        showCommonDialog(activity, activity.getString(R.string.txt_login_disabled), new Runnable() {
            @Override
            public void run() {
                logout(token, activity);
            }
        });
    }

    /**
     * Signs out: sends Logout for the token, clears the stored settings, role flags and
     * notifications, closes the activity and opens the login screen.
     */
    public static void logout(String token, Activity activity) {
        new AlertDialogManager.Logout(token).execute();
        SplashScreenActivity.sessionActive = false;
        // Stops the boom-gate service.
        activity.sendBroadcast(new Intent("com.ixririx.pruksa.boomgate.stop_service"));
        new AccountSettingManager(activity).clear();
        hasSystemRole = false;
        hasModuleSetting = false;
        advertisementTimerDone = false;
        if (advertisementTimer != null) {
            advertisementTimer.cancel();
        }
        NotificationUtils.cancelAll2(activity);
        new NotificationSettings(activity).clearAllSettings();
        activity.finish();
        new SessionManager(activity).logout();
    }

    /**
     * The app's dialog look (layout dialog_common, as AlertDialogManager uses): icon, text and
     * an OK button, not cancelable. OK dismisses it and then runs onOk.
     */
    private static AlertDialog showCommonDialog(Context context, CharSequence text, final Runnable onOk) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);
        Builder builder = new Builder(context);
        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog alert = builder.create();

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);
        Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);

        layoutRoot.setBackgroundResource(R.drawable.common_dialog);
        btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        imgIcon.setImageResource(R.drawable.icn_dashboard_pruksa);
        tvMsg.setText(text);
        btnOk.setText(context.getString(R.string.txt_action_ok));

        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alert.show();

        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                if (onOk != null) {
                    onOk.run();
                }
            }
        });
        return alert;
    }

    // ==========================================================================================
    // Connectivity
    // ==========================================================================================

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        loadUrlSettings(context);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * True when the web-service host accepts a connection. Callers run this on the main thread,
     * so the connection is made on a worker thread and waited for at most HOST_CHECK_TIMEOUT_MS.
     */
    public static boolean isHostReachable() {
        final String base = appBaseUrlTest;
        if (base == null) {
            return false;
        }
        FutureTask<Boolean> check = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                URL url = new URL(base);
                int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(url.getHost(), port), HOST_CHECK_TIMEOUT_MS);
                    return true;
                } finally {
                    socket.close();
                }
            }
        });
        Thread worker = new Thread(check, "host-check");
        worker.setDaemon(true);
        worker.start();
        try {
            return check.get(HOST_CHECK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            check.cancel(true);
            Log.d(TAG, "host not reachable: " + e);
            return false;
        }
    }

    /**
     * True on an emulator, where push registration is skipped.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /** Switches every server URL to the test set (setting app_base_url). */
    public static void setTestUrls() {
        if (testBaseUrl != null) {
            applyBaseUrl(testBaseUrl);
        }
    }

    /** Switches every server URL to the production set (setting app_base_url_live). */
    public static void setProductionUrls() {
        if (liveBaseUrl != null) {
            applyBaseUrl(liveBaseUrl);
        }
    }

    private static void loadUrlSettings(Context context) {
        if (testBaseUrl == null) {
            testBaseUrl = context.getString(R.string.app_base_url);
            liveBaseUrl = context.getString(R.string.app_base_url_live);
            applyBaseUrl(testBaseUrl);
        }
    }

    private static void applyBaseUrl(String base) {
        appBaseUrlTest = base;
        baseUrl = base;
        serverUrl = base;
        merchantBaseUrl = base;
        SERVER_URL = base;
        adHubBaseUrl = base;
        urlShortenerEndpoint = base + "/urlshortener/v1/url";
    }

    // ==========================================================================================
    // Tasks
    // ==========================================================================================

    /**
     * Runs the task on the shared thread pool, so it does not wait behind other tasks. The task is
     * given no parameters, as an empty array of its own parameter type: its doInBackground casts
     * the array it gets to that type.
     */
    @SuppressWarnings("unchecked")
    public static void executeAsyncTask(AsyncTask task) {
        Class<?> paramType = Object.class;
        for (Class<?> c = task.getClass(); c != AsyncTask.class && paramType == Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                Class<?>[] types = m.getParameterTypes();
                if (m.getName().equals("doInBackground") && !m.isBridge() && types.length == 1 && types[0].isArray()) {
                    paramType = types[0].getComponentType();
                }
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) java.lang.reflect.Array.newInstance(paramType, 0));
    }

    /**
     * Cancels the task when it is still running after REQUEST_TIMEOUT_MS; its onCancelled then
     * runs instead of onPostExecute. One timeout is pending at a time.
     */
    public static void startRequestTimeout(final AsyncTask task) {
        cancelRequestTimeout();
        requestTimeout = new Runnable() {
            @Override
            public void run() {
                requestTimeout = null;
                if (task.getStatus() != AsyncTask.Status.FINISHED) {
                    task.cancel(true);
                }
            }
        };
        handler().postDelayed(requestTimeout, REQUEST_TIMEOUT_MS);
    }

    public static void cancelRequestTimeout() {
        if (requestTimeout != null) {
            handler().removeCallbacks(requestTimeout);
            requestTimeout = null;
        }
    }

    private static Handler handler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    // ==========================================================================================
    // Notifications
    // ==========================================================================================

    /**
     * Hands a push message to the running home screen (broadcast DISPLAY_MESSAGE).
     */
    public static void broadcastNotification(Context context, String title, String content, String type,
                                             String typeId, String profileIds, String notificationId) {
        Intent intent = new Intent(ACTION_DISPLAY_MESSAGE);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("type", type);
        intent.putExtra("typeid", typeId);
        intent.putExtra("profileids", profileIds);
        // The home screens read either spelling.
        intent.putExtra("notificationid", notificationId);
        intent.putExtra("notificationId", notificationId);
        context.sendBroadcast(intent);
    }

    /**
     * Broadcasts a push-registration status text. It carries no type, so the home screens pass
     * it over.
     */
    public static void broadcastMessage(Context context, String message) {
        Intent intent = new Intent(ACTION_DISPLAY_MESSAGE);
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }

    /**
     * Registers a receiver of this app's own broadcasts (DISPLAY_MESSAGE and the like), so that no
     * other app can send to it: from API 33 it is not exported, below that it needs the app's
     * signature permission. A filter that also takes CONNECTIVITY_ACTION stays open below API 33,
     * as the permission would keep back the sticky connectivity broadcast at registration.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, filter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION) ? null : "com.ixririx.pruksa.permission.APP_BROADCAST", null);
        }
    }

    /**
     * Marks every notification type that has its own screen, so tapping it opens that screen.
     */
    public static void populateNotificationSettings() {
        for (String type : NAVIGABLE_NOTIFICATION_TYPES) {
            notificationSettingsMap.put(type, "Y");
        }
    }

    // ==========================================================================================
    // Advertisements
    // ==========================================================================================

    /**
     * Whether the screen with this tag may show an advertisement: never after the user closed
     * one there; in "single" mode only until the advertisement timer is done.
     */
    public static boolean isAdvertisementAllowed(String tag, String mode, boolean timerDone) {
        if (dismissedAdvertisements.contains(tag)) {
            return false;
        }
        return !("single".equalsIgnoreCase(mode) && timerDone);
    }

    public static boolean isAdShown(String tag) {
        return shownAdvertisements.contains(tag);
    }

    public static void markAdShown(String tag) {
        shownAdvertisements.add(tag);
    }

    /** The user closed the advertisement on the screen with this tag. */
    public static void dismissAdvertisement(String tag) {
        dismissedAdvertisements.add(tag);
        advertisementClosedFlag = true;
    }

    /**
     * Shows the advertisement the service loads, once its task has finished, in a dialog
     * (full screen for "POPUPFULLSCREEN") with a close button.
     */
    public static void showAdvertisement(final iAdWebService.getIadvTask task, final iAdWebService service,
                                         final Activity activity, final String placement, final String tag) {
        handler().post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                    handler().postDelayed(this, 1000);
                    return;
                }
                String link = service.getDisplayLink();
                if (link == null) {
                    return;
                }
                final Dialog dialog = "POPUPFULLSCREEN".equalsIgnoreCase(placement)
                        ? new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                        : new Dialog(activity);
                FrameLayout layout = new FrameLayout(activity);
                WebView webView = new WebView(activity);
                webView.loadUrl(link);
                layout.addView(webView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                Button closeButton = new Button(activity);
                closeButton.setText(activity.getString(R.string.txt_close));
                closeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        dismissAdvertisement(tag);
                    }
                });
                layout.addView(closeButton, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                        android.view.Gravity.TOP | android.view.Gravity.END));
                dialog.setContentView(layout);
                dialog.show();
            }
        });
    }

    // ==========================================================================================
    // Text
    // ==========================================================================================

    /**
     * Encodes user text for a request (URL encoding of UTF-8); decodeText reverses it.
     */
    public static String encodeText(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Decodes text stored by encodeText for display. Text that is not in that form (e.g. "null")
     * is returned as it is.
     */
    public static String decodeText(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * A code such as "FAMILY_FRIEND" as words: "Family Friend".
     */
    public static String capitalize(String code) {
        if (code == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String word : code.trim().toLowerCase(Locale.ENGLISH).split("[_\\s]+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    /**
     * The value left-padded with zeros to the given length.
     */
    public static String toFixedLength(String value, int length) {
        StringBuilder sb = new StringBuilder(value == null ? "" : value);
        while (sb.length() < length) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /**
     * The MD5 of the password as lower-case hex, as the server stores passwords.
     */
    public static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return bytesToHex(digest, digest.length).toLowerCase(Locale.ENGLISH);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A password must hold at least one letter and one digit (callers check the length).
     */
    public static boolean isValidPassword(String password) {
        return password != null && password.matches(".*[A-Za-z].*") && password.matches(".*[0-9].*");
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Random upper-case letters and digits, e.g. the code the user types back on the
     * forgot-password screen.
     */
    public static String generateRandomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * Whether the file's extension is one of the given kind, "image" or "video".
     */
    public static boolean isSupportedFileType(String path, String kind) {
        if (path == null || path.lastIndexOf('.') < 0) {
            return false;
        }
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
        if ("image".equalsIgnoreCase(kind)) {
            return ext.matches("jpg|jpeg|png|gif|bmp|webp");
        }
        if ("video".equalsIgnoreCase(kind)) {
            return ext.matches("mp4|3gp|mkv|mov|avi|webm");
        }
        return false;
    }

    // ==========================================================================================
    // Card readers
    // ==========================================================================================

    /**
     * Hex text (blanks ignored) as bytes, e.g. an APDU command.
     */
    public static byte[] hexToBytes(String hex) {
        String clean = hex.replaceAll("\\s", "");
        byte[] bytes = new byte[clean.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(clean.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * The first length bytes as upper-case hex.
     */
    public static String bytesToHex(byte[] bytes, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            sb.append(String.format("%02X", bytes[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * The text of a card response given as hex. Thai ID cards store text in TIS-620; a trailing
     * status word 90 00 is not text and is dropped, and the padding is trimmed.
     */
    public static String hexToString(String hex) {
        String data = hex.replaceAll("\\s", "");
        if (data.length() >= 4 && data.toUpperCase(Locale.ENGLISH).endsWith("9000")) {
            data = data.substring(0, data.length() - 4);
        }
        try {
            return new String(hexToBytes(data), "TIS-620").trim();
        } catch (UnsupportedEncodingException e) {
            return new String(hexToBytes(data)).trim();
        }
    }

    // ==========================================================================================
    // Dates
    // ==========================================================================================

    /** A server date-time as "dd MMM yyyy, hh:mm a"; other text is returned unchanged. */
    public static String formatDateTime(String value) {
        Date date = parseServerDate(value);
        return date == null ? value : DateUtils.formatDate(DISPLAY_DATE_TIME, date);
    }

    /** The date of a server date or date-time as "dd MMM yyyy"; other text is returned unchanged. */
    public static String formatDate(String value) {
        Date date = parseServerDate(value);
        return date == null ? value : DateUtils.formatDate(DISPLAY_DATE, date);
    }

    /** A server date as "dd-MMM-yyyy", the form the date fields of the booking screens parse. */
    public static String isoDateToDisplayDateShort(String value) {
        Date date = parseServerDate(value);
        return date == null ? value : DateUtils.formatDate(INPUT_DATE, date);
    }

    /** A server time ("HH:mm:ss") as "hh:mm a"; other text is returned unchanged. */
    public static String formatTime(String value) {
        if (value == null) {
            return null;
        }
        for (String pattern : SERVER_TIME_PATTERNS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
                format.setLenient(false);
                return DateUtils.formatDate(DISPLAY_TIME, format.parse(value.trim()));
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return value;
    }

    /**
     * A server date-time relative to now, e.g. "5 minutes ago, 10:30 AM".
     */
    public static String formatRelativeDateTime(Context context, String value) {
        Date date = parseServerDate(value);
        if (date == null) {
            return value;
        }
        return android.text.format.DateUtils.getRelativeDateTimeString(context, date.getTime(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.WEEK_IN_MILLIS, 0)
                .toString();
    }

    /** Now as "dd MMM yyyy, hh:mm a". */
    public static String getCurrentDateTime() {
        return DateUtils.formatNow(DISPLAY_DATE_TIME);
    }

    private static Date parseServerDate(String value) {
        if (value == null) {
            return null;
        }
        for (String pattern : SERVER_DATE_PATTERNS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
                format.setLenient(false);
                return format.parse(value.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    // ==========================================================================================
    // Device and images
    // ==========================================================================================

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void vibrate(Context context, int milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(milliseconds);
        }
    }

    /**
     * A copy of base with overlay drawn at its centre, e.g. a logo on a QR code.
     */
    public static Bitmap overlayBitmap(Bitmap base, Bitmap overlay) {
        Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(base, 0, 0, null);
        canvas.drawBitmap(overlay, (base.getWidth() - overlay.getWidth()) / 2f,
                (base.getHeight() - overlay.getHeight()) / 2f, null);
        return result;
    }
}
