// Stand-in for TextDrawable (com.amulyakhare:com.amulyakhare.textdrawable is not served on Maven
// Central): a rectangle in one colour with white text centred on it.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

public class TextDrawable extends ShapeDrawable {
    private final String text;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(String text, int color) {
        super(new RectShape());
        this.text = text;
        getPaint().setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // no size of its own: it fills the view that shows it (a size of 0 would not be drawn)
        setIntrinsicWidth(-1);
        setIntrinsicHeight(-1);
    }

    public static IShapeBuilder builder() {
        return new IShapeBuilder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        float baseline = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.exactCenterX(), baseline, textPaint);
    }

    public static class IShapeBuilder {
        IShapeBuilder() {
        }

        public TextDrawable buildRect(String text, int color) {
            return new TextDrawable(text, color);
        }
    }
}
