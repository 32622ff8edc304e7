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

import b.h.a.a.v;
import b.i.a.b.d_2;
import b.i.a.b.f_2;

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

public class VisitorProfileFragment extends Fragment {

        /**
         * The handler is static and holds the fragment only weakly, so queued messages do not keep
         * a destroyed fragment in memory. Messages that arrive after the fragment has been
         * collected are dropped.
         */
        private static class ControlFrgHandler extends Handler {
            private WeakReference<VisitorProfileFragment> fragmentRef;

            ControlFrgHandler(VisitorProfileFragment fragment) {
                super();
                fragmentRef = new WeakReference<>(fragment);
            }

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                VisitorProfileFragment fragment = fragmentRef.get();
                if (fragment == null) return;

                // Only the device status change and the 8787 message do any work here
                switch (msg.what) {
                    case -6688:
                        fragment.refreshDisplay();
                        return;
                    case 8787:
                        // bluetoothDevice is a static field, so it is shared by every instance of
                        // this fragment. The manager is told to disconnect only when such a device
                        // exists and it reports an open connection.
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
         * This is static, and it is the only fragment state the nested handler reads without going
         * through fragmentRef.
         */
        public static ZKBluetoothDevice bluetoothDevice;
        private String fromFragment;
        private ImageButton blacklistButton;
        private String firstName;
        private List<BluetoothGattCharacteristic> characteristics;
        private LinearLayout centerLayout;
        private String lastName;
        HashMap<String, Object> params;
        private LinearLayout actionsLayoutOne;
        private String hostName;
        Boolean blacklisted;
        private RelativeLayout blacklistSection;
        private String address;
        JSONArray contactList;
        private RelativeLayout blacklistContainer;
        private String gender;
        private BluetoothLeScanner bleScanner;
        JSONArray accessArray;
        private View detailsDivider;
        private String mobile;
        private ScanSettings scanSettings;
        private LinearLayout actionsLayoutTwo;
        private String companyName;
        private List<ScanFilter> scanFilters;
        private LinearLayout actionsLayoutThree;
        private String email;
        private boolean scanning;
        private LinearLayout blacklistLayout;
        private String vehicleNo;
        private List<Integer> rssiValues;
        private SendPushNotification pushNotification;
        private LinearLayout blacklistInfoLayout;
        private String department;
        private List<ScanResult> scanResults;
        private AlertDialog dialog;
        private LinearLayout socialMediaLayout;
        private String profileId;
        private List<byte[]> scanRecords;
        private ImageButton backButton;
        private LinearLayout checkInLayout;
        private String visitPurpose;
        private Handler scanHandler;
        private ImageButton callButton;
        private TextView contactNumber;
        private String visitDate;
        private ScanCallback scanCallback;
        private TextView hostNameText;
        private LinearLayout checkInOutInfoLayout;
        private String strFromTime;
        private BluetoothAdapter.LeScanCallback leScanCallback;
        private TextView checkedInText;
        private LinearLayout checkOutLayout;
        private String strToTime;
        private TextView expectedArrivalText;
        BroadcastReceiver timeTickReceiver;
        private String passType;
        private String deviceAddress;
        private TextView visitTypeText;
        private String departDate;
        private ControlFrgHandler controlHandler;
        private TextView idNumberText;
        private SessionManager sessionManager;
        private String departTime;
        private TextView companyText;
        private String visitType;
        private String selectedDeviceId;
        private TextView addressText;
        private String totalVisitor;
        private String deviceName;
        private TextView contactText;
        private String idType;
        private ZkBtDeviceType deviceType;
        private TextView emailText;
        private String visitorId;
        private String idNumber;
        private DoorAccessNearbyDeviceAdapter nearbyDeviceAdapter;
        private TextView carPlateText;
        private String companyId;
        private String withVehicle;
        private BluetoothManagerBLE bluetoothManager;
        private TextView numOfVisitorText;
        private String eventTime;
        private TextView visitPurposeText;
        private String accessCode;
        private TextView statusText;
        private String checkinTime;
        private TextView blacklistReasonText;
        private String checkedInDuration;
        private TextView blacklistTitle;
        private String[] extraFieldValueArray;
        private String passId;
        private TextView blacklistDetailsText;
        private String[] extraFieldIdArray;
        private String checkoutTime;
        private TextView firstDetailText;
        private String[] extraFieldLabels;
        private String checkinRemark;
        private TextView outTimeText;
        private String remark;
        private String finalCheckoutTime;
        private TextView checkInRemarkText;
        private String remarkMode;
        private String checkOutRemark;
        private AlertDialog optionsDialog;
        private TextView backupPhotoText;
        private String checkInOutId;
        private String secondCheckinRemark;
        private TextView extraValueView;
        private String recurringJson;
        private LinearLayout hostActionLayout;
        private String blocklistedCarNo;
        private String recurringStartDate;
        private LinearLayout adminPendingBlacklistLayout;
        private String actionType;
        private String id;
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
        private String noteText;
        private String serverUrl;
        private LinearLayout hostRemarksLayout;
        private String currentFieldTitle;
        private String wednesdayTime;
        private int extraRowsAdded;
        private LinearLayout exitLayout;
        private String backupPhoto;
        private int pageIndex;
        private ImageView photoView;
        private String currentFieldValue;
        private ProgressBar photoProgress;
        private int hundreds;
        private ImageView checkInTimerView;
        private String currentFieldId;
        private SharedPreferences preferences;
        private int requestState;
        private LinearLayout statusLayout;
        private String extraFieldJson;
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
        private BLELiftService liftService;
        private String imageDir;
        private ImageButton actionButton;
        private String scanMessage;
        private BleEncryptUtils bleEncryptUtils;
        private String logTag = "VisitorProfileFragment";
        private String getVisitorAction = "getVisitor2";
        private String checkOutAction = "checkOutVisitor2";
        private String blacklistAction = "blacklistVisitor";
        private String checkInAction = "checkInVisitor2";
        private String checkInOutEntry = "checkInOutVisitorSecondEntry";
        private String guardBlacklistKey = "GUARD_BLACKLIST";
        private String adminBlacklistKey = "ADMIN_BLACKLIST";
        private String adminApproveBlacklistKey = "ADMIN_APPROVE_BLACKLIST";
        private String adminRejectBlacklistKey = "ADMIN_REJECT_BLACKLIST";
        private int searchState = 1;
        private String pageToken = null;
        v requestParams = new v();
        v blacklistRequestParams = new v();
        v retryRequestParams = new v();
        ArrayList<HashMap<String, String>> contactRows = new ArrayList<>();
        /**
         * SimpleDateFormat is not thread-safe, so each fragment keeps its own instance. The
         * pattern writes 9:30 as "09::30", and any code parsing these strings must use the same
         * pattern.
         */
        private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH::mm", Locale.ENGLISH);
        private String sessionKey = "";
        private String userRole = "";
        private String pendingValue = "";
        private List<String> extraFieldTitles = new ArrayList<>();
        private List<String> extraFieldValues = new ArrayList<>();
        private List<String> extraFieldIds = new ArrayList<>();
        private ArrayList<HashMap<String, Object>> hardwareList = new ArrayList<>();
        private String eKey = "";
        private String checkInFootage = "";
        private boolean doorFound = false;
        String[] requiredPermissions = {"android.permission.CALL_PHONE", "android.permission.READ_PHONE_STATE"};
        private boolean scanningEnabled = true;
        private f_2 imageLoader = f_2.a();
        private d_2 displayOptions;
        private BluetoothGattCharacteristic writeCharacteristic = null;
        private CountDownTimer connectTimer = null;
        private CountDownTimer hangTimer = null;
        private long scanPeriod = 5000L;
        private int retryCount = 0;
        private boolean searchCancelled = false;
        private boolean unlocking = false;
        private boolean gateConnected = false;
        private boolean gattRegistered = false;
        private boolean connecting = false;
        private boolean serviceBound = false;
        private boolean visitorAccessed = false;
        private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                    Log.d(VisitorProfileFragment.this.logTag, "connected");
                    VisitorProfileFragment.this.gateConnected = true;
                } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {
                    // A disconnect that arrives while the 5 s connect window is still open only
                    // releases the receiver and the service binding, then returns. It leaves
                    // connectTimer running, so that timer's onFinish still reports the failure and
                    // retries.
                    if (VisitorProfileFragment.this.connecting) {
                        // After onServiceDisconnected clears liftService, this teardown is
                        // skipped, and the flags keep whatever state they had.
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
                    // A disconnect outside the connect window ends any pending timeout, and the
                    // gate is treated as not connected from then on.
                    if (VisitorProfileFragment.this.connectTimer != null) {
                        VisitorProfileFragment.this.connectTimer.cancel();
                    }
                    VisitorProfileFragment.this.gateConnected = false;
                } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                    // This assumes onServiceConnected has already started connectTimer, since
                    // there is no null check. Cancelling it here keeps the timeout from reporting
                    // a failure after a successful discovery.
                    VisitorProfileFragment.this.connectTimer.cancel();

                    // Only the first matching service is searched for the write characteristic
                    for (BluetoothGattService service : VisitorProfileFragment.this.liftService.getSupportedGattServices()) {
                        if (service.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                            VisitorProfileFragment.this.characteristics = service.getCharacteristics();

                            // writeCharacteristic stays null when the matched service has no
                            // characteristic with this UUID, and onCharacteristicFound is then
                            // never called.
                            for (BluetoothGattCharacteristic characteristic : VisitorProfileFragment.this.characteristics) {
                                if (characteristic.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                    Log.d(VisitorProfileFragment.this.logTag, "gatt discovered");
                                    VisitorProfileFragment.this.writeCharacteristic = characteristic;
                                    VisitorProfileFragment.this.onCharacteristicFound();
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }

            }
        };
        private final ServiceConnection liftServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                VisitorProfileFragment.this.liftService = ((BLELiftService.LocalBinder) iBinder).getService();
                if (!VisitorProfileFragment.this.liftService.initialize()) {
                    if (VisitorProfileFragment.this.dialog != null && VisitorProfileFragment.this.dialog.isShowing()) {
                        VisitorProfileFragment.this.dialog.dismiss();
                    }
                    VisitorProfileFragment.this.showConnectFailedDialog();
                }

                // The connection always targets deviceAddress, which must be set before the
                // service is bound.
                VisitorProfileFragment.this.liftService.connect(VisitorProfileFragment.this.deviceAddress);
                // Runs for 5 s, ticking every 1 s. CountDownTimer delivers its first onTick almost
                // at once, so connecting is true for nearly the whole window and is cleared only
                // in onFinish.
                VisitorProfileFragment.this.connectTimer = new CountDownTimer(5000L, 1000L) {
                    @Override
                    public void onFinish() {
                        VisitorProfileFragment.this.connecting = false;
                        VisitorProfileFragment.this.cancelHangTimer();
                        VisitorProfileFragment.this.resetScanPeriod();
                        if (VisitorProfileFragment.this.dialog != null && VisitorProfileFragment.this.dialog.isShowing()) {
                            VisitorProfileFragment.this.dialog.dismiss();
                        }

                        // A search the user cancelled ends silently, with no toast and no retry.
                        if (!VisitorProfileFragment.this.searchCancelled) {
                            Toast.makeText(VisitorProfileFragment.this.getActivity(), VisitorProfileFragment.this.getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                            VisitorProfileFragment.this.retryWithName(VisitorProfileFragment.this.visitorName);
                        }

                        // The gattRegistered and serviceBound flags keep each resource released at
                        // most once. Both the disconnect broadcast and this timeout can run for
                        // the same attempt, and unregistering a receiver that is not registered
                        // throws IllegalArgumentException.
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
         * Connection loss is reported to the handler as message 888.
         */
        private BluetoothManagerBLE.ConnectionLostListener connectionLostListener = new BluetoothManagerBLE.ConnectionLostListener() {
            @Override
            public void onConnectionLost() {
                Log.d(VisitorProfileFragment.this.logTag, " control fragment update !");
                VisitorProfileFragment.this.controlHandler.obtainMessage(888).sendToTarget();
            }
        };
        private OperateCallBack operateCallback = new OperateCallBack() {
            @Override
            public void onConnect(boolean connected) {
                // The result is forwarded first, and the connected device is read only after a
                // successful connect while the manager still holds a device.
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
         * The display options are built once per fragment instance, and every later use reads the
         * same object.
         */
        public VisitorProfileFragment() {
            d_2.a_2 optionsBuilder = new d_2.a_2();
            optionsBuilder.a(true);
            optionsBuilder.c(true);
            optionsBuilder.b(true);
            displayOptions = optionsBuilder.a();
        }

        private void showPhotoDialog() {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            final View dialogView = inflater.inflate(R.layout.dialog_one_image_view, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogView);
            builder.setCancelable(true);

            ImageView imageDialog = (ImageView) dialogView.findViewById(R.id.child_img_view);

            // This converts dp to pixels for the current screen. At a density of 2.0, 310 x 300 dp
            // becomes 620 x 600 px. The cast drops any fraction.
            float sdp_310 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 310, getResources().getDisplayMetrics());
            float sdp_300 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());

            RequestCreator requestCreator = Picasso.get().load(checkInFootage);
            // Resizing to these pixel sizes keeps large footage images from being decoded at full
            // size into the dialog.
            requestCreator.resize((int) sdp_310, (int) sdp_300);
            requestCreator.into(imageDialog);

            // This reuses the shared dialog field. The connect timeout and the service-init
            // failure path both dismiss dialog, so they would close this photo if it is the last
            // dialog assigned.
            dialog = builder.create();
            // The transparent window background leaves only the image visible, without the default
            // dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }

        private void viewBackupPhoto() {
            try {
                // Null, empty and the literal text "null" all count as having no backup photo.
                if (backupPhoto == null || backupPhoto.equalsIgnoreCase("") || backupPhoto.equals("null")) {
                    showNoPhotoDialog();
                } else {
                    Intent in = new Intent(getActivity(), ShowImageByUrlActivity.class);
                    in.putExtra("url", backupPhoto);
                    in.putExtra("from", "vstPrfFrg");
                    startActivity(in);
                    // Passing 0 for both animations makes the image screen appear without a
                    // transition.
                    getActivity().overridePendingTransition(0, 0);
                }
            } catch (Exception e) {
                Log.e(logTag, "Error : " + e.getMessage());
            }

        }

    }
