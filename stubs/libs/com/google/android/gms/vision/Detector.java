// Stand-in for Google Play services' Mobile Vision Detector (play-services-vision is not served on
// Maven Central). With no camera frames here, a processor only receives what is handed to
// receiveDetections.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Hands detections from a frame to the processor, as the camera pipeline does. */
    public void receiveDetections(Detections<T> detections) {
        if (processor != null) {
            processor.receiveDetections(detections);
        }
    }

    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }
}
