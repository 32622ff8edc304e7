// Stand-in for OpenCV's Android OpenCVLoader (the OpenCV 3.x Android SDK is not served on Maven
// Central). initDebug loads the native library of the served org.bytedeco:opencv package, which
// carries the official org.opencv API for this machine. There is no OpenCV Manager app here, so
// initAsync can only report that loading failed.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            org.bytedeco.javacpp.Loader.load(org.bytedeco.opencv.opencv_java.class);
            return true;
        } catch (Throwable e) {
            Log.e("OpenCVLoader", "OpenCV native library not loaded", e);
            return false;
        }
    }

    public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
        callback.onManagerConnected(LoaderCallbackInterface.INIT_FAILED);
        return false;
    }
}
