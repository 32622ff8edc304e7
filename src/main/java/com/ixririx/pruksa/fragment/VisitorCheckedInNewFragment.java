/*
 * Shows a paged, searchable list of checked-in visitors fetched from the web service, and lets
 * security roles check a visitor out and then drive linked Bluetooth hardware. GetTodayPreVisitor
 * appends each page to visitorList, the same list CustomVisitorAdapter displays, and lastId,
 * loadedCount and loadingMore tie the scroll listener, pull-to-refresh, search and the dialogs to
 * that paging. A successful checkOutVisitor2task either shows a plain confirmation or walks
 * hardwareList. "BLE2" entries scan for a MAC address, bind BLELiftService and write an encrypted
 * command to one GATT characteristic; other entry types scan through BluetoothManagerBLE, connect
 * by device type and call BioBtBusiness.operate. Every dialog goes into the single alertDialog
 * field, and the Bluetooth steps share flags such as gattReceiverRegistered, serviceBound and
 * searchCancelled with the scan retry runnable, a 5 s connect timer and a 24 s hang timer.
 */
package com.ixririx.pruksa.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.graphics.Color;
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
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.ixririx.pruksa.fragment.Admin.CommitteeHomeBottomMenuFragment;
import com.ixririx.pruksa.fragment.Security.RegisterWalkInVisitorNew1;
import com.ixririx.pruksa.fragment.Security.SecurityHomeBottomMenuFragment;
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
 * Other screens are opened by adding a fragment and hiding this one, so this instance and all its
 * fields (list, offsets, flags) live on until it is shown again. onCreate must run before
 * onCreateView, because the view setup, the adapter and the back button read userType and token,
 * which onCreate fills from the session.
 */
public class VisitorCheckedInNewFragment extends Fragment {

    /**
     * token and companyId come from the session in onCreate. searchKeyword is set only when a
     * first page (lastId 0) loads, and every scroll page sends it, so scrolling a search result
     * keeps the search. visitorName holds the name of the visitor just checked out and fills the
     * unlock and confirmation dialogs.
     */
    private String token = "", companyId = "", searchKeyword = "", visitorName;
    private SessionManager sessionManager;
    ProgressDialog progressDialog;

    /**
     * Request parameters shared by both tasks. checkOutVisitor2task puts a new instance here
     * before filling it. GetTodayPreVisitor adds its keys to whatever instance is current, and
     * RequestParams.put replaces any earlier value under the same key.
     */
    RequestParams httpRequest = new RequestParams();
    /**
     * errorCount counts check-out failures that report an invalid visitor id or token, and a
     * success resets it to 0. loadedCount is the number of rows received since the last reset,
     * which the scroll listener and the empty-state check compare against. lastId is the offset
     * sent as iLastId and moves in steps of 20.
     */
    int errorCount, loadedCount, lastId;
    /**
     * Sent as iLimit on every load. The scroll listener tests totalItemCount % 20 and adds a
     * literal 20 to lastId, and cancelPageLoad subtracts pageSize, so paging only lines up while
     * this stays 20.
     */
    final int pageSize = 20;

    /**
     * Sent as sAction. The first names the list endpoint used by every load here. The second names
     * the check-out endpoint, used both for the user's request and for the automatic retry after a
     * reload.
     */
    String listAction = "getNeighbourhoodVisitors";
    String checkOutAction = "checkOutVisitor2";
    /**
     * Holds one response at a time. It is written in doInBackground of whichever task ran last and
     * read back in that task's onPostExecute.
     */
    HashMap<String, Object> responseMap;
    /**
     * The adapter is built over this same list object, so clearing it or appending rows and then
     * calling notifyDataSetChanged changes what the ListView shows. It is cleared before every
     * reload from offset 0.
     */
    ArrayList<HashMap<String, Object>> visitorList = new ArrayList<HashMap<String, Object>>();
    private ListView visitorListView;
    private EditText searchInput;

    CoordinatorLayout coordinatorLayout;
    LinearLayout noEventLayout;
    TextView noEventText;
    ImageView noDataImage;

    SwipeRefreshLayout refreshLayout;
    /**
     * requestSuccess is written on the background thread and read in onPostExecute. retryCheckOut
     * is set when a check-out failed with an invalid id or token; the next first-page load then
     * shows no loader of its own and sends the check-out again for listPosition. loadingMore stops
     * the scroll listener from asking for a page while one is pending.
     */
    Boolean requestSuccess, retryCheckOut = false, loadingMore = false;
    /**
     * Parsed data array of the latest page. Its length is added to loadedCount before the rows are
     * read.
     */
    JSONArray dataArray;
    private AVLoadingIndicatorView loadingIndicator;

    ImageLoader imageLoader = ImageLoader.getInstance();

    private ImageButton qrScanButton;

    private FloatingActionButton walkInButton;

    private AlertDialog alertDialog;

    /**
     * unlockType is "DOOR" for BLE2 hardware and "LOCK" for the other types, and it picks the
     * label of the unlock button in showUnlockDialog. checkOutMessage is the confirmation text
     * with [visitor_name] replaced.
     */
    private String checkOutMessage, visitorId, gender, visitorFullName, unlockType, photoUrl;
    /**
     * Scratch fields that GetTodayPreVisitor overwrites for every JSON row before copying them
     * into that row's map. Only the map is kept per row, so after a load these hold the values of
     * the last row parsed.
     */
    private String visitorStatus, identityType, identityNo, vehicleType, vehicleNo, visitTime, checkInTime, checkOutTime, visitToken, errorMessage, visitorPass, checkedInDuration, identityPhotoUrl, visitorStatusText;

    /**
     * Index, in visitorList, of the visitor whose check-out is retried after the list is reloaded.
     */
    int listPosition;

    /**
     * Linked hardware entries for this account, read once in onCreate. When the list is empty a
     * successful check-out ends with a plain message dialog. Otherwise checkOutQueuedVisitors
     * walks it, reading the action, type, name, serialNo, macAddress, password and pairingCode
     * keys.
     */
    private ArrayList<HashMap<String, Object>> hardwareList = new ArrayList<HashMap<String, Object>>();
    private AccountSettingManager accountSettings;

    Fragment nextFragment = null;
    /**
     * Static, so it is set by other screens before this fragment is created. The value
     * "MoreUserMenuFragment" hides the toolbar back button in onCreateView.
     */
    public static String callerFragmentTag = "";
    private String accountId, userType = "";

    /**
     * Chooses which empty-state text is shown when a load returns no rows. searchVisitors sets it
     * and refreshVisitorList clears it.
     */
    private boolean searchByKeyword = false;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;
    private Handler uiHandler;
    private boolean scanning;
    /**
     * Re-created for each gate search: scanRecords below API 21, scanResults from API 21 on,
     * rssiList always.
     */
    private List<byte[]> scanRecords;
    private List<ScanResult> scanResults;
    private List<Integer> rssiList;
    private BluetoothManagerBLE bleManager;
    private DoorAccessNearbyDeviceAdapter nearbyAdapter;
    /**
     * Static, so it is shared by every instance. The handler's delayed message reads it to decide
     * whether to disconnect.
     */
    public static ZKBluetoothDevice selectedDevice;
    /**
     * deviceSerial is set from the device's getAddress and deviceMacAddress from its
     * getDisplayName. deviceAddress is the MAC the BLE2 path scans for and connects to.
     */
    private String deviceSerial, deviceMacAddress, deviceAddress;
    private ZkBtDeviceType deviceType;
    /**
     * Initialised with the gate MAC in initBluetoothAdapter. That call has to come before
     * buildEncryptedCommand in onGattServicesReady.
     */
    private BleEncryptUtils encryptUtils;
    /**
     * connectTimer limits BLELiftService.connect to 5 s and is cancelled once services are
     * discovered. hangTimer caps a whole gate attempt at 24 s, from the start of scanning through
     * connecting.
     */
    private CountDownTimer connectTimer = null, hangTimer = null;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. The receiver and the cancel
     * button call into it only after a bind.
     */
    private BLELiftService liftService;
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private List<BluetoothGattCharacteristic> gattCharacteristics;
    private boolean initialized = false;
    /**
     * Delay in ms before the scan retry check runs. It grows by 1000 on each retry, so the checks
     * run 5, 6 and 7 s apart, and resetScanTimeout puts it back to 5000.
     */
    private long scanPeriod = 5000;
    /**
     * Number of scan restarts so far. After 2 restarts the next check gives up and shows
     * GATE_NOT_FOUND.
     */
    private int retryCount = 0;
    /**
     * searchCancelled is set when the user cancels a search and silences the failure paths that
     * run afterwards. gattReceiverRegistered and serviceBound guard every unregisterReceiver and
     * unbindService call, since unregistering a receiver that is not registered throws
     * IllegalArgumentException. serviceTicking is true while connectTimer runs, which changes how
     * a disconnect broadcast is handled.
     */
    private boolean searchCancelled = false, unlocking = false, gattConnected = false, gattReceiverRegistered = false, serviceTicking = false, serviceBound = false, deviceFound = false;

    /**
     * Holds the fragment through a WeakReference, so a queued message, such as the one sent 5 s
     * after an unlock, does not keep a detached fragment reachable. It is created in onCreate on
     * the main thread, so messages are handled there.
     */
    private static class ControlFrgHandler extends Handler {
        private WeakReference<VisitorCheckedInNewFragment> ref;

        ControlFrgHandler(VisitorCheckedInNewFragment fragment) {
            ref = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A null reference means the fragment was collected, and the message is dropped.
            VisitorCheckedInNewFragment reader = ref.get();
            if (reader != null) {
                // Only -6688 and 8787 do anything. The other codes, including 888 from the
                // connection-lost listener and 6688 from a successful unlock, fall through with no
                // effect.
                switch (msg.what) {
                    case -10:
                        break;
                    case 16:
                        break;
                    case 200:
                        break;
                    case 888:
                        break;
                    case 6688:
                        break;
                    case -6688:
                        reader.onOpenDoorFailed();
                        break;
                    case 8787:
                        // Sent 5 s after a successful lock unlock. It ends the BluetoothManagerBLE
                        // connection if one is still open, so the next unlock starts with a new
                        // connection.
                        if (selectedDevice != null && reader.bleManager.isConnected())
                            reader.bleManager.disconnect(true);
                        break;
                }
            }
        }
    }

    private ControlFrgHandler controlHandler;
    /**
     * Registered on bleManager in initBleAndSearch. It only posts 888, which the handler ignores.
     */
    private BluetoothManagerBLE.ConnectionLostListener connectionLostListener = new BluetoothManagerBLE.ConnectionLostListener() {
        @Override
        public void onConnectionLost() {
            Log.d("Checked-InVisitor", " control fragment update !");
            controlHandler.obtainMessage(888).sendToTarget();
        }
    };

    /**
     * Matches the four action strings that gattReceiver compares against. It is registered for
     * each gate connection in bindLiftService.
     */
    private static IntentFilter buildGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Handles the GATT broadcasts that follow bindLiftService. It is registered only between
     * bindLiftService and one of the release paths, which each clear gattReceiverRegistered.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String BROADCAST_ACTION = intent.getAction();
            // gattConnected decides whether the Cancel button of the searching dialog also
            // disconnects the lift service.
            if (BROADCAST_ACTION.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d("Checked-InVisitor", "connected");
                gattConnected = true;
            } else if (BROADCAST_ACTION.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {
                // While connectTimer is still running (serviceTicking), a disconnect releases the
                // receiver and service at once, but the timer keeps going. Example: a disconnect 2
                // s into the 5 s timer unregisters and unbinds, then at 5 s onFinish finds both
                // flags false, skips the release and only shows the failure toast and the unlock
                // dialog.
                if (serviceTicking) {
                    if (liftService != null) {
                        Log.d("Checked-InVisitor", "disconnected");
                        if (gattReceiverRegistered) {
                            Log.d("Checked-InVisitor", "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d("Checked-InVisitor", "unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                    }
                } else {
                    // Outside the timer window the disconnect only clears gattConnected and stops
                    // any pending connect timeout.
                    gattConnected = false;
                    if (connectTimer != null)
                        connectTimer.cancel();
                }
            } else if (BROADCAST_ACTION.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                // Cancelling here stops the 5 s connect timeout from reporting a failure. If
                // neither UUID below matches, nothing else happens and the still-running hang
                // timer ends the attempt after its 24 s.
                connectTimer.cancel();
                // Find the lift service and its write characteristic, then send the unlock command
                List<BluetoothGattService> gattServices = liftService.getServices();
                // Compares full lowercase UUID strings. It stops at the first matching service
                // and, within it, at the first matching characteristic, so onGattServicesReady
                // runs at most once per broadcast.
                for (BluetoothGattService gattService : gattServices) {
                    if (gattService.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                        gattCharacteristics = gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                            if (characteristic.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                Log.d("Checked-InVisitor", "gatt discovered");
                                writeCharacteristic = characteristic;
                                onGattServicesReady();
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
     * Bound in bindLiftService. After the bind, onServiceConnected starts the connection to
     * deviceAddress and a 5 s timeout.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is a BLELiftService.LocalBinder, which works only while the service runs
            // in this app's process.
            liftService = ((BLELiftService.LocalBinder) service).getService();
            // An initialize failure replaces the current dialog with the Bluetooth
            // connection-failed dialog.
            if (!liftService.initialize()) {
                if (alertDialog != null && alertDialog.isShowing())
                    alertDialog.dismiss();
                showBluetoothOffDialog();
            }
            liftService.connect(deviceAddress);
            // A 5 s limit with 1 s ticks. Services-discovered cancels it; if it finishes first,
            // the connection counts as failed.
            connectTimer = new CountDownTimer(5000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // CountDownTimer calls onTick right after start, so serviceTicking is true for
                    // the whole window.
                    serviceTicking = true;
                }

                @Override
                public void onFinish() {
                    // Ends a failed connection: stops the hang timer so no second failure toast
                    // follows, and resets the scan timing for the next try.
                    serviceTicking = false;
                    cancelHangTimer();
                    resetScanTimeout();
                    if (alertDialog != null && alertDialog.isShowing())
                        alertDialog.dismiss();
                    // The remaining steps need getActivity and resources, which are unavailable
                    // once the fragment is detached.
                    if (!isAdded())
                        return;
                    // After a user cancel no message is shown; otherwise the user is told and
                    // offered the unlock button again.
                    if (!searchCancelled) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                        showUnlockDialog(visitorName);
                    }
                    if (gattReceiverRegistered) {
                        Log.d("Checked-InVisitor", "unregister gatt");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d("Checked-InVisitor", "unbind service");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the service reference is cleared here; the bound and registered flags are
            // managed by the release paths.
            liftService = null;
        }
    };

    /**
     * Callback passed to BtSwitchBusiness.connect for BIO_SWITCH devices. It hands the result to
     * onConnectResult like the async connect tasks do.
     */
    private OperateCallBack operateCallback = new OperateCallBack() {
        @Override
        public void onResult(boolean isSuccess) {
            onConnectResult(isSuccess);
            if (isSuccess && bleManager.getConnectedDevice() != null) {
                switch (bleManager.getConnectedDevice().getDeviceType()) {
                    default:
                        break;
                }
            }
        }
    };

    public VisitorCheckedInNewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Checked-InVisitor", "onCreateView: yes");
        // The toolbar views are looked up in the host activity, not in this fragment's layout, so
        // the activity layout must provide toolbar_icon, toolbar_title and toolbar_back_btn.
        final View view = inflater.inflate(R.layout.fragment_visitors_list, container, false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();

        ImageButton btnCategory = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        btnCategory.setBackgroundResource(R.drawable.icn_history);

        TextView textTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);

        Log.d("Checked-InVisitor", "backStackEntryCount1: " + getActivity().getSupportFragmentManager().getBackStackEntryCount());
        textTitle.setText(getResources().getString(R.string.txt_checked_in_visitor));

        btnCategory.setVisibility(View.VISIBLE);
        // The history screen is added on top and this fragment is hidden rather than replaced, so
        // going back shows this list with its loaded rows and offsets.
        btnCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextFragment = new VisitorHistoryFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "Checked-InVisitor");
                nextFragment.setArguments(bundle);

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.hide(VisitorCheckedInNewFragment.this);
                ft.add(R.id.frame_container, nextFragment);
                ft.addToBackStack("Checked-InVisitor");
                ft.commit();
            }
        });

        ImageButton btnBack = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);

        // Hidden when the caller tag says the screen was opened from the more-user menu.
        if (callerFragmentTag.equalsIgnoreCase("MoreUserMenuFragment")) {
            btnBack.setVisibility(View.GONE);
        } else {
            btnBack.setVisibility(View.VISIBLE);
        }
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The destination depends on the name of the oldest back stack entry (index 0) and
                // on the role. getBackStackEntryAt(0) needs at least one entry, and if no name or
                // role matches, nextFragment stays as it was.
                FragmentManager mFragmentManager = getFragmentManager();
                FragmentManager.BackStackEntry tmp = mFragmentManager.getBackStackEntryAt(0);

                switch (userType) {
                    case "OWNER":
                    case "COMMITTEE":
                    case "STAFF":
                        if (tmp.getName().equals("CommitteeHomeBottomMenuFragment")) {
                            nextFragment = new CommitteeHomeBottomMenuFragment();
                        } else if (tmp.getName().equals("MoreUserMenuFragment") || tmp.getName().equals("VisitorProfileFragment")) {
                            nextFragment = new MoreUserMenuFragment();
                        }
                        break;
                    case "SECADMIN":
                    case "SECGUARD":
                    case "SECGUARDHS":
                        // For security roles coming from the security home or the last walk-in
                        // step, the whole back stack is popped before the security home is put
                        // back.
                        if (tmp.getName().equals("MoreUserMenuFragment")) {
                            nextFragment = new MoreUserMenuFragment();
                        } else if (tmp.getName().equals("SecurityHomeBottomMenuFragment") || tmp.getName().equals("RegisterWalkInVisitorNew4")) {
                            nextFragment = new SecurityHomeBottomMenuFragment();
                            popBackStackFragment();
                        }
                        break;
                }

                // The replace is committed only when a destination was chosen. The extra
                // popBackStack drops the top entry, so the stack does not keep this screen's entry
                // under the new fragment.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                if (nextFragment != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.frame_container, nextFragment);
                    ft.hide(VisitorCheckedInNewFragment.this);
                    ft.commit();
                }

            }
        });

        // Keeps the keyboard closed when the screen opens, even though the search field can take
        // focus.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        bindViews(view);

        pageFlag = 0;

        DisplayMetrics displaymetrics1 = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics1);

        int displaywidth = displaymetrics1.widthPixels;
        int displayheight = displaymetrics1.heightPixels;
        float displaydensity = displaymetrics1.density;
        int displaydensityDpi = displaymetrics1.densityDpi;
        Log.d("Checked-InVisitor", "displaywidth: " + displaywidth + " displayheight: " + displayheight + " " + displaydensity + " " + displaydensityDpi);

        // Only a display of exactly 1200 by 1920 pixels gets these fixed pixel sizes; every other
        // display keeps the layout's sizes.
        if (displaywidth == 1200 && displayheight == 1920) {
            qrScanButton.getLayoutParams().height = 80;
            qrScanButton.getLayoutParams().width = 80;
            walkInButton.getLayoutParams().width = 120;
            walkInButton.getLayoutParams().height = 120;
        }

        // Listeners are set after bindViews because they attach to the views it finds.
        setupListeners();
        // The first load uses mode "first", which shows the inline loading indicator instead of a
        // progress dialog. lastId is 0 on a new instance, so the response also creates the
        // adapter.
        loadVisitors(listAction, token, "CHECKED_IN", "", lastId, pageSize, "first");
        return view;
    }

    /**
     * Pops up to and including the oldest entry, which empties the back stack. It does nothing
     * when the stack is already empty.
     */
    private void popBackStackFragment() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    //=== Dialog Check out Confirm message ======
    public void showCheckOutConfirmDialog(final String visitToken, final String visitorID, final String vstName, final int position) {

        // The Yes button checks network and host reachability before sending the check-out, and
        // closes the dialog whatever the outcome. position is passed so a retry after a reload can
        // find the row again. alertDialog now refers to this dialog, replacing any earlier
        // reference.
        LayoutInflater lf = LayoutInflater.from(getActivity());
        View view = lf.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        Button btnNo = (Button) view.findViewById(R.id.btn_negative);
        Button btnYes = (Button) view.findViewById(R.id.btn_positive);
        TextView txtmsg = (TextView) view.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);

        // The rounded dialog drawables are applied only from API 21; older versions keep the
        // layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnYes.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnNo.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            btnYes.setText(getResources().getString(R.string.txt_action_yes));
            imgIcon.setImageResource(R.drawable.icon_alert);
            txtmsg.setText(getResources().getString(R.string.txt_do_check_out_visitor));
        } catch (Exception ex) {
            Log.e("Checked-InVisitor", "" + ex.getMessage());
        }

        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without network or host, any progress dialog is closed and an error message
                // shown; no request is sent.
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        new checkOutVisitor2task(checkOutAction, token, visitorID, visitToken, vstName, position).execute();
                        CommonUtilities.loggedOutFlag = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String msg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), msg, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), msg, false);
                }
                alertDialog.dismiss();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Sends one check-out request. On success it either confirms or starts the hardware sequence;
     * on an invalid id or token it reloads the list once and sends the check-out again from the
     * reloaded first page.
     */
    private class checkOutVisitor2task extends AsyncTask<Void, Void, Void> {

        private final String action, token, visitorID, visitorToken, vstName;
        private int position;
        WebService webService = new WebService();

        checkOutVisitor2task(String action, String token, String visitorID, String visitorToken, String vstName, int position) {
            this.action = action;
            this.token = token;
            this.visitorID = visitorID;
            this.visitorToken = visitorToken;
            this.vstName = vstName;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A new RequestParams keeps keys left over from a list request (sType, sKeyword,
            // iLastId, iLimit) out of the check-out request.
            httpRequest = new RequestParams();
            httpRequest.put("sAction", action);
            httpRequest.put("sToken", token);
            httpRequest.put("iVisitorId", visitorID);
            httpRequest.put("sVisitorToken", visitorToken);

            responseMap = webService.sendRequest(httpRequest);
            // Boolean.parseBoolean gives true only for the text "true", ignoring case, so any
            // other value of "success" counts as a failure.
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The progress dialog opened in onPreExecute stays open on the first invalid-token
            // failure; the reload it starts closes it later.
            if (requestSuccess) {
                CommonUtilities.dismissProgressDialog();
                errorCount = 0;
                // With no linked hardware the confirmation dialog ends the flow, and its OK button
                // reloads the list.
                if (hardwareList.size() == 0) {
                    checkOutMessage = getResources().getString(R.string.txt_visitor_checked_out);
                    checkOutMessage = checkOutMessage.replace("[visitor_name]", vstName);
                    showMessageDialog(checkOutMessage);
                } else {
                    // The name is kept in the field because the unlock and status dialogs opened
                    // later by the hardware sequence read it from there.
                    visitorName = vstName;
                    checkOutQueuedVisitors();
                }
            } else {
                try {
                    // The response map is wrapped in a JSONObject so getString can read "error"; a
                    // missing key throws JSONException and takes the generic error path.
                    JSONObject jsonObject = new JSONObject(responseMap);
                    errorMessage = jsonObject.getString("error");

                    if (errorMessage.equals("Invalid visitor id/token.")) {
                        if (visitorList.size() >= 1) {
                            visitorList.clear();
                        }
                        // Worked sequence: errorCount 0 becomes 1, the list is cleared and
                        // reloaded, and the reload sends the check-out again for the row at the
                        // same index of the new list. If that fails the same way, errorCount
                        // becomes 2 and only a toast is shown. A success sets it back to 0.
                        retryCheckOut = true;
                        errorCount = errorCount + 1;
                        listPosition = position;
                        if (errorCount == 1) {
                            refreshVisitorList();
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_something_went_wrong_please_try_again), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_something_went_wrong_please_try_again), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    CommonUtilities.dismissProgressDialog();
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_something_went_wrong_please_try_again), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    //    Load list all visitor
    public void loadVisitors(String action, String token, String visitorType, String keyword, int lastId, int pageSize, String getType) {
        // Checks network and host first. When either is missing, the scroll offset is rolled back
        // through cancelPageLoad and an error dialog is shown. Example: a scroll raised lastId
        // from 20 to 40 while offline, so lastId returns to 20 and loadingMore to false, and the
        // next scroll asks for 40 again.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetTodayPreVisitor(action, token, visitorType, keyword, lastId, pageSize, getType).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                cancelPageLoad(getType, lastId);
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            cancelPageLoad(getType, lastId);
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    // Undoes the offset step of a scroll page that did not load, so the page can be requested again.
    private void cancelPageLoad(String getType, int pageOffset) {
        // The rollback runs only while lastId still equals the failed offset, so a reset in the
        // meantime is not undone. Example: a refresh set lastId to 0, then a scroll load for 40
        // fails; 0 is not 40, so lastId stays 0.
        if (getType.equalsIgnoreCase("scroll") && lastId == pageOffset) {
            lastId = pageOffset - pageSize;
            loadingMore = false;
        }
    }

    /**
     * Finds the views in the inflated layout. Both the QR scan and walk-in buttons end up hidden,
     * so their listeners in setupListeners can only fire if other code shows the buttons.
     */
    public void bindViews(View view) {
        visitorListView = (ListView) view.findViewById(R.id.list_visitor);
        searchInput = (EditText) view.findViewById(R.id.edt_input_search);
        qrScanButton = (ImageButton) view.findViewById(R.id.img_scan_qr);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        walkInButton = (FloatingActionButton) view.findViewById(R.id.fab_walkin_registration);
        refreshLayout.setVisibility(View.VISIBLE);
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.cl_visitorList);
        noEventText = (TextView) view.findViewById(R.id.tv_no_event);
        searchInput.setHint(getResources().getString(R.string.txt_search_by_visitor_name_id_plateNO_pass));
        noEventLayout = (LinearLayout) view.findViewById(R.id.ll_no_event);

        noDataImage = (ImageView) view.findViewById(R.id.no_data_image);
        noDataImage.setImageResource(R.drawable.icn_no_visitor);
        switch (userType) {
            case "SECADMIN":
            case "SECGUARD":
            case "SECGUARDHS":
                break;
        }
        qrScanButton.setVisibility(View.GONE);
        walkInButton.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Session values are read once. The token and user type kept here are used by every
        // request and role check for the life of this instance.
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> sessionDetails = sessionManager.getUserDetails();
        token = sessionDetails.get("token");
        companyId = sessionDetails.get("companyid");
        userType = sessionDetails.get("usertype");
        String condoId = sessionDetails.get("condoid");

        // Security roles use the condo id as the account id; every other role uses the company id.
        switch (userType) {
            case "SECADMIN":
            case "SECGUARD":
            case "SECGUARDHS":
                accountId = condoId;
                break;
            default:
                accountId = companyId;
                break;
        }
        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        encryptUtils = new BleEncryptUtils();
        // The hardware list is read only here, so a change to the account's hardware takes effect
        // in a new instance of this fragment.
        hardwareList = accountSettings.getInterlinkedHardwares(getActivity());
        // The handler has to exist before any Bluetooth callback posts to it.
        controlHandler = new ControlFrgHandler(this);
    }

    // List adapter for the checked-in visitors
    public class CustomVisitorAdapter extends SimpleAdapter implements Filterable {
        /**
         * Builds every row by hand in getView. The base SimpleAdapter is given empty from and to
         * arrays, so it binds nothing itself, and getItem returns the HashMap rows of the list
         * passed in.
         */
        private Context context;
        private ArrayList<HashMap<String, Object>> visitorData = new ArrayList<>();
        public LayoutInflater inflater = null;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private ArrayList<ProgressBar> photoProgressBars = new ArrayList<>();

        private CustomVisitorAdapter(Context context, List<? extends Map<String, ?>> data, int layout, String[] from, int[] to) {
            super(context, data, layout, from, to);
            this.context = context;
            // The cast keeps a reference to the same ArrayList as visitorList, not a copy.
            visitorData = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row view is inflated only when the ListView has none to recycle; a recycled
            // row brings its ViewHolder through the view tag.
            View vi = convertView;
            final ViewHolder holder;
            try {
                if (vi == null) {
                    vi = inflater.inflate(R.layout.list_item_visitor, null);
                    holder = new ViewHolder();
                    holder.photoView = (ImageView) vi.findViewById(R.id.ivPhoto);
                    holder.nameView = (TextView) vi.findViewById(R.id.tvName);
                    holder.idView = (TextView) vi.findViewById(R.id.tvID);
                    holder.carView = (TextView) vi.findViewById(R.id.tvCar);
                    holder.checkInView = (TextView) vi.findViewById(R.id.tvcheckin);
                    holder.photoProgress = (ProgressBar) vi.findViewById(R.id.pb_photo);
                    holder.checkInLayout = (LinearLayout) vi.findViewById(R.id.llCheckin);
                    holder.passView = (TextView) vi.findViewById(R.id.tvPass);
                    holder.durationView = (TextView) vi.findViewById(R.id.tv_check_in_duration);
                    holder.checkoutIcon = (ImageView) vi.findViewById(R.id.img_security_checkout);
                    holder.checkoutLayout = (LinearLayout) vi.findViewById(R.id.ll_security_checkout);

                    holder.holderImageLoader = ImageLoader.getInstance();
                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    builder.cacheInMemory(true);
                    builder.cacheOnDisk(true);
                    builder.considerExifParams(true);
                    holder.displayOptions = builder.build();
                    vi.setTag(holder);
                    if (photoProgressBars.size() < visitorData.size()) {
                        holder.photoView.setTag(position);
                        photoProgressBars.add(position, holder.photoProgress);
                    }
                } else {
                    holder = (ViewHolder) vi.getTag();
                    if (photoProgressBars.size() < visitorData.size() && photoProgressBars.size() == position) {
                        photoProgressBars.add(position, holder.photoProgress);
                    }
                }
                // Setting all values in listview
                holder.checkInLayout.setVisibility(View.VISIBLE);

                // Both role groups see the check-out area, but only security roles get the
                // check-out icon, so only they can open the confirmation dialog from a row.
                switch (userType) {
                    case "OWNER":
                    case "COMMITTEE":
                    case "STAFF":
                        holder.checkoutLayout.setVisibility(View.VISIBLE);
                        holder.checkoutIcon.setVisibility(View.GONE);
                        break;
                    case "SECADMIN":
                    case "SECGUARD":
                    case "SECGUARDHS":
                        holder.checkoutLayout.setVisibility(View.VISIBLE);
                        holder.checkoutIcon.setVisibility(View.VISIBLE);
                        break;
                }

                // The row map comes from visitorList at this position, with keys as written by
                // GetTodayPreVisitor.
                HashMap<String, Object> result = (HashMap<String, Object>) getItem(position);

                final String photo = (String) result.get("photo");
                final String name = (String) result.get("name");          // visitor name
                final String id = (String) result.get("id");
                final String vehicleNo = (String) result.get("vehicleNo");
                final String checkIn = (String) result.get("checkIn");
                final String gender = (String) result.get("gender");
                final String duration = (String) result.get("checkedInDuration");
                final String visitorPass = (String) result.get("visitorPass");
                final String visitToken = (String) result.get("visitToken");
                final String visitorId = (String) result.get("visitorID");
                final String identityPhoto = (String) result.get("identityPhoto");

                Log.d("Checked-InVisitor", "photo: " + photo);
                boolean isLoad = false;
                // The text "null" is treated like an empty value, because org.json getString
                // returns "null" for a JSON null.
                if (!TextUtils.isEmpty(photo) && !photo.equalsIgnoreCase("null")) {
                    holder.holderImageLoader.displayImage(photo, holder.photoView, holder.displayOptions,
                            new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    holder.photoView.setVisibility(View.GONE);
                                    holder.photoProgress.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    holder.photoView.setVisibility(View.VISIBLE);
                                    holder.photoProgress.setVisibility(View.GONE);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                                    holder.photoView.setVisibility(View.VISIBLE);
                                    holder.photoProgress.setVisibility(View.GONE);
                                    // "M" gives the male placeholder, "F" the female one, and any
                                    // other value the male one.
                                    int placeHolder = gender.equalsIgnoreCase("M") ? R.drawable.default_photo_male_visitor : gender.equalsIgnoreCase("F") ? R.drawable.default_photo_female_visitor : R.drawable.default_photo_male_visitor;
                                    holder.photoView.setImageResource(placeHolder);
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    holder.photoView.setVisibility(View.VISIBLE);
                                    holder.photoProgress.setVisibility(View.GONE);
                                    int placeHolder = gender.equalsIgnoreCase("M") ? R.drawable.default_photo_male_visitor : gender.equalsIgnoreCase("F") ? R.drawable.default_photo_female_visitor : R.drawable.default_photo_male_visitor;
                                    holder.photoView.setImageResource(placeHolder);
                                }
                            });
                    isLoad = true;
                }
                // Cancelling first stops an image still loading for the row this recycled view
                // showed before from replacing the placeholder.
                if (!isLoad) {
                    holder.holderImageLoader.cancelDisplayTask(holder.photoView);
                    holder.photoView.setVisibility(View.VISIBLE);
                    holder.photoProgress.setVisibility(View.GONE);
                    if (gender.equalsIgnoreCase("M")) {
                        holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                    } else if (gender.equalsIgnoreCase("F")) {
                        holder.photoView.setImageResource(R.drawable.default_photo_female_visitor);
                    } else {
                        holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                    }
                }

                // The listener captures this row's visit token, visitor id, name and position, so
                // it acts on the row it was bound with.
                holder.checkoutIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCheckOutConfirmDialog(visitToken, visitorId, name, position);
                    }
                });

                identityPhotoUrl = identityPhoto;

                // Only owner, committee and staff roles can tap the photo to open the identity
                // photo in ShowImageByUrlActivity; security roles get no photo listener here.
                switch (userType) {
                    case "OWNER":
                    case "COMMITTEE":
                    case "STAFF":
                        holder.photoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // An empty or "null" identity photo URL shows the no-photo
                                    // dialog instead of opening the viewer.
                                    if (identityPhoto.equalsIgnoreCase("") || identityPhoto.equals("null") || identityPhoto == null) {
                                        showNoPhotoDialog();
                                    } else {
                                        Intent intent = new Intent(getActivity(), ShowImageByUrlActivity.class);
                                        intent.putExtra("url", identityPhoto);
                                        intent.putExtra("from", "vstChckIn");
                                        VisitorCheckedInNewFragment.this.startActivity(intent);
                                        getActivity().overridePendingTransition(0, 0);
                                    }
                                } catch (Exception ex) {
                                    Log.e("Checked-InVisitor", "Error : " + ex.getMessage());
                                }
                            }
                        });
                        break;
                    case "SECGUARD":
                    case "SECGUARDHS":
                    case "SECADMIN":
                        break;
                }

                holder.nameView.setText(name);

                // Each empty text field is shown as "-". Any exception while binding is caught
                // below, and the row is returned as far as it was bound.
                if (id.equalsIgnoreCase("") || id.equalsIgnoreCase(null)) {
                    String idDash = "-";
                    holder.idView.setText(idDash);
                } else {
                    holder.idView.setText(id);
                    Log.d("Checked-InVisitor", "getView1: " + id);
                }

                if (vehicleNo.equalsIgnoreCase("") || vehicleNo.equalsIgnoreCase(null)) {
                    String vehicleNoDash = "-";
                    holder.carView.setText(vehicleNoDash);
                } else {
                    holder.carView.setText(vehicleNo);
                }

                if (checkIn.equalsIgnoreCase("") || checkIn.equalsIgnoreCase(null)) {
                    String checkInNo = "-";
                    holder.checkInView.setText(checkInNo);
                } else {
                    holder.checkInView.setText(checkIn);
                }

                if (duration.equalsIgnoreCase("") || duration.equalsIgnoreCase(null)) {
                    String checkInDuration = "-";
                    holder.durationView.setText(checkInDuration);
                } else {
                    holder.durationView.setText(duration);
                    Log.d("Checked-InVisitor", "getView1: " + duration);
                }

                if (visitorPass.equalsIgnoreCase("") || visitorPass.equalsIgnoreCase(null)) {
                    String vPass = "-";
                    holder.passView.setText(vPass);
                } else {
                    holder.passView.setText(visitorPass);
                    Log.d("Checked-InVisitor", "getView2: " + visitorPass);
                }
            } catch (Exception ex) {
                Log.e("Checked-InVisitor", "Error :" + ex.getMessage());
            }
            return vi;
        }

        /**
         * One per inflated row, stored as the view tag. Each holds its own image options with
         * memory and disk caching and EXIF orientation turned on.
         */
        private class ViewHolder {
            ImageView photoView;
            TextView nameView, idView, carView, checkInView, durationView, passView;
            ProgressBar photoProgress;
            LinearLayout checkInLayout, checkoutLayout;
            ImageLoader holderImageLoader;
            DisplayImageOptions displayOptions;
            ImageView checkoutIcon;
        }
    }

    // Loads a page of checked-in visitors
    private class GetTodayPreVisitor extends AsyncTask<Void, Void, Void> {
        /**
         * refreshMode "first" uses the inline loading indicator; "refresh", "search" and "scroll"
         * use the shared progress dialog. lastId is this request's own offset, which onPostExecute
         * uses to tell a first page from a later one.
         */
        private final String action, token, keyword, type, refreshMode;
        private final int lastId, limit;
        /**
         * Rows of this page only. They are added to visitorList in onPostExecute on the main
         * thread.
         */
        private final ArrayList<HashMap<String, Object>> pageRows = new ArrayList<>();
        WebService webService = new WebService();

        GetTodayPreVisitor(String action, String token, String type, String keyword, int lastId, int limit, String refreshMode) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.keyword = keyword;
            this.lastId = lastId;
            this.limit = limit;
            this.refreshMode = refreshMode;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // iLastId is the row offset and iLimit the page size, which the calls here always pass
            // as 20.
            httpRequest.put("sAction", action);
            httpRequest.put("sToken", token);
            httpRequest.put("sType", type);
            httpRequest.put("sKeyword", keyword);
            httpRequest.put("iLastId", lastId);
            httpRequest.put("iLimit", limit);

            responseMap = webService.sendRequest(httpRequest);
            // The same rule as the check-out task: only "true", in any case, counts as success.
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            // Rows are collected here, in the background, and appended to visitorList in
            // onPostExecute, where the adapter is notified.
            if (requestSuccess) {
                //get API response
                try {
                    dataArray = new JSONArray(responseMap.get("data").toString());
                    // loadedCount grows by the length of the whole page array. The scroll listener
                    // compares it with the number of rows in the list.
                    loadedCount = loadedCount + dataArray.length();
                    // loops through JSON array getting all the json objects
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject jsData = dataArray.getJSONObject(i);
                        visitorId = jsData.getString("id");
                        visitorFullName = jsData.getString("name");
                        gender = jsData.getString("gender");
                        photoUrl = jsData.getString("photo");

                        identityPhotoUrl = jsData.getString("identityPhoto");
                        visitorStatusText = jsData.getString("status");
                        identityType = jsData.getString("identityType");
                        identityNo = jsData.getString("identityNo");
                        vehicleType = jsData.getString("vehicleType");
                        vehicleNo = jsData.getString("vehicleNo");
                        visitTime = jsData.getString("visitTime");
                        checkInTime = jsData.getString("checkIn");
                        checkOutTime = jsData.getString("checkOut");
                        checkedInDuration = jsData.getString("checkedInDuration");
                        visitorPass = jsData.getString("visitorPass");
                        visitToken = jsData.getString("visitToken");

                        Log.d("Checked-InVisitor", "doInBackground1: " + visitorFullName);
                        Log.d("Checked-InVisitor", "doInBackground2: " + visitorPass);
                        Log.d("Checked-InVisitor", "doInBackground3: " + checkedInDuration);
                        Log.d("Checked-InVisitor", "doInBackground4: " + visitToken);

                        // one row of the visitor list
                        HashMap<String, Object> map = new HashMap<>();
                        // Two id keys: "visitorID" holds the visitor id sent back on check-out and
                        // used to open the profile, while "id" holds the identity number shown in
                        // the row's id column.
                        map.put("visitorID", visitorId);
                        map.put("id", identityNo);
                        map.put("name", visitorFullName);
                        map.put("status", visitorStatus);
                        map.put("checkIn", checkInTime);
                        map.put("gender", gender);
                        map.put("photo", photoUrl);
                        map.put("vehicleNo", vehicleNo);
                        map.put("visitorPass", visitorPass);
                        map.put("checkedInDuration", checkedInDuration);
                        map.put("visitToken", visitToken);

                        map.put("identityPhoto", identityPhotoUrl);

                        //Add the visitor to the list
                        pageRows.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("Checked-InVisitor", "Fail to catch json data. ");
                }

            } else {
                Log.e("Checked-InVisitor", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // During a check-out retry, the check-out's progress dialog is still open, so no
            // second loader is shown; onPostExecute then closes that dialog, and the retried
            // check-out opens its own.
            if (!retryCheckOut) {
                if (refreshMode.equalsIgnoreCase("first")) {
                    CommonUtilities.showLoader(loadingIndicator);
                } else {
                    if (isAdded()) {
                        CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
                    }
                }
            }
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Hides whichever loader onPreExecute chose for this mode.
            if (refreshMode.equalsIgnoreCase("first")) {
                CommonUtilities.hideLoader(loadingIndicator);
            } else {
                CommonUtilities.dismissProgressDialog();
            }

            // A detached fragment has no views or resources to update, so the result is dropped.
            if (isAdded()) {
                if (requestSuccess) {
                    visitorList.addAll(pageRows);
                    refreshLayout.setVisibility(View.VISIBLE);
                    coordinatorLayout.setVisibility(View.VISIBLE);
                    noEventLayout.setVisibility(View.GONE);
                    // Offset 0 marks a first page: the keyword is kept for later scroll pages and
                    // a new adapter is built over visitorList. A later page only notifies the
                    // existing adapter.
                    if (lastId == 0) {
                        searchKeyword = keyword;
                        try {
                            if (getActivity() != null) {
                                visitorAdapter = new CustomVisitorAdapter(getActivity(), visitorList,
                                        R.layout.list_item_visitor, new String[0], new int[0]);
                                visitorListView.setAdapter(visitorAdapter);
                                visitorListView.setTextFilterEnabled(true);
                                visitorAdapter.notifyDataSetChanged();

                                // Open the visitor profile on item click
                                visitorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                                        // Taps are ignored unless rowTapAllowed is set.
                                        // It is cleared before navigating, so further taps do
                                        // nothing until something sets it again.
                                        if (CommonUtilities.rowTapAllowed) {
                                            CommonUtilities.rowTapAllowed = false;
                                            try {
                                                // prepareNavigation runs with the role before the
                                                // profile screen is added.
                                                CommonUtilities.prepareNavigation(getActivity(), userType);
                                                HashMap<String, Object> item = (HashMap<String, Object>) visitorAdapter.getItem(position);
                                                String vID = (String) item.get("visitorID");

                                                // The profile screen is added and this one hidden.
                                                // The back stack name "VisitorProfileFragment" is
                                                // one of the names the toolbar back button checks.
                                                nextFragment = new VisitorProfileFragment();
                                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                                Bundle bundle = new Bundle();
                                                bundle.putString("ID", vID);
                                                bundle.putString("caller", "CheckInVisitor");
                                                nextFragment.setArguments(bundle);

                                                FragmentTransaction ft = fragmentManager.beginTransaction();
                                                ft.add(R.id.frame_container, nextFragment);
                                                ft.hide(VisitorCheckedInNewFragment.this);
                                                ft.addToBackStack("VisitorProfileFragment");
                                                ft.commit();

                                            } catch (Exception ex) {
                                                Log.d("Checked-InVisitor", ex.getMessage());
                                            }
                                        } else {
                                            Log.d("Robin", "flag disable");
                                        }
                                    }
                                });

                                // Sends the check-out again for the row at listPosition of the
                                // reloaded list, using the fragment's token rather than the task's
                                // own.
                                if (retryCheckOut) {
                                    HashMap<String, Object> item = visitorList.get(listPosition);
                                    String visitTokenItem = (String) item.get("visitToken");
                                    String visitorIdItem = (String) item.get("visitorID");
                                    String visitorNameItem = (String) item.get("name");

                                    new checkOutVisitor2task(checkOutAction, VisitorCheckedInNewFragment.this.token, visitorIdItem, visitTokenItem, visitorNameItem, listPosition).execute();
                                    retryCheckOut = false;
                                }
                            }

                        } catch (Exception ex) {
                            Log.e("Checked-InVisitor", "Error :" + ex.getMessage());
                        }
                    } else {
                        visitorAdapter.notifyDataSetChanged();
                    }
                    loadingMore = false;
                } else {
                    // An empty page past the end keeps loadingMore set, so scrolling does not ask again.
                    if (!"No Record".equals(responseMap.get("error")))
                        cancelPageLoad(refreshMode, lastId);
                    // No row received since the last reset shows the empty state, with the search
                    // text when the load came from a search.
                    if (loadedCount == 0) {
                        refreshLayout.setVisibility(View.GONE);
                        coordinatorLayout.setVisibility(View.VISIBLE);
                        noEventLayout.setVisibility(View.VISIBLE);
                        if (searchByKeyword) {
                            noEventText.setText(getResources().getString(R.string.txt_no_check_in_search));
                        } else {
                            noEventText.setText(getResources().getString(R.string.txt_no_check_in));
                        }
                    } else if (limit == 1) {
                        refreshLayout.setVisibility(View.VISIBLE);
                        coordinatorLayout.setVisibility(View.VISIBLE);
                        noEventLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    //    === Check out Message dialog ======
    public void showMessageDialog(String msg) {
        // Confirmation dialog after a check-out. Its OK button clears the list and reloads from
        // offset 0 in "refresh" mode, so the visitor just checked out drops out of the list.
        LayoutInflater lf = LayoutInflater.from(getActivity());
        View view = lf.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        TextView txtmsg = (TextView) view.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            imgIcon.setImageResource(R.drawable.dialog_icon_thick);
            txtmsg.setText(msg);
        } catch (Exception ex) {
            Log.e("Checked-InVisitor", "" + ex.getMessage());
        }

        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

                if (visitorList.size() >= 1) {
                    visitorList.clear();
                }
                lastId = 0;
                loadedCount = 0;
                loadVisitors(listAction, token, "CHECKED_IN", "", lastId, pageSize, "refresh");
            }
        });
    }

    public void hideKeyboard(View view) {
        // Hides the soft keyboard for the window that holds the given view.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    //=== Dialog offering to unlock the gate or lock after check out ======
    public void showUnlockDialog(String visitorName) {

        // Offered after a check-out that has linked hardware, and after each unlock attempt or
        // failure. Yes runs the whole hardware sequence again, and Close reloads the list from
        // offset 0.
        LayoutInflater lf = LayoutInflater.from(getActivity());
        View view = lf.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);
        Button btnNo = (Button) view.findViewById(R.id.btn_negative);
        Button btnYes = (Button) view.findViewById(R.id.btn_positive);
        TextView txtmsg = (TextView) view.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnYes.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnNo.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            imgIcon.setImageResource(R.drawable.dialog_icon_thick);
            // "DOOR", set for BLE2 hardware, gets the gate label; any other value gets the
            // lock-reader label.
            String unlockText = unlockType.equals("DOOR") ? getActivity().getResources().getString(R.string.txt_action_unlock_gate) :
                    getActivity().getResources().getString(R.string.txt_action_unlock_lockReader);
            btnYes.setText(unlockText);
            btnNo.setText(getResources().getString(R.string.txt_close));
            txtmsg.setText(getResources().getString(R.string.txt_visitor_checked_out).replace("[visitor_name]", visitorName));
        } catch (Exception ex) {
            Log.e("Checked-InVisitor", "" + ex.getMessage());
        }

        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(true);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The receiver and service of a gate unlock are kept for 1 s after the command is
                // written, and while both are still held, Yes only shows a toast and leaves the
                // dialog open.
                if (gattReceiverRegistered && serviceBound)
                    Toast.makeText(getActivity(), "Gate is still open, please wait for a few seconds before trying again", Toast.LENGTH_LONG).show();
                else {
                    alertDialog.dismiss();
                    checkOutQueuedVisitors();
                }
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

                if (visitorList.size() >= 1) {
                    visitorList.clear();
                }
                lastId = 0;
                loadedCount = 0;
                loadVisitors(listAction, token, "CHECKED_IN", "", lastId, pageSize, "refresh");
            }
        });
    }

    private void checkOutQueuedVisitors() {
        // Each entry with action "CHECKOUT" starts an unlock: BLE2 entries scan for macAddress,
        // and any other type searches for serialNo as the display name, with name as the fallback
        // name, pairingCode as the pairing password and password as the connect password. An entry
        // with another action shows the confirmation only when it is the last entry and no dialog
        // is showing. Example: [BLE2 CHECKOUT, other ENTRY] starts the gate search, whose dialog
        // is still showing when the second entry is reached, so no confirmation is added.
        for (int i = 0; i < hardwareList.size(); i++) {
            HashMap<String, Object> hardwareItem = hardwareList.get(i);

            String action = (String) hardwareItem.get("action");
            String type = (String) hardwareItem.get("type");
            String name = (String) hardwareItem.get("name");
            String serialNo = (String) hardwareItem.get("serialNo");
            String model = (String) hardwareItem.get("model");
            final String macAddress = (String) hardwareItem.get("macAddress");
            Log.d("Checked-InVisitor", "getInterlinkHardware: " + macAddress);
            final String password = (String) hardwareItem.get("password");
            String pairingCode = (String) hardwareItem.get("pairingCode");


            if (type.equals("BLE2")) {
                if (action.equals("CHECKOUT")) {
                    unlockType = "DOOR";
                    initBluetoothAdapter(macAddress);
                } else {
                    // alertDialog must be non-null here; the confirmation dialog opened before the
                    // check-out has set it.
                    if (!alertDialog.isShowing() && i == hardwareList.size() - 1) {
                        checkOutMessage = getResources().getString(R.string.txt_visitor_checked_out);
                        checkOutMessage = checkOutMessage.replace("[visitor_name]", visitorName);
                        showMessageDialog(checkOutMessage);
                    }
                }
            } else {
                if (action.equals("CHECKOUT")) {
                    unlockType = "LOCK";
                    initBleAndSearch(serialNo, name, pairingCode, password);
                } else {
                    if (!alertDialog.isShowing() && i == hardwareList.size() - 1) {
                        checkOutMessage = getResources().getString(R.string.txt_visitor_checked_out);
                        checkOutMessage = checkOutMessage.replace("[visitor_name]", visitorName);
                        showMessageDialog(checkOutMessage);
                    }
                }
            }
        }
    }

    public void onOpenDoorFailed() {
        // Reached through handler message -6688 when the lock operation reports failure.
        Log.d("Checked-InVisitor", "open door failed");
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        showBluetoothOffDialog();
    }

    private void showBluetoothOffDialog() {

        // Used when Bluetooth is off, when the lift service fails to initialize and when a lock
        // operation fails. "Try again" reopens the unlock dialog instead of retrying directly.
        LayoutInflater lf = LayoutInflater.from(getActivity());
        View view = lf.inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);
        Button btnTry = (Button) view.findViewById(R.id.btn_ok);
        TextView txtmsg = (TextView) view.findViewById(R.id.tv_title);
        TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg);

        btnTry.setAllCaps(false);
        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnTry.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            imgIcon.setImageResource(R.drawable.icn_error);
            txtmsg.setTypeface(Typeface.DEFAULT_BOLD);
            txtmsg.setText(getResources().getString(R.string.txt_connection_failed));
            tvMsg.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            btnTry.setText(getResources().getString(R.string.txt_try_again));
        } catch (Exception ex) {
            Log.e("Checked-InVisitor", "" + ex.getMessage());
        }

        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        btnTry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                showUnlockDialog(visitorName);
            }
        });
    }

    //    function that using bluetooth
    private void initBluetoothAdapter(String macAddress) {
        // A null adapter means the device has no Bluetooth; only a toast is shown and no search
        // starts.
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
        } else {
            if (bluetoothAdapter.isEnabled()) {
                // The MAC is stored and passed to the encryption helper before scanning, because
                // the command written later is built from it.
                deviceAddress = macAddress;
                encryptUtils.initWithMac(deviceAddress);
                startDoorSearch();
            } else {
                // With Bluetooth turned off, the connection-failed dialog asks the user to turn it
                // on and try again.
                showBluetoothOffDialog();
            }
        }
    }

    private void startDoorSearch() {
        // Each search gets a new Handler and new result lists, and new callbacks and scanner
        // settings for the current deviceAddress.
        uiHandler = new Handler();
        rssiList = new ArrayList<>();
        if (Build.VERSION.SDK_INT < 21)
            scanRecords = new ArrayList<>();
        else
            scanResults = new ArrayList<>();
        initScanCallbacks();
        initLeScanner();
        searchCancelled = false;
        scanning = true;
        // The searching dialog's Cancel button is the user's way to stop this search; it sets
        // searchCancelled and stops the scan.
        showStatusDialog("SEARCHING_GATE", deviceAddress);
        // The 24 s hang timer starts before scanning and stays on through the connection phase
        // until a success, a failure path or a cancel stops it.
        startHangTimer();
        toggleLeScan(true);
    }

    private void startHangTimer() {
        // Worked timing: scan checks run at 5, 11 and 18 s, so a scan that never finds the gate
        // gives up at 18 s. The 24 s limit therefore mostly bounds a gate found late whose
        // connection then stalls.
        long hangPeriod = 24000;
        Log.d("Checked-InVisitor", "hang period: " + hangPeriod);
        hangTimer = new CountDownTimer(hangPeriod, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // On expiry the attempt is ended: dialog closed, scan timing reset, receiver and
                // service released if held, and a failure toast shown.
                if (alertDialog != null && alertDialog.isShowing())
                    alertDialog.dismiss();
                resetScanTimeout();
                if (isAdded()) {
                    if (gattReceiverRegistered) {
                        Log.d("Checked-InVisitor", "unregister gatt from bluetooth hang timer");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d("Checked-InVisitor", "unbind service from bluetooth hang timer");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }.start();
    }

    private void initScanCallbacks() {
        // Below API 21 the callback gets every advertising device, so it compares the address
        // itself. From API 21 the scan filter already limits results to deviceAddress, and the
        // callback checks it again.
        if (Build.VERSION.SDK_INT < 21) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // A match stops the scan, which also makes the pending retry check see
                    // scanning as false and do nothing, and then binds the lift service to
                    // connect.
                    if (device.getAddress().equals(deviceAddress)) {
                        Log.d("Checked-InVisitor", "device " + deviceAddress + " found");
                        toggleLeScan(false);
                        bindLiftService();
                    }
                }
            };
        } else {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    if (result.getDevice().getAddress().equals(deviceAddress)) {
                        Log.d("Checked-InVisitor", "device " + deviceAddress + " found");
                        toggleLeScan(false);
                        bindLiftService();
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }

                @Override
                public void onScanFailed(int errorCode) {
                    Log.d("Checked-InVisitor", "Scan fail" + String.valueOf(errorCode));
                    // A failed scan shows GATE_NOT_FOUND unless the user already cancelled.
                    if (searchCancelled) {
                        Log.d("Checked-InVisitor", "cancel searching");
                        return;
                    }

                    if (isAdded()) {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        Log.d("Checked-InVisitor", "found not found: ");
                        showStatusDialog("GATE_NOT_FOUND", deviceAddress);
                    }
                }
            };
        }
    }

    private void initLeScanner() {
        // Only API 21 and later use BluetoothLeScanner, in low-latency mode with a filter on the
        // single gate address.
        if (Build.VERSION.SDK_INT >= 21) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            scanFilters = new ArrayList<>();
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setDeviceAddress(deviceAddress)
                    .build();
            scanFilters.add(scanFilter);
        }
    }

    private void toggleLeScan(boolean enable) {
        // Starting posts a check after scanPeriod ms. If the gate is still not found then, the
        // scan restarts up to two times with a period 1 s longer each time; after that it stops
        // and reports GATE_NOT_FOUND.
        if (enable) {
            Log.d("Checked-InVisitor", "scanning, scan period: " + scanPeriod);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scanning) {
                        // Example: first check at 5 s gives retryCount 1 and a 6 s period; the
                        // next at 11 s gives retryCount 2 and a 7 s period; at 18 s retryCount is
                        // 2 and the search gives up.
                        if (retryCount < 2) {
                            retryCount++;
                            scanPeriod = scanPeriod + 1000;
                            Log.d("Checked-InVisitor", "retry search count: " + retryCount);
                            if (!searchCancelled)
                                toggleLeScan(false);
                            toggleLeScan(true);
                        } else {
                            if (!searchCancelled)
                                toggleLeScan(false);
                            if (alertDialog != null && alertDialog.isShowing())
                                alertDialog.dismiss();
                            cancelHangTimer();
                            resetScanTimeout();
                            if (gattReceiverRegistered) {
                                Log.d("Checked-InVisitor", "unregister gatt from service connection timeout timer");
                                getActivity().unregisterReceiver(gattReceiver);
                                gattReceiverRegistered = false;
                            }
                            if (serviceBound) {
                                Log.d("Checked-InVisitor", "unbind service from service connection timeout timer");
                                getActivity().unbindService(serviceConnection);
                                serviceBound = false;
                            }
                            showStatusDialog("GATE_NOT_FOUND", deviceAddress);
                        }
                    }
                }
            }, scanPeriod);
            scanning = true;
            if (Build.VERSION.SDK_INT < 21) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                if (leScanner != null)
                    leScanner.startScan(scanFilters, scanSettings, scanCallback);
            }
        } else if (scanning) {
            // Stopping runs only while scanning is true, so repeated stop calls do nothing. The
            // stop call to the platform is skipped when the adapter is off.
            Log.d("Checked-InVisitor", "stop scanning");
            scanning = false;
            if (bluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT < 21) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                } else {
                    if (leScanner != null)
                        leScanner.stopScan(scanCallback);
                }
            }
        }
    }

    private void resetScanTimeout() {
        // Puts retries and period back to their starting values so the next search starts with a 5
        // s check again.
        retryCount = 0;
        scanPeriod = 5000;
    }

    private void cancelHangTimer() {
        Log.d("Checked-InVisitor", "cancel hang timer");
        // Safe to call before any search: hangTimer is null until the first gate search.
        if (hangTimer != null) {
            hangTimer.cancel();
        }
    }

    private void showStatusDialog(final String deviceType, String door) {
        // deviceType is a status key, not a device type: "SEARCHING", "DOOR_NOT_FOUND" and
        // "DENIED" for locks, "SEARCHING_GATE" and "GATE_NOT_FOUND" for gates. door is put into
        // the not-found texts. An unknown key leaves the icon, text and button label as the layout
        // sets them.
        String msg = "";
        LayoutInflater lf = LayoutInflater.from(getActivity());
        View view = lf.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        TextView txtmsg = (TextView) view.findViewById(R.id.tv_msg);

        btnOk.setAllCaps(false);
        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            if (deviceType.equalsIgnoreCase("SEARCHING")) {
                imgIcon.setImageResource(R.drawable.icn_more_door_access);
                txtmsg.setText(getResources().getString(R.string.txt_searching_for_door));
                msg = getResources().getString(R.string.txt_action_cancel);
                btnOk.setText(msg);
            } else if (deviceType.equalsIgnoreCase("DOOR_NOT_FOUND")) {
                imgIcon.setImageResource(R.drawable.icon_alert);
                txtmsg.setText(getResources().getString(R.string.txt_door_not_found).replace("[door_name]", door));
                msg = getResources().getString(R.string.txt_action_ok).toUpperCase();
                btnOk.setText(msg);
            } else if (deviceType.equalsIgnoreCase("DENIED")) {
                imgIcon.setImageResource(R.drawable.icon_alert);
                txtmsg.setText(getResources().getString(R.string.txt_access_denied));
                msg = getResources().getString(R.string.txt_action_back);
                btnOk.setText(msg);
            } else if (deviceType.equalsIgnoreCase("SEARCHING_GATE")) {
                imgIcon.setImageResource(R.drawable.icn_more_door_access);
                txtmsg.setText(getResources().getString(R.string.txt_searching_barrier_gate));
                msg = getResources().getString(R.string.txt_action_cancel);
                btnOk.setText(msg);
            } else if (deviceType.equalsIgnoreCase("GATE_NOT_FOUND")) {
                imgIcon.setImageResource(R.drawable.icon_alert);
                txtmsg.setText(getResources().getString(R.string.txt_barrier_gate_not_found).replace("[gate_name]", door));
                msg = getResources().getString(R.string.txt_action_ok).toUpperCase();
                btnOk.setText(msg);
            }
        } catch (Exception ex) {
            Log.e("Checked-InVisitor", "" + ex.getMessage());
        }

        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

                // Cancelling a lock search stops the BluetoothManagerBLE scan and drops any open
                // connection. searchCancelled keeps the scan-finished callback from showing
                // DOOR_NOT_FOUND.
                if (deviceType.equalsIgnoreCase("SEARCHING")) {
                    if (bleManager != null) {
                        Log.d("Checked-InVisitor", "stop scan");
                        searchCancelled = true;
                        bleManager.stopScan2();
                        if (bleManager.isConnected())
                            bleManager.disconnect(true);
                    }
                } else if (deviceType.equalsIgnoreCase("SEARCHING_GATE")) {
                    // Cancelling a gate search stops the hang timer and resets scan timing first,
                    // so no timeout toast follows.
                    Log.d("Checked-InVisitor", "stop scan");
                    cancelHangTimer();
                    resetScanTimeout();
                    // When the GATT link is already up, the lift service is disconnected, the
                    // receiver and service released, and the connect timeout cancelled.
                    if (gattConnected) {
                        liftService.disconnect();
                        if (gattReceiverRegistered) {
                            Log.d("Checked-InVisitor", "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d("Checked-InVisitor", "unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                        if (connectTimer != null)
                            connectTimer.cancel();
                    }
                    // Set before the scan stops so a scan failure reported afterwards is ignored.
                    searchCancelled = true;
                    toggleLeScan(false);
                } else if (deviceType.equalsIgnoreCase("GATE_NOT_FOUND")) {
                    // Dismissing the not-found message resets the scan timing so a new attempt
                    // from the unlock dialog starts fresh.
                    cancelHangTimer();
                    resetScanTimeout();
                }
                // Every button of this dialog returns the user to the unlock dialog.
                showUnlockDialog(visitorName);
            }
        });
    }

    //Set refresh
    public void refreshVisitorList() {
        // Resets the offset, the row count, the search state and the search field, then loads page
        // 0 in "refresh" mode. retryCheckOut is left as it is, so a refresh started by a failed
        // check-out still sends the retry.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                refreshLayout.setRefreshing(true);
                visitorList.clear();
                lastId = 0;
                loadedCount = 0;
                searchByKeyword = false;
                searchInput.setText("");
                searchInput.setHint(getResources().getString(R.string.txt_search_by_visitor_name_id_plateNO_pass));
                new GetTodayPreVisitor(listAction, token, "CHECKED_IN", "", lastId, pageSize, "refresh").execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
        // The load runs asynchronously, so the swipe spinner is cleared right away and the
        // progress dialog of "refresh" mode shows progress instead.
        refreshLayout.setRefreshing(false);
    }

    public void searchVisitors() {
        // Set before the network check, so even a search that could not be sent changes the
        // empty-state text used by the next load.
        searchByKeyword = true;
        // The keyword comes from the search field and is sent as sKeyword; an empty field sends an
        // empty keyword.
        String keyword = searchInput.getText().toString();
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                visitorList.clear();
                lastId = 0;
                loadedCount = 0;
                new GetTodayPreVisitor(listAction, token, "CHECKED_IN", keyword, lastId, pageSize, "search").execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    public void setupListeners() {
        // Enter on a key-down event starts the search and closes the keyboard; the event is
        // consumed only then.
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    searchVisitors();
                    hideKeyboard(view);
                    return true;
                }
                return false;
            }
        });
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });
        // Returning false lets the ListView handle scrolling and clicks as usual after the
        // keyboard is closed.
        visitorListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        qrScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtilities.prepareNavigation(getActivity(), userType);
                SecurityHomeActivityBM.previousFragmentTag = "TabVisitorFragment";
                Fragment nextFragment;
                // API 23 and later get ScanQRcodeFragment2; older versions get ScanQRcodeFragment.
                if (Build.VERSION.SDK_INT >= 23) {
                    nextFragment = new ScanQRcodeFragment2();
                } else {
                    nextFragment = new ScanQRcodeFragment();
                }

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(R.id.frame_container, nextFragment);
                ft.hide(VisitorCheckedInNewFragment.this);
                ft.addToBackStack("Checked-InVisitor");
                ft.commit();
            }
        });

        walkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtilities.prepareNavigation(getActivity(), userType);
                SecurityHomeActivityBM.previousFragmentTag = "TabVisitorFragment";
                nextFragment = new RegisterWalkInVisitorNew1();

                if (nextFragment != null) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.add(R.id.frame_container, nextFragment);
                    ft.hide(VisitorCheckedInNewFragment.this);
                    ft.addToBackStack("Checked-InVisitor");
                    ft.commit();
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshVisitorList();
            }
        });

        visitorListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page when the end of a full page is reached
                if (loadedCount >= totalItemCount) {
                    // A page is requested only when all received rows are in the list, there are
                    // more rows than fit on screen, the last row is visible, the row count is a
                    // multiple of 20 and no load is pending. Example: 40 rows with 8 visible from
                    // 32, so 32 + 8 = 40 and lastId goes from 20 to 40. A short page, say 13 rows
                    // making 53, fails the multiple-of-20 test and loading ends there.
                    if (totalItemCount > visibleItemCount) {
                        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                            if (totalItemCount % 20 == 0) {
                                if (!loadingMore) {
                                    loadingMore = true;
                                    lastId = lastId + 20;
                                    loadVisitors(listAction, token, "CHECKED_IN", searchKeyword, lastId, pageSize, "scroll");
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    int pageFlag;
    /**
     * Created when the first page arrives and kept over visitorList, so later pages only need
     * notifyDataSetChanged.
     */
    private VisitorCheckedInNewFragment.CustomVisitorAdapter visitorAdapter;

    public void showNoPhotoDialog() {
        // Shown when a photo is tapped but the row has no identity photo; OK only closes it.
        LayoutInflater lf = LayoutInflater.from(getActivity());
        View view = lf.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        TextView txtmsg = (TextView) view.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            imgIcon.setImageResource(R.drawable.icon_alert);
            txtmsg.setText(getResources().getString(R.string.txt_no_photo_captured));
        } catch (Exception ex) {
            Log.e("Checked-InVisitor", "" + ex.getMessage());
        }

        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    private void bindLiftService() {
        // Clears the state of any earlier connection before this attempt, so the registration and
        // bind below always run.
        connectTimer = null;
        gattConnected = false;
        serviceTicking = false;
        serviceBound = false;
        gattReceiverRegistered = false;
        writeCharacteristic = null;
        gattCharacteristics = null;
        Log.d("Checked-InVisitor", "trying to connect");
        if (!gattReceiverRegistered) {
            Log.d("Checked-InVisitor", "register gatt");
            // The receiver is registered before the bind, so broadcasts that follow the connect
            // started in onServiceConnected are caught.
            CommonUtilities.registerAppReceiver(getActivity(), gattReceiver, buildGattIntentFilter());
            gattReceiverRegistered = true;
        }
        if (!serviceBound) {
            Log.d("Checked-InVisitor", "bind service");
            Intent gattServiceIntent = new Intent(getActivity(), BLELiftService.class);
            // BIND_AUTO_CREATE creates the service if it is not running. serviceConnection then
            // connects to deviceAddress.
            getActivity().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    //    Bluetooth function
    private void onConnectResult(boolean isSuccess) {
        // The connecting flag is cleared on either outcome. Only a success goes on to the lock
        // operation.
        bleManager.setConnecting(false);
        if (isSuccess) {
            connectBioBusiness();
        }
    }

    private void onGattUnlockResult(boolean unlockSuccess) {
        // Handles the result of the lock operation started in connectBioBusiness. Success sends
        // 6688, schedules 8787 for 5 s later to drop the connection, and offers the unlock dialog
        // again; failure sends -6688, which opens the connection-failed dialog.
        if (unlockSuccess) {
            controlHandler.obtainMessage(6688).sendToTarget();
            controlHandler.sendMessageDelayed(controlHandler.obtainMessage(8787), 5000);
            alertDialog.dismiss();
            showUnlockDialog(visitorName);
        } else {
            controlHandler.obtainMessage(-6688).sendToTarget();
        }
    }

    private void onGattServicesReady() {
        // unlocking is true from here until the 1 s release timer below finishes.
        unlocking = true;
        cancelHangTimer();
        resetScanTimeout();
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        // The command is built by the encryption helper that initBluetoothAdapter set up with the
        // gate MAC, and is written to the characteristic found in gattReceiver.
        liftService.writeCharacteristic(writeCharacteristic, encryptUtils.buildEncryptedCommand("1"));
        // The unlock dialog opens while the receiver and service are still held, so its Yes button
        // shows the wait toast for this 1 s.
        showUnlockDialog(visitorName);
        // Release the GATT receiver and service shortly after the unlock command
        CountDownTimer closeGattTimer = new CountDownTimer(1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // The flags guard the release, because another path may already have released the
                // receiver and service.
                if (gattReceiverRegistered) {
                    Log.d("Checked-InVisitor", "unregister gatt");
                    getActivity().unregisterReceiver(gattReceiver);
                    gattReceiverRegistered = false;
                }
                if (serviceBound) {
                    Log.d("Checked-InVisitor", "unbind service");
                    getActivity().unbindService(serviceConnection);
                    serviceBound = false;
                }
                unlocking = false;
            }
        }.start();
    }

    private void connectMa300(final String password) {
        // Each connect task reports through onPostExecute to onConnectResult, which clears the
        // connecting flag and starts the lock operation on success.
        new MA300ConnectAsyncTask(getActivity(), selectedDevice, password) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                VisitorCheckedInNewFragment.this.onConnectResult(result);
            }
        }.execute();
    }

    private void connectIx8() {
        new IX8ConnectAsyncTask(getActivity(), selectedDevice) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                VisitorCheckedInNewFragment.this.onConnectResult(result);
            }
        }.execute();
    }

    private void connectBioDevice(final String pairPwd, final String connectPwd, ZKBluetoothDevice device) {
        // The two false flags are passed to BIOConnectAsyncTask as they stand. A failure dismisses
        // the current dialog; only a plain connection failure also offers the unlock dialog again.
        new BIOConnectAsyncTask(getActivity(), device, pairPwd, connectPwd, false, false) {
            @Override
            protected void onConnectFailed(ZKBluetoothDevice device, int errCode, int hintCode) {
                super.onConnectFailed(device, errCode, hintCode);
                // Equal error and hint codes are handled as a pairing failure: a toast, and no
                // unlock dialog.
                if (errCode == hintCode) {
                    Log.d("Checked-InVisitor", "pairing fail");
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    Toast.makeText(VisitorCheckedInNewFragment.this.getActivity(), VisitorCheckedInNewFragment.this.getResources().getString(R.string.txt_pairing_fail), Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("Checked-InVisitor", "connect fail");
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    Toast.makeText(VisitorCheckedInNewFragment.this.getActivity(), VisitorCheckedInNewFragment.this.getResources().getString(R.string.txt_connection_failed), Toast.LENGTH_SHORT).show();
                    VisitorCheckedInNewFragment.this.showUnlockDialog(visitorName);
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                VisitorCheckedInNewFragment.this.onConnectResult(result);
            }
        }.execute();
    }

    private void connectByType(String pairPwd, String connectPwd) {
        // Returns early when a device is already connected, leaving that connection in place.
        if (bleManager.getConnectedDevice() != null) return;
        bleManager.setConnecting(true);
        // MA300 takes only the connect password, IX8 neither password, BIO_SWITCH the connect
        // password through BtSwitchBusiness, and every other type both passwords.
        switch (selectedDevice.getDeviceType()) {
            case MA300:
                connectMa300(connectPwd);
                break;
            case IX8:
                connectIx8();
                break;
            case BIO_SWITCH:
                BtSwitchBusiness.connect(getActivity(), selectedDevice, connectPwd, operateCallback);
                break;
            default:
                connectBioDevice(pairPwd, connectPwd, selectedDevice);
                break;
        }
    }

    private void startBleScan(final String deviceId, final String doorName, final String pairPwd, final String connectPwd) {
        // The scan filters on the service UUID from BioBTGattAttributes. Each found device is
        // matched by display name against deviceId, the hardware entry's serialNo.
        if (bleManager.isBluetoothEnabled()) {
            searchCancelled = false;
            showStatusDialog("SEARCHING", doorName);
            nearbyAdapter.clear();
            deviceFound = false;
            bleManager.startScan(true, BioBTGattAttributes.SERVICE_UUID, new BluetoothManagerBLE.ConnScanCallback() {
                @Override
                public void onDeviceFound(ZKBluetoothDevice device) {
                    if (Build.VERSION.SDK_INT >= 21)
                        device.setNameSource(1);
                    // On a match the device is recorded and added to nearbyAdapter, then
                    // findDeviceAndConnect looks it up there by the same name and connects. The
                    // scan stops after that call.
                    if (device.getDisplayName().equals(deviceId)) {
                        deviceFound = true;
                        selectedDevice = device;
                        deviceSerial = selectedDevice.getAddress();
                        deviceMacAddress = selectedDevice.getDisplayName();
                        deviceType = selectedDevice.getDeviceType();
                        nearbyAdapter.addDevice(selectedDevice);
                        if (bleManager.isConnected())
                            bleManager.disconnect(true);
                        findDeviceAndConnect(deviceId, doorName, pairPwd, connectPwd);
                        bleManager.stopScan2();
                    }
                }

                @Override
                public void onScanFinished() {
                    Log.d("Checked-InVisitor", "scan stop");
                    // Message -10 is one the handler ignores.
                    controlHandler.obtainMessage(-10).sendToTarget();
                    if (searchCancelled) {
                        Log.d("Checked-InVisitor", "cancel searching");
                        return;
                    }
                    // DOOR_NOT_FOUND is shown only when nothing matched during the scan, since
                    // only matching devices are added to nearbyAdapter.
                    if (isAdded() && nearbyAdapter.getCount() == 0) {
                        if (alertDialog != null && alertDialog.isShowing())
                            alertDialog.dismiss();
                        showStatusDialog("DOOR_NOT_FOUND", doorName);
                    }
                }
            });
        } else {
            showBluetoothOffDialog();
        }
    }

    private void initBleAndSearch(String deviceId, String doorName, String pairPwd, String connectPwd) {
        // Each call gets the manager from the provider, adds the connection-lost listener to it
        // and makes a new nearbyAdapter.
        bleManager = (BluetoothManagerBLE) bluetooth.core.manager.base.BluetoothManagerProvider.getManager(getActivity(), 40);
        bleManager.addConnectionLostListener(connectionLostListener);
        nearbyAdapter = new DoorAccessNearbyDeviceAdapter(getActivity());
        if (bleManager.isBluetoothEnabled()) {
            searchOrScan(deviceId, doorName, pairPwd, connectPwd);
        } else {
            showBluetoothOffDialog();
        }
    }

    private void searchOrScan(String deviceId, String doorName, String pairPwd, String connectPwd) {
        // If nearbyAdapter already lists devices, the connection is attempted right away;
        // otherwise a scan runs first.
        if (nearbyAdapter.getCount() != 0) {
            findDeviceAndConnect(deviceId, doorName, pairPwd, connectPwd);
        } else {
            startBleScan(deviceId, doorName, pairPwd, connectPwd);
        }
    }

    private void findDeviceAndConnect(String id, String name, String pairPwd, String connectPwd) {
        // Looks up the device first by display name equal to the id, then by display name equal to
        // the door name.
        boolean found = false;
        for (ZKBluetoothDevice device : nearbyAdapter.getDevices()) {
            if (device.getDisplayName().equals(id)) {
                selectedDevice = device;
                found = true;
                break;
            }
        }
        if (!found) {
            for (ZKBluetoothDevice device : nearbyAdapter.getDevices()) {
                if (device.getDisplayName().equals(name)) {
                    selectedDevice = device;
                    found = true;
                    break;
                }
            }
        }
        if (found) {
            deviceSerial = selectedDevice.getAddress();
            deviceMacAddress = selectedDevice.getDisplayName();
            deviceType = selectedDevice.getDeviceType();
            // A connection to the same address is reused and the lock operation runs at once; a
            // connection to another device is closed before connecting by type.
            if (bleManager.isConnected()) {
                if (deviceSerial.equals(bleManager.getConnectedDevice().getAddress())) {
                    connectBioBusiness();
                    return;
                }
                bleManager.disconnect(true);
            }
            connectByType(pairPwd, connectPwd);
        } else {
            // If neither name is in nearbyAdapter, a scan starts, and its match calls back into
            // this method.
            startBleScan(id, name, pairPwd, connectPwd);
        }
    }

    private void connectBioBusiness() {
        // Runs the lock operation on the connected device and passes its result to
        // onGattUnlockResult. With Bluetooth off, the connection-failed dialog is shown instead.
        if (bleManager.isBluetoothEnabled()) {
            BioBtBusiness.operate(getActivity(), 5, bleManager.getConnectedDevice(),
                    new OperateCallBack() {

                        @Override
                        public void onResult(boolean isSuccess) {
                            onGattUnlockResult(isSuccess);
                        }

                    });
        } else {
            showBluetoothOffDialog();
        }
    }
}
