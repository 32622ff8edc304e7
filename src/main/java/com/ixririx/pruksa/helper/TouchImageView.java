/*
 * Drives the picture through one matrix that gesture callbacks change and keepInView corrects.
 * Pinch and double tap go through zoomBy, which clamps the zoom level before scaling about the
 * touch point. Drags translate the matrix directly. Each change is followed by keepInView, which
 * centres a small picture and closes gaps at the edges. fitImage resets both matrix and zoom
 * whenever the drawable or view size changes.
 */
package com.ixririx.pruksa.helper;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Image view with pinch zoom (1x to 4x), dragging of a zoomed picture and double-tap zoom. The
 * picture starts fitted and centred; while zoomed in, a pager does not take the horizontal drags
 * the picture can still follow.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private final Matrix imageMatrix = new Matrix();
    /**
     * Scale relative to the fitted picture, kept between 1 and MAX_ZOOM; every matrix scaling goes
     * through zoomBy so this value and the matrix stay in step.
     */
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector see the rest of the gesture, which
                // scrolling and double-tap detection need.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Clicks fire only once a tap is known not to start a double tap.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (zoom > 1f) {
                    fitImage();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The scroll distance is previous minus current position, so it is negated to move
                // the picture with the finger.
                imageMatrix.postTranslate(-distanceX, -distanceY);
                keepInView();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While a zoomed pinch is in progress, parents are asked not to intercept, so a pager
        // cannot take over mid-pinch.
        if (zoom > 1f && getParent() != null && scaleDetector.isInProgress()) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF bounds = imageBounds();
        if (zoom <= 1f || bounds == null) {
            return false;
        }
        // A negative direction asks about content to the left, which exists while the picture's
        // left edge is off screen; a parent such as ViewPager checks this before taking a drag.
        return direction < 0 ? bounds.left < 0 : bounds.right > getWidth();
    }

    /** Fits the whole picture into the view, centred, at zoom 1. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Zoom resets even when fitting is skipped, so an empty or unsized view starts again at 1.
        zoom = 1f;
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // CENTER keeps the aspect ratio: an 800 by 400 picture in a 400 by 400 view scales by 0.5
        // and sits centred vertically from 100 to 300.
        imageMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(imageMatrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // From zoom 3 a pinch factor of 2 targets 6, which is clamped to 4, so the matrix scales
        // by only 4/3.
        float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        factor = target / zoom;
        zoom = target;
        imageMatrix.postScale(factor, factor, focusX, focusY);
        keepInView();
    }

    /** Centres a picture smaller than the view and keeps a larger one from leaving a gap. */
    private void keepInView() {
        RectF bounds = imageBounds();
        if (bounds == null) {
            return;
        }
        imageMatrix.postTranslate(correction(bounds.left, bounds.right, getWidth()),
                correction(bounds.top, bounds.bottom, getHeight()));
        setImageMatrix(imageMatrix);
    }

    private static float correction(float start, float end, float size) {
        if (end - start <= size) {
            // An axis that fits is centred: in a 1000 wide view, bounds 100 to 700 move by (1000 -
            // 600) / 2 - 100 = 100, to 200 to 800.
            return (size - (end - start)) / 2f - start;
        }
        // A larger picture with a gap at its start is moved back to 0.
        if (start > 0) {
            return -start;
        }
        // Otherwise the end is pulled out to the view edge if it has left a gap; with no gap on
        // either side nothing moves.
        return end < size ? size - end : 0;
    }

    private RectF imageBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Maps the drawable's intrinsic rectangle through the current matrix to get where the
        // picture sits in view coordinates.
        imageMatrix.mapRect(bounds);
        return bounds;
    }
}
