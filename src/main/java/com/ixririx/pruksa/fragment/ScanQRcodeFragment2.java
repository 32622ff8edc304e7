/*
 * Lets a security user identify a visitor or resident from a camera-scanned QR code or a typed
 * code, then admit, refuse or check out the visitor, and on check-out unlock any linked Bluetooth
 * lock or gate. onCreate reads the session and builds the QR detector. onCreateView builds the
 * camera source, asks for camera permission and installs the detection processor. Each code runs
 * GetResident or UserTask, and their onPostExecute picks the next dialog or screen. The tasks
 * share webRequestParams, responseMap and requestSuccess, and UserTask fills the visitor and visit
 * fields that later dialogs, bundles and check-out read.
 */
package com.ixririx.pruksa.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.BLE_lift.BLELiftService;
import com.ixririx.pruksa.BLE_lift.BleEncryptUtils;
import com.ixririx.pruksa.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.pruksa.adapter.DoorAccessNearbyDeviceAdapter;
import com.ixririx.pruksa.doorAccessBt.BIOConnectAsyncTask;
import com.ixririx.pruksa.doorAccessBt.BioBTGattAttributes;
import com.ixririx.pruksa.doorAccessBt.BioBtBusiness;
import com.ixririx.pruksa.doorAccessBt.BluetoothManagerBLE;
import com.ixririx.pruksa.doorAccessBt.BtSwitchBusiness;
import com.ixririx.pruksa.doorAccessBt.IX8ConnectAsyncTask;
import com.ixririx.pruksa.doorAccessBt.MA300ConnectAsyncTask;
import com.ixririx.pruksa.doorAccessBt.OperateCallBack;
import com.ixririx.pruksa.doorAccessBt.ZKBluetoothDevice;
import com.ixririx.pruksa.doorAccessBt.ZkBtDeviceType;
import com.ixririx.pruksa.fragment.Security.RegisterWalkInVisitorNew1;
import com.ixririx.pruksa.fragment.Security.SecurityHomeBottomMenuFragment;
import com.ixririx.pruksa.qrcode.CameraPreview2;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DownloadImageTask;
import com.ixririx.pruksa.utils.SendPushNotification;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanQRcodeFragment2 extends Fragment {

    /**
     * Inflated in onCreateView before requestCameraPermission runs. A permission that is already
     * granted starts the preview at once, and startCameraPreview looks up the preview frame inside
     * this view.
     */
    View rootView;
    private ImageButton navigateBackButton;
    /**
     * Built in onCreate for QR_CODE only and handed to the camera source in onCreateView.
     * startQrScan installs its processor, and the processor releases the detector after the first
     * hit. Every path that resumes scanning therefore calls startQrScan again.
     */
    com.google.android.gms.vision.barcode.BarcodeDetector qrDetector;
    /**
     * The action names below are sent as the sAction parameter of the WebService requests made by
     * the tasks in this class.
     */
    private String getResidentAction = "getResident";
    private String checkBlacklistAction = "checkVisitorBlacklist";
    ArrayList<HashMap<String, String>> qrList = new ArrayList<HashMap<String, String>>();
    private String updateVisitorStatusAction = "updtVisitorStatus";

    private String getVisitorAction = "getVisitor2";
    /**
     * Resident id cut from a resident code: the text between the leading character and the first
     * dash. For example "R12-34" gives "12". It is passed on to the resident screen.
     */
    private String residentIdFromQr;
    /**
     * Holds the latest search, check-out, failure or blacklist dialog. Bluetooth callbacks dismiss
     * whatever it holds before showing the next one, and checkOutHardware reads isShowing on it to
     * decide whether a success dialog may appear.
     */
    private AlertDialog statusDialog;
    /**
     * Static so the static releaseCameraPreview can read it. It turns true when a code is
     * detected. releaseCameraPreview restarts CameraPreview2 only while it is true and then clears
     * it, so a second release with no scan in between does nothing.
     */
    private static boolean cameraPreviewActive;
    /**
     * Shared by showSuccessDialog, showMessageDialog and showHtmlSuccessDialog. Each stores its
     * new dialog here, and its button dismisses whatever this field holds at click time.
     */
    private AlertDialog successDialog;
    /**
     * Raw text of the last detected or typed code. In pass check-out mode it is moved to
     * passCodeInput and set to null before the lookup, so the request's QR code parameter is null.
     */
    private String scannedCode;
    private String fragmentFromRoot = "";

    /**
     * BLE visitor checkout requires interlinked hardware (LOCK or DOOR),
     * e.g. a BLE lock or a Bluetooth door
     */
    private BluetoothManagerBLE bleManager;
    private DoorAccessNearbyDeviceAdapter nearbyDeviceAdapter;
    /**
     * Static and public. It is set when the wanted lock is found, and ControlFrgHandler
     * disconnects the lock only while it is non-null.
     */
    public static ZKBluetoothDevice selectedDevice;
    /**
     * deviceSerialNo, deviceName and deviceKind are copied from the selected lock whenever it is
     * found, either in the adapter list or by a scan.
     */
    private String deviceSerialNo;
    private String deviceName;
    private ZkBtDeviceType deviceKind;
    /**
     * Loaded once in onCreate. checkOutHardware reads the action, type, macAddress, name,
     * pairingCode, password and serialNo keys of each entry. An empty list makes a check-out end
     * with a plain success dialog.
     */
    private ArrayList<HashMap<String, Object>> interlinkHardwareList = new ArrayList<>();
    /**
     * deviceType is "DOOR" for a BLE2 gate entry and "LOCK" for any other hardware. It is set by
     * checkOutHardware and read by showCheckOutDialog to label the unlock button.
     */
    private String deviceType, checkOutAction = "CHECK_OUT";
    private AlertDialog checkOutDialog;
    /**
     * Back stack size recorded just before another screen is pushed over this one. onResume and
     * the back button treat 1 as meaning this screen was opened from the main menu.
     */
    private int backStackCount;
    private String residentId, residentName, residentGender, residentPhoto, residentUnit, residentNeighbourhoodId;
    private String propertyId;
    private String userId, userType, propertyIdOfUser;
    private SendPushNotification pushNotifier;
    /**
     * responseMap, responseArray, responseObject and requestSuccess are written in each task's
     * doInBackground and read in its onPostExecute. Only one task's result is held at a time.
     */
    HashMap<String, Object> responseMap;
    JSONArray responseArray;
    JSONObject responseObject;
    Boolean requestSuccess;
    /**
     * Visitor fields filled by UserTask from the VISITOR object of the reply. They are shown in
     * the dialogs and forwarded in the registration bundles.
     */
    private String visitorId, visitorName, visitorGender, visitorPhoto, identityPhotoUrl, visitorMobile, idType, idLicense, withVehicle, vehicleNo, visitToken, visitorPassId, visitPass, visitorExtraField;
    private String neighbourhoodId, blockstreetId, unitId, unitNo;
    /**
     * Visit fields from the VISITATION object. visitStatus, visitType, visitDate, visitTime,
     * departDate and departTime drive the admission rules in UserTask.onPostExecute.
     */
    private String visitType, totalVisitor, visitPurpose, visitStatus, visitDate, qrCodeVisit, visitTime, departDate, departTime;
    /**
     * checkInTime is set to the local time of a camera detection. UserTask then replaces it with
     * the checkin value from the reply, so after a successful lookup the bundles carry the server
     * value.
     */
    private String checkInTime, checkOutTime, checkInDuration, stayDuration, blacklisted, recurring, blacklistedFlag;
    private String visitNotifyCheckinAction = "VISIT_NOTIFY_CHECKIN";
    private AlertDialog inviteDialog;
    RequestParams requestParams = new RequestParams();
    /**
     * Used by every task below. Each put overwrites its own keys and leaves keys set by earlier
     * tasks in place.
     */
    RequestParams webRequestParams = new RequestParams();
    /**
     * Lookups from the camera run only while this is 0. checkVisitorBlacklistTask sets it to 1
     * after opening the registration screen. onCreateView resets it, and so does onResume when
     * backStackCount is 1.
     */
    private int visitStep = 0;
    /**
     * Sent as iVisitorId. It starts empty, and the camera path sets it to null in pass check-out
     * mode.
     */
    private String visitorIdInput = "";
    /**
     * Pass number in pass check-out mode. It is sent as sVisitorPassNo and placed in the
     * unused-pass message when the lookup fails.
     */
    private String passCodeInput;
    private boolean bleFlagUnused = false, photoPicked = false, extraFlag = false;
    private String checkOutVisitorAction = "checkOutVisitor2";
    private String notifyAction;
    String checkOutMessage;
    private String getDeviceTokenAction = "getDeviceToken";
    ImageView visitorImageView;
    private boolean isCheckInFlow;
    private String lastInput = "";
    private Fragment pendingFragment = null;
    /**
     * Matches the literal 0 passed to requestPermissions and handled in
     * onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 0;


    /**
     * Fragments are re-created through their public no-argument constructor, so set-up is done in
     * the lifecycle methods and from arguments rather than here.
     */
    public ScanQRcodeFragment2() {
        super();
    }

    /**
     * Sets isPaused and then stops the camera through pauseCameraPreview, which clears isPaused
     * again whenever a camera source exists.
     */
    @Override
    public void onPause() {
        Log.d("ScanQRcodeFragment2", "on pause");
        super.onPause();
        isPaused = true;
        pauseCameraPreview();
    }

    /**
     * Returning to this screen from one pushed when the back stack held one entry resets
     * visitStep, so camera detections start lookups again. From a deeper stack the step is kept.
     */
    @Override
    public void onResume() {
        Log.d("ScanQRcodeFragment2", "on resume");
        super.onResume();
        if (backStackCount == 1) visitStep = 0;
    }

    /**
     * Tears down every Bluetooth resource that may still be live. Timers go first so none fires
     * during teardown, then handler callbacks so a pending scan retry cannot restart the scan,
     * then the scan, receiver and service. The flags guard unregisterReceiver and unbindService,
     * which throw IllegalArgumentException when nothing is registered or bound.
     */
    @Override
    public void onDestroy() {
        cancelHangTimer();
        if (connectTimer != null) {
            connectTimer.cancel();
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        // setScanning(false) touches the adapter only while scanActive is true. That is only
        // possible after checkBluetoothAndStart has set bluetoothAdapter.
        setScanning(false);
        if (gattReceiverRegistered) {
            getActivity().unregisterReceiver(gattReceiver);
            gattReceiverRegistered = false;
        }
        if (serviceBound) {
            getActivity().unbindService(liftServiceConnection);
            serviceBound = false;
        }
        super.onDestroy();
    }

    /**
     * Builds the view, then the camera source on the detector from onCreate, requesting a 640x480
     * preview with autofocus. rootView and cameraSource must exist before requestCameraPermission,
     * because a permission already granted starts the preview immediately. startQrScan then
     * installs the detection processor.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                             Bundle savedInstanceState) {
        Log.d("ScanQRcodeFragment2", "on create view");
        rootView = inflater.inflate(R.layout.activity_scan_qrcode2, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        com.google.android.gms.vision.CameraSource.Builder cameraBuilder = new com.google.android.gms.vision.CameraSource.Builder(getActivity(), qrDetector);
        cameraBuilder.setRequestedPreviewSize(640, 480);
        cameraBuilder.setAutoFocusEnabled(true);
        cameraSource = cameraBuilder.build();

        // A newly created view always starts ready for a lookup.
        visitStep = 0;

        requestCameraPermission();


        startQrScan();

        navigateBackButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With a one-entry back stack, the action bar state depends on the tag the host
                // activity reports as current. The visitor tab shows the bar; other screens get
                // the toolbar set up and then hidden.
                if (backStackCount == 1) { // entered from the main menu
                    if (SecurityHomeActivityBM.currentFragmentTag.equals("TabVisitorFragment")) {
                        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                    } else {
                        setupToolbar();
                        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                    }

                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                }

                // In every case the top entry is popped, which returns to the screen underneath.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.popBackStack();
            }
        });

        return rootView;
    }

    /**
     * Handles three request codes. Code 1 is a camera photo saved as temp.jpg at the external
     * storage root, code 2 is a gallery pick, and code 101 is the return from the app settings
     * screen opened by requestCameraPermission. Photos are scaled to the imgview_img dimensions
     * and shown in visitorImageView.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Activity activity = getActivity();

        if (resultCode == activity.RESULT_OK) {

            if (requestCode == 1) {

                // Searches the root's files for temp.jpg, treating a null listing as empty.
                // Without that file f stays the directory, decoding yields no bitmap, and the
                // scaling call throws into the outer catch, which only logs.
                File f = new File(Environment.getExternalStorageDirectory().toString());
                File[] files = f.listFiles();
                for (File temp : files != null ? files : new File[0]) {
                    if (temp.getName().equals("temp.jpg")) {
                        f = temp;
                        break;
                    }
                }

                try {
                    Bitmap bitmap;
                    BitmapFactory.Options bitmapOption = new BitmapFactory.Options();

                    bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),
                            bitmapOption);
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                    visitorImageView.setImageBitmap(bitmap);


                    // The temp file is deleted and the scaled bitmap is written again as JPEG at
                    // quality 85 into a fixed subfolder, named by the current time in
                    // milliseconds. A missing folder makes FileOutputStream throw, which is caught
                    // and logged.
                    String path = Environment.getExternalStorageDirectory()
                            + File.separator
                            + "homegate"
                            + File.separator + "default";
                    f.delete();
                    FileOutputStream outFile = null;
                    File file = new File(path, String.valueOf(System.currentTimeMillis()) + ".jpg");
                    try {
                        outFile = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outFile);
                        outFile.flush();
                        outFile.close();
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
            } else if (requestCode == 2) {

                // The gallery URI is resolved to a file path through the DATA column of
                // MediaStore, and the image is decoded from that path.
                Uri selectedImage = data.getData();
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor c = getActivity().getContentResolver().query(selectedImage, filePath, null, null, null);
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(filePath[0]);
                String picturePath = c.getString(columnIndex);
                c.close();
                Bitmap thumbnail = (BitmapFactory.decodeFile(picturePath));
                thumbnail = Bitmap.createScaledBitmap(thumbnail, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                Log.w("ScanQRcodeFragment2", "" + picturePath);
                visitorImageView.setImageBitmap(thumbnail);

            }

            // Set for any OK result, whatever the request code.
            photoPicked = true;

        } else if (requestCode == 101 && android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            // Reached when the result is not OK. For code 101 the camera permission is read again
            // directly, and a grant found now starts the preview.
            CommonUtilities.cameraPermissionGranted = true;
            startCameraPreview();
        }
    }

    private SessionManager sessionManager;
    private String userToken;
    com.google.android.gms.vision.CameraSource cameraSource;
    private SharedPreferences permissionPrefs;
    private int previewWidth;
    boolean isPaused;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request code 0 matches the requestPermissions calls in requestCameraPermission. Only
            // a grant starts the preview, and an empty result from a cancelled request counts as
            // denied.
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // This shared flag is what startCameraPreview checks before building anything.
                    CommonUtilities.cameraPermissionGranted = true;
                    startCameraPreview();

                }
                else {

                    CommonUtilities.cameraPermissionGranted = false;

                }

                return;
            }

            // Request codes other than 0 go to the default handling.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Runs before onCreateView and prepares what it needs. That covers the session values, the
     * fragment argument, the QR-only detector, account settings, the BLE encryption helper, the
     * hardware list and the handler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Permission status
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        pushNotifier = new SendPushNotification();

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        //get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();
        // The token goes with every request as sToken. condoid becomes propertyIdOfUser, which the
        // replies' neighbourhood ids are compared with to reject codes from other properties.
        userToken = user.get("token");
        userId = user.get("userid");
        userType = user.get("usertype");
        propertyIdOfUser = user.get("condoid");

        Bundle bundle = getArguments();
        // Without an arguments bundle, fragmentFromRoot keeps its empty default, which means
        // normal check-in mode.
        if (bundle != null) {
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
        }

        // The screen is locked to portrait while this fragment is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        com.google.android.gms.vision.barcode.BarcodeDetector.Builder detectorBuilder = new com.google.android.gms.vision.barcode.BarcodeDetector.Builder(getActivity().getApplicationContext());
        detectorBuilder.setBarcodeFormats(com.google.android.gms.vision.barcode.Barcode.QR_CODE);
        qrDetector = detectorBuilder.build();

        // A detector that is not operational only produces a toast; set-up continues regardless.
        if (!qrDetector.isOperational()){
            android.widget.Toast.makeText(getActivity(), getResources().getString(R.string.txt_not_setup_detector), android.widget.Toast.LENGTH_SHORT).show();
        }

        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        //BLE Start - Lock/Unlock
        encryptUtils = new BleEncryptUtils();
        // Read once here, so hardware changes made elsewhere take effect the next time this
        // fragment is created.
        interlinkHardwareList = accountSettings.getInterlinkedHardwares(getActivity());

        // Holds this fragment through a weak reference and runs lock results on the main thread.
        controlHandler = new ControlFrgHandler(this);

    }

    /**
     * Builds the manual entry overlay in code on top of the camera preview. A full-size
     * RelativeLayout holds a horizontally centred LinearLayout, which holds a RelativeLayout with
     * the EditText and an arrow image placed at its end. Tapping the arrow runs the same routing
     * as a camera detection.
     */
    private void addQrInputView(FrameLayout outerContainer) {
        RelativeLayout parentLayout = new RelativeLayout(getActivity());
        RelativeLayout innerLayout = new RelativeLayout(getActivity());
        LinearLayout linearLayout  = new LinearLayout(getActivity());

        FrameLayout.LayoutParams parentLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        parentLayout.setLayoutParams(parentLayoutParam);

        outerContainer.addView(parentLayout);

        RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams innerLayoutParam = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // Bottom margin shared by the row, the field and the arrow. The right margin applies only
        // to the arrow.
        int linearLayMarginBottom = (int) getResources().getDimension(R.dimen.activity_login_form_margin_size);
        int linearLayMarginRight = (int) getResources().getDimension(R.dimen.activity_login_button_margin_size);

        linearLayoutParams.setMargins(0,0,0 , linearLayMarginBottom);

        innerLayout.setLayoutParams(innerLayoutParam);
        linearLayout.setLayoutParams(linearLayoutParams);

        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        parentLayout.addView(linearLayout);
        linearLayout.addView(innerLayout);

        // Screens at 265 dpi or less use the drawer_slider_width dimension as the field width, and
        // denser screens use profile_height. For example a 240 dpi screen takes the first and a
        // 320 dpi screen the second.
        int screenDensity = getResources().getDisplayMetrics().densityDpi;

        if(screenDensity <= 265) {
            previewWidth = (int) getResources().getDimension(R.dimen.drawer_slider_width);
        }else{
            previewWidth = (int) getResources().getDimension(R.dimen.profile_height);
        }
        int logoWidth = (int) getResources().getDimension(R.dimen.login_banner_logo_width);

        EditText editText = new EditText(getActivity());
        RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(previewWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        editTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        editTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        editTextParams.setMargins(0, 0, 0, linearLayMarginBottom);
        editText.setLayoutParams(editTextParams);
        // A generated id lets the arrow be placed with END_OF, ALIGN_TOP and ALIGN_BOTTOM relative
        // to the field.
        int editTextId = View.generateViewId();
        editText.setId(editTextId);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // A view keeps only one focus listener. This one is replaced by the listener set at the
        // end of this method, which hides the keyboard on every focus change.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!editText.hasFocus()) {
                    hideKeyboard(v);
                }
            }
        });

        // The field's look comes from custom_qr_code_edittext, and its hint asks for the code.
        editText.setBackground(getResources().getDrawable(R.drawable.custom_qr_code_edittext));
        editText.setHint(getResources().getString(R.string.txt_enter_qrcode));
        editText.setGravity(Gravity.BOTTOM);

        ImageView imageButton = new ImageView(getActivity());
        int imageButtonWidth = (int) getResources().getDimension(R.dimen.imgview_icon_camera_width);
        int imageButtonHeight = (int) getResources().getDimension(R.dimen.drawer_slider_height2);
        RelativeLayout.LayoutParams imageButtonParams = new RelativeLayout.LayoutParams(imageButtonWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageButtonParams.addRule(RelativeLayout.END_OF, editTextId);
        imageButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        imageButtonParams.addRule(RelativeLayout.ALIGN_TOP, editTextId);
        imageButtonParams.addRule(RelativeLayout.ALIGN_BOTTOM, editTextId);
        imageButtonParams.setMargins(0, 0, linearLayMarginRight, linearLayMarginBottom);
        imageButton.setLayoutParams(imageButtonParams);
        imageButton.setBackground(getResources().getDrawable(R.drawable.icn_blue_arrow_next));

        innerLayout.addView(editText);
        innerLayout.addView(imageButton);

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);

                // Typed codes follow the camera routing, but this path starts a lookup without
                // checking visitStep. Example: "R12-34" in normal mode starts with R and contains
                // a dash, so it becomes "12-34", with resident id "12" and property id "34".
                scannedCode = editText.getText().toString();

                // The empty check comes first because substring(0, 1) throws
                // StringIndexOutOfBoundsException on empty text.
                if(TextUtils.isEmpty(scannedCode)){
                    Toast.makeText(getActivity(), "Please enter the Visitor Pass number", Toast.LENGTH_SHORT).show();
                }
                else {
                    // A single-character code is accepted: substring(1, 1) gives an empty string.
                    String scannedCodeFirstDigit = scannedCode.substring(0, 1);
                    String scannedCodeExceptFirstDigit = scannedCode.substring(1, scannedCode.length());

                    if (scannedCodeFirstDigit.equalsIgnoreCase("R") && !fragmentFromRoot.equals("ScanPassCheckOut")
                            && scannedCode.contains("-")) {

                        scannedCode = scannedCode.substring(1, scannedCode.length());
                        residentIdFromQr = scannedCode.substring(0, scannedCode.indexOf("-"));
                        propertyId = scannedCode.substring(scannedCode.indexOf("-") + 1, scannedCode.length());

                        new GetResident(getResidentAction, userToken, residentIdFromQr, propertyId).execute();
                    } else {

                        // In pass check-out mode the text is sent as the pass number with a null
                        // QR code. visitorIdInput keeps its current value here, while the camera
                        // path sets it to null.
                        if(fragmentFromRoot.equals("ScanPassCheckOut")){
                            passCodeInput = scannedCode;
                            scannedCode = null;
                        }

                        isCheckInFlow = true;

                        new UserTask(getVisitorAction, userToken, visitorIdInput, scannedCode, passCodeInput).execute();
                    }
                }

            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                hideKeyboard(v);
            }
        });
    }

    /**
     * Hides the soft keyboard for the window that the given view belongs to.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)  getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows a one-button dialog for a Bluetooth search state. SEARCHING and SEARCHING_GATE are
     * shown while scanning, DOOR_NOT_FOUND and GATE_NOT_FOUND put doorName into the text, and
     * DENIED has its own text. Any other status keeps the layout's default text. The button's
     * extra action depends on the status, and every status ends by showing the check-out dialog
     * again.
     */
    private void showStatusDialog(String status, String doorName) {
        // SEARCHING_GATE / GATE_NOT_FOUND are used when the visitor is checked out through a barrier gate

        View dialogView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_common, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layout = (LinearLayout) dialogView
                .findViewById(R.id.layout_root);
        ImageView msgImg = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button okBtn = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView msg = (TextView) dialogView
                .findViewById(R.id.tv_msg);

        okBtn.setAllCaps(false);

        if (Build.VERSION.SDK_INT >= 21) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            okBtn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {

            if (status.equalsIgnoreCase("SEARCHING")) {
                msgImg.setImageResource(R.drawable.icn_more_door_access);

                msg.setText(getResources().getString(R.string.txt_searching_for_door));

                String btnText = getResources().getString(R.string.txt_action_cancel);
                okBtn.setText(btnText);
            } else if (status.equalsIgnoreCase("DOOR_NOT_FOUND")) {
                msgImg.setImageResource(R.drawable.icon_alert);
                msg.setText(getResources().getString(R.string.txt_door_not_found).replace("[door_name]", doorName));


                String btnText = getResources().getString(R.string.txt_action_ok).toUpperCase();
                okBtn.setText(btnText);

            } else if (status.equalsIgnoreCase("DENIED")) {
                msgImg.setImageResource(R.drawable.icon_alert);
                msg.setText(getResources().getString(R.string.txt_access_denied));
                String btnText = getResources().getString(R.string.txt_action_back);
                okBtn.setText(btnText);
            }
            else if (status.equalsIgnoreCase("SEARCHING_GATE")) {
                msgImg.setImageResource(R.drawable.icn_more_door_access);
                msg.setText(getResources().getString(R.string.txt_searching_barrier_gate));
                String btnText = getResources().getString(R.string.txt_action_cancel);
                okBtn.setText(btnText);
            } else if (status.equalsIgnoreCase("GATE_NOT_FOUND")) {
                msgImg.setImageResource(R.drawable.icon_alert);
                msg.setText(getResources().getString(R.string.txt_barrier_gate_not_found).replace("[gate_name]", doorName));
                String btnText = getResources().getString(R.string.txt_action_ok).toUpperCase();
                okBtn.setText(btnText);
            }

        } catch (Exception e) {
            Log.e("ScanQRcodeFragment2", "" + e.getMessage());
        }


        // Kept in statusDialog so the Bluetooth callbacks can dismiss it when the search ends.
        statusDialog = alertDialogBuilder.create();
        statusDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));

        statusDialog.show();

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                statusDialog.dismiss();

                if (status.equalsIgnoreCase("SEARCHING")) {
                    // Stop searching the bio door
                    if (bleManager != null) {
                        Log.d("ScanQRcodeFragment2", "stop scan");
                        // The flag is set before stopping the scan, so the resulting
                        // onScanFinished returns early instead of showing DOOR_NOT_FOUND.
                        searchCancelled = true;
                        bleManager.stopScan2();
                        if (bleManager.isConnected())
                            bleManager.disconnect(true);
                    }

                } else if (status.equalsIgnoreCase("SEARCHING_GATE")) {
                    // Stop searching the gate
                    Log.d("ScanQRcodeFragment2", "stop scan");
                    // Timers stop first so the 24-second hang timer cannot run a second teardown
                    // later. The receiver and service are torn down only when a GATT connection
                    // was reported. setScanning(false) then clears scanActive, so any pending
                    // retry runnable does nothing when it fires.
                    cancelHangTimer();
                    resetSearchTimer();
                    if (gateConnected) {
                        liftService.disconnect();


                        if (gattReceiverRegistered) {
                            Log.d("ScanQRcodeFragment2", "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d("ScanQRcodeFragment2", "unbind service");
                            getActivity().unbindService(liftServiceConnection);
                            serviceBound = false;
                        }
                        if (connectTimer != null) {
                            connectTimer.cancel();
                        }
                    }
                    searchCancelled = true;
                    setScanning(false);


                }
                else if (status.equalsIgnoreCase("GATE_NOT_FOUND")) {
                    // When this dialog came from onScanFailed the hang timer may still be running,
                    // so it is cancelled here and the retry state reset.
                    cancelHangTimer();
                    resetSearchTimer();
                }

                showCheckOutDialog(visitorName);
            }

        });
    }

    /**
     * Connects to a biometric lock with BIOConnectAsyncTask, passing the pairing code and
     * communication key. On failure the search dialog is dismissed and a toast is shown. The toast
     * tells a pairing failure (failCode equal to pairingFailCode) apart from any other connection
     * failure. The task's result always goes to onConnectResult.
     */
    private void connectBioDevice(String pairingCode, String COMM_KEY, ZKBluetoothDevice device) {
        new BIOConnectAsyncTask(getActivity(), device, pairingCode, COMM_KEY, false, false) {
            @Override
            protected void onConnectFailed(ZKBluetoothDevice device, int failCode, int pairingFailCode) {
                super.onConnectFailed(device, failCode, pairingFailCode);
                FragmentActivity activity;
                Resources resources;
                int messageId;
                if (failCode == pairingFailCode) {
                    Log.d("ScanQRcodeFragment2", "pairing fail");
                    if (statusDialog != null && statusDialog.isShowing()) {
                        statusDialog.dismiss();
                    }
                    activity = ScanQRcodeFragment2.this.getActivity();
                    resources = ScanQRcodeFragment2.this.getResources();
                    messageId = R.string.txt_pairing_fail;
                } else {
                    Log.d("ScanQRcodeFragment2", "connect fail");
                    if (statusDialog != null && statusDialog.isShowing()) {
                        statusDialog.dismiss();
                    }
                    activity = ScanQRcodeFragment2.this.getActivity();
                    resources = ScanQRcodeFragment2.this.getResources();
                    messageId = R.string.txt_connection_failed;
                }
                Toast.makeText(activity, resources.getString(messageId), Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onPostExecute(Boolean localRet) {
                super.onPostExecute(localRet);
                onConnectResult(localRet.booleanValue());
            }
        }.execute(new Void[0]);
    }

    /**
     * Looks through the devices already in the adapter in two passes. The first pass matches a
     * display name equal to macAddress; only if that fails does the second match one equal to
     * deviceName. Example: a listed device named "Door1", with macAddress "X" and deviceName
     * "Door1", is missed by the first pass and taken by the second. A miss starts a fresh scan.
     */
    private void findAndConnectDevice(String macAddress, String deviceName, String pairingCode, String COMM_KEY) {

        // This local flag hides the field of the same name; the field itself is set only by
        // startDeviceScan.
        boolean deviceFound = false;

        Iterator localIterator = nearbyDeviceAdapter.getDevices().iterator();

        while (true) {

            if (!localIterator.hasNext()) {

                Iterator localIterator2 = nearbyDeviceAdapter.getDevices().iterator();

                while (true) {

                    if (!localIterator2.hasNext()) {
                        break;
                    }
                    ZKBluetoothDevice device = (ZKBluetoothDevice) localIterator2.next();

                    if (device.getDisplayName().equals(deviceName)) {
                        selectedDevice = device;
                        deviceFound = true;
                        break;
                    }
                }
                break;
            } else {

                ZKBluetoothDevice device = (ZKBluetoothDevice) localIterator.next();

                if (device.getDisplayName().equals(macAddress)) {
                    selectedDevice = device;
                    deviceFound = true;
                    break;
                }

            }
        }

        // The connection details below come from whichever device the two passes selected.
        if (deviceFound) {
            deviceSerialNo = selectedDevice.getAddress();
            this.deviceName = selectedDevice.getDisplayName();
            deviceKind = selectedDevice.getDeviceType();

            // An existing connection to the same address is reused and unlocked straight away. A
            // connection to any other device is dropped first, because connectByDeviceType does
            // nothing while getConnectedDevice returns a device.
            if (bleManager.isConnected()) {
                if (deviceSerialNo.equals(bleManager.getConnectedDevice().getAddress())) {
                    unlockBioDevice();
                    return;
                }
                bleManager.disconnect(true);
            }
            connectByDeviceType(pairingCode, COMM_KEY);

        } else {
            startDeviceScan(macAddress, deviceName, pairingCode, COMM_KEY);
        }
    }

    /**
     * Marks the manager as connecting and picks the connect routine by device type. MA300 and IX8
     * use their own tasks, BIO_SWITCH goes through BtSwitchBusiness with operateCallBack, and
     * every other type uses connectBioDevice. The tasks report to onConnectResult, and BIO_SWITCH
     * reports there through operateCallBack.
     */
    private void connectByDeviceType(String pairingCode, String COMM_KEY) {
        if (bleManager.getConnectedDevice() != null)
            return;

        bleManager.setConnecting(true);
        switch (selectedDevice.getDeviceType()) {
            case MA300:
                connectMa300(COMM_KEY);
                break;
            case IX8:
                connectIx8Device();
                break;
            case BIO_SWITCH:
                BtSwitchBusiness.connect(getActivity(), selectedDevice, COMM_KEY, operateCallBack);
                break;

            default:
                connectBioDevice(pairingCode, COMM_KEY, selectedDevice);
        }

    }

    /**
     * Entry point for a lock check-out. It gets the BLE manager, registers the connection-lost
     * listener and creates a device adapter, then searches if Bluetooth is on and shows the
     * failure dialog if not. btMacAddress carries the hardware serial number from
     * checkOutHardware, and that is the value compared with device display names.
     */
    private void initBluetoothManager(String btMacAddress, String btDeviceName, String btPairingCode, String COMM_KEY) {

        bleManager = (BluetoothManagerBLE) bluetooth.core.manager.base.BluetoothManagerProvider.getManager(getActivity(), 40);
        bleManager.addConnectionLostListener(connectionLostListener);
        nearbyDeviceAdapter = new DoorAccessNearbyDeviceAdapter(getActivity());

        if (bleManager.isBluetoothEnabled()) {
            findDevice(btMacAddress, btDeviceName, btPairingCode, COMM_KEY);
        } else {
            showConnectionFailedDialog();
        }
    }

    /**
     * Scans for devices offering the lock service UUID while the SEARCHING dialog is shown. Only a
     * device whose display name equals btMacAddress is accepted. It is added to the cleared
     * adapter, any existing connection is dropped, and findAndConnectDevice is called, which finds
     * it in its first pass. The scan is stopped afterwards.
     */
    private void startDeviceScan(String btMacAddress, String btDeviceName, String btPairingCode, String COMM_KEY) {
        if (bleManager.isBluetoothEnabled()) {
            searchCancelled = false;
            showStatusDialog("SEARCHING", btDeviceName);

            // The adapter is cleared so that at scan end it holds only devices accepted during
            // this scan.
            nearbyDeviceAdapter.clear();

            deviceFound = false;
            bleManager.startScan(true, BioBTGattAttributes.SERVICE_UUID, new BluetoothManagerBLE.ConnScanCallback() {
                @Override
                public void onDeviceFound(ZKBluetoothDevice newDevice) {

                    // On API 21 and above the device is told where its display name comes from
                    // before names are compared.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        newDevice.setNameSource(1);
                    }

                    if (newDevice.getDisplayName().equals(btMacAddress)) {
                        deviceFound = true;
                        selectedDevice = newDevice;
                        deviceSerialNo = selectedDevice.getAddress();
                        deviceName = selectedDevice.getDisplayName();
                        deviceKind = selectedDevice.getDeviceType();

                        nearbyDeviceAdapter.addDevice(selectedDevice);

                        if (bleManager.isConnected()) {
                            bleManager.disconnect(true);
                        }
                        findAndConnectDevice(btMacAddress, btDeviceName, btPairingCode, COMM_KEY);
                        bleManager.stopScan2();
                    }
                }

                @Override
                public void onScanFinished() {

                    Log.d("ScanQRcodeFragment2", "scan stop");
                    // Every scan end is also posted to the handler as message -10.
                    controlHandler.obtainMessage(-10).sendToTarget();

                    if (searchCancelled) {
                        Log.d("ScanQRcodeFragment2", "cancel searching");
                        return;
                    }

                    // Only matching devices are added, so an empty adapter at scan end means the
                    // wanted lock was not seen. DOOR_NOT_FOUND appears only while the fragment is
                    // attached and the user has not cancelled.
                    if (isAdded()) {
                        if (nearbyDeviceAdapter.getCount() == 0) {
                            // didn't find any device
                            if (statusDialog != null && statusDialog.isShowing())
                                statusDialog.dismiss();

                            showStatusDialog("DOOR_NOT_FOUND", btDeviceName);
                        }
                    }
                }
            });
        } else {
            showConnectionFailedDialog();
        }
    }

    /**
     * Entry point for a gate check-out. A device with no Bluetooth adapter gets a toast, and a
     * disabled adapter gets the failure dialog. Otherwise the MAC is stored for the scan filter,
     * the callbacks and the GATT connect, and the encryption helper is keyed with it before the
     * search starts.
     */
    private void checkBluetoothAndStart(String macAddress) {

        bluetoothManager = (BluetoothManager) getActivity().getSystemService(getActivity().BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // getAdapter returns null on hardware without Bluetooth, so the gate attempt ends here
        // with a toast.
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            showConnectionFailedDialog();
        } else {
            this.deviceAddress = macAddress;
            encryptUtils.initWithMac(this.deviceAddress);
            startBluetoothSearch();
        }
    }

    /**
     * Uses devices already listed in the adapter first, and scans only when the adapter is empty.
     */
    private void findDevice(String btMacAddress, String btDeviceName, String btPairingCode, String COMM_KEY) {

        if (nearbyDeviceAdapter.getCount() != 0) {
            findAndConnectDevice(btMacAddress, btDeviceName, btPairingCode, COMM_KEY);
        } else {
            startDeviceScan(btMacAddress, btDeviceName, btPairingCode, COMM_KEY);
        }
    }

    /**
     * Pops the entry at the given index and every entry above it. Example: with entries A, B and
     * C, index 0 resolves to A's id, and the inclusive pop removes all three, leaving the stack
     * empty. Nothing happens on an empty stack.
     */
    private void popBackStackEntry(int entryNo) //entry no start from 0
    {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count > 0) {
            int tagId = fm.getBackStackEntryAt(entryNo).getId();
            // 1: pop inclusive
            fm.popBackStack(tagId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Connects an MA300 device with the communication key and hands the result to onConnectResult.
     */
    private void connectMa300(String COMM_KEY) {
        new MA300ConnectAsyncTask(getActivity(), selectedDevice, COMM_KEY) {
            @Override
            protected void onPostExecute(Boolean localRet) {
                super.onPostExecute(localRet);
                onConnectResult(localRet.booleanValue());
            }
        }.execute(new Void[0]);
    }

    /**
     * Shows the result of a check-out with two choices. The right button retries the hardware
     * unlock through checkOutHardware, but only shows a toast while the gate receiver and service
     * are both still attached, as during the second after an unlock command. The left button
     * closes the dialog and resumes scanning.
     */
    public void showCheckOutDialog(String visitorName) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_common_two_button, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layout = (LinearLayout) dialogView
                .findViewById(R.id.layout_root);
        ImageView msgImg = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button buttonLeft = (Button) dialogView.findViewById(R.id.btn_negative);
        Button buttonRight = (Button) dialogView.findViewById(R.id.btn_positive);

        TextView msg = (TextView) dialogView
                .findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= 21) {
            layout.setBackgroundResource(R.drawable.common_dialog);

            buttonRight.setBackgroundResource(R.drawable.common_dialog_button_right);
            buttonLeft.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            msgImg.setImageResource(R.drawable.dialog_icon_thick);

            // Inside the try, so a null deviceType only leaves the layout's default button text
            // and a log entry.
            if (deviceType.equals("DOOR")) {
                buttonRight.setText(getActivity().getResources().getString(R.string.txt_action_unlock_gate));
            } else {
                buttonRight.setText(getActivity().getResources().getString(R.string.txt_action_unlock_lockReader));
            }
            buttonLeft.setText(getResources().getString(R.string.txt_close));

            msg.setText(getResources().getString(R.string.txt_visitor_checked_out).replace("[visitor_name]", visitorName));
        } catch (Exception e) {
            Log.e("ScanQRcodeFragment2", "" + e.getMessage());
        }


        // Kept in statusDialog like the search dialogs, so onCheckoutResult and the failure paths
        // can dismiss it too.
        statusDialog = alertDialogBuilder.create();
        statusDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));


        statusDialog.show();
        statusDialog.setCanceledOnTouchOutside(false);

        buttonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gate is still open while the receiver is registered and the service is bound
                if (gattReceiverRegistered && serviceBound) {
                    Toast.makeText(getActivity(),"Gate is still open, please wait for a few seconds before trying again", Toast.LENGTH_LONG).show();
                } else {
                    statusDialog.dismiss();
                    checkOutHardware();
                }
            }
        });

        buttonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                statusDialog.dismiss();

                // Closing resumes scanning: the preview restarts if a code was detected, and the
                // processor is installed again.
                releaseCameraPreview();
                startQrScan();

            }

        });
    }

    // Start BLE - for door lock
    private BluetoothAdapter bluetoothAdapter;
    /**
     * MAC of the gate being opened, set by checkBluetoothAndStart. It is used for the scan filter,
     * compared in both scan callbacks, passed to liftService.connect, and shown in GATE_NOT_FOUND.
     */
    private String deviceAddress;
    private BleEncryptUtils encryptUtils;
    /**
     * Runs lock results on the main thread; only two message codes make it act.
     */
    private ControlFrgHandler controlHandler;
    private BluetoothLeScanner leScanner;
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    private List<ScanResult> scanResults;
    private List<Integer> rssiValues;
    private List<byte[]> scanRecords;
    /**
     * Created in startBluetoothSearch. It carries the delayed timeout runnables posted by
     * setScanning and is cleared in onDestroy.
     */
    private Handler mainHandler;
    private BluetoothManager bluetoothManager;
    /**
     * True while a gate scan is meant to run. The timeout runnable acts only while it is true, and
     * setScanning(false) stops the scanner only when it is.
     */
    private boolean scanActive;
    private ScanCallback scanCallback;

    private AccountSettingManager accountSettings;

    private boolean searchCancelled = false; // for bluetooth door and lock retry usage
    /**
     * True only during the second between writing the gate unlock command and tearing the
     * connection down.
     */
    private boolean unlockInProgress = false;
    /**
     * Set by startDeviceScan when the wanted lock is seen.
     */
    private boolean deviceFound = false;

    /**
     * Length of the current gate scan window. setScanning adds 1000 per retry and allows two
     * retries. A gate that never appears is therefore searched for 5000, 6000 and 7000 ms, 18
     * seconds in all, before GATE_NOT_FOUND. resetSearchTimer puts it back to 5000.
     */
    private long scanTimeoutMs = 5000;
    private int retryCount = 0;

    /**
     * Overall 24-second limit for a gate attempt, started with the search. When it finishes it
     * tears down the receiver and service and shows a connection failure, so every successful or
     * cancelled path cancels it first.
     */
    private CountDownTimer hangTimer = null;

    /**
     * Set by the GATT connected broadcast. The cancel button tears down the receiver and service
     * only when it is true.
     */
    private boolean gateConnected = false;
    /**
     * Five-second window after liftService.connect. It is cancelled when services are discovered,
     * or on a disconnect while serviceReady is false. When it finishes it reports failure and
     * tears down.
     */
    private CountDownTimer connectTimer = null;

    /**
     * True while connectTimer is ticking and false once it finishes. A disconnect broadcast causes
     * full teardown when this is true, and only cancels the timer and clears gateConnected when it
     * is false.
     */
    private boolean serviceReady = false;

    /**
     * serviceBound and gattReceiverRegistered record the bind and register calls. Teardown is
     * reached from many callbacks, and these flags make each unbind and unregister happen at most
     * once.
     */
    private boolean serviceBound = false;
    private boolean gattReceiverRegistered = false;

    private BLELiftService liftService;
    /**
     * The gate's characteristic found after service discovery; writeUnlockCommand writes the
     * command to it.
     */
    private BluetoothGattCharacteristic unlockCharacteristic = null;
    private List<BluetoothGattCharacteristic> gattCharacteristics;

    /**
     * Receives the BLELiftService once bindLiftService binds it. If the service fails to
     * initialize, the search dialog is closed and the failure dialog shown. Otherwise it connects
     * to deviceAddress and starts a 5-second timer with one-second ticks.
     */
    private final ServiceConnection liftServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            liftService = ((BLELiftService.LocalBinder) service).getService();
            // initialize is checked before connect. On failure the method returns without starting
            // the timer, so the hang timer ends the attempt.
            if (!liftService.initialize()) {
                if (statusDialog != null && statusDialog.isShowing()) {
                    statusDialog.dismiss();
                }
                showConnectionFailedDialog();
                return;
            }
            liftService.connect(deviceAddress);

            // If services are not discovered in time, onFinish resets the timers and closes the
            // dialog. Unless the user cancelled, it also shows a toast and the check-out dialog.
            // Either way it unregisters the receiver and unbinds the service.
            connectTimer = new CountDownTimer(5000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    serviceReady = true;
                }

                @Override
                public void onFinish() {
                    serviceReady = false;
                    cancelHangTimer();
                    resetSearchTimer();

                    if (statusDialog != null && statusDialog.isShowing()) {
                        statusDialog.dismiss();
                    }

                    // After a user cancel the failure toast and dialog are skipped, because the
                    // cancel button has already shown the check-out dialog.
                    if (!searchCancelled) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                        showCheckOutDialog(visitorName);
                    }

                    if (gattReceiverRegistered) {
                        Log.d("ScanQRcodeFragment2", "unregister gatt");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d("ScanQRcodeFragment2", "unbind service");
                        getActivity().unbindService(liftServiceConnection);
                        serviceBound = false;
                    }
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Set to null when the service goes away; the disconnect branch checks it before
            // tearing down.
            liftService = null;
        }
    };

    // Handles events fired by the lift service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only the action string is examined. Connect, disconnect and services-discovered
            // broadcasts each have a branch; a data-available broadcast passes the filter but
            // matches none of them.
            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d("ScanQRcodeFragment2", "connected");
                gateConnected = true;
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {
                // While connectTimer is running, a disconnect unregisters the receiver and unbinds
                // the service.
                if (serviceReady) {
                    if (liftService != null) {
                        Log.d("ScanQRcodeFragment2", "disconnected");

                        if (gattReceiverRegistered) {
                            Log.d("ScanQRcodeFragment2", "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d("ScanQRcodeFragment2", "unbind service");
                            getActivity().unbindService(liftServiceConnection);
                            serviceBound = false;
                        }
                    }

                } else {
                    // When serviceReady is false, the timer is cancelled and gateConnected
                    // cleared, leaving the hang timer to end the attempt.
                    if (connectTimer != null) {
                        connectTimer.cancel();
                    }
                    gateConnected = false;
                }
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                // Discovery ends the connect window. The loop stops at the first service and
                // characteristic with the expected UUIDs and writes the unlock command. If none
                // match, nothing is written and the still-running hang timer later reports the
                // failure.
                connectTimer.cancel();
                List<BluetoothGattService> gattServiceList = liftService.getServices();
                for (BluetoothGattService service : gattServiceList) {
                    String uuid = service.getUuid().toString();

                    // Gate service with the expected UUID
                    if (uuid.equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                        gattCharacteristics = service.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {

                            if (characteristic.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                Log.d("ScanQRcodeFragment2", "gatt discovered");
                                unlockCharacteristic = characteristic;

                                // Write the door unlock command
                                writeUnlockCommand();

                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
    };

    /**
     * Stops the hang timer and resets the retry state before writing, so neither can tear down the
     * connection mid-write. The command is encrypted by BleEncryptUtils, which was keyed with the
     * gate MAC in checkBluetoothAndStart. The check-out dialog is then shown again.
     */
    private void writeUnlockCommand() {
        unlockInProgress = true;
        cancelHangTimer();
        resetSearchTimer();

        if (statusDialog != null && statusDialog.isShowing()) {
            statusDialog.dismiss();
        }

        // Unlock Action
        liftService.writeCharacteristic(unlockCharacteristic, encryptUtils.buildEncryptedCommand("1"));

        showCheckOutDialog(visitorName);

        // One second after the write, the receiver is unregistered and the service unbound. Until
        // then both flags stay true, so the unlock button only shows its please-wait toast.
        new CountDownTimer(1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (gattReceiverRegistered) {
                    Log.d("ScanQRcodeFragment2", "unregister gatt");
                    getActivity().unregisterReceiver(gattReceiver);
                    gattReceiverRegistered = false;
                }
                if (serviceBound) {
                    Log.d("ScanQRcodeFragment2", "unbind service");
                    getActivity().unbindService(liftServiceConnection);
                    serviceBound = false;
                }

                unlockInProgress = false;
            }
        }.start();
    }

    /**
     * Restores the first-attempt retry count and the 5000 ms window, so the next gate search
     * starts over.
     */
    private void resetSearchTimer() {
        retryCount = 0;
        scanTimeoutMs = 5000;
    }

    /**
     * From API 21 the scan uses low-latency mode and a filter on deviceAddress. Below API 21
     * nothing is set here, and setScanning falls back to the adapter's own LE scan.
     */
    private void initLeScanner() {
        if (Build.VERSION.SDK_INT >= 21) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanFilters = new ArrayList<>();
            // With this filter only advertisements from the gate's address reach scanCallback; the
            // callback still compares the address.
            ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(deviceAddress).build();
            scanFilters.add(scanFilter);
        }
    }

    private BluetoothAdapter.LeScanCallback leScanCallback;

    private void initScanCallbacks() {

        // Both callbacks do the same thing on a match. They stop the scan, which clears scanActive
        // so the timeout runnable stops acting, then bind the service that connects and unlocks.
        // The older callback receives every advertisement, so the address comparison is what
        // selects the gate there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { //API < 21

            leScanCallback =
                    new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                            if (device.getAddress().equals(deviceAddress)) {
                                Log.d("ScanQRcodeFragment2", "device " + deviceAddress + " found");
                                // Stopping before binding keeps further advertisements from
                                // calling bindLiftService again.
                                setScanning(false);
                                // Bind the gatt service and attempt to unlock the gate
                                bindLiftService();
                            }
                        }
                    };

        } else {
            scanCallback =
                    new ScanCallback() {

                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            if (result.getDevice().getAddress().equals(deviceAddress)) {
                                Log.d("ScanQRcodeFragment2", "device " + deviceAddress + " found");
                                setScanning(false);
                                // Bind the gatt service and attempt to unlock the gate
                                bindLiftService();
                            }
                        }

                        @Override
                        public void onBatchScanResults(List<ScanResult> results) {
                        }

                        // A scanner error ends the search at once with GATE_NOT_FOUND, unless the
                        // user cancelled or the fragment is detached. The hang timer is then
                        // cancelled by that dialog's button.
                        @Override
                        public void onScanFailed(int errorCode) {
                            Log.d("ScanQRcodeFragment2", "Scan fail" + String.valueOf(errorCode));
                            if (searchCancelled) {
                                Log.d("ScanQRcodeFragment2", "cancel searching");
                                return;
                            }

                            if (isAdded()) {
                                if (statusDialog != null && statusDialog.isShowing())
                                    statusDialog.dismiss();

                                //didn't find gate
                                Log.d("ScanQRcodeFragment2", "found not found: ");
                                showStatusDialog("GATE_NOT_FOUND", deviceAddress);
                            }
                        }
                    };
        }
    }

    /**
     * Shown when a resident code belongs to another property. Its button restarts the preview and
     * reinstalls the detection processor.
     */
    private void showInvalidResidentDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_common, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layout = (LinearLayout) dialogView
                .findViewById(R.id.layout_root);
        Button button = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView textView = (TextView) dialogView
                .findViewById(R.id.tv_msg);
        ImageView imgView = (ImageView) dialogView
                .findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= 21) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            button.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            imgView.setImageResource(R.drawable.icn_dashboard_pruksa);
            textView.setText(getResources().getString(R.string.txt_invalid_resident_qrcode));
        } catch (Exception e) {
            Log.e("AlertDialogManager", "" + e.getMessage());


        }

        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.show();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                releaseCameraPreview();
                startQrScan();
            }
        });

    }

    /**
     * Only onFinish does work. If no other path cancels the timer within 24 seconds, it closes the
     * status dialog and resets retries. If the fragment is still attached, it also unregisters,
     * unbinds and shows a connection failure toast.
     */
    private void startHangTimer() {
        Log.d("ScanQRcodeFragment2", "hang period: " + 24000L);
        hangTimer = new CountDownTimer(24000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (statusDialog != null && statusDialog.isShowing())
                    statusDialog.dismiss();

                resetSearchTimer();

                if (isAdded()) { //Fragment is added

                    if (gattReceiverRegistered) {
                        Log.d("ScanQRcodeFragment2", "unregister gatt from bluetooth hang timer");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d("ScanQRcodeFragment2", "unbind service from bluetooth hang timer");
                        getActivity().unbindService(liftServiceConnection);
                        serviceBound = false;
                    }

                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }.start();
    }

    /**
     * Resets all per-attempt connection state first, so the two checks below always pass and each
     * attempt registers the receiver and binds afresh. The flags are set as soon as the calls are
     * made, before onServiceConnected runs, so a teardown in between still unbinds.
     */
    private void bindLiftService() {

        connectTimer = null;
        gateConnected = false;
        serviceReady = false;
        serviceBound = false;
        gattReceiverRegistered = false;
        unlockCharacteristic = null;
        gattCharacteristics = null;



        Log.d("ScanQRcodeFragment2", "trying to connect");
        // The receiver is registered before binding, so broadcasts sent once the service connects
        // are not missed.
        if (!gattReceiverRegistered) {
            Log.d("ScanQRcodeFragment2", "register gatt");
            CommonUtilities.registerAppReceiver(getActivity(), gattReceiver, createGattIntentFilter());
            gattReceiverRegistered = true;
        }

        if (!serviceBound) {
            Log.d("ScanQRcodeFragment2", "bind service");
            Intent gattServiceIntent = new Intent(getActivity(), BLELiftService.class);
            // BIND_AUTO_CREATE starts the service if it is not already running; onServiceConnected
            // follows asynchronously.
            getActivity().bindService(gattServiceIntent, liftServiceConnection, this.getActivity().BIND_AUTO_CREATE);
            serviceBound = true;

        }
    }

    /**
     * With true, posts a timeout for the current window and starts the scan suited to the API
     * level. With false, stops the scan if one is active and the adapter is still on.
     */
    private void setScanning(boolean enable) {

        if (enable) {

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // When the window ends with the scan still active, the first two timeouts
                    // raise retryCount to 1 and then 2, widen the window by 1000 ms and restart
                    // the scan. The third timeout gives up: it tears everything down and shows
                    // GATE_NOT_FOUND. Finding the gate or cancelling clears scanActive, so a
                    // pending timeout then does nothing.
                    if (scanActive) {
                        if (retryCount < 2) {
                            retryCount++;
                            scanTimeoutMs += 1000;
                            Log.d("ScanQRcodeFragment2", "retry search count: " + retryCount);
                            if (!searchCancelled) {
                                setScanning(false);
                            }

                            setScanning(true);
                        } else {
                            //didn't find gate
                            if (!searchCancelled) {
                                setScanning(false);
                            }

                            if (statusDialog != null && statusDialog.isShowing())
                                statusDialog.dismiss();

                            cancelHangTimer();
                            resetSearchTimer();
                            if (gattReceiverRegistered) {
                                Log.d("ScanQRcodeFragment2", "unregister gatt from service connection timeout timer");
                                getActivity().unregisterReceiver(gattReceiver);
                                gattReceiverRegistered = false;
                            }
                            if (serviceBound) {
                                Log.d("ScanQRcodeFragment2", "unbind service from service connection timeout timer");
                                getActivity().unbindService(liftServiceConnection);
                                serviceBound = false;
                            }

                            showStatusDialog("GATE_NOT_FOUND", deviceAddress);
                        }
                    }
                }
            }, scanTimeoutMs);

            // scanActive is raised before starting, so the timeout posted above sees an active
            // scan.
            scanActive = true;
            if (Build.VERSION.SDK_INT < 21) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else if (leScanner != null) {
                leScanner.startScan(scanFilters, scanSettings, scanCallback);
            }

        } else {
            if (scanActive) {
                Log.d("ScanQRcodeFragment2", "stop scanning");
                scanActive = false;
                // The scanner is only told to stop while the adapter is enabled.
                if (bluetoothAdapter.isEnabled()) {
                    if (Build.VERSION.SDK_INT < 21) {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    } else if (leScanner != null) {
                        leScanner.stopScan(scanCallback);
                    }
                }
            }
        }
    }

    /**
     * The handler, result lists, callbacks and scanner must exist before setScanning(true) uses
     * them.
     */
    private void startBluetoothSearch() {
        mainHandler = new Handler();
        rssiValues = new ArrayList<Integer>();
        if (Build.VERSION.SDK_INT < 21) {
            scanRecords = new ArrayList<byte[]>();
        } else {
            scanResults = new ArrayList<ScanResult>();
        }
        initScanCallbacks();
        initLeScanner();

        // The searching dialog and the hang timer start together with the scan, so the 24-second
        // limit covers both the scan retries and the later GATT connection.
        searchCancelled = false;
        scanActive = true;
        showStatusDialog("SEARCHING_GATE", deviceAddress);
        startHangTimer();
        setScanning(true);

    }

    /**
     * Connects an IX8 device and hands the result to onConnectResult.
     */
    private void connectIx8Device() {
        new IX8ConnectAsyncTask(getActivity(), selectedDevice) {
            @Override
            protected void onPostExecute(Boolean localRet) {
                super.onPostExecute(localRet);
                onConnectResult(localRet.booleanValue());
            }
        }.execute(new Void[0]);
    }

    /**
     * Lists the four broadcasts from the lift service that gattReceiver is registered for in
     * bindLiftService.
     */
    private static IntentFilter createGattIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");
        return filter;
    }

    // Handles the Bluetooth lock messages
    private static class ControlFrgHandler extends Handler {
        /**
         * A weak reference, so a delayed message such as the five-second disconnect cannot keep a
         * destroyed fragment alive. Messages that arrive after the fragment is collected are
         * dropped.
         */
        private WeakReference<ScanQRcodeFragment2> hostFragments;

        ControlFrgHandler(ScanQRcodeFragment2 frg) {
            hostFragments = new WeakReference<>(frg);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            ScanQRcodeFragment2 frg = hostFragments.get();
            if (frg == null) {
                return;
            }

            // Only two codes act. 8787 disconnects a still-connected lock when a device was
            // selected, and -6688 reports a failed unlock. Every other code passes through with no
            // action.
            switch (msg.what) {
                case 8787:
                    // disconnect the device after the unlock
                    if (selectedDevice != null) {
                        if (frg.bleManager.isConnected()) {
                            frg.bleManager.disconnect(true);
                        }
                    }
                    break;
                case -6688:
                    frg.onOpenDoorFailed();
                    break;
            }
        }
    }

    /**
     * Registered with the lock manager in initBluetoothManager. A lost connection is posted to the
     * handler as message 888.
     */
    private BluetoothManagerBLE.ConnectionLostListener connectionLostListener = new BluetoothManagerBLE.ConnectionLostListener() {
        @Override
        public void onConnectionLost() {
            Log.d("ScanQRcodeFragment2", " control fragment update !");
            controlHandler.obtainMessage(888).sendToTarget();
        }
    };

    /**
     * Result callback for BIO_SWITCH connections; it passes the outcome to onConnectResult.
     */
    private OperateCallBack operateCallBack = new OperateCallBack() {
        @Override
        public void onResult(boolean ret) {
            onConnectResult(ret);
            if ((ret) && (bleManager.getConnectedDevice() != null)) {
                switch (bleManager.getConnectedDevice().getDeviceType()) {

                    default:
                }
            }
        }
    };

    /**
     * Clears the connecting state set in connectByDeviceType and sends the unlock on success. On
     * failure nothing more happens here; connectBioDevice shows its own message.
     */
    private void onConnectResult(boolean isSuc) {

        bleManager.setConnecting(false);
        if (isSuc) {
            unlockBioDevice();
        }

    }

    /**
     * Does nothing when no timer has been created. The field keeps the cancelled timer.
     */
    private void cancelHangTimer() {
        Log.d("ScanQRcodeFragment2", "cancel hang timer");

        if (hangTimer != null) {
            hangTimer.cancel();
        }
    }

    /**
     * On success, posts 6688 at once and schedules 8787 five seconds later, so the lock is
     * disconnected after the unlock has had time to act. The search dialog is then replaced by the
     * check-out dialog. On failure, posts -6688, which the handler turns into onOpenDoorFailed.
     */
    private void onCheckoutResult(boolean isSuc) {

        if (isSuc) {
            controlHandler.obtainMessage(6688).sendToTarget();
            // Delayed by 5000 ms through the same handler, so onDestroy's callback clearing does
            // not touch it; the weak reference covers a destroyed fragment.
            controlHandler.sendMessageDelayed(controlHandler.obtainMessage(8787), 5000);

            statusDialog.dismiss();

            showCheckOutDialog(visitorName);

        } else {
            controlHandler.obtainMessage(-6688).sendToTarget();
        }
    }

    /**
     * Asks BioBtBusiness to operate the connected lock, passing 5, and routes the result to
     * onCheckoutResult. With Bluetooth off the failure dialog is shown instead.
     */
    private void unlockBioDevice() {
        if (bleManager.isBluetoothEnabled()) {
            BioBtBusiness.operate(getActivity(), 5, bleManager.getConnectedDevice(), new OperateCallBack() {
                @Override
                public void onResult(boolean ret) {
                    onCheckoutResult(ret);
                }
            });
        } else {
            showConnectionFailedDialog();
        }
    }


    /**
     * Walks every interlinked entry. A CHECKOUT entry starts its hardware: type BLE2 is a gate
     * opened through checkBluetoothAndStart with its MAC. Any other type is a lock opened through
     * initBluetoothManager with its serial number, name, pairing code and password. Non-CHECKOUT
     * entries matter only at the last index.
     */
    private void checkOutHardware() {
        for (int i = 0; i < interlinkHardwareList.size(); i++) {
            HashMap<String, Object> hardwareItem = interlinkHardwareList.get(i);

            String action = (String) hardwareItem.get("action");
            String hardwareType = (String) hardwareItem.get("type");
            String hardwareMacAddress = (String) hardwareItem.get("macAddress");
            Log.d("ScanQRcodeFragment2", "getInterlinkHardware: " + hardwareMacAddress);
            String hardwareModel = (String) hardwareItem.get("model");
            String hardwareName = (String) hardwareItem.get("name");
            String pairingCode = (String) hardwareItem.get("pairingCode");
            String comKey = (String) hardwareItem.get("password");
            String serialNo = (String) hardwareItem.get("serialNo");

            // Example: a gate CHECKOUT entry followed by one other entry starts the gate search
            // first. At index 1 the searching dialog is showing, so no success dialog is added.
            if (hardwareType.equals("BLE2")) {
                if (action.equals("CHECKOUT")) {
                    // With several CHECKOUT entries, deviceType ends with the value of the last
                    // one, and that value labels the next check-out dialog.
                    deviceType = "DOOR";

                    checkBluetoothAndStart(hardwareMacAddress);

                } else if (statusDialog != null) {
                    // A success dialog appears at the last index only when no status dialog is on
                    // screen, so it never covers a search in progress.
                    if (!statusDialog.isShowing() && i == (interlinkHardwareList.size() - 1)) {


                        checkOutMessage = getResources().getString(R.string.txt_visitor_checked_out);
                        checkOutMessage = checkOutMessage.replace("[visitor_name]", visitorName);

                        showSuccessDialog(checkOutMessage);

                    }
                } else if (i == (interlinkHardwareList.size() - 1)) {


                    // With no status dialog ever created, the last entry shows the success dialog
                    // directly.
                    checkOutMessage = getResources().getString(R.string.txt_visitor_checked_out);
                    checkOutMessage = checkOutMessage.replace("[visitor_name]", visitorName);

                    showSuccessDialog(checkOutMessage);
                }
            } else {
                if (action.equals("CHECKOUT")) {
                    deviceType = "LOCK";
                    // Lock entries pass serialNo where the device search expects the value to
                    // match against display names.
                    initBluetoothManager(serialNo, hardwareName, pairingCode, comKey);
                } else if (statusDialog != null) {
                    if (!statusDialog.isShowing() && i == (interlinkHardwareList.size() - 1)) {
                        checkOutMessage = getResources().getString(R.string.txt_visitor_checked_out);
                        checkOutMessage = checkOutMessage.replace("[visitor_name]", visitorName);

                        showSuccessDialog(checkOutMessage);
                    }
                } else if (i == (interlinkHardwareList.size() - 1)) {
                    checkOutMessage = getResources().getString(R.string.txt_visitor_checked_out);
                    checkOutMessage = checkOutMessage.replace("[visitor_name]", visitorName);

                    showSuccessDialog(checkOutMessage);

                }
            }
        }
    }

    /**
     * Confirms a finished check-out. Its button restarts the camera preview if a code was detected
     * and installs the detection processor again.
     */
    private void showSuccessDialog(String message) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_action_success, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        Button buttonContinue = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView textView = (TextView) dialogView
                .findViewById(R.id.tv_msg);

        LinearLayout layout = (LinearLayout) dialogView
                .findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= 21) {
            layout.setBackgroundResource(R.drawable.common_dialog);

            buttonContinue.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // Stored in successDialog, which the button dismisses at click time.
        successDialog = alertDialogBuilder.create();
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        successDialog.show();

        textView.setText(message);

        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                successDialog.dismiss();
                releaseCameraPreview();

                startQrScan();
            }
        });
    }

    /**
     * Static, so any caller can restart the shared preview. The restart happens only once per
     * detection, because the flag is cleared before CameraPreview2.restart.
     */
    public static void releaseCameraPreview() {
        if (cameraPreviewActive) {
            cameraPreviewActive = false;
            CameraPreview2.restart();
        }
    }

    /**
     * Makes the activity's toolbar the action bar with the home button, home-as-up and title
     * turned off. The back button uses it before hiding the bar.
     */
    public void setupToolbar(){
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Called from ControlFrgHandler on -6688. It replaces any status dialog with the connection
     * failed dialog, whose button returns to the check-out dialog.
     */
    public void onOpenDoorFailed() {
        Log.d("ScanQRcodeFragment2", "open door failed");

        if (statusDialog != null && statusDialog.isShowing()) {
            statusDialog.dismiss();
        }

        this.showConnectionFailedDialog();
    }

    /**
     * Shows the inviting resident's name and unit, with a button that opens
     * RegisterWalkInVisitorNew1. It carries the same visitor and visit fields as
     * openRegisterVisitor. Unlike openRegisterVisitor, it adds the new screen over this hidden one
     * instead of replacing it.
     */
    public void showInvitePendingDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_visitor_check_in_invite_pending, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(true);

        Button buttonRegister = (Button) dialogView.findViewById(R.id.btn_ok);

        TextView name = (TextView) dialogView.findViewById(R.id.tv_resident_name);
        TextView unit = (TextView) dialogView.findViewById(R.id.tv_unit_no);

        ScrollView layout = (ScrollView) dialogView.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= 21) {
            layout.setBackgroundResource(R.drawable.common_dialog);

            buttonRegister.setBackgroundResource(R.drawable.common_dialog_button);
        }

        String visitorTypeDisplayString;

        // Example: totalVisitor "3" builds the group label followed by "(3)"; only "1" builds the
        // individual label.
        if (!totalVisitor.equalsIgnoreCase("1")) {
            visitorTypeDisplayString = getResources().getString(R.string.txt_group)
                    + "(" + totalVisitor + ")";
        } else {
            visitorTypeDisplayString = getResources().getString(R.string.txt_individual);
        }

        name.setText(residentName);
        unit.setText(unitNo);

        inviteDialog = alertDialogBuilder.create();
        inviteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));

        inviteDialog.show();

        // Cancelling with back only restarts the preview; the detection processor is installed
        // again on the next path that calls startQrScan.
        inviteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                inviteDialog.dismiss();
                releaseCameraPreview();
            }
        });

        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                inviteDialog.dismiss();

                SecurityHomeActivityBM.previousFragmentTag = "ScanQRcodeFragment2";

                try {
                    Fragment fragment = new RegisterWalkInVisitorNew1();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    Bundle bundle = new Bundle();

                    bundle.putString("VISITOR_ID", visitorId);
                    bundle.putString("VISITOR_NAME", visitorName);
                    bundle.putString("VISITOR_GENDER", visitorGender);
                    bundle.putString("VISITOR_PHOTO", visitorPhoto);
                    bundle.putString("VISITOR_IDENTITY_PHOTO", identityPhotoUrl);
                    bundle.putString("VISITOR_MOBILE", visitorMobile);
                    bundle.putString("VISITOR_ID_TYPE", idType);
                    bundle.putString("VISITOR_ID_LICENSE", idLicense);
                    bundle.putString("WITHVEHICLE", withVehicle);
                    bundle.putString("VEHICLE_NO", vehicleNo);
                    bundle.putString("VISITOR_TOKEN", visitToken);
                    bundle.putString("VISITOR_PASS_NO", visitPass);
                    bundle.putString("VISITOR_EXTRA_FIELD", visitorExtraField);

                    bundle.putString("RESIDENT_ID", residentId);
                    bundle.putString("RESIDENT_NAME", residentName);
                    bundle.putString("RESIDENT_BLOCKSTREET_ID", blockstreetId);
                    bundle.putString("RESIDENT_UNIT_ID", unitId);
                    bundle.putString("RESIDENT_UNIT_NO", unitNo);

                    bundle.putString("VISIT_TYPE", visitType);
                    bundle.putString("TOTAL_VISITOR", totalVisitor);
                    bundle.putString("VISIT_PURPOSE", visitPurpose);
                    bundle.putString("VISIT_STATUS", visitStatus);
                    bundle.putString("VISIT_PASS", visitPass);
                    bundle.putString("VISIT_DATE", visitDate);
                    bundle.putString("VISIT_TIME", visitTime);
                    bundle.putString("DEPART_DATE", departDate);
                    bundle.putString("DEPART_TIME", departTime);
                    bundle.putString("CHECK_IN", checkInTime);
                    bundle.putString("CHECK_OUT", checkOutTime);
                    bundle.putString("CHECK_IN_DURATION", checkInDuration);
                    bundle.putString("BLACKLISTED", blacklisted);
                    bundle.putString("RECURRING", recurring);

                    bundle.putString("FRAGMENT_FROM_ROOT", "ScanQRcodeFragment2");

                    fragment.setArguments(bundle);

                    // Recorded before the push, for the onResume and back-button checks.
                    backStackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
                    Log.d("ScanQRcodeFragment2", "backStackEntryCount11: " + backStackCount);

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.hide(ScanQRcodeFragment2.this);

                    // add keeps this fragment in the container, hidden, while the registration
                    // screen is on top.
                    fragmentTransaction.add(R.id.frame_container, fragment);
                    fragmentTransaction.addToBackStack("ScanQRcodeFragment2");
                    fragmentTransaction.commit();

                    startQrScan();


                } catch (Exception e) {
                    Log.e("ScanQRcodeFragment2", "Error :" + e.getMessage());
                }
            }
        });

    }

    /**
     * Posts the check-out request with the visitor id and visit token and keeps only the success
     * flag. On success while attached, an empty hardware list ends with a success dialog;
     * otherwise checkOutHardware drives the hardware. Failure shows a connection failure message.
     * The progress dialog opens in onPreExecute and closes first in onPostExecute.
     */
    private class checkOutVisitor extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String visitorId;
        private final String visitorToken;

        WebService webService = new WebService();

        checkOutVisitor(String action, String token, String visitorId, String visitorToken) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.visitorToken = visitorToken;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The four keys overwrite those of earlier requests in the shared parameter object.
            webRequestParams.put("sAction", action);
            webRequestParams.put("sToken", token);
            webRequestParams.put("iVisitorId", visitorId);
            webRequestParams.put("sVisitorToken", visitorToken);

            responseMap = webService.sendRequest(webRequestParams);
            // A success value other than "true", ignoring case, counts as failure, because
            // Boolean.parseBoolean returns false for it.
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            CommonUtilities.dismissProgressDialog();

            // isAdded is checked because the reply can arrive after the fragment has left its
            // activity, when getResources would fail.
            if (requestSuccess) {
                if (isAdded()) {

                    // An empty hardware list means there is nothing to unlock. notifyAction is set
                    // to the check-in notification action on this path only.
                    if (interlinkHardwareList.size() == 0) {
                        checkOutMessage = getResources().getString(R.string.txt_visitor_checked_out);
                        checkOutMessage = checkOutMessage.replace("[visitor_name]", visitorName);

                        notifyAction = visitNotifyCheckinAction;

                        showSuccessDialog(checkOutMessage);

                    } else {
                        checkOutHardware();
                    }
                }
            } else if (isAdded()) {
                showMessageDialog(getResources().getString(R.string.txt_connection_fail));
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));

        }
    }

    /**
     * Shows the checked-in visitor's details for confirmation. Check Out runs checkOutVisitor only
     * when the network is up and the host reachable; otherwise it shows the matching error and
     * keeps this dialog open. Back closes it and resumes scanning.
     */
    public void showVisitorCheckOutDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_visitor_check_out, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        Button buttonBack = (Button) dialogView.findViewById(R.id.btn_back);
        Button buttonCheckOut = (Button) dialogView.findViewById(R.id.btn_check_out);

        final ImageView image = (ImageView) dialogView.findViewById(R.id.img_photo);

        TextView name = (TextView) dialogView.findViewById(R.id.tv_name);
        TextView idLicenseValue = (TextView) dialogView.findViewById(R.id.tv_id_license);
        TextView vehicleNoValue = (TextView) dialogView.findViewById(R.id.tv_vehicle_no);
        TextView visitTypeValue = (TextView) dialogView.findViewById(R.id.tv_checkin_type);
        TextView passNoValue = (TextView) dialogView.findViewById(R.id.tv_pass_no);
        TextView residentNameValue = (TextView) dialogView.findViewById(R.id.tv_resident_name);
        TextView unitValue = (TextView) dialogView.findViewById(R.id.tv_unit_no);

        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= 21) {
            layout.setBackgroundResource(R.drawable.common_dialog);

            buttonBack.setBackgroundResource(R.drawable.common_dialog_button_left);
            buttonCheckOut.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        // A photo value of the text "null", or blank, counts as no photo, since
        // JSONObject.getString turns a JSON null into that text. The gender then picks a default
        // image: female for F, and male for M or anything else.
        if(!visitorPhoto.equals("null") && !visitorPhoto.trim().equals("") && visitorPhoto != null){

            new DownloadImageTask(image) // To handle image load outside the UI thread, use AsyncTask
                    .execute(visitorPhoto);

        }else {
            if (visitorGender.equalsIgnoreCase("M")) {

                image.setImageResource(R.drawable.default_photo_male_visitor);

            } else if (visitorGender.equalsIgnoreCase("F")) {

                image.setImageResource(R.drawable.default_photo_female_visitor);

            }else{

                image.setImageResource(R.drawable.default_photo_male_visitor);

            }
        }

        name.setText(visitorName);
        idLicenseValue.setText(idLicense);
        vehicleNoValue.setText(vehicleNo);
        // A missing or empty vehicle number is shown as a dash.
        if(vehicleNo == null || vehicleNo.equals("") || vehicleNo.equals(null)){
            vehicleNoValue.setText("-");
        }

        String visitorTypeDisplayString;

        // Example: totalVisitor "3" shows the group label followed by "(3)"; only "1" shows the
        // individual label.
        if (!totalVisitor.equalsIgnoreCase("1")) {
            visitorTypeDisplayString = getResources().getString(R.string.txt_group)
                    + "(" + totalVisitor + ")";
        } else {
            visitorTypeDisplayString = getResources().getString(R.string.txt_individual);
        }

        visitTypeValue.setText(visitorTypeDisplayString);
        passNoValue.setText(visitPass);
        residentNameValue.setText(residentName);
        unitValue.setText(unitNo);

        checkOutDialog = alertDialogBuilder.create();
        checkOutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));

        checkOutDialog.show();

        buttonCheckOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String errorMessage;

                // Network availability is checked before host reachability, and each failure shows
                // its own message through CommonUtilities.
                if(CommonUtilities.isNetworkAvailable(getActivity())){
                    // Check out only when the host is reachable
                    if(CommonUtilities.isHostReachable()){
                        // The dialog is dismissed once the task starts; the task's onPostExecute
                        // decides between a success dialog and the hardware.
                        new checkOutVisitor(checkOutVisitorAction, userToken, visitorId, visitToken).execute();

                        CommonUtilities.loggedOutFlag = false;

                        checkOutDialog.dismiss();


                    }else{

                        CommonUtilities.dismissProgressDialog();

                        errorMessage = getResources().getString(R.string.lost_connection_to_host);

                        CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                    }

                }else{
                    CommonUtilities.dismissProgressDialog();

                    errorMessage = getResources().getString(R.string.no_internet_connection);

                    CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                }
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Back resumes scanning without a request: the preview restarts and the processor
                // is installed again.
                checkOutDialog.dismiss();

                releaseCameraPreview();


                startQrScan();

            }
        });
    }

    /**
     * Looks up a visit by QR code or pass number. doInBackground fills the visitor and visit
     * fields from the first element of the data array, where VISITOR and VISITATION are JSON
     * objects sent as strings. onPostExecute then decides from property, mode, status, date and
     * time what comes next.
     */
    private class UserTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String visitorId;
        private final String qrCode;
        private final String visitorPassNo;

        WebService webService = new WebService();

        UserTask(String action, String token, String visitorId, String qrCode, String visitorPassNo) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.qrCode = qrCode;
            this.visitorPassNo = visitorPassNo;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Five keys go out: action, token, visitor id, QR code and pass number; in either mode
            // one of the last two is null.
            webRequestParams.put("sAction", action);
            webRequestParams.put("sToken", token);
            webRequestParams.put("iVisitorId", visitorId);
            webRequestParams.put("sQRCode", qrCode);
            webRequestParams.put("sVisitorPassNo", visitorPassNo);

            responseMap = webService.sendRequest(webRequestParams);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (requestSuccess){
                try {
                    // Only the first element of the data array is read.
                    responseArray = new JSONArray(responseMap.get("data").toString());
                    JSONObject jsonObj = responseArray.getJSONObject(0);

                    String visitorString = jsonObj.getString("VISITOR");
                    String visitationString = jsonObj.getString("VISITATION");

                    JSONObject visitorObj = new JSONObject(visitorString);

                    // Qualified because the task's own visitorId field holds the id that was sent.
                    ScanQRcodeFragment2.this.visitorId = visitorObj.getString("id");
                    visitorName = visitorObj.getString("name");
                    visitorGender = visitorObj.getString("gender");
                    visitorPhoto = visitorObj.getString("photo");
                    identityPhotoUrl = visitorObj.getString("IDphoto");
                    visitorMobile = visitorObj.getString("mobile");
                    idType = visitorObj.getString("IDType");
                    idLicense = visitorObj.getString("IDNo");
                    withVehicle = visitorObj.getString("withVehicle");
                    vehicleNo = visitorObj.getString("vehicleNo");
                    Log.d("ScanQRcodeFragment2", "vehicalNo" + vehicleNo);
                    visitToken = visitorObj.getString("visitToken");
                    visitorExtraField = visitorObj.getString("EXTRA_FIELD");

                    JSONObject visitationObj = new JSONObject(visitationString);

                    neighbourhoodId = visitationObj.getString("neighbourhoodId");
                    residentId = visitationObj.getString("residentId");
                    residentName = visitationObj.getString("residentName");
                    blockstreetId = visitationObj.getString("blockstreetId");
                    unitId = visitationObj.getString("unitId");
                    unitNo = visitationObj.getString("unit");
                    visitType = visitationObj.getString("visitType");
                    totalVisitor = visitationObj.getString("totalVisitor");
                    visitPurpose = visitationObj.getString("visitPurpose");
                    qrCodeVisit = visitationObj.getString("qrCode");
                    visitorPassId = visitationObj.getString("visitorPassId");
                    visitStatus = visitationObj.getString("status");
                    visitPass = visitationObj.getString("visitPass");
                    visitDate = visitationObj.getString("visitDate");
                    visitTime = visitationObj.getString("visitTime");
                    departDate = visitationObj.getString("departDate");
                    departTime = visitationObj.getString("departTime");
                    checkInTime = visitationObj.getString("checkin");
                    checkOutTime = visitationObj.getString("checkout");
                    checkInDuration = visitationObj.getString("checkedInDuration");
                    stayDuration = visitationObj.getString("stayDuration");
                    blacklisted = visitationObj.getString("BLACKLISTED");
                    recurring = visitationObj.getString("RECURRING");


                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any missing key or malformed string turns the whole lookup into a failure,
                    // which onPostExecute reports as an invalid code or an unused pass.
                    requestSuccess = false;
                    android.util.Log.d("ScanQRcodeFragment2", "Fail to catch json data. ");
                }
            }else{
                android.util.Log.e("ScanQRcodeFragment2", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            CommonUtilities.dismissProgressDialog();

            if (requestSuccess) {
                if (neighbourhoodId.equals(propertyIdOfUser) && !fragmentFromRoot.equals("ScanPassCheckOut")) {
                    if (visitStatus.equals("A")) {
                        // Both today and visitDate go through the same "dd MMM yyyy" format, so
                        // only the calendar day is compared. An unparsable visitDate shows the
                        // invalid-code message.
                        SimpleDateFormat format = new SimpleDateFormat(
                                "dd MMM yyyy", Locale.ENGLISH);
                        String formatDate = format.format(Calendar.getInstance()
                                .getTime());

                        Date getDate = null;
                        Date getSelectedDate = null;
                        try {
                            getDate = format.parse(formatDate);
                            getSelectedDate = format.parse(visitDate);
                            android.util.Log.d("ScanQRcodeFragment2", "getDate: " + getDate);
                            android.util.Log.d("ScanQRcodeFragment2", "getDate: " + getSelectedDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            showMessageDialog(getResources().getString(R.string.txt_qrcode_invalid));
                            return;
                        }

                        // A visit day before today is expired, a later day gets the time-window
                        // message, and only the same day goes on to the time check.
                        if (getSelectedDate.before(getDate)) {
                            showMessageDialog(getResources().getString(R.string.txt_qrcode_expired));

                        } else if (getSelectedDate.after(getDate)) {
                            String msg = "Visitors are only allowed to check-in an hour before and after the arrival time register.";

                            showMessageDialog(msg);

                        } else {
                            if (visitStatus.equals("P")) {
                                showInvitePendingDialog();

                            } else {
                                // Times are parsed from "hh:mm a" alone, so all three share the
                                // same base day and compare by time of day. A visitTime that fails
                                // to parse ends the method with no dialog.
                                SimpleDateFormat time = new SimpleDateFormat(
                                        "hh:mm a", Locale.ENGLISH);
                                String formatTime = time.format(Calendar.getInstance()
                                        .getTime());

                                Date getTime = null;
                                Date getEndOfDay = null;
                                Date getSelectedTime = null;
                                try {
                                    getEndOfDay = time.parse("11:59 PM");
                                    getTime = time.parse(formatTime);
                                    getSelectedTime = time.parse(visitTime);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    return;
                                }

                                // Check-in passes to the blacklist check when now is after one
                                // hour before visitTime and before 11:59 PM. Example: visitTime
                                // "02:00 PM" gives 01:00 PM, so 12:30 PM is refused and 01:30 PM
                                // goes on.
                                Date previousHour = new Date(getSelectedTime.getTime() + TimeUnit.HOURS.toMillis(-1));

                                if (getTime.after(previousHour) && getTime.before(getEndOfDay)) {
                                    runBlacklistCheck();

                                } else {
                                    String msg = "Visitors are only allowed to check-in an hour before and after the arrival time register.";
                                    showMessageDialog(msg);
                                }
                            }
                        }
                    } else if (visitStatus.equals("P")) {
                        showMessageDialog(getResources().getString(R.string.txt_visitor_wait_approval));
                    }else if (visitStatus.equals("I")) {
                        showVisitorCheckOutDialog();
                    }
                    else if (visitStatus.equals("T")) {
                       showMessageDialog(getResources().getString(R.string.txt_qrcode_expired));
                    }else if (visitStatus.equals("C")) {
                        showBlacklistDialog(getActivity().getResources().getString(R.string.txt_pass_cancelled));
                    }
                    else if (visitStatus.equals("O")) {
                        // A MULTIPLE pass that was checked out may check in again until its
                        // departure. Any day before departDate passes, and later days get the
                        // used-code message. Other visit types get the used-code message at once.
                        if(visitType.equals("MULTIPLE")){
                            SimpleDateFormat date =  new SimpleDateFormat(
                                    "dd MMM yyyy", Locale.ENGLISH);
                            String currentDate = date.format(Calendar.getInstance()
                                    .getTime());

                            Date getCurrentDate = null;
                            Date getMultipleVisitorLastDate = null;
                            try {
                                getCurrentDate = date.parse(currentDate);
                                getMultipleVisitorLastDate = date.parse(departDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                showMessageDialog(getResources().getString(R.string.txt_qrcode_invalid));
                                return;
                            }

                            SimpleDateFormat time =  new SimpleDateFormat(
                                    "hh:mm a", Locale.ENGLISH);
                            String currentTime = time.format(Calendar.getInstance()
                                    .getTime());

                            Date getCurrentTime = null;
                            Date getMultipleVisitorLastTime = null;
                            try
                            {
                                getCurrentTime = time.parse(currentTime);
                                getMultipleVisitorLastTime = time.parse(departTime);
                                android.util.Log.d("ScanQRcodeFragment2", "getTime: " + getCurrentTime);
                                android.util.Log.d("ScanQRcodeFragment2", "getTime: " + getMultipleVisitorLastTime);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                showMessageDialog(getResources().getString(R.string.txt_qrcode_invalid));
                                return;
                            }

                            // On departDate itself, check-in passes only while departTime is later
                            // than now. Example: departTime "06:00 PM" allows a scan at 05:00 PM
                            // and refuses one at 07:00 PM.
                            if(getCurrentDate.equals(getMultipleVisitorLastDate)) {
                                if(getMultipleVisitorLastTime.after(getCurrentTime)) {
                                    // check in again for multiple-entry visitors
                                    runBlacklistCheck();

                                }else {
                                    showMessageDialog(getResources().getString(R.string.txt_qrcode_used));
                                }
                            }else if (getCurrentDate.before(getMultipleVisitorLastDate)) {
                                // check in again for multiple-entry visitors
                                runBlacklistCheck();

                            }else{
                                showMessageDialog(getResources().getString(R.string.txt_qrcode_used));
                            }
                        }else {
                            showMessageDialog(getResources().getString(R.string.txt_qrcode_used));
                        }
                    }else{
                        showMessageDialog(getResources().getString(R.string.txt_visitor_wait_approval));
                    }
                } else {
                    if (neighbourhoodId.equals(propertyIdOfUser) && fragmentFromRoot.equals("ScanPassCheckOut")) {
                        if (visitStatus.equals("I")) {
                            showVisitorCheckOutDialog();
                        } else {
                            showMessageDialog(getResources().getString(R.string.txt_qrcode_invalid));
                        }
                    } else {
                        // Invalid qr code for other property residents
                        showMessageDialog(getResources().getString(R.string.txt_qrcode_invalid));
                    }
                }

            }else{

                // A failed lookup in pass check-out mode, with the account's available-pass
                // setting "Y", is reported as an unused pass naming passCodeInput. Otherwise it is
                // an invalid code.
                if(fragmentFromRoot.equals("ScanPassCheckOut") && accountSettings.getAvailablePass() != null && accountSettings.getAvailablePass().equals("Y")){
                    Spanned message = null;

                    message = Html
                            .fromHtml("<b>"
                                    + getResources().getString(R.string.txt_invalid_visitor_pass)
                                    + "</b>" + "<br/><br/>"
                                    + getResources().getString(R.string.txt_pass_not_used).replace("[visitor_pass_no]", passCodeInput));

                    showHtmlSuccessDialog(message);

                }else{
                    showMessageDialog(getResources().getString(R.string.txt_qrcode_invalid));
                }

            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog opened here closes at the start of onPostExecute.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));

        }
    }

    /**
     * Alert with one OK button. OK stops the camera source, restarts the preview if a code was
     * detected and installs the processor again, so every refusal message leads back to scanning.
     */
    public void showMessageDialog(String message) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_action_success, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        ImageView imageView = (ImageView) dialogView.findViewById(R.id.img_photo);

        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView textView = (TextView) dialogView
                .findViewById(R.id.tv_msg);

        LinearLayout layout = (LinearLayout) dialogView
                .findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= 21) {
            layout.setBackgroundResource(R.drawable.common_dialog);

            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_alert));

        } catch (Exception e) {
            android.util.Log.e("ScanQRcodeFragment2", "showDialog2 exception: " + e.getMessage());
        }

        successDialog = alertDialogBuilder.create();
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        successDialog.show();

        textView.setText(message);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                successDialog.dismiss();
                // The camera source is stopped before the preview restart.
                pauseCameraPreview();
                releaseCameraPreview();
                startQrScan();
            }
        });

    }

    /**
     * Asks the server whether the visitor name and ID number are blacklisted. A "Y" flag shows the
     * blacklist dialog. Anything else opens the registration screen once, guarded by visitStep,
     * and resumes scanning.
     */
    private class checkVisitorBlacklistTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String visitorName;
        private final String identityNo;

        WebService webService = new WebService();

        checkVisitorBlacklistTask(String action, String token, String visitorName, String identityNo) {
            this.action = action;
            this.token = token;
            this.visitorName = visitorName;
            this.identityNo = identityNo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Name and ID number go to the server as they came from UserTask.
            webRequestParams.put("sAction", action);
            webRequestParams.put("sToken", token);
            webRequestParams.put("sVisitorName", visitorName);
            webRequestParams.put("sIdentityNo", identityNo);

            responseMap = webService.sendRequest(webRequestParams);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));


            if (requestSuccess){
                try {
                    responseArray = new JSONArray(responseMap.get("data").toString());
                    JSONObject jsonObj = responseArray.getJSONObject(0);

                    // Only the blacklisted key of the first data element is read; on a parse error
                    // the flag keeps its earlier value.
                    blacklistedFlag = jsonObj.getString("blacklisted");

                } catch (JSONException e) {
                    e.printStackTrace();
                    android.util.Log.d("ScanQRcodeFragment2", "Fail to catch json data. ");
                }
            }else{
                android.util.Log.e("ScanQRcodeFragment2", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if(requestSuccess)
            {
                // The camera is stopped before either outcome so no new detection starts another
                // lookup meanwhile.
                pauseCameraPreview();

                // The HTML message is flattened to plain text by String.valueOf before it reaches
                // the dialog.
                if(blacklistedFlag.equalsIgnoreCase("Y"))
                {
                    String message = String.valueOf(Html
                            .fromHtml("<b>"
                                    + getResources().getString(R.string.txt_visitor_blacklisted)
                                    + "</b>" + "<br/><br/>"
                                    + getResources().getString(R.string.txt_visitor_blacklisted_msg).replace("[visitor_name]", ScanQRcodeFragment2.this.visitorName)));
                    showBlacklistDialog(message);
                }
                else {
                    // visitStep becomes 1 after the first push, so later detections make no lookup
                    // until onResume or a new view resets it.
                    if(visitStep==0) {
                        openRegisterVisitor();
                        visitStep = 1;
                    }
                    releaseCameraPreview();
                    startQrScan();
                }

                CommonUtilities.dismissProgressDialog();
            }
            else {
                showMessageDialog(getResources().getString(R.string.txt_connection_fail));
            }

        }
    }

    /**
     * Starts the blacklist task only when the network is available and the host answers. Otherwise
     * it closes any progress dialog and shows the matching message. Exceptions are only logged, so
     * a failure here leaves the screen unchanged.
     */
    public void runBlacklistCheck() {
        try {
            String errorMessage ="";

            if(CommonUtilities.isNetworkAvailable(getActivity())){
                // Check the blacklist only when the host is reachable
                if(CommonUtilities.isHostReachable()){
                    new checkVisitorBlacklistTask(checkBlacklistAction, userToken, visitorName, idLicense).execute();

                    CommonUtilities.loggedOutFlag = false;
                }else{

                    CommonUtilities.dismissProgressDialog();

                    errorMessage = getResources().getString(R.string.lost_connection_to_host);


                    showMessageDialog(errorMessage);
                }
            }else{
                CommonUtilities.dismissProgressDialog();

                errorMessage = getResources().getString(R.string.no_internet_connection);

                showMessageDialog(errorMessage);
            }

        } catch (Exception e) {
            String err = e.getMessage();



            android.util.Log.d("ScanQRcodeFragment2", "checkVisitorBlacklist: " + e);



        }
    }



    /**
     * Opens the walk-in registration screen with every visitor and visit field from UserTask. The
     * pass number goes under both VISITOR_PASS_NO and VISIT_PASS, and FRAGMENT_FROM_ROOT names
     * this screen as the caller.
     */
    public void openRegisterVisitor() {

        SecurityHomeActivityBM.previousFragmentTag = "ScanQRcodeFragment2";

        Fragment fragment = new RegisterWalkInVisitorNew1();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        Bundle bundle = new Bundle();

        bundle.putString("VISITOR_ID", visitorId);
        bundle.putString("VISITOR_NAME", visitorName);
        bundle.putString("VISITOR_GENDER", visitorGender);
        bundle.putString("VISITOR_PHOTO", visitorPhoto);
        bundle.putString("VISITOR_IDENTITY_PHOTO", identityPhotoUrl);
        bundle.putString("VISITOR_MOBILE", visitorMobile);
        bundle.putString("VISITOR_ID_TYPE", idType);
        bundle.putString("VISITOR_ID_LICENSE", idLicense);
        bundle.putString("WITHVEHICLE", withVehicle);
        bundle.putString("VEHICLE_NO", vehicleNo);
        bundle.putString("VISITOR_TOKEN", visitToken);
        bundle.putString("VISITOR_PASS_NO", visitPass);
        bundle.putString("VISITOR_EXTRA_FIELD", visitorExtraField);

        bundle.putString("RESIDENT_ID", residentId);
        bundle.putString("RESIDENT_NAME", residentName);
        bundle.putString("RESIDENT_BLOCKSTREET_ID", blockstreetId);
        bundle.putString("RESIDENT_UNIT_ID", unitId);
        bundle.putString("RESIDENT_UNIT_NO", unitNo);

        bundle.putString("VISIT_TYPE", visitType);
        bundle.putString("TOTAL_VISITOR", totalVisitor);
        bundle.putString("VISIT_PURPOSE", visitPurpose);
        bundle.putString("VISIT_STATUS", visitStatus);
        bundle.putString("VISIT_PASS", visitPass);
        bundle.putString("VISIT_DATE", visitDate);
        bundle.putString("VISIT_TIME", visitTime);
        bundle.putString("DEPART_DATE", departDate);
        bundle.putString("DEPART_TIME", departTime);
        bundle.putString("CHECK_IN", checkInTime);
        bundle.putString("CHECK_OUT", checkOutTime);
        bundle.putString("CHECK_IN_DURATION", checkInDuration);
        bundle.putString("BLACKLISTED", blacklisted);
        bundle.putString("RECURRING", recurring);

        bundle.putString("FRAGMENT_FROM_ROOT", "ScanQRcodeFragment2");

        fragment.setArguments(bundle);


        // The back stack size is recorded before this screen is pushed. onResume() resets visitStep when
        // this value is 1.
        backStackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
        android.util.Log.d("ScanQRcodeFragment2", "backStackEntryCount11: " + backStackCount);


        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(ScanQRcodeFragment2.this);
        // replace swaps the container's content, while hide and the back stack entry let the back
        // button bring this screen back.
        fragmentTransaction.replace(R.id.frame_container, fragment);
        fragmentTransaction.addToBackStack("ScanQRcodeFragment2");
        fragmentTransaction.commit();



    }

    /**
     * Looks up a resident from a resident code; the reply's data is one JSON object. A matching
     * property opens ScanQRResidentFragment with the resident's details. A different property
     * shows the invalid resident dialog, and a failed request resumes scanning.
     */
    private class GetResident extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String residentId;
        private final String propertyId;

        WebService webService = new WebService();

        GetResident(String action, String token, String residentId, String propertyId) {
            this.action = action;
            this.token = token;
            this.residentId = residentId;
            this.propertyId = propertyId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The camera is stopped before the request so no second code is read while it runs.
            pauseCameraPreview();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            webRequestParams.put("sAction", action);
            webRequestParams.put("sToken", token);
            webRequestParams.put("iResidentId", residentId);
            webRequestParams.put("iPropertyId", propertyId);

            responseMap = webService.sendRequest(webRequestParams);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));


            if (requestSuccess){
                try {
                    // Unlike UserTask, the data here is a single object, and a parse error leaves
                    // requestSuccess true.
                    responseObject = new JSONObject(responseMap.get("data").toString());

                    residentNeighbourhoodId = responseObject.getString("neighbourhoodId");
                    residentName = responseObject.getString("name");
                    residentGender = responseObject.getString("gender");
                    residentPhoto = responseObject.getString("photo");
                    residentUnit = responseObject.getString("unit");


                } catch (JSONException e) {
                    e.printStackTrace();
                    android.util.Log.d("ScanQRcodeFragment2", "Fail to catch json data. ");
                }
            }else{
                android.util.Log.e("ScanQRcodeFragment2", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            CommonUtilities.dismissProgressDialog();

            if(requestSuccess)
            {

                // The reply's neighbourhoodId must equal the user's property.
                if (residentNeighbourhoodId.equals(propertyIdOfUser)) {
                    SecurityHomeActivityBM.previousFragmentTag = "ScanQRcodeFragment2";
                    Fragment fragment = new ScanQRResidentFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    String bundleTag = "ScanQRcodeFragment2";

                    Bundle bundle = new Bundle();
                    bundle.putString("photo", residentPhoto);
                    bundle.putString("name", residentName);
                    bundle.putString("gender", residentGender);
                    bundle.putString("unit", residentUnit);
                    // The id and property come from the scanned code, not from the reply.
                    bundle.putString("residentId", residentIdFromQr);
                    bundle.putString("propertyId", ScanQRcodeFragment2.this.propertyId);

                    bundle.putString("FRAGMENT_FROM_ROOT", "ScanQRcodeFragment2");

                    fragment.setArguments(bundle);

                    backStackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
                    android.util.Log.d("ScanQRcodeFragment2", "backStackEntryCount11: " + backStackCount);

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(ScanQRcodeFragment2.this);
                    // Same push pattern as openRegisterVisitor: hide, replace, and a back stack
                    // entry under this class's tag.
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.addToBackStack(bundleTag);
                    fragmentTransaction.commit();
                }
                else {
                    showInvalidResidentDialog();
                }


            } else {
                // A failed request resumes scanning straight away, without a message.
                releaseCameraPreview();
                startQrScan();
            }
        }



    }

    /**
     * Tells the user the connection failed and to check Bluetooth. Try again returns to the
     * check-out dialog, whose unlock button starts checkOutHardware over.
     */
    private void showConnectionFailedDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_common2, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layout = (LinearLayout) dialogView
                .findViewById(R.id.layout_root);
        ImageView msgImg = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button okBtn = (Button) dialogView.findViewById(R.id.btn_ok);
        Typeface typefaceBold = Typeface.DEFAULT_BOLD;
        TextView title = (TextView) dialogView
                .findViewById(R.id.tv_title);
        TextView msg = (TextView) dialogView
                .findViewById(R.id.tv_msg);

        okBtn.setAllCaps(false);

        if (Build.VERSION.SDK_INT >= 21) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            okBtn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            msgImg.setImageResource(R.drawable.icn_error);

            title.setTypeface(typefaceBold);
            title.setText(getResources().getString(R.string.txt_connection_failed));
            msg.setText(getResources().getString(R.string.txt_make_sure_bt_on));

            String btnText = getResources().getString(R.string.txt_try_again);
            okBtn.setText(btnText);
        } catch (Exception e) {
            Log.e("ScanQRcodeFragment2", "" + e.getMessage());
        }

        statusDialog = alertDialogBuilder.create();
        statusDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));

        statusDialog.show();

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                statusDialog.dismiss();

                // Stored in statusDialog before this point, so the button dismisses this dialog
                // before the check-out dialog replaces it.
                showCheckOutDialog(visitorName);
            }

        });


    }

    /**
     * Installs a new processor on the detector. The detector calls receiveDetections off the main
     * thread. The first non-empty result is taken, the detector is released, and the work that
     * touches views and starts AsyncTasks moves to the UI thread.
     */
    public void startQrScan() {

        qrDetector.setProcessor(new com.google.android.gms.vision.Detector.Processor<com.google.android.gms.vision.barcode.Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(com.google.android.gms.vision.Detector.Detections<com.google.android.gms.vision.barcode.Barcode> qrCode) {

                SparseArray<com.google.android.gms.vision.barcode.Barcode> barcodes = qrCode.getDetectedItems();

                // Empty frames are ignored, so the processor keeps waiting.
                if (barcodes.size() != 0) {

                    // Only the first barcode in the frame is used.
                    scannedCode = barcodes.valueAt(0).rawValue;

                    Calendar now = Calendar.getInstance();
                    SimpleDateFormat fdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    String getCheckInTime = fdf.format(now.getTime());
                    // Local scan time in "yyyy-MM-dd HH:mm:ss" format, held in checkInTime until
                    // UserTask parses a reply.
                    checkInTime = getCheckInTime;

                    cameraPreviewActive = true;
                    // Releasing here stops further frames reaching this processor; the next
                    // startQrScan call installs a new one.
                    qrDetector.release();

                    // AsyncTask.execute and view changes must run on the main thread, hence the
                    // hop.
                    ScanQRcodeFragment2.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Each scan creates its own player, which releases itself when the
                            // beep finishes.
                            MediaPlayer beepPlayer = MediaPlayer.create(ScanQRcodeFragment2.this.getContext(), R.raw.beep_sound);
                            beepPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    mp.release();
                                }
                            });
                            beepPlayer.start();

                            // Split before pass mode nulls scannedCode, so these pieces always
                            // come from the scanned text.
                            String scannedCodeFirstDigit = scannedCode.substring(0, 1);
                            String scannedCodeExceptFirstDigit = scannedCode.substring(1, scannedCode.length());

                            isCheckInFlow = true;
                            // Pass check-out mode sends the scanned text as the pass number, with
                            // a null QR code and a null visitor id.
                            if (fragmentFromRoot.equals("ScanPassCheckOut")) {
                                passCodeInput = scannedCode;
                                scannedCode = null;
                                visitorIdInput = null;
                            }

                            // Lookups run only while visitStep is 0. After the registration screen
                            // has been opened, detections are dropped until the step is reset.
                            if (visitStep == 0) {

                                // Resident code rule: a leading R or r, a dash, and normal mode.
                                // The leading character is dropped and the rest split at the first
                                // dash, so "R7-15" gives resident 7 and property 15.
                                if (scannedCodeFirstDigit.equalsIgnoreCase("R") && !fragmentFromRoot.equals("ScanPassCheckOut") && scannedCode.contains("-")) {

                                    scannedCode = scannedCode.substring(1, scannedCode.length());
                                    residentIdFromQr = scannedCode.substring(0, scannedCode.indexOf("-"));
                                    propertyId = scannedCode.substring(scannedCode.indexOf("-") + 1, scannedCode.length());

                                    new GetResident(getResidentAction, userToken, residentIdFromQr, propertyId).execute();

                                } else {

                                    new UserTask(getVisitorAction, userToken, visitorIdInput, scannedCode, passCodeInput).execute();
                                }
                            }
                        }
                    });
                }

            }
        });

    }

    /**
     * Same as showMessageDialog but keeps the Spanned formatting; used for the unused-pass
     * message.
     */
    public void showHtmlSuccessDialog(Spanned message) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_action_success, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        ImageView imageView = (ImageView) dialogView.findViewById(R.id.img_photo);

        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView textView = (TextView) dialogView
                .findViewById(R.id.tv_msg);

        LinearLayout layout = (LinearLayout) dialogView
                .findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= 21) {
            layout.setBackgroundResource(R.drawable.common_dialog);

            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_alert));

        successDialog = alertDialogBuilder.create();
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        successDialog.show();

        textView.setText(message);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                successDialog.dismiss();
                pauseCameraPreview();

                releaseCameraPreview();

                startQrScan();
            }
        });

    }

    /**
     * Used for blacklisted visitors and cancelled passes. Pressing the button resumes scanning,
     * empties the whole back stack through popBackStackEntry(0), and replaces the container with
     * SecurityHomeBottomMenuFragment.
     */
    private void showBlacklistDialog(String message) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_common, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView textView = (TextView) dialogView
                .findViewById(R.id.tv_msg);
        ImageView imageView = (ImageView) dialogView
                .findViewById(R.id.img_icon);

        LinearLayout layout = (LinearLayout) dialogView
                .findViewById(R.id.layout_root);

        try {
            imageView.setImageResource(R.drawable.icon_alert);

            // The button reads Back only for a cancelled pass, status C; otherwise the layout's
            // default text stays.
            if (visitStatus != null && visitStatus.equals("C")) {
                okButton.setText(getActivity().getResources().getString(R.string.txt_action_back));
            }

            textView.setText(message);

        } catch (Exception e) {
            android.util.Log.e("ScanQRcodeFragment2", "" + e.getMessage());
        }

        if (Build.VERSION.SDK_INT >= 21) {
            layout.setBackgroundResource(R.drawable.common_dialog);

            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        statusDialog = alertDialogBuilder.create();
        statusDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        statusDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                statusDialog.dismiss();

                releaseCameraPreview();
                startQrScan();

                // Index 0 removes every entry, so the home fragment becomes the only screen.
                popBackStackEntry(0);
                SecurityHomeBottomMenuFragment fragment = new SecurityHomeBottomMenuFragment();

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

                fragmentTransaction.replace(R.id.frame_container, fragment);
                fragmentTransaction.commit();

            }

        });

    }

    /**
     * Three paths. If the permission is already granted, the preview starts at once. If Android
     * says a rationale should be shown, a custom dialog explains and ALLOW requests the permission
     * with code 0. Otherwise the CAMERA flag in permissionPrefs decides between requesting
     * directly and pointing the user to the app settings.
     */
    private void requestCameraPermission() {

        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    android.Manifest.permission.CAMERA)) {

                AlertDialog.Builder builder;

                    builder = new AlertDialog.Builder(getActivity());

                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0,0);
                    builder.setCustomTitle(title);
                    builder.setMessage("This lets you use your camera inside of HomeGate");

                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 0);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();

                        }
                    });
                    builder.show();

            } else {

                // False requests directly. True shows a dialog whose APP SETTINGS button opens
                // this app's details screen with result code 101, handled in onActivityResult.
                if (!permissionPrefs.getBoolean(android.Manifest.permission.CAMERA, false)) {

                    // No explanation needed; request the permission
                    requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 0);

                }else{

                    AlertDialog.Builder builder;

                        builder = new AlertDialog.Builder(getActivity());

                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0, 0);
                        builder.setCustomTitle(title);
                        builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of HomeGate<br/><br/>To enable this, click App Settings below and activate Camera under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            // The package URI makes the settings screen open on this app's own
                            // details page.
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            android.net.Uri uri = android.net.Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 101);

                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera", Toast.LENGTH_SHORT).show();

                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                }
            }
        }else{
            // The shared flag is set before startCameraPreview, which checks it.
            CommonUtilities.cameraPermissionGranted = true;
            startCameraPreview();
        }
    }

    /**
     * Starts the camera preview and adds the manual qr code input field
     */
    private void startCameraPreview() {

        if (CommonUtilities.cameraPermissionGranted) {
            // When isPaused is true, the existing CameraPreview2 is restarted. Otherwise a new
            // preview is added to the cameraPreview frame, with the manual entry overlay placed on
            // top of it.
            if (isPaused) {
                isPaused = false;
                CameraPreview2.restart();
            } else {
                CameraPreview2 preview = new CameraPreview2(getActivity(), cameraSource);
                FrameLayout cameraPreviewLayout = (FrameLayout) rootView.findViewById(R.id.cameraPreview);

                cameraPreviewLayout.addView(preview);
                addQrInputView(cameraPreviewLayout);

            }

        }
    }

    /**
     * Stops the camera source and clears isPaused when a camera source exists; without one it does
     * nothing.
     */
    private void pauseCameraPreview() {

        if (cameraSource != null) {
            cameraSource.stop();
            isPaused = false;
        }
    }

}
