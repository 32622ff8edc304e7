/*
 * Runs a settings screen with an app version check and two update paths. On creation it reads the
 * installed version and the session values, then asks the web service for the latest published
 * version and for the list of Bluetooth hardware units. The system-update button first checks
 * contact permissions, then chains GetImportantContactTask, GetAccountSetting and
 * syncContactsToDevice, which replaces phone contacts written by an earlier sync. A hardware row's
 * update button scans, binds BLELiftService, waits for its services, writes card commands through
 * SyncBle2Task and confirms them with completeSyncBLE2Task, all under a 32-second timeout. The
 * tasks share the request, response, success and progressBar fields, so each step relies on the
 * one before it having set them.
 */
package com.ixririx.pruksa.fragment.Security;

import android.Manifest;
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
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.BLE_lift.BLELiftService;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all screen state in fields. The AsyncTask inner classes write their results into shared
 * fields in doInBackground and read them in onPostExecute, and the Bluetooth steps coordinate
 * through liftService, timeoutTimer and the GATT broadcasts.
 */
public class UpdateDetailsFragment extends Fragment {

    /**
     * Public and static, so every instance shares one value and it stays after this fragment is
     * gone. onCreate sets it to NOTIFICATION_FRAGMENT when FRAGMENT_FROM is NotificationFragment,
     * and to HOME_FRAGMENT for any other value.
     */
    public static String fromScreen = "";

    /**
     * Both are requested together under code 100. Index 0 is also the key of the asked-before flag
     * in permissionPrefs, and it is the only one rechecked in onResume.
     */
    String[] permissions = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };

    /**
     * Walk-in visitor settings that GetAccountSetting parses in the background and hands to
     * accountSettingManager in its onPostExecute. Each one keeps the value from the last data
     * entry parsed.
     */
    private String watermark,
            availableVisitorPass,
            interlinkWithHardware;

    private String requiredIdentityType,
            requiredGender,
            requiredMobile,
            requiredApproval,
            visitIntervalTime;

    private String blockName;
    private String extraField;

    String token;
    String userId;
    String companyName;
    String userType;
    String condoId;
    String companyId;
    /**
     * Filled by SyncBle2Task from the server reply. Its onPostExecute reads uhfNo to choose
     * between the no-card path and completeSyncBLE2Task, which receives transactionId.
     */
    private String transactionId;
    private String uhfNo;
    /**
     * Address of the row whose update button was pressed. serviceConnection connects to it, and
     * gattReceiver reconnects to it after a disconnect while the timeout runs.
     */
    String deviceAddress;
    /**
     * Read from the FRAGMENT_FROM argument. The back button checks it to choose between showing
     * the action bar, going back through the activity, or hiding the action bar.
     */
    private String fromFragment;

    /**
     * Sent as sAction. Each task checks its action against these fields with ==. That check holds
     * because the fetch helpers pass these same String objects into the task constructors.
     */
    private String appVersionAction = "getAppVersion";
    private String importantContactsAction = "getCompanyImportantContacts2";
    private String accountSettingAction = "getAccountSetting";

    /**
     * Actions for the hardware list, for getting the card list of one unit, and for confirming
     * that a transaction's commands were written.
     */
    private String bleListAction = "getBLE2";
    private String syncBleAction = "syncBLE2UHFNo";
    private String completeSyncAction = "completeSyncBLE2";
    /**
     * currentVersion comes from the package info. latestVersion is the version field of the last
     * entry in the server's list.
     */
    private String currentVersion;
    private String latestVersion;
    String importantContacts;
    private ScrollView mainScroll;
    SessionManager sessionManager;
    AccountSettingManager accountSettingManager;
    Fragment nextFragment;

    private TextView currentVersionText;
    private TextView latestVersionText;
    private TextView latestUpdateText;
    private LinearLayout latestVersionLayout;
    private ImageButton backButton;
    private ProgressBar progressBar;
    private Button appUpdateButton;
    private Button systemUpdateButton;
    private AlertDialog dialog;
    private AlertDialog progressDialog;
    private String latestUpdate;

    /**
     * Every task shares these. Each doInBackground builds a fresh RequestParams and overwrites
     * response, success and error, so an onPostExecute sees the values of the latest background
     * step to finish.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> response;
    JSONArray dataArray;
    JSONObject dataObject;
    Boolean success;
    String error;
    private Boolean busy;

    private String platformType = "ANDROID";

    /**
     * gattReceiver is registered with gattIntentFilter, which matches only these exact action
     * strings, so broadcasts under any other action never reach it.
     */
    public static final String ACTION_GATT_CONNECTED = "com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE";

    /**
     * bleItems is the list the adapter renders. GetBLE2Task only appends to it, so each refresh
     * path after a hardware sync clears it and notifies the adapter before calling
     * fetchBleHardwareList.
     */
    private CustomBleListAdapter bleListAdapter;
    ArrayList<HashMap<String, Object>> bleItems = new ArrayList<>();
    private ListView bleListView;

    /**
     * Scanner state. Below API 21 the code uses leScanCallback; from API 21 it uses leScanner with
     * scanCallback. scanning is true between the start of a scan and its stop, which scanLeDevice
     * schedules ten seconds later.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;
    private boolean scanning;
    /**
     * Created in initBluetooth on the thread that runs it, which is the main thread for the update
     * button. It runs the delayed scan stop and the polling runnable.
     */
    private Handler handler;

    /**
     * Set in onServiceConnected and cleared by onStop and onServiceDisconnected. The GATT steps
     * and the sync tasks call it directly, so they rely on the binding having completed.
     */
    private BLELiftService liftService;
    private List<BluetoothGattCharacteristic> characteristics;
    /**
     * Server id of the row being updated. The update click sets it, and it is passed to
     * startSyncBle once services are discovered.
     */
    private String selectedBleId = "";
    private boolean enableRequested = false;
    /**
     * timeoutTimer limits a whole hardware sync to 32 seconds. Its ticks set timeoutRunning and
     * onFinish clears it; gattReceiver uses the flag to decide whether a disconnect triggers a
     * reconnect.
     */
    private CountDownTimer timeoutTimer = null;
    private boolean timeoutRunning = false;
    private boolean gattConnected = false;
    /**
     * The characteristic that command bytes are written to. It is picked by UUID when services are
     * discovered and used by SyncBle2Task.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;
    /**
     * When true, service discovery also starts a loop that reads every readable characteristic
     * through handler.
     */
    private boolean pollingEnabled = false;
    private Runnable pollingRunnable;
    /**
     * Request code for the system prompt that enables Bluetooth. onActivityResult returns early
     * when that prompt is cancelled.
     */
    private static final int ENABLE_BT_REQUEST_ID = 1;
    /**
     * Leading hex digits of every command written to writeCharacteristic. SyncBle2Task appends a
     * suffix and converts the text with hexToBytes.
     */
    private String bleCommandPrefix = "A304";

    /** BLE scaning for lollipop **/
    private ScanSettings scanSettings;
    /**
     * Built in startBleScan on API 21 and later, and passed with scanSettings to startScan.
     */
    private List<ScanFilter> scanFilters;

    /** update contact **/
    private ArrayList<HashMap<String, Object>> unitContacts = new ArrayList<>();
    /**
     * unitContacts and contactList are loaded from accountSettingManager at the end of
     * GetAccountSetting. syncContactsToDevice reads them, and it accepts a null contactList.
     */
    private ArrayList<HashMap<String, Object>> contactList  = new ArrayList<>();
    /**
     * Stores one boolean per contact permission name. It is written true whenever
     * requestContactPermission finds a permission missing, and a true value later marks the
     * request as asked before.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Set just before opening the app's system settings page, so onResume can tell that the user
     * is returning from there.
     */
    private boolean permissionSettingsOpened = false;

    // never assigned; registered and unregistered as it is
    BroadcastReceiver stateReceiver;

    public UpdateDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the screen and starts its two requests.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_update_details, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // loadAppVersionName must run before bindViews, which writes currentVersion into its text
        // view. setClickListeners must follow bindViews, which finds the buttons.
        loadAppVersionName();
        bindViews(view);

        setClickListeners();

        // Both tasks go through AsyncTask.execute. On API 11 and later it runs them one after
        // another on a serial executor, so the hardware list request starts after the version
        // request's background step.
        fetchAppVersion();

        fetchBleHardwareList();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A sync left running stops its timeout here, as the screen that it tears down is gone.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }

        try {
            if (stateReceiver != null) {
                getActivity().unregisterReceiver(stateReceiver);
            }
            // Unregistering a receiver that is not registered throws IllegalArgumentException. The
            // catch covers screens where no update button was pressed with Bluetooth on, so
            // gattReceiver was never registered.
            getActivity().unregisterReceiver(gattReceiver);
        } catch (Exception e) {
            Log.e("UpdateDetailsFragment", "onPause: " + e.getMessage());
        }
    }

    /**
     * Pairs with the registration in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            if (stateReceiver != null) {
                getActivity().unregisterReceiver(stateReceiver);
            }
        } catch (Exception e) {
            Log.e("UpdateDetailsFragment", "onPause: " + e.getMessage());
        }
    }

    /**
     * Detects a return from app settings through permissionSettingsOpened, which the APP SETTINGS
     * dialog button sets.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Check contact permission
        if (permissionSettingsOpened) {
            // Only READ_CONTACTS, the first entry, is checked. permissionSettingsOpened is cleared
            // once that permission is found granted, so only that pass starts a fetch.
            int result = ContextCompat.checkSelfPermission(getActivity(), permissions[0]);
            if (result == PackageManager.PERMISSION_GRANTED) {
                permissionSettingsOpened = false;
                onContactsPermissionGranted();
            }
        }

        // Listens for the user-present broadcast while the screen is resumed. onPause removes the
        // receiver when stateReceiver is set.
        getActivity().registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
    }

    /**
     * Releases the Bluetooth service when the screen stops. liftService.bound decides whether
     * unbindService is needed. close runs either way before the field is cleared, so later steps
     * see no service.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (liftService != null) {
            if (liftService.bound) {
                getActivity().unbindService(serviceConnection);
            }
            liftService.close();
            liftService = null;
        }
    }

    /**
     * Loads the session values that every request uses, and the stored last-update text, before
     * any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity() is available here because onCreate runs after the fragment is attached.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus",
                getActivity().MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        condoId = user.get("condoid");
        companyName = user.get("companyname");
        userType = user.get("usertype");

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        // A null value becomes an empty string, which bindViews shows as a dash.
        latestUpdate = accountSettingManager.getLatestUpdate();
        if (latestUpdate == null) latestUpdate = "";

        // Arguments are read only when the bundle holds entries. If FRAGMENT_FROM is absent,
        // fromFragment keeps its current value.
        Bundle bundle = this.getArguments();
        if (!bundle.isEmpty()) {
            fromFragment = bundle.getString("FRAGMENT_FROM", fromFragment);
            fromScreen = (fromFragment.equals("NotificationFragment")) ? "NOTIFICATION_FRAGMENT" : "HOME_FRAGMENT";
        }
    }

    /**
     * A cancelled enable-Bluetooth prompt returns without calling super and takes no further step.
     * Every other result goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ENABLE_BT_REQUEST_ID) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks up the views once. The tasks and dialogs reuse these fields later.
     */
    private void bindViews(View view) {
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        latestVersionLayout = (LinearLayout) view.findViewById(R.id.ll_latest_version);
        latestVersionText = (TextView) view.findViewById(R.id.tv_latest_version);
        currentVersionText = (TextView) view.findViewById(R.id.tv_current_version);
        latestUpdateText = (TextView) view.findViewById(R.id.tv_latest_update);
        appUpdateButton = (Button) view.findViewById(R.id.btn_app_update);
        systemUpdateButton = (Button) view.findViewById(R.id.btn_system_update);
        bleListView = (ListView) view.findViewById(R.id.lv_ble_hardwares);
        mainScroll = (ScrollView) view.findViewById(R.id.sv_main);

        //set current version text
        currentVersionText.setText("v" + currentVersion);

        // Shows a dash when no sync time has been saved.
        String latestUpdateData = (latestUpdate != null && !latestUpdate.isEmpty()) ? latestUpdate : "-";
        latestUpdateText.setText(latestUpdateData);
    }

    /**
     * Chooses how to ask for the two contact permissions. When both are already granted, it starts
     * the sync chain at once. Otherwise it tells apart three cases: a rationale is due, the user
     * was asked before and no rationale is due, or this is the first request.
     */
    public void requestContactPermission() {
        int contactCheck = ContextCompat.checkSelfPermission(getActivity(), permissions[0]);
        int contactCheck1 = ContextCompat.checkSelfPermission(getActivity(), permissions[1]);
        if ((contactCheck != PackageManager.PERMISSION_GRANTED) || (contactCheck1 != PackageManager.PERMISSION_GRANTED)) {
            // Android reports a rationale as due after an earlier denial without the
            // don't-ask-again choice. The dialog explains, then asks again with code 100.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                TextView textView = new TextView(getActivity());
                textView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                textView.setTextColor(getResources().getColor(R.color.common_text_color));
                textView.setTypeface(null, Typeface.BOLD);
                textView.setTextSize(18.0F);
                textView.setPadding(60, 50, 0, 0);
                alertDialog.setCustomTitle(textView);
                alertDialog.setMessage(Html.fromHtml("<b>Access device contacts</b><br/>Homeview needs access to modify device contacts. You can always change this later from settings."));
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(permissions, 100);
                    }
                });
                alertDialog.show();
            } else {
                // No rationale plus the asked-before flag means the system will not show its
                // prompt again, so the only route left is the app's settings page. On a first
                // request the flag is still false, and the else branch asks directly.
                if (permissionPrefs.getBoolean(permissions[0], false)) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                    TextView textView = new TextView(getActivity());
                    textView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    textView.setTextColor(getResources().getColor(R.color.common_text_color));
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setTextSize(18.0F);
                    textView.setPadding(60, 50, 0, 0);
                    alertDialog.setCustomTitle(textView);
                    alertDialog.setMessage(Html.fromHtml("<b>Access device contacts</b><br/>Homeview needs access to modify device contacts. You can always change this later from settings.<br/><br/>To enable this, click App Settings below and activate Contacts under the Permissions menu."));
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            // Set before leaving, so onResume rechecks the permission and
                            // continues the sync if it comes back granted.
                            permissionSettingsOpened = true;

                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // onActivityResult acts only on ENABLE_BT_REQUEST_ID, so onResume
                            // handles the return from this page.
                            startActivityForResult(intent, 101);

                            Toast.makeText(getActivity(), "Go to Permissions to Grant Contacts", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialog.show();
                } else {
                    requestPermissions(permissions, 100);
                }
            }

            //just put the contact permission status in shared preference
            SharedPreferences.Editor editor = permissionPrefs.edit();
            // Written on every pass through the not-granted branch, including the first, so the
            // next call can tell a repeated request from a first one.
            editor.putBoolean(permissions[0], true);
            editor.putBoolean(permissions[1], true);
            editor.commit();
        } else {
            // Both permissions are already granted: the global flag is set and the sync chain
            // starts without any dialog.
            CommonUtilities.contactPermissionGranted = true;
            fetchImportantContacts();
        }
    }

    /**
     * Handles only request code 100, the contacts request. Any other code, such as the location
     * request from initBluetooth, does nothing here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100: {
                // granted only when every result is granted; an empty result counts as denied
                boolean isGranted = false;

                // For example, results [GRANTED, GRANTED] end the loop with isGranted true, while
                // [GRANTED, DENIED] breaks on the second entry with it false.
                for (int i = 0; i < grantResults.length; i++) {//go through each element in grantResults

                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) { //individual permission
                        isGranted = false;
                        break;
                    }
                    isGranted = true;
                }

                // On denial, a due rationale sends the flow back through requestContactPermission.
                // Otherwise only a toast is shown and the sync does not start.
                if (isGranted)
                    onContactsPermissionGranted();
                else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
                    requestContactPermission();
                } else {
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                }

                break;
            }
        }
    }

    /**
     * Shared entry point for both grant routes, onResume and the permission result.
     */
    private void onContactsPermissionGranted() {
        //fetch important contacts to sync with device
        fetchImportantContacts();
    }

    /**
     * Static and built fresh on each call. The update button registers gattReceiver with it just
     * before binding the service.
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
     * Creates the scan callback that fits the API level. Results are only logged; the device to
     * connect to comes from the row's server address, not from the scan.
     */
    private void createScanCallbacks() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    Log.i("Result + RSSI", scanRecord.toString() + rssi);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            };
        } else {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    Log.i("onHmm", result.toString()+result.getRssi());
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }

                @Override
                public void onScanFailed(int errorCode) {
                }
            };
        }
    }

    private void setClickListeners() {
        // Goes back differently depending on the caller. A notification dialog activity goes
        // through the activity's back handling and returns early. Otherwise the action bar is
        // shown or hidden to suit the previous screen, and the back stack is popped.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check if the previous fragment is NotificationFragment
                if (fromFragment.equals("NotificationFragment")) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                } else if (fromFragment.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                    return;
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Opens the store listing for this package.
        appUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = getActivity().getPackageName();

                try {
                    // The market scheme needs a store app. When none can handle it,
                    // ActivityNotFoundException is thrown and the web listing opens instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        // Starts the contact sync; every further step follows from the permission outcome.
        systemUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestContactPermission();
            }
        });
    }

    /**
     * Reads versionName from the package manager. If the package lookup fails, the stack trace is
     * printed and currentVersion stays null.
     */
    private void loadAppVersionName() {
        PackageManager manager = getActivity().getPackageManager();
        try {
            currentVersion = manager.getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares dotted version names part by part, numerically where both parts are numbers.
     */
    private static int compareVersions(String first, String second) {
        // Both names split on literal dots. The loop runs to the longer length and treats a
        // missing part as 0, so "2.0" against "2" compares 2 with 2, then 0 with 0, and returns 0.
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            String a = i < firstParts.length ? firstParts[i] : "0";
            String b = i < secondParts.length ? secondParts[i] : "0";
            int result;
            try {
                // When either part is not a plain integer, the parts compare as strings. "1.2b"
                // against "1.2a" compares "2b" with "2a" and returns a positive number; "10"
                // against "9a" compares text and returns a negative one.
                result = Integer.valueOf(a).compareTo(Integer.valueOf(b));
            } catch (NumberFormatException e) {
                result = a.compareTo(b);
            }
            // The first unequal part decides the sign; equal parts move on to the next position.
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * Every fetch helper uses the same gate. Without network it shows the no-internet message;
     * with network but no reachable host it shows the lost-host message. Only with both does it
     * start its task, and either failure also closes the shared loading dialog.
     */
    public void fetchAppVersion() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetAppVersionTask(appVersionAction, token, platformType).execute();
                CommonUtilities.hostChecked = false;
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

    /**
     * Starts the first step of the contact sync, GetImportantContactTask, which opens the download
     * progress dialog.
     */
    private void fetchImportantContacts() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetImportantContactTask(importantContactsAction, token).execute();
                CommonUtilities.hostChecked = false;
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

    /**
     * Called in the middle of the sync from GetImportantContactTask. Both failure branches
     * therefore also close progressDialog, which that task opened.
     */
    public void fetchAccountSetting() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetAccountSetting(accountSettingAction, token, userType).execute();
                CommonUtilities.hostChecked = false;
            } else {
                CommonUtilities.dismissProgressDialog();

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {

            CommonUtilities.dismissProgressDialog();

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Shows the result dialog for the contact sync. SUCCESS, FAIL and ERROR pick the icon and
     * message, compared case-insensitively.
     */
    private void showSyncDialog(String dialogStatus) {

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View view = layoutInflater.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg);

        // The custom backgrounds are applied only from API 21; older versions keep the layout's
        // own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            // A status other than these three keeps the icon and message from the layout; only the
            // button text is set.
            if (dialogStatus.equalsIgnoreCase("SUCCESS")) {
                imgIcon.setImageResource(R.drawable.dialog_icon_thick);
                String dialogMsg = getResources().getString(R.string.txt_system_updated);
                tvMsg.setText(dialogMsg);
            } else if (dialogStatus.equalsIgnoreCase("FAIL")) {
                imgIcon.setImageResource(R.drawable.icon_alert);
                String dialogMsg = getResources().getString(R.string.txt_device_not_allow_modify_contact);
                tvMsg.setText(dialogMsg);
            } else if (dialogStatus.equalsIgnoreCase("ERROR")) {
                imgIcon.setImageResource(R.drawable.icon_alert);
                String dialogMsg = getResources().getString(R.string.error_retry);
                tvMsg.setText(dialogMsg);
            }
            String btnText = getResources().getString(R.string.txt_action_ok);
            btnOk.setText(btnText);
        } catch (Exception e) {
            Log.e("UpdateDetailsFragment", "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        // A transparent window background makes the layout's own background the visible dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // show it
        dialog.show();

        // The handler closes the dialog created by this call, even after a later one has
        // replaced the shared dialog field.
        final AlertDialog syncDialog = dialog;
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncDialog.dismiss();
            }
        });

    }

    /**
     * Result dialog for a hardware sync. SUCCESS shows the update success message and FAIL the
     * update failure message; the new dialog replaces the shared dialog field.
     */
    private void showUpdateDialog(String status) {

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View view = layoutInflater.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false);

        LinearLayout llRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            if (status.equalsIgnoreCase("SUCCESS")) {
                imgIcon.setImageResource(R.drawable.dialog_icon_thick);
                String dialogMsg = getResources().getString(R.string.txt_update_ble_success);
                tvMsg.setText(dialogMsg);
            } else if (status.equalsIgnoreCase("FAIL")) {
                imgIcon.setImageResource(R.drawable.icon_alert);
                String dialogMsg = getResources().getString(R.string.txt_update_ble_fail);
                tvMsg.setText(dialogMsg);
            }
            String btnText = getResources().getString(R.string.txt_action_ok);
            btnOk.setText(btnText);
        } catch (Exception e) {
            Log.e("UpdateDetailsFragment", "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // show it
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Same dialog as showUpdateDialog, except that FAIL uses the txt_no_uhf_card message.
     * SyncBle2Task calls it when the server reply holds the text null for the card list.
     */
    private void showNoUhfDialog(String status) {

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View view = layoutInflater.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false);

        LinearLayout llRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            if (status.equalsIgnoreCase("SUCCESS")) {
                imgIcon.setImageResource(R.drawable.dialog_icon_thick);
                String dialogMsg = getResources().getString(R.string.txt_update_ble_success);
                tvMsg.setText(dialogMsg);
            } else if (status.equalsIgnoreCase("FAIL")) {
                imgIcon.setImageResource(R.drawable.icon_alert);
                String dialogMsg = getResources().getString(R.string.txt_no_uhf_card);
                tvMsg.setText(dialogMsg);
            }
            String btnText = getResources().getString(R.string.txt_action_ok);
            btnOk.setText(btnText);
        } catch (Exception e) {
            Log.e("UpdateDetailsFragment", "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // show it
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Opens the progress dialog for the contact sync. It replaces the progressBar and
     * progressDialog fields, which the contact steps then move through 10, 20, 30 and on up to
     * 100.
     */
    private void showDownloadProgress() {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View view = layoutInflater.inflate(R.layout.dialog_common_progress2, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false);

        TextView progressDesc = (TextView) view.findViewById(R.id.tv_progress_desc);
        progressDesc.setText(getString(R.string.txt_download_process_warning));

        LinearLayout llRoot = (LinearLayout) view.findViewById(R.id.ll_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llRoot.setBackgroundResource(R.drawable.common_dialog);
        }

        // Every later setProgress in the sync goes to this bar, because the field is replaced
        // here.
        progressBar = (ProgressBar) view.findViewById(R.id.pb_download);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setProgress(2);

        progressDialog = dialogBuilder.create();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        progressDialog.show();
    }

    /**
     * Same as showDownloadProgress with the syncing text. startBleScan calls it before scanning,
     * and the hardware sync then reports 25, 50, 70, 85 and 100.
     */
    private void showSyncProgress() {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View view = layoutInflater.inflate(R.layout.dialog_common_progress2, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false);

        TextView progressDesc = (TextView) view.findViewById(R.id.tv_progress_desc);
        progressDesc.setText(getString(R.string.txt_syncing_process_warning));

        LinearLayout llRoot = (LinearLayout) view.findViewById(R.id.ll_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llRoot.setBackgroundResource(R.drawable.common_dialog);
        }

        progressBar = (ProgressBar) view.findViewById(R.id.pb_download);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setProgress(2);

        progressDialog = dialogBuilder.create();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        progressDialog.show();
    }

    /**
     * Waits one second, then closes progressDialog and shows the hardware success dialog. If
     * progressDialog is not showing at the call, nothing happens and no dialog appears.
     */
    private void dismissProgressShowUpdate() {
        if (progressDialog != null && progressDialog.isShowing()) {
            new CountDownTimer(1000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    progressDialog.dismiss();
                    showUpdateDialog("SUCCESS");
                }
            }.start();
        }
    }

    /**
     * Same one-second delay for the contact sync, ending in the SUCCESS sync dialog.
     */
    private void hideProgressShowSuccess() {
        if (progressDialog != null && progressDialog.isShowing()) {
            new CountDownTimer(1000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    progressDialog.dismiss();
                    showSyncDialog("SUCCESS");
                }
            }.start();
        }
    }

    /**
     * Closes progressDialog after one second and shows nothing. Callers show their own dialog
     * right away, so it appears while the progress dialog stays open for that second.
     */
    private void dismissProgressDelayed() {
        if (progressDialog != null && progressDialog.isShowing()) {
            new CountDownTimer(1000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    progressDialog.dismiss();
                }
            }.start();
        }
    }

    /**
     * Fetches the latest published version and shows the update row and button only when the
     * version comparison puts it above the installed one.
     */
    private class GetAppVersionTask extends AsyncTask<Void, Void, Void> {
        /**
         * Keeps its own copy of the outcome, so onPostExecute does not read the shared success
         * field that a later task may overwrite.
         */
        private boolean versionSuccess = false;
        private final String action;
        private final String token;
        private final String platform;

        WebService webService = new WebService();

        GetAppVersionTask(String action, String token, String platform) {
            this.action = action;
            this.token = token;
            this.platform = platform;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Opens the shared loading dialog. This task never closes it; GetBLE2Task's
            // onPostExecute dismisses it.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", platform);

            response = webService.sendRequest(requestParams);
            // The reply map must hold success and error, and their toString values are read.
            // Any-case "true" gives true; any other text gives false.
            success = Boolean.parseBoolean(response.get("success").toString());
            versionSuccess = success;
            error = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));
            Log.d("UpdateDetailsFragment", "status: " + success);

            if (!success) {
                Log.e("UpdateDetailsFragment", "Couldn't get any data from the url");
            } else {
                try {
                    // Only the version action is parsed. fetchAppVersion passes this same field
                    // in, so the reference check matches.
                    if (action == appVersionAction) {
                        dataArray = new JSONArray(response.get("data").toString());

                        //first loop through the entire first level
                        for (int i = 0; i < dataArray.length(); i++) {
                            // Each entry overwrites latestVersion, so with several entries the
                            // last one wins, and an empty array leaves the earlier value.
                            JSONObject dataJsonObj = dataArray.getJSONObject(i);
                            latestVersion = dataJsonObj.getString("version");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("UpdateDetailsFragment", "Fail to catch json data. ");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Views are touched only while the fragment is attached; a detached fragment drops the
            // result.
            if (isAdded())
                if (versionSuccess) {
                    // Starts hidden; only an older installed version makes it visible.
                    int versionStatusVisibility = 8;

                    // Versions compare part by part as numbers. For example, "1.10" against "1.9"
                    // compares 10 with 9, so it counts as higher and the update row stays hidden.
                    // The values 8 and 0 are View.GONE and View.VISIBLE.
                    if (currentVersion.equals(latestVersion) ||
                            compareVersions(currentVersion, latestVersion) >= 0) {
                        versionStatusVisibility = 8;
                    } else {
                        latestVersionText.setText("v" + latestVersion);
                        versionStatusVisibility = 0;
                    }

                    latestVersionLayout.setVisibility(versionStatusVisibility);
                    appUpdateButton.setVisibility(versionStatusVisibility);
                }
        }
    }

    /**
     * Second contact-sync step. It downloads the account settings with the user type as sType,
     * stores them through accountSettingManager, then schedules syncContactsToDevice.
     */
    private class GetAccountSetting extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String type;

        WebService webService = new WebService();

        GetAccountSetting(String action, String token, String type) {
            this.action = action;
            this.token = token;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);

            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));
            Log.d("UpdateDetailsFragment", "status: " + success);

            if (!success) {
                Log.e("UpdateDetailsFragment", "Couldn't get any data from the url");
            } else {
                try {
                    if (action == accountSettingAction) {
                        dataArray = new JSONArray(response.get("data").toString());

                        //first loop through the entire first level
                        for (int i = 0; i < dataArray.length(); i++) {
                            // Fields are overwritten for each entry, so the last data entry's
                            // values are the ones saved.
                            JSONObject dataJsonObj = dataArray.getJSONObject(i);

                            // get block name
                            blockName = dataJsonObj.getString("BLOCK");

                            // get visitor setting
                            String visitorSetting = dataJsonObj.getString("VISITOR_SETTING");
                            // VISITOR_SETTING and WALKIN_SETTING arrive as JSON text inside the
                            // JSON, so each is parsed again. A missing key throws JSONException,
                            // which stops the loop and leaves later fields with their earlier
                            // values.
                            JSONObject visitorSettingJson = new JSONObject(visitorSetting);

                            String walkInSetting = visitorSettingJson.getString("WALKIN_SETTING");
                            JSONObject walkInSettingJson = new JSONObject(walkInSetting);
                            requiredIdentityType = walkInSettingJson.getString("requiredIdentityType");
                            requiredGender = walkInSettingJson.getString("requiredGender");
                            requiredMobile = walkInSettingJson.getString("requiredMobile");
                            requiredApproval = walkInSettingJson.getString("requiredApproval");
                            visitIntervalTime = walkInSettingJson.getString("visitIntervalTime");
                            watermark = walkInSettingJson.getString("watermark");

                            // get extra field which is extra arrays
                            extraField = visitorSettingJson.getString("EXTRA_FIELD");
                            JSONArray extraFieldArray;

                            // The server sends the text null when there are no extra fields. Other
                            // text is parsed only as a check: malformed text throws JSONException
                            // and stops parsing there. The raw string is what gets saved.
                            if (!extraField.equalsIgnoreCase("null")) {
                                extraFieldArray = new JSONArray(extraField);
                            }

                            // get available vistor pass
                            String visitorPass = dataJsonObj.getString("VISITOR_PASS");
                            // VISITOR_PASS is also JSON text, and only the available value of the
                            // last pass entry is kept.
                            JSONArray visitorPassArray = new JSONArray(visitorPass);

                            for (int j = 0; j < visitorPassArray.length(); j++) {
                                JSONObject visitorPassJson = visitorPassArray.getJSONObject(j);
                                availableVisitorPass = visitorPassJson.getString("available");
                            }

                            // get interlink hardware with visitor
                            interlinkWithHardware = dataJsonObj.getString("INTERLINK_WITH_HARDWARE");
                        }

                        progressBar.setProgress(30);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("UpdateDetailsFragment", "Fail to catch json data. ");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Progress moves to 40 after the block is saved, 45 after the extra field, and 50 once
            // both contact lists are loaded.
            if (isAdded()) {
                if (success) {
                    // save block name to shared preference
                    accountSettingManager.saveBlockDetails(blockName);

                    progressBar.setProgress(40);

                    // extraField stays null only if no run of this task in this fragment ever
                    // reached EXTRA_FIELD; the field is not reset between runs.
                    if (extraField != null) {
                        accountSettingManager.saveVisitorExtraField(extraField);
                    }

                    progressBar.setProgress(45);

                    accountSettingManager.saveRequiredIdentityType(requiredIdentityType);
                    accountSettingManager.saveRequiredGender(requiredGender);
                    accountSettingManager.saveRequiredMobile(requiredMobile);
                    accountSettingManager.saveRequiredApproval(requiredApproval);
                    accountSettingManager.saveVisitIntervalTime(visitIntervalTime);
                    accountSettingManager.saveVisitWatermark(watermark);
                    accountSettingManager.saveAvailablePass(availableVisitorPass);
                    accountSettingManager.saveHardwareInterlink(interlinkWithHardware);

                    //get unit contacts
                    unitContacts = accountSettingManager.getContactList(getActivity());

                    //get important contacts
                    contactList = accountSettingManager.getImportantContacts(getActivity());

                    progressBar.setProgress(50);

                    // A single 500 ms tick, after which syncContactsToDevice runs on the main
                    // thread from the timer's onFinish.
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            syncContactsToDevice();
                        }
                    }.start();
                } else {
                    // A failed request ends the sync here with the ERROR dialog, and nothing is
                    // written to the device contacts.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    showSyncDialog("ERROR");
                }
            }
        }
    }


    /**
     * Last step of the contact sync. It removes contacts that an earlier sync wrote,
     * then writes the important contacts and unit contacts held by accountSettingManager. Progress
     * goes 65, then 80, then 100 with the success dialog and a new last-update time.
     */
    private void syncContactsToDevice(){//delete all previously synced contacts first

        // Collects the name, number and raw contact id of every phone row that carries one of the
        // two labels this method writes.
        ArrayList<HashMap<String, Object>> oldList = new ArrayList<>();

        //***** To Obtain previously synced Contact List from Phone cursor *****///
        Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,null,null, null);
        // The query has no selection, so it reads every phone number on the device and filters
        // them in the loop.
        while (phones.moveToNext())
        {
            String org_name=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String org_phone=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

            String org_number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
            // Deletion works on raw contacts, so the code keeps the raw contact id rather than the
            // contact id.
            long person_id = phones.getLong(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));

            // Phone.LABEL is the DATA3 column, so this matches the labels written into DATA3 for
            // unit contacts and important contacts below.
            if(org_number != null) {
                if (org_number.equals("pruksa") || org_number.equals("i-Neighbour")) {
                    HashMap<String, Object> temp = new HashMap<>();
                    temp.put("name", org_name);
                    temp.put("phone", org_phone);
                    temp.put("id", person_id);
                    oldList.add(temp);
                }
            }
        }
        phones.close();
        ///////////*** end of obtaining process ***////////

        Log.d("UpdateDetailsFragment", "Query list[" + oldList.size() + "]: " + oldList);
        progressBar.setProgress(65);

        // A raw contact with two labelled numbers appears twice; the second delete for its id
        // matches no row.
        if(!oldList.isEmpty()){
            //delete single contact
            for(int i=0;i<oldList.size();i++){
                HashMap<String, Object> oldMap = oldList.get(i);
                String name = (String) oldMap.get("name");
                // Unboxes the Long stored above.
                long id = (long)oldMap.get("id");

                // One batch per raw contact. A failure stops the remaining deletes but leaves
                // those already applied.
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                // The delete matches on the id of the raw contact that carried the label, so only
                // that raw contact is removed.
                ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                        .withSelection(ContactsContract.RawContacts._ID + "=?", new String[]{String.valueOf(id)})
                        .build());


                // A failing batch closes the progress dialog, shows the FAIL dialog and ends the
                // sync before any insert.
                try {
                    getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                } catch (Exception e){
                    e.printStackTrace();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    showSyncDialog("FAIL");
                    return;
                }
            }
        }

        // After the deletes, a 500 ms timer runs the inserts from its onFinish on the main thread.
        progressBar.setProgress(80);
        //wait awhile until they finish delete
        new CountDownTimer(500, 500){
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {

                // Important contacts are inserted first, then unit contacts, each as its own
                // batch.
                if(contactList != null && !contactList.isEmpty()){
                    for(int j=0;j<contactList.size();j++){
                        HashMap<String, Object> newContact =  contactList.get(j);//company contacts goes first

                        //get all name options available(impt contact only has normal name)

                        //get all phone options available
                        String contactName = (String) newContact.get("contactName");
                        String mobile = (String) newContact.get("contactTel");

                        // A null account type and name create a raw contact stored only on the
                        // device, tied to no sync account.
                        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                        ops.add(
                                android.content.ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                        .build());

                        //insert all names
                        if (contactName != null) {
                            // Back reference 0 fills RAW_CONTACT_ID with the id from the first
                            // operation in the same batch, which is the raw contact insert.
                            ops.add(android.content.ContentProviderOperation.newInsert(
                                    ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName)
                                    .build());
                        }

                        //insert all phones
                        if (mobile != null) {
                            // The DATA3 label on this phone row is what the next sync's query
                            // matches to find and delete this contact.
                            ops.add(android.content.ContentProviderOperation.
                                    newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobile)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                                    .withValue(ContactsContract.Data.DATA3, "i-Neighbour")
                                    .build());
                        }

                        // A failed insert is only logged. The loop goes on, and the sync still
                        // ends with the success dialog.
                        try {
                            getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

                //also upload unit contacts
                if(!unitContacts.isEmpty()){
                    for(int i=0;i<unitContacts.size();i++){
                        HashMap<String, Object> contactTemp = unitContacts.get(i);

                        //get parameters
                        String block = (String) contactTemp.get("blockName");
                        String unitNo = (String) contactTemp.get("unitName");
                        String type = (String) contactTemp.get("priority");
                        String name = (String) contactTemp.get("contactName");
                        String mobile = (String) contactTemp.get("mobile");

                        //set up unitno-contact_name
                        String contactName = unitNo + " - " + name;

                        // The display name is the unit followed by the name; for example, unit 12
                        // with name Guard gives "12 - Guard". The concatenation never yields null,
                        // so the name row is always added, and a missing part shows as the text
                        // null.
                        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                        ops.add(
                                android.content.ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                        .build());

                        //insert all names
                        if (contactName != null) {
                            ops.add(android.content.ContentProviderOperation.newInsert(
                                    ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName)
                                    .build());
                        }

                        //insert all phones
                        if (mobile != null) {
                            ops.add(android.content.ContentProviderOperation.
                                    newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobile)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                                    .withValue(ContactsContract.Data.DATA3, "pruksa")//to label where the contact comes from
                                    .build());
                        }

                        try {
                            getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

                // 100 marks completion. The success dialog follows one second later, while the new
                // last-update time is saved and shown right away.
                progressBar.setProgress(100);
                hideProgressShowSuccess();
                updateLatestUpdateTime();
            }
        }.start();

    }

    /**
     * Saves the current time as the last sync text and displays it.
     */
    private void updateLatestUpdateTime() {
        // format time
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
        Date resultDate = new Date();
        String dateString = "";
        // The pattern gives a two-digit day, a short English month name, a four-digit year and
        // 12-hour time with an AM or PM marker. Locale.ENGLISH keeps the month and marker text the
        // same whatever the device language.
        try {
            dateString = sdf.format(resultDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The shown text is read back from the manager, so it is whatever was stored; an empty
        // value shows as a dash.
        accountSettingManager.saveLatestUpdate(dateString);
        latestUpdate = accountSettingManager.getLatestUpdate();
        String latestUpdateData = (latestUpdate != null && !latestUpdate.isEmpty()) ? latestUpdate : "-";
        latestUpdateText.setText(latestUpdateData);
    }

    /**
     * First contact-sync step. It downloads the important contacts as raw JSON text, saves it,
     * then calls fetchAccountSetting.
     */
    private class GetImportantContactTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;

        WebService webService = new WebService();

        GetImportantContactTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Opens the download progress dialog and its progressBar, which every later step of
            // the contact sync updates.
            showDownloadProgress(); //show loading dialog
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));
            Log.d("UpdateDetailsFragment", "status: " + success);

            if (!success) {
                Log.e("UpdateDetailsFragment", "Couldn't get any data from the url");
            } else {
                try {
                    if (action == importantContactsAction) {
                        // The data value is kept as text and passed unparsed to
                        // saveImportantContact.
                        importantContacts = response.get("data").toString();
                        progressBar.setProgress(10);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("UpdateDetailsFragment", "Fail to catch json data. ");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The chain continues to fetchAccountSetting whether or not this request succeeded; a
            // failure only skips the save.
            if (isAdded()) {
                if (success) {
                    accountSettingManager.saveImportantContact(importantContacts);
                }

                progressBar.setProgress(20);

                //then sync account setting, extra field, unit contact
                fetchAccountSetting();
            }
        }
    }

    /**
     * Called from gattReceiver once the service and write characteristic are found. It uses the
     * same network gate as the other fetch helpers.
     */
    private void startSyncBle(String bleId) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new SyncBle2Task(syncBleAction, token, bleId).execute();
                CommonUtilities.hostChecked = false;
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

    /**
     * Called from SyncBle2Task after the card commands are written, with the transaction id from
     * its reply.
     */
    private void startCompleteSync(String transactionId) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new completeSyncBLE2Task(completeSyncAction, token, transactionId).execute();
                CommonUtilities.hostChecked = false;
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

    /**
     * Requests the hardware list. It is called at start and after each finished or failed hardware
     * sync.
     */
    private void fetchBleHardwareList() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetBLE2Task(bleListAction, token).execute();
                CommonUtilities.hostChecked = false;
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

    /**
     * Downloads the hardware units and fills bleItems with one map per unit, then installs the
     * adapter and the row handlers.
     */
    private class GetBLE2Task extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;

        WebService webService = new WebService();

        GetBLE2Task(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));
            Log.d("UpdateDetailsFragment", "status: " + success);

            if (!success) {
                Log.e("UpdateDetailsFragment", "Couldn't get any data from the url");
            } else {
                try {
                    if (action == bleListAction) {
                        dataArray = new JSONArray(response.get("data").toString());

                        //first loop through the entire first level
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject dataJsonObj = dataArray.getJSONObject(i);

                            // A missing key throws JSONException, which ends the loop; units
                            // already added stay in the list.
                            String bleID = dataJsonObj.getString("BLE2Id");
                            String bleName = dataJsonObj.getString("BLE2Name");
                            String bleAddress = dataJsonObj.getString("BLE2Address");
                            String lastTransaction = dataJsonObj.getString("LAST_TRANSACTION");

                            HashMap<String, Object> map = new HashMap<>();
                            map.put("bleID", bleID);
                            map.put("bleName", bleName);
                            map.put("bleAddress", bleAddress);

                            //check if this ble has transaction record
                            String transactionDate = "";
                            String transactionCardCount = "";
                            String transactionStatus = "";

                            // LAST_TRANSACTION is the text null for a unit without one. The three
                            // fields then stay empty strings, which the adapter treats as no
                            // record.
                            if (!lastTransaction.equalsIgnoreCase("null")) {
                                JSONObject transJsonObject = new JSONObject(lastTransaction);
                                transactionDate = transJsonObject.getString("date");
                                transactionCardCount = transJsonObject.getString("totalCard");
                                transactionStatus = transJsonObject.getString("status");
                            }

                            map.put("transactionDate", transactionDate);
                            map.put("transactionCardCount", transactionCardCount);
                            map.put("transactionStatus", transactionStatus);

                            bleItems.add(map);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("UpdateDetailsFragment", "Fail to catch json data. ");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Closes the loading dialog that GetAppVersionTask opened, whether this request
            // succeeded or failed.
            CommonUtilities.dismissProgressDialog();

            if (isAdded()) {
                if (success) {
                    try {
                        if (getActivity() != null) {
                            // Empty from and to arrays give SimpleAdapter's own binding nothing to
                            // do; getView fills each row.
                            bleListAdapter = new CustomBleListAdapter(getActivity(), bleItems,
                                    R.layout.list_single_ble2_hardware, new String[]{}, new int[]{});

                            bleListView.setAdapter(bleListAdapter);
                            bleListView.setTextFilterEnabled(true);
                            bleListAdapter.notifyDataSetChanged();

                            // Inside the outer ScrollView, the list keeps the gesture from press
                            // to release by stopping the parent from intercepting, then passes the
                            // event to itself. Returning true consumes the event.
                            bleListView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    int action = event.getAction();
                                    switch (action) {
                                        case MotionEvent.ACTION_DOWN:
                                            // Disallow ScrollView to intercept touch events.
                                            v.getParent().requestDisallowInterceptTouchEvent(true);
                                            break;

                                        case MotionEvent.ACTION_UP:
                                            // Allow ScrollView to intercept touch events.
                                            v.getParent().requestDisallowInterceptTouchEvent(false);
                                            break;
                                    }

                                    // Handle ListView touch events.
                                    v.onTouchEvent(event);
                                    return true;
                                }
                            });

                            // Opens the unit's detail screen with its id and last transaction. The
                            // new fragment is added on top and this one hidden rather than
                            // replaced, so going back returns here with its state.
                            bleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    HashMap<String, Object> selectedItem = (HashMap<String, Object>) bleListAdapter.getItem(position);
                                    String selectedId = (String) selectedItem.get("bleID");
                                    String selectedTransDate = (String) selectedItem.get("transactionDate");
                                    String selectedTransQty = (String) selectedItem.get("transactionCardCount");
                                    String selectedTransStatus = (String) selectedItem.get("transactionStatus");

                                    nextFragment = new BLEHardwareNameFragment();
                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("bleID", selectedId);
                                    bundle.putString("date", selectedTransDate);
                                    bundle.putString("vehicleCount", selectedTransQty);
                                    bundle.putString("status", selectedTransStatus);
                                    bundle.putString("caller", "UpdateDetailsFragment");
                                    nextFragment.setArguments(bundle);
                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    fragmentTransaction.add(R.id.frame_container, nextFragment);
                                    fragmentTransaction.hide(UpdateDetailsFragment.this);
                                    fragmentTransaction.addToBackStack("UpdateDetailsFragment");
                                    fragmentTransaction.commit();
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e("UpdateDetailsFragment", "onPostExecute Error:" + e.getMessage());
                    }

                    busy = false;
                }
            }
        }
    }

    /**
     * Third hardware step. It asks the server for the unit's transaction and card list, writes one
     * start command and one command per card, and cancels the timeout when done.
     */
    private class SyncBle2Task extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String bleId;

        WebService webService = new WebService();

        /**
         * Set in the background when Bluetooth is off, and reported on the main thread.
         */
        private boolean bluetoothOff = false;

        SyncBle2Task(String action, String token, String bleId) {
            this.action = action;
            this.token = token;
            this.bleId = bleId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            // iBLE2Id carries the id of the row whose update button was pressed.
            requestParams.put("iBLE2Id", bleId);

            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));
            Log.d("UpdateDetailsFragment", "status: " + success);

            if (!success) {
                Log.e("UpdateDetailsFragment", "Couldn't get any data from the url");
            } else {
                try {
                    if (action == syncBleAction) {
                        //if Bluetooth turned off, exit task.
                        if (!bluetoothAdapter.isEnabled()) {
                            bluetoothOff = true;
                            return null;
                        }

                        // data is an object. TransactionId and UHF are read as strings, and UHF
                        // holds either a JSON array as text or the text null.
                        dataObject = new JSONObject(response.get("data").toString());
                        transactionId = dataObject.getString("TransactionId");
                        uhfNo = dataObject.getString("UHF");

                        // check if Bluetooth is still on
                        try {
                            if (bluetoothAdapter.isEnabled()) {
                                progressBar.setProgress(70);//this is uhf sync
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // The text null is not a JSON array, so parsing throws and the inner
                            // catch returns before any write or timeout cancel. onPostExecute then
                            // takes the uhfNo null branch.
                            JSONArray uhfArray = new JSONArray(uhfNo);

                            //*** for 1st time initialization = 0xA304FF ***//
                            String command = bleCommandPrefix + "FF";
                            // The start command is the prefix plus FF, converted to bytes and
                            // written before any per-card command.
                            liftService.writeCharacteristic(writeCharacteristic, hexToBytes(command));

                            //***2nd and etc based on the uhf data = 0xA30401XXXXXX ***//
                            //loop to number of uhf we found
                            for (int i = 0; i < uhfArray.length(); i++) {
                                String uhf = uhfArray.getString(i);

                                // Card numbers are decimal text turned into hex. "4660" gives
                                // "1234", padded below to "001234", so the command is the prefix,
                                // then 01, then 001234.
                                String hexString = Integer.toHexString(Integer.parseInt(uhf));

                                //place uhfno into command
                                command = bleCommandPrefix;
                                command += "01";

                                //try to zeropadding to 6 digit
                                if (hexString.length() < 6) {
                                    // Pads on the left to six hex digits. A value that already has
                                    // six or more digits is left as is, which makes a longer
                                    // command.
                                    int padLength = 6 - hexString.length();
                                    for (int j = 0; j < padLength; j++) {
                                        hexString = "0" + hexString;
                                    }
                                }

                                command += hexString;
                                liftService.writeCharacteristic(writeCharacteristic, hexToBytes(command));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return null;
                        }

                        try {
                            // Cancelling here stops the 32-second failure path once every command
                            // is written.
                            if (progressBar != null) {
                                //stop timeout
                                timeoutTimer.cancel();
                                progressBar.setProgress(85);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("UpdateDetailsFragment", "Fail to catch json data. ");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                if (success) {
                    try {
                        if (getActivity() != null) {

                            // Bluetooth found off in the background is reported here on the main
                            // thread.
                            if (bluetoothOff) {
                                // Bluetooth was off, so the FAIL dialog appears while the progress
                                // dialog closes a second later.
                                dismissProgressDelayed();
                                showUpdateDialog("FAIL");
                                return;
                            }

                            // No card list: the timeout stops, the GATT receiver and service are
                            // released, the list reloads and the no-card dialog shows.
                            if (uhfNo.equals("null")) {
                                //stop timeout
                                timeoutTimer.cancel();

                                dismissProgressDelayed();
                                getActivity().unregisterReceiver(gattReceiver);

                                liftService.disconnect();
                                liftService.close();
                                getActivity().unbindService(serviceConnection);

                                //refresh the list
                                bleItems.clear();
                                bleListAdapter.notifyDataSetChanged();
                                fetchBleHardwareList();

                                //show alert dialog
                                showNoUhfDialog("FAIL");
                            } else {
                                // Cards are written, so the server is told that the transaction
                                // finished.
                                startCompleteSync(transactionId);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("UpdateDetailsFragment", "onPostExecute Error:" + e.getMessage());
                    }

                    busy = false;
                }
            }
        }
    }

    /**
     * Last hardware step. It confirms the transaction, releases the GATT receiver and service,
     * reloads the list, and shows success after one second.
     */
    private class completeSyncBLE2Task extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String transactionId;

        WebService webService = new WebService();

        completeSyncBLE2Task(String action, String token, String transactionId) {
            this.action = action;
            this.token = token;
            this.transactionId = transactionId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iTransactionId", transactionId);

            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));
            Log.d("UpdateDetailsFragment", "status: " + success);

            if (!success) {
                Log.e("UpdateDetailsFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                if (success) {
                    try {
                        if (getActivity() != null) {
                            try {
                                if (progressBar != null) {
                                    progressBar.setProgress(100);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Releases in the same order as the other end paths: receiver,
                            // disconnect, close, unbind.
                            getActivity().unregisterReceiver(gattReceiver);

                            liftService.disconnect();
                            liftService.close();
                            getActivity().unbindService(serviceConnection);

                            //refresh the list
                            bleItems.clear();
                            bleListAdapter.notifyDataSetChanged();
                            fetchBleHardwareList();

                            //show update dialog
                            dismissProgressShowUpdate();
                        }
                    } catch (Exception e) {
                        Log.e("UpdateDetailsFragment", "onPostExecute Error:" + e.getMessage());
                    }

                    busy = false;
                }
            }
        }
    }

    /**
     * Turns hex text into bytes, two characters per byte with the high digit first; "0A1B" gives
     * {0x0A, 0x1B}. The string length is expected to be even.
     */
    private static byte[] hexToBytes(String hexString) {
        int length = hexString.length();
        byte[] data = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
        }

        return data;
    }

    /*********** Bluetooth Program ************/
    private void initBluetooth() {

        // Gets the Bluetooth adapter. From API 23 it also asks for coarse location, which BLE scan
        // results need there; the code does not wait for the answer.
        handler = new Handler();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Without an adapter only a toast is shown. startBleScan and the update click both check
        // for null, so nothing further starts.
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), R.string.txt_no_support_bluetooth, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts the BLE scan with the sync progress dialog, or asks to turn Bluetooth on when it is
     * off.
     */
    private void startBleScan() {
        createScanCallbacks();

        // Registered with the Bluetooth state-changed filter on each press.
        getActivity().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                //this is to check if lollipop and higher then using BLE scanning library
                if (Build.VERSION.SDK_INT >= 21) {
                    // From API 21 the newer scanner is used with low-latency settings and two
                    // filters; a result that matches either filter is delivered.
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                    scanSettings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .build();
                    String filterString = "f05abac0-3936-11e5-87a6-0002a5d5c51b";
                    ParcelUuid uuid = ParcelUuid.fromString(filterString);
                    scanFilters = new ArrayList<>();

                    ScanFilter filter1 = new ScanFilter.Builder()
                            .setManufacturerData(205, new byte[]{(byte) 0xFE, 0x14, (byte) 0xAD, 0x11,
                                    (byte) 0xCF, 0x40, 0x06, 0x3F, 0x11, (byte) 0xE5, (byte) 0xBE, 0x3E, 0x00, 0x02, (byte) 0xA5, (byte) 0xD5, (byte) 0xC5})
                            .build();
                    scanFilters.add(filter1);
                    ScanFilter filter2 = new ScanFilter.Builder()
                            .setDeviceName("Quintic BLE")
                            .build();
                    scanFilters.add(filter2);
                }

                // showSyncProgress must come before setProgress(25), because it creates the
                // progressBar that call updates.
                showSyncProgress();

                scanLeDevice(true);

                progressBar.setProgress(25);

            } else if (!bluetoothAdapter.isEnabled() && !enableRequested) {
                //show dialog to ask for permission
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Asks the system to turn Bluetooth on, with the result going to onActivityResult
                // under ENABLE_BT_REQUEST_ID. This press starts no scan and no binding.
                startActivityForResult(enableBtIntent, ENABLE_BT_REQUEST_ID);
            }

        }
    }

    /**
     * With true, starts a scan and schedules its stop ten seconds later; with false, stops it at
     * once.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            //Stops scanning after 10 seconds
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If Bluetooth is off by then, no stop call is made.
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
            }, 10000);

            scanning = true;

            // Below API 21 the adapter's older scan API is used. On newer versions a missing
            // leScanner skips the start.
            if (Build.VERSION.SDK_INT < 21) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                if (leScanner != null)
                    leScanner.startScan(scanFilters, scanSettings, scanCallback);
            }

        } else { //stop scanning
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

    /**
     * Receives the bound BLELiftService, connects it to the chosen address and starts the
     * 32-second timeout that governs the hardware sync.
     */
    final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            liftService = ((BLELiftService.LocalBinder) service).getService();
            liftService.initialize();
            liftService.connect(deviceAddress);

            //start timeout here
            timeoutTimer = new CountDownTimer(32000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    timeoutRunning = true;
                }

                @Override
                public void onFinish() {
                    // On expiry, the progress closes, the receiver and service are released, the
                    // list reloads and the FAIL dialog shows.
                    timeoutRunning = false;

                    dismissProgressDelayed();
                    getActivity().unregisterReceiver(gattReceiver);

                    if (liftService != null) {
                        liftService.disconnect();
                        liftService.close();
                        getActivity().unbindService(serviceConnection);
                    }

                    //refresh the list
                    bleItems.clear();
                    bleListAdapter.notifyDataSetChanged();
                    fetchBleHardwareList();

                    //show alert dialog
                    showUpdateDialog("FAIL");
                }
            };

            // Started after connect. It is cancelled when the card commands are written, when no
            // cards are returned, when a disconnect arrives while timeoutRunning is false, and in
            // onDestroy.
            timeoutTimer.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the connection to the service is lost. Clearing the field makes later
            // steps find no service.
            liftService = null;
        }

    };

    /**
     * Drives the hardware sync from the GATT broadcasts.
     */
    final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_GATT_CONNECTED.equals(action)) {
                gattConnected = true;
            } else if (ACTION_GATT_DISCONNECTED.equals(action)) {
                // While the timeout runs, a disconnect triggers a reconnect to the same address.
                // Otherwise the timeout is cancelled and the connection is marked down.
                if (timeoutRunning) { //if we found waiting then keep trying connect, else quit
                    if (liftService != null) {
                        liftService.connect(deviceAddress);
                    }
                } else { //stop trying and quit timer
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                    }
                    gattConnected = false;
                }
            } else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                try {
                    if (progressBar != null) {
                        //start send command to bluetooth
                        progressBar.setProgress(50);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //this part is where it keep finding the characteristics
                for (BluetoothGattService gattService : liftService.getServices()) {
                    // Only the service with this UUID is used. Its characteristics are kept for
                    // polling, and the one with the matching UUID becomes the write target. If no
                    // service matches, nothing starts and the timeout ends the sync with FAIL.
                    if (gattService.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                        characteristics = gattService.getCharacteristics();

                        for (BluetoothGattCharacteristic c : gattService.getCharacteristics()) {
                            if (c.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                writeCharacteristic = c;
                            }
                        }

                        //and also check if bluetooth is turned off
                        if (bluetoothAdapter.isEnabled()) {
                            // With Bluetooth still on, the server request for the card list
                            // starts; with it off, the progress closes and FAIL shows.
                            startSyncBle(selectedBleId);
                        } else {
                            dismissProgressDelayed();
                            showUpdateDialog("FAIL");
                        }
                    }

                }


                // Reads every readable characteristic of the kept service, pausing 10 ms between
                // reads. It reposts itself with no delay while pollingEnabled stays true, and its
                // first run is 100 ms after discovery.
                if (pollingEnabled) {
                    pollingRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (pollingEnabled) {
                                for (BluetoothGattCharacteristic ch : characteristics) {
                                    if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                                        liftService.readCharacteristic(ch);
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException ignored) {

                                        }

                                    }
                                }
                                handler.postDelayed(this, 0);
                            }
                        }
                    };

                    handler.postDelayed(pollingRunnable, 100);
                }

            } else if (ACTION_DATA_AVAILABLE.equals(action)) {
            }
        }
    };

    /**
     * Binds each hardware map to a row and wires the row's update button to start a hardware sync.
     */
    public class CustomBleListAdapter extends SimpleAdapter implements Filterable {

        private Context context;
        private ArrayList<HashMap<String, Object>> items = new ArrayList();

        public LayoutInflater inflater = null;

        public CustomBleListAdapter(Context context, List<? extends Map<String, ?>> data,
                                    int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

            this.context = context;
            // The adapter and the fragment share the bleItems list, so clearing it and calling
            // notifyDataSetChanged empties the view.
            this.items = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            try {
                ViewHolder holder;

                // Each row is inflated once and its views are cached in a ViewHolder tag; recycled
                // rows reuse that tag.
                if (view == null) {
                    view = inflater.inflate(R.layout.list_single_ble2_hardware, null);

                    holder = new ViewHolder();

                    holder.titleView = (TextView) view.findViewById(R.id.tv_ble2_title);
                    holder.lastUpdateView = (TextView) view.findViewById(R.id.tv_ble_last_update);
                    holder.vehicleAccessView = (TextView) view.findViewById(R.id.tv_ble_vehicle_access);
                    holder.trueStatusView = (TextView) view.findViewById(R.id.tv_ble_true_status);
                    holder.statusView = (TextView) view.findViewById(R.id.tv_ble_status);
                    holder.updateButton = (Button) view.findViewById(R.id.btn_ble_update);

                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                HashMap<String, Object> item = (HashMap<String, Object>) this.getItem(position);
                final String bleId = (String) item.get("bleID");
                final String bleName = (String) item.get("bleName");
                final String bleAddress = (String) item.get("bleAddress");
                final String transactionDate = (String) item.get("transactionDate");
                final String transactionCardCount = (String) item.get("transactionCardCount");
                final String transactionStatus = (String) item.get("transactionStatus");

                holder.titleView.setText(bleName);

                //check if this ble has any record from last transaction
                if ((transactionDate.equalsIgnoreCase(""))
                        && (transactionCardCount.equalsIgnoreCase(""))
                        && (transactionStatus.equalsIgnoreCase(""))) {

                    // All three fields empty means GetBLE2Task found no last transaction. Only the
                    // dash is shown then, and the other three views are hidden.
                    holder.lastUpdateView.setText(getResources().getString(R.string.txt_last_update) + ": -");
                    holder.vehicleAccessView.setVisibility(View.GONE);
                    holder.trueStatusView.setVisibility(View.GONE);
                    holder.statusView.setVisibility(View.GONE);

                } else {
                    holder.vehicleAccessView.setVisibility(View.VISIBLE);
                    holder.trueStatusView.setVisibility(View.VISIBLE);
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.lastUpdateView.setText(getResources().getString(R.string.txt_last_update) + ": " + transactionDate);
                    holder.vehicleAccessView.setText(getResources().getString(R.string.txt_total_vehicle) + ": " + transactionCardCount);

                    if (transactionStatus.equals("I")) {
                        holder.trueStatusView.setTextColor(Color.parseColor("#FF0000"));
                        holder.trueStatusView.setText(getResources().getString(R.string.failed));
                    } else {
                        holder.trueStatusView.setTextColor(Color.parseColor("#32CD32"));
                        holder.trueStatusView.setText(getResources().getString(R.string.success));
                    }
                }

                //start update command here
                holder.updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row's id and address go into fields that the service connection and
                        // gattReceiver read later, so a second press replaces them.
                        selectedBleId = bleId;
                        deviceAddress = bleAddress;
                        initBluetooth();//getting bluetooth adapter service
                        startBleScan();//starts scan; the sync continues once the service is connected

                        //this is just started on button click, meaning this won't happen when the whole ui created
                        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                            // The receiver is registered and the service bound only when Bluetooth
                            // is on. Binding leads to onServiceConnected, which connects and
                            // starts the timeout.
                            CommonUtilities.registerAppReceiver(getActivity(), gattReceiver, gattIntentFilter());

                            Intent gattServiceIntent = new Intent(getActivity(), BLELiftService.class);
                            getActivity().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                        }

                    }
                });

            } catch (Exception e) {
                Log.e("UpdateDetailsFragment", "Error: " + e.getMessage());
            }

            return view;
        }

        /**
         * Caches the row's views so getView skips findViewById on recycled rows.
         */
        public class ViewHolder {
            TextView titleView;
            TextView lastUpdateView;
            TextView vehicleAccessView;
            TextView trueStatusView;
            TextView statusView;
            Button updateButton;
        }
    }
}
