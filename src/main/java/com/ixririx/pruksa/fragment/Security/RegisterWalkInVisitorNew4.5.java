package com.ixririx.pruksa.fragment.Security;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calsanix.reader.myid.MyID;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.cardreader.br_reader;
import com.ixririx.pruksa.cardreader.ft_reader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class RegisterWalkInVisitorNew4 extends Fragment {

    private SharedPreferences.Editor prefsEditor;
    private String autoFillFlag;
    private String apiCheckInVisitor2 = "checkInVisitor2";
    String combinedText = "";
    String backImagePath;
    String companyValue;
    private boolean icHeadCropped = false;
    private boolean isFaceCaptured = false;
    private boolean isCameraActive = false;
    private String imageId = "";
    private String callerTag = "";
    private String documentType = "";
    private String addressText;
    private ArrayList<HashMap<String, Object>> profileExtraFieldList = new ArrayList<>();
    private String cardFlag = "";
    private SharedPreferences prefs;
    private br_reader cardReader;
    private MyID myIdReader;
    private ft_reader ftReader;
    Boolean hasCardReader;
    private String cardNumber;
    private String cardIdNumber;
    InputStream imageStream;

    public Bitmap drawTextOnBitmap(Bitmap bitmap, String text) {

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Log.d("RegisterWalkInVisitorNew4", "w: " + w + " h: " + h);

        // The text is drawn on a new bitmap of the same size and config, so the passed bitmap is
        // left unchanged.
        Bitmap result = Bitmap.createBitmap(w, h, bitmap.getConfig());

        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, null);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.SERIF);

        int getDensity = getResources().getDisplayMetrics().densityDpi;

        float textSize = 0;

        // There are three density bands: up to 265, 266 to 330, and 331 to 500. Above 500 no
        // branch sets a size, so the paint keeps its default text size.
        if(getDensity <= 265) {

            if(documentType.equals("PASSPORT")) {
                textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 85, getResources().getDisplayMetrics());
            } else if(documentType.equals("IC") && icHeadCropped) {
                // companyValue must be non-null whenever this branch or a later length check runs.
                // Names over 14 characters get a smaller size.
                if(companyValue.length() <= 14) {
                    textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 65, getResources().getDisplayMetrics());
                } else {
                    textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, getResources().getDisplayMetrics());
                }
            } else if (documentType.equals("LICENSE") && isFaceCaptured) {
                if(companyValue.length() <= 14) {
                    textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 65, getResources().getDisplayMetrics());
                } else {
                    textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, getResources().getDisplayMetrics());
                }
            } else {
                textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 70, getResources().getDisplayMetrics());
            }
            paint.setTextSize(textSize);
        } else if (getDensity <= 500 && getDensity > 330) {

            // With cardFlag "N" or no back image, a fixed size is used and companyValue is never
            // read.
            if(cardFlag.equals("N") || backImagePath == null) {
                textSize = 7;
            } else {
                if (companyValue.length() > 14) {
                    textSize = 17;
                } else {
                    textSize = 25;
                }
            }
            // The chosen size is in sp and becomes pixels here. At 480 dpi with the default font
            // scale, 25 sp is 75 px.
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics());
            paint.setTextSize(textSize);
        } else if (getDensity <= 330 && getDensity > 265) {

            if(cardFlag.equals("N") || backImagePath == null) {
                textSize = 11;
            } else {
                if (companyValue.length() > 14) {
                    textSize = 10;
                } else {
                    textSize = 16;
                }
            }
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics());
            paint.setTextSize(textSize);
        }


        paint.setAntiAlias(true);
        paint.setUnderlineText(false);

        canvas.save();

        // Integer division runs before the float multiply: for w = 1000, 1000 / 16 = 62, then 62 *
        // 1.3 = 80.6. The h / 16 and h / 23 offsets below are truncated the same way.
        float x = w / 16 * 1.3f;
        float y = h / 16 * 12;

        // Tilts the text 20 degrees counterclockwise around (x, y). The save/restore pair limits
        // the rotation to this drawing.
        canvas.rotate(-20, x, y);

        paint.setStyle(Paint.Style.FILL);

        // A 330-pixel-wide image always uses its own x offset, whatever the density or card flag.
        if(w == 330) {
            canvas.drawText(text, w / 16 * 3, y, paint);
        } else {
            if(getDensity <= 265 && cardFlag.equals("Y")) {

                if ((documentType.equals("IC") && icHeadCropped) || (documentType.equals("LICENSE") && isFaceCaptured) || (documentType.equals("PASSPORT") && isCameraActive)) {
                    canvas.drawText(text, w / 16 * 2.5f, h / 23 * 17, paint);
                } else {
                    canvas.drawText(text, w / 9 * 2.5f, h / 23 * 15, paint);
                }

            } else if(getDensity <= 265 && cardFlag.equals("N")) {
                canvas.drawText(text, w / 19 * 3.5f, h / 23 * 16, paint);
            } else if (getDensity > 265 && cardFlag.equals("N")) {
                canvas.drawText(text, w / 16 * 1.3f, h / 16 * 10, paint);
            } else if (getDensity > 265 && cardFlag.equals("Y")){
                canvas.drawText(text, x, y, paint);
            } else {
                canvas.drawText(text, x, y, paint);
            }
        }

        canvas.restore();

        return result;
    }

    public Uri saveBitmapToGallery(Context context, Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 20, bytes);
            SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss");
            Calendar cal = Calendar.getInstance();
            // The timestamp has one-second resolution, so two saves within the same second get the
            // same title.
            imageId = s.format(cal.getTimeInMillis());
            String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "img_" + imageId + ".jpg", null);
            return Uri.parse(path);
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reg_walkin_visitor_new4, container, false);

        ((android.support.v7.app.m) getActivity()).i().i();

        try {
            UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            prefs = getActivity().getSharedPreferences("SettingPrefs", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();

            Boolean getSavedReader = prefs.getBoolean("saveReader", false);
            Log.d("RegisterWalkInVisitorNew4", "usb here");
            if(getSavedReader) {
                // readerType is stored starting at 1. A stored 1 becomes 0 and selects MyID, and a
                // missing value becomes -1 and selects no reader.
                int getReaderType = prefs.getInt("readerType", 0) - 1;
                Log.d("RegisterWalkInVisitorNew4", "getSavedReader :" + getReaderType);
                if (getReaderType == 0) {
                    myIdReader = new MyID();
                    Log.d("RegisterWalkInVisitorNew4", "reader here");
                    if (!deviceList.isEmpty()) {
                        // ask for permission on the last attached USB device
                        Iterator<UsbDevice> deviceIterator = usbManager.getDeviceList().values().iterator();
                        UsbDevice deviceForPermission = null;
                        while (deviceIterator.hasNext()) {
                            deviceForPermission = deviceIterator.next();
                        }
                        if(deviceForPermission != null) {
                            Log.d("RegisterWalkInVisitorNew4", "request permission");
                            // The grant result comes back as a broadcast with this action.
                            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent("com.android.example.USB_PERMISSION"), 0);
                            usbManager.requestPermission(deviceForPermission, mPermissionIntent);
                        }
                    }
                    // The reader starts whether or not a device was found or permission was
                    // granted.
                    startMyIdReader();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        bindViews(rootView);
        setupGenderSpinner();
        setupIdTypeSpinner();
        setupViews();
        setupPassSpinner();
        populateFromBundle();
        loadAccountSettings();
        showIdCardFields();
        loadCategoryPrefs();

        // Callers that are QR scan screens skip both the extra fields and the edit prefill.
        if (!callerTag.equalsIgnoreCase("ScanQRcodeFragment2") && !callerTag.equalsIgnoreCase("ScanQRcodeFragment")) {
            if (profileExtraFieldList != null && profileExtraFieldList.size() > 0 && !callerTag.equals("vstPrfFrg")) {
                // autoFillFlag and addressText have no initial value, so the setup calls above
                // must set them before this check. addressText is compared with the literal text
                // "null".
                if(!autoFillFlag.equals("Y") || addressText.equals("null")) {
                    addProfileExtraFields();
                }
            }

            if (callerTag.equals("vstPrfFrg")) {
                fillFormForEdit();
            }
        }

        return rootView;
    }

    public String getPathFromUri(Uri uri) {
        if (uri != null) {
            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
            cursor.moveToFirst();
            // Reads the file path from the _data column of the first row.
            return cursor.getString(cursor.getColumnIndex("_data"));
        }
        return null;
    }
}
