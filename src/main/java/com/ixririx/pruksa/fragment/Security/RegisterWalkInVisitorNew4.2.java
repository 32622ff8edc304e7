package com.ixririx.pruksa.fragment.Security;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.G;
import android.support.v4.app.m;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.BLE_lift.BLELiftService;
import com.ixririx.pruksa.BLE_lift.BleEncryptUtils;
import com.ixririx.pruksa.CCP.CountryCodePicker;
import com.ixririx.pruksa.doorAccessBt.BioBtBusiness;
import com.ixririx.pruksa.doorAccessBt.BluetoothManagerBLE;
import com.ixririx.pruksa.doorAccessBt.IX8ConnectAsyncTask;
import com.ixririx.pruksa.doorAccessBt.OperateCallBack;
import com.ixririx.pruksa.doorAccessBt.ZKBluetoothDevice;
import com.ixririx.pruksa.fragment.MoreUserMenuFragment;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.SessionManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import fenvevex.isenselib.OCRCardDetails;
import fenvevex.isenselib.OCRCardReader;
import fenvevex.isenselib.Result2;

public class RegisterWalkInVisitorNew4 extends m {

    private static final String TAG = "RegisterWalkInVisitorNew4";

    private String[] genderOptions = null;
    private String[] idTypeOptions = null;
    private String[] passOptions = null;

    private String deviceAddress;

    public static ZKBluetoothDevice selectedDevice;

    private String cardIdNumber;
    private String cardIdNumberAlt;
    private String cardSex;

    private boolean isScanning;

    private Handler scanHandler;

    private BluetoothLeScanner bleScanner;
    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    private List<ScanResult> scanResults;

    private BluetoothAdapter bluetoothAdapter;
    private int id;

    private final static String ACTION_GATT_CONNECTED = "com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED";
    private final static String ACTION_GATT_DISCONNECTED = "com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED";
    private final static String ACTION_GATT_SERVICES_DISCOVERED = "com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED";
    private final static String ACTION_DATA_AVAILABLE = "com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE";

    private BLELiftService mBLEService;
    private List<BluetoothGattCharacteristic> gattCharacteristics;
    private BluetoothGattCharacteristic gattCharacteristic = null;

    private CountDownTimer connectTimer = null;
    private CountDownTimer hangTimer = null;
    private long scanDurationMs = 5000;
    private int retryCount = 0;

    private boolean isBleReady = false;
    private boolean gattActive = false;

    private boolean receiverRegistered = false;
    private boolean isServiceTicking = false;
    private boolean serviceBound = false;

    private BleEncryptUtils bleEncryptUtils;

    private boolean searchCancelled = false;

    private List<Integer> rssiList;
    private List<byte[]> receivedPackets;

    String countryText;
    String hostNameText;
    String visitorHost;
    String currentVisitorId;
    String visitorReasonText;
    String backImagePath;
    private String bleAddressText;
    private String cardNoCache;
    private String mode = "I";
    private String documentType = "";
    private String ocrAddressText = "";

    private BluetoothManagerBLE bluetoothManager2;

    private boolean firstOcrScan = true;
    private Spinner passSpinner;

    private AccountSettingManager accountSettings;

    ArrayList<HashMap<String, Object>> visitorHistory = new ArrayList<>();

    private String email;
    private String hostId;

    OCRCardReader ocrCardReader;
    OCRCardDetails ocrDetails;

    private String callerTag = "";
    private CountryCodePicker countryCodePicker;

    SessionManager sessionManager;

    private PendingIntent pendingIntent;

    private Bitmap cardPhoto;
    private Bitmap cardBitmap;
    Bitmap documentBitmap;

    BluetoothDevice bluetoothDevice;

    private AlertDialog dialog;

    private LinearLayout passSpinnerLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout idNoLayout;

    private void setupPassSpinner(){
        // The pass spinner is filled only when the setting is exactly "Y" and there is at least
        // one history entry. Any other value hides the spinner row and shows the email field. A
        // null setting changes no visibility at all.
        if (accountSettings.getAvailablePass() != null){
            if (accountSettings.getAvailablePass().equals("Y")) {
                if (visitorHistory != null && !visitorHistory.isEmpty()){
                    int passListSize = visitorHistory.size();

                    // The array is one longer than the history so that slot 0 can hold the
                    // placeholder. For example, 3 history entries give 4 options.
                    passOptions = new String[1 + passListSize];
                    passOptions[0] = d().getResources().getString(R.string.txt_please_select);

                    for (int i = 0; i < visitorHistory.size(); i++) {
                        String visitorPass = (String) visitorHistory.get(i).get("visitorPass");
                        passOptions[i + 1] = visitorPass;
                    }

                    passSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                            if (pos != 0){
                                // Position 0 is the "please select" placeholder, so spinner
                                // position pos maps to visitorHistory index pos - 1. For example,
                                // position 3 reads entry 2. The entry's "id" goes to
                                // ocrAddressText and its "visitorPass" goes to email.
                                ocrAddressText = String.valueOf(visitorHistory.get(pos - 1).get("id"));
                                email = String.valueOf(visitorHistory.get(pos - 1).get("visitorPass"));
                                Log.d(TAG, "onPassSelected: " + ocrAddressText);
                            }
                            else{
                                ocrAddressText = "";
                                email = "";
                            }
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) { }
                    });

                    ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(d(), R.layout.spinner_with_front_change, passOptions) {
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            // Passing null instead of convertView makes every dropdown row freshly
                            // inflated rather than recycled.
                            return super.getDropDownView(position, null, parent);
                        }
                    };
                    adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    passSpinner.setAdapter(adapter1);
                }
                else{
                    passSpinnerLayout.setVisibility(View.GONE);
                    emailLayout.setVisibility(View.VISIBLE);
                }
            } else {
                passSpinnerLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.VISIBLE);
            }
        }
    }

//  Setup BLE Scanner
    private void startSearch() {

        scanHandler = new Handler();

        rssiList = new ArrayList<>();

        // Before Lollipop, the legacy LeScanCallback path is used with raw packets. From Lollipop
        // onward, BluetoothLeScanner with ScanResult is used. createScanCallbacks and
        // setupBleScanner follow the same split.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            receivedPackets = new ArrayList<>();

        } else {
            scanResults = new ArrayList<>();
        }

        createScanCallbacks();
        setupBleScanner();

        // The flags are set before the dialog and timers start, so a scan failure arriving early
        // is reported rather than treated as a cancel.
        searchCancelled = false;
        isScanning = true;

        showDoorStatusDialog("SEARCHING_GATE", deviceAddress);

        // The hang timer starts before scanning, so the 24 s limit covers the whole search.
        startHangTimer();
        setScanning(true);
    }

    private void connectDevice() {

        // onPostExecute runs on the UI thread and hands the connect result to onMa300Connected.
        new IX8ConnectAsyncTask(d(), selectedDevice) {

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onMa300Connected(result);
            }
        }.execute();
    }

    /**
     * These are the four broadcast actions the GATT receiver is registered for in connectGatt.
     */
    private static IntentFilter gattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    /**
     * Each bitmap is recycled at most once and then nulled, so a repeated call skips it. cardPhoto
     * is not touched.
     */
    private void recycleBitmaps(){
        if (cardBitmap != null && !cardBitmap.isRecycled()) {
            cardBitmap.recycle();
            cardBitmap = null;
        }
        if (documentBitmap != null && !documentBitmap.isRecycled()){
            documentBitmap.recycle();
            documentBitmap = null;
        }
        // Collection is requested three times after recycling.
        System.gc();
        Runtime.getRuntime().gc();
        System.gc();
    }

    private void resetTimeout() {
        retryCount = 0;
        scanDurationMs = 5000;
    }

    private void showIdTypeDialog(){
        final CharSequence[] items = {u().getString(R.string.txt_ic),
                u().getString(R.string.txt_driving_license),
                u().getString(R.string.txt_passport),
                u().getString(R.string.txt_action_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(d());
        builder.setTitle(u().getString(R.string.txt_id_type));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (items[which].equals(u().getString(R.string.txt_ic))){
                    documentType = "IC";
                    // The back image path is cleared on every type choice, so step 4 starts
                    // without one. All three types go to step 4.
                    if (backImagePath != null) { backImagePath = null; }
                    navigateToStep(4);
                }
                else if (items[which].equals(u().getString(R.string.txt_driving_license))) {
                    documentType = "LICENSE";
                    if (backImagePath != null) { backImagePath = null; }
                    navigateToStep(4);
                }
                else if (items[which].equals(u().getString(R.string.txt_passport))) {
                    documentType = "PASSPORT";
                    if (backImagePath != null) { backImagePath = null; }
                    navigateToStep(4);
                }
                else if (items[which].equals(u().getString(R.string.txt_action_cancel))){
                    dialog.dismiss();
                }
            }
        });

        // This local shadows the dialog field, so the field still refers to any earlier dialog.
        // Cancel dismisses through the listener's own parameter.
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    private void setupBleScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();

            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            scanFilters = new ArrayList<>();
            // The filter is built from deviceAddress, so deviceAddress must be set before
            // startSearch calls this.
            ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(deviceAddress).build();
            scanFilters.add(scanFilter);
        }
    }

    private void createScanCallbacks() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // The legacy scan has no filter, so the address check here is the only match.
                    // Scanning is stopped before the GATT connect starts.
                    if (device.getAddress().equals(deviceAddress)) {
                        Log.d(TAG, "device " + deviceAddress + " found");
                        setScanning(false);
                        connectGatt();
                    }
                }
            };

        } else {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (result.getDevice().getAddress().equals(deviceAddress)) {
                        Log.d(TAG, "device " + deviceAddress + " found");
                        setScanning(false);
                        connectGatt();
                    }
                }

                // No report delay is set in scanSettings, so matches arrive through onScanResult
                // and this stays empty.
                @Override
                public void onBatchScanResults(List<ScanResult> results) {

                }

                @Override
                public void onScanFailed(int errorCode) {
                    Log.d(TAG, "Scan fail" + String.valueOf(errorCode));
                    // A failure after the user cancelled is only logged. Otherwise any open dialog
                    // is replaced by the not-found dialog, but only when C() holds.
                    if (searchCancelled) {
                        Log.d(TAG, "cancel searching");
                    } else {
                        if (C()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            Log.d(TAG, "found not found: ");
                            showDoorStatusDialog("GATE_NOT_FOUND", deviceAddress);
                        }
                    }
                }
            };

        }
    }

    private void showBlacklistedDialog() {
        LayoutInflater inflater = LayoutInflater.from(d());
        View v = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(d());
        builder.setView(v);
        builder.setCancelable(false);

        Button ok = (Button) v.findViewById(R.id.btn_ok);
        TextView msg = (TextView) v.findViewById(R.id.tv_msg);
        ImageView img = (ImageView) v.findViewById(R.id.img_icon);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_root);

        try {
            img.setImageResource(R.drawable.icon_alert);
            // "[visitor_name]" is replaced with hostId. Any exception here is logged, and the
            // dialog is still shown with whatever text was set.
            msg.setText(Html.fromHtml("<b>" + u().getString(R.string.txt_visitor_blacklisted) + "</b><br/><br/>" + u().getString(R.string.txt_visitor_blacklisted_msg).replace("[visitor_name]", hostId)));
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            ok.setBackgroundResource(R.drawable.common_dialog_button);
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                recycleBitmaps();

                m fragment;
                // Both branches pop back to entry 0, and only the replacement fragment depends on
                // callerTag.
                if (callerTag.equalsIgnoreCase(SecurityHomeBottomMenuFragment.class.getSimpleName())) {
                    popBackStackEntry(0);
                    fragment = new SecurityHomeBottomMenuFragment();
                } else {
                    popBackStackEntry(0);
                    fragment = new MoreUserMenuFragment();
                }

                G ft = d().d().a();
                ft.b(R.id.frame_container, fragment);
                ft.a();
            }
        });
    }

    private void showCheckedInDialog() {
        LayoutInflater inflater = LayoutInflater.from(d());
        View v = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(d());
        builder.setView(v);
        builder.setCancelable(false);

        Button ok = (Button) v.findViewById(R.id.btn_ok);
        TextView msg = (TextView) v.findViewById(R.id.tv_msg);
        ImageView img = (ImageView) v.findViewById(R.id.img_icon);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_root);

        try {
            img.setImageResource(R.drawable.icon_alert);
            msg.setText(Html.fromHtml("<b>" + u().getString(R.string.txt_visitor_checkedin) + "</b><br/><br/>" + u().getString(R.string.txt_visitor_checked_in_msg).replace("[visitor_name]", hostId)));
        } catch (Exception e) {
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                popBackStackEntry(0);

                recycleBitmaps();

                SecurityHomeBottomMenuFragment fragment = new SecurityHomeBottomMenuFragment();

                G ft = d().d().a();
                ft.b(R.id.frame_container, fragment);
                ft.a();
            }
        });
    }

    private void startHangTimer() {
        long hangPeriod = 24000;
        Log.d(TAG, "hang period: " + hangPeriod);
        // This is the overall ceiling of 24000 ms for scan plus connect. Ticks do nothing, and
        // only onFinish acts, unless the timer is cancelled first.
        hangTimer = new CountDownTimer(hangPeriod, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // The field is read into a local for the null and showing check.
                AlertDialog dialog = RegisterWalkInVisitorNew4.this.dialog;

                if (dialog != null && dialog.isShowing()) {
                    RegisterWalkInVisitorNew4.this.dialog.dismiss();
                }

                // The next attempt starts again from retryCount 0 and a 5000 ms scan duration.
                resetTimeout();

                if (C()) {
                    // The flags guard the teardown because unregisterReceiver and unbindService
                    // throw IllegalArgumentException when nothing is registered or bound.
                    if (receiverRegistered) {
                        Log.d(TAG, "unregister gatt from bluetooth hang timer");
                        d().unregisterReceiver(gattStateReceiver);
                        receiverRegistered = false;
                    }

                    if (serviceBound) {
                        Log.d(TAG, "unbind service from bluetooth hang timer");
                        d().unbindService(bleServiceConnection);
                        serviceBound = false;
                    }
                    Toast.makeText(d(), u().getString(R.string.txt_connection_fail),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }.start();
    }

    /**
     * These fields are cleared before registering and binding. receiverRegistered and serviceBound
     * then record what the hang timer or writeAndFinish must undo.
     */
    private void connectGatt() {
        connectTimer = null;
        gattActive = false;
        isServiceTicking = false;
        serviceBound = false;
        receiverRegistered = false;
        gattCharacteristic = null;
        gattCharacteristics = null;

        Log.d(TAG, "trying to connect");
        if (!receiverRegistered) {
            Log.d(TAG, "register gatt");
            d().registerReceiver(gattStateReceiver, gattIntentFilter());
            receiverRegistered = true;
        }

        if (!serviceBound) {
            Log.d(TAG, "bind service");
            Intent gattServiceIntent = new Intent(d(), BLELiftService.class);
            // BIND_AUTO_CREATE starts BLELiftService if it is not already running.
            d().bindService(gattServiceIntent, bleServiceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    private void verifyUser() {
        // When Bluetooth is off, no operate call is made and the failure dialog is shown instead.
        if (bluetoothManager2.isBluetoothEnabled()) {
            BioBtBusiness.operate(d(), 5, bluetoothManager2.getConnectedDevice(), new OperateCallBack() {
                @Override
                public void onResult(boolean z22) {
                    onGateBindResult(z22);
                }
            });
        } else {
            showConnectionFailedDialog();
        }
    }

    private void writeAndFinish() {
        // isBleReady stays true from the write until the one-second teardown finishes.
        isBleReady = true;
        // The hang timer is cancelled before the write, so its 24 s onFinish cannot tear down the
        // link and show a failure toast after a successful open.
        cancelHangTimer();
        resetTimeout();

        AlertDialog dialog = this.dialog;
        if (dialog != null && dialog.isShowing()) {
            this.dialog.dismiss();
        }

        // gattCharacteristic must already be set here, and the payload is the encrypted form of
        // "1".
        mBLEService.writeCharacteristic(gattCharacteristic, bleEncryptUtils.buildEncryptedCommand("1"));

        showResultDialog(mode, hostId);

        // A single 1 s tick keeps the receiver and service binding in place for one second after
        // the write. Then it releases them, and isBleReady drops back to false.
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (receiverRegistered) {
                    Log.d(TAG, "unregister gatt");
                    d().unregisterReceiver(gattStateReceiver);
                    receiverRegistered = false;
                }

                if (serviceBound) {
                    Log.d(TAG, "unbind service");
                    d().unbindService(bleServiceConnection);
                    serviceBound = false;
                }
                isBleReady = false;
            }
        }.start();
    }

    private Result2 scanOcrCard(Bitmap cardBmp, OCRCardDetails ocrCardDetails, boolean isFront, int idType){
        Result2 ocrResult;

        OCRCardDetails tempOcrDetails = new OCRCardDetails();

        // The reader and the details object are created only on the first call. Later calls pass
        // the same ocrDetails instance back to the reader.
        if (firstOcrScan) {
            ocrDetails = new OCRCardDetails();
            ocrCardReader = new OCRCardReader();
        }

        ocrResult = ocrCardReader.getOCRCardDetails(cardBmp, ocrDetails, isFront, idType);
        Log.d(TAG, "OCR status: " + ocrResult.status);
        Log.d(TAG, "OCR result: " + ocrResult);

        // Five fields are copied into a fresh object, but only name and ic are kept afterwards, in
        // bleAddressText and cardNoCache.
        tempOcrDetails.name = ocrDetails.name;
        tempOcrDetails.ic = ocrDetails.ic;
        tempOcrDetails.address = ocrDetails.address;
        tempOcrDetails.nationality = ocrDetails.nationality;
        tempOcrDetails.type = ocrDetails.type;

        bleAddressText = tempOcrDetails.name;
        cardNoCache = tempOcrDetails.ic;

        Log.d(TAG, "name: " + bleAddressText + "; ic: " + cardNoCache);

        firstOcrScan = false;

        return ocrResult;
    }
}
