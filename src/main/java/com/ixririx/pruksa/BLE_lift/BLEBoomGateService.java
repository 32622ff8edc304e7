/*
 * Scans for Bluetooth LE gates listed in the stored lock details and tells the app when one comes
 * into range. onCreate parses the JSON lock details into gateAccessList. Each onStartCommand
 * registers the receivers and, when the adapter is enabled and the list is non-empty, starts a
 * low-latency scan filtered to those addresses. The first result whose address matches a listed
 * gate stops the scan and leads to a gate_found broadcast carrying the address and gate name; when
 * the app is not in the foreground, the app is launched first. App broadcasts can ask for a
 * delayed rescan or a stop, and onDestroy stops the scan and unregisters the receivers.
 */
package com.ixririx.pruksa.BLE_lift;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BLEBoomGateService extends Service {
    // BLE
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    /**
     * Before Lollipop, holds raw scan records by the same index as rssiList and the adapter's
     * device list; initScanner recreates it on every call.
     */
    private List<byte[]> scanRecords;
    private BluetoothLeScanner leScanner;
    /**
     * RSSI per discovered device, kept index-aligned with NearbyLeDeviceAdapter.devices.
     */
    private List<Integer> rssiList;
    /**
     * From Lollipop on, holds ScanResult objects in the same index order as rssiList.
     */
    private List<ScanResult> scanResults;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;

    /**
     * Guards the stop branch of setScanning so the platform stop call is made only after a start
     * has set it true.
     */
    private boolean scanning;
    private Handler uiHandler;

    /**
     * Overwritten with each gate address the scan callbacks compare; after a match it holds that
     * gate's address, and notifyGateFound reads it when the broadcast is actually built, which is
     * five seconds later on the background path.
     */
    private String currentAddress;

    private Looper serviceLooper;
    private ServiceHandler serviceHandler;

    private NearbyLeDeviceAdapter deviceAdapter;
    JSONArray gateList;
    String appPackage = "com.ixririx.pruksa";
    private AccountSettingManager accountSettings;
    private String lockDetails;
    /**
     * Cleared on every onStartCommand and set only when the home_ready broadcast arrives.
     */
    private boolean homeReady = false;
    private String gateAddress;
    private String gateName;
    private String gateType;
    private String gateId;
    private String ble2Value;
    /**
     * When true, onDestroy skips the service_stop broadcast; stop_service and onTaskRemoved set
     * it, and each onStartCommand clears it.
     */
    private boolean stopRequested = false;

    /**
     * Starts empty, so when lock details are missing or unparsable, initScanner never starts a
     * scan.
     */
    private ArrayList<HashMap<String, Object>> gateAccessList = new ArrayList<HashMap<String, Object>>();

    private boolean scanRequested = false;
    private BluetoothGattCharacteristic gattCharacteristic = null;
    private boolean stopped = false;

    /**
     * onStartCommand can run many times for one instance, and this flag keeps operationReceiver
     * from being registered more than once.
     */
    private boolean serviceStarted = false;
    private boolean unusedFlag = false;
    /**
     * True only when the adapter was already enabled in onStartCommand; once it has been cleared,
     * a later STATE_ON broadcast is allowed to rebuild the scanner.
     */
    private boolean bluetoothOn = false;
    /**
     * onDestroy checks this because unregistering a receiver that was never registered throws
     * IllegalArgumentException, which happens when the device has no Bluetooth adapter.
     */
    private boolean bluetoothReceiverRegistered = false;


    /**
     * Static, so it outlives a single service instance; startScanTimer cancels the previous
     * instance before replacing it, and Bluetooth turning off or onDestroy cancels it.
     */
    public static CountDownTimer countDownTimer;
    /**
     * Becomes true on the first timer tick; no code in this class sets it back to false.
     */
    public static boolean tickActive;


    //BroadcastReceiver
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BLEBoomGateService", "BT received");
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);
            Log.d("BLEBoomGateService", "boomGateNearbyIsRunning: " + CommonUtilities.boomGateNearbyShown);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    Log.d("BLEBoomGateService", "bluetooth off");
                    break;

                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.d("BLEBoomGateService", "bluetooth turning off");
                    // The timer is cancelled here only once it has ticked at least once.
                    if (tickActive) {
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                    }
                    bluetoothOn = false;
                    break;

                case BluetoothAdapter.STATE_ON:
                    Log.d("BLEBoomGateService", "bluetooth on");
                    // The scanner restarts only when the nearby-gate UI flag is not set and
                    // bluetoothOn is false, either because Bluetooth was off at start or because
                    // it passed through TURNING_OFF.
                    if (!CommonUtilities.boomGateNearbyShown && !bluetoothOn) {
                        initScanner();
                    }
                    break;

                case BluetoothAdapter.STATE_TURNING_ON:
                    Log.d("BLEBoomGateService", "bluetooth turning on");
                    break;
            }
        }
    };

    /**
     * Handles the app's own control broadcasts. home_ready sets a flag, start_scan schedules a
     * rescan five minutes out, and stop_service ends the service quietly.
     */
    private final BroadcastReceiver operationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BLEBoomGateService", "Operation received: " + intent.getAction());

            if(intent.getAction().equals("com.ixririx.pruksa.boomgate.home_ready")) {
                homeReady = true;
            }
            else if(intent.getAction().equals("com.ixririx.pruksa.boomgate.start_scan")) {
                startScanTimer();
            }
            else if(intent.getAction().equals("com.ixririx.pruksa.boomgate.stop_service")) {
                stopRequested = true;
                stopSelf(); // triggers onDestroy() without sending the service_stop broadcast
            }
        }
    };

    /**
     * Builds a new filter on every call. gate_found is included, so this service's own gate_found
     * broadcasts also reach operationReceiver, where they match no branch and have no effect.
     */
    private static IntentFilter buildOperationFilter() {
        final IntentFilter operationFilter = new IntentFilter();

        operationFilter.addAction("com.ixririx.pruksa.boomgate.gate_found");
        operationFilter.addAction("com.ixririx.pruksa.boomgate.home_ready");
        operationFilter.addAction("com.ixririx.pruksa.boomgate.start_scan");
        operationFilter.addAction("com.ixririx.pruksa.boomgate.stop_service");
        return operationFilter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // not needed for now
        }
    }

    /**
     * Runs once per instance before any onStartCommand, so the gate list is read from settings
     * only at creation and not on later starts.
     */
    @Override
    public void onCreate() {
        Log.d("BLEBoomGateService", "Service is created");

        // The HandlerThread gives serviceHandler its own looper; onDestroy ends it with
        // serviceLooper.quit().
        HandlerThread thread = new HandlerThread("ServiceStartArguments", 5);
        thread.start();

        // Get the HandlerThread's Looper and use it for the MessageQueue
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);

        loadLockDetails();
    }

    /**
     * Tears down in order: stop the scan, cancel the static timer, unregister both receivers, end
     * the handler thread, then report an unrequested stop to the app.
     */
    @Override
    public void onDestroy() {
        // This will be called when the service has stopped running
        super.onDestroy();

        setScanning(false);

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        if (bluetoothReceiverRegistered) {
            unregisterReceiver(bluetoothStateReceiver);
        }
        unregisterReceiver(operationReceiver);
        serviceLooper.quit();

        Log.d("BLEBoomGateService", "Service is destroyed");

        if(!stopRequested) {
            final Intent serviceStopIntent = new Intent("com.ixririx.pruksa.boomgate.service_stop");
            // Limits the broadcast to receivers inside this app's package.
            serviceStopIntent.setPackage(getPackageName());
            sendBroadcast(serviceStopIntent);
        }
    }

    /**
     * Each start clears homeReady and stopRequested, then builds the adapter state again.
     * Receivers are registered only on the first start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("BLEBoomGateService", "Service is started");

        homeReady = false;
        stopRequested = false;

        // Passes the start id to the background handler, whose handleMessage does nothing with it.
        Message msg = serviceHandler.obtainMessage();

        msg.arg1 = startId;
        serviceHandler.sendMessage(msg);

        if (!serviceStarted) {
            serviceStarted = true;
            // From API 33, the flag form is used with RECEIVER_NOT_EXPORTED, so only broadcasts
            // from this app are delivered to operationReceiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(operationReceiver, buildOperationFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(operationReceiver, buildOperationFilter());
            }
        }

        // BLE initial
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);  // initializes a Bluetooth adapter
        // getAdapter returns null on devices without Bluetooth; in that case no receiver is
        // registered and no scan starts.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if(bluetoothAdapter != null) {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            if (!bluetoothReceiverRegistered) {
                registerReceiver(bluetoothStateReceiver, filter);
                bluetoothReceiverRegistered = true;
            }

            // When Bluetooth is off here, scanning waits for the STATE_ON broadcast instead.
            if(bluetoothAdapter.isEnabled()) {
                bluetoothOn = true;
                initScanner();
            }
        }

        return START_STICKY;
        // will restart the service if killed during runtime
    }

    /**
     * Swiping the app away stops the service without sending service_stop, because stopRequested
     * is set first.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);

        Log.d("BLEBoomGateService", "Task removed");
        stopRequested = true;
        stopSelf();
    }

    /**
     * Each call replaces the handler, the device adapter and the record lists, so earlier
     * sightings are dropped. With at least one gate, it stops any running scan, rebuilds the
     * callbacks and filters, and starts again.
     */
    private void initScanner() {
        uiHandler = new Handler();
        deviceAdapter = new NearbyLeDeviceAdapter();

        rssiList = new ArrayList<Integer>();
        // The list created here must match the callback type that createScanCallbacks picks for
        // the same API level, because the adapter appends to that list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            scanRecords = new ArrayList<byte[]>();
        } else {
            scanResults = new ArrayList<ScanResult>();
        }

        if(!gateAccessList.isEmpty()) {
            setScanning(false);
            createScanCallbacks();
            buildScanFilters();
            scanning = true;
            setScanning(true);
        }
    }

    /**
     * Expects a JSON array of objects whose "BLE2" value is either the text "null" or an array of
     * gates with id, name, type and address. The list is replaced before parsing, so any exception
     * leaves only the gates added before the failure.
     */
    private void parseGateList(String addressList) {
        if (addressList != null) {
            // The stored value may be the literal text "null" rather than a Java null, and both
            // cases are skipped.
            if (!addressList.equalsIgnoreCase("null")) {
                try {
                    gateAccessList = new ArrayList<HashMap<String, Object>>();

                    gateList = new JSONArray(addressList);

                    for (int i = 0; i < gateList.length(); i++) {
                        JSONObject myobj = gateList.getJSONObject(i);

                        ble2Value = myobj.getString("BLE2");

                        // getString returns a nested array's JSON text, which is parsed again
                        // below; an object whose BLE2 is "null" adds no gates.
                        if (!ble2Value.equalsIgnoreCase("null")) {
                            // BLE2 gate array
                            JSONArray filterItem1 = new JSONArray(myobj.get("BLE2").toString());

                            for (int j = 0; j < filterItem1.length(); j++) {
                                JSONObject contact = filterItem1.getJSONObject(j);
                                gateId = contact.getString("id");
                                gateName = contact.getString("name");
                                gateType = contact.getString("type");
                                // Upper-casing makes the exact equals checks in the scan callbacks
                                // match addresses as the device reports them; for example,
                                // "ab:cd:…" is stored as "AB:CD:…".
                                gateAddress = contact.getString("address").toUpperCase();

                                HashMap<String, Object> gate = new HashMap<String, Object>();
                                gate.put("id", gateId);
                                gate.put("name", gateName);
                                gate.put("type", gateType);
                                gate.put("address", gateAddress);

                                gateAccessList.add(gate);
                            }

                            Log.d("BLEBoomGateService", "Gate access list[" + gateAccessList.size() + "]: " + gateAccessList);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void loadLockDetails() {
        accountSettings = new AccountSettingManager(getApplicationContext());
        lockDetails = accountSettings.getLockDetails();
        Log.d("BLEBoomGateService", "lock details: " + lockDetails);

        parseGateList(lockDetails);
    }

    /**
     * Returns false only when some process at IMPORTANCE_FOREGROUND lists this app's package in
     * pkgList. Otherwise the result stays true.
     */
    private boolean isAppInBackground() {
        boolean isInBackground = true;

        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> alltasks = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo aTask : alltasks) {
            if ( aTask.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                Log.d("BLEBoomGateService", "app: " + getApplicationContext().getPackageName());
                for(String activeProcessName : aTask.pkgList) {
                    Log.d("BLEBoomGateService", "active app: " + activeProcessName);
                    if(activeProcessName.equals(getApplicationContext().getPackageName())) {
                        isInBackground = false;
                        break;
                    }
                }
            }
        }

        Log.d("BLEBoomGateService", "is in background: " + isInBackground);

        return isInBackground;
    }

    /**
     * Starting does not check whether the adapter is enabled. Stopping happens only when a scan
     * was marked active and Bluetooth is still enabled. From Lollipop on, a null leScanner skips
     * the platform call, but the flag still changes.
     */
    private void setScanning(boolean scan) {
        if (scan) {
            scanning = true;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                if (leScanner != null) {
                    leScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
            }
        }
        else if(scanning) {
            Log.d("BLEBoomGateService", "stop scanning");

            scanning = false;
            if(bluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                } else {
                    if (leScanner != null) {
                        leScanner.stopScan(scanCallback);
                    }
                }
            }
        }
    }

    /**
     * Replaces any running timer with one lasting 300000 ms (5 minutes) that ticks every 1000 ms,
     * so a start_scan request restarts the scan through initScanner when it finishes, about 300
     * ticks later.
     */
    private void startScanTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(300000, 1000) {

            public void onTick(long millisUntilFinished) {
                tickActive = true;
                ResidenceHomeActivityBM.boomGateScanning = true;
                Log.d("BLEBoomGateService", "tick: " + millisUntilFinished);
            }

            public void onFinish() {
               initScanner();
            }
        };
        countDownTimer.start();
    }

    /**
     * Adds one address filter per gate. Android reports a result when any filter matches.
     * setDeviceAddress rejects lowercase addresses with IllegalArgumentException, so addresses are
     * upper-cased here too.
     */
    private void buildScanFilters() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            scanFilters = new ArrayList<ScanFilter>();

            ScanFilter scanFilter;
            String address;

            HashMap<String, Object> item;

            for (int i = 0; i < gateAccessList.size(); i++) {
                item = gateAccessList.get(i);

                address = ((String) item.get("address")).toUpperCase();

                scanFilter = new ScanFilter.Builder().setDeviceAddress(address).build();
                scanFilters.add(scanFilter);
            }
        }
    }

    /**
     * Creates only the callback type that setScanning uses on the running API level, so the other
     * callback field stays null.
     */
    private void createScanCallbacks() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            leScanCallback =
                    new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                            HashMap<String, Object> item;

                            // Linear search in list order; the first gate with an equal address
                            // wins, and the loop breaks after the scan is stopped and the app is
                            // notified.
                            for (int i = 0; i < gateAccessList.size(); i++) {
                                item = gateAccessList.get(i);

                                currentAddress = (String) item.get("address");
                                String gateName = (String) item.get("name");

                                // The comparison is exact; stored addresses were upper-cased
                                // when parsed, as the device reports them.
                                if (device.getAddress().equals(currentAddress)) {
                                    Log.d("BLEBoomGateService", "device " + currentAddress + " found, name: " + gateName);
                                    // Uses the record variant because scanRecords is the list that
                                    // exists before Lollipop.
                                    deviceAdapter.addOrUpdateRecord(device, rssi, scanRecord);
                                    deviceAdapter.notifyDataSetChanged();

                                    // Stop scanning after finding the desired device
                                    setScanning(false);

                                    notifyGateFound(gateName);
                                    break;
                                }
                            }
                        }
                    };
        }
        else {
            scanCallback =
                    new ScanCallback() {
                        @Override
                        public void onScanResult(final int callbackType, final ScanResult result) {
                            HashMap<String, Object> item;

                            for (int i = 0; i < gateAccessList.size(); i++) {
                                item = gateAccessList.get(i);

                                currentAddress = (String) item.get("address");
                                String gateName = (String) item.get("name");

                                if (result.getDevice().getAddress().equals(currentAddress)) {
                                    Log.d("BLEBoomGateService", "device " + currentAddress + " found, name: " + gateName);
                                    // Uses the ScanResult variant because initScanner creates
                                    // scanResults on Lollipop and later.
                                    deviceAdapter.addOrUpdateResult(result.getDevice(), result.getRssi(), result);
                                    deviceAdapter.notifyDataSetChanged();

                                    // Stop scanning after finding the desired device
                                    setScanning(false);

                                    notifyGateFound(gateName);
                                    break;
                                }
                            }
                        }

                        @Override
                        public void onScanFailed(int errorCode) {
                            // Failure is only logged and scanning stays marked true, so nothing
                            // retries until initScanner runs again from STATE_ON or the rescan
                            // timer.
                            Log.d("BLEBoomGateService", "Scan fail" + String.valueOf(errorCode));
                        }

                        @Override
                        public void onBatchScanResults(List<ScanResult> results) {
                            // not used
                        }
                    };
        }
    }

    /**
     * In the foreground, it broadcasts gate_found at once. In the background, it launches the app
     * and broadcasts five seconds later, giving the started UI time to register its receiver. If
     * the package has no launch intent, nothing is sent.
     */
    private void notifyGateFound(String gateName) {
        if (isAppInBackground()) {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPackage);
            if (launchIntent != null) {
                // NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK
                // replaces whatever task the app already had.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(launchIntent);//null pointer check in case package name was not found

                // The gate name is copied into a final local for the anonymous timer, while
                // currentAddress is still read from the field when the timer finishes.
                final String deviceName = gateName;

                // A 5000 ms countdown is used only as a delay; onTick is empty and onFinish sends
                // the broadcast.
                CountDownTimer timer = new CountDownTimer(5000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        Intent gateFoundIntent = new Intent("com.ixririx.pruksa.boomgate.gate_found");
                        gateFoundIntent.putExtra("address", currentAddress);
                        gateFoundIntent.putExtra("device_name", deviceName);
                        gateFoundIntent.setPackage(getPackageName());
                        sendBroadcast(gateFoundIntent);

                        Log.d("BLEBoomGateService", "gate found sent");
                    }
                };

                timer.start();
            }
        }
        else {
            Intent gateFoundIntent = new Intent("com.ixririx.pruksa.boomgate.gate_found");
            gateFoundIntent.putExtra("address", currentAddress);
            gateFoundIntent.putExtra("device_name", gateName);
            gateFoundIntent.setPackage(getPackageName());
            sendBroadcast(gateFoundIntent);

            Log.d("BLEBoomGateService", "gate found sent");
        }
    }

    /**
     * Keeps found devices in a list whose indexes line up with the outer rssiList and scanRecords
     * or scanResults. getView returns the passed view unchanged and the inflater stays null, so
     * the adapter only holds data.
     */
    private class NearbyLeDeviceAdapter extends BaseAdapter {

        private ArrayList<BluetoothDevice> devices;
        private LayoutInflater inflater;

        public NearbyLeDeviceAdapter() {
            devices = new ArrayList<BluetoothDevice>();
            inflater = null;
        }

        /**
         * A new device is appended to all three lists. A known device has its entries replaced at
         * its index. For example, with devices [A, B] and RSSI [-60, -70], updating B with -65
         * removes index 1 and inserts -65 there, giving [-60, -65]; remove takes the int index
         * here, not the Integer value.
         */
        public void addOrUpdateRecord(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (!devices.contains(device)) {
                devices.add(device);
                rssiList.add(rssi);
                scanRecords.add(scanRecord);
            } else {
                rssiList.remove(devices.indexOf(device));
                rssiList.add(devices.indexOf(device), rssi);
                scanRecords.remove(devices.indexOf(device));
                scanRecords.add(devices.indexOf(device), scanRecord);
            }
        }

        /**
         * Same index-aligned add-or-replace as addOrUpdateRecord, but for ScanResult objects.
         */
        public void addOrUpdateResult(BluetoothDevice device, int rssi, ScanResult result) {
            if (!devices.contains(device)) {
                devices.add(device);
                rssiList.add(rssi);
                scanResults.add(result);
            } else {
                rssiList.remove(devices.indexOf(device));
                rssiList.add(devices.indexOf(device), rssi);
                scanResults.remove(devices.indexOf(device));
                scanResults.add(devices.indexOf(device), result);
            }
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change if devices are ever reordered.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            return view;
        }
    }
}
