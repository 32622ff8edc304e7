// Stand-in for the eGHL payment SDK's logger (the SDK is not served on Maven Central; the tree calls
// it gateway.client.core.SdkLogger): writes to the Android log.
package gateway.client.core;

import android.util.Log;

public final class SdkLogger {
    private SdkLogger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable e) {
        Log.d(tag, message, e);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
