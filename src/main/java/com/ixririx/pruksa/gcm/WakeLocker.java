/*
 * Keeps at most one screen-waking wake lock in a static field, taken and dropped through two
 * static calls.
 */
package com.ixririx.pruksa.gcm;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLocker {
    private static PowerManager.WakeLock wakeLock;

    public static void release() {
        if (wakeLock != null) wakeLock.release();
        wakeLock = null;
    }

    public static void acquire(Context context) {
        // Releases any lock left from an earlier call so repeated calls don't pile up locks.
        if (wakeLock != null) wakeLock.release();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE, "WakeLock");
        wakeLock.acquire();
    }

}
