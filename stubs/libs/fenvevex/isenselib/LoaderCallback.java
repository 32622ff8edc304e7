// Stand-in for the OCR card library's OpenCV loader callback (the library is not served anywhere;
// the tree holds only its OCRCardReader, which makes one for itself).
package fenvevex.isenselib;

import android.content.Context;
import android.util.Log;

import org.opencv.android.BaseLoaderCallback;

class LoaderCallback extends BaseLoaderCallback {
    final OCRCardReader reader;

    LoaderCallback(Context context, OCRCardReader reader) {
        super(context);
        this.reader = reader;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status == SUCCESS) {
            Log.d("OCRCardReader", "OpenCV loaded");
        } else {
            super.onManagerConnected(status);
        }
    }
}
