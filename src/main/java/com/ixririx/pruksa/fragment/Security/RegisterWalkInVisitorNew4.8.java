package com.ixririx.pruksa.fragment.Security;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.m;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import b.h.a.a.v;

import com.calsanix.reader.myid.MyID;
import com.calsanix.reader.myid.d_2;
import com.calsanix.reader.myid.e_2;
import com.calsanix.reader.myid.f;
import com.ixririx.pruksa.BLE_lift.BleEncryptUtils;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.cardreader.ft_reader;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import java.io.File;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class RegisterWalkInVisitorNew4 extends m {

    SessionManager sessionManager;
    String currentVisitorId, displayName, countryText, hostNameText, visitorHost;
    String frontImagePath, backImagePath;
    private MyID myIdReader;
    private SharedPreferences sharedPrefsStore;
    private SharedPreferences cropPrefs;
    private String apiAddWalkInVisitor4 = "addWalkInVisitor4";
    private String apiCheckInVisitor2 = "checkInVisitor2";
    private String apiCheckVisitorBlacklist = "checkVisitorBlacklist";
    private String apiGetVisitorPreviousVisit2 = "getVisitorPreviousVisit2";
    private int maxRetries, day, month;
    private AlertDialog dialog;
    private String cardTypeText, autoFillFlag;

    private boolean isIdCardFlow, isFromVisitorList;

    private String email, secondaryIdText, dateText, phoneText, purposeText, reasonText, occupationText, placeText, floorText, idNumber, cardRecordText, accessCode;
    private String dayText, zoneText, visitorSubtype, cardMessageText, passportStatusText, licenseStatusText, nameText, idNoInputText, photoPathText;
    private String hostId, company2, idNumber2, additionalText;
    private String phoneNoText, companyNameText, addressInputText, countryCodeText, idNoValue, visitPurposeText, telText, profileExtraFieldsJson;
    private String departmentName = "", company = "", ocrAddressText = "", imageId = "";
    String[] cameraPermissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private BleEncryptUtils bleEncryptUtils;
    private boolean cameraRequested = false;
    private AccountSettingManager accountSettings;
    HashMap<String, Object> dataMap;
    private ft_reader ftReader;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private PendingIntent pendingIntent;
    ArrayList<BluetoothDevice> bluetoothDevices;
    OutputStream outputStream;
    v requestParams = new v();

    String combinedText = "";
    private String callerTag = "", tokenText = "", sessionTokenText = "", idNoOrCarPlate = "", dataHasChanged = "", lastVisitDate = "";
    ArrayList<HashMap<String, Object>> visitorHistory = new ArrayList<>();
    private String cardFlag = "";
    private ArrayList<HashMap<String, Object>> cachedVisitors = new ArrayList<>();
    private ControlFrgHandler controlHandler;

    /**
     * Holds the fragment only through a WeakReference, so queued messages do not keep it alive.
     * Messages that arrive after it has been collected are dropped.
     */
    private static class ControlFrgHandler extends Handler {
        private WeakReference<RegisterWalkInVisitorNew4> activityRef;

        ControlFrgHandler(RegisterWalkInVisitorNew4 rwivn) {
            activityRef = new WeakReference<>(rwivn);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RegisterWalkInVisitorNew4 rwivn = activityRef.get();
            if (null != rwivn) {
                switch (msg.what) {
                    case -6688:
                        rwivn.onOpenDoorFailed();
                        break;
                    // Codes 888, 200, 6688, -10 and 16 are accepted and deliberately ignored. Only
                    // -6688 and 8787 trigger any work.
                    case 888:
                        break;
                    case 200:
                        break;
                    case 6688:
                        break;
                    case -10:
                        break;
                    case 16:
                        break;
                    case 8787:
                        // Disconnects only when the static zkBluetoothDevice is set and
                        // bluetoothManager2 reports a live connection. Otherwise message 8787 does
                        // nothing.
                        if (RegisterWalkInVisitorNew4.zkBluetoothDevice != null && rwivn.bluetoothManager2.isConnected())
                            rwivn.bluetoothManager2.disconnect(true);
                        break;
                }
            }
        }
    }

    @Override
    public void c(Bundle b) {
        super.c(b);


        // "permissionStatus" only records whether the camera permission was ever requested. It is
        // read and written in captureImage.
        cropPrefs = d().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        sharedPrefsStore = d().getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);
        sessionManager = new SessionManager(d().getApplicationContext());
        HashMap<String, String> values = sessionManager.getUserDetails();
        // Field names do not follow the session keys: "token" goes to currentVisitorId, "userid"
        // to countryText, "companyid" to hostNameText and "condoid" to visitorHost.
        currentVisitorId = values.get("token");
        countryText = values.get("userid");
        hostNameText = values.get("companyid");
        visitorHost = values.get("condoid");
        displayName = values.get("companyname");


        Bundle bundle = i();
        // FRAGMENT_FROM_ROOT must be present, because callerTag is compared with equals() without
        // a null check.
        callerTag = bundle.getString("FRAGMENT_FROM_ROOT");
        dayText = bundle.getString("residentId");
        zoneText = bundle.getString("residentName");
        visitorSubtype = bundle.getString("unitNo");
        cardMessageText = bundle.getString("propertyId");
        passportStatusText = bundle.getString("residentMobile");
        licenseStatusText = bundle.getString("ownerMobile");
        lastVisitDate = bundle.getString("previousVisitDate");
        visitorHistory = (ArrayList<HashMap<String, Object>>) bundle.getSerializable("visitorPassValue");
        nameText = bundle.getString("visitPurpose");
        idNoInputText = bundle.getString("withVehicle");
        photoPathText = bundle.getString("noOfVisitor");
        // Both QR callers read the same qr* keys. isIdCardFlow is true only for ScanQRcodeFragment
        // and isFromVisitorList only for ScanQRcodeFragment2, so at most one of them is set.
        if (callerTag.equals("ScanQRcodeFragment") || callerTag.equals("ScanQRcodeFragment2")) {
            email = bundle.getString("visitorId");
            idNumber = bundle.getString("visitorName");
            secondaryIdText = bundle.getString("qrDrivingLicenseId");
            dateText = bundle.getString("qrVisitorGender");
            phoneText = bundle.getString("qrVisitorPhoto");
            purposeText = bundle.getString("qrVisitorIdPhoto");
            reasonText = bundle.getString("qrVisitorMobile");
            occupationText = bundle.getString("qrVisitorIdType");
            placeText = bundle.getString("qrVisitorPass");
            floorText = bundle.getString("qrInputNo");
            cardRecordText = bundle.getString("qrVisitorToken");

            // company takes the qrInputNo value, and accessCode takes the visitorId.
            company = floorText;
            accessCode = email;
            isIdCardFlow=callerTag.equals("ScanQRcodeFragment");
            isFromVisitorList=callerTag.equals("ScanQRcodeFragment2");
        } else if (idNoInputText != null && idNoInputText.equalsIgnoreCase("Y")) {
            company = bundle.getString("carPlateNo");
        }

        idNoOrCarPlate = bundle.getString("idNoOrCarPlate");
        dataHasChanged = bundle.getString("previousDataHasChanged");
        autoFillFlag = bundle.getString("has_previous_data");
        // visitor_info and visitation_info are read only when has_previous_data is "Y". Otherwise
        // tokenText and sessionTokenText keep their empty defaults.
        if (autoFillFlag != null && autoFillFlag.equalsIgnoreCase("Y")) {
            tokenText = bundle.getString("visitor_info");
            sessionTokenText = bundle.getString("visitation_info");
        }

        // For vstPrfFrg this replaces any accessCode set above with the profile's visitorId.
        if (callerTag.equals("vstPrfFrg")){
            accessCode = bundle.getString("visitorId");
            phoneNoText = bundle.getString("visitorName");
            companyNameText = bundle.getString("visitorIdNumber");
            addressInputText = bundle.getString("visitorMobile");
            countryCodeText = bundle.getString("visitorGender");
            idNoValue = bundle.getString("visitorCarPlate");
            visitPurposeText = bundle.getString("visitorIdPhoto");
            telText = bundle.getString("visitorPhoto");
            profileExtraFieldsJson = bundle.getString("visitorExtraField");
        }

        Log.d("RegisterWalkInVisitorNew4", "bundle: " + bundle);



        prepareTessData();
        // Defaults to an empty string when the OCR setting was never saved.
        cardFlag = sharedPrefsStore.getString("ocrIsEnabled", "");
        loadOcrSettings();

        bleEncryptUtils = new BleEncryptUtils();
        cachedVisitors = accountSettings.getInterlinkedHardwares(d());
        controlHandler = new ControlFrgHandler(this);
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) d().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    public void initReader() {
        myIdReader.a(new e_2() {
            @Override
            public void a(String string, short n) {
                // Status logged as "inserted": closes the waiting dialog and reads the card in the
                // background, using the string from the reader.
                if (n == 8195) {
                    Log.d("RegisterWalkInVisitorNew4","inserted");
                    if (dialog != null && dialog.isShowing()){
                    }
                    dialog.dismiss();
                    new readCard().execute(string);
                } else if (n == 8193) {
                    Log.d("RegisterWalkInVisitorNew4","no reader");
                    Intent i = new Intent("com.ixririx.pruksa.fragment.Security");
                    d().sendBroadcast(i);
                    if (dialog != null && dialog.isShowing()){
                    }
                    dialog.dismiss();
                    showInsertDialog("READER");
                } else if (n == 8194) {
                    Log.d("RegisterWalkInVisitorNew4", "no card");
                    Intent i = new Intent("com.ixririx.pruksa.fragment.Security");
                    d().sendBroadcast(i);
                    showInsertDialog("CARD");
                }
            }
        });

        myIdReader.a(new f() {
            @Override
            public void a(UsbDevice usbDevice) {
                UsbManager manager = (UsbManager) d().getSystemService(Context.USB_SERVICE);
                // The grant result arrives as a broadcast with action
                // com.android.example.USB_PERMISSION. Both the request code and the flags are 0.
                PendingIntent pi = PendingIntent.getBroadcast(d(), 0, new Intent("com.android.example.USB_PERMISSION"), 0);
                manager.requestPermission(usbDevice, pi);
            }
        });

        Log.d("RegisterWalkInVisitorNew4","end");

        try {
            Log.d("RegisterWalkInVisitorNew4","start init");
            myIdReader.a(d(), true);
            Log.d("RegisterWalkInVisitorNew4","end init");
        } catch (d_2 e) {
            e.printStackTrace();
        }
    }

    public void toggleKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) d().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }


    /**
     * Uses only the first USB device the manager lists. The second loop looks that same device up
     * again by name.
     */
    public  void readFtReader()
    {

        usbManager = (UsbManager) d().getSystemService(Context.USB_SERVICE);
        String mMdevname = null;

        // only the first attached USB device is used
        Iterator<UsbDevice> iterator = usbManager.getDeviceList().values().iterator();
        while (iterator.hasNext()) {
            UsbDevice device = (UsbDevice) iterator.next();
            mMdevname = device.getDeviceName();
            Log.d("CardReader", "deviceName =>" + mMdevname);
            break;
        }
        if (null != mMdevname) {
            iterator = usbManager.getDeviceList().values().iterator();
            while (iterator.hasNext()) {
                UsbDevice device = (UsbDevice) iterator.next();
                if (mMdevname.equals(device.getDeviceName())) {

                    // Closes any earlier reader before replacing it, so two instances never hold
                    // the device at once.
                    if (ftReader != null) {
                        ftReader.close();
                    }
                    usbDevice = device;
                    if (!usbManager.hasPermission(usbDevice)) {
                        // ask the user to authorize access to this device
                        usbManager.requestPermission(usbDevice, pendingIntent);
                    }
                    // requestPermission returns before the user answers, so a first call without
                    // permission stops here. The method has to be called again once access is
                    // granted.
                    if (!usbManager.hasPermission(usbDevice)) {
                        return;
                    }
                    ftReader = new ft_reader(usbManager, usbDevice);
                    break;
                }
            }
        }

        // With no USB device attached, ftReader keeps its previous value. An exception from open()
        // lands in the catch and shows the retry alert.
        try {

            ftReader.open();
            Log.d("CardReader", "open success ");
            Log.d("CardReader", "ManufacturerName: " + ftReader.getManufacturerName());
            Log.d("CardReader", "Reader: " + ftReader.getReaderName());
            Log.d("CardReader", "DK Version:" + ftReader.getDkVersion());

            byte buff[] = new byte[512];
            int[] len = new int[1];
            ftReader.getReaderVersion(buff, len);
            // The first two bytes are the major and minor version. For example, buff {3, 5} logs
            // "Reader Version:3.5".
            int h = buff[0];
            int l = buff[1];
            Log.d("CardReader", "Reader Version:" + h + "." + l);

            ftReader.setHandler(ftReaderHandler);
            // 1 means a card is present, 2 unknown and 3 absent. Any other value produces no
            // message.
            int i = ftReader.getCardStatus();
            if (i == 1) { // Exist card

                if (ftReader.powerOn() == 0) { //Power on success .
                    Log.d("CardReader", "powerOn success !");
                    // Data is read only after powerOn returns 0.
                    new getFtReaderData().execute();
                } else { //Power on failed.
                    Log.d("CardReader", "powerOn failed !");
                }
            } else if (i == 2) {
                CommonUtilities.showAlert(d(), "IFD card unknown", false);
            } else if (i == 3) {
                CommonUtilities.showAlert(d(), "IFD card absent", false);
            }
        } catch (Exception e) {
            Log.d("CardReader", "Error : " + e.getMessage());

            CommonUtilities.showAlert(d(), "Failed.Please try again.", false);
        }
    }

    public void captureImage(int imageAttempt) {

        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // Timestamp with one-second resolution. Two captures within the same second produce the
        // same "img_<14 digits>.jpg" name and the same file.
        imageId = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTimeInMillis());

        Log.d("RegisterWalkInVisitorNew4", "photoTime : " + imageId);
        String name = "img_" + imageId + ".jpg";
        File storagePath = new File(Environment.getExternalStorageDirectory(), name);

        // The authority must match the FileProvider declared for the app. getUriForFile throws
        // IllegalArgumentException if the file lies outside its configured paths.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                d(),
                "com.ixririx.pruksa.provider",
                storagePath));
        // 0 is PackageManager.PERMISSION_GRANTED. The camera starts only when both camera and
        // storage are granted, and imageAttempt is passed on unchanged with the intent.
        if (ContextCompat.checkSelfPermission(d(), cameraPermissions[0]) == 0
                && ContextCompat.checkSelfPermission(d(), cameraPermissions[1]) == 0) {
            showCapturingDialog();
            a(intent, imageAttempt);
            // These flags are set only on the path where the camera is actually launched.
            CommonUtilities.keypadVisibleFlag = true;
            CommonUtilities.popupShownFlag = true;
        } else {

            // A rationale is shown when at least one permission was denied without "don't ask
            // again". If the camera needs no rationale, the storage permission must be the one
            // denied, and the reverse.
            if (ActivityCompat.shouldShowRequestPermissionRationale(d(), cameraPermissions[0]) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(d(), cameraPermissions[1])) {
                //Show an expanation to the user *asynchronously* -- don't block
                //this thread waiting for the user's response! After the user
                //sees the explanation, try again to request the permission

                AlertDialog.Builder builder = new AlertDialog.Builder(d());
                TextView title = new TextView(d());
                title.setText(u().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(u().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                String text = "You denied camera access";
                if (!ActivityCompat.shouldShowRequestPermissionRationale(d(), cameraPermissions[0])) {
                    text = "You denied storage access";
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Estateline storage and access " +
                            "information like photos on your phone and its SD card."));
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(d(), cameraPermissions[1])) {
                    text = "You denied camera access";
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Estateline" + "<br/>"));
                } else {
                    text = "You denied camera and storage access";

                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Estateline<br/>" +
                            "<b>Storage</b><br/>This lets Nestwell storage and access " +
                            "information like photos on your phone and its SD card."));
                }
                final String toastText = text;
                builder.setPositiveButton("ALLOW",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Asks again with request code 100, the same code used for the
                                // first direct request.
                                a(cameraPermissions, 100);
                            }
                        });
                builder.setNegativeButton("DENY",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                                Toast.makeText(d(), toastText, Toast.LENGTH_SHORT).show();
                            }
                        });

                builder.show();

            } else if (!cropPrefs.getBoolean(cameraPermissions[0], false)) {

                // first request: ask for the permissions directly
                a(cameraPermissions, 100);
            } else {
                // Reached when a request was made before and no rationale is due, which means the
                // system will no longer prompt. The user is sent to the app settings instead.
                AlertDialog.Builder builder = new AlertDialog.Builder(d());
                TextView title = new TextView(d());
                title.setText(u().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(u().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                // Message
                builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Nestwell<br/>" +
                        "<b>Storage</b><br/>This lets Nestwell storage and access " +
                        "information like photos on your phone and its SD card.<br/><br/>" +
                        "To enable this, click App Settings below and activate Camera, " +
                        "Storage under the Permissions menu."));

                builder.setPositiveButton("APP SETTINGS",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Marks that the user left for the settings screen, which is
                                // opened with request code 101.
                                cameraRequested = true;
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package",
                                        d().getPackageName(), null);
                                intent.setData(uri);
                                a(intent, 101);
                                Toast.makeText(d(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                            }
                        });
                builder.setNegativeButton("NOT NOW",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                                Toast.makeText(d(), "You denied camera access", Toast.LENGTH_SHORT).show();
                            }
                        });

                builder.show();
            }

            // Written on every denied path, so every later denial skips the direct-request branch
            // above. commit() writes synchronously.
            SharedPreferences.Editor e = cropPrefs.edit();
            e.putBoolean(cameraPermissions[0], true);
            e.commit();
        }
    }

    /**
     * Starts the upload only when the network is available and the host answers. Each failure
     * shows its own alert and starts no task.
     */
    public void submitWalkInVisitor() {
        if (CommonUtilities.isNetworkAvailable((Context) d())) {
            if (CommonUtilities.isHostReachable()) {
                // Arguments are positional. Note that backImagePath comes before frontImagePath.
                addVisitor4 task = new addVisitor4(apiAddWalkInVisitor4,
                        currentVisitorId, day, month, hostId, company2, departmentName, cardTypeText,
                        idNumber2, idNoInputText, idNoOrCarPlate, ocrAddressText,
                        additionalText, nameText, maxRetries, backImagePath, frontImagePath, combinedText);
                task.execute();
                // Reset only after a task has been started.
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.onConnectionError();
                CommonUtilities.showAlert(d(),
                        u().getString(R.string.lost_connection_to_host), false);
                return;
            }

        } else {
            CommonUtilities.onConnectionError();
            CommonUtilities.showAlert(d(),
                    u().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * The object d() returns must be an android.support.v7.app.m, otherwise these casts throw
     * ClassCastException.
     */
    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) d().findViewById(R.id.toolbar);

        ((android.support.v7.app.m) d()).a(toolbar);
        ((android.support.v7.app.m) d()).i().d(false);
        ((android.support.v7.app.m) d()).i().f(false);
        ((android.support.v7.app.m) d()).i().e(false);

    }

    public void checkBlacklist() {
        if (CommonUtilities.isNetworkAvailable((Context) d())) {
            if (CommonUtilities.isHostReachable()) {
                // Checks the blacklist with idNumber2 for hostId, behind the same network and host
                // guard as the submission.
                checkVisitorBlacklistTask checkVisitorBlacklistTask = new checkVisitorBlacklistTask(apiCheckVisitorBlacklist, currentVisitorId, hostId, idNumber2);
                checkVisitorBlacklistTask.execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.onConnectionError();
                CommonUtilities.showAlert(d(),
                        u().getString(R.string.lost_connection_to_host), false);
                return;
            }

        } else {
            CommonUtilities.onConnectionError();
            CommonUtilities.showAlert(d(),
                    u().getString(R.string.no_internet_connection), false);
        }
    }

}
