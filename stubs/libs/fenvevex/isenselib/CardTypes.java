// Stand-in for the OCR card library's constants (the library is not served anywhere; the tree holds
// only its OCRCardReader): document types, card fields, threshold modes and colour channels. Each
// group only needs distinct values; the app hands the document types in, so it takes them from here.
package fenvevex.isenselib;

public final class CardTypes {
    // document types
    public static final int NO_DETECTION = 0;
    public static final int MALAYSIA_FRONT = 1;
    public static final int MALAYSIA_BACK = 2;
    public static final int PASSPORT = 3;
    public static final int THAILAND_FRONT = 4;
    public static final int THAILAND_BACK = 5;
    public static final int PLAIN_IC_CARD = 6;
    public static final int ERODED_LINES_CARD = 7;
    public static final int MERGED_BOXES_CARD = 8;
    public static final int NUMERIC_ENGINE_CARD = 9;
    public static final int TEXT_ENGINE_CARD = 10;
    public static final int THIN_TEXT_CARD = 11;

    // card fields
    public static final int FIELD_NAME = 1;
    public static final int FIELD_IC = 2;
    public static final int FIELD_ADDRESS = 3;
    public static final int FIELD_DOB_TEXT = 4;

    // threshold modes
    public static final int THRESH_NORMAL = 1;
    public static final int THRESH_ADAPTIVE = 2;
    public static final int BINARY_THIN = 3;
    public static final int BINARY_CHICAGO = 4;
    public static final int BINARY_ADAPTIVE_SHIELDS = 5;

    // colour channels
    public static final int CHANNEL_GRAY = 1;
    public static final int CHANNEL_YCbCr_Cb = 2;
    public static final int CHANNEL_YCbCr_Cr = 3;

    private CardTypes() {
    }
}
