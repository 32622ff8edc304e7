package com.ixririx.pruksa;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowNativeBitmap;

/**
 * A bitmap as on a device: one made through a Matrix (turned, scaled) holds the source's pixels
 * so turned (Robolectric's legacy bitmap keeps only its size), e.g. the photo the OCR screens turn
 * upright before reading it. A source that holds no pixels gives one that holds none, as before.
 * Every test uses it (robolectric.properties), so that all share one sandbox; a test with native
 * graphics draws real bitmaps instead.
 */
@Implements(value = Bitmap.class, shadowPicker = DeviceBitmap.Picker.class)
public class DeviceBitmap extends ShadowLegacyBitmap {
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(DeviceBitmap.class, ShadowNativeBitmap.class);
        }
    }

    @Implementation
    protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix matrix, boolean filter) {
        Bitmap made = ShadowLegacyBitmap.createBitmap(source, x, y, width, height, matrix, filter);
        if (made == source || matrix == null || matrix.isIdentity()) {
            return made;
        }
        int[] pixels = new int[width * height];
        try {
            source.getPixels(pixels, 0, width, x, y, width, height);
        } catch (NullPointerException noPixels) {
            return made;
        }
        BufferedImage from = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        from.setRGB(0, 0, width, height, pixels, 0, width);
        float[] m = new float[9];
        matrix.getValues(m);
        RectF bounds = new RectF(0, 0, width, height);
        matrix.mapRect(bounds);
        BufferedImage to = new BufferedImage(made.getWidth(), made.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = to.createGraphics();
        g.translate(-bounds.left, -bounds.top);
        g.drawImage(from, new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y], m[Matrix.MSKEW_X],
                m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]), null);
        g.dispose();
        made.setPixels(to.getRGB(0, 0, to.getWidth(), to.getHeight(), null, 0, to.getWidth()), 0, to.getWidth(),
                0, 0, to.getWidth(), to.getHeight());
        return made;
    }
}
