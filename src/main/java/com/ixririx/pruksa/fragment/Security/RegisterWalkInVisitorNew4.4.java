package com.ixririx.pruksa.fragment.Security;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.m;
import android.support.v4.app.s;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import b.i.a.b.f_2;

import com.calsanix.reader.myid.MyID;
import com.calsanix.reader.myid.e_2;
import com.calsanix.reader.myid.f;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.CCP.CountryCodePicker;
import com.ixririx.pruksa.doorAccessBt.BluetoothManagerBLE;
import com.ixririx.pruksa.doorAccessBt.BtSwitchBusiness;
import com.ixririx.pruksa.doorAccessBt.MA300ConnectAsyncTask;
import com.ixririx.pruksa.doorAccessBt.ZKBluetoothDevice;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Walk-in visitor registration screen. It finds and connects a Bluetooth door device, captures or
 * picks ID images, prepares the OCR data files and submits the visitor check-in.
 */
public class RegisterWalkInVisitorNew4 extends m {

    /**
     * Length of the first scan window. Each retry adds NEXT_SEARCH_INTERVAL, giving windows of
     * 5000, 6000 and 7000 ms.
     */
    private static final long SCAN_DURATION = 5000L;
    private static final long NEXT_SEARCH_INTERVAL = 1000L;
    /**
     * Number of restarts after the first window. With 2 there are three windows (about 18 s in
     * all) before GATE_NOT_FOUND is shown.
     */
    private static final int MAX_SEARCH_RETRY = 2;
    /**
     * Both capture codes (1 and 4) open the camera and both write to the same temp.jpg. Codes 2
     * and 5 open the gallery picker instead.
     */
    private static final int REQUEST_CAPTURE_FRONT =1;
    private static final int REQUEST_CAPTURE_BACK =4;

    private boolean isScanning;
    private Handler scanHandler;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bleScanner;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;

    private CountDownTimer hangTimer = null;
    private long scanDurationMs = SCAN_DURATION;
    private int retryCount = 0;
    private BluetoothManagerBLE bluetoothManager2;
    private boolean searchCancelled = false;
    private boolean receiverRegistered = false;
    private boolean serviceBound = false;
    private ControlFrgHandler controlHandler;
    private AlertDialog dialog;
    /**
     * Static, so it is shared by every instance. It must be set before connectDevice runs, because
     * that method reads its type without a null check.
     */
    public static ZKBluetoothDevice selectedDevice = null;
    private int pendingOpCode;
    private MyID myIdReader;

    /**
     * Returns at once if a device is already connected. The connecting flag is raised before
     * dispatch, and only the MA300 path shown here lowers it again. The password is used only by
     * the default branch.
     */
    private void connectDevice(String password, String connectionMode) {
        if (bluetoothManager2.getConnectedDevice() != null) {
            return;
        }
        bluetoothManager2.setConnecting(true);
        switch (selectedDevice.getDeviceType()) {
            case MA300:
                connectMa300(connectionMode);
                break;
            case IX8:
                connectDevice();
                break;
            case BIO_SWITCH:
                BtSwitchBusiness.connect(d(), selectedDevice, connectionMode, operateCallback);
                break;
            default:
                connectDevice(password, connectionMode, selectedDevice);
        }
    }

    /**
     * The connection mode is passed to the task as its verification code.
     */
    private void connectMa300(String vcode) {
        new MA300ConnectAsyncTask(this.d(), selectedDevice, vcode) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onMa300Connected(result);
            }
        }.execute();
    }

    /**
     * The connecting flag is cleared whether or not the connection worked. User verification runs
     * only on success.
     */
    private void onMa300Connected(boolean result) {
        bluetoothManager2.setConnecting(false);
        if (result) {
            verifyUser();
        }
    }

    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private PendingIntent pendingIntent;

    // Pops the fragment back stack back to the given entry
    private void popBackStackTo(int index) {
        s fragmentManager = d().d();
        if (fragmentManager.b() > 0) {
            fragmentManager.a(fragmentManager.b(index).getId(), 1);
        }
    }

    /**
     * Success sends 6688 at once and 8787 after 5000 ms, then swaps the current dialog for the
     * result dialog. Failure sends only -6688 and leaves the dialog open. The dialog must already
     * exist here.
     */
    private void onGateBindResult(boolean success) {
        if (success) {
            controlHandler.obtainMessage(6688).sendToTarget();
            controlHandler.sendMessageDelayed(controlHandler.obtainMessage(8787), 5000);
            dialog.dismiss();
            showResultDialog(mode, hostId);
        } else {
            controlHandler.obtainMessage(-6688).sendToTarget();
        }
    }


    /**
     * Starting a scan posts a timeout that checks isScanning when it fires. A stop made in the
     * meantime turns that timeout into a no-op.
     */
    private void setScanning(boolean enable) {
        if (enable) {
            Log.d(RegisterWalkInVisitorNew4.class.getSimpleName(), "scanning, scan period: " + scanDurationMs);
            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isScanning) {
                        // Each retry lengthens the next window by 1000 ms. The scan is stopped
                        // before it is restarted so the same callback is not started twice.
                        if (retryCount < MAX_SEARCH_RETRY) {
                            retryCount++;
                            scanDurationMs += NEXT_SEARCH_INTERVAL;
                            Log.d(RegisterWalkInVisitorNew4.class.getSimpleName(), "retry search count: " + retryCount);
                            if (!searchCancelled) {
                                setScanning(false);
                            }
                            setScanning(true);
                        } else {
                            if (!searchCancelled) {
                                setScanning(false);
                            }

                            // close dialog
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            cancelHangTimer();
                            resetTimeout();

                            // The flags guard both calls. Unregistering a receiver that is not
                            // registered, or unbinding a service that is not bound, throws
                            // IllegalArgumentException.
                            if (receiverRegistered) {
                                Log.d(RegisterWalkInVisitorNew4.class.getSimpleName(), "unregister gatt from service connection timeout timer");
                                d().unregisterReceiver(gattStateReceiver);
                                receiverRegistered = false;
                            }
                            if (serviceBound) {
                                Log.d(RegisterWalkInVisitorNew4.class.getSimpleName(), "unbind service from service connection timeout timer");
                                d().unbindService(bleServiceConnection);
                                serviceBound = false;
                            }
                            showDoorStatusDialog("GATE_NOT_FOUND", deviceAddress);
                        }
                    }
                }
            }, scanDurationMs);

            // The flag is set after the timeout is posted but before the scan starts. On API 21
            // and later the scanner can be null while Bluetooth is off, and then no scan starts
            // even though the flag is set.
            isScanning = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                if (bleScanner != null) {
                    bleScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
            }

            return;
        }

        if (isScanning) {
            Log.d(RegisterWalkInVisitorNew4.class.getSimpleName(), "stop scanning");
            isScanning = false;
            // Stop is only called while the adapter is enabled. The flag is cleared either way.
            if (bluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                } else {
                    if (bleScanner != null) {
                        bleScanner.stopScan(scanCallback);
                    }
                }
            }
        }
    }




    /**
     * The request code is also the image type, so the result handler can tell front from back. An
     * unknown type returns before imageRequestLaunched is set. cameraLaunched is set only on the
     * capture path.
     */
    private void pickOrCaptureImage(int imageType) {
        switch (imageType) {
            case REQUEST_CAPTURE_FRONT:
            case REQUEST_CAPTURE_BACK:
                Intent captureImg = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File photo = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
                captureImg.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider
                        .getUriForFile(d(), "com.ixririx.pruksa.provider", photo));
                a(captureImg, imageType);
                CommonUtilities.cameraLaunched = true;
                break;
            case 2:
            case 5:
                a(new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), imageType);
                break;
            default:
                return;
        }

        CommonUtilities.imageRequestLaunched = true;
    }

    private CountryCodePicker countryCodePicker;


    private EditText mobileEditText;


    String errorMessage;



    JSONArray dataArray;
    private String accessCode;
    private String apiCheckInVisitor2 = "checkInVisitor2";
    private String phoneNoText;

    private String addressInputText;
    private String countryCodeText;
    private Button saveButton;
    private Button submitButton;
    private int connectionState;
    private TextView fragmentNameText = null;
    private String visitPurposeText;


    private int retryDelay;
    private TextInputLayout carPlateLayout = null;
    private EditText idNumberInput,nameEditText,addressEdit;
    private TextView idLabel;




    private int scanTimeout;

    private String idNoValue;




    private String companyNameText;
    private String email;
    private String selectedIdType;




    private boolean cameraRequested = false;

    BluetoothSocket bluetoothSocket;
    InputStream inputStream;
    OutputStream outputStream;

    String frontImagePath,backImagePath,currentVisitorId;

    private String cardRecordText;


    private String hostId;
    private String contactRequired;
    private String genderEnabled;
    private AccountSettingManager accountSettings;
    private int scanCount;
    private int rssiThreshold;
    private String deviceAddress;
    BluetoothDevice bluetoothDevice;
    BluetoothAdapter bluetoothAdapter2 = null;
    ArrayList<BluetoothDevice> bluetoothDeviceList;

    private Spinner genderSpinner;

    private String[] idTypeOptions = null;

    private String profileExtraFieldsJson;
    private String mode = "I";

    /**
     * Every key must be present and hold an Integer. A missing key makes the unboxing cast throw
     * NullPointerException. The field names do not match the keys they receive; the log labels
     * follow the keys.
     */
    private void loadOcrSettings() {
        accountSettings = new AccountSettingManager(d().getApplicationContext());

        HashMap<String, Object> settings = accountSettings.getOcrSettings();
        pendingOpCode = (int) settings.get("width_ocr");
        connectionState = (int) settings.get("height_ocr");
        retryDelay = (int) settings.get("left_ocr");
        scanTimeout = (int) settings.get("top_ocr");
        scanCount = (int) settings.get("right_ocr");
        rssiThreshold = (int) settings.get("bottom_ocr");

        Log.d(RegisterWalkInVisitorNew4.class.getSimpleName(),
                "(from setting)\n" +
                        "width: " + pendingOpCode + "\n" +
                        "height: " + connectionState + "\n" +
                        "left: " + retryDelay + "\n" +
                        "top: " + scanTimeout + "\n" +
                        "right: " + scanCount + "\n" +
                        "bottom: " + rssiThreshold);
    }



    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    /**
     * The new dialog replaces the shared dialog reference without dismissing the old one. The
     * transparent window background lets the rounded layout drawable show through.
     */
    private void showCapturingDialog() {
        View dialogView = LayoutInflater.from(d()).inflate(R.layout.dialog_common_no_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(d());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView dialogIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        TextView dialogMsg = (TextView) dialogView.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
        }

        // If setting the text or icon fails, the error is logged and the dialog is still shown.
        try {
            dialogIcon.setImageResource(R.drawable.icon_alert);
            dialogMsg.setText(u().getString(R.string.txt_capturing_data));
        } catch (Exception e) {
            Log.e(RegisterWalkInVisitorNew4.class.getSimpleName(), "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    private void showConnectionFailedDialog() {
        View dialogView = LayoutInflater.from(d()).inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(d());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView dialogIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView dialogMsg = (TextView) dialogView.findViewById(R.id.tv_msg);

        // Keeps the button text in the string's own casing.
        okButton.setAllCaps(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            dialogIcon.setImageResource(R.drawable.icn_error);
            dialogTitle.setTypeface(Typeface.DEFAULT_BOLD);
            dialogTitle.setText(u().getString(R.string.txt_connection_failed));
            dialogMsg.setText(u().getString(R.string.txt_make_sure_bt_on));
            okButton.setText(u().getString(R.string.txt_try_again));
        } catch (Exception e) {
            Log.e(RegisterWalkInVisitorNew4.class.getSimpleName(), "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry leads to the result dialog with the current mode and host, not to a new
                // connection attempt.
                dialog.dismiss();
                showResultDialog(mode, hostId);
            }
        });
    }

    /**
     * The timer is cancelled but the field keeps its reference.
     */
    private void cancelHangTimer() {
        Log.d(RegisterWalkInVisitorNew4.class.getSimpleName(), "cancel hang timer");
        if (hangTimer != null) {
            hangTimer.cancel();
        }
    }


    /**
     * Network availability is checked first, then host reachability. Each failure dismisses the
     * progress dialog and shows its own message.
     */
    private void startCheckIn() {
        if (CommonUtilities.isNetworkAvailable((Context) d())) {
            if (CommonUtilities.isHostReachable()) {
                // A null or empty email is sent to the task as "".
                if (TextUtils.isEmpty(email)) {
                    email = "";
                }
                new checkInVisitorTask(apiCheckInVisitor2, currentVisitorId, accessCode, email, cardRecordText).execute();
                // Cleared right after the task starts, not when it finishes.
                CommonUtilities.allowCheckIn = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errMsg = u().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlertDialog(d(),  errMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errMsg = u().getString(R.string.no_internet_connection);
            CommonUtilities.showAlertDialog(d(), errMsg, false);
        }
    }



    /**
     * The directories are created before any copy, because the copies go inside them. Files that
     * already exist are skipped, so repeated calls do not overwrite them.
     */
    private void prepareTessData(){
        File dir = new File(android.os.Environment.getExternalStorageDirectory(),"Tess");

        File tessdata = new File(Environment.getExternalStorageDirectory()+"/Tess", "tessdata");
        File imgs = new File(Environment.getExternalStorageDirectory()+"/Tess", "imgs");
        File eng = new File(Environment.getExternalStorageDirectory()+"/Tess/tessdata", "eng.traineddata");
        File num = new File(Environment.getExternalStorageDirectory()+"/Tess/tessdata", "num.traineddata");
        File ocr = new File(Environment.getExternalStorageDirectory()+"/Tess/tessdata", "ocrimg.traineddata");
        File ocrb = new File(Environment.getExternalStorageDirectory()+"/Tess/tessdata", "ocrb.traineddata");
        File tha = new File(Environment.getExternalStorageDirectory()+"/Tess/tessdata", "tha.traineddata");
        File ocrimg = new File(Environment.getExternalStorageDirectory()+"/Tess/imgs", "ocrimgimg.jpg");
        new File(Environment.getExternalStorageDirectory()+"/Tess/tessdata", "egyptchar.traineddata");
        new File(Environment.getExternalStorageDirectory()+"/Tess/tessdata", "egyptnum.traineddata");

        if(!dir.exists()){
            dir.mkdirs();
        }
        if(!tessdata.exists()){
            tessdata.mkdirs();
        }
        if(!imgs.exists()){
            imgs.mkdirs();
        }

        if(!eng.exists()){
            copyRawToStorage(R.raw.eng,"eng.traineddata");
        }
        if(!num.exists()){
            copyRawToStorage(R.raw.num,"num.traineddata");
        }

        if(!ocr.exists()){
            copyRawToStorage(R.raw.ocr,"ocr.traineddata");
        }

        if(!ocrb.exists()){
            copyRawToStorage(R.raw.ocrb,"ocrb.traineddata");
        }

        if(!tha.exists()){
            copyRawToStorage(R.raw.tha,"tha.traineddata");
        }

        if(!ocrimg.exists()){
            copyRawToStorage(R.raw.ocrimg,"ocr.jpg");
        }
    }

    private void deleteTempImages(){
        // A path is skipped when it is null, empty or the literal text "null".
        if(frontImagePath != null && !frontImagePath.equals("null") && !TextUtils.isEmpty(frontImagePath)) {
            File photo = new File(frontImagePath);
            scanAndDelete(d(), frontImagePath, photo);
        }

        if(backImagePath != null && !backImagePath.equals("null") && !TextUtils.isEmpty(backImagePath)) {
            File photo2 = new File(backImagePath);
            scanAndDelete(d(), backImagePath, photo2);
        }
    }





    /**
     * Switches the form to edit mode: Save replaces Submit and the car plate field is shown.
     * Fields whose value is null keep their current contents.
     */
    private void fillFormForEdit(){
        fragmentNameText.setText(u().getString(R.string.txt_action_edit));
        submitButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);
        carPlateLayout.setVisibility(View.VISIBLE);

        if(idNoValue  != null)
            addressEdit.setText(idNoValue);


        if(phoneNoText  != null)
            nameEditText.setText(phoneNoText);


        if(companyNameText  != null) {
            idNumberInput.setText(companyNameText);
            idLabel.setVisibility(View.VISIBLE);
        }

        // contactRequired and genderEnabled must be non-null here, because equals is called on
        // them directly.
        if(contactRequired .equals("Y")){
            if(addressInputText != null ){
                // A number with "+" is first registered with the picker so the full number sets
                // the country code. Registration has to come before setText and setFullNumber.
                if(addressInputText.contains("+")){
                    countryCodePicker.registerCarrierNumberEditText(mobileEditText);
                    mobileEditText.setText(addressInputText);
                    countryCodePicker.setFullNumber(mobileEditText.getText().toString());
                }
                else
                    mobileEditText.setText(addressInputText);
            }
        }

        if(genderEnabled  .equals("Y")){
            if(countryCodeText != null ){
                // Spinner positions: "M" is 1, "F" is 2, and any other value is 0.
                switch (countryCodeText){
                    case "M" :
                        genderSpinner.setSelection(1);
                        break;
                    case  "F":
                        genderSpinner.setSelection(2);
                        break;
                    default:
                        genderSpinner.setSelection(0);
                        break;
                }
            }
        }


        if(visitPurposeText  != null) {
            imageLoader.a(visitPurposeText, idLicenseImage);
            addPhotoLayout.setVisibility(View.GONE);
            cameraImage.setVisibility(View.VISIBLE);
        }

        if(profileExtraFieldsJson  != null){
            extraFieldList = parseExtraFields();
            // Extra fields are added only when parsing gives a non-empty list.
            if(extraFieldList!= null && extraFieldList.size()  > 0){
                addExtraFields();
            }
        }

    }


    @Override
    public void J() {
        super.J();

        // Skipped when no reader was created. Both listeners are set to null before the final call
        // on the reader. The override below does the same steps.
        if (myIdReader != null) {
            myIdReader.a((f) null);
            myIdReader.a((e_2) null);
            myIdReader.a();
        }
    }

    @Override
    public void L() {
        super.L();

        if (myIdReader != null) {
            myIdReader.a((f) null);
            myIdReader.a((e_2) null);
            myIdReader.a();
        }


        Log.d(RegisterWalkInVisitorNew4.class.getSimpleName(), "destroy view");
    }








    @Override
    public void O() {
        super.O();
        // Reopens the front capture on return only if the camera was requested and the first
        // permission (CAMERA) is granted. The storage permission is not checked here.
        if (cameraRequested && android.support.v4.content.a_2.a(d(), cameraPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
            pickOrCaptureImage(REQUEST_CAPTURE_FRONT);
        }
    }

    /**
     * Order matters: index 0 must stay CAMERA, because the permission check above reads only that
     * entry.
     */
    String[] cameraPermissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private ImageView cameraImage,idLicenseImage;
    private LinearLayout addPhotoLayout;


    private ArrayList<HashMap<String, Object>> extraFieldList = new ArrayList<>();

    f_2 imageLoader = f_2.a();

}
