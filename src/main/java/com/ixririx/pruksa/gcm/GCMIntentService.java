/*
 * Receives Google Cloud Messaging callbacks. On registration it reads the session token and
 * registers the device with the backend through ServerUtilities. On each push it raises the
 * drawer's notification counter, rebroadcasts the payload through CommonUtilities and posts a
 * system notification. showNotification decodes the text and picks siren, insistent settings for
 * PANIC messages, or default sound and vibration for the rest. The panicMode field is reset and
 * then set by each message or deleted-messages callback just before being passed to
 * showNotification, so it only carries state within one call.
 */
package com.ixririx.pruksa.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import com.ixririx.pruksa.DrawerNew.NavDrawerItemNew;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.activity.NotificationDialogActivity;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;

import org.apache.commons.lang.StringEscapeUtils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Random;

public class GCMIntentService extends GCMBaseIntentService {
   private SessionManager sessionManager;
   private String token = "";
   private boolean panicMode = false;
    public GCMIntentService() {
       super("YOUR_GCM_SENDER_ID");
   }

   /**
    * Decodes the pushed text and builds a notification that opens NotificationDialogActivity with
    * the payload as extras. It posts it with the type as tag, and panicMode chooses how the
    * numeric id is picked.
    */
   private static void showNotification(Context context, String notificationType, String title, String message, String visitingID, boolean panicMode, String sProfileIds) {

       final int icon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.notification_icon_lolipop : R.mipmap.ic_launcher1;
       final long when = System.currentTimeMillis();
       NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

       // Undoes URL encoding, then collapses doubled backslashes so Java escapes survive: text
       // with two backslashes before n becomes one backslash before n, then a real newline. If any
       // step throws, such as on a null title, the values keep whatever decoding finished before
       // it and the notification still goes out.
       try {
           title = URLDecoder.decode(title, "UTF-8");
           message = URLDecoder.decode(message, "UTF-8");
           title = title.replace("\\\\", "\\");
           message = message.replace("\\\\", "\\");
           title = StringEscapeUtils.unescapeJava(title);
           message = StringEscapeUtils.unescapeJava(message);
       } catch (Exception e) {
           e.printStackTrace();
       }

       Intent notificationIntent = new Intent(context, NotificationDialogActivity.class);
       notificationIntent.putExtra("title", title);
       notificationIntent.putExtra("message", message);
       notificationIntent.putExtra("notification_type", notificationType);
       notificationIntent.putExtra("notification_type_id", visitingID);
       notificationIntent.putExtra("profileids", sProfileIds);
       // A unique action keeps Android from treating this intent as equal to an earlier one, since
       // extras are not compared. With request code 0 and no flags, the PendingIntent would
       // otherwise keep the first notification's extras.
       notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
       notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
       PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

       NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
       builder.setContentTitle(title);
       builder.setContentText(message);
       builder.setContentIntent(intent);
       builder.setSmallIcon(icon);
       builder.setWhen(when);
       Notification notification = builder.build();

       //Settings for panic-related alerts
       if ("PANIC".equalsIgnoreCase(notificationType)) {
           // Alternating 500 ms wait and vibrate periods, starting with a half-second delay.
           notification.vibrate = new long[]{500L, 500L, 500L, 500L, 500L};

           AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
           int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
           // Raises the notification stream to its maximum for the siren; the device volume stays
           // changed after the notification ends.
           audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, maxVolume, 0);
           String strUri = "android.resource://" + context.getPackageName() + "/" + R.raw.siren;
           notification.sound = Uri.parse(strUri);

           // FLAG_INSISTENT repeats the siren until the notification is cancelled or opened;
           // auto-cancel removes it when tapped.
           notification.flags |= Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
       } else {
           //For all other, settings are: vibrate and audible nitification
           notification.flags |= Notification.FLAG_AUTO_CANCEL;
           notification.defaults |= Notification.DEFAULT_VIBRATE;
           notification.defaults |= Notification.DEFAULT_SOUND;
       }

       Log.d("security", "typeid: " + visitingID + " type: " + notificationType);

       // Ordinary alerts get a random id from 1000 to 9998, so they stack instead of replacing
       // each other. A panic alert uses the numeric visiting ID, so a later panic for the same
       // visit replaces the earlier one. A non-numeric ID throws NumberFormatException here.
       int id = !panicMode ?
               new Random().nextInt(8999) + 1000 :
               Integer.parseInt(visitingID);

       // Tag plus id identify the notification, so only one with the same type and id is shown at
       // a time.
       nManager.notify(notificationType, id, notification);

   }

   // device registered with GCM
   @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i("GCMIntentService", "Device registered: regId = " + registrationId);

        CommonUtilities.broadcastMessage(context, "Your device registered with GCM");

        // redirectToLogin runs before the user details are read; the token is null if the session
        // map has no token entry.
        sessionManager = new SessionManager(getApplicationContext());
        sessionManager.redirectToLogin();

        // get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");


        // The server registration retries with sleeps, so this callback blocks until it succeeds
        // or gives up.
        ServerUtilities.registerDevice(context, token, CommonUtilities.gcmDeviceType,CommonUtilities.gcmDeviceAlias,CommonUtilities.gcmPushEnabled,CommonUtilities.deviceModel , registrationId, CommonUtilities.gcmDeviceId);

    }

    // device unregistered from GCM
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i("GCMIntentService", "Device unregistered");

        CommonUtilities.broadcastMessage(context, getString(R.string.gcm_unregistered));
        // Asks the backend to drop this registration id; failures are only broadcast as messages.
        ServerUtilities.unregisterDevice(context, registrationId);
    }

    // push message received
    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.e("GCMIntentService", "Received message");
        // getExtras() is assumed non-null; each field is read as a string and is null when its key
        // is missing.
        String message = intent.getExtras().getString("content");
        String title = intent.getExtras().getString("title");
        String notificationType = intent.getExtras().getString("type");
        String notificationTypeId = intent.getExtras().getString("typeid");
        String sProfileIds = intent.getExtras().getString("profileids");
        String sNotificationId = intent.getExtras().getString("notificationid");

        Log.d("GCMIntentService", "typeid: " + notificationTypeId + " profileids: "+sProfileIds);

        // Every drawer entry whose title matches the notifications label gets its unread count
        // raised by one and is marked unread.
        for (final NavDrawerItemNew drawerItem : CommonUtilities.navDrawerItems) {
            if (drawerItem.getTitle().equals(getString(R.string.txt_notifications))) {
                // update notification count
                drawerItem.setCount(drawerItem.getCount() + 1);
                drawerItem.setRead(false);
                // update navigation drawer
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtilities.drawerAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        //If it's for canceling Panic..
        if (notificationType != null && message != null) {
            if (notificationType.equals("PANIC_CANCEL")) {
                //..drop the duration appended after the message text
                String[] parts = message.split("<duration>");
                message = parts[0];
            }
        }

        panicMode = false;
        // Matching is case-insensitive, so "panic" also turns on panic mode and the numeric-id
        // rule in showNotification.
        if ("PANIC".equalsIgnoreCase(notificationType)) {
            panicMode = true;
        }

        // Broadcasts it
        CommonUtilities.broadcastNotification(context, title, message, notificationType, notificationTypeId, sProfileIds, sNotificationId);
       showNotification(context, notificationType, title, message, notificationTypeId, panicMode, sProfileIds);

    }

    // messages deleted on the server
    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i("GCMIntentService", "Received deleted messages notification");
        // All five values are the same formatted string, so that text is the tag and the PANIC
        // check, and the notification uses the non-panic settings unless the text equals PANIC.
        String message = getString(R.string.gcm_deleted, total);
        String title = getString(R.string.gcm_deleted, total);
        String notificationType = getString(R.string.gcm_deleted, total);
        String notificationTypeId = getString(R.string.gcm_deleted, total);
        String sProfileIds = getString(R.string.gcm_deleted, total);

        CommonUtilities.broadcastMessage(context, message);

        panicMode = false;
        if (notificationType.equalsIgnoreCase("PANIC")) {
            panicMode = true;
        }

        // notifies user
        showNotification(context, notificationType, title, message, notificationTypeId, panicMode, sProfileIds);
    }

    // unrecoverable error
    @Override
    public void onError(Context context, String errorId) {
        Log.i("GCMIntentService", "Received error: " + errorId);
        // Only reported to listeners; nothing is retried here.
        CommonUtilities.broadcastMessage(context, getString(R.string.gcm_error, errorId));
    }

    // recoverable error
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i("GCMIntentService", "Received recoverable error: " + errorId);
        CommonUtilities.broadcastMessage(context, getString(R.string.gcm_recoverable_error, errorId));
        // The base class's answer decides whether the library retries the registration.
        return super.onRecoverableError(context, errorId);
    }

}
