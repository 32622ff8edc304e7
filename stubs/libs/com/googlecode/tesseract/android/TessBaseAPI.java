// Stand-in for tess-two's TessBaseAPI (its served AAR holds only Android native code, which can't
// load on the JVM), with the members the app calls. It hands the work on to the served Tesseract 5
// for the JVM (org.bytedeco:tesseract, with Leptonica). init takes the folder that holds tessdata/,
// throws when there is none, and fails when a language's trained data is missing or empty; an empty
// language is English, Tesseract's default (Tesseract 5 takes "" but then crashes reading). The text
// comes back without the line break the engine ends it with: the card parsers look one character
// past every line break.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.bytedeco.javacpp.BytePointer;

public class TessBaseAPI {
    private final org.bytedeco.tesseract.TessBaseAPI engine = new org.bytedeco.tesseract.TessBaseAPI();

    public boolean init(String datapath, String language) {
        File tessdata = new File(datapath, "tessdata");
        if (!tessdata.isDirectory()) {
            throw new IllegalArgumentException("No tessdata folder in " + datapath);
        }
        return engine.Init(tessdata.getPath(), language.isEmpty() ? "eng" : language) == 0;
    }

    public void setPageSegMode(int mode) {
        engine.SetPageSegMode(mode);
    }

    public boolean setVariable(String name, String value) {
        // tess-two's Tesseract 3 finds the spaces between words whatever the whitelist; Tesseract 5
        // reads a space as a character, which the whitelist then has to hold
        return engine.SetVariable(name, name.equals("tessedit_char_whitelist") ? value + " " : value);
    }

    public void setImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            rgba[4 * i] = (byte) (pixels[i] >> 16);
            rgba[4 * i + 1] = (byte) (pixels[i] >> 8);
            rgba[4 * i + 2] = (byte) pixels[i];
            rgba[4 * i + 3] = (byte) (pixels[i] >>> 24);
        }
        engine.SetImage(rgba, width, height, 4, width * 4);
    }

    public String getUTF8Text() {
        BytePointer text = engine.GetUTF8Text();
        if (text == null) {
            return null;
        }
        String read = text.getString(StandardCharsets.UTF_8).trim();
        org.bytedeco.tesseract.global.tesseract.TessDeleteText(text);
        return read;
    }

    public void clear() {
        engine.Clear();
    }
}
