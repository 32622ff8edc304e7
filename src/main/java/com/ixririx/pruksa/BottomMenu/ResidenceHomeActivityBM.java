/*
 * Hosts the resident home screen: a five-tab bottom navigation that swaps fragments in
 * frame_container, plus listeners for connectivity, push messages, nearby boom gates and panic
 * alerts. onCreate loads the stored session and cached account settings, registers the broadcast
 * receivers, starts the lift, lock and gate access fetches, and picks the first fragment from the
 * caller extra it was launched with. A push either goes to a tab or dialog or, when account
 * settings are not ready, starts a chain of parseAccountsInfo, SetSelectedLoginTask and
 * GetAccountSettingTask. That chain ends by relaunching the matching home activity with the
 * notification extras. Panic pushes drive controlAlarm, which loops a ringtone or a MediaPlayer
 * with vibration until a dialog button or a cancel push turns it off. The AsyncTask inner classes
 * share the activity's requestParams, response and success fields and report back on the main
 * thread through onPostExecute.
 */
package com.ixririx.pruksa.BottomMenu;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixririx.pruksa.BLE_lift.BLEBoomGateService;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.Tab_PageViewer.TabMyVisitsInfoFragment;
import com.ixririx.pruksa.Tab_PageViewer.TabPaymentFragment;
import com.ixririx.pruksa.Tab_PageViewer.TabResidentEmergencyHistoryFragment;
import com.ixririx.pruksa.Tab_PageViewer.TabResidentSecurityInfoFragment;
import com.ixririx.pruksa.Tab_PageViewer.TabResidentVisitorsFragment;
import com.ixririx.pruksa.Tab_PageViewer.TabSecurityCompanyInfoFragment;
import com.ixririx.pruksa.activity.BoomGateNearbyActivity;
import com.ixririx.pruksa.activity.DefectReportRateReviewActivity;
import com.ixririx.pruksa.activity.NoInternetConnectionActivity;
import com.ixririx.pruksa.activity.ResidentKeyCollectionRatingActivity;
import com.ixririx.pruksa.entity.NotificationSettings;
import com.ixririx.pruksa.fragment.AboutFragment;
import com.ixririx.pruksa.fragment.Admin.PollListingFragment;
import com.ixririx.pruksa.fragment.Admin.PollResultNewFragment;
import com.ixririx.pruksa.fragment.Admin.SharedPollFragment;
import com.ixririx.pruksa.fragment.AnnouncementNewFragment;
import com.ixririx.pruksa.fragment.CameraListingFragment;
import com.ixririx.pruksa.fragment.CameraSelectionFragment;
import com.ixririx.pruksa.fragment.CommitteeMemberFragment;
import com.ixririx.pruksa.fragment.CommunityFormsResponseDetailsFragment;
import com.ixririx.pruksa.fragment.CommunityFormsResponseListingFragment;
import com.ixririx.pruksa.fragment.CommunityFormsViewEditFragment;
import com.ixririx.pruksa.fragment.DefectReportAdminRemarkFragment;
import com.ixririx.pruksa.fragment.DefectReportCloseTicketFragment;
import com.ixririx.pruksa.fragment.DefectReportDetailsFragment;
import com.ixririx.pruksa.fragment.DefectReportInquiryProgressFragment;
import com.ixririx.pruksa.fragment.DefectReportInquiryReplyFragment;
import com.ixririx.pruksa.fragment.DefectReportItemDetailsFragment;
import com.ixririx.pruksa.fragment.DefectReportItemListingFragment;
import com.ixririx.pruksa.fragment.DefectReportJointInspectionScheduleFragment;
import com.ixririx.pruksa.fragment.DefectReportJointInspectionSelectTimeFragment;
import com.ixririx.pruksa.fragment.DefectReportLinkedTicketListingFragment;
import com.ixririx.pruksa.fragment.DefectReportListingFragment;
import com.ixririx.pruksa.fragment.DefectReportRateReviewFragment;
import com.ixririx.pruksa.fragment.DefectReportScheduleHistoryListingFragment;
import com.ixririx.pruksa.fragment.DefectReportTicketSignatureFragment;
import com.ixririx.pruksa.fragment.DoorAccessListingFragment;
import com.ixririx.pruksa.fragment.EmergencyAddNeighbourFragment;
import com.ixririx.pruksa.fragment.EmergencyContactCreateNewFragment;
import com.ixririx.pruksa.fragment.EmergencyContactDetailFragment;
import com.ixririx.pruksa.fragment.EmergencyContactEditFragment;
import com.ixririx.pruksa.fragment.EmergencyContactFragment;
import com.ixririx.pruksa.fragment.EmergencyHistoryFragment;
import com.ixririx.pruksa.fragment.EventDetailAddInquiryFragment;
import com.ixririx.pruksa.fragment.EventDetailReplyInquiryFragment;
import com.ixririx.pruksa.fragment.EventDetailsFragment;
import com.ixririx.pruksa.fragment.EventListingFragment;
import com.ixririx.pruksa.fragment.EventNoticeListingFragment;
import com.ixririx.pruksa.fragment.FacilitiesFragment;
import com.ixririx.pruksa.fragment.FacilityBookingFragment;
import com.ixririx.pruksa.fragment.HelpFragment;
import com.ixririx.pruksa.fragment.IAmVisitor.TabMyVisitsInfoFragmentForVisitor;
import com.ixririx.pruksa.fragment.ImportantContactTabFragment;
import com.ixririx.pruksa.fragment.ImportantDocumentTabFragment;
import com.ixririx.pruksa.fragment.LiftAccessListingFragment;
import com.ixririx.pruksa.fragment.MoreUserMenuFragment;
import com.ixririx.pruksa.fragment.MyAccount.MyVisitDetail2;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.pruksa.fragment.NeighbourhoodInformationFragmentNew;
import com.ixririx.pruksa.fragment.NotificationFragment;
import com.ixririx.pruksa.fragment.PanicEventAddCommentFragment;
import com.ixririx.pruksa.fragment.PanicEventDetailsNewFragment;
import com.ixririx.pruksa.fragment.PanicEventLocationFragment;
import com.ixririx.pruksa.fragment.PanicEventViewAllCommentsFragment;
import com.ixririx.pruksa.fragment.PreRegistration1FragmentNew;
import com.ixririx.pruksa.fragment.PreRegistration2Fragment;
import com.ixririx.pruksa.fragment.ReportEditProgressUpdateFragment;
import com.ixririx.pruksa.fragment.ReportListingFragment;
import com.ixririx.pruksa.fragment.Residence.AccountStatementListingFragment;
import com.ixririx.pruksa.fragment.Residence.AddResidentFragment;
import com.ixririx.pruksa.fragment.Residence.ResidentGuardHouseInfoFragment;
import com.ixririx.pruksa.fragment.Residence.ContactNumberAddEditFragment;
import com.ixririx.pruksa.fragment.Residence.FavouriteVisitorDetailFragment;
import com.ixririx.pruksa.fragment.Residence.FavouriteVisitorListingFragment;
import com.ixririx.pruksa.fragment.Residence.FavouriteVisitorUpdateExistingFragment;
import com.ixririx.pruksa.fragment.Residence.InformationFragment;
import com.ixririx.pruksa.fragment.Residence.InvitationFragment;
import com.ixririx.pruksa.fragment.Residence.InviteGuestFragment;
import com.ixririx.pruksa.fragment.Residence.InvitedNeighbourDetailsFragment;
import com.ixririx.pruksa.fragment.Residence.MultipleInvitationFragment;
import com.ixririx.pruksa.fragment.Residence.MyBookingDetailsFragment;
import com.ixririx.pruksa.fragment.Residence.MyBookingFragment;
import com.ixririx.pruksa.fragment.Residence.MyCalendarFragment;
import com.ixririx.pruksa.fragment.Residence.MyPaymentAddFragment;
import com.ixririx.pruksa.fragment.Residence.MyPaymentFragment;
import com.ixririx.pruksa.fragment.Residence.MyUnitResidentProfileFragment;
import com.ixririx.pruksa.fragment.Residence.MyUnitResidentsListFragmentNew;
import com.ixririx.pruksa.fragment.Residence.PanicButtonNewFragment;
import com.ixririx.pruksa.fragment.Residence.PanicButtonTestFragment;
import com.ixririx.pruksa.fragment.Residence.ProfileFragment;
import com.ixririx.pruksa.fragment.Residence.ResidenceHomeBottomMenuFragment;
import com.ixririx.pruksa.fragment.Residence.ResidentKeyCollectionHistoryFragment;
import com.ixririx.pruksa.fragment.Residence.ResidentKeyCollectionMainFragment;
import com.ixririx.pruksa.fragment.Residence.ResidentKeyCollectionOnlineBookingCalendarFragment;
import com.ixririx.pruksa.fragment.Residence.ResidentKeyCollectionRatingFragment;
import com.ixririx.pruksa.fragment.Residence.ResidentVisitorProfileFragment;
import com.ixririx.pruksa.fragment.Residence.VehicleDetailsFragment;
import com.ixririx.pruksa.fragment.SecurityUserProfileFragment;
import com.ixririx.pruksa.fragment.TabReportFragment;
import com.ixririx.pruksa.fragment.TermsOfUseFragment;
import com.ixririx.pruksa.fragment.UserGuideListingFragment;
import com.ixririx.pruksa.fragment.ViewAnnouncementFragment;
import com.ixririx.pruksa.fragment.WebviewFragment;
import com.ixririx.pruksa.gcm.ServerUtilities;
import com.ixririx.pruksa.gcm.WakeLocker;
import com.ixririx.pruksa.helper.CircleImageView;
import com.ixririx.pruksa.merchant.ExploreFragment;
import com.ixririx.pruksa.merchant.FavouriteFragment;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CheckSession;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public static fields hold state that outlives any one instance and can be read without one.
 * isActive tracks whether the screen has resumed and not been destroyed, offlineMode and
 * noInternetShown hold the connectivity state, and appContext points at the most recently created
 * instance.
 */
@SuppressWarnings("deprecation")
public class ResidenceHomeActivityBM extends AppCompatActivity {
    /**
     * Built and connected at the end of onCreate and disconnected in onDestroy. wearNodesCheck
     * blocks on it from a background thread to list the connected wearable nodes.
     */
    GoogleApiClient wearApiClient;
    /**
     * Id for the next voice unlock notification. showVoiceUnlockNotification posts under it and
     * then adds one, so each post gets a new id (1, then 2, and so on) and earlier notifications
     * stay listed instead of being replaced.
     */
    public static int notificationId = 1;
    public static String channelId = "test_channel_01";
    /**
     * Refilled by each wearNodesCheck run on its background thread; only its size is used, to set
     * wearConnected.
     */
    protected ArrayList<String> wearNodeIds;
    /**
     * Written by the wearNodesCheck thread: true once at least one wearable node answered as
     * connected, false when none did.
     */
    public static boolean wearConnected = false;
    /**
     * True from onResume until onDestroy; onPause does not clear it.
     */
    public static boolean isActive = false;
    /**
     * Reset to false whenever startBoomGateService registers the gate receiver. On exit from the
     * home fragment, a false value together with an active service tick makes the exit path cancel
     * the service countdown and send the start_scan broadcast.
     */
    public static boolean boomGateScanStopped = false;
    public static boolean boomGateScanning = false;
    /**
     * Time of the last back press on the home fragment, in milliseconds. It is static, so it
     * persists across instances; a second press within 2000 ms of it leaves the app.
     */
    private static long lastBackPressTime = 0;
    /**
     * Set to the activity itself in onCreate and returned by getAppContext, so it holds the
     * instance created last rather than the application context.
     */
    static Context appContext;
    /**
     * Banner holding the go-online text, shown when the connection returns while in offline mode.
     * It is static and reassigned in each onCreate.
     */
    private static RelativeLayout connectionEstablishedLayout;
    private String tag = "ResidenceHomeActivityBM";
    /**
     * sAction values the web service requests below send; each request task receives one through
     * its constructor.
     */
    private String stopPanicAction = "stopPanicAlert";
    private String bleLiftAccessAction = "getBleLiftAcess";
    private String smartAccessAction = "getSmartAccess";
    private String setSelectedLoginAction = "setSelectedLogin";
    private String accountSettingAction = "getAccountSetting";
    private String panicEventDetailAction = "getPanicEventDetail2";
    private String acknowledgePanicAction = "acknowledgePanicIncident";
    /**
     * Static, so they persist across instances, and reset to false in each onCreate. offlineMode
     * is set by the GO_OFFLINE_MODE broadcast and cleared by the go-online text; noInternetShown
     * keeps the no-internet screen from being launched again while the connection stays down.
     */
    public static boolean offlineMode, noInternetShown = false;
    /**
     * Both are opened on the same preference file in onCreate: appPrefs supplies the language code
     * and ratePrefs the state of a rating screen left open.
     */
    private SharedPreferences appPrefs, ratePrefs;
    /**
     * Set in onPause so the next onResume reruns the session check.
     */
    private boolean paused = false;
    private String userType, companyProfileId, userGender, userIdLicense = "";
    private String deviceId, token, userId, unitId, unitName, companyId, companyType, cloudCompanyId, username, userPhoto, companyName, companyLogo;
    private String sessionUserType, sessionCompanyName, sessionCompanyLogo, sessionCloudCompanyId, accountsInfo, accountCount, profileIdsExtra;
    SharedPreferences.Editor prefsEditor;
    /**
     * Set only by loadModuleAvailability from the stored availability map. They start false and
     * nothing here sets them back, so they only reflect modules marked Y.
     */
    private boolean smartLockAvailable = false, liftAvailable = false, gateAvailable = false;
    /**
     * Reused for two targets: the BLEBoomGateService intent in startBoomGateService and the
     * BoomGateNearbyActivity intent in the gate receiver.
     */
    Intent boomGateIntent;
    /**
     * Home screen chosen by SetSelectedLoginTask from the selected account's user type; it carries
     * the notification extras into the relaunch.
     */
    private Intent nextIntent;
    private String androidId, profileId;
    private String regId = "", notificationTitle, notificationContent, notificationType, notificationTypeId;
    /**
     * lastTabIndex is the tab whose fragment is shown, and resetCurrentTab sets it to -1 so the
     * next tab tap always rebuilds its fragment. notificationCount holds the badge value fetched
     * by fetchNotificationCount.
     */
    private int notificationCount = 0, tabOffset = 0, currentTabIndex, lastTabIndex = 0;
    /**
     * Shared by the request tasks below. Some put their keys into this same object, where put
     * replaces any value already held under that key, and others assign a new object before
     * filling it.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Latest web service reply, written by whichever task's background step ran last.
     */
    HashMap<String, Object> response;
    ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageView photoImage;
    /**
     * Holds whichever panic dialog was built last, the alert or the turn-off dialog; the button
     * handlers dismiss it through this field.
     */
    private AlertDialog panicDialog;
    private ProgressDialog progressDialog;
    /**
     * Holds stopPanic, iPanicId, emergencyType and panicStart for a panic alert started earlier;
     * stopPushAlertTask clears the whole file once the server confirms the stop.
     */
    private SharedPreferences panicPrefs;
    private boolean stopPanic;
    /**
     * Panic id read from panicPrefs in onCreate, 0 when none is stored, and sent by
     * stopPushAlertTask. Method parameters named panicId are server id strings and shadow this
     * field.
     */
    private int panicId = 0;
    // Panic Details
    private String panicEmergencyType = "", panicStartTime = "", panicLocation, panicLatitude, panicLongitude, panicStart, panicEnd, acknowledged, acknowledgedType, acknowledgedTime;
    // Panic Photo Path
    private String panicPhoto1, panicPhoto2, panicPhoto3, panicPhoto4;
    // SenderDetails
    private String senderDetail, senderName, senderGender, senderPhoto, senderMobile, senderUnit, senderUnitLatitude, senderUnitLongitude;

    private String contacts;
    /**
     * Address of the last gate reported by the boom gate service, passed on to
     * BoomGateNearbyActivity.
     */
    private String boomGateAddress;
    /**
     * Keeps boomGateReceiver from being registered twice and tells onDestroy whether to unregister
     * it.
     */
    private boolean boomGateReceiverRegistered = false;
    /**
     * dataArray and success are written by the tasks' background threads and read in their
     * onPostExecute on the main thread. accessSuccess is kept apart from success and is used only
     * by the lock and lift fetches.
     */
    JSONArray dataArray;
    Boolean success, accessSuccess;
    /**
     * One map per user type per account entry, built by parseAccountsInfo; the map keys match the
     * fields copied back into the activity when a profile id matches.
     */
    ArrayList<HashMap<String, Object>> accountList = new ArrayList<>();
    /**
     * Tracks which notification dialogs are pending, triggered or on hold; its flags are copied
     * into the booleans below whenever a push is handled.
     */
    private NotificationSettings notificationSettings;
    /**
     * Copied from the launch extras when they include from. SetSelectedLoginTask forwards them
     * onto the next home screen, so the notification is still handled after the relaunch.
     */
    private String fromExtra = "", callerExtra = "", notificationIdExtra = "", extraTitle = "", extraBody = "";
    private LinearLayout dialogLayout, bottomNavLayout;
    private RelativeLayout loadingLayout;
    /**
     * Push token registration task, started in onCreate and cancelled in onDestroy.
     */
    AsyncTask<Void, Void, Boolean> registrationTask;
    /**
     * Used with repeat index 0: no delay, 500 ms of vibration, 1000 ms pause, then back to the
     * start until vibrator.cancel() runs.
     */
    private long[] vibratePattern = new long[]{0, 500, 1000};
    private Locale locale;
    private CharSequence title;
    private boolean usingMediaPlayer = false;
    /**
     * Fixed choices offered by the voice reply input on the wearable action.
     */
    private CharSequence[] voiceChoices = {"Unlock", "No"};
    /**
     * Copies of the NotificationSettings flags, refreshed in onCreate and in
     * handleNotificationType. The acknowledge task reads moduleOrSystem and dialogOnHold to decide
     * whether a held setting dialog is shown next.
     */
    private boolean rateAndReview = false, moduleOrSystem = false, panicOrSirenkit = false, dialogOnHold = false, dialogTriggered = false;
    private String languageCode;
    private TextView goOnlineText;
    /**
     * Reads and writes the cached account settings, lock and lift details and the module
     * availability map. Created in onCreate, and created again before parseAccountsInfo runs for a
     * push launch.
     */
    private AccountSettingManager accountSettingManager;
    /**
     * Receives connectivity, Wi-Fi state and GO_OFFLINE_MODE broadcasts; registered in onCreate
     * with createNetworkFilter and unregistered in onDestroy.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // isConnectedOrConnecting also counts a link still being set up as connected; a null
            // active network counts as disconnected.
            boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
            Log.d(tag, "isconnected: " + isConnected);
            // Both system actions get the same handling; the GO_OFFLINE_MODE action is handled in
            // the last branch.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) || intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                if (isConnected) {
                    Log.d(tag, "connection established");
                    // With module settings loaded, a restored connection is acted on only when one
                    // of these five modules is enabled; with none loaded the same reaction happens
                    // without that check. moduleSettings must hold an entry for each of the five
                    // keys once it is non-empty.
                    if (!CommonUtilities.moduleSettings.isEmpty()) {
                        if (CommonUtilities.moduleSettings.get("SMART_LOCK").isEnabled() || CommonUtilities.moduleSettings.get("SMART_BARRIER").isEnabled() || CommonUtilities.moduleSettings.get("BLE_LIFT").isEnabled() || CommonUtilities.moduleSettings.get("PANIC_BUTTON").isEnabled() || CommonUtilities.moduleSettings.get("SMART_TURNSTILE").isEnabled()) {
                            // In offline mode the banner invites the user back online. Otherwise
                            // the banner is hidden and a broadcast tells the no-internet screen to
                            // close.
                            if (offlineMode)
                                connectionEstablishedLayout.setVisibility(View.VISIBLE);
                            else {
                                connectionEstablishedLayout.setVisibility(View.GONE);
                                Intent finishIntent = new Intent("FINISH_NO_INTERNET_CONNECTION_ACTIVITY");
                                sendBroadcast(finishIntent);
                            }
                        }
                    } else {
                        if (offlineMode)
                            connectionEstablishedLayout.setVisibility(View.VISIBLE);
                        else {
                            connectionEstablishedLayout.setVisibility(View.GONE);
                            Intent finishIntent = new Intent("FINISH_NO_INTERNET_CONNECTION_ACTIVITY");
                            sendBroadcast(finishIntent);
                        }
                    }
                } else {
                    // On a lost connection the no-internet screen is launched once, guarded by
                    // noInternetShown. In offline mode only the banner is hidden, since there is
                    // no connection to go back to.
                    if (!CommonUtilities.moduleSettings.isEmpty()) {
                        if (CommonUtilities.moduleSettings.get("SMART_LOCK").isEnabled() || CommonUtilities.moduleSettings.get("SMART_BARRIER").isEnabled() || CommonUtilities.moduleSettings.get("BLE_LIFT").isEnabled() || CommonUtilities.moduleSettings.get("PANIC_BUTTON").isEnabled() || CommonUtilities.moduleSettings.get("SMART_TURNSTILE").isEnabled()) {
                            if (!noInternetShown && !offlineMode) {
                                Log.d(tag, "with module setting no internet connection");
                                Intent i = new Intent(ResidenceHomeActivityBM.this, NoInternetConnectionActivity.class);
                                startActivity(i);
                                noInternetShown = true;
                            } else {
                                if (offlineMode)
                                    connectionEstablishedLayout.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        if (!noInternetShown && !offlineMode) {
                            Log.d(tag, "with no module setting no internet connection");
                            Intent i = new Intent(ResidenceHomeActivityBM.this, NoInternetConnectionActivity.class);
                            startActivity(i);
                            noInternetShown = true;
                        } else {
                            if (offlineMode)
                                connectionEstablishedLayout.setVisibility(View.GONE);
                        }
                    }
                }
            } else if (intent.getAction().equals("GO_OFFLINE_MODE")) {
                // Offline mode hides the bottom navigation; the go-online text set up in
                // setGoOnlineListener shows it again.
                offlineMode = true;
                bottomNavLayout.setVisibility(View.GONE);
            }
        }
    };
    // Receives boom gates found by the boom gate service
    private BroadcastReceiver boomGateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(tag, "Boom Gate received");
            // Only the gate_found action is handled; its extras carry the gate's address and
            // device name.
            if (intent.getAction().equals("com.ixririx.pruksa.boomgate.gate_found")) {
                boomGateAddress = intent.getStringExtra("address");
                String gateName = intent.getStringExtra("device_name");
                Log.d(tag, "address get from boom gate service: " + boomGateAddress + ", name: " + gateName);

                // The static flag lets only the first report open the nearby-gate screen; this
                // class never clears it, so while it stays set later reports only update
                // boomGateAddress.
                if (!CommonUtilities.boomGateNearbyShown) {
                    Log.d(tag, "boom enter here");
                    CommonUtilities.boomGateNearbyShown = true;
                    boomGateIntent = new Intent(ResidenceHomeActivityBM.this, BoomGateNearbyActivity.class);
                    // CLEAR_TOP with SINGLE_TOP hands the intent to an existing
                    // BoomGateNearbyActivity at the top of the task instead of stacking a second
                    // copy.
                    boomGateIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    boomGateIntent.putExtra("address", boomGateAddress);
                    boomGateIntent.putExtra("device_name", gateName);
                    // Starts the wearable check on its own thread, which posts the voice unlock
                    // notification if a watch is connected; the nearby-gate screen opens without
                    // waiting for it.
                    wearNodesCheck();
                    startActivity(boomGateIntent);
                }
            }
        }
    };
    // Receives push messages to be handled on screen
    private final BroadcastReceiver displayMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WakeLocker.acquire(getApplicationContext());
            WakeLocker.release();
            // Reads the push fields into the activity's notification fields before dispatching by
            // type; a push without a type is not handled further.
            if (intent.getAction().equalsIgnoreCase("com.ixririx.pruksa.DISPLAY_MESSAGE")) {
                notificationContent = intent.getExtras().getString("content");
                notificationTitle = intent.getExtras().getString("title");
                notificationType = intent.getExtras().getString("type");
                notificationTypeId = intent.getExtras().getString("typeid");
                String profileIds = intent.getExtras().getString("profileids");
                intent.getExtras().getString("notificationid");
                Log.d(tag, "profileid: " + profileId + " " + profileIds);
                if (notificationType != null) {
                    handleNotificationType(notificationType, notificationTypeId);
                }
            }
        }
    };
    /**
     * Created with the activity on the main thread, so alarmRunnable also runs on the main thread.
     */
    private Handler alarmHandler = new Handler();
    /**
     * True while the alarm sounds by either path. controlAlarm checks it so a repeated on call
     * keeps the running alarm, and off only stops one that is running.
     */
    private boolean alarmPlaying = false;
    private String panicDetail;
    private Runnable alarmRunnable = null;

    /**
     * Registers the gate receiver before starting the scan service, so a gate found right away is
     * not missed, and starts BLEBoomGateService only if it is not already running. Does nothing
     * unless the account has the gate module and boom gate use is enabled. Called from
     * requestAccessSettings when lock details are cached, or after GetSmartAccessTask finishes.
     */
    private void startBoomGateService() {
        if (gateAvailable && CommonUtilities.boomGateEnabled) {
            if (!boomGateReceiverRegistered) {
                registerAppReceiver(boomGateReceiver, createBoomGateFilter());
                boomGateReceiverRegistered = true;
                boomGateScanStopped = false;
                Log.d(tag, "boom gate receiver registered");
            }
            boomGateIntent = new Intent(this, BLEBoomGateService.class);
            if (!isServiceRunning(BLEBoomGateService.class)) {
                startService(boomGateIntent);
            }
        }
    }

    /**
     * Makes sure lift and lock details are cached before the gate scan starts, fetching whatever
     * is missing. Lift details come first: if missing, GetLiftAccessTask runs and chains
     * GetSmartAccessTask, which then starts the gate service. With lift details cached, or no lift
     * module, a cached lock entry starts the gate service at once and a missing one is fetched
     * first. Example: lift available with nothing cached runs lift fetch, then lock fetch, then
     * startBoomGateService.
     */
    private void requestAccessSettings() {
        if (liftAvailable || smartLockAvailable || gateAvailable) {
            if (liftAvailable) {
                if (accountSettingManager.getLiftDetails() != null && !accountSettingManager.getLiftDetails().isEmpty()) {
                    if (smartLockAvailable || liftAvailable) {
                        if (accountSettingManager.getLockDetails() != null && !accountSettingManager.getLockDetails().isEmpty())
                            startBoomGateService();
                        else
                            new GetSmartAccessTask(smartAccessAction, token, "RESIDENT").execute();
                    }
                } else {
                    new GetLiftAccessTask(bleLiftAccessAction, token, "RESIDENT").execute();
                }
            } else {
                // liftAvailable is false here, so this depends on a lock or a gate being
                // available.
                if (smartLockAvailable || gateAvailable) {
                    if (accountSettingManager.getLockDetails() != null && !accountSettingManager.getLockDetails().isEmpty())
                        startBoomGateService();
                    else
                        new GetSmartAccessTask(smartAccessAction, token, "RESIDENT").execute();
                }
            }
        }
    }

    /**
     * Posts a Boom Gate Nearby notification whose action, shown on a wearable, lets the user
     * answer Unlock or No by choice or voice. The answer comes back as a broadcast to this app
     * with the reply under the extra_voice_reply key. Called from the wearNodesCheck thread only
     * after a connected node is found.
     */
    private void showVoiceUnlockNotification() {
        Intent replyIntent;
        PendingIntent replyPendingIntent;

        replyIntent = new Intent("com.pruksa.REPLY_ACTION");
        // Named to this app, so the reply reaches only its own receiver. From Android 14 a mutable
        // PendingIntent whose intent names neither a package nor a component is refused.
        replyIntent.setPackage(getPackageName());
        replyIntent.putExtra("com.ixririx.pruksa.EXTRA_REPLY_TEXT", "Notification ID is " + notificationId);
        // FLAG_CANCEL_CURRENT with request code 0 cancels the PendingIntent of any earlier voice
        // unlock notification, so only the newest action can deliver a reply. RemoteInput needs a
        // mutable PendingIntent to attach the reply, and from API 31 that must be asked for with
        // FLAG_MUTABLE.
        replyPendingIntent = PendingIntent.getBroadcast(this, 0, replyIntent, PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
        RemoteInput.Builder remoteInputBuilder = new RemoteInput.Builder("extra_voice_reply");
        remoteInputBuilder.setLabel("Actions");
        remoteInputBuilder.setChoices(voiceChoices);
        RemoteInput remoteInput = remoteInputBuilder.build();

        // Create the reply action and add the remote input.
        NotificationCompat.Action.WearableExtender wearableOptions = new NotificationCompat.Action.WearableExtender();
        // These hints only change how a wearable presents the action: inline, and as one that
        // opens an activity.
        wearableOptions.setHintDisplayActionInline(true);
        wearableOptions.setHintLaunchesActivity(true);

        NotificationCompat.Action.Builder actionBuilder =
                new NotificationCompat.Action.Builder(R.drawable.icn_action_voice,
                        "Voice Unlock", replyPendingIntent);
        actionBuilder.addRemoteInput(remoteInput);
        actionBuilder.extend(wearableOptions);
        // Generated smart replies are off, so only the two fixed choices or dictated text are
        // offered.
        actionBuilder.setAllowGeneratedReplies(false);
        NotificationCompat.Action action = actionBuilder.build();

        // Build the notification and add the action via WearableExtender.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId);
        // Auto-cancel removes the notification once the user taps it.
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher1).setContentTitle("Boom Gate Nearby")
                .setContentText("Unlock?").setChannelId(channelId).setAutoCancel(true);

        NotificationCompat.WearableExtender style = new NotificationCompat.WearableExtender();
        style.addAction(action);
        notificationBuilder.extend(style);

        // Pattern attached to the notification: 700 ms wait, 700 ms vibration, 700 ms pause. The
        // direct 500 ms vibration below runs on the phone at once, apart from the notification.
        long[] vibPow = {700, 700, 700};
        notificationBuilder.setVibrate(vibPow);
        ((Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);

        // Get an instance of the NotificationManager service
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(this);

        // Build the notification and issues it with notification manager.
        notificationBuilder.setAutoCancel(true);
        notificationManager.notify(notificationId, notificationBuilder.build());
        // The id advances after posting: a first call posts id 1 and leaves 2 for the next.
        notificationId = notificationId + 1;
    }

    /**
     * Shows a non-cancelable dialog with the sender's photo, name, unit and panic start time,
     * styled by type and acknowledgement state. It is filled from the fields parsed by
     * GetPanicEventDetail2Task. Both buttons close the panic entry in notificationSettings and
     * stop the alarm; Acknowledge then reports to the server, while View Details relaunches this
     * activity to open the panic detail.
     */
    private void showPanicAlertDialog(final String type, final String panicId, String photo, String gender, String name, String address, String panicLocation, String panicStart, String acknowledged) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_notification_panic_alert, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(dialogView);
        builder.setCancelable(false);
        // Find views
        LinearLayout llRoot = dialogView.findViewById(R.id.layout_root);
        CircleImageView imgPhoto = dialogView.findViewById(R.id.img_photo);
        TextView tvName = dialogView.findViewById(R.id.tv_name);
        TextView tvCurrentAddress = dialogView.findViewById(R.id.tv_current_location);
        TextView txtResidentAddress = dialogView.findViewById(R.id.txt_resident_address);
        TextView tvResidentAddress = dialogView.findViewById(R.id.tv_resident_address);
        TextView tvDateTime = dialogView.findViewById(R.id.tv_panic_alarm_triggered_datetime);
        Button btnAcknowledge = dialogView.findViewById(R.id.btn_acknowledge);
        Button btnViewDetails = dialogView.findViewById(R.id.btn_view_details);

        // Any exception while filling views, such as a null argument, is logged and skipped; the
        // dialog is still built and shown with whatever was set by then.
        try {
            // The text null or an empty value means no photo, so a default image by gender is
            // shown: M gives male, F female, anything else male.
            if (photo.equals("null") || photo.equals("")) {
                if (gender.equalsIgnoreCase("M")) {
                    imgPhoto.setImageResource(R.drawable.default_photo_male_user);
                } else if (gender.equalsIgnoreCase("F")) {
                    imgPhoto.setImageResource(R.drawable.default_photo_female_user);
                } else {
                    imgPhoto.setImageResource(R.drawable.default_photo_male_user);
                }
            } else {
                // With a photo URL the gendered default goes in first, so it shows until
                // ImageLoader finishes loading the photo into the same view.
                if (gender.equalsIgnoreCase("M")) {
                    imgPhoto.setImageResource(R.drawable.default_photo_male_user);
                } else if (gender.equalsIgnoreCase("F")) {
                    imgPhoto.setImageResource(R.drawable.default_photo_female_user);
                } else {
                    imgPhoto.setImageResource(R.drawable.default_photo_male_user);
                }
                imageLoader.displayImage(photo, imgPhoto);
            }
            tvName.setText(name);
            // An empty location is shown as a dash.
            if (panicLocation.equalsIgnoreCase("")) {
                tvCurrentAddress.setText("-");
            } else {
                tvCurrentAddress.setText(panicLocation);
            }
            tvResidentAddress.setText(address);
            tvDateTime.setText(panicStart);

            // Types other than PANIC, such as PANIC_SIRENKIT, get the single-button styling and
            // keep the layout's own visibility for the acknowledge button and resident address
            // rows; only PANIC uses the acknowledgement state and shows those rows.
            if (!type.equalsIgnoreCase("PANIC")) {
                // The custom dialog backgrounds are applied only from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    llRoot.setBackgroundResource(R.drawable.common_dialog);
                    btnViewDetails.setBackgroundResource(R.drawable.common_dialog_button);
                }
            } else {
                // A value other than Y or N leaves the acknowledge button and backgrounds as the
                // layout defines them.
                if (acknowledged.equalsIgnoreCase("Y")) {
                    // Already acknowledged: only allow view details
                    btnAcknowledge.setVisibility(View.GONE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        llRoot.setBackgroundResource(R.drawable.common_dialog);
                        btnViewDetails.setBackgroundResource(R.drawable.common_dialog_button);
                    }
                } else if (acknowledged.equalsIgnoreCase("N")) {
                    // Not yet acknowledged: allow acknowledge
                    btnAcknowledge.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        llRoot.setBackgroundResource(R.drawable.common_dialog);
                        btnAcknowledge.setBackgroundResource(R.drawable.common_dialog_button_left);
                        btnViewDetails.setBackgroundResource(R.drawable.common_dialog_button_right);
                    }
                }
                txtResidentAddress.setVisibility(View.VISIBLE);
                tvResidentAddress.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e(tag, "" + e.getMessage());
        }

        panicDialog = builder.create();
        // A transparent window background lets the layout's own dialog backgrounds show without
        // the default frame around them.
        panicDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        panicDialog.show();

        btnAcknowledge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationSettings.closePanic(type, panicId);
                // Clears the static markers of a notification launch, so later screens no longer
                // treat this panic as pending.
                if (CommonUtilities.openedFromNotification) {
                    CommonUtilities.openedFromNotification = false;
                    CommonUtilities.notificationType = "";
                    CommonUtilities.notificationTypeId = "";
                }
                // alarmEnabled must be true before controlAlarm runs, because controlAlarm does
                // nothing otherwise.
                CommonUtilities.alarmEnabled = true;
                controlAlarm("off");
                // Acknowledge the panic incident and close the dialog
                acknowledgePanic(panicId);
                panicDialog.dismiss();
            }
        });
        btnViewDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationSettings.closePanic(type, panicId);
                if (CommonUtilities.openedFromNotification) {
                    CommonUtilities.openedFromNotification = false;
                    CommonUtilities.notificationType = "";
                    CommonUtilities.notificationTypeId = "";
                }
                CommonUtilities.alarmEnabled = true;
                controlAlarm("off");
                // In standard launch mode, CLEAR_TOP finishes this instance and creates a new one,
                // whose onCreate takes the NotificationDialogActivity branch and passes panicid to
                // the home fragment.
                Intent i = new Intent(ResidenceHomeActivityBM.this, ResidenceHomeActivityBM.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("caller", "NotificationDialogActivity");
                i.putExtra("panicid", panicId);
                startActivity(i);
                panicDialog.dismiss();
            }
        });
    }

    /**
     * Replaces the stored login session with the selected account. clearSession runs first, so
     * nothing of the previous account survives; user-level values such as token, name, photo and
     * account list come from this activity's fields, and the account-level ones from the
     * arguments.
     */
    private void saveSession(String userType, String companyId, String cloudCompanyId, String companyBusinessType, String companyType, String companyName, String selectedCompanyId, String companyLogo, String unitName, String propertyId, String companyProfileId) {
        SessionManager session;
        // Session Manager
        session = new SessionManager(this);
        session.clearSession();
        session.saveFullLoginSession(token, userId, companyId, cloudCompanyId, companyBusinessType,
                companyType, userType, username, userGender, userIdLicense, companyName, selectedCompanyId, companyLogo,
                userPhoto, accountsInfo, accountCount, unitName, propertyId, companyProfileId);
    }

    /**
     * Scans the services the ActivityManager reports as running and matches on class name. From
     * API 26 getRunningServices lists only the caller's own services, which still covers
     * BLEBoomGateService.
     */
    private boolean isServiceRunning(Class<BLEBoomGateService> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * State for controlAlarm: vibrator and audioManager are fetched again on each call, ringtone
     * backs the normal path and alarmPlayer the MediaPlayer path.
     */
    private Vibrator vibrator;
    private AudioManager audioManager;
    private Ringtone ringtone;
    private MediaPlayer alarmPlayer;

    /**
     * Starts the panic alarm for on and stops it for off; any other value only rebuilds the
     * runnable. Nothing happens unless CommonUtilities.alarmEnabled is true. The normal path
     * raises the ring stream to max and replays the raw alarm ringtone every 250 ms with repeating
     * vibration. If the volume change throws SecurityException, usingMediaPlayer is set and a
     * looping MediaPlayer on the music stream is used instead, which off later stops and releases.
     */
    private void controlAlarm(String what) {
        if (CommonUtilities.alarmEnabled) {
            // Rebuilt on each call. While alarmPlaying is true it plays the ringtone again and
            // reposts itself after 250 ms; once it is false, it stops the ringtone and does not
            // repost.
            alarmRunnable = new Runnable() {
                @Override
                public void run() {
                    if (alarmPlaying) {
                        ringtone.play();
                        alarmHandler.postDelayed(alarmRunnable, 250);
                    } else {
                        ringtone.stop();
                    }
                }
            };

            //we need this to vibrate
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            try {
                if (what.equals("on")) {
                    // Flag 0 changes the volume without showing the volume panel. setStreamVolume
                    // throws SecurityException when the change would alter Do Not Disturb and the
                    // app lacks that access, which leads to the MediaPlayer path in the catch.
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
                    usingMediaPlayer = false;
                    try {
                        // A second on while the alarm plays keeps the running one instead of
                        // starting another ringtone.
                        if (!alarmPlaying) {
                            // Repeat index 0 loops vibratePattern until cancel().
                            vibrator.vibrate(vibratePattern, 0);
                            ringtone = RingtoneManager.getRingtone(this, Uri.parse("android.resource://com.ixririx.pruksa/" + R.raw.alarm));
                            alarmPlaying = true;
                            alarmHandler.post(alarmRunnable);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (what.equals("off")) {
                    // Vibration is cancelled for both paths; usingMediaPlayer records which path
                    // started the alarm.
                    vibrator.cancel();
                    if (!usingMediaPlayer) {
                        if (alarmPlaying) {
                            alarmPlaying = false;
                            alarmHandler.removeCallbacks(alarmRunnable);
                        }
                    } else {
                        if (alarmPlaying) {
                            alarmPlaying = false;
                            // The player is stopped, reset and released only while it is still
                            // playing; a released player can't be reused, so the next MediaPlayer
                            // start creates a new one.
                            if (alarmPlayer.isPlaying()) {
                                alarmPlayer.setLooping(false);
                                alarmPlayer.stop();
                                alarmPlayer.reset();
                                alarmPlayer.release();
                            }
                        }
                    }
                }
            } catch (SecurityException se) {
                Log.d(tag, "alarmSound Error: " + se.getMessage());
                usingMediaPlayer = true;
                // isPlaying on a player never created throws NullPointerException, and on a
                // released one IllegalStateException; either way a fresh player is created from
                // the raw alarm resource.
                try {
                    alarmPlayer.isPlaying();
                } catch (NullPointerException npe) {
                    alarmPlayer = MediaPlayer.create(this, R.raw.alarm);
                } catch (IllegalStateException ise) {
                    alarmPlayer = MediaPlayer.create(this, R.raw.alarm);
                }
                if (what.equals("on")) {
                    if (!alarmPlaying) {
                        alarmPlaying = true;
                        vibrator.vibrate(vibratePattern, 0);
                        // The music stream is raised because MediaPlayer plays on that stream by
                        // default.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                        alarmPlayer.start();
                        alarmPlayer.setLooping(true);
                    }
                }
            }
        }
    }

    /**
     * Shows a non-cancelable dialog for a panic alert still marked active in panicPrefs, with its
     * type and start time. Its only button dismisses the dialog and calls stopPushAlert, which
     * clears panicPrefs once the server confirms, so the dialog is not shown on the next launch.
     */
    private void showTurnOffPanicDialog(final String emergencyType, final String dateTime) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_turn_off_panic, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(dialogView);
        builder.setCancelable(false);

        TextView tvEmergencyType = dialogView.findViewById(R.id.tv_emergency_type);
        TextView tvDateTime = dialogView.findViewById(R.id.tv_panic_alarm_triggered_datetime);
        Button btnTurnOff = dialogView.findViewById(R.id.btn_turn_off);
        LinearLayout llRoot = dialogView.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llRoot.setBackgroundResource(R.drawable.common_dialog);
            btnTurnOff.setBackgroundResource(R.drawable.common_dialog_button);
        }

        panicDialog = builder.create();
        panicDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        panicDialog.show();
        tvEmergencyType.setText(emergencyType);
        tvDateTime.setText(dateTime);
        btnTurnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panicDialog.dismiss();
                stopPushAlert();
            }
        });
    }

    /**
     * Pops the back stack down to and including the entry at index, so 0 empties the whole stack;
     * an empty stack is left alone. popBackStack is queued like a commit, so a replace committed
     * right after it runs after the pop.
     */
    private void popBackStackEntry(int index) {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            int id = manager.getBackStackEntryAt(index).getId();
            manager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Dispatches a push received while this screen runs. MODULE_SETTING shows the update-setting
     * dialog only when one is triggered and none is on hold; the two rating types open their
     * rating screens with the type id; panic types start the alarm and fetch the event detail,
     * whose task shows the alert dialog; the cancel types stop the alarm. Other types are ignored.
     * The flags are read from notificationSettings first, so each call sees its latest state.
     */
    private void handleNotificationType(String type, String typeId) {
        rateAndReview = notificationSettings.isRateAndReview();
        moduleOrSystem = notificationSettings.isModuleOrSystem();
        panicOrSirenkit = notificationSettings.isPanicOrSirenkit();
        dialogOnHold = notificationSettings.isDialogOnHold();
        dialogTriggered = notificationSettings.isDialogTriggered();
        if (type.equalsIgnoreCase("MODULE_SETTING")) {
            if (dialogTriggered && !dialogOnHold) {
                notificationSettings.clearDialogTriggered();
                CommonUtilities.showUpdateSettingDialog(ResidenceHomeActivityBM.this, type, sessionUserType);
            }
        } else if (type.equalsIgnoreCase("KEY_COLLECTION_RATING") || type.equalsIgnoreCase("DEFECT_REPORT_RATING")) {
            Intent intent;
            if (type.equalsIgnoreCase("KEY_COLLECTION_RATING")) {
                intent = new Intent(this, ResidentKeyCollectionRatingActivity.class);
            } else {
                intent = new Intent(this, DefectReportRateReviewActivity.class);
            }
            intent.putExtra("fragment_from", tag);
            intent.putExtra("type_id", typeId);
            startActivity(intent);
        } else if (type.equalsIgnoreCase("PANIC_SIRENKIT") || type.equalsIgnoreCase("PANIC")) {
            // A setting dialog on hold is dismissed so the panic alert takes the screen;
            // CommonUtilities.settingDialog must be set whenever both flags are true.
            if (moduleOrSystem && dialogOnHold) {
                CommonUtilities.settingDialog.dismiss();
            }
            controlAlarm("on");
            getPanicEventDetail(type, typeId);
        } else if (type.equalsIgnoreCase("PANIC_CANCEL_SIRENKIT") || type.equalsIgnoreCase("PANIC_CANCEL")) {
            controlAlarm("off");
        }
    }

    /**
     * Returns the activity instance created last, set in onCreate, not the application context.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Filter for the gate_found broadcast sent by the boom gate service.
     */
    private static IntentFilter createBoomGateFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixririx.pruksa.boomgate.gate_found");
        return filter;
    }

    /**
     * Connectivity and Wi-Fi state changes come from the system; GO_OFFLINE_MODE comes from within
     * the app.
     */
    private static IntentFilter createNetworkFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction("GO_OFFLINE_MODE");
        return filter;
    }

    /**
     * From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED. System broadcasts such as
     * CONNECTIVITY_ACTION still arrive, but the custom actions must come from this app. On API 34
     * and above, registering without an export flag throws for receivers of non-system broadcasts.
     * CommonUtilities.registerAppReceiver, which the other screens share, holds that rule and the
     * one below API 33.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        CommonUtilities.registerAppReceiver(this, receiver, filter);
    }

    /**
     * Reopens a rating screen the user left unfinished. When isRateOpened is stored true, isDefect
     * picks the defect report rating with ticketId, otherwise the key collection rating with
     * bookingId; the id goes out as type_id and this class's tag as fragment_from. Nothing opens
     * when isRateOpened is false or absent.
     */
    private void checkRatePreferences() {
        Log.d(tag, "rate pref all: " + ratePrefs.getAll());
        boolean rateOpened = ratePrefs.getBoolean("isRateOpened", false);
        boolean isDefect = ratePrefs.getBoolean("isDefect", false);
        ratePrefs.getBoolean("isKeyCollect", false);
        String id;
        Intent intent;
        if (rateOpened) {
            if (isDefect) {
                id = ratePrefs.getString("ticketId", "");
                intent = new Intent(this, DefectReportRateReviewActivity.class);
            } else {
                id = ratePrefs.getString("bookingId", "");
                intent = new Intent(this, ResidentKeyCollectionRatingActivity.class);
            }
            intent.putExtra("fragment_from", tag);
            intent.putExtra("type_id", id);
            startActivity(intent);
        }
    }

    /**
     * Turns the stored availability map into the three flags. A value counts only when it is
     * non-null, non-empty, not the text null and equal to Y in any case; for example y sets the
     * flag and N leaves it false. Must run before requestAccessSettings, which reads these flags.
     */
    private void loadModuleAvailability() {
        HashMap<String, String> moduleInfo = accountSettingManager.getAvailabilityMap();
        if (moduleInfo.get("smartlock_availability") != null && !moduleInfo.get("smartlock_availability").isEmpty() && !moduleInfo.get("smartlock_availability").equalsIgnoreCase("null")) {
            if (moduleInfo.get("smartlock_availability").equalsIgnoreCase("Y"))
                smartLockAvailable = true;
        }
        if (moduleInfo.get("blelift_availability") != null && !moduleInfo.get("blelift_availability").isEmpty() && !moduleInfo.get("blelift_availability").equalsIgnoreCase("null")) {
            if (moduleInfo.get("blelift_availability").equalsIgnoreCase("Y"))
                liftAvailable = true;
        }
        if (moduleInfo.get("ble2_availability") != null && !moduleInfo.get("ble2_availability").isEmpty() && !moduleInfo.get("ble2_availability").equalsIgnoreCase("null")) {
            if (moduleInfo.get("ble2_availability").equalsIgnoreCase("Y"))
                gateAvailable = true;
        }
        Log.d(tag, "lift: " + liftAvailable + "; door: " + smartLockAvailable + "; gate: " + gateAvailable);
    }

    /**
     * Builds accountList from the stored accounts JSON, then finds the account whose profile id is
     * the first entry of the push's profileids and switches the login to it through selectLogin.
     * Each array element maps user types to JSON strings holding ProfileId, COMPANY and UNIT; an
     * empty COMPANY or a null UNIT leaves those values empty. A JSON error is logged and stops
     * parsing, so no switch starts. Example: profileids ["42"] selects the account whose ProfileId
     * is 42.
     */
    private void parseAccountsInfo() {

        // The stored text null means there is no account list, so nothing is parsed.
        if (!accountsInfo.equalsIgnoreCase("null")) {
            try {
                JSONArray accountArray = new JSONArray(accountsInfo);
                for (int i = 0; i < accountArray.length(); i++) {
                    Iterator<String> keys;

                    JSONObject obj = accountArray.getJSONObject(i);
                    keys = obj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = obj.getString(key);
                        // Each value is itself a JSON string, so it is parsed a second time.
                        JSONObject data = new JSONObject(value);
                        String profileId = data.getString("ProfileId");
                        String cloudCompanyId = "", companyId = "", companyName = "", companyLogo = "", companyType = "";
                        if (!data.getString("COMPANY").equalsIgnoreCase("")) {
                            value = data.getString("COMPANY");
                            JSONObject companyData = new JSONObject(value);
                            companyId = companyData.getString("companyId");
                            cloudCompanyId = companyData.getString("cloudCompanyId");
                            companyType = companyData.getString("companyType");
                            companyName = companyData.getString("companyName");
                            companyLogo = companyData.getString("companyLogo");
                        }
                        String unitId = "", unitName = "";
                        if (!data.getString("UNIT").equalsIgnoreCase("null")) {
                            value = data.getString("UNIT");
                            JSONObject unitData = new JSONObject(value);
                            unitId = unitData.getString("unitId");
                            unitName = unitData.getString("unit");
                        }
                        HashMap<String, Object> accountMap = new HashMap<>();
                        accountMap.put("userType", key);
                        accountMap.put("companyProfileId", profileId);
                        accountMap.put("companyId", companyId);
                        accountMap.put("cloudCompanyId", cloudCompanyId);
                        accountMap.put("companyType", companyType);
                        accountMap.put("companyName", companyName);
                        accountMap.put("companyLogo", companyLogo);
                        accountMap.put("unitId", unitId);
                        accountMap.put("unitName", unitName);
                        accountList.add(accountMap);
                    }
                }
                // Only the first profile id is used; with no matching account no login switch
                // starts.
                if (!profileIdsExtra.equalsIgnoreCase("null")) {
                    JSONArray profileArray = new JSONArray(profileIdsExtra);
                    String profileId = profileArray.getString(0);
                    for (int index = 0; index < accountList.size(); index++) {
                        if (profileId.equalsIgnoreCase((String) accountList.get(index).get("companyProfileId"))) {
                            userType = (String) accountList.get(index).get("userType");
                            companyProfileId = profileId;
                            companyId = (String) accountList.get(index).get("companyId");
                            cloudCompanyId = (String) accountList.get(index).get("cloudCompanyId");
                            companyType = (String) accountList.get(index).get("companyType");
                            companyName = (String) accountList.get(index).get("companyName");
                            companyLogo = (String) accountList.get(index).get("companyLogo");
                            unitId = (String) accountList.get(index).get("unitId");
                            unitName = (String) accountList.get(index).get("unitName");
                            // unitId is passed as the property id. The other account values were
                            // copied into the activity fields above so SetSelectedLoginTask can
                            // save them into the session.
                            selectLogin(companyId, unitId, userType, unitName);
                            break;
                        }
                    }
                }
            } catch (JSONException jsone) {
                Log.d(tag, "Json error: " + jsone.getMessage());
            }
        }
    }

    /**
     * Lists the connected wearable nodes on a new thread, because await blocks and can't run on
     * the main thread. If any node answers, wearConnected is set and the voice unlock notification
     * is posted from that thread; with none it is cleared. The gate receiver, its only caller
     * here, ignores the returned value.
     */
    private boolean wearNodesCheck() {
        wearNodeIds = new ArrayList<String>();
        Thread wearNodesThread = new Thread(new Runnable() {
            @Override
            public void run() {
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(wearApiClient).await();
                for (com.google.android.gms.wearable.Node node : nodes.getNodes()) {
                    Log.d("nodeResult", node.getId());
                    wearNodeIds.add(node.getId());
                }
                if (wearNodeIds.size() == 0)
                    wearConnected = false;
                else {
                    wearConnected = true;
                    showVoiceUnlockNotification();
                }
            }
        });
        wearNodesThread.start();
        return wearConnected;
    }

    /**
     * Requests the unread notification count in the background and shows it as a badge on tab 3,
     * the notifications tab. A failed or unreadable reply is logged and leaves notificationCount
     * as it was. Counts above 99 show as 99+, so 150 shows 99+ and 42 shows 42; a count of 0 sets
     * no badge.
     */
    private void fetchNotificationCount() {
        CommonUtilities.executeAsyncTask(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                WebService webService = new WebService();
                RequestParams countParams = new RequestParams();
                countParams.put("sAction", "getNotificationCount2");
                countParams.put("sToken", token);
                countParams.put("iProfileId", profileId);
                HashMap<String, Object> response = webService.sendRequest(countParams);
                try {
                    JSONObject jsonObject = new JSONObject(response.get("data").toString());
                    notificationCount = jsonObject.getInt("count");
                } catch (JSONException je) {
                    Log.e(tag, "getNotificationCount2 Error Occurred while parsing [Server's JSON response might be invalid]! e:" + je);
                } catch (NullPointerException npe) {
                    Log.e(tag, "Webservice getNotificationCount2 returns null. Error: " + npe);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (notificationCount > 0) {
                    com.aurelhubert.ahbottomnavigation.notification.AHNotification.Builder count = new com.aurelhubert.ahbottomnavigation.notification.AHNotification.Builder();
                    if (notificationCount > 99) {
                        count.setText("99+");
                    } else {
                        count.setText(String.valueOf(notificationCount));
                    }
                    com.aurelhubert.ahbottomnavigation.notification.AHNotification notificationBadge = count.build();
                    CommonUtilities.bottomNavigation.setNotification(notificationBadge, 3);
                }
            }
        });
    }

    /**
     * Leaves offline mode when the banner's go-online text is tapped: the banner hides, the bottom
     * navigation returns, the back stack is emptied and the home fragment replaces whatever was
     * shown. resetCurrentTab follows so the next tab tap rebuilds its fragment.
     */
    private void setGoOnlineListener() {
        goOnlineText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offlineMode = false;
                connectionEstablishedLayout.setVisibility(View.GONE);
                bottomNavLayout.setVisibility(View.VISIBLE);
                popBackStackEntry(0);
                ResidenceHomeBottomMenuFragment fragment = new ResidenceHomeBottomMenuFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_container, fragment);
                transaction.commit();
                resetCurrentTab();
            }
        });
    }

    /**
     * Fetches account settings only when a network is present and the host answers; otherwise it
     * closes any progress dialog and shows the matching message. With an intent, the task ends by
     * relaunching into it; with null, it reloads the settings in place. The module and system role
     * flags are cleared first, so only this reply sets them again.
     */
    public void checkAndLoadAccountSetting(Intent intent, String userType, String profileId) {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isHostReachable()) {
                CommonUtilities.hasModuleSetting = false;
                CommonUtilities.hasSystemRole = false;
                new GetAccountSettingTask(accountSettingAction, token, userType, intent, profileId).execute();
                CommonUtilities.lostConnection = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(ResidenceHomeActivityBM.this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(ResidenceHomeActivityBM.this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Sends the acknowledgement for a server panic id after the same network and host checks; on
     * success the task may show a setting dialog that was held while the alert was up.
     */
    public void acknowledgePanic(String panicId) {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isHostReachable()) {
                new AcknowledgePanicIncidentTask(acknowledgePanicAction, token, panicId).execute();
                CommonUtilities.lostConnection = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(ResidenceHomeActivityBM.this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(ResidenceHomeActivityBM.this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Fetches the panic event detail for a type and id after the network and host checks; the task
     * shows the panic alert dialog when the reply succeeds.
     */
    public void getPanicEventDetail(String type, String id) {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isHostReachable()) {
                new GetPanicEventDetail2Task(panicEventDetailAction, token, id, type).execute();
                CommonUtilities.lostConnection = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(ResidenceHomeActivityBM.this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(ResidenceHomeActivityBM.this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Switches the server-side selected login to a company and property after the network and host
     * checks; SetSelectedLoginTask then saves the session and loads the account settings.
     */
    public void selectLogin(String cId, String pId, String uType, String unitName) {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isHostReachable()) {
                new SetSelectedLoginTask(setSelectedLoginAction, token, cId, pId, uType, unitName).execute();
                CommonUtilities.lostConnection = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(ResidenceHomeActivityBM.this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(ResidenceHomeActivityBM.this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Reinstalls the toolbar as the action bar with no title and no home button; the back handler
     * calls it when leaving the profile fragment.
     */
    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * -1 matches no tab index, so the next onTabSelected always differs from it and replaces the
     * fragment, even for the tab already highlighted.
     */
    public void resetCurrentTab() {
        lastTabIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(tag, "activity result code: " + requestCode + ", results: " + resultCode);
        // Results for request code 321 go to the fragment in frame_container; a fragment must be
        // there when such a result arrives.
        if (requestCode == 321) {
            (getSupportFragmentManager().findFragmentById(R.id.frame_container)).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back navigation depends on fm.getBackStackEntryCount() and on the fragment in frame_container. Within each branch
     * the first matching instanceof wins. So a class listed in an earlier group never reaches a
     * later one; at 2, for example, ResidentVisitorProfileFragment and MultipleInvitationFragment stop
     * at the first groups. fm.popBackStack() runs at the end of every path.
     */
    @Override
    public void onBackPressed() {
        // Reapplies the saved language before any fragment is rebuilt, so fragments created here
        // load their strings in the chosen locale.
        updateLocale();
        FragmentManager fm = getSupportFragmentManager();
        final android.support.v4.app.Fragment residenceFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);

        Log.d(tag, "count: " + fm.getBackStackEntryCount() + " frag: " + residenceFragment);
        // A non-empty back stack is handled by its depth from one to four entries; anything deeper
        // only hides the action bar before the pop.
        if (fm.getBackStackEntryCount() > 0) {
            if (fm.getBackStackEntryCount() == 1) {
                // With one entry, these three screens get an explicit parent fragment put in by
                // replace before the pop runs.
                if (residenceFragment instanceof MyUnitResidentsListFragmentNew) {
                    ProfileFragment fragment = new ProfileFragment();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, fragment);
                    transaction.commit();
                    getSupportActionBar().hide();
                } else if (residenceFragment instanceof FavouriteVisitorListingFragment) {
                    MoreUserMenuFragment fragment = new MoreUserMenuFragment();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, fragment);
                    transaction.commit();
                    getSupportActionBar().hide();
                } else if (residenceFragment instanceof FavouriteVisitorDetailFragment) {
                    FavouriteVisitorListingFragment fragment = new FavouriteVisitorListingFragment();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, fragment);
                    transaction.commit();
                } else if (residenceFragment instanceof TabResidentVisitorsFragment
                        || residenceFragment instanceof InvitationFragment
                        || residenceFragment instanceof TabMyVisitsInfoFragment
                        || residenceFragment instanceof MyBookingFragment
                        || residenceFragment instanceof MyPaymentFragment
                        || residenceFragment instanceof ExploreFragment
                        || residenceFragment instanceof FavouriteFragment
                        || residenceFragment instanceof AnnouncementNewFragment
                        || residenceFragment instanceof ImportantDocumentTabFragment
                        || residenceFragment instanceof ImportantContactTabFragment
                        || residenceFragment instanceof EmergencyHistoryFragment
                        || residenceFragment instanceof EmergencyContactFragment
                        || residenceFragment instanceof AccountStatementListingFragment
                        || residenceFragment instanceof CommitteeMemberFragment
                        || residenceFragment instanceof TabSecurityCompanyInfoFragment
                        || residenceFragment instanceof TabResidentSecurityInfoFragment
                        || residenceFragment instanceof FacilitiesFragment
                        || residenceFragment instanceof SharedPollFragment
                        || residenceFragment instanceof TabReportFragment
                        || residenceFragment instanceof InformationFragment
                        || residenceFragment instanceof PollListingFragment
                        || residenceFragment instanceof NeighbourhoodInformationFragmentNew
                        || residenceFragment instanceof TabPaymentFragment
                        || residenceFragment instanceof ResidentGuardHouseInfoFragment
                        || residenceFragment instanceof EventListingFragment
                        || residenceFragment instanceof DoorAccessListingFragment
                        || residenceFragment instanceof TabResidentEmergencyHistoryFragment
                        || residenceFragment instanceof LiftAccessListingFragment
                        || residenceFragment instanceof MultipleInvitationFragment
                        || residenceFragment instanceof CameraListingFragment
                        || residenceFragment instanceof InviteGuestFragment
                        || residenceFragment instanceof DefectReportListingFragment
                        || residenceFragment instanceof ResidentKeyCollectionMainFragment
                        || residenceFragment instanceof ResidentKeyCollectionRatingFragment
                        || residenceFragment instanceof ResidentKeyCollectionHistoryFragment
                        || residenceFragment instanceof ResidentKeyCollectionOnlineBookingCalendarFragment
                        || residenceFragment instanceof CommunityFormsResponseListingFragment) {
                    // These screens lose the action bar; the pop at the end then returns to the
                    // fragment under them.
                    getSupportActionBar().hide();
                } else {
                    // Any other fragment keeps the action bar. Leaving event details also asks the
                    // event list to refresh, and leaving panic details shows the next held module
                    // or system setting dialog.
                    getSupportActionBar().show();
                    if (residenceFragment instanceof EventDetailsFragment) {
                        Intent refreshIntent = new Intent("com.ixririx.pruksa.refresh_event_listing");
                        sendBroadcast(refreshIntent);
                    } else if (residenceFragment instanceof PanicEventDetailsNewFragment) {
                        if (notificationSettings.isModuleOrSystem()) {
                            notificationSettings.clearDialogTriggered();
                            String type = notificationSettings.getNextDialogType("MS", sessionUserType);
                            CommonUtilities.showUpdateSettingDialog(this, type, sessionUserType);
                        }
                    }
                }
            } else if (fm.getBackStackEntryCount() == 2) {
                // With two entries the first matching group decides; these detail screens go back
                // with the action bar shown.
                if (residenceFragment instanceof PollResultNewFragment
                        || residenceFragment instanceof MyPaymentAddFragment
                        || residenceFragment instanceof EmergencyContactDetailFragment
                        || residenceFragment instanceof ViewAnnouncementFragment
                        || residenceFragment instanceof ReportListingFragment) {
                    getSupportActionBar().show();
                } else if (residenceFragment instanceof ResidentVisitorProfileFragment
                        || residenceFragment instanceof CameraSelectionFragment) {
                    getSupportActionBar().show();
                } else if (residenceFragment instanceof MultipleInvitationFragment) {
                    getSupportActionBar().show();
                } else if (residenceFragment instanceof EmergencyContactFragment
                        || residenceFragment instanceof MyUnitResidentsListFragmentNew
                        || residenceFragment instanceof InformationFragment) {
                    // These return to the profile screen, put in by replace with the action bar
                    // hidden.
                    ProfileFragment fragment = new ProfileFragment();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, fragment);
                    transaction.commit();
                    getSupportActionBar().hide();
                } else if (residenceFragment instanceof TabResidentVisitorsFragment) {
                    // The visitor tab is hidden and the favourite visitor list added over it, so
                    // the hidden fragment keeps its state underneath.
                    FavouriteVisitorListingFragment fragment = new FavouriteVisitorListingFragment();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.hide(residenceFragment);
                    transaction.add(R.id.frame_container, fragment);
                    transaction.commit();
                } else if (residenceFragment instanceof WebviewFragment
                        || residenceFragment instanceof HelpFragment
                        || residenceFragment instanceof AboutFragment
                        || residenceFragment instanceof CommitteeMemberFragment
                        || residenceFragment instanceof TabSecurityCompanyInfoFragment
                        || residenceFragment instanceof PanicEventViewAllCommentsFragment
                        || residenceFragment instanceof PanicEventAddCommentFragment
                        || residenceFragment instanceof ResidentVisitorProfileFragment
                        || residenceFragment instanceof EventDetailAddInquiryFragment
                        || residenceFragment instanceof MyUnitResidentProfileFragment
                        || residenceFragment instanceof EventDetailReplyInquiryFragment
                        || residenceFragment instanceof EventNoticeListingFragment
                        || residenceFragment instanceof SecurityUserProfileFragment
                        || residenceFragment instanceof PanicEventLocationFragment
                        || residenceFragment instanceof ContactNumberAddEditFragment
                        || residenceFragment instanceof AddResidentFragment
                        || residenceFragment instanceof TermsOfUseFragment
                        || residenceFragment instanceof ReportEditProgressUpdateFragment
                        || residenceFragment instanceof VehicleDetailsFragment
                        || residenceFragment instanceof PreRegistration1FragmentNew
                        || residenceFragment instanceof MultipleInvitationFragment
                        || residenceFragment instanceof UserGuideListingFragment
                        || residenceFragment instanceof DefectReportDetailsFragment
                        || residenceFragment instanceof DefectReportItemListingFragment
                        || residenceFragment instanceof DefectReportAdminRemarkFragment
                        || residenceFragment instanceof DefectReportInquiryProgressFragment
                        || residenceFragment instanceof DefectReportCloseTicketFragment
                        || residenceFragment instanceof DefectReportJointInspectionScheduleFragment
                        || residenceFragment instanceof DefectReportJointInspectionSelectTimeFragment
                        || residenceFragment instanceof DefectReportScheduleHistoryListingFragment
                        || residenceFragment instanceof DefectReportTicketSignatureFragment
                        || residenceFragment instanceof DefectReportLinkedTicketListingFragment
                        || residenceFragment instanceof ResidentKeyCollectionMainFragment
                        || residenceFragment instanceof ResidentKeyCollectionRatingFragment
                        || residenceFragment instanceof ResidentKeyCollectionHistoryFragment
                        || residenceFragment instanceof ResidentKeyCollectionOnlineBookingCalendarFragment
                        || residenceFragment instanceof CommunityFormsResponseDetailsFragment
                        || residenceFragment instanceof CommunityFormsViewEditFragment
                        || residenceFragment instanceof DefectReportRateReviewFragment
                        || residenceFragment instanceof MyBookingDetailsFragment
                        || residenceFragment instanceof MyVisitDetail2
                        || residenceFragment instanceof SearchNeighbourhoodFragmentNew
                        || residenceFragment instanceof MyBookingFragment
                        || residenceFragment instanceof FacilityBookingFragment
                        || residenceFragment instanceof TabMyVisitsInfoFragment
                        || residenceFragment instanceof TabMyVisitsInfoFragmentForVisitor) {
                    getSupportActionBar().hide();
                } else {
                    getSupportActionBar().show();
                    // Leaving one of the emergency contact edit screens asks the contact list to
                    // refresh; leaving event details refreshes the event list.
                    if (residenceFragment instanceof EmergencyContactCreateNewFragment
                            || residenceFragment instanceof EmergencyAddNeighbourFragment
                            || residenceFragment instanceof EmergencyContactEditFragment) {
                        Intent refreshIntent = new Intent("com.ixririx.pruksa.refresh_emergency_contact");
                        sendBroadcast(refreshIntent);
                    }
                    if (residenceFragment instanceof EventDetailsFragment) {
                        Intent refreshIntent = new Intent("com.ixririx.pruksa.refresh_event_listing");
                        sendBroadcast(refreshIntent);
                    }
                }
            } else if (fm.getBackStackEntryCount() == 3) {
                // With three entries these screens go back with the action bar shown.
                if (residenceFragment instanceof PollResultNewFragment
                        || residenceFragment instanceof MyPaymentAddFragment
                        || residenceFragment instanceof EmergencyContactDetailFragment
                        || residenceFragment instanceof ViewAnnouncementFragment
                        || residenceFragment instanceof SecurityUserProfileFragment
                        || residenceFragment instanceof EmergencyContactCreateNewFragment
                        || residenceFragment instanceof EmergencyAddNeighbourFragment
                        || residenceFragment instanceof EmergencyContactEditFragment
                        || residenceFragment instanceof InvitedNeighbourDetailsFragment
                        || residenceFragment instanceof ResidentVisitorProfileFragment
                        || residenceFragment instanceof FavouriteVisitorDetailFragment
                        || residenceFragment instanceof ResidentVisitorProfileFragment) {
                    getSupportActionBar().show();
                } else if (residenceFragment instanceof TabResidentVisitorsFragment) {
                    FavouriteVisitorListingFragment fragment = new FavouriteVisitorListingFragment();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.hide(residenceFragment);
                    transaction.add(R.id.frame_container, fragment);
                    transaction.commit();

                } else if (residenceFragment instanceof FavouriteVisitorUpdateExistingFragment
                        || residenceFragment instanceof DefectReportInquiryReplyFragment
                        || residenceFragment instanceof DefectReportJointInspectionScheduleFragment
                        || residenceFragment instanceof DefectReportItemDetailsFragment
                        || residenceFragment instanceof ResidentKeyCollectionMainFragment) {
                    getSupportActionBar().hide();
                }
                // Runs after the group above whatever it matched, so leaving these emergency
                // contact screens always broadcasts a contact refresh.
                if (residenceFragment instanceof EmergencyContactCreateNewFragment
                        || residenceFragment instanceof EmergencyAddNeighbourFragment
                        || residenceFragment instanceof EmergencyContactEditFragment) {
                    Intent refreshIntent = new Intent("com.ixririx.pruksa.refresh_emergency_contact");
                    sendBroadcast(refreshIntent);
                }
            } else if (fm.getBackStackEntryCount() == 4) {
                // At 4, only FavouriteVisitorDetailFragment has handling; every other fragment
                // only reaches fm.popBackStack().
                if (residenceFragment instanceof FavouriteVisitorDetailFragment) {
                    FavouriteVisitorListingFragment fragment = new FavouriteVisitorListingFragment();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.frame_container, fragment);
                    transaction.commit();
                }
            } else {
                // Deeper than four entries the action bar is hidden and the pop takes one step
                // back.
                getSupportActionBar().hide();
            }
        } else {
            // With an empty back stack, the favourite visitor list returns to the More menu.
            if (residenceFragment instanceof FavouriteVisitorListingFragment) {
                MoreUserMenuFragment fragment = new MoreUserMenuFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_container, fragment);
                transaction.commit();
                getSupportActionBar().hide();
            } else {
                if (residenceFragment instanceof ResidenceHomeBottomMenuFragment) {
                    // Press back twice within 2 seconds to leave
                    if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                        // Example: a first press at 10000 ms stores that time; a second at 11500
                        // ms passes 12000 > 11500 and leaves, while one at 12500 ms only shows the
                        // toast again.
                        super.onBackPressed();
                        // If the gate service's tick is active and scanning was not stopped, its
                        // countdown is cancelled and the start_scan broadcast sent before this
                        // activity finishes.
                        if (BLEBoomGateService.tickActive && !boomGateScanStopped) {
                            if (BLEBoomGateService.countDownTimer != null)
                                BLEBoomGateService.countDownTimer.cancel();
                            Intent intent = new Intent("com.ixririx.pruksa.boomgate.start_scan");
                            sendBroadcast(intent);
                        }
                        finish();
                        // finishAllOnExit also closes the activities below this one in the task,
                        // then the flag is cleared so later exits don't do so.
                        if (CommonUtilities.finishAllOnExit) {
                            finishAffinity();
                            CommonUtilities.finishAllOnExit = false;
                        }
                    } else {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
                    }
                    // Stored on every press on the home fragment, so the two-second window always
                    // counts from the latest press.
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    // Back does nothing on the panic button screens; the pop below finds an empty
                    // stack.
                    if (residenceFragment instanceof PanicButtonNewFragment || residenceFragment instanceof PanicButtonTestFragment) {
                        Log.d(tag, "Cannot be close because is panic button");
                    } else {
                        // Any other root fragment goes back to home: the highlight moves to tab 0
                        // and a new home fragment replaces the current one.
                        CommonUtilities.bottomNavigation.setCurrentItem(0);
                        if (residenceFragment instanceof ProfileFragment) {
                            setupToolbar();
                        }
                        ResidenceHomeBottomMenuFragment fragment = new ResidenceHomeBottomMenuFragment();
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.frame_container, fragment);
                        transaction.commit();
                    }
                }
            }
        }
        // Runs on every path, including after the replace or add above; with an empty stack it
        // does nothing.
        fm.popBackStack();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language code is read here, before any fragment is built, and updateLocale applies
        // it on back presses.
        appPrefs = getApplicationContext().getSharedPreferences("iNeighbourAppPref", MODE_PRIVATE);
        languageCode = appPrefs.getString("languageCode", "");
        progressDialog = new ProgressDialog(this);
        // Marks this screen as current for the shared helpers and keeps a static reference to it
        // through appContext.
        CommonUtilities.currentActivityName = tag;
        appContext = this;

        CommonUtilities.userRole = "RESIDENCE";
        // Check if session is expired
        CommonUtilities.executeAsyncTask(new CheckSession(this));

        setContentView(R.layout.activity_home_bottom_menu);
        Log.d(tag, "content view set");
        CommonUtilities.setOrientationByScreenSize(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        SessionManager session = new SessionManager(getApplicationContext());
        // Reads the stored login; token and profileId feed every request below, and accountsInfo
        // feeds parseAccountsInfo.
        HashMap<String, String> user = session.getUserDetails();
        username = user.get("username");
        sessionCompanyName = user.get("companyname");
        sessionUserType = user.get("usertype");
        sessionCompanyLogo = user.get("companylogo");
        userId = user.get("userid");
        token = user.get("token");
        userPhoto = user.get("userphoto");
        userGender = user.get("usergender");
        sessionCloudCompanyId = user.get("cloudcompanyid");
        userIdLicense = user.get("userIdLicense");
        profileId = user.get("profileid");
        accountsInfo = user.get("useraccountsinfo");
        accountCount = user.get("useraccountcount");
        // Device's unique ID
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // deviceId is the value the push registration task sends.
        deviceId = CommonUtilities.getAndroidId(this);
        CommonUtilities.userRole = "RESIDENT";
        // Each new instance starts online, dropping any offline state left by an earlier one.
        offlineMode = false;
        noInternetShown = false;
        // Settings cached on the device are loaded first, so menus and modules work before any
        // fetch returns; loadModuleAvailability then derives the lift, lock and gate flags.
        accountSettingManager = new AccountSettingManager(getApplicationContext());
        accountSettingManager.loadMenuAvailability();
        accountSettingManager.loadModuleSettings(getApplicationContext());
        accountSettingManager.loadSystemRoles(getApplicationContext());
        loadModuleAvailability();

        // Copies the notification dialog flags and shows a pending module or system setting dialog
        // when one was triggered and none is on hold.
        notificationSettings = new NotificationSettings(getApplicationContext());
        rateAndReview = notificationSettings.isRateAndReview();
        moduleOrSystem = notificationSettings.isModuleOrSystem();
        panicOrSirenkit = notificationSettings.isPanicOrSirenkit();
        dialogOnHold = notificationSettings.isDialogOnHold();
        dialogTriggered = notificationSettings.isDialogTriggered();
        notificationSettings.setActivityName(tag);
        if (moduleOrSystem && !dialogOnHold) {
            if (dialogTriggered) {
                notificationSettings.clearDialogTriggered();
                String type = notificationSettings.getNextDialogType("MS", sessionUserType);
                CommonUtilities.showUpdateSettingDialog(this, type, sessionUserType);
            }
        }
        // The network receiver stays registered for the activity's whole life and is removed in
        // onDestroy.
        registerAppReceiver(networkReceiver, createNetworkFilter());
        Log.d(tag, "network receiver registered");
        // Needs the availability flags set by loadModuleAvailability above.
        requestAccessSettings();

        panicPrefs = getSharedPreferences("panicPrefs", Context.MODE_PRIVATE);
        // stopPanic defaults to true and panicId to 0, so with no stored panic state the turn-off
        // dialog below is not shown.
        stopPanic = panicPrefs.getBoolean("stopPanic", true);
        panicId = panicPrefs.getInt("iPanicId", 0);
        Log.d(tag, "getall: " + panicPrefs.getAll() + " " + stopPanic);

        ratePrefs = getApplicationContext().getSharedPreferences("iNeighbourAppPref", MODE_PRIVATE);
        // May open a rating screen over this one straight away.
        checkRatePreferences();

        // On an emulator no push receiver is registered and the status bar color is left
        // unchanged; the registration task below is still started.
        if (!CommonUtilities.isEmulator()) {
            // Register custom Broadcast receiver to show message on screen
            registerAppReceiver(displayMessageReceiver, new IntentFilter("com.ixririx.pruksa.DISPLAY_MESSAGE"));
            // Get FCM registration token
            regId = FirebaseInstanceId.getInstance().getToken();
            "".equals(regId);
            Log.i(tag, "Device registered");

            // Change Status Bar Color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Draws the status bar in the action bar color, from API 21.
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // clear FLAG_TRANSLUCENT_STATUS flag:
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // finally change the color
                window.setStatusBarColor(getResources().getColor(R.color.actionbar_background));
            }
        }
        // Registers this device for push with the server in the background, with an alias built
        // from a fixed prefix and the user id. It runs only with a non-empty token; a null token
        // makes regId.equals throw NullPointerException, which is caught and logged.
        registrationTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(final Void... params) {
                CommonUtilities.deviceType = "android";
                CommonUtilities.deviceAlias = "EPIC_" + userId;
                CommonUtilities.pushEnabled = "Y";
                CommonUtilities.deviceModel = Build.MODEL;
                CommonUtilities.deviceId = deviceId;

                try {
                    if (!regId.equals("")) {
                        // Add posted data to register process
                        ServerUtilities.registerDevice(ResidenceHomeActivityBM.this, token, CommonUtilities.deviceType, CommonUtilities.deviceAlias,
                                CommonUtilities.pushEnabled, CommonUtilities.deviceModel, regId, deviceId);
                    }
                } catch (NullPointerException npe) {
                    if (regId == null) {
                        Log.i(tag, "No need to worry, regId is null because it's in emulator");
                    } else {
                        Log.e(tag, "Please check this error:" + npe);
                    }
                }
                return null;
            }
        };
        CommonUtilities.executeAsyncTask(registrationTask);

        getLayoutInflater();
        View parent_view = findViewById(R.id.ll_main);
        photoImage = findViewById(R.id.img_photo);
        loadingLayout = findViewById(R.id.rl_notification_loading);
        dialogLayout = findViewById(R.id.ll_dialog);
        bottomNavLayout = findViewById(R.id.ll_bnve);
        // The bottom navigation view goes into a static CommonUtilities field, through which
        // setupBottomNavigation, fetchNotificationCount and the back handler reach it.
        CommonUtilities.bottomNavigation = findViewById(R.id.layout_bnve).findViewById(R.id.bottom_navigation);
        connectionEstablishedLayout = findViewById(R.id.rl_connection_established);
        goOnlineText = findViewById(R.id.tv_go_online);
        setGoOnlineListener();
        // Filled once and shared; later instances reuse the same map.
        if (CommonUtilities.notificationSettingsMap.isEmpty())
            CommonUtilities.populateNotificationSettings();
        CommonUtilities.setupUI(parent_view);
        // Create items
        AHBottomNavigationItem item1 = new AHBottomNavigationItem(getResources().getString(R.string.txt_home).toUpperCase(), getResources().getDrawable(R.drawable.tab_home), getResources().getColor(R.color.white));
        AHBottomNavigationItem item2 = new AHBottomNavigationItem(getResources().getString(R.string.txt_calendar).toUpperCase(), getResources().getDrawable(R.drawable.tab_calendar), getResources().getColor(R.color.white));
        AHBottomNavigationItem item3 = new AHBottomNavigationItem(getResources().getString(R.string.txt_profile).toUpperCase(), getResources().getDrawable(R.drawable.tab_profile), getResources().getColor(R.color.white));
        AHBottomNavigationItem item4 = new AHBottomNavigationItem(getResources().getString(R.string.txt_notifications).toUpperCase(), getResources().getDrawable(R.drawable.tab_notification), getResources().getColor(R.color.white));
        AHBottomNavigationItem item5 = new AHBottomNavigationItem(getResources().getString(R.string.txt_more).toUpperCase(), getResources().getDrawable(R.drawable.tab_menu), getResources().getColor(R.color.white));

        // Add items
        CommonUtilities.bottomNavigation.addItem(item1);
        // Items are added in order, which fixes the indices used elsewhere: 0 home, 1 calendar, 2
        // profile, 3 notifications, 4 more.
        CommonUtilities.bottomNavigation.addItem(item2);
        CommonUtilities.bottomNavigation.addItem(item3);
        CommonUtilities.bottomNavigation.addItem(item4);
        CommonUtilities.bottomNavigation.addItem(item5);

        CommonUtilities.bottomNavigation.setTitleTextSize(9, 9);

        // Change colors
        CommonUtilities.bottomNavigation.setDefaultBackgroundColor(Color.parseColor("#333333"));
        CommonUtilities.bottomNavigation.setAccentColor(Color.parseColor("#FFFFFF"));
        CommonUtilities.bottomNavigation.setInactiveColor(Color.parseColor("#747474"));

        // Titles stay visible on all five tabs, not only on the selected one.
        CommonUtilities.bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        // Attaches the listener that swaps fragments when a tab is tapped.
        setupBottomNavigation();
        // Show the turn off dialog for a panic alert that is still running
        if (!stopPanic) {
            // A panic id of 0 means no stored panic, so the dialog needs both stopPanic false and
            // a real id.
            if (panicId != 0) {
                panicEmergencyType = panicPrefs.getString("emergencyType", "");
                panicStartTime = panicPrefs.getString("panicStart", "");
                showTurnOffPanicDialog(panicEmergencyType, panicStartTime);
            }
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Only a fresh start picks the first fragment; after recreation the fragment manager
        // restores the previous one.
        if (savedInstanceState == null) {
            android.support.v4.app.Fragment residenceFragment;
            FragmentTransaction transaction;
            // Unknown notification sources leave the current tab untouched
            boolean resetTab = true;
            // The launch extras decide the first screen. A bundle that is present must hold
            // caller, since it is compared without a null check; a caller not listed below adds no
            // fragment.
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                final String caller = extras.getString("caller");
                fromExtra = "";
                profileIdsExtra = "";
                // Only a push launch carries from; its fields are kept in the activity and in
                // CommonUtilities so they survive the account switch chain.
                if (extras.containsKey("from")) {
                    fromExtra = extras.getString("from");
                    profileIdsExtra = extras.getString("profileids");
                    notificationIdExtra = extras.getString("notificationid");
                    callerExtra = caller;
                    CommonUtilities.notificationTypeId = extras.getString("typeid");
                    CommonUtilities.notificationType = extras.getString("type");
                    extraTitle = extras.getString("title");
                    extraBody = extras.getString("body");
                }
                // A visit registration caller opens the second pre-registration step, passing on
                // each visit field it received.
                if (caller.equalsIgnoreCase("VisitRegistrationFormFragment")) {
                    String visitCompanyId = extras.getString("VISIT_COMPANY_ID");
                    String visitCompanyName = extras.getString("VISIT_COMPANY_NAME");
                    String visitPersonId = extras.getString("VISIT_PERSON_ID");
                    String visitPersonName = extras.getString("VISIT_PERSON_NAME");
                    String visitPersonEmail = extras.getString("VISIT_PERSON_EMAIL");
                    String visitUnitId = extras.getString("VISIT_UNIT_ID");
                    String visitUnitNo = extras.getString("VISIT_UNIT_NO");
                    String visitBlock = extras.getString("VISIT_BLOCK");
                    String visitLevel = extras.getString("VISIT_LEVEL");
                    String visitStreet = extras.getString("VISIT_STREET");

                    residenceFragment = new PreRegistration2Fragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("VISIT_COMPANY_ID", visitCompanyId);
                    bundle.putString("VISIT_COMPANY_NAME", visitCompanyName);
                    bundle.putString("VISIT_PERSON_ID", visitPersonId);
                    bundle.putString("VISIT_PERSON_NAME", visitPersonName);
                    bundle.putString("VISIT_PERSON_EMAIL", visitPersonEmail);
                    bundle.putString("VISIT_UNIT_ID", visitUnitId);
                    bundle.putString("VISIT_UNIT_NO", visitUnitNo);
                    bundle.putString("VISIT_BLOCK", visitBlock);
                    bundle.putString("VISIT_LEVEL", visitLevel);
                    bundle.putString("VISIT_STREET", visitStreet);

                    residenceFragment.setArguments(bundle);
                    transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, residenceFragment);
                    transaction.commit();
                    Log.d(tag, "Redirected login from ----->" + caller);
                } else if (caller.equalsIgnoreCase("ProfileFragment")) {
                    // Tab 2 is profile.
                    CommonUtilities.bottomNavigation.setCurrentItem(2);
                    residenceFragment = new ProfileFragment();
                    transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, residenceFragment);
                    transaction.commit();
                } else if (caller.equalsIgnoreCase("EditProfileFragment")) {
                    CommonUtilities.bottomNavigation.setCurrentItem(2);
                    residenceFragment = new ProfileFragment();
                    transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, residenceFragment);
                    transaction.commit();
                } else if (caller.equalsIgnoreCase("MoreUserMenuFragment")) {
                    // Tab 4 is More.
                    CommonUtilities.bottomNavigation.setCurrentItem(4);

                    residenceFragment = new MoreUserMenuFragment();
                    transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, residenceFragment);
                    transaction.commit();
                } else if (caller.equalsIgnoreCase("MyFirebaseMessagingService")) {
                    // A push launch first marks the notification as no longer showing. With
                    // settings ready and the type enabled it is routed by from, and an unknown
                    // from keeps the current tab. A disabled type shows the title and body in the
                    // in-screen dialog over the home fragment. Without settings ready the account
                    // switch chain starts.
                    notificationSettings.turnOffShowingNotification(notificationIdExtra);
                    if (CommonUtilities.accountSettingReady) {
                        if (CommonUtilities.notificationSettingsMap.containsKey(CommonUtilities.notificationType)
                                && CommonUtilities.notificationSettingsMap.get(CommonUtilities.notificationType).equalsIgnoreCase("Y")) {
                            CommonUtilities.openedFromNotification = true;
                            if (fromExtra.equalsIgnoreCase("NOTIFICATION")) {
                                // Highlights tab 3, the notifications tab.
                                CommonUtilities.bottomNavigation.setCurrentItem(3);
                            } else if (fromExtra.equalsIgnoreCase("ANNOUNCEMENT")) {
                                residenceFragment = new ResidenceHomeBottomMenuFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("FRAGMENT_FROM", tag);
                                residenceFragment.setArguments(bundle);
                                transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.frame_container, residenceFragment);
                                transaction.commit();
                            } else if (fromExtra.equalsIgnoreCase("NOTIFICATION_PANIC")) {
                                // Panic pushes start the alarm and fetch the event detail, whose
                                // task shows the alert dialog over the home fragment.
                                controlAlarm("on");
                                getPanicEventDetail(CommonUtilities.notificationType, CommonUtilities.notificationTypeId);
                                residenceFragment = new ResidenceHomeBottomMenuFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("FRAGMENT_FROM", tag);
                                residenceFragment.setArguments(bundle);
                                transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.frame_container, residenceFragment);
                                transaction.commit();
                            } else {
                                resetTab = false;
                            }
                        } else {
                            dialogLayout.setVisibility(View.VISIBLE);
                            CommonUtilities.showNotificationDialog(this, extraTitle, extraBody, false, dialogLayout);
                            residenceFragment = new ResidenceHomeBottomMenuFragment();
                            transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.frame_container, residenceFragment);
                            transaction.commit();
                        }
                    } else {
                        // The loading layout covers the screen while the cached settings are
                        // cleared and the account chain runs; the chain ends by relaunching the
                        // matching home screen with these extras, where accountSettingReady is
                        // then true.
                        loadingLayout.setVisibility(View.VISIBLE);
                        accountSettingManager = new AccountSettingManager(getApplicationContext());
                        accountSettingManager.clear();
                        parseAccountsInfo();
                    }
                } else if (caller.equalsIgnoreCase("NotificationDialogActivity")) {
                    // Marks this launch as coming from a notification; the home fragment gets
                    // panicid along with both caller names.
                    CommonUtilities.openedFromNotification = true;
                    String panicId = extras.getString("panicid");
                    residenceFragment = new ResidenceHomeBottomMenuFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", caller);
                    bundle.putString("FRAGMENT_FROM_ROOT", tag);
                    bundle.putString("PanicId", panicId);
                    residenceFragment.setArguments(bundle);
                    transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, residenceFragment);
                    transaction.commit();
                } else if (caller.equalsIgnoreCase("UpdateSettingDialog")) {
                    // Closes the pending module dialog entry and returns to home.
                    notificationSettings.closeModule();
                    residenceFragment = new ResidenceHomeBottomMenuFragment();
                    transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, residenceFragment);
                    transaction.commit();
                }
            } else {
                // A launch with no extras opens the home fragment.
                residenceFragment = new ResidenceHomeBottomMenuFragment();
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_container, residenceFragment);
                transaction.commit();
            }
            if (resetTab) {
                resetCurrentTab();
            }
        }
        // The badge fetch and the wearable client run on every create, restored or not.
        fetchNotificationCount();
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(Wearable.API);
        wearApiClient = builder.build();
        // connect is asynchronous; wearNodesCheck later awaits node results through this client.
        wearApiClient.connect();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        Log.d(tag, "destroy");
        isActive = false;
        // The alarm is stopped first so it does not keep sounding after the screen is gone.
        if (alarmPlaying)
            controlAlarm("off");
        if (registrationTask != null)
            registrationTask.cancel(true);
        if (wearApiClient != null)
            wearApiClient.disconnect();

        // On an emulator displayMessageReceiver was never registered, so unregisterReceiver throws
        // IllegalArgumentException for it; the catch logs that after the other receivers were
        // already removed.
        try {
            // Unregister receivers before destroying the activity
            if (boomGateReceiverRegistered) {
                unregisterReceiver(boomGateReceiver);
                boomGateReceiverRegistered = false;
            }
            unregisterReceiver(networkReceiver);
            unregisterReceiver(displayMessageReceiver);

        } catch (Exception e) {
            Log.e("UnRegister Receiver Err", "> " + e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a panic button screen is shown, volume keys are consumed and change nothing; every
        // other key, and every key on other screens, gets the default handling.
        android.support.v4.app.Fragment activeFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        boolean panicFrag;
        if (activeFragment instanceof PanicButtonNewFragment || activeFragment instanceof PanicButtonTestFragment)
            panicFrag = true;
        else
            panicFrag = false;
        if (panicFrag && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Read by onResume to decide whether the session check reruns.
        paused = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the gate receiver if it is not registered yet, under the same conditions as
        // startBoomGateService; it then stays registered until onDestroy.
        if (!boomGateReceiverRegistered && gateAvailable && CommonUtilities.boomGateEnabled) {
            // Register the broadcast receiver
            registerAppReceiver(boomGateReceiver, createBoomGateFilter());
            boomGateReceiverRegistered = true;
            Log.d(tag, "register boomgate receiver on resume");
        }

        // The session check reruns only after a pause, since onCreate already ran it before the
        // first resume.
        if (paused) {
            paused = false;
            // Check if session is expired
            CommonUtilities.executeAsyncTask(new CheckSession(this));
        }
        // Returning while offline empties the back stack and shows the home fragment.
        if (offlineMode) {
            popBackStackEntry(0);
            ResidenceHomeBottomMenuFragment fragment = new ResidenceHomeBottomMenuFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, fragment);
            transaction.commit();
            resetCurrentTab();
        }
        // Set last, once the resume work above is done.
        isActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Maps the stored language code to a Locale language and applies it to the app resources.
     * Unknown or empty codes fall back to th, so TH and an empty code give the same result; MY
     * gives ms and SC gives zh. Called on each back press, so rebuilt screens follow the saved
     * choice.
     */
    public void updateLocale() {
        String code = "th";
        switch (languageCode) {
            case "AR":
                code = "ar";
                break;
            case "IN":
                code = "in";
                break;
            case "MY":
                code = "ms";
                break;
            case "NE":
                code = "ne";
                break;
            case "SC":
                code = "zh";
                break;
            case "TC":
                code = "za";
                break;
            case "TK":
                code = "tr";
                break;
            case "EN":
                code = "en";
                break;
            case "TH":
                code = "th";
                break;
            case "VI":
                code = "vi";
                break;
            case "HI":
                code = "hi";
                break;
            case "SP":
                code = "es";
                break;
            default:
                break;
        }

        // updateConfiguration changes the shared Resources in place; views already inflated keep
        // their text until they are rebuilt.
        locale = new Locale(code);
        Resources resources = getResources();
        // get configuration
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        // change the locale
        configuration.locale = locale;
        // lastly update
        resources.updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Tab taps replace the fragment in frame_container. Each position builds a fresh fragment, and
     * profile and notifications also get FRAGMENT_FROM set to this class's tag. The replace
     * happens only when the tab differs from lastTabIndex, so tapping the shown tab again does
     * nothing unless resetCurrentTab ran. Before replacing, the whole back stack is popped and the
     * toolbar reinstalled with no title. The listener returns true for every position.
     */
    public void setupBottomNavigation(){
        // Set listeners
        CommonUtilities.bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                android.support.v4.app.Fragment fragment = null;
                switch (position) {
                    case 0:
                        currentTabIndex = 0;
                        fragment = new ResidenceHomeBottomMenuFragment();
                        break;
                    case 1:
                        currentTabIndex = 1;
                        fragment = new MyCalendarFragment();
                        break;
                    case 2:
                        currentTabIndex = 2;
                        fragment = new ProfileFragment();
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("FRAGMENT_FROM", tag);
                        fragment.setArguments(bundle2);
                        break;
                    case 3:
                        currentTabIndex = 3;
                        fragment = new NotificationFragment();
                        Bundle bundle3 = new Bundle();
                        bundle3.putString("FRAGMENT_FROM", tag);
                        fragment.setArguments(bundle3);
                        break;
                    case 4:
                        currentTabIndex = 4;
                        fragment = new MoreUserMenuFragment();
                        break;
                }
                // Example: on home with lastTabIndex 0, tapping calendar gives 1 != 0 and replaces
                // the fragment; tapping home again gives 0 == 0 and nothing changes.
                if (lastTabIndex != currentTabIndex) {
                    if (fragment != null) {
                        // Replace fragment
                        lastTabIndex = currentTabIndex;
                        FragmentManager manager = getSupportFragmentManager();
                        // Popping from entry 0 inclusive clears every entry, so the new tab starts
                        // with an empty back stack.
                        if (manager.getBackStackEntryCount() > 0) {
                            int id = manager.getBackStackEntryAt(0).getId();
                            manager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                        FragmentTransaction transaction = manager.beginTransaction();
                        transaction.replace(R.id.frame_container, fragment);
                        transaction.commit();
                        Toolbar toolbar = findViewById(R.id.toolbar);
                        ResidenceHomeActivityBM.this.setSupportActionBar(toolbar);
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        getSupportActionBar().setHomeButtonEnabled(false);
                        getSupportActionBar().setDisplayShowTitleEnabled(false);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Asks the server to stop the stored panic alert after the network and host checks, using the
     * int panicId loaded from panicPrefs in onCreate; on success the task clears panicPrefs.
     */
    public void stopPushAlert() {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isHostReachable()) {
                new stopPushAlertTask(stopPanicAction, panicId).execute();
                CommonUtilities.lostConnection = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(ResidenceHomeActivityBM.this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(ResidenceHomeActivityBM.this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Shows the title on the support action bar, so setSupportActionBar must already have run.
     */
    @Override
    public void setTitle(CharSequence _title) {
        title = _title;
        getSupportActionBar().setTitle(title);
    }

    /**
     * Sends the acknowledgement for one panic id while a progress dialog shows. On success, a
     * module or system setting dialog held while the alert was up is shown next, using the flags
     * last copied from notificationSettings.
     */
    private class AcknowledgePanicIncidentTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String panicId;

        AcknowledgePanicIncidentTask(String action, String token, String panicId) {
            this.action = action;
            this.token = token;
            this.panicId = panicId;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Writes into the shared requestParams rather than a new object.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPanicId", panicId);

            response = webService.sendRequest(requestParams);

            // The reply's success is parsed from its text, so any value other than true, in any
            // case, counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (!success) {
                Log.e(tag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress dialog closes whatever the outcome.
            CommonUtilities.dismissProgressDialog();
            if (success) {
                if (moduleOrSystem && dialogOnHold) {
                    notificationSettings.clearDialogTriggered();
                    CommonUtilities.showUpdateSettingDialog(ResidenceHomeActivityBM.this, notificationSettings.getNextDialogType("MS", sessionUserType), sessionUserType);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(ResidenceHomeActivityBM.this, getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Fetches one panic event, stores its sender, panic and contact details in activity fields,
     * and shows the alert dialog from them in onPostExecute. The type decides the dialog styling
     * and the id is the server panic id.
     */
    private class GetPanicEventDetail2Task extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String panicId;
        private final String emergencyType;

        GetPanicEventDetail2Task(String action, String token, String id, String emergencyType) {
            this.action = action;
            this.token = token;
            this.panicId = id;
            this.emergencyType = emergencyType;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPanicId", panicId);

            response = webService.sendRequest(requestParams);

            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    // True here, since getPanicEventDetail builds the task with the
                    // panicEventDetailAction field itself.
                    if (action == panicEventDetailAction) {
                        dataArray = new JSONArray(response.get("data").toString());
                        JSONObject obj;
                        // Each element may fill any of the three groups, and an empty string skips
                        // a group; a later element overwrites fields set by an earlier one.
                        for (int i = 0; i < dataArray.length(); i++) {

                            obj = dataArray.getJSONObject(i);
                            if (!obj.getString("SenderDetail").equalsIgnoreCase("")) {
                                senderDetail = obj.getString("SenderDetail");
                                JSONObject data = new JSONObject(senderDetail);
                                senderName = data.getString("name");
                                senderGender = data.getString("gender");
                                senderPhoto = data.getString("photo");
                                senderMobile = data.getString("mobile");
                                senderUnit = data.getString("unit");
                                senderUnitLatitude = data.getString("unitLatitude");
                                senderUnitLongitude = data.getString("unitLongitude");
                            }
                            if (!obj.getString("PanicDetail").equalsIgnoreCase("")) {
                                panicDetail = obj.getString("PanicDetail");
                                JSONObject data = new JSONObject(panicDetail);
                                panicLocation = data.getString("location");
                                panicLatitude = data.getString("latitude");
                                panicLongitude = data.getString("longitude");
                                panicStart = data.getString("panicStart");
                                panicEnd = data.getString("panicEnd");
                                // Qualified with the outer class because acknowledged is the
                                // activity field the dialog reads.
                                ResidenceHomeActivityBM.this.acknowledged = data.getString("acknowledged");
                                acknowledgedType = data.getString("acknowledgedType");
                                acknowledgedTime = data.getString("acknowledgedTime");
                                panicPhoto1 = data.getString("photo1");
                                panicPhoto2 = data.getString("photo2");
                                panicPhoto3 = data.getString("photo3");
                                panicPhoto4 = data.getString("photo4");
                            }
                            if (!obj.getString("Contacts").equalsIgnoreCase("")) {
                                contacts = obj.getString("Contacts");
                            }
                        }
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    Log.d(tag, "Fail to catch json data. ");
                }
            } else {
                Log.e(tag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // The dialog is built from the fields filled in doInBackground, so only a successful
            // reply shows it.
            if (success) {
                showPanicAlertDialog(emergencyType, panicId, senderPhoto, senderGender, senderName, senderUnit, panicLocation, panicStart, acknowledged);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(ResidenceHomeActivityBM.this, getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Downloads the account's settings for one user type and profile and saves them with
     * accountSettingManager. With a target intent, success closes this task's activities and opens
     * that intent, so the next screen starts with the new settings. Without one, the settings are
     * reloaded in place and a progress dialog shows while the task runs.
     */
    private class GetAccountSettingTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String userType;
        private final Intent intent;
        private final String id;
        /**
         * Each setting starts empty and stays empty when its section is the text null or, for the
         * role-specific ones, when this user type does not read it. smartLockAvailable here is a
         * String and shadows the activity's boolean of the same name.
         */
        private String facilityAvailable = "", facilityRequireBooking = "", smartLockAvailable = "", cameraAvailable = "", ble2Available = "", block = "", advEnable = "", advSuspended = "", advSetting = "", popupFullscreen = "", bottomBanner = "", scrollerAdv = "", bleLiftAvailable = "", emergencyContact = "", enablePanic = "",
                panicLatitude = "", panicLongitude = "", panicRadius = "", systemRole = "", blockLevel = "", moduleSetting = "", defectReport = "", keyCollection = "", accounting = "";

        GetAccountSettingTask(String action, String token, String userType, Intent intent, String id) {
            this.action = action;
            this.token = token;
            this.userType = userType;
            this.intent = intent;
            this.id = id;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", userType);
            requestParams.put("iProfileId", id);

            response = webService.sendRequest(requestParams);

            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    if (action == accountSettingAction) {
                        JSONObject data2;
                        dataArray = new JSONArray(response.get("data").toString());
                        // Only the first object of data is read.
                        JSONObject data = dataArray.getJSONObject(0);
                        // Most sections are JSON array strings whose first object holds the
                        // values; the text null marks a missing section.
                        if (!data.getString("FACILITY").equalsIgnoreCase("null")) {
                            String account_temp = data.getString("FACILITY");
                            data2 = new JSONArray(account_temp).getJSONObject(0);
                            facilityAvailable = data2.getString("available");
                            facilityRequireBooking = data2.getString("facilityRequireBooking");
                        }
                        if (!data.getString("SMART_LOCK").equalsIgnoreCase("null")) {
                            String account_temp = data.getString("SMART_LOCK");
                            data2 = new JSONArray(account_temp).getJSONObject(0);
                            smartLockAvailable = data2.getString("available");
                        }
                        if (!data.getString("EPI_CAMERA").equalsIgnoreCase("null")) {
                            String account_temp = data.getString("EPI_CAMERA");
                            data2 = new JSONArray(account_temp).getJSONObject(0);
                            cameraAvailable = data2.getString("available");
                        }
                        if (!data.getString("BLE2").equalsIgnoreCase("null")) {
                            String account_temp = data.getString("BLE2");
                            data2 = new JSONArray(account_temp).getJSONObject(0);
                            ble2Available = data2.getString("available");

                        }
                        if (!data.getString("IADV").equalsIgnoreCase("null")) {
                            String account_temp = data.getString("IADV");
                            data2 = new JSONArray(account_temp).getJSONObject(0);
                            advEnable = data2.getString("enable");
                            advSuspended = data2.getString("suspended");
                            advSetting = data2.getString("setting");
                            // setting is itself a JSON object string holding popup_fullscreen,
                            // bottom_banner and scroller_adv.
                            if (!data2.getString("setting").equalsIgnoreCase("null")) {
                                advSetting = data2.getString("setting");
                                JSONObject settingObj = new JSONObject(advSetting);
                                popupFullscreen = settingObj.getString("popup_fullscreen");
                                bottomBanner = settingObj.getString("bottom_banner");
                                scrollerAdv = settingObj.getString("scroller_adv");
                            }
                        }
                        if (!data.getString("BLE_LIFT").equalsIgnoreCase("null")) {
                            String account_temp = data.getString("BLE_LIFT");
                            data2 = new JSONArray(account_temp).getJSONObject(0);
                            bleLiftAvailable = data2.getString("available");
                        }
                        // Emergency contact and PANIC settings are read only for the two resident
                        // types; BLOCK, SYSTEM_ROLE and BLOCK_LEVEL only for OWNER and STAFF.
                        if (userType.equalsIgnoreCase("RESIDENTOWNER") || userType.equalsIgnoreCase("RESIDENT")) {
                            if (!data.getString("EMERGENCY_CONTACT").equalsIgnoreCase("null")) {
                                emergencyContact = data.getString("EMERGENCY_CONTACT");
                            }
                            if (!data.getString("PANIC").equalsIgnoreCase("null")) {
                                String account_temp = data.getString("PANIC");
                                data2 = new JSONArray(account_temp).getJSONObject(0);
                                enablePanic = data2.getString("enablePanic");
                                panicLatitude = data2.getString("latitude");
                                panicLongitude = data2.getString("longitude");
                                panicRadius = data2.getString("radius");
                            }
                        }
                        if (userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF")) {
                            if (!data.getString("BLOCK").equalsIgnoreCase("null")) {
                                block = data.getString("BLOCK");
                            }
                            if (!data.getString("SYSTEM_ROLE").equalsIgnoreCase("null")) {
                                systemRole = data.getString("SYSTEM_ROLE");
                                // hasSystemRole and hasModuleSetting were cleared in
                                // checkAndLoadAccountSetting, so they end true only when this
                                // reply holds the section.
                                CommonUtilities.hasSystemRole = true;
                            }
                            if (!data.getString("BLOCK_LEVEL").equalsIgnoreCase("null")) {
                                blockLevel = data.getString("BLOCK_LEVEL");
                            }
                        }
                        if (!data.getString("MODULE_SETTING").equalsIgnoreCase("null")) {
                            moduleSetting = data.getString("MODULE_SETTING");
                            CommonUtilities.hasModuleSetting = true;
                        }
                        if (!data.getString("DEFECT_REPORT").equalsIgnoreCase("null")) {
                            defectReport = data.getString("DEFECT_REPORT");
                        }
                        if (!data.getString("KEY_COLLECTION").equalsIgnoreCase("null")) {
                            keyCollection = data.getString("KEY_COLLECTION");
                        }
                        if (!data.getString("ACCOUNTING").equalsIgnoreCase("null")) {
                            accounting = data.getString("ACCOUNTING");
                        }
                    }
                } catch (JSONException je) {
                    // A reply that cannot be read is a failure, so nothing partial is saved.
                    success = false;
                    je.printStackTrace();
                    Log.d(tag, "Fail to catch json data. ");
                }
            } else {
                Log.e(tag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (intent == null)
                CommonUtilities.dismissProgressDialog();
            // Marked loaded whether or not the fetch succeeded; accountSettingReady below is set
            // only on success.
            CommonUtilities.accountSettingLoaded = true;
            if (success) {
                accountSettingManager.saveAccountSettings(facilityAvailable, facilityRequireBooking, smartLockAvailable,
                        cameraAvailable, ble2Available, block, advEnable, advSuspended, popupFullscreen,
                        bottomBanner, scrollerAdv, bleLiftAvailable, emergencyContact, enablePanic, panicLatitude, panicLongitude, panicRadius,
                        systemRole, blockLevel, moduleSetting, defectReport, keyCollection, accounting);
                CommonUtilities.accountSettingReady = true;
                if (intent != null) {
                    // finishAffinity closes this activity and those below it in the task, so the
                    // new home screen is left alone on the stack.
                    finishAffinity();
                    startActivity(intent);
                    finish();
                } else {
                    // Without an intent the saved settings are loaded into the manager again so
                    // this screen uses them.
                    accountSettingManager.loadMenuAvailability();
                    accountSettingManager.loadModuleSettings(getApplicationContext());
                    accountSettingManager.loadSystemRoles(getApplicationContext());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (intent == null)
                CommonUtilities.showProgressDialog(ResidenceHomeActivityBM.this, getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Tells the server which company and property are now selected, then saves the session and
     * picks the next home screen from the user type. OWNER and STAFF go to the committee home,
     * RESIDENTOWNER and RESIDENT to this activity, SECGUARDHS to the security home and VISITOR to
     * the visitor home. The notification extras are copied onto that intent and
     * checkAndLoadAccountSetting fetches the settings before opening it.
     */
    private class SetSelectedLoginTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String companyId;
        private final String propertyId;
        private final String userType;
        private final String unitName;

        SetSelectedLoginTask(String action, String token, String companyId, String propertyId, String userType, String unitName) {
            this.action = action;
            this.token = token;
            this.companyId = companyId;
            this.propertyId = propertyId;
            this.userType = userType;
            this.unitName = unitName;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // userType and unitName are not sent; they are used only after the reply.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyId", companyId);
            requestParams.put("iPropertyId", propertyId);

            response = webService.sendRequest(requestParams);

            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (!success) {
                Log.e(tag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (success) {
                // companyId fills both the company and the selected company. cloudCompanyId,
                // companyType, companyName, companyLogo and companyProfileId are the activity
                // fields set by parseAccountsInfo, and the business type is fixed to NEIGHBOUR.
                saveSession(userType, ResidenceHomeActivityBM.this.companyId, cloudCompanyId, "NEIGHBOUR", companyType,
                        companyName, ResidenceHomeActivityBM.this.companyId, companyLogo, unitName, propertyId, companyProfileId);
                // Example: RESIDENT maps to 3, which opens this activity again.
                int typeIndex = -1;
                switch (userType) {
                    case "OWNER":
                        typeIndex = 0;
                        break;
                    case "STAFF":
                        typeIndex = 1;
                        break;
                    case "RESIDENTOWNER":
                        typeIndex = 2;
                        break;
                    case "RESIDENT":
                        typeIndex = 3;
                        break;
                    case "SECGUARDHS":
                        typeIndex = 4;
                        break;
                    case "VISITOR":
                        typeIndex = 5;
                        break;
                }
                switch (typeIndex) {
                    case 0:
                    case 1:
                        nextIntent = new Intent(ResidenceHomeActivityBM.this, CommitteeHomeActivityBM.class);
                        break;
                    case 2:
                    case 3:
                        nextIntent = new Intent(ResidenceHomeActivityBM.this, ResidenceHomeActivityBM.class);
                        break;
                    case 4:
                        nextIntent = new Intent(ResidenceHomeActivityBM.this, SecurityHomeActivityBM.class);
                        break;
                    case 5:
                        nextIntent = new Intent(ResidenceHomeActivityBM.this, VisitorMemberHomeActivityBM.class);
                        break;
                }

                // These extras let the new screen's onCreate take the push branch and route the
                // notification once settings are ready.
                nextIntent.putExtra("from", fromExtra);
                nextIntent.putExtra("caller", callerExtra);
                nextIntent.putExtra("typeid", CommonUtilities.notificationTypeId);
                nextIntent.putExtra("type", CommonUtilities.notificationType);
                nextIntent.putExtra("title", extraTitle);
                nextIntent.putExtra("body", extraBody);
                nextIntent.putExtra("profileids", profileIdsExtra);

                checkAndLoadAccountSetting(nextIntent, userType, companyProfileId);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Asks the server to stop the stored panic alert with the activity's token. On success the
     * whole panicPrefs file is cleared, so the next onCreate reads stopPanic at its default true.
     */
    private class stopPushAlertTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String action;
        private final int panicId;

        stopPushAlertTask(String action, int id) {
            this.action = action;
            this.panicId = id;

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Starts from a new RequestParams, so no keys from earlier requests are sent with it.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPanicId", panicId);

            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            if (success) {
                // clear shared pref
                prefsEditor = panicPrefs.edit();
                prefsEditor.clear();
                // commit writes synchronously, so the cleared state is on disk before anything
                // reads panicPrefs again.
                prefsEditor.commit();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(ResidenceHomeActivityBM.this, getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Fetches the resident's smart access details and caches them with the current time through
     * saveLockDetails. Whatever the outcome, it then calls startBoomGateService when the gate
     * module is available, and that method checks its own conditions again.
     */
    private class GetSmartAccessTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String userType;

        GetSmartAccessTask(String action, String token, String userType) {
            this.action = action;
            this.token = token;
            this.userType = userType;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", userType);

            response = webService.sendRequest(requestParams);

            // The result goes to accessSuccess, kept apart from the success field the other tasks
            // read.
            accessSuccess = Boolean.parseBoolean(response.get("success").toString());
            if (accessSuccess) {
                String data = response.get("data").toString();
                accountSettingManager.saveLockDetails(data, CommonUtilities.getCurrentDateTime());
            } else {
                Log.e(tag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (gateAvailable)
                startBoomGateService();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Fetches lift access details and caches them with the current time through saveLiftDetails.
     * It then chains GetSmartAccessTask when a lock or gate is available, so requestAccessSettings
     * continues into the lock fetch and the gate start.
     */
    private class GetLiftAccessTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String userType;

        GetLiftAccessTask(String action, String token, String userType) {
            this.action = action;
            this.token = token;
            this.userType = userType;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", userType);

            response = webService.sendRequest(requestParams);

            accessSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (accessSuccess) {
                String data = response.get("data").toString();
                accountSettingManager.saveLiftDetails(data, CommonUtilities.getCurrentDateTime());
            } else {
                Log.e(tag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (smartLockAvailable || gateAvailable) {
                // Qualified with the outer class because this task has its own token field of the
                // same name; both hold the same value here.
                new GetSmartAccessTask(smartAccessAction, ResidenceHomeActivityBM.this.token, "RESIDENT").execute();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
