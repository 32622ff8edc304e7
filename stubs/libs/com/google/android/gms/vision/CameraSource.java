// Stand-in for Google Play services' Mobile Vision CameraSource (play-services-vision is not served on
// Maven Central). There is no camera here, so no frame ever reaches the detector.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {
    private CameraSource() {
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        return this;
    }

    public void stop() {
    }

    public void release() {
        stop();
    }

    public static class Builder {
        public Builder(Context context, Detector<?> detector) {
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource();
        }
    }
}
