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
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.BLE_lift.BLELiftService;
import com.ixririx.pruksa.BLE_lift.BleEncryptUtils;
import com.ixririx.pruksa.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.pruksa.activity.ShowImageByUrlActivity;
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
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Is added to R.id.frame_container by its host. It pushes child fragments with add-and-hide, so
 * its list and scroll position survive, and it reads toolbar views that belong to the host
 * activity rather than to its own layout.
 */
public class VisitorPreRegisterNewFragment extends Fragment {
    SwipeRefreshLayout swipeRefresh;
    LinearLayout noEventLayout;

    /**
     * Read in onCreateView: when it equals "MoreUserMenuFragment", ignoring case, the toolbar back
     * button is hidden. Because it is static, the value set before this fragment opened stays for
     * every later instance until something sets it again.
     */
    public static String sourceFragment = "";

    CoordinatorLayout listLayout;

    /**
     * Holds the fragment pushed last, either the visitor profile or the walk-in form; it is added
     * on top while this fragment is hidden, so both stay in the fragment manager.
     */
    Fragment childFragment = null;

    private FloatingActionButton walkinButton;
    private EditText searchInput;
    private ImageView noDataImage;
    private ListView visitorListView;
    /**
     * Rebuilt on every successful first page (lastId 0) and kept for later pages, which only call
     * notifyDataSetChanged on it. It is null until the first page arrives, which is why the filter
     * dialog checks it for null.
     */
    private CustomVisitorAdapter visitorAdapter;
    private TextView noEventText;
    private AVLoadingIndicatorView loadingIndicator;
    /**
     * Every show method stores its popup here, replacing the previous one. The dismiss calls made
     * by Bluetooth callbacks and timers therefore close whichever popup is current, and
     * processPendingCheckIns decides whether to show its success message by looking at this last
     * one.
     */
    private AlertDialog dialog;

    /**
     * Sent as sAction: the list action for every page load, and the check-in action for the pass
     * dialog's request.
     */
    private String listAction = "getNeighbourhoodVisitors";
    private String checkInAction = "checkInVisitor2";
    /**
     * Written by whichever AsyncTask ran its doInBackground last and read in its onPostExecute, so
     * a list load and a check-in running at the same time can see each other's result.
     */
    HashMap<String, Object> response;

    /**
     * Both tasks share this one instance and put their keys into it before sending; a key is
     * replaced only when a later request puts the same key.
     */
    RequestParams requestParams = new RequestParams();

    /**
     * Scratch fields filled row by row while a page is parsed, so afterwards they hold the last
     * parsed row. status and visitorName are later passed to showUnlockResultDialog, and getView
     * also overwrites identityPhoto on every bind.
     */
    private String visitorId;
    private String visitorName;
    private String gender;
    private String photo;
    private String status;
    private String identityType;
    private String identityNo;
    private String vehicleType;
    private String vehicleNo;
    private String visitTime;
    private String checkInTime;
    private String checkOutTime;
    private String visitorPass;
    private String visitToken;
    private String identityPhoto;

    ArrayList<HashMap<String, Object>> visitorList = new ArrayList<>();

    /**
     * Set in doInBackground from the response's success value and read in onPostExecute of the
     * same task.
     */
    Boolean success;
    JSONArray dataArray;

    /**
     * Holds a color as decimal text: getView stores String.valueOf of a color int here and parses
     * it back for the status circle. A row whose status is none of A, P or R reuses the value left
     * by the previous row.
     */
    private String statusColor = "#fffffff";
    private String token = "";
    private String companyId = "";
    private String userType = "";
    private String condoId = "";
    private String checkInMessage;
    /**
     * Set to "DOOR" for BLE2 entries and to "LOCK" for all other types; showUnlockResultDialog
     * uses it to label its unlock button.
     */
    private String lockType;
    /**
     * Name of the visitor who was just checked in. It is set before processPendingCheckIns runs so
     * the gate result and the success messages can show that name.
     */
    private String pendingVisitorName;
    /**
     * Only searchVisitors sets this, and only to true. From then on, an empty first page shows the
     * no-search-result text rather than the no-pre-registration text.
     */
    private boolean isSearching = false;

    /**
     * Paging state: pageOffset is the row offset sent as iLastId and grows by pageSize on each
     * scroll load, and totalCount adds up the rows received since the last reset. After two full
     * pages, pageOffset is 20 and totalCount is 40.
     */
    final int pageSize = 20;
    int pageOffset = 0;
    int totalCount = 0;
    /**
     * Set before a scroll load and cleared when a page arrives successfully, so repeated
     * bottom-of-list events cannot start a second request while the first is running.
     */
    Boolean loadingMore = false;
    /**
     * Type and keyword of the last successful first-page load. Scroll loads reuse them so the next
     * page matches the filter or search on screen.
     */
    private String listType = "PRE_VISIT", listKeyword = "";

    private SessionManager sessionManager;
    ImageLoader imageLoader = ImageLoader.getInstance();
    private BluetoothLeScanner leScanner;
    private String scopeId;
    private AccountSettingManager accountSettings;
    private BleEncryptUtils encryptUtils;
    /**
     * Created in startSearch. It runs the delayed retry check posted by setScanning(true), and
     * onDestroy empties it so no check fires afterwards.
     */
    private Handler scanHandler;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * True from setScanning(true) until setScanning(false). The delayed retry check acts only
     * while this is still true, so finding the gate, which stops the scan, also turns any pending
     * check into a no-op.
     */
    private boolean scanning;
    /**
     * MAC address of the gate being searched for. It builds the scan filter, keys encryptUtils, is
     * compared with every scan result and is passed to liftService.connect.
     */
    private String targetAddress;

    private BluetoothManager bluetoothManager;
    private List<BluetoothGattCharacteristic> gattCharacteristics;
    /**
     * The characteristic found after service discovery, which receives the unlock command; it is
     * cleared at the start of each connection attempt.
     */
    private BluetoothGattCharacteristic bleCharacteristic = null;
    private ControlFrgHandler controlHandler;
    /**
     * Five-second window that starts right after liftService.connect. Services discovered in time
     * cancel it; otherwise its onFinish reports a connection failure and releases the receiver and
     * the service.
     */
    private CountDownTimer connectTimer = null;
    /**
     * Bounds the whole gate attempt to 24 seconds from startSearch; each ending path that calls
     * cancelHangTimer keeps its failure toast from appearing after a result.
     */
    private CountDownTimer hangTimer = null;
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    private ScanCallback scanCallback;
    private List<byte[]> scanRecords;
    private List<ScanResult> scanResults;
    private List<Integer> foundIds;
    /**
     * Retry schedule for the gate scan: the first check comes after 5000 ms and each retry adds
     * 1000 ms, so checks fall at 5, 11 and 18 seconds. resetRetryState puts both values back.
     */
    private long retryDelay = 5000;
    private int retryCount = 0;
    private BLELiftService liftService;
    /**
     * Set when the user cancels a search. Scan callbacks and retries check it so that a cancelled
     * search shows no not-found dialog.
     */
    private boolean searchCancelled = false;
    /**
     * True from the unlock write until one second later, when the receiver and the service are
     * released.
     */
    private boolean openingDoor = false;
    /**
     * Set by the connected broadcast and cleared by a disconnected broadcast that arrives while
     * connectPending is false. The cancel button of the gate search disconnects and releases only
     * when this is true.
     */
    private boolean gattConnected = false;
    /**
     * These two flags record whether gattReceiver is registered and serviceConnection is bound.
     * Every release path checks them first, so each unregister or unbind runs once per
     * registration.
     */
    private boolean gattReceiverRegistered = false;
    /**
     * Set by the connect timer's ticks and cleared by its onFinish or by the next
     * connectGattService. While it is true, a disconnected broadcast releases the receiver and the
     * service instead of cancelling the timer.
     */
    private boolean connectPending = false;
    private boolean serviceBound = false;
    private boolean deviceFound = false;
    /**
     * Filled in onCreate() from accountSettings.getDoorDevices. Each map carries action, type,
     * macAddress, model, name, pairingCode, password and serialNo.
     */
    private ArrayList<HashMap<String, Object>> pendingCheckIns = new ArrayList<>();
    /**
     * Callback for the pre-API-21 scan, which reports every nearby device, so the address
     * comparison inside it is what selects the gate.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Obtained from BluetoothManagerProvider in startBleSearch; used for the reader scan, the
     * connection state and the door operation.
     */
    private BluetoothManagerBLE bleManager;
    /**
     * Created again in each startBleSearch. scanForDevice clears it and adds only the device whose
     * display name matches the serial number, so its count tells onScanFinished whether the reader
     * was seen.
     */
    private DoorAccessNearbyDeviceAdapter nearbyAdapter;
    /**
     * Static, so the chosen reader outlives this fragment and is shared by every instance; the
     * handler's disconnect step reads it through the class.
     */
    public static ZKBluetoothDevice selectedDevice;
    /**
     * Copied from selectedDevice whenever a reader is chosen. findAndConnectDevice compares
     * deviceName with the address of the device that bleManager reports as connected.
     */
    private String deviceName;
    private String deviceAddress;
    private ZkBtDeviceType deviceType;

    /**
     * Holds the fragment only through a WeakReference, so messages still queued, such as the one
     * sent five seconds after an unlock, do not keep a destroyed fragment in memory. Once the
     * fragment is collected, messages are dropped.
     */
    private static class ControlFrgHandler extends Handler{

        private WeakReference<VisitorPreRegisterNewFragment> fragmentRef;

        ControlFrgHandler(VisitorPreRegisterNewFragment fragment){
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            VisitorPreRegisterNewFragment controlFrag = fragmentRef.get();
            if(controlFrag != null){
                // Only two codes act. -6688, sent by onUnlockFinished on failure, shows the
                // failure dialogs, and 8787, sent five seconds after a successful unlock, drops
                // the reader connection. The other listed codes and any unlisted ones do nothing.
                switch(msg.what){
                    case -10:
                    case 200:
                    case 16:
                        break;
                    case 6688:
                        break;
                    case -6688:
                        controlFrag.onOpenDoorFailed();
                        break;
                    case 888:
                        break;
                    case 8787:
                        // disconnect bluetooth once the door has been opened
                        if(VisitorPreRegisterNewFragment.selectedDevice != null){
                            if(controlFrag.bleManager.isConnected()){
                                controlFrag.bleManager.disconnect(true);
                            }
                        }
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Registered on bleManager in startBleSearch; the 888 message it posts is one of the codes the
     * handler ignores.
     */
    private BluetoothManagerBLE.ConnectionLostListener connectionLostListener = new BluetoothManagerBLE.ConnectionLostListener() {
        @Override
        public void onConnectionLost() {
            Log.d("Pre-RegisterVisitor", " control fragment update !");
            controlHandler.obtainMessage(888).sendToTarget();
        }
    };

    /**
     * Relies on onCreate having loaded token and userType. initViews must run before
     * setupListeners, which attaches listeners to the views initViews finds. The first page is
     * then requested with tag "first", so the inline loader shows rather than a progress dialog.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visitors_list, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        // Assumes the host is an AppCompatActivity with a support action bar and a toolbar holding
        // toolbar_icon, toolbar_title and toolbar_back_btn. These views belong to the activity, so
        // the listeners set here replace those of the previous screen.
        final ImageButton filterButton = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        TextView title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        title.setText(getResources().getString(R.string.txt_expected_arrival));
        filterButton.setBackgroundResource(R.drawable.icn_filter2);
        filterButton.setVisibility(View.VISIBLE);
        // The first tap opens the filter dialog and installs the listener through which the dialog
        // appears from the second tap on.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                final ImageButton filterButton = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
                filterButton.setBackgroundResource(R.drawable.icn_filter2);
                filterButton.setVisibility(View.VISIBLE);
                filterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFilterDialog();
                    }
                });
                showFilterDialog();
            }
        });

        ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        backButton.setVisibility((sourceFragment.equalsIgnoreCase("MoreUserMenuFragment")) ? View.GONE : View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                // The action bar was hidden just before popping, so the screen underneath starts
                // without it.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Keeps the soft keyboard closed on arrival even though the layout contains the search
        // box.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        initViews(view);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        Log.d("Pre-RegisterVisitor", "displaywidth: " + width + " displayheight: " + height + " " +
                metrics.density + " " + metrics.densityDpi);

        // Only a display reporting exactly 1200 by 1920 pixels gets the walk-in button resized to
        // 120 by 120 pixels; every other size keeps the layout's values.
        if(width == 1200 && height == 1920){
            walkinButton.getLayoutParams().width = 120;
            walkinButton.getLayoutParams().height = 120;
        }

        setupListeners();
        // Re-enables row taps, which the item click handler disables to stop a double navigation.
        CommonUtilities.clickEnabled = true;
        // pageOffset is 0 for a new instance, so this requests the first PRE_VISIT page with no
        // keyword.
        loadVisitors(listAction, token, "PRE_VISIT", "", pageOffset, pageSize, "first");
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Back from a row's profile the list is shown again, and its rows take a tap again.
        if (!hidden) CommonUtilities.clickEnabled = true;
    }

    @Override
    public void onDestroy() {
        // Releases everything a gate attempt may still hold: both timers, the pending retry check,
        // the scan, the receiver and the binding, each release guarded by its flag. getActivity()
        // still returns the host here, before super.onDestroy().
        cancelHangTimer();
        if (connectTimer != null) {
            connectTimer.cancel();
        }
        if (scanHandler != null) {
            // Passing null removes every callback and message, including the delayed retry check.
            scanHandler.removeCallbacksAndMessages(null);
        }
        // Acts only when scanning is true. That requires startSearch, and so an adapter obtained
        // in checkBluetoothAndStart; when no gate search ran, the call does nothing.
        setScanning(false);
        if (gattReceiverRegistered) {
            getActivity().unregisterReceiver(gattReceiver);
            gattReceiverRegistered = false;
        }
        if (serviceBound) {
            getActivity().unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onDestroy();
    }

    /**
     * The four broadcast actions that gattReceiver tells apart; connectGattService registers the
     * receiver with this filter.
     */
    private static IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");

        return intentFilter;
    }

    /**
     * Entry of the gate path for a BLE2 entry. With no adapter, Bluetooth is unsupported and a
     * toast says so; with the adapter off, the Bluetooth error dialog shows; otherwise the MAC
     * becomes targetAddress, keys the command encryption and the scan starts. The order matters
     * because startSearch builds its filter from targetAddress.
     */
    private void checkBluetoothAndStart(String macAddress) {
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
        } else if (bluetoothAdapter.isEnabled()) {
            targetAddress = macAddress;
            encryptUtils.initWithMac(targetAddress);
            startSearch();
        } else {
            showBluetoothErrorDialog();
        }
    }

    /**
     * On API 21 and later, builds a low-latency scan whose filter admits only targetAddress, so it
     * must run after bluetoothAdapter and targetAddress are set. On older versions leScanner stays
     * null and setScanning uses the adapter's own scan.
     */
    private void initScanFilters() {
        if (Build.VERSION.SDK_INT >= 21) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanFilters = new ArrayList<>();

            ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(targetAddress).build();
            scanFilters.add(scanFilter);
        }
    }

    /**
     * Creates the callback for whichever scan API this device uses. In both, the first result
     * whose address equals targetAddress stops the scan and calls connectGattService, which binds
     * BLELiftService.
     */
    private void initScanCallbacks() {
        if (Build.VERSION.SDK_INT < 21) {
            leScanCallback = new BluetoothAdapter.LeScanCallback()
            {
                @Override
                public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes)
                {
                    if (bluetoothDevice.getAddress().equals(targetAddress)) {
                        Log.d("Pre-RegisterVisitor", "device " + targetAddress + " found");
                        setScanning(false);
                        connectGattService();
                    }
                }
            };
        } else {
            scanCallback = new ScanCallback() {
                // Batches are delivered only when a report delay is set, and scanSettings sets
                // none, so results arrive through onScanResult.
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }

                @Override
                public void onScanFailed(int errorCode) {
                    Log.d("Pre-RegisterVisitor", "Scan fail" + String.valueOf(errorCode));

                    // A scan the user cancelled ends without any message.
                    if (searchCancelled) {
                        Log.d("Pre-RegisterVisitor", "cancel searching");
                        return;
                    }

                    // isAdded() is checked because the failure can arrive after the fragment has
                    // left its activity, when getResources() and the dialogs would have no
                    // context.
                    if (isAdded()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // A platform scan failure ends in GATE_NOT_FOUND at once, without going
                        // through the retries.
                        Log.d("Pre-RegisterVisitor", "found not found: ");
                        showDoorStateDialog("GATE_NOT_FOUND", targetAddress);
                    }
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    // The filter already limits results to targetAddress; this comparison still
                    // rejects any other address.
                    if (device.getAddress().equals(targetAddress)) {
                        Log.d("Pre-RegisterVisitor", "device " + targetAddress + " found");
                        setScanning(false);
                        connectGattService();
                    }
                }
            };
        }
    }

    /**
     * Starts or stops the gate scan. Starting also posts a check after retryDelay: if the scan is
     * still running then, it restarts up to two times with a delay 1000 ms longer each time, and
     * the third check gives up. With the defaults the checks fall at 5 s, 11 s and 18 s, and the
     * last one ends the attempt with GATE_NOT_FOUND, inside the 24-second hang timer.
     */
    private void setScanning(boolean on) {
        if (on) {
            // retry the scan a limited number of times before reporting the gate as not found
            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scanning) {
                        if (retryCount < 2) {
                            // Stopping and then starting again restarts the platform scan and
                            // posts the next, longer check.
                            retryCount++;
                            retryDelay += 1000;
                            Log.d("Pre-RegisterVisitor", "retry search count: " + retryCount);
                            if (!searchCancelled) {
                                setScanning(false);
                            }

                            setScanning(true);
                        } else {
                            // Giving up releases everything the attempt holds before the not-found
                            // dialog appears, so a retry started from that dialog begins from a
                            // clean state.
                            if (!searchCancelled) {
                                setScanning(false);
                            }

                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            cancelHangTimer();
                            resetRetryState();
                            if (gattReceiverRegistered) {
                                Log.d("Pre-RegisterVisitor", "unregister gatt from service connection timeout timer");
                                getActivity().unregisterReceiver(gattReceiver);
                                gattReceiverRegistered = false;
                            }

                            if (serviceBound) {
                                Log.d("Pre-RegisterVisitor", "unbind service from service connection timeout timer");
                                getActivity().unbindService(serviceConnection);
                                serviceBound = false;
                            }

                            showDoorStateDialog("GATE_NOT_FOUND", targetAddress);
                        }
                    }
                }
            }, retryDelay);

            // Set before the scan starts, so a callback that stops the scan immediately sees the
            // flag.
            scanning = true;
            if (Build.VERSION.SDK_INT < 21) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else if (leScanner != null) {
                // leScanner is null when the adapter returned no scanner, for example with
                // Bluetooth off. Then no scan runs, but the posted check still ends the attempt.
                leScanner.startScan(scanFilters, scanSettings, scanCallback);
            }
        } else if (scanning) {
            Log.d("Pre-RegisterVisitor", "stop scanning");

            scanning = false;
            // The stop calls are made only while the adapter is on; scanning is cleared either
            // way.
            if (bluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT < 21) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                } else if (leScanner != null) {
                    leScanner.stopScan(scanCallback);
                }
            }
        }
    }

    /**
     * Begins a GATT connection by clearing the per-attempt state, registering the receiver and
     * binding BLELiftService. Because the flags are cleared first, both steps run on every call;
     * the connect itself happens in onServiceConnected once the binding completes.
     */
    private void connectGattService() {
        connectTimer = null;
        gattConnected = false;
        connectPending = false;
        serviceBound = false;
        gattReceiverRegistered = false;
        bleCharacteristic = null;
        gattCharacteristics = null;
        Log.d("Pre-RegisterVisitor", "trying to connect");

        if (!gattReceiverRegistered) {
            Log.d("Pre-RegisterVisitor", "register gatt");
            CommonUtilities.registerAppReceiver(getActivity(), gattReceiver, createGattIntentFilter());
            gattReceiverRegistered = true;
        }

        if (!serviceBound) {
            Log.d("Pre-RegisterVisitor", "bind service");
            Intent gattServiceIntent = new Intent(getActivity(), BLELiftService.class);
            // BIND_AUTO_CREATE starts the service if it is not already running; onServiceConnected
            // arrives later, not during this call.
            getActivity().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Follows the connection through BLELiftService's broadcasts. Connected sets gattConnected.
     * Disconnected either releases the receiver and the service or cancels the connect timer,
     * depending on connectPending. Services discovered looks for the unlock characteristic and,
     * when it is found, sends the command.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Only marks the link; nothing more happens until the services are discovered.
            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d("Pre-RegisterVisitor", "connected");
                gattConnected = true;
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {
                // Once the connect window has started, a disconnect releases the receiver and the
                // service; a null liftService means the binding was already lost and nothing is
                // released here.
                if (connectPending) {
                    if (liftService != null) {
                        Log.d("Pre-RegisterVisitor", "disconnected");
                        if (gattReceiverRegistered) {
                            Log.d("Pre-RegisterVisitor", "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }

                        if (serviceBound) {
                            Log.d("Pre-RegisterVisitor", "unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                    }
                } else {
                    // Before the connect window has started, a disconnect only stops the timer and
                    // clears gattConnected.
                    if (connectTimer != null) {
                        connectTimer.cancel();
                    }

                    gattConnected = false;
                }
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                // Cancelling the connect timer keeps its onFinish from reporting a failure after
                // the services have been found.
                connectTimer.cancel();

                // UUID.toString() gives lowercase text, so plain equals against these lowercase
                // constants works. Only the first matching service is searched, and the method
                // returns after it whether or not the characteristic was found; when it is
                // missing, the hang timer ends the attempt.
                for (BluetoothGattService gattService : liftService.getServices()) {
                    String serviceUuid = gattService.getUuid().toString();
                    if (serviceUuid.equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                        gattCharacteristics = gattService.getCharacteristics();

                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            String charUuid = gattCharacteristic.getUuid().toString();
                            if (charUuid.equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                Log.d("Pre-RegisterVisitor", "gatt discovered");
                                bleCharacteristic = gattCharacteristic;
                                // sendUnlockCommand relies on bleCharacteristic and liftService
                                // both being set at this point.
                                sendUnlockCommand();
                                return;
                            }
                        }

                        return;
                    }
                }
            }
        }
    };

    /**
     * Receives the bound BLELiftService. If the service fails to initialize, the attempt ends with
     * the Bluetooth error dialog; otherwise it connects to targetAddress and starts the
     * five-second connect timer.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast assumes the binder is BLELiftService's LocalBinder, which is the case for
            // the intent built in connectGattService.
            liftService = ((BLELiftService.LocalBinder) service).getService();
            if (!liftService.initialize()) {
                // An initialization failure ends the attempt: the hang timer and retries are reset
                // and the searching popup closes before the error dialog opens.
                cancelHangTimer();
                resetRetryState();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                showBluetoothErrorDialog();
                // The attempt ends here, so the receiver and the service are released at once.
                if (gattReceiverRegistered) {
                    Log.d("Pre-RegisterVisitor", "unregister gatt");
                    getActivity().unregisterReceiver(gattReceiver);
                    gattReceiverRegistered = false;
                }

                if (serviceBound) {
                    Log.d("Pre-RegisterVisitor", "unbind service");
                    getActivity().unbindService(serviceConnection);
                    serviceBound = false;
                }
                return;
            }

            liftService.connect(targetAddress);
            // CountDownTimer ticks about once a second for 5000 ms. The ticks set connectPending,
            // and onFinish, reached only when services were not discovered in time, ends the
            // attempt.
            connectTimer = new CountDownTimer(5000, 1000) {
                @Override
                public void onFinish() {
                    connectPending = false;
                    cancelHangTimer();
                    resetRetryState();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // A cancelled search shows no failure. Otherwise the toast is followed by the
                    // unlock result dialog so the user can try again.
                    if (!searchCancelled) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                        showUnlockResultDialog(status, visitorName);
                    }

                    if (gattReceiverRegistered) {
                        Log.d("Pre-RegisterVisitor", "unregister gatt");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }

                    if (serviceBound) {
                        Log.d("Pre-RegisterVisitor", "unbind service");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                }

                @Override
                public void onTick(long millis) {
                    connectPending = true;
                }
            }.start();
        }

        // The platform calls this only when the service connection is lost unexpectedly, not on
        // unbindService; the disconnect branch of gattReceiver checks liftService for null.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            liftService = null;
        }
    };

    /**
     * Final step of the gate path: it ends the searching state, writes the encrypted unlock
     * command to the characteristic and shows the checked-in result. The receiver and the service
     * stay held for one more second, and during that second both flags are true, so the result
     * dialog's unlock button shows the still-open toast instead of starting another attempt.
     */
    private void sendUnlockCommand() {
        openingDoor = true;
        cancelHangTimer();
        resetRetryState();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // encryptUtils was keyed with targetAddress in checkBluetoothAndStart, so the command is
        // built for this gate.
        liftService.writeCharacteristic(bleCharacteristic, encryptUtils.buildEncryptedCommand("1"));
        // msgType "A" selects the checked-in message with the tick icon, filled in with
        // pendingVisitorName.
        showUnlockResultDialog("A", pendingVisitorName);
        // After 1000 ms, the receiver and the service are released and openingDoor is cleared; the
        // timer has no ticks to handle.
        new CountDownTimer(1000, 1000) {
            @Override
            public void onFinish() {
                if (gattReceiverRegistered) {
                    Log.d("Pre-RegisterVisitor", "unregister gatt");
                    getActivity().unregisterReceiver(gattReceiver);
                    gattReceiverRegistered = false;
                }

                if (serviceBound) {
                    Log.d("Pre-RegisterVisitor", "unbind service");
                    getActivity().unbindService(serviceConnection);
                    serviceBound = false;
                }

                openingDoor = false;
            }

            @Override
            public void onTick(long millis) {
            }
        }.start();
    }

    /**
     * Does nothing when no hang timer has been started; a timer that has finished or was already
     * cancelled can be cancelled again.
     */
    private void cancelHangTimer() {
        Log.d("Pre-RegisterVisitor", "cancel hang timer");
        if (hangTimer != null) {
            hangTimer.cancel();
        }
    }

    /**
     * 8000 * 3 gives 24000 ms, that is 24 seconds. The timer is stored in hangTimer so success,
     * failure and cancel paths can stop it; if it expires, the current dialog closes and the retry
     * state is reset.
     */
    private void startHangTimer() {
        long hangPeriod = 8000 * 3;
        Log.d("Pre-RegisterVisitor", "hang period: " + hangPeriod);
        hangTimer = new CountDownTimer(hangPeriod, 1000) {
            @Override
            public void onFinish() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                resetRetryState();
                // The receiver, the service and the toast are handled only when isAdded() returns true.
                // The dialog is dismissed and the retry state is reset either way.
                if (isAdded()) {
                    if (gattReceiverRegistered) {
                        Log.d("Pre-RegisterVisitor", "unregister gatt from bluetooth hang timer");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }

                    if (serviceBound) {
                        Log.d("Pre-RegisterVisitor", "unbind service from bluetooth hang timer");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }

                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onTick(long millis) {
            }
        }.start();
    }

    /**
     * Puts the retry schedule back to its defaults, so the next gate search checks again at 5, 11
     * and 18 seconds.
     */
    private void resetRetryState() {
        retryCount = 0;
        retryDelay = 5000;
    }

    /**
     * Entry of the reader path for non-BLE2 entries. It gets the Bluetooth manager, registers the
     * connection-lost listener and creates a fresh nearby-device list; with Bluetooth on it looks
     * for the reader, and with it off it shows the Bluetooth error dialog.
     */
    private void startBleSearch(final String serialNo, final String name, String pairingCode, String password) {
        bleManager = (BluetoothManagerBLE) bluetooth.core.manager.base.BluetoothManagerProvider.getManager(getActivity(), 40);
        bleManager.addConnectionLostListener(connectionLostListener);
        nearbyAdapter = new DoorAccessNearbyDeviceAdapter(getActivity());

        if (bleManager.isBluetoothEnabled()) {
            connectOrScan(serialNo, name, pairingCode, password);
        } else {
            showBluetoothErrorDialog();
        }
    }

    /**
     * Scans for readers advertising BioBTGattAttributes.SERVICE_UUID while the SEARCHING dialog is
     * up. A device whose display name equals serialNo becomes selectedDevice; then any open
     * connection is dropped, the connection starts through findAndConnectDevice and the scan
     * stops.
     */
    private void scanForDevice(final String serialNo, final String name, final String pairingCode, final String password) {
        if (bleManager.isBluetoothEnabled()) {
            searchCancelled = false;
            showDoorStateDialog("SEARCHING", name);
            // Cleared before the scan, so the count checked in onScanFinished reflects this scan
            // only.
            nearbyAdapter.clear();
            deviceFound = false;

            bleManager.startScan(true, BioBTGattAttributes.SERVICE_UUID, new BluetoothManagerBLE.ConnScanCallback() {
                @Override
                public void onDeviceFound(ZKBluetoothDevice dev) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        dev.setNameSource(1);
                    }

                    if (dev.getDisplayName().equals(serialNo)) {
                        deviceFound = true;
                        selectedDevice = dev;
                        deviceName = selectedDevice.getAddress();
                        deviceAddress = selectedDevice.getDisplayName();
                        deviceType = selectedDevice.getDeviceType();
                        nearbyAdapter.addDevice(selectedDevice);
                        if(bleManager.isConnected()){
                            bleManager.disconnect(true);
                        }
                        // nearbyAdapter now holds the matching device, so findAndConnectDevice
                        // finds it by serialNo and goes on to openDoorByType rather than scanning
                        // again.
                        findAndConnectDevice(serialNo, name, pairingCode, password);
                        bleManager.stopScan2();
                    }
                }

                @Override
                public void onScanFinished() {
                    Log.d("Pre-RegisterVisitor", "scan stop");
                    // The -10 message is one of the codes the handler ignores.
                    controlHandler.obtainMessage(-10).sendToTarget();
                    if (searchCancelled) {
                        Log.d("Pre-RegisterVisitor", "cancel searching");
                        return;
                    }

                    if (isAdded()) {
                        // onDeviceFound adds only matching devices, so a count of 0 means the
                        // reader was not seen during the scan.
                        if (nearbyAdapter.getCount() == 0) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            showDoorStateDialog("DOOR_NOT_FOUND", name);
                        }
                    }
                }
            });
        } else {
            showBluetoothErrorDialog();
        }
    }

    /**
     * Non-cancelable dialog shown when Bluetooth is off or a connection fails. Its button closes
     * it and reopens the unlock result dialog, from which the whole unlock can be started again.
     */
    private void showBluetoothErrorDialog() {
        View eachDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder popupEachDialog = new AlertDialog.Builder(getActivity());
        popupEachDialog.setView(eachDialogView);
        popupEachDialog.setCancelable(false);

        LinearLayout layout = (LinearLayout) eachDialogView.findViewById(R.id.layout_root);
        ImageView image = (ImageView) eachDialogView.findViewById(R.id.img_icon);
        Button btnOk= (Button) eachDialogView.findViewById(R.id.btn_ok);
        TextView textTitle= (TextView) eachDialogView.findViewById(R.id.tv_title);
        TextView textMsg = (TextView) eachDialogView.findViewById(R.id.tv_msg);

        btnOk.setAllCaps(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // Resource lookups are wrapped so that a failure is only logged and the dialog still opens
        // with the layout's defaults.
        try {
            image.setImageResource(R.drawable.icn_error);
            textTitle.setTypeface(Typeface.DEFAULT_BOLD);
            textTitle.setText(getResources().getString(R.string.txt_connection_failed));
            textMsg.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            btnOk.setText(getResources().getString(R.string.txt_try_again));
        } catch (Exception e) {
            Log.e("Pre-RegisterVisitor", "" + e.getMessage());
        }

        dialog = popupEachDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog is stored in the shared field before it is shown, so Bluetooth callbacks can
        // close it.
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showUnlockResultDialog(status, visitorName);
            }
        });
    }

    /**
     * Common end of every reader connection: it clears the connecting state set in openDoorByType
     * and, on success, opens the door. On failure nothing is shown from here; connectBioDevice
     * reports its failures in onConnectFailed.
     */
    private void onConnectFinished(boolean result) {
        bleManager.setConnecting(false);
        if (result) {
            openDoor();
        }
    }

    /**
     * Asks BioBtBusiness to operate the connected device and routes the result to
     * onUnlockFinished; with Bluetooth off, the error dialog is shown instead.
     */
    private void openDoor() {
        if (bleManager.isBluetoothEnabled()) {
            BioBtBusiness.operate(getActivity(), 5, bleManager.getConnectedDevice(), new OperateCallBack() {
                @Override
                public void onResult(final boolean req){
                    VisitorPreRegisterNewFragment.this.onUnlockFinished(req);
                }
            });
        } else {
            showBluetoothErrorDialog();
        }
    }

    /**
     * Prepares and starts the gate scan. The callbacks and filters must exist before
     * setScanning(true) uses them, and scanHandler must exist before it posts the retry check. The
     * SEARCHING_GATE dialog and the 24-second hang timer start first, so later failure paths have
     * something to dismiss or cancel.
     */
    private void startSearch() {
        scanHandler = new Handler();
        foundIds = new ArrayList();
        if (Build.VERSION.SDK_INT < 21) {
            scanRecords = new ArrayList();
        } else {
            scanResults = new ArrayList();
        }

        initScanCallbacks();
        initScanFilters();
        searchCancelled = false;
        // scanning is set again by setScanning(true) just below.
        scanning = true;
        showDoorStateDialog("SEARCHING_GATE", targetAddress);
        startHangTimer();
        setScanning(true);
    }

    /**
     * Shows a visitor's outcome with an unlock button and a close button. msgType "A" shows the
     * checked-in text with headerTitle as the name, "R" shows the decline text with the error
     * icon, and any other value leaves the message empty. The unlock button reruns
     * processPendingCheckIns, which starts every CHECKIN entry again.
     */
    public void showUnlockResultDialog(final String msgType, final String headerTitle) {
        View eachDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder popupEachDialog = new AlertDialog.Builder(getActivity());
        popupEachDialog.setView(eachDialogView);
        popupEachDialog.setCancelable(false);

        LinearLayout layout = (LinearLayout) eachDialogView.findViewById(R.id.layout_root);
        ImageView image = (ImageView) eachDialogView.findViewById(R.id.img_icon);
        Button btnCancel= (Button) eachDialogView.findViewById(R.id.btn_negative);
        Button btnFindDevice = (Button) eachDialogView.findViewById(R.id.btn_positive);
        TextView textMsg = (TextView) eachDialogView.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            btnFindDevice.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnCancel.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            String msg = "";

            // lockType is "DOOR" after a gate (BLE2) entry and selects the gate label; any other
            // value selects the reader label.
            btnFindDevice.setText(lockType.equals("DOOR") ? getActivity().getResources().getString(R.string.txt_action_unlock_gate) : getActivity().getResources().getString(R.string.txt_action_unlock_lockReader));
            btnCancel.setText(getResources().getString(R.string.txt_close));

            if (msgType.equals("A")) {
                msg = getResources().getString(R.string.txt_visitor_checked_in);
                msg = msg.replace("[visitor_name]", headerTitle);
                image.setImageResource(R.drawable.dialog_icon_thick);
            } else if (msgType.equals("R")) {
                msg = getResources().getString(R.string.txt_decline_add_walkin);
                image.setImageResource(R.drawable.icn_error);
            }

            textMsg.setText(msg);
        } catch (Exception e) {
            Log.e("Pre-RegisterVisitor", "" + e.getMessage());
        }

        dialog = popupEachDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // Both an outside touch and the back key are blocked, so the user can leave only through
        // one of the two buttons.
        dialog.setCanceledOnTouchOutside(false);

        btnFindDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags stay true from connectGattService until the gate attempt releases
                // them, including the one second after the unlock write, so a tap in that time
                // only shows the toast.
                if (gattReceiverRegistered && serviceBound) {
                    Toast.makeText(getActivity(), "Gate is still open, please wait for a few seconds before trying again", Toast.LENGTH_LONG).show();
                } else {
                    // Dismissed before processing starts, because processPendingCheckIns checks
                    // the dialog field's isShowing before it shows its success message.
                    dialog.dismiss();
                    processPendingCheckIns();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks for the visitor pass reference before checking in. The check-in request carries the
     * typed reference together with the row's visitor id and visit token, which the caller
     * captured.
     */
    public void showCheckInPassDialog(final String visitorId, final String visitToken, final String visitorName) {
        View eachDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_prompt_two_btn, null);
        AlertDialog.Builder popupEachDialog = new AlertDialog.Builder(getActivity());
        popupEachDialog.setView(eachDialogView);
        popupEachDialog.setCancelable(false);

        ImageButton img_exit= (ImageButton) eachDialogView.findViewById(R.id.img_exit2);
        final EditText editTxt_dialog = (EditText) eachDialogView.findViewById(R.id.edt_txt_dialog);
        // AllCaps upper-cases each character as it is typed and LengthFilter rejects characters
        // beyond five, so typing "abc123" leaves "ABC12".
        editTxt_dialog.setFilters(new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(5) });
        Button btn_check_in= (Button) eachDialogView.findViewById(R.id.btn_check_in1);
        Button btn_cancel= (Button) eachDialogView.findViewById(R.id.btn_check_in_cancel);
        LinearLayout linearLayout_dialog = (LinearLayout) eachDialogView.findViewById(R.id.ll_visitor_pass);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            linearLayout_dialog.setBackgroundResource(R.drawable.common_dialog);
            btn_check_in.setBackgroundResource(R.drawable.common_dialog_button_left);
            btn_cancel.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        dialog = popupEachDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        img_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        try {
            editTxt_dialog.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        hideKeyboard(v);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("Pre-RegisterVisitor", "" + e.getMessage());
        }

        // Enter on key down hides the keyboard and is consumed; it does not submit, only the
        // check-in button does.
        editTxt_dialog.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        hideKeyboard(v);
                        return true;
                    }
                }

                return false;
            }
        });

        btn_check_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The list and the offset are reset before the request, so the reload that follows
                // the result starts at page one.
                visitorList.clear();
                pageOffset = 0;

                String reference = editTxt_dialog.getText().toString();

                // The task receives this dialog's reference together with the row values captured
                // when the dialog opened.
                checkInVisitor2Task checkInTask = new checkInVisitor2Task(checkInAction, token, visitorId, reference, visitToken, visitorName);
                checkInTask.execute();
                dialog.dismiss();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Dialog.setCanceledOnTouchOutside(true) also makes the dialog cancelable, so unlike the
        // other popups this one closes on an outside touch or the back key despite the builder's
        // setCancelable(false).
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Shared dialog for the search states of both Bluetooth paths. States are matched ignoring
     * case, and an unknown state shows the layout's defaults. Whatever the state, its button ends
     * at the unlock result dialog after stopping the search that state belongs to.
     */
    private void showDoorStateDialog(final String state, String doorName) {

        final View eachDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder popupEachDialog = new AlertDialog.Builder(getActivity());
        popupEachDialog.setView(eachDialogView);
        popupEachDialog.setCancelable(false);

        LinearLayout layout = (LinearLayout) eachDialogView.findViewById(R.id.layout_root);
        ImageView image= (ImageView) eachDialogView.findViewById(R.id.img_icon);
        Button btnOk= (Button) eachDialogView.findViewById(R.id.btn_ok);
        TextView textMsg= (TextView) eachDialogView.findViewById(R.id.tv_msg);

        btnOk.setAllCaps(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            if (state.equalsIgnoreCase("SEARCHING")) {
                image.setImageResource(R.drawable.icn_more_door_access);
                textMsg.setText(getResources().getString(R.string.txt_searching_for_door));
                btnOk.setText(getResources().getString(R.string.txt_action_cancel));
            } else if (state.equalsIgnoreCase("DOOR_NOT_FOUND")) {
                image.setImageResource(R.drawable.icon_alert);
                // On the reader path, the [door_name] placeholder is replaced by doorName, the
                // entry's name; on the gate path, the not-found text gets the MAC address as
                // [gate_name].
                textMsg.setText(getResources().getString(R.string.txt_door_not_found).replace("[door_name]", doorName));
                btnOk.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            } else if (state.equalsIgnoreCase("DENIED")) {
                image.setImageResource(R.drawable.icon_alert);
                textMsg.setText(getResources().getString(R.string.txt_access_denied));
                btnOk.setText(getResources().getString(R.string.txt_action_back));
            } else if (state.equalsIgnoreCase("SEARCHING_GATE")) {
                image.setImageResource(R.drawable.icn_more_door_access);
                textMsg.setText(getResources().getString(R.string.txt_searching_barrier_gate));
                btnOk.setText(getResources().getString(R.string.txt_action_cancel));
            } else if (state.equalsIgnoreCase("GATE_NOT_FOUND")) {
                image.setImageResource(R.drawable.icon_alert);
                textMsg.setText(getResources().getString(R.string.txt_barrier_gate_not_found).replace("[gate_name]", doorName));
                btnOk.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            }
        } catch (Exception e) {
            Log.e("Pre-RegisterVisitor", "" + e.getMessage());
        }

        dialog = popupEachDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (state.equalsIgnoreCase("SEARCHING")) {
                    if (bleManager != null) {
                        Log.d("Pre-RegisterVisitor", "stop scan");
                        // searchCancelled is set before stopScan2, so if onScanFinished follows,
                        // it returns without showing DOOR_NOT_FOUND.
                        searchCancelled = true;
                        bleManager.stopScan2();
                        if (bleManager.isConnected()) {
                            bleManager.disconnect(true);
                        }
                    }
                } else if (state.equalsIgnoreCase("SEARCHING_GATE")) {
                    Log.d("Pre-RegisterVisitor", "stop scan");
                    // Cancelling a gate search stops the hang timer and resets the retry schedule.
                    // A link that has already reported connected is disconnected and released,
                    // along with the connect timer.
                    cancelHangTimer();
                    resetRetryState();
                    if (gattConnected) {
                        liftService.disconnect();
                        if (gattReceiverRegistered) {
                            Log.d("Pre-RegisterVisitor", "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }

                        if (serviceBound) {
                            Log.d("Pre-RegisterVisitor", "unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }

                        if (connectTimer != null) {
                            connectTimer.cancel();
                        }
                    }
                    // Set before the scan stops, so scan callbacks treat the end as a cancel;
                    // clearing scanning also turns the pending retry check into a no-op.
                    searchCancelled = true;
                    setScanning(false);
                } else if (state.equalsIgnoreCase("GATE_NOT_FOUND")) {
                    // GATE_NOT_FOUND from a platform scan failure leaves the hang timer running,
                    // so it is stopped here.
                    cancelHangTimer();
                    resetRetryState();
                }
                // Every state ends here, with status and visitorName holding the values from the
                // last parsed row.
                showUnlockResultDialog(status, visitorName);
            }
        });
    }

    /**
     * Confirms a check-in; its OK button reloads the list from the first page and then closes the
     * dialog.
     */
    public void showSuccessDialog(String successMsg) {

        final View eachDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder popupEachDialog = new AlertDialog.Builder(getActivity());
        popupEachDialog.setView(eachDialogView);
        popupEachDialog.setCancelable(false);

        LinearLayout linearLayout_success = (LinearLayout) eachDialogView.findViewById(R.id.layout_root);
        Button btn_success_Ok= (Button) eachDialogView.findViewById(R.id.btn_ok);
        TextView textDialog= (TextView) eachDialogView.findViewById(R.id.tv_msg);
        ImageView successIcon = (ImageView) eachDialogView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            linearLayout_success.setBackgroundResource(R.drawable.common_dialog);
            btn_success_Ok.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            successIcon.setImageResource(R.drawable.icn_select_green);
            textDialog.setText(successMsg);
        } catch (Exception e) {
            Log.e("Pre-RegisterVisitor", "" + e.getMessage());
        }

        dialog = popupEachDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btn_success_Ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reload starts before the dialog closes; refreshVisitorList empties the list
                // first.
                refreshVisitorList();
                dialog.dismiss();
            }
        });
    }

    /**
     * Shown when an identity photo is requested for a visitor who has none.
     */
    public void showNoPhotoDialog() {
        final View eachDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder popupEachDialog = new AlertDialog.Builder(getActivity());
        popupEachDialog.setView(eachDialogView);
        popupEachDialog.setCancelable(false);

        LinearLayout linearLayout_success = (LinearLayout) eachDialogView.findViewById(R.id.layout_root);
        Button btn_Ok= (Button) eachDialogView.findViewById(R.id.btn_ok);
        TextView textDialog= (TextView) eachDialogView.findViewById(R.id.tv_msg);
        ImageView alertIcon = (ImageView) eachDialogView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            linearLayout_success.setBackgroundResource(R.drawable.common_dialog);
            btn_Ok.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            alertIcon.setImageResource(R.drawable.icon_alert);
            textDialog.setText(getResources().getString(R.string.txt_no_photo_captured));
        } catch (Exception e) {
            Log.e("Pre-RegisterVisitor", "" + e.getMessage());
        }

        dialog = popupEachDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btn_Ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Lets the user pick all, approved or pending pre-visits. Each choice empties the list and
     * notifies the adapter before loading, so the old rows disappear at once. "All" goes through
     * refreshVisitorList, which also clears the search text and totalCount; approved and pending
     * keep both and load with tag "refresh", which shows the progress dialog.
     */
    public void showFilterDialog() {
        View filterDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_expected_visitor_filter, null);
        AlertDialog.Builder popupFilterDialog = new AlertDialog.Builder(getActivity());
        popupFilterDialog.setView(filterDialogView);
        popupFilterDialog.setCancelable(false);

        LinearLayout layout = (LinearLayout) filterDialogView.findViewById(R.id.layout_root);
        Button btn_noFilter= (Button) filterDialogView.findViewById(R.id.btn_all_list);
        Button btn_approved= (Button) filterDialogView.findViewById(R.id.btn_approved_list);
        Button btn_pending= (Button) filterDialogView.findViewById(R.id.btn_pending_list);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            btn_noFilter.setBackgroundResource(R.drawable.common_dialog_button_white_top);
            btn_pending.setBackgroundResource(R.drawable.common_dialog_button_white);
        }

        dialog = popupFilterDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btn_noFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageOffset = 0;
                visitorList.clear();
                if (visitorAdapter != null) {
                    visitorAdapter.notifyDataSetChanged();
                }
                refreshVisitorList();

                dialog.dismiss();
            }
        });

        btn_approved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageOffset = 0;
                visitorList.clear();
                if (visitorAdapter != null) {
                    visitorAdapter.notifyDataSetChanged();
                }

                // listType becomes PRE_VISIT_APPROVED only when this first page arrives
                // successfully; after that, scroll loads keep the approved filter.
                loadVisitors(listAction, token, "PRE_VISIT_APPROVED", "", pageOffset, pageSize, "refresh");
                dialog.dismiss();
            }
        });

        btn_pending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageOffset = 0;
                visitorList.clear();
                if (visitorAdapter != null) {
                    visitorAdapter.notifyDataSetChanged();
                }

                // Pending pre-visits follow the same pattern as approved ones.
                loadVisitors(listAction, token, "PRE_VISIT_PENDING", "", pageOffset, pageSize, "refresh");
                dialog.dismiss();
            }
        });


    }

    /**
     * Picks the reader from nearbyAdapter, first by serial number and then by name. If bleManager
     * is already connected to that address, the door opens at once; a connection to another device
     * is dropped and a new one is made by device type. If neither match is found, a scan starts.
     */
    private void findAndConnectDevice(String serialNo, String name, String pairingCode, String password) {
        boolean foundDevice = false;
        // The serial number pass runs first, so a device matched by serial number wins over one
        // that matches only by name.
        for (ZKBluetoothDevice device : nearbyAdapter.getDevices()) {
            if (device.getDisplayName().equals(serialNo)) {
                VisitorPreRegisterNewFragment.selectedDevice = device;
                foundDevice = true;
                break;
            }
        }

        if (!foundDevice) {
            for (ZKBluetoothDevice device : nearbyAdapter.getDevices()) {
                if (device.getDisplayName().equals(name)) {
                    VisitorPreRegisterNewFragment.selectedDevice = device;
                    foundDevice = true;
                    break;
                }
            }
        }

        if (foundDevice) {
            deviceName = selectedDevice.getAddress();
            deviceAddress = selectedDevice.getDisplayName();
            deviceType = selectedDevice.getDeviceType();
            if(bleManager.isConnected()){
                // deviceName holds selectedDevice.getAddress(), so this compares two addresses.
                if(deviceName.equals(bleManager.getConnectedDevice().getAddress())){
                    openDoor();
                    return;
                }else{
                    // A connection to a different reader is dropped before the new connection is
                    // made by type.
                    bleManager.disconnect(true);
                }
            }
            // openDoorByType returns without connecting while bleManager still reports a connected
            // device.
            openDoorByType(pairingCode, password);
        } else {
            scanForDevice(serialNo, name, pairingCode, password);
        }
    }

    /**
     * An empty nearby list goes straight to scanning; otherwise the listed devices are tried
     * first.
     */
    private void connectOrScan(final String serialNo, final String name, String pairingCode, String password) {
        if (nearbyAdapter.getCount() != 0) {
            findAndConnectDevice(serialNo, name, pairingCode, password);
        } else {
            scanForDevice(serialNo, name, pairingCode, password);
        }
    }

    /**
     * Uses the token of the window that holds v, so v must be attached to a window.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Starts one page load when the network is up and the host is reachable; otherwise it closes
     * the progress dialog and shows a message. lastId is the row offset sent as iLastId, and tag
     * picks the loading UI: "first" uses the inline loader and anything else the progress dialog.
     */
    public void loadVisitors(String action, String token, String type, String nameKeyword, int lastId, int limit, String tag) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                GetTodayPreVisitor visitorTask = new GetTodayPreVisitor(action, token, type, nameKeyword, lastId, limit, tag);
                visitorTask.execute();
                // shouldReload is cleared as soon as a load starts, not when it completes.
                CommonUtilities.shouldReload = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errMessage, false);
        }

    }

    /**
     * Finds the list views and sets the empty-state text and image. Both branches of the user type
     * switch hide the walk-in button, so it is hidden for every user type.
     */
    public void initViews(View view) {
        visitorListView = (ListView) view.findViewById(R.id.list_visitor);
        searchInput = (EditText) view.findViewById(R.id.edt_input_search);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        walkinButton = (FloatingActionButton) view.findViewById(R.id.fab_walkin_registration);
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        listLayout = (CoordinatorLayout) view.findViewById(R.id.cl_visitorList);
        noEventLayout = (LinearLayout) view.findViewById(R.id.ll_no_event);
        noDataImage = (ImageView) view.findViewById(R.id.no_data_image);
        noEventText = (TextView) view.findViewById(R.id.tv_no_event);
        noEventText.setText(R.string.txt_no_pre_reg);
        noDataImage.setImageResource(R.drawable.icn_no_visitor);

        switch (userType) {
            case "SECADMIN":
            case "SECGUARD":
            case "SECGUARDHS":
                walkinButton.setVisibility(View.GONE);
                break;
            default:
                walkinButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Sends the check-in for one visitor and routes the result. A refusal reloads the list and
     * shows the server's error; a success without interlinked hardware shows the success dialog,
     * whose OK reloads; a success with hardware reloads and starts processPendingCheckIns.
     */
    private class checkInVisitor2Task extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String visitorId;
        private final String reference;
        private final String visitorToken;
        private final String visitorName;
        WebService webService = new WebService();

        checkInVisitor2Task(String action, String token, String id, String reference, String visitorToken, String visitorName) {
            this.action = action;
            this.token = token;
            this.visitorId = id;
            this.reference = reference;
            this.visitorToken = visitorToken;
            this.visitorName = visitorName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog stays up until onPostExecute closes it.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The check-in fields go into the shared requestParams before the request is sent.
            requestParams.put("sAction", this.action);
            requestParams.put("sToken", this.token);
            requestParams.put("iVisitorId", this.visitorId);
            requestParams.put("sReference", this.reference);
            requestParams.put("sVisitorToken", this.visitorToken);

            response = webService.sendRequest(requestParams);
            // The response must contain "success". parseBoolean returns true only for the text
            // true in any case, so any other value counts as a failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The progress dialog closes before either outcome is handled.
            CommonUtilities.dismissProgressDialog();

            // A refused check-in shows the server's reason; the list, emptied when check-in was
            // pressed, is loaded again.
            if (!success) {
                // String.valueOf gives the text "null" when the response has no error entry.
                String error = String.valueOf(response.get("error"));
                refreshVisitorList();
                CommonUtilities.showMessageDialog(getActivity(), error, false);
                return;
            }

            // pendingCheckIns was loaded once in onCreate; an empty list means there is no
            // hardware to open.
            if (pendingCheckIns.size() == 0) {
                checkInMessage = getResources().getString(R.string.txt_visitor_checked_in);
                checkInMessage = checkInMessage.replace("[visitor_name]", visitorName);
                // The success dialog's OK reloads the list, which was emptied when check-in was
                // pressed.
                showSuccessDialog(checkInMessage);
            } else {
                pageOffset = 0;
                visitorList.clear();
                refreshVisitorList();

                // Set before processing starts, because the unlock and success messages read it.
                pendingVisitorName = visitorName;
                processPendingCheckIns();
            }
        }
    }

    /**
     * Loads one page of visitors. doInBackground fills its own rows list off the main thread;
     * onPostExecute, on the main thread, appends the rows to visitorList and either installs a new
     * adapter (first page) or notifies the existing one. When the request fails, the empty state
     * is shown only if no rows have arrived since the last reset.
     */
    private class GetTodayPreVisitor extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String type;
        private final String keyword;
        private final int lastId;
        private final int limit;
        private final String tag;
        /**
         * Kept local, so the adapter's list changes only on the main thread, in onPostExecute.
         */
        private final ArrayList<HashMap<String, Object>> rows = new ArrayList<>();

        WebService webService = new WebService();

        GetTodayPreVisitor(String action, String token, String type, String keyword, int lastId, int limit, String tag) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.keyword = keyword;
            this.lastId = lastId;
            this.limit = limit;
            this.tag = tag;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // iLastId is the row offset: 0 for the first page, then 20, 40 and so on for scroll
            // loads.
            requestParams.put("sAction", this.action);
            requestParams.put("sToken", this.token);
            requestParams.put("sType", this.type);
            requestParams.put("sKeyword", this.keyword);
            requestParams.put("iLastId", this.lastId);
            requestParams.put("iLimit", this.limit);

            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            Log.d("doInBackground: is what", String.valueOf(response));

            if (success) {
                try {
                    // The data value is parsed from its string form. A JSONException stops the
                    // loop at the bad row but keeps the rows before it, and success stays true, so
                    // those rows are shown.
                    dataArray = new JSONArray(response.get("data").toString());

                    // Counted before the loop, so it includes rows that fail to parse: a page of
                    // 20 with a bad row at index 5 adds 20 here but only 5 rows to the list.
                    totalCount += dataArray.length();

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject object = dataArray.getJSONObject(i);
                        // getString throws when a key is missing and returns the text "null" for a
                        // JSON null, which is why the adapter tests values against "null".
                        visitorId = object.getString("id");
                        visitorName = object.getString("name");
                        gender = object.getString("gender");
                        photo = object.getString("photo");
                        identityPhoto = object.getString("identityPhoto");
                        status = object.getString("status");
                        identityType = object.getString("identityType");
                        identityNo = object.getString("identityNo");
                        vehicleType = object.getString("vehicleType");
                        vehicleNo = object.getString("vehicleNo");
                        visitTime = object.getString("visitTime");
                        checkInTime = object.getString("checkIn");
                        checkOutTime = object.getString("checkOut");
                        visitorPass = object.getString("visitorPass");
                        visitToken = object.getString("visitToken");

                        final HashMap<String, Object> map = new HashMap<>();
                        // visitorID holds the visitor's id and id holds the identity number; the
                        // adapter and the row click read these keys.
                        map.put("visitorID", visitorId);
                        map.put("id", identityNo);
                        map.put("name", visitorName);
                        map.put("status", status);
                        map.put("visitTime", visitTime);
                        map.put("gender", gender);
                        map.put("photo", photo);
                        map.put("vehicleNo", vehicleNo);
                        map.put("visitorPass", visitorPass);
                        map.put("visitToken", visitToken);
                        map.put("identityPhoto", identityPhoto);

                        rows.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("Pre-RegisterVisitor", "Fail to catch json data. ");
                }
            } else {
                Log.e("Pre-RegisterVisitor", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(this.tag.equalsIgnoreCase("first")){
                CommonUtilities.showLoader(loadingIndicator);
            }else{
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(this.tag.equalsIgnoreCase("first")){
                CommonUtilities.hideLoader(loadingIndicator);
            }else{
                CommonUtilities.dismissProgressDialog();
            }

            // Results that arrive after the fragment has left its activity are dropped, because
            // the views and resources need the activity.
            if (isAdded()) {
                    if(success) {
                        visitorList.addAll(rows);
                        listLayout.setVisibility(View.VISIBLE);
                        swipeRefresh.setVisibility(View.VISIBLE);
                        noEventLayout.setVisibility(View.GONE);
                        // lastId 0 marks a first page from a load, refresh, filter or search. Only
                        // then are type and keyword remembered and the adapter rebuilt over
                        // visitorList.
                        if(lastId == 0) {
                            listType = type;
                            listKeyword = keyword;
                            try {
                                if (getActivity() != null) {
                                    // The adapter wraps visitorList itself with empty from and to
                                    // arrays; getView does all the binding.
                                    VisitorPreRegisterNewFragment.this.visitorAdapter = new CustomVisitorAdapter(getActivity(), VisitorPreRegisterNewFragment.this.visitorList, R.layout.list_item_visitor, new String[]{}, new int[]{});
                                    VisitorPreRegisterNewFragment.this.visitorListView.setAdapter(VisitorPreRegisterNewFragment.this.visitorAdapter);
                                    VisitorPreRegisterNewFragment.this.visitorListView.setTextFilterEnabled(true);
                                    VisitorPreRegisterNewFragment.this.visitorAdapter.notifyDataSetChanged();
                                    VisitorPreRegisterNewFragment.this.visitorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                                            // clickEnabled is cleared here to block a second
                                            // navigation from a double tap, until the list is
                                            // shown again, which sets it back to true.
                                            if (CommonUtilities.clickEnabled) {
                                                CommonUtilities.clickEnabled = false;
                                                try {
                                                    CommonUtilities.prepareNavigation(getActivity(), userType);
                                                    // The tapped row's visitorID goes to
                                                    // VisitorProfileFragment as the argument ID, with
                                                    // caller set to CheckInVisitor.
                                                    final String ID = (String) ((HashMap) VisitorPreRegisterNewFragment.this.visitorAdapter.getItem(position)).get("visitorID");
                                                    childFragment = new VisitorProfileFragment();
                                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("ID", ID);
                                                    bundle.putString("caller", "CheckInVisitor");
                                                    VisitorPreRegisterNewFragment.this.childFragment.setArguments(bundle);
                                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                                    // Using add plus hide, not replace, keeps this
                                                    // fragment and its list alive; popping the back
                                                    // stack shows it again, and onHiddenChanged
                                                    // re-enables taps.
                                                    transaction.add(R.id.frame_container, childFragment);
                                                    transaction.hide(VisitorPreRegisterNewFragment.this);
                                                    transaction.addToBackStack("VisitorProfileFragment");
                                                    transaction.commit();
                                                } catch (Exception e) {
                                                    Log.d("Pre-RegisterVisitor", e.getMessage());
                                                }
                                            } else {
                                                Log.d("Robin", "flag disable");
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                Log.e("Pre-RegisterVisitor", "Error :" + e.getMessage());
                            }
                        } else {
                            // A later page's rows are already in visitorList, so notifying the
                            // adapter is enough.
                            VisitorPreRegisterNewFragment.this.visitorAdapter.notifyDataSetChanged();
                        }
                        // loadingMore is cleared only here, after a successful page.
                        VisitorPreRegisterNewFragment.this.loadingMore = false;
                    }else{
                        // A totalCount of 0 means nothing has arrived since the last reset, so the
                        // empty state replaces the list; a failure after rows were received leaves
                        // the list as it is.
                        if (totalCount == 0) {
                            swipeRefresh.setVisibility(View.GONE);
                            listLayout.setVisibility(View.VISIBLE);
                            noEventLayout.setVisibility(View.VISIBLE);
                            if(isSearching){
                                noEventText.setText(getResources().getString(R.string.txt_no_check_in_search));
                            }else{
                                noEventText.setText(getResources().getString(R.string.txt_no_pre_reg));
                            }
                        }else if(this.limit == 1){
                            swipeRefresh.setVisibility(View.VISIBLE);
                            listLayout.setVisibility(View.VISIBLE);
                            noEventLayout.setVisibility(View.GONE);
                        }
                    }
            }
        }
    }

    /**
     * Binds visitor maps to list_item_visitor rows in getView; the base SimpleAdapter supplies
     * getItem and getCount over visitorList.
     */
    public class CustomVisitorAdapter extends SimpleAdapter implements Filterable {

        private Context context;
        /**
         * After the cast this is the same list object as visitorList, so its size follows the
         * fragment's list.
         */
        private ArrayList<HashMap<String, Object>> visitorItems = new ArrayList<>();
        public LayoutInflater inflater = null;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        /**
         * Collects a row's progress bar at its position while there are fewer bars than items; a
         * recycled row adds its bar only when its position equals the current count.
         */
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();

        private CustomVisitorAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            this.visitorItems = (ArrayList<HashMap<String, Object>>) data;
            this.inflater = (LayoutInflater) this.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Cached child views of one row, stored as the row's tag so recycled rows skip
         * findViewById.
         */
        private class ViewHolder {
            ImageView photoView;
            ImageView statusIcon;
            ImageView checkInIcon;
            TextView nameText;
            TextView idText;
            TextView carText;
            TextView timeText;
            ProgressBar photoProgress;
            LinearLayout timeLayout;
            LinearLayout checkInLayout;
            SwipeLayout swipeLayout;
            ImageLoader imageLoader;
            DisplayImageOptions displayOptions;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View rowView = convertView;
            final ViewHolder holder;

            try {
                // A null convertView means a fresh row, which needs inflating, its views looked up
                // and its image options built once.
                if (convertView == null) {
                    rowView = inflater.inflate(R.layout.list_item_visitor, null);
                    holder = new ViewHolder();
                    holder.photoView = (ImageView) rowView.findViewById(R.id.ivPhoto);
                    holder.statusIcon = (ImageView) rowView.findViewById(R.id.iv_status);
                    holder.nameText = (TextView) rowView.findViewById(R.id.tvName);
                    holder.idText = (TextView) rowView.findViewById(R.id.tvID);
                    holder.carText = (TextView) rowView.findViewById(R.id.tvCar);
                    holder.timeText = (TextView) rowView.findViewById(R.id.tvTime);
                    holder.photoProgress = (ProgressBar) rowView.findViewById(R.id.pb_photo);
                    holder.timeLayout = (LinearLayout) rowView.findViewById(R.id.llTime);
                    holder.swipeLayout = (SwipeLayout) rowView.findViewById(R.id.sl_reveal);
                    holder.checkInIcon = (ImageView) rowView.findViewById(R.id.img_security_checkIn);
                    holder.checkInLayout = (LinearLayout) rowView.findViewById(R.id.ll_security_checkIn);
                    holder.imageLoader = ImageLoader.getInstance();
                    // Images are cached in memory and on disk and rotated according to their EXIF
                    // data.
                    DisplayImageOptions.Builder displayBuilder = new DisplayImageOptions.Builder();
                    displayBuilder.cacheInMemory(true);
                    displayBuilder.cacheOnDisk(true);
                    displayBuilder.considerExifParams(true);
                    holder.displayOptions = displayBuilder.build();
                    rowView.setTag(holder);

                    if (progressBars.size() < visitorItems.size()) {
                        holder.photoView.setTag(position);
                        progressBars.add(position, holder.photoProgress);
                    }
                } else {
                    holder = (ViewHolder) rowView.getTag();

                    if (progressBars.size() < visitorItems.size()) {
                        if (progressBars.size() == position) {
                            progressBars.add(position, holder.photoProgress);
                        }
                    }
                }

                // The time row is set visible on every bind, including binds of recycled rows.
                holder.timeLayout.setVisibility(View.VISIBLE);

                // Owner, committee and staff see the check-in area without the check-in icon,
                // security types also see the icon, and any other type keeps the row's current
                // visibility.
                switch (userType) {
                    case "OWNER":
                    case "COMMITTEE":
                    case "STAFF":
                        holder.checkInLayout.setVisibility(View.VISIBLE);
                        holder.checkInIcon.setVisibility(View.GONE);
                        break;
                    case "SECGUARD":
                    case "SECADMIN":
                    case "SECGUARDHS":
                        holder.checkInLayout.setVisibility(View.VISIBLE);
                        holder.checkInIcon.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }

                // getItem returns the HashMap that visitorList holds at this position.
                final HashMap map = (HashMap) getItem(position);
                final String photo = (String) map.get("photo");
                final String name = (String) map.get("name");
                final String id = (String) map.get("id");
                final String vehicleNo = (String) map.get("vehicleNo");
                final String status = (String) map.get("status");
                final String visitTime = (String) map.get("visitTime");
                final String gender = (String) map.get("gender");
                final String visitToken = (String) map.get("visitToken");
                final String visitorID = (String) map.get("visitorID");
                final String identityPhoto = (String) map.get("identityPhoto");

                // A new listener on every bind replaces the one a recycled row carried, so the tap
                // always uses this row's values.
                holder.checkInIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCheckInPassDialog(visitorID, visitToken, name);
                    }
                });

                // This shared field ends up with the identity photo of the last row bound; the
                // listener below uses the local value instead.
                VisitorPreRegisterNewFragment.this.identityPhoto = identityPhoto;

                // Photo taps open the identity photo only for owner, committee and staff; security
                // types get no listener here.
                switch (userType) {
                    case "SECGUARD":
                    case "SECGUARDHS":
                    case "SECADMIN":
                        break;
                    case "OWNER":
                    case "COMMITTEE":
                    case "STAFF":
                        holder.photoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    if (!identityPhoto.equalsIgnoreCase("") && !identityPhoto.equals("null") && identityPhoto != null) {
                                        // A value that is neither empty nor the text "null" opens
                                        // the photo full screen with no transition animation;
                                        // otherwise the no-photo dialog appears.
                                        Intent i = new Intent(getActivity(), ShowImageByUrlActivity.class);
                                        i.putExtra("url", identityPhoto);
                                        i.putExtra("from", "vstChckIn");
                                        startActivity(i);
                                        getActivity().overridePendingTransition(0, 0);
                                    } else {
                                        showNoPhotoDialog();
                                    }
                                } catch (Exception e) {
                                    Log.e("Pre-RegisterVisitor", "Error : " + e.getMessage());
                                }
                            }
                        });
                        break;
                    default:
                }

                // An empty photo or the text "null" skips loading. While an image loads, the
                // spinner takes the photo's place; on failure or cancel the default picture
                // depends on gender: "F" gives the female picture, anything else the male one.
                if (!TextUtils.isEmpty(photo) && !photo.equalsIgnoreCase("null")) {
                    holder.imageLoader.displayImage(photo, holder.photoView, holder.displayOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            holder.photoView.setVisibility(View.GONE);
                            holder.photoProgress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                            holder.photoView.setVisibility(View.VISIBLE);
                            holder.photoProgress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                            holder.photoView.setVisibility(View.VISIBLE);
                            holder.photoProgress.setVisibility(View.GONE);
                            if (gender.equalsIgnoreCase("M")) {
                                holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);  // set default icon to male
                            } else if (gender.equalsIgnoreCase("F")) {
                                holder.photoView.setImageResource(R.drawable.default_photo_female_visitor);  // set default icon to female
                            } else {
                                holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);  // set default icon to male
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            holder.photoView.setVisibility(View.VISIBLE);
                            holder.photoProgress.setVisibility(View.GONE);
                            if (gender.equalsIgnoreCase("M")) {
                                holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);  // set default icon to male
                            } else if (gender.equalsIgnoreCase("F")) {
                                holder.photoView.setImageResource(R.drawable.default_photo_female_visitor);  // set default icon to female
                            } else {
                                holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);  // set default icon to male
                            }
                        }
                    });
                } else {
                    // With no photo URL, the default picture is set at once and the spinner stays
                    // hidden.
                    holder.photoView.setVisibility(View.VISIBLE);
                    holder.photoProgress.setVisibility(View.GONE);
                    if (gender.equalsIgnoreCase("M")) {
                        holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);  // set default icon to male
                    } else if (gender.equalsIgnoreCase("F")) {
                        holder.photoView.setImageResource(R.drawable.default_photo_female_visitor);  // set default icon to female
                    } else {
                        holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);  // set default icon to male
                    }
                }

                holder.nameText.setText(name);

                // An empty value is shown as "-".
                if (!id.equalsIgnoreCase("") && !id.equalsIgnoreCase(null)) {
                    holder.idText.setText(id);
                } else {
                    holder.idText.setText("-");
                }

                if (!vehicleNo.equalsIgnoreCase("") && !vehicleNo.equalsIgnoreCase(null)) {
                    holder.carText.setText(vehicleNo);
                } else {
                    holder.carText.setText("-");
                }

                if (!visitTime.equalsIgnoreCase("") && !visitTime.equalsIgnoreCase(null)) {
                    holder.timeText.setText(visitTime);
                } else {
                    holder.timeText.setText("-");
                }

                // The color int is passed through the shared statusColor as decimal text and
                // parsed back; negative ints, such as opaque colors, survive the round trip.
                // Pending rows also hide the check-in area.
                if (status.equalsIgnoreCase("A")) {
                    statusColor = String.valueOf(this.context.getResources().getColor(R.color.status_approve_color));
                } else if (status.equalsIgnoreCase("P")) {
                    statusColor = String.valueOf(this.context.getResources().getColor(R.color.status_pending_color));
                    holder.checkInLayout.setVisibility(View.GONE);
                } else if (status.equalsIgnoreCase("R")) {
                    statusColor = String.valueOf(this.context.getResources().getColor(R.color.status_reject_color));
                }

                // draw the status as a filled circle
                Bitmap bm = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bm);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Integer.parseInt(statusColor));
                // A new 100 by 100 bitmap is drawn on every bind, and a circle centred at 50,50
                // with radius 50 fills it edge to edge.
                canvas.drawCircle(50, 50, 50, paint);
                holder.statusIcon.setImageBitmap(bm);
            } catch (Exception e) {
                // Any failure while binding is logged, and the row is returned as far as it was
                // bound.
                Log.e("Pre-RegisterVisitor", "Error :" + e.getMessage());
            }

            return rowView;
        }
    }

    /**
     * Reached from the handler on -6688. It closes the current popup and shows the Bluetooth error
     * dialog, whose button leads back to the unlock result dialog.
     */
    public void onOpenDoorFailed(){
        Log.d("Pre-RegisterVisitor", "open door failed");

        if(dialog !=null && dialog.isShowing()){
            dialog.dismiss();
        }
        showBluetoothErrorDialog();

    }

    /**
     * Starts a reader connection unless bleManager already reports one. The connecting state is
     * set here and cleared in onConnectFinished; each device type uses its own connector, and
     * every other type is treated as BIO with the pairing code and password.
     */
    private void openDoorByType(String pairingCode, String password){
        if(bleManager.getConnectedDevice() != null){
            return;
        }
        bleManager.setConnecting(true);
        switch (VisitorPreRegisterNewFragment.selectedDevice.getDeviceType()) {
            case MA300:
                connectMa300Device(password);
                break;
            case BIO_SWITCH:
                // BIO_SWITCH reports through operateCallback rather than through an AsyncTask.
                BtSwitchBusiness.connect(getActivity(), VisitorPreRegisterNewFragment.selectedDevice, password, operateCallback);
                break;
            case IX8:
                connectIX8Device();
                break;
            default:
                connectBioDevice(pairingCode, password, selectedDevice);
                break;
        }

    }

    /**
     * Runs the BIO connection task: onPostExecute passes the result to onConnectFinished, and
     * onConnectFailed reports the failure.
     */
    private void connectBioDevice(String pairingCode, String password, ZKBluetoothDevice toConnectDev){
        new BIOConnectAsyncTask(getActivity(), toConnectDev, pairingCode, password, false, false){
            @Override
            protected void onConnectFailed(ZKBluetoothDevice connectDevice, int resultStatus, int resultMacAddress) {
                super.onConnectFailed(connectDevice, resultStatus, resultMacAddress);
                // When the two values are equal, only a pairing-failure toast is shown; any other
                // failure also opens the unlock result dialog so the user can try again.
                if(resultStatus == resultMacAddress){
                    Log.d("Pre-RegisterVisitor", "pairing fail");

                    if(dialog !=null && dialog.isShowing()){
                        dialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_pairing_fail), Toast.LENGTH_SHORT).show();
                }else{
                    Log.d("Pre-RegisterVisitor", "connect fail");
                    if(dialog !=null && dialog.isShowing()){
                        dialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_failed), Toast.LENGTH_SHORT).show();
                    showUnlockResultDialog(status, visitorName);
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onConnectFinished(result);
            }
        }.execute();

    }

    /**
     * Result of BtSwitchBusiness.connect. It goes through onConnectFinished like the other
     * connectors, and the switch below adds nothing for BIO_SWITCH.
     */
    private OperateCallBack operateCallback = new OperateCallBack() {
        @Override
        public void onResult(boolean req) {
            onConnectFinished(req);
            if(req){
                if(bleManager.getConnectedDevice() != null){
                    switch (bleManager.getConnectedDevice().getDeviceType()){
                        case BIO_SWITCH:
                            break;
                    }
                }
            }
        }
    };

    /**
     * IX8 readers connect without a pairing code or password.
     */
    private void connectIX8Device(){
        new IX8ConnectAsyncTask(getActivity(), selectedDevice){
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onConnectFinished(result);
            }
        }.execute();

    }
    /**
     * MA300 readers connect with the password only.
     */
    private void connectMa300Device(String password){
        new MA300ConnectAsyncTask(getActivity(), selectedDevice, password){
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onConnectFinished(result);
            }
        }.execute();

    }

    /**
     * On success, it queues message 6688 and, 5000 ms later, 8787, which drops the connection; it
     * then replaces the current popup with the unlock result for status and visitorName. On
     * failure, it sends -6688, which shows the failure dialogs.
     */
    private void onUnlockFinished(boolean opresult){
        if(opresult){
            controlHandler.obtainMessage(6688).sendToTarget();
            controlHandler.sendMessageDelayed(controlHandler.obtainMessage(8787), 5000);
            dialog.dismiss();
            showUnlockResultDialog(status, visitorName);
        }else{
            controlHandler.obtainMessage(-6688).sendToTarget();
        }
    }
    /**
     * Runs before onCreateView and loads what the rest needs: the session's token, company, user
     * type and condo id, the scope, the encryptor for the gate command, the hardware list for
     * processPendingCheckIns, and the handler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        condoId = user.get("condoid");

        // Security types are scoped by condo id, and all other types by company id.
        switch (userType) {
            case "SECADMIN":
            case "SECGUARD":
            case "SECGUARDHS":
                scopeId = condoId;
                break;
            default:
                scopeId = companyId;
                break;
        }

        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        encryptUtils = new BleEncryptUtils();
        // Replaces the empty initial list with the account's interlinked hardware.
        pendingCheckIns = accountSettings.getInterlinkedHardwares(getActivity());
        // The handler is created here, so the Bluetooth callbacks that post messages must come
        // after onCreate.
        controlHandler = new ControlFrgHandler(this);
    }

    /**
     * Searches PRE_VISIT with the typed keyword from the first page, with tag "search", so the
     * progress dialog shows. Because lastId is 0, later scroll loads keep the keyword.
     */
    public void searchVisitors() {
        isSearching = true;

        String keyword = searchInput.getText().toString();

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                visitorList.clear();
                pageOffset = 0;
                totalCount = 0;
                GetTodayPreVisitor visitorTask = new GetTodayPreVisitor(listAction, token, "PRE_VISIT", keyword, pageOffset, pageSize, "search");
                visitorTask.execute();
                CommonUtilities.shouldReload = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errMessage, false);
        }
    }

    /**
     * Wires up the search box, the list and the buttons; it must run after initViews.
     */
    public void setupListeners() {
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN with Enter starts a search, so one key press starts one search.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        searchVisitors();
                        hideKeyboard(v);
                        return true;
                    }
                }
                return false;
            }
        });

        // Leaving the search box hides the keyboard.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        visitorListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                // Returns false so the list still scrolls and receives taps.
                return false;
            }
        });

        walkinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtilities.prepareNavigation(getActivity(), userType);
                SecurityHomeActivityBM.previousFragmentTag = "TabVisitorFragment";
                childFragment = new RegisterWalkInVisitorNew1();

                if (childFragment != null) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.frame_container, childFragment);
                    fragmentTransaction.hide(VisitorPreRegisterNewFragment.this);
                    fragmentTransaction.addToBackStack("Pre-RegisterVisitor");
                    fragmentTransaction.commit();
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads PRE_VISIT from the first page and drops any filter or
                // search.
                refreshVisitorList();
            }
        });

        visitorListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // load the next page once the last row of a full page is visible
                if (totalCount < totalItemCount) {

                } else if (totalItemCount > visibleItemCount) {

                    // Paging example: with 20 rows loaded and the last one visible, 20 % 20 is 0,
                    // so offset 20 is requested; with 35 rows, 35 % 20 is 15, so the last page was
                    // short and nothing more loads. No load starts while totalCount is below the
                    // row count or while all rows fit on screen.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                        boolean loadMore = totalItemCount % pageSize == 0;

                        if (loadMore && !loadingMore) {
                            loadingMore = true;
                            // The offset advances before the request and stays advanced if that
                            // page fails.
                            VisitorPreRegisterNewFragment.this.pageOffset += pageSize;
                            loadVisitors(listAction, token, listType, listKeyword, pageOffset, pageSize, "scroll");
                        }
                    }
                }
            }
        });
    }

    /**
     * Reloads PRE_VISIT from the first page with the search box emptied; the list, offset and
     * totalCount are reset only when the network and host checks pass.
     */
    private void refreshVisitorList() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                swipeRefresh.setRefreshing(true);
                visitorList.clear();
                pageOffset = 0;
                totalCount = 0;
                searchInput.setText("");
                searchInput.setHint(getResources().getString(R.string.txt_search_by_visitor_name_id_plateNO));

                GetTodayPreVisitor visitorTask = new GetTodayPreVisitor(listAction, token, "PRE_VISIT", "", pageOffset, pageSize, "refresh");
                visitorTask.execute();
                CommonUtilities.shouldReload = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errMessage, false);
        }

        // The pull-to-refresh spinner stops straight away; the task's progress dialog shows the
        // load instead.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Works through every hardware entry in one pass: BLE2 entries take the gate path and all
     * others the reader path. Action CHECKIN starts an unlock, while any other action matters only
     * on the last entry, which shows the success message if no popup is up. For example, a CHECKIN
     * gate followed by a non-CHECKIN lock shows SEARCHING_GATE and then skips the success message,
     * because that dialog is showing.
     */
    private void processPendingCheckIns() {
        for (int i = 0; i < pendingCheckIns.size(); i++) {
            HashMap<String, Object> map = pendingCheckIns.get(i);
            String action = (String) map.get("action");
            String type = (String) map.get("type");
            String macAddress = (String) map.get("macAddress");
            String model = (String) map.get("model");
            String name = (String) map.get("name");
            String pairingCode = (String) map.get("pairingCode");
            String password = (String) map.get("password");
            String serialNo = (String) map.get("serialNo");

            // lockType is set before the search starts, so the result dialog gets the gate label.
            if (type.equals("BLE2")) {
                if (action.equals("CHECKIN")) {
                    lockType = "DOOR";
                    checkBluetoothAndStart(macAddress);
                } else if (!dialog.isShowing()) {
                    // Only the last entry can show the success message, and only when no popup is
                    // up.
                    if (i == pendingCheckIns.size() - 1) {
                        checkInMessage = getResources().getString(R.string.txt_visitor_checked_in);
                        checkInMessage = checkInMessage.replace("[visitor_name]", pendingVisitorName);
                        showSuccessDialog(checkInMessage);
                    }
                }
            } else {
                // Any type other than BLE2 is a reader, and "LOCK" selects the reader label.
                if (action.equals("CHECKIN")) {
                    lockType = "LOCK";
                    startBleSearch(serialNo, name, pairingCode, password);
                } else {
                    // A null dialog means no popup has been shown yet, so the success message
                    // appears.
                    if (dialog != null) {
                        if (!dialog.isShowing()) {
                            if (i == pendingCheckIns.size() - 1) {
                                checkInMessage = getResources().getString(R.string.txt_visitor_checked_in);
                                checkInMessage = checkInMessage.replace("[visitor_name]", pendingVisitorName);
                                showSuccessDialog(checkInMessage);
                            }
                        }
                    } else {
                        if (i == pendingCheckIns.size() - 1) {
                            checkInMessage = getResources().getString(R.string.txt_visitor_checked_in);
                            checkInMessage = checkInMessage.replace("[visitor_name]", pendingVisitorName);
                            showSuccessDialog(checkInMessage);
                        }
                    }
                }
            }
        }
    }
}
