package com.ixririx.pruksa.BottomMenu;

import android.app.AlertDialog;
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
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
import com.aurelhubert.ahbottomnavigation.notification.AHNotification;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.Tab_PageViewer.TabEPollingFragment;
import com.ixririx.pruksa.Tab_PageViewer.TabMyVisitsInfoFragment;
import com.ixririx.pruksa.Tab_PageViewer.TabSecurityCompanyInfoFragment;
import com.ixririx.pruksa.Tab_PageViewer.TabVisitorFragment;
import com.ixririx.pruksa.activity.NoInternetConnectionActivity;
import com.ixririx.pruksa.entity.NotificationSettings;
import com.ixririx.pruksa.fragment.AboutFragment;
import com.ixririx.pruksa.fragment.Admin.AdminFacilityBookingDetailsFragment;
import com.ixririx.pruksa.fragment.Admin.AdminFacilityBookingFragment;
import com.ixririx.pruksa.fragment.Admin.CommitteeHomeBottomMenuFragment;
import com.ixririx.pruksa.fragment.Admin.EditSecurityCompanyFragment;
import com.ixririx.pruksa.fragment.Admin.NewPoll2Fragment;
import com.ixririx.pruksa.fragment.Admin.PollDetailFragment;
import com.ixririx.pruksa.fragment.Admin.PollListingFragment;
import com.ixririx.pruksa.fragment.Admin.PollResultNewFragment;
import com.ixririx.pruksa.fragment.Admin.UnitBlockStreetListFragment;
import com.ixririx.pruksa.fragment.Admin.UnitListFragment;
import com.ixririx.pruksa.fragment.Admin.VotingFragment;
import com.ixririx.pruksa.fragment.AnnouncementNewFragment;
import com.ixririx.pruksa.fragment.CameraListingFragment;
import com.ixririx.pruksa.fragment.CameraSelectionFragment;
import com.ixririx.pruksa.fragment.CommitteeMemberFragment;
import com.ixririx.pruksa.fragment.CommunityFormsResponseListingFragment;
import com.ixririx.pruksa.fragment.DefectReportListingFragment;
import com.ixririx.pruksa.fragment.DoorAccessListingFragment;
import com.ixririx.pruksa.fragment.EditAnnouncementFragment;
import com.ixririx.pruksa.fragment.EmergencyHistoryAGFragment;
import com.ixririx.pruksa.fragment.EventAddEditFragment;
import com.ixririx.pruksa.fragment.EventDetailsFragment;
import com.ixririx.pruksa.fragment.EventListingFragment;
import com.ixririx.pruksa.fragment.HelpFragment;
import com.ixririx.pruksa.fragment.ImportantContactTabFragment;
import com.ixririx.pruksa.fragment.ImportantDocumentTabFragment;
import com.ixririx.pruksa.fragment.KeyCollectionMainFragment;
import com.ixririx.pruksa.fragment.LiftAccessListingFragment;
import com.ixririx.pruksa.fragment.MoreUserMenuFragment;
import com.ixririx.pruksa.fragment.MyAccount.UserEditProfileFragment;
import com.ixririx.pruksa.fragment.MyAccount.UserProfileFragment;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFilterFragment;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.pruksa.fragment.NeighbourhoodInformationFragmentNew;
import com.ixririx.pruksa.fragment.NotificationFragment;
import com.ixririx.pruksa.fragment.PanicEventDetailsNewFragment;
import com.ixririx.pruksa.fragment.PreRegistration1FragmentNew;
import com.ixririx.pruksa.fragment.PreRegistration2Fragment;
import com.ixririx.pruksa.fragment.ReportListingFragment;
import com.ixririx.pruksa.fragment.SecurityUserProfileFragment;
import com.ixririx.pruksa.fragment.SettingFragment;
import com.ixririx.pruksa.fragment.TabReportFragment;
import com.ixririx.pruksa.fragment.TermsOfUseFragment;
import com.ixririx.pruksa.fragment.UserGuideListingFragment;
import com.ixririx.pruksa.fragment.ViewAnnouncementFragment;
import com.ixririx.pruksa.fragment.VisitorBlacklistedNewFragment;
import com.ixririx.pruksa.fragment.VisitorCheckedInNewFragment;
import com.ixririx.pruksa.fragment.VisitorHistoryFragment;
import com.ixririx.pruksa.fragment.VisitorPreRegisterNewFragment;
import com.ixririx.pruksa.fragment.VisitorProfileFragment;
import com.ixririx.pruksa.fragment.WebviewFragment;
import com.ixririx.pruksa.gcm.ServerUtilities;
import com.ixririx.pruksa.gcm.WakeLocker;
import com.ixririx.pruksa.helper.CircleImageView;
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
 * Extends AppCompatActivity so the toolbar can be installed as the support action bar, which
 * onBackPressed, setTitle and the tab listener show, hide and retitle.
 */
public class CommitteeHomeActivityBM extends AppCompatActivity {
    /**
     * Simple class name, used as the log tag and also as an identifier: it is stored in
     * CommonUtilities.currentActivityName, given to NotificationSettings and passed as
     * FRAGMENT_FROM so fragments know they were opened from this activity.
     */
    private String logTag = CommitteeHomeActivityBM.class.getSimpleName();

    /**
     * Static, so it outlives instances. It is set by the GO_OFFLINE_MODE broadcast and cleared in
     * onCreate and by the go-online link. While it is true, onResume rebuilds a bare home screen,
     * and the receiver shows the reconnect banner instead of the no-internet screen.
     */
    public static boolean offlineMode;
    /**
     * Guards the no-internet screen so that a run of disconnect broadcasts starts
     * NoInternetConnectionActivity only once; onCreate clears it.
     */
    public static boolean noInternetShown;
    /**
     * True from onResume until onDestroy; being public and static, it lets other classes see
     * whether this screen is live.
     */
    public static boolean isActive;

    /**
     * Session values are filled in onCreate, the message fields by displayMessageReceiver, and the
     * sender and panic fields by GetPanicEventDetail2Task in the background before its
     * onPostExecute reads them on the main thread.
     */
    String username, companyName, userType, companyLogo, userId, token, messageContent, messageTitle, messageType,
            messageTypeId, profileId, userPhoto, selectedUserType, userGender, companyPropertyType,
            userAccountsInfo, userAccountCount, profileIds, senderDetail, senderName, senderMobile, senderGender,
            senderUnit, senderUnitLatitude, senderUnitLongitude, senderPhoto, panicDetail, panicLocation,
            panicLatitude, panicLongitude, panicStart, panicEnd, panicAcknowledged, panicAcknowledgedType,
            panicAcknowledgedTime, panicPhoto1, panicPhoto2, panicPhoto3, panicPhoto4, contacts, deviceId;

    private String androidId;
    /**
     * Set to this activity in onCreate and returned by getAppContext; being static, it refers to
     * the most recently created instance.
     */
    private static Context appContext;
    private ImageView photoView;
    private TextView goOnlineText;
    /**
     * Static banner shown when the network returns during offline mode; the go-online text inside
     * it ends offline mode.
     */
    private static RelativeLayout connectionEstablishedLayout;
    private CharSequence windowTitle;
    private ProgressDialog progressDialog;
    private LinearLayout dialogLayout, bottomNavLayout;
    private NotificationSettings notificationSettings;

    /**
     * The first three flags come from the availability map in onCreate, and any one of them being
     * true lets the connectivity receiver react. reportEnabled and incidentEnabled gate the
     * feedback tab. The last four mirror NotificationSettings and are refreshed in onCreate and
     * handleNotification.
     */
    private boolean smartLockAvailable, ble2Available, bleLiftAvailable, reportEnabled = true, incidentEnabled = true,
            hasPanicAlert, moduleOrSystem, dialogOnHold, dialogTriggered;
    /**
     * Background push registration started in onCreate and cancelled in onDestroy.
     */
    AsyncTask<Void, Void, Boolean> registerTask;
    private String languageCode;
    /**
     * Holds the tab a tap asked for. currentTabIndex below holds the tab whose fragment is shown,
     * and its -1 value (set by resetSelectedTab) makes the next tap replace the content even when
     * it hits the same tab.
     */
    private int selectedTabIndex;

    private int currentTabIndex = 0;
    /**
     * Created on the main thread, so the ringtone loop in playAlarm reposts itself onto the UI
     * thread.
     */
    private Handler handler = new Handler();
    private Runnable alarmRunnable = null;
    /**
     * alarmPlaying says whether a panic alarm is sounding. alarmFallback says whether the alarm
     * runs through alarmPlayer on the music stream because the ringtone path hit a
     * SecurityException; this decides how playAlarm("off") stops it.
     */
    private boolean alarmPlaying = false;
    private boolean alarmFallback = false;
    private MediaPlayer alarmPlayer;
    private AudioManager audioManager;
    private Ringtone ringtone;
    private Vibrator vibrator;
    /**
     * With repeat index 0, the vibrator waits 0 ms, vibrates 500 ms, pauses 1000 ms and loops from
     * the start until vibrator.cancel() is called.
     */
    private long[] vibratePattern = {0, 500, 1000};
    /**
     * Kept as a field so the button listeners can dismiss the dialog they belong to; each
     * showPanicDialog call replaces it.
     */
    private AlertDialog panicDialog;
    /**
     * Returns null until the first onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Shared by all four server tasks: each doInBackground puts its keys into requestParams and
     * writes responseMap and success, and its onPostExecute then reads success.
     */
    HashMap<String, Object> responseMap;
    Boolean success;
    RequestParams requestParams = new RequestParams();
    /**
     * Universal Image Loader singleton, used here only to load the sender photo in the panic
     * dialog.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Overlay shown while a notification launch waits for the relaunch chain that
     * parseAccountsInfo starts.
     */
    private RelativeLayout notificationLoadingLayout;
    private SharedPreferences prefs;

    /**
     * Shows the panic alert dialog
     */
    private void showPanicDialog(final String panicType, final String panicId, String photo, String gender,
                                 String name, String unit, String location, String acknowledgedTime, String acknowledged) {
        // custom dialog
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Inflated with no parent because the builder's setView hosts the view.
        // setCancelable(false) below means only the two buttons close the dialog.
        View promptView = layoutInflater.inflate(R.layout.dialog_notification_panic_alert, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) promptView.findViewById(R.id.layout_root);
        CircleImageView profilePic = (CircleImageView) promptView.findViewById(R.id.img_photo);
        TextView nameTextView = (TextView) promptView.findViewById(R.id.tv_name);
        TextView locationTextView = (TextView) promptView.findViewById(R.id.tv_current_location);
        TextView addressTitleTextView = (TextView) promptView.findViewById(R.id.txt_resident_address);
        TextView addressTextView = (TextView) promptView.findViewById(R.id.tv_resident_address);
        TextView panicTimeTextView = (TextView) promptView.findViewById(R.id.tv_panic_alarm_triggered_datetime);
        Button ackPanicButton = (Button) promptView.findViewById(R.id.btn_acknowledge);
        Button viewDetailButton = (Button) promptView.findViewById(R.id.btn_view_details);

        // The whole block that fills the fields is wrapped, so a null argument such as a missing
        // gender or location only logs. The dialog is still created and shown with whatever was
        // set before the failure.
        try {
            // load photo
            if (photo.equals("null") || photo.equals("")) {
                // A "null" or empty photo shows the gender default: M gives male, F gives female,
                // anything else gives male.
                if (gender.equalsIgnoreCase("M")) {
                    profilePic.setImageResource(R.drawable.default_photo_male_user);
                } else if (gender.equalsIgnoreCase("F")) {
                    profilePic.setImageResource(R.drawable.default_photo_female_user);
                } else {
                    profilePic.setImageResource(R.drawable.default_photo_male_user);
                }
            } else {
                // With a photo URL, the gender default is set first as a placeholder, and
                // displayImage replaces it once the image has loaded.
                if (gender.equalsIgnoreCase("M")) {
                    profilePic.setImageResource(R.drawable.default_photo_male_user);
                } else if (gender.equalsIgnoreCase("F")) {
                    profilePic.setImageResource(R.drawable.default_photo_female_user);
                } else {
                    profilePic.setImageResource(R.drawable.default_photo_male_user);
                }
                imageLoader.displayImage(photo, profilePic);
            }

            nameTextView.setText(name);

            // An empty location prints "-" rather than leaving the field blank.
            if (location.equalsIgnoreCase("")) {
                locationTextView.setText("-");
            } else {
                locationTextView.setText(location);
            }

            addressTextView.setText(unit);
            // The time field shows the acknowledgedTime argument, which GetPanicEventDetail2Task
            // fills with panicStart.
            panicTimeTextView.setText(acknowledgedTime);

            // Only PANIC-type alerts decide the acknowledge button and show the address rows;
            // other types, such as PANIC_SIRENKIT, leave the button as the layout defines it.
            // Acknowledged Y hides the button, and N shows it with left and right backgrounds so
            // the two buttons sit side by side.
            if (panicType.equalsIgnoreCase("PANIC")) {
                if (acknowledged.equalsIgnoreCase("Y")) {
                    ackPanicButton.setVisibility(View.GONE);

                    // The rounded dialog backgrounds are applied only on API 21 and above; older
                    // devices keep the layout's own backgrounds.
                    if (Build.VERSION.SDK_INT >= 21) {
                        layoutRoot.setBackgroundResource(R.drawable.common_dialog);
                        viewDetailButton.setBackgroundResource(R.drawable.common_dialog_button);
                    }
                } else if (acknowledged.equalsIgnoreCase("N")) {
                    ackPanicButton.setVisibility(View.VISIBLE);

                    if (Build.VERSION.SDK_INT >= 21) {
                        layoutRoot.setBackgroundResource(R.drawable.common_dialog);
                        ackPanicButton.setBackgroundResource(R.drawable.common_dialog_button_left);
                        viewDetailButton.setBackgroundResource(R.drawable.common_dialog_button_right);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= 21) {
                        layoutRoot.setBackgroundResource(R.drawable.common_dialog);
                        viewDetailButton.setBackgroundResource(R.drawable.common_dialog_button);
                    }
                }

                addressTitleTextView.setVisibility(View.VISIBLE);
                addressTextView.setVisibility(View.VISIBLE);
            } else {
                if (Build.VERSION.SDK_INT >= 21) {
                    layoutRoot.setBackgroundResource(R.drawable.common_dialog);
                    viewDetailButton.setBackgroundResource(R.drawable.common_dialog_button);
                }
            }

        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        // The transparent window background lets the rounded common_dialog background show without
        // the default dialog frame around it.
        panicDialog = alertDialogBuilder.create();
        panicDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        panicDialog.show();

        // Acknowledge: closes the alert in NotificationSettings, clears any pending notification
        // launch, re-enables the alarm flag, stops the sound and posts the acknowledgment.
        // AcknowledgePanicIncidentTask may then show a settings dialog that was on hold.
        ackPanicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationSettings.closePanic(panicType, panicId);

                // Clearing these stops the type and id of the launching notification from being
                // handled again.
                if (CommonUtilities.openedFromNotification) {
                    CommonUtilities.openedFromNotification = false;
                    CommonUtilities.notificationType = "";
                    CommonUtilities.notificationTypeId = "";
                }
                // Set before playAlarm("off") because playAlarm does nothing at all while
                // alarmEnabled is false.
                CommonUtilities.alarmEnabled = true;

                playAlarm("off");
                acknowledgePanic(panicId);
                panicDialog.dismiss();
            }
        });

        // View details: does the same cleanup as acknowledge but does not acknowledge. It then
        // restarts this activity with caller NotificationDialogActivity and the panic id, and
        // onCreate passes both to the home fragment.
        viewDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationSettings.closePanic(panicType, panicId);

                if (CommonUtilities.openedFromNotification) {
                    CommonUtilities.openedFromNotification = false;
                    CommonUtilities.notificationType = "";
                    CommonUtilities.notificationTypeId = "";
                }
                CommonUtilities.alarmEnabled = true;

                playAlarm("off");

                Intent i = new Intent(CommitteeHomeActivityBM.this, CommitteeHomeActivityBM.class);
                // CLEAR_TOP removes anything above an existing instance of this activity in the
                // task.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("caller", "NotificationDialogActivity");
                i.putExtra("panicid", panicId);
                startActivity(i);

                panicDialog.dismiss();
            }
        });
    }

    /**
     * Replaces the stored session: it clears first, then saves a full login built from the
     * arguments plus this activity's own token, userId, username, userGender, userIdLicense,
     * userPhoto and account info. The arguments are positional, and SetSelectedLoginTask decides
     * which selected-account value goes into each slot, so change both together.
     */
    private void saveSession(String userType, String userId, String accountUserName, String accountName, String accountImageUrl,
                             String propertyId, String propertyName, String blockId, String blockName, String unitId, String unit) {

        // Create class object
        SessionManager session = new SessionManager(this);
        session.clearSession();
        session.saveFullLoginSession(token, this.userId, userId, accountUserName, accountName, accountImageUrl,
                userType, username, userGender, userIdLicense, propertyId, propertyName, blockId,
                userPhoto, userAccountsInfo, userAccountCount, blockName, unitId, unit);
    }

    /**
     * Firing Panic alarm
     */
    private void playAlarm(String soundStatus) {
        // The whole method is skipped while CommonUtilities.alarmEnabled is false, for both "on"
        // and "off".
        if (CommonUtilities.alarmEnabled) {
            // A fresh runnable is built on every call and stored in alarmRunnable. While
            // alarmPlaying is true, it replays the ringtone and reposts itself every 250 ms; once
            // the flag is false, its next run stops the ringtone and ends the loop.
            alarmRunnable = new Runnable() {
                @Override
                public void run() {
                    if (alarmPlaying) {
                        ringtone.play();
                        handler.postDelayed(alarmRunnable, 250);
                    } else {
                        ringtone.stop();
                    }
                }
            };

            // Fetched on each call, so "off" cancels the same system vibrator that "on" started.
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

            try {
                if (soundStatus.equals("on")) {
                    // The ring stream is forced to maximum first. If setStreamVolume throws
                    // SecurityException, the catch below switches to the MediaPlayer fallback
                    // before any ringtone starts.
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
                    alarmFallback = false;

                    try {
                        // A second "on" while the alarm is already sounding changes nothing but
                        // the volume, so repeated panic messages do not stack vibrations or loops.
                        if (!alarmPlaying) {
                            vibrator.vibrate(vibratePattern, 0);
                            // The alarm sound is loaded from the app's raw resource through an
                            // android.resource URI.
                            ringtone = RingtoneManager.getRingtone(this, Uri.parse("android.resource://com.ixririx.pruksa/" + R.raw.alarm));
                            alarmPlaying = true;
                            handler.post(alarmRunnable);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (soundStatus.equals("off")) {
                    // Vibration is cancelled whichever path produced the sound.
                    vibrator.cancel();

                    // Ringtone path: clearing alarmPlaying is what stops the sound, because the
                    // runnable already posted stops the ringtone on its next run. removeCallbacks
                    // targets the runnable built during this call.
                    if (!alarmFallback) {
                        if (alarmPlaying) {
                            alarmPlaying = false;
                            handler.removeCallbacks(alarmRunnable);
                        }
                    } else {
                        // Fallback path: the MediaPlayer is stopped, reset and released only if it
                        // is still playing. After release, the isPlaying probe in the catch throws
                        // IllegalStateException, which leads to a fresh create.
                        if (alarmPlaying) {
                            alarmPlaying = false;

                            if (alarmPlayer.isPlaying()) {
                                alarmPlayer.setLooping(false);
                                alarmPlayer.stop();
                                alarmPlayer.reset();
                                alarmPlayer.release();
                            }
                        }
                    }
                }
            } catch (SecurityException e) {
                // Reached when a volume change is refused. alarmFallback stays true until the
                // volume change in a later "on" call succeeds, so "off" uses the MediaPlayer route
                // until then.
                Log.d(logTag, "alarmSound Error: " + e.getMessage());
                alarmFallback = true;

                try {
                    // Probe: a null alarmPlayer throws NullPointerException and a released one
                    // throws IllegalStateException; either way, a new player is created from the
                    // raw alarm.
                    alarmPlayer.isPlaying();
                } catch (NullPointerException | IllegalStateException ex) {
                    alarmPlayer = MediaPlayer.create(this, R.raw.alarm);
                }

                // The fallback plays on the music stream at maximum volume and loops until "off".
                if (soundStatus.equals("on")) {
                    if (!alarmPlaying) {
                        alarmPlaying = true;
                        vibrator.vibrate(vibratePattern, 0);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                        alarmPlayer.start();
                        alarmPlayer.setLooping(true);
                    }
                }
            }
        }
    }

    /**
     * Routes a pushed message by type. Settings-update types show the update dialog only when one
     * was triggered and is not on hold. Panic types first dismiss a settings dialog that is on
     * hold, then sound the alarm and fetch the details for the dialog. PANIC_CANCEL_SIRENKIT only
     * silences the alarm, and other types are ignored here.
     */
    private void handleNotification(String messageType, String typeid) {
        // The flags are re-read from NotificationSettings on every message so decisions use the
        // latest stored state; AcknowledgePanicIncidentTask later reads the same fields.
        hasPanicAlert = notificationSettings.isPanicOrSirenkit();
        moduleOrSystem = notificationSettings.isModuleOrSystem();
        dialogOnHold = notificationSettings.isDialogOnHold();
        dialogTriggered = notificationSettings.isDialogTriggered();

        if (messageType.equalsIgnoreCase("SYSTEM_ROLE_UPDATE") || messageType.equalsIgnoreCase("MODULE_SETTING")) {
            if (dialogTriggered && !dialogOnHold) {
                // Clearing the triggered flag before showing the dialog keeps the same update from
                // raising a second one.
                notificationSettings.clearDialogTriggered();
                CommonUtilities.showUpdateSettingDialog(CommitteeHomeActivityBM.this, messageType, userType);
            }
        } else if (messageType.equalsIgnoreCase("PANIC_SIRENKIT") || messageType.equalsIgnoreCase("PANIC")) {
            // A module or system update dialog that is on hold is dismissed so the panic dialog is
            // the one in front.
            if (moduleOrSystem && dialogOnHold) {
                CommonUtilities.settingDialog.dismiss();
            }

            playAlarm("on");
            fetchPanicDetails(messageType, typeid);
        } else if (messageType.equalsIgnoreCase("PANIC_CANCEL_SIRENKIT")) {
            playAlarm("off");
        }
    }

    /**
     * Pops the back stack down to and including the entry at index, so index 0 empties it. Nothing
     * happens when the stack is empty, and index must be below the entry count.
     */
    private void popBackStackTo(int index) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(index).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    // Create a broadcast receiver to receive the network state changed event intent
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        // Reacts to connectivity and Wi-Fi state broadcasts only when smart lock, BLE2 or BLE lift
        // is available. When module settings are loaded, one of SMART_LOCK, SMART_BARRIER,
        // BLE_LIFT or SMART_TURNSTILE must also be enabled, and all four keys are looked up. The
        // receiver also handles the app's own GO_OFFLINE_MODE broadcast.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A connection still being set up counts as connected, so it does not open the
            // no-internet screen.
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();

            Log.d(logTag, "isconnected: " + isConnected);

            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) ||
                    intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // Back online: in offline mode the banner appears so the user decides when to go
                // online; otherwise the banner is hidden and a broadcast asks the no-internet
                // screen to finish.
                if (isConnected) {
                    Log.d(logTag, "connection established");

                    if (smartLockAvailable || ble2Available || bleLiftAvailable) {
                        if (CommonUtilities.moduleSettings.isEmpty()) { // with no module setting
                            if (offlineMode) {
                                connectionEstablishedLayout.setVisibility(View.VISIBLE);
                            } else {
                                connectionEstablishedLayout.setVisibility(View.GONE);
                                sendBroadcast(new Intent("FINISH_NO_INTERNET_CONNECTION_ACTIVITY"));
                            }
                        } else { // with module setting
                            if (CommonUtilities.moduleSettings.get("SMART_LOCK").isEnabled() || CommonUtilities.moduleSettings.get("SMART_BARRIER").isEnabled()
                                    || CommonUtilities.moduleSettings.get("BLE_LIFT").isEnabled() || CommonUtilities.moduleSettings.get("SMART_TURNSTILE").isEnabled()) {
                                if (offlineMode) {
                                    connectionEstablishedLayout.setVisibility(View.VISIBLE);
                                } else {
                                    connectionEstablishedLayout.setVisibility(View.GONE);
                                    sendBroadcast(new Intent("FINISH_NO_INTERNET_CONNECTION_ACTIVITY"));
                                }
                            }
                        }
                    }
                } else {
                    // Connection lost: the no-internet screen opens once, unless offline mode is
                    // already on; in that case the reconnect banner is hidden because there is no
                    // connection to return to.
                    if (smartLockAvailable || ble2Available || bleLiftAvailable) {
                        if (CommonUtilities.moduleSettings.isEmpty()) { // with no module setting
                            if (!noInternetShown && !offlineMode) {
                                Log.d(logTag, "with no module setting  no internet connection");

                                Intent intent1 = new Intent(CommitteeHomeActivityBM.this, NoInternetConnectionActivity.class);
                                startActivity(intent1);
                                noInternetShown = true;
                            } else {
                                if (offlineMode) {
                                    connectionEstablishedLayout.setVisibility(View.GONE);
                                }
                            }
                        } else { // with module setting
                            if (CommonUtilities.moduleSettings.get("SMART_LOCK").isEnabled() || CommonUtilities.moduleSettings.get("SMART_BARRIER").isEnabled()
                                    || CommonUtilities.moduleSettings.get("BLE_LIFT").isEnabled() || CommonUtilities.moduleSettings.get("SMART_TURNSTILE").isEnabled()) {
                                if (!noInternetShown && !offlineMode) {
                                    Log.d(logTag, "with module setting no internet connection");

                                    Intent intent1 = new Intent(CommitteeHomeActivityBM.this, NoInternetConnectionActivity.class);
                                    startActivity(intent1);
                                    noInternetShown = true;
                                } else {
                                    if (offlineMode) {
                                        connectionEstablishedLayout.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (intent.getAction().equals("GO_OFFLINE_MODE")) {
                // Offline mode hides the bottom bar so tabs cannot be switched; the go-online
                // listener shows it again.
                offlineMode = true;

                bottomNavLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Combines the two system connectivity actions with the app's GO_OFFLINE_MODE action so
     * networkReceiver handles all three.
     */
    private static IntentFilter createConnectivityFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction("GO_OFFLINE_MODE");
        return filter;
    }

    /**
     * Turns the stored accounts JSON into accountList and logs in as the account whose profile id
     * comes first in profileIds, which starts the relaunch chain. Each array element maps
     * user-type keys to a JSON string holding ProfileId, COMPANY and UNIT. A "null" accounts
     * string or profile list does nothing, and malformed JSON only logs.
     */
    private void parseAccountsInfo() {
        if (!userAccountsInfo.equalsIgnoreCase("null")) {
            try {
                JSONArray jsonArray = new JSONArray(userAccountsInfo);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    Iterator<String> keys = jsonObj.keys();

                    while (keys.hasNext()) {
                        // Each key is a user type; its value is itself JSON text, hence the second
                        // parse.
                        String userType = keys.next();
                        String value = jsonObj.getString(userType);
                        JSONObject jsonObjChild = new JSONObject(value);

                        String companyProfileId = jsonObjChild.getString("ProfileId");
                        String companyId = "";
                        String cloudCompanyId = "";
                        String companyType = "";
                        String companyName = "";
                        String companyLogo = "";
                        String unitId = "";
                        String unitName = "";

                        // COMPANY is skipped when empty and UNIT when "null"; the skipped fields
                        // stay as empty strings in the map.
                        if (!jsonObjChild.getString("COMPANY").equalsIgnoreCase("")) {
                            String companyObject = jsonObjChild.getString("COMPANY");
                            JSONObject jsonObjCompany = new JSONObject(companyObject);
                            companyId = jsonObjCompany.getString("companyId");
                            cloudCompanyId = jsonObjCompany.getString("cloudCompanyId");
                            companyType = jsonObjCompany.getString("companyType");
                            companyName = jsonObjCompany.getString("companyName");
                            companyLogo = jsonObjCompany.getString("companyLogo");
                        }

                        if (!jsonObjChild.getString("UNIT").equalsIgnoreCase("null")) {
                            String unitObject = jsonObjChild.getString("UNIT");
                            JSONObject jsonObjUnit = new JSONObject(unitObject);
                            unitId = jsonObjUnit.getString("unitId");
                            unitName = jsonObjUnit.getString("unit");
                        }

                        // One map per account with fixed keys, which the selection loop below
                        // reads back.
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("userType", userType);
                        map.put("companyProfileId", companyProfileId);
                        map.put("companyId", companyId);
                        map.put("cloudCompanyId", cloudCompanyId);
                        map.put("companyType", companyType);
                        map.put("companyName", companyName);
                        map.put("companyLogo", companyLogo);
                        map.put("unitId", unitId);
                        map.put("unitName", unitName);
                        accountList.add(map);
                    }
                }

                // get default and set to
                if (!profileIds.equalsIgnoreCase("null")) {
                    // Only the first profile id is used; for example, ["12","40"] selects the
                    // account whose companyProfileId is 12.
                    JSONArray jsonArray2 = new JSONArray(profileIds);
                    String profileId = jsonArray2.getString(0);

                    // Matching ignores case and the first matching account wins; with no match,
                    // the selection stays unset and nothing is sent.
                    for (int l = 0; l < accountList.size(); l++) {
                        if (profileId.equalsIgnoreCase((String) accountList.get(l).get("companyProfileId"))) {
                            selectedUserType = (String) accountList.get(l).get("userType");
                            selectedCompanyProfileId = profileId;
                            selectedCompanyId = (String) accountList.get(l).get("companyId");
                            selectedCloudCompanyId = (String) accountList.get(l).get("cloudCompanyId");
                            selectedCompanyType = (String) accountList.get(l).get("companyType");
                            selectedCompanyName = (String) accountList.get(l).get("companyName");
                            selectedCompanyLogo = (String) accountList.get(l).get("companyLogo");
                            selectedUnitId = (String) accountList.get(l).get("unitId");
                            selectedUnitName = (String) accountList.get(l).get("unitName");

                            // Passes the selected unit id as the second argument, which
                            // SetSelectedLoginTask sends as iPropertyId.
                            setSelectedLogin(selectedCompanyId, selectedUnitId, selectedUserType, selectedUnitName);

                            return;
                        }
                    }
                }
            } catch (JSONException e) {
                Log.d(logTag, "Json error: " + e.getMessage());
            }
        }
    }

    /**
     * Filled by parseAccountsInfo, which only appends to it.
     */
    ArrayList<HashMap<String, Object>> accountList = new ArrayList<>();
    /**
     * Server action names. The tasks compare their action with these fields using ==, which holds
     * because the fetch methods pass these same field references.
     */
    String setSelectedLoginAction = "setSelectedLogin";
    String getAccountSettingAction = "getAccountSetting";
    String getPanicEventDetailAction = "getPanicEventDetail2";
    String acknowledgePanicAction = "acknowledgePanicIncident";
    /**
     * The account chosen in parseAccountsInfo, read again by SetSelectedLoginTask when it saves
     * the session.
     */
    String selectedCompanyProfileId, selectedCompanyId, selectedCloudCompanyId, selectedCompanyType,
            selectedCompanyName, selectedCompanyLogo, selectedUnitId, selectedUnitName;
    AccountSettingManager accountSettingManager;
    /**
     * Set by onPause so that onResume re-checks the session only after a real pause, not on the
     * first start.
     */
    boolean paused = false;
    String userIdLicense = "";
    /**
     * Static, so the two-second double-back window is shared by every instance.
     */
    private static long lastBackPressTime = 0;
    /**
     * Shared parse buffer written by GetAccountSettingTask and GetPanicEventDetail2Task.
     */
    JSONArray jsonArray;
    /**
     * Home activity chosen by user type in SetSelectedLoginTask and passed to
     * GetAccountSettingTask as its relaunch intent.
     */
    private Intent targetIntent;

    /**
     * Back navigation. With a back stack, the action bar is shown or hidden for the screen being
     * returned to, judged by the fragment on top and the depth of the stack, and then one entry is
     * popped. With no back stack, the home tab is selected and either the home fragment is
     * restored or, if home is already showing, a second press within two seconds exits.
     */
    @Override
    public void onBackPressed() {
        // Re-applies the saved language each time, since resource lookups such as the exit toast
        // use the current locale.
        applyLanguage();
        FragmentManager fm = getSupportFragmentManager();
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frame_container);

        Log.d(logTag, "count: " + fm.getBackStackEntryCount() + " frag: " + frag);

        if (fm.getBackStackEntryCount() > 0) {
            // One entry: leaving one of the listed top-level screens returns to a base screen that
            // runs without the action bar, so the bar is hidden; other fragments show it.
            if (fm.getBackStackEntryCount() == 1) {
                if (frag instanceof UnitBlockStreetListFragment
                        || frag instanceof CommitteeMemberFragment
                        || frag instanceof TabSecurityCompanyInfoFragment
                        || frag instanceof TabVisitorFragment
                        || frag instanceof AdminFacilityBookingFragment
                        || frag instanceof TabEPollingFragment
                        || frag instanceof AnnouncementNewFragment
                        || frag instanceof ImportantDocumentTabFragment
                        || frag instanceof ImportantContactTabFragment
                        || frag instanceof SearchNeighbourhoodFragmentNew
                        || frag instanceof TabMyVisitsInfoFragment
                        || frag instanceof SettingFragment
                        || frag instanceof UserProfileFragment
                        || frag instanceof PollListingFragment
                        || frag instanceof EventListingFragment
                        || frag instanceof NeighbourhoodInformationFragmentNew
                        || frag instanceof TabReportFragment
                        || frag instanceof DoorAccessListingFragment
                        || frag instanceof LiftAccessListingFragment
                        || frag instanceof EmergencyHistoryAGFragment
                        || frag instanceof CameraListingFragment
                        || frag instanceof VisitorPreRegisterNewFragment
                        || frag instanceof VisitorBlacklistedNewFragment
                        || frag instanceof VisitorCheckedInNewFragment
                        || frag instanceof VisitorHistoryFragment
                        || frag instanceof KeyCollectionMainFragment
                        || frag instanceof DefectReportListingFragment
                        || frag instanceof CommunityFormsResponseListingFragment) {
                    getSupportActionBar().hide();
                } else {
                    // Leaving the panic details is the point where a waiting module or system
                    // update dialog is shown.
                    if (frag instanceof PanicEventDetailsNewFragment) {
                        if (notificationSettings.isModuleOrSystem()) {
                            notificationSettings.clearDialogTriggered();
                            CommonUtilities.showUpdateSettingDialog(CommitteeHomeActivityBM.this,
                                    notificationSettings.getNextDialogType("MS", userType), userType);
                        }
                    }
                    getSupportActionBar().show();
                }
            } else if (fm.getBackStackEntryCount() == 2) {
                if (frag instanceof VisitorProfileFragment
                        || frag instanceof AdminFacilityBookingDetailsFragment
                        || frag instanceof ViewAnnouncementFragment
                        || frag instanceof SecurityUserProfileFragment
                        || frag instanceof UnitListFragment
                        || frag instanceof VotingFragment
                        || frag instanceof UserEditProfileFragment
                        || frag instanceof NewPoll2Fragment
                        || frag instanceof PollDetailFragment
                        || frag instanceof PollResultNewFragment
                        || frag instanceof EventAddEditFragment
                        || frag instanceof EventDetailsFragment
                        || frag instanceof ReportListingFragment
                        || frag instanceof TermsOfUseFragment
                        || frag instanceof WebviewFragment
                        || frag instanceof HelpFragment
                        || frag instanceof AboutFragment
                        || frag instanceof EditAnnouncementFragment
                        || frag instanceof PanicEventDetailsNewFragment
                        || frag instanceof EditSecurityCompanyFragment
                        || frag instanceof SearchNeighbourhoodFilterFragment
                        || frag instanceof VisitorHistoryFragment
                        || frag instanceof CameraSelectionFragment
                        || frag instanceof PreRegistration1FragmentNew
                        || frag instanceof SearchNeighbourhoodFragmentNew
                        || frag instanceof VisitorPreRegisterNewFragment
                        || frag instanceof VisitorBlacklistedNewFragment
                        || frag instanceof VisitorCheckedInNewFragment
                        || frag instanceof UserGuideListingFragment) {
                    getSupportActionBar().show();
                } else {
                    getSupportActionBar().hide();
                }
            } else if (fm.getBackStackEntryCount() == 3) {
                if (frag instanceof VisitorHistoryFragment
                        || frag instanceof VisitorPreRegisterNewFragment
                        || frag instanceof VisitorBlacklistedNewFragment
                        || frag instanceof VisitorCheckedInNewFragment) {
                    getSupportActionBar().show();
                } else {
                    getSupportActionBar().hide();
                }
            }

            // Popped after the action bar has been set, at every depth; stacks deeper than three
            // leave the bar as it is.
            fm.popBackStack();
        } else {
            CommonUtilities.bottomNavigation.setCurrentItem(0);

            if(frag instanceof CommitteeHomeBottomMenuFragment) {
                // Double press to exit: if the last press was at 10,000 ms, a press at 11,500
                // exits because 12,000 is later, while a press at 12,500 shows the hint toast and
                // becomes the new reference.
                if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                    super.onBackPressed(); // Call the back button's method
                    finish(); // finish activity

                    // finishAffinity also closes the activities below this one in the task when
                    // CommonUtilities asks for it; the flag is cleared after one use.
                    if(CommonUtilities.finishAffinityOnExit) {
                        finishAffinity(); // finish affinity
                        CommonUtilities.finishAffinityOnExit = false;
                    }
                } else {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
                }

                lastBackPressTime = System.currentTimeMillis();
            } else {
                // Another tab's root fragment is showing, so back returns to home instead of
                // leaving.
                Fragment fragment = new CommitteeHomeBottomMenuFragment();

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction1 = fragmentManager.beginTransaction();
                fragmentTransaction1.replace(R.id.frame_container, fragment);
                fragmentTransaction1.commit();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up the screen in a fixed order. Session and settings come first, because the
     * availability flags, report gates and notification flags they produce are read by the
     * receivers and the tab listener registered later. The bottom bar is built before routing,
     * since some routes call setCurrentItem on it. On first creation only, the launch intent's
     * caller extra chooses the first fragment; the notification badge count loads every time.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The language code comes from the app's preferences file; applyLanguage maps it to a
        // locale.
        prefs = getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);
        languageCode = prefs.getString("languageCode", "");
        progressDialog = new ProgressDialog(this);
        CommonUtilities.currentActivityName = logTag;
        // appContext and currentActivityName are updated before anything else so that static
        // helpers see this instance.
        appContext = this;

        CommonUtilities.executeAsyncTask(new CheckSession(this));
        setContentView(R.layout.activity_home_bottom_menu);
        CommonUtilities.setOrientationByScreenSize(this);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SessionManager session = new SessionManager(getApplicationContext());

        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        // Values from the stored session. token signs every server request, userId forms the push
        // alias, and profileId is used for the badge count.
        username = user.get("username");
        companyName = user.get("companyname");
        userType = user.get("usertype");
        companyLogo = user.get("companylogo");
        userId = user.get("userid");
        token = user.get("token");
        userPhoto = user.get("userphoto");
        profileId = user.get("profileid");
        userIdLicense = user.get("userIdLicense");
        userGender = user.get("usergender");
        companyPropertyType = user.get("companypropertytype");
        userAccountsInfo = user.get("useraccountsinfo");
        userAccountCount = user.get("useraccountcount");
        androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        // deviceId is the id sent with the push registration below.
        deviceId = CommonUtilities.getAndroidId(this);
        // The static role and offline flags are reset here because they outlive earlier instances
        // of this activity.
        CommonUtilities.userRole = "ADMIN";
        offlineMode = false;
        noInternetShown = false;
        smartLockAvailable = false;
        bleLiftAvailable = false;

        // Create class menuManager object
        accountSettingManager = new AccountSettingManager(getApplicationContext());
        // Loads menu availability, module settings and system roles into the manager and
        // CommonUtilities before they are read below.
        accountSettingManager.loadMenuAvailability();
        accountSettingManager.loadModuleSettings(getApplicationContext());
        accountSettingManager.loadSystemRoles(getApplicationContext());

        // check login module settings
        HashMap<String, String> availabilityMap = accountSettingManager.getAvailabilityMap();

        // Each availability flag becomes true only for "Y" in any case; a missing, empty or "null"
        // value leaves it false.
        if (availabilityMap.get("smartlock_availability") != null) {
            if (!availabilityMap.get("smartlock_availability").isEmpty() && !availabilityMap.get("smartlock_availability").equalsIgnoreCase("null")) {
                if (availabilityMap.get("smartlock_availability").equalsIgnoreCase("Y")) {
                    smartLockAvailable = true;
                }
            }
        }

        if (availabilityMap.get("ble2_availability") != null) {
            if (!availabilityMap.get("ble2_availability").isEmpty() && !availabilityMap.get("ble2_availability").equalsIgnoreCase("null")) {
                if (availabilityMap.get("ble2_availability").equalsIgnoreCase("Y")) {
                    ble2Available = true;
                }
            }
        }

        if (availabilityMap.get("blelift_availability") != null) {
            if (!availabilityMap.get("blelift_availability").isEmpty() && !availabilityMap.get("blelift_availability").equalsIgnoreCase("null")) {
                if (availabilityMap.get("blelift_availability").equalsIgnoreCase("Y")) {
                    bleLiftAvailable = true;
                }
            }
        }

        // if module "IR - INCIDENT REPORT" exist, module "Incident Report" will be displayed
        if (!CommonUtilities.moduleSettings.isEmpty()) {
            // When module settings are present, INCIDENT_REPORT must exist in the map and be
            // enabled, or the feedback tab reports the module as disabled.
            if (!CommonUtilities.moduleSettings.get("INCIDENT_REPORT").isEnabled()) {
                incidentEnabled = false;
            }
        }

        if (incidentEnabled) {
            // When system role exist, check report-incident-report permission
            if (CommonUtilities.hasSystemRole && !CommonUtilities.systemRoles.isEmpty()) {
                // A missing REPORT_INCIDENT_REPORT permission makes the feedback tab show access
                // denied; this check runs only when the module is enabled.
                if (!CommonUtilities.systemRoles.get("REPORT_INCIDENT_REPORT").hasPermission()) {
                    reportEnabled = false;
                }
            }
        }

        // Panic Event Alert Listener
        notificationSettings = new NotificationSettings(getApplicationContext());
        // Snapshot of the pending-notification state, used in this method and later by
        // handleNotification and AcknowledgePanicIncidentTask.
        hasPanicAlert = notificationSettings.isPanicOrSirenkit();
        moduleOrSystem = notificationSettings.isModuleOrSystem();
        dialogOnHold = notificationSettings.isDialogOnHold();
        dialogTriggered = notificationSettings.isDialogTriggered();
        notificationSettings.setActivityName(logTag);

        // A module or system update dialog that was triggered and is not on hold is shown now and
        // marked as handled.
        if (moduleOrSystem) {
            if (!dialogOnHold && dialogTriggered) {
                notificationSettings.clearDialogTriggered();
                CommonUtilities.showUpdateSettingDialog(CommitteeHomeActivityBM.this,
                        notificationSettings.getNextDialogType("MS", userType), userType);
            }
        }

        // initiate network connection receiver
        CommonUtilities.registerAppReceiver(this, networkReceiver, createConnectivityFilter());
        Log.d(logTag, "receiver registered");

        // Push delivery is set up only on real devices: the display-message receiver is registered
        // and the Firebase token is read, which may be null until the token is ready.
        if (!CommonUtilities.isEmulator()) {
            CommonUtilities.registerAppReceiver(this, displayMessageReceiver, new IntentFilter("com.ixririx.pruksa.DISPLAY_MESSAGE"));
            registrationId = FirebaseInstanceId.getInstance().getToken();

            Log.i(logTag, "Device registered");

            // Colours the status bar on API 21 and above; drawing the bar background needs the
            // translucent flag cleared.
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(this.getResources().getColor(R.color.actionbar_background));
            }
        }

        final Context activity = this;
        // Registers the device for push in the background and also stores the values in
        // CommonUtilities. Registration is skipped when registrationId is empty, as on emulators
        // where it keeps its initial value. A null token throws at equals, and the catch logs it.
        registerTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                String pushDeviceId;
                String deviceRegID;
                String gcmDeviceType;
                String gcmDeviceAlias;
                String gcmPushEnabled;
                String deviceModel;
                String gcmDeviceId;

                gcmDeviceType = "android";
                // The alias is the fixed prefix followed by the session user id.
                gcmDeviceAlias = "EPIC_" + userId;
                gcmPushEnabled = "Y";
                deviceModel = android.os.Build.MODEL;

                pushDeviceId = deviceId;
                gcmDeviceId = deviceId;
                deviceRegID = registrationId;

                CommonUtilities.gcmDeviceType = gcmDeviceType;
                CommonUtilities.gcmDeviceAlias = gcmDeviceAlias;
                CommonUtilities.gcmPushEnabled = gcmPushEnabled;
                CommonUtilities.deviceModel = deviceModel;
                CommonUtilities.gcmDeviceId = gcmDeviceId;

                // Register on our server
                try {
                    if (!registrationId.equals("")) {
                        ServerUtilities.registerDevice(activity, token, gcmDeviceType, gcmDeviceAlias, gcmPushEnabled, deviceModel, deviceRegID, pushDeviceId);
                    }
                } catch (NullPointerException e) {
                    if (registrationId == null) {
                        Log.i(logTag, "No need to worry, regId is null because it's in emulator");
                    } else {
                        Log.e(logTag, "Please check this error:" + e);
                    }
                }
                // The result is not used; nothing runs after registration.
                return null;
            }
        };
        CommonUtilities.executeAsyncTask(registerTask);

        getLayoutInflater();
        // ll_main is passed to CommonUtilities.setupUI below.
        View v = findViewById(R.id.ll_main);

        photoView = (ImageView) findViewById(R.id.img_photo);
        notificationLoadingLayout = (RelativeLayout) findViewById(R.id.rl_notification_loading);
        dialogLayout = (LinearLayout) findViewById(R.id.ll_dialog);
        bottomNavLayout = (LinearLayout) findViewById(R.id.ll_bnve);
        // The bottom bar is kept in a static CommonUtilities field so that fragments and
        // onBackPressed can switch tabs.
        CommonUtilities.bottomNavigation = (AHBottomNavigation) findViewById(R.id.layout_bnve).findViewById(R.id.bottom_navigation);

        connectionEstablishedLayout = (RelativeLayout) findViewById(R.id.rl_connection_established);
        goOnlineText = (TextView) findViewById(R.id.tv_go_online);
        // The listener is attached here, after the banner and text views have been found.
        setGoOnlineListener();

        // populate sound module setting
        if (CommonUtilities.notificationSettingsMap.isEmpty()) {
            // Populated only once; the map decides which notification types open their target
            // directly in the notification route below.
            CommonUtilities.populateNotificationSettings();
        }

        CommonUtilities.setupUI(v);

        // Create items
        AHBottomNavigationItem item1 = new AHBottomNavigationItem(getResources().getString(R.string.txt_home).toUpperCase(), getResources().getDrawable(R.drawable.tab_home), getResources().getColor(R.color.white));
        // The order in which the items are created here and added below fixes the tab indices: 0
        // home, 1 feedback, 2 notifications, 3 more. setupBottomNavigation, the badge at index 2
        // and the setCurrentItem calls rely on these positions.
        AHBottomNavigationItem item2 = new AHBottomNavigationItem(getResources().getString(R.string.txt_feedback).toUpperCase(), getResources().getDrawable(R.drawable.tab_report), getResources().getColor(R.color.white));
        AHBottomNavigationItem item3 = new AHBottomNavigationItem(getResources().getString(R.string.txt_notifications).toUpperCase(), getResources().getDrawable(R.drawable.tab_notification), getResources().getColor(R.color.white));
        AHBottomNavigationItem item4 = new AHBottomNavigationItem(getResources().getString(R.string.txt_more).toUpperCase(), getResources().getDrawable(R.drawable.tab_menu), getResources().getColor(R.color.white));

        // Add items
        CommonUtilities.bottomNavigation.addItem(item1);
        CommonUtilities.bottomNavigation.addItem(item2);
        CommonUtilities.bottomNavigation.addItem(item3);
        CommonUtilities.bottomNavigation.addItem(item4);
        CommonUtilities.bottomNavigation.setTitleTextSize(9, 9);
        // Dark bar, with white for the active tab and grey for inactive ones; titles are always
        // shown.
        CommonUtilities.bottomNavigation.setDefaultBackgroundColor(Color.parseColor("#333333"));
        CommonUtilities.bottomNavigation.setAccentColor(Color.parseColor("#FFFFFF"));
        CommonUtilities.bottomNavigation.setInactiveColor(Color.parseColor("#747474"));
        CommonUtilities.bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

        setupBottomNavigation();

        // The action bar starts with no up button, home button or title; setupBottomNavigation
        // repeats this after each tab switch.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Routing happens only on first creation; a recreated activity keeps the fragments the
        // system restored.
        if (savedInstanceState == null) {
            final Bundle extras = getIntent().getExtras();
            Fragment fragment;
            FragmentManager fragmentManager;
            FragmentTransaction fragmentTransaction;
            // stays false when a notification of an unknown origin shows no fragment
            boolean resetTab = true;

            if(extras != null) {
                String callerName = extras.getString("caller");

                fromSource = "";
                profileIds = "";
                // A launch with a from extra is a notification launch. Its type and id go into
                // CommonUtilities statics, and its title, body and ids go into fields that
                // SetSelectedLoginTask forwards on relaunch.
                if(extras.containsKey("from")) {
                    fromSource = extras.getString("from");
                    profileIds = extras.getString("profileids");
                    notificationId = extras.getString("notificationid");
                    this.callerName = callerName;
                    CommonUtilities.notificationTypeId = extras.getString("typeid");
                    CommonUtilities.notificationType = extras.getString("type");
                    notificationTitle = extras.getString("title");
                    notificationBody = extras.getString("body");
                }

                // Opened from visitor registration: the ten VISIT_ extras are copied one by one
                // into PreRegistration2Fragment's arguments.
                if (callerName.equalsIgnoreCase("VisitRegistrationFormFragment")) {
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

                    fragment = new PreRegistration2Fragment();
                    Bundle args = new Bundle();
                    args.putString("VISIT_COMPANY_ID", visitCompanyId);
                    args.putString("VISIT_COMPANY_NAME", visitCompanyName);
                    args.putString("VISIT_PERSON_ID", visitPersonId);
                    args.putString("VISIT_PERSON_NAME", visitPersonName);
                    args.putString("VISIT_PERSON_EMAIL", visitPersonEmail);
                    args.putString("VISIT_UNIT_ID", visitUnitId);
                    args.putString("VISIT_UNIT_NO", visitUnitNo);
                    args.putString("VISIT_BLOCK", visitBlock);
                    args.putString("VISIT_LEVEL", visitLevel);
                    args.putString("VISIT_STREET", visitStreet);
                    fragment.setArguments(args);

                    fragmentManager = getSupportFragmentManager();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();

                    Log.d(logTag, "Redirected login from ----->" + callerName);
                } else if (callerName.equalsIgnoreCase("SettingFragment")) {
                    // Index 3 selects the more tab while SettingFragment fills the frame.
                    CommonUtilities.bottomNavigation.setCurrentItem(3);

                    fragment = new SettingFragment();

                    // update the main content by replacing fragments
                    fragmentManager = getSupportFragmentManager();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                } else if (callerName.equalsIgnoreCase("EditProfileFragment")) {
                    // After a profile edit, the more menu is shown and told through FRAGMENT_FROM
                    // where it was opened from.
                    fragment = new MoreUserMenuFragment();
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", callerName);
                    fragment.setArguments(args);

                    fragmentManager = getSupportFragmentManager();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                } else if (callerName.equalsIgnoreCase("MyFirebaseMessagingService")) { // from notification system
                    // The notification is marked as no longer showing before routing.
                    notificationSettings.turnOffShowingNotification(notificationId);

                    // Account settings have not been loaded in this process yet. The code shows
                    // the loading overlay, calls clear on a new AccountSettingManager and starts
                    // the chain in parseAccountsInfo, which ends by restarting the right home
                    // activity with these same notification extras.
                    if (!CommonUtilities.accountSettingLoaded) {
                        notificationLoadingLayout.setVisibility(View.VISIBLE);

                        accountSettingManager = new AccountSettingManager(getApplicationContext());
                        accountSettingManager.clear();

                        parseAccountsInfo();
                    } else if (CommonUtilities.notificationSettingsMap.containsKey(CommonUtilities.notificationType)
                            && CommonUtilities.notificationSettingsMap.get(CommonUtilities.notificationType).equalsIgnoreCase("Y")) {
                        // Reached only when the notification type is set to Y in
                        // notificationSettingsMap. openedFromNotification stays true until a panic
                        // dialog button clears it.
                        CommonUtilities.openedFromNotification = true;

                        // From notification drawer
                        if (fromSource.equalsIgnoreCase("NOTIFICATION")) {
                            // Launches from the notification drawer land on the notifications tab.
                            CommonUtilities.bottomNavigation.setCurrentItem(2);
                        } else if (fromSource.equalsIgnoreCase("ANNOUNCEMENT")) {
                            fragment = new CommitteeHomeBottomMenuFragment();
                            Bundle args = new Bundle();
                            args.putString("FRAGMENT_FROM", logTag);
                            fragment.setArguments(args);

                            // update the main content by replacing fragments
                            fragmentManager = getSupportFragmentManager();
                            fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.frame_container, fragment);
                            fragmentTransaction.commit();
                        } else if (fromSource.equalsIgnoreCase("NOTIFICATION_PANIC")) {
                            // Fire Sound
                            playAlarm("on");
                            // The panic dialog appears over the home fragment placed below once
                            // the detail fetch returns.
                            fetchPanicDetails(CommonUtilities.notificationType, CommonUtilities.notificationTypeId);

                            // redirect user to the Bottom Menu Fragment
                            fragment = new CommitteeHomeBottomMenuFragment();
                            Bundle args = new Bundle();
                            args.putString("FRAGMENT_FROM", logTag);
                            fragment.setArguments(args);

                            // update the main content by replacing fragments
                            fragmentManager = getSupportFragmentManager();
                            fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.frame_container, fragment);
                            fragmentTransaction.commit();
                        } else {
                            resetTab = false;
                        }
                    } else {
                        // Types not enabled in the settings map only show their title and body in
                        // the in-layout dialog over home.
                        dialogLayout.setVisibility(View.VISIBLE);
                        CommonUtilities.showNotificationDialog(CommitteeHomeActivityBM.this, notificationTitle, notificationBody, false, dialogLayout);

                        fragment = new CommitteeHomeBottomMenuFragment();

                        // update the main content by replacing fragments
                        fragmentManager = getSupportFragmentManager();
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.frame_container, fragment);
                        fragmentTransaction.commit();
                    }
                } else if (callerName.equalsIgnoreCase("NotificationDialogActivity")) {
                    // Relaunched from the panic dialog's view-details button; the home fragment
                    // receives the panic id and both caller names so it can open the details.
                    CommonUtilities.openedFromNotification = true;
                    String panicId = extras.getString("panicid");

                    fragment = new CommitteeHomeBottomMenuFragment();
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", callerName);
                    args.putString("FRAGMENT_FROM_ROOT", logTag);
                    args.putString("PanicId", panicId);
                    fragment.setArguments(args);

                    // update the main content by replacing fragments
                    fragmentManager = getSupportFragmentManager();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                } else if(callerName.equalsIgnoreCase("UpdateSettingDialog")) {
                    // Back from the update-settings dialog: the module notice is closed and home
                    // is shown.
                    notificationSettings.closeModule();

                    fragment = new CommitteeHomeBottomMenuFragment();
                    fragmentManager = getSupportFragmentManager();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                }
            } else { // direct log in
                Fragment frag = new CommitteeHomeBottomMenuFragment();
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.frame_container, frag);
                ft.commit();
            }

            if (resetTab) {
                // Sets currentTabIndex to -1 so the first tab tap, even on home, replaces
                // whichever route fragment is showing.
                resetSelectedTab();
            }
        }

        // load notification badge count
        loadNotificationCount();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // isActive goes false first. A sounding alarm is stopped so it does not outlive the
        // screen, and the registration task is cancelled with interruption allowed.
        isActive = false;
        if (alarmPlaying) {
            playAlarm("off");
        }

        if (registerTask != null) {
            registerTask.cancel(true);
        }

        // displayMessageReceiver is registered only on real devices, so unregistering can throw;
        // the exception is only logged.
        try {
            unregisterReceiver(networkReceiver);
            unregisterReceiver(displayMessageReceiver);
        } catch (Exception e){
            Log.e("UnRegister Receiver Err", "> "+ e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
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

    /**
     * Receiving push messages
     **/
    private final BroadcastReceiver displayMessageReceiver = new BroadcastReceiver() {

        // Handles the app's DISPLAY_MESSAGE broadcast: the wake lock is acquired and released at
        // once, the message fields are stored, and a message with a type goes to
        // handleNotification. A message without a type is stored but not acted on.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Waking up mobile if it is sleeping
            WakeLocker.acquire(getApplicationContext());

            // Release CPU lock
            WakeLocker.release();
            // The action is compared ignoring case against the filter string registered in
            // onCreate.
            if (intent.getAction().equalsIgnoreCase("com.ixririx.pruksa.DISPLAY_MESSAGE")) {
                messageContent = intent.getExtras().getString("content");
                messageTitle = intent.getExtras().getString("title");
                messageType = intent.getExtras().getString("type");
                messageTypeId = intent.getExtras().getString("typeid");
                intent.getExtras().getString("profileids");
                intent.getExtras().getString("notificationid");

                if (messageType != null) {
                    handleNotification(messageType, messageTypeId);
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // The session is re-checked only after a pause, so the check started in onCreate is not
        // repeated on the first resume.
        if (paused) {
            paused = false;
            CommonUtilities.executeAsyncTask(new CheckSession(this));
        }

        // In offline mode, every resume returns to a bare home screen: the back stack is emptied,
        // the home fragment is placed and the tab is reset.
        if (offlineMode) {
            popBackStackTo(0);

            Fragment fragment = new CommitteeHomeBottomMenuFragment();

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, fragment);
            fragmentTransaction.commit();

            resetSelectedTab();
        }

        isActive = true;
    }

    /**
     * Starts GetAccountSettingTask after checking the network and the host. A non-null intent
     * makes the task relaunch with it after saving; null refreshes the settings in place behind a
     * progress dialog. Without network or host, any progress dialog is dismissed and a message is
     * shown.
     */
    public void fetchAccountSettings(Intent intent, String userType, String companyProfileId) {
        if (CommonUtilities.isNetworkAvailable(CommitteeHomeActivityBM.this)) {
            // Internet Connection is Present
            // make HTTP requests
            if (CommonUtilities.isHostReachable()) {
                // Both flags are cleared here and set again by the task only if its response
                // carries those sections, so a response without them leaves them false.
                CommonUtilities.hasModuleSetting = false;
                CommonUtilities.hasSystemRole = false;

                new GetAccountSettingTask(getAccountSettingAction, token, userType, intent, companyProfileId).execute();
                // requestPending is cleared as soon as the task starts, not when it finishes.
                CommonUtilities.requestPending = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            // Internet connection is not present
            // Ask user to connect to Internet

            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Same network and host checks as fetchAccountSettings, then posts the acknowledgment through
     * AcknowledgePanicIncidentTask.
     */
    public void acknowledgePanic(String panicId) {
        if (CommonUtilities.isNetworkAvailable(CommitteeHomeActivityBM.this)) {
            // Internet Connection is Present
            // make HTTP requests
            if (CommonUtilities.isHostReachable()) {
                new AcknowledgePanicIncidentTask(acknowledgePanicAction, token, panicId).execute();
                CommonUtilities.requestPending = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            // Internet connection is not present
            // Ask user to connect to Internet

            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Same checks, then GetPanicEventDetail2Task loads the event and shows the panic dialog;
     * panicType decides the dialog's button layout.
     */
    public void fetchPanicDetails(String panicType, String panicId) {
        if (CommonUtilities.isNetworkAvailable(CommitteeHomeActivityBM.this)) {
            // Internet Connection is Present
            // make HTTP requests
            if (CommonUtilities.isHostReachable()) {
                new GetPanicEventDetail2Task(getPanicEventDetailAction, token, panicId, panicType).execute();
                CommonUtilities.requestPending = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            // Internet connection is not present
            // Ask user to connect to Internet

            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Same checks, then SetSelectedLoginTask tells the server which account is active. The second
     * argument is sent as iPropertyId; the user type and unit name travel with the task for the
     * session save and the choice of activity.
     */
    public void setSelectedLogin(String selectedCompanyId, String companyProfileId, String selectedUserType, String selectedUnitName) {
        if (CommonUtilities.isNetworkAvailable(CommitteeHomeActivityBM.this)) {
            // Internet Connection is Present
            // make HTTP requests
            if (CommonUtilities.isHostReachable()) {
                new SetSelectedLoginTask(setSelectedLoginAction, token, selectedCompanyId, companyProfileId, selectedUserType, selectedUnitName).execute();
                CommonUtilities.requestPending = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            // Internet connection is not present
            // Ask user to connect to Internet

            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Fetches the account settings for one profile, reads each known section from the first data
     * element into string fields and, on success, saves them through accountSettingManager. A
     * field left empty means its section was "null" or does not apply to the account type.
     */
    private class GetAccountSettingTask extends AsyncTask<Void, Void, Void> {
        /**
         * Initiate controllers and variables *
         */
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String accountType;
        private final String companyProfileId;
        private final Intent intent;
        /**
         * These start empty so that sections which are absent, or skipped for this account type,
         * are saved as empty strings.
         */
        private String facilityAvailable = "", facilityRequireBooking = "", smartLockAvailable = "", epiCameraAvailable = "", ble2Available = "",
                blockValue = "", iadvEnable = "", iadvSuspended = "", iadvSetting = "", popupFullscreen = "", bottomBanner = "",
                scrollerAdv = "", bleLiftAvailable = "", emergencyContact = "", enablePanic = "", panicLatitude = "", panicLongitude = "", panicRadius = "",
                systemRole = "", blockLevel = "", moduleSetting = "", defectReport = "", keyCollection = "", accounting = "";

        GetAccountSettingTask(String action, String token, String accountType, Intent intent, String companyProfileId) {
            this.action = action;
            this.token = token;
            this.accountType = accountType;
            this.intent = intent;
            this.companyProfileId = companyProfileId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A relaunch already shows the notification loading overlay, so the progress dialog is
            // used only for in-place refreshes.
            if (intent == null) {
                CommonUtilities.showProgressDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Written into the shared requestParams; put replaces earlier values stored under the
            // same keys.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", accountType);
            requestParams.put("iProfileId", companyProfileId);

            // getting JSON string from URL
            responseMap = webService.sendRequest(requestParams);
            // success comes from the response's success entry parsed as a boolean, so anything
            // other than "true" in any case counts as failure.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {
                try {
                    // Get Account Setting
                    if (action == getAccountSettingAction) {
                        // Only the first element of data is read.
                        jsonArray = new JSONArray(responseMap.get("data").toString());
                        JSONObject jsonObj = jsonArray.getJSONObject(0);

                        // Every section has the same shape: the string "null" means absent;
                        // otherwise it is a JSON array whose first object holds the values.
                        if (!jsonObj.getString("FACILITY").equalsIgnoreCase("null")) {
                            String facilityObject = jsonObj.getString("FACILITY");
                            JSONArray jsonArrayFacility = new JSONArray(facilityObject);
                            JSONObject jsonObjFacility = jsonArrayFacility.getJSONObject(0);
                            facilityAvailable = jsonObjFacility.getString("available");
                            facilityRequireBooking = jsonObjFacility.getString("facilityRequireBooking");
                        }

                        if (!jsonObj.getString("SMART_LOCK").equalsIgnoreCase("null")) {
                            String smartLockObject = jsonObj.getString("SMART_LOCK");
                            JSONArray jsonArraySmartLock = new JSONArray(smartLockObject);
                            JSONObject jsonObjSmartLock = jsonArraySmartLock.getJSONObject(0);
                            smartLockAvailable = jsonObjSmartLock.getString("available");
                        }

                        if (!jsonObj.getString("EPI_CAMERA").equalsIgnoreCase("null")) {
                            String epiCameraObject = jsonObj.getString("EPI_CAMERA");
                            JSONArray jsonArrayEpiCamera = new JSONArray(epiCameraObject);
                            JSONObject jsonObjEpiCamera = jsonArrayEpiCamera.getJSONObject(0);
                            epiCameraAvailable = jsonObjEpiCamera.getString("available");
                        }

                        // BLE2 module setting
                        if (!jsonObj.getString("BLE2").equalsIgnoreCase("null")) {
                            String ble2Object = jsonObj.getString("BLE2");
                            JSONArray jsonArrayBle2 = new JSONArray(ble2Object);
                            JSONObject jsonObjBle2 = jsonArrayBle2.getJSONObject(0);
                            ble2Available = jsonObjBle2.getString("available");
                        }

                        // Advertisement module setting
                        if (!jsonObj.getString("IADV").equalsIgnoreCase("null")) {
                            String interactiveObject = jsonObj.getString("IADV");
                            JSONArray jsonArrayInteractive = new JSONArray(interactiveObject);
                            JSONObject jsonObjInteractive = jsonArrayInteractive.getJSONObject(0);
                            iadvEnable = jsonObjInteractive.getString("enable");
                            iadvSuspended = jsonObjInteractive.getString("suspended");
                            iadvSetting = jsonObjInteractive.getString("setting");

                            // The IADV setting is a JSON object string, and its three display
                            // options are read only when it is not "null".
                            if (!jsonObjInteractive.getString("setting").equalsIgnoreCase("null")) {
                                iadvSetting = jsonObjInteractive.getString("setting");
                                JSONObject jsonObjInteractive2 = new JSONObject(iadvSetting);

                                popupFullscreen = jsonObjInteractive2.getString("popup_fullscreen");
                                bottomBanner = jsonObjInteractive2.getString("bottom_banner");
                                scrollerAdv = jsonObjInteractive2.getString("scroller_adv");
                            }
                        }

                        // BLE-Lift Control module setting
                        if (!jsonObj.getString("BLE_LIFT").equalsIgnoreCase("null")) {
                            String bleLiftObject = jsonObj.getString("BLE_LIFT");
                            JSONArray jsonArrayBleLift = new JSONArray(bleLiftObject);
                            JSONObject jsonObjBleLift = jsonArrayBleLift.getJSONObject(0);
                            bleLiftAvailable = jsonObjBleLift.getString("available");
                        }

                        // Emergency contact and panic settings are read only for the two resident
                        // account types.
                        if (accountType.equalsIgnoreCase("RESIDENTOWNER") || accountType.equalsIgnoreCase("RESIDENT")) {
                            if (!jsonObj.getString("EMERGENCY_CONTACT").equalsIgnoreCase("null")) {
                                emergencyContact = jsonObj.getString("EMERGENCY_CONTACT");
                            }

                            if (!jsonObj.getString("PANIC").equalsIgnoreCase("null")) {
                                String panicObject = jsonObj.getString("PANIC");
                                JSONArray jsonArrayPanic = new JSONArray(panicObject);
                                JSONObject jsonObjPanic = jsonArrayPanic.getJSONObject(0);
                                enablePanic = jsonObjPanic.getString("enablePanic");
                                panicLatitude = jsonObjPanic.getString("latitude");
                                panicLongitude = jsonObjPanic.getString("longitude");
                                panicRadius = jsonObjPanic.getString("radius");
                            }
                        }

                        // Block, system role and block level are read only for OWNER and STAFF.
                        if (accountType.equalsIgnoreCase("OWNER") || accountType.equalsIgnoreCase("STAFF")) {
                            if (!jsonObj.getString("BLOCK").equalsIgnoreCase("null")) {
                                blockValue = jsonObj.getString("BLOCK");
                            }

                            if (!jsonObj.getString("SYSTEM_ROLE").equalsIgnoreCase("null")) {
                                systemRole = jsonObj.getString("SYSTEM_ROLE");
                                CommonUtilities.hasSystemRole  = true;
                            }

                            if (!jsonObj.getString("BLOCK_LEVEL").equalsIgnoreCase("null")) {
                                blockLevel = jsonObj.getString("BLOCK_LEVEL");
                            }
                        }

                        // MODULE_SETTING, defect report, key collection and accounting are kept as
                        // raw JSON strings for accountSettingManager.
                        if (!jsonObj.getString("MODULE_SETTING").equalsIgnoreCase("null")) {
                            moduleSetting = jsonObj.getString("MODULE_SETTING");
                            CommonUtilities.hasModuleSetting = true;
                        }

                        // Defect Report
                        if (!jsonObj.getString("DEFECT_REPORT").equalsIgnoreCase("null")) {
                            defectReport = jsonObj.getString("DEFECT_REPORT");
                        }

                        // Key Collection
                        if (!jsonObj.getString("KEY_COLLECTION").equalsIgnoreCase("null")) {
                            keyCollection = jsonObj.getString("KEY_COLLECTION");
                        }

                        // Accounting
                        if (!jsonObj.getString("ACCOUNTING").equalsIgnoreCase("null")) {
                            accounting = jsonObj.getString("ACCOUNTING");
                        }
                    }
                } catch (JSONException e) {
                    // A malformed section fails the whole load, so no partial settings are saved.
                    success = false;
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (intent == null) {
                CommonUtilities.dismissProgressDialog();
            }
            // rowTapAllowed is reset whether or not the load succeeded.
            CommonUtilities.rowTapAllowed = true;

            if (success) {
                // Save account settings
                accountSettingManager.saveAccountSettings(facilityAvailable, facilityRequireBooking, smartLockAvailable, epiCameraAvailable, ble2Available, blockValue,
                        iadvEnable, iadvSuspended, popupFullscreen, bottomBanner, scrollerAdv,
                        bleLiftAvailable, emergencyContact, enablePanic, panicLatitude, panicLongitude, panicRadius, systemRole, blockLevel,
                        moduleSetting, defectReport, keyCollection, accounting);

                // Marks the settings as loaded for this process, so a relaunched activity routes
                // the notification directly instead of repeating the chain.
                CommonUtilities.accountSettingLoaded = true;

                // Relaunch: finishAffinity clears this task's activities, the chosen home activity
                // starts with the notification extras, and finish ends this one. Otherwise the
                // managers reload so that menus use the new settings.
                if (intent != null) {
                    finishAffinity();
                    startActivity(intent);
                    finish();
                } else {
                    // Create class menuManager object
                    accountSettingManager.loadMenuAvailability();
                    accountSettingManager.loadModuleSettings(getApplicationContext());
                    accountSettingManager.loadSystemRoles(getApplicationContext());
                }
            }
        }
    }

    /**
     * Loads one panic event and fills the activity's sender and panic fields; on success,
     * onPostExecute opens the panic dialog with them.
     */
    private class GetPanicEventDetail2Task extends AsyncTask<Void, Void, Void> {
        /**
         * Initiate controllers and variables *
         */
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String panicId;
        private final String panicType;

        GetPanicEventDetail2Task(String action, String token, String panicId, String panicType) {
            this.action = action;
            this.token = token;
            this.panicId = panicId;
            this.panicType = panicType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A progress dialog covers the fetch, and onPostExecute dismisses it whatever the
            // result.
            CommonUtilities.showProgressDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPanicId", panicId);

            // getting JSON string from URL
            responseMap = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {
                try {
                    // get panic event detail
                    if (action == getPanicEventDetailAction) {
                        jsonArray = new JSONArray(responseMap.get("data").toString());
                        // Every data element is read and each one overwrites the same fields, so
                        // with several elements the last one's values reach the dialog. An empty
                        // section leaves the values from earlier calls in place.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);

                            if (!jsonObj.getString("SenderDetail").equalsIgnoreCase("")) {
                                senderDetail = jsonObj.getString("SenderDetail");
                                // SenderDetail and PanicDetail are JSON object strings nested
                                // inside each element.
                                JSONObject jsonObjChild = new JSONObject(senderDetail);
                                senderName = jsonObjChild.getString("name");
                                senderGender = jsonObjChild.getString("gender");
                                senderPhoto = jsonObjChild.getString("photo");
                                senderMobile = jsonObjChild.getString("mobile");
                                senderUnit = jsonObjChild.getString("unit");
                                senderUnitLatitude = jsonObjChild.getString("unitLatitude");
                                senderUnitLongitude = jsonObjChild.getString("unitLongitude");
                            }

                            if (!jsonObj.getString("PanicDetail").equalsIgnoreCase("")) {
                                panicDetail = jsonObj.getString("PanicDetail");
                                JSONObject jsonObjChild = new JSONObject(panicDetail);
                                panicLocation = jsonObjChild.getString("location");
                                panicLatitude = jsonObjChild.getString("latitude");
                                panicLongitude = jsonObjChild.getString("longitude");
                                panicStart = jsonObjChild.getString("panicStart");
                                panicEnd = jsonObjChild.getString("panicEnd");
                                panicAcknowledged = jsonObjChild.getString("acknowledged");
                                panicAcknowledgedType = jsonObjChild.getString("acknowledgedType");
                                panicAcknowledgedTime = jsonObjChild.getString("acknowledgedTime");
                                panicPhoto1 = jsonObjChild.getString("photo1");
                                panicPhoto2 = jsonObjChild.getString("photo2");
                                panicPhoto3 = jsonObjChild.getString("photo3");
                                panicPhoto4 = jsonObjChild.getString("photo4");
                            }

                            if (!jsonObj.getString("Contacts").equalsIgnoreCase("")) {
                                contacts = jsonObj.getString("Contacts");
                            }
                        }
                    }
                } catch (JSONException e) {
                    // success is not changed here, so after a parse error onPostExecute still
                    // opens the dialog with the fields filled before the error.
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // The arguments map panicStart to the dialog's time field and panicAcknowledged to its
            // button choice.
            if (success) {
                // show panic dialog
                showPanicDialog(panicType, panicId, senderPhoto, senderGender, senderName, senderUnit, panicLocation, panicStart, panicAcknowledged);
            }
        }
    }

    /**
     * Posts the acknowledgment for one panic id. On success, it shows any module or system update
     * dialog that was on hold, using the flags last read from NotificationSettings.
     */
    private class AcknowledgePanicIncidentTask extends AsyncTask<Void, Void, Void> {
        /**
         * Initiate controllers and variables *
         */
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
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPanicId", panicId);

            // getting JSON string from URL
            responseMap = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (!success) {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            if (success) {
                if (moduleOrSystem) {
                    if (dialogOnHold) {
                        notificationSettings.clearDialogTriggered();
                        CommonUtilities.showUpdateSettingDialog(CommitteeHomeActivityBM.this,
                                notificationSettings.getNextDialogType("MS", userType), userType);
                    }
                }
            }
        }
    }

    /**
     * Tells the server which company and property the user selected. It then saves the session,
     * picks the home activity for the user type and loads that account's settings before
     * relaunching.
     */
    private class SetSelectedLoginTask extends AsyncTask<Void, Void, Void> {
        /**
         * Initiate controllers and variables *
         */
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String companyId;
        private final String propertyId;
        private final String userType;
        private final String unitNo;

        SetSelectedLoginTask(String action, String token, String companyId, String propertyId,
                             String userType, String unitNo) {
            this.action = action;
            this.token = token;
            this.companyId = companyId;
            this.propertyId = propertyId;
            this.userType = userType;
            this.unitNo = unitNo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Only the company and property ids are sent; userType and unitNo are used after the
            // response.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyId", companyId);
            requestParams.put("iPropertyId", propertyId);

            // getting JSON string from URL
            responseMap = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (!success) {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Nothing follows a failed call; the session save, the choice of activity and the
            // settings fetch all run only on success.
            if (success) {
                // save session and login
                saveSession(userType, selectedCompanyId, selectedCloudCompanyId, "NEIGHBOUR", selectedCompanyType,
                        selectedCompanyName, selectedCompanyId, selectedCompanyLogo, unitNo, propertyId,
                        selectedCompanyProfileId);

                // choose the home activity by user type
                switch (userType) {
                    // userType is expected to be one of these six values. OWNER and STAFF relaunch
                    // this activity, while residents, security guards and visitors get their own
                    // home activities.
                    case "OWNER":
                        targetIntent = new Intent(CommitteeHomeActivityBM.this, CommitteeHomeActivityBM.class);
                        break;
                    case "STAFF":
                        targetIntent = new Intent(CommitteeHomeActivityBM.this, CommitteeHomeActivityBM.class);
                        break;
                    case "RESIDENTOWNER":
                        targetIntent = new Intent(CommitteeHomeActivityBM.this, ResidenceHomeActivityBM.class);
                        break;
                    case "RESIDENT":
                        targetIntent = new Intent(CommitteeHomeActivityBM.this, ResidenceHomeActivityBM.class);
                        break;
                    case "SECGUARDHS":
                        targetIntent = new Intent(CommitteeHomeActivityBM.this, SecurityHomeActivityBM.class);
                        break;
                    case "VISITOR":
                        targetIntent = new Intent(CommitteeHomeActivityBM.this, VisitorMemberHomeActivityBM.class);
                        break;
                }

                // push the target id and type to the activity
                targetIntent.putExtra("from", fromSource);
                // Forwarding these lets the relaunched activity route the notification the same
                // way onCreate does for a notification launch.
                targetIntent.putExtra("caller", callerName);
                targetIntent.putExtra("typeid", CommonUtilities.notificationTypeId);
                targetIntent.putExtra("type", CommonUtilities.notificationType);
                targetIntent.putExtra("title", notificationTitle);
                targetIntent.putExtra("body", notificationBody);
                targetIntent.putExtra("profileids", profileIds);

                // retrieve account setting
                fetchAccountSettings(targetIntent, userType, selectedCompanyProfileId);
            }
        }
    }

    /**
     * Maps the stored two-letter code to a locale and applies it to this activity's resources; for
     * example, "SP" gives es and "MY" gives ms, while an empty or unknown code falls through to
     * th. Strings looked up afterwards use the new locale.
     */
    public void applyLanguage() {
        Locale locale;
        String toLanguage;
        switch (languageCode) {
            case "MY":
                toLanguage = "ms";
                break;
            case "AR":
                toLanguage = "ar"; // Arabic
                break;
            case "SP":
                toLanguage = "es"; // Spanish
                break;
            case "VI":
                toLanguage = "vi"; // Vietnamese
                break;
            case "TK":
                toLanguage = "tr"; // Turkish
                break;
            case "TC":
                toLanguage = "za"; // Traditional Chinese
                break;
            case "SC":
                toLanguage = "zh"; // Simple Chinese
                break;
            case "HI":
                toLanguage = "hi"; // Hindi
                break;
            case "IN":
                toLanguage = "in"; // Indonesia
                break;
            case "NE":
                toLanguage = "ne"; // Nepali
                break;
            case "EN":
                toLanguage = "en";
                break;
            default:
                toLanguage = "th";
        }

        locale = new Locale(toLanguage);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        conf.locale = locale;
        // updateConfiguration changes the resource configuration in place; views that are already
        // inflated keep their text.
        res.updateConfiguration(conf, dm);
    }

    /**
     * Asks the server for the notification count of profileId and puts a badge on the
     * notifications tab. Counts above 99 show 99+, so 150 shows "99+" and 7 shows "7"; a count of
     * zero, a failed parse or a missing response leaves the tab without a badge.
     */
    private void loadNotificationCount() {
        CommonUtilities.executeAsyncTask(new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                WebService webService = new WebService();
                RequestParams params = new RequestParams();
                params.put("sAction", "getNotificationCount2");
                params.put("iProfileId", profileId);

                HashMap response = webService.sendRequest(params);
                try {
                    // A null response or a missing data entry throws NullPointerException, which
                    // the second catch logs, so notificationCount keeps its previous value.
                    JSONObject jsonObjPersonalData = new JSONObject(response.get("data").toString());
                    notificationCount = jsonObjPersonalData.getInt("count");
                } catch (JSONException e) {
                    Log.e(logTag, "getNotificationCount2 Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e(logTag, "Webservice getNotificationCount2 returns null. Error: " + e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                if (notificationCount > 0) {
                    AHNotification notification =
                            (notificationCount > 99) ? new AHNotification.Builder().setText("99+").build() : new AHNotification.Builder().setText("" + notificationCount).build();
                    // Index 2 is the notifications tab.
                    CommonUtilities.bottomNavigation.setNotification(notification, 2);
                }
            }
        });
    }

    /**
     * Tapping go online ends offline mode: the banner hides, the bottom bar returns, the back
     * stack is emptied and home is shown with the tab reset.
     */
    private void setGoOnlineListener() {
        goOnlineText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offlineMode = false;
                connectionEstablishedLayout.setVisibility(View.GONE);
                bottomNavLayout.setVisibility(View.VISIBLE);
                popBackStackTo(0);

                FragmentManager fragmentManager;
                FragmentTransaction fragmentTransaction;

                Fragment fragment = new CommitteeHomeBottomMenuFragment();

                // update the main content by replacing fragments
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, fragment);
                fragmentTransaction.commit();

                resetSelectedTab();
            }
        });
    }

    /**
     * Holds the Firebase token; it stays empty on emulators, which skips server registration.
     */
    String registrationId = "";
    /**
     * Written by loadNotificationCount in the background and read in its onPostExecute.
     */
    int notificationCount = 0;

    /**
     * Puts the title on the support action bar, so it must run after setSupportActionBar in
     * onCreate.
     */
    @Override
    public void setTitle(CharSequence title) {
        windowTitle = title;
        getSupportActionBar().setTitle(windowTitle);
    }

    /**
     * -1 matches no tab, so the next tab selection always replaces the content.
     */
    public void resetSelectedTab() {
        currentTabIndex = -1;
    }

    /**
     * Maps each tab tap to its root fragment and swaps it in.
     */
    public void setupBottomNavigation() {
        // Set listener
        CommonUtilities.bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                Fragment fragment = null;
                switch (position) {
                    case 0:
                        selectedTabIndex = 0;
                        fragment = new CommitteeHomeBottomMenuFragment();
                        break;
                    case 1:
                        // Feedback tab: a disabled module shows the module notice and a missing
                        // permission shows access denied. In both cases fragment stays null and
                        // selectedTabIndex keeps its old value, so nothing is replaced.
                        if (incidentEnabled) {
                            if(reportEnabled) {
                                selectedTabIndex = 1;
                                fragment = new TabReportFragment();

                                Bundle args = new Bundle();
                                args.putString("FRAGMENT_FROM", logTag);
                                fragment.setArguments(args);
                            } else {
                                CommonUtilities.showAccessDenied(CommitteeHomeActivityBM.this);
                            }
                        } else {
                            CommonUtilities.showModuleDisabled(CommitteeHomeActivityBM.this);
                        }
                        break;
                    case 2:
                        selectedTabIndex = 2;
                        fragment = new NotificationFragment();

                        Bundle args = new Bundle();
                        args.putString("FRAGMENT_FROM", logTag);
                        fragment.setArguments(args);
                        break;
                    case 3:
                        selectedTabIndex = 3;

                        fragment = new MoreUserMenuFragment();
                        break;
                }

                // Tapping the tab already shown does nothing; for example, with current tab 2,
                // tapping 2 again replaces nothing. After resetSelectedTab the current value is
                // -1, so any tap goes ahead.
                if (currentTabIndex != selectedTabIndex) {
                    if (fragment != null) {
                        currentTabIndex = selectedTabIndex;

                        FragmentManager fragmentManager = getSupportFragmentManager();
                        // The whole back stack is popped so the new root sits on an empty stack,
                        // which is the case onBackPressed handles by returning to home.
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }

                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.frame_container, fragment);
                        transaction.commit();

                        // The toolbar is installed again, and its up button, home button and title
                        // are cleared after each switch.
                        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                        setSupportActionBar(toolbar);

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
     * Notification launch context captured in onCreate and forwarded by SetSelectedLoginTask to
     * the relaunched activity.
     */
    String fromSource = "", callerName = "", notificationId = "", notificationTitle = "", notificationBody = "";

}
