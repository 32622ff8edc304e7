// Stand-in for the ZK PullSDK native bridge (its JNI library is not served anywhere and is built for
// Android only). No door controller answers on this machine: connecting gives no handle, controlling a
// door fails, and the last error is the failure of the last call (0 before any call).
package com.quanetia.android.pullsdk;

public final class PullSDK {
    /** The error this stand-in reports for a controller that can't be reached. */
    static final int ERROR_NOT_CONNECTED = -1;

    private static int lastError = 0;

    private PullSDK() {
    }

    public static synchronized long Connect(String parameters) {
        lastError = ERROR_NOT_CONNECTED;
        return 0L;
    }

    public static synchronized int ControlDevice(long handle, long operationId, long param1, long param2, long param3,
                                                 long param4, String options) {
        lastError = ERROR_NOT_CONNECTED;
        return ERROR_NOT_CONNECTED;
    }

    public static synchronized int PullLastError() {
        return lastError;
    }
}
