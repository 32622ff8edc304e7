/*
 * Shows the blocks and levels a user or visitor may reach by lift. When a level tile is tapped, it
 * scans over Bluetooth LE for one of that level's boards, connects through BLELiftService and
 * writes a command built from the board's channel. Lift data comes from the web service when
 * online, and each fetch is cached in AccountSettingManager. When offline or without network, the
 * cache is read instead, and loadBlocks or GetLiftAccessTask turns the JSON into nested block,
 * level and board maps shown by BlockAdapter and LiftAdapter. A tap runs startBluetoothScan,
 * startSearch and setScanning; a scan match calls connectToDevice, onServiceConnected starts the
 * connection and its timeout, gattReceiver answers service discovery with sendWriteCommand, and
 * writeReceiver reports the write result. Retry counters, timeouts, the static alertDialog and the
 * registered and bound flags are fields shared by all of these callbacks.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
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
import com.ixririx.pruksa.BLE_lift.BLELiftUtils;
import com.ixririx.pruksa.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.fragment.Security.SelectBLEConfigurationFragment;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiftAccessListingFragment extends Fragment {

    String fetchErrorMessage;
    String errorMessage;
    /**
     * successFlag and responseMap are written in GetLiftAccessTask.doInBackground and read again
     * in onPostExecute, so they carry the result of the last request from the worker thread to the
     * UI thread.
     */
    Boolean successFlag;
    HashMap<String, Object> responseMap;
    JSONArray blockArray;
    /**
     * Two server actions, sent as sAction: the first is used for a signed-in user's own access and
     * the second when visitorMode is true.
     */
    private String liftAccessAction = "getBleLiftAcess";
    private String visitorAccessAction = "getBleLiftAcessVisitor";
    /**
     * Filled from the session in onCreate; userType is sent as sType for non-visitor requests
     * after RESIDENTOWNER is mapped to RESIDENT, and also decides whether the configuration button
     * is shown.
     */
    private String token = "", companyId = "", userType = "", userId = "";
    private RequestParams requestParams = new RequestParams();
    /**
     * One map per block with keys blockId, block and, when the block has levels, levelList. It is
     * replaced by a fresh list before each load, so its size decides between the single-block and
     * multi-block layouts.
     */
    private ArrayList<HashMap<String, Object>> blockList = new ArrayList<>();
    /**
     * Replaced for every block that has levels, so after a parse it holds the levels of the last
     * such block. The single-block layout relies on this, because with one block that block is
     * also the last.
     */
    private ArrayList<HashMap<String, Object>> levelList = new ArrayList<>();
    /**
     * Replaced for every level that has boards; each board map carries liftId, channelId, boardId,
     * boardAddress and channel, which the scan later reads.
     */
    private ArrayList<HashMap<String, Object>> boardList = new ArrayList<>();
    private LiftAdapter liftAdapter = null;
    private BlockAdapter blockAdapter = null;
    /**
     * Scratch fields overwritten for every JSON entry while parsing; they keep no meaning after a
     * parse ends.
     */
    private String currentBlockId, currentLevelId, currentLiftId, currentChannelId, currentBoardId, currentBoardAddress, currentChannel,
            currentBlockName, currentLevelNo, currentLevelData, currentBoardData;
    private String fragmentFrom = "";
    private String visitorId = "";
    /**
     * Chosen in onCreate from the arguments. It picks the server action, the request key
     * (iVisitorId or sType) and which cached lift-details slot is read and written.
     */
    private boolean visitorMode = false;
    /**
     * Time of the last accepted tile tap, shared by every tile, so the three-second debounce in
     * LiftAdapter applies across all levels, not per tile.
     */
    private long lastClickTime = 0;
    /* -------------------------------------------------------Lift function------------------------------------------------------- */
    private RecyclerView.LayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    /**
     * searchCancelled is set when the user cancels the searching dialog and stops the connect
     * timeout from scheduling a retry. writeSucceeded is set only by writeReceiver and cleared
     * after sendWriteCommand acts on it.
     */
    private boolean searchCancelled = false, writeSucceeded = false;
    /**
     * True while a scan is meant to be running. The delayed scan check in setScanning acts only
     * while it is true, so clearing it on a match stops that check from retrying or reporting not
     * found.
     */
    private boolean scanning;
    private Handler handler;
    /**
     * Start values for one search. Each scan retry adds 1000 ms to scanTimeoutMs and each connect
     * retry adds 500 ms to connectPeriodMs, and resetRetryCounters restores 5000 and 4000.
     */
    private long scanTimeoutMs = 5000, connectPeriodMs = 4000;
    private List<BluetoothGattCharacteristic> gattCharacteristics;
    /**
     * Set when services are discovered and the wanted characteristic is found; sendWriteCommand
     * writes to it.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;
    /**
     * connectTimer bounds one connection attempt. scanTimer bounds the whole search and is
     * cancelled through cancelRetryTimer once a write starts or the search ends another way.
     */
    private CountDownTimer connectTimer = null, scanTimer = null;
    /**
     * connectTicking is true while connectTimer is counting and changes how a disconnect is
     * handled. deviceFound is true after a GATT connected broadcast and tells the cancel button
     * whether to disconnect.
     */
    private boolean connectTicking = false, deviceFound = false;
    /**
     * The first two flags guard unregisterReceiver and unbindService, which fail if called for a
     * receiver or connection that is not registered or bound. writing blocks new tile taps until a
     * write is finished.
     */
    private boolean gattReceiverRegistered = false, serviceBound = false, writing = false;
    /**
     * retryCount counts connection retries up to 6. scanRetryCount counts rescans within one
     * search up to 2 and is zeroed at each connection retry.
     */
    private int retryCount = 0, scanRetryCount = 0;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * scanResults (API 21 and up) and scanRecords (below 21) are parallel to rssiList and to the
     * device list of nearbyDeviceAdapter, entry for entry at the same index.
     */
    private List<ScanResult> scanResults;
    private List<byte[]> scanRecords;
    private ScanSettings scanSettings;
    private BluetoothLeScanner leScanner;
    private List<ScanFilter> scanFilters;
    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private NearbyLeDeviceAdapter nearbyDeviceAdapter;
    private List<Integer> rssiList;

    /**
     * bleAddress and bleChannel hold the board picked by the scan: the address is used in
     * onServiceConnected and the channel when the write command is built. liftDetailsJson is the
     * cached JSON read in onCreate for offline display.
     */
    private String bleAddress, bleChannel, liftDetailsJson;
    private String liftDataJson;
    private BLELiftService liftService;
    /**
     * Boards of the tapped level, never null once startBluetoothScan has run. They are used both
     * for the API 21 scan filters and for matching scan results by address.
     */
    private ArrayList<HashMap<String, Object>> boardMaps;
    /**
     * Tile icon of the tapped level, switched on while a write is pending and back off when it
     * ends.
     */
    private ImageView liftIcon;
    private AccountSettingManager accountSettings;
    private SessionManager sessionManager;


    /**
     * Static and shared by every dialog here: each show method overwrites it, and other code
     * dismisses whichever dialog is current through it. It is set to null in onDestroy.
     */
    private static AlertDialog alertDialog;
    /**
     * Assigned only in showBluetoothOffDialog. The connect retry writes its retry text into it
     * when it is set.
     */
    private TextView dialogMessageView;

    private LinearLayout rootLayout, singleBlockLayout, multiBlockLayout;

    private RelativeLayout noAccessLayout;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView singleBlockRecycler, multiBlockRecycler;
    private ImageButton backButton, questionButton;
    private FloatingActionButton configFab;
    private TextView headerText, lastUpdateText;

    private void connectToDevice(String address, String channel) {
        // All connection state is cleared before binding. The service connect call itself happens
        // later, in onServiceConnected, which reads the bleAddress stored here.
        bleAddress = address;
        bleChannel = channel;
        connectTimer = null;
        deviceFound = false;
        connectTicking = false;
        serviceBound = false;
        gattReceiverRegistered = false;
        writeCharacteristic = null;
        gattCharacteristics = null;
        Log.d("LiftAccessListingFragment", "trying to connect");
        if (!gattReceiverRegistered) {
            Log.d("LiftAccessListingFragment", "register gatt");
            // The receiver is registered before binding so that it is in place before
            // onServiceConnected calls connect, and no GATT broadcast from that attempt is missed.
            CommonUtilities.registerAppReceiver(getActivity(), gattReceiver, createGattIntentFilter());
            gattReceiverRegistered = true;
        }
        if (!serviceBound) {
            Log.d("LiftAccessListingFragment", "bind service");
            Intent gattIntent = new Intent(getActivity(), BLELiftService.class);
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected is called later,
            // asynchronously, once the binding is up.
            getActivity().bindService(gattIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    // Connection to the BLE lift service
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // This is called when the BLE service is connected. Use the service here to perform operations.
            liftService = ((BLELiftService.LocalBinder) service).getService();
            // When the service cannot initialize Bluetooth, any current dialog is replaced by the
            // Bluetooth-off dialog and no connection or timeout is started.
            if (!liftService.initialize()) {
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                showBluetoothOffDialog();
                return;
            }
            // connect using selected device address
            liftService.connect(bleAddress);
            Log.d("LiftAccessListingFragment", "connect to the address, connect period is " + connectPeriodMs);
            // connection timeout; retries the search when the services were not discovered in time
            connectTimer = new CountDownTimer(connectPeriodMs, 1000) {
                @Override
                public void onTick(long activationMillisRemaining) {
                    // Set on each tick so that the disconnect handler in gattReceiver knows a
                    // connection attempt is still within its period.
                    connectTicking = true;
                }

                @Override
                public void onFinish() {
                    connectTicking = false;
                    // Retries follow only when the user has not cancelled. With retryCount below
                    // 6, the retry runs 500 ms later; the release of the receiver and service
                    // below runs right away, before it.
                    if (!searchCancelled) {
                        if (retryCount < 6) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Each retry lengthens the next connect period: after the
                                    // sixth retry connectPeriodMs is 4000 + 6 × 500 = 7000 ms.
                                    // Scan settings go back to their start values, since
                                    // startSearch scans from scratch.
                                    retryCount++;
                                    connectPeriodMs += 500;
                                    if (dialogMessageView != null) {
                                        dialogMessageView.setText(getResources().getString(R.string.txt_searching_for_lift_retrying).replace("[count]", String.valueOf(retryCount)));
                                    }
                                    scanRetryCount = 0;
                                    scanTimeoutMs = 5000;
                                    // startSearch starts a fresh overall timer, so the running one
                                    // is cancelled first to keep only one. startSearch does not
                                    // show the searching dialog again while retryCount is above 0.
                                    cancelRetryTimer();
                                    startSearch();
                                    Log.d("LiftAccessListingFragment", "Retry count: " + retryCount);
                                }
                            }, 500);
                        } else {
                            // After six retries the search ends: the toast shows only if the
                            // searching dialog was still open, and the counters go back to their
                            // start values.
                            cancelRetryTimer();
                            if (alertDialog != null && alertDialog.isShowing()) {
                                alertDialog.dismiss();
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                            }
                            resetRetryCounters();
                        }
                    }
                    // Every connect timeout releases the receiver and the service binding, whether
                    // a retry was scheduled or the search ended.
                    if (gattReceiverRegistered) {
                        Log.d("LiftAccessListingFragment", "unregister gatt");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d("LiftAccessListingFragment", "unbind service");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            liftService = null;
        }
    };

    // Handles various events fired by the BLE Service.
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Three GATT broadcasts are handled: connected, disconnected and services discovered.
            final String action = intent.getAction();
            // when connected to the device successfully
            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d("LiftAccessListingFragment", "connected");
                // deviceFound lets the cancel button in the searching dialog know it must
                // disconnect before releasing.
                deviceFound = true;
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {

                // A disconnect while connectTimer is still counting releases the receiver and
                // binding but leaves the timer running, so its onFinish still decides on a retry;
                // the flags stop onFinish from releasing twice.
                if (connectTicking) {
                    if (liftService != null) {
                        Log.d("LiftAccessListingFragment", "disconnected");
                        if (gattReceiverRegistered) {
                            Log.d("LiftAccessListingFragment", "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d("LiftAccessListingFragment", "unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                    }
                } else {
                    // A disconnect outside the timing window cancels the timer, so no retry
                    // follows from it.
                    if (connectTimer != null) {
                        connectTimer.cancel();
                    }
                    deviceFound = false;
                }
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                // Discovery ends the connect timeout, so the timer's retry path cannot run once
                // the write begins.
                if (connectTimer != null) {
                    connectTimer.cancel();
                }
                List<BluetoothGattService> serviceList = liftService.getServices();
                // Only the first service with the matching UUID is examined, and only its first
                // characteristic with the matching UUID is written to. If none matches, nothing is
                // written and the overall scanTimer is left to end the search.
                for (BluetoothGattService gattService : serviceList) {
                    if (gattService.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                        gattCharacteristics = gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            if (gattCharacteristic.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                Log.d("LiftAccessListingFragment", "gatt discovered");
                                writeCharacteristic = gattCharacteristic;
                                sendWriteCommand();
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
    };

    private static IntentFilter createGattIntentFilter() {
        // Covers the three actions that onReceive handles plus the data-available action, which
        // has no branch in onReceive and so falls through without effect.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Registered in onCreate() for the WRITE_STATUS action. It is the only place that sets
     * writeSucceeded, which sendWriteCommand checks 3000 ms after writing.
     */
    public WriteSuccessBroadcastReceiver writeReceiver = new WriteSuccessBroadcastReceiver();

    public class WriteSuccessBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The result is only logged; writeSucceeded is the one piece of state changed, and
            // only on the success text.
            String outputString = "";
            if ("com.ixririx.pruksa.WRITE_STATUS".equals(intent.getAction())) {
                // Only a WRITE_STATUS broadcast whose text extra is "Write Success" counts as
                // success here.
                String value = intent.getStringExtra("com.ixririx.pruksa.WRITE_TEXT");
                if(value.equals("Write Success")){
                    writeSucceeded = true;
                    outputString = "intent and string extra success";
                }else{
                    outputString = " intent but string extra fail: " + value;
                }
            } else {
                outputString = "failed intent";
            }
            Log.d("LiftAccessListingFragment",  outputString);
        }
    }

    /**
     * Collects devices that matched a board address during the current search. setScanning reads
     * only its emptiness, so a single match is enough to stop the not-found path.
     */
    private class NearbyLeDeviceAdapter extends BaseAdapter {
        private ArrayList<BluetoothDevice> devices = new ArrayList<>();
        private LayoutInflater inflater = LayoutInflater.from(getContext());

        public void addOrUpdateScanResult(BluetoothDevice device, int rssi, ScanResult scanResult) {
            // A new device is appended to all three lists. A device seen again keeps its index and
            // has its RSSI and scan result replaced there; for example, a device already at index
            // 1 gets index 1 of rssiList and scanResults overwritten.
            if (!devices.contains(device)) {
                devices.add(device);
                rssiList.add(rssi);
                scanResults.add(scanResult);
            } else {
                rssiList.remove(devices.indexOf(device));
                rssiList.add(devices.indexOf(device), rssi);
                scanResults.remove(devices.indexOf(device));
                scanResults.add(devices.indexOf(device), scanResult);
            }
        }

        public void addOrUpdateScanRecord(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Same bookkeeping as addOrUpdateScanResult for the pre-API-21 scan path, with raw
            // scan record bytes in place of ScanResult objects.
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
            // The position is used as the id, so ids are stable only while the list order does not
            // change.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            return view;
        }

    }

    /* -------------------------------------------------------End of Lift function------------------------------------------------------- */
    /*
     * -------------------------------------------------------Lifecycle------------------------------------------------------- */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Called before the session details are read, so the session check runs before token,
        // company and user type are taken.
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        // Resident owners are treated as residents from here on, both in the request's sType and
        // in the log.
        if (userType.equalsIgnoreCase("RESIDENTOWNER")) {
            userType = "RESIDENT";
        }
        Log.d("LiftAccessListingFragment", "Usertype: " + userType);
        userId = user.get("userid");

        // Without arguments, or with a FRAGMENT_FROM other than MyVisitDetail2, the fragment shows
        // the user's own access; visitorId is read either way but used only in visitor mode.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            visitorId = bundle.getString("visitorId");
            if (fragmentFrom != null && fragmentFrom.equals("MyVisitDetail2")) {
                visitorMode = true;
                Log.d("LiftAccessListingFragment", "visitor id: " + visitorId);
            } else {
                visitorMode = false;
            }
        } else {
            visitorMode = false;
        }
        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        // The cached JSON is read once here. Later offline loads and refreshes reuse this string
        // even when a newer fetch has since saved fresh data.
        liftDetailsJson = visitorMode ? accountSettings.getLiftDetailsMyVisit() : accountSettings.getLiftDetails();

        Log.d("LiftAccessListingFragment", "lift details from shared preference: " + liftDetailsJson);
        IntentFilter filter = new IntentFilter("com.ixririx.pruksa.WRITE_STATUS");
        // Registered for the whole life of the fragment and unregistered in onDestroy, so write
        // results arrive even when no search is active.
        CommonUtilities.registerAppReceiver(getActivity(), writeReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews runs before setupListeners and may already start a load, which finds
        // refreshLayout and the other views in place because bindViews looks them up first.
        View rootView = inflater.inflate(R.layout.fragment_lift_access_listing, container, false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
        bindViews(rootView);
        setupListeners();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleanup runs in this order: timers are cancelled, pending handler work is dropped, and
        // then the receiver is released, so no delayed retry or scan check can run against a
        // destroyed fragment.
        getActivity().unregisterReceiver(writeReceiver);
        if (connectTimer != null) {
            connectTimer.cancel();
        }
        cancelRetryTimer();
        if (handler != null) {
            // Passing null removes every pending runnable on this handler, including delayed scan
            // checks and connect or write retries.
            handler.removeCallbacksAndMessages(null);
        }
        if (gattReceiverRegistered) {
            getActivity().unregisterReceiver(gattReceiver);
            gattReceiverRegistered = false;
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        // The field is static: let go of the last dialog and the activity it holds.
        alertDialog = null;
    }



    @Override
    public void onStop() {
        super.onStop();
        // stop scanning and release the BLE service
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && scanning) {
            setScanning(false);
        }
        if (liftService != null) {
            // The service is unbound if still bound and then closed, so the next tap starts a new
            // connection from connectToDevice.
            if (serviceBound) {
                getActivity().unbindService(serviceConnection);
                serviceBound = false;
            }
            liftService.close();
            liftService = null;
        }
    }

    /* End of lifecycle */
    /* -------------------------------------------------------Main method------------------------------------------------------- */
    private void bindViews(View rootView)  {
        rootLayout = (LinearLayout) rootView.findViewById(R.id.ll_root);
        singleBlockLayout = (LinearLayout) rootView.findViewById(R.id.ll_lift_single_block);
        multiBlockLayout = (LinearLayout) rootView.findViewById(R.id.ll_lift_multi_block);
        noAccessLayout = (RelativeLayout) rootView.findViewById(R.id.rl_no_lift_access);
        singleBlockRecycler = (RecyclerView) rootView.findViewById(R.id.rv_lift_single_block);
        multiBlockRecycler = (RecyclerView) rootView.findViewById(R.id.rv_lift_multi_block);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_refresh);
        headerText = (TextView) rootView.findViewById(R.id.tv_header);
        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        questionButton = (ImageButton) rootView.findViewById(R.id.img_question);
        lastUpdateText = (TextView) rootView.findViewById(R.id.tv_last_update);
        configFab = (FloatingActionButton) rootView.findViewById(R.id.fab_configuration);

        // The configuration button is shown only for the SECGUARDHS user type.
        if (userType.equalsIgnoreCase("SECGUARDHS")) {
            configFab.setVisibility(View.VISIBLE);
        } else {
            configFab.setVisibility(View.GONE);
        }

        boolean offlineMode = false;

        // Offline mode is read from the static flag of the home activity that matches
        // CommonUtilities.userRole. Any other role counts as online.
        if (CommonUtilities.userRole.equals("RESIDENT")) {
            offlineMode = ResidenceHomeActivityBM.offlineMode;
        } else if (CommonUtilities.userRole.equals("ADMIN")) {
            offlineMode = CommitteeHomeActivityBM.offlineMode;
        }
        if (offlineMode) {
            showOfflineLayout();
        } else {
            showOnlineLayout();
        }
    }

    private void showOfflineLayout() {
        // Offline: the help button becomes a disabled Wi-Fi-off indicator, and the date of the
        // last cached update is shown when one exists.
        questionButton.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.icn_wifi_off_white));
        questionButton.setEnabled(false);

        String lastUpdateDate = accountSettings.getLatestUpdateBleLift();
        Log.d("LiftAccessListingFragment", "last update: " + lastUpdateDate);

        // A missing or empty date hides the line instead of showing an empty placeholder.
        if(lastUpdateDate == null || lastUpdateDate.isEmpty()) {
            lastUpdateText.setVisibility(View.GONE);
        }else{
            lastUpdateText.setVisibility(View.VISIBLE);
            lastUpdateText.setText(getResources().getString(R.string.txt_last_update_date).replace("[date]", lastUpdateDate));
        }
        // visitor / resident offline lift details check
        blockList = new ArrayList<>();
        loadBlocks(liftDetailsJson);
    }

    private void showOnlineLayout() {
        // Online: the help button is restored and enabled, and the last-update line is hidden,
        // since data is fetched live.
        questionButton.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.icn_question_white));
        questionButton.setEnabled(true);
        lastUpdateText.setVisibility(View.GONE);

        loadLiftAccess();
    }

    public void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops this fragment off the back stack and keeps the action bar hidden.
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        questionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelpDialog();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Offline mode is checked again on each pull, so a change of state since the view
                // was built picks the right source.
                boolean offlineMode = false;

                if (CommonUtilities.userRole.equals("RESIDENT")) {
                    offlineMode = ResidenceHomeActivityBM.offlineMode;
                } else if (CommonUtilities.userRole.equals("ADMIN")) {
                    offlineMode = CommitteeHomeActivityBM.offlineMode;
                }
                if (offlineMode) {
                    // Offline refresh re-parses the same cached string synchronously, so the
                    // spinner is shown and cleared around that call.
                    refreshLayout.setRefreshing(true);
                    blockList.clear();
                    loadBlocks(liftDetailsJson);
                    refreshLayout.setRefreshing(false);
                } else {
                    refreshLiftAccess();
                }
            }
        });
        configFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The configuration screen is added over this fragment, which is hidden, not
                // replaced; its view and state stay alive and show again when the back stack is
                // popped.
                SelectBLEConfigurationFragment selectRoomConfiguration = new SelectBLEConfigurationFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, selectRoomConfiguration);
                transaction.hide(LiftAccessListingFragment.this);
                transaction.addToBackStack(LiftAccessListingFragment.class.getSimpleName());
                transaction.commit();
            }
        });
    }

    private void refreshLiftAccess() {
        // Same network and host checks as loadLiftAccess, but with no network this method only
        // shows a message and does not fall back to the cache.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (!CommonUtilities.isHostReachable()) {
                CommonUtilities.dismissProgressDialog();

                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            } else {
                refreshLayout.setRefreshing(true);
                blockList.clear();
                loadLiftAccess();
                CommonUtilities.loggedOutFlag = false;
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
        // The spinner is cleared as soon as the task is launched; the task's own progress dialog
        // covers the wait.
        refreshLayout.setRefreshing(false);
    }

    private void loadLiftAccess() {
        // With no network the cached JSON is shown. If the host cannot be reached, only a message
        // is shown and nothing is loaded.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (!CommonUtilities.isHostReachable()) {
                CommonUtilities.dismissProgressDialog();

                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            } else {
                // Reset before the task starts because doInBackground appends to blockList.
                blockList = new ArrayList<>();
                if (visitorMode) { // get data from server
                    // In visitor mode the visitor id is the filter value and is sent as
                    // iVisitorId; otherwise the user type is sent as sType.
                    new GetLiftAccessTask(visitorAccessAction, token, visitorId).execute();
                } else {
                    new GetLiftAccessTask(liftAccessAction, token, userType).execute();
                }
                CommonUtilities.loggedOutFlag = false;
            }
        } else { // load data from shared preference
            blockList = new ArrayList<>();
            loadBlocks(liftDetailsJson);
            CommonUtilities.dismissProgressDialog();
        }
    }

    private void loadBlocks(String response) {
        // Parses the cached JSON: an array of blocks, each with blockId, block and level; each
        // level with levelId, levelNo and board; each board with liftId, channelId, boardId,
        // boardAddress and channel. Parsed blocks are appended to blockList, and the views are set
        // up as in GetLiftAccessTask.onPostExecute.
        try {
            // A null string, or the text null as saved after a failed fetch, shows the no-access
            // screen at once without parsing.
            if (response == null || response.equalsIgnoreCase("null")) {
                refreshLayout.setVisibility(View.GONE);
                headerText.setVisibility(View.GONE);
                rootLayout.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.common_background2));
                noAccessLayout.setVisibility(View.VISIBLE);
            } else {
                // The progress dialog is dismissed only after the whole array has been parsed.
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));

                JSONArray blocks = new JSONArray(response);

                for (int i = 0; i < blocks.length(); i++) {

                    JSONObject jsonObject = blocks.getJSONObject(i);

                    currentBlockId = jsonObject.getString("blockId");
                    currentBlockName = jsonObject.getString("block");
                    // getString returns the level array as JSON text, or null when the value is a
                    // JSON null. Only in the null case is the level array skipped, and the block
                    // is stored without a levelList.
                    currentLevelData = jsonObject.getString("level");

                    HashMap<String, Object> blockMap = new HashMap<>();
                    blockMap.put("blockId", currentBlockId);
                    blockMap.put("block", currentBlockName);

                    if (!currentLevelData.equalsIgnoreCase("null")) {
                        JSONArray levelArray = new JSONArray(jsonObject.get("level").toString());
                        levelList = new ArrayList<>();
                        for (int j = 0; j < levelArray.length(); j++) {
                            JSONObject subJsonObject = levelArray.getJSONObject(j);

                            currentLevelId = subJsonObject.getString("levelId");
                            currentLevelNo = subJsonObject.getString("levelNo");
                            currentBoardData = subJsonObject.getString("board");

                            HashMap<String, Object> levelMap = new HashMap<>();
                            levelMap.put("levelId", currentLevelId);
                            levelMap.put("levelNo", currentLevelNo);

                            // A level whose board value is null gets no boardList key; LiftAdapter
                            // then passes null boards, which startBluetoothScan turns into an
                            // empty list.
                            if (!currentBoardData.equalsIgnoreCase("null")) {
                                JSONArray boardArray = new JSONArray(subJsonObject.get("board").toString());
                                boardList = new ArrayList<>();
                                for (int k = 0; k < boardArray.length(); k++) {
                                    JSONObject subJsonObject2 = boardArray.getJSONObject(k);

                                    currentLiftId = subJsonObject2.getString("liftId");
                                    currentChannelId = subJsonObject2.getString("channelId");
                                    currentBoardId = subJsonObject2.getString("boardId");
                                    // Cached addresses go through toColonMacAddress, so a bare
                                    // 12-digit form is stored with colons, the form later used for
                                    // scan filters and address matching.
                                    currentBoardAddress = toColonMacAddress(subJsonObject2.getString("boardAddress"));
                                    currentChannel = subJsonObject2.getString("channel");

                                    HashMap<String, Object> boardMap = new HashMap<>();
                                    boardMap.put("liftId", currentLiftId);
                                    boardMap.put("channelId", currentChannelId);
                                    boardMap.put("boardId", currentBoardId);
                                    boardMap.put("boardAddress", currentBoardAddress);
                                    boardMap.put("channel", currentChannel);

                                    boardList.add(boardMap);
                                }

                                Log.d("LiftAccessListingFragment", "Board list(session) [" + boardList.size() + "]: " + boardList);
                                levelMap.put("boardList", boardList);
                            }
                            levelList.add(levelMap);
                        }

                        Log.d("LiftAccessListingFragment", "Level list(session) [" + levelList.size() + "]: " + levelList);
                        blockMap.put("levelList", levelList);
                    }
                    blockList.add(blockMap);
                }
                Log.d("LiftAccessListingFragment", "Block list(session) [" + blockList.size() + "]: " + blockList);
                CommonUtilities.dismissProgressDialog();

                // Views are updated only when isAdded() returns true. The parsed blockList is kept
                // either way.
                if (isAdded()) {
                    // An empty array shows the no-access screen. Unlike onPostExecute, blocks
                    // without any level are not checked here.
                    if (blockList.isEmpty()) {
                        refreshLayout.setVisibility(View.GONE);
                        headerText.setVisibility(View.GONE);
                        rootLayout.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.common_background2));
                        noAccessLayout.setVisibility(View.VISIBLE);
                    } else {
                        noAccessLayout.setVisibility(View.GONE);
                        rootLayout.setBackgroundColor(Color.parseColor("#787878"));
                        headerText.setVisibility(View.VISIBLE);
                        refreshLayout.setVisibility(View.VISIBLE);

                        // More than one block uses the collapsible block list, each block with its
                        // own nested level grid. A single block shows its levels straight in
                        // singleBlockRecycler.
                        if (blockList.size() > 1) {
                            singleBlockLayout.setVisibility(View.GONE);
                            multiBlockLayout.setVisibility(View.VISIBLE);

                            linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                            multiBlockRecycler.setLayoutManager(linearLayoutManager);

                            blockAdapter = new BlockAdapter(blockList);
                            blockAdapter.notifyDataSetChanged();

                            multiBlockRecycler.setAdapter(blockAdapter);
                        } else {
                            multiBlockLayout.setVisibility(View.GONE);
                            singleBlockLayout.setVisibility(View.VISIBLE);

                            // More than three levels use a two-column grid; three or fewer use one
                            // column. For example, five levels fill three rows of two, with the
                            // last row half full.
                            if (levelList.size() > 3) {
                                gridLayoutManager = new GridLayoutManager(getActivity(), 2);
                                singleBlockRecycler.setLayoutManager(gridLayoutManager);
                            } else {
                                linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                                singleBlockRecycler.setLayoutManager(linearLayoutManager);
                            }

                            liftAdapter = new LiftAdapter(levelList);
                            liftAdapter.notifyDataSetChanged();

                            singleBlockRecycler.setAdapter(liftAdapter);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A parse error is logged, and whatever blocks were appended before it stay in
            // blockList.
            e.printStackTrace();
        }
    }

    /**
     * Fetches lift access from the web service, caches the raw JSON for offline use, and parses it
     * into blockList on the worker thread. onPostExecute then builds the views on the UI thread.
     */
    private class GetLiftAccessTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String filterValue;

        GetLiftAccessTask(String action, String token, String filterValue) {
            this.action = action;
            this.token = token;
            this.filterValue = filterValue;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is shown on the UI thread before the request starts and
            // dismissed first thing in onPostExecute.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A new parameter set for each request, so values from the other mode never linger.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            if (visitorMode) {
                requestParams.put("iVisitorId", filterValue);
            } else {
                requestParams.put("sType", filterValue);
            }


            // The response map is read for success, error and, on success, data. success is parsed
            // with Boolean.parseBoolean, so anything but the text true counts as failure.
            responseMap = webService.sendRequest(requestParams);
            successFlag = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (successFlag) { // fetch data successfully
                try {
                    blockArray = new JSONArray(responseMap.get("data").toString());

                    // The raw data string is cached with the current time before parsing. The
                    // offline view then shows exactly what the server sent, and the last-update
                    // date comes from that time.
                    liftDataJson = responseMap.get("data").toString();

                    if (visitorMode) {
                        accountSettings.saveLiftDetailsMyVisit(liftDataJson, CommonUtilities.getCurrentDateTime());
                    } else {
                        accountSettings.saveLiftDetails(liftDataJson, CommonUtilities.getCurrentDateTime());
                    }


                    for (int i = 0; i < blockArray.length(); i++) {

                        JSONObject jsonObject = blockArray.getJSONObject(i);

                        currentBlockId = jsonObject.getString("blockId");
                        currentBlockName = jsonObject.getString("block");
                        currentLevelData = jsonObject.getString("level");

                        HashMap<String, Object> blockMap = new HashMap<>();
                        blockMap.put("blockId", currentBlockId);
                        blockMap.put("block", currentBlockName);

                        if (!currentLevelData.equalsIgnoreCase("null")) {
                            JSONArray levelArray = new JSONArray(jsonObject.get("level").toString());
                            levelList = new ArrayList<>();
                            for (int j = 0; j < levelArray.length(); j++) {
                                JSONObject subJsonObject = levelArray.getJSONObject(j);

                                currentLevelId = subJsonObject.getString("levelId");
                                currentLevelNo = subJsonObject.getString("levelNo");
                                currentBoardData = subJsonObject.getString("board");

                                HashMap<String, Object> levelMap = new HashMap<>();
                                levelMap.put("levelId", currentLevelId);
                                levelMap.put("levelNo", currentLevelNo);

                                if (!currentBoardData.equalsIgnoreCase("null")) {
                                    JSONArray boardArray = new JSONArray(subJsonObject.get("board").toString());
                                    boardList = new ArrayList<>();
                                    for (int k = 0; k < boardArray.length(); k++) {
                                        JSONObject subJsonObject2 = boardArray.getJSONObject(k);

                                        currentLiftId = subJsonObject2.getString("liftId");
                                        currentChannelId = subJsonObject2.getString("channelId");
                                        currentBoardId = subJsonObject2.getString("boardId");
                                        // Unlike loadBlocks, which uses toColonMacAddress, this
                                        // path converts the address inline just below; both give
                                        // the same result for a bare 12-digit address.
                                        currentBoardAddress = subJsonObject2.getString("boardAddress");
                                        currentChannel = subJsonObject2.getString("channel");

                                        // turn a bare 12-digit address into the colon-separated MAC form
                                        if (currentBoardAddress != null && !TextUtils.isEmpty(currentBoardAddress) && !currentBoardAddress.equals("null") && !currentBoardAddress.contains(":") && currentBoardAddress.length() == 12) {
                                            StringBuilder sb = new StringBuilder();
                                            String mac = currentBoardAddress;
                                            for (int index = 0; index < mac.length(); index += 2) {
                                                if (index + 2 < mac.length()) {
                                                    sb.append(mac.substring(index, index + 2)).append(":");
                                                }

                                                if (index + 2 == mac.length()) {
                                                    sb.append(mac.substring(index, index + 2));
                                                }
                                            }
                                            currentBoardAddress = sb.toString();
                                        }

                                        HashMap<String, Object> boardMap = new HashMap<>();
                                        boardMap.put("liftId", currentLiftId);
                                        boardMap.put("channelId", currentChannelId);
                                        boardMap.put("boardId", currentBoardId);
                                        boardMap.put("boardAddress", currentBoardAddress);
                                        boardMap.put("channel", currentChannel);

                                        boardList.add(boardMap);
                                    }

                                    Log.d("LiftAccessListingFragment", "Board list[" + boardList.size() + "]: " + String.valueOf(boardList));
                                    levelMap.put("boardList", boardList);
                                }
                                levelList.add(levelMap);
                            }

                            Log.d("LiftAccessListingFragment", "Level list[" + levelList.size() + "]: " + String.valueOf(levelList));
                            blockMap.put("levelList", levelList);

                        }
                        // Blocks are appended whether or not they have levels; onPostExecute
                        // filters the all-empty case through hasAnyLevel.
                        blockList.add(blockMap);
                    }

                    Log.d("LiftAccessListingFragment", "Block list[" + blockList.size() + "]: " + String.valueOf(blockList));

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("LiftAccessListingFragment", "Fail to catch json data. ");
                }

            } else { // fail to fetch data from server
                // A failed fetch overwrites the cache with null. A later offline load then shows
                // the no-access screen instead of older data.
                if (visitorMode) {
                    accountSettings.saveLiftDetailsMyVisit(null, CommonUtilities.getCurrentDateTime());
                } else {
                    accountSettings.saveLiftDetails(null, CommonUtilities.getCurrentDateTime());
                }
                fetchErrorMessage = responseMap.get("error").toString();
                Log.e("LiftAccessListingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * The no-access layout is shown when the request failed, when no block was parsed, or when
         * no parsed block has any level.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            Log.d("LiftAccessListingFragment", "status: " + successFlag);

            // The views are touched only while the fragment is attached, since the task may finish
            // after it has left.
            if (isAdded()) {
                if (!successFlag || blockList.isEmpty() || !hasAnyLevel()) {
                    refreshLayout.setVisibility(View.GONE);
                    headerText.setVisibility(View.GONE);
                    rootLayout.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.common_background2));
                    noAccessLayout.setVisibility(View.VISIBLE);
                } else {
                    noAccessLayout.setVisibility(View.GONE);
                    rootLayout.setBackgroundColor(Color.parseColor("#787878"));
                    headerText.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.VISIBLE);
                    try {
                        // The layout choice matches loadBlocks: several blocks use the block list,
                        // and one block shows levelList, which holds that block's levels, in a
                        // grid when it has more than three levels.
                        if (blockList.size() > 1) {
                            singleBlockLayout.setVisibility(View.GONE);
                            multiBlockLayout.setVisibility(View.VISIBLE);

                            linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                            multiBlockRecycler.setLayoutManager(linearLayoutManager);

                            blockAdapter = new BlockAdapter(blockList);
                            blockAdapter.notifyDataSetChanged();

                            multiBlockRecycler.setAdapter(blockAdapter);
                        } else {
                            multiBlockLayout.setVisibility(View.GONE);
                            singleBlockLayout.setVisibility(View.VISIBLE);

                            if (levelList.size() > 3) {
                                gridLayoutManager = new GridLayoutManager(getActivity(), 2);
                                singleBlockRecycler.setLayoutManager(gridLayoutManager);
                            } else {
                                linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                                singleBlockRecycler.setLayoutManager(linearLayoutManager);
                            }

                            liftAdapter = new LiftAdapter(levelList);
                            liftAdapter.notifyDataSetChanged();

                            singleBlockRecycler.setAdapter(liftAdapter);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public class BlockAdapter extends RecyclerView.Adapter<BlockAdapter.ViewHolder> {
        /**
         * Shows one collapsible row per block, each row holding its own LiftAdapter for the
         * block's levels. The list passed in is kept, not copied.
         */
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        public BlockAdapter(ArrayList<HashMap<String, Object>> items) {
            this.items = items;
        }

        @Override
        public BlockAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_single_block_for_lift_access, viewGroup, false);
            return new BlockAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final BlockAdapter.ViewHolder viewHolder, int i) {

            // A block without levels gets an empty list, so its nested recycler shows nothing
            // instead of failing on a missing key.
            HashMap<String, Object> data = items.get(i);
            Log.d("LiftAccessListingFragment", "data " + i + ": " + data.toString());
            String blockId = (String) data.get("blockId");
            String block = (String) data.get("block");

            final ArrayList<HashMap<String, Object>> items = data.get("levelList") != null ? (ArrayList<HashMap<String, Object>>) data.get("levelList") : new ArrayList<HashMap<String, Object>>();

            viewHolder.blockText.setText(block);

            // Nested scrolling is off so that the outer block list scrolls as a whole.
            viewHolder.liftRecycler.setNestedScrollingEnabled(false);

            // Same rule as the single-block layout: more than three levels use two columns. The
            // layout manager and adapter are written into the fragment's shared fields, so after
            // binding they refer to the last bound block.
            if (items.size() > 3) {
                gridLayoutManager = new GridLayoutManager(getActivity(), 2);
                viewHolder.liftRecycler.setLayoutManager(gridLayoutManager);
            } else {
                linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                viewHolder.liftRecycler.setLayoutManager(linearLayoutManager);
            }

            liftAdapter = new LiftAdapter(items);
            liftAdapter.notifyDataSetChanged();
            viewHolder.liftRecycler.setAdapter(liftAdapter);

            // The title row toggles the level area and swaps the two indicator icons. The state is
            // kept in the ViewHolder, whose expanded flag starts true.
            viewHolder.titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (viewHolder.expanded) {
                        viewHolder.contentsLayout.setVisibility(View.GONE);
                        viewHolder.vertIndicator.setVisibility(View.GONE);
                        viewHolder.horzIndicator.setVisibility(View.VISIBLE);
                        viewHolder.expanded = false;
                    } else {
                        viewHolder.contentsLayout.setVisibility(View.VISIBLE);
                        viewHolder.vertIndicator.setVisibility(View.VISIBLE);
                        viewHolder.horzIndicator.setVisibility(View.GONE);
                        viewHolder.expanded = true;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout titleLayout, contentsLayout;
            TextView blockText;
            ImageView vertIndicator, horzIndicator;
            RecyclerView liftRecycler;
            boolean expanded = true;

            public ViewHolder(final View itemView) {
                super(itemView);

                titleLayout = (LinearLayout) itemView.findViewById(R.id.ll_block_title);
                contentsLayout = (LinearLayout) itemView.findViewById(R.id.ll_block_contents);
                blockText = (TextView) itemView.findViewById(R.id.tv_block);
                vertIndicator = (ImageView) itemView.findViewById(R.id.iv_indicator_vert);
                horzIndicator = (ImageView) itemView.findViewById(R.id.iv_indicator_horz);
                liftRecycler = (RecyclerView) itemView.findViewById(R.id.rv_lift);
            }
        }
    }

    public class LiftAdapter extends RecyclerView.Adapter<LiftAdapter.ViewHolder> {
        /**
         * Shows one tile per level; tapping a tile starts the Bluetooth search for that level's
         * boards.
         */
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        public LiftAdapter(ArrayList<HashMap<String, Object>> items) {
            this.items = items;
        }

        @Override
        public LiftAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.grid_item_lift, viewGroup, false);
            return new LiftAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final LiftAdapter.ViewHolder viewHolder, int i) {

            HashMap<String, Object> data = items.get(i);
            Log.d("LiftAccessListingFragment", "data " + i + ": " + data.toString());
            String levelId = (String) data.get("levelId");
            String levelNo = (String) data.get("levelNo");

            // May be null when the level had no board data; startBluetoothScan replaces null with
            // an empty list.
            final ArrayList<HashMap<String, Object>> boards = (ArrayList<HashMap<String, Object>>) data.get("boardList");

            viewHolder.liftText.setText(levelNo);

            viewHolder.liftLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long now = System.currentTimeMillis();
                    // A tap counts only if more than 3000 ms have passed since the last accepted
                    // tap on any tile. A tap at 2500 ms is logged and ignored, and lastClickTime
                    // stays unchanged.
                    if (now - lastClickTime > 3000) {
                        lastClickTime = now;
                        // While a write is pending, accepted taps start no new search, though they
                        // still update lastClickTime.
                        if (!writing) {
                            startBluetoothScan(boards, viewHolder.liftImage);
                        }
                    } else {
                        Log.d("LiftAccessListingFragment", "click too fast, speed: " + (now - lastClickTime) + "ms");
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView liftImage;
            TextView liftText;
            RelativeLayout liftLayout;

            public ViewHolder(final View itemView) {
                super(itemView);

                liftLayout = (RelativeLayout) itemView.findViewById(R.id.rl_lift);
                liftText = (TextView) itemView.findViewById(R.id.tv_lift);
                liftImage = (ImageView) itemView.findViewById(R.id.iv_lift);
            }
        }
    }

    /* End of main methods */
    /* -------------------------------------------------------Lift function------------------------------------------------------- */

    private void showStatusDialog(final String status) {
        // Shows the common dialog in one of two states: SEARCHING (lift icon, cancel button) or
        // LIFT_NOT_FOUND (alert icon, OK button). The dialog is stored in the shared alertDialog
        // so that scan and connect code can close it.
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) promptsView.findViewById(R.id.layout_root);
        ImageView iconImageView = (ImageView) promptsView.findViewById(R.id.img_icon);
        Button okButton = (Button) promptsView.findViewById(R.id.btn_ok);
        TextView msgText = (TextView) promptsView.findViewById(R.id.tv_msg);

        // The rounded dialog and button backgrounds are applied only on API 21 and above.
        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            if (status.equalsIgnoreCase("SEARCHING")) {
                iconImageView.setImageResource(R.drawable.icn_ble_lift_blue);
                msgText.setText(getResources().getString(R.string.txt_searching_for_lift));
                okButton.setText(getResources().getString(R.string.txt_action_cancel));
            } else if (status.equalsIgnoreCase("LIFT_NOT_FOUND")) {
                iconImageView.setImageResource(R.drawable.icon_alert);
                msgText.setText(getResources().getString(R.string.txt_no_lift_found));
                okButton.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            }
        } catch (Exception e) {
            Log.e("LiftAccessListingFragment", e.getMessage() + "");
        }

        alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        // Every press dismisses the dialog and cancels the overall timer. SEARCHING goes on to
        // abort the search, and both known states then reset the counters; any other status
        // returns early without resetting.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                cancelRetryTimer();
                if (status.equalsIgnoreCase("SEARCHING")) {
                    Log.d("LiftAccessListingFragment", "stop scan");
                    // A connected device is disconnected, and the receiver, binding and connect
                    // timer are released, so no retry follows the cancel.
                    if (deviceFound) {
                        liftService.disconnect();
                        if (gattReceiverRegistered) {
                            Log.d("LiftAccessListingFragment", "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d("LiftAccessListingFragment", "unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                        if (connectTimer != null) {
                            connectTimer.cancel();
                        }
                    }
                    // searchCancelled stops the connect timeout from retrying. It is set before
                    // the scan is stopped and is cleared again only by the next startSearch.
                    searchCancelled = true;
                    setScanning(false);
                } else if (!status.equalsIgnoreCase("LIFT_NOT_FOUND")) {
                    return;
                }
                resetRetryCounters();
            }
        });
    }

    private void startBluetoothScan(final ArrayList<HashMap<String, Object>> boards, final ImageView liftIcon) {
        // Without a Bluetooth adapter a toast is shown; with Bluetooth off the Bluetooth-off
        // dialog is shown. Only when it is on does the search start.
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            showBluetoothOffDialog();
        } else {
            // The boards and the tapped icon are kept in fields, because scan callbacks, filters
            // and the write step read them later.
            boardMaps = boards != null ? boards : new ArrayList<HashMap<String, Object>>();
            this.liftIcon = liftIcon;
            CommonUtilities.vibrate(getActivity(), 1000);
            // Search starts after a 1000 ms vibration is requested as tap feedback.
            startSearch();
        }
    }

    private void startSearch() {
        // Each search, first or retry, gets a new handler and fresh device lists, so devices
        // matched in an earlier attempt cannot satisfy the empty check in setScanning.
        handler = new Handler();
        nearbyDeviceAdapter = new NearbyLeDeviceAdapter();
        rssiList = new ArrayList<>();
        if (Build.VERSION.SDK_INT < 21) {
            scanRecords = new ArrayList<>();
        } else {
            scanResults = new ArrayList<>();
        }
        // Callbacks and filters are built before setScanning(true), which passes them to the
        // scanner; buildScanFilters also sets leScanner.
        createScanCallbacks();
        buildScanFilters();
        searchCancelled = false;
        scanning = true;
        // The searching dialog is shown only on the first attempt; retries keep the dialog already
        // open and only change its text.
        if (retryCount == 0) {
            showStatusDialog("SEARCHING");
        }
        // The overall timer starts before the scan, so it bounds the scan retries, the connection
        // and the write hand-off together.
        startScanTimeoutTimer();
        setScanning(true);
    }

    // overall timeout covering the scan retries and the connection
    private void startScanTimeoutTimer() {
        // With the start values this is 5000 × 3 + 4000 + 1000 = 20000 ms. After one connect retry
        // it is 15000 + 4500 + 1000 = 20500 ms. The three scan windows themselves take 5000 + 6000
        // + 7000 = 18000 ms.
        long timeoutMs = scanTimeoutMs * 3 + connectPeriodMs + 1000;
        scanTimer = new CountDownTimer(timeoutMs, 1000) {

            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // When this fires, the search is given up: the dialog closes, the counters reset,
                // and a failure toast is shown only if the fragment is still attached.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                resetRetryCounters();
                if (isAdded()) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }.start();
    }

    private boolean hasAnyLevel() {
        // Returns true as soon as one block has a non-empty levelList, so a response whose blocks
        // all lack levels is treated as no access.
        for (HashMap<String, Object> block : blockList) {
            ArrayList<?> levels = (ArrayList<?>) block.get("levelList");
            if (levels != null && !levels.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a bare 12-digit address into the colon-separated MAC form. Any other value is kept.
     */
    private static String toColonMacAddress(String address) {
        // Null, an address that already has colons, and any length other than 12 are returned as
        // given. "0A1B2C3D4E5F" becomes "0A:1B:2C:3D:4E:5F", with a colon before every pair but
        // the first.
        if (address == null || address.contains(":") || address.length() != 12) {
            return address;
        }
        StringBuilder sb = new StringBuilder();
        for (int index = 0; index < address.length(); index += 2) {
            if (index > 0) {
                sb.append(":");
            }
            sb.append(address.substring(index, index + 2));
        }
        return sb.toString();
    }

    private void cancelRetryTimer() {
        // Cancels only the overall scanTimer; connectTimer is cancelled separately where needed.
        if (scanTimer != null) {
            scanTimer.cancel();
        }
    }

    private void resetRetryCounters() {
        // Returns the retry counters and both timeouts to their start values, so the next search
        // starts with 5000 ms scans and a 4000 ms connect period.
        retryCount = 0;
        scanRetryCount = 0;
        // reset scan and connect period
        scanTimeoutMs = 5000;
        connectPeriodMs = 4000;
    }

    private void sendWriteCommand() {
        // writing blocks new tile taps until one of the outcomes below clears it; the overall
        // timer is cancelled because the search has reached its target.
        writing = true;
        cancelRetryTimer();
        liftIcon.setImageResource(R.drawable.icn_lift_on);

        // The command bytes come from BLELiftUtils for the board's channel; success is reported
        // later through writeReceiver, not by this call.
        liftService.writeCharacteristic(writeCharacteristic, BLELiftUtils.buildCodeCommand(bleChannel));

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        // The write result is checked once, 3000 ms later. writeSucceeded must have been set by
        // writeReceiver by then, or the attempt counts as failed.
        new CountDownTimer(3000, 1000) {

            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // On success the receiver and binding are released, the icon turns off, and every
                // counter and flag is reset for the next tap.
                if (writeSucceeded) {
                    if (gattReceiverRegistered) {
                        Log.d("LiftAccessListingFragment", "unregister gatt");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d("LiftAccessListingFragment", "unbind service");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                    liftIcon.setImageResource(R.drawable.icn_lift_off);
                    resetRetryCounters();
                    writing = false;
                    writeSucceeded = false;
                } else {
                    // On failure with fewer than six connect retries, a toast is shown after 200
                    // ms and the same release and reset follow.
                    if (retryCount < 6) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                alertDialog.dismiss();
                                Toast.makeText(getActivity(), "Something went wrong, please try again 30 seconds", Toast.LENGTH_SHORT).show();
                                liftIcon.setImageResource(R.drawable.icn_lift_off);
                                if (gattReceiverRegistered) {
                                    Log.d("LiftAccessListingFragment", "unregister gatt");
                                    getActivity().unregisterReceiver(gattReceiver);
                                    gattReceiverRegistered = false;
                                }
                                if (serviceBound) {
                                    Log.d("LiftAccessListingFragment", "unbind service");
                                    getActivity().unbindService(serviceConnection);
                                    serviceBound = false;
                                }
                                resetRetryCounters();
                                writing = false;
                                writeSucceeded = false;
                            }
                        }, 200);
                    } else {
                        // On failure after six retries, the same release runs; a failure toast is
                        // shown only if a dialog was still open.
                        Log.d("LiftAccessListingFragment", "not written, retry 6 times");
                        liftIcon.setImageResource(R.drawable.icn_lift_off);
                        if (gattReceiverRegistered) {
                            Log.d("LiftAccessListingFragment", "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d("LiftAccessListingFragment", "unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                        resetRetryCounters();
                        writing = false;
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }.start();
    }

    private void setScanning(boolean enable) {
        // When enabled, a check is posted first for scanTimeoutMs later, and then the platform
        // scan for the current API level starts. When disabled, the scan is stopped only if one is
        // flagged as running.
        if (enable) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The check acts only when no board has matched and the scan is still flagged
                    // as running. A match clears scanning in the scan callback, so the check then
                    // does nothing.
                    if (nearbyDeviceAdapter.isEmpty()) {
                        if (scanning) {
                            // Up to two rescans, each waiting 1000 ms longer: checks fall at 5000,
                            // then 6000, then 7000 ms. At the third check scanRetryCount is 2, and
                            // the search ends.
                            if (scanRetryCount < 2) {
                                scanRetryCount++;
                                scanTimeoutMs += 1000;
                                Log.d("LiftAccessListingFragment", "retry search count: " + scanRetryCount);
                                if (!searchCancelled) {
                                    setScanning(false);
                                }
                                setScanning(true);
                            } else {
                                // Giving up stops the scan, closes the searching dialog, cancels
                                // the overall timer so it does not also report failure, releases
                                // the connection, and shows the lift-not-found dialog.
                                if (!searchCancelled) {
                                    setScanning(false);
                                }
                                if (alertDialog != null && alertDialog.isShowing()) {
                                    alertDialog.dismiss();
                                }
                                cancelRetryTimer();
                                if (gattReceiverRegistered) {
                                    Log.d("LiftAccessListingFragment", "unregister gatt from service connection timeout timer");
                                    getActivity().unregisterReceiver(gattReceiver);
                                    gattReceiverRegistered = false;
                                }
                                if (serviceBound) {
                                    Log.d("LiftAccessListingFragment", "unbind service from service connection timeout timer");
                                    getActivity().unbindService(serviceConnection);
                                    serviceBound = false;
                                }
                                showStatusDialog("LIFT_NOT_FOUND");
                            }
                        }
                    }
                }
            }, scanTimeoutMs);
            // Below API 21 the adapter's callback scan is used. From 21, the LE scanner is used
            // with the board address filters, and nothing starts if no scanner was available.
            scanning = true;
            if (Build.VERSION.SDK_INT < 21) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                if (leScanner != null) {
                    leScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
            }
        } else {
            if (scanning) {
                Log.d("LiftAccessListingFragment", "stop scanning");
                scanning = false;
                // Stopping is skipped when Bluetooth has been turned off meanwhile.
                if (bluetoothAdapter.isEnabled()) {
                    if (Build.VERSION.SDK_INT < 21) {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    } else {
                        if (leScanner != null) {
                            leScanner.stopScan(scanCallback);
                        }
                    }
                }
            }
        }
    }

    // build filters for bluetooth scanning
    private void buildScanFilters() {
        // for api21
        if (Build.VERSION.SDK_INT >= 21) {
            // Low-latency mode with one address filter per board, so the scanner reports only this
            // level's boards.
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            scanSettings = builder.build();
            scanFilters = new ArrayList<ScanFilter>();
            for (int i = 0; i < boardMaps.size(); i++) {
                // ScanFilter.Builder.setDeviceAddress accepts only a valid colon-separated address
                // in upper case, which is why the stored address is upper-cased here.
                String deviceAddress = ((String) boardMaps.get(i).get("boardAddress")).toUpperCase();
                ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(deviceAddress).build();
                scanFilters.add(scanFilter);
            }
        }
    }

    // create scanCallback to start search
    private void createScanCallbacks() {
        if (Build.VERSION.SDK_INT < 21) { // for api 18 to 20
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(android.bluetooth.BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Scan results are matched against the boards by address with String.equals,
                    // and the first matching board wins.
                    for (int i = 0; i < boardMaps.size(); i++) {
                        HashMap<String, Object> boardMap = boardMaps.get(i);
                        String address = (String) boardMap.get("boardAddress");
                        String channel = (String) boardMap.get("channel");
                        if (device.getAddress().equals(address)) {
                            Log.d("LiftAccessListingFragment", "device " + address + " found");
                            nearbyDeviceAdapter.addOrUpdateScanRecord(device, rssi, scanRecord);
                            nearbyDeviceAdapter.notifyDataSetChanged();
                            // The scan stops before connecting, and the match clears scanning, so
                            // the pending scan check cannot report not found.
                            setScanning(false);
                            connectToDevice(address, channel);
                            break;
                        }
                    }
                }
            };
        } else { // for api 21
            scanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }

                @Override
                public void onScanResult(int callbackType, final ScanResult scanResult) {
                    for (int i = 0; i < boardMaps.size(); i++) {
                        HashMap<String, Object> boardMap = boardMaps.get(i);
                        String address = (String) boardMap.get("boardAddress");
                        String channel = (String) boardMap.get("channel");
                        if (scanResult.getDevice().getAddress().equals(address)) {
                            Log.d("LiftAccessListingFragment", "device " + address + " found");
                            nearbyDeviceAdapter.addOrUpdateScanResult(scanResult.getDevice(), scanResult.getRssi(), scanResult);
                            nearbyDeviceAdapter.notifyDataSetChanged();
                            setScanning(false);
                            connectToDevice(address, channel);
                            break;
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // A scan failure is only logged; the pending scan check and the overall timer
                    // still end the search.
                    Log.d("LiftAccessListingFragment", "Scan fail" + String.valueOf(errorCode));
                    if (searchCancelled) {
                        Log.d("LiftAccessListingFragment", "cancel searching");
                    }
                }
            };
        }
    }

    private void showBluetoothOffDialog() {
        // Shows the connection-failed dialog asking the user to turn Bluetooth on; the button only
        // closes it. Its message view becomes dialogMessageView, which connect retries write their
        // retry text into.
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) promptsView.findViewById(R.id.layout_root);
        ImageView iconImageView = (ImageView) promptsView.findViewById(R.id.img_icon);
        Button okButton = (Button) promptsView.findViewById(R.id.btn_ok);
        TextView titleText = (TextView) promptsView.findViewById(R.id.tv_title);
        dialogMessageView = (TextView) promptsView.findViewById(R.id.tv_msg);
        okButton.setAllCaps(false);

        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            iconImageView.setImageResource(R.drawable.icn_error);

            titleText.setTypeface(Typeface.DEFAULT_BOLD);
            titleText.setText(getResources().getString(R.string.txt_connection_failed));
            dialogMessageView.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            okButton.setText(getResources().getString(R.string.txt_try_again));

        } catch (Exception e) {
            Log.e("LiftAccessListingFragment", e.getMessage() + "");
        }

        // Stored in the shared alertDialog, replacing any dialog reference held before.
        alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    private void showHelpDialog() {
        // Shows the help dialog, which closes on a touch outside. It explains level selection and
        // gives a highlighted support contact, built by replacing the [email] placeholder and
        // rendering the result with Html.fromHtml.
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_door_access_question, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(true);

        LinearLayout layoutRoot = (LinearLayout) promptsView.findViewById(R.id.layout_root);
        TextView contactText = (TextView) promptsView.findViewById(R.id.tv_contact);
        TextView selectText = (TextView) promptsView.findViewById(R.id.tv_select_access);

        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog_greeting);
        }

        try {
            selectText.setText(getResources().getString(R.string.txt_select_level));
            contactText.setText(Html.fromHtml(getResources().getString(R.string.txt_contact_for_technical_issues).replace("[email]", "<font color='#01BAF3'>support@helpdesk.example</font>")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Like the other dialogs it is kept in the shared alertDialog, so scan code that dismisses
        // the current dialog would close this one too.
        alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(true);

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }
    /* ------------------------------------------------------End of lift function------------------------------------------------------- */

}
