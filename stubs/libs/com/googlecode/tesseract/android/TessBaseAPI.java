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
import org.opencv.android.Utils;
import org.opencv.core.Mat;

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
        // its pixels as RGBA bytes, laid out by OpenCV's Utils, which the OCR has loaded
        Mat rgba = new Mat();
        Utils.bitmapToMat(bitmap, rgba);
        byte[] bytes = new byte[(int) rgba.total() * 4];
        rgba.get(0, 0, bytes);
        rgba.release();
        engine.SetImage(bytes, bitmap.getWidth(), bitmap.getHeight(), 4, bitmap.getWidth() * 4);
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

    public void end() {
        engine.End();
    }
}
