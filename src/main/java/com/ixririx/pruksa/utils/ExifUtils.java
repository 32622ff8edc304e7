/*
 * Reads the orientation tag from the image file at a path, builds a Matrix that undoes that
 * orientation, and redraws the bitmap through it. Any read failure, unknown orientation or lack of
 * memory falls back to handing the input bitmap back unchanged.
 */
package com.ixririx.pruksa.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

/**
 * Turns a decoded photo upright according to the EXIF orientation of its file.
 */
public class ExifUtils {

    /**
     * Returns the bitmap itself when the file has no orientation, cannot be read, or the bitmap is
     * too large to copy; otherwise a rotated or flipped copy.
     */
    public static Bitmap rotateBitmap(String src, Bitmap bitmap) {
        if (bitmap == null || src == null) return bitmap;
        int orientation;
        try {
            // A file without the tag reports ORIENTATION_NORMAL, which lands in the default branch
            // below and returns the input untouched.
            orientation = new ExifInterface(src).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Log.d("ExifUtils", "Cannot read exif of " + src + ": " + e.getMessage());
            return bitmap;
        }

        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // A half turn followed by a left-right mirror amounts to an upside-down mirror, so
                // this matches a vertical flip.
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // Turns a quarter turn clockwise, then mirrors left to right.
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            // Covers ORIENTATION_NORMAL, ORIENTATION_UNDEFINED and any unlisted value, so no copy
            // is allocated.
            default:
                return bitmap;
        }
        try {
            // The copy covers the whole source; for quarter turns its width and height come out
            // swapped, e.g. 4000x3000 becomes 3000x4000.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            Log.d("ExifUtils", "Not enough memory to rotate " + src);
            return bitmap;
        }
    }
}
