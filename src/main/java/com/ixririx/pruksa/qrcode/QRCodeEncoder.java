/*
 * Turns a string into an ARGB bitmap with ZXing. The constructor fixes the text, the format and
 * the requested size. encodeAsBitmap then asks MultiFormatWriter for a bit matrix and paints each
 * set module black and each clear one white. Text with any non-ASCII character is encoded with a
 * UTF-8 character-set hint.
 */
package com.ixririx.pruksa.qrcode;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes text as a square barcode bitmap of the given size, black on white.
 */
public class QRCodeEncoder {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    private int dimension;
    private String contents;
    private BarcodeFormat format;

    /**
     * The text is encoded as given; the bundle carries no data for text. An unknown format name
     * falls back to QR_CODE.
     */
    public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
        this.dimension = dimension;
        this.contents = data;
        // QR_CODE is used when no format name is given. valueOf needs the exact enum constant
        // name, e.g. "EAN_13".
        this.format = BarcodeFormat.QR_CODE;
        if (format != null) {
            try {
                this.format = BarcodeFormat.valueOf(format);
            } catch (IllegalArgumentException e) {
                this.format = BarcodeFormat.QR_CODE;
            }
        }
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        if (contents == null) {
            return null;
        }
        // Text that is pure ASCII goes without hints, so the writer keeps its default character
        // set.
        Map<EncodeHintType, Object> hints = null;
        if (!isAscii(contents)) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        }
        BitMatrix result = new MultiFormatWriter().encode(contents, format, dimension, dimension, hints);
        // The bitmap takes its size from the returned matrix, not from dimension, so the pixel
        // array always matches the matrix.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Rows are stored one after another: pixel (x, y) sits at y * width + x. For example,
            // x=3, y=2 in a 100-wide matrix is index 203, the layout setPixels reads with stride
            // width.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static boolean isAscii(String text) {
        for (int i = 0; i < text.length(); i++) {
            // Any char above 0x7F, e.g. 'é' (0xE9), makes the text count as non-ASCII.
            if (text.charAt(i) > 0x7F) {
                return false;
            }
        }
        return true;
    }
}
