/*
 * Reads identity-card and passport fields from a camera bitmap by finding text boxes with OpenCV
 * and passing each box to Tesseract. getOCRCardDetails converts the bitmap and rescales it to an
 * image 800 pixels wide. It then collects candidate boxes through detectTextBoxes and hands them
 * to one parser chosen by documentType. Each parser picks boxes by their position on that scaled
 * image and reads them through recognizeRegion. It cleans the text and writes name, ID number,
 * address and nationality into the caller's OCRCardDetails, whose fields are then copied into a
 * Result2. The Tesseract engines live as long as the activity, while addressPending carries one
 * call's address request into the parsers.
 */
package fenvevex.isenselib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.CLAHE;
import org.opencv.imgproc.Imgproc;

/*
    Used to do OCR for all document types
 */
public class OCRCardReader extends Activity implements Serializable
{
    //Open CV manager callback
    private LoaderCallbackInterface openCvLoader = new LoaderCallback(this, this);
    //Image matrices
    private Mat cameraMatrix, distCoeffs;

    //Tesseract engines
    private TessBaseAPI tessDefault, tessNumeric, tessAlphaNumeric, tessTextA, tessTextB;

    /**
     * Tesseract data directory under the external storage root, evaluated once when the class
     * loads; every init call in the constructor receives it as the data path, so the language
     * files must already be present beneath it when the reader is built.
     */
    private static final String TESS_DATA_PATH = Environment.getExternalStorageDirectory().toString() + "/Tess";

    //Country code to country name
    private HashMap countryNames;

    /**
     * Copied from the caller's flag at the start of each getOCRCardDetails call and read by the
     * parsers to decide whether an address box is read at all. parseMalaysiaFront and
     * parseThaiFront set it back to false after their first address read, so later matching boxes
     * in the same call skip the address; parseMalaysiaBack reads it without clearing it, so there
     * the last matching box sets the address.
     */
    private boolean addressPending;

    /**
     * Builds every native object the reader needs up front: the two calibration matrices, the
     * country table and the five Tesseract engines. It then loads the bundled template drawables
     * and initialises the engines, and all of this state is reused by every later
     * getOCRCardDetails call.
     */
    public OCRCardReader()
    {
        new Mat();
        new Mat();
        new Mat();
        new Mat();
        new Mat();
        new Mat();
        new Mat();

        cameraMatrix = new Mat();
        distCoeffs = new Mat();
        countryNames = new HashMap();

        // Engines are split by role in recognizeRegion: tessNumeric reads ID fields of
        // NUMERIC_ENGINE_CARD, tessAlphaNumeric reads passports, tessTextB reads MERGED_BOXES_CARD
        // and tessTextA reads TEXT_ENGINE_CARD. tessDefault reads every other case under a
        // per-field character whitelist.
        tessDefault = new TessBaseAPI();
        tessNumeric = new TessBaseAPI();
        tessAlphaNumeric = new TessBaseAPI();
        tessTextA = new TessBaseAPI();
        tessTextB = new TessBaseAPI();

        //Load the bundled drawable resources
        try {
            // All five loads share one try block, so when one of them throws, the loads after it
            // are skipped while the constructor still goes on to set up Tesseract.
            Utils.loadResource(this.getApplicationContext(), R.drawable.ocr_template_3, 1);
            Utils.loadResource(this.getApplicationContext(), R.drawable.ocr_template_4, 1);
            Utils.loadResource(this.getApplicationContext(), R.drawable.ocr_template_1, 1);
            Utils.loadResource(this.getApplicationContext(), R.drawable.ocr_template_2, 1);
            Utils.loadResource(this.getApplicationContext(), R.drawable.ocr_template_5, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //page segmentation mode 6: single block of text
        tessDefault.init(TESS_DATA_PATH,"");
        // Each engine initialised here gets the same page segmentation mode, so every OCR call
        // treats its cropped box as one block of text instead of searching it for columns or
        // layout.
        tessDefault.setPageSegMode(6);
        // tessNumeric loads the language named num, so that trained data file has to exist in the
        // tessdata folder under TESS_DATA_PATH or this init cannot load it.
        tessNumeric.init(TESS_DATA_PATH,"num");
        tessNumeric.setPageSegMode(6);
        tessAlphaNumeric.init(TESS_DATA_PATH, "");
        tessAlphaNumeric.setPageSegMode(6);
        tessTextA.init(TESS_DATA_PATH, "");
        tessTextA.setPageSegMode(6);

        // A 3 by 3 matrix and a 1 by 5 row are allocated with the same element type and then
        // filled one cell at a time through put(row, column, value).
        cameraMatrix = new Mat(3, 3, 5);
        distCoeffs = new Mat(1, 5, 5);

        // Each statement on these three lines writes exactly one cell, with row and column first
        // and the value last, so together they cover all nine cells.
        cameraMatrix.put(0, 0, 1861.090707);cameraMatrix.put(0, 1, 0.000000);  cameraMatrix.put(0, 2, 863.556359);
        cameraMatrix.put(1, 0, 0.000000);   cameraMatrix.put(1, 1, 1860.678467);cameraMatrix.put(1, 2, 573.10387);
        cameraMatrix.put(2, 0, 0.000000);   cameraMatrix.put(2, 1, 0.000000);   cameraMatrix.put(2, 2, 1.000000);

        // All five coefficients sit in row 0, columns 0 to 4.
        distCoeffs.put(0, 0, -0.531525);    distCoeffs.put(0, 1, 0.856521);      distCoeffs.put(0, 2, 0.001309);     distCoeffs.put(0, 3, -0.008943);    distCoeffs.put(0, 4, -2.135944);

        // countryNames maps a three-letter code to a printable country name. parseMrz looks up the
        // code read from the passport's first machine-readable line and falls back to the raw code
        // when no key matches, so a read of ARG becomes ARGENTINA through the entry for ARG, while
        // an unlisted code is stored unchanged. A put with a key already present replaces the
        // earlier value, so only the last name stored under a repeated key is kept.
        countryNames.put("","AFGHANISTAN");
        countryNames.put("","ALAND ISLANDS");
        countryNames.put("","ALBANIA");
        countryNames.put("","ALGERIA");
        countryNames.put("","AMERICAN SAMOA");
        countryNames.put("AND","ANDORRA");
        countryNames.put("","ANGOLA");
        countryNames.put("","ANGUILLA");
        countryNames.put("","ANTARCTICA");
        countryNames.put("","ATIGUA AND BARBUDA");
        countryNames.put("ARG","ARGENTINA");
        countryNames.put("","ARMENIA");
        countryNames.put("","ARUBAN");
        countryNames.put("","AUSTRALIA");
        countryNames.put("","AUSTRIA");
        countryNames.put("","AZERBAIJIAN");
        countryNames.put("","BAHAMS");
        countryNames.put("","BAHRAIN");
        countryNames.put("","BANGLADESH");
        countryNames.put("","BARBODOS");
        countryNames.put("","BELARUS");
        countryNames.put("","");
        countryNames.put("","BELIZE");
        countryNames.put("","BENIN");
        countryNames.put("","BERMUDA");
        countryNames.put("BTN","BHUTAN");
        countryNames.put("","BOLIVIA");
        countryNames.put("","BOSNIA AND HERZEGOVINA");
        countryNames.put("","BOTSWANA");
        countryNames.put("","BOUVET ISLAND");
        countryNames.put("","BRAZIL");
        countryNames.put("","BRITISH VIRGIN ISLANDS");
        countryNames.put("","BRITISH INDIAN OCEAN TERRITORY");
        countryNames.put("","BRUNEI DARUSSALAM");
        countryNames.put("","BULGARIA");
        countryNames.put("","BURKINA FASO");
        countryNames.put("","BURUNDI");
        countryNames.put("","CAMBODIA");
        countryNames.put("","CAMEROON");
        countryNames.put("CAN","CANADA");
        countryNames.put("","CAPE VERDE");
        countryNames.put("","CAYMAN ISLANDS");
        countryNames.put("","CENTRAL AFRICAN REPUBLIC");
        countryNames.put("","CHAD");
        countryNames.put("","CHILE");
        countryNames.put("","CHINA");
        countryNames.put("","HONG KONG");
        countryNames.put("MAC","MACAO");
        countryNames.put("","CHRISTMAS ISLAND");
        countryNames.put("","COCOS (KEELING) ISLANDS");
        countryNames.put("COL","COLOMBIA");
        countryNames.put("","COMOROS");
        countryNames.put("","CONGO (BRAZZAVILLE)");
        countryNames.put("","CONGO");
        countryNames.put("","COOK ISLANDS");
        countryNames.put("","COSTA RICA");
        countryNames.put("","COTE D'LVOIRE");
        countryNames.put("","CROATIA");
        countryNames.put("","CUBA");
        countryNames.put("","CYPRUS");
        countryNames.put("","CZECH REPUBLIC");
        countryNames.put("","DENMARK");
        countryNames.put("","DJIBOUTI");
        countryNames.put("","DOMINICA");
        countryNames.put("DOM","DOMINICAN REPUBLIC");
        countryNames.put("","ECUADOR");
        countryNames.put("","EGYPT");
        countryNames.put("","EL SALVADOR");
        countryNames.put("","EQUATORIAL GUINEA");
        countryNames.put("","ERITREA");
        countryNames.put("","ESTONIA");
        countryNames.put("","ETHIOPIA");
        countryNames.put("","FALKLAND ISLANDS");
        countryNames.put("","FAROE ISLANDS");
        countryNames.put("","");
        countryNames.put("","FINLAND");
        countryNames.put("","FRANCE");
        countryNames.put("","FRENCH GUIANA");
        countryNames.put("","FRENCH POLYNESIA");
        countryNames.put("","FRENCH SOUTHERN TERRITORIES");
        countryNames.put("","GABON");
        countryNames.put("","GAMBIA");
        countryNames.put("","GEORGIA");
        countryNames.put("","GERMANY");
        countryNames.put("","GHANA");
        countryNames.put("","GIBRALTAR");
        countryNames.put("","GREECE");
        countryNames.put("","GREENLAND");
        countryNames.put("","GRENADA");
        countryNames.put("","GUADELOUPE");
        countryNames.put("","GUAM");
        countryNames.put("","GUATEMALA");
        countryNames.put("","GUERNSEY");
        countryNames.put("","GUINEA");
        countryNames.put("","GUINEA-BISSAU");
        countryNames.put("","");
        countryNames.put("","HAITI");
        countryNames.put("","HEARD ISLAND AND MCDONALD ISLANDS");
        countryNames.put("","HOLY SEE");
        countryNames.put("","HONDURAS");
        countryNames.put("","HUNGARY");
        countryNames.put("","ICELAND");
        countryNames.put("","INDIA");
        countryNames.put("","INDONESIA");
        countryNames.put("","IRAN");
        countryNames.put("","");
        countryNames.put("","IRELAND");
        countryNames.put("","");
        countryNames.put("","");
        countryNames.put("","ITALY");
        countryNames.put("","JAMAICA");
        countryNames.put("","JAPAN");
        countryNames.put("","JERSEY");
        countryNames.put("","JORDAN");
        countryNames.put("","KAZAKHSTAN");
        countryNames.put("","KENYA");
        countryNames.put("","KIRIBATI");
        countryNames.put("","NORTH KOREA");
        countryNames.put("","SOUTH KOREA");
        countryNames.put("","");
        countryNames.put("","");
        countryNames.put("","");
        countryNames.put("","LATVIA");
        countryNames.put("","LEBONON");
        countryNames.put("","LESOTHO");
        countryNames.put("","LIBERIA");
        countryNames.put("","LIBYA");
        countryNames.put("","LIECHTENSTEIN");
        countryNames.put("","LITHUANIA");
        countryNames.put("","LUXEMBOURG");
        countryNames.put("","MACEDONIA");
        countryNames.put("","MADAGASCAR");
        countryNames.put("","MALAWI");
        countryNames.put("","MALAYSIA");
        countryNames.put("","MALAYSIA");
        countryNames.put("","MALAYSIA");
        countryNames.put("","MALDIVES");
        countryNames.put("","MALI");
        countryNames.put("","MALTA");
        countryNames.put("","MARSHALL ISLANDS");
        countryNames.put("","MARTINIQUE");
        countryNames.put("","MAURITANIA");
        countryNames.put("","MAURITIUS");
        countryNames.put("","MAYOTTE");
        countryNames.put("","MEXICO");
        countryNames.put("","MICRONESIA");
        countryNames.put("","MOLDOVA");
        countryNames.put("","MONACO");
        countryNames.put("","MONGOLIA");
        countryNames.put("","MONTENEGRO");
        countryNames.put("","MONTSERRAT");
        countryNames.put("","MOROCCO");
        countryNames.put("","MOZAMBIQUE");
        countryNames.put("","MYANMAR");
        countryNames.put("","NAMIBIA");
        countryNames.put("","NAURU");
        countryNames.put("","NEPAL");
        countryNames.put("","NETHERLANDS");
        countryNames.put("","NETHERLANDS ANTILLES");
        countryNames.put("","NEW CALEDONIA");
        countryNames.put("","NEW ZEALAND");
        countryNames.put("","NICARAGUA");
        countryNames.put("","NIGER");
        countryNames.put("","NIGERIA");
        countryNames.put("","NIUE");
        countryNames.put("","NORFOLK ISLAND");
        countryNames.put("","NOTHERN MARIANA ISLANDS");
        countryNames.put("","NORWAY");
        countryNames.put("","OMAN");
        countryNames.put("","PAKISTAN");
        countryNames.put("","PALAU");
        countryNames.put("","PALESTINIAN TERRITORY");
        countryNames.put("","PANAMA");
        countryNames.put("PNG","PAPUA NEW GUINEA");
        countryNames.put("","PARAGUAY");
        countryNames.put("PER","PERU");
        countryNames.put("","PHILIPPINES");
        countryNames.put("","PITCAIRN");
        countryNames.put("","POLAND");
        countryNames.put("","PORTUGAL");
        countryNames.put("","PUERTO RICO");
        countryNames.put("","QATAR");
        countryNames.put("","REUNION");
        countryNames.put("","ROMANIA");
        countryNames.put("","RUSSIA FEDERATION");
        countryNames.put("","RWANDA");
        countryNames.put("","SAINT-BARTHELEMY");
        countryNames.put("","SAINT HELENA");
        countryNames.put("","SAINT KITTS AND NEVIS");
        countryNames.put("","SAINT LUCIA");
        countryNames.put("","SAINT-MARTIN");
        countryNames.put("","SAINT PIERRE AND MIGUELON");
        countryNames.put("","SAINT VINCENT AND GRENADINES");
        countryNames.put("","SAMOA");
        countryNames.put("","SAN MARINO");
        countryNames.put("","SAO TOME AND PRINCIPE");
        countryNames.put("","SAUDI ARABIA");
        countryNames.put("","SENEGAL");
        countryNames.put("","SERBIA");
        countryNames.put("","SEYCHELLES");
        countryNames.put("","SIERRA LEONE");
        countryNames.put("","SINGAPORE");
        countryNames.put("","SLOVAKIA");
        countryNames.put("","SLOVENIA");
        countryNames.put("","SOLOMON ISLANDS");
        countryNames.put("","SOMALIA");
        countryNames.put("","SOUTH AFRICA");
        countryNames.put("","SOUTH GEORGIA AND THE SOUTH SANDWICH ISLANDS");
        countryNames.put("","SOUTH SUDAN");
        countryNames.put("","SPAIN");
        countryNames.put("","SRI LANKA");
        countryNames.put("","SUDAN");
        countryNames.put("","SURINAME");
        countryNames.put("","SVALBARD AND JAN MAYEN LSLANDS");
        countryNames.put("","SWAZILAND");
        countryNames.put("","SWEDEN");
        countryNames.put("","SWITZERLAND");
        countryNames.put("","SYRIAN ARAB REPUBLIC");
        countryNames.put("","TAIWAN");
        countryNames.put("","TAJIKISTAN");
        countryNames.put("","TANZANIA");
        countryNames.put("","THAILAND");
        countryNames.put("TLS","TIMOR-LESTE");
        countryNames.put("","TOGO");
        countryNames.put("","TOKELAU");
        countryNames.put("","TONGA");
        countryNames.put("","TRINIDAD AND TOBAGO");
        countryNames.put("","TUNISIA");
        countryNames.put("","TURKEY");
        countryNames.put("","TURKMENISTAN");
        countryNames.put("","TURKS AND CAICOS ISLANDS");
        countryNames.put("","TUVALU");
        countryNames.put("","UGANDA");
        countryNames.put("","UKRAINE");
        countryNames.put("ARE","UNITED ARAB EMIRATES");
        countryNames.put("","UNITED KINGDOM");
        countryNames.put("","UNITED STATES OF AMERICA");
        countryNames.put("","UNITED STATES MINOR OUTLYING ISLANDS");
        countryNames.put("","URUGUAY");
        countryNames.put("","UZBEKISTAN");
        countryNames.put("","VANUATU");
        countryNames.put("","VENEZUELA");
        countryNames.put("","");
        countryNames.put("","VIRGIN ISLANDS");
        countryNames.put("","WALLIS AND FUTUNA ISLANDS");
        countryNames.put("","WESTERN SAHARA");
        countryNames.put("","YEMEN");
        countryNames.put("","ZAMBIA");
        countryNames.put("","ZIMBABWE");
    }

/**
 * Returns a Result2 whose first flag is true when documentType matched one of the five parsers or
 * the bitmap was empty, and false for any other type. The caller's OCRCardDetails is filled in
 * place and its fields are what the Result2 carries, so on the false path the result holds
 * whatever the caller passed in.
 */
public Result2 getOCRCardDetails(Bitmap bitmap, OCRCardDetails ocrCardDetails, boolean isAddressPendingInput, int documentType)
{
    //Basic idea is to detect different text boxes of the input image, after preprocessing
    //then feed into Tesseract OCR API after proper adjustments and filtering.

    Mat image = new Mat();

    // bitmapToMat copies the Android bitmap into an OpenCV Mat; nothing later in this method
    // writes back to the bitmap.
    Utils.bitmapToMat(bitmap, image);

    // image2 is the working copy that is converted and resized in place, leaving image as it was
    // decoded.
    Mat image2 = image.clone();
    Mat undistortedImg = new Mat();

    // Stored on the instance because the parsers read and clear this flag instead of taking it as
    // a parameter.
    addressPending = isAddressPendingInput;

    // An empty Mat returns at once, still reporting true, with the details exactly as supplied.
    if(image2.empty())
    {
        return new Result2(true, ocrCardDetails.name, ocrCardDetails.ic, ocrCardDetails.address, ocrCardDetails.nationality, ocrCardDetails.type);
    }

    // Colour conversion code 1 is applied in place, so the box detector and every parser work on
    // the same converted image.
    Imgproc.cvtColor(image2, image2, 1);

    //scale to a width of 800 pixels
    double scale = image2.cols() / 800.;
    // Every box position tested in the parsers is measured in this frame. For a 1600 by 1200
    // input, scale is 2.0, the height becomes 600 and the working image is 800 by 600; a 400 by
    // 300 input gives scale 0.5 and is enlarged to the same 800 by 600.
    int image2Height = (int)(image2.rows() / scale);
    Imgproc.resize(image2, image2, new Size(800.0, image2Height));

    ArrayList<Rect> boxes = new ArrayList<Rect>();

    // With NO_DETECTION the box list stays empty, so a parser reached afterwards finds no box to
    // read.
    if(documentType!=CardTypes.NO_DETECTION) {
        detectTextBoxes(image2, boxes, documentType);
    }

    // Only the Malaysian front merges boxes first; mergeOverlappingBoxes grows boxes whose top
    // lies between 320 and 350 so that two stacked lines can be read as one region.
    if(documentType==CardTypes.MALAYSIA_FRONT)
    {
        mergeOverlappingBoxes(boxes, documentType);

        parseMalaysiaFront(image2, boxes, ocrCardDetails, documentType);

        ocrCardDetails.type = documentType;

        // The front reading may still carry newlines and dashes, and both are removed, so
        // 123456-12-1234 followed by a newline becomes 123456121234. The null check covers the
        // case where no box matched the ID position.
        if(ocrCardDetails.ic != null) {
            ocrCardDetails.ic = ocrCardDetails.ic.replace("\n", "").replace("-", "");
        }
        return new Result2(true, ocrCardDetails.name, ocrCardDetails.ic, ocrCardDetails.address, ocrCardDetails.nationality, ocrCardDetails.type);
    }
    else if(documentType==CardTypes.MALAYSIA_BACK)
    {
        // The back parser does not merge boxes, and here only newlines are taken out of the ID, so
        // any dashes in it remain.
        parseMalaysiaBack(image2, boxes, ocrCardDetails, documentType);

        ocrCardDetails.type = documentType;

        if(ocrCardDetails.ic != null)
        {
            ocrCardDetails.ic = ocrCardDetails.ic.replace("\n", "");
        }

        return new Result2(true, ocrCardDetails.name, ocrCardDetails.ic, ocrCardDetails.address, ocrCardDetails.nationality, ocrCardDetails.type);
    }
    else if(documentType==CardTypes.PASSPORT)
    {
        // Passports are read from the machine-readable zone near the bottom of the scaled image;
        // parseMrz stops after the first box that qualifies.
        parseMrz(image2, boxes, ocrCardDetails, documentType);

        ocrCardDetails.type = documentType;

        if(ocrCardDetails.ic != null)
        {
            ocrCardDetails.ic = ocrCardDetails.ic.replace("\n", "");
        }

        return new Result2(true, ocrCardDetails.name, ocrCardDetails.ic, ocrCardDetails.address, ocrCardDetails.nationality, ocrCardDetails.type);
    }
    else if (documentType==CardTypes.THAILAND_FRONT)
    {
        // The Thai parsers strip spaces and dashes from the ID themselves, so no clean-up follows
        // here.
        parseThaiFront(image2, boxes, ocrCardDetails, documentType);
        ocrCardDetails.type = documentType;

        return new Result2(true, ocrCardDetails.name, ocrCardDetails.ic, ocrCardDetails.address, ocrCardDetails.nationality, ocrCardDetails.type);
    }
    else if (documentType==CardTypes.THAILAND_BACK)
    {
        parseThaiBack(image2, boxes, ocrCardDetails, documentType);
        ocrCardDetails.type = documentType;

        return new Result2(true, ocrCardDetails.name, ocrCardDetails.ic, ocrCardDetails.address, ocrCardDetails.nationality, ocrCardDetails.type);
    }

    // Reached for NO_DETECTION and for any other type without a parser; the false flag tells the
    // caller that nothing was read.
    return new Result2(false, ocrCardDetails.name, ocrCardDetails.ic, ocrCardDetails.address, ocrCardDetails.nationality, ocrCardDetails.type);
}

    /**
     * Prefers the OpenCV library packed with the app; if initDebug cannot load it, initialisation
     * is handed to the OpenCV Manager, which calls openCvLoader back asynchronously. On the
     * packaged path the same callback is invoked directly with status 0, so both paths end in
     * onManagerConnected.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (!OpenCVLoader.initDebug())
        {
            Log.d("OpenCV", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync("3.2.0", this, openCvLoader);
        }
        else
        {
            Log.d("OpenCV", "OpenCV library found inside package. Using it!");
            openCvLoader.onManagerConnected(0);
        }
    }

    /**
     * Ends every Tesseract engine once the activity is destroyed; the engines hold native memory
     * and cannot be used after end, so no OCR call may follow this.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        tessDefault.end();
        tessNumeric.end();
        tessAlphaNumeric.end();
        tessTextA.end();
        tessTextB.end();
    }

    /**
     * Crops one region, preprocesses it according to channelMode, thresholdMode, region and
     * documentType, converts it to a bitmap and returns the raw UTF-8 text of the chosen engine,
     * newlines included. The region must lie inside cameraImage, because submat throws otherwise.
     * thresholdMode must be a handled mode, unless the ERODED_LINES_CARD and PLAIN_IC_CARD ID case
     * applies, since an empty boxImg2 yields a zero-sized bitmap that Bitmap.createBitmap rejects.
     */
    private String recognizeRegion(Rect screenRegion, Mat cameraImage, int region, int thresholdMode, int channelMode, int documentType)
    {
        String atext;
        Mat boxImg = new Mat();
        Mat boxImg2 = new Mat();
        // The crop is a submat view of this clone, so it shares memory with the clone and never
        // with the caller's image.
        Mat origImg = cameraImage.clone();
        boxImg = origImg.submat(screenRegion);

        // CHANNEL_GRAY skips the channel step entirely; the other modes convert the crop with code
        // 44, split it into planes and equalise one of them.
        if(channelMode!=CardTypes.CHANNEL_GRAY)
        {
            new Mat();
            Mat boxImg2YCbCr = new Mat();
            Imgproc.cvtColor(boxImg, boxImg2YCbCr, 44);
            ArrayList<Mat> splitYCbCr = new ArrayList<Mat>();
            Core.split(boxImg2YCbCr, splitYCbCr);

            //contrast limited histogram equalization of one channel
            CLAHE clahe = Imgproc.createCLAHE();
            // A clip limit of 4 caps how far any histogram bin can be stretched, which limits
            // noise amplification in flat background areas of the crop.
            clahe.setClipLimit(4.);
            Mat clahe_dst = new Mat();
            // Cb mode equalises split plane 0 and Cr mode plane 1, and the equalised plane
            // replaces the original in the list before merging. Any other non-gray channelMode
            // leaves all planes unchanged.
            if (channelMode == CardTypes.CHANNEL_YCbCr_Cb) {
                clahe.apply(splitYCbCr.get(0), clahe_dst);
                splitYCbCr.set(0, clahe_dst);
            } else if (channelMode == CardTypes.CHANNEL_YCbCr_Cr) {
                clahe.apply(splitYCbCr.get(1), clahe_dst);
                splitYCbCr.set(1, clahe_dst);
            }

            // The planes are merged back and converted with code 56.
            Core.merge(splitYCbCr, boxImg2YCbCr);
            Imgproc.cvtColor(boxImg2YCbCr, new Mat(), 56);
        }

        // This check comes before the thresholdMode branches, so for ID fields of these two card
        // types the requested threshold mode is ignored and only the edge-preserving bilateral
        // filter is applied, with no binarisation.
        if(((documentType==CardTypes.ERODED_LINES_CARD)||(documentType==CardTypes.PLAIN_IC_CARD))&&((region == CardTypes.FIELD_IC)))
        {
            Imgproc.bilateralFilter(boxImg, boxImg2, 11, 22.0, 5.5);
        }
        else if(thresholdMode == CardTypes.THRESH_ADAPTIVE)
        {
            // Adaptive mode: a bilateral filter with diameter 11 and sigmas 22 and 5.5 smooths the
            // card texture while keeping stroke edges. Conversion code 6 then gives the
            // single-channel 8-bit image that adaptiveThreshold requires.
            Imgproc.bilateralFilter(boxImg, boxImg2, 11, 22.0, 5.5);

            Imgproc.cvtColor(boxImg2, boxImg2, 6);

            if(documentType==CardTypes.THAILAND_BACK)
            {
                //sharpening kernel
                Mat kernel = new Mat(3, 3, 5);
                // The kernel is zeroed first because a newly allocated Mat is not initialised.
                // Centre 5 and four neighbours of -1 sum to 1, so a flat area of value 100 stays
                // 100 (5 times 100 minus 4 times 100), while a pixel brighter than its neighbours
                // is pushed further up, which sharpens strokes.
                kernel.setTo(Scalar.all(0.0));
                kernel.put(1, 1, 5.);
                kernel.put(0, 1, -1.);
                kernel.put(2, 1, -1.);
                kernel.put(1, 0, -1.);
                kernel.put(1, 2, -1.);
                Imgproc.filter2D(boxImg2, boxImg2, boxImg2.depth(), kernel);
            }

            // Each pixel is compared with the mean of its 15 by 15 neighbourhood minus 25, which
            // follows uneven lighting across the crop better than a single global level would.
            Imgproc.adaptiveThreshold(boxImg2, boxImg2, 255.0, 0, 1, 15, 25.0);
            Imgproc.threshold(boxImg2, boxImg2, 0.0, 255.0, 1);
        }
        else if(thresholdMode == CardTypes.THRESH_NORMAL)
        {
            // Normal mode uses a wider bilateral filter (diameter 29, sigmas 58 and 14.5) and a
            // colour conversion only; no threshold is applied, so Tesseract receives a smoothed
            // image with its full range of tones.
            Imgproc.bilateralFilter(boxImg, boxImg2, 29, 58.0, 14.5);
            Imgproc.cvtColor(boxImg2, boxImg2, 7);
        }
        else if(thresholdMode == CardTypes.BINARY_THIN)
        {
            // BINARY_THIN for the Malaysian front, the Thai types and THIN_TEXT_CARD converts the
            // crop and thresholds it with type 9; Thai crops are sharpened with the same kernel as
            // in adaptive mode before the threshold.
            if(documentType==CardTypes.MALAYSIA_FRONT||documentType==CardTypes.THAILAND_FRONT||documentType==CardTypes.THAILAND_BACK||documentType==CardTypes.THIN_TEXT_CARD)
            {
                Imgproc.bilateralFilter(boxImg, boxImg2, 29, 58.0, 14.5);
                Imgproc.cvtColor(boxImg, boxImg2, 6);
                Imgproc.cvtColor(boxImg, boxImg2, 6);

                if ((documentType == CardTypes.THAILAND_FRONT) || (documentType == CardTypes.THAILAND_BACK)) {
                    //sharpening kernel
                    Mat kernel = new Mat(3, 3, 5);
                    kernel.setTo(Scalar.all(0.0));
                    kernel.put(1, 1, 5.);
                    kernel.put(0, 1, -1.);
                    kernel.put(2, 1, -1.);
                    kernel.put(1, 0, -1.);
                    kernel.put(1, 2, -1.);
                    Imgproc.filter2D(boxImg2, boxImg2, boxImg2.depth(), kernel);
                }

                Imgproc.threshold(boxImg2, boxImg2, 0.0, 255.0, 9);

                Imgproc.threshold(boxImg2, boxImg2, 0.0, 255.0, 9);

                // Only the Thai front is eroded, with a 2 wide, 3 tall element anchored at (1, 1),
                // which changes the stroke width of the binary crop before OCR.
                if(documentType == CardTypes.THAILAND_FRONT)
                {
                    new Mat();
                    Mat element = Imgproc.getStructuringElement(1, new Size(2.0, 3.0), new Point(1.0, 1.0));
                    Imgproc.erode(boxImg2, boxImg2, element);
                }
            }
            else if(documentType != CardTypes.MERGED_BOXES_CARD) {
                Imgproc.bilateralFilter(boxImg, boxImg2, 29, 58.0, 14.5);
            }
            else{
                // MERGED_BOXES_CARD converts and thresholds like the thin-text path, but with no
                // sharpening or erosion.
                Imgproc.bilateralFilter(boxImg, boxImg2, 29, 58.0, 14.5);
                Imgproc.cvtColor(boxImg, boxImg2, 6);
                Imgproc.threshold(boxImg2, boxImg2, 0.0, 255.0, 9);
            }
        }
        else if(thresholdMode == CardTypes.BINARY_CHICAGO)
        {
            // Conversion code 89, then a 3 by 3 median blur to remove isolated noise pixels, then
            // the same threshold type 8 the detector uses. resolveIdNumber requests this mode as
            // its retry filter when its first readings do not settle the ID.
            Mat convertedImg = new Mat();
            Mat smoothedImg = new Mat();
            Imgproc.cvtColor(boxImg, convertedImg, 89);
            Imgproc.medianBlur(convertedImg, smoothedImg, 3);
            Imgproc.threshold(smoothedImg, boxImg2, 0.0, 255.0, 8);
        }
        else if(thresholdMode == CardTypes.BINARY_ADAPTIVE_SHIELDS)
        {
            // This chain smooths, converts, equalises the histogram to spread contrast, smooths
            // again and cuts at a fixed level of 50. The 7 by 7 Gaussian blur followed by a second
            // cut at 220 of 255 means a pixel survives only when most of its weighted
            // neighbourhood passed the first cut, so isolated pixels are dropped.
            Mat bilateralImg = new Mat();
            Mat grayImg = new Mat();
            Mat processedImg = new Mat();
            Mat bilateralImg2 = new Mat();
            Mat thresholdImg = new Mat();
            Mat blurredImg = new Mat();

            Imgproc.bilateralFilter(boxImg, bilateralImg, 11, 22.0, 5.5);
            Imgproc.cvtColor(bilateralImg, grayImg, 6);
            Imgproc.equalizeHist(grayImg, processedImg);
            Imgproc.bilateralFilter(processedImg, bilateralImg2, 9, 18.0, 4.5);
            Imgproc.threshold(bilateralImg2, thresholdImg, 50.0, 255.0, 0);
            Imgproc.GaussianBlur(thresholdImg, blurredImg, new Size(7.0, 7.0), 0.0, 0.0);
            Imgproc.threshold(blurredImg, boxImg2, 220.0, 255.0, 0);
        }

        TessBaseAPI tempTess;

        // Engine choice looks at documentType first. An ID region of NUMERIC_ENGINE_CARD uses
        // tessNumeric, and every region of the passport, merged-box and text-engine types uses
        // that type's own engine; only the remaining cases reach tessDefault with a field
        // whitelist.
        if(documentType == CardTypes.NUMERIC_ENGINE_CARD&&region == CardTypes.FIELD_IC)
        {
            Bitmap bitmap = Bitmap.createBitmap(boxImg2.cols(), boxImg2.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(boxImg2, bitmap);
            tessNumeric.setImage(bitmap);
            atext = tessNumeric.getUTF8Text();
            tempTess = tessNumeric;
        }
        else if(documentType == CardTypes.PASSPORT)
        {
            // Passport reads allow only digits, capital letters and the characters - < / . ' so
            // the < fillers of the machine-readable zone survive for parseMrz to split on.
            tessAlphaNumeric.setVariable("tessedit_char_whitelist", "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-</.'");
            Bitmap bitmap = Bitmap.createBitmap(boxImg2.cols(), boxImg2.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(boxImg2, bitmap);
            tessAlphaNumeric.setImage(bitmap);
            atext = tessAlphaNumeric.getUTF8Text();
            tempTess = tessAlphaNumeric;
        }
        else if(documentType == CardTypes.MERGED_BOXES_CARD)
        {
            Bitmap bitmap = Bitmap.createBitmap(boxImg2.cols(), boxImg2.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(boxImg2, bitmap);
            tessTextB.setImage(bitmap);
            atext = tessTextB.getUTF8Text();
            tempTess = tessTextB;
        }
        else if(documentType == CardTypes.TEXT_ENGINE_CARD)
        {
            Bitmap bitmap = Bitmap.createBitmap(boxImg2.cols(), boxImg2.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(boxImg2, bitmap);
            tessTextA.setImage(bitmap);
            atext = tessTextA.getUTF8Text();
            tempTess = tessTextA;
        }
        else {
            // The whitelist is an engine variable that stays set across reads, so a region value
            // not listed here sets nothing and inherits the previous whitelist. ID fields accept
            // only digits and dashes, address fields digits and capitals, names only capitals and
            // separators, and DOB text letters of both cases.
            if (region == CardTypes.FIELD_IC) {
                tessDefault.setVariable("tessedit_char_whitelist", "0123456789-");
            } else if (region == CardTypes.FIELD_ADDRESS) {
                tessDefault.setVariable("tessedit_char_whitelist", "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-</.'");
            } else if (region == CardTypes.FIELD_NAME) {
                tessDefault.setVariable("tessedit_char_whitelist", "ABCDEFGHIJKLMNOPQRSTUVWXYZ-</.'");
            } else if (region == CardTypes.FIELD_DOB_TEXT) {
                tessDefault.setVariable("tessedit_char_whitelist", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-</.'");
            }

            // The bitmap is sized from boxImg2 because matToBitmap needs the Mat and the bitmap to
            // have matching dimensions.
            Bitmap bitmap = Bitmap.createBitmap(boxImg2.cols(), boxImg2.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(boxImg2, bitmap);
            tessDefault.setImage(bitmap);

            atext = tessDefault.getUTF8Text();
            tempTess = tessDefault;
        }
        // clear drops the image and recognition results from whichever engine ran, so the next
        // setImage on it starts without the previous page.
        tempTess.clear();

        // Releases the native buffers of the crop and the processed image before the text is
        // returned.
        boxImg.release();
        boxImg2.release();
        return atext;
    }

    /**
     * Chooses an ID number among several OCR readings of the same region. When the first and
     * second filtered readings have equal length, the first is kept if positions 2 and 3 hold 01
     * to 12; otherwise the region is read again with BINARY_CHICAGO. When lengths differ, a
     * 12-character reading is preferred, then, for THAILAND_FRONT, the longer one, and otherwise a
     * BINARY_CHICAGO retry that is kept when it has 12 characters.
     */
    private void resolveIdNumber(String text1, String text2, String text3, Rect screenRegion, Mat undistortedImg, int documentType)
    {
        //Compares the OCR candidates of an IC number and applies common digit corrections to the chosen one

        Character space = ' ';
        Character dash = '-';
        int dashCount = 0;
        String text = "";
        // A reading of two characters or fewer leaves its filtered text empty, and the loops stop
        // at length minus two, so the last two characters of a reading are never copied.
        if(text1.length()>2) {
            for (int i = 0; i < text1.length() - 2; i++)
            {
                if (text1.substring(i, i + 1).equals(dash)) {
                    dashCount++;
                } else if (!text1.substring(i, i + 1).equals(space)) {
                    text += text1 + text1.substring(i, i + 1).toString();
                }
            }
        }
        else
        {
            text = "";
        }

        String text_sec = "";
        if(text2.length()>2) {
            for (int i = 0; i < text2.length() - 2; i++)
            {
                if (text2.substring(i, i + 1).equals(dash)) {
                    dashCount++;
                } else if (!text2.substring(i, i + 1).equals(space)) {
                    text_sec += text2.substring(i, i + 1).toString();
                }
            }
        }

        String ic = "";
        if(text.length()==text_sec.length()) {
            // The first reading must have at least four characters here, since positions 2 and 3
            // are read, and position 3 must be a digit or parseLong throws NumberFormatException.
            // A 0 followed by 1 to 9, or a 1 followed by 0 to 2, passes, so 01 and 12 are accepted
            // while 13 is not.
            if(((text.substring(2, 3).equals("0")) && ((Long.parseLong(text.substring(3, 4).toString()) >= 1)) && (  (Long.parseLong(text.substring(3, 4).toString()) <= 57)))
            || ((text.substring(2, 3).toString().equals("1")) && ((Long.parseLong(text.substring(3, 4).toString()) >= 0)) && (  (Long.parseLong(text.substring(3, 4).toString()) <= 2))))
            {
                if (dashCount < 0) {
                    ic = text_sec.toString();
                } else {
                    ic = text.toString();
                }
            }
            else
            {
                //try using another filter,,
                String tempIc = recognizeRegion(screenRegion, undistortedImg, CardTypes.FIELD_IC, CardTypes.BINARY_CHICAGO, CardTypes.CHANNEL_GRAY, documentType);

                // The retry reading keeps every character except spaces and dashes and again skips
                // the last two; 123456-12-1234 followed by two newlines becomes 123456121234.
                if(tempIc.length()>2) {
                    for (int i = 0; i < tempIc.length() - 2; i++)
                    {
                        if ((!tempIc.substring(i, i + 1).equals(" ")) && (!tempIc.substring(i, i + 1).equals("-"))) {
                            ic += tempIc.substring(i, i + 1);
                        }
                    }
                }

                if((ic.length()!=12)
                     &&( ( (text.length()>text_sec.length())&&(text.length()>ic.length()) )
                     ||( (text_sec.length()>text.length())&&(text_sec.length()>ic.length())) ))
                {
                    ic = text.toString();
                }
                else
                {
                    ic = ic.toString();
                }
            }

        }
        else
        {
            // A first reading of exactly 12 characters wins outright; otherwise a 12-character
            // second reading does.
            if(text.length()!=12)
            {
                if(text_sec.length()==12)
                {
                    ic = text_sec.toString();
                }
                else
                {
                    // THAILAND_FRONT never runs the retry filter and takes whichever of the two
                    // readings is longer.
                    if(documentType == CardTypes.THAILAND_FRONT)
                    {
                        if(text.length()>text_sec.length())
                        {
                            ic = text.toString();
                        }
                        else if(text_sec.length()>text.length())
                        {
                            ic = text_sec.toString();
                        }
                        else
                        {
                            ic = text3;
                        }
                    }
                    else
                    {
                        //try using another filter,,
                        String tempIc = recognizeRegion(screenRegion, undistortedImg, CardTypes.FIELD_IC, CardTypes.BINARY_CHICAGO, CardTypes.CHANNEL_GRAY, documentType);

                        if(tempIc.length()>2) {
                            for (int i = 0; i < tempIc.length() - 2; i++) {
                                if ((!tempIc.substring(i, i + 1).equals(" ")) && (!tempIc.substring(i, i + 1).equals("-"))) {
                                    ic += tempIc.substring(i, i + 1);
                                }
                            }
                        }

                        // The retry wins when it has exactly 12 characters; otherwise a first or
                        // second reading that is strictly longer than both others replaces it, and
                        // in any remaining case the retry reading stays.
                        if(ic.length()==12)
                        {
                            ic = ic.toString();
                        }
                        else
                        {
                            if((text.length()>text_sec.length())&&(text.length()>ic.length()) )
                            {
                                ic = text.toString();
                            }
                            else if((text_sec.length()>text.length())&&(text_sec.length()>ic.length())) {
                                ic = text_sec.toString();
                            }
                            else
                            {
                                ic = ic.toString();
                            }
                        }
                    }
                }
            }
            else
            {
                ic = text.toString();
            }
        }

        if (ic.length() > 6)
        {
            if (ic.substring(4, 5).equals("8"))
            {
                ic.replace(ic.substring(4, 5), "3");
            }
            else if (ic.substring(4, 5).equals("7"))
            {
                ic.replace(ic.substring(4, 5), "4");
            }
            else if ((ic.substring(4, 5).equals("9")) || (ic.substring(4, 5).equals("6")))
            {
                ic.replace(ic.substring(4, 5), "0");
            }

            if (!((ic.substring(2, 2).equals("2")) || (ic.substring(2, 3).equals("3")) || (ic.substring(2, 3).equals("5")) || (ic.substring(2, 3).equals("6"))|| (ic.substring(2, 3).equals("8"))
                    || (ic.substring(2, 3).equals("9")) || (ic.substring(2, 3).equals("0")))) {
                if ((ic.substring(2, 3).equals("4")) || (ic.substring(2, 3).equals("7")) || (ic.substring(2, 3).equals("1")))
                {
                    ic.replace(ic.substring(2, 3), "1");
                }
            }
            else
            {
                    ic.replace(ic.substring(2, 3), "0");
            }

            if (ic.substring(2, 3).equals("1")) {
                if (!((ic.substring(3, 4).equals("7")) || (ic.substring(3, 4).equals("5")) || (ic.substring(3, 4).equals("2")))) {
                    if ((ic.substring(3, 4).equals("4")) || (ic.substring(3, 3).equals("1")))
                        ic.replace(ic.substring(3, 4), "1");
                    else
                        ic.replace(ic.substring(3, 4), "0");
                }
                else
                    ic.replace(ic.substring(3, 4), "2");
            }
        }
    }

    /**
     * Extends boxes that lie in a fixed band so that a line directly below is absorbed into them.
     * Only MALAYSIA_FRONT sets the band, to tops strictly between 320 and 350; for any other type
     * both limits stay 0, no box can have y above 0 and below 0, and the list is untouched. Rect
     * objects are changed in place, and the absorbed partner stays in the list.
     */
    private static void mergeOverlappingBoxes(List<Rect> textLinesDetected,int documentType)
    {
        int minAddress = 0, maxAddress = 0;

        if(documentType==CardTypes.MALAYSIA_FRONT)
        {
            minAddress = 320;
            maxAddress = 350;
        }

        for (int boxEntry = 0; boxEntry < textLinesDetected.size(); boxEntry++) {
            if (textLinesDetected.get(boxEntry).y > minAddress && textLinesDetected.get(boxEntry).y < maxAddress) {
                // The inner loop stops one short of the list end, so the last box in the list is
                // never considered as a partner.
                for (int boxEntry2 = 0; boxEntry2 < textLinesDetected.size() - 1; boxEntry2++) {
                    if (boxEntry2 != boxEntry) {
                        // A partner qualifies when its top lies within 5 pixels of this box's
                        // bottom: bottom minus partner top must be at least -5 and below 5. For a
                        // box at y 330 with height 20, the bottom is 350, so a partner at y 352
                        // gives -2 and is absorbed, adding its height and widening the box to the
                        // wider of the two.
                        int relativeHeightDiff_1 = textLinesDetected.get(boxEntry).y + textLinesDetected.get(boxEntry).height;
                        if (((relativeHeightDiff_1 - textLinesDetected.get(boxEntry2).y) >= -5)&&(relativeHeightDiff_1 - textLinesDetected.get(boxEntry2).y)< (0)+5) {
                            textLinesDetected.get(boxEntry).height += textLinesDetected.get(boxEntry2).height;
                            if(textLinesDetected.get(boxEntry).width<textLinesDetected.get(boxEntry2).width)
                            {
                                textLinesDetected.get(boxEntry).width = textLinesDetected.get(boxEntry2).width;
                            }
                            // Setting the index past the end stops the inner loop after the first
                            // partner, so each band box absorbs at most one line per call.
                            boxEntry2 = textLinesDetected.size() + 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds text-like regions and appends their bounding rectangles to a_boxes in contour order.
     * The image is converted, blurred, turned into an edge or adaptive-threshold map and
     * binarised. Morphology with a wide, short element then joins the letters of one line into one
     * blob, and a blob's bounding box is kept when the blob fills enough of it. Boxes are in
     * a_img's own coordinates, and rectangles are drawn only on a local clone.
     */
    private static void detectTextBoxes(Mat a_img, ArrayList a_boxes, int documentType)
    {
        Mat element = new Mat();
        Mat b_img = new Mat();
        Mat img95 = new Mat();
        Mat grad = new Mat();
        Mat connected = new Mat();
        Mat mask = new Mat();

        Mat a_img11 = a_img.clone();
        Imgproc.cvtColor(a_img11, b_img, 6);

        Mat blurredImg = new Mat();
        new Mat();
        // A 3 by 3 Gaussian blur suppresses single-pixel noise before edges or thresholds are
        // taken.
        Imgproc.GaussianBlur(b_img, img95, new Size(3.0, 3.0), 0.0, 0.0);
        if(documentType==CardTypes.PASSPORT) {
            // Apply the Sobel operator, then convert the gradient to an 8 bit image
            Imgproc.Sobel(img95, blurredImg, 2, 1, 1, 3, 1.5, 0.0, 4);
            // The Sobel output uses depth code 2 with first-order derivatives in both directions
            // and scale 1.5; convertScaleAbs takes absolute values and saturates to 8 bits, which
            // the threshold below needs.
            Core.convertScaleAbs(blurredImg, grad);
        }
        else
        {
            element = Imgproc.getStructuringElement(2, new Size(3.0, 3.0));
            // Other cards use the same 15 by 15, offset 25 adaptive threshold as recognizeRegion,
            // followed by morphology operation 4 with a 3 by 3 element.
            Imgproc.adaptiveThreshold(img95, img95, 255.0, 0, 1, 15, 25.0);

            Imgproc.morphologyEx(img95, grad, 4, element);
        }

        // Now apply a threshold operation to go to black and white ---> uses the OTSU method
        Imgproc.threshold(grad, connected, 0.0, 255.0, 8);

        // The element decides how far letters are joined: 21 by 3 for passports and numeric cards
        // and 19 by 3 for most others, both much wider than tall so that mainly characters on one
        // line merge. ERODED_LINES_CARD instead erodes with a 15 by 1 line and dilates with a 2 by
        // 2 element before the same operation.
        if((documentType==CardTypes.PASSPORT)||(documentType==CardTypes.NUMERIC_ENGINE_CARD))
        {
            // connect horizontally oriented regions
            element = Imgproc.getStructuringElement(0, new Size(21.0, 3.0));
        }
        else if(documentType==CardTypes.ERODED_LINES_CARD)
        {
            element = Imgproc.getStructuringElement(0, new Size(15.0, 1.0));
            Imgproc.erode(connected, connected, element);
            Imgproc.dilate(connected, connected, Imgproc.getStructuringElement(0, new Size(2.0, 2.0)));
        }
        else
        {
            element = Imgproc.getStructuringElement(1, new Size(19.0, 3.0));
        }

        Imgproc.morphologyEx(connected, mask, 3, element);

        // filledMask starts all zero and receives each contour's filled shape in turn; it is
        // single-channel 8-bit so countNonZero can be taken on regions of it.
        Mat filledMask = Mat.zeros(connected.size(), org.opencv.core.CvType.CV_8UC1);
        List<MatOfPoint> contourChapters = new ArrayList<MatOfPoint>();
        // Retrieval mode 2 and approximation 2 are passed as plain numbers; the order of the
        // resulting list decides which contour counts as the next one in the merge check below.
        Imgproc.findContours(mask, contourChapters, new Mat(new Size(0.0, 0.0), org.opencv.core.CvType.CV_8UC1, new Scalar(0.0)), 2, 2, new Point(0.0, 0.0));

        if(contourChapters.size() > 0) {
            for (int idx = 0; idx < (contourChapters.size()); idx++) {
                // maskROI is a view into filledMask; clearing it before drawing removes pixels
                // left by earlier overlapping contours, so the ratio below counts only this
                // contour's fill.
                Rect rectBox = Imgproc.boundingRect(contourChapters.get(idx));
                Mat maskROI = new Mat(filledMask, rectBox);
                maskROI.setTo(new Scalar(0.0, 0.0, 0.0));
                // fill the contour
                Imgproc.drawContours(filledMask, contourChapters, idx, new Scalar(255.0, 255.0, 255.0), -1);
                // ratio of non-zero pixels in the filled region
                double rectScore = (double) Core.countNonZero(maskROI) / (rectBox.width*rectBox.height);
                // The fill ratio compares filled pixels with the bounding box area: a 100 by 20
                // box with 1200 filled pixels scores 0.6 and passes the default 0.45. Passports,
                // the Thai front and merged-box cards also accept sparser blobs down to 0.3, and a
                // box 6 pixels or less on either side is discarded.
                double reqRect_1 = 0.45;
                if ((documentType == CardTypes.PASSPORT) || (documentType == CardTypes.THAILAND_FRONT) || (documentType == CardTypes.MERGED_BOXES_CARD)) {
                    reqRect_1 = 0.3;
                }
                if ((rectScore > reqRect_1)&&(rectBox.height>6)&&(rectBox.width>6))
                {
                    Scalar color = new Scalar(0.0, 255.0, 0.0);
                    // A neighbour is merged only for MERGED_BOXES_CARD, and only when the next
                    // contour's right edge lies between 6 and 19 pixels from this box's left edge.
                    if((idx+1)<contourChapters.size())
                    {
                        Rect rectBox_next = Imgproc.boundingRect(contourChapters.get(idx+1));
                        if(Math.abs((rectBox_next.x+rectBox_next.width) -  (rectBox.x))<20&&Math.abs((rectBox_next.x+rectBox_next.width) -  (rectBox.x))>5) {
                            if(documentType == CardTypes.MERGED_BOXES_CARD)
                            {
                                // merge with the neighbouring box
                                rectBox.x = rectBox_next.x;
                                // The merged box starts at the neighbour's x and spans both widths
                                // plus 10. For this box at x 200 with width 50 and a neighbour at
                                // x 140 with width 50, the neighbour ends at 190, 10 pixels away,
                                // so the result is x 140 with width 110, ending at 250. idx is
                                // advanced so the neighbour is not emitted again on its own.
                                rectBox.width = rectBox.width+rectBox_next.width+10;
                                Imgproc.rectangle(a_img11, new Point(rectBox.x, rectBox.y), new Point(rectBox.x + rectBox.width, rectBox.y + rectBox.height), color);
                                idx++;
                            }
                        }
                    }
                    Imgproc.rectangle(a_img11, new Point(rectBox.x, rectBox.y), new Point(rectBox.x + rectBox.width, rectBox.y + rectBox.height), color);
                    // The same Rect object goes into a_boxes, so later in-place changes by
                    // mergeOverlappingBoxes or the parsers affect this entry.
                    a_boxes.add(rectBox);
                }
            }
        }
    }

    /**
     * Reads the ID number, the name and optionally the address of a Malaysian front by box
     * position, after resetting the name. The loop reads the list size on every pass, so boxes
     * appended during the loop are processed in the same pass, whether they are the split lines of
     * a tall block or the fallback name region. Nationality is set to MALAYSIA at the end.
     */
    private void parseMalaysiaFront(Mat image,List textLinesDetected, OCRCardDetails ocrCardDetails, int documentType)
    {
        boolean isDone = false;
        ocrCardDetails.name = "";
        for (int boxEntry = 0; boxEntry < textLinesDetected.size(); boxEntry ++) {
            //Pad the detected box
            Rect screenRegion = new Rect(((Rect) textLinesDetected.get(boxEntry)).x - 2, ((Rect) textLinesDetected.get(boxEntry)).y - 2, ((Rect) textLinesDetected.get(boxEntry)).width + 4, ((Rect) textLinesDetected.get(boxEntry)).height + 4);

            // Each box is first padded by 2 pixels on every side. A padded box whose top lies
            // strictly between 290 and 320, within 20 pixels of x 30 and taller than 40, is
            // treated as a block of several lines and split.
            if((screenRegion.y>290)&&(screenRegion.y<320)
                &&( Math.abs((screenRegion.x-30))<20)&&(screenRegion.height>40)){

                Mat undistortedImg = new Mat();
                undistortedImg = image.submat(screenRegion);

                //detect the text lines inside this box and add them to the list
                List textLinesDetected2 = new ArrayList<>();
                // Detection runs on the submat of the block, so the boxes it returns are relative
                // to the block's corner.
                detectTextBoxes(undistortedImg, (ArrayList) textLinesDetected2, documentType);

                for (int i = 0; i < textLinesDetected2.size(); i++) {
                    if ((((Rect) textLinesDetected2.get(i)).width > 20 && (((Rect) textLinesDetected2.get(i)).height > 13))) {

                        ((Rect) textLinesDetected2.get(i)).x += (screenRegion.x);
                        ((Rect) textLinesDetected2.get(i)).y += (screenRegion.y);
                        ((Rect) textLinesDetected2.get(i)).width += 2;

                        // Only lines wider than 20 and taller than 13 are kept; each is shifted by
                        // the block's corner into full-image coordinates, widened by 2 and
                        // appended for this same loop to read.
                        textLinesDetected.add(textLinesDetected2.get(i));
                    }
                }
            }

            int offsetX = screenRegion.x - 30;

            // Positions are matched within 20 pixels around x 30: a top near 110 is the ID number
            // and a top near 320 the name and address block.
            if ((Math.abs(offsetX) < 20) && (Math.abs(screenRegion.y - 110) < 20)) {
                ocrCardDetails.ic = recognizeRegion(screenRegion, image, CardTypes.FIELD_IC, CardTypes.THRESH_ADAPTIVE, CardTypes.CHANNEL_GRAY, documentType).replace("-", "");

            } else if ((Math.abs(offsetX) < 20) && (Math.abs(screenRegion.y - 320) < 20)){

                String address = "";
                String extractedText = "";
                if (addressPending) {
                    // Two readings of the same region are taken, one adaptive and one thin-binary;
                    // when an address is wanted the address whitelist also admits digits,
                    // otherwise the name whitelist applies.
                    address = recognizeRegion(screenRegion, image, CardTypes.FIELD_ADDRESS, CardTypes.THRESH_ADAPTIVE, CardTypes.CHANNEL_GRAY, documentType);
                    extractedText = recognizeRegion(screenRegion, image, CardTypes.FIELD_ADDRESS, CardTypes.BINARY_THIN, CardTypes.CHANNEL_GRAY, documentType);
                } else {
                    address = recognizeRegion(screenRegion, image, CardTypes.FIELD_NAME, CardTypes.THRESH_ADAPTIVE, CardTypes.CHANNEL_GRAY, documentType);
                    extractedText = recognizeRegion(screenRegion, image, CardTypes.FIELD_NAME, CardTypes.BINARY_THIN, CardTypes.CHANNEL_GRAY, documentType);
                }


                String address_parsed = "";
                // Readings are compared by their count of characters other than spaces and dashes,
                // ignoring the last two; the thin-binary reading replaces the adaptive one only
                // when it has strictly more.
                if (address.length() > 2) {
                    for (int i = 0; i < address.length() - 2; i++) {
                        if ((!address.substring(i, i + 1).equals(" ")) && (!address.substring(i, i + 1).equals("-"))) {
                            address_parsed += address.substring(i, i + 1).toString();
                        }
                    }
                }

                String extractedText_parsed = "";
                if (extractedText.length() > 2) {
                    for (int i = 0; i < extractedText.length() - 2; i++) {
                        if ((!extractedText.substring(i, i + 1).equals(" ")) && (!extractedText.substring(i, i + 1).equals("-"))) {
                            extractedText_parsed += extractedText.substring(i, i + 1).toString();
                        }
                    }
                }

                //keep the reading with more characters
                if(address_parsed.length()<extractedText_parsed.length())
                {
                    address = extractedText;
                }
                String namePart = "";
                String addPart = "";
                // Characters before the second newline form the name part, and the second newline
                // onward forms the address part. For AAA, newline, BBB, newline, CCC, the name
                // part is AAA, newline, BBB and the address part is newline, CCC.
                if (address.length() >= 2) {
                    int newLineDetected = 0;
                    int addressStarted = 0;
                    for (int i = 0; i < address.length(); i++) {
                        if (address.substring(i, i + 1).equals("\n")) {
                            if (address.substring(i+1, i + 2).equals("\n"))
                            {
                                if(i == address.length()-2)
                                {
                                    break;
                                }
                                address.replace(address.substring(i, i + 1), ",");
                                address.replace(address.substring(i + 1, i + 2), " ");
                            }
                            else
                            {
                                address.replace(address.substring(i, i + 1),",");
                            }

                            if(newLineDetected==0)
                            {
                                address.replace(address.substring(i, i + 1),
                                        " ");
                            }
                            else if(newLineDetected>0)
                            {
                                addressStarted = 1;
                            }
                            newLineDetected ++;
                        }
                        if (addressStarted!=0) {
                            addPart += address.substring(i, i + 1);
                        }
                        else {
                            namePart += address.substring(i, i + 1);
                        }
                    }
                }

                String namePart_parsed = "";
                // The name part loses its dashes only when it is longer than two characters; a
                // shorter part becomes empty.
                if (namePart.length() > 2) {
                    for (int i = 0; i < namePart.length(); i++) {
                        if (!namePart.substring(i, i + 1).equals("-")) {
                            namePart_parsed += namePart.substring(i, i + 1);
                        }
                    }
                }
                // Dots are removed, and a name already found earlier in this call is placed after
                // the new part, so the box read later supplies the leading words.
                if (!ocrCardDetails.name.isEmpty()) {
                    namePart_parsed = namePart_parsed.replace("", "").replace("", "").replace("", "").replace("", "").replace(".", "") + " " + ocrCardDetails.name;
                } else {
                    namePart_parsed = namePart_parsed.replace("", "").replace("", "").replace("", "").replace("", "").replace(".", "");
                }

                // Remaining newlines become spaces, so AAA, newline, BBB is stored as AAA BBB.
                ocrCardDetails.name = namePart_parsed.replace("\n", " ");

                // The address is taken only once per call; clearing the flag also stops the
                // separate address branch below from reading again.
                if (addressPending) {
                    addressPending = false;
                    for (int i = 0; i < (addPart.length()) - 2; i++) {
                        if ((addPart.substring(i, i + 1).equals('\n'))) {
                            addPart.replace(addPart.substring(i, i + 1), ",");
                            if (addPart.substring(i + 1, i + 1).equals('\n')) {
                                addPart.replace(addPart.substring(i, i + 1), " ");
                            }
                        }
                    }
                    ocrCardDetails.address = addPart;
                }
            } else if ((addressPending) && (Math.abs(offsetX) < 20) && (screenRegion.y>0)) {
                addressPending = false;
                int sR_x = ((Rect) textLinesDetected.get(boxEntry)).x - 2;
                int sR_h = image.rows()-2;
                String address = recognizeRegion(new Rect(sR_x, 0, 400, sR_h), image, CardTypes.FIELD_ADDRESS, CardTypes.BINARY_THIN, CardTypes.CHANNEL_GRAY, documentType);

                //drop the last two characters
                if(address.length()>2) {
                    // The last two characters of the reading are dropped, while a reading of two
                    // characters or fewer is kept whole.
                    String address_2 = address.substring(0,address.length()-1);
                    address = address_2.substring(0,address_2.length()-1);
                }

                for (int i = 0; i < address.length() - 2; i++) {
                    if ((address.substring(i, i + 1).equals('\n'))) {
                        address.substring(i,i+1).replace(address.substring(i, i + 1), ",");
                        if (address.substring(i, i + 1).equals('\n')) {
                            address.substring(i,i+1).replace( address.substring(i, i + 1), " ");
                        }
                    }
                }

                ocrCardDetails.address = address;
            }

            //at the last box, retry once with a fixed name region when no name was found
            if(boxEntry==(textLinesDetected.size()-1))
            {
                // After the last box, if no name was found, a fixed region is appended once, and
                // isDone stops this from repeating. Padded, Rect(29, 320, 300, 50) becomes (27,
                // 318, 304, 54), which is within 20 of x 30 and y 320, so the next pass reads it
                // through the name and address branch.
                if((ocrCardDetails.name.isEmpty())&&(!isDone))
                {
                    isDone = true;
                    Rect sRegion = new Rect(29,320,300,50);
                    textLinesDetected.add(sRegion);
                }
            }
        }

        ocrCardDetails.nationality = "MALAYSIA";
    }

    /**
     * Reads nationality, ID number, name lines and optionally the address from a Malaysian back by
     * box position, with 25 pixels of tolerance on each coordinate. The name is reset first, and
     * every read here uses THRESH_NORMAL.
     */
    private void parseMalaysiaBack(Mat image, List textLinesDetected, OCRCardDetails ocrCardDetails, int documentType)
    {
        ocrCardDetails.name = "";

        for(int boxEntry = 0; boxEntry < textLinesDetected.size(); boxEntry ++) {

            Rect screenRegion = new Rect(((Rect) (textLinesDetected.get(boxEntry))).x - 2, ((Rect) (textLinesDetected.get(boxEntry))).y - 2, ((Rect) (textLinesDetected.get(boxEntry))).width + 4, ((Rect) (textLinesDetected.get(boxEntry))).height + 4);

            if ((Math.abs(screenRegion.x-470) < 25) && (Math.abs(screenRegion.y -185) < 25)) {
                String nationality = "";
                // A box near (470, 185) anchors the row; the nationality box is the first box in
                // the list near x 282, within 25 pixels of the same row and narrower than 200.
                for (int i = 0; i < textLinesDetected.size(); i++)
                {
                    Rect screenRegion2 = new Rect(((Rect) (textLinesDetected.get(i))).x - 2, ((Rect) (textLinesDetected.get(i))).y - 2, ((Rect) (textLinesDetected.get(i))).width + 4, ((Rect) (textLinesDetected.get(i))).height + 4);

                    if((Math.abs(screenRegion2.x-282) < 25)&&(Math.abs(screenRegion2.y -screenRegion.y) < 25)&&(screenRegion2.width <200))
                    {
                        nationality = recognizeRegion(screenRegion2, image, CardTypes.FIELD_NAME, CardTypes.THRESH_NORMAL, CardTypes.CHANNEL_GRAY, documentType);
                        if(nationality.length()>2) {
                            nationality = nationality.replace("\n", "");
                        }
                        // The reading MALAVSIA is stored as MALAYSIA; any other reading is stored
                        // as read, with newlines removed when it is longer than two characters.
                        if(nationality.equals("MALAVSIA"))
                        {
                            ocrCardDetails.nationality = "MALAYSIA";
                        }
                        else {
                            ocrCardDetails.nationality = nationality;
                        }
                        break;
                    }
                }
                if (nationality == "MALAYSIA") {
                    recognizeRegion(screenRegion, image, CardTypes.FIELD_IC, CardTypes.THRESH_NORMAL, CardTypes.CHANNEL_GRAY, documentType);
                    resolveIdNumber("", "","", screenRegion,image,documentType);
                    ocrCardDetails.ic = "";
                    ocrCardDetails.nationality = "MALAYSIA";
                } else {
                    // On this path the box at (470, 185) is read as the ID number under the
                    // address whitelist, which admits both capital letters and digits.
                    ocrCardDetails.ic = recognizeRegion(screenRegion, image, CardTypes.FIELD_ADDRESS, CardTypes.THRESH_NORMAL, CardTypes.CHANNEL_GRAY, documentType);
                }
            }
            else if ((Math.abs(screenRegion.x - 282) < 25) && (Math.abs(screenRegion.y - 96) < 25)) {

                // A name line near (282, 96) is placed before any name already collected and one
                // near (282, 120) after it, so whichever of the two boxes comes first in the list,
                // the line at 96 ends up in front.
                String customerName = recognizeRegion(screenRegion, image, CardTypes.FIELD_NAME, CardTypes.THRESH_NORMAL, CardTypes.CHANNEL_GRAY, documentType);
                customerName.replace("", "").replace("", "").replace("", "").replace("", "");
                for (int i = 0; i < customerName.length(); i++)
                {
                    customerName.substring(i, i + 1).equals('\n');
                }

                if (!ocrCardDetails.name.isEmpty()) {
                    ocrCardDetails.name = customerName + " " + ocrCardDetails.name;
                } else {
                    ocrCardDetails.name = customerName;
                }
            }
            else if ((Math.abs(screenRegion.x-282) < 25) && (Math.abs(screenRegion.y -120) < 25)) {

                String customerName = recognizeRegion(screenRegion, image, CardTypes.FIELD_NAME, CardTypes.THRESH_NORMAL, CardTypes.CHANNEL_GRAY, documentType);

                for (int i = 0; i < customerName.length(); i++)
                {
                    if (customerName.substring(i, i + 1).equals('\n')) {
                        customerName.replace(customerName.substring(i, i + 1), " ");
                    }
                }

                customerName.replace("", "").replace("", "").replace("", "").replace("", "");

                if (!ocrCardDetails.name.isEmpty()) {
                    ocrCardDetails.name = ocrCardDetails.name + " " + customerName;
                } else {
                    ocrCardDetails.name = customerName;
                }
            }
            else if ((addressPending)&&((Math.abs(screenRegion.x-282) < 25)) && (Math.abs(screenRegion.y-328) < 25)) {

                // The address region starts 20 pixels below the matched box's unpadded top and is
                // 400 wide; its height is rows minus 2 minus that start. With 504 rows and a box
                // at y 330, the region starts at 350 and is 152 high. The flag is not cleared
                // here, so a later matching box overwrites the address.
                int sR_x = ((Rect) textLinesDetected.get(boxEntry)).x-2;
                int sR_y = ((Rect) textLinesDetected.get(boxEntry)).y+20;
                int sR_w = image.rows()-2;
                int sR_h = sR_w - sR_y;

                String address = recognizeRegion(new Rect(sR_x,sR_y,400,sR_h), image, CardTypes.FIELD_ADDRESS, CardTypes.THRESH_NORMAL, CardTypes.CHANNEL_GRAY, documentType);

                //drop the last two characters
                if(address.length()>2) {
                    // Drops the last two characters, as on the front.
                    String address_2 = address.substring(0,address.length()-1);
                    address = address_2.substring(0,address_2.length()-1);
                }

                for (int i = 0; i < address.length() - 2; i++) {
                    if ((address.substring(i, i + 1).equals('\n'))) {
                        address.substring(i,i+1).replace(address.substring(i, i + 1), ",");
                        if (address.substring(i, i + 1).equals('\n')) {
                            address.substring(i,i+1).replace( address.substring(i, i + 1), " ");
                        }
                    }
                }

                ocrCardDetails.address = address;
            }
        }
    }

    /**
     * Reads the Thai front from the last detected box to the first, matching positions within 20
     * pixels. It handles two ID layouts, two name regions and the address, then sets nationality
     * to THAILAND. Because the loop runs backwards, a box earlier in the list is processed later,
     * and its value wins wherever a field is overwritten.
     */
    private void parseThaiFront(Mat image, List textLinesDetected, OCRCardDetails ocrCardDetails, int documentType)
    {
        for (int boxEntry = textLinesDetected.size()-1; boxEntry >=0 ; boxEntry = boxEntry -1) {

            Rect screenRegion = new Rect((((Rect) textLinesDetected.get(boxEntry)).x) - 2, (((Rect) textLinesDetected.get(boxEntry)).y) - 2, (((Rect) textLinesDetected.get(boxEntry)).width) + 4, (((Rect) textLinesDetected.get(boxEntry)).height) + 4);

            if ((Math.abs(screenRegion.x - 140) < 20) && (Math.abs(screenRegion.y - 50) < 20))
            {
                // The box near x 140 only locates the row: the region is moved to x 355, narrowed
                // by a factor of 1.6 and fixed at 50 high, so a 320-wide box is read as 200 wide.
                screenRegion.x = 355;
                screenRegion.width = (int)((screenRegion.width)/(1.6));
                screenRegion.height = 50;
                String ic = "";
                ic = recognizeRegion(screenRegion, image, CardTypes.FIELD_IC, CardTypes.THRESH_ADAPTIVE, CardTypes.CHANNEL_GRAY, documentType);
                String ic_parsed = "";
                // Spaces and dashes are removed only from readings longer than two characters; a
                // shorter reading becomes empty.
                if (ic.length() > 2) {
                    for (int i = 0; i < ic.length(); i++) {
                        if ((ic.charAt(i)!=' ')&&(ic.charAt(i)!='-')) {
                            ic_parsed += ic.charAt(i);
                        }
                    }
                }

                ic = ic_parsed;

                ocrCardDetails.ic = ic;
            }
            else if ((Math.abs(screenRegion.x -350) < 20) && (Math.abs(screenRegion.y -50) < 20))
            {
                screenRegion.height = 50;
                String ic = "";
                // The other layout reads the box where it stands, at 50 pixels high, with the
                // thin-binary filter and the Cb channel mode.
                ic = recognizeRegion(screenRegion, image, CardTypes.FIELD_IC, CardTypes.BINARY_THIN, CardTypes.CHANNEL_YCbCr_Cb, documentType);
                String ic_parsed = "";
                if (ic.length() > 2) {
                    for (int i = 0; i < ic.length(); i++) {
                        if ((ic.charAt(i)!=' ')&&(ic.charAt(i)!='-')) {
                            ic_parsed += ic.charAt(i);
                        }
                    }
                }

                ic = ic_parsed;
                ocrCardDetails.ic = ic;
            }
            else if ((Math.abs(screenRegion.x -360) < 20) && (Math.abs(screenRegion.y -185) < 20))
            {
                Boolean english = false;

                String customerName = "";
                // The DOB_TEXT whitelist admits letters of both cases. This reading is appended
                // after a space, whereas the box near (255, 165) replaces the whole name, so this
                // text survives only when its box is processed after that one, that is, when it
                // sits earlier in the list.
                customerName = recognizeRegion(screenRegion, image,CardTypes.FIELD_DOB_TEXT, CardTypes.BINARY_THIN, CardTypes.CHANNEL_GRAY, documentType);
                String customerName_parsed = "";
                if (customerName.length() > 2) {
                    for (int i = 0; i < customerName.length(); i++) {
                        if (customerName.charAt(i)!='-') {
                            customerName_parsed += customerName.charAt(i);
                        }
                    }
                }

                customerName = customerName_parsed;

                ocrCardDetails.name += " " + customerName;
            }
            else if ((Math.abs(screenRegion.x -255) < 20) && (Math.abs(screenRegion.y -165) < 20))
            {
                Boolean english = false;
                String customerName = "";
                // The box is shifted 55 right and 5 up and given a fixed 270 by 30 size; a padded
                // box at (250, 168) is read as the region (305, 163, 270, 30).
                screenRegion.x += 55;
                screenRegion.width = 270;
                screenRegion.height = 30;
                screenRegion.y-= 5;
                customerName = recognizeRegion(screenRegion, image,CardTypes.FIELD_DOB_TEXT, CardTypes.BINARY_THIN, CardTypes.CHANNEL_GRAY, documentType);
                String customerName_parsed = "";
                if (customerName.length() > 2) {
                    for (int i = 0; i < customerName.length(); i++) {
                            // Dots, dashes and apostrophes are removed before the result replaces
                            // the name.
                            if ((customerName.charAt(i)!='.')&&(customerName.charAt(i)!='-')&&(customerName.charAt(i)!='\'')) {
                                customerName_parsed += customerName.charAt(i);
                            }
                    }
                }

                customerName = customerName_parsed;

                ocrCardDetails.name = customerName;
            }
            else if ((addressPending)&&((Math.abs(screenRegion.x-30) < 20)) && (screenRegion.y>0))
            {
                // Address read as on the Malaysian front, as one tall 400-wide region from the
                // top, taken once per call because the flag is cleared first.
                addressPending = false;
                int sR_x = ((Rect) textLinesDetected.get(boxEntry)).x-2;
                int sR_y = 0;
                int sR_w = image.rows()-2;
                int sR_h = sR_w - sR_y;

                String address = recognizeRegion(new Rect(sR_x,sR_y,400,sR_h), image, CardTypes.FIELD_ADDRESS, CardTypes.BINARY_THIN, CardTypes.CHANNEL_GRAY, documentType);

                //drop the last two characters
                if(address.length()>2) {
                    String address_2 = address.substring(0,address.length()-1);
                    address = address_2.substring(0,address_2.length()-1);
                }

                for (int i = 0; i < address.length(); i++) {
                    // Each newline becomes a comma, and a newline directly after it becomes a
                    // space, so A followed by two newlines and B becomes A, a comma, a space and
                    // B.
                    if (address.charAt(i) == '\n') {
                        StringBuilder str = new StringBuilder(address);
                        str.setCharAt(i, ',');
                        address = str.toString();
                        if (address.charAt(i+1) == '\n') {
                            StringBuilder str2 = new StringBuilder(address);
                            str2.setCharAt(i+1, ' ');
                            address = str2.toString();
                        }
                    }
                }

                ocrCardDetails.address = address;
            }
        }

        ocrCardDetails.nationality = "THAILAND";
    }

    /**
     * Reads the ID number and name from a Thai back, last box first. The ID box near (430, 285)
     * uses adaptive thresholding, which for this type also sharpens the crop. The name box may lie
     * anywhere within 85 pixels of x 380 with a top near 360; each match overwrites the name, so
     * the matching box earliest in the list wins.
     */
    private void parseThaiBack(Mat image, List textLinesDetected, OCRCardDetails ocrCardDetails, int documentType)
    {
        for (int boxEntry = textLinesDetected.size()-1; boxEntry >=0 ; boxEntry = boxEntry -1) {

            Rect screenRegion = new Rect((((Rect) textLinesDetected.get(boxEntry)).x) - 2, (((Rect) textLinesDetected.get(boxEntry)).y) - 2, (((Rect) textLinesDetected.get(boxEntry)).width) + 4, (((Rect) textLinesDetected.get(boxEntry)).height) + 4);

            if ((Math.abs(screenRegion.x - 430) < 20) && (Math.abs(screenRegion.y - 285) < 20))
            {
                String ic = "";
                ic = recognizeRegion(screenRegion, image, CardTypes.FIELD_IC, CardTypes.THRESH_ADAPTIVE, CardTypes.CHANNEL_YCbCr_Cb, documentType);
                String ic_parsed = "";

                // Unlike the front, spaces and dashes are removed whatever the reading's length.
                for (int i = 0; i < ic.length(); i++) {
                        if ((ic.charAt(i)!=' ')&&(ic.charAt(i)!='-')) {
                            ic_parsed += ic.charAt(i);
                        }
                }
                ic = ic_parsed;
                ocrCardDetails.ic = ic;
            }
            else if (((Math.abs((screenRegion.x-380)) < 85) && ((Math.abs(screenRegion.y -360)) < 20)))
            {
                Boolean english = false;
                String customerName = "";
                customerName = recognizeRegion(screenRegion, image,CardTypes.FIELD_NAME, CardTypes.THRESH_ADAPTIVE, CardTypes.CHANNEL_GRAY, documentType);
                String customerName_parsed = "";
                // Dashes are dropped only from readings longer than two characters; a shorter
                // reading stores an empty name.
                if (customerName.length() > 2) {
                    for (int i = 0; i < customerName.length(); i++) {
                        if (customerName.charAt(i)!='-') {
                            customerName_parsed += customerName.charAt(i);
                        }
                    }
                }

                customerName = customerName_parsed;

                ocrCardDetails.name = customerName;
            }
        }

        ocrCardDetails.nationality = "THAILAND";
    }

    /**
     * Reads the machine-readable zone of a passport. Only the first half of the box list is
     * scanned, by integer division, so a list of one box is never scanned. The first box below y
     * 350 and wider than 400 is enlarged and read, and the method returns after it. Line one
     * yields the issuing country and the name, line two the document number, with look-alike
     * letters and digits swapped by position.
     */
    private void parseMrz(Mat image, List textLinesDetected, OCRCardDetails ocrCardDetails, int documentType)
    {
        for(int boxEntry = 0; boxEntry < (textLinesDetected.size()/2); boxEntry ++)
        {
            //Pad the detected box and keep it inside the image
            int x = ((Rect) textLinesDetected.get(boxEntry)).x - 8;
            // Each box is padded by 8 on all sides and clipped at the left, right and bottom
            // edges; the y above 350 test keeps the used box clear of the top.
            int y = ((Rect) textLinesDetected.get(boxEntry)).y - 8;
            int width = ((Rect) textLinesDetected.get(boxEntry)).width + 16;
            int height = ((Rect) textLinesDetected.get(boxEntry)).height + 16;

            if(x<0){
                x=0;
            }
            if((x+width)>(image.cols())-1){
                width = (image.cols())-1-x;
            }
            if((y+height)>(image.rows())-1){
                height = (image.rows())-1-y;
            }

            Rect rectBox = new Rect(x,y,width,height);

            // The region is moved 45 pixels up and made up to 90 tall, capped at the image bottom.
            // A padded box at y 392 becomes y 347, and with 504 rows the height is the smaller of
            // 90 and 157, that is 90.
            if(y>350&&width>400)
            {
                rectBox.y -= 45;
                rectBox.height = Math.min(90, image.rows() - rectBox.y);
                String mrzText = "";
                // Region 12 and channel 31 are passed as plain numbers; for PASSPORT the
                // alphanumeric engine and its whitelist are chosen by documentType whatever the
                // region is.
                mrzText = recognizeRegion(rectBox, image, 12, CardTypes.BINARY_THIN, 31, documentType);

                String mrzLine1 = "";
                String mrzLine2 = "";
                String mrzLine3 = "";
                Boolean newLinePassed = false;

                // Spaces are skipped, characters before the first newline form line one and the
                // rest form line two; the last two characters are ignored, and any later newline
                // only sets the same switch again.
                if(mrzText.length()>2)
                {
                    //Split the MRZ text into its first and second line
                    for (int i = 0; i < mrzText.length()-2; i++)
                    {
                        if((mrzText.charAt(i)==' '))
                        {

                        }
                        else if(mrzText.charAt(i)=='\n')
                        {
                            newLinePassed = true;
                        }
                        else if(newLinePassed==true)
                        {
                            mrzLine2 += mrzText.charAt(i);
                        }
                        else
                        {
                            mrzLine1 += mrzText.charAt(i);
                        }
                    }
                }

                if(mrzLine1.length()>5)
                {
                    //Characters 2-5 of the first line hold the issuing country code
                    String passportIssuingCountry = mrzLine1.substring(2,5);

                    // The code is the three characters at indexes 2 to 4: for P<ARGSMITH<<JOHN<<<<
                    // it is ARG, stored as ARGENTINA.
                    ocrCardDetails.nationality = countryNames.containsKey(passportIssuingCountry) ? (String) countryNames.get(passportIssuingCountry) : passportIssuingCountry;
                    //look for name: LAST NAME << FIRST NAME
                    String name = "";
                    // The name is rebuilt from index 5 up to three characters before the end. A <
                    // followed by another < adds nothing and counts a double filler. A single <
                    // ends the name once more than two doubles were counted, or when a newline
                    // follows, and otherwise becomes a space. Digits turn into look-alike letters
                    // (6 G, 2 Z, 3 and 8 B, 4 A, 0 O, 1 I); the example line yields SMITH JOHN.
                    int count = 0;

                    for (int i = 5; i < mrzLine1.length()-2; i++)
                    {
                        //Check 2 consecutive characters are SEP...
                        if(mrzLine1.charAt(i)=='<')
                        {
                            if(mrzLine1.charAt(i+1)=='<')
                            {
                                count ++;
                            }
                            else
                            {
                                if(count>2) // exceeds 2 no of SEP appears... then break..
                                {
                                    break;
                                }

                                if(mrzLine1.charAt(i+1)=='\n')
                                {
                                    break;
                                }
                                name += ' ';
                            }
                        }
                        else if(mrzLine1.charAt(i)=='6')
                        {
                            name += 'G';
                        }
                        else if(mrzLine1.charAt(i)=='2')
                        {
                            name += 'Z';
                        }
                        else if((mrzLine1.charAt(i)=='3')||(mrzLine1.charAt(i)=='8'))
                        {
                            name += 'B';
                        }
                        else if(mrzLine1.charAt(i)=='4')
                        {
                            name += 'A';
                        }
                        else if(mrzLine1.charAt(i)=='0')
                        {
                            name += 'O';
                        }
                        else if(mrzLine1.charAt(i)=='1')
                        {
                            name += 'I';
                        }
                        else{
                            name += mrzLine1.charAt(i);
                        }
                    }

                    ocrCardDetails.name = name;

                }

                if(mrzLine2.length()>12)
                {
                    //first 12 characters of the second line, with letter/digit corrections
                    for (int i = 0; i < 12; i++){
                        // Only the first 12 characters of line two are used. Position 0 turns
                        // look-alike digits into letters (4 A, 8 B, 2 Z, 0 D), and later positions
                        // turn A, B, O, D and Z into 4, 8, 0, 0 and 2.
                        if(i==0)
                        {
                            if (mrzLine2.charAt(i) == '4'){
                                mrzLine3 += 'A';
                            }
                            else if (mrzLine2.charAt(i) == '8'){
                                mrzLine3 += 'B';
                            }
                            else if (mrzLine2.charAt(i) == '2'){
                                mrzLine3 += 'Z';
                            }
                            else if (mrzLine2.charAt(i) == '0'){
                                mrzLine3 += 'D';
                            }
                            else{
                                mrzLine3 += mrzLine2.charAt(i);
                            }
                        }
                        else
                        {
                            if (mrzLine2.charAt(i) == 'A'&&i>0){
                                mrzLine3 += '4';
                            }
                            else if (mrzLine2.charAt(i) == 'B'){
                                mrzLine3 += '8';
                            }
                            else if (mrzLine2.charAt(i) == 'O' ||
                                    mrzLine2.charAt(i) == 'D'){
                                mrzLine3 += '0';
                            }
                            else if (mrzLine2.charAt(i) == 'Z'){
                                mrzLine3 += '2';
                            }
                            else if (mrzLine3.length()>=8){

                                // Once eight characters are collected, any other character ends
                                // the number: a < stops it, and a digit is appended as its last
                                // character. For 0AB123456< the result is D48123456.
                                if (mrzLine2.charAt(i) == '<') {
                                    break;
                                }

                                if (Character.isDigit(mrzLine2.charAt(i))) {
                                    mrzLine3 += mrzLine2.charAt(i);
                                    break;
                                } else {
                                    if (mrzLine2.charAt(i) == 'B') {
                                        mrzLine3 += '8';
                                    } else if ((mrzLine2.charAt(i) == 'O') ||
                                            (mrzLine2.charAt(i) == 'D')) {
                                        mrzLine3 += '0';
                                    } else if (mrzLine2.charAt(i) == 'Z') {
                                        mrzLine3 += '2';
                                    } else {
                                        break;
                                    }
                                }
                                break;
                            }
                            else
                            {
                                mrzLine3 += mrzLine2.charAt(i);
                            }
                        }

                    }
                }

                // The ID is set even when line two was too short, in which case it becomes empty.
                ocrCardDetails.ic = mrzLine3;
                return;
            }
        }
    }
}
