/*
 * Keeps the one process-wide handle of the pull connection. connect opens it through
 * PullHelper.connect with protocol BLUETOOTH, passing baudrate as the timeout and serialPort as
 * the password, then records the result.
 */
package com.quanetia.android.pullsdk;

import android.util.Log;

public class PullSession {

    private static final String TAG = "a";
    private static int pullState = 0;
    public static long pullHandle = 0L;

    public PullSession() {
    }

    public static long getPullHandle() {
        return pullHandle;
    }

    public static long connect(String serialPort, int baudrate) {
        long handle = PullHelper.connect("BLUETOOTH", "", 0, baudrate, serialPort);
        updatePullState(handle);
        return handle;
    }

    /**
     * A zero handle stores state 3 and clears pullHandle; otherwise it stores 5 and the handle.
     * This pullState is separate from PullHelper's.
     */
    public static void updatePullState(long handle) {
        Log.d(TAG, "updatePullState    ret = " + handle);
        if(handle != 0L) {
            pullState = 5;
            pullHandle = handle;
        } else {
            pullState = 3;
            pullHandle = 0L;
        }

    }

    public static int getLastError() {
        return PullSDK.PullLastError();
    }
}
