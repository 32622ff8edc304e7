package com.ixririx.pruksa.fragment.Security;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.m;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.ExifUtils;
import java.io.File;

/**
 * Handles the results that fill the walk-in visitor form: camera captures (1, 4), gallery picks
 * (2, 5), returned name and ID extras (3) and permission retries (101, 103).
 */
public class RegisterWalkInVisitorNew4 extends m  {

    private String apiCheckVisitorBlacklist = "checkVisitorBlacklist";
    private LinearLayout addPhotoLayout;
    private EditText idNumberInput;
    private Spinner idTypeSpinner, genderSpinner;
    private ImageView idLicenseImage, cameraImage;
    private Bitmap faceBitmap, cardBitmap;
    Bitmap documentBitmap, headBitmap;
    private TextView idLabel;
    private EditText nameEditText;
    String bluetoothMessageText, frontImagePath, backImagePath, companyValue;
    private boolean icHeadCropped = false;
    private boolean isFaceCaptured = false;
    private boolean isCameraActive = false;
    private int idOcrType;
    private int licenseOcrType;
    /**
     * Must match the name suffix of the captured file, img_<imageId>.jpg, or the result cannot
     * find the photo.
     */
    private String imageId = "";
    private boolean cameraRequested = false;
    private String icPrefName, cropPrefIcKey, licensePrefName, cropPrefLicenseKey;
    /**
     * Index 0 is checked for requestCode 101 and index 1 for 103, so the order of this array
     * matters.
     */
    String[] cameraPermissions =
            {android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private boolean isNfcEnabled = false;
    private UsbManager usbManager;

    private String documentType = "";
    /**
     * "Y" turns on the OCR path after a head crop; "N" forces CENTER_CROP on the card preview.
     */
    private String cardFlag = "";
    private String cardNoText, cardTypeText, autoFillFlag;

    /*Preference for passport crop*/
    private String passportPrefName = "sharedPrefPassport",  passportCropPrefName = "shareCropPrefPassport";

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        super.a( requestCode, resultCode, data);
        d();
        if ( resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 || requestCode == 4) {
                // The capture is found by name in the external storage root, so imageId must hold
                // the same value used when the photo file was named. If no file matches, imgFolder
                // stays the directory itself.
                File imgFolder = new File(Environment.getExternalStorageDirectory().toString());
                for(File temp : imgFolder.listFiles()){
                    if(temp.getName().equals("img_" + imageId + ".jpg")){
                        imgFolder = temp;
                        break;
                    }
                }


                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inScaled false keeps the pixel size of the file, so the crop rectangles
                    // stored in preferences line up with real pixels. RGB_565 takes 2 bytes per
                    // pixel instead of 4: a 4000x3000 photo needs about 24 MB instead of 48 MB.
                    options.inScaled = false;//make it false to don't resize original image
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inDither = true;
                    Bitmap bitmap;
                    bitmap = BitmapFactory.decodeFile(imgFolder.getAbsolutePath(), options);
                    bluetoothMessageText = imgFolder.getAbsolutePath();
                    Log.d("RegisterWalkInVisitorNew4", "onMyResult: " + imgFolder.getAbsolutePath());
                    // The photo is rotated from its EXIF data before any crop, so crop coordinates
                    // apply to the upright image.
                    cardBitmap = ExifUtils.rotateBitmap(imgFolder.getAbsolutePath(), bitmap);

                    switch (documentType) {
                        case "IC":
                            SharedPreferences sharedPref = k().getSharedPreferences(icPrefName, Context.MODE_PRIVATE);
                            float icImageLeft = sharedPref.getFloat("image_ic", 0);
                            float icImageTop = sharedPref.getFloat("image_ic1", 1);
                            float icImageRight = sharedPref.getFloat("image_ic2", 2);
                            float icImageBottom = sharedPref.getFloat("image_ic3", 3);

                            float icTextPositionX = sharedPref.getFloat("image_ic4", 4);
                            float icTextPositionY = sharedPref.getFloat("image_ic5", 5);
                            float icTextSizeImage = sharedPref.getFloat("image_ic6", 6);
                            float imageIcTextColor = sharedPref.getFloat("image_ic7", 7);

                            int iLeft = Math.round(icImageLeft);
                            int iTop = Math.round(icImageTop);
                            int iRight = Math.round(icImageRight);
                            int iBottom = Math.round(icImageBottom);
                            int itextPosx = Math.round(icTextPositionX);
                            int itextPosY = Math.round(icTextPositionY);
                            int iTextSize = Math.round(icTextSizeImage);
                            int iTextColor = Math.round(imageIcTextColor);

                            // The getFloat defaults 0 to 5 double as a "nothing stored" marker:
                            // only when all six rounded values equal their defaults is the crop
                            // skipped and the whole photo saved. Text size and color (keys 6 and
                            // 7) take no part in the test. A stored left of 12.4 rounds to 12, not
                            // 0, so the crop path runs. A stored set that rounds to exactly 0, 1,
                            // 2, 3, 4, 5 is taken as no crop.
                            if (iLeft != 0 || iTop != 1 || iRight != 2 || iBottom != 3 || itextPosx != 4 || itextPosY != 5) {//will proceed only when user crop card
                                // Bitmap.createBitmap throws IllegalArgumentException for a
                                // rectangle outside cardBitmap or a non-positive width or height.
                                // The exception lands in the catch, which dismisses the dialog and
                                // leaves the paths as they were.
                                documentBitmap = Bitmap.createBitmap(cardBitmap, iLeft, iTop, (iRight - iLeft), (itextPosY - iBottom));
                                Uri icImageUri = saveBitmapToGallery(k(), documentBitmap);
                                frontImagePath = new File(getRealPathFromUri(icImageUri)).toString();

                                Log.d("RegisterWalkInVisitorNew4", "onMyResult16"+frontImagePath);

                                /*crop id head*/
                                SharedPreferences sharedPrefCropIc = k().getSharedPreferences(cropPrefIcKey, Context.MODE_PRIVATE);
                                float icHeadLeft = sharedPrefCropIc.getFloat("image_head_ic", 0);
                                float icHeadTop = sharedPrefCropIc.getFloat("image_head_ic1", 1);
                                float icHeadRight = sharedPrefCropIc.getFloat("image_head_ic2", 2);
                                float icHeadBottom = sharedPrefCropIc.getFloat("image_head_ic3", 3);

                                float icHeadTextPositionX = sharedPrefCropIc.getFloat("image_head_ic4", 4);
                                float icHeadTextPositionY = sharedPrefCropIc.getFloat("image_head_ic5", 5);
                                float icHeadTextSizeImage = sharedPrefCropIc.getFloat("image_head_ic6", 6);
                                float icHeadTextColor = sharedPrefCropIc.getFloat("image_head_ic7", 7);

                                int iHeadLeft = Math.round(icHeadLeft);
                                int iHeadTop = Math.round(icHeadTop);
                                int iHeadRight = Math.round(icHeadRight);
                                int iHeadBottom = Math.round(icHeadBottom);
                                int iHeadTextPosx = Math.round(icHeadTextPositionX);
                                int iHeadTextPosY = Math.round(icHeadTextPositionY);
                                int iHeadTextSize = Math.round(icHeadTextSizeImage);
                                int iHeadTextColor = Math.round(icHeadTextColor);

                                // Head coordinates are read against the already cropped
                                // documentBitmap, not the full photo, so they must lie inside the
                                // card crop. Bitmap.createBitmap throws IllegalArgumentException
                                // if the rectangle leaves the source or has zero or negative size,
                                // and the catch below then dismisses the dialog.
                                headBitmap = Bitmap.createBitmap(documentBitmap, iHeadLeft, iHeadTop, (iHeadRight - iHeadLeft), (iHeadTextPosY - iHeadBottom));
                                Uri headImageUri = saveBitmapToGallery(k(), headBitmap);
                                // Each document type has its own flag: icHeadCropped for IC,
                                // isFaceCaptured for LICENSE, isCameraActive for PASSPORT. Each is
                                // true only when a head crop was saved in the latest result of
                                // that type.
                                icHeadCropped = true;
                                backImagePath = new File(getRealPathFromUri(headImageUri)).toString();
                                Log.d("RegisterWalkInVisitorNew4", "onMyResult17: " + backImagePath);
                            } else {
                                Uri cardImageUri = saveBitmapToGallery(k(), cardBitmap);
                                icHeadCropped = false;
                                frontImagePath = new File(getRealPathFromUri(cardImageUri)).toString();
                            }

                            break;
                        case "LICENSE":
                            SharedPreferences sharePref = k().getSharedPreferences(licensePrefName, Context.MODE_PRIVATE);
                            float licenseImageLeft = sharePref.getFloat("image_license", 0);
                            float licenseImageTop = sharePref.getFloat("image_license1", 1);
                            float licenseImageRight = sharePref.getFloat("image_license2", 2);
                            float licenseImageBottom = sharePref.getFloat("image_license3", 3);

                            float licenseTextPositionX = sharePref.getFloat("image_license4", 4);
                            float licenseTextPositionY = sharePref.getFloat("image_license5", 5);
                            float licenseTextSizeImage = sharePref.getFloat("image_license6", 6);
                            float imageLicenseTextColor = sharePref.getFloat("image_license7", 7);

                            int lLeft = Math.round(licenseImageLeft);
                            int lTop = Math.round(licenseImageTop);
                            int lRight = Math.round(licenseImageRight);
                            int lBottom = Math.round(licenseImageBottom);
                            int ltextPosx = Math.round(licenseTextPositionX);
                            int ltextPosY = Math.round(licenseTextPositionY);
                            int ltextSize = Math.round(licenseTextSizeImage);
                            int ltextColor = Math.round(imageLicenseTextColor);


                            if (lLeft != 0 || lTop != 1 || lRight != 2 || lBottom != 3 || ltextPosx != 4 || ltextPosY != 5) {//will proceed only when user crop card
                                documentBitmap = Bitmap.createBitmap(cardBitmap, lLeft, lTop, (lRight - lLeft), (ltextPosY - lBottom));
                                Uri licenseImageUri = saveBitmapToGallery(k(), documentBitmap);
                                frontImagePath = new File(getRealPathFromUri(licenseImageUri)).toString();
                                Log.d("RegisterWalkInVisitorNew4", "onMyResult3: " + frontImagePath);

                                /*crop license head pref*/
                                SharedPreferences sharedPrefCropLicense = k().getSharedPreferences(cropPrefLicenseKey, Context.MODE_PRIVATE);
                                float licenseHeadLeft = sharedPrefCropLicense.getFloat("image_head_license", 0);
                                float licenseHeadTop = sharedPrefCropLicense.getFloat("image_head_license1", 1);
                                float licenseHeadRight = sharedPrefCropLicense.getFloat("image_head_license2", 2);
                                float licenseHeadBottom = sharedPrefCropLicense.getFloat("image_head_license3", 3);

                                float licenseHeadTextPositionX = sharedPrefCropLicense.getFloat("image_head_license4", 4);
                                float licenseHeadTextPositionY = sharedPrefCropLicense.getFloat("image_head_license5", 5);
                                float licenseHeadTextSizeImage = sharedPrefCropLicense.getFloat("image_head_license6", 6);
                                float licenseHeadTextColor = sharedPrefCropLicense.getFloat("image_head_license7", 7);

                                int lHeadLeft = Math.round(licenseHeadLeft);
                                int lHeadTop = Math.round(licenseHeadTop);
                                int lHeadRight = Math.round(licenseHeadRight);
                                int lHeadBottom = Math.round(licenseHeadBottom);
                                int lHeadTextPosx = Math.round(licenseHeadTextPositionX);
                                int lHeadTextPosY = Math.round(licenseHeadTextPositionY);
                                int lHeadTextSize = Math.round(licenseHeadTextSizeImage);
                                int lHeadTextColor = Math.round(licenseHeadTextColor);//not using in crop

                                isFaceCaptured = true;
                                headBitmap = Bitmap.createBitmap(documentBitmap, lHeadLeft, lHeadTop, (lHeadRight - lHeadLeft), (lHeadTextPosY - lHeadBottom));
                                Uri headImageUri = saveBitmapToGallery(k(), headBitmap);
                                backImagePath = new File(getRealPathFromUri(headImageUri)).toString();
                                Log.d("RegisterWalkInVisitorNew4", "onMyResult5: " + backImagePath);
                            } else {
                                Uri cardImageUri = saveBitmapToGallery(k(), cardBitmap);
                                isFaceCaptured = false;
                                frontImagePath = new File(getRealPathFromUri(cardImageUri)).toString();
                            }

                            break;
                        case "PASSPORT":
                            SharedPreferences sharePassport = k().getSharedPreferences(passportPrefName, Context.MODE_PRIVATE);
                            float passportTop = sharePassport.getFloat("image_passport", 0);
                            float passportLeft = sharePassport.getFloat("image_passport1", 1);
                            float passportRight = sharePassport.getFloat("image_passport2", 2);
                            float passportBottom = sharePassport.getFloat("image_passport3", 3);

                            float passportTextPositionX = sharePassport.getFloat("image_passport4", 4);
                            float passportTextPositionY = sharePassport.getFloat("image_passport5", 5);
                            float passportTextSizeImage = sharePassport.getFloat("image_passport6", 6);
                            float imagePassportTextColor = sharePassport.getFloat("image_passport7", 7);

                            // For passports the first key goes to pLeft and the second to pTop,
                            // the reverse of the local names, and the head crop below keeps the
                            // same order.
                            int pLeft = Math.round(passportTop);
                            int pTop = Math.round(passportLeft);
                            int pRight = Math.round(passportRight);
                            int pBottom = Math.round(passportBottom);
                            int ptextPosx = Math.round(passportTextPositionX);
                            int ptextPosY = Math.round(passportTextPositionY);
                            int ptextSize = Math.round(passportTextSizeImage);
                            int ptextColor = Math.round(imagePassportTextColor);

                            if (pLeft != 0 || pTop != 1 || pRight != 2 || pBottom != 3 || ptextPosx != 4 || ptextPosY != 5) {//crop part/whole
                                documentBitmap = Bitmap.createBitmap(cardBitmap, pLeft, pTop, (pRight - pLeft), (ptextPosY - pBottom));
                                Uri cardImageUri = saveBitmapToGallery(k(), documentBitmap);
                                frontImagePath = new File(getRealPathFromUri(cardImageUri)).toString();

                                /*crop passport head*/
                                SharedPreferences sharePassportCrop = k().getSharedPreferences(passportCropPrefName, Context.MODE_PRIVATE);
                                float passportHeadTop = sharePassportCrop.getFloat("image_head_passport", 0);
                                float passportHeadLeft = sharePassportCrop.getFloat("image_head_passport1", 1);
                                float passportHeadRight = sharePassportCrop.getFloat("image_head_passport2", 2);
                                float passportHeadBottom = sharePassportCrop.getFloat("image_head_passport3", 3);

                                float passportHeadTextPositionX = sharePassportCrop.getFloat("image_head_passport4", 4);
                                float passportHeadTextPositionY = sharePassportCrop.getFloat("image_head_passport5", 5);
                                float passportHeadTextSizeImage = sharePassportCrop.getFloat("image_head_passport6", 6);
                                float passportHeadTextColor = sharePassportCrop.getFloat("image_head_passport7", 7);

                                int pHeadTop = Math.round(passportHeadTop);
                                int pHeadLeft = Math.round(passportHeadLeft);
                                int pHeadRight = Math.round(passportHeadRight);
                                int pHeadBottom = Math.round(passportHeadBottom);
                                int pHeadTextPosx = Math.round(passportHeadTextPositionX);
                                int pHeadTextPosY = Math.round(passportHeadTextPositionY);
                                int pHeadTextSize = Math.round(passportHeadTextSizeImage);
                                int pHeadTextColor = Math.round(passportHeadTextColor);

                                headBitmap = Bitmap.createBitmap(documentBitmap, pHeadTop, pHeadLeft, (pHeadRight - pHeadTop), (pHeadTextPosY - pHeadBottom));
                                Uri headUri = saveBitmapToGallery(k(), headBitmap);
                                isCameraActive = true;
                                backImagePath = new File(getRealPathFromUri(headUri)).toString();
                            } else {
                                Uri cardImageUri = saveBitmapToGallery(k(), cardBitmap);
                                isCameraActive = false;
                                frontImagePath = new File(getRealPathFromUri(cardImageUri)).toString();
                            }

                            break;
                        // Any other documentType, including empty, saves the rotated photo
                        // uncropped and sets only frontImagePath.
                        default:

                            Uri cardImageUri = saveBitmapToGallery(k(), cardBitmap);
                            frontImagePath = new File(getRealPathFromUri(cardImageUri)).toString();
                            break;
                    }

                    if (requestCode == 4) {
                        // backImagePath is set only when a head crop is saved and is not cleared
                        // in this method, so a head crop from an earlier result still selects
                        // FIT_XY. cardFlag "N" always gives CENTER_CROP.
                        if (!cardFlag.equals("N") && backImagePath != null ) {
                            idLicenseImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        } else {
                            idLicenseImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                        addPhotoLayout.setVisibility(View.GONE);
                        cameraImage.setVisibility(View.VISIBLE);

                        // Everything that touches the spinner and the preview runs in onFinish,
                        // about 10 ms later, on the thread that started the timer. Only
                        // requestCode 4 reaches this, so requestCode 1 saves the images but
                        // changes no view.
                        new CountDownTimer(10, 10) {
                            public void onTick(long millisUntilFinished) {

                            }

                            public void onFinish() {
                                Log.d("RegisterWalkInVisitorNew4", "selected id  type: " + documentType);
                                // The listener is attached before setSelection below, so the
                                // selection made for the document type fills the hint, label and
                                // cardTypeText through onItemSelected.
                                idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                                        idNumberInput.setVisibility(View.VISIBLE);

                                        // Positions 1, 2 and 3 map to license, ID and passport;
                                        // any other position returns with nothing changed. The ID
                                        // branch sets its input type and returns early, and fills
                                        // the number only when autoFillFlag is "Y".
                                        if (i == 1) {
                                            idNumberInput.setHint(u().getString(R.string.txt_driving_license_capital).toUpperCase());
                                            idLabel.setText(u().getString(R.string.txt_driving_license_capital).toUpperCase());
                                            cardTypeText = "LICENSE";
                                        } else if (i == 2) {
                                            idNumberInput.setHint(u().getString(R.string.txt_id_capital).toUpperCase());
                                            idLabel.setText(u().getString(R.string.txt_id_capital).toUpperCase());
                                            cardTypeText = "ID";

                                            idNumberInput.setInputType(InputType.TYPE_CLASS_TEXT);

                                            if (autoFillFlag.equalsIgnoreCase("Y")) {// if set auto fill id number
                                                idNumberInput.setText(cardNoText);
                                            }
                                            return;
                                        } else if (i == 3) {
                                            idNumberInput.setHint(u().getString(R.string.txt_passport_capital).toUpperCase());
                                            cardTypeText = "PASSPORT";

                                        } else {
                                            return;
                                        }
                                        idNumberInput.setInputType(InputType.TYPE_CLASS_TEXT);
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> adapterView) {

                                    }
                                });

                                // The selection index here must match the positions handled in
                                // onItemSelected: IC to 2, LICENSE to 1, PASSPORT to 3.
                                if (documentType.equals("IC")) {
                                    idTypeSpinner.setSelection(2);

                                    // OCR runs only when cardFlag is "Y" and a head crop path
                                    // exists; otherwise the full card bitmap is shown after
                                    // density scaling.
                                    if (cardFlag.equalsIgnoreCase("Y")) {
                                        if (backImagePath != null) {
                                            // The task is built before drawTextOnBitmap replaces
                                            // documentBitmap, so it is handed the bitmap as
                                            // cropped, and NFC and OCR type come from the current
                                            // fields.
                                            getOCRTask ocrTask = new getOCRTask(documentBitmap, isNfcEnabled, idOcrType);
                                            ocrTask.execute();

                                            documentBitmap = drawTextOnBitmap(documentBitmap, companyValue);
                                            idLicenseImage.setImageBitmap(documentBitmap);
                                            // This return skips dismissDialog() at the end of
                                            // onFinish, so the OCR path does not dismiss the
                                            // dialog here.
                                            return;
                                        } else {
                                            int whatDpi = u().getDisplayMetrics().densityDpi;

                                            // Only screens denser than 265 dpi get the bitmap
                                            // scaled to the image view dimensions. At 320 dpi it
                                            // is scaled; at 240 dpi it keeps its decoded size.
                                            // getDimension returns pixels and the int cast drops
                                            // the fraction, so 200.7 px becomes 200.
                                            if (whatDpi > 265) {
                                                cardBitmap = Bitmap.createScaledBitmap(cardBitmap, (int) u().getDimension(R.dimen.imgview_img_width), (int) u().getDimension(R.dimen.imgview_img_height), true);
                                            } else {
                                                Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                            }
                                        }
                                    } else {
                                        int whatDpi = u().getDisplayMetrics().densityDpi;

                                        if (whatDpi > 265) {
                                            cardBitmap = Bitmap.createScaledBitmap(cardBitmap, (int) u().getDimension(R.dimen.imgview_img_width), (int) u().getDimension(R.dimen.imgview_img_height), true);
                                        } else {
                                            Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                        }
                                    }
                                } else if (documentType.equals("LICENSE")) {

                                    idTypeSpinner.setSelection(1);

                                    if (cardFlag.equalsIgnoreCase("Y")) {
                                        if (backImagePath != null) {
                                            getOCRTask ocrTask = new getOCRTask(documentBitmap, isNfcEnabled, licenseOcrType);
                                            ocrTask.execute();

                                            documentBitmap = drawTextOnBitmap(documentBitmap, companyValue);
                                            idLicenseImage.setImageBitmap(documentBitmap);
                                            return;
                                        } else {

                                            int whatDpi = u().getDisplayMetrics().densityDpi;

                                            if (whatDpi > 265) {
                                                cardBitmap = Bitmap.createScaledBitmap(cardBitmap, (int) u().getDimension(R.dimen.imgview_img_width), (int) u().getDimension(R.dimen.imgview_img_height), true);
                                            } else {
                                                Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                            }
                                        }
                                    } else {
                                        int whatDpi = u().getDisplayMetrics().densityDpi;

                                        if (whatDpi > 265) {
                                            cardBitmap = Bitmap.createScaledBitmap(cardBitmap, (int) u().getDimension(R.dimen.imgview_img_width), (int) u().getDimension(R.dimen.imgview_img_height), true);
                                        } else {
                                            Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                        }
                                    }
                                } else if (documentType.equals("PASSPORT")) {
                                    idTypeSpinner.setSelection(3);

                                    if (cardFlag.equalsIgnoreCase("Y")) {
                                        if (backImagePath != null) {
                                            getOCRTask ocrTask = new getOCRTask(documentBitmap, isNfcEnabled, CommonUtilities.userTypeSecurity);
                                            ocrTask.execute();

                                            documentBitmap = drawTextOnBitmap(documentBitmap, companyValue);
                                            idLicenseImage.setImageBitmap(documentBitmap);
                                            return;
                                        } else {
                                            int whatDpi = u().getDisplayMetrics().densityDpi;

                                            if (whatDpi > 265) {
                                                cardBitmap = Bitmap.createScaledBitmap(cardBitmap, (int) u().getDimension(R.dimen.imgview_img_width), (int) u().getDimension(R.dimen.imgview_img_height), true);
                                            } else {
                                                Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                            }
                                        }
                                    } else {
                                        int whatDpi = u().getDisplayMetrics().densityDpi;

                                        if (whatDpi > 265) {
                                            cardBitmap = Bitmap.createScaledBitmap(cardBitmap, (int) u().getDimension(R.dimen.imgview_img_width), (int) u().getDimension(R.dimen.imgview_img_height), true);
                                        } else {
                                            Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                        }
                                    }
                                } else if (documentType.equals("")) { // no document type chosen
                                    int whatDpi = u().getDisplayMetrics().densityDpi;

                                    if (whatDpi > 265) {
                                        cardBitmap = Bitmap.createScaledBitmap(cardBitmap, (int) u().getDimension(R.dimen.imgview_img_width), (int) u().getDimension(R.dimen.imgview_img_height), true);
                                    } else {
                                        Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                    }
                                } else {
                                    // An unknown non-empty documentType returns without drawing
                                    // the overlay, setting the preview or dismissing the dialog.
                                    return;
                                }

                                cardBitmap = drawTextOnBitmap(cardBitmap, companyValue);
                                idLicenseImage.setImageBitmap(cardBitmap);

                                dismissDialog();
                            }
                        }.start();

                        // This runs right after start(), before onFinish, so faceBitmap takes
                        // documentBitmap as it is now, before drawTextOnBitmap replaces it inside
                        // the timer.
                        faceBitmap = documentBitmap;
                        Log.d("RegisterWalkInVisitorNew4", "identification " + faceBitmap);
                    }
                } catch (Exception e) {
                    dismissDialog();
                    e.printStackTrace();
                }
            } else if (requestCode == 2 || requestCode == 5) {
                Uri selectedImageUri = data.getData();

                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor c = d().getContentResolver().query(selectedImageUri, filePath, null, null, null);
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(filePath[0]);
                String picturePath = c.getString(columnIndex);
                c.close();

                Bitmap thumbnail = (BitmapFactory.decodeFile(picturePath));
                Bitmap bitmap = ExifUtils.rotateBitmap(picturePath, thumbnail);

                bitmap = Bitmap.createScaledBitmap(bitmap, (int) u().getDimension(R.dimen.imgview_img_width), (int) u().getDimension(R.dimen.imgview_img_height), true);

                Log.w("RegisterWalkInVisitorNew4", picturePath + "");
                // For requestCode 5 the picked image becomes faceBitmap with the overlay text
                // drawn on it, and the preview is shown centre cropped.
                if (requestCode == 5) {
                    Bitmap web = drawTextOnBitmap(bitmap, companyValue);
                    idLicenseImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    idLicenseImage.setImageBitmap(web);
                    addPhotoLayout.setVisibility(View.GONE);
                    cameraImage.setVisibility(View.VISIBLE);
                    faceBitmap = web;
                }
            } else if (requestCode == 3) {
                if (data != null) {
                    String name = data.getStringExtra("name");
                    String gender = data.getStringExtra("gender");
                    String nric = data.getStringExtra("nric");
                    String oldIC = data.getStringExtra("oldIC");

                    // Gender "L" selects position 1 and "P" position 2; any other value leaves the
                    // spinner where it was.
                    if (gender.equalsIgnoreCase("L")) {
                        genderSpinner.setSelection(1);
                    } else if (gender.equalsIgnoreCase("P")) {
                        genderSpinner.setSelection(2);
                    }

                    nameEditText.setText(name);

                    InputFilter[] FilterArray = new InputFilter[1];
                    // The ID field is capped at 15 characters before the number is filled in, so a
                    // longer value is cut by the filter.
                    FilterArray[0] = new InputFilter.LengthFilter(15);
                    idNumberInput.setFilters(FilterArray);
                    // An empty nric falls back to oldIC; position 2 on the type spinner is the ID
                    // entry, matching the hint and label set here.
                    if (nric.equals("")) {
                        idNumberInput.setText(oldIC);
                    } else {
                        idNumberInput.setText(nric);
                    }
                    idNumberInput.setHint(u().getString(R.string.txt_id_capital).toUpperCase());
                    idLabel.setText(u().getString(R.string.txt_id_capital).toUpperCase());
                    idTypeSpinner.setSelection(2);
                }
            }
        }
        else if (requestCode == 101 ) {
            if (android.support.v4.content.a_2.a(d(), cameraPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                cameraRequested = false;
                pickOrCaptureImage(1);
            }
        } else if (requestCode == 103 ) {
            if (android.support.v4.content.a_2.a(d(), cameraPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
                pickOrCaptureImage(2);
            }
        } else {
            d();
            // Other non-OK results dismiss the dialog only when the result is RESULT_CANCELED.
            if (resultCode == Activity.RESULT_CANCELED) {
                dismissDialog();
            }
        }
    }

}
