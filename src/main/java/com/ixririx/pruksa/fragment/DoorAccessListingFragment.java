/*
 * Lists the doors and barrier gates the signed-in user may open and opens them over Bluetooth Low
 * Energy. The list is parsed from a web service reply when online, or from a JSON string cached in
 * AccountSettingManager when offline. Door rows check today's schedule, then go through a
 * BluetoothManagerBLE scan, a device match, a model-specific connect task and
 * BioBtBusiness.operate; the results come back as messages to ControlFrgHandler, which swaps the
 * lock icon. Gate rows use a separate path: a platform LE scan filtered by MAC address, binding
 * BLELiftService, GATT broadcasts to gattReceiver, and one encrypted characteristic write. That
 * path is bounded by a hang timer, a connect timer and retry counters that resetRetryCounters
 * restores, while a static alertDialog holds whichever status dialog is current.
 */
package com.ixririx.pruksa.fragment;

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
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.BLE_lift.BLELiftService;
import com.ixririx.pruksa.BLE_lift.BleEncryptUtils;
import com.ixririx.pruksa.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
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
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment state is shared between the door path, the gate path and the background load tasks, so
 * many fields below are written on one path and read on another; the comments on each field say
 * who writes and who reads it.
 */
public class DoorAccessListingFragment extends Fragment {

    /**
     * Set from the "FRAGMENT_FROM" argument in onCreate; only the value "MyVisitDetail2" turns on
     * visitor mode through fromVisitDetail.
     */
    private String fragmentFrom = "";
    /**
     * Sent as "sAction" to the web service. Each load task is built with one of these fields and
     * compares its action against the same field before parsing the reply.
     */
    private String smartAccessAction = "getSmartAccess";
    private String visitorAccessAction = "getVisitorSmartLock";
    /**
     * Filled from SessionManager user details in onCreate and sent as "sToken" with each request.
     */
    private String sessionToken = "";
    private String companyId = "";
    /**
     * Normalized in onCreate (RESIDENTOWNER becomes RESIDENT, ADMIN or STAFF become STAFF,
     * SECADMIN or SECGUARD become SECGUARDHS). It is sent as "sType", and the gate section is
     * shown only when it equals RESIDENT.
     */
    private String userType = "";
    private String userId = "";
    private String visitorId = "";
    /**
     * Chooses between the visitor request and cache (true) and the smart-access request and cache
     * (false); set once in onCreate from the arguments.
     */
    private boolean fromVisitDetail = false;

    /**
     * Scratch fields that the parsing loops overwrite for every JSON object before copying the
     * values into a fresh row map, so after a load they hold only the last parsed values.
     */
    private String doorName, pairingCode, doorPassword, serialNumber, doorModel, doorType;
    private String accessDay, accessFullDay, accessStartTime, accessEndTime;
    private String bookingDate, allowEarlyAccess, earlyAccessDuration, bookingTimeJson;
    private String gateId, gateTitle, gateType, gateAddress;
    /**
     * lockPreference is the cached JSON read once in onCreate and parsed whenever the fragment
     * loads offline. lockJson is also read by GetDoorAccessForMyVisitTask.onPostExecute to decide
     * whether to show the list.
     */
    private String lockPreference, lockJson, ble2Json, accessGroupJson, bookingJson;

    /**
     * Written in doInBackground of the load tasks and read again in their onPostExecute, so each
     * task reads the values of its own request.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> responseMap;

    Boolean responseSuccess;
    String fetchError, responseError;

    private LinearLayout rootLayout, doorTitleLayout, doorContentsLayout, gateTitleLayout, gateContentsLayout;
    private RelativeLayout noAccessLayout;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    private RecyclerView doorRecyclerView, gateRecyclerView;
    private TextView lastUpdateView;
    private TextView messageView;
    private ImageView pendingDoorImage;
    private ImageButton backButton, questionButton;

    /**
     * Top-level array of the last parsed reply or cache string; each element carries a "Lock" and,
     * for smart access, a "BLE2" entry.
     */
    JSONArray lockArray;
    /**
     * Door rows keyed "name", "pairingcode", "password", "serialno", "model" and "type", plus an
     * "accessGroup" or "booking" list for those types. DoorAccessAdapter keeps a reference to
     * whichever list object was assigned when it was built, so loaders replace or clear this field
     * before parsing into it.
     */
    private ArrayList<HashMap<String, Object>> doorList = new ArrayList<>();
    /**
     * Reassigned to a new list for every door or booking during parsing, so each row map keeps its
     * own nested list rather than sharing one that later iterations would grow.
     */
    private ArrayList<HashMap<String, Object>> accessGroupList = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> bookingList = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> bookingTimeList = new ArrayList<>();
    /**
     * Gate rows keyed "id", "name", "type" and "address"; the address is used as the MAC for the
     * scan filter and for encryptUtils.
     */
    private ArrayList<HashMap<String, Object>> gateList = new ArrayList<>();

    /**
     * Rebuilt on each successful load with the current lists and set on the recycler views.
     */
    private RecyclerView.Adapter doorAdapter = null;
    private RecyclerView.Adapter gateAdapter = null;

    /**
     * Obtained from the provider in initBleAndOpen on each door tap, so it stays null until the
     * first door is tapped.
     */
    private BluetoothManagerBLE bleManager;
    /**
     * Devices seen by the door scan. findDeviceAndOpen searches it by serial number, then by name.
     */
    private DoorAccessNearbyDeviceAdapter nearbyAdapter;
    /**
     * Recreated by startScan for each gate attempt; the scan-timeout runnable in setScanning
     * treats an empty adapter as "gate not yet found".
     */
    private NearbyGateAdapter nearbyGateAdapter;

    /**
     * True while a gate scan is running; setScanning(false) stops the scanner only while this is
     * true, and the timeout runnable retries only while it is still true.
     */
    private boolean scanning;
    /**
     * Created anew in startScan; it carries the scan timeout runnable and the connect retry
     * runnable, both on the main thread.
     */
    private Handler uiHandler;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Parallel to NearbyGateAdapter.devices: index i of these lists holds the signal strength and
     * scan record of device i.
     */
    private List<Integer> gateRssiList;
    /**
     * Created only below API 21, which is the only path whose callback calls addOrUpdateDevice.
     */
    private List<byte[]> scanRecords;

    /**
     * API 21+ scanner taken from bluetoothAdapter in setupScanner; null when the adapter provides
     * none, and setScanning then skips starting or stopping it.
     */
    private BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;
    private List<ScanResult> scanResults;

    /**
     * Holds the single address filter built in setupScanner, so the API 21+ scan reports only the
     * chosen gate.
     */
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;

    /**
     * Set when the door scan sees a device whose display name matches the tapped door.
     */
    private boolean deviceFound = false;
    /**
     * Set by the Cancel buttons; it suppresses the not-found dialog after a door scan and stops
     * connect retries on the gate path. startScan and scanForDevice clear it when a new search
     * begins.
     */
    private boolean searchCancelled = false;
    /**
     * Blocks new taps on both door and gate rows while an unlock is shown. It is set by
     * updateDoorState("open") or writeUnlockCommand and cleared by "close" or by the gate write
     * timer.
     */
    private boolean unlocking = false;
    /**
     * Milliseconds per gate scan attempt and per GATT connect attempt. Retries lengthen both (by
     * 1000 and 500 ms), and resetRetryCounters puts back 5000 and 4000.
     */
    private long scanTimeout = 5000, connectTimeout = 4000;

    /**
     * The gate characteristic found after service discovery; it is cleared in bindGattService so a
     * new attempt cannot reuse one from an earlier connection.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * connectTimer bounds one GATT connect attempt and hangTimer bounds the whole gate attempt;
     * both are CountDownTimers, so they run their callbacks on the main thread.
     */
    private CountDownTimer connectTimer = null, hangTimer = null;
    /**
     * gattReceiverRegistered and serviceBound guard every unregisterReceiver and unbindService
     * call, so teardown on any of the timer, cancel or disconnect paths runs only while the flag
     * says there is something to undo.
     */
    private boolean connectTimerTicking = false, gattConnected = false, gattReceiverRegistered = false, serviceBound = false;
    /**
     * Set by writeReceiver when the service reports a successful write, and read by the 3-second
     * timer in writeUnlockCommand.
     */
    private boolean writeSuccess = false;

    /**
     * connectRetries allows up to 6 reconnect rounds; scanRetries allows up to 2 rescans within
     * one round.
     */
    private int connectRetries = 0, scanRetries = 0;

    /**
     * Static, so it outlives any single fragment instance; each show method overwrites it and
     * onDestroy clears it.
     */
    private static AlertDialog alertDialog;

    /**
     * Actions that createGattIntentFilter registers gattReceiver for; the receiver compares the
     * incoming action against these strings.
     */
    private static final String ACTION_GATT_CONNECTED = "com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE";

    /**
     * Bound service used to connect, discover and write on the gate path; set in
     * onServiceConnected and cleared on disconnect or in onStop.
     */
    private BLELiftService liftService;
    private List<BluetoothGattCharacteristic> gattCharacteristics;

    /**
     * Created in onCreate, keyed with the gate MAC in startBluetoothSearch, and used to build the
     * encrypted command in writeUnlockCommand.
     */
    private BleEncryptUtils encryptUtils;

    private AccountSettingManager accountSettings;
    private SessionManager sessionManager;
    /**
     * Gate MAC and display name of the gate being opened, set in startBluetoothSearch and read by
     * the scan callbacks, the status dialogs and serviceConnection.
     */
    private String deviceAddress, gateName;
    /**
     * Lock icon of the tapped gate row; writeUnlockCommand switches it to green and back to grey.
     */
    private ImageView doorImage;

    /**
     * Registered with bleManager in initBleAndOpen; it posts message 888 so the icon goes grey
     * when the door connection drops.
     */
    private BluetoothManagerBLE.ConnectionLostListener connectionLostListener;

    private ControlFrgHandler controlHandler;

    /**
     * Used for BIO_SWITCH devices; the other device types get their own task whose onPostExecute
     * calls onConnectResult.
     */
    private OperateCallBack operateCallback;

    /**
     * Time of the last accepted gate-row tap, used for a 3-second debounce in GateAccessAdapter.
     */
    private long lastClickTime = 0;

    /**
     * Static nested Handler with only a weak reference, so messages still queued, such as the 8787
     * sent 5 seconds later, do not keep a destroyed fragment reachable; once it is collected,
     * messages are dropped.
     */
    private static class ControlFrgHandler extends Handler {

        private WeakReference<DoorAccessListingFragment> controlFrg;

        ControlFrgHandler(DoorAccessListingFragment controlFragment)
        {
            this.controlFrg = new WeakReference<>(controlFragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            DoorAccessListingFragment frg = controlFrg.get();
            if (frg != null) {
                // Message codes used: 6688 (open succeeded) turns the icon green; 8787 (sent 5 s
                // after 6688) turns it grey and disconnects; -6688 shows the failure dialog; 16
                // adds a device; 888 (connection lost) greys the icon; -10 (door scan finished)
                // does nothing.
                switch (msg.what) {
                    case 6688:
                        frg.updateDoorState(frg.pendingDoorImage, "open");
                        break;
                    case 8787:
                        frg.updateDoorState(frg.pendingDoorImage, "close");
                        // selectedDevice is the static field, reachable from this static class
                        // without the fragment; the disconnect happens only if a door connection
                        // is still open.
                        if (selectedDevice != null && frg.bleManager.isConnected()) {
                            frg.bleManager.disconnect(true);
                        }
                        break;
                    case -6688:
                        frg.onOpenDoorFailed();
                        break;
                    case 16:
                        ZKBluetoothDevice addDevice;
                        addDevice = (ZKBluetoothDevice) msg.obj;
                        frg.nearbyAdapter.addDevice(addDevice);
                        break;
                    case 888:
                        try {
                            // An empty action leaves unlocking as it was and only sets the grey
                            // icon.
                            frg.updateDoorState(frg.pendingDoorImage, "");
                        } catch (Exception exe) {
                            exe.printStackTrace();
                        }
                        break;
                    case -10:
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Static, so it keeps the last matched door device across fragment instances; openDoor reads
     * its type to pick a connect routine.
     */
    public static ZKBluetoothDevice selectedDevice;

    private String selectedDeviceId;
    private String selectedDeviceAddress;

    private ZkBtDeviceType selectedDeviceType;

    /**
     * Bound in bindGattService. Once connected, it initializes the service, starts the GATT
     * connection to deviceAddress and arms connectTimer. If services are found in time,
     * gattReceiver cancels the timer; otherwise onFinish retries or gives up.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            liftService = ((BLELiftService.LocalBinder) iBinder).getService();
            // When initialize fails, the user gets the Bluetooth-off dialog and no connect or
            // timer starts, so the hang timer is what later tears down the receiver and binding.
            if (!liftService.initialize()) {
                if ((alertDialog != null) && (alertDialog.isShowing())) {
                    alertDialog.dismiss();
                }
                showBluetoothOffDialog();
                return;
            }

            liftService.connect(deviceAddress);
            Log.d("DoorAccessListingFragment", "connect to the address, connect period is " + connectTimeout);

            // Ticks each second only to mark that an attempt is in progress, which gattReceiver
            // uses to tell a disconnect during connection from one after it.
            connectTimer = new CountDownTimer(connectTimeout, 1000) {
                @Override
                public void onTick(long l) {
                    connectTimerTicking = true;
                }

                @Override
                public void onFinish() {
                    connectTimerTicking = false;
                    if ((alertDialog != null) && (alertDialog.isShowing())) {
                        alertDialog.dismiss();
                    }
                    // Rounds 1 to 6 each wait 500 ms, add 500 ms to connectTimeout and rescan.
                    // Example: 4000 ms first, then 4500, 5000 and so on up to 7000 ms on the sixth
                    // retry; when the next timeout ends, connectRetries is 6 and the else branch
                    // reports failure.
                    if (!searchCancelled) {
                        // Retries
                        if (connectRetries < 6) {
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    connectRetries += 1;
                                    connectTimeout += 500;
                                    // messageView points at the text of the last dialog built by
                                    // showStatusDialog; retries do not build a new SEARCHING_GATE
                                    // dialog, so the count is written there.
                                    messageView.setText(getResources().getString(R.string.txt_searching_for_door_retrying).replace("[count]", String.valueOf(connectRetries)));
                                    // The scan counters are reset so each connect round gets a
                                    // fresh 5000 ms scan with its own two rescans. The hang timer
                                    // is cancelled because startScan arms a new one.
                                    scanRetries = 0;
                                    scanTimeout = 5000;
                                    cancelHangTimer();
                                    startScan();
                                    Log.d("DoorAccessListingFragment", "Retry count: " + connectRetries);
                                }
                            }, 500);
                        } else // Retries failed
                        {
                            cancelHangTimer();
                            if ((alertDialog != null) && (alertDialog.isShowing())) {
                                alertDialog.dismiss();
                            }
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                            // Resets the counters so the next tap starts again from attempt zero
                            // with the default timeouts.
                            resetRetryCounters();
                        }
                    }
                    // Teardown runs whether or not a retry was scheduled; a retry that finds the
                    // gate calls bindGattService, which registers and binds again.
                    if (gattReceiverRegistered) {
                        Log.d("DoorAccessListingFragment", "unregister gatt");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d("DoorAccessListingFragment", "unbind service");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            liftService = null;
        }
    };

    /**
     * Registered by bindGattService; it turns GATT connection broadcasts into state changes and,
     * on service discovery, into the unlock write.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(ACTION_GATT_CONNECTED)) {
                Log.d("DoorAccessListingFragment", "connected");
                gattConnected = true;
            } else if (action.equals(ACTION_GATT_DISCONNECTED)) {
                // A disconnect while connectTimer is still counting only tears down the receiver
                // and binding; the timer keeps running, and its onFinish decides whether to retry.
                if (connectTimerTicking) {
                    if (liftService != null) {
                        Log.d("DoorAccessListingFragment", "disconnected");
                        if (gattReceiverRegistered) {
                            Log.d("DoorAccessListingFragment", "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d("DoorAccessListingFragment", "unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                    }

                } else {
                    // A disconnect after the timer has finished cancels any timer left and records
                    // that the link is down.
                    if (connectTimer != null) {
                        connectTimer.cancel();
                    }
                    gattConnected = false;
                }
            } else if (action.equals(ACTION_GATT_SERVICES_DISCOVERED)) {

                // Services found in time: cancelling the timer first stops onFinish from tearing
                // down or retrying while the write is in progress.
                if (connectTimer != null) {
                    connectTimer.cancel();
                }
                // Looks for one fixed service UUID and, inside it, one fixed characteristic UUID;
                // the first match becomes writeCharacteristic and triggers the write. With no
                // match nothing is written, and the hang timer ends the attempt.
                for (BluetoothGattService gattService : liftService.getServices()) {
                    if (gattService.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                        gattCharacteristics = gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            if (gattCharacteristic.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                Log.d("DoorAccessListingFragment", "gatt discovered");

                                writeCharacteristic = gattCharacteristic;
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
     * Registered in onCreate for the WRITE_STATUS action; it records a successful characteristic
     * write for writeUnlockCommand, which reads the flag after 3 seconds.
     */
    public class WriteSuccessBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = "";

            if ("com.ixririx.pruksa.WRITE_STATUS".equals(intent.getAction())) {
                String s = intent.getStringExtra("com.ixririx.pruksa.WRITE_TEXT");
                // Only the exact text "Write Success" counts; any other extra value leaves
                // writeSuccess unchanged.
                if (s.equals("Write Success")) {
                    writeSuccess = true;
                    msg = "intent and string extra success";
                } else {
                    msg = " intent but string extra fail: " + s;
                }
            } else {
                msg = "failed intent";
            }
            Log.d("DoorAccessListingFragment", msg);
        }
    }

    /**
     * Public field so the same receiver instance can be registered in onCreate and unregistered in
     * onDestroy.
     */
    public WriteSuccessBroadcastReceiver writeReceiver = new WriteSuccessBroadcastReceiver();

    /**
     * Built before any view exists. Both callbacks reach state through fields that are set later
     * (controlHandler in bindViews, bleManager in initBleAndOpen), so they must not fire before
     * those run.
     */
    public DoorAccessListingFragment()
    {
        super();
        this.connectionLostListener = new BluetoothManagerBLE.ConnectionLostListener()
        {
            @Override
            public void onConnectionLost() {
                Log.d("DoorAccessListingFragment", " control fragment update !");
                // Posts to the handler rather than touching views here, so the icon update runs on
                // the handler's thread.
                DoorAccessListingFragment.this.controlHandler.obtainMessage(888).sendToTarget();
            }


        };

        // Passed to BtSwitchBusiness.connect; it forwards the result to onConnectResult, which
        // clears the connecting flag and opens the door on success.
        this.operateCallback = new OperateCallBack() {
            @Override
            public void onResult(boolean success) {
                onConnectResult(success);
                if (success && bleManager.getConnectedDevice() != null) {
                    switch (bleManager.getConnectedDevice().getDeviceType()) {
                        default:
                            break;
                    }
                }
            }
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates the layout and hides the activity's action bar; the back button hides it again
        // after popping the back stack.
        View v = inflater.inflate(R.layout.fragment_door_access_listing, container, false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // bindViews also starts loading the doors, so the list can begin filling before the click
        // listeners are attached.
        bindViews(v);
        setupClickListeners();

        return v;
    }

    /**
     * Offline parse for visitor mode. The cache saved by GetDoorAccessForMyVisitTask is a "Lock"
     * array, so door objects are read directly and tagged "MyVisit", which lets a tap skip the
     * schedule checks. Rows are appended to doorList, so callers reset it first. A null or literal
     * "null" string shows the no-access layout.
     */
    private void loadSessionDoors(String sessionDoorJson)
    {
        // The cache may hold the literal text "null" when the server had no locks, so it is
        // checked alongside a real null.
        if (sessionDoorJson != null && !sessionDoorJson.equalsIgnoreCase("null")) {
            try {
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));

                JSONArray lockArray = new JSONArray(sessionDoorJson);

                // A missing key throws JSONException, which the catch below logs; rows parsed
                // before it stay in doorList.
                for (int i = 0; i < lockArray.length(); i++) {

                    JSONObject doorObject = lockArray.getJSONObject(i);

                    doorName = doorObject.getString("name");
                    pairingCode = doorObject.getString("pairingcode");
                    doorPassword = doorObject.getString("password");
                    serialNumber = doorObject.getString("serialno");
                    doorModel = doorObject.getString("model");
                    // "MyVisit" matches neither "ACCESSGROUP" nor "BOOKING", so DoorAccessAdapter
                    // shows no time text and a tap goes straight to initBleAndOpen.
                    doorType = "MyVisit";

                    HashMap<String, Object> rowData = new HashMap<String, Object>();
                    rowData.put("name", doorName);
                    rowData.put("pairingcode", pairingCode);
                    rowData.put("password", doorPassword);
                    rowData.put("serialno", serialNumber);
                    rowData.put("model", doorModel);
                    rowData.put("type", doorType);

                    doorList.add(rowData);

                }

                Log.d("DoorAccessListingFragment", "(session) Door access list[" + doorList.size() + "]");

                CommonUtilities.dismissProgressDialog();

                // Views are changed only while the fragment is attached to an activity.
                if (isAdded()) {

                    if (doorList.isEmpty()) {

                        refreshLayout.setVisibility(View.GONE);
                        noAccessLayout.setVisibility(View.VISIBLE);

                    } else {

                        noAccessLayout.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.VISIBLE);
                        // Visitor mode has no gate data, so the gate section is hidden and only
                        // the door section is shown.
                        gateTitleLayout.setVisibility(View.GONE);
                        gateContentsLayout.setVisibility(View.GONE);
                        doorTitleLayout.setVisibility(View.VISIBLE);

                        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                        doorRecyclerView.setLayoutManager(layoutManager);

                        doorAdapter = new DoorAccessAdapter(doorList);
                        doorAdapter.notifyDataSetChanged();
                        doorRecyclerView.setAdapter(doorAdapter);
                        doorContentsLayout.setVisibility(View.VISIBLE);

                    }

                }

            } catch (Exception exe) {
                exe.printStackTrace();
            }

        } else {
            // Null or "null" cache: nothing to list, so the swipe list is hidden and the no-access
            // layout shown.
            refreshLayout.setVisibility(View.GONE);
            noAccessLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reached through message -6688 when the door operation reports failure; it replaces any
     * status dialog with the Bluetooth-off dialog.
     */
    public void onOpenDoorFailed()
    {
        Log.d("DoorAccessListingFragment", "open door failed");
        if ((alertDialog != null) && (alertDialog.isShowing())) {
            alertDialog.dismiss();
        }
        showBluetoothOffDialog();
    }


    /**
     * Dismisses the current dialog, then sets the icon. "open" sets unlocking and shows green;
     * "close" clears unlocking and falls through to the grey icon; any other value, such as ""
     * from a lost connection, shows grey and leaves unlocking as it was. A null image returns
     * after the dismiss.
     */
    public void updateDoorState(ImageView doorImage, String doorAction)
    {
        int acceptImage = 0;
        Log.d("DoorAccessListingFragment", "open door result " + doorAction);

        if ((alertDialog != null) && (alertDialog.isShowing())) {
            alertDialog.dismiss();
        }

        if (doorImage == null) {
            return;
        }

        switch (doorAction) {
            case "open":
                unlocking = true;
                acceptImage = R.drawable.icn_unlock_green;
                break;
            case "close":
                unlocking = false;
            default:
                acceptImage = R.drawable.icn_lock_grey;
                break;
        }
        doorImage.setImageResource(acceptImage);
    }

    /**
     * The first argument is the pairing code and the second the password, as passed by
     * findDeviceAndOpen. It returns at once while bleManager already holds a connected device,
     * since findDeviceAndOpen disconnects before calling here for a different device.
     */
    private void openDoor(String paramString1, String paramString2, View paramView)
    {
        pendingDoorImage = (ImageView) paramView;
        if (bleManager.getConnectedDevice() != null) {
            return;
        }
        // Marks the manager as connecting; onConnectResult clears it once a connect task reports
        // back.
        bleManager.setConnecting(true);
        // Picks the connect routine by the static selectedDevice's type: MA300 takes the password,
        // IX8 takes no credentials, BIO_SWITCH takes the password and operateCallback, and any
        // other type uses the BIO task with both credentials.
        switch (selectedDevice.getDeviceType()) {
            case MA300:
                connectMa300(paramString2);
                break;
            case IX8:
                connectIx8();
                break;
            case BIO_SWITCH:
                BtSwitchBusiness.connect(getActivity(), selectedDevice, paramString2, operateCallback);
                break;
            default:
                connectBioDevice(paramString1, paramString2, selectedDevice);
        }

    }

    /**
     * Builds a non-cancelable dialog for one of five states, stores it in the static alertDialog
     * and points messageView at its text so retry counts can be written into it. The doorName
     * argument fills the [door_name] or [gate_name] placeholder. The OK button's action depends on
     * the state.
     */
    private void showStatusDialog(final String dialogState, String doorName) {

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout dialogRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView dialogIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        final Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);

        messageView = (TextView) dialogView.findViewById(R.id.tv_msg);

        okButton.setAllCaps(false);

        // The rounded backgrounds are applied only on API 21 and above; older versions keep the
        // layout defaults.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            dialogRoot.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {

            // An unknown state leaves the layout's default icon and text but still shows the
            // dialog.
            switch (dialogState) {
                case "SEARCHING":

                    dialogIcon.setImageResource(R.drawable.icn_more_door_access);
                    messageView.setText(getResources().getString(R.string.txt_searching_for_door));
                    okButton.setText(getResources().getString(R.string.txt_action_cancel));
                    break;

                case "DOOR_NOT_FOUND":

                    dialogIcon.setImageResource(R.drawable.icon_alert);
                    messageView.setText(getResources().getString(R.string.txt_door_not_found).replace("[door_name]", doorName));
                    okButton.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
                    break;

                case "DENIED":
                    dialogIcon.setImageResource(R.drawable.icon_alert);
                    messageView.setText(getResources().getString(R.string.txt_access_denied));
                    okButton.setText(getResources().getString(R.string.txt_action_back));
                    break;
                case "SEARCHING_GATE":
                    dialogIcon.setImageResource(R.drawable.icn_more_door_access);
                    messageView.setText(getResources().getString(R.string.txt_searching_barrier_gate));
                    okButton.setText(getResources().getString(R.string.txt_action_cancel));
                    break;
                case "GATE_NOT_FOUND":
                    dialogIcon.setImageResource(R.drawable.icon_alert);
                    messageView.setText(getResources().getString(R.string.txt_barrier_gate_not_found).replace("[gate_name]", doorName));
                    okButton.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
                    break;
            }
        } catch (Exception e) {
            Log.e("DoorAccessListingFragment", "" + e.getMessage());
        }

        // Overwrites the static reference without dismissing an earlier dialog, so callers dismiss
        // the old one first.
        alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.show();

        // Each button press dismisses the dialog first; SEARCHING, SEARCHING_GATE and
        // GATE_NOT_FOUND then add their own cleanup, and any other state only closes.
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alertDialog.dismiss();
                if (dialogState.equalsIgnoreCase("SEARCHING")) {
                    if (bleManager != null) {
                        Log.d("DoorAccessListingFragment", "stop scan");
                        // searchCancelled is set before stopScan2, so onScanFinished in
                        // scanForDevice skips the not-found dialog for this stop.
                        searchCancelled = true;
                        bleManager.stopScan2();
                        if (bleManager.isConnected()) {
                            bleManager.disconnect(true);
                        }
                    }
                } else if (dialogState.equalsIgnoreCase("SEARCHING_GATE")) {
                    // Cancelling the gate search: the hang timer goes first so it cannot fire a
                    // failure toast. The GATT teardown runs only if a connection was reported.
                    Log.d("DoorAccessListingFragment", "stop scan");
                    cancelHangTimer();
                    if (gattConnected) {
                        liftService.disconnect();
                        if (gattReceiverRegistered) {
                            Log.d("DoorAccessListingFragment", "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d("DoorAccessListingFragment", "unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                        if (connectTimer != null) {
                            connectTimer.cancel();
                        }
                    }
                    // Setting searchCancelled stops a pending connect-timer retry, and clearing
                    // scanning through setScanning(false) makes the pending scan-timeout runnable
                    // do nothing.
                    searchCancelled = true;
                    setScanning(false);
                    resetRetryCounters();
                } else if (dialogState.equalsIgnoreCase("GATE_NOT_FOUND")) {
                    cancelHangTimer();
                    resetRetryCounters();
                }
            }
        });

    }

    /**
     * Shared failure dialog: it is used when Bluetooth is off, when the service fails to
     * initialize and when a door operation fails. Its button only dismisses it; retrying means
     * tapping the row again.
     */
    private void showBluetoothOffDialog() {

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common2, null);
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout dialogRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView dialogIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);

        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView dialogMessage = (TextView) dialogView.findViewById(R.id.tv_msg);

        okButton.setAllCaps(false);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            dialogRoot.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {

            dialogIcon.setImageResource(R.drawable.icn_error);
            dialogTitle.setTypeface(Typeface.DEFAULT_BOLD);
            dialogTitle.setText(getResources().getString(R.string.txt_connection_failed));
            dialogMessage.setText(getResources().getString(R.string.txt_make_sure_bt_on));

            okButton.setText(getResources().getString(R.string.txt_try_again));

        } catch (Exception e) {
            Log.e("DoorAccessListingFragment", "" + e.getMessage());
        }

        alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Help dialog that can be dismissed by touching outside it; it shows the selection hint and a
     * contact line whose [email] placeholder is filled with colored HTML.
     */
    private void showQuestionDialog() {

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_door_access_question, null);
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(true);

        LinearLayout dialogRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        TextView contactPic, selectPic;

        contactPic = (TextView) dialogView.findViewById(R.id.tv_contact);
        selectPic = (TextView) dialogView.findViewById(R.id.tv_select_access);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            dialogRoot.setBackgroundResource(R.drawable.common_dialog_greeting);
        }

        try {

            selectPic.setText(getResources().getString(R.string.txt_select_door_or_barrier_gate));
            contactPic.setText(Html.fromHtml(getResources().getString(R.string.txt_contact_for_technical_issues)
                    .replace("[email]", "<font color='#01BAF3'>support@helpdesk.example</font>")));

        } catch (Exception e) {
            e.printStackTrace();
        }

        alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * Binds gate rows to the same row layout as doors with the time text hidden; a tap starts
     * startBluetoothSearch with the gate's address and name.
     */
    public class GateAccessAdapter extends RecyclerView.Adapter<GateAccessAdapter.ViewHolder> {

        private ArrayList<HashMap<String, Object>> gateItems = new ArrayList<>();

        public GateAccessAdapter(ArrayList<HashMap<String, Object>> gateItems) {
            this.gateItems = gateItems;
        }

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            LinearLayout container;
            TextView nameView, timeView;
            ImageView lockIcon, unlockIcon;

            public ViewHolder(View v)
            {
                super(v);
                container = (LinearLayout) v.findViewById(R.id.ll_door_access);
                nameView = (TextView) v.findViewById(R.id.tv_door_name);
                timeView = (TextView) v.findViewById(R.id.tv_access_time);
                lockIcon = (ImageView) v.findViewById(R.id.iv_lock);
                unlockIcon = (ImageView) v.findViewById(R.id.iv_unlock);
            }
        }

        @Override
        public GateAccessAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_single_door_access, parent, false);

            return new GateAccessAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final GateAccessAdapter.ViewHolder holder, final int position)
        {

            // Each row map comes from the gate loops in the loaders; "id" and "type" are read but
            // only name and address are used.
            HashMap<String, Object> data = gateItems.get(position);
            Log.d("DoorAccessListingFragment", "data " + position + ": " + data.toString());

            final String id = (String) data.get("id");
            final String name = (String) data.get("name");
            final String type = (String) data.get("type");
            final String address = (String) data.get("address");

            holder.nameView.setText(name);
            holder.timeView.setVisibility(View.GONE);

            // Taps within 3000 ms of the last accepted one are ignored. Example: taps at 1000 ms
            // and 3500 ms; the second is dropped because 2500 is not above 3000. An accepted tap
            // updates lastClickTime even when unlocking then blocks the search.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long nowTime = System.currentTimeMillis();
                    if (nowTime - lastClickTime > 3000) {
                        lastClickTime = nowTime;

                        if (!unlocking) {
                            // The stored address becomes deviceAddress, which drives both the scan
                            // filter and the encryption key.
                            startBluetoothSearch(address, name, holder.lockIcon);
                        }else{
                            Log.d("DoorAccessListingFragment", "click too fast, speed: " + (nowTime - lastClickTime) + "ms");
                        }
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return gateItems.size();
        }
    }

    /**
     * Binds door rows: the time text shows booking slots for BOOKING doors, and a tap checks the
     * schedule for ACCESSGROUP and BOOKING doors before handing off to initBleAndOpen.
     */
    public class DoorAccessAdapter extends RecyclerView.Adapter<DoorAccessAdapter.ViewHolder> {

        private ArrayList<HashMap<String, Object>> doorItems = new ArrayList<>();

        public DoorAccessAdapter(ArrayList<HashMap<String, Object>> doorItems) {
            this.doorItems = doorItems;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            LinearLayout container;
            TextView nameView, timeView;
            ImageView lockIcon, unlockIcon;

            public ViewHolder(View v) {
                super(v);
                container = (LinearLayout) v.findViewById(R.id.ll_door_access);
                nameView = (TextView) v.findViewById(R.id.tv_door_name);
                timeView = (TextView) v.findViewById(R.id.tv_access_time);
                lockIcon = (ImageView) v.findViewById(R.id.iv_lock);
                unlockIcon = (ImageView) v.findViewById(R.id.iv_unlock);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_single_door_access, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position)
        {

            // A row holds plain strings plus the nested lists built by the loaders under
            // "accessGroup" or "booking".
            final HashMap<String, Object> data = doorItems.get(position);
            Log.d("DoorAccessListingFragment", "data " + position + ": " + data.get("name"));

            final String name = (String) data.get("name");
            final String pairingCode = (String) data.get("pairingcode");
            final String password = (String) data.get("password");
            final String serialNo = (String) data.get("serialno");
            final String model = (String) data.get("model");
            final String type = (String) data.get("type");

            final ArrayList<HashMap<String, Object>> accessGroupList = new ArrayList<>();
            final ArrayList<HashMap<String, Object>> bookingList = new ArrayList<>();
            final ArrayList<HashMap<String, Object>> bookingTimeList = new ArrayList<>();

            holder.nameView.setText(name);

            // Access-group doors show no time text; their day and time rules are checked only when
            // the row is tapped.
            if (type.equalsIgnoreCase("ACCESSGROUP")) {

                ArrayList<HashMap<String, Object>> accessGroupArray = (ArrayList<HashMap<String, Object>>) data.get("accessGroup");

                holder.timeView.setVisibility(View.GONE);
            } else if (type.equalsIgnoreCase("BOOKING")) {

                // Builds one "accessible on" line per time slot across all bookings. Example: two
                // bookings with 2 and 1 slots give 3 lines joined by newlines.
                ArrayList<HashMap<String, Object>> bookingArray = (ArrayList<HashMap<String, Object>>) data.get("booking");

                if (!bookingArray.isEmpty()) {

                    String bookingString = "";

                    // Each slot line shows the booking date, the start time (shifted earlier when
                    // early access is "Y") and the end time.
                    for (int i = 0; i < bookingArray.size(); i++) {

                        HashMap<String, Object> bookingObject = bookingArray.get(i);

                        String bookingdate = (String) bookingObject.get("bookingdate");
                        String allowEarlyAccess = (String) bookingObject.get("allowEarlyAccess");
                        String earlyAccessDuration = (String) bookingObject.get("earlyAccessDuration");
                        ArrayList<HashMap<String, Object>> bookingTimeArray = (ArrayList<HashMap<String, Object>>) bookingObject.get("bookingtime");

                        if (!bookingTimeArray.isEmpty()) {

                            for (int j = 0; j < bookingTimeArray.size(); j++) {

                                HashMap<String, Object> bookingTimeObject = bookingTimeArray.get(j);

                                String starttime = (String) bookingTimeObject.get("starttime");
                                String endtime = (String) bookingTimeObject.get("endtime");

                                StringBuilder sb = new StringBuilder();
                                sb.append(bookingdate).append(", ");
                                // Example with early access: start "09:00 AM" and duration "15"
                                // give "08:45 AM" through formatTimeWithOffset.
                                if (allowEarlyAccess.equalsIgnoreCase("Y")) {
                                    sb.append(formatTimeWithOffset(starttime, earlyAccessDuration));
                                } else {
                                    sb.append(starttime);
                                }
                                sb.append(" - ").append(endtime);

                                String timeString = "";

                                // A newline follows every line except the last slot of the last
                                // booking, so the text has no trailing empty line in that case.
                                if (i == (bookingArray.size() - 1)) {

                                    if (j == (bookingTimeArray.size() - 1)) {
                                        timeString = getResources().getString(R.string.txt_accessible_on).replace("[date]", sb.toString());
                                        bookingString += timeString;
                                    } else {
                                        timeString = getResources().getString(R.string.txt_accessible_on).replace("[date]", sb.toString());
                                        bookingString += timeString + "\n";
                                    }

                                } else {

                                    timeString = getResources().getString(R.string.txt_accessible_on).replace("[date]", sb.toString());
                                    bookingString += timeString + "\n";

                                }

                            }

                        }

                    }

                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText(bookingString);

                }

            } else {
                holder.timeView.setVisibility(View.GONE);
            }
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While an unlock is shown, taps are ignored so a second connection cannot
                    // start over the first.
                    if (!unlocking) {
                        // Access-group check: today's English weekday name (for example "Monday")
                        // is compared case-insensitively with each entry's "day". A "Y" fullday
                        // grants access; otherwise the current time must lie within start and end,
                        // both ends included.
                        if (type.equalsIgnoreCase("ACCESSGROUP")) {

                            ArrayList<HashMap<String, Object>> accessGroupArray = (ArrayList<HashMap<String, Object>>) data.get("accessGroup");

                            // English locale keeps the weekday name comparable with the server's
                            // day strings whatever the device language.
                            Date date = new Date();
                            SimpleDateFormat dayFormatEng = new SimpleDateFormat("EEEE", Locale.ENGLISH);
                            String strDay = dayFormatEng.format(date);
                            boolean day = false;

                            for (int i = 0; i < accessGroupArray.size(); i++) {

                                HashMap<String, Object> accessGroupObject = accessGroupArray.get(i);
                                String accessDay = (String) accessGroupObject.get("day");
                                String fullday = (String) accessGroupObject.get("fullday");
                                String starttime = (String) accessGroupObject.get("starttime");
                                String endtime = (String) accessGroupObject.get("endtime");

                                // Several entries may share the same day; the loop keeps checking
                                // until one grants access.
                                if (accessDay.equalsIgnoreCase(strDay)) {

                                    if (fullday.equalsIgnoreCase("Y")) {

                                        day = true;
                                        break;

                                    } else {

                                        // "hh:mm a" parses the uppercase AM/PM that convertAmPm
                                        // produced during loading; a string that fails to parse is
                                        // logged and that entry is skipped.
                                        SimpleDateFormat dateParser = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                                        Date startTime = new Date();
                                        Date endTime = new Date();

                                        try {
                                            startTime = dateParser.parse(starttime);
                                            endTime = dateParser.parse(endtime);

                                            // Formatting now with the same pattern and parsing it
                                            // back puts all three times on the same base date, so
                                            // only the time of day is compared. Example: 08:00 AM
                                            // to 05:00 PM with now at 10:30 AM gives access.
                                            Date currentTimeObject = dateParser.parse(dateParser.format(new Date()));

                                            if ((currentTimeObject.equals(startTime) || currentTimeObject.after(startTime)) && (currentTimeObject.before(endTime) || currentTimeObject.equals(endTime))) {
                                                day = true;
                                                break;
                                            }

                                        } catch (Exception exe) {
                                            exe.printStackTrace();
                                        }

                                        // Otherwise check the next entry for today
                                        continue;

                                    }

                                }

                            }

                            if (!day) {
                                showStatusDialog("DENIED", "");
                                return;
                            }

                        } else if (type.equalsIgnoreCase("BOOKING")) {

                            // Booking check: find the first booking dated today in English "dd MMM
                            // yyyy" form. Only that booking's slots are tried, because the loop
                            // breaks after it, and both a matching day and a slot containing now
                            // are needed.
                            ArrayList<HashMap<String, Object>> bookingArray = (ArrayList<HashMap<String, Object>>) data.get("booking");

                            Date date = new Date();
                            // The date must match the server's "bookingdate" text exactly, apart
                            // from letter case, for the day to count.
                            SimpleDateFormat dateFormatEng = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                            String strDate = dateFormatEng.format(date);
                            boolean day = false, time = false;

                            if (!bookingArray.isEmpty()) {

                                for (int i = 0; i < bookingArray.size(); i++) {

                                    HashMap<String, Object> bookingObject = bookingArray.get(i);

                                    String bookingdate = (String) bookingObject.get("bookingdate");
                                    String allowEarlyAccess = (String) bookingObject.get("allowEarlyAccess");
                                    String earlyAccessDuration = (String) bookingObject.get("earlyAccessDuration");
                                    ArrayList<HashMap<String, Object>> bookingTimeArray = (ArrayList<HashMap<String, Object>>) bookingObject.get("bookingtime");

                                    if (bookingdate.equalsIgnoreCase(strDate)) {

                                        day = true;

                                        for (int j = 0; j < bookingTimeArray.size(); j++) {

                                            HashMap<String, Object> bookingTimeObject = bookingTimeArray.get(j);

                                            String starttime = (String) bookingTimeObject.get("starttime");
                                            String endtime = (String) bookingTimeObject.get("endtime");
                                            String startTimeStr = "";

                                            // Early access moves the slot start back by
                                            // earlyAccessDuration minutes. Example: slot 10:00 AM
                                            // to 11:00 AM with "30" starts at 09:30 AM, so a tap
                                            // at 09:40 AM passes.
                                            if (allowEarlyAccess.equalsIgnoreCase("Y")) {
                                                startTimeStr = formatTimeWithOffset(starttime, earlyAccessDuration);
                                            } else {
                                                startTimeStr = starttime;
                                            }

                                            SimpleDateFormat dateParser = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                                            Date startTime = new Date();
                                            Date endTime = new Date();

                                            try {
                                                startTime = dateParser.parse(startTimeStr);
                                                endTime = dateParser.parse(endtime);

                                                Date currentTimeObject = dateParser.parse(dateParser.format(new Date()));

                                                if ((currentTimeObject.equals(startTime) || currentTimeObject.after(startTime)) && (currentTimeObject.before(endTime) || currentTimeObject.equals(endTime))) {
                                                    time = true;
                                                    break;
                                                }

                                            } catch (Exception exe) {
                                                exe.printStackTrace();
                                            }

                                        }

                                        // Stops after the first booking dated today, even when
                                        // none of its slots matched.
                                        break;

                                    }

                                }

                            }

                            // A booking today whose slots all exclude the current time is denied
                            // the same way as no booking today.
                            if (!(day && time)) {
                                showStatusDialog("DENIED", "");
                                return;
                            }

                        }

                        // Doors of any other type, such as "MyVisit", reach this point without a
                        // schedule check.
                        final String name2 = name;
                        final String pairingCode2 = pairingCode;
                        final String password2 = password;
                        String serialNo2 = serialNo;

                        // The clicked row view is carried through as the door view, which openDoor
                        // and openBioDoor later store as pendingDoorImage.
                        initBleAndOpen(serialNo2, name2, pairingCode2, password2, view);


                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return doorItems.size();
        }
    }

    /**
     * Runs the BIO connect task with the pairing code, password and device; the two false flags
     * are passed as they stand. A failure shows a toast, and onPostExecute passes the result to
     * onConnectResult.
     */
    private void connectBioDevice(String paramString1, String paramString2, ZKBluetoothDevice paramString3) {

        Object localObject = new BIOConnectAsyncTask(getActivity(), paramString3, paramString1, paramString2, false, false) {
            @Override
            protected void onConnectFailed(ZKBluetoothDevice device, int failCode, int pairingFailCode) {
                super.onConnectFailed(device, failCode, pairingFailCode);
                // A fail code equal to the pairing fail code means pairing failed, which gets its
                // own message; any other code is reported as a connection failure.
                if (failCode == pairingFailCode) {
                    Log.d("DoorAccessListingFragment", "pairing fail");
                    if ((alertDialog != null) && (alertDialog.isShowing())) {
                        alertDialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_pairing_fail), Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.d("DoorAccessListingFragment", "connect fail");
                if ((alertDialog != null) && (alertDialog.isShowing())) {
                    alertDialog.dismiss();
                }
                Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_failed), Toast.LENGTH_SHORT).show();
            }

            // Reports the result so onConnectResult can clear the connecting flag and, on success,
            // operate the door.
            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                onConnectResult(success.booleanValue());
            }
        };
        ((BIOConnectAsyncTask) localObject).execute(new Void[0]);
    }


    /**
     * Searches the nearby devices by display name, first against the serial number and then
     * against the door name; the match goes into the static selectedDevice. When already connected
     * to that same address, it operates the door at once; otherwise it disconnects and connects
     * through openDoor. With no match it starts a scan.
     */
    private void findDeviceAndOpen(String serialNo, String name, String pairingCode, String password, View doorView)
    {
        // Serial-number matches are tried over the whole list before any name match, so a serial
        // match wins even when a name match appears earlier.
        Iterator localIterator = nearbyAdapter.getDevices().iterator();
        int i = 0;
        ZKBluetoothDevice localZKBluetoothDevice;
        while (localIterator.hasNext()) {
            localZKBluetoothDevice = (ZKBluetoothDevice) localIterator.next();
            if (localZKBluetoothDevice.getDisplayName().equals(serialNo)) {
                i = 1;
                selectedDevice = localZKBluetoothDevice;
                break;
            }
        }

        // i acts as a found flag: 0 after the serial pass sends the search to the name pass.
        if (i == 0) {
            localIterator = nearbyAdapter.getDevices().iterator();
            while (localIterator.hasNext()) {
                localZKBluetoothDevice = (ZKBluetoothDevice) localIterator.next();
                if (localZKBluetoothDevice.getDisplayName().equals(name)) {
                    i = 1;
                    selectedDevice = localZKBluetoothDevice;
                    break;
                }
            }
        }

        if (i != 0) {
            selectedDeviceId = selectedDevice.getAddress();
            selectedDeviceAddress = selectedDevice.getDisplayName();
            selectedDeviceType = selectedDevice.getDeviceType();
            // The address comparison avoids reconnecting to a device that is already connected; a
            // different connected device is disconnected first because openDoor refuses to start
            // while one is connected.
            if (bleManager.isConnected()) {
                if (selectedDeviceId.equals(bleManager.getConnectedDevice().getAddress())) {
                    openBioDoor(doorView);
                    return;
                }

                bleManager.disconnect(true);
            }
            openDoor(pairingCode, password, doorView);
            return;
        }
        // No nearby device matched, so a fresh scan is started, whose onDeviceFound calls back
        // into this method.
        scanForDevice(serialNo, name, pairingCode, password, doorView);
    }

    /**
     * Subtracts durationStr minutes from a "hh:mm a" time and formats the result the same way.
     * Example: "09:00 AM" and "15" give "08:45 AM"; "12:10 AM" and "30" wrap to "11:40 PM" because
     * only the time of day is kept.
     */
    private String formatTimeWithOffset(String startTimeStr, String durationStr) {

        SimpleDateFormat df = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        Date date = new Date();
        String newTimeStr = "";
        // The duration is parsed outside the try block, so a non-numeric value throws
        // NumberFormatException to the caller; a start time that fails to parse returns an empty
        // string instead.
        int offsetMinuteTime = 0 - Integer.parseInt(durationStr);
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a",Locale.ENGLISH);

        try {
            Date oldDate = dateFormat.parse(startTimeStr);
            Date newDate = org.apache.commons.lang.time.DateUtils.addMinutes(oldDate, offsetMinuteTime);
            newTimeStr = df.format(newDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newTimeStr;
    }

    /**
     * Binds the views and creates controlHandler before any Bluetooth step can post to it, then
     * loads the doors from the cache when offline or from the server when online.
     */
    private void bindViews(View view)
    {
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        doorTitleLayout = (LinearLayout) view.findViewById(R.id.ll_door_access_title);
        doorContentsLayout = (LinearLayout) view.findViewById(R.id.ll_door_access_contents);
        gateTitleLayout = (LinearLayout) view.findViewById(R.id.ll_gate_access_title);
        gateContentsLayout = (LinearLayout) view.findViewById(R.id.ll_gate_access_contents);
        noAccessLayout = (RelativeLayout) view.findViewById(R.id.rl_no_door_access);
        doorRecyclerView = (RecyclerView) view.findViewById(R.id.rv_door_access);
        gateRecyclerView = (RecyclerView) view.findViewById(R.id.rv_gate_access);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        questionButton = (ImageButton) view.findViewById(R.id.img_question);
        lastUpdateView = (TextView) view.findViewById(R.id.tv_last_update);

        doorRecyclerView.setNestedScrollingEnabled(false);
        gateRecyclerView.setNestedScrollingEnabled(false);

        controlHandler = new ControlFrgHandler(this);

        // The offline flag is read per role: RESIDENT uses the resident home's flag, ADMIN uses
        // the committee home's flag, and every other role counts as online.
        if (CommonUtilities.userRole.equals("RESIDENT") ? ResidenceHomeActivityBM.offlineMode : CommonUtilities.userRole.equals("ADMIN") ? CommitteeHomeActivityBM.offlineMode : false) {
            showOfflineDoors();
        } else {
            showOnlineDoors();
        }

    }

    /**
     * Runs the MA300 connect task with the password for the static selectedDevice and passes its
     * result to onConnectResult.
     */
    private void connectMa300(String paramString)
    {
        AsyncTask localAsyncTask = new MA300ConnectAsyncTask(getActivity(), selectedDevice, paramString) {
            @Override
            protected void onPostExecute(Boolean success)
            {
                super.onPostExecute(success);
                onConnectResult(success.booleanValue());
            }
        };

        localAsyncTask.execute(new Void[0]);
    }

    /**
     * Entry to the gate path. With no adapter it shows an unsupported toast; with Bluetooth off it
     * shows the failure dialog. Otherwise it stores the gate's MAC, name and icon in fields the
     * scan callbacks and writeUnlockCommand read, vibrates for 1000 ms, starts the scan and keys
     * encryptUtils with the MAC.
     */
    private void startBluetoothSearch(String address, String name, ImageView doorIcon) {

        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // A device without Bluetooth returns a null adapter, so nothing else on the gate path can
        // run.
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
            return;
        }

        if (bluetoothAdapter.isEnabled()) {
            deviceAddress = address;
            gateName = name;
            doorImage = doorIcon;

            CommonUtilities.vibrate(getActivity(), 1000);
            startScan();
            // Keyed after the scan starts; the key is needed only later, when writeUnlockCommand
            // builds the command after the gate is found.
            encryptUtils.initWithMac(deviceAddress);
        } else {
            showBluetoothOffDialog();
        }
    }

    /**
     * Door entry point. It fetches the manager with the argument 40 as given, registers the
     * connection-lost listener and creates a new nearby-device adapter on each tap. With Bluetooth
     * on it dispatches the open; otherwise it clears the adapter and shows the failure dialog.
     */
    private void initBleAndOpen(String serialNo, String name, String pairingCode, String password, View doorView)
    {
        bleManager = (BluetoothManagerBLE) bluetooth.core.manager.base.BluetoothManagerProvider.getManager(getActivity(), 40);
        bleManager.addConnectionLostListener(connectionLostListener);
        nearbyAdapter = new DoorAccessNearbyDeviceAdapter(getActivity());
        if (bleManager.isBluetoothEnabled()) {
            dispatchOpen(serialNo, name, pairingCode, password, doorView);
            return;
        }
        nearbyAdapter.clear();
        showBluetoothOffDialog();
    }

    /**
     * Sends operation 5 to the connected device through BioBtBusiness. The callback stores the row
     * view as pendingDoorImage and posts the result, so the icon change happens on the handler.
     */
    private void openBioDoor(final View doorView)
    {
        if (bleManager.isBluetoothEnabled()) {
            BioBtBusiness.operate(getActivity(), 5, bleManager.getConnectedDevice(), new OperateCallBack() {
                @Override
                public void onResult(boolean success) {
                    pendingDoorImage = (ImageView)doorView;
                    sendOpenState(success);
                }
            });
            return;
        }
        showBluetoothOffDialog();
    }

    /**
     * Offline parse of the full smart-access reply cached by GetSmartAccessTask. Each element's
     * "Lock" text holds doors and "BLE2" text holds gates, with "null" meaning none. Rows are
     * appended, so callers reset or clear doorList and gateList first; the view setup after
     * parsing matches GetSmartAccessTask.onPostExecute.
     */
    private void loadDoorsFromJson(String jsonString)
    {
        // A real null and the literal "null" text both mean there is nothing cached.
        if (jsonString != null && !jsonString.equalsIgnoreCase("null")) {
            try {
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));

                // Stored in the shared field, so the array stays available after this call
                // returns.
                lockArray = new JSONArray(jsonString);

                for (int i = 0; i < lockArray.length(); i++) {

                    JSONObject lockObject = lockArray.getJSONObject(i);

                    // Door access

                    lockJson = lockObject.getString("Lock");

                    // The nested value is fetched as text and parsed again as its own array.
                    if (!lockJson.equalsIgnoreCase("null")) {

                        JSONArray doorArray = new JSONArray(lockObject.get("Lock").toString());

                        for (int j = 0; j < doorArray.length(); j++) {

                            JSONObject doorObject = doorArray.getJSONObject(j);

                            doorName = doorObject.getString("name");
                            pairingCode = doorObject.getString("pairingcode");
                            doorPassword = doorObject.getString("password");
                            serialNumber = doorObject.getString("serialno");
                            doorModel = doorObject.getString("model");
                            doorType = doorObject.getString("type");

                            HashMap<String, Object> rowData = new HashMap<String, Object>();
                            rowData.put("name", doorName);
                            rowData.put("pairingcode", pairingCode);
                            rowData.put("password", doorPassword);
                            rowData.put("serialno", serialNumber);
                            rowData.put("model", doorModel);
                            rowData.put("type", doorType);

                            // Door access group
                            if (doorType.equalsIgnoreCase("ACCESSGROUP")) {

                                // Access-group times are normalized to uppercase AM/PM here so the
                                // "hh:mm a" parse at tap time accepts them.
                                accessGroupJson = doorObject.getString("ACCESSGROUP");

                                if (!accessGroupJson.equalsIgnoreCase("null")) {

                                    JSONArray accessGroupArray = new JSONArray(doorObject.get("ACCESSGROUP").toString());
                                    accessGroupList = new ArrayList<HashMap<String, Object>>();

                                    for (int k = 0; k < accessGroupArray.length(); k++) {

                                        JSONObject accessGroupObject = accessGroupArray.getJSONObject(k);

                                        accessDay = accessGroupObject.getString("day");
                                        accessFullDay = accessGroupObject.getString("fullday");
                                        accessStartTime = accessGroupObject.getString("starttime");
                                        accessEndTime = accessGroupObject.getString("endtime");
                                        accessStartTime = convertAmPm(accessStartTime);
                                        accessEndTime = convertAmPm(accessEndTime);

                                        HashMap<String, Object> accessGroupRowData = new HashMap<String, Object>();

                                        accessGroupRowData.put("day", accessDay);
                                        accessGroupRowData.put("fullday", accessFullDay);
                                        accessGroupRowData.put("starttime", accessStartTime);
                                        accessGroupRowData.put("endtime", accessEndTime);

                                        accessGroupList.add(accessGroupRowData);

                                    }

                                    rowData.put("accessGroup", accessGroupList);
                                    Log.d("DoorAccessListingFragment", "Access group list[" + accessGroupList.size() + "]: " + String.valueOf(accessGroupList));

                                }

                                // Door booking
                            } else if (doorType.equalsIgnoreCase("BOOKING")) {

                                // Each booking becomes a map of date, early-access flag, duration
                                // and its own list of start and end times, matching what
                                // DoorAccessAdapter reads.
                                bookingJson = doorObject.getString("BOOKING");

                                if (!bookingJson.equalsIgnoreCase("null")) {

                                    JSONArray bookingArray = new JSONArray(doorObject.get("BOOKING").toString());
                                    bookingList = new ArrayList<HashMap<String, Object>>();

                                    for (int k = 0; k < bookingArray.length(); k++) {

                                        JSONObject bookingObject = bookingArray.getJSONObject(k);

                                        bookingDate = bookingObject.getString("bookingdate");
                                        allowEarlyAccess = bookingObject.getString("allowEarlyAccess");
                                        earlyAccessDuration = bookingObject.getString("earlyAccessDuration");
                                        bookingTimeJson = bookingObject.getString("bookingtime");

                                        if (!bookingTimeJson.equalsIgnoreCase("null")) {

                                            JSONArray bookingTimeArray = new JSONArray(bookingObject.get("bookingtime").toString());
                                            // A new list per booking keeps each booking's slots
                                            // apart from those of other bookings.
                                            bookingTimeList = new ArrayList<HashMap<String, Object>>();

                                            for (int l = 0; l < bookingTimeArray.length(); l++) {

                                                JSONObject bookingTimeObject = bookingTimeArray.getJSONObject(l);

                                                accessStartTime = bookingTimeObject.getString("starttime");
                                                accessEndTime = bookingTimeObject.getString("endtime");
                                                accessStartTime = convertAmPm(accessStartTime);
                                                accessEndTime = convertAmPm(accessEndTime);

                                                HashMap<String, Object> bookingTimeRowData = new HashMap<String, Object>();
                                                bookingTimeRowData.put("starttime", accessStartTime);
                                                bookingTimeRowData.put("endtime", accessEndTime);

                                                bookingTimeList.add(bookingTimeRowData);

                                            }

                                            Log.d("DoorAccessListingFragment", "Booking time list[" + bookingTimeList.size() + "]: " + String.valueOf(bookingTimeList));

                                        }

                                        HashMap<String, Object> bookingRowData = new HashMap<String, Object>();
                                        bookingRowData.put("bookingdate", bookingDate);
                                        bookingRowData.put("allowEarlyAccess", allowEarlyAccess);
                                        bookingRowData.put("earlyAccessDuration", earlyAccessDuration);
                                        bookingRowData.put("bookingtime", bookingTimeList);

                                        bookingList.add(bookingRowData);

                                    }

                                    rowData.put("booking", bookingList);
                                    Log.d("DoorAccessListingFragment", "Booking list[" + bookingList.size() + "]: " + String.valueOf(bookingList));

                                }

                            }

                            doorList.add(rowData);

                        }

                        Log.d("DoorAccessListingFragment", "Door access list[" + doorList.size() + "]");

                    }

                    // Gate access

                    ble2Json = lockObject.getString("BLE2");

                    // Gate rows are collected for every user type; the display step below decides
                    // whether they are shown.
                    if (!ble2Json.equalsIgnoreCase("null")) {

                        JSONArray gateArray = new JSONArray(lockObject.get("BLE2").toString());

                        for (int j = 0; j < gateArray.length(); j++) {

                            JSONObject gateObject = gateArray.getJSONObject(j);

                            gateId = gateObject.getString("id");
                            gateTitle = gateObject.getString("name");
                            gateType = gateObject.getString("type");
                            gateAddress = gateObject.getString("address");

                            HashMap<String, Object> rowData = new HashMap<String, Object>();
                            rowData.put("id", gateId);
                            rowData.put("name", gateTitle);
                            rowData.put("type", gateType);
                            rowData.put("address", gateAddress);

                            gateList.add(rowData);

                        }

                        Log.d("DoorAccessListingFragment", "Gate access list[" + gateList.size() + "]: " + String.valueOf(gateList));

                    }

                }

                CommonUtilities.dismissProgressDialog();

                if (isAdded()) {

                    // Shows the no-access layout only when both lists are empty; otherwise each
                    // section is shown or hidden by its own list.
                    if (doorList.isEmpty() && gateList.isEmpty()) {

                        refreshLayout.setVisibility(View.GONE);
                        noAccessLayout.setVisibility(View.VISIBLE);

                    } else {

                        // A new LinearLayoutManager is made for each recycler view, since a layout
                        // manager cannot be attached to two of them.
                        noAccessLayout.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.VISIBLE);

                        // door
                        if (doorList.isEmpty()) {
                            doorTitleLayout.setVisibility(View.GONE);
                            doorContentsLayout.setVisibility(View.GONE);
                        } else {
                            doorTitleLayout.setVisibility(View.VISIBLE);
                            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                            doorRecyclerView.setLayoutManager(layoutManager);
                            doorAdapter = new DoorAccessAdapter(doorList);
                            doorAdapter.notifyDataSetChanged();
                            doorRecyclerView.setAdapter(doorAdapter);
                            doorContentsLayout.setVisibility(View.VISIBLE);
                        }

                        // BLE2 gate
                        if (userType.equalsIgnoreCase("RESIDENT")) {
                            // Gates are shown only when userType was normalized to "RESIDENT";
                            // every other type has the gate section hidden.
                            if (gateList.isEmpty()) {
                                gateTitleLayout.setVisibility(View.GONE);
                                gateContentsLayout.setVisibility(View.GONE);
                            } else {
                                gateTitleLayout.setVisibility(View.VISIBLE);
                                layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                                gateRecyclerView.setLayoutManager(layoutManager);
                                gateAdapter = new GateAccessAdapter(gateList);
                                gateAdapter.notifyDataSetChanged();
                                gateRecyclerView.setAdapter(gateAdapter);
                                gateContentsLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            gateTitleLayout.setVisibility(View.GONE);
                            gateContentsLayout.setVisibility(View.GONE);
                        }

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            refreshLayout.setVisibility(View.GONE);
            noAccessLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up already-known devices first and falls back to a scan when the nearby list is empty.
     */
    private void dispatchOpen(String serialNo, String name, String pairingCode, String password, View doorView)
    {
        if (nearbyAdapter.getCount() != 0) {
            findDeviceAndOpen(serialNo, name, pairingCode, password, doorView);
            return;
        }
        scanForDevice(serialNo, name, pairingCode, password, doorView);
    }

    /**
     * Shows the SEARCHING dialog, clears the nearby list and starts a BLE manager scan filtered on
     * BioBTGattAttributes.SERVICE_UUID, with the true flag passed as it stands. A device whose
     * display name equals the door name is recorded and passed to findDeviceAndOpen, and the scan
     * is then stopped.
     */
    private void scanForDevice(final String serialNo, final String name, final String pairingCode, final String password, final View doorView)
    {
        if (bleManager.isBluetoothEnabled()) {
            // Cleared for each new search so a cancel from an earlier search does not hide this
            // search's not-found dialog.
            searchCancelled = false;
            showStatusDialog("SEARCHING", name);

            nearbyAdapter.clear();
            deviceFound = false;

            bleManager.startScan(true, BioBTGattAttributes.SERVICE_UUID, new BluetoothManagerBLE.ConnScanCallback() {
                @Override
                public void onScanFinished() {
                    // Called when the scan ends, whether it was stopped or timed out. The
                    // not-found dialog appears only when the user did not cancel, the fragment is
                    // attached and no device was added.
                    Log.d("DoorAccessListingFragment", "scan stop");
                    controlHandler.obtainMessage(-10).sendToTarget();
                    if (searchCancelled) {
                        Log.d("DoorAccessListingFragment", "cancel searching");
                    }
                    else if (isAdded() && nearbyAdapter.getCount() == 0) {
                        if ((alertDialog != null) && (alertDialog.isShowing())) {
                            alertDialog.dismiss();
                        }
                        showStatusDialog("DOOR_NOT_FOUND", name);
                    }
                }

                @Override
                public void onDeviceFound(ZKBluetoothDevice device) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        device.setNameSource(1);
                    }
                    // Matches on the door name only; the serial number is tried later in
                    // findDeviceAndOpen, which now finds this device because it was just added.
                    if (device.getDisplayName().equals(name)) {
                        deviceFound = true;
                        selectedDevice = device;
                        selectedDeviceId = selectedDevice.getAddress();
                        selectedDeviceAddress = selectedDevice.getDisplayName();
                        selectedDeviceType = selectedDevice.getDeviceType();
                        nearbyAdapter.addDevice(selectedDevice);

                        // Both branches call findDeviceAndOpen; the connected branch disconnects
                        // first so openDoor's connected-device check does not return early.
                        if (bleManager.isConnected()) {
                            bleManager.disconnect(true);
                            findDeviceAndOpen(serialNo, name, pairingCode, password, doorView);
                        } else {
                            findDeviceAndOpen(serialNo, name, pairingCode, password, doorView);
                        }
                        // Stopping the scan after the handoff ends the search for this door; the
                        // status dialog stays up until updateDoorState or a failure path dismisses
                        // it.
                        bleManager.stopScan2();
                    }
                }
            });
            return;
        }
        showBluetoothOffDialog();
    }

    /**
     * Uppercases the first AM/PM marker found, for "hh:mm a" parsing. Example: "9:00 am" becomes
     * "9:00 AM". A string with neither marker is returned unchanged.
     */
    private String convertAmPm(String time) {

        if (time.contains("am")) {
            time = time.replace("am", "AM");
        } else if (time.contains("pm")) {
            time = time.replace("pm", "PM");
        }

        return time;
    }

    /**
     * Static so code outside this instance can close the shared status dialog; it does nothing
     * when none is showing.
     */
    public static void dismissStatusDialog()
    {
        if ((alertDialog != null) && (alertDialog.isShowing())) {
            alertDialog.dismiss();
        }
    }


    /**
     * On success it posts 6688 at once and 8787 after 5000 ms, so the icon stays green about five
     * seconds, then turns grey and the door connection is dropped. On failure it posts -6688.
     */
    private void sendOpenState(boolean success)
    {
        if (success) {
            controlHandler.obtainMessage(6688).sendToTarget();
            controlHandler.sendMessageDelayed(controlHandler.obtainMessage(8787), 5000);
            return;
        }
        controlHandler.obtainMessage(-6688).sendToTarget();
    }

    /**
     * Safe to call when no hang timer exists yet; the null check covers that case.
     */
    private void cancelHangTimer() {
        Log.d("DoorAccessListingFragment", "cancel hang timer");
        if (hangTimer != null)
            hangTimer.cancel();
    }

    /**
     * Online with the host reachable, it resets doorList and starts the visitor request. With the
     * host unreachable it shows a message. With no network it parses the cached visitor JSON
     * instead.
     */
    private void fetchVisitorDoors() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {

                doorList = new ArrayList<>();

                new GetDoorAccessForMyVisitTask(visitorAccessAction, sessionToken, visitorId).execute();

                CommonUtilities.loggedOutFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }

        } else {

            // The reset comes before loadSessionDoors because that method appends to doorList.
            doorList = new ArrayList<>();
            loadSessionDoors(lockPreference);
            CommonUtilities.dismissProgressDialog();

        }

    }

    /**
     * Every connect routine ends here. It clears the connecting flag so later taps can connect
     * again, and on success it operates the door using the stored row view.
     */
    private void onConnectResult(boolean success)
    {
        bleManager.setConnecting(false);
        if (success) {
            openBioDoor(pendingDoorImage);
        }
    }

    /**
     * Same shape as fetchVisitorDoors for the smart-access request, resetting both lists because
     * this reply also carries gates; offline it parses the cached full reply through
     * loadDoorsFromJson.
     */
    private void fetchSmartAccess()
    {
        if (CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if (CommonUtilities.isHostReachable()) {

                // New list objects are assigned rather than cleared, so an adapter still bound to
                // the old lists is not changed while the request runs.
                doorList = new ArrayList<HashMap<String, Object>>();
                gateList = new ArrayList<>();

                new GetSmartAccessTask(smartAccessAction, sessionToken, userType).execute();

                CommonUtilities.loggedOutFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }

        } else {

            doorList = new ArrayList<HashMap<String, Object>>();
            gateList = new ArrayList<>();
            loadDoorsFromJson(lockPreference);
            CommonUtilities.dismissProgressDialog();

        }

    }

    /**
     * Fetches the visitor's doors. onPreExecute shows progress, doInBackground posts the request
     * and parses it into doorList and the shared fields, and onPostExecute shows the list or the
     * no-access layout.
     */
    private class GetDoorAccessForMyVisitTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String visitorId;
        private final String action, token;

        GetDoorAccessForMyVisitTask(String a, String t, String i) {
            action = a;
            token = t;
            visitorId = i;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The shared requestParams field is replaced for each request so no parameters carry
            // over from an earlier one.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);

            // Runs on the background thread; the reply map is expected to carry "success" and
            // "error", and on success also "data".
            responseMap = webService.sendRequest(requestParams);
            responseSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            responseError = responseMap.get("error").toString();

            Log.d("RESPONSE", "success: " + responseSuccess);

            if (responseSuccess) {

                try {

                    // Compares references; this task is built with the visitorAccessAction field
                    // itself, so the check passes for calls from fetchVisitorDoors.
                    if (action == visitorAccessAction) {

                        lockArray = new JSONArray(responseMap.get("data").toString());

                        for (int i = 0; i < lockArray.length(); i++) {

                            JSONObject doorObject = lockArray.getJSONObject(i);

                            // Door access
                            lockJson = doorObject.getString("Lock");
                            // Each element's "Lock" text is cached with the current time;
                            // loadSessionDoors parses this same form when offline.
                            accountSettings.saveLockDetailsMyVisit(lockJson, CommonUtilities.getCurrentDateTime());

                            if (!lockJson.equalsIgnoreCase("null")) {

                                JSONArray doorArray = new JSONArray(doorObject.get("Lock").toString());

                                for (int j = 0; j < doorArray.length(); j++) {

                                    JSONObject dObject = doorArray.getJSONObject(j);

                                    doorName = dObject.getString("name");
                                    pairingCode = dObject.getString("pairingcode");
                                    doorPassword = dObject.getString("password");
                                    serialNumber = dObject.getString("serialno");
                                    doorModel = dObject.getString("model");
                                    doorType = "MyVisit";

                                    HashMap<String, Object> rowData = new HashMap<String, Object>();
                                    rowData.put("name", doorName);
                                    rowData.put("pairingcode", pairingCode);
                                    rowData.put("password", doorPassword);
                                    rowData.put("serialno", serialNumber);
                                    rowData.put("model", doorModel);
                                    rowData.put("type", doorType);

                                    doorList.add(rowData);

                                }

                                Log.d("DoorAccessListingFragment", "Door access list[" + doorList.size() + "]");

                            }

                        }

                    }

                } catch (JSONException exe) {
                    exe.printStackTrace();
                    Log.d("DoorAccessListingFragment", "Fail to catch json data. ");
                }

            } else {
                fetchError = responseMap.get("error").toString();
                Log.e("DoorAccessListingFragment", "Couldn't get any data from the url");

            }

            return null;

        }

        /**
         * Runs on the main thread after doInBackground, so the views and the fields written in the
         * background can be used here.
         */
        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);

            CommonUtilities.dismissProgressDialog();
            Log.d("DoorAccessListingFragment", "status: " + responseSuccess);

            if (isAdded()) {

                // Success alone is not enough: lockJson, left over from the last parsed element,
                // must also hold real text for the list to be shown.
                if (responseSuccess && lockJson != null && !lockJson.equalsIgnoreCase("null")) {

                    noAccessLayout.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);

                    try {

                        // Visitor results have no gates, so only the door section is made visible.
                        gateTitleLayout.setVisibility(View.GONE);
                        gateContentsLayout.setVisibility(View.GONE);
                        doorTitleLayout.setVisibility(View.VISIBLE);

                        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                        doorRecyclerView.setLayoutManager(layoutManager);
                        doorAdapter = new DoorAccessAdapter(doorList);
                        doorAdapter.notifyDataSetChanged();
                        doorRecyclerView.setAdapter(doorAdapter);
                        doorContentsLayout.setVisibility(View.VISIBLE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    refreshLayout.setVisibility(View.GONE);
                    noAccessLayout.setVisibility(View.VISIBLE);
                }

            }

        }

    }

    /**
     * Fetches smart access for the normalized userType, caches the full "data" reply for offline
     * use and parses doors and gates in the same way as loadDoorsFromJson.
     */
    private class GetSmartAccessTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String accessType;
        private final String action, token;

        GetSmartAccessTask(String a, String t, String at) {
            action = a;
            token = t;
            accessType = at;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {

            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            // sType carries the normalized role from onCreate.
            requestParams.put("sType", accessType);

            responseMap = webService.sendRequest(requestParams);
            responseSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            responseError = responseMap.get("error").toString();

            Log.d("RESPONSE", "success: " + responseSuccess);

            if (responseSuccess) {

                try {

                    // Compares references; the task is built with the smartAccessAction field, so
                    // the check passes for calls from fetchSmartAccess.
                    if (action == smartAccessAction) {

                        lockArray = new JSONArray(responseMap.get("data").toString());
                        // The whole array is saved, not only "Lock", because the offline parser
                        // also needs the "BLE2" gate entries.
                        accountSettings.saveLockDetails(responseMap.get("data").toString(), CommonUtilities.getCurrentDateTime());

                        for (int i = 0; i < lockArray.length(); i++) {

                            JSONObject lockObject = lockArray.getJSONObject(i);

                            // Door access

                            lockJson = lockObject.getString("Lock");

                            if (!lockJson.equalsIgnoreCase("null")) {

                                JSONArray doorArray = new JSONArray(lockObject.get("Lock").toString());

                                for (int j = 0; j < doorArray.length(); j++) {

                                    JSONObject dObject = doorArray.getJSONObject(j);

                                    doorName = dObject.getString("name");
                                    pairingCode = dObject.getString("pairingcode");
                                    doorPassword = dObject.getString("password");
                                    serialNumber = dObject.getString("serialno");
                                    doorModel = dObject.getString("model");
                                    doorType = dObject.getString("type");

                                    HashMap<String, Object> rowData = new HashMap<String, Object>();
                                    rowData.put("name", doorName);
                                    rowData.put("pairingcode", pairingCode);
                                    rowData.put("password", doorPassword);
                                    rowData.put("serialno", serialNumber);
                                    rowData.put("model", doorModel);
                                    rowData.put("type", doorType);

                                    // Door access group
                                    if (doorType.equalsIgnoreCase("ACCESSGROUP")) {

                                        accessGroupJson = dObject.getString("ACCESSGROUP");

                                        if (!accessGroupJson.equalsIgnoreCase("null")) {

                                            JSONArray accessGroupArray = new JSONArray(dObject.get("ACCESSGROUP").toString());
                                            accessGroupList = new ArrayList<HashMap<String, Object>>();

                                            for (int k = 0; k < accessGroupArray.length(); k++) {

                                                JSONObject accessGroupObject = accessGroupArray.getJSONObject(k);

                                                accessDay = accessGroupObject.getString("day");
                                                accessFullDay = accessGroupObject.getString("fullday");
                                                accessStartTime = accessGroupObject.getString("starttime");
                                                accessEndTime = accessGroupObject.getString("endtime");
                                                accessStartTime = convertAmPm(accessStartTime);
                                                accessEndTime = convertAmPm(accessEndTime);

                                                HashMap<String, Object> accessGroupRowData = new HashMap<String, Object>();

                                                accessGroupRowData.put("day", accessDay);
                                                accessGroupRowData.put("fullday", accessFullDay);
                                                accessGroupRowData.put("starttime", accessStartTime);
                                                accessGroupRowData.put("endtime", accessEndTime);

                                                accessGroupList.add(accessGroupRowData);

                                            }

                                            rowData.put("accessGroup", accessGroupList);
                                            Log.d("DoorAccessListingFragment", "Access group list[" + accessGroupList.size() + "]: " + String.valueOf(accessGroupList));

                                        }

                                        // Door booking
                                    } else if (doorType.equalsIgnoreCase("BOOKING")) {

                                        bookingJson = dObject.getString("BOOKING");

                                        if (!bookingJson.equalsIgnoreCase("null")) {

                                            JSONArray bookingArray = new JSONArray(dObject.get("BOOKING").toString());
                                            bookingList = new ArrayList<HashMap<String, Object>>();

                                            for (int k = 0; k < bookingArray.length(); k++) {

                                                JSONObject bookingObject = bookingArray.getJSONObject(k);

                                                bookingDate = bookingObject.getString("bookingdate");
                                                allowEarlyAccess = bookingObject.getString("allowEarlyAccess");
                                                earlyAccessDuration = bookingObject.getString("earlyAccessDuration");
                                                bookingTimeJson = bookingObject.getString("bookingtime");

                                                if (!bookingTimeJson.equalsIgnoreCase("null")) {

                                                    JSONArray bookingTimeArray = new JSONArray(bookingObject.get("bookingtime").toString());
                                                    bookingTimeList = new ArrayList<HashMap<String, Object>>();

                                                    for (int l = 0; l < bookingTimeArray.length(); l++) {

                                                        JSONObject bookingTimeObject = bookingTimeArray.getJSONObject(l);

                                                        accessStartTime = bookingTimeObject.getString("starttime");
                                                        accessEndTime = bookingTimeObject.getString("endtime");
                                                        accessStartTime = convertAmPm(accessStartTime);
                                                        accessEndTime = convertAmPm(accessEndTime);

                                                        HashMap<String, Object> bookingTimeRowData = new HashMap<String, Object>();
                                                        bookingTimeRowData.put("starttime", accessStartTime);
                                                        bookingTimeRowData.put("endtime", accessEndTime);

                                                        bookingTimeList.add(bookingTimeRowData);

                                                    }

                                                    Log.d("DoorAccessListingFragment", "Booking time list[" + bookingTimeList.size() + "]: " + String.valueOf(bookingTimeList));

                                                }

                                                HashMap<String, Object> bookingRowData = new HashMap<String, Object>();
                                                bookingRowData.put("bookingdate", bookingDate);
                                                bookingRowData.put("allowEarlyAccess", allowEarlyAccess);
                                                bookingRowData.put("earlyAccessDuration", earlyAccessDuration);
                                                bookingRowData.put("bookingtime", bookingTimeList);

                                                bookingList.add(bookingRowData);

                                            }

                                            rowData.put("booking", bookingList);
                                            Log.d("DoorAccessListingFragment", "Booking list[" + bookingList.size() + "]: " + String.valueOf(bookingList));

                                        }

                                    }

                                    // The row is added even when its nested schedule text was
                                    // "null", in which case the row has no "accessGroup" or
                                    // "booking" key.
                                    doorList.add(rowData);

                                }

                                Log.d("DoorAccessListingFragment", "Door access list[" + doorList.size() + "]");

                            }

                            // Gate access

                            ble2Json = lockObject.getString("BLE2");

                            // Gate parsing runs for every element whatever the door result was, so
                            // a reply can yield gates without doors.
                            if (!ble2Json.equalsIgnoreCase("null")) {

                                JSONArray gateArray = new JSONArray(lockObject.get("BLE2").toString());

                                for (int j = 0; j < gateArray.length(); j++) {

                                    JSONObject gateObject = gateArray.getJSONObject(j);

                                    gateId = gateObject.getString("id");
                                    gateTitle = gateObject.getString("name");
                                    gateType = gateObject.getString("type");
                                    gateAddress = gateObject.getString("address");

                                    HashMap<String, Object> rowData = new HashMap<String, Object>();
                                    rowData.put("id", gateId);
                                    rowData.put("name", gateTitle);
                                    rowData.put("type", gateType);
                                    rowData.put("address", gateAddress);

                                    gateList.add(rowData);

                                }

                                Log.d("DoorAccessListingFragment", "Gate access list[" + gateList.size() + "]: " + String.valueOf(gateList));

                            }

                        }

                    }

                } catch (JSONException exe) {
                    exe.printStackTrace();
                    Log.d("DoorAccessListingFragment", "Fail to catch json data. ");
                }

            } else {
                fetchError = responseMap.get("error").toString();
                Log.e("DoorAccessListingFragment", "Couldn't get any data from the url");

            }

            return null;

        }

        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);

            CommonUtilities.dismissProgressDialog();
            Log.d("DoorAccessListingFragment", "status: " + responseSuccess);

            if (isAdded()) {

                // Shows the list when the request succeeded and at least one door or gate was
                // parsed; any other result shows the no-access layout.
                if (responseSuccess && (!doorList.isEmpty() || !gateList.isEmpty())) {

                    noAccessLayout.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);

                    // door
                    if (doorList.isEmpty()) {
                        doorTitleLayout.setVisibility(View.GONE);
                        doorContentsLayout.setVisibility(View.GONE);
                    } else {
                        doorTitleLayout.setVisibility(View.VISIBLE);
                        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                        doorRecyclerView.setLayoutManager(layoutManager);
                        doorAdapter = new DoorAccessAdapter(doorList);
                        doorAdapter.notifyDataSetChanged();
                        doorRecyclerView.setAdapter(doorAdapter);
                        doorContentsLayout.setVisibility(View.VISIBLE);
                    }

                    // BLE2 gate
                    if (userType.equalsIgnoreCase("RESIDENT")) {
                        // The gate section follows the same RESIDENT-only rule as
                        // loadDoorsFromJson.
                        if (gateList.isEmpty()) {
                            gateTitleLayout.setVisibility(View.GONE);
                            gateContentsLayout.setVisibility(View.GONE);
                        } else {
                            gateTitleLayout.setVisibility(View.VISIBLE);
                            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                            gateRecyclerView.setLayoutManager(layoutManager);
                            gateAdapter = new GateAccessAdapter(gateList);
                            gateAdapter.notifyDataSetChanged();
                            gateRecyclerView.setAdapter(gateAdapter);
                            gateContentsLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        gateTitleLayout.setVisibility(View.GONE);
                        gateContentsLayout.setVisibility(View.GONE);
                    }

                } else {
                    refreshLayout.setVisibility(View.GONE);
                    noAccessLayout.setVisibility(View.VISIBLE);
                }

            }

        }
    }

    /**
     * Offline display: swaps the help icon for an offline icon and disables it, shows the
     * last-update text when one was saved, and lists doors from the cached JSON.
     */
    private void showOfflineDoors()
    {
        questionButton.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.icn_wifi_off_white));
        questionButton.setEnabled(false);

        // An empty or missing timestamp hides the last-update line rather than showing an empty
        // placeholder.
        String lastUpdateStr = accountSettings.getLatestUpdateSmartAccess();
        Log.d("DoorAccessListingFragment", "last update: " + lastUpdateStr);

        if (lastUpdateStr != null && !lastUpdateStr.isEmpty()) {
            lastUpdateView.setVisibility(View.VISIBLE);
            lastUpdateView.setText(getResources().getString(R.string.txt_last_update_date).replace("[date]", lastUpdateStr));
        } else {
            lastUpdateView.setVisibility(View.GONE);
        }

        // Only doorList is reset here; gateList relies on its empty initial value when the view is
        // first built.
        doorList = new ArrayList<HashMap<String, Object>>();
        loadDoorsFromJson(lockPreference);
    }

    /**
     * Online display: restores the help icon and loads from the server, choosing the visitor
     * request when fromVisitDetail is set.
     */
    private void showOnlineDoors()
    {
        questionButton.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.icn_question_white));
        questionButton.setEnabled(true);
        lastUpdateView.setVisibility(View.GONE);

        if (fromVisitDetail) {
            fetchVisitorDoors();
        } else {
            fetchSmartAccess();
        }
    }

    /**
     * Wires the back, help and pull-to-refresh controls.
     */
    public void setupClickListeners()
    {
        // Pops this fragment from the activity's back stack and hides the action bar.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        questionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                showQuestionDialog();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Offline refresh clears both lists and parses lockPreference again, the string
                // read in onCreate, since nothing new can be fetched.
                if (CommonUtilities.userRole.equals("RESIDENT") ? ResidenceHomeActivityBM.offlineMode : CommonUtilities.userRole.equals("ADMIN") ? CommitteeHomeActivityBM.offlineMode : false) {
                    refreshLayout.setRefreshing(true);
                    doorList.clear();
                    gateList.clear();
                    loadDoorsFromJson(lockPreference);
                    refreshLayout.setRefreshing(false);
                } else {
                    refreshDoors();
                }
            }
        });
    }

    /**
     * Online refresh: with network and host it clears doorList and starts the fetch; otherwise it
     * shows a connection message. The refresh spinner is turned off at the end of this call,
     * before the request finishes.
     */
    private void refreshDoors()
    {
        if (CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if (CommonUtilities.isHostReachable()) {

                refreshLayout.setRefreshing(true);
                // Cleared before the fetch, which then assigns new list objects itself.
                doorList.clear();

                if (fromVisitDetail)
                    fetchVisitorDoors();
                else
                    fetchSmartAccess();

                CommonUtilities.loggedOutFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }
        refreshLayout.setRefreshing(false);
    }

    /**
     * Restores the starting budget: no retries used, 5000 ms scans and 4000 ms connects.
     */
    private void resetRetryCounters() {

        connectRetries = 0;
        scanRetries = 0;
        scanTimeout = 5000;
        connectTimeout = 4000;

    }

    /**
     * Begins one gate attempt. It recreates the handler, the gate adapter and the scan lists, sets
     * up callbacks and scanner, clears searchCancelled, arms the hang timer and starts scanning.
     */
    private void startScan()
    {
        uiHandler = new Handler();
        nearbyGateAdapter = new NearbyGateAdapter();
        gateRssiList = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            scanRecords = new ArrayList<>();
        } else {
            scanResults = new ArrayList<>();
        }
        setupScanCallbacks();
        setupScanner();
        searchCancelled = false;
        scanning = true;
        // The searching dialog is only shown on the first attempt
        if (connectRetries == 0) {
            // Retries reuse the earlier dialog text through messageView instead of opening a new
            // dialog over it.
            showStatusDialog("SEARCHING_GATE", gateName);
        }
        // Armed before scanning starts, so even a scan that never reports anything ends with
        // teardown and a toast.
        startHangTimer();
        setScanning(true);
    }

    /**
     * On API 21 and above, builds a low-latency scan with one filter on the gate MAC. Older
     * versions scan without a filter, and the callback compares addresses itself.
     */
    private void setupScanner()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanFilters = new ArrayList();
            ScanFilter localScanFilter = new ScanFilter.Builder().setDeviceAddress(deviceAddress).build();
            scanFilters.add(localScanFilter);
        }
    }

    /**
     * Builds the callback for the running API level. A match stops scanning and binds the GATT
     * service; there is a single target, so the first match is enough.
     */
    private void setupScanCallbacks()
    {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            leScanCallback = new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // The pre-API-21 scan has no filter, so every advertising device arrives here
                    // and only the gate's address is acted on.
                    if (device.getAddress().equals(deviceAddress)) {
                        Log.d("DoorAccessListingFragment", "device " + deviceAddress + " found");
                        // Recording the device makes nearbyGateAdapter non-empty, which stops the
                        // scan-timeout runnable from retrying.
                        nearbyGateAdapter.addOrUpdateDevice(device, rssi, scanRecord);
                        nearbyGateAdapter.notifyDataSetChanged();
                        setScanning(false);
                        bindGattService();
                    }
                }

            };

        } else {

            // The API 21+ callback does not add to nearbyGateAdapter; it relies on
            // setScanning(false) clearing scanning so the timeout runnable skips its retry.
            scanCallback = new ScanCallback() {

                @Override
                public void onScanResult(int callbackType, ScanResult result) {

                    if (result.getDevice().getAddress().equals(deviceAddress)) {
                        Log.d("DoorAccessListingFragment", "device " + deviceAddress + " found");
                        setScanning(false);
                        bindGattService();
                    }

                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }

                @Override
                public void onScanFailed(int errorCode) {

                    Log.d("DoorAccessListingFragment", "Scan fail" + String.valueOf(errorCode));

                    // A scan failure is only logged; scanning stays true, so the timeout runnable
                    // still handles the retry or the not-found dialog.
                    if (searchCancelled){
                        Log.d("DoorAccessListingFragment", "cancel searching");}
                }

            };

        }

    }

    /**
     * Sets a deadline for the whole gate attempt of connectTimeout plus 19000 ms, for example
     * 23000 ms on the first attempt and 23500 on the first retry. When it expires it dismisses the
     * dialog, resets the counters, tears down the receiver and binding if the fragment is
     * attached, and shows a failure toast.
     */
    private void startHangTimer() {

        // The sum covers the worst scan time of 18000 ms (5000 + 6000 + 7000) plus the connect
        // period, with margin.
        long hangPeriod = connectTimeout + 15000 + 3000 + 1000;
        Log.d("DoorAccessListingFragment", "hang period: " + hangPeriod);

        hangTimer = new CountDownTimer(hangPeriod, 1000){

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {

                dismissStatusDialog();
                resetRetryCounters();

                // Teardown and the toast need the activity, so they are skipped when the fragment
                // is detached; the counters are reset either way.
                if (isAdded()) {

                    if (gattReceiverRegistered) {
                        Log.d("DoorAccessListingFragment", "unregister gatt from bluetooth hang timer");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d("DoorAccessListingFragment", "unbind service from bluetooth hang timer");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }

                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();

                }

            }

        }; hangTimer.start();

    }

    /**
     * true posts a timeout check and starts the scanner; false stops a running scanner. At the
     * timeout, if nothing was found and the scan still runs, it rescans up to twice with 1000 ms
     * more each time (5000, 6000, 7000 ms), then tears down and shows GATE_NOT_FOUND.
     */
    private void setScanning(final boolean enable) {

        if (enable) {

            // The runnable is posted before scanning is set and started; it runs later on the same
            // handler thread, so it sees this call's state.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A found gate or a cancel clears scanning, so this check ends the retry chain
                    // without doing anything.
                    if (nearbyGateAdapter.isEmpty() && scanning) {
                        // Retry again with longer timeout
                        if (scanRetries < 2) {
                            // The stop-then-start restarts the scanner with the longer timeout;
                            // the counter lives in a field, so it persists across these nested
                            // calls.
                            scanRetries += 1;
                            scanTimeout += 1000;
                            Log.d("DoorAccessListingFragment", "retry search count: " + scanRetries);
                            if (!searchCancelled) {
                                setScanning(false);
                            }
                            setScanning(true);
                        } else {
                            if (!searchCancelled) {
                                setScanning(false);
                            }
                            if ((alertDialog != null) && (alertDialog.isShowing())) {
                                alertDialog.dismiss();
                            }

                            // Giving up here cancels the hang timer so it does not show a second
                            // failure message later.
                            cancelHangTimer();

                            if (gattReceiverRegistered) {
                                Log.d("DoorAccessListingFragment", "unregister gatt from service connection timeout timer");
                                getActivity().unregisterReceiver(gattReceiver);
                                gattReceiverRegistered = false;
                            }
                            if (serviceBound) {
                                Log.d("DoorAccessListingFragment", "unbind service from service connection timeout timer");
                                getActivity().unbindService(serviceConnection);
                                serviceBound = false;
                            }

                            // The dialog's OK button resets the retry counters for the next
                            // attempt.
                            showStatusDialog("GATE_NOT_FOUND", gateName);
                        }
                    }
                }
            }, scanTimeout);

            // Set before the scanner starts, so a match reported right away can clear it through
            // setScanning(false).
            scanning = true;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else if (leScanner != null) {
                leScanner.startScan(scanFilters, scanSettings, scanCallback);
            }

        } else if (scanning) {

            Log.d("DoorAccessListingFragment", "stop scanning");

            // Cleared first so the pending timeout runnable sees that the scan ended, even when
            // the scanner stop below is skipped.
            scanning = false;

            // Stop calls are made only while Bluetooth is enabled; with it off, only the flag is
            // changed.
            if (bluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                } else if (leScanner != null) {
                    leScanner.stopScan(scanCallback);
                }
            }

        }

    }

    /**
     * Runs the IX8 connect task for the static selectedDevice, which takes no pairing code or
     * password, and passes its result to onConnectResult.
     */
    private void connectIx8()
    {
        AsyncTask localAsyncTask = new IX8ConnectAsyncTask(getActivity(), selectedDevice) {
            @Override
            protected void onPostExecute(Boolean success)
            {
                super.onPostExecute(success);
                onConnectResult(success.booleanValue());
            }
        };
        localAsyncTask.execute(new Void[0]);
    }

    /**
     * Static because it depends only on the constant action strings; it is used once per
     * bindGattService call.
     */
    private static IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    /**
     * Clears all GATT state left by an earlier attempt, then registers gattReceiver and binds
     * BLELiftService; serviceConnection continues from there. The flags were just cleared, so both
     * steps run on each call and the flags then record what must be undone.
     */
    private void bindGattService() {

        // Dropping the old timer reference keeps later cancels from touching a timer that belongs
        // to an earlier attempt.
        connectTimer = null;
        gattConnected = false;
        connectTimerTicking = false;
        serviceBound = false;
        gattReceiverRegistered = false;

        writeCharacteristic = null;
        gattCharacteristics = null;

        Log.d("DoorAccessListingFragment", "trying to connect");

        if (!gattReceiverRegistered) {
            Log.d("DoorAccessListingFragment", "register gatt");
            CommonUtilities.registerAppReceiver(getActivity(), gattReceiver, createGattIntentFilter());
            gattReceiverRegistered = true;
        }
        if (!serviceBound) {
            Log.d("DoorAccessListingFragment", "bind service");
            final Intent gattServiceIntent = new Intent(getActivity(), BLELiftService.class);
            // BIND_AUTO_CREATE starts the service if needed; onServiceConnected is called back
            // asynchronously once the binding is up.
            getActivity().bindService(gattServiceIntent, serviceConnection, getActivity().BIND_AUTO_CREATE);
            serviceBound = true;

        }

    }

    /**
     * Gate unlock: marks unlocking, cancels the hang timer, closes the dialog, shows the green
     * icon and writes the encrypted command "1". After 3000 ms it checks writeSuccess: on success,
     * or while fewer than 6 connect retries were used, it tears down, shows the grey icon and
     * resets; otherwise it also reports failure.
     */
    private void writeUnlockCommand() {

        // Set first so gate and door taps are ignored until one of the timer branches clears it.
        unlocking = true;
        // The hang timer is cancelled because from here the 3-second write timer is responsible
        // for teardown.
        cancelHangTimer();

        if ((alertDialog != null) && (alertDialog.isShowing())) {
            alertDialog.dismiss();
        }

        // Unlock door icon
        doorImage.setImageResource(R.drawable.icn_unlock_green);

        // The command is encrypted with the key built from the gate MAC in startBluetoothSearch;
        // the write result comes back through writeReceiver.
        liftService.writeCharacteristic(writeCharacteristic, encryptUtils.buildEncryptedCommand("1"));

        // Gives the write 3000 ms to be confirmed before the result is read; ticks are not used.
        CountDownTimer onTimer = new CountDownTimer(3000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Confirmed write: the link is released and the flag is cleared so the next unlock
                // starts unconfirmed.
                if (writeSuccess) { // Write success

                    // Unregister and lock door icon
                    if (gattReceiverRegistered) {
                        Log.d("DoorAccessListingFragment", "unregister gatt from gate unlocked timer is written");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d("DoorAccessListingFragment", "unbind service from gate unlocked timer is written");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }

                    doorImage.setImageResource(R.drawable.icn_lock_grey);
                    unlocking = false;

                    resetRetryCounters();
                    writeSuccess = false;

                } else if (connectRetries < 6) {

                    // Unconfirmed write with retries left: after 200 ms the user is told to try
                    // again, and the link and counters are reset; no new connection is started.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Close dialog if any

                            if ((alertDialog != null) && (alertDialog.isShowing())) {
                                alertDialog.dismiss();
                            }

                            Toast.makeText(getActivity(), "Something went wrong, please try again 30 seconds", Toast.LENGTH_SHORT).show();

                            // Lock door icon
                            doorImage.setImageResource(R.drawable.icn_lock_grey);

                            if (gattReceiverRegistered) {
                                Log.d("DoorAccessListingFragment", "unregister gatt from gate unlocked timer not written");
                                getActivity().unregisterReceiver(gattReceiver);
                                gattReceiverRegistered = false;
                            }
                            if (serviceBound) {
                                Log.d("DoorAccessListingFragment", "unbind service from gate unlocked timer not written");
                                getActivity().unbindService(serviceConnection);
                                serviceBound = false;
                            }

                            resetRetryCounters();
                            unlocking = false;
                            writeSuccess = false;

                        }
                    }, 200);

                } else { // Write fail

                    // Unconfirmed write after 6 retries: the same teardown, and a failure toast
                    // only if a dialog was still showing.
                    Log.d("DoorAccessListingFragment", "not written, retry 6 times");
                    doorImage.setImageResource(R.drawable.icn_lock_grey);
                    if (gattReceiverRegistered) {
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }
                    if (serviceBound) {
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }

                    resetRetryCounters();
                    unlocking = false;

                    // Close dialog if any
                    if ((alertDialog != null) && (alertDialog.isShowing())) {
                        alertDialog.dismiss();
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }; onTimer.start();
    }

    /**
     * Holds the gate devices found by the pre-API-21 scan and keeps gateRssiList and scanRecords
     * index-aligned with them. Its isEmpty, from BaseAdapter, tells the scan-timeout check whether
     * the gate has appeared; getView returns the view it is given.
     */
    private class NearbyGateAdapter extends BaseAdapter {

        private ArrayList<BluetoothDevice> devices;
        private LayoutInflater inflater;

        public NearbyGateAdapter()
        {
            super();
            devices = new ArrayList<BluetoothDevice>();
            // getContext() is the fragment's context, which exists here because the adapter is
            // built in startScan after the view is created.
            inflater = LayoutInflater.from(getContext());
        }

        /**
         * Adds a new device at the end of all three lists, or replaces the signal strength and
         * scan record at the device's index. Example: with devices [A, B], an update for B
         * replaces index 1 in both lists.
         */
        public void addOrUpdateDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (!devices.contains(device)) {
                devices.add(device);
                gateRssiList.add(rssi);
                scanRecords.add(scanRecord);
            } else { // Already added
                // Remove then add at the same index keeps the three lists aligned; the device list
                // itself is not changed.
                gateRssiList.remove(devices.indexOf(device));
                gateRssiList.add(devices.indexOf(device), rssi);
                scanRecords.remove(devices.indexOf(device));
                scanRecords.add(devices.indexOf(device), scanRecord);
            }
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            return view;
        }

    }

    /**
     * Cancels the connect timer, unregisters writeReceiver (registered in onCreate) and
     * gattReceiver if it is registered, dismisses and releases the shared dialog. getActivity() is
     * still available during onDestroy.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (connectTimer != null) {
            connectTimer.cancel();
        }
        // Unregistered unconditionally because onCreate registers it on every creation.
        getActivity().unregisterReceiver(writeReceiver);
        if (gattReceiverRegistered) {
            getActivity().unregisterReceiver(gattReceiver);
            gattReceiverRegistered = false;
        }
        if ((alertDialog != null) && (alertDialog.isShowing())) {
            alertDialog.dismiss();
        }
        // The field is static: let go of the last dialog and the activity it holds.
        alertDialog = null;
    }

    /**
     * Reads the session and normalizes the user type, chooses visitor or smart-access mode from
     * the arguments, loads the matching cache, creates encryptUtils and registers writeReceiver.
     * All of this runs before onCreateView, whose bindViews relies on these fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // The redirect check runs before the user details are read; a missing session is handled
        // inside SessionManager.
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        sessionToken = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // Example: "SECGUARD" becomes "SECGUARDHS" and "RESIDENTOWNER" becomes "RESIDENT"; values
        // not listed are kept as they are.
        if (userType.equalsIgnoreCase("RESIDENTOWNER")) {
            userType = "RESIDENT";
        } else if (userType.equalsIgnoreCase("ADMIN") || userType.equalsIgnoreCase("STAFF")) {
            userType = "STAFF";
        } else if (userType.equalsIgnoreCase("SECADMIN") || userType.equalsIgnoreCase("SECGUARD")) {
            userType = "SECGUARDHS";
        }

        userId = user.get("userid");

        Bundle extras = getArguments();
        if (extras != null) {
            fragmentFrom = extras.getString("FRAGMENT_FROM");
            visitorId = extras.getString("visitorId");
            // Any other FRAGMENT_FROM value, or none, leaves the fragment in smart-access mode.
            if (fragmentFrom != null && fragmentFrom.equals("MyVisitDetail2")) {
                fromVisitDetail = true;
                Log.d("DoorAccessListingFragment", "visitor id: "+ visitorId);
            } else {
                fromVisitDetail = false;
            }
        } else {
            fromVisitDetail = false;
        }

        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        // The cache is read once here, so offline refreshes during this fragment's life parse this
        // same string.
        lockPreference = fromVisitDetail ? accountSettings.getLockDetailsMyVisit() : accountSettings.getLockDetails();
        Log.d("DoorAccessListingFragment", "lock from shared preference: " + (lockPreference != null));

        encryptUtils = new BleEncryptUtils();

        // Listens for the service's write-status broadcast; the registration lasts until
        // onDestroy.
        final IntentFilter backFilter = new IntentFilter("com.ixririx.pruksa.WRITE_STATUS");
        CommonUtilities.registerAppReceiver(getActivity(), writeReceiver, backFilter);

    }

    /**
     * Stops a running gate scan, and if a lift service is held, unbinds it when bound and closes
     * it. Receivers stay registered until onDestroy.
     */
    @Override
    public void onStop() {

        super.onStop();

        // Stopping only while a scan runs and Bluetooth is on avoids calling the scanner when
        // there is nothing to stop.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && scanning)
            setScanning(false);

        // The service reference is cleared after close, so later GATT callbacks that check for
        // null skip their work.
        if (liftService != null) {
            if (serviceBound) {
                getActivity().unbindService(serviceConnection);
                serviceBound = false;
            }
            liftService.close();
            liftService = null;
        }

    }

}
