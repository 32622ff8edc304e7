// Stand-in for OpenCV's Android BaseLoaderCallback (the OpenCV 3.x Android SDK is not served on Maven
// Central; the served org.bytedeco:opencv jar brings the core API but not these helpers). Subclasses
// override onManagerConnected; this one only logs a failure.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV could not be loaded (status " + status + ")");
        }
    }
}
