package com.ixririx.pruksa.fragment;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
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
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.ixririx.pruksa.BLE_lift.BLELiftService;
import com.ixririx.pruksa.BLE_lift.BleEncryptUtils;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.activity.ShowImageByUrlActivity;
import com.ixririx.pruksa.adapter.DoorAccessNearbyDeviceAdapter;
import com.ixririx.pruksa.doorAccessBt.BluetoothManagerBLE;
import com.ixririx.pruksa.doorAccessBt.OperateCallBack;
import com.ixririx.pruksa.doorAccessBt.ZKBluetoothDevice;
import com.ixririx.pruksa.doorAccessBt.ZkBtDeviceType;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.SendPushNotification;
import com.ixririx.pruksa.utils.SessionManager;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import com.ixririx.pruksa.doorAccessBt.BioBtBusiness;
import android.net.Uri;
import bluetooth.core.manager.base.BluetoothManagerProvider;
import com.ixririx.pruksa.doorAccessBt.BIOConnectAsyncTask;
import com.ixririx.pruksa.doorAccessBt.BioBTGattAttributes;
import com.ixririx.pruksa.doorAccessBt.BtSwitchBusiness;
import com.ixririx.pruksa.doorAccessBt.MA300ConnectAsyncTask;
import com.ixririx.pruksa.utils.CommonUtilities;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.graphics.Typeface;
import com.ixririx.pruksa.doorAccessBt.IX8ConnectAsyncTask;
import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.inputmethod.InputMethodManager;
import android.content.ContentUris;
import android.provider.CalendarContract;
import android.text.InputFilter;
import android.widget.EditText;
import com.ixririx.pruksa.fragment.Security.RegisterWalkInVisitorNew4;
import android.text.Editable;
import android.text.TextWatcher;
import android.os.AsyncTask;
import com.ixririx.pruksa.utils.WebService;
import org.json.JSONException;
import org.json.JSONObject;
import com.ixririx.pruksa.utils.DownloadProfilePhoto;
import java.io.File;
import java.net.MalformedURLException;

/**
 * Keeps all its state in instance fields. The two Bluetooth paths, the dialogs and the AsyncTask
 * callbacks read and write these fields on the main thread. The doInBackground methods are the
 * exception: they write params, requestParams, blacklisted and the parsed record fields on a
 * worker thread.
 */
public class VisitorProfileFragment extends Fragment {

        /**
         * Handler that reaches the fragment only through a WeakReference, so a pending delayed
         * message, such as the 5-second 8787 one, does not keep a destroyed fragment reachable.
         */
        private static class ControlFrgHandler extends Handler {
            private WeakReference<VisitorProfileFragment> fragmentRef;

            /**
             * super() with no Looper binds the handler to the looper of the calling thread.
             * bindViews calls this from onCreateView, so messages are handled on the main thread.
             */
            ControlFrgHandler(VisitorProfileFragment fragment) {
                super();
                fragmentRef = new WeakReference<>(fragment);
            }

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                VisitorProfileFragment fragment = fragmentRef.get();
                // A cleared reference means the fragment has been garbage collected, so the
                // message is dropped without touching any views.
                if (fragment == null) return;

                // Only the device status change and the 8787 message do any work here
                switch (msg.what) {
                    // handleConnectResult posts -6688 when BioBtBusiness.operate reports failure;
                    // openDoorFailed then replaces the current dialog with the connect-failed
                    // dialog.
                    case -6688:
                        fragment.openDoorFailed();
                        return;
                    // handleConnectResult posts 8787 5 seconds after a successful operate, and it
                    // drops the lock connection. bluetoothDevice here is the static field, so it
                    // holds whatever value any instance set last.
                    case 8787:
                        if (bluetoothDevice != null && fragment.bluetoothManager.isConnected()) {
                            fragment.bluetoothManager.disconnect(true);
                        }
                        return;
                    default:
                        break;
                }
            }
        }

        /**
         * Static, so it is shared by every instance of this fragment and can be read from the
         * static ControlFrgHandler. It is set when a lock is matched by display name, during
         * scanning or in selectAndConnectDevice.
         */
        public static ZKBluetoothDevice bluetoothDevice;
        private String fromFragment;
        private ImageButton blacklistButton;
        private String arrivalDate;
        private List<BluetoothGattCharacteristic> characteristics;
        private LinearLayout centerLayout;
        private String arrivalTime;
        /**
         * Response map from the most recent WebService.sendRequest call. Each task's
         * doInBackground overwrites it.
         */
        HashMap<String, Object> params;
        private LinearLayout actionsLayoutOne;
        private String visitPass;
        /**
         * Holds the success flag parsed from the most recent web response. All four AsyncTasks
         * write it in doInBackground and read it in onPostExecute, so it reflects whichever
         * response was parsed last.
         */
        Boolean blacklisted;
        private RelativeLayout blacklistSection;
        private String checkedOut;
        /**
         * EXTRA_FIELD array parsed by getVisitorTask. It is set to null after a successful
         * second-entry update.
         */
        JSONArray contactList;
        private RelativeLayout blacklistContainer;
        private String gender;
        private BluetoothLeScanner bleScanner;
        /**
         * Data array from the visitor response; only element 0 is read.
         */
        JSONArray accessArray;
        private View detailsDivider;
        private String mobile;
        private ScanSettings scanSettings;
        private LinearLayout actionsLayoutTwo;
        private String unit;
        private List<ScanFilter> scanFilters;
        private LinearLayout actionsLayoutThree;
        private String email;
        /**
         * True while a gate scan window is open. The delayed runnable in setScanning acts only
         * while this is still true, and setScanning(false) stops the scanner only when it is true.
         */
        private boolean scanning;
        private LinearLayout blacklistLayout;
        private String vehicleNo;
        private List<Integer> rssiValues;
        private SendPushNotification pushNotification;
        private LinearLayout blacklistInfoLayout;
        private String department;
        private List<ScanResult> scanResults;
        /**
         * Single slot for the dialog currently on screen. Every show method overwrites it, so each
         * dismiss call acts on the dialog created last, which is why many callbacks check for null
         * and isShowing before dismissing.
         */
        private AlertDialog dialog;
        private LinearLayout socialMediaLayout;
        private String profileId;
        private List<byte[]> scanRecords;
        private ImageButton backButton;
        private LinearLayout checkInLayout;
        private String visitPurpose;
        /**
         * Created in startGateSearch on the main thread. It carries the delayed end-of-window
         * runnables posted by setScanning.
         */
        private Handler scanHandler;
        private ImageButton callButton;
        private String visitDate;
        private ScanCallback scanCallback;
        private TextView visitPassText;
        private LinearLayout checkInOutInfoLayout;
        private String strFromTime;
        /**
         * Used only below API 21, where the gate scan goes through BluetoothAdapter.startLeScan
         * instead of BluetoothLeScanner.
         */
        private BluetoothAdapter.LeScanCallback leScanCallback;
        private TextView checkedInText;
        private LinearLayout checkOutLayout;
        private String strToTime;
        private TextView expectedArrivalText;
        /**
         * Minute-tick receiver created in onStart. onPause unregisters it and onResume registers
         * it again, tracked by timeTickRegistered.
         */
        BroadcastReceiver timeTickReceiver;
        private String visitStatus;
        /**
         * MAC address of the gate, set in checkBluetoothAndProceed. The scan filter, the scan
         * callback match, BLELiftService.connect and the not-found message all use it.
         */
        private String deviceAddress;
        private TextView visitTypeText;
        private String departDate;
        private ControlFrgHandler controlHandler;
        private TextView residentNameText;
        private SessionManager sessionManager;
        private String departTime;
        private TextView unitText;
        private String visitType;
        /**
         * Address of the matched lock device. It is compared with the connected device's address
         * to decide between reusing the connection and reconnecting.
         */
        private String selectedDeviceId;
        private TextView checkedOutText;
        private String totalVisitor;
        /**
         * Reused by the tick receiver to hold the minute tens digit as text.
         */
        private String deviceName;
        private TextView visitorIdNoText;
        private String idType;
        private ZkBtDeviceType deviceType;
        private TextView visitorNameText;
        private String visitorId;
        private String idNumber;
        /**
         * Recreated on every initBluetoothAndSearch call. It holds only the devices matched during
         * the current lock search.
         */
        private DoorAccessNearbyDeviceAdapter nearbyDeviceAdapter;
        private TextView carPlateText;
        private String companyId;
        private String withVehicle;
        /**
         * Lock-path Bluetooth manager obtained from BluetoothManagerProvider. Scanning, connect
         * state and disconnects for smart locks all go through it.
         */
        private BluetoothManagerBLE bluetoothManager;
        private TextView numOfVisitorText;
        private String visitToken;
        private TextView visitPurposeText;
        /**
         * Reused by the tick receiver to hold the day digit as text after a day rollover.
         */
        private String accessCode;
        private TextView statusText;
        private String checkinTime;
        private TextView blacklistReasonText;
        /**
         * Elapsed check-in time from the server, shown while the status is I. In the six-character
         * form, indexes 0-1 are the hour digits, index 2 is kept, indexes 3-4 are the minute
         * digits and index 5 is kept. The nine-character form adds a day digit and two kept
         * characters in front.
         */
        private String checkedInDuration;
        private TextView blacklistTitle;
        /**
         * Extra-field values, parallel to extraFieldLabels: both are filled from the same parsed
         * array in getVisitorTask.
         */
        private String[] extraFieldValueArray;
        private String passId;
        private TextView blacklistDetailsText;
        private String[] extraFieldIdArray;
        private String checkoutTime;
        private TextView inTimeText;
        private String[] extraFieldLabels;
        private String checkinRemark;
        private TextView outTimeText;
        private String remark;
        private String finalCheckoutTime;
        private TextView checkInRemarkText;
        /**
         * Either "checkRemark", set after a second-entry update succeeds, or "checkOut", set after
         * a check-out succeeds. It picks the branch taken by processHardwareActions and by the
         * texts in showCheckOutDialog(name). It is null until one of those tasks succeeds.
         */
        private String remarkMode;
        /**
         * Filled from the visitation's checkin2 value. When it is non-empty, the next second-entry
         * event is CHECKOUT and the remark labels switch to their check-out form.
         */
        private String checkOutRemark;
        private AlertDialog optionsDialog;
        private TextView stayDurationText;
        /**
         * Visitor id taken from the "ID" argument in onCreate. Every request sends it as
         * iVisitorId.
         */
        private String checkInOutId;
        private String secondCheckinRemark;
        private String recurringJson;
        private LinearLayout hostActionLayout;
        private String blocklistedCarNo;
        private String recurringStartDate;
        private LinearLayout adminPendingBlacklistLayout;
        /**
         * Set just before each showCommonDialog call. That dialog's OK button maps it to the next
         * screen, so it must not be null when the button is pressed.
         */
        private String actionType;
        private LinearLayout hostApproveLayout;
        private String photo;
        private String recurringEndDate;
        private String callingMethod;
        private LinearLayout adminBlacklistRejectLayout;
        private String visitorName;
        private String mondayTime;
        private String gateDeviceId;
        private LinearLayout adminBlacklistApproveLayout;
        private String checkOutTime;
        private String tuesdayTime;
        private String visitorDeviceId;
        private LinearLayout personalInfoLayout;
        /**
         * Reused by the tick receiver to hold the hour tens character read on the first tick.
         */
        private String noteText;
        private String serverUrl;
        private LinearLayout hostRemarksLayout;
        private String currentFieldTitle;
        private String wednesdayTime;
        /**
         * Count of extra-field rows already appended to dynamicTextLayout. It survives reloads, so
         * rows that were already added are not added twice.
         */
        private int extraRowsAdded;
        private LinearLayout exitLayout;
        private String backupPhoto;
        /**
         * Minute tens digit kept by the tick receiver between ticks.
         */
        private int pageIndex;
        private ImageView photoView;
        private String currentFieldValue;
        private ProgressBar photoProgress;
        /**
         * Hour ones digit kept by the tick receiver between ticks.
         */
        private int hundreds;
        private ImageView checkInTimerView;
        private String currentFieldId;
        private SharedPreferences preferences;
        /**
         * Day digit kept by the tick receiver. It is set to 1 at the first day rollover and read
         * from index 0 in the nine-character form.
         */
        private int requestState;
        private LinearLayout statusLayout;
        private String extraFieldJson;
        /**
         * Minute ones digit kept by the tick receiver between ticks.
         */
        private int connectionState;
        private LinearLayout checkOutButtonLayout;
        private String checkInOutFootage;
        private AccountSettingManager accountSettingManager;
        private int recordCount;
        private LinearLayout extraDetailsLayout;
        private String recordTypeDetails;
        private LinearLayout dynamicTextLayout;
        private String accessMode;
        private LinearLayout recurringLayout;
        /**
         * "DOOR" for BLE2 entries and "LOCK" for the others, set in processHardwareActions.
         * showCheckOutDialog(name) uses it to choose the unlock button label.
         */
        private String hardwareType;
        private String deviceId;
        private ImageButton messageButton;
        private String passCode;
        private BluetoothManager systemBluetoothManager;
        private String oemId;
        private ImageButton emailButton;
        private String brand;
        private BluetoothAdapter bluetoothAdapter;
        private String webBaseUrl;
        private ImageButton calendarButton;
        private String eventRemarks;
        /**
         * Set when the bound BLELiftService connects and cleared when it disconnects.
         * gattReceiver, unlockDoor and the gate cancel button use it.
         */
        private BLELiftService liftService;
        private String imageDir;
        private ImageButton actionButton;
        /**
         * Reused by the tick receiver to hold the hour tens digit as text.
         */
        private String scanMessage;
        /**
         * Created in onCreate. checkBluetoothAndProceed must call initWithMac before unlockDoor
         * builds the encrypted command.
         */
        private BleEncryptUtils bleEncryptUtils;
        /**
         * Also used as the FRAGMENT_FROM value and as the back-stack name when this fragment opens
         * other fragments.
         */
        private String logTag = "VisitorProfileFragment";
        /**
         * Server action names that the web tasks send as sAction.
         */
        private String getVisitorAction = "getVisitor2";
        private String checkOutAction = "checkOutVisitor2";
        private String blacklistAction = "blacklistVisitor";
        private String checkInAction = "checkInVisitor2";
        private String checkInOutEntry = "checkInOutVisitorSecondEntry";
        /**
         * Blacklist type keys. getVisitorTask or the dialogs copy one into blacklistNote, and
         * blackListVisitorTask sends it as sType.
         */
        private String guardBlacklistKey = "GUARD_BLACKLIST";
        private String adminBlacklistKey = "ADMIN_BLACKLIST";
        private String adminApproveBlacklistKey = "ADMIN_APPROVE_BLACKLIST";
        private String adminRejectBlacklistKey = "ADMIN_REJECT_BLACKLIST";
        private int searchState = 1;
        private String pageToken = null;
        RequestParams requestParams = new RequestParams();
        RequestParams blacklistRequestParams = new RequestParams();
        RequestParams retryRequestParams = new RequestParams();
        ArrayList<HashMap<String, String>> contactRows = new ArrayList<>();
        private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH::mm", Locale.ENGLISH);
        private String sessionKey = "";
        private String userRole = "";
        private String pendingValue = "";
        private List<String> extraFieldTitles = new ArrayList<>();
        private List<String> extraFieldValues = new ArrayList<>();
        private List<String> extraFieldIds = new ArrayList<>();
        private ArrayList<HashMap<String, Object>> hardwareList = new ArrayList<>();
        private String eKey = "";
        /**
         * Footage URL from the visitation. It starts empty, and the photo buttons treat an empty
         * value and the text "null" alike as missing.
         */
        private String checkInFootage = "";
        private boolean doorFound = false;
        String[] requiredPermissions = {"android.permission.CALL_PHONE", "android.permission.READ_PHONE_STATE"};
        private boolean scanningEnabled = true;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private DisplayImageOptions displayOptions;
        /**
         * Characteristic found on service discovery. unlockDoor writes the encrypted command to
         * it.
         */
        private BluetoothGattCharacteristic writeCharacteristic = null;
        /**
         * 5-second window from BLELiftService.connect to service discovery. It is created fresh in
         * each onServiceConnected.
         */
        private CountDownTimer connectTimer = null;
        /**
         * 24-second overall limit on one gate attempt, started together with the search.
         */
        private CountDownTimer hangTimer = null;
        /**
         * Length in milliseconds of the current scan window. It grows by 1000 on each retry, and
         * resetScanPeriod returns it to 5000.
         */
        private long scanPeriod = 5000L;
        /**
         * Number of scan windows restarted so far for the current gate search, at most 2.
         */
        private int retryCount = 0;
        /**
         * Set by the Cancel button of a searching dialog. It keeps later scan and connect
         * callbacks from showing not-found or failure messages.
         */
        private boolean searchCancelled = false;
        /**
         * True from unlockDoor until its 1-second cleanup timer finishes.
         */
        private boolean unlocking = false;
        /**
         * Set by the GATT connected broadcast and cleared on disconnect. Cancelling the gate
         * search checks it to decide whether to disconnect and release.
         */
        private boolean gateConnected = false;
        /**
         * True while gattReceiver is registered. Every cleanup path checks and clears it, so the
         * receiver is unregistered at most once; unregistering a receiver twice throws
         * IllegalArgumentException.
         */
        private boolean gattRegistered = false;
        /**
         * True from the connect timer's first tick until the timer finishes. While it is true, a
         * GATT disconnect releases the receiver and service instead of only marking the gate as
         * disconnected.
         */
        private boolean connecting = false;
        /**
         * True while BLELiftService is bound. Like gattRegistered, it keeps unbindService from
         * running twice, which would throw IllegalArgumentException.
         */
        private boolean serviceBound = false;
        private boolean visitorAccessed = false;
        /**
         * Reacts to the GATT action strings listed in createGattIntentFilter. startConnection
         * registers it, and one of the cleanup paths unregisters it.
         */
        private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent action must be non-null here. Only the matching filter actions are
                // delivered.
                String action = intent.getAction();
                if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                    Log.d(VisitorProfileFragment.this.logTag, "connected");
                    VisitorProfileFragment.this.gateConnected = true;
                } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {
                    // Inside the connect window, a disconnect releases the receiver and the
                    // service at once but leaves connectTimer running. Its onFinish then still
                    // shows the failure, and it skips the release because both flags are already
                    // false.
                    if (VisitorProfileFragment.this.connecting) {
                        if (VisitorProfileFragment.this.liftService != null) {
                            Log.d(VisitorProfileFragment.this.logTag, "disconnected");
                            if (VisitorProfileFragment.this.gattRegistered) {
                                Log.d(VisitorProfileFragment.this.logTag, "unregister gatt");
                                VisitorProfileFragment.this.getActivity().unregisterReceiver(VisitorProfileFragment.this.gattReceiver);
                                VisitorProfileFragment.this.gattRegistered = false;
                            }
                            if (VisitorProfileFragment.this.serviceBound) {
                                Log.d(VisitorProfileFragment.this.logTag, "unbind service");
                                VisitorProfileFragment.this.getActivity().unbindService(VisitorProfileFragment.this.liftServiceConnection);
                                VisitorProfileFragment.this.serviceBound = false;
                            }
                        }
                        return;
                    }
                    // Outside the connect window, a disconnect only cancels the timer and clears
                    // gateConnected.
                    if (VisitorProfileFragment.this.connectTimer != null) {
                        VisitorProfileFragment.this.connectTimer.cancel();
                    }
                    VisitorProfileFragment.this.gateConnected = false;
                } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                    // Discovery ends the connect window. connectTimer is non-null here because
                    // onServiceConnected creates it right after connect, and both callbacks run on
                    // the main thread.
                    VisitorProfileFragment.this.connectTimer.cancel();

                    // Only the first matching service is searched for the write characteristic
                    for (BluetoothGattService service : VisitorProfileFragment.this.liftService.getServices()) {
                        // Service and characteristic are matched against the lowercase UUID text
                        // that UUID.toString produces.
                        if (service.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                            VisitorProfileFragment.this.characteristics = service.getCharacteristics();

                            for (BluetoothGattCharacteristic characteristic : VisitorProfileFragment.this.characteristics) {
                                if (characteristic.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                    Log.d(VisitorProfileFragment.this.logTag, "gatt discovered");
                                    VisitorProfileFragment.this.writeCharacteristic = characteristic;
                                    // unlockDoor runs from inside this receiver, and after one
                                    // second it unregisters this same receiver.
                                    VisitorProfileFragment.this.unlockDoor();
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
         * Bound in startConnection with BIND_AUTO_CREATE. onServiceConnected starts the GATT
         * connection and opens the 5-second connect window.
         */
        private final ServiceConnection liftServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder is cast to BLELiftService.LocalBinder, so this works only with the
                // in-process service.
                VisitorProfileFragment.this.liftService = ((BLELiftService.LocalBinder) iBinder).getService();
                // If initialize fails, the searching dialog is replaced by the connect-failed
                // dialog. The receiver and the binding stay in place until the hang timer's
                // onFinish or a later cleanup releases them.
                if (!VisitorProfileFragment.this.liftService.initialize()) {
                    if (VisitorProfileFragment.this.dialog != null && VisitorProfileFragment.this.dialog.isShowing()) {
                        VisitorProfileFragment.this.dialog.dismiss();
                    }
                    VisitorProfileFragment.this.showConnectFailedDialog();
                    return;
                }

                VisitorProfileFragment.this.liftService.connect(VisitorProfileFragment.this.deviceAddress);
                // 5000 ms with 1000 ms ticks. Services must be discovered within 5 seconds, or
                // onFinish tears the attempt down.
                VisitorProfileFragment.this.connectTimer = new CountDownTimer(5000L, 1000L) {
                    @Override
                    public void onFinish() {
                        VisitorProfileFragment.this.connecting = false;
                        VisitorProfileFragment.this.cancelHangTimer();
                        VisitorProfileFragment.this.resetScanPeriod();
                        if (VisitorProfileFragment.this.dialog != null && VisitorProfileFragment.this.dialog.isShowing()) {
                            VisitorProfileFragment.this.dialog.dismiss();
                        }

                        // After a user cancel, the failure toast and the follow-up dialog are
                        // skipped, but the release below still runs.
                        if (!VisitorProfileFragment.this.searchCancelled) {
                            Toast.makeText(VisitorProfileFragment.this.getActivity(), VisitorProfileFragment.this.getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                            VisitorProfileFragment.this.showCheckOutDialog(VisitorProfileFragment.this.visitorName);
                        }

                        if (VisitorProfileFragment.this.gattRegistered) {
                            Log.d(VisitorProfileFragment.this.logTag, "unregister gatt");
                            VisitorProfileFragment.this.getActivity().unregisterReceiver(VisitorProfileFragment.this.gattReceiver);
                            VisitorProfileFragment.this.gattRegistered = false;
                        }

                        if (VisitorProfileFragment.this.serviceBound) {
                            Log.d(VisitorProfileFragment.this.logTag, "unbind service");
                            VisitorProfileFragment.this.getActivity().unbindService(VisitorProfileFragment.this.liftServiceConnection);
                            VisitorProfileFragment.this.serviceBound = false;
                        }
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Marks the connect window as open for gattReceiver's disconnect branch.
                        VisitorProfileFragment.this.connecting = true;
                    }
                }.start();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                VisitorProfileFragment.this.liftService = null;
            }
        };
        /**
         * Added to BluetoothManagerBLE in initBluetoothAndSearch. It forwards a lost lock
         * connection as message 888, so the reaction runs on controlHandler's thread.
         */
        private BluetoothManagerBLE.ConnectionLostListener connectionLostListener = new BluetoothManagerBLE.ConnectionLostListener() {
            @Override
            public void onConnectionLost() {
                Log.d(VisitorProfileFragment.this.logTag, " control fragment update !");
                VisitorProfileFragment.this.controlHandler.obtainMessage(888).sendToTarget();
            }
        };
        /**
         * Passed to BtSwitchBusiness.connect for BIO_SWITCH locks. Its result goes through
         * onConnectResult, like the results of the other lock types.
         */
        private OperateCallBack operateCallback = new OperateCallBack() {
            @Override
            public void onResult(boolean connected) {
                VisitorProfileFragment.this.onConnectResult(connected);
                if (connected && VisitorProfileFragment.this.bluetoothManager.getConnectedDevice() != null) {
                    switch (VisitorProfileFragment.this.bluetoothManager.getConnectedDevice().getDeviceType()) {
                        default:
                            break;
                    }
                }
            }
        };

        /**
         * Builds image options that cache in memory and on disk and apply EXIF orientation.
         */
        public VisitorProfileFragment() {
            DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            optionsBuilder.considerExifParams(true);
            optionsBuilder.cacheInMemory(true);
            optionsBuilder.cacheOnDisk(true);
            displayOptions = optionsBuilder.build();
        }

        /**
         * Shows the check-in footage from checkInFootage in a transparent dialog that closes on an
         * outside touch.
         */
        private void showPhotoDialog() {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            final View dialogView = inflater.inflate(R.layout.dialog_one_image_view, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogView);
            builder.setCancelable(true);

            ImageView imageDialog = (ImageView) dialogView.findViewById(R.id.child_img_view);

            // 310 x 300 dp converted to pixels for Picasso's resize; at density 2.0 that is 620 x
            // 600 px.
            float sdp_310 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 310, getResources().getDisplayMetrics());
            float sdp_300 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());

            RequestCreator requestCreator = Picasso.get().load(checkInFootage);
            requestCreator.resize((int) sdp_310, (int) sdp_300);
            requestCreator.into(imageDialog);

            // The footage dialog becomes the shared dialog, replacing any menu that opened it.
            dialog = builder.create();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }

        /**
         * Opens the ID photo in ShowImageByUrlActivity. If backupPhoto is null, empty or the text
         * "null" (what org.json's getString returns for a JSON null), it shows the no-photo dialog
         * instead.
         */
        private void viewBackupPhoto() {
            try {
                if (backupPhoto == null || backupPhoto.equalsIgnoreCase("") || backupPhoto.equals("null")) {
                    showNoPhotoDialog();
                } else {
                    Intent in = new Intent(getActivity(), ShowImageByUrlActivity.class);
                    in.putExtra("url", backupPhoto);
                    in.putExtra("from", "vstPrfFrg");
                    startActivity(in);
                    // Passing 0 for both animations turns off the activity transition.
                    getActivity().overridePendingTransition(0, 0);
                }
            } catch (Exception e) {
                Log.e(logTag, "Error : " + e.getMessage());
            }

        }

    /**
     * 8000 * 3 = 24000 ms, which is longer than the three scan windows of 5000, 6000 and 7000 ms
     * (18000 ms in all) that setScanning runs before it gives up.
     */
    private static final int HANG_PERIOD = 8000 * 3;
    private String adminBlacklist = "ADMIN_BLACKLIST";
    private String adminApproveBlacklist = "ADMIN_APPROVE_BLACKLIST";
    RequestParams profileParams = new RequestParams();
    RequestParams blacklistParams = new RequestParams();
    RequestParams approveBlacklistParams = new RequestParams();
    ArrayList<HashMap<String, String>> gateList = new ArrayList<>();
    /*Bluetooth code*/
    private String deviceLabel;
    private String hundredsChar;
    /*Bluetooth code*/

    private void showPhotoOptionsDialog() {
        // Offers a choice between the ID photo and the CCTV footage. actionButton opens it for
        // resident roles when both exist.
        LayoutInflater inflater = LayoutInflater.from(this.getActivity());
        View promptUserView = inflater.inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(promptUserView);
        builder.setCancelable(true);
        LinearLayout ll_root = (LinearLayout) promptUserView.findViewById(R.id.layout_root);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The layout's own children are removed, so only the two buttons and the divider below
        // remain.
        ll_root.removeAllViewsInLayout();
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
                .getDisplayMetrics()));
        ll_root.setPadding(0, padding, 0, padding);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ll_root.setBackgroundResource(R.drawable.common_dialog);
        }
        // A 1-pixel-high TextView serves as the divider between the two buttons.
        TextView viewLine = new TextView(getContext());
        viewLine.setBackgroundColor(getResources().getColor(R.color.txt_subtitle_black_color));
        viewLine.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        viewLine.setHeight(1);
        Button btnIdPhoto = new Button(getContext());
        btnIdPhoto.setText(getResources().getString(R.string.txt_id_driving_license_photo));
        btnIdPhoto.setAllCaps(false);
        btnIdPhoto.setTextColor(getResources().getColor(R.color.light_blue));
        btnIdPhoto.setBackgroundColor(Color.WHITE);
        ll_root.addView(btnIdPhoto, params);

        ll_root.addView(viewLine);
        Button btnVstFootage = new Button(getContext());
        btnVstFootage.setText(getResources().getString(R.string.txt_cctv_footage));
        btnVstFootage.setAllCaps(false);
        btnVstFootage.setTextColor(getResources().getColor(R.color.light_blue));
        btnVstFootage.setBackgroundColor(Color.WHITE);
        ll_root.addView(btnVstFootage, params);

        btnIdPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                viewBackupPhoto();
            }
        });

        btnVstFootage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // checkInFootage must be non-null here. An empty value or the text "null" leads to
                // the no-footage dialog.
                if (!checkInFootage.isEmpty() && !checkInFootage.equalsIgnoreCase("null")) {
                    dialog.dismiss();
                    showPhotoDialog();
                } else {
                    dialog.dismiss();
                    showNoFootageDialog();
                }
            }
        });

        // The buttons' listeners dismiss the shared dialog, which at click time is the one created
        // here.
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Message-only dialog: the icon and the OK button are hidden, so it closes only through back
     * or an outside touch.
     */
    private void showNoFootageDialog() {
        LayoutInflater inflater = LayoutInflater.from(this.getActivity());
        View promptUserView = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(promptUserView);
        builder.setCancelable(true);
        LinearLayout ll_root = (LinearLayout) promptUserView.findViewById(R.id.layout_root);
        Button btnOk = (Button) promptUserView.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) promptUserView.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) promptUserView.findViewById(R.id.img_icon);
        imgIcon.setVisibility(View.GONE);
        btnOk.setVisibility(View.GONE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ll_root.setBackgroundResource(R.drawable.common_dialog);

        }
        tvMsg.setText(getResources().getString(R.string.txt_no_footage_captured));
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Starts the overall 24-second limit for one gate attempt. Only unlockDoor, the connect
     * timer's onFinish and the cancel and not-found paths stop it early.
     */
    private void startHangTimer() {
        Log.d(logTag, "hang period: " + (long) HANG_PERIOD);
        hangTimer = new CountDownTimer((long) HANG_PERIOD, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Resets the retry count and the window length, so the next attempt starts again
                // at 5000 ms.
                resetScanPeriod();
                // The receiver is unregistered, the service unbound and the toast shown only when
                // isAdded() is true. Otherwise they stay as they are.
                if (isAdded()) {
                    if (gattRegistered) {
                        Log.d(logTag, "unregister gatt from bluetooth hang timer");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattRegistered = false;
                    }

                    if (serviceBound) {
                        Log.d(logTag, "unbind service from bluetooth hang timer");
                        getActivity().unbindService(liftServiceConnection);
                        serviceBound = false;
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }.start();
    }

    /**
     * Called from the scan callbacks once the gate's address is seen. It clears the state left by
     * any earlier attempt, then registers gattReceiver and binds BLELiftService, whose connection
     * callback starts the GATT connect.
     */
    private void startConnection() {

        connectTimer = null;
        gateConnected = false;
        connecting = false;
        serviceBound = false;
        gattRegistered = false;
        writeCharacteristic = null;
        characteristics = null;

        Log.d(logTag, "trying to connect");

        if (!gattRegistered) {
            Log.d(logTag, "register gatt");
            // The receiver is registered before the bind, so it is already in place when
            // onServiceConnected calls connect.
            CommonUtilities.registerAppReceiver(getActivity(), gattReceiver, createGattIntentFilter());
            gattRegistered = true;
        }

        if (!serviceBound) {
            Log.d(logTag, "bind service");
            Intent doorServiceIntent = new Intent(getActivity(), BLELiftService.class);
            getActivity().bindService(doorServiceIntent, liftServiceConnection, getActivity().BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Runs once a lock is connected. It asks BioBtBusiness to operate the connected device and
     * passes the result to handleConnectResult; with Bluetooth off it shows the connect-failed
     * dialog instead.
     */
    private void onConnectionReady() {
        if (bluetoothManager.isBluetoothEnabled()) {
            BioBtBusiness.operate(getActivity(), 5, bluetoothManager.getConnectedDevice(), new OperateCallBack() {
                @Override
                public void onResult(boolean isSuccess) {
                    handleConnectResult(isSuccess);
                }
            });
        } else {
            showConnectFailedDialog();
        }
    }

    /**
     * Called by gattReceiver once the write characteristic is found. It stops the search timers,
     * sends the unlock command, reopens the follow-up dialog and schedules the release of the
     * receiver and the service.
     */
    private void unlockDoor() {
        unlocking = true;
        cancelHangTimer();
        resetScanPeriod();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // liftService and writeCharacteristic are both set by the discovery branch at this point.
        // The command comes from bleEncryptUtils, which checkBluetoothAndProceed keyed with the
        // gate's MAC.
        liftService.writeCharacteristic(writeCharacteristic, bleEncryptUtils.buildEncryptedCommand("1"));

        // The follow-up dialog is shown without waiting for any write result.
        showCheckOutDialog(visitorName);

        // While this 1-second timer runs, gattRegistered and serviceBound stay true, so the unlock
        // button in showCheckOutDialog(name) refuses another attempt until the release below has
        // run.
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                if (gattRegistered) {
                    Log.d(logTag, "unregister gatt");
                    getActivity().unregisterReceiver(gattReceiver);
                    gattRegistered = false;
                }
                if (serviceBound) {
                    Log.d(logTag, "unbind service");
                    getActivity().unbindService(liftServiceConnection);
                    serviceBound = false;
                }
                unlocking = false;
            }
        }.start();
    }

    /**
     * Options menu that actionButton opens for security roles. It has a View ID entry and a remark
     * entry whose label follows checkOutRemark.
     */
    private void showContactOptionsDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View promptUserView = inflater.inflate(R.layout.dialog_add_fav_contact_option, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(promptUserView);
        builder.setCancelable(true);
        Button btnAddNew = (Button) promptUserView.findViewById(R.id.btn_add_new);
        Button btnUpdateExisting = (Button) promptUserView.findViewById(R.id.btn_update_existing);
        LinearLayout ll_root = (LinearLayout) promptUserView.findViewById(R.id.ll_root);
        View viewLine = promptUserView.findViewById(R.id.view_line);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ll_root.setBackgroundResource(R.drawable.common_dialog);
            btnUpdateExisting.setBackgroundResource(R.drawable.common_dialog_button_white);
        }
        btnAddNew.setText(getActivity().getResources().getString(R.string.txt_view_id));
        String strLabel;
        // A non-empty checkOutRemark means the next second-entry event is CHECKOUT, so the remark
        // entry is labelled as a check-out remark.
        if (checkOutRemark != null && !TextUtils.isEmpty(checkOutRemark)) {
            strLabel = getActivity().getResources().getString(R.string.txt_action_check_out_remark);
        } else {
            strLabel = getActivity().getResources().getString(R.string.txt_action_check_in_remark);
        }
        btnUpdateExisting.setText(strLabel);

        // userRole must be non-null. Resident roles keep the View ID button, security roles hide
        // it with its divider, and any other role leaves the layout defaults.
        switch (userRole) {
            case "OWNER":
                btnAddNew.setVisibility(View.VISIBLE);
                break;

            case "COMMITTEE":
                btnAddNew.setVisibility(View.VISIBLE);
                break;

            case "STAFF":
                btnAddNew.setVisibility(View.VISIBLE);
                break;

            case "SECGUARD":
                btnAddNew.setVisibility(View.GONE);
                viewLine.setVisibility(View.GONE);
                break;

            case "SECGUARDHS":
                btnAddNew.setVisibility(View.GONE);
                viewLine.setVisibility(View.GONE);
                break;

            case "SECADMIN":
                btnAddNew.setVisibility(View.GONE);
                viewLine.setVisibility(View.GONE);
                break;
        }

        // Kept in optionsDialog rather than dialog, so the remark dialog opened from here can take
        // the shared slot while optionsDialog.dismiss still closes this menu.
        optionsDialog = builder.create();
        optionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        optionsDialog.show();

        btnAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (backupPhoto == null || backupPhoto.equalsIgnoreCase("") || backupPhoto.equals("null")) {
                        showNoPhotoDialog();
                    } else {
                        Intent imageIntent = new Intent(getActivity(), ShowImageByUrlActivity.class);
                        imageIntent.putExtra("url", backupPhoto);
                        imageIntent.putExtra("from", "vstPrfFrg");
                        startActivity(imageIntent);
                        getActivity().overridePendingTransition(0, 0); //0 for no animation
                    }
                    optionsDialog.dismiss();
                } catch (Exception exp) {
                    Log.e(logTag, "Error : " + exp.getMessage());
                }
            }
        });

        btnUpdateExisting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strLabel = getActivity().getResources().getString(R.string.txt_action_check_out_remark);
                // Both labels open the same remark dialog; submitCheckInOut later picks CHECKIN or
                // CHECKOUT from checkOutRemark.
                if (btnUpdateExisting.getText().equals(strLabel)) {
                    showCheckInRemarkDialog();
                } else {
                    showCheckInRemarkDialog();
                }
                optionsDialog.dismiss();
            }
        });
    }

    /**
     * Status dialog shared by both Bluetooth paths. status, compared ignoring case, selects the
     * icon, message and button label, and gateName fills the [door_name] or [gate_name]
     * placeholder.
     */
    private void showDoorStatusDialog(final String status, String gateName) {
        String strMessage = "";
        String strLabel = "";
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View promptUserView = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(promptUserView);
        builder.setCancelable(false);
        LinearLayout ll_root = (LinearLayout) promptUserView.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) promptUserView.findViewById(R.id.img_icon);
        final Button btnOk = (Button) promptUserView.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) promptUserView.findViewById(R.id.tv_msg);
        btnOk.setAllCaps(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ll_root.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }
        try {

            // SEARCHING and DOOR_NOT_FOUND come from the lock path, and SEARCHING_GATE and
            // GATE_NOT_FOUND from the gate path. An unknown status leaves the layout's default
            // texts.
            if (status.equalsIgnoreCase("SEARCHING")) {
                imgIcon.setImageResource(R.drawable.icn_more_door_access);
                tvMsg.setText(getResources().getString(R.string.txt_searching_for_door));
                strLabel = getResources().getString(R.string.txt_action_cancel);
                btnOk.setText(strLabel);
            } else if (status.equalsIgnoreCase("DOOR_NOT_FOUND")) {
                imgIcon.setImageResource(R.drawable.icon_alert);
                strMessage = getResources().getString(R.string.txt_door_not_found)
                        .replace("[door_name]", gateName);
                tvMsg.setText(strMessage);
                strLabel = getResources().getString(R.string.txt_action_ok).toUpperCase();
                btnOk.setText(strLabel);
            } else if (status.equalsIgnoreCase("DENIED")) {
                imgIcon.setImageResource(R.drawable.icon_alert);
                strMessage = getResources().getString(R.string.txt_access_denied);
                tvMsg.setText(strMessage);
                strLabel = getResources().getString(R.string.txt_action_back);
                btnOk.setText(strLabel);
            } else if (status.equalsIgnoreCase("SEARCHING_GATE")) {
                imgIcon.setImageResource(R.drawable.icn_more_door_access);
                tvMsg.setText(getResources().getString(R.string.txt_searching_barrier_gate));
                strLabel = getResources().getString(R.string.txt_action_cancel);
                btnOk.setText(strLabel);
            } else if (status.equalsIgnoreCase("GATE_NOT_FOUND")) {
                imgIcon.setImageResource(R.drawable.icon_alert);
                // On the gate path the caller passes deviceAddress, so the gate's MAC address
                // appears in this message.
                strMessage = getResources().getString(R.string.txt_barrier_gate_not_found)
                        .replace("[gate_name]", gateName);
                tvMsg.setText(strMessage);
                strLabel = getResources().getString(R.string.txt_action_ok).toUpperCase();
                btnOk.setText(strLabel);
            }
        } catch (Exception exp) {
            Log.e(logTag, "" + exp.getMessage());
        }
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever the status, the button closes this dialog, runs the status-specific
                // cleanup and then reopens showCheckOutDialog(visitorName).
                dialog.dismiss();
                if (status.equalsIgnoreCase("SEARCHING")) {
                    // Lock search: stop the BluetoothManagerBLE scan and drop any lock connection.
                    // searchCancelled keeps onScanFinished from following up with DOOR_NOT_FOUND.
                    if (bluetoothManager != null) {
                        Log.d(logTag, "stop scan");
                        searchCancelled = true;
                        bluetoothManager.stopScan2();
                        if (bluetoothManager.isConnected()) {
                            bluetoothManager.disconnect(true);
                        }
                    }
                } else if (status.equalsIgnoreCase("SEARCHING_GATE")) {
                    // Gate search: stop the hang timer and reset the scan windows. If the GATT
                    // link is up, also disconnect, release the receiver and the service, and
                    // cancel the connect window.
                    Log.d(logTag, "stop scan");
                    cancelHangTimer();
                    resetScanPeriod();
                    if (gateConnected) {
                        liftService.disconnect();
                        if (gattRegistered) {
                            Log.d(logTag, "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d(logTag, "unbind service");
                            getActivity().unbindService(liftServiceConnection);
                            serviceBound = false;
                        }
                        if (connectTimer != null) {
                            connectTimer.cancel();
                        }
                    }
                    // searchCancelled is set before the scan stops, so a late onScanFailed or
                    // connect-timer onFinish stays silent.
                    searchCancelled = true;
                    setScanning(false);

                } else if (status.equalsIgnoreCase("GATE_NOT_FOUND")) {
                    // GATE_NOT_FOUND only needs the timers reset, because setScanning already
                    // stopped the scan before showing it.
                    cancelHangTimer();
                    resetScanPeriod();
                }

                showCheckOutDialog(visitorName);
            }
        });
    }
    private LinearLayout checkInLayout2;
    private LinearLayout socialMedialLayout;
    private ProgressBar photoProgressBar;
    private LinearLayout infoLayout;

    RequestParams checkBluetoothAuth = new RequestParams();
    private String checkInOutTime;
    private String checkInOutRemark;

    private BluetoothManager bluetoothManager2;
    private String selectedDeviceAddress;

    /**
     * Last text produced by the tick receiver. It stays null until the first tick, and while it is
     * null the receiver reads its digits from checkedInDuration.
     */
    private String displayedCode = null;


    /**
     * Picks the target lock among the devices found so far. It matches the display name against
     * macAddr first (processHardwareActions passes the entry's serial number there) and then
     * against doorName, then reuses or opens a connection.
     */
    private void selectAndConnectDevice(String macAddr, String doorName,
                                        String doorCode, String phoneNum) {
        // Each pass stops at its first match, so with duplicate names the earliest listed device
        // wins.
        boolean deviceFound = false;

        // Look for a nearby device matching the first identifier
        for (ZKBluetoothDevice device : nearbyDeviceAdapter.getDevices()) {
            if (device.getDisplayName().equals(macAddr)) {
                deviceFound = true;
                bluetoothDevice = device;
                break;
            }
        }

        // If not found, try the second identifier
        if (!deviceFound) {
            for (ZKBluetoothDevice device : nearbyDeviceAdapter.getDevices()) {
                if (device.getDisplayName().equals(doorName)) {
                    bluetoothDevice = device;
                    deviceFound = true;
                    break;
                }
            }
        }

        // The match sets bluetoothDevice, selectedDeviceId, deviceType and selectedDeviceAddress,
        // which receives the device's display name.
        if (deviceFound) {
            selectedDeviceId = bluetoothDevice.getAddress();
            selectedDeviceAddress = bluetoothDevice.getDisplayName();
            deviceType = bluetoothDevice.getDeviceType();

            // Disconnect if a different device is connected
            if (bluetoothManager.isConnected()) {
                String currentConnected = bluetoothManager.getConnectedDevice().getAddress();
                if (!selectedDeviceId.equals(currentConnected)) {
                    bluetoothManager.disconnect(true);
                } else {
                    // Already connected to the right device
                    onConnectionReady();
                    return;
                }
            }

            // Also reached after disconnecting from a different device. connectByDeviceType
            // returns early if the manager still reports a connected device.
            connectByDeviceType(doorCode, phoneNum);
        } else {
            // Device not found nearby, scan for it
            scanForDevice(macAddr, doorName, doorCode, phoneNum);
        }
    }

    /**
     * Connect path for lock types other than MA300, IX8 and BIO_SWITCH. Pairing and connect
     * failures are told apart by comparing the two status codes the task passes.
     */
    private void connectBioDevice(String doorCode, String phoneNum, ZKBluetoothDevice bluetoothDevice) {
        new BIOConnectAsyncTask(getActivity(), bluetoothDevice, doorCode, phoneNum, false, false) {
            @Override
            protected void onConnectFailed(ZKBluetoothDevice device, int status, int pairingFailStatus) {
                super.onConnectFailed(device, status, pairingFailStatus);
                // A pairing failure only shows a toast. Other failures also reopen
                // showCheckOutDialog so the user can try the unlock again.
                if (status == pairingFailStatus) {
                    Log.d(logTag, "pairing fail");
                    if(dialog!=null&&dialog.isShowing()){
                        dialog.dismiss();
                    }
                    Toast.makeText(VisitorProfileFragment.this.getActivity(),VisitorProfileFragment.this.getResources().getString(R.string.txt_pairing_fail),Toast.LENGTH_SHORT).show();
                } else {
                    Log.d(logTag, "connect fail");
                    if(dialog!=null&&dialog.isShowing()){
                        dialog.dismiss();
                    }
                    Toast.makeText(VisitorProfileFragment.this.getActivity(),VisitorProfileFragment.this.getResources().getString(R.string.txt_connection_failed),Toast.LENGTH_SHORT).show();
                    showCheckOutDialog(visitorName);
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // The task's Boolean result goes to onConnectResult, which clears the connecting
                // flag and, on true, operates the device.
                onConnectResult(result);
            }
        }.execute();
    }

    // Sends a HEAD request and returns the reported content length
    private static int getContentLength(URL url) {
        // Returns the length from the response headers, or -1 when the server sends none. I/O
        // errors are rethrown unchecked, and the logging thread catches them.
        URLConnection connection = null;

        try {
            connection = url.openConnection();
            // HEAD requests headers only, so the image body is not downloaded.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).setRequestMethod("HEAD");
            }

            // getInputStream sends the request, so the length header is available on the next
            // call.
            connection.getInputStream();
            return connection.getContentLength();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // The connection is released in finally on success and on failure alike.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }

        }
    }

    /**
     * Dispatches on the matched device's type. The tasks and the callback pass their results to
     * onConnectResult, which clears the connecting flag set here.
     */
    private void connectByDeviceType(String doorCode, String phoneNum) {
        // Does nothing while the manager reports a connected device.
        if (bluetoothManager.getConnectedDevice() != null) {
            return;
        }

        bluetoothManager.setConnecting(true);
        switch (bluetoothDevice.getDeviceType()) {
            case MA300:
                // MA300 gets the phoneNum argument, which processHardwareActions fills from the
                // hardware entry's password.
                connectMa300(phoneNum);
                break;
            case IX8:
                connectGate();
                break;
            case BIO_SWITCH:
                BtSwitchBusiness.connect(getActivity(), bluetoothDevice, phoneNum, operateCallback);
                break;
            default:
                connectBioDevice(doorCode, phoneNum, bluetoothDevice);
        }

    }

    /**
     * Entry point of the lock path. processHardwareActions calls it with the entry's serial
     * number, name, pairing code and password, which arrive as macAddr, doorName, doorCode and
     * phoneNum.
     */
    private void initBluetoothAndSearch(final String macAddr, final String doorName,
                                        final String doorCode, final String phoneNum) {
        // The manager comes from BluetoothManagerProvider and is cast to BluetoothManagerBLE. The
        // connection-lost listener is added again on every call.
        bluetoothManager = (BluetoothManagerBLE) BluetoothManagerProvider.getManager(getActivity(), 40);
        bluetoothManager.addConnectionLostListener(connectionLostListener);
        // A new adapter on each call, so devices matched by earlier searches are not reused.
        nearbyDeviceAdapter = new DoorAccessNearbyDeviceAdapter(getActivity());

        if (bluetoothManager.isBluetoothEnabled()) {
            connectOrScan(macAddr, doorName, doorCode, phoneNum);
        } else {
            // Bluetooth is not enabled
            showConnectFailedDialog();
        }
    }

    private void connectOrScan(final String macAddr, final String doorName,
                               final String doorCode, final String phoneNum) {
        // An empty adapter means nothing has been matched yet, so a scan starts; otherwise the
        // listed devices are searched first.
        if (nearbyDeviceAdapter.getCount() == 0) {
            scanForDevice(macAddr, doorName, doorCode, phoneNum);
        } else {
            selectAndConnectDevice(macAddr, doorName, doorCode, phoneNum);
        }
    }

    private void scanForDevice(final String macAddr, final String doorName,
                               final String doorCode, final String phoneNum) {
        // With Bluetooth off the search never starts, and the connect-failed dialog is shown
        // instead.
        if (bluetoothManager.isBluetoothEnabled()) {
            searchCancelled = false;
            showDoorStatusDialog("SEARCHING", doorName);

            nearbyDeviceAdapter.clear();
            // Cleared so that onScanFinished's empty check reflects only this scan.
            doorFound = false;

            // Scans for devices advertising BioBTGattAttributes.SERVICE_UUID. onDeviceFound runs
            // for each device found and onScanFinished runs once at the end.
            bluetoothManager.startScan(true, BioBTGattAttributes.SERVICE_UUID,
                    new BluetoothManagerBLE.ConnScanCallback() {
                        @Override
                        public void onDeviceFound(ZKBluetoothDevice device) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                device.setNameSource(1);
                            }

                            // Only a display name equal to macAddr is accepted here, although
                            // selectAndConnectDevice would also accept doorName.
                            if (!device.getDisplayName().equals(macAddr)) {
                                return; // Not our device
                            }
                            doorFound = true;
                            bluetoothDevice = device;
                            selectedDeviceId = bluetoothDevice.getAddress();
                            selectedDeviceAddress = bluetoothDevice.getDisplayName();
                            deviceType = bluetoothDevice.getDeviceType();

                            // The adapter must hold the device before selectAndConnectDevice runs,
                            // because that method searches the adapter.
                            nearbyDeviceAdapter.addDevice(bluetoothDevice);

                            // Disconnect from current before switching
                            if (bluetoothManager.isConnected()) {
                                bluetoothManager.disconnect(true);
                            }

                            // Auto-connect after finding device
                            selectAndConnectDevice(macAddr, doorName, doorCode, phoneNum);
                            // The scan is stopped only after the connect attempt has started.
                            bluetoothManager.stopScan2();
                        }

                        @Override
                        public void onScanFinished() {
                            Log.d(logTag, "scan stop");
                            controlHandler.obtainMessage(-10).sendToTarget();
                            // A cancelled search only logs. Otherwise, with nothing matched and
                            // the fragment still attached, the searching dialog is swapped for
                            // DOOR_NOT_FOUND.
                            if (searchCancelled) {
                                Log.d(logTag, "cancel searching");
                            } else if (isAdded() && nearbyDeviceAdapter.getCount() == 0) {
                                if(dialog!=null&&dialog.isShowing()){
                                    dialog.dismiss();
                                }
                                showDoorStatusDialog("DOOR_NOT_FOUND", doorName);
                            }
                        }
                    });
        } else {
            // Bluetooth is not enabled
            showConnectFailedDialog();
        }
    }

    private void bindViews(View view) {

        // Binds every view the record display and the buttons use; onCreateView calls this before
        // initClickListeners.
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        actionButton = (ImageButton) view.findViewById(R.id.ib_view_id_footage);
        blacklistButton = (ImageButton) view.findViewById(R.id.ib_edt);

        photoView = (ImageView) view.findViewById(R.id.img_photo);
        visitorNameText = (TextView) view.findViewById(R.id.tv_visitor_name);
        blacklistDetailsText = (TextView) view.findViewById(R.id.tv_blacklist_details);
        blacklistReasonText = (TextView) view.findViewById(R.id.tv_blacklist_reason);
        visitorIdNoText = (TextView) view.findViewById(R.id.tv_id_license);
        carPlateText = (TextView) view.findViewById(R.id.tv_car_plate_no);
        expectedArrivalText = (TextView) view.findViewById(R.id.tv_expected_arrival);
        residentNameText = (TextView) view.findViewById(R.id.tv_resident_name);
        unitText = (TextView) view.findViewById(R.id.tv_unit_no);
        visitTypeText = (TextView) view.findViewById(R.id.tv_visit_type);
        numOfVisitorText = (TextView) view.findViewById(R.id.tv_num_of_visitor);
        visitPurposeText = (TextView) view.findViewById(R.id.tv_visit_purpose);
        visitPassText = (TextView) view.findViewById(R.id.tv_visitor_pass);
        checkedInText = (TextView) view.findViewById(R.id.tv_checked_in);

        blacklistLayout = (LinearLayout) view.findViewById(R.id.ll_blacklist);
        personalInfoLayout = (LinearLayout) view.findViewById(R.id.ll_personal_info);
        hostRemarksLayout = (LinearLayout) view.findViewById(R.id.ll_visitation_info);
        checkInOutInfoLayout = (LinearLayout) view.findViewById(R.id.ll_checkinout_info);
        centerLayout = (LinearLayout) view.findViewById(R.id.linear_whitelist_visitor);
        actionsLayoutTwo = (LinearLayout) view.findViewById(R.id.ll_checkout) ;
        actionsLayoutOne = (LinearLayout) view.findViewById(R.id.ll_visitor_pass);
        actionsLayoutThree = (LinearLayout) view.findViewById(R.id.ll_duration);
        checkInTimerView = (ImageView) view.findViewById(R.id.iv_checkin_timer);
        checkedOutText = (TextView) view.findViewById(R.id.tv_checked_out);
        stayDurationText = (TextView) view.findViewById(R.id.tv_duration);
        visitPurposeText = (TextView)view.findViewById(R.id.tv_visit_purpose);
        exitLayout = (LinearLayout) view.findViewById(R.id.btn_whitelist);
        checkInLayout2 = (LinearLayout) view.findViewById(R.id.linear_check_in);
        checkOutButtonLayout = (LinearLayout) view.findViewById(R.id.linear_check_out);
        dynamicTextLayout = (LinearLayout) view.findViewById(R.id.ll_dynamic_tv);
        inTimeText = (TextView) view.findViewById(R.id.tv_in_time);
        outTimeText = (TextView) view.findViewById(R.id.tv_out_time);
        checkInRemarkText = (TextView) view.findViewById(R.id.tv_check_in_remark);
        extraDetailsLayout = (LinearLayout) view.findViewById(R.id.ll_remark_info);
        callButton = (ImageButton)view.findViewById(R.id.img_call);
        messageButton = (ImageButton)view.findViewById(R.id.img_message);
        emailButton=(ImageButton)view.findViewById(R.id.img_email);
        calendarButton=(ImageButton)view.findViewById(R.id.img_calender);
        hostActionLayout = (LinearLayout) view.findViewById(R.id.linear_host_action);
        hostApproveLayout = (LinearLayout) view.findViewById(R.id.btn_host_approve);
        socialMedialLayout = (LinearLayout) view.findViewById(R.id.linear_social_media);
        blacklistContainer = (RelativeLayout) view.findViewById(R.id.linear_security_action);
        blacklistSection = (RelativeLayout) view.findViewById(R.id.linear_security_action_end);

        detailsDivider = view.findViewById(R.id.view_midpoint);

        checkInLayout = (LinearLayout) view.findViewById(R.id.btn_security_checkin);
        checkOutLayout = (LinearLayout) view.findViewById(R.id.btn_security_checkout);
        blacklistInfoLayout = (LinearLayout) view.findViewById(R.id.btn_security_blacklist);
        statusLayout = (LinearLayout) view.findViewById(R.id.linear_status);
        statusText = (TextView) view.findViewById(R.id.tv_status);

        adminPendingBlacklistLayout = (LinearLayout) view.findViewById(R.id.linear_security_admin_pending_blacklist_action);
        adminBlacklistApproveLayout = (LinearLayout) view.findViewById(R.id.btn_security_admin_blacklist_approve);
        adminBlacklistRejectLayout = (LinearLayout) view.findViewById(R.id.btn_security_admin_blacklist_reject);

        blacklistTitle = (TextView) view.findViewById(R.id.txt_report_visitor_blacklist);

        photoProgress = (ProgressBar) view.findViewById(R.id.pBar);

        // Above 265 dpi the ID/footage button is set to 24 dp, which is 48 px at 320 dpi.
        if (getResources().getDisplayMetrics().densityDpi > 265) {
            actionButton.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            actionButton.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            actionButton.requestLayout();
        }
        // Created here, so the handler runs on the main looper; the scan and connection-lost
        // callbacks post to it.
        controlHandler = new ControlFrgHandler(VisitorProfileFragment.this);
    }

    /**
     * Entry point of the gate path for BLE2 entries. It checks that an adapter exists and is
     * enabled, keys the encryption with the gate's MAC and starts the search.
     */
    private void checkBluetoothAndProceed(String bluetoothAddress) {

        bluetoothManager2 = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager2.getAdapter();

        // A null adapter means the device has no Bluetooth, so only a toast is shown.
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
        } else if (!bluetoothAdapter.isEnabled()) {
            showConnectFailedDialog();
        } else {
            deviceAddress = bluetoothAddress;
            // initWithMac must run before unlockDoor builds its command.
            bleEncryptUtils.initWithMac(deviceAddress);
            startGateSearch();
        }
    }

    /**
     * Sends the second-entry event with the typed remark. It does no network check of its own,
     * because the remark dialog checks before calling.
     */
    private void submitCheckInOut(String secondRemark)
    {
        String event;

        // A non-empty checkOutRemark selects CHECKOUT; a null or empty one selects CHECKIN.
        if (checkOutRemark != null && !TextUtils.isEmpty(checkOutRemark))

            event = "CHECKOUT";

        else

            event = "CHECKIN";

        // checkInOutTask takes (action, token, visitor id, event, remark, visitor token) in that
        // order.
        new checkInOutTask(checkInOutEntry, sessionKey, checkInOutId, event, secondRemark, visitToken).execute();
    }

    private void connectMa300(String secondPassword) {

        String finalSecondPassword = secondPassword;

        // The task is handed the value received as secondPassword, and its Boolean result goes to
        // onConnectResult.
        new MA300ConnectAsyncTask(getActivity(), bluetoothDevice, finalSecondPassword) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onConnectResult(result);
            }
        }.execute();
    }

    /**
     * Direct call, used once permission is known to be granted: from onActivityResult and from
     * onRequestPermissionsResult. ACTION_CALL needs CALL_PHONE.
     */
    private void callPhone(String phoneNumber) {
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phoneNumber));
        callIntent = Intent.createChooser(callIntent,getActivity().getResources().getString(R.string.txt_action_no_app));
        startActivity(callIntent);
        // The flag is set after the activity starts; other code reads it through CommonUtilities.
        CommonUtilities.contactActionStarted = true;
    }

    /**
     * Common end of every lock connect attempt: clears the manager's connecting flag and, on
     * success, operates the device.
     */
    private void onConnectResult(boolean connectResult) {
        bluetoothManager.setConnecting(false);
        if (connectResult) {
            onConnectionReady();
        }
    }
    private int rowCount;
    private String hundredsString;
    private TextView extraLabelView, extraValueView;
    private String checkInRemark;
    private String lastRemark;
    private String visitorIc;

    /**
     * On success, message 8787 is queued 5 seconds ahead to disconnect the lock, the searching
     * dialog closes and the follow-up dialog opens. A failure goes through message -6688 to
     * openDoorFailed. dialog must be non-null on success.
     */
    private void handleConnectResult(boolean success) {
        if (success) {
            controlHandler.obtainMessage(6688).sendToTarget();
            controlHandler.sendMessageDelayed(controlHandler.obtainMessage(8787), 5000);
            dialog.dismiss();
            showCheckOutDialog(visitorName);
        } else {
            controlHandler.obtainMessage(-6688).sendToTarget();
        }
    }

    private void setScanning(final boolean enable) {
        if (enable) {
            Log.d(logTag, "scanning, scan period: " + scanPeriod);
            // The end of the window is posted before the scan starts. If the runnable finds
            // scanning still true, the gate was not seen. When the gate is found,
            // setScanning(false) clears scanning and the runnable does nothing.
            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scanning) {
                        // retry up to two more times, each with a longer scan period
                        if (retryCount < 2) {
                            // Windows run 5000, then 6000, then 7000 ms: retryCount goes from 0 to
                            // 1 to 2, and the third expiry, with retryCount at 2, gives up with
                            // GATE_NOT_FOUND.
                            ++retryCount;
                            scanPeriod = scanPeriod + 1000;
                            Log.d(logTag, "retry search count: " + retryCount);
                            if (!searchCancelled) {
                                // The scanner is stopped before it is restarted. After a cancel
                                // the stop is skipped, because the cancel button has already
                                // stopped it.
                                setScanning(false);
                            }

                            setScanning(true);
                        } else {
                            if (!searchCancelled) {
                                setScanning(false);
                            }

                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            cancelHangTimer();
                            resetScanPeriod();
                            showDoorStatusDialog("GATE_NOT_FOUND", deviceAddress);
                        }
                    }
                }
            }, scanPeriod);

            scanning = true;

            // Below API 21 the legacy adapter scan runs without an address filter, so its callback
            // compares addresses itself.
            if (Build.VERSION.SDK_INT < 21) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                // bleScanner may be null, because getBluetoothLeScanner returns null while
                // Bluetooth is off.
                if (bleScanner != null) {
                    bleScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
            }
        } else if (scanning) {
            Log.d(logTag, "stop scanning");
            scanning = false;

            // Stopping the scanner needs Bluetooth on; when it is off, only the flag is cleared.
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
     * Connect-failed dialog that cannot be cancelled. Its only button closes it and reopens
     * showCheckOutDialog(visitorName), from which the unlock can be tried again.
     */
    private void showConnectFailedDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View sendView = inflater.inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(sendView);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) sendView.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) sendView.findViewById(R.id.img_icon);

        TextView tvTitle = (TextView) sendView.findViewById(R.id.tv_title);
        TextView tvMsg = (TextView) sendView.findViewById(R.id.tv_msg);
        Button btnOk = (Button) sendView.findViewById(R.id.btn_ok);

        btnOk.setAllCaps(false);

        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            imgIcon.setImageResource(R.drawable.icn_error);
            tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
            tvTitle.setText(getResources().getString(R.string.txt_connection_failed));
            tvMsg.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            btnOk.setText(getResources().getString(R.string.txt_try_again));
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showCheckOutDialog(visitorName);
            }
        });
    }

    /**
     * Sends blacklistNote as the type and blacklistReason as the remark. blacklistReason is filled
     * only in showBlacklistDialog, so the warning, decline and whitelist dialogs send whatever it
     * holds at that time.
     */
    private void submitBlacklist() {
        String resultStr = "";

        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.dismissProgressDialog();
            resultStr = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), resultStr, false);
        } else {
            // No network hides the progress dialog and reports it; a network without the host
            // reports a lost connection; only with both does the task start.
            if (CommonUtilities.isHostReachable()) {
                blackListVisitorTask task = new blackListVisitorTask(blacklistAction, sessionKey, blacklistNote,
                        checkInOutId, visitToken, blacklistReason);

                task.execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                resultStr = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), resultStr, false);
            }
        }
    }

    /**
     * Does nothing if no hang timer was ever started.
     */
    private void cancelHangTimer() {
        Log.d(logTag, "cancel hang timer");
        if (hangTimer != null) {
            hangTimer.cancel();
        }
    }

    /**
     * Sends the check-in with checkInTime, the reference text typed in showCheckInDialog, as
     * sReference.
     */
    private void submitCheckIn() {
        String resultStr = "";

        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.dismissProgressDialog();
            resultStr = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), resultStr, false);
        } else {
            if (CommonUtilities.isHostReachable()) {
                checkInVisitorTask task = new checkInVisitorTask(checkInAction, sessionKey, checkInOutId, checkInTime, visitToken);
                task.execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                resultStr = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), resultStr, false);
            }
        }
    }

    /**
     * Sends the check-out request. checkOutVisitorTask decides afterwards between a message and
     * the hardware actions.
     */
    private void submitCheckOut() {
        String resultStr = "";

        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.dismissProgressDialog();
            resultStr = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), resultStr, false);
        } else {
            if (CommonUtilities.isHostReachable()) {
                checkOutVisitorTask task = new checkOutVisitorTask(checkOutAction, sessionKey, checkInOutId, visitToken);
                task.execute();

                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                resultStr = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), resultStr, false);
            }
        }
    }

    private void addExtraFieldViews() {
        // extraFieldIdArray is set by getVisitorTask whenever extraFieldJson is non-empty, which
        // is also the condition under which this method is called.
        Log.d(logTag, "getExtraField: " + extraFieldIdArray.length);

        for (int i = 0; i < extraFieldLabels.length; i++) {
            String label = extraFieldLabels[i];
            String value = extraFieldValueArray[i];

            // only add rows that have not been added yet
            if (extraRowsAdded <= i) {
                // Rows are appended only for indexes at or beyond extraRowsAdded. With 3 fields on
                // the first load, 3 label/value pairs are added and the count becomes 3; a reload
                // with 4 fields adds only the pair at index 3, and the first three keep their old
                // text.
                extraLabelView = new TextView(getActivity());
                extraValueView = new TextView(getActivity());
                // View.generateViewId needs API 17 or later.
                extraLabelView.setId(View.generateViewId());
                extraValueView.setId(View.generateViewId());
                extraLabelView.setText(label);

                if (!TextUtils.isEmpty(value)) {
                    extraValueView.setText(value);
                } else {
                    extraValueView.setText("-");
                }

                extraLabelView.setTextColor(getResources().getColor(R.color.txt_subtitle_light_black_color));
                extraValueView.setTextColor(getResources().getColor(R.color.black));
                extraLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_font_size));
                extraValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_font_size));
                extraLabelView.setAllCaps(true);
                extraValueView.setAllCaps(true);

                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                layoutParams2.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.common_container_margin_size));

                // Every value except the last gets a bottom margin that separates it from the next
                // label.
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
     * Runs after a successful check-out or second-entry update when hardware is linked. Matching
     * entries start the gate or lock unlock; otherwise the last entry may queue a summary dialog.
     */
    private void processHardwareActions() {
        // Entries are processed in list order. Each matching entry starts its own Bluetooth flow
        // at once, and all of those flows write the same fields, such as dialog, deviceAddress and
        // hardwareType.
        for (int i = 0; i < hardwareList.size(); i++) {
            HashMap<String, Object> tempMap = hardwareList.get(i);
            // Each map value is cast to String. action, type and remarkMode must be non-null for
            // the comparisons below.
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
            // checkRemark mode: the entry's action must match the second-entry event, CHECKOUT
            // when checkOutRemark is non-empty and CHECKIN otherwise.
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
                            msg = getActivity().getResources().getString(R.string.txt_checkOut_remark);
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
                            msg = getActivity().getResources().getString(R.string.txt_checkIn_remark);
                        }
                    }
                }
            } else {
                // checkOut mode: BLE2 entries open the gate only for CHECKOUT, and every other
                // type is treated as a lock.
                if (type.equals("BLE2")) {
                    hardwareType = "DOOR";
                    if (action.equals("CHECKOUT")) {
                        checkBluetoothAndProceed(macAddress);
                    } else if (!dialog.isShowing()) {
                        if (i == hardwareList.size() - 1) {
                            msg = getResources().getString(R.string.txt_visitor_checkedout_msg)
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
                            msg = getResources().getString(R.string.txt_visitor_checkedout_msg)
                                    .replace("[name]", visitorName);
                            actionType = "checkOut";
                        }
                    }
                }
            }

            // msg is set only on the last entry, so at most one summary dialog follows the loop.
            if (msg != null) {
                showCommonDialog(msg);
            }
        }
    }

    /**
     * Loads the visitor record for checkInOutId. It runs from onCreate and again after a remark or
     * from the follow-up dialogs.
     */
    private void fetchVisitor() {
        String resultStr = "";

        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.dismissProgressDialog();
            resultStr = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), resultStr, false);
        } else {
            if (CommonUtilities.isHostReachable()) {
                getVisitorTask task = new getVisitorTask(getVisitorAction, sessionKey, checkInOutId);
                task.execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                resultStr = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), resultStr, false);
            }
        }
    }

    private void startGateSearch() {
        // A fresh handler and fresh lists for each gate search.
        scanHandler = new Handler();
        rssiValues = new ArrayList<>();

        if (Build.VERSION.SDK_INT < 21) {
            scanRecords = new ArrayList<>();
        } else {
            scanResults = new ArrayList<>();
        }

        // Callbacks and scanner are built before setScanning(true) uses them. initScanner needs
        // deviceAddress, which checkBluetoothAndProceed has already set.
        initScanCallbacks();
        initScanner();
        searchCancelled = false;
        scanning = true;
        showDoorStatusDialog("SEARCHING_GATE", deviceAddress);

        // The 24-second hang timer starts together with the first 5-second scan window.
        startHangTimer();

        setScanning(true);
    }

    /**
     * Connect path for IX8 devices. The task's Boolean result goes to onConnectResult.
     */
    private void connectGate() {
        new IX8ConnectAsyncTask(getActivity(), bluetoothDevice) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onConnectResult(result);
            }
        }.execute();
    }

    /**
     * Holds the action strings that gattReceiver compares against.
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
     * Returns the gate search to its starting state of no retries and a 5000 ms window.
     */
    private void resetScanPeriod() {
        retryCount = 0;
        scanPeriod = 5000L;
    }

    /**
     * Low-latency mode plus an address filter, so only the gate's advertisements reach
     * scanCallback on API 21 and later.
     */
    private void initScanner() {
        if (Build.VERSION.SDK_INT >= 21) {
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();
            ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            scanSettings = settingsBuilder.build();
            scanFilters = new ArrayList<>();
            ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
            // setDeviceAddress throws IllegalArgumentException for a malformed MAC, so
            // deviceAddress must be a valid address.
            filterBuilder.setDeviceAddress(deviceAddress);
            scanFilters.add(filterBuilder.build());
        }
    }

    private void initScanCallbacks() {
        if (Build.VERSION.SDK_INT < 21) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // The comparison is case-sensitive, and BluetoothDevice.getAddress returns
                    // upper-case hex, so deviceAddress must be in upper case too.
                    if (device.getAddress().equals(deviceAddress)) {
                        Log.d(logTag, "device " + deviceAddress + " found");
                        setScanning(false);
                        // Scanning stops before the connect starts, and the cleared scanning flag
                        // turns the pending window runnable into a no-op.
                        startConnection();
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
                        startConnection();
                    }
                }

                @Override
                public void onScanFailed(final int errorCode) {
                    Log.d(logTag, "Scan fail" + String.valueOf(errorCode));

                    // A cancelled search only logs. An attached fragment replaces the searching
                    // dialog with GATE_NOT_FOUND.
                    if (searchCancelled) {
                        Log.d(logTag, "cancel searching");
                    } else if (isAdded()) {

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
    public void onPause() {
        super.onPause();
        // Catches the IllegalArgumentException that unregisterReceiver throws when the receiver is
        // not registered.
        try {
            if (timeTickReceiver != null)
                getActivity().unregisterReceiver(timeTickReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Cleared so that onResume registers the receiver again.
        timeTickRegistered = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers after onPause. It skips the registration right after onStart, which has
        // already registered the receiver and set timeTickRegistered.
        if (timeTickReceiver == null)
            return;
        if (!timeTickRegistered) {
            getActivity().registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
            timeTickRegistered = true;
        }
    }
    /**
     * Whether timeTickReceiver is currently registered with the activity; onStart and onResume set
     * it, onPause clears it.
     */
    private boolean timeTickRegistered;
  /**
   * Minute ones character read on the first tick.
   */
  private String onesChar;
  /**
   * Minute tens character read on the first tick.
   */
  private String tensChar;

  @Override
  public void onStart() {
    // A fresh receiver is created and registered on every start; onPause has unregistered the
    // previous one.
    super.onStart();

    // Advances the displayed check-in duration digit by digit on each minute tick.
    timeTickReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // ACTION_TIME_TICK arrives once a minute and is delivered only to receivers registered in
        // code.
        if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
          if (checkedInDuration != null) {
            // Six-character form: hour digits at indexes 0-1 and minute digits at indexes 3-4;
            // indexes 2 and 5 are copied through unchanged.
            if (checkedInDuration.length() == 6) {
              // Digits are parsed only on the first tick. Later ticks keep counting in the fields
              // and edit displayedCode.
              if (displayedCode == null) {
                onesChar = String.valueOf(checkedInDuration.charAt(checkedInDuration.length() - 2));
                tensChar = String.valueOf(checkedInDuration.charAt(checkedInDuration.length() - 3));
                hundredsChar = String.valueOf(checkedInDuration.charAt(checkedInDuration.length() - 5));
                noteText = String.valueOf(checkedInDuration.charAt(checkedInDuration.length() - 6));

                connectionState = Integer.parseInt(onesChar);
                pageIndex = Integer.parseInt(tensChar);
                hundreds = Integer.parseInt(hundredsChar);
                rowCount = Integer.parseInt(noteText);
              }

              // A minute ones digit of 9 carries into the minute tens digit.
              if (connectionState == 9) {
                // Minute 59 carries into the hour.
                if (pageIndex == 5) {
                  // Hour ones digit 9 carries into the hour tens digit: hour 09 with minute 59
                  // becomes hour 10 with minute 00.
                  if (hundreds == 9) {
                    connectionState = 0;
                    pageIndex = 0;
                    hundreds = 0;
                    rowCount++;

                    deviceLabel = String.valueOf(connectionState);
                    deviceName = String.valueOf(pageIndex);
                    hundredsString = String.valueOf(hundreds);
                    scanMessage = String.valueOf(rowCount);

                    displayedCode = scanMessage + hundredsString + checkedInDuration.substring(2, 3) + deviceName + deviceLabel + checkedInDuration.substring(5);
                  } else if (hundreds == 3 && rowCount == 2) {
                    connectionState = 0;
                    pageIndex = 0;
                    hundreds = 0;
                    rowCount = 0;

                    deviceLabel = String.valueOf(connectionState);
                    deviceName = String.valueOf(pageIndex);
                    hundredsString = String.valueOf(hundreds);
                    scanMessage = String.valueOf(rowCount);

                    displayedCode = "1D " + scanMessage + hundredsString + checkedInDuration.substring(2, 3) + deviceName + deviceLabel + checkedInDuration.substring(5);
                    checkedInDuration = displayedCode;
                    requestState = 1;
                  } else {
                    // Any other hour: the hour ones digit goes up by one and the minutes return to
                    // 00, so hour 05 with minute 59 becomes hour 06 with minute 00.
                    connectionState = 0;
                    pageIndex = 0;
                    hundreds++;

                    deviceLabel = String.valueOf(connectionState);
                    deviceName = String.valueOf(pageIndex);
                    hundredsString = String.valueOf(hundreds);

                    if (displayedCode != null) {
                      displayedCode = displayedCode.substring(0, 1) + hundredsString + displayedCode.substring(2, 3) + deviceName + deviceLabel + displayedCode.substring(5);
                    } else {
                      displayedCode = checkedInDuration.substring(0, 1) + hundredsString + checkedInDuration.substring(2, 3) + deviceName + deviceLabel + checkedInDuration.substring(5);
                    }
                  }
                } else {
                  // Minutes with ones digit 9 below 59: with 29 in the minute group, the ones
                  // digit becomes 0 and the tens digit goes from 2 to 3, giving 30, while the hour
                  // group is kept.
                  connectionState = 0;
                  pageIndex++;

                  deviceLabel = String.valueOf(connectionState);
                  deviceName = String.valueOf(pageIndex);

                  if (displayedCode != null) {
                    displayedCode = displayedCode.substring(0, 3) + deviceName + deviceLabel + displayedCode.substring(5);
                  } else {
                    displayedCode = checkedInDuration.substring(0, 3) + deviceName + deviceLabel + checkedInDuration.substring(5);
                  }
                }
              } else {
                // Plain minute step: only index 4 changes, for example from 28 to 29.
                connectionState++;
                deviceLabel = String.valueOf(connectionState);

                if (displayedCode != null) {
                  displayedCode = displayedCode.substring(0, 4) + deviceLabel + displayedCode.substring(5);
                } else {
                  displayedCode = checkedInDuration.substring(0, 4) + deviceLabel + checkedInDuration.substring(5);
                }
              }
            } else if (checkedInDuration.length() == 9) {
              if (displayedCode == null) {
                onesChar = String.valueOf(checkedInDuration.charAt(checkedInDuration.length() - 2));
                tensChar = String.valueOf(checkedInDuration.charAt(checkedInDuration.length() - 3));
                hundredsChar = String.valueOf(checkedInDuration.charAt(checkedInDuration.length() - 5));
                noteText = String.valueOf(checkedInDuration.charAt(checkedInDuration.length() - 6));
                String firstChar = String.valueOf(checkedInDuration.charAt(0));

                connectionState = Integer.parseInt(onesChar);
                pageIndex = Integer.parseInt(tensChar);
                hundreds = Integer.parseInt(hundredsChar);
                rowCount = Integer.parseInt(noteText);
                // The day digit is parsed on the first tick too, like the hour and minute digits.
                requestState = Integer.parseInt(firstChar);
              }

              if (connectionState == 9) {
                if (pageIndex == 5) {
                  if (hundreds == 9) {
                    connectionState = 0;
                    pageIndex = 0;
                    hundreds = 0;
                    rowCount ++;

                    deviceLabel = String.valueOf(connectionState);
                    deviceName = String.valueOf(pageIndex);
                    hundredsString = String.valueOf(hundreds);
                    scanMessage = String.valueOf(rowCount);

                    if (displayedCode == null) {
                      displayedCode = checkedInDuration.substring(0, 3) + scanMessage + hundredsString + checkedInDuration.substring(5, 6) + deviceName + deviceLabel + checkedInDuration.substring(8);
                    } else {
                      displayedCode = displayedCode.substring(0, 3) + scanMessage + hundredsString + displayedCode.substring(5, 6) + deviceName + deviceLabel + displayedCode.substring(8);
                    }
                  } else if (hundreds == 3 && rowCount == 2) {
                    // Hour 23 with minute 59 raises the day digit by one, for example from 1 to 2,
                    // and resets both groups to 00.
                    connectionState = 0;
                    pageIndex = 0;
                    hundreds = 0;
                    rowCount = 0;
                    requestState += 1;

                    deviceLabel = String.valueOf(connectionState);
                    deviceName = String.valueOf(pageIndex);
                    hundredsString = String.valueOf(hundreds);
                    scanMessage = String.valueOf(rowCount);
                    accessCode = String.valueOf(requestState);

                    if (displayedCode == null) {
                      displayedCode = accessCode + checkedInDuration.substring(1, 3) + scanMessage + hundredsString + checkedInDuration.substring(5, 6) + deviceName + deviceLabel + checkedInDuration.substring(8);
                    } else {
                      displayedCode = accessCode + displayedCode.substring(1, 3) + scanMessage + hundredsString + displayedCode.substring(5, 6) + deviceName + deviceLabel + displayedCode.substring(8);
                    }
                  } else {
                    // Any other hour carry: the hour ones digit, now at index 4, goes up by one
                    // and the minutes return to 00.
                    connectionState = 0;
                    pageIndex = 0;
                    hundreds++;

                    deviceLabel = String.valueOf(connectionState);
                    deviceName = String.valueOf(pageIndex);
                    hundredsString = String.valueOf(hundreds);

                    if (displayedCode != null) {
                      displayedCode = displayedCode.substring(0, 4) + hundredsString + displayedCode.substring(5, 6) + deviceName + deviceLabel + displayedCode.substring(8);
                    } else {
                      displayedCode = checkedInDuration.substring(0, 4) + hundredsString + checkedInDuration.substring(5, 6) + deviceName + deviceLabel + checkedInDuration.substring(8);
                    }
                  }
                } else {
                  // Minute tens carry: indexes 6-7 get the new tens digit and a 0.
                  connectionState = 0;
                  pageIndex++;

                  deviceLabel = String.valueOf(connectionState);
                  deviceName = String.valueOf(pageIndex);

                  if (displayedCode == null) {
                    displayedCode = checkedInDuration.substring(0, 6) + deviceName + deviceLabel + checkedInDuration.substring(8);
                  } else {
                    displayedCode = displayedCode.substring(0, 6) + deviceName + deviceLabel + displayedCode.substring(8);
                  }
                }
              } else {
                // Plain minute step: only index 7 changes.
                if (displayedCode == null) {
                  connectionState++;
                  deviceLabel = String.valueOf(connectionState);
                  displayedCode = checkedInDuration.substring(0, 7) + deviceLabel + checkedInDuration.substring(8);
                } else {
                  connectionState++;
                  deviceLabel = String.valueOf(connectionState);
                  displayedCode = displayedCode.substring(0, 7) + deviceLabel + displayedCode.substring(8);
                }
              }
            } else {
              // Any other length leaves the status text unchanged.
              return;
            }

            // statusText is bound in onCreateView, which runs before onStart registers this
            // receiver.
            statusText.setText(displayedCode);
          }
        }
      }
    };

    getActivity().registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    timeTickRegistered = true;
  }
    private String userId = "";
    private String condoId;
    private SharedPreferences permissionPrefs;
    String[] permissions = new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
    /**
     * Cleared in onCreate when a system-role user's access map denies VISITOR_MANAGE_VISITOR.
     * Resident-role views then hide the blacklist and centre sections.
     */
    private boolean showDetails = true;
    private AccountSettingManager accountSettings;

    /**
     * Hides the support action bar, so the host must be an AppCompatActivity that has one. It then
     * binds views and attaches the button listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visitor_profile, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        bindViews(view);
        initClickListeners();

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Log.d(logTag, "backStackCount: " + fragmentManager.getBackStackEntryCount());

        return view;
    }

    /**
     * Request code 101 returns from the app settings screen. Only CALL_PHONE is checked again
     * before the call is placed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                callPhone(mobile);
            }
        }
    }

    /**
     * Handles request code 100 from callPhoneNumber and from this method's own re-request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            boolean permissionResult = false;
            int length = grantResults.length;
            // permissionResult ends true only when every result is granted. An empty array, which
            // is what an interrupted request delivers, leaves it false.
            for (int i = 0; i < length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionResult = false;
                    break;
                } else {
                    permissionResult = true;
                }
            }

            if (permissionResult) {
                // permission granted
                callPhone(mobile);
            } else if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE) &&
                    !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                // When neither permission calls for a rationale, only a toast is shown.
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
            } else {
                // Otherwise the user is asked again with an explanation, and this time only
                // CALL_PHONE is requested.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.allow_ineighbour_access_contacts));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage("Allow Residia make call and get contacts.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Places the call when both CALL_PHONE and READ_PHONE_STATE are granted. Otherwise it explains
     * and requests them, requests them directly the first time, or points to app settings once a
     * request has been made before.
     */
    public void callPhoneNumber(final String phoneno) {
        Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneno));

        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            startActivity(Intent.createChooser(dialIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
            CommonUtilities.phoneCallStarted = true;
        } else {
            // Either permission wanting a rationale leads to an explanation whose ALLOW button
            // requests both permissions again.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) ||
                    android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow Residia make call and get contacts."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        requestPermissions(permissions, 100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                // The preference keyed by the CALL_PHONE permission name records that a request
                // was already made. A later attempt with no rationale then goes to app settings
                // instead of requesting again.
                if (!permissionPrefs.getBoolean(permissions[0], false)) {
                    requestPermissions(permissions, 100);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow Residia make call and get contacts.<br/><br/>To enable this, click App Settings below and activate Phone under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Request code 101 brings the user back to onActivityResult, which
                            // checks CALL_PHONE again.
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                }
            }
            // Remember that the phone permission has been asked for once
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            // commit writes the preference synchronously, so the flag is stored before the next
            // tap.
            editor.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Private preferences that hold only the phone permission flag.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
        pushNotification = new SendPushNotification();
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        // Token, role, user, condo and company come from the stored session. userRole must be
        // non-null for the role switches used later.
        sessionKey = user.get("token");
        userRole = user.get("usertype");
        userId = user.get("userid");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        // The fragment must be created with arguments holding "caller", read by the back button,
        // and "ID", the visitor id sent in every request.
        Bundle bundle = this.getArguments();
        fromFragment = bundle.getString("caller");
        checkInOutId = bundle.getString("ID");

        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        // Linked hardware list that decides whether check-out and remarks lead on to Bluetooth
        // unlocking.
        hardwareList = accountSettings.getInterlinkedHardwares(getActivity());
        accountSettings.getAvailabilityMap();
        // Only system-role users with a non-empty access map are checked; VISITOR_MANAGE_VISITOR
        // must be present in that map.
        if (CommonUtilities.hasSystemRole) {
            if (!CommonUtilities.accessRightMap.isEmpty()) {
                if (!CommonUtilities.accessRightMap.get("VISITOR_MANAGE_VISITOR").hasPermission())
                    showDetails = false;
            }
        }

        // Starts the first load. Its onPostExecute writes into the views that onCreateView binds.
        fetchVisitor();

        bleEncryptUtils = new BleEncryptUtils();
    }

    /**
     * Forces the soft keyboard to show through toggleSoftInput.
     */
    public void showKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Confirmation dialog with a single OK button. actionType, set by the caller just before,
     * decides where OK leads.
     */
    public void showCommonDialog(String text) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = dialogView.findViewById(R.id.layout_root);
        Button btnOk = dialogView.findViewById(R.id.btn_ok);
        TextView tvMessage = dialogView.findViewById(R.id.tv_msg);
        ImageView imgIcon = dialogView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            imgIcon.setImageResource(R.drawable.dialog_icon_thick);
            tvMessage.setText(text);
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // actionType must be non-null, because switching on a null String throws. An
                // unknown value maps to -1 and OK only closes the dialog.
                int actionId = -1;
                switch (actionType) {
                    case "blacklist":
                        actionId = 0;
                        break;
                    case "checkOut":
                        actionId = 1;
                        break;

                    case "checkIn":
                        actionId = 2;
                        break;
                    case "remark":
                        actionId = 3;
                        break;
                }

                switch (actionId) {
                    case 0:
                        VisitorBlacklistedNewFragment blacklistedFragment = new VisitorBlacklistedNewFragment();
                        FragmentManager blacklistManager = getActivity().getSupportFragmentManager();
                        Bundle blacklistBundle = new Bundle();
                        blacklistBundle.putString("FRAGMENT_FROM", logTag);
                        blacklistBundle.putInt("PERVIOUS_TAB", 1);
                        blacklistedFragment.setArguments(blacklistBundle);

                        // popBackStack and the commit that follows are both queued on the
                        // FragmentManager and run in the order they were issued.
                        getActivity().getSupportFragmentManager().popBackStack();
                        FragmentTransaction blacklistTransaction = blacklistManager.beginTransaction();
                        blacklistTransaction.replace(R.id.frame_container, blacklistedFragment);
                        blacklistTransaction.hide(VisitorProfileFragment.this);
                        blacklistTransaction.commit();
                        break;

                    case 1:
                        VisitorCheckedInNewFragment checkedOutFragment = new VisitorCheckedInNewFragment();
                        FragmentManager checkedOutManager = getActivity().getSupportFragmentManager();
                        Bundle checkedOutBundle = new Bundle();
                        checkedOutBundle.putString("FRAGMENT_FROM", logTag);
                        checkedOutBundle.putInt("PERVIOUS_TAB", 1);
                        checkedOutFragment.setArguments(checkedOutBundle);

                        getActivity().getSupportFragmentManager().popBackStack();
                        FragmentTransaction checkedOutTransaction = checkedOutManager.beginTransaction();
                        checkedOutTransaction.replace(R.id.frame_container, checkedOutFragment);
                        checkedOutTransaction.hide(VisitorProfileFragment.this);
                        checkedOutTransaction.commit();
                        break;

                    case 2:
                        VisitorCheckedInNewFragment checkedInFragment = new VisitorCheckedInNewFragment();
                        FragmentManager checkedInManager = getActivity().getSupportFragmentManager();
                        Bundle checkedInBundle = new Bundle();
                        checkedInBundle.putString("FRAGMENT_FROM", logTag);
                        checkedInBundle.putInt("PERVIOUS_TAB", 1);
                        checkedInFragment.setArguments(checkedInBundle);

                        getActivity().getSupportFragmentManager().popBackStack();
                        FragmentTransaction checkedInTransaction = checkedInManager.beginTransaction();
                        // After a check-in, the checked-in list is added over this fragment; after
                        // a check-out it replaces the container's content.
                        checkedInTransaction.add(R.id.frame_container, checkedInFragment);
                        checkedInTransaction.hide(VisitorProfileFragment.this);
                        checkedInTransaction.commit();
                        break;

                    case 3:
                        // Remark case: reloads the record so the second-entry times and remark
                        // appear.
                        fetchVisitor();
                        dialog.dismiss();
                        break;
                }
            }
        });
    }

    /**
     * Reached through message -6688 when operating the lock fails. It closes the current dialog
     * and offers the connect-failed dialog.
     */
    public void openDoorFailed() {
        Log.d(logTag, "open door failed");
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        showConnectFailedDialog();
    }

    /**
     * Follow-up dialog for linked hardware. Its positive button runs processHardwareActions again;
     * its negative button either returns to the checked-in list or, in checkRemark mode, reloads
     * the record.
     */
    public void showCheckOutDialog(String name) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = dialogView.findViewById(R.id.layout_root);
        ImageView imgIcon = dialogView.findViewById(R.id.img_icon);
        Button btnNegative = dialogView.findViewById(R.id.btn_negative);
        Button btnPositive = dialogView.findViewById(R.id.btn_positive);
        TextView tvMessage = dialogView.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            // hardwareType and remarkMode are read inside the try. If either is null, the
            // exception is logged and the remaining texts in this block keep their layout
            // defaults.
            if (hardwareType.equals("DOOR"))
                btnPositive.setText(getActivity().getResources().getString(R.string.txt_action_unlock_gate));
            else
                btnPositive.setText(getActivity().getResources().getString(R.string.txt_action_unlock_lockReader));
            btnNegative.setText(getResources().getString(R.string.txt_close));
            if (remarkMode.equals("checkRemark")) {
                if (checkOutRemark != null && !TextUtils.isEmpty(checkOutRemark))
                    tvMessage.setText(getActivity().getResources().getString(R.string.txt_checkOut_remark));
                else
                    tvMessage.setText(getActivity().getResources().getString(R.string.txt_checkIn_remark));
            } else {
                String remarkText = getActivity().getResources().getString(R.string.txt_visitor_checked_out).replace("[visitor_name]", name);
                tvMessage.setText(remarkText);
            }
            imgIcon.setImageResource(R.drawable.dialog_icon_thick);
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // Unlike the builder's non-cancelable setting, this lets an outside touch close the
        // dialog.
        dialog.setCanceledOnTouchOutside(true);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both flags still being true means an unlock's 1-second release, or a search, has
                // not finished, so a new attempt is refused.
                if (gattRegistered && serviceBound) {
                    Toast.makeText(getActivity(), "Gate is still open, please wait for a few seconds before trying again", Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();
                    processHardwareActions();
                }
            }
        });
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // remarkMode must be non-null here, because this check sits outside any try.
                if (!remarkMode.equals("checkRemark")) {
                    VisitorCheckedInNewFragment checkedInFragment = new VisitorCheckedInNewFragment();
                    FragmentManager checkedInManager = getActivity().getSupportFragmentManager();
                    Bundle checkedInBundle = new Bundle();
                    checkedInBundle.putString("FRAGMENT_FROM", logTag);
                    checkedInBundle.putInt("PERVIOUS_TAB", 1);
                    checkedInFragment.setArguments(checkedInBundle);

                    getActivity().getSupportFragmentManager().popBackStack();
                    FragmentTransaction checkedInTransaction = checkedInManager.beginTransaction();
                    checkedInTransaction.replace(R.id.frame_container, checkedInFragment);
                    checkedInTransaction.hide(VisitorProfileFragment.this);
                    checkedInTransaction.commit();
                } else {
                    fetchVisitor();
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Any IllegalArgumentException from this unregister is caught and only printed.
        try {
            if (timeTickReceiver != null)
                android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(timeTickReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
    public static ZKBluetoothDevice bluetoothIc;
    private String checkOutNote;
    /**
     * Sent as sType in blacklist requests. It starts empty, and getVisitorTask (by role and
     * status) or the approve, reject and whitelist dialogs set it.
     */
    private String blacklistNote = "";
    private String blacklistReason, blacklistCode;
    /**
     * Reference text typed in showCheckInDialog and sent as sReference.
     */
    private String checkInTime;
    ArrayList<HashMap<String, String>> dataList = new ArrayList<>();

    /**
     * Attaches every button listener; called once from onCreateView after bindViews.
     */
    public void initClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // fromFragment must be non-null. "QRcodeDetail" is matched exactly,
                // "VisitorHistoryFragment" ignoring case, and any other caller gets the action bar
                // back and row taps re-enabled.
                if (fromFragment.equals("QRcodeDetail")) {
                    getActivity().getSupportFragmentManager().getBackStackEntryCount();
                    getActivity().getSupportFragmentManager().popBackStack();
                    getActivity().getSupportFragmentManager().getBackStackEntryCount();

                } else if (fromFragment.equalsIgnoreCase("VisitorHistoryFragment")) {
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                    getActivity().getSupportFragmentManager().popBackStack();

                } else {
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                    getActivity().getSupportFragmentManager().popBackStack();
                    CommonUtilities.rowTapAllowed = true;

                }
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the permission flow, not straight to callPhone.
                callPhoneNumber(mobile);
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // smsto: opens a messaging app with the visitor's number filled in.
                Uri smsUri = Uri.parse("smsto:" + mobile);
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
                startActivity(Intent.createChooser(smsIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds CalendarContract's time URI with the current milliseconds, which calendar
                // apps open at that moment.
                long startMillis = System.currentTimeMillis();
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, startMillis);
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
                startActivity(intent);
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0-2: resident roles, 3-5: security roles
                int userRoleId;
                switch (userRole) {
                    case "OWNER":
                        userRoleId = 0;
                        break;
                    case "COMMITTEE":
                        userRoleId = 1;
                        break;
                    case "STAFF":
                        userRoleId = 2;
                        break;
                    case "SECGUARD":
                        userRoleId = 3;
                        break;
                    case "SECGUARDHS":
                        userRoleId = 4;
                        break;
                    case "SECADMIN":
                        userRoleId = 5;
                        break;
                    default:
                        userRoleId = -1;
                        break;
                }
                // Resident roles: both the ID photo and the footage lead to a choice; only one of
                // them opens directly; neither shows the no-photo dialog.
                if (userRoleId == 0 || userRoleId == 1 || userRoleId == 2) {
                    Boolean photoFlag = false;
                    Boolean footageFlag = false;
                    if (!TextUtils.isEmpty(backupPhoto) && !backupPhoto.equalsIgnoreCase("null")) {
                        photoFlag = true;
                    }
                    if (!TextUtils.isEmpty(checkInFootage) && !checkInFootage.equalsIgnoreCase("null")) {
                        footageFlag = true;
                    }
                    if (photoFlag && footageFlag) {
                        showPhotoOptionsDialog();
                    } else if (photoFlag) {
                        viewBackupPhoto();
                    } else if (footageFlag) {
                        showPhotoDialog();
                    } else {
                        showNoPhotoDialog();
                    }

                } else if (userRoleId == 3 || userRoleId == 4 || userRoleId == 5) {
                    showContactOptionsDialog();
                }
            }
        });

        blacklistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the walk-in registration form prefilled with this visitor's details.
                // Values that are empty or the text "null" are left out.
                Fragment fragment = new RegisterWalkInVisitorNew4();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                if (!TextUtils.isEmpty(visitorName) && !visitorName.equals("null")) {
                    args.putString("visitorName", visitorName);
                }
                if (!TextUtils.isEmpty(visitorIdNo) && !visitorIdNo.equals("null")) {
                    args.putString("visitorIdNumber", visitorIdNo);
                }
                args.putString("FRAGMENT_FROM_ROOT", "vstPrfFrg");
                args.putString("visitorId", checkInOutId);
                if (!TextUtils.isEmpty(mobile) && !mobile.equals("null")) {
                    args.putString("visitorMobile", mobile);
                }
                if (!TextUtils.isEmpty(gender) && !gender.equals("null")) {
                    args.putString("visitorGender", gender);
                }
                if (!TextUtils.isEmpty(vehicleNo) && !vehicleNo.equals("null")) {
                    args.putString("visitorCarPlate", vehicleNo);
                }
                if (!TextUtils.isEmpty(backupPhoto) && !backupPhoto.equals("null")) {
                    args.putString("visitorIdPhoto", backupPhoto);
                }
                // The photo is checked only against null and "null", so an empty photo value is
                // still passed on.
                if (photo != null && !photo.equals("null")) {
                    args.putString("visitorPhoto", photo);
                }
                if (extraFieldJson != null && !extraFieldJson.equals("null") && !extraFieldJson.equals("")) {
                    args.putString("visitorExtraField", extraFieldJson);
                }

                fragment.setArguments(args);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.hide(VisitorProfileFragment.this);
                // Added to the back stack under logTag, so back returns to this profile.
                fragmentTransaction.addToBackStack(logTag);
                fragmentTransaction.commit();
            }
        });

        checkInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The check-in button asks for a reference before sending.
                showCheckInDialog();
            }
        });

        checkOutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The no-argument overload is the check-out confirmation, not the hardware
                // follow-up dialog.
                showCheckOutDialog();
            }
        });

        blacklistInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int userRoleId;
                switch (userRole) {
                    case "OWNER":
                        userRoleId = 0;
                        break;
                    case "COMMITTEE":
                        userRoleId = 1;
                        break;
                    case "STAFF":
                        userRoleId = 2;
                        break;
                    case "SECGUARD":
                        userRoleId = 3;
                        break;
                    case "SECGUARDHS":
                        userRoleId = 4;
                        break;
                    case "SECADMIN":
                        userRoleId = 5;
                        break;
                    default:
                        userRoleId = -1;
                        break;
                }
                if (userRoleId == 0 || userRoleId == 1 || userRoleId == 2) {
                    // For resident roles, a pass type of "PB" skips the reason prompt:
                    // blacklistNote is set to the admin-approve key and the warning dialog is
                    // shown instead. visitStatus must be non-null here.
                    if (visitStatus.equals("PB")) {
                        blacklistNote = adminApproveBlacklistKey;
                        showBlacklistWarningDialog();
                    } else {
                        showBlacklistDialog();
                    }

                } else if (userRoleId == 3 || userRoleId == 4 || userRoleId == 5) {
                    // Security roles always get the reason prompt.
                    showBlacklistDialog();
                }
            }
        });

        exitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whitelist button asks for confirmation first.
                showWhitelistWarningDialog();
            }
        });

        adminBlacklistApproveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Approve sends whatever blacklistNote currently holds.
                showBlacklistWarningDialog();
            }
        });

        adminBlacklistRejectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reject asks for confirmation and then sends the reject key.
                showDeclinePendingDialog();
            }
        });
    }

    /**
     * Reason prompt for blacklisting, limited to 100 characters. On Yes it validates the reason,
     * checks the network and calls submitBlacklist, which runs the same network checks again.
     */
    public void showBlacklistDialog() {

        if (userRole.equalsIgnoreCase("SECADMIN")) {
            blacklistCode = "B";
        } else if (userRole.equalsIgnoreCase("SECGUARD") || userRole.equalsIgnoreCase("SECGUARDHS")) {
            blacklistCode = "PB";
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View checkInDialog = inflater.inflate(R.layout.dialog_prompt_two_btn, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(checkInDialog);
        alert.setCancelable(false);

        LinearLayout relativeLayout = (LinearLayout) checkInDialog.findViewById(R.id.ll_visitor_pass);
        Button checkInCancel = (Button) checkInDialog.findViewById(R.id.btn_check_in_cancel);
        Button checkInOk = (Button) checkInDialog.findViewById(R.id.btn_check_in1);
        // This local EditText hides the field of the same name, which is why the field is written
        // as VisitorProfileFragment.this.blacklistReason below.
        final EditText blacklistReason = (EditText) checkInDialog.findViewById(R.id.edt_txt_dialog);
        blacklistReason.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        final TextView passText = (TextView) checkInDialog.findViewById(R.id.tv_title_dialog);
        final ImageView imgExit = (ImageView) checkInDialog.findViewById(R.id.img_exit2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            relativeLayout.setBackgroundResource(R.drawable.common_dialog);
            checkInOk.setBackgroundResource(R.drawable.common_dialog_button_left);
            checkInCancel.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try {
            checkInOk.setText(getResources().getString(R.string.txt_action_yes));
            checkInCancel.setText(getResources().getString(R.string.txt_action_cancel));
            passText.setText(getResources().getString(R.string.txt_reason_blacklist));
        } catch (Exception e) {
            Log.e(logTag, e.getMessage() + "");
        }

        dialog = alert.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);

        imgExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        checkInOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean isOk = false;
                Boolean isValid = Boolean.FALSE;

                VisitorProfileFragment.this.blacklistReason = String.valueOf(blacklistReason.getText());
                // An empty reason marks the field as required and leaves the dialog open.
                if (TextUtils.isEmpty(VisitorProfileFragment.this.blacklistReason)) {
                    blacklistReason.setError(getString(R.string.error_field_required));
                } else if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        submitBlacklist();
                        isOk = true;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
                    }
                } else {
                    CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
                }

                // The dialog stays open on validation or network errors, so the user can try again
                // without retyping.
                if (isOk) {
                    dialog.dismiss();
                }
            }
        });

        checkInCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Prompt for the check-in reference. On the check-in button it validates, checks the network
     * and calls submitCheckIn.
     */
    public void showCheckInDialog() {


        if (userRole.equalsIgnoreCase("SECADMIN")) {
            blacklistCode = "B";
        } else if (userRole.equalsIgnoreCase("SECGUARD") || userRole.equalsIgnoreCase("SECGUARDHS")) {
            blacklistCode = "PB";
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View checkInDialog = inflater.inflate(R.layout.dialog_prompt_two_btn, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(checkInDialog);
        alert.setCancelable(false);

        LinearLayout relativeLayout = (LinearLayout) checkInDialog.findViewById(R.id.ll_visitor_pass);
        Button checkInCancel = (Button) checkInDialog.findViewById(R.id.btn_check_in_cancel);
        Button checkInOk = (Button) checkInDialog.findViewById(R.id.btn_check_in1);
        final EditText checkInTimeEt = (EditText) checkInDialog.findViewById(R.id.edt_txt_dialog);
        final TextView passText = (TextView) checkInDialog.findViewById(R.id.tv_title_dialog);
        final ImageView imgExit = (ImageView) checkInDialog.findViewById(R.id.img_exit2);

        // AllCaps runs before the 5-character limit, so typing ab12c gives AB12C.
        checkInTimeEt.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(5)});

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            relativeLayout.setBackgroundResource(R.drawable.common_dialog);
            checkInOk.setBackgroundResource(R.drawable.common_dialog_button_left);
            checkInCancel.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try {
            checkInOk.setText(getResources().getString(R.string.txt_action_check_in));
            checkInCancel.setText(getResources().getString(R.string.txt_action_cancel));
            passText.setText(getResources().getString(R.string.txt_enter_reference_no));
        } catch (Exception e) {
            Log.e(logTag, e.getMessage() + "");
        }

        dialog = alert.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);

        imgExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        checkInOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean isOk = false;
                Boolean isValid = Boolean.FALSE;

                // Stored in checkInTime, which submitCheckIn sends as sReference.
                checkInTime = String.valueOf(checkInTimeEt.getText());
                if (TextUtils.isEmpty(checkInTime)) {
                    checkInTimeEt.setError(getString(R.string.error_field_required));
                } else if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {

                        //set on focus change listener
                        checkInTimeEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                if (!hasFocus) {
                                    hideKeyboard(view);
                                } else {
                                    showKeyboard(view);
                                }
                            }
                        });

                        submitCheckIn();
                        isOk = true;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
                    }
                } else {
                    CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
                }

                if (isOk) {
                    dialog.dismiss();
                }
            }
        });

        checkInCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private String id, NAME, EXPIRY_DATE, PASS_TYPE;
    private int visitorStatus;

    /**
     * Check-out confirmation. Yes sends the request and closes at once;
     * checkOutVisitorTask.onPostExecute handles the result.
     */
    public void showCheckOutDialog() {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View deleteDialogView = factory.inflate(R.layout.dialog_common_two_button, null);
        final AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
        deleteDialog.setView(deleteDialogView);
        deleteDialog.setCancelable(false);

        LinearLayout ll_root = (LinearLayout) deleteDialogView.findViewById(R.id.layout_root);
        Button btn_negative = (Button) deleteDialogView.findViewById(R.id.btn_negative);
        Button btn_positive = (Button) deleteDialogView.findViewById(R.id.btn_positive);
        TextView tv_msg = (TextView) deleteDialogView.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) deleteDialogView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ll_root.setBackgroundResource(R.drawable.common_dialog);
            btn_positive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btn_negative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            btn_positive.setText(getResources().getString(R.string.txt_action_yes));
            img_icon.setImageResource(R.drawable.icon_alert);
            tv_msg.setText(getResources().getString(R.string.txt_do_check_out_visitor));
        } catch (Exception ex) {
            Log.e(logTag, ex.getMessage() + "");
        }
        dialog = deleteDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCheckOut();
                dialog.dismiss();
            }
        });

        btn_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Not cancelable; its OK button is the only way to close it.
     */
    public void showNoPhotoDialog() {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View deleteDialogView = factory.inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
        deleteDialog.setView(deleteDialogView);
        deleteDialog.setCancelable(false);

        LinearLayout ll_root = (LinearLayout) deleteDialogView.findViewById(R.id.layout_root);
        Button btn_ok = (Button) deleteDialogView.findViewById(R.id.btn_ok);
        TextView tv_msg = (TextView) deleteDialogView.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) deleteDialogView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ll_root.setBackgroundResource(R.drawable.common_dialog);
            btn_ok.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            img_icon.setImageResource(R.drawable.icon_alert);
            tv_msg.setText(getResources().getString(R.string.txt_no_photo_captured));
        } catch (Exception ex) {
            Log.e(logTag, ex.getMessage() + "");
        }
        dialog = deleteDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Remark prompt for the second entry. The bottom button ids are used against their labels:
     * btn_check_in_cancel shows Continue and submits, while btn_check_in shows Cancel and only
     * closes.
     */
    public void showCheckInRemarkDialog() {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View deleteDialogView = factory.inflate(R.layout.dialog_prompt_two_btn, null);
        final AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
        deleteDialog.setView(deleteDialogView);
        deleteDialog.setCancelable(false);
        LinearLayout ll_root = (LinearLayout) deleteDialogView.findViewById(R.id.ll_visitor_pass);
        Button btn_check_in_cancel = (Button) deleteDialogView.findViewById(R.id.btn_check_in_cancel);
        Button btn_check_in = (Button) deleteDialogView.findViewById(R.id.btn_check_in1);
        final EditText edt_txt_dialog = (EditText) deleteDialogView.findViewById(R.id.edt_txt_dialog);
        edt_txt_dialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        TextView tv_title_dialog = (TextView) deleteDialogView.findViewById(R.id.tv_title_dialog);
        ImageView img_exit = (ImageView) deleteDialogView.findViewById(R.id.img_exit2);
        final LinearLayout ll_wordCount = (LinearLayout) deleteDialogView.findViewById(R.id.ll_wordCount);
        final TextView tvWordCount = (TextView) deleteDialogView.findViewById(R.id.tvWordCount);

        // The exit icon is resized to the menu image size, centred and moved down by the common
        // margin; passing 0 for ALIGN_PARENT_END clears that rule.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) getActivity().getResources().getDimension(R.dimen.rv_menu_img_height), (int) getActivity().getResources().getDimension(R.dimen.rv_menu_img_height));
        lp.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.setMargins(0, (int) getActivity().getResources().getDimension(R.dimen.common_margin_size), 0, 0);
        img_exit.setLayoutParams(lp);
        img_exit.requestLayout();

        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) tv_title_dialog.getLayoutParams();
        lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tv_title_dialog.setLayoutParams(lp2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ll_root.setBackgroundResource(R.drawable.common_dialog);
            btn_check_in.setBackgroundResource(R.drawable.common_dialog_button_left);
            btn_check_in_cancel.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try {
            edt_txt_dialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
            ll_wordCount.setVisibility(View.VISIBLE);
            btn_check_in_cancel.setText(getActivity().getResources().getString(R.string.txt_continue));
            img_exit.setBackground(getActivity().getResources().getDrawable(R.drawable.icon_alert));
            btn_check_in.setText(getResources().getString(R.string.txt_action_cancel));
            tv_title_dialog.setText(getResources().getString(R.string.txt_action_check_in_remark));
        } catch (Exception ex) {
            Log.e(logTag, ex.getMessage() + "");
        }

        dialog = deleteDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        img_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btn_check_in_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean isDismiss = false;
                // The remark is not validated, so an empty remark is sent as it is.
                remark = String.valueOf(edt_txt_dialog.getText());
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        submitCheckInOut(remark);
                        isDismiss = true;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
                    }
                } else {
                    CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
                }
                if (isDismiss) {
                    dialog.dismiss();
                }
            }
        });

        btn_check_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        edt_txt_dialog.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Shows the number of characters, not words: typing "Arrived late" shows 12.
                int wordCount = s.toString().length();
                String word = String.valueOf(wordCount);
                tvWordCount.setText(word);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
    }

    /**
     * Confirms a blacklist without asking for a reason. On Yes it sends the request and then,
     * without waiting for the response, adds VisitorBlacklistedNewFragment over this fragment.
     */
    public void showBlacklistWarningDialog() {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View deleteDialogView = factory.inflate(R.layout.dialog_common_two_button, null);
        final AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
        deleteDialog.setView(deleteDialogView);
        deleteDialog.setCancelable(false);

        LinearLayout ll_root = (LinearLayout) deleteDialogView.findViewById(R.id.layout_root);
        Button btn_negative = (Button) deleteDialogView.findViewById(R.id.btn_negative);
        Button btn_positive = (Button) deleteDialogView.findViewById(R.id.btn_positive);
        TextView tv_msg = (TextView) deleteDialogView.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) deleteDialogView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ll_root.setBackgroundResource(R.drawable.common_dialog);
            btn_positive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btn_negative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            btn_positive.setText(getResources().getString(R.string.txt_action_yes));
            img_icon.setImageResource(R.drawable.icon_alert);
            tv_msg.setText(getResources().getString(R.string.txt_blacklist_warning));
        } catch (Exception ex) {
            Log.e(logTag, ex.getMessage() + "");
        }
        dialog = deleteDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // submitBlacklist only starts the task, so navigation goes ahead at once.
                submitBlacklist();
                dialog.dismiss();

                Fragment fragment = new VisitorBlacklistedNewFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", logTag);
                bundle.putInt("PERVIOUS_TAB", 1);
                fragment.setArguments(bundle);
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.frame_container, fragment);
                transaction.hide(VisitorProfileFragment.this);
                transaction.addToBackStack(logTag);
                transaction.commit();
            }
        });

        btn_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Declines a pending blacklist. On Yes it sets the reject key, sends the request and opens the
     * blacklisted list on the back stack.
     */
    public void showDeclinePendingDialog() {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View deleteDialogView = factory.inflate(R.layout.dialog_common_two_button, null);
        final AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
        deleteDialog.setView(deleteDialogView);
        deleteDialog.setCancelable(false);

        LinearLayout ll_root = (LinearLayout) deleteDialogView.findViewById(R.id.layout_root);
        Button btn_negative = (Button) deleteDialogView.findViewById(R.id.btn_negative);
        Button btn_positive = (Button) deleteDialogView.findViewById(R.id.btn_positive);
        TextView tv_msg = (TextView) deleteDialogView.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) deleteDialogView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ll_root.setBackgroundResource(R.drawable.common_dialog);
            btn_positive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btn_negative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            btn_positive.setText(getResources().getString(R.string.txt_action_yes));
            img_icon.setImageResource(R.drawable.icon_alert);
            tv_msg.setText(getResources().getString(R.string.txt_decline_pending_blacklist));
        } catch (Exception ex) {
            Log.e(logTag, ex.getMessage() + "");
        }
        dialog = deleteDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reject key also keeps blackListVisitorTask from showing a second dialog.
                blacklistNote = adminRejectBlacklistKey;
                submitBlacklist();
                dialog.dismiss();

                Fragment fragment = new VisitorBlacklistedNewFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", logTag);
                bundle.putInt("PERVIOUS_TAB", 1);
                fragment.setArguments(bundle);
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.frame_container, fragment);
                transaction.hide(VisitorProfileFragment.this);
                transaction.addToBackStack(logTag);
                transaction.commit();
            }
        });

        btn_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Removes a visitor from the blacklist after confirmation. It sends the request with the
     * reject key and moves to the blacklisted list.
     */
    public void showWhitelistWarningDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder
                .setMessage(getActivity().getResources().getString(R.string.txt_remove_blacklist))
                .setCancelable(false)
                .setPositiveButton(getActivity().getResources().getString(R.string.txt_action_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                })
                .setNegativeButton(getActivity().getResources().getString(R.string.txt_action_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View deleteDialogView = factory.inflate(R.layout.dialog_common_two_button, null);
        final AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
        deleteDialog.setView(deleteDialogView);
        deleteDialog.setCancelable(false);

        LinearLayout ll_root = (LinearLayout) deleteDialogView.findViewById(R.id.layout_root);
        Button btn_negative = (Button) deleteDialogView.findViewById(R.id.btn_negative);
        Button btn_positive = (Button) deleteDialogView.findViewById(R.id.btn_positive);
        TextView tv_msg = (TextView) deleteDialogView.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) deleteDialogView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ll_root.setBackgroundResource(R.drawable.common_dialog);
            btn_positive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btn_negative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            btn_positive.setText(getResources().getString(R.string.txt_action_yes));
            img_icon.setImageResource(R.drawable.icon_alert);
            tv_msg.setText(getResources().getString(R.string.txt_whitelist_warning));
        } catch (Exception ex) {
            Log.e(logTag, ex.getMessage() + "");
        }
        // The dialog built from deleteDialog is the one shown and stored in the shared slot.
        dialog = deleteDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the same reject key as the decline dialog.
                blacklistNote = adminRejectBlacklistKey;
                submitBlacklist();
                dialog.dismiss();

                Fragment fragment = new VisitorBlacklistedNewFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", logTag);
                bundle.putInt("PERVIOUS_TAB", 1);
                fragment.setArguments(bundle);
                FragmentTransaction transaction = fm.beginTransaction();
                // This transaction calls replace(...) where the other two dialogs call add(...), and it
                // makes no addToBackStack(logTag) call.
                transaction.replace(R.id.frame_container, fragment);
                transaction.hide(VisitorProfileFragment.this);
                transaction.commit();
            }
        });

        btn_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    private String checkin;
    private String driver;
    private String visitorIdNo;
    private String residentName;
    private String recurringSunday;
    private String recurringMonday;
    private String recurringTuesday;
    private String recurringWednesday;
    private String recurringThursday;
    private String recurringFriday;
    private String recurringSaturday;
    private String sundayTime;
    private String thursdayTime;
    private String fridayTime;
    private String saturdayTime;
    private String checkout2;
    private String blacklistedBy;
    private String blacklistedTime;
    private String blacklistRemark;
    private String checkin2Remark;
    private int sheduleMode;

    private class checkInOutTask extends AsyncTask<Void, Void, Void> {
        /**
         * Sends the second-entry event (CHECKIN or CHECKOUT) with its remark. On success it either
         * shows the remark message or hands over to processHardwareActions in checkRemark mode.
         */
        WebService webService = new WebService();
        private final String action, token, visitorId, type, remark, visitorToken;

        checkInOutTask(String action, String token, String visitorId, String type, String remark, String visitorToken) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.type = type;
            this.remark = remark;
            this.visitorToken = visitorToken;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is dismissed in onPostExecute only while the fragment is
            // attached.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // requestParams is a shared field and is rebuilt here on the worker thread.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sType", type);
            requestParams.put("sRemark", remark);
            requestParams.put("sVisitorToken", visitorToken);
            params = webService.sendRequest(requestParams);
            // parseBoolean gives true only for "true", ignoring case. The response map must
            // contain "success", or toString throws on the worker thread.
            blacklisted = Boolean.parseBoolean(params.get("success").toString());
            Log.d("RESPONSE", String.valueOf(params));



            Log.d(logTag, "status: " + blacklisted);

            if (blacklisted) {

                if (action.equals(checkInOutEntry)) {

                }
            }
            else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (VisitorProfileFragment.this.isAdded()) {
                CommonUtilities.dismissProgressDialog();
                if (blacklisted) {
                    try {
                        if(getActivity()!=null){

                            // With no linked hardware, the remark dialog ends in a reload through
                            // actionType "remark". With hardware, checkRemark mode makes
                            // processHardwareActions match entries against this event.
                            if(VisitorProfileFragment.this.hardwareList.size()==0) {
                                actionType = "remark";

                                if(checkOutRemark!=null && !TextUtils.isEmpty(checkOutRemark))
                                    showCommonDialog(getResources().getString(R.string.txt_checkOut_remark));
                                else
                                    showCommonDialog(getActivity().getResources().getString(R.string.txt_checkIn_remark));
                            }
                            else{
                                remarkMode = "checkRemark";
                                processHardwareActions();
                            }

                            // Extra-field data is cleared after the update; the following reload
                            // parses it again.
                            contactList = null;
                            extraFieldJson = null;
                        }
                    }catch (Exception ex){
                        Log.e(logTag, "onPostExecute Error:" + ex.getMessage());
                    }

                }
            }
        }
    }

    private class getVisitorTask extends AsyncTask<Void, Void, Void> {
        /**
         * Loads one visitor: parses the VISITOR and VISITATION objects into fields on the worker
         * thread, then fills the views and picks the buttons by status and role.
         */
        WebService webService = new WebService();
        private final String token;

        /**
         * accessToken receives checkInOutId, which is sent as iVisitorId.
         */
        getVisitorTask(String action, String token, String accessToken) {
            this.action = action;
            this.token = token;
            this.accessToken = accessToken;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("iVisitorId", accessToken);
            requestParams.put("sToken", token);
            params = webService.sendRequest(requestParams);
            blacklisted = Boolean.parseBoolean(params.get("success").toString());
            Log.d("RESPONSE", String.valueOf(params));

            if (blacklisted) {
                try {
                    // Only the first element of data is read. VISITOR and VISITATION are JSON text
                    // nested inside it and are parsed a second time.
                    accessArray = new JSONArray(params.get("data").toString());
                    JSONObject jsonObject = accessArray.getJSONObject(0);
                    String sVisitor = jsonObject.getString("VISITOR");
                    String sVisitation = jsonObject.getString("VISITATION");

                    JSONObject visitor = new JSONObject(sVisitor);
                    // getString throws JSONException for a missing key, which ends parsing and
                    // leaves the remaining fields with their previous values. JSON nulls arrive as
                    // the text "null".
                    visitorName = visitor.getString("name");
                    gender = visitor.getString("gender");
                    photo = visitor.getString("photo");
                    backupPhoto = visitor.getString("IDphoto");
                    mobile = visitor.getString("mobile");
                    idType = visitor.getString("IDType");
                    visitorIdNo = visitor.getString("IDNo");
                    withVehicle = visitor.getString("withVehicle");
                    vehicleNo = visitor.getString("vehicleNo");
                    visitToken = visitor.getString("visitToken");
                    extraFieldJson = visitor.getString("EXTRA_FIELD");

                    // Extra fields are parsed only when present. The lists are cleared first so
                    // that a reload does not append to the last load's values.
                    if(extraFieldJson!=null && !extraFieldJson.equals("null") && !extraFieldJson.equals("")){
                        extraFieldIds.clear();
                        extraFieldTitles.clear();
                        extraFieldValues.clear();
                        extraFieldLabels = null;
                        extraFieldValueArray= null;
                        extraFieldIdArray = null;

                        contactList = new JSONArray(extraFieldJson);
                        for(int i = 0; i<contactList.length(); i++){
                            JSONObject extraField = contactList.getJSONObject(i);
                            currentFieldId  = extraField.getString("id");
                            currentFieldTitle = extraField.getString("title");
                            currentFieldValue = extraField.getString("value");

                            // Titles and values are appended in the same loop, so both lists have
                            // one element per extra field.
                            extraFieldTitles.add(currentFieldTitle);
                            extraFieldValues.add(currentFieldValue);
                        }

                        // toArray fills the given array when it is big enough, and it is sized
                        // exactly here.
                        extraFieldIdArray = new String[extraFieldIds.size()];
                        extraFieldIdArray = extraFieldIds.toArray(extraFieldIdArray);
                        extraFieldLabels = new String[extraFieldTitles.size()];
                        extraFieldLabels = extraFieldTitles.toArray(extraFieldLabels);
                        extraFieldValueArray = new String[extraFieldValues.size()];
                        extraFieldValueArray = extraFieldValues.toArray(extraFieldValueArray);

                        for(String id:extraFieldIdArray){
                            Log.d(logTag, "arrayId: " + id);
                        }
                        for(String title:extraFieldLabels){
                            Log.d(logTag, "arrayTitle: " + title);
                        }
                        for(String value:extraFieldValueArray){
                            Log.d(logTag, "arrayValue: " + value);
                        }
                    }

                    JSONObject visitation = new JSONObject(sVisitation);
                    // idNumber receives the resident name, and onPostExecute shows it in
                    // residentNameText.
                    idNumber = visitation.getString("residentName");
                    unit = visitation.getString("unit");
                    visitType = visitation.getString("visitType");
                    totalVisitor = visitation.getString("totalVisitor");
                    visitPurpose = visitation.getString("visitPurpose");
                    visitStatus = visitation.getString("status");
                    visitPass = visitation.getString("visitPass");
                    arrivalDate = visitation.getString("visitDate");
                    arrivalTime = visitation.getString("visitTime");
                    departDate = visitation.getString("departDate");
                    departTime = visitation.getString("departTime");
                    checkin = visitation.getString("checkin");
                    checkedOut = visitation.getString("checkout");
                    checkedInDuration = visitation.getString("checkedInDuration");
                    stayDuration = visitation.getString("stayDuration");
                    checkInFootage = visitation.getString("checkInFootage");
                    blacklistedJson = visitation.getString("BLACKLISTED");
                    // Blacklist details are read only when BLACKLISTED is present, so
                    // blacklistedBy, blacklistedTime and blacklistRemark can hold values from an
                    // earlier load.
                    if (blacklistedJson != null && !blacklistedJson.equals("null") && !blacklistedJson.equals("")) {
                        JSONObject blacklisted = new JSONObject(blacklistedJson);
                        blacklistedBy = blacklisted.getString("blacklistedby");
                        blacklistedTime = blacklisted.getString("blacklistedTime");
                        blacklistRemark = blacklisted.getString("remark");
                    }

                    recurringJson = visitation.getString("RECURRING");
                    if(recurringJson!=null && !recurringJson.equals("null") && !recurringJson.equals("")) {
                        JSONObject recurring = new JSONObject(recurringJson);
                        recurringStartDate = recurring.getString("StartDate");
                        recurringEndDate = recurring.getString("EndDate");
                        recurringSunday = recurring.getString("Sunday");
                        recurringMonday = recurring.getString("Monday");
                        recurringTuesday = recurring.getString("Tuesday");
                        recurringWednesday = recurring.getString("Wednesday");
                        recurringThursday = recurring.getString("Thursday");
                        recurringFriday = recurring.getString("Friday");
                        recurringSaturday = recurring.getString("Saturday");
                        sundayTime = recurring.getString("SundayTime");
                        mondayTime = recurring.getString("MondayTime");
                        tuesdayTime = recurring.getString("TuesdayTime");
                        passId = recurring.getString("WednesdayTime");
                        thursdayTime = recurring.getString("ThursdayTime");
                        fridayTime = recurring.getString("FridayTime");
                        saturdayTime = recurring.getString("SaturdayTime");
                    }
                    // checkin2 goes into checkOutRemark, which selects the second-entry event and
                    // shows as the second check-in time.
                    checkOutRemark = visitation.getString("checkin2");
                    checkout2= visitation.getString("checkout2");
                    checkin2Remark = visitation.getString("checkin2Remak");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            }
            else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }
        private final String accessToken;
        private final String action;

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Row taps are re-enabled when the load completes, whether or not it succeeded.
            CommonUtilities.rowTapAllowed = true;
            // Views are updated only while the fragment is attached and the request succeeded.
            if(isAdded() && blacklisted){
                // containsEmpty already covers null, "null" and blank text.
                boolean containsEmpty = photo == null || photo.equals("null") || photo.trim().equals("");
                if(photo == null || containsEmpty){
                    photoProgress.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.GONE);
                    // gender must be non-null. "M" and "F" are matched ignoring case, and anything
                    // else gets the male default.
                    if (gender.equalsIgnoreCase("M")) {
                        photoView.setImageResource(R.drawable.default_photo_male_visitor);
                    } else if (gender.equalsIgnoreCase("F")) {
                        photoView.setImageResource(R.drawable.default_photo_female_visitor);
                    } else {
                        photoView.setImageResource(R.drawable.default_photo_male_visitor);
                    }

                    // The spinner shows for 1 second before the default image appears.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            photoProgress.setVisibility(View.GONE);
                            photoView.setVisibility(View.VISIBLE);
                        }
                    }, 1000);

                }else{
                    // DownloadProfilePhoto gets the URL, the gender and both views, and handles
                    // the download and display.
                    DownloadProfilePhoto downloadProfilePhoto = new DownloadProfilePhoto(photo, gender, photoProgress, photoView, "visitor");
                    downloadProfilePhoto.execute();

                    try {
                        // A backupPhoto that is not a URL throws MalformedURLException here, which
                        // skips only the size logging.
                        URL urlPhoto = new URL(photo);
                        URL backupPhotoURL = new URL(backupPhoto);
                        File normalPhoto = new File(photo);
                        File backupPhoto = new File(VisitorProfileFragment.this.backupPhoto);
                        // Integer division gives whole megabytes: 3,145,728 bytes gives 3, and
                        // anything below 1,048,576 gives 0.
                        long size1 = normalPhoto.length() / 1024L / 1024L;
                        long size2 = backupPhoto.length() / 1024L / 1024L;
                        Log.d(logTag, "what file size in MB: " + size1);
                        Log.d(logTag, "what file size in MB: " + size2);
                        // The HEAD requests run on their own thread, because network calls on the
                        // main thread throw NetworkOnMainThreadException.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.d(logTag, "what File Size: " + getContentLength(urlPhoto));
                                    Log.d(logTag, "what File Size2: " + getContentLength(backupPhotoURL));
                                } catch (RuntimeException e) {
                                    Log.e(logTag, "" + e.getMessage());
                                }
                            }
                        }).start();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }

                if (!TextUtils.isEmpty(visitorName)) {
                    visitorNameText.setText(visitorName);
                }else{
                    visitorNameText.setText("-");
                }
                if (!TextUtils.isEmpty(visitorIdNo)) {
                    visitorIdNoText.setText(visitorIdNo);
                }else{
                    visitorIdNoText.setText("-");
                }
                if (!TextUtils.isEmpty(idNumber) && !idNumber.equals("null")) {
                    residentNameText.setText(idNumber);
                }else{
                    residentNameText.setText("-");
                }
                if (!TextUtils.isEmpty(unit) && !unit.equals("null")) {
                    unitText.setText(unit);
                }else{
                    unitText.setText("-");
                }
                // A non-empty vehicle number is shown and an empty one shows "-".
                if ((vehicleNo != null) && (!vehicleNo.equals("")))
                    carPlateText.setText(vehicleNo);
                else if(vehicleNo.equals(""))
                    carPlateText.setText("-");
                // visitType must be non-null for the checks inside. "ONE" and "Multiple" are
                // matched ignoring case, and any other value shows the recurring label.
                if ((visitType != null) ||
                        (!photo.equals("null"))) {

                    if (visitType.equalsIgnoreCase("ONE")) {
                        visitTypeText.setText(getResources().getString(
                                R.string.txt_one_time));
                    } else if (visitType.equalsIgnoreCase("Multiple")) {
                        visitTypeText.setText(getResources().getString(
                                R.string.txt_multiple_inout));
                    } else {
                        visitTypeText.setText(getResources().getString(
                                R.string.txt_recurring));
                    }
                }

                // Reason and reporter are filled only for PB or B passes that have blacklist data.
                // blacklistRemark and visitStatus must be non-null.
                if(blacklistedJson != null && !blacklistedJson.equals("null") && !blacklistedJson.equals("")) {
                    if ((visitStatus.equals("PB")) || (visitStatus.equals("B"))) {
                        if (blacklistRemark.equals("")) {
                            blacklistReasonText.setText("-");
                        } else {
                            blacklistReasonText.setText(blacklistRemark);
                        }
                        blacklistDetailsText.setText(getResources().getString(R.string.txt_reported_by)
                                + " " + blacklistedBy + " " + getResources().getString(R.string.txt_on)
                                + " " + blacklistedTime);
                    }
                }
                String totalVisitors;
                // A count of "0" is shown as "1". totalVisitor must be non-null.
                if(!totalVisitor.equalsIgnoreCase("0")){
                    totalVisitors = totalVisitor;
                } else{
                    totalVisitors = "1";
                }
                numOfVisitorText.setText(totalVisitors);
                if (!TextUtils.isEmpty(checkedOut) && !checkedOut.equals("null")) {
                    checkedOutText.setText(checkedOut);
                }else{
                    checkedOutText.setText("-");
                }
                // The stay duration is shown exactly as the server sent it.
                stayDurationText.setText(stayDuration);
                //Check if Extra Fields Field Exist
                if ((extraFieldJson != null) && (!extraFieldJson.equals("null")) && (!extraFieldJson.equals(""))) {
                    addExtraFieldViews();
                }

                // visitPurpose must be non-null. An unknown purpose leaves the view's text
                // unchanged.
                switch (visitPurpose) {
                    case "Family":
                    case "FAMILY_FRIEND":
                    case "FRIEND":
                    case "FAMILY":
                        visitPurposeText.setText(getResources().getString(R.string.txt_family_friend));
                        break;
                    case "CONTRACTOR":
                        visitPurposeText.setText(getResources().getString(R.string.txt_contractor));
                        break;
                    case "DROPOFF":
                        visitPurposeText.setText(getResources().getString(R.string.txt_drop_off_pick_up));
                        break;
                    case "OPENHOUSE":
                        visitPurposeText.setText(getResources().getString(R.string.txt_open_house_party));
                        break;
                    case "OTHERS":
                        visitPurposeText.setText(getResources().getString(R.string.txt_others));
                        break;
                }
                // visitPass must be non-null; an empty name shows "-".
                if(!visitPass.equalsIgnoreCase("")){
                    visitPassText.setText(visitPass);
                }else{
                    visitPassText.setText("-");
                }

                // The second-entry section is shown only when a second check-in exists; the second
                // check-out and its remark fall back to "-".
                if((checkOutRemark != null) && (!checkOutRemark.equals("null")) && (!TextUtils.isEmpty(checkOutRemark))) {
                    inTimeText.setText(checkOutRemark);

                    if((checkout2 != null) && (!checkout2.equals("null")) && (!TextUtils.isEmpty(checkout2))) {
                        outTimeText.setText(checkout2);
                    } else
                        outTimeText.setText("-");

                    if((checkin2Remark != null) && (!checkin2Remark.equals("null")) && (!TextUtils.isEmpty(checkin2Remark))) {
                        checkInRemarkText.setText(checkin2Remark);
                    } else
                        checkInRemarkText.setText("-");

                    extraDetailsLayout.setVisibility(View.VISIBLE);
                }

                // Shown as "date, time" with the raw server values.
                expectedArrivalText.setText(arrivalDate + ", " + arrivalTime);
                if((checkin != null) && (!checkin.equals("null")) && (!checkin.equals(""))){
                    checkedInText.setText(checkin);
                } else
                    checkedInText.setText("-");

                // visitStatus must be non-null. An unknown code leaves the status bar and action
                // rows at their layout defaults.
                switch (visitStatus){
                    case "A": //APPROVE
                        statusLayout.setVisibility(View.VISIBLE);
                        statusLayout.setBackgroundColor(getResources().getColor(R.color.status_approve_color));
                        statusText.setText(getActivity().getResources().getString(R.string.txt_approved));
                        statusText.setTextAppearance(getActivity().getApplicationContext(), R.style.RobotoBold);
                        checkInOutInfoLayout.setVisibility(View.GONE);
                        break;
                    case "P": //PENDING
                        statusLayout.setVisibility(View.VISIBLE);
                        statusLayout.setBackgroundColor(getResources().getColor(R.color.status_pending_color));
                        statusText.setText(getActivity().getResources().getString(R.string.txt_status_pending));
                        statusText.setTextAppearance(getActivity().getApplicationContext(), R.style.RobotoBold);
                        checkInOutInfoLayout.setVisibility(View.GONE);
                        break;
                    case "B": //BLACKLIST
                        statusLayout.setVisibility(View.VISIBLE);
                        statusLayout.setBackgroundColor(getResources().getColor(R.color.status_blacklist_color));
                        statusText.setText(getActivity().getResources().getString(R.string.txt_status_blacklist));
                        statusText.setTextAppearance(getActivity().getApplicationContext(), R.style.RobotoBold);
                        actionButton.setVisibility(View.VISIBLE);
                        blacklistLayout.setVisibility(View.VISIBLE);
                        // The host and check-in/out sections are hidden only when both checkin and
                        // visitPass are empty strings; either one non-empty keeps them. checkin
                        // must be non-null here.
                        if((checkin.equals("")) && (visitPass.equals("")) ){
                            hostRemarksLayout.setVisibility(View.GONE);
                            checkInOutInfoLayout.setVisibility(View.GONE);
                        }
                        break;
                    case "PB": //PENDING BLACKLIST
                        statusLayout.setVisibility(View.VISIBLE);
                        statusLayout.setBackgroundColor(getResources().getColor(R.color.status_pending_color));
                        statusText.setText(getActivity().getResources().getString(R.string.txt_status_pending_blacklist));
                        statusText.setTextAppearance(getActivity().getApplicationContext(), R.style.RobotoBold);
                        actionButton.setVisibility(View.VISIBLE);
                        blacklistLayout.setVisibility(View.VISIBLE);
                        if((checkin.equals("")) && (visitPass.equals("")) ){
                            hostRemarksLayout.setVisibility(View.GONE);
                            checkInOutInfoLayout.setVisibility(View.GONE);
                        }
                        break;
                    case "I": //CHECK IN
                        statusLayout.setVisibility(View.VISIBLE);
                        statusLayout.setBackgroundColor(getResources().getColor(R.color.common_text_color));
                        checkInTimerView.setVisibility(View.VISIBLE);
                        statusText.setText(checkedInDuration);
                        actionButton.setVisibility(View.VISIBLE);
                        actionsLayoutOne.setVisibility(View.VISIBLE);
                        actionsLayoutTwo.setVisibility(View.GONE);
                        break;
                    case "O": //CHECK OUT
                        // For status O the status bar is not made visible here.
                        actionsLayoutTwo.setVisibility(View.VISIBLE);
                        actionsLayoutThree.setVisibility(View.VISIBLE);
                        actionButton.setVisibility(View.VISIBLE);
                        actionsLayoutOne.setVisibility(View.VISIBLE);
                        break;
                }

                // userRole must be non-null. Roles outside the six listed leave every
                // role-dependent view at its layout default.
                switch (userRole){
                    // Security roles
                    case "SECGUARD":
                    case "SECGUARDHS":
                    case "SECADMIN":
                        blacklistTitle.setText(getResources().getString(R.string.txt_blacklist));
                        // For security roles the nested status picks which of check-in, check-out
                        // and blacklist remain, and sets the guard blacklist key where
                        // blacklisting is offered.
                        switch (visitStatus){
                            case "P":
                                blacklistSection.setVisibility(View.VISIBLE);
                                detailsDivider.setVisibility(View.GONE);
                                checkInLayout.setVisibility(View.GONE);
                                checkOutLayout.setVisibility(View.GONE);
                                blacklistNote = guardBlacklistKey;
                                break;
                            case "PB":
                                Log.d(logTag, "Pending Blacklist No Button ");
                                break;
                            case "B":
                                Log.d(logTag, "Blacklist No Button");
                                break;
                            // Approved visitor: the blacklist button spans the full width,
                            // check-out is hidden and the edit button to the walk-in form appears.
                            case "A":
                                blacklistContainer.setVisibility(View.VISIBLE);
                                blacklistSection.setVisibility(View.VISIBLE);
                                checkOutLayout.setVisibility(View.GONE);
                                blacklistInfoLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                blacklistNote = guardBlacklistKey;
                                blacklistButton.setVisibility(View.VISIBLE);
                                break;
                            // Checked-in visitor: check-in is hidden and the footage/ID button
                            // takes the settings icon.
                            case "I":
                                blacklistNote = guardBlacklistKey;
                                blacklistContainer.setVisibility(View.VISIBLE);
                                blacklistSection.setVisibility(View.VISIBLE);
                                checkInLayout.setVisibility(View.GONE);
                                blacklistInfoLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                actionButton.setBackground(getActivity().getResources().getDrawable(R.drawable.tab_settings));
                                break;
                            // Checked-out visitor: only the blacklist section remains, and the
                            // footage/ID button is hidden.
                            case "O":
                                blacklistSection.setVisibility(View.VISIBLE);
                                detailsDivider.setVisibility(View.GONE);
                                checkInLayout.setVisibility(View.GONE);
                                checkOutLayout.setVisibility(View.GONE);
                                actionButton.setVisibility(View.GONE);
                                blacklistNote = guardBlacklistKey;
                                break;
                        }
                        break;
                    // Resident and staff roles
                    case "COMMITTEE":
                    case "OWNER":
                    case "STAFF":
                        // For resident roles, P, I, O and A share one layout, shown only when
                        // showDetails allows it, with the admin blacklist key.
                        switch (visitStatus) {
                            case "P":
                            case "I":
                            case "O":
                            case "A":
                                if (showDetails)
                                    blacklistSection.setVisibility(View.VISIBLE);
                                else
                                    blacklistSection.setVisibility(View.GONE);
                                detailsDivider.setVisibility(View.GONE);
                                checkInLayout.setVisibility(View.GONE);
                                checkOutLayout.setVisibility(View.GONE);
                                blacklistNote = adminBlacklistKey;
                                break;
                            // PB keeps whatever blacklistNote held; the blacklistInfoLayout
                            // listener sets it for this case.
                            case "PB":
                                blacklistContainer.setVisibility(View.VISIBLE);
                                if (showDetails) {
                                    blacklistSection.setVisibility(View.VISIBLE);
                                    blacklistTitle.setText(getResources().getString(R.string.txt_blacklist));
                                } else
                                    blacklistSection.setVisibility(View.GONE);
                                checkInLayout.setVisibility(View.GONE);
                                checkOutLayout.setVisibility(View.GONE);
                                if (showDetails)
                                    centerLayout.setVisibility(View.VISIBLE);
                                else
                                    centerLayout.setVisibility(View.GONE);
                                blacklistInfoLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                centerLayout.setLayoutParams(params);
                                break;
                            // A blacklisted visitor gets the centred whitelist action, which sends
                            // the reject key.
                            case "B":
                                blacklistContainer.setVisibility(View.VISIBLE);
                                detailsDivider.setVisibility(View.GONE);
                                checkInLayout.setVisibility(View.GONE);
                                checkOutLayout.setVisibility(View.GONE);
                                blacklistSection.setVisibility(View.GONE);
                                if (showDetails)
                                    centerLayout.setVisibility(View.VISIBLE);
                                else
                                    centerLayout.setVisibility(View.GONE);
                                RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) centerLayout.getLayoutParams();
                                params1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                                centerLayout.setLayoutParams(params1);
                                blacklistNote = adminRejectBlacklistKey;
                                break;
                        }
                }
            }
        }

        //Execute getting visitor data
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }
    /**
     * Raw BLACKLISTED text kept so onPostExecute can decide whether to fill in the blacklist
     * reason and reporter line.
     */
    private String blacklistedJson;
    private String stayDuration;

    private int position;

    /*-----This part is to execute checking in visitor task-----*/

    private class checkInVisitorTask extends AsyncTask<Void, Void, Void> {
        /**
         * Sends the check-in with the typed reference. On success it shows the checked-in message,
         * whose OK leads to the checked-in list.
         */
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String visitorId;
        private final String visitorToken;
        private final String reference;

        checkInVisitorTask(String action, String token, String visitorId, String reference, String visitorToken) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.visitorToken = visitorToken;
            this.reference = reference;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Builds a fresh shared requestParams on the worker thread, like the other tasks.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sReference", reference);
            requestParams.put("sVisitorToken", visitorToken);
            params = webService.sendRequest(requestParams);

            // The response must contain "success". Any value other than "true", ignoring case,
            // counts as failure.
            blacklisted = Boolean.parseBoolean(params.get("success").toString());
            Log.d("RESPONSE", String.valueOf(params));
            Log.d(logTag, "status: " + blacklisted);
            if (blacklisted.equals(true)) {
                //nothing else to do on success
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (isAdded()) {
                //dismiss the progress dialog
                CommonUtilities.dismissProgressDialog();
                if (blacklisted.equals(true)) {
                    try {
                        if (getActivity() != null) {
                            String message = getResources().getString(R.string.txt_visitor_checked_in).replace("[visitor_name]", visitorName);
                            actionType = "checkIn";
                            showCommonDialog(message);
                        }
                    } catch (Exception e) {
                        Log.e(logTag, "onPostExecute Error:" + e.getMessage());
                    }
                } else {
                    // A failed check-in shows a retry toast.
                    Toast.makeText(getActivity(), "Something went wrong, Please try again", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /*-----END-----*/

    /*-----This part is to execute checking out visitor task-----*/

    private class checkOutVisitorTask extends AsyncTask<Void, Void, Void> {
        /**
         * Sends the check-out. On success it either shows the checked-out message or, with linked
         * hardware, hands over to processHardwareActions in checkOut mode.
         */
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String visitorId;
        private final String visitorToken;


        checkOutVisitorTask(String action, String token, String visitorId, String visitorToken) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.visitorToken = visitorToken;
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
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sVisitorToken", visitorToken);
            params = webService.sendRequest(requestParams);

            blacklisted = Boolean.parseBoolean(params.get("success").toString());
            Log.d("RESPONSE", String.valueOf(params));
            Log.d(logTag, "status: " + blacklisted);
            if (blacklisted.equals(true)) {
                //nothing else to do on success
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();
                if (blacklisted.equals(true)) {
                    try {
                        if (getActivity() != null) {
                            // With no linked hardware, the message's OK returns to the checked-in
                            // list.
                            if (hardwareList.size() == 0) {
                                String message = getResources().getString(R.string.txt_visitor_checkedout_msg).replace("[name]", visitorName);
                                actionType = "checkOut";
                                showCommonDialog(message);
                            } else {
                                // checkOut mode makes processHardwareActions open the gate or lock
                                // of each CHECKOUT entry.
                                remarkMode = "checkOut";
                                processHardwareActions();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(logTag, "onPostExecute Error:" + e.getMessage());
                    }
                }
            }
        }
    }
    /*-----END-----*/

    /*-----This part is to execute blacklisting task-----*/

    private class blackListVisitorTask extends AsyncTask<Void, Void, Void> {
        /**
         * Blacklist request. Unlike the other tasks it shows no progress dialog.
         */
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String type;
        private final String visitorId;
        private final String visitorToken;
        private final String remark;

        /**
         * Parameter order is (action, token, type, visitor id, visitor token, remark);
         * submitBlacklist passes blacklistNote as type and blacklistReason as remark.
         */
        blackListVisitorTask(String action, String token, String type, String visitorId, String visitorToken, String remark) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.visitorId = visitorId;
            this.visitorToken = visitorToken;
            this.remark = remark;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Fields are added in the same order the constructor takes them.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sVisitorToken", visitorToken);
            requestParams.put("sRemark", remark);
            params = webService.sendRequest(requestParams);

            blacklisted = Boolean.parseBoolean(params.get("success").toString());
            Log.d("RESPONSE", String.valueOf(params));
            Log.d(logTag, "status: " + blacklisted);
            if (blacklisted.equals(true)) {
                //nothing else to do on success
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (isAdded()) {
                // A failed blacklist request shows nothing.
                if (blacklisted.equals(true)) {

                    try {
                        if (getActivity() != null) {
                            // Either match suppresses the success popup. The note is compared
                            // ignoring case, while visitStatus must equal "PB" exactly.
                            if (blacklistNote.equalsIgnoreCase(adminRejectBlacklistKey)) {
                                //do nothing, no more popup
                                Log.d(logTag, "no more popup for pb. Only 1 popup");
                            } else if (visitStatus.equals("PB")) {
                                //do nothing, no more 2nd popup
                                Log.d(logTag, "no more popup for PB. Only 1 popup");
                            } else {
                                // The success message's OK, through actionType "blacklist",
                                // replaces the screen with the blacklisted list.
                                String message = getResources().getString(R.string.txt_blacklisted_successfully).replace("[visitor_name]", visitorName);
                                actionType = "blacklist";
                                showCommonDialog(message);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(logTag, "onPostExecute Error:" + e.getMessage());
                    }
                }
            }
        }
    }

    }
