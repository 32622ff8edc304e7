/*
 * Edits a visitor's identity details and hands them on to EditVisitor2Fragment. onCreate reads the
 * visitor arguments, prepares the OCR files and loads the crop box. onCreateView builds the form
 * and, for a saved reader of the first type, starts the MyID reader. The form can be filled from
 * the camera or gallery through takePhoto, pickPhoto and onActivityResult, from OCR on a cropped
 * ID picture through getOCRTask, from MyID through initReader and readCard, or from an ft_reader
 * over USB or a br_reader over Bluetooth through connectUsbReader, RunBluetooth and the two getFt
 * tasks. Every source writes into the same views, whose spinner listeners then update gender and
 * which ID layout is visible. handleButton("Submit") validates the form and passes everything on
 * in a Bundle, while the shared dialog field and the saved readerType preference tie the reader
 * paths together.
 */
package com.ixririx.pruksa.fragment.Security;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.calsanix.reader.myid.MyID;
import com.calsanix.reader.myid.ReaderException;
import com.calsanix.reader.myid.ReaderStateListener;
import com.calsanix.reader.myid.PermissionListener;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.pruksa.CCP.CountryCodePicker;
import com.ixririx.pruksa.SearchableSpinner.SearchableSpinner;
import com.ixririx.pruksa.bean.Country;
import com.ixririx.pruksa.cardreader.FtBlueReadException;
import com.ixririx.pruksa.cardreader.br_reader;
import com.ixririx.pruksa.cardreader.ft_reader;
import com.ixririx.pruksa.fragment.ScanQRcodeFragment;
import com.ixririx.pruksa.fragment.ScanQRcodeFragment2;
import com.ixririx.pruksa.helper.DatabaseHandler;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DownloadImageTask;
import com.ixririx.pruksa.utils.ExifUtils;
import com.ixririx.pruksa.utils.SessionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import fenvevex.isenselib.OCRCardDetails;
import fenvevex.isenselib.OCRCardReader;
import fenvevex.isenselib.Result2;

/**
 * Keeps all form, reader and OCR state in instance fields. The lifecycle callbacks, the dialogs
 * and the AsyncTask inner classes all read and write these fields. Background steps write values
 * such as cardName, ocrName or bluetoothSocket, and the matching onPostExecute reads them on the
 * main thread afterward.
 */
public class EditVisitor1Fragment extends Fragment {
    // basic variabled
    String token, userId, companyId, condoId, companyName;
    SessionManager sessionManager;
    private ImageButton navigateBackButton;
    private Button nextButton, readIdButton;
    private ImageView photoView, uploadPhotoView;
    private EditText nameEdit, mobileEdit, idLicenseEdit, passportEdit;
    private SearchableSpinner nationalitySpinner;
    private Spinner genderSpinner, idTypeSpinner;
    /**
     * Each array has three labels, and index 0 is a prompt row that the adapters hide from the
     * dropdown. Position 0 therefore means nothing was chosen, which handleButton treats as
     * missing input for both the gender and the ID type.
     */
    private String[] genderOptions = null, idTypeOptions = null;
    private ImageButton setLdLicenseButton;
    private LinearLayout idLicenseLayout, passportLayout;
    private ImageView idLicenseImage;
    private CountryCodePicker countryCodePicker;
    private EditText passEdit;

    // data from arguments
    private String visitorId, visitorName, gender, nationality, mobile, photoUrl, idLicenseNo, passportNo;
    /**
     * These come from the arguments in onCreate. The text null or - in passNo is shown as an empty
     * box, and an identityPhotoUrl of null or blank skips the download into idLicenseImage.
     */
    private String identityPhotoUrl, passNo, visitorToken, visitPurpose, checkinType, noOfVisitor;
    private String withVehicle, vehicleType, vehicleNo;
    /**
     * Kept as a field so getFtBrReaderData can look up a row by its label. It exists only after
     * setupNationalitySpinner has run from initViews.
     */
    ArrayAdapter<String> nationalityAdapter;

    RequestParams cardHelper = new RequestParams();
    /**
     * True once photoView holds a real picture: a download from photoUrl, or any RESULT_OK
     * activity result. While it is true, the gender spinner listener no longer swaps in the
     * default male or female picture.
     */
    private Boolean photoChosen = false;

    // data to pass into next step
    private Bitmap visitorPhoto = null;
    /**
     * Taken from idLicenseImage at submit, and it stays null while that view has no drawable.
     */
    private Bitmap identityPhoto = null;

    // card reader
    private MyID myId;
    /**
     * Holds the result of myId.readIdCard(). Only a CardData result fills the card fields below,
     * which readCard's onPostExecute then copies into the form.
     */
    private Object cardObject;
    private String cardName, cardType, cardNric, cardSecondaryId;
    private Bitmap cardPhoto;

    /**
     * Set by connectUsbReader, which closes any earlier ftReader before it creates a new one for
     * the chosen device.
     */
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private ft_reader ftReader;
    private br_reader brReader;

    private PendingIntent permissionIntent;

    /**
     * The Bluetooth link opened by RunBluetooth and closed and cleared by StopBluetooth. brReader
     * wraps its two streams.
     */
    BluetoothSocket bluetoothSocket;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    InputStream socketInput;
    OutputStream socketOutput;

    /**
     * RunBluetooth fills these from the bonded device set on a background thread.
     */
    BluetoothAdapter bluetoothAdapter = null;
    ArrayList<BluetoothDevice> bluetoothDevices;
    BluetoothDevice bluetoothDevice;

    private AccountSettingManager accountSettings;
    /**
     * settingPrefs holds saveReader and readerType. permissionPrefs holds one boolean per
     * permission name, which is set after a non-granted request path has run once. takePhoto and
     * pickPhoto use it to tell a first request from a later one.
     */
    private SharedPreferences settingPrefs, permissionPrefs;
    private SharedPreferences.Editor settingPrefsEditor;
    /**
     * Set when the user is sent to app settings from the camera permission dialog. onResume() then opens
     * the camera if the camera check now reports PERMISSION_GRANTED.
     */
    private boolean returnedFromSettings = false;

    /**
     * Index 0 is the camera and index 1 is storage. takePhoto, pickPhoto, onResume and the
     * permission results all index this array, and the same strings are the keys in
     * permissionPrefs, so the order must stay as it is.
     */
    String[] cameraStoragePermissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * One field is shared by the custom popups. showInsertCardDialog and showCapturingDialog
     * overwrite it, while initReader's listener, dismissDialog and the OK button close whatever it
     * holds at that moment, so only the most recent of these dialogs can be closed through it.
     */
    private AlertDialog dialog;

    /**
     * The crop box from the account settings, measured on a portrait frame ocrWidth wide and
     * ocrHeight tall. cropBitmap scales it onto the captured picture.
     */
    private int ocrWidth, ocrHeight, ocrLeft, ocrTop, ocrRight, ocrBottom;
    private Bitmap ocrBitmap;
    /**
     * Passed as the crop flag through getOCRTask to getOCRCardDetails.
     */
    private boolean ocrCropEnabled = false;
    private OCRCardDetails ocrDetails;
    /**
     * Written by runOcr on the background thread and read by getOCRTask.onPostExecute on the main
     * thread.
     */
    private String ocrName, ocrIc;

    /**
     * Set in showIdTypeDialog before the camera opens. When the camera result arrives it is read
     * to pick IC_CARD_TYPE or LICENSE_CARD_TYPE for the OCR.
     */
    private String idType = "IC";

    /**
     * Cuts the settings box out of a full-size camera picture. The box's edges are scaled by the
     * ratio between the picture's size and the frame the box was measured on, and the cut-out
     * keeps the source's pixel config. The picture's orientation, portrait when width is less than
     * height, decides whether the box's axes are taken as they are or swapped.
     */
    private Bitmap cropBitmap(Bitmap srcBitmap) {
        Bitmap resultBitmap;
        double ratioX, ratioY;
        int left, top, right, bottom;
        int srcWidth, srcHeight;

        srcWidth = srcBitmap.getWidth();
        srcHeight = srcBitmap.getHeight();
        // Portrait source: the axes line up, so each edge is scaled by its own ratio. Example: a
        // 1080x1920 picture with a 540x960 frame gives ratios 2 and 2, and a box of left 40, top
        // 100, right 500, bottom 400 becomes 80, 200, 1000, 800, which is a 920x600 cut.
        if (srcWidth < srcHeight) {
            ratioX = (double) srcWidth/ocrWidth;
            ratioY = (double) srcHeight/ocrHeight;
            left = (int) (ocrLeft * ratioX);
            top = (int) (ocrTop * ratioY);
            right = (int) (ocrRight * ratioX);
            bottom  = (int) (ocrBottom * ratioY);
        }
        else {
            ratioX = (double) srcWidth/ocrHeight;
            ratioY = (double) srcHeight/ocrWidth;
            left = (int) (ocrTop * ratioX);
            top = (int) ((ocrWidth - ocrRight) * ratioY);
            right = (int) (ocrBottom * ratioX);
            bottom  = (int) ((ocrWidth - ocrLeft) * ratioY);
        }

        // crop
        Log.d("EditVisitor", "(crop ratio) x: " + ratioX + "; y: " + ratioY);
        Log.d("EditVisitor", "width: " + srcBitmap.getWidth() + "\nheight: " + srcBitmap.getHeight() + "\nleft: " + left + "\ntop: " + top + "\nright: " + right + "\nbottom: " + bottom);
        // createBitmap needs a positive width and height, so right must exceed left and bottom
        // exceed top after scaling. Otherwise it throws IllegalArgumentException, which
        // onActivityResult's outer catch only prints.
        resultBitmap = Bitmap.createBitmap(right-left, bottom-top, srcBitmap.getConfig());
        Canvas resultCanvas = new Canvas(resultBitmap);
        Log.d("EditVisitor", "dest right: " + (right - left) + "; dest bottom: " + (bottom - top));
        // Both rectangles have the same size, so the pixels are copied to the origin with no
        // scaling.
        resultCanvas.drawBitmap(srcBitmap, new Rect(left, top, right, bottom), new Rect(0, 0, right-left, bottom-top), null);

        return resultBitmap;
    }

    /**
     * Runs the OCR engine synchronously, which is why getOCRTask calls it from doInBackground.
     * ocrReader must already exist, and getOCRTask.onPreExecute creates it. The engine fills a
     * temporary details object, five of its fields are copied into a second one, and only name and
     * ic leave the method, through ocrName and ocrIc. The status is returned, and getOCRTask does
     * not use it.
     */
    private Result2 runOcr(Bitmap bitmap, OCRCardDetails ocrDetails, boolean enableCrop, int side) {
        OCRCardDetails ocrCardDetails = new OCRCardDetails();
        OCRCardDetails tempOcrCardDetails = new OCRCardDetails();
        Result2 ocrStatus;

        ocrStatus = ocrReader.getOCRCardDetails(bitmap, tempOcrCardDetails, enableCrop, side);
        Log.d("EditVisitor", "OCR status: " + ocrStatus.status);
        ocrCardDetails.name = tempOcrCardDetails.name;
        ocrCardDetails.ic = tempOcrCardDetails.ic;
        ocrCardDetails.address = tempOcrCardDetails.address;
        ocrCardDetails.nationality = tempOcrCardDetails.nationality;
        ocrCardDetails.type = tempOcrCardDetails.type;

        ocrName = ocrCardDetails.name;
        ocrIc = ocrCardDetails.ic;

        Log.d("EditVisitor", "name: " + ocrName + "; ic: " + ocrIc);

        return ocrStatus;
    }

    /**
     * Copies one raw resource to external storage. A file name containing data goes to
     * Tess/tessdata and any other name to Tess/imgs. Example: eng.traineddata ends up as
     * Tess/tessdata/eng.traineddata, and ocr.jpg as Tess/imgs/ocr.jpg. The folders must already
     * exist, which prepareOcrFiles ensures, and any failure is only printed.
     */
    private void copyRawToSdCard(int rawFileId, String fname) {
        String path = "";

        if (fname.contains("data"))
            path = Environment.getExternalStorageDirectory() + "/Tess/tessdata/" + fname;
        else
            path = Environment.getExternalStorageDirectory() + "/Tess/imgs/" + fname;

        try {
            InputStream myInput = getResources().openRawResource(rawFileId);
            OutputStream myOutput = new FileOutputStream(path);

            // Copies in pieces of 1024 bytes. read returns -1 at the end, which ends the loop, and
            // each write uses only the count actually read, so the last partial buffer is not
            // padded.
            byte[] buffer = new byte[1024];
            int length;
            try {
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }
            } finally {
                myInput.close();
                myOutput.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable prompt built from dialog_common. READER and CARD pick the message,
     * and any other type keeps the layout's own text. The dialog goes into the shared field, and
     * its OK button closes whatever that field holds when tapped.
     */
    private void showInsertCardDialog(String type) {
        // Inflate the Layout Rootview
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View promptView = layoutInflater.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) promptView.findViewById(R.id.layout_root);
        Button btnOk = (Button) promptView.findViewById(R.id.btn_ok);
        TextView msgText = (TextView) promptView.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) promptView.findViewById(R.id.img_icon);

        // The rounded backgrounds are applied only from Lollipop up, and older versions keep the
        // layout's default background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            imgIcon.setImageResource(R.drawable.icn_dashboard_pruksa);
            if (type.equals("READER")) {
                msgText.setText(getResources().getString(R.string.txt_insert_reader));
            }
            else if (type.equals("CARD")) {
                msgText.setText(getResources().getString(R.string.txt_insert_card));
            }
        } catch (Exception e) {
            Log.e("EditVisitor", "" + e.getMessage());
        }

        dialog = alertDialogBuilder.create();
        // The transparent window lets the layout's own drawable form the visible shape of the
        // dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Offers camera, gallery or cancel. The type IdLicense, in any letter case, uses codes 4 and
     * 5, so onActivityResult puts the picture into idLicenseImage, and a camera picture under 4
     * also starts OCR. Any other type uses 1 and 2 for the visitor photo. Items are matched by
     * their localized text, so the three strings must differ.
     */
    private void showPhotoSourceDialog(String type) {
        final CharSequence[] items = {getResources().getString(R.string.txt_take_photo),
                getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.txt_take_photo));
        if (type.equalsIgnoreCase("IdLicense")) {
            builder.setItems(items, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (items[item].equals(getResources().getString(R.string.txt_take_photo))) {
                        takePhoto(4);
                    } else if (items[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                        pickPhoto(5);

                    } else if (items[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                        dialog.dismiss();
                    }
                }
            });
        }
        else {
            builder.setItems(items, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (items[item].equals(getResources().getString(R.string.txt_take_photo))) {
                        takePhoto(1);
                    } else if (items[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                        pickPhoto(2);

                    } else if (items[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                        dialog.dismiss();
                    }
                }
            });
        }
        builder.show();
    }

    /**
     * Pops the back stack down to and including the entry at pos, counted from the bottom.
     * Example: with entries A, B, C, pos 1 removes B and C and leaves A. An empty stack does
     * nothing, and pos must be below the entry count.
     */
    private void popToFragment(int pos){

        FragmentManager fragmentMgr = getActivity().getSupportFragmentManager();

        // bottom-most fragment is at index 0
        if(fragmentMgr.getBackStackEntryCount() > 0){
            int fragmentId = fragmentMgr.getBackStackEntryAt(pos).getId();
            // 1: pop inclusive
            fragmentMgr.popBackStack(fragmentId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Starts the camera for codes 1 and 4, or the gallery for codes 2 and 5, without any
     * permission check, so callers use it only once the permission is known to be granted. Any
     * other code returns early and leaves popupShownFlag untouched.
     */
    private void launchImageIntent(int requestCode) {
        if (requestCode == 1 || requestCode == 4) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // This is the same temp.jpg that onActivityResult later looks for in the external
            // storage root. FileProvider.getUriForFile throws IllegalArgumentException when the
            // authority or path is not covered by a configured provider.
            File file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
            intent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", file));
            startActivityForResult(intent, requestCode);
            CommonUtilities.keypadVisibleFlag = true;
        }
        else if (requestCode == 2 || requestCode == 5) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, requestCode);
        }
        else {
            return;
        }
        CommonUtilities.popupShownFlag = true;
    }

    /**
     * Closes the dialog currently held in the shared field, if it is showing. getOCRTask calls it
     * to remove the capturing notice once OCR has finished.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Shows a non-cancelable notice with no button while OCR runs. Nothing in the dialog closes
     * it, so it stays until dismissDialog or another dismiss of the shared field.
     */
    private void showCapturingDialog() {
        // Inflate the Layout Rootview
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View promptView = layoutInflater.inflate(R.layout.dialog_common_no_button, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) promptView.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) promptView.findViewById(R.id.img_icon);
        TextView msgText = (TextView) promptView.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
        }

        try {
            imgIcon.setImageResource(R.drawable.icon_alert);
            msgText.setText(getResources().getString(R.string.txt_capturing_data));
        } catch (Exception e) {
            Log.e("EditVisitor", "" + e.getMessage());
        }

        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Creates the Tess folders under external storage and copies each missing OCR data file and
     * sample image from the raw resources through copyRawToSdCard. The folders are created first
     * because FileOutputStream in copyRawToSdCard cannot create missing parent directories.
     */
    private void prepareOcrFiles() {
        File tess = new File(Environment.getExternalStorageDirectory(), "Tess");
        File tessdata = new File(Environment.getExternalStorageDirectory() + "/Tess", "tessdata");
        File imgs = new File(Environment.getExternalStorageDirectory() + "/Tess", "imgs");
        File engData = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "eng.traineddata");
        File numData = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "num.traineddata");
        File ocrData = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "ocrimg.traineddata");
        File ocrImg = new File(Environment.getExternalStorageDirectory() + "/Tess/imgs", "ocrimgimg.jpg");

        // prepare for ocr
        if (!tess.exists()) {
            tess.mkdirs();
        }
        if (!tessdata.exists()) {
            tessdata.mkdirs();
        }
        if (!imgs.exists()) {
            imgs.mkdirs();
        }
        if (!engData.exists()) {
            copyRawToSdCard(R.raw.eng, "eng.traineddata");
        }
        if (!numData.exists()) {
            copyRawToSdCard(R.raw.num, "num.traineddata");
        }
        if (!ocrData.exists()) {
            copyRawToSdCard(R.raw.ocr, "ocr.traineddata");
        }
        if (!ocrImg.exists()) {
            copyRawToSdCard(R.raw.ocrimg, "ocr.jpg");
        }
    }

    /**
     * Reads the six crop values from the account settings into the ocr fields, where cropBitmap
     * uses them. Each key must map to an Integer, because unboxing a missing value throws
     * NullPointerException, and onCreate does not catch it.
     */
    private void loadOcrSettings() {
        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());

        // get settings for ocr
        HashMap<String, Object> ocrVals = accountSettings.getOcrSettings();
        ocrWidth = (Integer) ocrVals.get("width_ocr");
        ocrHeight = (Integer) ocrVals.get("height_ocr");
        ocrLeft = (Integer) ocrVals.get("left_ocr");
        ocrTop = (Integer) ocrVals.get("top_ocr");
        ocrRight = (Integer) ocrVals.get("right_ocr");
        ocrBottom  = (Integer) ocrVals.get("bottom_ocr");
        Log.d("EditVisitor", "(from setting)\nwidth: " + ocrWidth + "\nheight: " + ocrHeight + "\nleft: " + ocrLeft + "\ntop: " + ocrTop + "\nright: " + ocrRight + "\nbottom: " + ocrBottom);
    }

    /**
     * Asks whether the ID photo is an IC or a driving license, stores the answer in idType and
     * opens the camera with code 4. The camera result reads idType to choose the OCR card type.
     * Cancel only closes the list and leaves idType as it was.
     */
    private void showIdTypeDialog() {
        final CharSequence[] items = {getResources().getString(R.string.txt_ic),
            getResources().getString(R.string.txt_driving_license),
            getResources().getString(R.string.txt_action_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_id_type));
        builder.setItems(items, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getResources().getString(R.string.txt_ic))) {
                    idType = "IC";
                    takePhoto(4);
                }
                else if (items[item].equals(getResources().getString(R.string.txt_driving_license))) {
                    idType = "LICENSE";
                    takePhoto(4);
                }
                else if (items[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Receives callbacks from ftReader, which connectUsbReader sets as its callback. Only messages
     * whose what equals the reader's event code are handled, and arg1 carries the card state. When
     * a card appears, the reader is powered off and then on, and a failure there is only printed.
     * A Handler built this way handles messages on the looper of the thread that created the
     * fragment.
     */
    private final Handler icreaderHandler = new Handler() {

        // Holds only the text of the last event for the log line.
        private String msg_for_handler = null;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0xe001) {
                switch (msg.arg1) {
                    case 3:
                        msg_for_handler = "IFD card absent";
                        Log.d("CardReader",  msg_for_handler);
                        break;

                    case 1:
                        msg_for_handler = "IFD card persent";
                        Log.d("CardReader",  msg_for_handler);
                        try {
                            ftReader.powerOff();
                            ftReader.powerOn();
                        } catch (FtBlueReadException e) {
                            e.printStackTrace();
                        }
                        break;

                    case 612:
                        msg_for_handler = "IFD IFD error";
                        Log.d("CardReader",  msg_for_handler);
                        break;

                    case 2:
                        msg_for_handler = "IFD card unknown";
                        Log.d("CardReader",  msg_for_handler);
                        break;
                }
            }
        }
    };

    /**
     * Handles events the same way as icreaderHandler, but for brReader, which RunBluetooth sets as
     * the callback. A card that appears power-cycles the Bluetooth reader.
     */
    private final Handler brreaderHandler = new Handler() {

        private String msg_for_handler = null;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0xe001) {
                switch (msg.arg1) {
                    case 3:
                        msg_for_handler = "IFD card absent";
                        Log.d("CardReader",  msg_for_handler);
                        break;

                    case 1:
                        msg_for_handler = "IFD card persent";
                        Log.d("CardReader",  msg_for_handler);
                        try {
                            brReader.powerOff();
                            brReader.powerOn();
                        } catch (FtBlueReadException e) {
                            e.printStackTrace();
                        }
                        break;

                    case 612:
                        msg_for_handler = "IFD IFD error";
                        Log.d("CardReader",  msg_for_handler);
                        break;

                    case 2:
                        msg_for_handler = "IFD card unknown";
                        Log.d("CardReader",  msg_for_handler);
                        break;
                }
            }
        }
    };

    /**
     * The framework needs a public no-argument constructor to recreate the fragment, so every
     * input comes through setArguments instead.
     */
    public EditVisitor1Fragment() {
    }

    // releases the MyID reader when the fragment is destroyed
    @Override
    public void onDestroy() {
        super.onDestroy();
        // myId exists only when onCreateView found a saved reader of the first type. The listeners
        // are cleared before close, so the reader holds no references back into this fragment.
        if (myId != null) {
            myId.setPermissionListener(null);
            myId.setStateListener(null);
            myId.close();
        }
        Log.d("EditVisitor", "destroy");
    }

    // releases the MyID reader when the view is destroyed
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Same steps as onDestroy(). myId is not cleared, so they run again on whichever of the two comes
        // second.
        if (myId != null) {
            myId.setPermissionListener(null);
            myId.setStateListener(null);
            myId.close();
        }
        Log.d("EditVisitor", "destroy view");
    }

    // opens the camera once the permission was granted from the app settings
    @Override
    public void onResume()
    {
        super.onResume();
        // Only the camera permission is checked here, not storage. launchImageIntent(1) sends the
        // picture to the visitor photo.
        if (returnedFromSettings) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), cameraStoragePermissions[0])
                == PackageManager.PERMISSION_GRANTED) {
                launchImageIntent(1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The reader setup below runs inside a try, so any failure in it is printed and the form
        // is still built by initViews.
        View rootView = inflater.inflate(R.layout.fragment_edit_visitor, container, false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        try {
            UsbManager manager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            settingPrefs = getActivity().getSharedPreferences("SettingPrefs", Context.MODE_PRIVATE);
            settingPrefsEditor = settingPrefs.edit();
            Boolean getSavedReader = settingPrefs.getBoolean("saveReader", false);
            int getReaderType = 0;

            Log.d("EditVisitor", "usb here");

            // readerType is stored one higher than the value tested. A stored 1 gives 0, the MyID
            // reader; handleButton maps a stored 2 to the USB ft_reader and 3 to Bluetooth. The
            // default 0 gives -1, which matches none of them.
            if (getSavedReader == true) {
                getReaderType = settingPrefs.getInt("readerType", 0) - 1;
                Log.d("EditVisitor", "getSavedReader :" + getReaderType);
                if (getReaderType == 0) {
                    // myId is created only on this path. initReader, and handleButton's ReadID
                    // path for type 0, depend on it.
                    myId = new MyID();
                    Log.d("EditVisitor", "reader here");
                    if(!deviceList.isEmpty()) {
                        Iterator deviceIterator = manager.getDeviceList().values().iterator();
                        UsbDevice device = null;
                        // The loop keeps the last device the map's iterator returns, so with
                        // several USB devices attached only that one gets a permission request
                        // here.
                        while (deviceIterator.hasNext()) {
                            device = (UsbDevice) deviceIterator.next();
                        }

                        if (device != null) {
                            Log.d("EditVisitor", "request permission");
                            // USB permission is granted asynchronously and reported by
                            // broadcasting this action.
                            manager.requestPermission(device, PendingIntent.getBroadcast(getActivity(), 0, new Intent("com.android.example.USB_PERMISSION"), 0));
                        }
                    }
                    // initReader runs whether or not a USB device was found. Its listener shows
                    // the insert-reader prompt when the reader reports that none is present.
                    initReader();
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // initViews must run before setupClickListeners, because the listeners are attached to the
        // views it looks up.
        initViews(rootView);
        setupClickListeners();

        return rootView;
    }

    /**
     * Handles camera results (1 and 4), gallery results (2 and 5), the result of a card-reading
     * activity (3) and returns from app settings (101 and 103). The first group needs RESULT_OK.
     * 101 and 103 sit in the else branch, so they are reached on any other result code, and they
     * open the camera or gallery if the permission was granted in the meantime.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        getActivity();
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 || requestCode == 4) {
                // Looks for temp.jpg among the files in the external storage root. If it is
                // missing, f stays the root folder itself, and the decode below runs on that path.
                File f = new File(Environment.getExternalStorageDirectory()
                    .toString());
                File[] files = f.listFiles();
                // listFiles returns null when the folder cannot be listed, and the empty array
                // turns that into no matches.
                for (File temp: files != null ? files : new File[0]) {
                    if (temp.getName().equals("temp.jpg")) {
                        f = temp;
                        break;
                    }
                }

                try {
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options ();
                    Bitmap bitmap = BitmapFactory.decodeFile(
                        f.getAbsolutePath(), bitmapOptions);

                    // The OCR copy is cropped from the full-size decode before the scaling below,
                    // so the settings box maps onto the real camera pixels. Only then is it passed
                    // through ExifUtils.rotateBitmap.
                    if (requestCode == 4) {
                        ocrBitmap = ExifUtils.rotateBitmap(f.getAbsolutePath(), cropBitmap(bitmap));
                    }

                    // The copy shown in the form is rotated first and then scaled to the image
                    // view's dimension resources, so its size no longer follows the camera.
                    bitmap = ExifUtils.rotateBitmap(f.getAbsolutePath(), bitmap);
                    bitmap = Bitmap.createScaledBitmap(bitmap,
                        (int) getResources().getDimension(
                            R.dimen.imgview_img_width),
                        (int) getResources().getDimension(
                            R.dimen.imgview_img_height),
                        true);

                    if (requestCode == 4) {
                        idLicenseImage.setImageBitmap(bitmap);
                        showCapturingDialog();
                        // A 10 ms timer moves the OCR start to a later main-thread callback, after
                        // showCapturingDialog has been called. CountDownTimer delivers onFinish on
                        // the thread that started it.
                        new CountDownTimer(10, 10) {

                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                Log.d("EditVisitor", "selected id  type: " + idType);
                                // Installs again the same show-or-hide listener that
                                // setupIdTypeSpinner set, so setSelection(1) below reveals the ID
                                // layout.
                                idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view,
                                                               int position, long id) {
                                        if (position == 1) {
                                            idLicenseLayout.setVisibility(View.VISIBLE);
                                            passportLayout.setVisibility(View.GONE);
                                        }
                                        else if (position == 2) {
                                            idLicenseLayout.setVisibility(View.GONE);
                                            passportLayout.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });

                                // Both ID types select row 1 and differ only in the card type
                                // passed to the OCR task, which runs on the cropped ocrBitmap
                                // rather than the scaled picture.
                                if (idType.equals("IC")) {
                                    idTypeSpinner.setSelection(1);
                                    new getOCRTask(ocrBitmap, ocrCropEnabled, CommonUtilities.IC_CARD_TYPE).execute();
                                }
                                else if (idType.equals("LICENSE")) {
                                    idTypeSpinner.setSelection(1);
                                    new getOCRTask(ocrBitmap, ocrCropEnabled, CommonUtilities.LICENSE_CARD_TYPE).execute();
                                }
                            }

                        }.start();
                    }
                    else {
                        photoView.setImageBitmap(bitmap);
                    }

                    // Saves the scaled copy, not the full picture, as the current milliseconds
                    // plus .jpg in a fixed folder under external storage, after temp.jpg is
                    // deleted. The folder is not created here, so when it is absent
                    // FileOutputStream throws FileNotFoundException and the save is only printed.
                    File savedir = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "pruksa" + File.separator + "default");
                    f.delete();

                    String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
                    f = new File(savedir, fileName);

                    try{
                        FileOutputStream out = new FileOutputStream(f);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                        out.flush();
                        out.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 2 || requestCode == 5) {
                // The MediaStore DATA column gives a file path, and the picture is decoded and
                // scaled like a camera picture but neither rotated nor cropped. Code 5 goes to the
                // ID image and 2 to the visitor photo, and no OCR runs for a gallery picture.
                Uri selectedImage = data.getData();
                Bitmap bitmap = null;
                String[] filePath = { MediaStore.Images.Media.DATA };
                Cursor c = getActivity().getContentResolver().query(selectedImage,
                    filePath, null, null, null);
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(filePath[0]);
                String picturePath = c.getString(columnIndex);
                c.close();
                bitmap = BitmapFactory.decodeFile(picturePath);
                bitmap = Bitmap.createScaledBitmap(bitmap,
                    (int) getResources().getDimension(
                        R.dimen.imgview_img_width),
                    (int) getResources().getDimension(
                        R.dimen.imgview_img_height),
                    true);

                Log.w("EditVisitor", "" + picturePath);
                if (requestCode == 5)
                    idLicenseImage.setImageBitmap(bitmap);
                else
                    photoView.setImageBitmap(bitmap);

            } else if (requestCode == 3 && data != null) {

                // Result from an activity started with code 3. L and P set the gender spinner,
                // other values leave it, and an empty nric falls back to oldIC for the ID field.
                String name = data.getStringExtra("name");
                String visitor_gender = data.getStringExtra("visitor_gender");
                String nric = data.getStringExtra("nric");
                String oldIc = data.getStringExtra("oldIC");

                if(visitor_gender.equalsIgnoreCase("L")) {
                    genderSpinner.setSelection(0);
                } else if(visitor_gender.equalsIgnoreCase("P")) {
                    genderSpinner.setSelection(1);
                }
                nameEdit.setText(name);
                if (nric.equals("")) {
                    idLicenseEdit.setText(oldIc);
                } else {
                    idLicenseEdit.setText(nric);
                }
            }
            // Set for every RESULT_OK result, including code 3, so later gender changes leave
            // photoView alone.
            photoChosen = true;
        } else if (requestCode == 101) {
            // Clearing the flag here means onResume finds it false and does not open the camera a
            // second time for the same return.
            returnedFromSettings = false;
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), cameraStoragePermissions[0])
                == PackageManager.PERMISSION_GRANTED) {
                launchImageIntent(1);
            }
        } else if (requestCode == 103) {
            // Code 103 comes from pickPhoto's app-settings button. A granted storage permission
            // opens the gallery with code 2, so the picture goes to the visitor photo.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), cameraStoragePermissions[1])
                == PackageManager.PERMISSION_GRANTED) {
                launchImageIntent(2);
            }
        }
    }

    /**
     * Request 100 covers camera and storage together and opens the camera only if every result is
     * granted. When denied, a ActivityCompat.shouldShowRequestPermissionRationale check on the camera and then on storage picks the explanation
     * dialog, and each ALLOW passes only that one permission, with code 100 or 102. Request 102 is
     * storage alone and opens the gallery when granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100)
        {
            // status ends true only if every entry is granted. An empty grantResults, as for an
            // interrupted request, leaves it false. Example: GRANTED then DENIED sets true, then
            // false, and the loop stops.
            boolean status = false;

            for (int j = 0; j < grantResults.length; j++)
            {
                if (grantResults[j] == PackageManager.PERMISSION_GRANTED)
                    status = true;
                else
                {
                    status = false;
                    break;
                }
            }

            if (status)
            {
                // The camera opens with code 1 whatever option takePhoto was given, so the picture
                // is handled as the visitor photo.
                launchImageIntent(1);
            }
            else
            {
                // The camera is checked first, so when both rationales apply only the camera
                // dialog appears. Storage is asked about in a later round.
                boolean cameraRationaleFlag = android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA);
                boolean storageRationaleFlag = android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                AlertDialog.Builder alertDialogBuilder;
                String keyLabel;

                if (cameraRationaleFlag)
                {
                    alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertDialogBuilder.setCustomTitle(title);
                    alertDialogBuilder.setMessage("This lets you use your camera inside of Pruksa");
                    keyLabel = "ALLOW";
                    alertDialogBuilder.setPositiveButton(keyLabel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    requestPermissions(new String[]{Manifest.permission.CAMERA},100);
                                }
                            });
                    alertDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialogBuilder.show();
                }
                else if (storageRationaleFlag)
                {
                    alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertDialogBuilder.setCustomTitle(title);
                    alertDialogBuilder.setMessage("This lets Pruksa store and access information like photos on your phone and its SD card.");
                    keyLabel = "ALLOW";
                    alertDialogBuilder.setPositiveButton(keyLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},102);
                        }
                    });
                    alertDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialogBuilder.show();
                }
                else
                {
                    // Neither rationale applies, which includes a permanent denial, so only a
                    // toast is shown and no request follows.
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if (requestCode == 102) {
            // Storage alone. An empty or denied result shows the storage rationale again, whose
            // ALLOW repeats code 102, or only a toast when no rationale applies.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchImageIntent(2);
            } else {
                // permission denied

                boolean storageRationaleFlag = android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                AlertDialog.Builder alertDialogBuilder;
                String keyLabel;

                if (storageRationaleFlag)
                {
                    alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertDialogBuilder.setCustomTitle(title);
                    alertDialogBuilder.setMessage("This lets Pruksa store and access information like photos on your phone and its SD card.");
                    keyLabel = "ALLOW";
                    alertDialogBuilder.setPositiveButton(keyLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},102);
                        }
                    });
                    alertDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialogBuilder.show();
                }
                else
                {
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    /**
     * Looks up every view in the inflated layout and fills it from the argument fields read in
     * onCreate, so it must run after onCreate. The spinner setups run last because they read
     * idLicenseNo, passportNo, gender and nationality and set the matching layouts.
     */
    public void initViews(View view) {
        // buttons
        readIdButton = (Button) view.findViewById(R.id.btn_read_id);
        nextButton = (Button) view.findViewById(R.id.btn_next);
        navigateBackButton = (ImageButton) view.findViewById(R.id.img_navigate_back);

        // edit texts
        photoView = (ImageView) view.findViewById(R.id.img_photo);
        uploadPhotoView = (ImageView) view.findViewById(R.id.img_upload_photo);
        nameEdit = (EditText) view.findViewById(R.id.edt_name);
        nationalitySpinner = (SearchableSpinner) view.findViewById(R.id.spin_nationality);
        genderSpinner = (Spinner) view.findViewById(R.id.spin_gender);
        idTypeSpinner = (Spinner) view.findViewById(R.id.spin_id_type);
        mobileEdit = (EditText) view.findViewById(R.id.edt_mobile);
        idLicenseEdit = (EditText) view.findViewById(R.id.edt_id_license);
        passportEdit = (EditText) view.findViewById(R.id.edt_passport_no);
        setLdLicenseButton = (ImageButton) view.findViewById(R.id.img_set_ld_license);
        idLicenseImage = (ImageView) view.findViewById(R.id.img_id_license);
        countryCodePicker = (CountryCodePicker) view.findViewById(R.id.ccp);
        passEdit = (EditText) view.findViewById(R.id.edt_visitor_pass);
        idLicenseLayout = (LinearLayout) view.findViewById(R.id.ll_id_license);
        passportLayout = (LinearLayout) view.findViewById(R.id.ll_passport);

        // With no photo URL, the default picture follows gender, with the male picture as the
        // fallback for any other value. A URL marks photoChosen, so later gender changes keep the
        // downloaded picture.
        if(photoUrl.equals("null") || photoUrl.trim().equals("") || photoUrl == null) {
            if(gender.equalsIgnoreCase("M")) {
                photoView.setImageResource(R.drawable.default_photo_male_visitor);
            } else if(gender.equalsIgnoreCase("F")) {
                photoView.setImageResource(R.drawable.default_photo_female_visitor);
            } else {
                photoView.setImageResource(R.drawable.default_photo_male_visitor);
            }
        } else {
            photoChosen = true;
            new DownloadImageTask(photoView).execute(photoUrl);
        }

        // set fields
        nameEdit.setText(visitorName);
        idLicenseEdit.setText(idLicenseNo);
        // The text null or - counts as having no passport number.
        if (passportNo.equalsIgnoreCase("null") || passportNo.equalsIgnoreCase("-")) {
            passportEdit.setText("");
        } else {
            passportEdit.setText(passportNo);
        }
        if (!(identityPhotoUrl.equals("null") || identityPhotoUrl.trim().equals("") || identityPhotoUrl == null))
            new DownloadImageTask(idLicenseImage).execute(identityPhotoUrl);

        // set mobile fields
        countryCodePicker.registerCarrierNumberEditText(mobileEdit);
        mobileEdit.setText(mobile);
        if (passNo.equalsIgnoreCase("null") || passNo.equalsIgnoreCase("-")) {
            passEdit.setText("");
        } else {
            passEdit.setText(passNo);
        }

        countryCodePicker.setFullNumber(mobileEdit.getText().toString());

        // setup dropdown
        setupGenderSpinner();
        setupIdTypeSpinner();
        setupNationalitySpinner();
    }

    /**
     * Handles two actions. Submit validates the form and opens EditVisitor2Fragment, and ReadID
     * starts the saved reader type. Each is checked on its own, and any other string does nothing.
     */
    public void handleButton(String action) {
        if (action.equals("Submit")) {
            boolean cancel = false;
            View focusView = null;

            this.mobile = mobileEdit.getText().toString();
            if (!TextUtils.isEmpty(this.mobile)) {
                try {
                    // The picker's country code with a plus is put in front of the typed digits,
                    // e.g. code 44 and 7700 give +447700. If the picker throws, a fixed prefix is
                    // used instead. An empty field stays empty.
                    this.mobile = countryCodePicker.getSelectedCountryCodeWithPlus() +
                        this.mobile;
                } catch (Exception e) {
                    Log.e("EditVisitor", "Error :" + e.getMessage());
                    this.mobile = "+60" + this.mobile;
                }
            }

            // Row 0 is the hidden prompt, so no ID type is an error. Row 1 keeps the ID number and
            // blanks the passport, row 2 does the reverse, so only one of the two is sent.
            if (idTypeSpinner.getSelectedItemPosition() == 0) {
                focusView = idTypeSpinner;
                cancel = true;
            }
            else if (idTypeSpinner.getSelectedItemPosition() == 1) {
                this.idLicenseNo = idLicenseEdit.getText().toString();
                this.passportNo = "";
            }
            else if (idTypeSpinner.getSelectedItemPosition() == 2) {
                this.passportNo = passportEdit.getText().toString();
                this.idLicenseNo = "";
            }

            // gender is not read from the spinner here. It was set to M or F by the spinner
            // listener, or it came from the arguments.
            if(genderSpinner.getSelectedItemPosition() == 0) {
                focusView = genderSpinner;
                cancel = true;
            }

            // The nationality is the label of the selected row, which stays the argument value or
            // its default while row 0 is left unchanged.
            this.nationality = nationalitySpinner.getSelectedItem().toString();
            this.visitorName = nameEdit.getText().toString();
            if(TextUtils.isEmpty(visitorName)) {
                nameEdit.setError(getString(R.string.error_field_required));
                focusView = nameEdit;
                cancel = true;
            }
            this.passNo = passEdit.getText().toString();

            // Comparing constant states tells the bundled default pictures apart from a real
            // photo, so a default is never sent. The cast needs a BitmapDrawable in photoView, and
            // visitorPhoto keeps any earlier value when no photo is chosen.
            if(photoView.getDrawable() == null || photoView.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.default_photo_male_visitor).getConstantState() || photoView.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.default_photo_female_visitor).getConstantState()) {
                Log.d("Jack", "No Photo");
            } else {
                Log.d("Jack", "Chosen Photo");
                this.visitorPhoto = ((BitmapDrawable)photoView.getDrawable()).getBitmap();
            }
            if (idLicenseImage.getDrawable() == null) {
                Log.d("Jack", "No Identity Photo");
            } else {
                Log.d("Jack", "Chosen Identity Photo");
                this.identityPhoto = ((BitmapDrawable) idLicenseImage.getDrawable()).getBitmap();
            }

            // focusView holds the last failing check, in the order ID type, gender, name. A blank
            // name gets its inline error and focus. The single toast names the ID type before the
            // gender.
            if (cancel) {
                if (TextUtils.isEmpty(visitorName)) {
                    focusView.requestFocus();
                }
                if (idTypeSpinner.getSelectedItemPosition() == 0) {
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(),
                        getActivity().getResources().getString(R.string.error_field_required),
                        Toast.LENGTH_LONG).show();
                } else if (genderSpinner.getSelectedItemPosition() == 0){
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(),
                        getActivity().getResources().getString(R.string.error_field_required),
                        Toast.LENGTH_LONG).show();
                }
            } else {
                try {
                    // Each key matches the names onCreate reads, so the next step can read them
                    // the same way. The two photos go as Parcelable bitmaps and may be null.
                    Fragment fragment = new EditVisitor2Fragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    // pass variables to the next fragment
                    Bundle args = new Bundle();
                    args.putString("VISITOR_ID", visitorId);
                    args.putString("VISITOR_NAME", this.visitorName);
                    args.putString("VISITOR_GENDER", this.gender);
                    args.putString("VISITOR_NATIONALITY", this.nationality);
                    args.putString("VISITOR_MOBILE", this.mobile);
                    args.putParcelable("VISITOR_PHOTO", visitorPhoto);
                    args.putString("VISITOR_ID_LICENSE", this.idLicenseNo);
                    args.putString("VISITOR_PASSPORT", this.passportNo);
                    args.putParcelable("VISITOR_IDENTITY_PHOTO", identityPhoto);
                    args.putString("VISITOR_PASS_NO", this.passNo);

                    args.putString("VISITOR_TOKEN", visitorToken);
                    args.putString("VISIT_PURPOSE", visitPurpose);
                    args.putString("CHECKIN_TYPE", checkinType);
                    args.putString("NO_OF_VISITOR", noOfVisitor);
                    args.putString("WITHVEHICLE", withVehicle);
                    args.putString("VEHICLE_TYPE", vehicleType);
                    args.putString("VEHICLE_NO", vehicleNo);

                    fragment.setArguments(args);

                    // The next step is added on top and this fragment is only hidden, so Back from
                    // it shows this form again with its entries still in place.
                    final FragmentTransaction trans = fragmentManager.beginTransaction();
                    trans.add(R.id.frame_container, fragment);
                    trans.hide(this);
                    trans.addToBackStack("EditVisitor");
                    trans.commit();
                } catch (Exception e) {
                    Log.e("EditVisitor", "Error :" + e.getMessage());
                }
            }
        }

        // The settings are read again on each tap, so a reader chosen after the screen opened is
        // used. The same offset of one in readerType applies as in onCreateView.
        if (action.equals("ReadID")) {
            try {
                UsbManager manager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
                HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
                settingPrefs = getActivity().getSharedPreferences("SettingPrefs", Context.MODE_PRIVATE);
                settingPrefsEditor = settingPrefs.edit();
                Boolean getSavedReader = settingPrefs.getBoolean("saveReader", false);

                int getReaderType = 0;

                if(getSavedReader == true) {
                    getReaderType = settingPrefs.getInt("readerType", 0) - 1;
                    Log.d("EditVisitor", "getSavedReader :" + getReaderType);
                    // Type 0 calls initReader in both branches, which needs the myId created in
                    // onCreateView. Any exception from it ends in the catch below, where it is
                    // only logged.
                    if (getReaderType == 0) {
                        if (!deviceList.isEmpty()) {
                            initReader();
                        }
                        else {
                            initReader();
                            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.txt_insert_reader), false);

                        }
                    } else if (getReaderType == 1) {
                        if(!deviceList.isEmpty()) {
                            connectUsbReader();
                        }
                        else {
                            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.txt_insert_reader), false);
                        }
                    } else if (getReaderType == 2) {
                        // Bluetooth needs an adapter that exists and is switched on before
                        // RunBluetooth searches the paired devices. Each failed check shows its
                        // own message instead.
                        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (defaultAdapter == null) {
                            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), false);
                        }
                        else if (!defaultAdapter.isEnabled()) {
                            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.txt_connect_reader), false);
                        }
                        else {
                            new RunBluetooth().execute();
                        }
                    }
                } else {
                    CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.txt_select_reader), false);
                }

            }
            catch (Exception e){
                Log.e("EditVisitor", "Error on Reader :" + e.getMessage());
            }
        }
    }

    // reads the session data and the visitor arguments
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus",Context.MODE_PRIVATE);

        // contruct basic variables
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        condoId = user.get("condoid");
        companyName = user.get("companyname");

        // getArguments must return a Bundle with these keys. The defaults are the fields' own
        // values, which are still null at this point, and initViews and the spinner setups call
        // methods on several of them.
        Bundle args = getArguments();
        this.visitorId = args.getString("VISITOR_ID", this.visitorId);
        this.visitorName = args.getString("VISITOR_NAME", this.visitorName);
        this.gender = args.getString("VISITOR_GENDER", this.gender);
        this.nationality = args.getString("VISITOR_NATIONALITY", this.nationality);
        this.mobile = args.getString("VISITOR_MOBILE", this.mobile);
        this.photoUrl = args.getString("VISITOR_PHOTO", this.photoUrl);
        this.idLicenseNo = args.getString("VISITOR_ID_LICENSE", this.idLicenseNo);
        this.passportNo = args.getString("VISITOR_PASSPORT", this.passportNo);
        this.identityPhotoUrl = args.getString("VISITOR_IDENTITY_PHOTO", this.identityPhotoUrl);
        this.passNo = args.getString("VISITOR_PASS_NO", this.passNo);
        this.visitorToken = args.getString("VISITOR_TOKEN", this.visitorToken);
        this.visitPurpose = args.getString("VISIT_PURPOSE", this.visitPurpose);
        this.checkinType = args.getString("CHECKIN_TYPE", this.checkinType);
        this.noOfVisitor = args.getString("NO_OF_VISITOR", this.noOfVisitor);
        this.withVehicle = args.getString("WITHVEHICLE", this.withVehicle);
        this.vehicleType = args.getString("VEHICLE_TYPE", this.vehicleType);
        this.vehicleNo = args.getString("VEHICLE_NO", this.vehicleNo);

        // Both run here, before any camera result can arrive, because cropBitmap needs the box and
        // the OCR needs its files on external storage.
        prepareOcrFiles();
        loadOcrSettings();
    }

    /**
     * Registers both MyID callbacks and starts the reader, so myId must be non-null. Slot 8195
     * closes the dialog and reads the card on a background task. Slots 8193 and 8194 send a
     * broadcast with the Security action and then ask for the reader or the card. The second
     * callback asks for USB permission for the device it receives. A ReaderException thrown at start is only
     * printed.
     */
    public void initReader() {
        myId.setStateListener(new ReaderStateListener() {
            @Override
            public void notifyReaderEvent(String readerName, short slot) {
                // 8195: card inserted, 8193: no reader, 8194: no card
                if(slot == 8195) {
                    Log.d("EditVisitor", "inserted");
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    // The read runs in readCard on a background thread. The reader name from the
                    // event is passed so selectReader can pick that reader.
                    new EditVisitor1Fragment.readCard().execute(readerName);

                } else if (slot == 8193) {
                    Log.d("EditVisitor", "no reader");
                    // The broadcast carries only this action and no extras. Both the no-reader and
                    // no-card events send it before showing their prompt.
                    Intent broadCastIntent = new Intent("com.ixririx.pruksa.fragment.Security");
                    getActivity().sendBroadcast(broadCastIntent);
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    showInsertCardDialog("READER");


                } else if (slot == 8194) {
                    Log.d("EditVisitor", "no card");
                    Intent broadCastIntent = new Intent("com.ixririx.pruksa.fragment.Security");
                    getActivity().sendBroadcast(broadCastIntent);
                    showInsertCardDialog("CARD");
                }
            }
        });

        myId.setPermissionListener(new PermissionListener()
        {
            @Override
            public void onPermissionNeeded(UsbDevice device)
            {
                UsbManager manager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
                manager.requestPermission(device, PendingIntent.getBroadcast(getActivity(), 0,  new Intent("com.android.example.USB_PERMISSION"), 0));
            }
        });
        Log.d("EditVisitor", "end");

        try {
            Log.d("EditVisitor", "start init");
            myId.open(getActivity(), true);
            Log.d("EditVisitor", "end init");
        } catch (ReaderException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the inserted card on a background thread into the card* fields. They are set only when
     * the card object is an CardData, so values from an earlier card can remain. A ReaderException failure shows an
     * invalid-card message on the main thread.
     */
    public class readCard extends AsyncTask<String,Void,Void> {

        @Override
        protected Void doInBackground(String... readerName) {

            try {
                myId.selectReader(readerName[0]);
                cardObject = myId.readIdCard();

                if (cardObject instanceof com.calsanix.reader.myid.CardData){
                    com.calsanix.reader.myid.CardData card = (com.calsanix.reader.myid.CardData) cardObject;
                    // The photo is read right after the card data, and only for a CardData result.
                    cardPhoto = myId.readPhoto();

                    cardName = card.getName();
                    cardNric = card.getNumber();
                    cardSecondaryId = card.getSecondaryId();
                    cardType = card.getGender();
                }
            } catch (ReaderException e) {
                e.printStackTrace();
                // The error dialog and powerOff are posted to the main thread, since
                // doInBackground may not touch views.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.txt_invalid_card), false);
                        myId.powerOff();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // dismissProgress runs even after a failed read, because onPostExecute follows
            // doInBackground either way. The fields are filled only when isAdded() is true, and only
            // with values that came back non-empty.
            CommonUtilities.dismissProgressDialog();
            if(isAdded()) {
                // set fields
                if(cardType == null || cardType.isEmpty()) {

                } else {
                    // L selects the male row and P the female row of setupGenderSpinner's list.
                    // Other values leave the spinner as it is.
                    if(cardType.equalsIgnoreCase("L")) {
                        genderSpinner.setSelection(1);
                    } else if(cardType.equalsIgnoreCase("P")) {
                        genderSpinner.setSelection(2);
                    }
                }
                if(cardName == null || cardName.isEmpty()) {

                } else {
                    nameEdit.setText(cardName);
                }
                if((cardNric == null || cardNric.isEmpty()) && (cardSecondaryId == null || cardNric.isEmpty())) {

                } else {
                    // An empty NRIC falls back to the secondary ID, and the ID type row is set to
                    // 1 so the ID layout is shown.
                    idLicenseEdit.setText(cardNric.isEmpty() ? cardSecondaryId: cardNric);
                    idTypeSpinner.setSelection(1);
                }
                if(cardPhoto == null) {

                } else {
                    photoView.setImageBitmap(cardPhoto);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Opens an ft_reader on the first device the USB manager lists, checks the card and, for a
     * present card that powers on, starts getFtReaderData. handleButton calls it only when the
     * device list is non-empty. Each call closes the previous ftReader before creating a new one
     * for the chosen device.
     */
    public void connectUsbReader () {
        usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
        Iterator deviceIterator  = usbManager.getDeviceList().values().iterator();
        String disName = null;
        UsbDevice device = null;

        if (deviceIterator.hasNext()) {
            device = (UsbDevice) deviceIterator.next();
            disName = device.getDeviceName();
            Log.d("CardReader", "deviceName =>" + disName);
        }
        // The second pass looks the same device up again by its name.
        if (disName != null) {
            deviceIterator  = usbManager.getDeviceList().values().iterator();
            while(deviceIterator.hasNext()){
                device = (UsbDevice) deviceIterator.next();
                if (disName.equals(device.getDeviceName())) {
                    if (ftReader != null)
                        ftReader.close();
                    usbDevice = device;

                    // requestPermission answers asynchronously through permissionIntent, so on a
                    // first attempt the check just below normally still fails and the method
                    // returns. The user taps Read ID again after granting.
                    if (!usbManager.hasPermission(usbDevice)) {
                        usbManager.requestPermission(usbDevice, permissionIntent);
                    }

                    if (usbManager.hasPermission(usbDevice)) {
                        ftReader = new ft_reader(usbManager, usbDevice);
                    } else {
                        return;
                    }
                    break;
                }
            }
        }
        // Any failure from here on, including a missing ftReader, ends in one generic retry
        // message.
        try {
            ftReader.open();
            Log.d("CardReader", "open success ");
            Log.d("CardReader", "ManufacturerName: "+ ftReader.getManufacturerName());
            Log.d("CardReader", "Reader: "+ ftReader.getReaderName());
            Log.d("CardReader", "DK Version:"+ ftReader.getDkVersion());

            byte[] _version = new byte[512];
            int[] version_len = new int[1];
            ftReader.getReaderVersion(_version, version_len);
            Log.d("CardReader", "Reader Version:"+ (int) _version[0] + "." + (int) _version[1]);
            // set callback
            ftReader.setCallback(icreaderHandler);

            // 1: card present, 2: card unknown, 3: card absent
            int cardStatus = ftReader.getCardStatus();
            if(cardStatus == 1) {
                // powerOn returns 0 on success. Only then is the card read, on a background task
                // with its own progress dialog.
                if (ftReader.powerOn() == 0) {
                    Log.d("CardReader", "powerOn success !");
                    new getFtReaderData().execute();
                }
                else {
                    Log.d("CardReader", "powerOn failed !");
                }
            }
            else if (cardStatus == 2) {
                CommonUtilities.showMessageDialog(getActivity(), "IFD card unknown", false);
            }
            else if (cardStatus == 3) {
                CommonUtilities.showMessageDialog(getActivity(), "IFD card absent", false);
            }
        } catch (Exception e) {
            Log.d("CardReader", "Error : " + e.getMessage());
            CommonUtilities.showMessageDialog(getActivity(), "Failed.Please try again.", false);
        }
    }

    /**
     * Connects to a paired reader over Bluetooth off the main thread. It then checks the card on
     * the main thread and hands off to StopBluetooth whenever a brReader exists. The shared
     * progress dialog is shown in onPreExecute and closed first thing in onPostExecute.
     */
    private class RunBluetooth extends AsyncTask<Void, Void, Void> {

        boolean connected = false;

        @Override
        protected Void doInBackground(Void... args) {
            try {
                // Waits 5 seconds before looking at paired devices. An interrupt is only logged,
                // and the search carries on.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Log.d("CardReader", "Error : " + e.toString());
            }

            bluetoothDevices = new ArrayList<BluetoothDevice>();
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

            if (pairedDevices.size() > 0 ) {
                Log.d("CardReader", "Paired => " + pairedDevices.size());
                for(BluetoothDevice device : pairedDevices){
                    String devName = device.getName();
                    // Only bonded devices whose name contains FT are tried. The list grows as
                    // matches are found, and bluetoothDevice is taken from its first entry each
                    // time.
                    if ((devName != null) && (-1 != devName.indexOf("FT"))) {
                        bluetoothDevices.add(device);
                        bluetoothDevice = bluetoothDevices.get(0);
                        Log.d("CardReader", bluetoothDevice.getAddress() + "  " + bluetoothDevice.getName());

                        try {
                            bluetoothSocket =  bluetoothDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                            // connect blocks this background thread until the link is up or fails.
                            // On failure bluetoothSocket already holds the new socket, so
                            // onPostExecute's isConnected check reports it with the power-on
                            // message.
                            bluetoothSocket.connect(); // blocking..
                            socketInput = bluetoothSocket.getInputStream();
                            socketOutput = bluetoothSocket.getOutputStream();
                            brReader = new br_reader(socketInput, socketOutput);
                            Log.d("CardReader", "create socket ok");
                            Log.d("CardReader", "Version:"+ brReader.getVersion());
                            // set callback
                            brReader.setCallback(brreaderHandler);
                        } catch (IOException e) {
                            Log.d("CardReader", "create socket error");
                        } catch (FtBlueReadException e) {
                            Log.d("CardReader", "Error : " + e.toString());
                        }
                    }
                }
                // connected only records that some device is paired, not that a socket opened.
                connected = true;
            } else {
                // no devices
                connected = false;
                Log.d("CardReader", "No devices.");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            CommonUtilities.dismissProgressDialog();

            if (connected) {
                if (bluetoothSocket.isConnected()) {
                    try {
                        // 1: card present, 2: card unknown, 3: card absent, 612: communication error
                        int cardStatus = brReader.getCardStatus();
                        Log.d("CardReader", "cardStatus : " + cardStatus);
                        if (cardStatus == 1) {
                            if (brReader.powerOn() == 0) {
                                Log.d("CardReader", "powerOn success !");
                                new getFtBrReaderData().execute();
                            }
                            else {
                                Log.d("CardReader", "powerOn failed !");
                            }
                        }
                        else if (cardStatus == 2) {
                            CommonUtilities.showMessageDialog(getActivity(), "IFD card unknown", false);
                        }
                        else if (cardStatus == 3) {
                            CommonUtilities.showMessageDialog(getActivity(), "IFD card absent", false);
                        }
                        else if (cardStatus == 612) {
                            CommonUtilities.showMessageDialog(getActivity(), "IFD COMMUNICATION ERROR", false);
                        }
                        else {
                            CommonUtilities.showMessageDialog(getActivity(), "Reader Error. Please try again.", false);
                        }
                    } catch (FtBlueReadException e) {
                        Log.d("CardReader", "Error : " + e.toString());
                    }
                }
                else {
                    CommonUtilities.showMessageDialog(getActivity(), "Please power on the reader and try again.", false);
                }

                // disconnect BT reader here
                if (brReader != null) {
                    Log.d("CardReader", "Closing reader");
                    // execute() runs AsyncTasks one at a time in submission order from API 11 up.
                    // A getFtBrReaderData started above therefore finishes its transmits before
                    // this task powers the reader off and closes the socket.
                    new StopBluetooth().execute();
                }
            }
            else {
                CommonUtilities.showMessageDialog(getActivity(), "No device found.", false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }


    /**
     * Powers off and closes brReader, then closes the socket, in the background. An exception from
     * any step skips the steps after it and leaves bluetoothSocket set.
     */
    private class StopBluetooth extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {
            try {
                brReader.powerOff();
                brReader.close();
                bluetoothSocket.close();
                bluetoothSocket = null;
                Log.d("CardReader", "Reader Off ");
            } catch (FtBlueReadException e) {
                e.printStackTrace();
                Log.e("CardReader", "Error : " + e.toString());
            }catch (IOException e) {
                e.printStackTrace();
                Log.e("CardReader", "Error : " + e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            CommonUtilities.dismissProgressDialog();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Reads gender, two ID numbers, name and photo from a powered card through ftReader, using
     * fixed command sequences given as hex text. Each transmit swallows its own errors, so a field
     * whose commands fail stays null. onPostExecute then writes the results into the form.
     */
    public class getFtReaderData extends AsyncTask<String, Context, Void> {
        private ProgressDialog progressDialog;

        /**
         * Hex command text and fragments. Each read joins them with a field-specific suffix before
         * hexToBytes turns the text into bytes.
         */
        String selectAppApdu = "00A404000AA0000000744A504E0010";
        String readCardApdu = "C832000005080000";
        String readCmd_Prefix = "CC0000000801000100";
        String readCmd_Suffix = "CC060000";

        byte[] response;

        String gender;
        String name;
        String ic;
        String licenseNo;

        /**
         * One 1024-byte buffer and one length array are reused by every transmit, and len[0] holds
         * the length of the latest response.
         */
        byte[] buffer = new byte[1024];
        int[] len = new int[2];

        Bitmap photoBitmap = null;

        @Override
        protected Void doInBackground(String... params) {

            // get gender
            String[] data = new String[] {selectAppApdu, readCardApdu + "0100", readCmd_Prefix + "1E010100", readCmd_Suffix + "01"};
            // Each field uses a group of commands sent in order. Only the response to the group's
            // last command is kept: it is turned into hex with bytesToHex over len[0] bytes and
            // then into text. A non-zero rv or an exception skips that command silently.
            for (int i = 0; i < data.length; i++) {
                response = CommonUtilities.hexToBytes(data[i]);
                try {
                    int rv = ftReader.transmit(response.length, response, len, buffer);
                    if (rv == 0) {
                        if (i == data.length - 1) {
                            gender = CommonUtilities.bytesToHex(buffer, len[0]);
                            gender = CommonUtilities.hexToString(gender);
                        }
                    }
                } catch (Exception e) {

                }
            }

            // get icno
            data = new String[] {readCardApdu + "0D00", readCmd_Prefix + "11010D00", readCmd_Suffix + "0D"};
            // The response to this group goes to licenseNo, and the next group's goes to ic.
            for (int i = 0; i < data.length; i++) {
                response = CommonUtilities.hexToBytes(data[i]);
                try {
                    int rv = ftReader.transmit(response.length, response, len, buffer);
                    if (rv == 0) {
                        if (i == data.length - 1) {
                            licenseNo = CommonUtilities.bytesToHex(buffer, len[0]);
                            licenseNo = CommonUtilities.hexToString(licenseNo);
                        }
                    }
                } catch (Exception e) {

                }
            }

            // get license no
            data = new String[] {readCardApdu + "0800", readCmd_Prefix + "1F010800", readCmd_Suffix + "08"};
            for (int i = 0; i < data.length; i++) {
                response = CommonUtilities.hexToBytes(data[i]);
                try {
                    int rv = ftReader.transmit(response.length, response, len, buffer);
                    if (rv == 0) {
                        if (i == data.length - 1) {
                            ic = CommonUtilities.bytesToHex(buffer, len[0]);
                            ic = CommonUtilities.hexToString(ic);
                        }
                    }
                } catch (Exception e) {

                }
            }

            // get name
            data = new String[]{readCardApdu + "2800", readCmd_Prefix + "E9002800", readCmd_Suffix + "28"};
            for (int i = 0; i < data.length; i++) {
                response = CommonUtilities.hexToBytes(data[i]);
                try {
                    int rv = ftReader.transmit(response.length, response, len, buffer);
                    if (rv == 0) {
                        if (i == data.length - 1) {
                            name = CommonUtilities.bytesToHex(buffer, len[0]);
                            name = CommonUtilities.hexToString(name);
                            // Tabs and newlines are removed from the name text.
                            name = name.replaceAll("\t", "");
                            name = name.replaceAll("\n", "");
                        }
                    }
                } catch (Exception e) {

                }
            }

            // get photo, read in blocks of 255 bytes
            String photo = "";
            // AX is the read offset. The loop runs 20 times, with AX = 3, 258, 513 and so on up to
            // 4848, and stops once AX passes 5100.
            int AX = 3;
            boolean one_more = true;
            while (one_more) {
                StringBuilder s = new StringBuilder();
                s.append(Integer.toHexString(AX));
                String ax_offset;
                // The offset goes into the command as two bytes, low byte first. One hex digit: 3
                // becomes 03 then 00, giving 0300. Three digits: 258 is 102, giving 02, 0 and 1,
                // so 0201, and 513 (201) gives 0102.
                if ((s.length() < 2) && (s.length() > 0)) {
                    s.insert(0, '0');
                    ax_offset = s.append(" 00").toString();
                } else {
                    ax_offset = s.substring(1, 3) + " 0" + s.substring(0, 1);
                }
                ax_offset = ax_offset.replace(" ", "");
                data = new String[]{readCardApdu + "FF00", "CC0000000802000100" + ax_offset + "FF00", readCmd_Suffix + "FF"};
                for (int i = 0; i < data.length; i++) {
                    response = CommonUtilities.hexToBytes(data[i]);
                    try {
                        int rv = ftReader.transmit(response.length, response, len, buffer);
                        if (rv == 0) {
                            if (i == data.length - 1) {
                                String chunk = CommonUtilities.bytesToHex(buffer, len[0]);
                                // The last four hex characters, two bytes, of each block response
                                // are dropped before the block is appended.
                                photo = photo + chunk.substring(0, chunk.length() - 4);
                            }
                        }
                    } catch (Exception e) {

                    }
                }
                AX = AX + 255;
                if (AX > 255 * 20) {
                    // AX is lowered by 5100 on the way out, but nothing reads it after the loop.
                    AX = AX - (255 * 20);
                    one_more = false;
                }
            }

            try {
                // Encoding to Base64 and decoding again returns the same bytes that Hex.decodeHex
                // produced, so the bitmap is decoded from the joined block data. An odd-length or
                // non-hex string throws DecoderException, which leaves photoBitmap null.
                byte[] result = org.apache.commons.codec.binary.Base64.encodeBase64( org.apache.commons.codec.binary.Hex.decodeHex( photo.toCharArray() ) );
                result = new String( result, "UTF-8" ).getBytes( "UTF-8" );
                result = org.apache.commons.codec.binary.Base64.decodeBase64( result );
                // decodeByteArray returns null for data it cannot read, and then the scaling is
                // skipped.
                photoBitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
                if (photoBitmap != null) {
                    photoBitmap = Bitmap.createScaledBitmap(photoBitmap,
                        (int) getResources().getDimension(
                            R.dimen.imgview_img_width),
                        (int) getResources().getDimension(
                            R.dimen.imgview_img_height),
                        true);
                }
            } catch (org.apache.commons.codec.DecoderException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            // The progress dialog made in onPreExecute is closed before the fields are filled.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // set fields
            if (gender != null) {
                if(gender.equalsIgnoreCase("L")) {
                    genderSpinner.setSelection(0);
                } else if(gender.equalsIgnoreCase("P")) {
                    genderSpinner.setSelection(1);
                }
            }

            nameEdit.setText(name);
            // The ID field takes licenseNo, or ic when licenseNo is empty.
            idLicenseEdit.setText(licenseNo.equals("") ? ic : licenseNo);
            photoView.setImageBitmap(photoBitmap);
            // The upload hint is hidden once the card photo is set, even when photoBitmap is null.
            uploadPhotoView.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Getting data");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Uses the same command sequences as getFtReaderData but sends them through brReader, with the
     * name read before the two ID numbers. Its results also set the ID type row, show the ID
     * layout and pick the nationality.
     */
    public class getFtBrReaderData extends AsyncTask<String, Context, Void> {
        private ProgressDialog progressDialog;

        String selectAppApdu = "00A404000AA0000000744A504E0010";
        String readCardApdu = "C832000005080000";
        String readCmd_Prefix = "CC0000000801000100";
        String readCmd_Suffix = "CC060000";

        byte[] response;

        String gender;
        String name;
        String ic;
        String licenseNo;

        byte[] buffer = new byte[1024];
        int[] len = new int[2];

        Bitmap photoBitmap = null;

        @Override
        protected Void doInBackground(String... params) {

            // get gender
            String[] data = new String[] {selectAppApdu, readCardApdu + "0100", readCmd_Prefix + "1E010100", readCmd_Suffix + "01"};
            for (int i = 0; i < data.length; i++) {
                response = CommonUtilities.hexToBytes(data[i]);
                try {
                    int rv = brReader.transmit(response.length, response, len, buffer);
                    if (rv == 0) {
                        if (i == data.length - 1) {
                            gender = CommonUtilities.bytesToHex(buffer, len[0]);
                            gender = CommonUtilities.hexToString(gender);
                            Log.d("Jack", gender);
                        }
                    }
                } catch (Exception e) {

                }
            }

            // get name
            data = new String[]{readCardApdu + "2800", readCmd_Prefix + "E9002800", readCmd_Suffix + "28"};
            for (int i = 0; i < data.length; i++) {
                response = CommonUtilities.hexToBytes(data[i]);
                try {
                    int rv = brReader.transmit(response.length, response, len, buffer);
                    if (rv == 0) {
                        if (i == data.length - 1) {
                            name = CommonUtilities.bytesToHex(buffer, len[0]);
                            name = CommonUtilities.hexToString(name);
                            name = name.replaceAll("\t", "");
                            name = name.replaceAll("\n", "");
                        }
                    }
                } catch (Exception e) {

                }
            }

            // get icno
            data = new String[] {readCardApdu + "0D00", readCmd_Prefix + "11010D00", readCmd_Suffix + "0D"};
            // The response to this group goes to ic, and the next group's goes to licenseNo.
            for (int i = 0; i < data.length; i++) {
                response = CommonUtilities.hexToBytes(data[i]);
                try {
                    int rv = brReader.transmit(response.length, response, len, buffer);
                    if (rv == 0) {
                        if (i == data.length - 1) {
                            ic = CommonUtilities.bytesToHex(buffer, len[0]);
                            ic = CommonUtilities.hexToString(ic);
                        }
                    }
                } catch (Exception e) {

                }
            }

            // get license no
            data = new String[] {readCardApdu + "0800", readCmd_Prefix + "1F010800", readCmd_Suffix + "08"};
            for (int i = 0; i < data.length; i++) {
                response = CommonUtilities.hexToBytes(data[i]);
                try {
                    int rv = brReader.transmit(response.length, response, len, buffer);
                    if (rv == 0) {
                        if (i == data.length - 1) {
                            licenseNo = CommonUtilities.bytesToHex(buffer, len[0]);
                            licenseNo = CommonUtilities.hexToString(licenseNo);
                        }
                    }
                } catch (Exception e) {

                }
            }

            // get photo, read in blocks of 255 bytes
            String photo = "";
            // The same 20-block photo read as in getFtReaderData, starting at offset 3 and moving
            // in steps of 255.
            int AX = 3;
            boolean one_more = true;
            while (one_more) {
                StringBuilder s = new StringBuilder();
                s.append(Integer.toHexString(AX));
                String ax_offset;
                if ((s.length() < 2) && (s.length() > 0)) {
                    s.insert(0, '0');
                    ax_offset = s.append(" 00").toString();
                } else {
                    ax_offset = s.substring(1, 3) + " 0" + s.substring(0, 1);
                }
                ax_offset = ax_offset.replace(" ", "");
                data = new String[]{readCardApdu + "FF00", "CC0000000802000100" + ax_offset + "FF00", readCmd_Suffix + "FF"};
                for (int i = 0; i < data.length; i++) {
                    response = CommonUtilities.hexToBytes(data[i]);
                    try {
                        int rv = brReader.transmit(response.length, response, len, buffer);
                        if (rv == 0) {
                            if (i == data.length - 1) {
                                String chunk = CommonUtilities.bytesToHex(buffer, len[0]);
                                photo = photo + chunk.substring(0, chunk.length() - 4);
                            }
                        }
                    } catch (Exception e) {

                    }
                }
                AX = AX + 255;
                if (AX > 255 * 20) {
                    AX = AX - (255 * 20);
                    one_more = false;
                }
            }

            try {
                byte[] result = org.apache.commons.codec.binary.Base64.encodeBase64( org.apache.commons.codec.binary.Hex.decodeHex( photo.toCharArray() ) );
                result = new String( result, "UTF-8" ).getBytes( "UTF-8" );
                result = org.apache.commons.codec.binary.Base64.decodeBase64( result );
                photoBitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
                if (photoBitmap != null) {
                    photoBitmap = Bitmap.createScaledBitmap(photoBitmap,
                        (int) getResources().getDimension(
                            R.dimen.imgview_img_width),
                        (int) getResources().getDimension(
                            R.dimen.imgview_img_height),
                        true);
                }
            } catch (org.apache.commons.codec.DecoderException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // set fields
            if (gender == null || gender.isEmpty()) {
                genderSpinner.setSelection(1);
            } else {
                gender = String.valueOf(gender.charAt(0));

                if(gender.equalsIgnoreCase("L")) {
                    genderSpinner.setSelection(1);
                } else if(gender.equalsIgnoreCase("P")) {
                    genderSpinner.setSelection(2);
                } else {
                    genderSpinner.setSelection(1);
                }
            }

            nameEdit.setText(name);
            // The ID field prefers ic and falls back to licenseNo when ic is empty.
            idLicenseEdit.setText(ic.equals("") ? licenseNo : ic);
            idTypeSpinner.setSelection(1);
            idLicenseLayout.setVisibility(View.VISIBLE);
            photoView.setImageBitmap(photoBitmap);
            uploadPhotoView.setVisibility(View.GONE);
            // getPosition returns -1 when no row carries the label Malaysia.
            int nationalityPosition = nationalityAdapter.getPosition("Malaysia");
            nationalitySpinner.setSelection(nationalityPosition);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Getting data");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * option is passed along with the intent, and the result handler expects 1 or 4 for camera
     * pictures. When both permission checks report PERMISSION_GRANTED the camera opens at once.
     * Otherwise one of three dialogs is shown, depending on the ActivityCompat.shouldShowRequestPermissionRationale checks and permissionPrefs.
     */
    public void takePhoto(int option){
        // The intent is built before the permission check and is used only when both permissions
        // are already granted.
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg");
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
            FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", file));

        // check with new permission.
        if ((android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), cameraStoragePermissions[0])
                == PackageManager.PERMISSION_GRANTED)
            && (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), cameraStoragePermissions[1])
                == PackageManager.PERMISSION_GRANTED)) {
            startActivityForResult(intent, option);
            CommonUtilities.keypadVisibleFlag = true;
            CommonUtilities.popupShownFlag = true;
        } else {
            AlertDialog.Builder alertDialogBuilder;
            String keyLabel;

            // When both ActivityCompat.shouldShowRequestPermissionRationale checks are false, the flag stored under the camera permission name
            // decides the next step. If it is unset, the permissions are requested with code 100.
            // If it is set, app settings are offered with code 101.
            if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraStoragePermissions[0])
                && !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraStoragePermissions[1])) {

                boolean firstTimePermissionRequest =
                    permissionPrefs.getBoolean(cameraStoragePermissions[0],false);

                if (!firstTimePermissionRequest) {
                    requestPermissions(cameraStoragePermissions,100);
                } else {
                    alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertDialogBuilder.setCustomTitle(title);
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Pruksa" +
                        "<br/><b>Storage</b>" +
                        "<br/>This lets Pruksa storage and access information like photos on your phone and its SD card." +
                        "<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                    keyLabel = "APP SETTINGS";
                    alertDialogBuilder.setPositiveButton(keyLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Marks the trip to settings, so onResume or the code-101 result can
                            // open the camera once the user comes back.
                            returnedFromSettings = true;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialogBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialogBuilder.show();
                }
            } else {
                alertDialogBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertDialogBuilder.setCustomTitle(title);
                String deniedLabel;
                // The message describes the permission whose ActivityCompat.shouldShowRequestPermissionRationale check is true. When both are
                // true it describes both. ALLOW passes both permissions with code 100.
                if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraStoragePermissions[0]))
                {
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Pruksa storage and access information like photos on your phone and its SD card."));
                    deniedLabel = "You denied storage access";
                } else if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraStoragePermissions[1]))
                {
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Pruksa<br/>"));
                    deniedLabel = "You denied camera access";
                } else {
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Pruksa<br/><b>Storage</b><br/>This lets Pruksa storage and access information like photos on your phone and its SD card."));
                    deniedLabel = "You denied camera and storage access";
                }
                keyLabel = "ALLOW";
                alertDialogBuilder.setPositiveButton(keyLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(cameraStoragePermissions,100);
                    }
                });
                final String denyLabel = deniedLabel;
                alertDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        Toast.makeText(getActivity(), denyLabel, Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialogBuilder.show();
            }

            // The flag is stored after every path that did not open the camera. Trace: on the
            // first denied call both rationales are false and the flag is unset, so the system is
            // asked with code 100 and the flag is then set. If the user then refuses for good,
            // both rationales stay false, and the next call finds the flag set and offers app
            // settings with code 101.
            SharedPreferences.Editor permissionEditor = permissionPrefs.edit();
            permissionEditor.putBoolean(cameraStoragePermissions[0],true);
            permissionEditor.commit();
        }
    }

    /**
     * Storage only. When the check reports PERMISSION_GRANTED the gallery opens, with option 2 for
     * the visitor photo or 5 for the ID image. Otherwise a true ActivityCompat.shouldShowRequestPermissionRationale check gives an explanation
     * with a retry under 102, a first attempt requests under 102 directly, and later attempts
     * offer app settings under 103.
     */
    public void pickPhoto(int option) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), cameraStoragePermissions[1])
            == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(intent, option);
            CommonUtilities.popupShownFlag = true;
        } else {
            AlertDialog.Builder alertDialogBuilder;
            String keyLabel;

            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraStoragePermissions[1]))
            {
                alertDialogBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertDialogBuilder.setCustomTitle(title);
                alertDialogBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Pruksa storage and access information like photos on your phone and its SD card."));
                keyLabel = "ALLOW";
                alertDialogBuilder.setPositiveButton(keyLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},102);
                    }
                });
                alertDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialogBuilder.show();
            }
            else if (!permissionPrefs.getBoolean(cameraStoragePermissions[1],false))
            {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            }
            else
            {
                alertDialogBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertDialogBuilder.setCustomTitle(title);
                alertDialogBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Pruksa storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                keyLabel = "APP SETTINGS";
                alertDialogBuilder.setPositiveButton(keyLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialogBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialogBuilder.show();
            }
            SharedPreferences.Editor permissionEditor = permissionPrefs.edit();
            permissionEditor.putBoolean(cameraStoragePermissions[1],true);
            permissionEditor.commit();
        }
    }

    /**
     * Builds the three-row ID type list, hides its prompt row in the dropdown and preselects a row
     * from the arguments. The listener shows one of the two input layouts for rows 1 and 2 and
     * leaves both as they are for row 0.
     */
    public void setupIdTypeSpinner() {
        this.idTypeOptions = new String[3];
        this.idTypeOptions[0] = getResources().getString(R.string.txt_select_type);
        this.idTypeOptions[1] = getResources().getString(R.string.txt_id_license);
        this.idTypeOptions[2] = getResources().getString(R.string.txt_passport);

        // set onitemselectedlistener
        idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                if (position == 1) {
                    idLicenseLayout.setVisibility(View.VISIBLE);
                    passportLayout.setVisibility(View.GONE);
                }
                else if (position == 2) {
                    idLicenseLayout.setVisibility(View.GONE);
                    passportLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // workaround
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_with_front_change, idTypeOptions) {

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View v;
                if (position == 0) {
                    // Hide first row
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    // convertView is not reused, because a recycled view might be the zero-height
                    // row-0 TextView. Passing null makes the adapter inflate a fresh row.
                    v = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return v;
            }

        };

        // Set spinner
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        idTypeSpinner.setAdapter(adapter);
        // The ID number wins over the passport. A passport stored as the text null counts as
        // non-empty here, although initViews shows it as an empty box.
        if(!idLicenseNo.equals("")) {
            idLicenseLayout.setVisibility(View.VISIBLE);
            passportLayout.setVisibility(View.GONE);
            idTypeSpinner.setSelection(1);
        } else if (!passportNo.equals("")) {
            idLicenseLayout.setVisibility(View.GONE);
            passportLayout.setVisibility(View.VISIBLE);
            idTypeSpinner.setSelection(2);
        }else {
            idLicenseLayout.setVisibility(View.GONE);
            passportLayout.setVisibility(View.GONE);
            idTypeSpinner.setSelection(0);
        }

    }

    /**
     * Row 0 holds the visitor's current nationality, or Malaysian when it is empty. It is followed
     * by each stored country's nationality, or the country's code when that text is blank.
     */
    public void setupNationalitySpinner() {
        // get data
        DatabaseHandler dbHandler = new DatabaseHandler(getActivity());
        List<Country> country = dbHandler.getAllCountries();
        List<String> nationality = new ArrayList<String>();
        nationality.add(this.nationality.equals("") ? "Malaysian" : this.nationality);
        for (Country cn : country) {
            String nationality_value = cn.getNationality();
            String nationality_code = cn.getCode();
            if(nationality_value.trim().equals(""))
            {
                nationality.add(nationality_code);
            } else {
                nationality.add(nationality_value);
            }
        }

        // remove duplicates
        for (int i = 0; i < nationality.size(); ++i) {
            for (int j = i + 1; j < nationality.size(); ) {
                if (nationality.get(i).equals(nationality.get(j))) {
                    nationality.remove(j);
                } else {
                    j++;
                }
            }
        }

        // workaround
        nationalityAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_with_front_change, nationality) {

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View v;
                // Row 0 is hidden from the dropdown but stays the default selection, so the closed
                // spinner shows the current nationality until another row is picked.
                if (position == 0) {
                    // Hide first row
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    v = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };

        // Set spinner
        nationalityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nationalitySpinner.setAdapter(nationalityAdapter);
        nationalitySpinner.setTitle(getResources().getString(R.string.txt_nationality));
    }

    /**
     * Wires the controls. A tap on the photo opens the source dialog with the visitor-photo codes,
     * Next runs Submit, and the license button opens the ID type dialog leading to camera code 4.
     * Read ID runs the saved reader, and the back button runs the stack-based navigation.
     * Exceptions from Submit and Read ID are logged and go no further.
     */
    public void setupClickListeners() {
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoSourceDialog("");
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    handleButton("Submit");
                } catch (Exception e) {
                    Log.e("EditVisitor", "Error :" + e);
                }
            }
        });

        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Back navigation depends on the back stack depth. With 3 entries after the QR
                // scanner, it pops through entry 1 and shows a fresh scanner. With 2 entries, it
                // pops through entry 0 and shows a fresh scanner. Otherwise it records
                // "ScanQRActivity" as the previous tag and calls popBackStack() on the manager.
                int stackcount = getActivity().getSupportFragmentManager().getBackStackEntryCount();

                if (stackcount == 3) {
                    if (SecurityHomeActivityBM.previousFragmentTag.equals("ScanQRActivity")) {

                        Fragment fragment = null;

                        // ScanQRcodeFragment2 is used from Android M up, and ScanQRcodeFragment
                        // below it.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            fragment = new ScanQRcodeFragment2();
                        } else {
                            fragment = new ScanQRcodeFragment();
                        }

                        // The pop is queued before the add is committed, so the fresh scanner
                        // lands on the shortened stack and this form is hidden under it.
                        popToFragment(1);

                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                        final FragmentTransaction trans = fragmentManager.beginTransaction();
                        trans.hide(EditVisitor1Fragment.this);
                        trans.add(R.id.frame_container, fragment);
                        trans.addToBackStack("EditVisitor");
                        trans.commit();
                    } else {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                } else if (stackcount == 2) {
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        popToFragment(0);
                        Fragment fragment = new ScanQRcodeFragment2();
                        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                        final FragmentTransaction trans = fragmentManager.beginTransaction();
                        trans.hide(EditVisitor1Fragment.this);
                        trans.add(R.id.frame_container, fragment);
                        trans.addToBackStack("EditVisitor");
                        trans.commit();
                    } else {
                        popToFragment(0);
                        Fragment fragment = new ScanQRcodeFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                        final FragmentTransaction trans = fragmentManager.beginTransaction();
                        trans.hide(EditVisitor1Fragment.this);
                        trans.add(R.id.frame_container, fragment);
                        trans.addToBackStack("EditVisitor");
                        trans.commit();
                    }
                } else {
                    SecurityHomeActivityBM.previousFragmentTag = "ScanQRActivity";
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        // read card button
        readIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    handleButton("ReadID");
                }
                catch (Exception e){
                    Log.e("EditVisitor", "Error :" + e);
                    Log.e("EditVisitor", "Error :" + e);
                }

            }
        });

        setLdLicenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIdTypeDialog();
            }
        });

    }

    /**
     * Builds the gender list with a hidden prompt row, preselects M or F from gender in any letter
     * case, and keeps gender in step with the spinner afterward.
     */
    public void setupGenderSpinner() {
        // get data
        this.genderOptions = new String[3];
        this.genderOptions[0] = getResources().getString(R.string.txt_gender);
        this.genderOptions[1] = getResources().getString(R.string.txt_male);
        this.genderOptions[2] = getResources().getString(R.string.txt_female);

        // set onitemselectedlistener
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Row 1 sets M and row 2 sets F. The default picture follows only while
                // photoChosen is false, and row 0 changes nothing.
                if (position == 1) {
                    gender = "M";
                    if(photoChosen) {
                        return;
                    } else {
                        photoView.setImageResource(R.drawable.default_photo_male_visitor);
                    }
                }
                else if (position == 2) {
                    gender = "F";
                    if(photoChosen) {
                        return;
                    } else {
                        photoView.setImageResource(R.drawable.default_photo_female_visitor);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // workaround
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_with_front_change, genderOptions) {

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View v;
                if (position == 0) {
                    // Hide first row
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    v = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };

        // Set spinner
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(adapter);

        // The listener is attached before the selection, so selecting the initial row also runs it
        // and can set the default picture.
        if(gender.equalsIgnoreCase("M")) {
            genderSpinner.setSelection(1);
        } else if(gender.equalsIgnoreCase("F")) {
            genderSpinner.setSelection(2);
        } else {
            genderSpinner.setSelection(0);
        }
    }

    /**
     * Runs OCR on the cropped ID photo and fills the name and ID fields. The OCR runs in the
     * background step, so ocrName and ocrIc are set by the time onPostExecute reads them.
     */
    private OCRCardReader ocrReader;
    /**
     * Receives the bitmap, crop flag and card type through its constructor, and doInBackground
     * reads them from there. The task is started from the camera result for code 4.
     */
    private class getOCRTask extends AsyncTask<Void, Void, Void> {
        Bitmap bitmap;
        boolean useCrop;
        int ocrSide;

        getOCRTask(Bitmap bitmap, boolean useCrop, int ocrSide) {
            this.bitmap = bitmap;
            this.useCrop = useCrop;
            this.ocrSide = ocrSide;
        }

        /**
         * runOcr's status is not used here. A result shows up only through ocrName and ocrIc.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // do OCR
            runOcr(bitmap, ocrDetails, useCrop, ocrSide);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Closes the capturing dialog shown in onActivityResult before the fields are filled.
            dismissDialog();

            // An empty name becomes -. Otherwise dots, backslashes and slashes are removed, e.g.
            // A.B/C becomes ABC.
            if (ocrName == null || ocrName.isEmpty()) {
                nameEdit.setText("-");
            }
            else {
                nameEdit.setText(ocrName.replace(".","").replace("\\","").replace("/",""));
            }

            // An empty ID becomes -. Otherwise spaces are removed, e.g. 12 34 56 becomes 123456.
            if (ocrIc == null || ocrIc.isEmpty()) {
                idLicenseEdit.setText("-");
            }
            else {
                idLicenseEdit.setText(ocrIc.replace(" ", ""));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // OCRCardReader is an Activity, whose constructor needs the main thread's looper.
            ocrReader = new OCRCardReader();
        }
    }
}
