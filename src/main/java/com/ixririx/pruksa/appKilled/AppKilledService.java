package com.ixririx.pruksa.appKilled;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ixririx.pruksa.fcm.NotificationUtils;

/**
 * Runs while the app is in use. When the user swipes the app away, it posts the "app killed"
 * reminder (only for a signed-in user) and stops.
 */
public class AppKilledService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d("AppKilledService", "Task removed");
        NotificationUtils.showAppKilledNotification(this);
        stopSelf();
    }
}
