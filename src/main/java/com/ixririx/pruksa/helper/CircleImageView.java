/*
 * Clips the normal image drawing to a circle. The constructor fixes centre-crop scaling so the
 * picture fills the view, and each onDraw rebuilds the circle from the current size and padding,
 * clips the canvas to it, draws the image inside the clip, then restores the canvas.
 */
package com.ixririx.pruksa.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view that shows its picture cropped to the largest centred circle, filling it (centre
 * crop), as used for profile photos and logos.
 */
public class CircleImageView extends AppCompatImageView {

    private final Path circle = new Path();

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        circle.reset();
        // The radius is half the shorter padded side, so a 200 by 120 content area gets a circle
        // of radius 60 centred in that area.
        circle.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
        // Restoring to this saved count afterwards keeps the clip from applying to anything drawn
        // on the canvas after this view.
        int saved = canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
