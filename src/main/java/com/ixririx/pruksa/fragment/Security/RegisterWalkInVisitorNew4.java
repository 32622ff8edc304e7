package com.ixririx.pruksa.fragment.Security;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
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
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import b.h.a.a.v;
import b.i.a.b.f_2;

import com.calsanix.reader.myid.MyID;
import com.ixririx.pruksa.BLE_lift.BLELiftService;
import com.ixririx.pruksa.BLE_lift.BleEncryptUtils;
import com.ixririx.pruksa.CCP.CountryCodePicker;
import com.ixririx.pruksa.adapter.DoorAccessNearbyDeviceAdapter;
import com.ixririx.pruksa.cardreader.FtBlueReadException;
import com.ixririx.pruksa.cardreader.br_reader;
import com.ixririx.pruksa.cardreader.ft_reader;
import com.ixririx.pruksa.doorAccessBt.BluetoothManagerBLE;
import com.ixririx.pruksa.doorAccessBt.OperateCallBack;
import com.ixririx.pruksa.doorAccessBt.ZKBluetoothDevice;
import com.ixririx.pruksa.doorAccessBt.ZkBtDeviceType;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import fenvevex.isenselib.OCRCardDetails;
import fenvevex.isenselib.OCRCardReader;

import org.json.JSONArray;

public class RegisterWalkInVisitorNew4 extends Fragment {

    /**
     * Holds the fragment weakly so queued messages do not keep a finished fragment in memory.
     * Messages that arrive after it has been collected are dropped.
     */
    private static class ControlFrgHandler extends Handler {
        private WeakReference<RegisterWalkInVisitorNew4> fragmentRef;

        ControlFrgHandler(RegisterWalkInVisitorNew4 rwivn) {
            fragmentRef = new WeakReference<>(rwivn);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            RegisterWalkInVisitorNew4 rwivn = fragmentRef.get();
            if (rwivn != null) {
                int what = message.what;
                // Only two codes act here: -6688 finishes the door operation and 8787 disconnects.
                // All other codes pass through without effect.
                if (what != -6688) {
                    // 8787: drop the door connection if one is still open
                    if (what != -10 && what != 16 && what != 200 && what != 888 && what != 6688 && what == 8787
                            && RegisterWalkInVisitorNew4.connectedDevice != null && rwivn.bleManager.isConnected()) {
                        rwivn.bleManager.disconnect(true);
                    }
                } else {
                    rwivn.handleOperateComplete();
                }
            }
        }
    }
    /**
     * Static, so the value is shared by every instance of this fragment and outlives any one of
     * them. The handler only disconnects while it is non-null.
     */
    public static ZKBluetoothDevice connectedDevice;
    // Serial Port Profile UUID
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private br_reader brReader;
    String scannedName;
    private String scannedIdNumber;
    private MyID myIdReader;
    String scannedAddress;
    private String scannedGender;
    private String selectedIcPref;
    private Object readerLock;
    private LinearLayout photoLayout;
    private String scannedBirthDate;
    private String selectedIcCropPref;
    private String cardHolderName;
    private LinearLayout cardImageLayout;
    private SharedPreferences cardPreferences;
    private String selectedLicensePref;
    private String cardHolderIdNo;
    private LinearLayout vehicleLayout;
    private String scannedNationality;
    private String selectedLicenseCropPref;
    private String cardHolderAddress;
    private LinearLayout secondaryInfoLayout;
    private String scannedReligion;
    private BluetoothManager bluetoothManager;
    private int selectedIcCardType;
    private String cardHolderGender;
    private LinearLayout additionalInfoLayout;
    private String scannedIssueDate;
    private BluetoothAdapter bleAdapter;
    private int selectedLicenseCardType;
    private Bitmap cardPhoto;
    private LinearLayout idTypeLayout;
    private String prefillName;
    private BLELiftService bleLiftService;
    private LinearLayout purposeLayout;
    private String prefillIdNo;
    private BleEncryptUtils bleEncryptUtils;
    private ScrollView formScrollView;
    private String scannedExpiryDate;
    private List<BluetoothGattCharacteristic> gattCharacteristics;
    private AlertDialog progressDialog;
    private String scannedPostcode;
    SessionManager sessionManager;
    private int selectedIdTypeIndex;
    private String scannedCity;
    String sessionToken;
    private int selectedGenderIndex;
    private String scannedState;
    String sessionUserId;
    private int selectedPurposeIndex;
    private String scannedCountry;
    private BluetoothLeScanner bleScanner;
    String sessionUnitId;
    private String visitorPhone;
    private String scannedCardType;
    private ScanSettings scanSettings;
    String sessionPropertyId;
    private String visitorEmail;
    private String scannedCardNo;
    private List<ScanFilter> scanFilters;
    String sessionUserName;
    private String visitorCompany;
    private boolean isScanning;
    private CountryCodePicker countryCodePicker;
    private String visitorVehicleNo;
    private String scannedRace;
    private List<Integer> scanRssiList;
    private TextInputLayout nameInputLayout;
    private String visitorPurpose;
    private String scannedFirstName;
    private List<ScanResult> scanResults;
    private TextInputLayout idNoInputLayout;
    private String visitorRemark;
    private String scannedLastName;
    private List<byte[]> scanRecords;
    private TextInputLayout phoneInputLayout;
    private String visitorUnit;
    private String scannedMiddleName;
    private Handler scanHandler;
    private Button submitButton;
    private String visitorBlock;
    private String scannedTitle;
    private ScanCallback scanCallback;
    private Button readCardButton;
    private String visitorFloor;
    private String scannedDocumentNo;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private Button cancelButton;
    private String scannedPlaceOfBirth;
    private Spinner idTypeSpinner;
    private String scannedIssuer;
    private String liftDeviceAddress;
    private Spinner genderSpinner;
    private String scannedExtraInfo;
    private ControlFrgHandler controlHandler;
    private Spinner purposeSpinner;
    private String visitorRecordId;
    private String scannedRawText;
    private TextView titleText;
    private String visitorHostName;
    private String liftDeviceName;
    private TextView idNoLabel;
    private String visitorHostUnit;
    private SharedPreferences settingPreferences;
    private String liftFloor;
    private TextView countText;
    private String visitorHostPhone;
    private ZkBtDeviceType doorDeviceType;
    private ImageButton photoButton;
    private boolean prefillFromScan;
    private DoorAccessNearbyDeviceAdapter nearbyDeviceAdapter;
    private ImageButton cardButton;
    private boolean prefillFromBooking;
    private BluetoothManagerBLE bleManager;
    private ImageView photoImageView;
    private ImageView cardImageView;
    private AccountSettingManager accountSettingManager;
    HashMap<String, Object> visitorData;
    private EditText nameEditText;
    private int cropX;
    Boolean isCheckedIn;
    private EditText phoneEditText;
    private int id;
    JSONArray visitorJsonArray;
    private EditText idNoEditText;
    private String visitorVisitDate;
    private int cropY;
    String responseCode;
    private EditText vehicleEditText;
    private int cropWidth;
    private EditText companyEditText;
    private int cropHeight;
    private EditText remarkEditText;
    private int cropRotation;
    String usageNotice;
    private String visitorVisitTime;
    private OCRCardDetails ocrCardDetails;
    private SharedPreferences userPreferences;
    private String capturedPhotoPath;
    private String visitorType;
    private SharedPreferences.Editor userPreferencesEditor;
    private Bitmap capturedPhoto;
    private String ocrImagePath;
    private ft_reader ftReader;
    private String additionalInfoSetting;
    private String visitorSubtype;
    private String ocrCropPath;
    private UsbManager usbManager;
    private String secondaryInfoSetting;
    private String accessDeviceCategory;
    private UsbDevice usbDevice;
    private String idTypeSetting;
    OCRCardDetails scannedCardDetails;
    private PendingIntent usbPermissionIntent;
    OCRCardReader ocrCardReader;
    BluetoothDevice bluetoothDevice;
    private String visitorGate;
    private Bitmap ocrBitmap;
    ArrayList<BluetoothDevice> pairedDevices;
    private int selectedCategoryPosition;
    BluetoothSocket bluetoothSocket;
    String capturedCardPath;
    private String visitorName;
    InputStream socketInputStream;
    Bitmap frontCardBitmap;
    private String visitorIdNo;
    OutputStream socketOutputStream;
    Bitmap backCardBitmap;
    private String visitorGender;
    HashMap<String, Object> selectedVisitor;
    private String apiAddWalkInVisitor3 = "addWalkInVisitor3";
    private String apiAddWalkInVisitor4 = "addWalkInVisitor4";
    private String apiCheckInVisitor2 = "checkInVisitor2";
    private String apiCheckVisitorBlacklist = "checkVisitorBlacklist";
    private String apiEditVisitor = "editVisitor";
    private String apiGetVisitorPreviousVisit2 = "getVisitorPreviousVisit2";
    v params = new v();
    String lastVisitDate = "";
    String occupationText = "";
    BluetoothAdapter bluetoothAdapter = null;
    private String[] idTypeOptions = null;
    private String[] genderOptions = null;
    private String[] purposeOptions = null;
    private String photoBase64 = "";
    private boolean hasPhoto = false;
    private boolean hasFrontCard = false;
    private boolean hasBackCard = false;
    private String frontCardBase64 = "";
    private String backCardBase64 = "";
    private String visitorNationality = "";
    private String visitorAddress = "";
    String visitorCountryCode = "";
    private String visitorBirthDate = "";
    private String visitorRace = "";
    private String visitorReligion = "";
    private String visitorPostcode = "";
    private String visitorCity = "";
    private String visitorState = "";
    private String visitAction = "I";
    private String visitorSource = "myVisitor";
    private String visitorCardType = "";
    private String visitorCardNo = "";
    private String visitorCardExpiry = "";
    private String visitorFaceImage = "";
    private String visitorQrCode = "";
    private String visitorAccessCode = "";
    f_2 sharedInstance = f_2.a();
    private boolean isSubmitting = false;
    String[] requiredPermissions = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private boolean isOcrRunning = false;
    private String ocrResult = "";
    private boolean isFirstLoad = true;
    private ArrayList<HashMap<String, Object>> visitorTypeList = new ArrayList<>();
    ArrayList<HashMap<String, Object>> visitorHistory = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> accountSettingList = new ArrayList<>();
    ArrayList<HashMap<String, Object>> bookingList = new ArrayList<>();
    List<EditText> customFieldInputs = new ArrayList<>();
    List<String> customFieldValues = new ArrayList<>();
    private String bleDeviceName = "";
    private BluetoothGattCharacteristic liftCharacteristic = null;
    private CountDownTimer connectTimer = null;
    private CountDownTimer operateTimer = null;
    private long scanPeriod = 5000L;
    private int retryCount = 0;
    private boolean liftCommandSent = false;
    private boolean doorOpened = false;
    private boolean gattConnected = false;
    private boolean gattReceiverRegistered = false;
    private boolean isConnecting = false;
    private boolean serviceBound = false;
    private boolean isLiftMode = false;
    private ArrayList<HashMap<String, Object>> accessDeviceList = new ArrayList<>();
    // Shared preference names for the card images of each category
    private String prefIc = "sharedPrefIc";
    private String prefCropIc = "shareCropPrefIc";
    private String prefThaiIc = "sharedPrefThaiIc";
    private String prefCropThaiIc = "shareCropPrefThaiIc";
    private String prefMexicoIc = "sharedPrefMexicoIc";
    private String prefCropMexicoIc = "shareCropMexicoPrefIc";
    private String prefEgyptIc = "sharedPrefEgyptIc";
    private String prefCropEgyptIc = "sharedCropEgyptPrefIc";
    private String prefLicense = "sharedPrefLicense";
    private String prefCropLicense = "shareCropPrefLicense";
    private String prefThaiLicense = "sharedPrefThaiLicense";
    private String prefCropThaiLicense = "shareCropPrefThaiLicense";
    private String prefPassport = "sharedPrefPassport";
    private String prefCropPassport = "shareCropPrefPassport";
    private final Handler ftReaderHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Only messages with what 57345 are handled, and arg1 carries the reader status. A
            // value of 1 powers the reader on and reads the card. Values 2, 3 and 612 are only
            // logged, and any other value is ignored.
            if (message.what == 57345) {
                int arg1 = message.arg1;
                if (arg1 != 1) {
                    String status;
                    if (arg1 != 2) {
                        if (arg1 != 3) {
                            if (arg1 != 612) {
                                return;
                            }
                            status = "IFD IFD error";
                        } else {
                            status = "IFD card absent";
                        }
                    } else {
                        status = "IFD card unknown";
                    }
                    Log.d("CardReader", status);
                } else {
                    Log.d("CardReader", "IFD card persent");
                    // A read failure is printed and swallowed, so the handler keeps receiving
                    // later status messages.
                    try {
                        RegisterWalkInVisitorNew4.this.ftReader.powerOn();
                        RegisterWalkInVisitorNew4.this.ftReader.readCard();
                    } catch (FtBlueReadException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    };
    /**
     * Same status handling as ftReaderHandler, but this one drives brReader.
     */
    private final Handler brReaderHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 57345) {
                int arg1 = message.arg1;
                if (arg1 != 1) {
                    String status;
                    if (arg1 != 2) {
                        if (arg1 != 3) {
                            if (arg1 != 612) {
                                return;
                            }
                            status = "IFD IFD error";
                        } else {
                            status = "IFD card absent";
                        }
                    } else {
                        status = "IFD card unknown";
                    }
                    Log.d("CardReader", status);
                } else {
                    Log.d("CardReader", "IFD card persent");
                    try {
                        RegisterWalkInVisitorNew4.this.brReader.powerOn();
                        RegisterWalkInVisitorNew4.this.brReader.readCard();
                    } catch (FtBlueReadException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    };
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RegisterWalkInVisitorNew4 fragment;
            boolean connected;
            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d("RegisterWalkInVisitorNew4", "connected");
                fragment = RegisterWalkInVisitorNew4.this;
                connected = true;
            } else {
                if (!action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {
                    if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                        // The timeout is cancelled before the lift service is searched, so
                        // onFinish never runs once services are discovered. If the service or
                        // characteristic UUID is absent, the method returns without writing a
                        // command.
                        RegisterWalkInVisitorNew4.this.connectTimer.cancel();
                        Iterator<BluetoothGattService> iterator = RegisterWalkInVisitorNew4.this.bleLiftService.getSupportedGattServices().iterator();
                        BluetoothGattService service;
                        // Find the lift service, then its command characteristic
                        do {
                            if (!iterator.hasNext()) {
                                return;
                            }
                            service = iterator.next();
                        } while (!service.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b"));
                        RegisterWalkInVisitorNew4.this.gattCharacteristics = service.getCharacteristics();
                        Iterator iterator1 = RegisterWalkInVisitorNew4.this.gattCharacteristics.iterator();
                        BluetoothGattCharacteristic characteristic;
                        do {
                            if (!iterator1.hasNext()) {
                                return;
                            }
                            characteristic = (BluetoothGattCharacteristic) iterator1.next();
                        } while (!characteristic.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503"));
                        Log.d("RegisterWalkInVisitorNew4", "gatt discovered");
                        RegisterWalkInVisitorNew4.this.liftCharacteristic = characteristic;
                        RegisterWalkInVisitorNew4.this.writeLiftCommand();
                    }
                    return;
                }
                // A disconnect that arrives while the connect timer is still ticking tears down
                // the whole lift session: the receiver is unregistered and the service unbound.
                // gattConnected keeps its old value because the method returns before the final
                // assignment. A disconnect after the timer has stopped ticking only cancels the
                // timer and records the link as down.
                boolean wasConnecting = RegisterWalkInVisitorNew4.this.isConnecting;
                connected = false;
                if (wasConnecting) {
                    if (RegisterWalkInVisitorNew4.this.bleLiftService != null) {
                        Log.d("RegisterWalkInVisitorNew4", "disconnected");
                        // Each flag is cleared right after its teardown call, so the timer's
                        // onFinish and any later cleanup skip that step. Unregistering a receiver
                        // or unbinding a service twice throws IllegalArgumentException.
                        if (RegisterWalkInVisitorNew4.this.gattReceiverRegistered) {
                            Log.d("RegisterWalkInVisitorNew4", "unregister gatt");
                            RegisterWalkInVisitorNew4.this.d().unregisterReceiver(RegisterWalkInVisitorNew4.this.gattUpdateReceiver);
                            RegisterWalkInVisitorNew4.this.gattReceiverRegistered = false;
                        }
                        if (RegisterWalkInVisitorNew4.this.serviceBound) {
                            Log.d("RegisterWalkInVisitorNew4", "unbind service");
                            RegisterWalkInVisitorNew4.this.d().unbindService(RegisterWalkInVisitorNew4.this.liftServiceConnection);
                            RegisterWalkInVisitorNew4.this.serviceBound = false;
                            return;
                        }
                    }
                    return;
                }
                if (RegisterWalkInVisitorNew4.this.connectTimer != null) {
                    RegisterWalkInVisitorNew4.this.connectTimer.cancel();
                }
                fragment = RegisterWalkInVisitorNew4.this;
            }
            fragment.gattConnected = connected;
        }
    };
    private final ServiceConnection liftServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to BLELiftService.LocalBinder, so this connection only works with
            // that service bound in the same process.
            RegisterWalkInVisitorNew4.this.bleLiftService = ((BLELiftService.LocalBinder) binder).getService();
            if (!RegisterWalkInVisitorNew4.this.bleLiftService.initialize()) {
                if (RegisterWalkInVisitorNew4.this.progressDialog != null && RegisterWalkInVisitorNew4.this.progressDialog.isShowing()) {
                    RegisterWalkInVisitorNew4.this.progressDialog.dismiss();
                }
                RegisterWalkInVisitorNew4.this.onLiftServiceInitFailed();
            }
            RegisterWalkInVisitorNew4.this.bleLiftService.connect(RegisterWalkInVisitorNew4.this.liftDeviceAddress);
            // Give up on the lift if the connection is not done within 5 seconds
            RegisterWalkInVisitorNew4.this.connectTimer = new CountDownTimer(5000L, 1000L) {
                @Override
                public void onFinish() {
                    RegisterWalkInVisitorNew4.this.isConnecting = false;
                    RegisterWalkInVisitorNew4.this.disconnectLift();
                    RegisterWalkInVisitorNew4.this.resetLiftConnection();
                    if (RegisterWalkInVisitorNew4.this.progressDialog != null && RegisterWalkInVisitorNew4.this.progressDialog.isShowing()) {
                        RegisterWalkInVisitorNew4.this.progressDialog.dismiss();
                    }
                    // When no lift command went out, the visitor action is still submitted with
                    // the current visitAction and visitorRecordId. A failed lift connection
                    // therefore does not hold back the visit record.
                    if (!RegisterWalkInVisitorNew4.this.liftCommandSent) {
                        Toast.makeText(RegisterWalkInVisitorNew4.this.d(),
                                RegisterWalkInVisitorNew4.this.u()
                                .getString(com.ixririx.pruksa.R.string.txt_connection_fail), 0).show();
                        RegisterWalkInVisitorNew4 rwivn = RegisterWalkInVisitorNew4.this;
                        rwivn.submitVisitorAction(rwivn.visitAction, RegisterWalkInVisitorNew4.this.visitorRecordId);
                    }
                    // Guarded by the flag so a receiver already removed by the disconnect branch
                    // is not removed again.
                    if (RegisterWalkInVisitorNew4.this.gattReceiverRegistered) {
                        Log.d("RegisterWalkInVisitorNew4", "unregister gatt");
                        RegisterWalkInVisitorNew4.this.d().unregisterReceiver(RegisterWalkInVisitorNew4.this.gattUpdateReceiver);
                        RegisterWalkInVisitorNew4.this.gattReceiverRegistered = false;
                    }
                    if (RegisterWalkInVisitorNew4.this.serviceBound) {
                        Log.d("RegisterWalkInVisitorNew4", "unbind service");
                        RegisterWalkInVisitorNew4.this.d().unbindService(RegisterWalkInVisitorNew4.this.liftServiceConnection);
                        RegisterWalkInVisitorNew4.this.serviceBound = false;
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // isConnecting is true only while this timer runs and onFinish clears it. That
                    // flag decides which branch the receiver takes on a disconnect.
                    RegisterWalkInVisitorNew4.this.isConnecting = true;
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so the disconnect branch of gattUpdateReceiver, which checks for null, skips
            // teardown after the service is gone.
            RegisterWalkInVisitorNew4.this.bleLiftService = null;
        }
    };
    private BluetoothManagerBLE.ConnectionLostListener connectionLostListener = new BluetoothManagerBLE.ConnectionLostListener() {
        @Override
        public void onConnectionLost() {
            Log.d("RegisterWalkInVisitorNew4", " control fragment update !");
            // Connection loss is posted as message 888 to controlHandler instead of being handled
            // inside the callback.
            RegisterWalkInVisitorNew4.this.controlHandler.obtainMessage(888).sendToTarget();
        }
    };
    private OperateCallBack operateCallBack = new OperateCallBack() {
        @Override
        public void onOperateResult(boolean success) {
            // onDoorOperated runs for both success and failure, before the device type is looked
            // at.
            RegisterWalkInVisitorNew4.this.onDoorOperated(success);
            if (success && RegisterWalkInVisitorNew4.this.bleManager.getCurrentDevice() != null) {
                switch (RegisterWalkInVisitorNew4.this.bleManager.getCurrentDevice().getDeviceType()) {
                    default:
                        break;
                }
            }
        }
    };

    // Picks the card image preference names for the selected visitor category
    private void loadCategoryPreferences() {
        // The category position comes from the "sharedSelectedCategory" preferences and defaults
        // to 0.
        this.selectedCategoryPosition = k().getSharedPreferences("sharedSelectedCategory", 0).getInt("position", 0);
        int position = this.selectedCategoryPosition;
        int licenseCardType;
        // Mapping: 1 gives IC and license, 2 gives Thai, 3 gives Mexico IC and 4 gives Egypt IC.
        // Any other value, including the default 0, returns and leaves every selected field
        // unchanged.
        if (position == 1) {
            selectedIcPref = prefIc;
            selectedIcCropPref = prefCropIc;
            selectedLicensePref = prefLicense;
            selectedLicenseCropPref = prefCropLicense;
            selectedIcCardType = CommonUtilities.IC_CARD_TYPE;
            licenseCardType = CommonUtilities.LICENSE_CARD_TYPE;
        } else {
            if (position != 2) {
                String cropPref;
                if (position == 3) {
                    selectedIcPref = prefMexicoIc;
                    cropPref = this.prefCropMexicoIc;
                } else {
                    if (position != 4) {
                        return;
                    }
                    selectedIcPref = prefEgyptIc;
                    cropPref = prefCropEgyptIc;
                }
                // Mexico and Egypt have no license, so both license preference names become null.
                // selectedIcCardType and selectedLicenseCardType keep their previous values.
                selectedIcCropPref = cropPref;
                selectedLicensePref = null;
                selectedLicenseCropPref = null;
                return;
            }
            selectedIcPref = prefThaiIc;
            selectedIcCropPref = prefCropThaiIc;
            selectedLicensePref = prefThaiLicense;
            selectedLicenseCropPref = prefCropThaiLicense;
            selectedIcCardType = CommonUtilities.THAI_IC_CARD_TYPE;
            licenseCardType = CommonUtilities.THAI_LICENSE_CARD_TYPE;
        }
        // Reached only for positions 1 and 2.
        selectedLicenseCardType = licenseCardType;
    }

    private void prefillVisitorDetails() {
        // Runs only when the form is prefilled from a scan or a booking. The name is copied even
        // when prefillName is null.
        if (prefillFromScan || prefillFromBooking) {
            visitorName = prefillName;
            nameEditText.setText(visitorName);
            String idNo = prefillIdNo;
            // The ID number is skipped when it is null, empty or the literal text "null", and the
            // field and its label then stay as they were.
            if (idNo != null && !idNo.equals("") && !prefillIdNo.equals("null")) {
                idNoEditText.setText(prefillIdNo);
                idNoLabel.setVisibility(0);
            }
            // 8 is View.GONE and 0 is View.VISIBLE, so prefilled visitors never see the ID type,
            // secondary or additional sections.
            idTypeLayout.setVisibility(8);
            secondaryInfoLayout.setVisibility(8);
            additionalInfoLayout.setVisibility(8);
        }
    }

    // Opens each door or lock on check-in; otherwise finishes the visit after the last device
    private void processAccessDevices() {
        // Every entry needs non-null "type" and "action" strings, since equals is called on them.
        // accessDeviceCategory is overwritten on each pass, so after the loop it holds the last
        // entry's category.
        for (int i = 0; i < accessDeviceList.size(); i++) {
            HashMap<String, Object> map = accessDeviceList.get(i);
            String action = (String) map.get("action");
            String type = (String) map.get("type");
            String macAddress = (String) map.get("macAddress");
            String model = (String) map.get("model");
            String name = (String) map.get("name");
            String pairingCode = (String) map.get("pairingCode");
            String password = (String) map.get("password");
            String serialNo = (String) map.get("serialNo");
            if (type.equals("BLE2")) {
                accessDeviceCategory = "DOOR";
                // Check-in opens each door as it is reached and does not complete the visit from
                // this loop.
                if (action.equals("CHECKIN")) {
                    openBleDoor(macAddress);
                    continue;
                }
                // A non-check-in door completes the visit only on the last entry and only while
                // the progress dialog is hidden. Example: three non-check-in door entries with the
                // dialog hidden complete once, at index 2.
                if (progressDialog.isShowing() || i != accessDeviceList.size() - 1) {
                    continue;
                }
            } else {
                if (action.equals("CHECKIN")) {
                    accessDeviceCategory = "LOCK";
                    openBluetoothLock(serialNo, name, pairingCode, password);
                    continue;
                }
                AlertDialog dialog = progressDialog;
                if (dialog != null && (dialog.isShowing() || i != accessDeviceList.size() - 1)) {
                    continue;
                }
            }
            completeVisitorAction(visitAction, visitorRecordId);
        }
    }

    // Hides the form sections turned off in the account settings
    private void applyAccountSettings() {
        // All three settings must be non-null because each is compared to "N". Any value other
        // than "N" leaves its section visible.
        additionalInfoSetting = accountSettingManager.getAdditionalInfoSetting();
        secondaryInfoSetting = accountSettingManager.getSecondaryInfoSetting();
        idTypeSetting = accountSettingManager.getIdTypeSetting();
        accountSettingList = accountSettingManager.getSettingList(d());
        this.usageNotice = accountSettingManager.getUsageNotice();
        if (additionalInfoSetting.equals("N")) {
            additionalInfoLayout.setVisibility(8);
        }
        if (secondaryInfoSetting.equals("N")) {
            secondaryInfoLayout.setVisibility(8);
        }
        if (idTypeSetting.equals("N")) {
            idTypeLayout.setVisibility(8);
            // Without an ID type picker, the ID field's hint switches to the generic ID number
            // text.
            idNoEditText.setHint(u().getString(com.ixririx.pruksa.R.string.txt_id_no_capital));
        }
        String notice = this.usageNotice;
        // A notice of "null" text or empty text is replaced by the default string. A real null
        // stays null, because the check needs a non-null value first.
        if (notice != null && (notice.equals("null") || TextUtils.isEmpty(this.usageNotice))) {
            this.usageNotice = u().getString(com.ixririx.pruksa.R.string.txt_for_ineighbour_use_only);
        }
    }
}
