// Stand-in for OpenCV's Android LoaderCallbackInterface (the OpenCV 3.x Android SDK is not served on
// Maven Central; the served org.bytedeco:opencv jar brings the core API but not these helpers).
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
