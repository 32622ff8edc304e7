/*
 * Connects a vision CameraSource to this view's surface. The source starts when the surface is
 * created and stops when it is destroyed. The static restart() starts the source of the preview
 * built last again, with no reference to the view needed.
 */
package com.ixririx.pruksa.qrcode;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Shows the frames of a vision CameraSource. The last preview is kept, so restart() can start its
 * source again after the scan stopped it.
 */
public class CameraPreview2 extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Only the constructor sets this, so restart() always acts on the preview constructed last.
     */
    private static CameraPreview2 current;
    private CameraSource cameraSource;

    public CameraPreview2(Context context, CameraSource cameraSource) {
        super(context);
        this.cameraSource = cameraSource;
        getHolder().addCallback(this);
        current = this;
    }

    public static void restart() {
        if (current != null) {
            current.start();
        }
    }

    private void start() {
        // The source needs a valid surface to draw into; surfaceCreated calls start again once one
        // exists.
        if (cameraSource == null || getHolder().getSurface() == null || !getHolder().getSurface().isValid()) return;
        try {
            cameraSource.start(getHolder());
        } catch (IOException | RuntimeException e) {
            Log.d("CameraPreview2", "Error starting camera source: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (cameraSource != null) {
            // This stops the source but does not release it, which leaves restart() able to start
            // it again on a new surface.
            cameraSource.stop();
        }
    }
}
