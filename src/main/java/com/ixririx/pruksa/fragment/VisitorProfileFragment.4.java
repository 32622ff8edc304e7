package com.ixririx.pruksa.fragment;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.m;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.doorAccessBt.IX8ConnectAsyncTask;
import com.ixririx.pruksa.doorAccessBt.ZKBluetoothDevice;
import com.ixririx.pruksa.utils.CommonUtilities;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class VisitorProfileFragment extends m {
    private Handler scanHandler;
    public static ZKBluetoothDevice bluetoothDevice;
    JSONArray contactList;
    JSONArray accessArray;
    private String logTag = "VisitorProfileFragment";
    private String getVisitorAction = "getVisitor2";
    private String checkOutAction = "checkOutVisitor2";
    private String blacklistAction = "blacklistVisitor";
    private String checkInAction = "checkInVisitor2";
    private String id;
    private String passId;
    private String visitorName;
    private String checkInOutId;
    private String eventTime, checkInTime;
    private String[] extraFieldIdArray;
    private String[] extraFieldLabels;
    private String[] extraFieldValueArray;
    private LinearLayout dynamicTextLayout;
    private int hundreds;
    private int connectionState;
    private int rowCount;
    private int extraRowsAdded;
    private String hundredsString;
    private int searchState = 1;
    private int pageIndex;
    private String deviceAddress, displayedCode = null;
    private AlertDialog dialog;
    private TextView extraLabelView, extraValueView;
    private String sessionKey = "";
    private ArrayList<HashMap<String, Object>> hardwareList = new ArrayList<>();
    private String hardwareType;
    private String remarkMode;
    private String actionType;
    private String checkOutRemark, blacklistReason, blacklistNote = "";
    private BluetoothLeScanner bleScanner;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;
    private ScanCallback scanCallback;
    private BluetoothAdapter bluetoothAdapter;
    private boolean scanning;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private List<Integer> rssiValues;
    private List<ScanResult> scanResults;
    private List<byte[]> scanRecords;
    private long scanPeriod;
    private int retryCount;
    private String scanMessage;
    private boolean searchCancelled;
    private int requestState;
    private String checkInRemark;
    private String lastRemark;
    private String visitorIc;
    private ControlFrgHandler controlHandler;
    private CountDownTimer hangTimer;

    /**
     * On success, message 6688 goes out now and 8787 follows 5000 ms later, then the search dialog
     * is closed before connecting to the gate. On failure only -6688 is sent.
     */
    private void handleConnectResult(boolean success) {
        if (success) {
            controlHandler.obtainMessage(6688).sendToTarget();
            controlHandler.sendMessageDelayed(controlHandler.obtainMessage(8787), 5000);
            dialog.dismiss();
            connectToGate(visitorName);
        } else {
            controlHandler.obtainMessage(-6688).sendToTarget();
        }
    }

    /**
     * Starts or stops the BLE search for deviceAddress. Each start posts a timeout of scanPeriod
     * ms that acts only if scanning is still true when it fires, so a match (which calls
     * setScanning(false)) turns the pending timeout into a no-op.
     */
    private void setScanning(final boolean enable) {
        if (enable) {
            Log.d(logTag, "scanning, scan period: " + scanPeriod);
            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scanning) {
                        // retry up to two more times, each with a longer scan period
                        if (retryCount < 2) {
                            ++retryCount;
                            scanPeriod = scanPeriod + 1000;
                            Log.d(logTag, "retry search count: " + retryCount);
                            if (!searchCancelled) {
                                setScanning(false);
                            }

                            // Each restart posts its own timeout with the longer period; the
                            // earlier one has already fired, so only one is pending at a time.
                            setScanning(true);
                        } else {
                            if (!searchCancelled) {
                                setScanning(false);
                            }

                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            cancelHangTimer();
                            // Restores the 5000 ms period and zero retries so the next search gets
                            // the full three attempts.
                            resetScanPeriod();
                            showDoorStatusDialog("GATE_NOT_FOUND", deviceAddress);
                        }
                    }
                }
            }, scanPeriod);

            // Set before the scan starts so a result that arrives straight away can clear it and
            // the timeout sees the search as finished.
            scanning = true;

            // Below API 21 only leScanCallback exists and above it only scanCallback, as built by
            // initScanCallbacks, which must run first.
            if (Build.VERSION.SDK_INT < 21) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                if (bleScanner != null) {
                    bleScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
            }
        } else if (scanning) {
            Log.d(logTag, "stop scanning");
            scanning = false;

            // The stop calls are made only while the adapter is on; scanning is cleared either
            // way.
            if (bluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT < 21) {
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
     * The dialog cannot be cancelled, so the only way out is the button, which reconnects. Every
     * failure can therefore lead to another attempt, with no limit.
     */
    private void showConnectFailedDialog() {
        LayoutInflater inflater = LayoutInflater.from(d());
        View sendView = inflater.inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(d());
        builder.setView(sendView);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) sendView.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) sendView.findViewById(R.id.img_icon);

        TextView tvTitle = (TextView) sendView.findViewById(R.id.tv_title);
        TextView tvMsg = (TextView) sendView.findViewById(R.id.tv_msg);
        Button btnOk = (Button) sendView.findViewById(R.id.btn_ok);

        btnOk.setAllCaps(false);

        // The custom backgrounds are applied only on API 21 and above; older versions keep the
        // layout defaults.
        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // A failed lookup is only logged; the dialog is still shown with whatever text the layout
        // holds.
        try {
            imgIcon.setImageResource(R.drawable.icn_error);
            tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
            tvTitle.setText(u().getString(R.string.txt_connection_failed));
            tvMsg.setText(u().getString(R.string.txt_make_sure_bt_on));
            btnOk.setText(u().getString(R.string.txt_try_again));
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        dialog = builder.create();
        // A transparent window lets the layout's own background show instead of the default dialog
        // frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                connectToGate(visitorName);
            }
        });
    }

    BroadcastReceiver timeTickReceiver;

    /**
     * All four requests follow the same pattern. With no network, or when
     * CommonUtilities.ensureEmulatorCheck() is false, no task is started, so the progress
     * indicator is dismissed and a message dialog is shown here instead.
     */
    private void submitBlacklist() {
        String resultStr = "";

        if (!CommonUtilities.isNetworkAvailable(d())) {
            CommonUtilities.dismissProgress();
            resultStr = u().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(d(), resultStr, false);
        } else {
            if (CommonUtilities.ensureEmulatorCheck()) {
                blackListVisitorTask task = new blackListVisitorTask(blacklistAction, sessionKey, blacklistNote,
                        checkInOutId, eventTime, blacklistReason);

                // The task runs asynchronously; the flag below is reset right after it is queued,
                // not after it completes.
                task.execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgress();
                resultStr = u().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(d(), resultStr, false);
            }
        }
    }

    private void cancelHangTimer() {
        Log.d(logTag, "cancel hang timer");
        if (hangTimer != null) {
            hangTimer.cancel();
        }
    }

    private void submitCheckIn() {
        String resultStr = "";

        if (!CommonUtilities.isNetworkAvailable(d())) {
            CommonUtilities.dismissProgress();
            resultStr = u().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(d(), resultStr, false);
        } else {
            if (CommonUtilities.ensureEmulatorCheck()) {
                checkInVisitorTask task = new checkInVisitorTask(checkInAction, sessionKey, checkInOutId, checkInTime, eventTime);
                task.execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgress();
                resultStr = u().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(d(), resultStr, false);
            }
        }
    }

    private void submitCheckOut() {
        String resultStr = "";

        if (!CommonUtilities.isNetworkAvailable(d())) {
            CommonUtilities.dismissProgress();
            resultStr = u().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(d(), resultStr, false);
        } else {
            if (CommonUtilities.ensureEmulatorCheck()) {
                checkOutVisitorTask task = new checkOutVisitorTask(checkOutAction, sessionKey, checkInOutId, eventTime);
                task.execute();

                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgress();
                resultStr = u().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(d(), resultStr, false);
            }
        }
    }

    /**
     * Appends one label/value pair per extra field. extraRowsAdded counts the rows already in
     * dynamicTextLayout, so a repeat call adds only new indexes. For example, with 2 rows present
     * and 3 labels, only index 2 is added.
     */
    private void addExtraFieldViews() {
        // extraFieldIdArray must be non-null here, and extraFieldValueArray must be at least as
        // long as extraFieldLabels.
        Log.d(logTag, "getExtraField: " + extraFieldIdArray.length);

        for (int i = 0; i < extraFieldLabels.length; i++) {
            String label = extraFieldLabels[i];
            String value = extraFieldValueArray[i];

            // only add rows that have not been added yet
            if (extraRowsAdded <= i) {
                extraLabelView = new TextView(d());
                extraValueView = new TextView(d());
                extraLabelView.setId(View.generateViewId());
                extraValueView.setId(View.generateViewId());
                extraLabelView.setText(label);

                // Empty or null values are shown as "-" so the label never stands alone.
                if (!TextUtils.isEmpty(value)) {
                    extraValueView.setText(value);
                } else {
                    extraValueView.setText("-");
                }

                extraLabelView.setTextColor(u().getColor(R.color.txt_subtitle_light_black_color));
                extraValueView.setTextColor(u().getColor(R.color.black));
                extraLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, u().getDimension(R.dimen.common_font_size));
                extraValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, u().getDimension(R.dimen.common_font_size));
                extraLabelView.setAllCaps(true);
                extraValueView.setAllCaps(true);

                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                layoutParams2.setMargins(0, 0, 0, (int) u().getDimension(R.dimen.common_container_margin_size));

                // Every value except the last gets a bottom margin to separate it from the next
                // pair; the last one sits flush with the end of the list.
                if (i != extraFieldLabels.length - 1) {
                    extraValueView.setLayoutParams(layoutParams2);
                } else {
                    extraValueView.setLayoutParams(layoutParams1);
                }

                extraLabelView.setLayoutParams(layoutParams1);
                dynamicTextLayout.addView(extraLabelView);
                dynamicTextLayout.addView(extraValueView);
                extraRowsAdded++;
            }
        }
    }

    /**
     * Walks the interlinked hardware entries. Entries matching the current action open a door
     * (BLE2) or a lock (SMART_LOCK). For the rest, a message is built only for the last entry and
     * only while no dialog is showing. remarkMode, action and type must be non-null, and dialog
     * must exist before this runs.
     */
    private void processHardwareActions() {
        for (int i = 0; i < hardwareList.size(); i++) {
            HashMap<String, Object> tempMap = hardwareList.get(i);
            String action = (String) tempMap.get("action");
            String type = (String) tempMap.get("type");
            String macAddress = (String) tempMap.get("macAddress");

            Log.d(logTag, "getInterlinkHardware: " + macAddress);
            String model = (String) tempMap.get("model");
            String name = (String) tempMap.get("name");
            String pairingCode = (String) tempMap.get("pairingCode");
            String password = (String) tempMap.get("password");
            String serialNo = (String) tempMap.get("serialNo");
            String msg = null;
            // In remark mode, a non-empty checkOutRemark selects the CHECKOUT entries; otherwise
            // the CHECKIN entries are used.
            if (remarkMode.equals("checkRemark")) {
                if (checkOutRemark != null && !TextUtils.isEmpty(checkOutRemark)) {
                    if (action.equals("CHECKOUT")) {
                        if (type.equals("BLE2")) {
                            hardwareType = "DOOR";
                            checkBluetoothAndProceed(macAddress);
                        } else if (type.equals("SMART_LOCK")) {
                            hardwareType = "LOCK";
                            initBluetoothAndSearch(serialNo, name, pairingCode, password);
                        }

                    } else if (!dialog.isShowing()) {
                        if (i == hardwareList.size() - 1) {
                            actionType = "remark";
                            msg = d().getResources().getString(R.string.txt_checkOut_remark);
                        }
                    }
                } else {
                    if (action.equals("CHECKIN")) {
                        if (type.equals("BLE2")) {
                            hardwareType = "DOOR";
                            checkBluetoothAndProceed(macAddress);
                        } else if (type.equals("SMART_LOCK")) {
                            hardwareType = "LOCK";
                            initBluetoothAndSearch(serialNo, name, pairingCode, password);
                        }

                    } else if (!dialog.isShowing()) {
                        if (i == hardwareList.size() - 1) {
                            actionType = "remark";
                            msg = d().getResources().getString(R.string.txt_checkIn_remark);
                        }
                    }
                }
            } else {
                if (type.equals("BLE2")) {
                    hardwareType = "DOOR";
                    if (action.equals("CHECKOUT")) {
                        checkBluetoothAndProceed(macAddress);
                    } else if (!dialog.isShowing()) {
                        if (i == hardwareList.size() - 1) {
                            msg = u().getString(R.string.txt_visitor_checkedout_msg)
                                    .replace("[name]", visitorName);
                            actionType = "checkOut";
                        }
                    }
                } else {
                    if (action.equals("CHECKOUT")) {
                        hardwareType = "LOCK";
                        initBluetoothAndSearch(serialNo, name, pairingCode, password);
                    } else if (!dialog.isShowing()) {
                        if (i == hardwareList.size() - 1) {
                            msg = u().getString(R.string.txt_visitor_checkedout_msg)
                                    .replace("[name]", visitorName);
                            actionType = "checkOut";
                        }
                    }
                }
            }

            // The message is shown inside the loop, but it can only be built on the final
            // iteration.
            if (msg != null) {
                showActionMessage(msg);
            }
        }
    }

    private void fetchVisitor() {
        String resultStr = "";

        if (!CommonUtilities.isNetworkAvailable(d())) {
            CommonUtilities.dismissProgress();
            resultStr = u().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(d(), resultStr, false);
        } else {
            if (CommonUtilities.ensureEmulatorCheck()) {
                getVisitorTask task = new getVisitorTask(getVisitorAction, sessionKey, checkInOutId);
                task.execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgress();
                resultStr = u().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(d(), resultStr, false);
            }
        }
    }

    /**
     * Order matters: the callbacks and the address filter must exist before setScanning(true) uses
     * them, and searchCancelled is cleared so a stop during this search is not skipped.
     */
    private void startGateSearch() {
        scanHandler = new Handler();
        rssiValues = new ArrayList<>();

        if (Build.VERSION.SDK_INT < 21) {
            scanRecords = new ArrayList<>();
        } else {
            scanResults = new ArrayList<>();
        }

        initScanCallbacks();
        initScanner();
        searchCancelled = false;
        scanning = true;
        showDoorStatusDialog("SEARCHING_GATE", deviceAddress);

        loadAccessArray();

        setScanning(true);
    }

    private void connectGate() {
        // onPostExecute runs on the main thread, so handleIx8ConnectResult can touch views
        // directly.
        new IX8ConnectAsyncTask(d(), bluetoothDevice) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                handleIx8ConnectResult(result);
            }
        }.execute();
    }

    /**
     * These actions must match exactly the strings used by the sender of the GATT broadcasts, or
     * nothing is received.
     */
    private static IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    private void resetScanPeriod() {
        retryCount = 0;
        scanPeriod = 5000L;
    }

    /**
     * getBluetoothLeScanner returns null while Bluetooth is off, which is why setScanning checks
     * bleScanner before use.
     */
    private void initScanner() {
        if (Build.VERSION.SDK_INT >= 21) {
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();
            ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            scanSettings = settingsBuilder.build();
            scanFilters = new ArrayList<>();
            ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
            // Filtering by address means only the target gate's advertisements are reported.
            // Low-latency mode trades battery for faster discovery within the short scan windows.
            filterBuilder.setDeviceAddress(deviceAddress);
            scanFilters.add(filterBuilder.build());
        }
    }

    private void initScanCallbacks() {
        if (Build.VERSION.SDK_INT < 21) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // The legacy API has no filter, so every nearby device arrives here and is
                    // matched by address. The scan is stopped before onGateFound so the pending
                    // timeout does nothing.
                    if (device.getAddress().equals(deviceAddress)) {
                        Log.d(logTag, "device " + deviceAddress + " found");
                        setScanning(false);
                        onGateFound();
                    }
                }
            };
        } else {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(final int callbackType, final ScanResult result) {
                    if (result.getDevice().getAddress().equals(deviceAddress)) {
                        Log.d(logTag, "device " + deviceAddress + " found");
                        setScanning(false);
                        onGateFound();
                    }
                }

                @Override
                public void onScanFailed(final int errorCode) {
                    Log.d(logTag, "Scan fail" + String.valueOf(errorCode));

                    // A failure after the user cancelled is only logged; no dialog is shown.
                    if (searchCancelled) {
                        Log.d(logTag, "cancel searching");
                    } else if (C()) {

                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        Log.d(logTag, "found not found: ");
                        showDoorStatusDialog("GATE_NOT_FOUND", deviceAddress);
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }
            };
        }
    }

    @Override
    public void N() {
        super.N();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; it is caught so teardown carries on.
        try {
            if (timeTickReceiver != null)
                d().unregisterReceiver(timeTickReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void O() {
        super.O();
        if (timeTickReceiver == null)
            d().registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }
}
