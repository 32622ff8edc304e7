/*
 * Builds and posts push notifications, chooses between a picture style and a text style, and
 * reports whether the app is in the foreground. showNotification is the entry point for message
 * notifications. It skips empty bodies, wraps the Intent in a PendingIntent and tries to download
 * the image. It then hands one Builder to showBigPictureNotification or showBigTextNotification,
 * which style it, adjust the built Notification and post it under the userLangCode tag and the
 * parsed numeric id. The static helpers post a fixed logged-in "app killed" notice, clear all
 * notifications and check whether the app is in the foreground.
 */
package com.ixririx.pruksa.fcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.activity.NotificationDialogActivity;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Instances keep the Context that the instance methods use for resources, system services and
 * PendingIntents; the static methods take their own Context.
 */
public class NotificationUtils {

    private Context context;
    private static final int SERVER_PORT = 8899;

    public NotificationUtils(Context context) {
        this.context = context;
    }

    /**
     * Removes every notification this app has posted, tagged or untagged, including the app-killed
     * notice.
     */
    public static void cancelAll2(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }

    /**
     * Posts an expanded notification that shows the downloaded bitmap. The builder is filled,
     * built, and the resulting Notification is then changed directly for panic alerts before being
     * posted.
     */
    private void showBigPictureNotification(Bitmap bitmap, NotificationCompat.Builder builder, int iconId, String headerTitle, String body, String caster, PendingIntent intent, Uri soundUri, String userLangCode, String alarmType, boolean autoCancel, String notificationId)
    {
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.setBigContentTitle(headerTitle);
        // The summary passes through Html.fromHtml, so markup is stripped there, while the
        // collapsed content text below gets the raw body.
        bigPictureStyle.setSummaryText(Html.fromHtml(body).toString());
        bigPictureStyle.bigPicture(bitmap);

        builder.setSmallIcon(iconId);
        builder.setTicker(headerTitle);
        builder.setWhen(0L);
        builder.setAutoCancel(true);
        builder.setContentTitle(headerTitle);
        builder.setContentIntent(intent);
        builder.setStyle(bigPictureStyle);
        // This later setWhen replaces the 0 set above, so the shown timestamp is the posting time;
        // likewise the next setSmallIcon replaces iconId with the white push icon.
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.icn_inb_push_noti_white);
        builder.setContentText(body);
        builder.setChannelId(CommonUtilities.notificationChannelId);
        Notification n = builder.build();

        // Case-insensitive match on the tag value: "panic" or "Panic_SirenKit" also take the alarm
        // branch. A null userLangCode throws here.
        if(userLangCode.equalsIgnoreCase("PANIC") || userLangCode.equalsIgnoreCase("PANIC_SIRENKIT")){
            // The pattern reads as wait 500 ms, vibrate 500, pause 500, vibrate 500, pause 500.
            n.vibrate = new long[] { 500, 500, 500, 500, 500};
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int amStreamNotificationMaxVol = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            // Raises the device-wide notification stream to its maximum with no volume UI (flag
            // 0). The change stays after the notification is gone.
            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, amStreamNotificationMaxVol, 0);
            Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alert);
            n.sound = alarmSound;
            // FLAG_INSISTENT repeats the alert sound until the notification is cancelled or
            // opened.
            n.flags |= Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
        }else {
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            n.defaults |= Notification.DEFAULT_SOUND;
            n.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // Android O and later require a channel. Re-creating a channel with an existing id keeps
        // the user's channel settings, so doing it on every post is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CommonUtilities.notificationChannelId, "i-Neighbour notification", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("i-Neighbour description");

            NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);
            mNotificationManager.createNotificationChannel(channel);
            // Integer.parseInt throws NumberFormatException for a null or non-numeric id. Posting
            // again with the same tag and id replaces the earlier notification instead of adding
            // one.
            mNotificationManager.notify(userLangCode, Integer.parseInt(notificationId), n);
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(userLangCode, Integer.parseInt(notificationId), n);
        }
    }

    /**
     * Same flow as the picture variant, but it uses expandable body text and shows iconId as the
     * large icon.
     */
    private void showBigTextNotification(NotificationCompat.Builder builder, int iconId, String headerTitle, String body, String caster, PendingIntent intent, Uri soundUri, String userLangCode, String alarmType, boolean autoCancel, String notificationId)
    {
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(body);

        builder.setSmallIcon(iconId);
        builder.setTicker(headerTitle);
        builder.setWhen(0L);
        builder.setAutoCancel(true);
        builder.setContentTitle(headerTitle);
        builder.setContentIntent(intent);
        builder.setStyle(bigTextStyle);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.icn_inb_push_noti_white);
        // iconId is decoded as the large icon, because the small icon is overwritten just below
        // with the white push icon.
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconId));
        builder.setContentText(body);
        builder.setChannelId(CommonUtilities.notificationChannelId);
        Notification n = builder.build();

        // Same panic handling as the picture variant: vibration pattern, maximum volume, raw alert
        // sound and an insistent flag.
        if(userLangCode.equalsIgnoreCase("PANIC") || userLangCode.equalsIgnoreCase("PANIC_SIRENKIT")){
            n.vibrate = new long[] { 500, 500, 500, 500, 500};
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int amStreamNotificationMaxVol = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, amStreamNotificationMaxVol, 0);
            Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alert);
            n.sound = alarmSound;
            n.flags |= Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
        }else {
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            n.defaults |= Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CommonUtilities.notificationChannelId, "i-Neighbour notification", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("i-Neighbour description");

            NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);
            mNotificationManager.createNotificationChannel(channel);
            mNotificationManager.notify(userLangCode, Integer.parseInt(notificationId), n);
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(userLangCode, Integer.parseInt(notificationId), n);
        }
    }

    /**
     * Returns true unless this package is found in the foreground.
     */
    public static boolean isAppInBackground(Context context) {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // On API 21 and later it scans running processes for a foreground one. Older versions read
        // the top task instead.
        if (Build.VERSION.SDK_INT > 20) {
            for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    // A process can list several packages, and any match with this package marks
                    // the app as foreground. The loop keeps going after a match, but the result
                    // cannot change back.
                    for (String activeProcess : process.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } else {
            // Only the single top task is requested. get(0) expects the list to hold at least one
            // task.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                isInBackground = false;
            }
        }

        return isInBackground;
    }

    /**
     * Posts a fixed notice from string resources, only for a logged-in session, that opens
     * NotificationDialogActivity.
     */
    public static void showAppKilledNotification(Context context) {

        SessionManager sessionManager = new SessionManager(context);
        boolean isUserLoggedIn = sessionManager.isLoggedIn();

        if(isUserLoggedIn) {
            NotificationManager notificationManager;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CommonUtilities.notificationChannelId, "i-Neighbour notification", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("i-Neighbour description");

                notificationManager = context.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            } else {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            String bigTitle = context.getResources().getString(R.string.txt_app_killed_header);
            String bigText = context.getResources().getString(R.string.txt_app_killed_alert_message);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(bigText);

            Intent intent = new Intent(context, NotificationDialogActivity.class);

            // The extras mark both the caller and the type as "AppKilled" and pass along the same
            // title and text shown in the notification.
            intent.putExtra("caller", "AppKilled");
            intent.putExtra("title", bigTitle);
            intent.putExtra("body", bigText);
            intent.putExtra("type", "AppKilled");

            // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent, so the activity
            // receives these fresh extras.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            int icon;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon = R.mipmap.ic_launcher1;
            } else {
                icon = R.drawable.icn_inb_push_noti_white;
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CommonUtilities.notificationChannelId);
            builder.setAutoCancel(true);
            builder.setStyle(bigTextStyle);
            builder.setSmallIcon(R.drawable.icn_inb_push_noti_white);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle(bigTitle);
            builder.setContentText(bigText);
            builder.setContentIntent(pIntent);
            Notification n = builder.build();

            n.flags |= Notification.FLAG_AUTO_CANCEL;
            n.defaults |= Notification.DEFAULT_SOUND;
            n.defaults |= Notification.DEFAULT_VIBRATE;

            // Posted with no tag under the fixed id SERVER_PORT, so repeated calls replace one
            // notification rather than stacking. A tagged notification with the same number is a
            // separate one.
            notificationManager.notify(SERVER_PORT, n);
        }
    }

    /**
     * Blocking HTTP GET that decodes the response body into a Bitmap. It returns null when an
     * IOException occurs or when the bytes cannot be decoded. Android rejects network access on
     * the main thread, so callers must run it elsewhere.
     */
    public Bitmap downloadBitmap(String url) {
        try {

            URL url1 = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) url1.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Requires a non-empty body and a numeric notificationId string. An image is attempted only
     * for a URL-shaped imageUrl, and any failure falls back to the text style.
     */
    public void showNotification(String headerTitle, String body, String caster, Intent intent, String imageUrl, String userLangCode, String alarmType, boolean autoCancel, String notificationId)
    {
        if (TextUtils.isEmpty(body)) {
            return;
        }

        final int icon;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon = R.mipmap.ic_launcher1;
        } else {
            icon = R.drawable.icn_inb_push_noti_white;
        }

        // Request code 0 with FLAG_CANCEL_CURRENT: a new call cancels the previous matching
        // PendingIntent, so the newest extras win.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The channel id is not given here; each style helper sets it before building.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);


        Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification");

        if (!TextUtils.isEmpty(imageUrl)) {

            // The URL must be longer than 4 characters and match Patterns.WEB_URL. For example, an
            // https image link is downloaded, and if the download yields null the text style is
            // used instead.
            if (imageUrl != null && imageUrl.length() > 4 && Patterns.WEB_URL.matcher(imageUrl).matches()) {

                Bitmap bitmap = downloadBitmap(imageUrl);

                if (bitmap != null) {
                    showBigPictureNotification(bitmap, builder, icon, headerTitle, body, caster, resultPendingIntent, alarmSound, userLangCode, alarmType, autoCancel, notificationId);
                } else {
                    showBigTextNotification(builder, icon, headerTitle, body, caster, resultPendingIntent, alarmSound, userLangCode, alarmType, autoCancel, notificationId);
                }
            } else {
                showBigTextNotification(builder, icon, headerTitle, body, caster, resultPendingIntent, alarmSound, userLangCode, alarmType, autoCancel, notificationId);
            }
        } else {
            showBigTextNotification(builder, icon, headerTitle, body, caster, resultPendingIntent, alarmSound, userLangCode, alarmType, autoCancel, notificationId);
        }
    }

    /**
     * Passing a null imageUrl always leads to the big-text path.
     */
    public void showNotificationNoImage(String headerTitle, String body, String caster, Intent intent, String userLangCode, String alarmType, boolean autoCancel, String notificationId)
    {
        showNotification(headerTitle, body, caster, intent, null, userLangCode, alarmType, autoCancel, notificationId);
    }
}
