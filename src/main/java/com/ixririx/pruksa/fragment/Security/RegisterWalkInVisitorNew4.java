/*
 * Runs a security-desk form that registers a walk-in visitor, or edits one when the caller tag is
 * "vstPrfFrg". The form is filled from the fragment arguments, an earlier visit, a USB or
 * Bluetooth smart-card reader, or a camera capture that is cropped by stored settings, watermarked
 * and read by OCR. Submit validates the form and chains tasks: GetVisitorPreviousVisitTask2, then
 * checkVisitorBlacklistTask, then addVisitor4 for walk-ins or checkInVisitorTask for the two
 * QR-scan callers; Save goes straight to saveEditVisitorTask. After a successful request,
 * processAccessDevices opens the check-in devices: BLE2 gates through a bound BLELiftService and a
 * GATT write, other locks through a BluetoothManagerBLE scan and a typed connect task. Nearly all
 * state lives in fields shared by the dialogs, callbacks and AsyncTasks, including one dialog slot
 * and the request result fields.
 */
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
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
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
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.doorAccessBt.BioBtBusiness;
import com.ixririx.pruksa.doorAccessBt.IX8ConnectAsyncTask;
import com.ixririx.pruksa.fragment.MoreUserMenuFragment;
import fenvevex.isenselib.Result2;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import com.ixririx.pruksa.doorAccessBt.BIOConnectAsyncTask;
import com.ixririx.pruksa.doorAccessBt.BioBTGattAttributes;
import com.ixririx.pruksa.fragment.VisitorCheckedInNewFragment;
import com.ixririx.pruksa.fragment.VisitorProfileFragment;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import com.calsanix.reader.myid.ReaderStateListener;
import com.calsanix.reader.myid.PermissionListener;
import com.ixririx.pruksa.doorAccessBt.BtSwitchBusiness;
import com.ixririx.pruksa.doorAccessBt.MA300ConnectAsyncTask;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.text.InputFilter;
import android.text.InputType;
import com.ixririx.pruksa.utils.ExifUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.InputMethodManager;
import com.calsanix.reader.myid.ReaderException;
import org.json.JSONException;
import org.json.JSONObject;
import android.view.MotionEvent;
import android.os.AsyncTask;
import com.ixririx.pruksa.utils.WebService;
import android.app.ProgressDialog;
import java.io.UnsupportedEncodingException;
import java.util.Set;

/**
 * Form, reader, Bluetooth and request state are all instance fields, so the inner AsyncTasks,
 * handlers and listeners below read and write them through the outer instance. Callbacks can
 * arrive after the user has left the screen, so several of them test isAdded() before touching
 * views or resources.
 */
public class RegisterWalkInVisitorNew4 extends Fragment {

    /**
     * Holds the fragment through a WeakReference, so a delayed message such as the five-second
     * 8787 does not keep a destroyed fragment reachable. Once the reference is cleared, any
     * message is ignored.
     */
    private static class ControlFrgHandler extends Handler {
        private WeakReference<RegisterWalkInVisitorNew4> activityRef;

        ControlFrgHandler(RegisterWalkInVisitorNew4 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The fragment may already be collected when a delayed message arrives, so a null from
            // the weak reference ends the handling.
            RegisterWalkInVisitorNew4 controlFrg = activityRef.get();
            if (controlFrg != null) {
                // Only two codes are acted on. -6688 comes from onGateBindResult on failure and
                // opens the connection failed dialog through onOpenDoorFailed. 8787 is posted five
                // seconds after a successful bind and calls disconnect(true) on the lock manager
                // if a device was selected and is still connected. Other codes posted here (6688,
                // 888 and -10) reach no case and change nothing.
                switch (msg.what) {
                    case -6688:
                        controlFrg.onOpenDoorFailed();
                        break;
                    case 8787:
                        if (RegisterWalkInVisitorNew4.selectedDevice != null
                                && controlFrg.bluetoothManager2.isConnected()) {
                            controlFrg.bluetoothManager2.disconnect(true);
                        }
                        break;
                }
            }


        }
    }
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
    private String unitNo;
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
    /**
     * Action names for the web service requests. The ones in use are passed into the task
     * constructors and sent as the sAction request parameter.
     */
    private String apiAddWalkInVisitor3 = "addWalkInVisitor3";
    private String apiAddWalkInVisitor4 = "addWalkInVisitor4";
    private String apiCheckInVisitor2 = "checkInVisitor2";
    private String apiCheckVisitorBlacklist = "checkVisitorBlacklist";
    private String apiEditVisitor = "editVisitor";
    private String apiGetVisitorPreviousVisit2 = "getVisitorPreviousVisit2";
    RequestParams params = new RequestParams();
    String lastVisitDate = "";
    String qrVisitorIdType = "";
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
    ImageLoader sharedInstance = ImageLoader.getInstance();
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
    /**
     * Interlinked hardware list loaded in onCreate from the account settings. processAccessDevices
     * reads each map's action, type, macAddress, model, name, pairingCode, password and serialNo
     * keys, and an empty list makes the request tasks show the plain result dialog instead.
     */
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
    /**
     * License preference names are only used for the default and Thai categories;
     * loadCategoryPreferences sets the license names to null for the Mexico and Egypt ones.
     */
    private String prefLicense = "sharedPrefLicense";
    private String prefCropLicense = "shareCropPrefLicense";
    private String prefThaiLicense = "sharedPrefThaiLicense";
    private String prefCropThaiLicense = "shareCropPrefThaiLicense";
    private String prefPassport = "sharedPrefPassport";
    private String prefCropPassport = "shareCropPrefPassport";
    /**
     * Callback handler that readFtReader registers with ftReader.setCallback. For message code
     * 57345 it branches on arg1: 1 logs the present text, powers the card on and reads it; 2, 3
     * and 612 only log a status string; any other arg1, or any other message code, is ignored.
     */
    private final Handler ftReaderHandler = new Handler() {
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
                        // A FtBlueReadException from power on or read is only printed, so the user
                        // sees no message from this path.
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
     * Same handling as ftReaderHandler, but it drives brReader, which RunBluetooth registers this
     * handler with after opening the Bluetooth socket.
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
    /**
     * Receives the GATT actions that connectGatt registers for. Connected sets gattActive true.
     * Services discovered finds the lift characteristic and hands over to writeAndFinish.
     * Disconnected has two outcomes: while the connect timer is ticking it releases the receiver
     * and service binding, otherwise it cancels the connect timer and sets gattActive false.
     * ACTION_DATA_AVAILABLE is subscribed to but falls through to the plain return.
     */
    private final BroadcastReceiver gattStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RegisterWalkInVisitorNew4 fragment;
            boolean connected;
            // The strings are compared directly rather than through the ACTION_ constants declared
            // further down; both spell the same values.
            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d("RegisterWalkInVisitorNew4", "connected");
                fragment = RegisterWalkInVisitorNew4.this;
                connected = true;
            } else {
                if (!action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {
                    if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                        // Discovery in time cancels the five-second connect timer, so its onFinish
                        // failure path with the toast and result dialog does not run.
                        RegisterWalkInVisitorNew4.this.connectTimer.cancel();
                        Iterator<BluetoothGattService> iterator = RegisterWalkInVisitorNew4.this.bleLiftService.getServices().iterator();
                        BluetoothGattService service;
                        // Find the lift service, then its command characteristic
                        do {
                            // If the service UUID or the characteristic UUID is not present, the
                            // receiver returns without writing. The connect timer is already
                            // cancelled, so the 24-second hang timer is left to end the attempt
                            // and release the receiver and binding.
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
                        // The characteristic must be stored before writeAndFinish, which writes
                        // the encrypted command to gattCharacteristic.
                        RegisterWalkInVisitorNew4.this.gattCharacteristic = characteristic;
                        RegisterWalkInVisitorNew4.this.writeAndFinish();
                    }
                    return;
                }
                // isConnecting is true only between connect timer ticks and its finish, as set by
                // onTick and onFinish, and connectGatt resets it. A disconnect inside that window
                // releases the receiver and binding at once and returns without changing
                // gattActive.
                boolean wasConnecting = RegisterWalkInVisitorNew4.this.isConnecting;
                connected = false;
                if (wasConnecting) {
                    if (RegisterWalkInVisitorNew4.this.bleLiftService != null) {
                        Log.d("RegisterWalkInVisitorNew4", "disconnected");
                        if (RegisterWalkInVisitorNew4.this.receiverRegistered) {
                            Log.d("RegisterWalkInVisitorNew4", "unregister gatt");
                            RegisterWalkInVisitorNew4.this.getActivity().unregisterReceiver(RegisterWalkInVisitorNew4.this.gattStateReceiver);
                            RegisterWalkInVisitorNew4.this.receiverRegistered = false;
                        }
                        if (RegisterWalkInVisitorNew4.this.serviceBound) {
                            Log.d("RegisterWalkInVisitorNew4", "unbind service");
                            RegisterWalkInVisitorNew4.this.getActivity().unbindService(RegisterWalkInVisitorNew4.this.bleServiceConnection);
                            RegisterWalkInVisitorNew4.this.serviceBound = false;
                            return;
                        }
                    }
                    return;
                }
                // Outside the connect window, the disconnect cancels any connect timer and falls
                // through to set gattActive to false, which the gate cancel button checks before
                // disconnecting the service.
                if (RegisterWalkInVisitorNew4.this.connectTimer != null) {
                    RegisterWalkInVisitorNew4.this.connectTimer.cancel();
                }
                fragment = RegisterWalkInVisitorNew4.this;
            }
            fragment.gattActive = connected;
        }
    };
    /**
     * Bound by connectGatt with BIND_AUTO_CREATE. When connected, it takes the BLELiftService from
     * the binder, starts the connect to deviceAddress and begins a five-second CountDownTimer
     * whose finish counts as a failed connection.
     */
    private final ServiceConnection bleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            RegisterWalkInVisitorNew4.this.bleLiftService = ((BLELiftService.LocalBinder) binder).getService();
            // A false from initialize closes any open dialog and shows the connection failed
            // dialog.
            if (!RegisterWalkInVisitorNew4.this.bleLiftService.initialize()) {
                if (RegisterWalkInVisitorNew4.this.dialog != null && RegisterWalkInVisitorNew4.this.dialog.isShowing()) {
                    RegisterWalkInVisitorNew4.this.dialog.dismiss();
                }
                RegisterWalkInVisitorNew4.this.showConnectionFailedDialog();
            }
            // deviceAddress was set by onBluetoothReady from the access device's macAddress before
            // the search began.
            RegisterWalkInVisitorNew4.this.bleLiftService.connect(RegisterWalkInVisitorNew4.this.deviceAddress);
            // Give up on the lift if the connection is not done within 5 seconds
            RegisterWalkInVisitorNew4.this.connectTimer = new CountDownTimer(5000L, 1000L) {
                @Override
                public void onFinish() {
                    // On timeout the hang timer is cancelled and the retry counters reset, so they
                    // do not end the attempt a second time. Unless the user cancelled, a toast and
                    // the result dialog appear. Clearing receiverRegistered and serviceBound
                    // matters because showResultDialog's unlock button refuses to retry while both
                    // are true.
                    RegisterWalkInVisitorNew4.this.isConnecting = false;
                    RegisterWalkInVisitorNew4.this.cancelHangTimer();
                    RegisterWalkInVisitorNew4.this.resetTimeout();
                    if (RegisterWalkInVisitorNew4.this.dialog != null && RegisterWalkInVisitorNew4.this.dialog.isShowing()) {
                        RegisterWalkInVisitorNew4.this.dialog.dismiss();
                    }
                    if (!RegisterWalkInVisitorNew4.this.searchCancelled) {
                        Toast.makeText(RegisterWalkInVisitorNew4.this.getActivity(),
                                RegisterWalkInVisitorNew4.this.getResources()
                                .getString(com.ixririx.pruksa.R.string.txt_connection_fail), 0).show();
                        RegisterWalkInVisitorNew4 rwivn = RegisterWalkInVisitorNew4.this;
                        rwivn.showResultDialog(rwivn.mode, RegisterWalkInVisitorNew4.this.enteredVisitorName);
                    }
                    if (RegisterWalkInVisitorNew4.this.receiverRegistered) {
                        Log.d("RegisterWalkInVisitorNew4", "unregister gatt");
                        RegisterWalkInVisitorNew4.this.getActivity().unregisterReceiver(RegisterWalkInVisitorNew4.this.gattStateReceiver);
                        RegisterWalkInVisitorNew4.this.receiverRegistered = false;
                    }
                    if (RegisterWalkInVisitorNew4.this.serviceBound) {
                        Log.d("RegisterWalkInVisitorNew4", "unbind service");
                        RegisterWalkInVisitorNew4.this.getActivity().unbindService(RegisterWalkInVisitorNew4.this.bleServiceConnection);
                        RegisterWalkInVisitorNew4.this.serviceBound = false;
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Each tick marks the connection as in progress, which changes how
                    // gattStateReceiver treats a disconnect.
                    RegisterWalkInVisitorNew4.this.isConnecting = true;
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the reference keeps later code from using a service whose process has gone;
            // the field is set again on the next onServiceConnected.
            RegisterWalkInVisitorNew4.this.bleLiftService = null;
        }
    };
    /**
     * Registered on bluetoothManager2 in initBle.
     */
    private BluetoothManagerBLE.ConnectionLostListener connectionLostListener = new BluetoothManagerBLE.ConnectionLostListener() {
        @Override
        public void onConnectionLost() {
            Log.d("RegisterWalkInVisitorNew4", " control fragment update !");
            // Message 888 has no case in ControlFrgHandler, so the loss is only logged here.
            RegisterWalkInVisitorNew4.this.controlHandler.obtainMessage(888).sendToTarget();
        }
    };
    /**
     * Used as the callback of BtSwitchBusiness.connect for BIO_SWITCH locks.
     */
    private OperateCallBack operateCallBack = new OperateCallBack() {
        @Override
        public void onResult(boolean success) {
            // onMa300Connected clears the manager's connecting flag and, on success, continues to
            // verifyUser, the same completion the other lock connect paths use.
            RegisterWalkInVisitorNew4.this.onMa300Connected(success);
            if (success && RegisterWalkInVisitorNew4.this.bluetoothManager2.getConnectedDevice() != null) {
                switch (RegisterWalkInVisitorNew4.this.bluetoothManager2.getConnectedDevice().getDeviceType()) {
                    default:
                        break;
                }
            }
        }
    };

    // Picks the card image preference names for the selected visitor category
    private void loadCategoryPreferences() {
        // The category position comes from the sharedSelectedCategory preferences, default 0.
        // Position 1 uses the default IC and license names, 2 the Thai ones, 3 the Mexico IC and 4
        // the Egypt IC. For 0 or any other value the method returns early and every selected name
        // keeps its earlier value, null on first use.
        this.selectedCategoryPosition = getContext().getSharedPreferences("sharedSelectedCategory", Context.MODE_PRIVATE).getInt("position", 0);
        int position = this.selectedCategoryPosition;
        int licenseCardType;
        if (position == 1) {
            selectedIcPref = prefIc;
            selectedIcCropPref = prefCropIc;
            selectedLicensePref = prefLicense;
            selectedLicenseCropPref = prefCropLicense;
            selectedIcCardType = CommonUtilities.IC_CARD_TYPE;
            licenseCardType = CommonUtilities.LICENSE_CARD_TYPE;
        } else {
            // Positions 3 and 4 set only the IC names and null license names, and return before
            // any card type field is assigned, so selectedIcCardType and selectedLicenseCardType
            // keep their previous values.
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
        // licenseCardType carries the branch's license type into this one assignment; the early
        // returns above skip it.
        selectedLicenseCardType = licenseCardType;
    }

    /**
     * Only the two QR-scan callers reach the body, through isIdCardFlow or isFromVisitorList set
     * in onCreate. The ID field is filled only when qrDrivingLicenseId is neither null, empty nor
     * the text "null". The ID type, gender and mobile sections are then hidden, since their values
     * come from the QR data.
     */
    private void prefillVisitorDetails() {
        if (isIdCardFlow || isFromVisitorList) {
            // idNumber holds the bundle's visitorName value for QR callers, as onCreate stores it,
            // so this sets the visitor's name.
            visitorName = idNumber;
            nameEditText.setText(visitorName);
            String idNo = qrDrivingLicenseId;
            if (idNo != null && !idNo.equals("") && !qrDrivingLicenseId.equals("null")) {
                idNumberInput.setText(qrDrivingLicenseId);
                idLabel.setVisibility(View.VISIBLE);
            }
            idTypeLayout.setVisibility(View.GONE);
            secondaryInfoLayout.setVisibility(View.GONE);
            additionalInfoLayout.setVisibility(View.GONE);
        }
    }

    // Opens each door or lock on check-in; otherwise finishes the visit after the last device
    private void processAccessDevices() {
        // Each entry is handled in list order. Entries with action CHECKIN start an asynchronous
        // open; the others only lead to a result dialog. accessDeviceCategory is overwritten by
        // each BLE2 entry and by each other-type CHECKIN entry, and showResultDialog labels its
        // unlock button from it.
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
            // BLE2 entries are opened through onBluetoothReady with the MAC address, which runs
            // the gate search; every other type goes to initBle with its serialNo, name,
            // pairingCode and password.
            if (type.equals("BLE2")) {
                accessDeviceCategory = "DOOR";
                if (action.equals("CHECKIN")) {
                    onBluetoothReady(macAddress);
                    continue;
                }
                // For a BLE2 entry that is not CHECKIN, the result dialog is shown only when this
                // is the last entry and no dialog is showing at that moment.
                if ((dialog != null && dialog.isShowing()) || i != accessDeviceList.size() - 1) {
                    continue;
                }
            } else {
                if (action.equals("CHECKIN")) {
                    accessDeviceCategory = "LOCK";
                    initBle(serialNo, name, pairingCode, password);
                    continue;
                }
                AlertDialog dialog = this.dialog;
                if (dialog != null && (dialog.isShowing() || i != accessDeviceList.size() - 1)) {
                    continue;
                }
            }
            showCheckInResultDialog(mode, enteredVisitorName);
        }
    }

    // Hides the form sections turned off in the account settings
    private void applyAccountSettings() {
        // Each flag is compared with "N" to hide its section, so any other value, "Y" included,
        // leaves it shown; the flags must be non-null for these comparisons. The values are kept
        // in fields because the request tasks check them again with equals("Y") when choosing
        // which parameters to send.
        genderEnabled = accountSettings.getRequiredGender();
        contactRequired = accountSettings.getRequiredMobile();
        identityTypeEnabled = accountSettings.getRequiredIdentityType();
        profileExtraFieldList = accountSettings.getVisitorExtraFieldList(getActivity());
        this.usageNotice = accountSettings.getVisitWatermark();
        // The gender flag hides additionalInfoLayout and the mobile flag hides
        // secondaryInfoLayout; bindViews ties those fields to the gender and mobile sections.
        if (genderEnabled.equals("N")) {
            additionalInfoLayout.setVisibility(View.GONE);
        }
        if (contactRequired.equals("N")) {
            secondaryInfoLayout.setVisibility(View.GONE);
        }
        if (identityTypeEnabled.equals("N")) {
            idTypeLayout.setVisibility(View.GONE);
            idNumberInput.setHint(getResources().getString(com.ixririx.pruksa.R.string.txt_id_no_capital));
        }
        String notice = this.usageNotice;
        // Only a non-null notice equal to "null" or empty is replaced by the default string
        // resource; a null notice stays null.
        if (notice != null && (notice.equals("null") || TextUtils.isEmpty(this.usageNotice))) {
            this.usageNotice = getResources().getString(com.ixririx.pruksa.R.string.txt_for_ineighbour_use_only);
        }
        // the notice is the text drawTextOnBitmap stamps on the ID images
        companyValue = usageNotice;
    }

    private static final String TAG = "RegisterWalkInVisitorNew4";
    private String[] passOptions = null;

    private String deviceAddress;

    /**
     * Static so ControlFrgHandler, a static nested class, can test it. It holds the lock chosen by
     * startScan or findAndConnect, and connectDevice dispatches on its device type.
     */
    public static ZKBluetoothDevice selectedDevice;

    private String cardIdNumber;
    private String cardIdNumberAlt;
    private String cardSex;

    /**
     * Broadcast actions gattIntentFilter subscribes gattStateReceiver to; the receiver acts on the
     * first three.
     */
    private final static String ACTION_GATT_CONNECTED = "com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED";
    private final static String ACTION_GATT_DISCONNECTED = "com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED";
    private final static String ACTION_GATT_SERVICES_DISCOVERED = "com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED";
    private final static String ACTION_DATA_AVAILABLE = "com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE";

    private BLELiftService mBLEService;
    private BluetoothGattCharacteristic gattCharacteristic = null;
    /**
     * Overall 24-second limit on a gate search and connect. startSearch starts it; writeAndFinish,
     * the connect timer's finish, the scan retry give-up and the cancel buttons stop it through
     * cancelHangTimer.
     */
    private CountDownTimer hangTimer = null;
    /**
     * Delay before each retry check in setScanning. It starts at 5000 ms, grows by
     * NEXT_SEARCH_INTERVAL per retry and returns to 5000 in resetTimeout.
     */
    private long scanDurationMs = 5000;

    private boolean isBleReady = false;
    /**
     * Set by gattStateReceiver on connect and disconnect; the gate Cancel button only disconnects
     * and releases the service when it is true.
     */
    private boolean gattActive = false;

    /**
     * True while gattStateReceiver is registered. Every unregister path checks and clears it,
     * because unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    private boolean isServiceTicking = false;

    /**
     * Set by the Cancel button of a searching dialog. Scan failure, scan finish, the connect timer
     * and the retry runnable read it to skip their not-found or failure messages after a user
     * cancel.
     */
    private boolean searchCancelled = false;

    private List<Integer> rssiList;
    private List<byte[]> receivedPackets;

    String userId;
    String companyId;
    String condoId;
    String userToken;
    String visitorReasonText;
    String backImagePath;
    private String bleAddressText;
    private String cardNoCache;
    /**
     * Result code handed to showResultDialog and showCheckInResultDialog: "I" shows the checked-in
     * or edited text, "R" the decline text, any other value an empty message.
     */
    private String mode = "I";
    private String documentType = "";
    /**
     * Pass id chosen in the pass dropdown, or empty for the placeholder; sent as iVisitorPassId by
     * the add and edit requests.
     */
    private String visitorPassId = "";

    /**
     * Lock Bluetooth manager obtained from the provider in initBle; null until a non-BLE2 access
     * device is opened, which the SEARCHING cancel handler checks.
     */
    private BluetoothManagerBLE bluetoothManager2;

    /**
     * Lets getOCRTask create the OCR reader and the shared details object once; scanOcrCard also
     * clears it after each scan.
     */
    private boolean firstOcrScan = true;
    private Spinner passSpinner;

    private AccountSettingManager accountSettings;

    /**
     * Visitor pass text. It comes from the pass dropdown selection, from the typed pass field when
     * the dropdown is not used, or from the bundle's visitorId for QR callers. The check-in and
     * edit requests send it as sReference.
     */
    private String email;
    private String enteredVisitorName;
    OCRCardDetails ocrDetails;

    /**
     * The bundle's FRAGMENT_FROM_ROOT value. It selects the QR-scan flows, edit mode for
     * "vstPrfFrg", and which fragment the result dialogs navigate to.
     */
    private String callerTag = "";

    private PendingIntent pendingIntent;
    private Bitmap cardBitmap;

    /**
     * One slot shared by every custom dialog here. Each show method overwrites it, so a dismiss
     * through this field closes only the most recent dialog, and code that tests isShowing sees
     * only that one.
     */
    private AlertDialog dialog;

    private LinearLayout passSpinnerLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout idNoLayout;

    /**
     * The dropdown is used only when getAvailablePass is "Y" and the bundle supplied a non-empty
     * visitorHistory; otherwise the dropdown is hidden and the typed pass field shown. With a null
     * setting neither view changes.
     */
    private void setupPassSpinner(){
        if (accountSettings.getAvailablePass() != null){
            if (accountSettings.getAvailablePass().equals("Y")) {
                if (visitorHistory != null && !visitorHistory.isEmpty()){
                    int passListSize = visitorHistory.size();

                    // One extra slot for the placeholder at index 0; three history entries give a
                    // four-item array.
                    passOptions = new String[1 + passListSize];
                    passOptions[0] = getActivity().getResources().getString(R.string.txt_please_select);

                    for (int i = 0; i < visitorHistory.size(); i++) {
                        String visitorPass = (String) visitorHistory.get(i).get("visitorPass");
                        passOptions[i + 1] = visitorPass;
                    }

                    passSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                            if (pos != 0){
                                // Position 0 is the "please select" placeholder, so spinner
                                // position pos maps to visitorHistory index pos - 1. For example,
                                // position 3 reads entry 2. The entry's "id" goes to
                                // visitorPassId and its "visitorPass" goes to email.
                                visitorPassId = String.valueOf(visitorHistory.get(pos - 1).get("id"));
                                email = String.valueOf(visitorHistory.get(pos - 1).get("visitorPass"));
                                Log.d(TAG, "onPassSelected: " + visitorPassId);
                            }
                            else{
                                visitorPassId = "";
                                email = "";
                            }
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) { }
                    });

                    // getDropDownView passes a null convertView, so each drop-down row is built
                    // fresh instead of reusing a recycled one.
                    ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, passOptions) {
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            return super.getDropDownView(position, null, parent);
                        }
                    };
                    adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    passSpinner.setAdapter(adapter1);
                }
                else{
                    passSpinnerLayout.setVisibility(View.GONE);
                    emailLayout.setVisibility(View.VISIBLE);
                }
            } else {
                passSpinnerLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.VISIBLE);
            }
        }
    }

//  Setup BLE Scanner
    private void startSearch() {

        // deviceAddress must already be set, as onBluetoothReady does, because the scan filter and
        // both callbacks match on it. The lists are created fresh each search, and the searching
        // dialog, hang timer and first timed scan start in that order.
        scanHandler = new Handler();

        rssiList = new ArrayList<>();

        // Before Lollipop the older LeScanCallback path is used; from Lollipop on,
        // BluetoothLeScanner with a ScanFilter, and createScanCallbacks and setupBleScanner follow
        // the same split.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            receivedPackets = new ArrayList<>();

        } else {
            scanResults = new ArrayList<>();
        }

        createScanCallbacks();
        setupBleScanner();

        searchCancelled = false;
        isScanning = true;

        // The dialog offers Cancel; its handler stops the scan and hang timer and then opens the
        // result dialog.
        showDoorStatusDialog("SEARCHING_GATE", deviceAddress);

        startHangTimer();
        setScanning(true);
    }

    /**
     * IX8 lock connect. IX8ConnectAsyncTask runs on selectedDevice and its Boolean result goes to
     * onMa300Connected, which clears the connecting flag and on success calls verifyUser.
     */
    private void connectDevice() {

        new IX8ConnectAsyncTask(getActivity(), selectedDevice) {

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onMa300Connected(result);
            }
        }.execute();
    }

    private static IntentFilter gattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    /**
     * Frees the captured card and cropped document bitmaps and clears the fields. Every caller
     * navigates away afterwards, because a recycled bitmap cannot be drawn again.
     */
    private void recycleBitmaps(){
        if (cardBitmap != null && !cardBitmap.isRecycled()) {
            cardBitmap.recycle();
            cardBitmap = null;
        }
        if (documentBitmap != null && !documentBitmap.isRecycled()){
            documentBitmap.recycle();
            documentBitmap = null;
        }
        // System.gc and Runtime.gc are only requests; the runtime may ignore them.
        System.gc();
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Makes the next search start with a 5000 ms period and no retries used, whatever the last one
     * reached.
     */
    private void resetTimeout() {
        retryCount = 0;
        scanDurationMs = 5000;
    }

    /**
     * Shown only when OCR is on (cardFlag "Y"). The choice sets documentType, which
     * onActivityResult uses to pick the crop preferences and the OCR card type. Each choice clears
     * backImagePath before launching the camera with code 4, so a head image from an earlier
     * capture cannot make the next capture look cropped.
     */
    private void showIdTypeDialog(){
        final CharSequence[] items = {getResources().getString(R.string.txt_ic),
                getResources().getString(R.string.txt_driving_license),
                getResources().getString(R.string.txt_passport),
                getResources().getString(R.string.txt_action_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_id_type));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Items are matched by their label text, so two resources with the same text would
                // select the first branch.
                if (items[which].equals(getResources().getString(R.string.txt_ic))){
                    documentType = "IC";
                    if (backImagePath != null) { backImagePath = null; }
                    captureImage(REQUEST_CAPTURE_BACK);
                }
                else if (items[which].equals(getResources().getString(R.string.txt_driving_license))) {
                    documentType = "LICENSE";
                    if (backImagePath != null) { backImagePath = null; }
                    captureImage(REQUEST_CAPTURE_BACK);
                }
                else if (items[which].equals(getResources().getString(R.string.txt_passport))) {
                    documentType = "PASSPORT";
                    if (backImagePath != null) { backImagePath = null; }
                    captureImage(REQUEST_CAPTURE_BACK);
                }
                else if (items[which].equals(getResources().getString(R.string.txt_action_cancel))){
                    // dialog here is the DialogInterface parameter of onClick, not the dialog
                    // field, which the local variable below also shadows.
                    dialog.dismiss();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    /**
     * bluetoothAdapter must have been set by onBluetoothReady; before Lollipop nothing is set up
     * here and the older scan API needs none of it.
     */
    private void setupBleScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();

            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            scanFilters = new ArrayList<>();
            // The filter limits results to deviceAddress; the callbacks still compare addresses
            // before connecting.
            ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(deviceAddress).build();
            scanFilters.add(scanFilter);
        }
    }

    /**
     * Builds the callback for the scan API used on this API level.
     */
    private void createScanCallbacks() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // On a match, scanning stops before connectGatt. That also leaves isScanning
                    // false, so the pending retry runnable posted by setScanning does nothing when
                    // it fires.
                    if (device.getAddress().equals(deviceAddress)) {
                        Log.d(TAG, "device " + deviceAddress + " found");
                        setScanning(false);
                        connectGatt();
                    }
                }
            };

        } else {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (result.getDevice().getAddress().equals(deviceAddress)) {
                        Log.d(TAG, "device " + deviceAddress + " found");
                        setScanning(false);
                        connectGatt();
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {

                }

                @Override
                public void onScanFailed(int errorCode) {
                    Log.d(TAG, "Scan fail" + String.valueOf(errorCode));
                    // A failure after the user cancelled is only logged. Otherwise any open dialog
                    // is replaced by the not-found dialog, but only when isAdded() holds.
                    if (searchCancelled) {
                        Log.d(TAG, "cancel searching");
                    } else {
                        if (isAdded()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            Log.d(TAG, "found not found: ");
                            showDoorStatusDialog("GATE_NOT_FOUND", deviceAddress);
                        }
                    }
                }
            };

        }
    }

    /**
     * Non-cancelable alert naming the visitor. Its OK button dismisses, frees the bitmaps, pops
     * the whole back stack and opens SecurityHomeBottomMenuFragment when the caller was that
     * fragment, or MoreUserMenuFragment otherwise.
     */
    private void showBlacklistedDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setCancelable(false);

        Button ok = (Button) v.findViewById(R.id.btn_ok);
        TextView msg = (TextView) v.findViewById(R.id.tv_msg);
        ImageView img = (ImageView) v.findViewById(R.id.img_icon);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_root);

        try {
            img.setImageResource(R.drawable.icon_alert);
            // "[visitor_name]" is replaced with enteredVisitorName. Any exception here is logged, and the
            // dialog is still shown with whatever text was set.
            msg.setText(Html.fromHtml("<b>" + getResources().getString(R.string.txt_visitor_blacklisted) + "</b><br/><br/>" + getResources().getString(R.string.txt_visitor_blacklisted_msg).replace("[visitor_name]", enteredVisitorName)));
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        // The rounded backgrounds are applied only from API 21; older versions keep the layout
        // defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            ok.setBackgroundResource(R.drawable.common_dialog_button);
        }

        dialog = builder.create();
        // A transparent window lets the layout's own background drawable give the dialog its
        // shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog field still points at this dialog here unless another show method
                // replaced it while it was open.
                dialog.dismiss();

                recycleBitmaps();

                Fragment fragment;
                // The comparison uses the simple class name, ignoring case, against the caller tag
                // from the bundle.
                if (callerTag.equalsIgnoreCase(SecurityHomeBottomMenuFragment.class.getSimpleName())) {
                    popBackStackTo(0);
                    fragment = new SecurityHomeBottomMenuFragment();
                } else {
                    popBackStackTo(0);
                    fragment = new MoreUserMenuFragment();
                }

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.frame_container, fragment);
                ft.commit();
            }
        });
    }

    /**
     * Shown when the previous-visit lookup returns CHECKED_IN. Any exception while setting the
     * text is ignored and the dialog still shows; OK clears the back stack and opens
     * SecurityHomeBottomMenuFragment.
     */
    private void showCheckedInDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setCancelable(false);

        Button ok = (Button) v.findViewById(R.id.btn_ok);
        TextView msg = (TextView) v.findViewById(R.id.tv_msg);
        ImageView img = (ImageView) v.findViewById(R.id.img_icon);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_root);

        try {
            img.setImageResource(R.drawable.icon_alert);
            msg.setText(Html.fromHtml("<b>" + getResources().getString(R.string.txt_visitor_checkedin) + "</b><br/><br/>" + getResources().getString(R.string.txt_visitor_checked_in_msg).replace("[visitor_name]", enteredVisitorName)));
        } catch (Exception e) {
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                popBackStackTo(0);

                recycleBitmaps();

                SecurityHomeBottomMenuFragment fragment = new SecurityHomeBottomMenuFragment();

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.frame_container, fragment);
                ft.commit();
            }
        });
    }

    /**
     * Ticks are unused; only the finish matters. On finish it closes the dialog, resets the
     * retries and, while the fragment is attached, releases the receiver and binding and shows the
     * failure toast.
     */
    private void startHangTimer() {
        long hangPeriod = 24000;
        Log.d(TAG, "hang period: " + hangPeriod);
        hangTimer = new CountDownTimer(hangPeriod, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                AlertDialog dialog = RegisterWalkInVisitorNew4.this.dialog;

                if (dialog != null && dialog.isShowing()) {
                    RegisterWalkInVisitorNew4.this.dialog.dismiss();
                }

                resetTimeout();

                // isAdded guards getActivity and getResources, which need an attached fragment.
                if (isAdded()) {
                    if (receiverRegistered) {
                        Log.d(TAG, "unregister gatt from bluetooth hang timer");
                        getActivity().unregisterReceiver(gattStateReceiver);
                        receiverRegistered = false;
                    }

                    if (serviceBound) {
                        Log.d(TAG, "unbind service from bluetooth hang timer");
                        getActivity().unbindService(bleServiceConnection);
                        serviceBound = false;
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }.start();
    }

    /**
     * Clears all state from a previous gate attempt, then registers gattStateReceiver and binds
     * BLELiftService; the binding leads to onServiceConnected, which connects and starts the
     * connect timer. Because the flags are reset first, registration and binding happen on every
     * call.
     */
    private void connectGatt() {
        connectTimer = null;
        gattActive = false;
        isConnecting = false;
        serviceBound = false;
        receiverRegistered = false;
        gattCharacteristic = null;
        gattCharacteristics = null;

        Log.d(TAG, "trying to connect");
        // The receiver is registered before binding so a connect broadcast sent right after the
        // service connects is not missed.
        if (!receiverRegistered) {
            Log.d(TAG, "register gatt");
            CommonUtilities.registerAppReceiver(getActivity(), gattStateReceiver, gattIntentFilter());
            receiverRegistered = true;
        }

        if (!serviceBound) {
            Log.d(TAG, "bind service");
            Intent gattServiceIntent = new Intent(getActivity(), BLELiftService.class);
            getActivity().bindService(gattServiceIntent, bleServiceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Sends operation 5 through BioBtBusiness to the connected lock, and onGateBindResult receives
     * the outcome. With Bluetooth off it shows the connection failed dialog instead.
     */
    private void verifyUser() {
        if (bluetoothManager2.isBluetoothEnabled()) {
            BioBtBusiness.operate(getActivity(), 5, bluetoothManager2.getConnectedDevice(), new OperateCallBack() {
                @Override
                public void onResult(boolean isSuccess) {
                    onGateBindResult(isSuccess);
                }
            });
        } else {
            showConnectionFailedDialog();
        }
    }

    /**
     * Final gate step, run once discovery found the characteristic. It stops the hang timer,
     * resets retries, closes the searching dialog, writes the command and shows the result dialog.
     * The receiver and service stay held for one more second, and during that second
     * showResultDialog's unlock button refuses with a toast.
     */
    private void writeAndFinish() {
        isBleReady = true;
        cancelHangTimer();
        resetTimeout();

        AlertDialog dialog = this.dialog;
        if (dialog != null && dialog.isShowing()) {
            this.dialog.dismiss();
        }

        // bleEncryptUtils was keyed with deviceAddress through initWithMac in onBluetoothReady,
        // before this write.
        bleLiftService.writeCharacteristic(gattCharacteristic, bleEncryptUtils.buildEncryptedCommand("1"));

        showResultDialog(mode, enteredVisitorName);

        // The release is delayed one second after the write rather than done at once; isBleReady
        // stays true for that second.
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (receiverRegistered) {
                    Log.d(TAG, "unregister gatt");
                    getActivity().unregisterReceiver(gattStateReceiver);
                    receiverRegistered = false;
                }

                if (serviceBound) {
                    Log.d(TAG, "unbind service");
                    getActivity().unbindService(bleServiceConnection);
                    serviceBound = false;
                }
                isBleReady = false;
            }
        }.start();
    }

    /**
     * Runs the OCR reader on the bitmap. The reader fills the shared ocrDetails object, created
     * once by getOCRTask. The name and ic results are copied into bleAddressText and cardNoCache,
     * which getOCRTask.onPostExecute writes into the form.
     */
    private Result2 scanOcrCard(Bitmap cardBmp, OCRCardDetails ocrCardDetails, boolean isFront, int idType){
        Result2 ocrResult;

        OCRCardDetails tempOcrDetails = new OCRCardDetails();

        // Called from getOCRTask.doInBackground, so the OCR work runs off the main thread;
        // ocrCardReader and ocrDetails must already exist.
        ocrResult = ocrCardReader.getOCRCardDetails(cardBmp, ocrDetails, isFront, idType);
        Log.d(TAG, "OCR status: " + ocrResult.status);
        Log.d(TAG, "OCR result: " + ocrResult);

        tempOcrDetails.name = ocrDetails.name;
        tempOcrDetails.ic = ocrDetails.ic;
        tempOcrDetails.address = ocrDetails.address;
        tempOcrDetails.nationality = ocrDetails.nationality;
        tempOcrDetails.type = ocrDetails.type;

        bleAddressText = tempOcrDetails.name;
        cardNoCache = tempOcrDetails.ic;

        Log.d(TAG, "name: " + bleAddressText + "; ic: " + cardNoCache);

        firstOcrScan = false;

        return ocrResult;
    }
    private String info;
    private BLELiftService liftService;
    private String visitorId;
    private String deviceAddress2;
    private String cropKey;
    private ZkBtDeviceType deviceType;
    private DoorAccessNearbyDeviceAdapter nearbyAdapter; // Timetec BLE Lift
    RequestParams requestParams = new RequestParams();
    private String visitStatus = "I";
    private boolean deviceFound = false;

    // Copies a raw resource into the Tess folder on external storage
    private void copyRawResource(int resId, String fileName) {
        // A name containing "data" goes to /Tess/tessdata/, anything else to /Tess/imgs/. For
        // example "eng.traineddata" lands in tessdata and "ocr.jpg" in imgs; prepareTessData
        // creates both folders first.
        String folder = fileName.contains("data") ? "/Tess/tessdata/" : "/Tess/imgs/";
        String outputPath = Environment.getExternalStorageDirectory() + folder + fileName;
        try {
            InputStream inputStream = getResources().openRawResource(resId);
            FileOutputStream outputStream = new FileOutputStream(outputPath);
            byte[] buffer = new byte[1024];
            try {
                int read;
                // read returns -1 at end of stream; the > 0 test also stops on a zero-byte read,
                // and only the bytes actually read are written.
                while ((read = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, read);
                }
            } finally {
                inputStream.close();
                outputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Scans the copy under /images/, then removes it from the media store and deletes the given file
    private void deleteScannedImage(final Context context, String filePath, final File file) {
        // Only the file name is kept; for "a/b/img_x.jpg" it is "img_x.jpg", and the media scan
        // below looks for that name under /images/.
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        Log.i("fpath", fileName);
        try {
            MediaScannerConnection.scanFile(context,
                    new String[]{Environment.getExternalStorageDirectory().toString() + "/images/" + fileName},
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // In the scan callback the media store row is removed when a uri came back,
                    // and the file is deleted either way.
                    if (uri != null) {
                        context.getContentResolver().delete(uri, null, null);
                    }
                    file.delete();
                    System.out.println("file Deleted :" + file.getPath());
                    Log.i("ExternalStorage", "Scanned " + path + ":");
                    Log.i("ExternalStorage", "-> uri=" + uri);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Default lock connect through BIOConnectAsyncTask. Equal paired and dispaired statuses count
     * as a pairing failure and show only a toast. Other failures also show the result dialog with
     * visitStatus so the guard can retry or close. A normal finish forwards the result to
     * onMa300Connected.
     */
    private void connectDevice(String mode, String hostid, ZKBluetoothDevice zkBluetoothDeviece) {

        new BIOConnectAsyncTask(getActivity(),zkBluetoothDeviece,mode,hostid,false,false) {
            @Override
            protected void onConnectFailed(ZKBluetoothDevice device, int pairedStatus, int disparedStatus) {
                super.onConnectFailed(device, pairedStatus, disparedStatus);
                // Both failure branches close the current dialog first so the toast is not hidden
                // behind the searching dialog.
                if (pairedStatus == disparedStatus) {
                    Log.d("RegisterWalkInVisitorNew4", "pairing fail");

                    if (dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                    }
                    Toast.makeText(RegisterWalkInVisitorNew4.this.getActivity(), RegisterWalkInVisitorNew4.this.getResources().getString(R.string.txt_pairing_fail), Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("RegisterWalkInVisitorNew4", "connect fail");
                    if (dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                    }
                    Toast.makeText(RegisterWalkInVisitorNew4.this.getActivity(), RegisterWalkInVisitorNew4.this.getResources().getString(R.string.txt_connection_failed), Toast.LENGTH_SHORT).show();
                    RegisterWalkInVisitorNew4.this.showResultDialog(visitStatus, enteredVisitorName);
                }
            }
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                onMa300Connected(aBoolean.booleanValue());
            }
        }.execute();
    }

    /**
     * Scans for locks advertising BioBTGattAttributes.SERVICE_UUID while the searching dialog
     * shows. Bluetooth must be on, otherwise the connection failed dialog appears. nearbyAdapter
     * is cleared first, so only devices from this scan count.
     */
    private void startScan(final String deviceCropName, final String originalName, final String hostId, final String mode) {
        boolean isBluetoothEnabled = bluetoothManager2.isBluetoothEnabled();
        if (isBluetoothEnabled) {
            searchCancelled = false;
            showDoorStatusDialog("SEARCHING", originalName);
            nearbyAdapter.clear();
            deviceFound = false;
            bluetoothManager2.startScan(true, BioBTGattAttributes.SERVICE_UUID, new BluetoothManagerBLE.ConnScanCallback() {

                @Override
                public void onDeviceFound(ZKBluetoothDevice zkBluetoothDevice) {

                    // setNameSource is called only from Lollipop on, before the display name is
                    // read for the comparison.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        zkBluetoothDevice.setNameSource(1);
                    }

                    // The first device whose display name equals deviceCropName becomes
                    // selectedDevice and is added to nearbyAdapter. Any current connection is
                    // dropped, the connect starts through findAndConnect, and then the scan is
                    // stopped.
                    if (zkBluetoothDevice.getDisplayName().equals(deviceCropName)) {
                        deviceFound = true;
                        selectedDevice = zkBluetoothDevice;
                        deviceAddress2 = selectedDevice.getAddress();
                        cropKey = selectedDevice.getDisplayName();
                        deviceType = selectedDevice.getDeviceType();
                        nearbyAdapter.addDevice(selectedDevice);

                        if (bluetoothManager2.isConnected()) {
                            bluetoothManager2.disconnect(true);
                        }
                        // findAndConnect finds the device just added to nearbyAdapter, so it
                        // connects rather than scanning again.
                        findAndConnect(deviceCropName, originalName, hostId, mode);

                        bluetoothManager2.stopScan2();
                    }

                }

                // Runs when the scan ends. It posts -10 to controlHandler, which has no case for
                // it. Unless the user cancelled, it shows DOOR_NOT_FOUND when the attached
                // fragment found no device.
                @Override
                public void onScanFinished() {

                    Log.d("RegisterWalkInVisitorNew4", "scan stop");
                    controlHandler.obtainMessage(-10).sendToTarget();

                    if (searchCancelled) {
                        Log.d("RegisterWalkInVisitorNew4", "cancel searching");
                    }
                    else if (RegisterWalkInVisitorNew4.this.isAdded() && nearbyAdapter.getCount() == 0) {

                        if (dialog != null && dialog.isShowing()){
                            dialog.dismiss();
                        }

                        showDoorStatusDialog("DOOR_NOT_FOUND",originalName);
                    }

                }

            });
        } else {
            showConnectionFailedDialog();
        }
    }

    /**
     * Looks among the devices already in nearbyAdapter, first by exact crop name, then by the
     * original name. With no match it falls back to a fresh scan.
     */
    private void findAndConnect(String cropkey, String originalName, String hostId, String mode) {
        boolean found = false;
        // look the device up among those already found, by crop name first
        for (ZKBluetoothDevice device : nearbyAdapter.getDevices()) {
            if (device.getDisplayName().equals(cropkey)) {
                selectedDevice = device;
                found = true;
                break;
            }
        }
        if (!found) {
            for (ZKBluetoothDevice device : nearbyAdapter.getDevices()) {
                if (device.getDisplayName().equals(originalName)) {
                    selectedDevice = device;
                    found = true;
                    break;
                }
            }
        }

        // A match that is already the connected device only closes the dialog. Any other
        // connection is dropped before connectDevice starts the typed connect.
        if (found) {

            deviceAddress2 = selectedDevice.getAddress();
            cropKey = selectedDevice.getDisplayName();
            deviceType = selectedDevice.getDeviceType();

            // getConnectedDevice is read only after isConnected is true.
            if (bluetoothManager2.isConnected()) {
                if (deviceAddress2.equals(bluetoothManager2.getConnectedDevice().getAddress())) {
                    dismissDialog();

                    return;
                }
                bluetoothManager2.disconnect(true);
            }
            connectDevice(hostId, mode);

        } else {
            startScan(cropkey, originalName, hostId, mode);

        }
    }

    /**
     * Obtains the lock manager from the provider, registers connectionLostListener and creates a
     * new nearbyAdapter. Bluetooth must be on to continue.
     */
    private void initBle(String cardNo, String mode, String visitorName, String hostId) {

        bluetoothManager2 = (BluetoothManagerBLE) bluetooth.core.manager.base.BluetoothManagerProvider.getManager(getActivity(), 40);
        bluetoothManager2.addConnectionLostListener(connectionLostListener);
        nearbyAdapter = new DoorAccessNearbyDeviceAdapter(getActivity());

        if (bluetoothManager2.isBluetoothEnabled()) {
            connectOrScan(cardNo, mode, visitorName, hostId);
        } else {
            showConnectionFailedDialog();
        }

    }

    /**
     * Scans when no device is known yet; otherwise tries the known devices first.
     * connectToNearbyOrScan below makes the same choice.
     */
    private void connectOrScan(String cardNo, String mode, String visitorName, String hostId) {
        if (nearbyAdapter.getCount() == 0) {
            startScan(cardNo, mode, visitorName, hostId);
        } else {
            findAndConnect(cardNo, mode, visitorName, hostId);
        }
    }

    /**
     * Gate path entry, which needs the system adapter to exist and be on. No adapter gives a
     * toast; a disabled adapter gives the connection failed dialog.
     */
    private void onBluetoothReady(String cardNo) {
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
        } else if (bluetoothAdapter.isEnabled()) {

            // The cardNo parameter carries the access device's MAC address; it becomes
            // deviceAddress, which the scan filter, the callbacks, bleEncryptUtils and the service
            // connect all use.
            deviceAddress = cardNo;

            bleEncryptUtils.initWithMac(deviceAddress);
            startSearch();
        } else {
            showConnectionFailedDialog();
        }
    }

    /**
     * mode "READER" asks for the reader and "CARD" for the card; any other value leaves the
     * message empty. OK only dismisses.
     */
    private void showInsertDialog(String mode) {
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(customView);
        dialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) customView.findViewById(R.id.layout_root);
        Button btnOk = (Button) customView.findViewById(R.id.btn_ok);
        TextView txtMessage = (TextView) customView.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) customView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            String text = "";
            imgIcon.setImageResource(R.drawable.icn_dashboard_pruksa);
            if (mode.equals("READER")) {
                text  = getResources().getString(R.string.txt_insert_reader);
                txtMessage.setText(text);
            } else if (mode.equals("CARD")) {
                text  = getResources().getString(R.string.txt_insert_card);
                txtMessage.setText(text);
            }
        } catch (Exception e) {
            Log.e("RegisterWalkInVisitorNew4", "" + e.getMessage());
        }
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
    /**
     * Builds one of five status dialogs, comparing mode ignoring case. SEARCHING and
     * SEARCHING_GATE show Cancel, DOOR_NOT_FOUND and GATE_NOT_FOUND put deviceName into the
     * message, and DENIED shows Back. Whatever the mode, the button ends in showResultDialog so
     * the guard can retry or close.
     */
    private void showDoorStatusDialog(final String mode, String deviceName) {
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(customView);
        dialogBuilder.setCancelable(false);
        LinearLayout layoutRoot = (LinearLayout) customView.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) customView.findViewById(R.id.img_icon);
        Button btnOk = (Button) customView.findViewById(R.id.btn_ok);
        TextView txtMessage = (TextView) customView.findViewById(R.id.tv_msg);

        btnOk.setAllCaps(false);

        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            String text = "";
            if (mode.equalsIgnoreCase("SEARCHING")) {
                imgIcon.setImageResource(R.drawable.icn_more_door_access);
                text = getResources().getString(R.string.txt_searching_for_door);
                txtMessage.setText(text);
                btnOk.setText(getResources().getString(R.string.txt_action_cancel));

            } else if (mode.equalsIgnoreCase("DOOR_NOT_FOUND")){
                imgIcon.setImageResource(R.drawable.icon_alert);
                text = getResources().getString(R.string.txt_door_not_found).replace("[door_name]", deviceName);
                txtMessage.setText(text);
                btnOk.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());

            } else if (mode.equalsIgnoreCase("DENIED")) {
                imgIcon.setImageResource(R.drawable.icon_alert);
                text = getResources().getString(R.string.txt_access_denied);
                txtMessage.setText(text);
                btnOk.setText(getResources().getString(R.string.txt_action_back));

            } else if (mode.equalsIgnoreCase("SEARCHING_GATE")) {
                imgIcon.setImageResource(R.drawable.icn_more_door_access);
                text = getResources().getString(R.string.txt_searching_barrier_gate);
                txtMessage.setText(text);
                btnOk.setText(getResources().getString(R.string.txt_action_cancel));

            }else if (mode.equalsIgnoreCase("GATE_NOT_FOUND")) {
                imgIcon.setImageResource(R.drawable.icon_alert);
                text = getResources().getString(R.string.txt_barrier_gate_not_found).replace("[gate_name]", deviceName);
                txtMessage.setText(text);
                btnOk.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());

            }

        } catch (Exception e) {
            Log.e("RegisterWalkInVisitorNew4", "" + e.getMessage());
        }
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Cancelling a lock search stops the manager's scan and drops any connection;
                // searchCancelled keeps onScanFinished from reporting not found. Nothing happens
                // when no lock manager exists yet.
                if (mode.equalsIgnoreCase("SEARCHING")) {
                    if (bluetoothManager2 != null) {
                        Log.d("RegisterWalkInVisitorNew4", "stop scan");
                        searchCancelled = true;
                        bluetoothManager2.stopScan2();

                        if (bluetoothManager2.isConnected()) {
                            bluetoothManager2.disconnect(true);
                        }
                    }
                } else if (mode.equalsIgnoreCase("SEARCHING_GATE")) {
                    // Cancelling a gate search always cancels the hang timer, stops scanning and
                    // resets retries. The service disconnect, the receiver and binding release and
                    // the connect timer cancel happen only when a GATT connection was reported.
                    Log.d("RegisterWalkInVisitorNew4", "stop scan");
                    cancelHangTimer();
                    if(gattActive) {
                        bleLiftService.disconnect();
                        if (receiverRegistered) {
                            Log.d("RegisterWalkInVisitorNew4", "unregister gatt");
                            getActivity().unregisterReceiver(gattStateReceiver);
                            receiverRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d("RegisterWalkInVisitorNew4", "unbind service");
                            getActivity().unbindService(bleServiceConnection);
                            serviceBound = false;
                        }
                        if(connectTimer!=null){
                            connectTimer.cancel();
                        }
                    }
                    searchCancelled = true;
                    setScanning(false);
                    resetTimeout();
                } else if (mode.equalsIgnoreCase("GATE_NOT_FOUND")) {
                    cancelHangTimer();
                    resetTimeout();
                }
                // Every button path ends in the two-button result dialog, whose unlock button
                // retries the access devices.
                showResultDialog(visitStatus, enteredVisitorName);
            }
        });
    }

    /**
     * Single-button result dialog shown after a successful request with no access devices, after
     * an edit, and by processAccessDevices for the last non-check-in entry. OK restores the
     * toolbar, deletes the temp images, frees bitmaps and opens VisitorCheckedInNewFragment, or
     * VisitorProfileFragment with the visitor id in edit mode.
     */
    private void showCheckInResultDialog(String status, String visitorName) {
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(customView);
        dialogBuilder.setCancelable(false);
        Button btnOk = (Button) customView.findViewById(R.id.btn_ok);
        TextView txtMessage = (TextView) customView.findViewById(R.id.tv_msg);
        ImageView imgPhoto = (ImageView) customView.findViewById(R.id.img_photo);
        LinearLayout layoutRoot = (LinearLayout) customView.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            String text;
            // "I" uses the edited text in edit mode and the checked-in text otherwise, with the
            // visitor name put in; "R" uses the decline text and error icon; anything else shows
            // no text.
            if (status.equals("I")) {
                String template = callerTag.equals("vstPrfFrg")
                        ? getResources().getString(R.string.txt_visitor_edited)
                        : getResources().getString(R.string.txt_visitor_checked_in);
                text = template.replace("[visitor_name]", visitorName);
            } else if (status.equals("R")) {
                text = getResources().getString(R.string.txt_decline_add_walkin);
                imgPhoto.setImageResource(R.drawable.icn_error);
            } else {
                text = "";
            }
            txtMessage.setText(text);
        } catch (Exception e) {
            Log.e("RegisterWalkInVisitorNew4", "" + e.getMessage());
        }
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The toolbar is set up again as the support action bar before the next fragment
                // takes over; onCreateView hid the action bar.
                setupToolbar();
                deleteTempImages();
                recycleBitmaps();

                Fragment nextFragment = new VisitorCheckedInNewFragment();
                if (callerTag.equals("vstPrfFrg")) {
                    nextFragment = new VisitorProfileFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("caller", "CheckInVisitor");
                    bundle.putString("ID", accessCode);
                    nextFragment.setArguments(bundle);
                }

                FragmentTransaction transaction;
                // The two QR-scan callers skip popBackStackTo(0) and the
                // addToBackStack("RegisterWalkInVisitorNew4") step.
                if (!callerTag.equals("ScanQRcodeFragment") && !callerTag.equals("ScanQRcodeFragment2")) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    popBackStackTo(0);
                    transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.frame_container, nextFragment);
                    transaction.hide(RegisterWalkInVisitorNew4.this);
                    transaction.addToBackStack("RegisterWalkInVisitorNew4");
                } else {
                    transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, nextFragment);
                    transaction.hide(RegisterWalkInVisitorNew4.this);
                }
                transaction.commit();
            }
        });
    }

    private void connectToNearbyOrScan(String cardNo, String mode, String visitorName, String hostId) {
        if (nearbyAdapter.getCount() != 0) {
            findAndConnect(cardNo, mode, visitorName, hostId);
        } else {
            startScan(cardNo, mode, visitorName, hostId);
        }
    }


    private static final long SCAN_DURATION = 5000L;
    /**
     * setScanning adds NEXT_SEARCH_INTERVAL per retry and allows MAX_SEARCH_RETRY retries. The
     * scan periods are therefore 5000, 6000 and 7000 ms, about 18 seconds before GATE_NOT_FOUND,
     * within the 24-second hang timer.
     */
    private static final long NEXT_SEARCH_INTERVAL = 1000L;
    private static final int MAX_SEARCH_RETRY = 2;
    /**
     * Both capture codes (1 and 4) open the camera and both write to a timestamped img_ file. Codes 2
     * and 5 open the gallery picker instead.
     */
    private static final int REQUEST_CAPTURE_FRONT =1;
    private static final int REQUEST_CAPTURE_BACK =4;
    private int pendingOpCode;

    /**
     * Lock connect dispatch. It returns at once when a device is already connected. Otherwise it
     * marks the manager as connecting, which onMa300Connected clears again, and picks the MA300,
     * IX8, BIO_SWITCH or default path by selectedDevice's type.
     */
    private void connectDevice(String password, String connectionMode) {
        if (bluetoothManager2.getConnectedDevice() != null) {
            return;
        }
        bluetoothManager2.setConnecting(true);
        switch (selectedDevice.getDeviceType()) {
            case MA300:
                connectMa300(connectionMode);
                break;
            case IX8:
                connectDevice();
                break;
            case BIO_SWITCH:
                BtSwitchBusiness.connect(getActivity(), selectedDevice, connectionMode, operateCallBack);
                break;
            default:
                connectDevice(password, connectionMode, selectedDevice);
        }
    }

    /**
     * The code argument goes to MA300ConnectAsyncTask with selectedDevice, and the result goes to
     * onMa300Connected.
     */
    private void connectMa300(String vcode) {
        new MA300ConnectAsyncTask(this.getActivity(), selectedDevice, vcode) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onMa300Connected(result);
            }
        }.execute();
    }

    /**
     * Shared completion for the lock connect paths. The connecting flag is cleared whatever the
     * outcome; only success goes on to verifyUser, and a failure adds no message here.
     */
    private void onMa300Connected(boolean result) {
        bluetoothManager2.setConnecting(false);
        if (result) {
            verifyUser();
        }
    }

    // Pops the fragment back stack back to the given entry
    private void popBackStackTo(int index) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // With entries present, popping entry index inclusively removes it and every entry above
        // it, so index 0 empties the stack; an empty stack is left alone.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(index).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Success posts 6688, which ControlFrgHandler ignores, and schedules 8787, which drops the
     * lock connection five seconds later; the searching dialog is then replaced by the result
     * dialog. Failure posts -6688, which runs onOpenDoorFailed.
     */
    private void onGateBindResult(boolean success) {
        if (success) {
            controlHandler.obtainMessage(6688).sendToTarget();
            controlHandler.sendMessageDelayed(controlHandler.obtainMessage(8787), 5000);
            dialog.dismiss();
            showResultDialog(mode, enteredVisitorName);
        } else {
            controlHandler.obtainMessage(-6688).sendToTarget();
        }
    }


    /**
     * With enable true it schedules the retry check after scanDurationMs and starts the scanner
     * for this API level. With enable false it stops a running scan, skipping the scanner call
     * while the adapter is off.
     */
    private void setScanning(boolean enable) {
        if (enable) {
            Log.d(RegisterWalkInVisitorNew4.class.getSimpleName(), "scanning, scan period: " + scanDurationMs);
            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // When the delayed check finds the scan still running, the device was not seen
                    // in this period. It restarts with a longer period, or after MAX_SEARCH_RETRY
                    // retries it stops, cleans up and shows GATE_NOT_FOUND.
                    if (isScanning) {
                        if (retryCount < MAX_SEARCH_RETRY) {
                            retryCount++;
                            scanDurationMs += NEXT_SEARCH_INTERVAL;
                            Log.d(RegisterWalkInVisitorNew4.class.getSimpleName(), "retry search count: " + retryCount);
                            if (!searchCancelled) {
                                setScanning(false);
                            }
                            setScanning(true);
                        } else {
                            if (!searchCancelled) {
                                setScanning(false);
                            }

                            // close dialog
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            cancelHangTimer();
                            resetTimeout();

                            if (receiverRegistered) {
                                Log.d(RegisterWalkInVisitorNew4.class.getSimpleName(), "unregister gatt from service connection timeout timer");
                                getActivity().unregisterReceiver(gattStateReceiver);
                                receiverRegistered = false;
                            }
                            if (serviceBound) {
                                Log.d(RegisterWalkInVisitorNew4.class.getSimpleName(), "unbind service from service connection timeout timer");
                                getActivity().unbindService(bleServiceConnection);
                                serviceBound = false;
                            }
                            showDoorStatusDialog("GATE_NOT_FOUND", deviceAddress);
                        }
                    }
                }
            }, scanDurationMs);

            // isScanning is set before the scanner starts; the retry runnable posted above and the
            // stop branch read it.
            isScanning = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                if (bleScanner != null) {
                    bleScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
            }

            return;
        }

        if (isScanning) {
            Log.d(RegisterWalkInVisitorNew4.class.getSimpleName(), "stop scanning");
            isScanning = false;
            // Stopping the scanner is skipped while Bluetooth is off; isScanning is already
            // cleared either way.
            if (bluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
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
     * Unlike captureImage, there is no permission check and no capturing dialog here. onResume,
     * onActivityResult and onRequestPermissionsResult call it once the permissions are known to be
     * granted.
     */
    private void pickOrCaptureImage(int imageType) {
        switch (imageType) {
            case REQUEST_CAPTURE_FRONT:
            case REQUEST_CAPTURE_BACK:
                Intent captureImg = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // imageId is the launch time formatted as yyyyMMddHHmmss. onActivityResult finds
                // the photo by the same img_<imageId>.jpg name, so it must run its file lookup
                // before saveBitmapToGallery overwrites imageId.
                imageId = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTimeInMillis());
                File photo = new File(Environment.getExternalStorageDirectory(), "img_" + imageId + ".jpg");
                // The authority has to match a FileProvider the app declares; getUriForFile throws
                // IllegalArgumentException otherwise.
                captureImg.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider
                        .getUriForFile(getActivity(), "com.ixririx.pruksa.provider", photo));
                startActivityForResult(captureImg, imageType);
                CommonUtilities.cameraLaunched = true;
                break;
            case 2:
            case 5:
                startActivityForResult(new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), imageType);
                break;
            default:
                return;
        }

        // Set after both camera and gallery launches; an unknown code returns before it.
        CommonUtilities.imageRequestLaunched = true;
    }


    private EditText mobileEditText;


    String errorMessage;



    JSONArray dataArray;
    private String accessCode;
    private String profileVisitorName;

    private String profileMobile;
    private String profileGender;
    private Button saveButton;
    private int connectionState;
    private TextView fragmentNameText = null;
    private String profileIdPhoto;


    private int retryDelay;
    private TextInputLayout carPlateLayout = null;
    private TextView idLabel;




    private int scanTimeout;

    private String profileCarPlate;




    private String profileIdNumber;
    private String selectedIdType;




    private boolean cameraRequested = false;
    InputStream inputStream;
    OutputStream outputStream;

    private String qrVisitorToken;
    private String contactRequired;
    private String genderEnabled;
    private int scanCount;
    private int rssiThreshold;
    BluetoothAdapter bluetoothAdapter2 = null;
    ArrayList<BluetoothDevice> bluetoothDeviceList;

    private String profileExtraFieldsJson;

    /**
     * Also creates accountSettings, which onCreate, applyAccountSettings, setupPassSpinner and the
     * button handlers use afterwards, so onCreate must call this first. Each of the six OCR values
     * must be present as an Integer, because the (int) casts unbox them.
     */
    private void loadOcrSettings() {
        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());

        HashMap<String, Object> settings = accountSettings.getOcrSettings();
        pendingOpCode = (int) settings.get("width_ocr");
        connectionState = (int) settings.get("height_ocr");
        retryDelay = (int) settings.get("left_ocr");
        scanTimeout = (int) settings.get("top_ocr");
        scanCount = (int) settings.get("right_ocr");
        rssiThreshold = (int) settings.get("bottom_ocr");

        Log.d(RegisterWalkInVisitorNew4.class.getSimpleName(),
                "(from setting)\n" +
                        "width: " + pendingOpCode + "\n" +
                        "height: " + connectionState + "\n" +
                        "left: " + retryDelay + "\n" +
                        "top: " + scanTimeout + "\n" +
                        "right: " + scanCount + "\n" +
                        "bottom: " + rssiThreshold);
    }



    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    /**
     * Buttonless and non-cancelable, so only code can close it: the OCR task, the deferred timer
     * in onActivityResult, the exception catch there, or a cancelled activity result, each through
     * dismissDialog.
     */
    private void showCapturingDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_no_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView dialogIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        TextView dialogMsg = (TextView) dialogView.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
        }

        try {
            dialogIcon.setImageResource(R.drawable.icon_alert);
            dialogMsg.setText(getResources().getString(R.string.txt_capturing_data));
        } catch (Exception e) {
            Log.e(RegisterWalkInVisitorNew4.class.getSimpleName(), "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Try Again only opens showResultDialog, whose unlock button reruns processAccessDevices.
     */
    private void showConnectionFailedDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView dialogIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView dialogMsg = (TextView) dialogView.findViewById(R.id.tv_msg);

        okButton.setAllCaps(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            dialogIcon.setImageResource(R.drawable.icn_error);
            dialogTitle.setTypeface(Typeface.DEFAULT_BOLD);
            dialogTitle.setText(getResources().getString(R.string.txt_connection_failed));
            dialogMsg.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            okButton.setText(getResources().getString(R.string.txt_try_again));
        } catch (Exception e) {
            Log.e(RegisterWalkInVisitorNew4.class.getSimpleName(), "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showResultDialog(mode, enteredVisitorName);
            }
        });
    }

    /**
     * Safe to call with no timer yet, and cancelling a timer that already finished has no effect.
     */
    private void cancelHangTimer() {
        Log.d(RegisterWalkInVisitorNew4.class.getSimpleName(), "cancel hang timer");
        if (hangTimer != null) {
            hangTimer.cancel();
        }
    }


    /**
     * QR-scan step after the blacklist check, also reached after a QR edit save. A blank pass
     * becomes "" before sending, and allowCheckIn is set to false once the request starts. Without
     * network or a reachable host, it closes the progress dialog and shows the matching message.
     */
    private void startCheckIn() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                if (TextUtils.isEmpty(email)) {
                    email = "";
                }
                new checkInVisitorTask(apiCheckInVisitor2, userToken, accessCode, email, qrVisitorToken).execute();
                CommonUtilities.allowCheckIn = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(),  errMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
        }
    }



    /**
     * Creates Tess, Tess/tessdata and Tess/imgs on external storage and copies each bundled file
     * that is not yet present. onCreate runs it before the OCR reader is first created in
     * getOCRTask.
     */
    private void prepareTessData(){
        File dir = new File(android.os.Environment.getExternalStorageDirectory(),"Tess");

        File tessdata = new File(Environment.getExternalStorageDirectory()+"/Tess", "tessdata");
        File imgs = new File(Environment.getExternalStorageDirectory()+"/Tess", "imgs");
        File eng = new File(Environment.getExternalStorageDirectory()+"/Tess/tessdata", "eng.traineddata");
        File num = new File(Environment.getExternalStorageDirectory()+"/Tess/tessdata", "num.traineddata");
        File ocr = new File(Environment.getExternalStorageDirectory()+"/Tess/tessdata", "ocrimg.traineddata");
        File ocrb = new File(Environment.getExternalStorageDirectory()+"/Tess/tessdata", "ocrb.traineddata");
        File tha = new File(Environment.getExternalStorageDirectory()+"/Tess/tessdata", "tha.traineddata");
        File ocrimg = new File(Environment.getExternalStorageDirectory()+"/Tess/imgs", "ocrimgimg.jpg");
        new File(Environment.getExternalStorageDirectory()+"/Tess/tessdata", "egyptchar.traineddata");
        new File(Environment.getExternalStorageDirectory()+"/Tess/tessdata", "egyptnum.traineddata");

        if(!dir.exists()){
            dir.mkdirs();
        }
        if(!tessdata.exists()){
            tessdata.mkdirs();
        }
        if(!imgs.exists()){
            imgs.mkdirs();
        }

        if(!eng.exists()){
            copyRawResource(R.raw.eng,"eng.traineddata");
        }
        if(!num.exists()){
            copyRawResource(R.raw.num,"num.traineddata");
        }

        if(!ocr.exists()){
            copyRawResource(R.raw.ocr,"ocr.traineddata");
        }

        if(!ocrb.exists()){
            copyRawResource(R.raw.ocrb,"ocrb.traineddata");
        }

        if(!tha.exists()){
            copyRawResource(R.raw.tha,"tha.traineddata");
        }

        if(!ocrimg.exists()){
            copyRawResource(R.raw.ocrimg,"ocr.jpg");
        }
    }

    /**
     * Removes the card and head images saved through saveBitmapToGallery. A path that is null,
     * empty or the text "null" is skipped, and the deletion finishes later in the media scan
     * callback.
     */
    private void deleteTempImages(){
        if(frontImagePath != null && !frontImagePath.equals("null") && !TextUtils.isEmpty(frontImagePath)) {
            File photo = new File(frontImagePath);
            deleteScannedImage(getActivity(), frontImagePath, photo);
        }

        if(backImagePath != null && !backImagePath.equals("null") && !TextUtils.isEmpty(backImagePath)) {
            File photo2 = new File(backImagePath);
            deleteScannedImage(getActivity(), backImagePath, photo2);
        }
    }





    /**
     * Edit mode for "vstPrfFrg". It swaps Check In for Save, shows the car plate field and fills
     * the fields from the profile values onCreate read. contactRequired and genderEnabled must
     * already be set by applyAccountSettings, which onCreateView runs earlier.
     */
    private void fillFormForEdit(){
        fragmentNameText.setText(getResources().getString(R.string.txt_action_edit));
        submitButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);
        carPlateLayout.setVisibility(View.VISIBLE);

        // addressEdit is the car plate field (edt_car_plate), as bindViews assigns it.
        if(profileCarPlate  != null)
            addressEdit.setText(profileCarPlate);


        if(profileVisitorName  != null)
            nameEditText.setText(profileVisitorName);


        if(profileIdNumber  != null) {
            // The ID label is shown because the field already has text.
            idNumberInput.setText(profileIdNumber);
            idLabel.setVisibility(View.VISIBLE);
        }

        if(contactRequired .equals("Y")){
            if(profileMobile != null ){
                // A number with "+" is linked to the country picker before being set, so the
                // picker receives the full number; any other number is set as is.
                if(profileMobile.contains("+")){
                    countryCodePicker.registerCarrierNumberEditText(mobileEditText);
                    mobileEditText.setText(profileMobile);
                    countryCodePicker.setFullNumber(mobileEditText.getText().toString());
                }
                else
                    mobileEditText.setText(profileMobile);
            }
        }

        if(genderEnabled  .equals("Y")){
            if(profileGender != null ){
                switch (profileGender){
                    case "M" :
                        // Gender "M" selects item 1, "F" item 2, and any other value the
                        // placeholder.
                        genderSpinner.setSelection(1);
                        break;
                    case  "F":
                        genderSpinner.setSelection(2);
                        break;
                    default:
                        genderSpinner.setSelection(0);
                        break;
                }
            }
        }


        // The stored ID photo URL is loaded into the preview and the add photo prompt is hidden.
        // No local file is made here, so frontImagePath stays as it was.
        if(profileIdPhoto  != null) {
            imageLoader.displayImage(profileIdPhoto, idLicenseImage);
            addPhotoLayout.setVisibility(View.GONE);
            cameraImage.setVisibility(View.VISIBLE);
        }

        if(profileExtraFieldsJson  != null){
            // In edit mode parseExtraFields reads profileExtraFieldsJson.
            extraFieldList = parseExtraFields();
            if(extraFieldList!= null && extraFieldList.size()  > 0){
                addExtraFields();
            }
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Listeners are detached before close so no reader event reaches a fragment being torn
        // down. onDestroyView does the same, so the reader is released on either path.
        if (myIdReader != null) {
            myIdReader.setPermissionListener(null);
            myIdReader.setStateListener(null);
            myIdReader.close();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (myIdReader != null) {
            myIdReader.setPermissionListener(null);
            myIdReader.setStateListener(null);
            myIdReader.close();
        }


        Log.d(RegisterWalkInVisitorNew4.class.getSimpleName(), "destroy view");
    }








    @Override
    public void onResume() {
        super.onResume();
        // cameraRequested is set when the user goes to app settings; coming back with the camera
        // granted relaunches the capture with code 1.
        if (cameraRequested && android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), cameraPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
            pickOrCaptureImage(REQUEST_CAPTURE_FRONT);
        }
    }

    String[] cameraPermissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private ImageView cameraImage,idLicenseImage;


    private ArrayList<HashMap<String, Object>> extraFieldList = new ArrayList<>();

    ImageLoader imageLoader = ImageLoader.getInstance();

    private SharedPreferences.Editor prefsEditor;
    private String autoFillFlag;
    String combinedText = "";
    String companyValue;
    private boolean icHeadCropped = false;
    private boolean isFaceCaptured = false;
    private boolean isCameraActive = false;
    private String imageId = "";
    private String extraFieldsJson;
    private ArrayList<HashMap<String, Object>> profileExtraFieldList = new ArrayList<>();
    private String cardFlag = "";
    private SharedPreferences prefs;
    private br_reader cardReader;
    Boolean requestSuccess;
    private String holderName;
    InputStream imageStream;

    /**
     * Returns a new bitmap of the same size with the text drawn in white serif, rotated -20
     * degrees about an anchor near the lower left. The size depends on screen density and card
     * state. At 265 dpi or less it follows documentType and the crop flags; above 265 and up to
     * 500 dpi it follows cardFlag, backImagePath and the notice length. Above 500 dpi no size is
     * set and Paint keeps its default.
     */
    public Bitmap drawTextOnBitmap(Bitmap bitmap, String text) {

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Log.d("RegisterWalkInVisitorNew4", "w: " + w + " h: " + h);

        Bitmap result = Bitmap.createBitmap(w, h, bitmap.getConfig());

        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, null);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.SERIF);

        int getDensity = getResources().getDisplayMetrics().densityDpi;

        float textSize = 0;

        // For example, at 240 dpi a passport gets 85 sp. An IC with a head crop gets 65 sp when
        // companyValue has at most 14 characters and 40 sp when longer, and a license with a face
        // crop the same. Every other case gets 70 sp.
        if(getDensity <= 265) {

            if(documentType.equals("PASSPORT")) {
                textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 85, getResources().getDisplayMetrics());
            } else if(documentType.equals("IC") && icHeadCropped) {
                if(companyValue.length() <= 14) {
                    textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 65, getResources().getDisplayMetrics());
                } else {
                    textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, getResources().getDisplayMetrics());
                }
            } else if (documentType.equals("LICENSE") && isFaceCaptured) {
                if(companyValue.length() <= 14) {
                    textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 65, getResources().getDisplayMetrics());
                } else {
                    textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, getResources().getDisplayMetrics());
                }
            } else {
                textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 70, getResources().getDisplayMetrics());
            }
            paint.setTextSize(textSize);
        } else if (getDensity <= 500 && getDensity > 330) {

            if(cardFlag.equals("N") || backImagePath == null) {
                textSize = 7;
            } else {
                if (companyValue.length() > 14) {
                    textSize = 17;
                } else {
                    textSize = 25;
                }
            }
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics());
            paint.setTextSize(textSize);
        } else if (getDensity <= 330 && getDensity > 265) {

            if(cardFlag.equals("N") || backImagePath == null) {
                textSize = 11;
            } else {
                if (companyValue.length() > 14) {
                    textSize = 10;
                } else {
                    textSize = 16;
                }
            }
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics());
            paint.setTextSize(textSize);
        }


        paint.setAntiAlias(true);
        paint.setUnderlineText(false);

        canvas.save();

        // Integer division happens before the float multiply. For w = 1000, w / 16 is 62 and x is
        // 62 × 1.3 = 80.6; for h = 640, y is 40 × 12 = 480.
        float x = w / 16 * 1.3f;
        float y = h / 16 * 12;

        // Every drawText below happens under this rotation about (x, y); restore at the end undoes
        // it on the canvas.
        canvas.rotate(-20, x, y);

        paint.setStyle(Paint.Style.FILL);

        // A bitmap exactly 330 px wide always uses x = w / 16 × 3 at the anchor's y, whatever the
        // other flags are.
        if(w == 330) {
            canvas.drawText(text, w / 16 * 3, y, paint);
        } else {
            // Low-density OCR captures with a head crop of the chosen type draw lower (17/23 of
            // the height) than those without (15/23). Non-OCR captures use their own position per
            // density; everything else draws at the anchor.
            if(getDensity <= 265 && cardFlag.equals("Y")) {

                if ((documentType.equals("IC") && icHeadCropped) || (documentType.equals("LICENSE") && isFaceCaptured) || (documentType.equals("PASSPORT") && isCameraActive)) {
                    canvas.drawText(text, w / 16 * 2.5f, h / 23 * 17, paint);
                } else {
                    canvas.drawText(text, w / 9 * 2.5f, h / 23 * 15, paint);
                }

            } else if(getDensity <= 265 && cardFlag.equals("N")) {
                canvas.drawText(text, w / 19 * 3.5f, h / 23 * 16, paint);
            } else if (getDensity > 265 && cardFlag.equals("N")) {
                canvas.drawText(text, w / 16 * 1.3f, h / 16 * 10, paint);
            } else if (getDensity > 265 && cardFlag.equals("Y")){
                canvas.drawText(text, x, y, paint);
            } else {
                canvas.drawText(text, x, y, paint);
            }
        }

        canvas.restore();

        return result;
    }

    /**
     * Inserts the bitmap into the MediaStore images table as img_<timestamp>.jpg and returns its
     * content Uri; getPathFromUri turns that into the file path uploaded later. It also overwrites
     * imageId, and a null bitmap returns null.
     */
    public Uri saveBitmapToGallery(Context context, Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 20, bytes);
            SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss");
            Calendar cal = Calendar.getInstance();
            imageId = s.format(cal.getTimeInMillis());
            String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "img_" + imageId + ".jpg", null);
            return Uri.parse(path);
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reader setup runs before the views exist and is wrapped in a catch-all, so a reader
        // failure does not stop the form from building.
        View rootView = inflater.inflate(R.layout.fragment_reg_walkin_visitor_new4, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        try {
            UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            prefs = getActivity().getSharedPreferences("SettingPrefs", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();

            Boolean getSavedReader = prefs.getBoolean("saveReader", false);
            Log.d("RegisterWalkInVisitorNew4", "usb here");
            if(getSavedReader) {
                // readerType is stored one-based, so subtracting 1 gives the index
                // handleReaderAction uses: 0 for the MyID USB reader, 1 for the ft_reader USB
                // path, 2 for Bluetooth. Only index 0 is prepared here.
                int getReaderType = prefs.getInt("readerType", 0) - 1;
                Log.d("RegisterWalkInVisitorNew4", "getSavedReader :" + getReaderType);
                if (getReaderType == 0) {
                    myIdReader = new MyID();
                    Log.d("RegisterWalkInVisitorNew4", "reader here");
                    if (!deviceList.isEmpty()) {
                        // ask for permission on the last attached USB device
                        Iterator<UsbDevice> deviceIterator = usbManager.getDeviceList().values().iterator();
                        // The loop leaves the last device in iteration order; permission is
                        // requested only when one exists.
                        UsbDevice deviceForPermission = null;
                        while (deviceIterator.hasNext()) {
                            deviceForPermission = deviceIterator.next();
                        }
                        if(deviceForPermission != null) {
                            Log.d("RegisterWalkInVisitorNew4", "request permission");
                            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent("com.android.example.USB_PERMISSION"), 0);
                            usbManager.requestPermission(deviceForPermission, mPermissionIntent);
                        }
                    }
                    // initReader registers the listeners and opens the reader whether or not a USB
                    // device was listed.
                    initReader();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The order matters: views are bound first; both option arrays exist before
        // populateFromBundle reads them; the account flags are loaded before prefillVisitorDetails
        // and fillFormForEdit use them.
        bindViews(rootView);
        setupGenderSpinner();
        setupIdTypeSpinner();
        setupViews();
        setupPassSpinner();
        populateFromBundle();
        applyAccountSettings();
        prefillVisitorDetails();
        loadCategoryPreferences();

        // QR callers skip the extra fields and the edit fill.
        if (!callerTag.equalsIgnoreCase("ScanQRcodeFragment2") && !callerTag.equalsIgnoreCase("ScanQRcodeFragment")) {
            if (profileExtraFieldList != null && profileExtraFieldList.size() > 0 && !callerTag.equals("vstPrfFrg")) {
                // autoFillFlag and extraFieldsJson have no initial value, so the setup calls above
                // must set them before this check. extraFieldsJson is compared with the literal text
                // "null".
                if(!autoFillFlag.equals("Y") || extraFieldsJson.equals("null")) {
                    addProfileExtraFields();
                }
            }

            if (callerTag.equals("vstPrfFrg")) {
                fillFormForEdit();
            }
        }

        return rootView;
    }

    /**
     * Reads the _data column of the first row to turn a content Uri into a file path. A null Uri
     * returns null, and the cursor is closed in finally even when the read throws.
     */
    public String getPathFromUri(Uri uri) {
        if (uri != null) {
            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
            try {
                cursor.moveToFirst();
                return cursor.getString(cursor.getColumnIndex("_data"));
            } finally {
                cursor.close();
            }
        }
        return null;
    }
    private EditText idNumberInput;
    Bitmap documentBitmap, headBitmap;
    String bluetoothMessageText;
    private int idOcrType;
    private int licenseOcrType;
    private String icPrefName, cropPrefIcKey, licensePrefName, cropPrefLicenseKey;
    /**
     * Passed to getOCRTask as its frontSide argument; nothing here assigns it after
     * initialisation, so it stays false.
     */
    private boolean isNfcEnabled = false;

    /*Preference for passport crop*/
    private String passportPrefName = "sharedPrefPassport",  passportCropPrefName = "shareCropPrefPassport";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data);
        getActivity();
        // Codes 1 and 4 are camera captures, 2 and 5 gallery picks, and 3 a result carrying name,
        // gender and ID extras. Codes 101 and 103 are handled in the else branches below, so only
        // when the result is not RESULT_OK, as when returning from the settings screen. Any other
        // non-OK result closes the capturing dialog only when it was a cancel.
        if ( resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 || requestCode == 4) {
                // The camera wrote img_<imageId>.jpg into the external storage root, and the loop
                // finds that entry. If none matches, imgFolder stays the root directory and
                // decodeFile returns null.
                File imgFolder = new File(Environment.getExternalStorageDirectory().toString());
                File[] files = imgFolder.listFiles();
                for(File temp : files != null ? files : new File[0]){
                    if(temp.getName().equals("img_" + imageId + ".jpg")){
                        imgFolder = temp;
                        break;
                    }
                }


                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = false;//make it false to don't resize original image
                    // RGB_565 uses two bytes per pixel instead of four, halving the memory of the
                    // full-size capture.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inDither = true;
                    Bitmap bitmap;
                    bitmap = BitmapFactory.decodeFile(imgFolder.getAbsolutePath(), options);
                    bluetoothMessageText = imgFolder.getAbsolutePath();
                    Log.d("RegisterWalkInVisitorNew4", "onMyResult: " + imgFolder.getAbsolutePath());
                    cardBitmap = ExifUtils.rotateBitmap(imgFolder.getAbsolutePath(), bitmap);

                    switch (documentType) {
                        case "IC":
                            // Crop values come from the preferences picked by
                            // loadCategoryPreferences. The defaults 0 to 7 mean the card was never
                            // cropped: the crop runs only if one of the first six values differs
                            // from its default.
                            SharedPreferences sharedPref = getContext().getSharedPreferences(selectedIcPref, Context.MODE_PRIVATE);
                            float icImageLeft = sharedPref.getFloat("image_ic", 0);
                            float icImageTop = sharedPref.getFloat("image_ic1", 1);
                            float icImageRight = sharedPref.getFloat("image_ic2", 2);
                            float icImageBottom = sharedPref.getFloat("image_ic3", 3);

                            float icTextPositionX = sharedPref.getFloat("image_ic4", 4);
                            float icTextPositionY = sharedPref.getFloat("image_ic5", 5);
                            float icTextSizeImage = sharedPref.getFloat("image_ic6", 6);
                            float imageIcTextColor = sharedPref.getFloat("image_ic7", 7);

                            int iLeft = Math.round(icImageLeft);
                            int iTop = Math.round(icImageTop);
                            int iRight = Math.round(icImageRight);
                            int iBottom = Math.round(icImageBottom);
                            int itextPosx = Math.round(icTextPositionX);
                            int itextPosY = Math.round(icTextPositionY);
                            int iTextSize = Math.round(icTextSizeImage);
                            int iTextColor = Math.round(imageIcTextColor);

                            if (iLeft != 0 || iTop != 1 || iRight != 2 || iBottom != 3 || itextPosx != 4 || itextPosY != 5) {//will proceed only when user crop card
                                // x = left, y = top, width = right - left, height = image_ic5
                                // minus image_ic3. For example, left 40, top 100, right 1000,
                                // image_ic3 200 and image_ic5 800 give a 960 × 600 region at (40,
                                // 100). A region outside the capture makes createBitmap throw, and
                                // the catch below closes the dialog.
                                documentBitmap = Bitmap.createBitmap(cardBitmap, iLeft, iTop, (iRight - iLeft), (itextPosY - iBottom));
                                Uri icImageUri = saveBitmapToGallery(getContext(), documentBitmap);
                                // The cropped card becomes frontImagePath, uploaded as
                                // identityPhoto1 and later removed by deleteTempImages.
                                frontImagePath = new File(getPathFromUri(icImageUri)).toString();

                                Log.d("RegisterWalkInVisitorNew4", "onMyResult16"+frontImagePath);

                                /*crop id head*/
                                SharedPreferences sharedPrefCropIc = getContext().getSharedPreferences(selectedIcCropPref, Context.MODE_PRIVATE);
                                float icHeadLeft = sharedPrefCropIc.getFloat("image_head_ic", 0);
                                float icHeadTop = sharedPrefCropIc.getFloat("image_head_ic1", 1);
                                float icHeadRight = sharedPrefCropIc.getFloat("image_head_ic2", 2);
                                float icHeadBottom = sharedPrefCropIc.getFloat("image_head_ic3", 3);

                                float icHeadTextPositionX = sharedPrefCropIc.getFloat("image_head_ic4", 4);
                                float icHeadTextPositionY = sharedPrefCropIc.getFloat("image_head_ic5", 5);
                                float icHeadTextSizeImage = sharedPrefCropIc.getFloat("image_head_ic6", 6);
                                float icHeadTextColor = sharedPrefCropIc.getFloat("image_head_ic7", 7);

                                int iHeadLeft = Math.round(icHeadLeft);
                                int iHeadTop = Math.round(icHeadTop);
                                int iHeadRight = Math.round(icHeadRight);
                                int iHeadBottom = Math.round(icHeadBottom);
                                int iHeadTextPosx = Math.round(icHeadTextPositionX);
                                int iHeadTextPosY = Math.round(icHeadTextPositionY);
                                int iHeadTextSize = Math.round(icHeadTextSizeImage);
                                int iHeadTextColor = Math.round(icHeadTextColor);

                                // The head is cut from the cropped card, not the full capture,
                                // using the same width and height rule. It becomes backImagePath,
                                // uploaded as visitorPhoto1, and icHeadCropped tells
                                // drawTextOnBitmap which size and position to use.
                                headBitmap = Bitmap.createBitmap(documentBitmap, iHeadLeft, iHeadTop, (iHeadRight - iHeadLeft), (iHeadTextPosY - iHeadBottom));
                                Uri headImageUri = saveBitmapToGallery(getContext(), headBitmap);
                                icHeadCropped = true;
                                backImagePath = new File(getPathFromUri(headImageUri)).toString();
                                Log.d("RegisterWalkInVisitorNew4", "onMyResult17: " + backImagePath);
                            } else {
                                // Without stored crop values the whole capture is saved as the
                                // identity image, no head image is made and backImagePath stays as
                                // showIdTypeDialog left it.
                                Uri cardImageUri = saveBitmapToGallery(getContext(), cardBitmap);
                                icHeadCropped = false;
                                frontImagePath = new File(getPathFromUri(cardImageUri)).toString();
                            }

                            break;
                        case "LICENSE":
                            // License crops follow the IC steps with the license preferences and
                            // set isFaceCaptured instead. Categories 3 and 4 have null license
                            // preference names.
                            SharedPreferences sharePref = getContext().getSharedPreferences(selectedLicensePref, Context.MODE_PRIVATE);
                            float licenseImageLeft = sharePref.getFloat("image_license", 0);
                            float licenseImageTop = sharePref.getFloat("image_license1", 1);
                            float licenseImageRight = sharePref.getFloat("image_license2", 2);
                            float licenseImageBottom = sharePref.getFloat("image_license3", 3);

                            float licenseTextPositionX = sharePref.getFloat("image_license4", 4);
                            float licenseTextPositionY = sharePref.getFloat("image_license5", 5);
                            float licenseTextSizeImage = sharePref.getFloat("image_license6", 6);
                            float imageLicenseTextColor = sharePref.getFloat("image_license7", 7);

                            int lLeft = Math.round(licenseImageLeft);
                            int lTop = Math.round(licenseImageTop);
                            int lRight = Math.round(licenseImageRight);
                            int lBottom = Math.round(licenseImageBottom);
                            int ltextPosx = Math.round(licenseTextPositionX);
                            int ltextPosY = Math.round(licenseTextPositionY);
                            int ltextSize = Math.round(licenseTextSizeImage);
                            int ltextColor = Math.round(imageLicenseTextColor);


                            if (lLeft != 0 || lTop != 1 || lRight != 2 || lBottom != 3 || ltextPosx != 4 || ltextPosY != 5) {//will proceed only when user crop card
                                documentBitmap = Bitmap.createBitmap(cardBitmap, lLeft, lTop, (lRight - lLeft), (ltextPosY - lBottom));
                                Uri licenseImageUri = saveBitmapToGallery(getContext(), documentBitmap);
                                frontImagePath = new File(getPathFromUri(licenseImageUri)).toString();
                                Log.d("RegisterWalkInVisitorNew4", "onMyResult3: " + frontImagePath);

                                /*crop license head pref*/
                                SharedPreferences sharedPrefCropLicense = getContext().getSharedPreferences(selectedLicenseCropPref, Context.MODE_PRIVATE);
                                float licenseHeadLeft = sharedPrefCropLicense.getFloat("image_head_license", 0);
                                float licenseHeadTop = sharedPrefCropLicense.getFloat("image_head_license1", 1);
                                float licenseHeadRight = sharedPrefCropLicense.getFloat("image_head_license2", 2);
                                float licenseHeadBottom = sharedPrefCropLicense.getFloat("image_head_license3", 3);

                                float licenseHeadTextPositionX = sharedPrefCropLicense.getFloat("image_head_license4", 4);
                                float licenseHeadTextPositionY = sharedPrefCropLicense.getFloat("image_head_license5", 5);
                                float licenseHeadTextSizeImage = sharedPrefCropLicense.getFloat("image_head_license6", 6);
                                float licenseHeadTextColor = sharedPrefCropLicense.getFloat("image_head_license7", 7);

                                int lHeadLeft = Math.round(licenseHeadLeft);
                                int lHeadTop = Math.round(licenseHeadTop);
                                int lHeadRight = Math.round(licenseHeadRight);
                                int lHeadBottom = Math.round(licenseHeadBottom);
                                int lHeadTextPosx = Math.round(licenseHeadTextPositionX);
                                int lHeadTextPosY = Math.round(licenseHeadTextPositionY);
                                int lHeadTextSize = Math.round(licenseHeadTextSizeImage);
                                int lHeadTextColor = Math.round(licenseHeadTextColor);//not using in crop

                                isFaceCaptured = true;
                                headBitmap = Bitmap.createBitmap(documentBitmap, lHeadLeft, lHeadTop, (lHeadRight - lHeadLeft), (lHeadTextPosY - lHeadBottom));
                                Uri headImageUri = saveBitmapToGallery(getContext(), headBitmap);
                                backImagePath = new File(getPathFromUri(headImageUri)).toString();
                                Log.d("RegisterWalkInVisitorNew4", "onMyResult5: " + backImagePath);
                            } else {
                                Uri cardImageUri = saveBitmapToGallery(getContext(), cardBitmap);
                                isFaceCaptured = false;
                                frontImagePath = new File(getPathFromUri(cardImageUri)).toString();
                            }

                            break;
                        case "PASSPORT":
                            // Passport preferences are fixed, not per category. Despite the
                            // variable names, image_passport is used as x and image_passport1 as
                            // y, the same order as the IC keys; the head crop reuses the same
                            // pairing.
                            SharedPreferences sharePassport = getContext().getSharedPreferences(passportPrefName, Context.MODE_PRIVATE);
                            float passportTop = sharePassport.getFloat("image_passport", 0);
                            float passportLeft = sharePassport.getFloat("image_passport1", 1);
                            float passportRight = sharePassport.getFloat("image_passport2", 2);
                            float passportBottom = sharePassport.getFloat("image_passport3", 3);

                            float passportTextPositionX = sharePassport.getFloat("image_passport4", 4);
                            float passportTextPositionY = sharePassport.getFloat("image_passport5", 5);
                            float passportTextSizeImage = sharePassport.getFloat("image_passport6", 6);
                            float imagePassportTextColor = sharePassport.getFloat("image_passport7", 7);

                            int pLeft = Math.round(passportTop);
                            int pTop = Math.round(passportLeft);
                            int pRight = Math.round(passportRight);
                            int pBottom = Math.round(passportBottom);
                            int ptextPosx = Math.round(passportTextPositionX);
                            int ptextPosY = Math.round(passportTextPositionY);
                            int ptextSize = Math.round(passportTextSizeImage);
                            int ptextColor = Math.round(imagePassportTextColor);

                            if (pLeft != 0 || pTop != 1 || pRight != 2 || pBottom != 3 || ptextPosx != 4 || ptextPosY != 5) {//crop part/whole
                                documentBitmap = Bitmap.createBitmap(cardBitmap, pLeft, pTop, (pRight - pLeft), (ptextPosY - pBottom));
                                Uri cardImageUri = saveBitmapToGallery(getContext(), documentBitmap);
                                frontImagePath = new File(getPathFromUri(cardImageUri)).toString();

                                /*crop passport head*/
                                SharedPreferences sharePassportCrop = getContext().getSharedPreferences(passportCropPrefName, Context.MODE_PRIVATE);
                                float passportHeadTop = sharePassportCrop.getFloat("image_head_passport", 0);
                                float passportHeadLeft = sharePassportCrop.getFloat("image_head_passport1", 1);
                                float passportHeadRight = sharePassportCrop.getFloat("image_head_passport2", 2);
                                float passportHeadBottom = sharePassportCrop.getFloat("image_head_passport3", 3);

                                float passportHeadTextPositionX = sharePassportCrop.getFloat("image_head_passport4", 4);
                                float passportHeadTextPositionY = sharePassportCrop.getFloat("image_head_passport5", 5);
                                float passportHeadTextSizeImage = sharePassportCrop.getFloat("image_head_passport6", 6);
                                float passportHeadTextColor = sharePassportCrop.getFloat("image_head_passport7", 7);

                                int pHeadTop = Math.round(passportHeadTop);
                                int pHeadLeft = Math.round(passportHeadLeft);
                                int pHeadRight = Math.round(passportHeadRight);
                                int pHeadBottom = Math.round(passportHeadBottom);
                                int pHeadTextPosx = Math.round(passportHeadTextPositionX);
                                int pHeadTextPosY = Math.round(passportHeadTextPositionY);
                                int pHeadTextSize = Math.round(passportHeadTextSizeImage);
                                int pHeadTextColor = Math.round(passportHeadTextColor);

                                headBitmap = Bitmap.createBitmap(documentBitmap, pHeadTop, pHeadLeft, (pHeadRight - pHeadTop), (pHeadTextPosY - pHeadBottom));
                                Uri headUri = saveBitmapToGallery(getContext(), headBitmap);
                                // isCameraActive marks a passport head crop for drawTextOnBitmap's
                                // position choice.
                                isCameraActive = true;
                                backImagePath = new File(getPathFromUri(headUri)).toString();
                            } else {
                                Uri cardImageUri = saveBitmapToGallery(getContext(), cardBitmap);
                                isCameraActive = false;
                                frontImagePath = new File(getPathFromUri(cardImageUri)).toString();
                            }

                            break;
                        default:

                            // An empty documentType, as when OCR is off, saves the whole capture.
                            Uri cardImageUri = saveBitmapToGallery(getContext(), cardBitmap);
                            frontImagePath = new File(getPathFromUri(cardImageUri)).toString();
                            break;
                    }

                    // Only code 4 updates the preview and runs OCR; a code 1 capture saves its
                    // images but changes nothing on screen.
                    if (requestCode == 4) {
                        // FIT_XY when OCR is on and a head image exists, otherwise CENTER_CROP.
                        if (!cardFlag.equals("N") && backImagePath != null ) {
                            idLicenseImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        } else {
                            idLicenseImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                        addPhotoLayout.setVisibility(View.GONE);
                        cameraImage.setVisibility(View.VISIBLE);

                        // A 10 ms CountDownTimer defers the spinner, OCR and preview work to a
                        // later main-thread callback; onTick does nothing.
                        new CountDownTimer(10, 10) {
                            public void onTick(long millisUntilFinished) {

                            }

                            public void onFinish() {
                                Log.d("RegisterWalkInVisitorNew4", "selected id  type: " + documentType);
                                // Replaces the ID type listener with one that sets the hint, label
                                // and cardTypeText for items 1 to 3, like setupIdTypeSpinner's.
                                idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                                        idNumberInput.setVisibility(View.VISIBLE);

                                        if (i == 1) {
                                            idNumberInput.setHint(getResources().getString(R.string.txt_driving_license_capital).toUpperCase());
                                            idLabel.setText(getResources().getString(R.string.txt_driving_license_capital).toUpperCase());
                                            cardTypeText = "LICENSE";
                                        } else if (i == 2) {
                                            idNumberInput.setHint(getResources().getString(R.string.txt_id_capital).toUpperCase());
                                            idLabel.setText(getResources().getString(R.string.txt_id_capital).toUpperCase());
                                            cardTypeText = "ID";

                                            idNumberInput.setInputType(InputType.TYPE_CLASS_TEXT);

                                            if (autoFillFlag.equalsIgnoreCase("Y")) {// if set auto fill id number
                                                idNumberInput.setText(previousIdentityNo);
                                            }
                                            return;
                                        } else if (i == 3) {
                                            idNumberInput.setHint(getResources().getString(R.string.txt_passport_capital).toUpperCase());
                                            cardTypeText = "PASSPORT";

                                        } else {
                                            return;
                                        }
                                        idNumberInput.setInputType(InputType.TYPE_CLASS_TEXT);
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> adapterView) {

                                    }
                                });

                                // IC selects item 2 (ID), LICENSE item 1 and PASSPORT item 3. With
                                // OCR on and a head image, getOCRTask reads the cropped card and
                                // the preview shows it with the watermark. The method returns
                                // before dismissDialog here because the OCR task closes the dialog
                                // when it finishes.
                                if (documentType.equals("IC")) {
                                    idTypeSpinner.setSelection(2);

                                    if (cardFlag.equalsIgnoreCase("Y")) {
                                        if (backImagePath != null) {
                                            getOCRTask ocrTask = new getOCRTask(documentBitmap, isNfcEnabled, selectedIcCardType);
                                            ocrTask.execute();

                                            documentBitmap = drawTextOnBitmap(documentBitmap, companyValue);
                                            idLicenseImage.setImageBitmap(documentBitmap);
                                            return;
                                        } else {
                                            // Without a head image, the full capture is scaled to
                                            // the preview size above 265 dpi and kept at capture
                                            // size at 265 dpi or below, then watermarked after the
                                            // branches.
                                            int whatDpi = getResources().getDisplayMetrics().densityDpi;

                                            if (whatDpi > 265) {
                                                cardBitmap = Bitmap.createScaledBitmap(cardBitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                                            } else {
                                                Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                            }
                                        }
                                    } else {
                                        int whatDpi = getResources().getDisplayMetrics().densityDpi;

                                        if (whatDpi > 265) {
                                            cardBitmap = Bitmap.createScaledBitmap(cardBitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                                        } else {
                                            Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                        }
                                    }
                                } else if (documentType.equals("LICENSE")) {

                                    idTypeSpinner.setSelection(1);

                                    if (cardFlag.equalsIgnoreCase("Y")) {
                                        if (backImagePath != null) {
                                            getOCRTask ocrTask = new getOCRTask(documentBitmap, isNfcEnabled, selectedLicenseCardType);
                                            ocrTask.execute();

                                            documentBitmap = drawTextOnBitmap(documentBitmap, companyValue);
                                            idLicenseImage.setImageBitmap(documentBitmap);
                                            return;
                                        } else {

                                            int whatDpi = getResources().getDisplayMetrics().densityDpi;

                                            if (whatDpi > 265) {
                                                cardBitmap = Bitmap.createScaledBitmap(cardBitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                                            } else {
                                                Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                            }
                                        }
                                    } else {
                                        int whatDpi = getResources().getDisplayMetrics().densityDpi;

                                        if (whatDpi > 265) {
                                            cardBitmap = Bitmap.createScaledBitmap(cardBitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                                        } else {
                                            Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                        }
                                    }
                                } else if (documentType.equals("PASSPORT")) {
                                    idTypeSpinner.setSelection(3);

                                    if (cardFlag.equalsIgnoreCase("Y")) {
                                        if (backImagePath != null) {
                                            getOCRTask ocrTask = new getOCRTask(documentBitmap, isNfcEnabled, CommonUtilities.PASSPORT_CARD_TYPE);
                                            ocrTask.execute();

                                            documentBitmap = drawTextOnBitmap(documentBitmap, companyValue);
                                            idLicenseImage.setImageBitmap(documentBitmap);
                                            return;
                                        } else {
                                            int whatDpi = getResources().getDisplayMetrics().densityDpi;

                                            if (whatDpi > 265) {
                                                cardBitmap = Bitmap.createScaledBitmap(cardBitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                                            } else {
                                                Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                            }
                                        }
                                    } else {
                                        int whatDpi = getResources().getDisplayMetrics().densityDpi;

                                        if (whatDpi > 265) {
                                            cardBitmap = Bitmap.createScaledBitmap(cardBitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                                        } else {
                                            Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                        }
                                    }
                                } else if (documentType.equals("")) { // no document type chosen
                                    int whatDpi = getResources().getDisplayMetrics().densityDpi;

                                    if (whatDpi > 265) {
                                        cardBitmap = Bitmap.createScaledBitmap(cardBitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                                    } else {
                                        Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                    }
                                } else {
                                    // Any documentType other than the four handled values returns
                                    // without drawing or closing the dialog.
                                    return;
                                }

                                // companyValue holds the usage notice set in applyAccountSettings.
                                cardBitmap = drawTextOnBitmap(cardBitmap, companyValue);
                                idLicenseImage.setImageBitmap(cardBitmap);

                                dismissDialog();
                            }
                        }.start();

                        // faceBitmap takes documentBitmap as it is now, before the deferred
                        // onFinish runs; the submit button only tests it for null to set
                        // photoAttached.
                        faceBitmap = documentBitmap;
                        Log.d("RegisterWalkInVisitorNew4", "identification " + faceBitmap);
                    }
                } catch (Exception e) {
                    dismissDialog();
                    e.printStackTrace();
                }
            } else if (requestCode == 2 || requestCode == 5) {
                // The gallery path is read from the _data column, decoded, rotated by ExifUtils
                // and scaled to the preview size. Only code 5 shows it with the watermark and
                // stores it in faceBitmap; code 2 decodes and scales it without using it further.
                Uri selectedImageUri = data.getData();

                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor c = getActivity().getContentResolver().query(selectedImageUri, filePath, null, null, null);
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(filePath[0]);
                String picturePath = c.getString(columnIndex);
                c.close();

                Bitmap thumbnail = (BitmapFactory.decodeFile(picturePath));
                Bitmap bitmap = ExifUtils.rotateBitmap(picturePath, thumbnail);

                bitmap = Bitmap.createScaledBitmap(bitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);

                Log.w("RegisterWalkInVisitorNew4", picturePath + "");
                if (requestCode == 5) {
                    Bitmap web = drawTextOnBitmap(bitmap, companyValue);
                    idLicenseImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    idLicenseImage.setImageBitmap(web);
                    addPhotoLayout.setVisibility(View.GONE);
                    cameraImage.setVisibility(View.VISIBLE);
                    faceBitmap = web;
                }
            } else if (requestCode == 3) {
                if (data != null) {
                    // Gender "L" selects item 1 and "P" item 2. The ID field gets a 15-character
                    // limit, which replaces the AllCaps filter from bindViews, and shows nric, or
                    // oldIC when nric is empty.
                    String name = data.getStringExtra("name");
                    String gender = data.getStringExtra("gender");
                    String nric = data.getStringExtra("nric");
                    String oldIC = data.getStringExtra("oldIC");

                    if (gender.equalsIgnoreCase("L")) {
                        genderSpinner.setSelection(1);
                    } else if (gender.equalsIgnoreCase("P")) {
                        genderSpinner.setSelection(2);
                    }

                    nameEditText.setText(name);

                    InputFilter[] FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(15);
                    idNumberInput.setFilters(FilterArray);
                    if (nric.equals("")) {
                        idNumberInput.setText(oldIC);
                    } else {
                        idNumberInput.setText(nric);
                    }
                    idNumberInput.setHint(getResources().getString(R.string.txt_id_capital).toUpperCase());
                    idLabel.setText(getResources().getString(R.string.txt_id_capital).toUpperCase());
                    idTypeSpinner.setSelection(2);
                }
            }
        }
        else if (requestCode == 101 ) {
            // Back from app settings with code 101: with the camera granted it clears
            // cameraRequested and opens the camera with code 1.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), cameraPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                cameraRequested = false;
                pickOrCaptureImage(1);
            }
        } else if (requestCode == 103 ) {
            // Code 103 opens the gallery with code 2 once storage is granted.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), cameraPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
                pickOrCaptureImage(2);
            }
        } else {
            getActivity();
            if (resultCode == Activity.RESULT_CANCELED) {
                dismissDialog();
            }
        }
    }

    private Object cardResult;
    private LinearLayout genderFieldLayout;
    private LinearLayout faceLayout;
    private LinearLayout addressLayout;
    private String deviceTypeCode;

    /**
     * Code 100 covers camera plus storage: all granted opens the camera with code 1. Otherwise a
     * rationale dialog for camera, or else for storage, lets the user ask again; with neither
     * rationale only a toast shows. Code 102 is storage alone and opens the gallery with code 2 on
     * grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100: {
                // If request is cancelled, the result arrays are empty.
                boolean temp = grantResults.length > 0;

                // Any denied entry turns temp false, and an empty array already started it false,
                // so a cancelled request counts as denied.
                for (int i=0; i< grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        temp = false;
                    }
                }

                if (temp) {
                    pickOrCaptureImage(1);
                } else {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {


                        AlertDialog.Builder permissionDialog = new AlertDialog.Builder(getActivity());
                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null,  Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0, 0);
                        permissionDialog.setCustomTitle(title);

                        permissionDialog.setMessage("This lets you use your camera inside of i-Neighbour");

                        permissionDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();

                                // ALLOW asks only for the camera again under code 100, so the
                                // grant check above sees a one-entry result.
                                requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);

                            }
                        });

                        permissionDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                                // User canceled the dialog

                                Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                            }
                        });

                        permissionDialog.show();


                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


                        AlertDialog.Builder permissionDialog = new AlertDialog.Builder(getActivity());
                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null,  Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0, 0);
                        permissionDialog.setCustomTitle(title);

                        permissionDialog.setMessage("This lets i-Neighbour store and access information like photos on your phone and its SD card.");

                        permissionDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();

                                // The storage rationale re-asks under code 102, which on grant
                                // opens the gallery rather than the camera.
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

                            }
                        });

                        permissionDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                                // User canceled the dialog

                                Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });

                        permissionDialog.show();

                    }else { Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();}
                }
                break;
            }

            case 102: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    pickOrCaptureImage(2);
                } else {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        AlertDialog.Builder permissionDialog = new AlertDialog.Builder(getActivity());
                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null,  Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0, 0);
                        permissionDialog.setCustomTitle(title);

                        permissionDialog.setMessage("This lets i-Neighbour store and access information like photos on your phone and its SD card.");

                        permissionDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();

                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

                            }
                        });

                        permissionDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                                // User canceled the dialog

                                Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });

                        permissionDialog.show();

                    }else { Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show(); }
                }
                break;
            }
        }
    }

    /**
     * Only "ReadID" is handled, and the data argument is not used. Without a saved reader the user
     * is asked to select one. Index 0 opens the MyID reader and, with no USB device listed, also
     * shows the insert reader message. Index 1 reads through ft_reader only when a USB device is
     * listed. Index 2 checks Bluetooth and starts RunBluetooth. Exceptions are only logged.
     */
    public void handleReaderAction(String action, String data)
    {
        if(action.equals("ReadID")) {

            try {
                /** check whether is there an usb device are currently plugged in **/
                UsbManager manager = (UsbManager)getActivity().getSystemService(Context.USB_SERVICE);
                // The device list only decides whether the insert reader message is needed; the
                // readers look up the devices themselves.
                HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

                prefs = getActivity().getSharedPreferences("SettingPrefs", Context.MODE_PRIVATE);
                prefsEditor = prefs.edit();

                String reader = null;

                if (prefs.getBoolean("saveReader", false) == true)
                {

                    int readerType = (prefs.getInt("readerType",0)-1);

                    Log.d("RegisterWalkInVisitorNew4", "getSavedReader :" + readerType);

                    if (readerType == 0) {

                        if (!deviceList.isEmpty()) {
                                initReader();
                        } else {
                            initReader();
                            reader = getResources().getString(R.string.txt_insert_reader);
                            CommonUtilities.showMessageDialog(getActivity(),reader,false);
                        }

                    } else if (readerType == 1) {


                        if (!deviceList.isEmpty()) {
                            readFtReader();
                        } else {
                            reader = getResources().getString(R.string.txt_insert_reader);
                            CommonUtilities.showMessageDialog(getActivity(),reader,false);
                        }

                    } else if (readerType == 2) {

                        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

                        if (bluetooth == null) {
                            // Device does not support Bluetooth
                            reader = getResources().getString(R.string.txt_no_support_bluetooth);
                            CommonUtilities.showMessageDialog(getActivity(),reader,false);
                        } else {
                            if (!bluetooth.isEnabled()) {
                                reader = getResources().getString(R.string.txt_connect_reader);
                                CommonUtilities.showMessageDialog(getActivity(),reader,false);
                            } else {
                                new RunBluetooth().execute();
                            }
                        }

                    }

                } else {

                    reader =  getResources().getString(R.string.txt_select_reader);
                    CommonUtilities.showMessageDialog(getActivity(),reader,false);
                }

            }catch (Exception e) {
                Log.e("RegisterWalkInVisitorNew4", "Error on Reader :" + e.getMessage());
            }

        }
        
    }

    /**
     * First network step after a valid submit. With network and a reachable host it starts
     * GetVisitorPreviousVisitTask2 for the ID number and returns. Otherwise it closes the progress
     * dialog and resStringId picks the host lost or no internet message.
     */
    public void loadPreviousVisit(final String idNo) {

        int resStringId = R.string.no_internet_connection;//default set to no internet connection

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            //if URL is reachable
            if (CommonUtilities.isHostReachable()) {


                new GetVisitorPreviousVisitTask2(apiGetVisitorPreviousVisit2, userToken, idNo).execute();

                CommonUtilities.loggedOutFlag = false;

                return;

            } else { //if URL is not reachable

                CommonUtilities.dismissProgressDialog();
                resStringId = R.string.lost_connection_to_host;

            }

        } else {//if no internet connection

            CommonUtilities.dismissProgressDialog();
            resStringId = R.string.no_internet_connection;
        }

        String errMsg = getResources().getString(resStringId);
        CommonUtilities.showMessageDialog(getActivity(),errMsg,false);


    }

    /**
     * Field names differ from the ids they hold: addressEdit is the car plate field, emailInput
     * the visitor pass field, idNoLabel the previous visit date text, additionalInfoLayout the
     * gender section, secondaryInfoLayout the mobile section and icSectionLayout the ll_reg4
     * container.
     */
    public void bindViews(View view)
    {

        idNoLayout = (TextInputLayout)view.findViewById(R.id.input_layout_id_no);
        carPlateLayout = (TextInputLayout)view.findViewById(R.id.input_layout_car_plate);
        emailLayout = (TextInputLayout)view.findViewById(R.id.input_layout_visitor_pass);
        idScanButton = (ImageButton) view.findViewById(R.id.img_set_ld_license);
        idLicenseImage = (ImageView) view.findViewById(R.id.img_id_license);
        readIdButton = (Button) view.findViewById(R.id.btn_read_id);
        submitButton = (Button)view.findViewById(R.id.btn_check_in);
        saveButton = (Button)view.findViewById(R.id.btn_save);
        fragmentNameText = (TextView)view.findViewById(R.id.tv_walkin_fragment_name);
        idLabel = (TextView)view.findViewById(R.id.tv_id_no);
        backButton = (ImageButton)view.findViewById(R.id.img_navigate_back);
        nameEditText = (EditText)view.findViewById(R.id.edt_name);
        genderSpinner = (Spinner)view.findViewById(R.id.spin_gender);
        passSpinner = (Spinner)view.findViewById(R.id.spin_pass);
        mobileEditText = (EditText) view.findViewById(R.id.edt_mobile_no);
        idNumberInput = (EditText)view.findViewById(R.id.edt_id_no);
        idTypeSpinner = (Spinner)view.findViewById(R.id.spin_id_type);
        emailInput = (EditText)view.findViewById(R.id.edt_visitor_pass);
        addressEdit = (EditText)view.findViewById(R.id.edt_car_plate);
        icSectionLayout = (LinearLayout) view.findViewById(R.id.ll_reg4);
        formScrollView = (ScrollView) view.findViewById(R.id.sv_reg4);
        cameraImage = (ImageView) view.findViewById(R.id.img_camera);
        addPhotoLayout = (LinearLayout) view.findViewById(R.id.ll_add_photo);
        dynamicFieldsLayout = (LinearLayout) view.findViewById(R.id.ll_dynamic_edt);
        additionalInfoLayout = (LinearLayout) view.findViewById(R.id.ll_gender_field);
        secondaryInfoLayout = (LinearLayout) view.findViewById(R.id.ll_mobile_field);
        idTypeLayout = (LinearLayout) view.findViewById(R.id.ll_id_type_field);
        passSpinnerLayout = (LinearLayout) view.findViewById(R.id.ll_visitor_pass_dropdown);
        idNoLabel = (TextView)view.findViewById(R.id.tv_previous_visit_date);

        nameEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        idNumberInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        // The pass field is upper case and at most 5 characters; setFilters replaces any earlier
        // filters, as the reader results do later for the ID field.
        emailInput.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(5)});

        fragmentNameText.setText(getResources().getString(R.string.txt_walk_in_registration));

        countryCodePicker = (CountryCodePicker)view.findViewById(R.id.ccp);
    }

    /**
     * Two-button dialog shown after a successful request when access devices exist, and after each
     * gate or lock step. The positive button reruns processAccessDevices and is labelled for a
     * gate when accessDeviceCategory is DOOR and for a lock reader otherwise. Close frees the
     * bitmaps and moves on the way showCheckInResultDialog does.
     */
    public void showResultDialog(String resultCode,final String info)
    {

        AlertDialog.Builder builder;
        String labelText;
        final String devType;

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_common_two_button, null);

        builder = new AlertDialog.Builder(getActivity());

        builder.setView(v);

        builder.setCancelable( false );

        LinearLayout layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);

        ImageView img = (ImageView) v.findViewById(R.id.img_icon);
        Button btnNegative = (Button) v.findViewById(R.id.btn_negative);
        Button btnPos = (Button) v.findViewById(R.id.btn_positive);
        TextView tv = (TextView) v.findViewById(R.id.tv_msg);

        int xmlVersion = Build.VERSION.SDK_INT;

        if (xmlVersion >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnPos.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {

            devType = accessDeviceCategory;

            if (devType.equals("DOOR")) {
                btnPos.setText(getActivity().getResources().getString(R.string.txt_action_unlock_gate));
            } else
            {
                btnPos.setText(getActivity().getResources().getString(R.string.txt_action_unlock_lockReader));
            }

            btnNegative.setText(getResources().getString(R.string.txt_close));

            if (resultCode.equals("I")) {


                if (callerTag.equals("vstPrfFrg")) {
                    labelText = getResources().getString(R.string.txt_visitor_edited);
                } else {
                    labelText = getResources().getString(R.string.txt_visitor_checked_in);
                }

                labelText = labelText.replace("[visitor_name]",info);

                img.setImageResource(R.drawable.dialog_icon_thick);

            } else if (resultCode.equals("R")) {

                labelText = getResources().getString(R.string.txt_decline_add_walkin);

                img.setImageResource(R.drawable.icn_error);

            } else {

                labelText = "";

            }

            tv.setText(labelText);

        } catch (Exception e) {
            Log.e("RegisterWalkInVisitorNew4", "" + e.getMessage());
        }

        dialog = builder.create();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        dialog.show();

        dialog.setCanceledOnTouchOutside(false);

        btnPos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both flags stay true for one second after writeAndFinish writes, and until a
                // timeout releases them, so a retry in that window only gets the toast.
                if (receiverRegistered == true && serviceBound == true) {
                    Toast.makeText(getActivity(), "Gate is still open, please wait for a few seconds before trying again", Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();

                    processAccessDevices();
                }
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();

                recycleBitmaps();

                Fragment vstChkFrag = new VisitorCheckedInNewFragment();

                if (callerTag.equals("vstPrfFrg")) {
                    vstChkFrag = new VisitorProfileFragment();
                    Bundle b = new Bundle();
                    b.putString("caller","CheckInVisitor");
                    b.putString("ID",accessCode);
                    vstChkFrag.setArguments(b);

                }

                // Callers other than the two QR-scan tags also go through popBackStackTo(0) and
                // the extra addToBackStack(...) call with this class's simple name. QR-scan callers skip both.
                if (!callerTag.equals("ScanQRcodeFragment") && !callerTag.equals("ScanQRcodeFragment2")) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    popBackStackTo(0);

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, vstChkFrag);
                    fragmentTransaction.hide(RegisterWalkInVisitorNew4.this);
                    fragmentTransaction.addToBackStack(RegisterWalkInVisitorNew4.class.getSimpleName());
                    fragmentTransaction.commit();
                } else {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, vstChkFrag);
                    fragmentTransaction.hide(RegisterWalkInVisitorNew4.this);
                    fragmentTransaction.commit();
                }

            }
        });


    }
    private SharedPreferences sharedPrefsStore;
    private SharedPreferences cropPrefs;

    private String qrDrivingLicenseId;
    private String qrVisitorGender;
    private String qrVisitorPhoto;
    private String qrVisitorIdPhoto;
    private String qrVisitorMobile;
    private String qrVisitorPass;
    private String qrInputNo;
    private String idNumber;
    private String residentName;
    private String residentMobile;
    private String ownerMobile;
    private String reference;
    private String profilePhoto;
    HashMap<String, Object> dataMap;
    ArrayList<BluetoothDevice> bluetoothDevices;
    private String visitorInfo = "";
    private String visitationInfo = "";
    private String idNoOrCarPlate = "";
    private String dataHasChanged = "";
    private ArrayList<HashMap<String, Object>> cachedVisitors = new ArrayList<>();

    /**
     * Reads the session and the bundle before any view exists. getArguments must be non-null and
     * include FRAGMENT_FROM_ROOT, since both are dereferenced. loadOcrSettings creates
     * accountSettings, so it must stay before getInterlinkedHardwares.
     */
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);


        // cropPrefs is the permissionStatus store; captureImage records there that the camera
        // permission was already asked for.
        cropPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        sharedPrefsStore = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> values = sessionManager.getUserDetails();
        // Field names do not follow the session keys: "token" goes to userToken, "userid"
        // to userId, "companyid" to companyId and "condoid" to condoId.
        userToken = values.get("token");
        // userToken is sent as sToken in every request task.
        userId = values.get("userid");
        companyId = values.get("companyid");
        condoId = values.get("condoid");
        displayName = values.get("companyname");


        Bundle bundle = getArguments();
        // callerTag decides the QR-scan flows and edit mode below, so it is read first.
        callerTag = bundle.getString("FRAGMENT_FROM_ROOT");
        residentIdText = bundle.getString("residentId");
        residentName = bundle.getString("residentName");
        unitNo = bundle.getString("unitNo");
        propertyIdText = bundle.getString("propertyId");
        residentMobile = bundle.getString("residentMobile");
        ownerMobile = bundle.getString("ownerMobile");
        lastVisitDate = bundle.getString("previousVisitDate");
        // A serializable list of pass maps; setupPassSpinner reads their id and visitorPass keys.
        visitorHistory = (ArrayList<HashMap<String, Object>>) bundle.getSerializable("visitorPassValue");
        visitPurpose = bundle.getString("visitPurpose");
        withVehicleFlag = bundle.getString("withVehicle");
        noOfVisitorText = bundle.getString("noOfVisitor");
        if (callerTag.equals("ScanQRcodeFragment") || callerTag.equals("ScanQRcodeFragment2")) {
            email = bundle.getString("visitorId");
            idNumber = bundle.getString("visitorName");
            qrDrivingLicenseId = bundle.getString("qrDrivingLicenseId");
            qrVisitorGender = bundle.getString("qrVisitorGender");
            qrVisitorPhoto = bundle.getString("qrVisitorPhoto");
            qrVisitorIdPhoto = bundle.getString("qrVisitorIdPhoto");
            qrVisitorMobile = bundle.getString("qrVisitorMobile");
            qrVisitorIdType = bundle.getString("qrVisitorIdType");
            qrVisitorPass = bundle.getString("qrVisitorPass");
            qrInputNo = bundle.getString("qrInputNo");
            qrVisitorToken = bundle.getString("qrVisitorToken");

            // carPlateNo takes the qrInputNo value, and accessCode takes the visitorId.
            carPlateNo = qrInputNo;
            accessCode = email;
            // ScanQRcodeFragment sets isIdCardFlow and ScanQRcodeFragment2 sets isFromVisitorList;
            // either sends the blacklist result to startCheckIn instead of submitWalkInVisitor and
            // runs prefillVisitorDetails.
            isIdCardFlow=callerTag.equals("ScanQRcodeFragment");
            isFromVisitorList=callerTag.equals("ScanQRcodeFragment2");
        } else if (withVehicleFlag != null && withVehicleFlag.equalsIgnoreCase("Y")) {
            // For other callers carPlateNo is read only when withVehicle is "Y".
            carPlateNo = bundle.getString("carPlateNo");
        }

        idNoOrCarPlate = bundle.getString("idNoOrCarPlate");
        // The ID typed on the first step fills the ID field of a walk-in (withVehicle "N").
        defaultIdentityNo = idNoOrCarPlate;
        // autoFillFlag and the visitor_info and visitation_info texts drive populateFromBundle's
        // autofill branch.
        dataHasChanged = bundle.getString("previousDataHasChanged");
        autoFillFlag = bundle.getString("has_previous_data");
        // visitor_info and visitation_info are read only when has_previous_data is "Y". Otherwise
        // visitorInfo and visitationInfo keep their empty defaults.
        if (autoFillFlag != null && autoFillFlag.equalsIgnoreCase("Y")) {
            visitorInfo = bundle.getString("visitor_info");
            visitationInfo = bundle.getString("visitation_info");
        }

        // Edit mode keeps the profile values for fillFormForEdit, and the visitorId becomes
        // accessCode, sent as iVisitorId by the edit request.
        if (callerTag.equals("vstPrfFrg")){
            accessCode = bundle.getString("visitorId");
            profileVisitorName = bundle.getString("visitorName");
            profileIdNumber = bundle.getString("visitorIdNumber");
            profileMobile = bundle.getString("visitorMobile");
            profileGender = bundle.getString("visitorGender");
            profileCarPlate = bundle.getString("visitorCarPlate");
            profileIdPhoto = bundle.getString("visitorIdPhoto");
            profilePhoto = bundle.getString("visitorPhoto");
            profileExtraFieldsJson = bundle.getString("visitorExtraField");
        }

        Log.d("RegisterWalkInVisitorNew4", "bundle: " + bundle);



        prepareTessData();
        // "Y" turns on the ID type dialog and OCR; the default is "", which the capture buttons
        // treat as off.
        cardFlag = sharedPrefsStore.getString("ocrIsEnabled", "");
        loadOcrSettings();

        bleEncryptUtils = new BleEncryptUtils();
        accessDeviceList = accountSettings.getInterlinkedHardwares(getActivity());
        // Created here so the handler exists before any Bluetooth callback can post to it.
        controlHandler = new ControlFrgHandler(this);
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Registers the state and USB permission listeners on myIdReader, then opens it, logging a
     * ReaderException. The state events follow the logged texts: 8195 (inserted) closes the dialog
     * and starts readCard with the given string as reader path; 8193 (no reader) and 8194 (no
     * card) send the Security broadcast and show the insert reader or insert card dialog.
     */
    public void initReader() {
        myIdReader.setStateListener(new ReaderStateListener() {
            @Override
            public void notifyReaderEvent(String string, short n) {
                if (n == 8195) {
                    Log.d("RegisterWalkInVisitorNew4","inserted");
                    if (dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                    }
                    new readCard().execute(string);
                } else if (n == 8193) {
                    Log.d("RegisterWalkInVisitorNew4","no reader");
                    Intent i = new Intent("com.ixririx.pruksa.fragment.Security");
                    getActivity().sendBroadcast(i);
                    if (dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                    }
                    showInsertDialog("READER");
                } else if (n == 8194) {
                    Log.d("RegisterWalkInVisitorNew4", "no card");
                    Intent i = new Intent("com.ixririx.pruksa.fragment.Security");
                    getActivity().sendBroadcast(i);
                    showInsertDialog("CARD");
                }
            }
        });

        myIdReader.setPermissionListener(new PermissionListener() {
            @Override
            public void onPermissionNeeded(UsbDevice usbDevice) {
                // A permission request asked for by the reader goes through the system USB prompt
                // with the same permission action onCreateView uses.
                UsbManager manager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
                PendingIntent pi = PendingIntent.getBroadcast(getActivity(), 0, new Intent("com.android.example.USB_PERMISSION"), 0);
                manager.requestPermission(usbDevice, pi);
            }
        });

        Log.d("RegisterWalkInVisitorNew4","end");

        try {
            Log.d("RegisterWalkInVisitorNew4","start init");
            myIdReader.open(getActivity(), true);
            Log.d("RegisterWalkInVisitorNew4","end init");
        } catch (ReaderException e) {
            e.printStackTrace();
        }
    }

    public void toggleKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // SHOW_FORCED toggles the keyboard, so a second call while it is shown hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }


    /**
     * Finds the first USB device by name, closes any earlier ft_reader and asks for permission
     * when it is missing. With permission, a new ft_reader opens, logs its details and registers
     * ftReaderHandler. When the card status is 1 and power on returns 0, getFtReaderData starts;
     * statuses 2 and 3 show messages.
     */
    public  void readFtReader()
    {

        usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
        String mMdevname = null;

        // only the first attached USB device is used
        Iterator<UsbDevice> iterator = usbManager.getDeviceList().values().iterator();
        while (iterator.hasNext()) {
            UsbDevice device = (UsbDevice) iterator.next();
            mMdevname = device.getDeviceName();
            Log.d("CardReader", "deviceName =>" + mMdevname);
            break;
        }
        if (null != mMdevname) {
            iterator = usbManager.getDeviceList().values().iterator();
            while (iterator.hasNext()) {
                UsbDevice device = (UsbDevice) iterator.next();
                if (mMdevname.equals(device.getDeviceName())) {

                    if (ftReader != null) {
                        ftReader.close();
                    }
                    usbDevice = device;
                    if (!usbManager.hasPermission(usbDevice)) {
                        // ask the user to authorize access to this device
                        pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent("com.android.example.USB_PERMISSION"), 0);
                        usbManager.requestPermission(usbDevice, pendingIntent);
                    }
                    // requestPermission only shows a prompt, so this second check returns unless
                    // permission was already granted; the user taps Read ID again afterwards.
                    if (!usbManager.hasPermission(usbDevice)) {
                        return;
                    }
                    ftReader = new ft_reader(usbManager, usbDevice);
                    break;
                }
            }
        }

        try {

            ftReader.open();
            Log.d("CardReader", "open success ");
            Log.d("CardReader", "ManufacturerName: " + ftReader.getManufacturerName());
            Log.d("CardReader", "Reader: " + ftReader.getReaderName());
            Log.d("CardReader", "DK Version:" + ftReader.getDkVersion());

            byte buff[] = new byte[512];
            int[] len = new int[1];
            ftReader.getReaderVersion(buff, len);
            // The first two bytes of the version buffer are logged as h.l.
            int h = buff[0];
            int l = buff[1];
            Log.d("CardReader", "Reader Version:" + h + "." + l);

            ftReader.setCallback(ftReaderHandler);
            int i = ftReader.getCardStatus();
            if (i == 1) { // Exist card

                if (ftReader.powerOn() == 0) { //Power on success .
                    Log.d("CardReader", "powerOn success !");
                    new getFtReaderData().execute();
                } else { //Power on failed.
                    Log.d("CardReader", "powerOn failed !");
                }
            } else if (i == 2) {
                CommonUtilities.showMessageDialog(getActivity(), "IFD card unknown", false);
            } else if (i == 3) {
                CommonUtilities.showMessageDialog(getActivity(), "IFD card absent", false);
            }
        } catch (Exception e) {
            Log.d("CardReader", "Error : " + e.getMessage());

            CommonUtilities.showMessageDialog(getActivity(), "Failed.Please try again.", false);
        }
    }

    /**
     * Launches the camera writing to img_<imageId>.jpg under external storage, with the capturing
     * dialog shown, when both camera and storage are granted. Otherwise it shows a rationale
     * dialog, asks directly on the first attempt, or, when permissionStatus says it asked before
     * and no rationale applies, offers the app settings screen under request 101.
     */
    public void captureImage(int imageAttempt) {

        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        imageId = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTimeInMillis());

        Log.d("RegisterWalkInVisitorNew4", "photoTime : " + imageId);
        String name = "img_" + imageId + ".jpg";
        File storagePath = new File(Environment.getExternalStorageDirectory(), name);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                getActivity(),
                "com.ixririx.pruksa.provider",
                storagePath));
        if (ContextCompat.checkSelfPermission(getActivity(), cameraPermissions[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), cameraPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
            showCapturingDialog();
            startActivityForResult(intent, imageAttempt);
            CommonUtilities.keypadVisibleFlag = true;
            CommonUtilities.popupShownFlag = true;
        } else {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraPermissions[0]) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraPermissions[1])) {
                //Show an expanation to the user *asynchronously* -- don't block
                //this thread waiting for the user's response! After the user
                //sees the explanation, try again to request the permission

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                String text = "You denied camera access";
                // The message names whichever permission still has a rationale: only storage gives
                // the storage text, only camera the camera text, and both give both.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraPermissions[0])) {
                    text = "You denied storage access";
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Estateline storage and access " +
                            "information like photos on your phone and its SD card."));
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraPermissions[1])) {
                    text = "You denied camera access";
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Estateline" + "<br/>"));
                } else {
                    text = "You denied camera and storage access";

                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Estateline<br/>" +
                            "<b>Storage</b><br/>This lets Nestwell storage and access " +
                            "information like photos on your phone and its SD card."));
                }
                final String toastText = text;
                builder.setPositiveButton("ALLOW",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                                requestPermissions(cameraPermissions, 100);
                            }
                        });
                builder.setNegativeButton("DENY",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
                            }
                        });

                builder.show();

            } else if (!cropPrefs.getBoolean(cameraPermissions[0], false)) {

                // first request: ask for the permissions directly
                requestPermissions(cameraPermissions, 100);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                // Message
                builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Nestwell<br/>" +
                        "<b>Storage</b><br/>This lets Nestwell storage and access " +
                        "information like photos on your phone and its SD card.<br/><br/>" +
                        "To enable this, click App Settings below and activate Camera, " +
                        "Storage under the Permissions menu."));

                builder.setPositiveButton("APP SETTINGS",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                                cameraRequested = true;
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package",
                                        getActivity().getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 101);
                                Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                            }
                        });
                builder.setNegativeButton("NOT NOW",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                            }
                        });

                builder.show();
            }

            // Written on every call that lacked a permission, so a later call without a rationale
            // goes to the app settings dialog instead of asking directly.
            SharedPreferences.Editor e = cropPrefs.edit();
            e.putBoolean(cameraPermissions[0], true);
            e.commit();
        }
    }

    /**
     * Walk-in add step after the blacklist check. The head image goes as the visitor photo, the
     * card image as the identity photo, idNoOrCarPlate as the vehicle number and combinedText as
     * the extra fields. residentId, propertyId and noOfVisitor are the values parsed in the submit
     * handler.
     */
    public void submitWalkInVisitor() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                addVisitor4 task = new addVisitor4(apiAddWalkInVisitor4,
                        userToken, residentId, propertyId, enteredVisitorName, enteredMobile, selectedGender, cardTypeText,
                        identityNo, withVehicleFlag, idNoOrCarPlate, visitorPassId,
                        reference, visitPurpose, noOfVisitor, backImagePath, frontImagePath, combinedText);
                task.execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(),
                        getResources().getString(R.string.lost_connection_to_host), false);
                return;
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(),
                    getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * The object getActivity() returns must be an android.support.v7.app.AppCompatActivity, otherwise these casts throw
     * ClassCastException.
     */
    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

    }

    public void checkBlacklist() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // Checks the blacklist with identityNo for enteredVisitorName, behind the same network and host
                // guard as the submission.
                checkVisitorBlacklistTask checkVisitorBlacklistTask = new checkVisitorBlacklistTask(apiCheckVisitorBlacklist, userToken, enteredVisitorName, identityNo);
                // The progress dialog opened by the previous-visit lookup is still showing; the
                // next task closes it.
                checkVisitorBlacklistTask.execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(),
                        getResources().getString(R.string.lost_connection_to_host), false);
                return;
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(),
                    getResources().getString(R.string.no_internet_connection), false);
        }
    }

    private String previousVisitorName;
    private String gender;
    private String mobile;
    private String identityType;
    private String previousIdentityNo;

    private String action = "editVisitor";
    private String enteredMobile;
    /**
     * Starts as "" and is set only by the gender spinner; the placeholder leaves it unchanged.
     */
    private String selectedGender = "";
    private String cardTypeText;
    private String identityNo;
    private String carPlateNo = "";
    private String visitPurpose;
    private String identificationPhotoUrl;
    /**
     * Path of the card image, whole or cropped, in the media store; uploaded as identityPhoto1 and
     * removed by deleteTempImages.
     */
    String frontImagePath;
    String extraText = "";

    /**
     * Parallel lists filled by addExtraFields and addProfileExtraFields. The n-th field's text is
     * paired with the n-th id when the buttons build combinedText.
     */
    List<EditText> dynamicEditTexts = new ArrayList<>();
    List<String> extraLabels = new ArrayList<>();
    private EditText dynamicEditText;
    String fieldId = "";
    private LinearLayout addPhotoLayout, dynamicFieldsLayout;
    /**
     * Set in onCreate from idNoOrCarPlate; populateFromBundle puts it in the ID field when
     * withVehicle is "N".
     */
    private String defaultIdentityNo = "";
    private int noOfVisitor;

    /**
     * Fills the form from the JSON in visitorInfo, and the extra fields from visitationInfo. A
     * JSONException on any missing key stops the parsing, and fields read before it keep their
     * values. Every pass of the loop reads the same keys, so the result is the same as reading
     * them once.
     */
    public void populateFromBundle() {
        if (!visitorInfo.equalsIgnoreCase("")) {
            try {
                JSONObject jObject = new JSONObject(visitorInfo);
                for (int i = 0; i < jObject.length(); i++) {
                    previousVisitorName = jObject.getString("name");
                    gender = jObject.getString("gender");
                    mobile = jObject.getString("mobile");
                    identityType = jObject.getString("identityType");
                    previousIdentityNo = jObject.getString("identityNo");
                    identificationPhotoUrl = jObject.getString("identificationPhoto");
                    visitorPhotoUrl = jObject.getString("photo");

                    // visitationInfo is parsed on each outer pass; its "EXTRA_FIELD" string
                    // becomes extraFieldsJson, which gates the extra fields below.
                    JSONObject jObject2 = new JSONObject(visitationInfo);
                    for (int i2 = 0; i2 < jObject2.length(); i2++) {
                        extraFieldsJson = jObject2.getString("EXTRA_FIELD");
                    }
                }
            } catch (JSONException e) {
                // Json parsing error
                e.printStackTrace();
                Log.d("RegisterWalkInVisitorNew4", "Fail to catch json data. ");
            }
        }

        // The autofill branch needs autoFillFlag, genderOptions, idTypeOptions, mobile, gender,
        // identityType, identificationPhotoUrl and visitorPhotoUrl to be non-null, since each is
        // dereferenced here.
        if (lastVisitDate != null && autoFillFlag.equalsIgnoreCase("Y")) {
            // The autofill branch runs only when the bundle had a previous visit date and
            // has_previous_data is "Y".
            nameEditText.setText(previousVisitorName);

            if (!identificationPhotoUrl.equalsIgnoreCase("") && !identificationPhotoUrl.equals("null")) {
                if (identificationPhotoUrl != null) {
                    // Loaded off the main thread; the form takes the photo when it comes in, or
                    // null when it fails, while the screen is still there.
                    imageLoader.loadImage(identificationPhotoUrl, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap headImageUrl) {
                            if (!isAdded())
                                return;
                            idLicenseImage.setImageBitmap(headImageUrl);
                            addPhotoLayout.setVisibility(View.GONE);
                            cameraImage.setVisibility(View.VISIBLE);
                            // The downloaded ID photo becomes documentBitmap and is saved again to
                            // the media store, so frontImagePath points at a local file the add
                            // request can upload.
                            documentBitmap = headImageUrl;
                            if (documentBitmap != null) {
                                Uri contentUri = saveBitmapToGallery(getContext(),documentBitmap);
                                String path = getPathFromUri(contentUri);
                                frontImagePath = new File(path).toString();
                            } else {
                                addPhotoLayout.setVisibility(View.VISIBLE);
                                cameraImage.setVisibility(View.GONE);
                                Log.d("RegisterWalkInVisitorNew4", "getDataFromBundle: Error with loading photo link");
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // A failed load reuses onLoadingComplete with a null bitmap, which
                            // restores the add photo prompt.
                            onLoadingComplete(imageUri, view, null);
                        }
                    });
                }
            }
            if (!visitorPhotoUrl.equalsIgnoreCase("") && !visitorPhotoUrl.equals("null")) {
                if (visitorPhotoUrl != null) {
                    imageLoader.loadImage(visitorPhotoUrl, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap headImageUrl) {
                            if (!isAdded())
                                return;
                            // The visitor photo only fills headBitmap and backImagePath for
                            // upload; it is not shown on screen.
                            headBitmap = headImageUrl;
                            if (headBitmap != null) {
                                Uri contentUri = saveBitmapToGallery(getContext(),headBitmap);
                                String path = getPathFromUri(contentUri);
                                backImagePath = new File(path).toString();
                            } else {
                                addPhotoLayout.setVisibility(View.VISIBLE);
                                cameraImage.setVisibility(View.GONE);
                                Log.d("RegisterWalkInVisitorNew4", "getDataFromBundle: Error with loading identification photo link");
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            onLoadingComplete(imageUri, view, null);
                        }
                    });
                }
            }



            // extraFieldsJson only decides whether extra fields are shown; parseExtraFields reads
            // profileExtraFieldsJson instead when callerTag is "vstPrfFrg".
            if (extraFieldsJson != null && !extraFieldsJson.equals("") && !extraFieldsJson.equals("null")) {
                extraFieldList = parseExtraFields();
                if (extraFieldList != null && extraFieldList.size() > 0) {
                    addExtraFields();
                }
            }

            // A number with "+" is linked to the country picker before being set; the text "null"
            // leaves the field empty.
            if (mobile.contains("+")) {
                countryCodePicker.registerCarrierNumberEditText(mobileEditText);
                mobileEditText.setText(mobile);
                countryCodePicker.setFullNumber(mobileEditText.getText().toString());
            }else if(!mobile.equals("null")){
                mobileEditText.setText(mobile);
            }


            // Map the gender code to its localized label before matching spinner items
            for (int i = 0; i < genderOptions.length; i++) {
                // For gender "F", the first pass turns it into the female label and later passes
                // leave it alone. The next loop then selects item 2 when that label equals
                // genderOptions[2] ignoring case.
                if (gender.equalsIgnoreCase("M")) {
                    gender = getResources().getString(com.ixririx.pruksa.R.string.txt_male);
                } else if (gender.equalsIgnoreCase("F")) {
                    gender = getResources().getString(com.ixririx.pruksa.R.string.txt_female);
                }
            }

            for (int i = 0; i < genderOptions.length; i++) {
                if (genderOptions[i].equalsIgnoreCase(gender)) {
                    genderSpinner.setSelection(i);
                }
            }

            // Map the identity type code to its localized label before matching spinner items
            for (int i = 0; i < idTypeOptions.length; i++) {
                // The codes map onto setupIdTypeSpinner's labels: "LICENSE" becomes
                // idTypeOptions[1], "ID" idTypeOptions[2] and "PASSPORT" idTypeOptions[3], so the
                // next loop selects items 1, 2 or 3.
                if (identityType.equalsIgnoreCase("LICENSE")) {
                    identityType = getResources().getString(com.ixririx.pruksa.R.string.txt_driving_license);
                } else if (identityType.equalsIgnoreCase("ID")) {
                    identityType = getResources().getString(com.ixririx.pruksa.R.string.txt_id_no);
                } else if (identityType.equalsIgnoreCase("PASSPORT")) {
                    identityType = getResources().getString(com.ixririx.pruksa.R.string.txt_passport);
                }
            }

            for (int i = 0; i < idTypeOptions.length; i++) {
                if (idTypeOptions[i].equalsIgnoreCase(identityType)) {
                    idTypeSpinner.setSelection(i);
                }
            }

            // The ID label is shown because the field now has text.
            idNumberInput.setText(previousIdentityNo);
            idLabel.setVisibility(View.VISIBLE);

        } else if (withVehicleFlag != null) {
            // Without autofill, a walk-in without a vehicle shows the ID typed on the first step.
            if (withVehicleFlag.equalsIgnoreCase("N")) {
                idNumberInput.setText(defaultIdentityNo);
                idLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adds one EditText inside a TextInputLayout per parsed extra field, prefilled with its value
     * and hinted with its upper-cased name. The field and its id are appended to dynamicEditTexts
     * and extraLabels in the same order, so the two lists stay aligned. View.generateViewId, which
     * needs API 17, gives each view an id that will not clash with the layout's.
     */
    public void addExtraFields() {
        for(int i = 0; i<extraFieldList.size(); i++){
            HashMap<String, Object> extraHashMaps = extraFieldList.get(i);
            fieldId = (String) extraHashMaps.get("id");
            extraLabels.add(fieldId);
            String extraFieldName = (String) extraHashMaps.get("name");
            String extraFieldValue = (String) extraHashMaps.get("value");


            dynamicEditText = new EditText(getActivity());
            dynamicEditTexts.add(dynamicEditText);
            dynamicEditText.setId(View.generateViewId());

            dynamicEditText.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
            dynamicEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            dynamicEditText.setMaxLines(1);

            dynamicEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(com.ixririx.pruksa.R.dimen.common_font_size));
            dynamicEditText.setHint(extraFieldName.toUpperCase());
            dynamicEditText.setHintTextColor(getResources().getColor(com.ixririx.pruksa.R.color.txt_subtitle_light_black_color));
            dynamicEditText.setTextColor(getResources().getColor(com.ixririx.pruksa.R.color.common_text_color_new));

            dynamicEditText.setText(extraFieldValue);


            // Losing focus hides the keyboard and gaining focus toggles it, the same as the fixed
            // fields.
            dynamicEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus){
                        hideKeyboard(v);
                    }else{
                        toggleKeyboard(v);
                    }
                }
            });


            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            TextInputLayout dynamicEditTextContainer = new TextInputLayout(getActivity());
            dynamicEditTextContainer.setId(View.generateViewId());
            int margin = (int) getResources().getDimension(com.ixririx.pruksa.R.dimen.common_margin_size);
            params.setMargins(
                    margin,
                    (int) getResources().getDimension(com.ixririx.pruksa.R.dimen.common_margin_size),
                    margin,
                    (int) getResources().getDimension(com.ixririx.pruksa.R.dimen.common_margin_size)
            );

            dynamicEditTextContainer.setLayoutParams(params);
            dynamicEditTextContainer.addView(dynamicEditText);

            dynamicFieldsLayout.addView(dynamicEditTextContainer);
        }
    }

    /**
     * Reads a JSON array of objects with id, name and value, from profileExtraFieldsJson in edit
     * mode and extraFieldsJson otherwise. A parse error keeps the entries read so far: a two-entry
     * array whose second object lacks "value" gives a one-entry list.
     */
    public ArrayList<HashMap<String, Object>> parseExtraFields() {
        String jsonString = "";
        if(callerTag.equals("vstPrfFrg")){
            jsonString = profileExtraFieldsJson;
        }else{
            jsonString = extraFieldsJson;
        }

        ArrayList<HashMap<String, Object>> extraFieldList = new ArrayList<>();
        try{
            JSONArray extraFieldsArray = new JSONArray(jsonString);
            for(int i=0; i<extraFieldsArray.length(); i++){
                JSONObject extractedObject = extraFieldsArray.getJSONObject(i);
                String id = extractedObject.getString("id");
                String extraFieldName = extractedObject.getString("name");
                String extraFieldValue = extractedObject.getString("value");
                HashMap<String, Object> extraMap = new HashMap<>();
                extraMap.put("id",id);
                extraMap.put("name",extraFieldName);
                extraMap.put("value",extraFieldValue);
                extraFieldList.add(extraMap);
            }
        }catch (JSONException e) {
            // Json parsing error
            e.printStackTrace();
        }
        return extraFieldList;
    }

    /**
     * Like addExtraFields but for the account's configured extra fields: each field starts empty
     * and its container uses the hint text style. They go into the same lists, so combinedText
     * pairs them with their ids the same way.
     */
    public void addProfileExtraFields() {
        for(int i = 0; i<profileExtraFieldList.size(); i++){
            HashMap<String, Object> extraHashMaps = profileExtraFieldList.get(i);
            fieldId = (String) extraHashMaps.get("id");
            extraLabels.add(fieldId);
            String extraFieldName = (String) extraHashMaps.get("name");


            dynamicEditText = new EditText(getActivity());
            dynamicEditTexts.add(dynamicEditText);
            dynamicEditText.setId(View.generateViewId());

            dynamicEditText.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
            dynamicEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            dynamicEditText.setMaxLines(1);

            dynamicEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(com.ixririx.pruksa.R.dimen.common_font_size));
            dynamicEditText.setHint(extraFieldName.toUpperCase());
            dynamicEditText.setHintTextColor(getResources().getColor(com.ixririx.pruksa.R.color.txt_subtitle_light_black_color));
            dynamicEditText.setTextColor(getResources().getColor(com.ixririx.pruksa.R.color.common_text_color_new));


            dynamicEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus){
                        hideKeyboard(v);
                    }else{
                        toggleKeyboard(v);
                    }
                }
            });


            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            TextInputLayout dynamicEditTextContainer = new TextInputLayout(getActivity());
            dynamicEditTextContainer.setId(View.generateViewId());
            dynamicEditTextContainer.setHintTextAppearance(com.ixririx.pruksa.R.style.text_in_layout_hint_Style);
            int margin = (int) getResources().getDimension(com.ixririx.pruksa.R.dimen.common_margin_size);
            params.setMargins(
                    margin,
                    (int) getResources().getDimension(com.ixririx.pruksa.R.dimen.common_margin_size),
                    margin,
                    (int) getResources().getDimension(com.ixririx.pruksa.R.dimen.common_margin_size)
            );

            dynamicEditTextContainer.setLayoutParams(params);
            dynamicEditTextContainer.addView(dynamicEditText);

            dynamicFieldsLayout.addView(dynamicEditTextContainer);
        }
    }

    /**
     * Reached through ControlFrgHandler's -6688 message when the lock rejects the bind.
     */
    public void onOpenDoorFailed() {
        Log.d("RegisterWalkInVisitorNew4","open door failed");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        showConnectionFailedDialog();

    }

    /**
     * Edit save step. The access code is sent as the visitor id, plus the car plate, the visitor
     * count, the pass text as reference, the pass id, both image paths and combinedText. Without
     * network or host it closes the progress dialog and shows the matching message.
     */
    public void saveVisitor() {
        int msg = com.ixririx.pruksa.R.string.no_internet_connection;

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new saveEditVisitorTask(action, userToken, accessCode, enteredVisitorName, enteredMobile, selectedGender, cardTypeText, identityNo, carPlateNo, noOfVisitor, visitPurpose, email, visitorPassId, backImagePath, frontImagePath, combinedText).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                msg = com.ixririx.pruksa.R.string.lost_connection_to_host;
                String message = getResources().getString(msg);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(msg);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    private LinearLayout icSectionLayout;
    private int residentId;
    private int propertyId;
    private String residentIdText;
    private String propertyIdText;
    private Button readIdButton;
    private String noOfVisitorText;
    private ImageButton backButton;
    private ImageButton idScanButton;
    private EditText emailInput;
    private EditText addressEdit;
    private String photoAttached;
    private Bitmap faceBitmap;
    private String[] characteristicUuids = null;


    public void setupViews() {
        if (!callerTag.equals("ScanQRcodeFragment2") && !callerTag.equals("ScanQRcodeFragment")) {
            // The last visit line is shown only for non-QR callers with a non-empty date.
            if (lastVisitDate != null && !lastVisitDate.equalsIgnoreCase("")) {
                idNoLabel.setText(getResources().getString(R.string.txt_last_visit_on).replace("[date]", lastVisitDate));
                idNoLabel.setVisibility(View.VISIBLE);
                Log.d("RegisterWalkInVisitorNew4", "setOnClick: test4" + lastVisitDate);
            }
        }


        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });


        mobileEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                } else {
                    toggleKeyboard(v);
                }
            }
        });

        idNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);

                    // The label stays whenever the field has any text, spaces included. Empty text
                    // restores the hint matching the current label and hides it.
                    if (!idNumberInput.getText().toString().trim().isEmpty() || !idNumberInput.getText().toString().equals("")) {
                        idLabel.setVisibility(View.VISIBLE);

                    } else {
                        if (idLabel.getText().equals(getResources().getString(R.string.txt_id_no_capital)) || idLabel.getText().equals(getResources().getString(R.string.txt_id_capital))) {
                            idNumberInput.setHint(getResources().getString(R.string.txt_id_no_capital));

                        } else if (idLabel.getText().equals(getResources().getString(R.string.txt_driving_license_capital))) {
                            idNumberInput.setHint(getResources().getString(R.string.txt_driving_license_capital));


                        }
                        idLabel.setVisibility(View.GONE);



                    }

                    idLabel.setTextColor(getResources().getColor(R.color.txt_subtitle_light_black_color));
                } else {
                    toggleKeyboard(v);
                    // While focused, the label is shown in the primary color and the hint cleared.
                    idLabel.setVisibility(View.VISIBLE);
                    idLabel.setTextColor(getResources().getColor(R.color.primary));
                    idNumberInput.setHint("");
                }
            }
        });

        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                } else {
                    toggleKeyboard(v);
                }
            }
        });

        // Touching outside the fields hides the keyboard when the touched view has focus;
        // returning false leaves the touch unconsumed so scrolling still works.
        icSectionLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        formScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops only the top back stack entry, with no cleanup of images or bitmaps.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Validates name, ID and, when contactRequired is "Y", mobile, focusing the first empty
        // one, and builds combinedText from the extra fields. It then parses the ids and count and
        // starts loadPreviousVisit, which leads to the blacklist check and then the add or
        // check-in request.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reset errors.
                nameEditText.setError(null);
                // Old errors are cleared so only this tap's errors are shown.
                mobileEditText.setError(null);
                idNumberInput.setError(null);

                View focusView = null;
                boolean cancel = false;
                String[] editTextValue = new String[dynamicEditTexts.size()];
                String[] labelDynamic = new String[extraLabels.size()];
                identityNo = idNumberInput.getText().toString();
                enteredMobile = mobileEditText.getText().toString();
                enteredVisitorName = nameEditText.getText().toString();

                // The typed pass is used when passes are off or no history arrived; otherwise
                // email keeps the dropdown selection.
                if ("N".equals(accountSettings.getAvailablePass()) || visitorHistory == null || visitorHistory.isEmpty()) {
                    email = emailInput.getText().toString();
                }

                try {
                    // The country code with "+" is prefixed before validation, so "+60" and "123"
                    // give "+60123". The required mobile check below sees an empty value only when
                    // the picker yields an empty code or throws.
                    String countryCodeWithPlus = countryCodePicker.getSelectedCountryCodeWithPlus();
                    enteredMobile = countryCodeWithPlus + enteredMobile;
                } catch (Exception e) {
                    Log.e("RegisterWalkInVisitorNew4", "Error : " + e.getMessage());

                }


                if (TextUtils.isEmpty(enteredVisitorName)) {
                    nameEditText.setError(getString(R.string.error_field_required));
                    focusView = nameEditText;
                    focusView.requestFocus();
                    cancel = true;
                }

                if (TextUtils.isEmpty(identityNo)) {
                    idNumberInput.setError(getString(R.string.error_field_required));
                    if (focusView == null) {
                        focusView = idNumberInput;
                        focusView.requestFocus();
                    }
                    cancel = true;
                }

                    if (contactRequired.equals("Y")) {
                        if (TextUtils.isEmpty(enteredMobile)) {
                            mobileEditText.setError(getString(R.string.error_field_required));
                            if (focusView == null) {
                                focusView = mobileEditText;
                                focusView.requestFocus();
                            }
                            cancel = true;
                        }
                    }

                if (dynamicEditTexts.size() > 0) {
                    for (int i = 0; i < dynamicEditTexts.size(); i++) {
                        editTextValue[i] = dynamicEditTexts.get(i).getText().toString();
                        if (TextUtils.isEmpty(editTextValue[i])) {
                            dynamicEditTexts.get(i).setText("");
                        }
                    }

                    // Focus is moved to the first empty field only when the name and ID are
                    // filled, so the extra fields loop does not steal focus from them.
                    if (focusView != null && !TextUtils.isEmpty(enteredVisitorName) && !TextUtils.isEmpty(identityNo)) {


                        focusView.requestFocus();
                    }

                    combinedText = "";
                    for (int i = 0; i < dynamicEditTexts.size(); i++) {
                        editTextValue[i] = dynamicEditTexts.get(i).getText().toString();
                        labelDynamic[i] = extraLabels.get(i);

                        Log.d("RegisterWalkInVisitorNew4", "get edit text: " + editTextValue[i]);

                        if (i == dynamicEditTexts.size() - 1) {
                            // Pairs are joined as "label,value" and separated by "//", with no
                            // separator after the last pair. For example, labels
                            // ["Plate","Purpose"] and values ["AB12","Meeting"] give
                            // "Plate,AB12//Purpose,Meeting". The text is built afresh in the
                            // combinedText field on each tap.
                            combinedText += labelDynamic[i] + "," + editTextValue[i];

                        } else {

                            combinedText += labelDynamic[i] + "," + editTextValue[i] + "//";
                        }

                    }
                    Log.d("RegisterWalkInVisitorNew4", "combined Text: " + combinedText);


                }


                if (!cancel) {
                    // When either bundle id is missing, residentId and propertyId keep their
                    // previous values, 0 at first.
                    if(residentIdText != null && propertyIdText != null) {
                        residentId = Integer.parseInt(residentIdText);
                        propertyId = Integer.parseInt(propertyIdText);
                    }
                    // This parse has no null check, so noOfVisitorText must hold an integer string
                    // before submit.
                    noOfVisitor = Integer.parseInt(noOfVisitorText);

                    if(faceBitmap != null){
                        photoAttached = "Y";
                    }else{
                        photoAttached = "N";
                    }

                    // The ID number is the lookup key; the rest of the submit continues in the
                    // lookup task's onPostExecute.
                    loadPreviousVisit(identityNo);

                } else if (focusView != null) {
                    focusView.requestFocus();
                }



            }
        });

        // Same checks as submit plus a required car plate. After that, an ID type must be picked,
        // and item 0 gets the required field toast. Any validation error shows the required data
        // toast; otherwise saveVisitor runs directly, without the lookup or blacklist requests.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                identityNo = idNumberInput.getText().toString();
                enteredMobile = mobileEditText.getText().toString();
                enteredVisitorName = nameEditText.getText().toString();

                if (accountSettings.getAvailablePass().equals("N") || visitorHistory == null) {
                    email = emailInput.getText().toString();
                }
                // The car plate from addressEdit is required here and sent as sVehicleNo.
                carPlateNo = addressEdit.getText().toString();

                View focusView = null;
                boolean cancel = false;
                String[] editTextValue = new String[dynamicEditTexts.size()];
                String[] labelDynamic = new String[extraLabels.size()];

                try {
                    String countryCodeWithPlus = countryCodePicker.getSelectedCountryCodeWithPlus();
                    enteredMobile = countryCodeWithPlus + enteredMobile;
                } catch (Exception e) {
                    Log.e("RegisterWalkInVisitorNew4", "Error : " + e.getMessage());

                }

                if (TextUtils.isEmpty(enteredVisitorName)) {
                    nameEditText.setError(getString(R.string.error_field_required));
                    focusView = nameEditText;
                    focusView.requestFocus();
                    cancel = true;
                }


                if (TextUtils.isEmpty(identityNo)) {
                    idNumberInput.setError(getString(R.string.error_field_required));
                    if (focusView == null) {
                        focusView = idNumberInput;
                        focusView.requestFocus();
                    }
                    cancel = true;
                }


                if (TextUtils.isEmpty(carPlateNo)) {
                    addressEdit.setError(getString(R.string.error_field_required));
                    if (focusView == null) {
                        focusView = addressEdit;
                        focusView.requestFocus();
                    }
                    cancel = true;
                }


                if (contactRequired.equals("Y")) {
                    if (TextUtils.isEmpty(enteredMobile)) {
                        mobileEditText.setError(getString(R.string.error_field_required));
                        if (focusView == null) {
                            focusView = mobileEditText;
                            focusView.requestFocus();
                        }
                        cancel = true;
                    }
                }


                if (dynamicEditTexts.size() > 0) {
                    for (int i = 0; i < dynamicEditTexts.size(); i++) {
                        editTextValue[i] = dynamicEditTexts.get(i).getText().toString();
                        if (TextUtils.isEmpty(editTextValue[i])) {
                             dynamicEditTexts.get(i).setText("");
                        }
                    }

                    if (focusView != null && !TextUtils.isEmpty(enteredVisitorName) && !TextUtils.isEmpty(identityNo)) {


                        focusView.requestFocus();
                    }

                    combinedText = "";
                    for (int i = 0; i < dynamicEditTexts.size(); i++) {
                        editTextValue[i] = dynamicEditTexts.get(i).getText().toString();
                        labelDynamic[i] = extraLabels.get(i);

                        Log.d("RegisterWalkInVisitorNew4", "get edit text: " + editTextValue[i]);

                        if (i == dynamicEditTexts.size() - 1) {
                            combinedText += labelDynamic[i] + "," + editTextValue[i];

                        } else {

                            combinedText += labelDynamic[i] + "," + editTextValue[i] + "//";
                        }

                    }
                    Log.d("RegisterWalkInVisitorNew4", "combined Text: " + combinedText);


                }

                if (focusView == null && !cancel) {

                    if (idTypeSpinner.getSelectedItemPosition() == 0) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_field_required), Toast.LENGTH_SHORT).show();

                    } else {
                        if(TextUtils.isEmpty(enteredMobile)) {
                            enteredMobile = "";
                        }
                        saveVisitor();
                    }
                } else {
                    Toast.makeText(getActivity(),getResources().getString(R.string.txt_please_select_required_data),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Errors from the reader path are logged so a failed read does not end the tap handler
        // with an exception.
        readIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    handleReaderAction("ReadID",null);
                }catch(Exception e){
                    Log.e("RegisterWalkInVisitorNew4","Error :"+e);
                }
            }
        });

        // With OCR on, the photo area, scan button and preview all open the ID type dialog;
        // otherwise they capture with code 4 and documentType unchanged.
        addPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cardFlag.equalsIgnoreCase("Y")) {
                    showIdTypeDialog();
                }else{
                    captureImage(REQUEST_CAPTURE_BACK);
                }
            }
        });

        idScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cardFlag.equalsIgnoreCase("Y")) {
                    showIdTypeDialog();
                }else{
                    captureImage(REQUEST_CAPTURE_BACK);
                }
            }
        });

        cameraImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cardFlag.equalsIgnoreCase("Y")) {
                    showIdTypeDialog();
                }else{
                    captureImage(REQUEST_CAPTURE_BACK);
                }
            }
        });

    }

    private String lookupResult = "";
    private String lookupVisitJson = "";
    private String lookupVisitorInfo = "";
    private String lookupVisitationInfo = "";
    private boolean isIdCardFlow;
    private boolean isFromVisitorList;

    String displayName;
    private String lookupVisitorName;
    HashMap<String, Object> deviceInfoMap;
    HashMap<String, Object> response;
    private String blacklistedFlag;
    private String visitorPhotoUrl = "";

    private String timestamp;
    private String identityTypeEnabled;

    String status;


    public void setupGenderSpinner() {
        genderOptions = new String[3];
        genderOptions[0] = getResources().getString(R.string.txt_please_select);
        genderOptions[1] = getResources().getString(R.string.txt_male);
        genderOptions[2] = getResources().getString(R.string.txt_female);

        // The listener is set before the adapter, so the first selection the spinner reports is
        // already handled.
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder, so selectedGender (the gender sent) keeps its
                // previous value, which starts as "".
                switch (position) {
                    case 1:
                        selectedGender = "M";
                        break;
                    case 2:
                        selectedGender = "F";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //To customize the item in the spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, genderOptions) {
            // The placeholder row becomes a zero-height, gone TextView so it cannot be picked from
            // the list; the closed spinner uses getView and can still show it.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = null;

                // null check layout each time to avoid reuse spinner item layout
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    v = tv;
                    // Set the item height zero
                    tv.setHeight(0);
                    // Hide the item
                    tv.setVisibility(View.GONE);
                } else {
                    v = super.getDropDownView(position, null, parent);
                }

                // hide scrollbar of spinner item
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(adapter);
    }

    /**
     * Options are placeholder, driving license, ID number and passport. The listener sets the
     * hint, label and cardTypeText (LICENSE, ID or PASSPORT), and picking ID with autofill on puts
     * the previous ID number back.
     */
    public void setupIdTypeSpinner() {
        idTypeOptions = new String[4];
        idTypeOptions[0] = getResources().getString(R.string.txt_select_type);
        idTypeOptions[1] = getResources().getString(R.string.txt_driving_license);
        idTypeOptions[2] = getResources().getString(R.string.txt_id_no);
        idTypeOptions[3] = getResources().getString(R.string.txt_passport);

        idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                idNumberInput.setVisibility(View.VISIBLE);
                switch (position) {
                    case 1:
                        idNumberInput.setHint(getResources().getString(R.string.txt_driving_license_capital).toUpperCase());
                        idLabel.setText(getResources().getString(R.string.txt_driving_license_capital).toUpperCase());

                        cardTypeText = "LICENSE";

                        break;
                    case 2:
                        idNumberInput.setHint(getResources().getString(R.string.txt_id_capital).toUpperCase());
                        idLabel.setText(getResources().getString(R.string.txt_id_capital).toUpperCase());

                        cardTypeText = "ID";

                        idNumberInput.setInputType(InputType.TYPE_CLASS_TEXT);

                        if(autoFillFlag != null && autoFillFlag.equalsIgnoreCase("Y")) {
                            idNumberInput.setText(previousIdentityNo);
                        }
                        // ID returns early after setting its own input type; the other types fall
                        // through to the shared setInputType below.
                        return;
                    case 3:
                        idNumberInput.setHint(getResources().getString(R.string.txt_passport_capital).toUpperCase());
                        cardTypeText = "PASSPORT";

                        break;
                    default:
                        return;
                }

                idNumberInput.setInputType(InputType.TYPE_CLASS_TEXT);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //To customize the item in the spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, idTypeOptions) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = null;

                // null check layout each time to avoid reuse spinner item layout
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    v = tv;
                    // Set the item height zero
                    tv.setHeight(0);
                    // Hide the item
                    tv.setVisibility(View.GONE);
                } else {
                    v = super.getDropDownView(position, null, parent);
                }

                // hide scrollbar of spinner item
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        idTypeSpinner.setAdapter(adapter);
        // getPosition finds the first option equal to idTypeOptions[2], which is 2 unless an
        // earlier option has the same text, so ID is the default type.
        int spinnerPosition = adapter.getPosition(idTypeOptions[2]);
        idTypeSpinner.setSelection(spinnerPosition);
    }

    /**
     * Looks up past visits by ID number. The background part fills requestSuccess and the lookup
     * fields. onPostExecute stops on CHECKED_IN or BLACKLISTED with a dialog; ALLOW_CHECKIN and
     * unsuccessful replies broadcast the last-visit data and go on to checkBlacklist. Any other
     * RESULT returns without further steps.
     */
    private class GetVisitorPreviousVisitTask2 extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String sAction;
        private final String sToken;
        private final String sKeyword;

        GetVisitorPreviousVisitTask2(String action, String token, String keyword) {
            this.sAction = action;
            this.sToken = token;
            this.sKeyword = keyword;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // requestParams, response and requestSuccess are outer fields, shared by every task
            // here; they are replaced on each request.
            requestParams = new RequestParams();
            requestParams.put("sAction", sAction);
            requestParams.put("sToken", sToken);
            requestParams.put("sKeyword", sKeyword);

            response = webService.sendRequest(requestParams);

            requestSuccess = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (requestSuccess) {
                try {
                    // Only the last entry of the data array survives: each pass overwrites
                    // lookupResult, lookupVisitJson, lookupVisitorInfo, lookupVisitationInfo and
                    // lookupVisitorName.
                    dataArray = new JSONArray(response.get("data").toString());

                    // Only the last entry of the data array survives: each pass overwrites
                    // lookupResult, lookupVisitJson, lookupVisitorInfo, lookupVisitationInfo and
                    // lookupVisitorName.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject resultObject = dataArray.getJSONObject(i);
                        lookupResult = resultObject.getString("RESULT");
                        lookupVisitJson = resultObject.getString("VISIT");

                        JSONObject jsonVisit = new JSONObject(lookupVisitJson);

                        for (int j = 0; j < jsonVisit.length(); j++) {
                            lookupVisitorInfo = jsonVisit.getString("Visitor_Info");
                            lookupVisitationInfo = jsonVisit.getString("Visitation_Info");

                            JSONObject jsonVisitorInfo = new JSONObject(lookupVisitorInfo);
                            lookupVisitorName = jsonVisitorInfo.getString("name");

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A reply that arrives after the fragment is detached is dropped; the progress dialog
            // from onPreExecute is then left to other code.
            if(isAdded()) {

                try {
                    if (requestSuccess) {

                        if (!lookupResult.equalsIgnoreCase("ALLOW_CHECKIN")) {

                            if (lookupResult.equalsIgnoreCase("CHECKED_IN")) {
                                //Show pop up dialog 'checked in'
                                CommonUtilities.dismissProgressDialog();

                                // The cached device map and booking list are cleared together,
                                // only when both exist, before the dialog leaves the form.
                                if(deviceInfoMap != null && bookingList != null) {
                                    deviceInfoMap.clear();
                                    bookingList.clear();
                                }

                                showCheckedInDialog();

                            } else if (lookupResult.equalsIgnoreCase("BLACKLISTED")) {
                                //Show pop up dialog 'blacklisted'
                                CommonUtilities.dismissProgressDialog();

                                if(deviceInfoMap != null && bookingList != null) {
                                    deviceInfoMap.clear();
                                    bookingList.clear();
                                }

                                showBlacklistedDialog();

                            }
                            return;
                        } else {
                            //update Last Visit Detail

                            Intent intent = new Intent("com.ixririx.pruksa.walkin_show_last_visit");
                            // The lookup is broadcast with has_previous_data "Y" under a fixed
                            // action, and the blacklist check follows.
                            intent.putExtra("visitor_info", lookupVisitorInfo);
                            intent.putExtra("visitation_info", lookupVisitationInfo);
                            intent.putExtra("has_previous_data", "Y");
                            getActivity().sendBroadcast(intent);

                        }
                    }
                    else {

                        //update Last Visit Detail

                        Intent intent = new Intent("com.ixririx.pruksa.walkin_show_last_visit");
                        // An unsuccessful lookup broadcasts empty data with "N" and still goes on
                        // to the blacklist check.
                        intent.putExtra("visitor_info", "");
                        intent.putExtra("visitation_info", "");
                        intent.putExtra("has_previous_data", "N");
                        getActivity().sendBroadcast(intent);
                    }

                    checkBlacklist();

                } catch (Exception e) {
                    // Any exception in the steps above closes the progress dialog and shows a
                    // generic toast.
                    CommonUtilities.dismissProgressDialog();

                    Toast.makeText(getActivity(), "Display Error Dialog Box ", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            // Each lookup starts empty, so a reply without entries does not reuse the last one's.
            lookupResult = "";
            // Only the result and info texts are reset; lookupVisitJson and lookupVisitorName keep
            // their earlier values until overwritten.
            lookupVisitorInfo = "";
            lookupVisitationInfo = "";
        }
    }


    /**
     * Sends the name and ID number. A successful reply with blacklisted "Y" shows the blacklisted
     * dialog; any other flag goes on to startCheckIn for QR flows or submitWalkInVisitor
     * otherwise. An unsuccessful reply does nothing further.
     */
    private class checkVisitorBlacklistTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action1;
        private final String token1;
        private final String visitorName1;
        private final String identityNo1;

        checkVisitorBlacklistTask(String action, String token, String visitorName, String identityNo) {
            this.action1 = action;
            this.token1 = token;
            this.visitorName1 = visitorName;
            this.identityNo1 = identityNo;

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            requestParams = new RequestParams();
            requestParams.put("sAction", action1);
            requestParams.put("sToken", token1);
            requestParams.put("sVisitorName", visitorName1);
            requestParams.put("sIdentityNo", identityNo1);

            response = webService.sendRequest(requestParams);

            requestSuccess = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (requestSuccess) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());

                    // The error text is read only on a successful reply and only into
                    // errorMessage, which nothing else here reads.
                    errorMessage = response.get("error").toString();

                    // Only the first element of data is read. An empty array throws JSONException,
                    // which is caught, and blacklistedFlag keeps its earlier value.
                    JSONObject resultObject = dataArray.getJSONObject(0);

                    blacklistedFlag = resultObject.getString("blacklisted");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("RegisterWalkInVisitorNew4", "Fail to catch json data. ");
                }
            } else {
                Log.e("RegisterWalkInVisitorNew4", "Couldn't get any data from the url");
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (requestSuccess) {


                //check if blacklisted = y

                if (blacklistedFlag.equalsIgnoreCase("Y")) {

                    CommonUtilities.dismissProgressDialog();

                    showBlacklistedDialog();

                } else {
                    if (isIdCardFlow || isFromVisitorList) {
                        // QR check-in clears the watermark text before checking in.
                        companyValue = "";
                        startCheckIn();

                    } else {
                        submitWalkInVisitor();
                    }
                }

            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }

    /**
     * Multipart POST for an edit. Identity type, gender and mobile are sent only when their
     * settings are "Y". Each photo is attached only when its path is non-empty and not the text
     * "null", and extra fields only when non-empty. On failure the server's error text goes into
     * errorCode.
     */
    private class saveEditVisitorTask extends AsyncTask<Void, Void, Void> {


        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String visitorName;
        private final String gender;
        private final String mobile;
        private final String identityType;
        private final String identityNo;
        private final String vehicleNo;
        private final int totalVisitor;
        private final String visitPurpose;
        private final String visitorId;
        private final String reference;
        private final String visitorPassId;
        private String visitorPhotoPath = "";
        private String identityPhotoPath = "";
        private String extraField;


        saveEditVisitorTask(String action, String token, String visitorId, String visitorName, String mobile, String gender, String identityType,
                            String identityNo, String vehicleNo, int total, String visitPurpose, String reference, String visitorPassId
                , String visitorPhotoPath, String identityPhotoPath, String arrExtraField) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.visitorName = visitorName;
            this.identityType = identityType;
            this.identityNo = identityNo;
            this.gender = gender;
            this.mobile = mobile;
            this.vehicleNo = vehicleNo;
            this.totalVisitor = total;
            this.visitPurpose = visitPurpose;
            this.reference = reference;
            this.visitorPassId = visitorPassId;
            this.extraField = arrExtraField;
            this.visitorPhotoPath = visitorPhotoPath;
            this.identityPhotoPath = identityPhotoPath;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams = new RequestParams();
            requestParams.put("sRequestType", "POST");
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sVisitorName", visitorName);
            if (identityTypeEnabled.equals("Y")){
                requestParams.put("sIdentityType", identityType);
            }
            requestParams.put("sIdentityNo", identityNo);
            if (genderEnabled.equals("Y")){
                requestParams.put("sGender", gender);
            }
            if(contactRequired.equals("Y")) {
                requestParams.put("sMobile", mobile);
            }
            requestParams.put("sVehicleNo", vehicleNo);
            requestParams.put("iTotalVisitor", totalVisitor);
            requestParams.put("sVisitPurpose", visitPurpose);
            requestParams.put("sReference", reference);
            requestParams.put("iVisitorPassId", visitorPassId);

            if(extraField != null && !extraField.equals(""))
                requestParams.put("arrExtraField", extraField);

            if (visitorPhotoPath != null && !TextUtils.isEmpty(visitorPhotoPath) && !visitorPhotoPath.equals("null")) {
                try {
                    requestParams.put("visitorPhoto1", new File(visitorPhotoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (identityPhotoPath != null && !TextUtils.isEmpty(identityPhotoPath) && !identityPhotoPath.equals("null")) {
                try {
                    requestParams.put("identityPhoto1", new File(identityPhotoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            response = webService.sendRequest(requestParams);

            requestSuccess = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RegisterWalkInVisitorNew4", "getStatus: " + requestSuccess);

            if (!requestSuccess) {
                Log.e("RegisterWalkInVisitorNew4", "Couldn't get any data from the url");
                errorCode = response.get("error").toString();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (requestSuccess && !errorCode.equalsIgnoreCase("IDENTITY_BLACKLISTED")) {

                //for when save edit visitor is successfully.
                try {
                    // The timestamp is whole seconds as text; 5,432,100 ms gives "5432".
                    Long tsLong = System.currentTimeMillis() / 1000;
                    timestamp = tsLong.toString();
                    visitorSource = "myVisitor";

                    // QR flows go on to check in; other callers close the progress dialog, delete
                    // the temp images and show the result dialog.
                    if (isIdCardFlow || isFromVisitorList) {
                        startCheckIn();
                    } else {

                        CommonUtilities.dismissProgressDialog();

                        deleteTempImages();

                        showCheckInResultDialog(mode, visitorName);
                    }
                } catch (Exception e) {
                    CommonUtilities.dismissProgressDialog();
                    Log.e("RegisterWalkInVisitorNew4", "Fail to save photo. Error:" + e.getMessage());
                }


            } else if (errorCode.equalsIgnoreCase("IDENTITY_BLACKLISTED")) {
                // A blacklisted identity shows the blacklisted dialog and resets errorCode so the
                // next request starts clean.
                CommonUtilities.dismissProgressDialog();
                showBlacklistedDialog();
                errorCode = "";
            } else {

                //show error popup when fail to save visitor
                CommonUtilities.dismissProgressDialog();
                // Any other failure shows a plain retry alert; the form keeps its values so Save
                // can be tapped again.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Register unsuccessful. Please try again later.").setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }

                });
                AlertDialog alert = builder.create();
                alert.show();

            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // QR flows skip the progress dialog here; they go straight on to startCheckIn.
            if (!isIdCardFlow && !isFromVisitorList) {
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }
    }
    private String withVehicleFlag;

    String name;

    /**
     * Reads the card through brReader over Bluetooth, sending each hex command list in order. Only
     * the reply to a list's last command is turned into text and kept, for type, name and two ID
     * numbers. A failed transmit or exception is ignored and leaves that value null.
     */
    public class getFtBrReaderData extends AsyncTask<String,Context, Void> {
        String selectAppCmd="00A404000AA0000000744A504E0010";
        String getType="C832000005080000";
        String getTypeCC="CC0000000801000100";
        String getTypeCC06="CC060000";
        byte[] getCMD;
        byte[] GetData=new byte[1024];
        int[] SW =new int[2];
        Bitmap bmp = null;
        String iType;
        String cardName;
        String idNum;
        String idNumber;
        private ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(RegisterWalkInVisitorNew4.this.getActivity());
            progressDialog.setMessage("Getting data");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected Void doInBackground(String... voids) {
            String [] cmds = { selectAppCmd,getType+"0100",getTypeCC+"1E010100",getTypeCC06+"01"};
            for(int i = 0;i< cmds.length;i++){
                getCMD = CommonUtilities.hexToBytes(cmds[i]);
                try {
                    if (brReader.transmit(getCMD.length, getCMD, SW, GetData) == 0) {
                        if(i==3) {
                            // In each list only the last command's reply is kept; the earlier
                            // commands are sent for their effect on the reader.
                            iType = CommonUtilities.bytesToHex(GetData, SW[0]);
                            iType = CommonUtilities.hexToString(iType);
                            Log.d("Reader", iType);
                        }
                    }
                } catch (Exception ex) {

                }
            }

            String [] cmdsName = { getType+"2800",getTypeCC+"E9002800",getTypeCC06+"28"};
            for(int i = 0;i< cmdsName.length;i++){
                getCMD = CommonUtilities.hexToBytes(cmdsName[i]);
                try {
                    if (brReader.transmit(getCMD.length, getCMD, SW, GetData) == 0) {
                        if(i==2) {
                            cardName = CommonUtilities.bytesToHex(GetData, SW[0]);
                            cardName = CommonUtilities.hexToString(cardName);
                            cardName = cardName.replaceAll("\t", "");
                            cardName = cardName.replaceAll("\n", "");
                            Log.d("Reader", cardName);
                        }
                    }
                } catch (Exception ex) {

                }
            }

            String [] cmdsIC = { getType+"0D00",getTypeCC+"11010D00",getTypeCC06+"0D"};
            for(int i = 0;i< cmdsIC.length;i++){
                getCMD = CommonUtilities.hexToBytes(cmdsIC[i]);
                try {
                    if (brReader.transmit(getCMD.length, getCMD, SW, GetData) == 0) {
                        if(i==2) {
                            idNumber = CommonUtilities.bytesToHex(GetData, SW[0]);
                            idNumber = CommonUtilities.hexToString(idNumber);
                        }
                    }
                } catch (Exception ex) {

                }
            }

            String [] cmdsIC1 = { getType+"0800",getTypeCC+"1F010800",getTypeCC06+"08"};
            for(int i = 0;i< cmdsIC1.length;i++){
                getCMD = CommonUtilities.hexToBytes(cmdsIC1[i]);
                try {
                    if (brReader.transmit(getCMD.length, getCMD, SW, GetData) == 0) {
                        if(i==2) {
                            idNum = CommonUtilities.hexToString(CommonUtilities.bytesToHex(GetData, SW[0]));
                        }
                    }
                } catch (Exception ex) {

                }
            }

            new StringBuilder();
            String ImageData="";
            int  BlockNumber1 =3;
            boolean next = true;
            // Read the photo in blocks of 255 bytes up to offset 5100
            do {
                // The block offset is written low byte first. 3 is hex "3", padded to "03" plus
                // "00", giving "0300"; 258 is hex "102", split into "02" and "01", giving "0201".
                StringBuilder sb = new StringBuilder();
                sb.append(Integer.toHexString(BlockNumber1));
                String Length;
                if(sb.length()<2 && sb.length() > 0) {
                    sb.insert(0, '0');
                    Length = sb.append(" 00").toString();
                } else {
                    Length = sb.substring(1, 3) + " 0" +
                            sb.substring(0, 1);
                }
                Length=Length.replace(" ","");

                String[] cmds2 = {
                        getType + "FF00",
                        "CC0000000802000100"+Length+"FF00",
                        getTypeCC06 + "FF"
                };

                for (int i = 0; i < cmds2.length; i++) {
                    getCMD = CommonUtilities.hexToBytes(cmds2[i]);
                    try {
                        if (brReader.transmit(getCMD.length, getCMD, SW, GetData) == 0) {
                            //for get photo
                            if(i==2){
                                String imgValue= CommonUtilities.bytesToHex( GetData, SW[0]);
                                // The last four hex characters of each reply are dropped before
                                // the reply is appended to the image text.
                                ImageData+=imgValue.substring(0,imgValue.length()-4);
                            }
                        }
                    } catch (Exception ex) {

                    }
                }

                // Blocks start at 3, 258, 513 and so on. When the next start would pass 5100 the
                // current block is the last, so 20 blocks are read, the last starting at 4848.
                int nextBlock = BlockNumber1 + 255;
                if (nextBlock > 5100) {
                    BlockNumber1 += 5100 - BlockNumber1;
                    next = false;
                } else {
                    BlockNumber1 = nextBlock;
                }
            } while (next);

            try {
                // The hex text is decoded to bytes, encoded to Base64 and decoded again, which
                // gives the same bytes, and then decoded as an image. A failed decode leaves bmp
                // null and skips the scaling.
                byte[] getImage = org.apache.commons.codec.binary.Base64.encodeBase64(org.apache.commons.codec.binary.Hex.decodeHex(ImageData.toCharArray()));
                String str = new String(getImage, "UTF-8");
                getImage = str.getBytes("UTF-8");
                getImage = org.apache.commons.codec.binary.Base64.decodeBase64(getImage);
                bmp = BitmapFactory.decodeByteArray(getImage, 0, getImage.length);
                //Scale down image
                if (bmp != null) {
                    bmp = Bitmap.createScaledBitmap(bmp, (int) RegisterWalkInVisitorNew4.this.getResources().getDimension(R.dimen.imgview_img_width),(int) RegisterWalkInVisitorNew4.this.getResources().getDimension(R.dimen.imgview_img_height), true); //scale image
                }

            } catch (org.apache.commons.codec.DecoderException ex) {
                ex.printStackTrace();
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Only the first character of iType is used, when there is one. "L" selects gender
            // item 1, "P" selects item 2, and any other value or none leaves the spinner as it
            // was.
            if (iType != null && !iType.isEmpty()) {
                iType = String.valueOf(iType.charAt(0));
            }

            if ("L".equalsIgnoreCase(iType)) {
                // Gender "L" selects item 1 and "P" item 2; any other value leaves the spinner
                // unchanged.
                genderSpinner.setSelection(1);
            } else if ("P".equalsIgnoreCase(iType)) {
                genderSpinner.setSelection(2);
            }
            nameEditText.setText(cardName);

            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(12);
            // A 12-character limit replaces the AllCaps filter from bindViews.
            idNumberInput.setFilters(FilterArray);

            // The first ID number read wins; the second is the fallback when the first is empty.
            if (idNumber.equals("")) {
                idNumberInput.setText(idNum);
            } else {
                idNumberInput.setText(idNumber);
            }
            idNumberInput.setHint(RegisterWalkInVisitorNew4.this.getResources().getString(R.string.txt_id_capital).toUpperCase());
            idTypeSpinner.setSelection(2);
        }

    }

    /**
     * Powers the reader off and closes it and the socket off the main thread, behind a progress
     * dialog. Errors from either step are logged, and the progress dialog is closed in
     * onPostExecute.
     */
    private class StopBluetooth extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... param) {
            try {
                brReader.powerOff();
                brReader.close();
                bluetoothSocket.close();
                bluetoothSocket = null;
                Log.d("CardReader", "Reader Off ");

            } catch (FtBlueReadException e) {
                e.printStackTrace();
                Log.e("CardReader", "Error : " + e.toString());
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("CardReader", "Error : " + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }
    /**
     * Failure code from the last add or edit request; it starts as "" so the equalsIgnoreCase
     * checks in onPostExecute work before any failure.
     */
    String errorCode = "";

    /**
     * Multipart POST for a new walk-in. Mobile, gender and identity type are sent only when their
     * settings are "Y". Photos are attached when their paths are non-null; a missing file only
     * prints its exception, and the request is sent without that part.
     */
    private class addVisitor4 extends AsyncTask<Void, Void, Void> {

         WebService webService = new WebService();

        private final String action;
        private final String token;
        private final int residentId;
        private final int propertyId;
        private final String visitorName;
        private final String contactNo;
        private final String identityType;
        private final String identityNo;
        private final String withVehicle;
        private final String visitPurpose;
        private final String gender;
        private String extraFields;
        private final String vehicleNo;
        private final int totalVisitor;
        private final String reference;
        private final String visitorPassId;
        private String visitorPhotoPath = "";
        private String identityPhotoPath = "";

        addVisitor4(String action, String token, int residentId, int propertyId, String visitorName, String contactNo,
                   String gender, String identityType, String identityNo, String withVehicle, String vehicleNo, String visitorPassId,
                   String reference, String visitPurpose, int totalVisitor, String visitorPhotoPath, String identityPhotoPath, String extraFields) {
            this.action = action;
            this.token = token;
            this.residentId = residentId;
            this.propertyId = propertyId;
            this.visitorName = visitorName;
            this.contactNo = contactNo;
            this.gender = gender;
            this.identityType = identityType;
            this.identityNo = identityNo;
            this.withVehicle = withVehicle;
            this.vehicleNo = vehicleNo;
            this.visitorPassId = visitorPassId;
            this.reference = reference;
            this.visitPurpose = visitPurpose;
            this.totalVisitor = totalVisitor;
            this.visitorPhotoPath = visitorPhotoPath;
            this.identityPhotoPath = identityPhotoPath;
            this.extraFields = extraFields;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams = new RequestParams();
            requestParams.put("sRequestType", "POST");
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sPlatform", "ANDROID");
            requestParams.put("iResidentId", residentId);
            requestParams.put("iPropertyId", propertyId);
            requestParams.put("sVisitorName", visitorName);
            if (contactRequired.equals("Y")){
                requestParams.put("sVisitorContactNo", contactNo);
            }

            if (genderEnabled.equals("Y")){
                requestParams.put("sGender", gender);
            }

            if (identityTypeEnabled.equals("Y")){
                requestParams.put("sIdentityType", identityType);
            }

            requestParams.put("sIdentityNo", identityNo);
            requestParams.put("sWithVehicle", withVehicle);

            // The vehicle number depends on withVehicleFlag, compared ignoring case, and is left out
            // when vehicleNo is null.
            if (withVehicleFlag.equalsIgnoreCase("Y") && vehicleNo != null) {
                requestParams.put("sVehicleNo", vehicleNo);
            }

            requestParams.put("iVisitorPassId", visitorPassId);
            requestParams.put("sReference", reference);
            requestParams.put("sVisitPurpose", visitPurpose);
            requestParams.put("sTotalVisitor", totalVisitor);

            if(visitorPhotoPath != null){
                try {
                    requestParams.put("visitorPhoto1", new File(visitorPhotoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            if(identityPhotoPath != null){
                try {
                    requestParams.put("identityPhoto1", new File(identityPhotoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // The extra fields text is always sent, empty when no extra fields exist.
            requestParams.put("arrExtraField", extraFields);
            response = webService.sendRequest(requestParams);
            requestSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RegisterWalkInVisitorNew4", "getStatus: "+requestSuccess);
            if (!requestSuccess) {
                Log.e("RegisterWalkInVisitorNew4", "Couldn't get any data from the url");
                errorCode = response.get("error").toString();
            }
            return null;
        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(Void result) {
            // The progress dialog closes and the temp images are deleted before the result is
            // checked. On success, an empty device list shows the check-in result and otherwise
            // processAccessDevices opens the devices. IDENTITY_BLACKLISTED shows the blacklisted
            // dialog; any other failure a retry alert.
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            deleteTempImages();
            if(requestSuccess && !errorCode.equalsIgnoreCase("IDENTITY_BLACKLISTED")){
                try {
                    Long tsLong = System.currentTimeMillis() / 1000;
                    timestamp = tsLong.toString();
                    visitorSource = "myVisitor";

                    if (accessDeviceList.size() == 0) {
                        showCheckInResultDialog(mode, visitorName);
                    } else {
                        processAccessDevices();
                    }
                } catch (Exception ex) {
                    Log.e("RegisterWalkInVisitorNew4", "Fail to save photo. Error:" + ex.getMessage());
                }
            } else if(errorCode.equalsIgnoreCase("IDENTITY_BLACKLISTED")){
                showBlacklistedDialog();
                errorCode = "";
            } else  {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Register unsuccessful. Please try again later.").setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Checks in a QR visitor by access code, with the pass text as reference and the QR token.
     * Success shows the result or opens the access devices, as addVisitor4 does; failure shows a
     * toast.
     */
    private class checkInVisitorTask extends AsyncTask<Void, Void, Void> {

         WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String visitorId;
        private final String reference;
        private final String visitorToken;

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
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sReference", reference);
            requestParams.put("sVisitorToken", visitorToken);
            response = webService.sendRequest(requestParams);
            requestSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            Log.d("RegisterWalkInVisitorNew4", "status: "+requestSuccess);


            if (requestSuccess) {
                if (action.equals(apiCheckInVisitor2)) {

                }
            } else {
                Log.e("RegisterWalkInVisitorNew4", "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Unless isAdded() returns true, nothing below runs, not even dismissing the progress
            // dialog.
            if(isAdded()) {
                CommonUtilities.dismissProgressDialog();
                // Images are deleted on both success and failure of the check-in.
                deleteTempImages();
                if (requestSuccess) {
                    try {
                        if (getActivity() != null) {
                            if (accessDeviceList.size() == 0) {
                                getResources().getString(R.string.txt_visitor_checked_in);
                                showCheckInResultDialog(mode, enteredVisitorName);
                            } else {
                                processAccessDevices();
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("RegisterWalkInVisitorNew4", "onPostExecute Error:" + ex.getMessage());
                    }
                } else {
                    Toast.makeText(getActivity(), "Something went wrong, Please try again", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * USB counterpart of getFtBrReaderData using ftReader. Four command groups fill sex, idNumber,
     * identityNo and holderName from the last reply of each group, then the photo blocks are read.
     * All whitespace is removed from the name, so "AB CD" becomes "ABCD".
     */
    public class getFtReaderData extends AsyncTask<String, Context, Void> {
        String holderName;
        String idNumber;
        String identityNo;
        String sex;

        String selectAppCmd = "00A404000AA0000000744A504E0010", readDataCmd = "C832000005080000", selectFileCmd = "CC0000000801000100", listenCmd = "CC060000";

        byte[] dataToSend;
        byte[] OUTDATA = new byte[1024];
        int[] POUTDATALEN = new int[2];
        private ProgressDialog pd;
        Bitmap bitmap = null;

        protected Void doInBackground(String... params) {


            // APP 1
            String[] programs = {selectAppCmd, readDataCmd + "0100", selectFileCmd + "1E010100", listenCmd + "01"};

            for (int i = 0; i < programs.length; i++) {
                dataToSend = CommonUtilities.hexToBytes(programs[i]);
                try {
                    if ((ftReader.transmit(dataToSend.length, dataToSend, POUTDATALEN, OUTDATA) == 0)) {
                        if (i == 3) {
                            sex = CommonUtilities.hexToString(CommonUtilities.bytesToHex(OUTDATA, POUTDATALEN[0]));
                        }
                    }

                } catch (Exception ex) {

                }
            }

            // APP 2
            String[] program2 = {readDataCmd + "0D00", selectFileCmd + "11010D00", listenCmd + "0D"};

            for (int i = 0; i < program2.length; i++) {
                dataToSend = CommonUtilities.hexToBytes(program2[i]);
                try {
                    if ((ftReader.transmit(dataToSend.length, dataToSend, POUTDATALEN, OUTDATA) == 0)) {
                        if (i == 2) {
                            idNumber = CommonUtilities.hexToString(CommonUtilities.bytesToHex(OUTDATA, POUTDATALEN[0]));
                        }
                    }

                } catch (Exception ex) {

                }
            }

            // APP 3
            String[] program3 = {readDataCmd + "0800", selectFileCmd + "1F010800", listenCmd + "08"};

            for (int j = 0; j < program3.length; j++) {
                dataToSend = CommonUtilities.hexToBytes(program3[j]);
                try {
                    if ((ftReader.transmit(dataToSend.length, dataToSend, POUTDATALEN, OUTDATA) == 0)) {
                        if (j == 2) {
                            identityNo = CommonUtilities.hexToString(CommonUtilities.bytesToHex(OUTDATA, POUTDATALEN[0]));
                        }
                    }

                } catch (Exception ex) {

                }
            }

            // APP 4
            String[] application = {readDataCmd + "2800", selectFileCmd + "E9002800", listenCmd + "28"};

            for (int k = 0; k < application.length; k++) {
                dataToSend = CommonUtilities.hexToBytes(application[k]);
                try {
                    if ((ftReader.transmit(dataToSend.length, dataToSend, POUTDATALEN, OUTDATA) == 0)) {
                        if (k == 2) {
                            String cardhexdata = CommonUtilities.hexToString(CommonUtilities.bytesToHex(OUTDATA, POUTDATALEN[0]));
                            holderName = cardhexdata;
                            holderName = holderName.replaceAll("\\t", "");
                            holderName = holderName.replaceAll("\\n", "");
                            holderName = holderName.replaceAll("\\s+", "");

                        }
                    }

                } catch (Exception ex) {
                }
            }

            int APP5count = 3;
            int endLoop2 = 0;
            String hexdatabmp;
            String hextoutf8 = "";

            // The photo is read in blocks of 255 bytes; the block offset goes into the command low byte first
            start:
            do {
                // Offsets are written low byte first as in getFtBrReaderData: 3 gives "0300" and
                // 258 gives "0201".
                int data = APP5count;

                StringBuilder sb = new StringBuilder();
                sb.append(Integer.toHexString(data));

                String offset;
                if (sb.length() < 2 && sb.length() > 0) {
                    sb.insert(0, '0');
                    offset = sb.append(" 00").toString();
                } else {
                    offset = sb.substring(1, 3) + " 0" + sb.substring(0, 1);
                }

                String program5ID = offset.replace(" ", "");

                String[] program5 = {readDataCmd + "FF00", "CC0000000802000100" + program5ID + "FF00", listenCmd + "FF"};

                for (int l = 0; l < program5.length; l++) {
                    dataToSend = CommonUtilities.hexToBytes(program5[l]);
                    try {
                        if ((ftReader.transmit(dataToSend.length, dataToSend, POUTDATALEN, OUTDATA) == 0)) {
                            if (l == 2) {
                                hexdatabmp = CommonUtilities.bytesToHex(OUTDATA, POUTDATALEN[0]);
                                hextoutf8 = hextoutf8 + hexdatabmp.substring(0, hexdatabmp.length() - 4);
                            }
                        }

                    } catch (Exception ex) {

                    }
                }

                // Same end rule as getFtBrReaderData: the read at 4848 is the last, after 20
                // blocks, because the next start, 5103, passes 5100.
                APP5count = APP5count + 255;
                if (APP5count > 5100) {
                    APP5count = 5100;
                    endLoop2 = 0;
                } else {
                    endLoop2 = 1;
                }
                if (endLoop2 == 0)
                    break start;
            } while (true);

            try {
                byte imagebyte[] = org.apache.commons.codec.binary.Base64.encodeBase64(org.apache.commons.codec.binary.Hex.decodeHex(hextoutf8.toCharArray()));
                String stringBase64_2 = new String(imagebyte, "UTF-8");
                byte imagedeco[] = org.apache.commons.codec.binary.Base64.decodeBase64(stringBase64_2.getBytes("UTF-8"));
                // The decoded bitmap is scaled to the preview size when decoding succeeds.
                bitmap = BitmapFactory.decodeByteArray(imagedeco, 0, imagedeco.length);
                if (bitmap != null) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                }
            } catch (org.apache.commons.codec.DecoderException ex) {
                ex.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(getActivity());
            pd.setMessage("Getting data");
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.show();

        }

        @Override
        protected void onPostExecute(Void result) {

            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }


            // Gender
            if ("L".equalsIgnoreCase(sex)) {
                // Gender "L" selects item 1 and "P" item 2; any other value leaves the spinner
                // unchanged.
                genderSpinner.setSelection(1);
            } else if ("P".equalsIgnoreCase(sex)) {
                genderSpinner.setSelection(2);
            }


            // Name Field
            nameEditText.setText(holderName);


            // ID Number field
            InputFilter[] FilterArray = new InputFilter[1];
            // A 15-character limit replaces the AllCaps filter; idNumber is preferred and
            // identityNo is the fallback.
            FilterArray[0] = new InputFilter.LengthFilter(15);

            idNumberInput.setFilters(FilterArray);

            if (idNumber == null || idNumber.equals("")) {
                idNumberInput.setText(identityNo);
            } else {
                idNumberInput.setText(idNumber);
            }
            idNumberInput.setHint(getResources().getString(R.string.txt_id_capital).toUpperCase());
            idTypeSpinner.setSelection(2);

        }

    }

    /**
     * Waits five seconds off the main thread, then walks the bonded devices. For each one whose
     * name contains "FT" it opens an insecure RFCOMM socket with the SPP UUID, wraps its streams
     * in a br_reader and registers brReaderHandler. bl becomes true whenever any device is bonded,
     * even if none matched.
     */
    private class RunBluetooth extends AsyncTask<Void, Void, Void> {
        boolean bl = false;

        RunBluetooth() {
        }

        protected Void doInBackground(Void... params) {

            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Log.d("CardReader", "Error : " + e.toString());
            }

            bluetoothDeviceList = new ArrayList<>();
            bluetoothAdapter2 = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevice = bluetoothAdapter2.getBondedDevices();


            if(pairedDevice.size() > 0)
            {
                Log.d("CardReader", "Paired => " + pairedDevice.size());
                for(BluetoothDevice device : pairedDevice)
                {
                    String name = device.getName();
                    if (name != null)
                    {
                        if (-1 != name.indexOf("FT")){
                            bluetoothDeviceList.add(device);
                            bluetoothDevice = bluetoothDeviceList.get(0);
                            Log.d("CardReader", bluetoothDevice.getAddress() + "  " + bluetoothDevice.getName());
                            String string = "create socket error";
                            try {
                                bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(sppUuid);
                                bluetoothSocket.connect();
                                inputStream = bluetoothSocket.getInputStream();
                                outputStream = bluetoothSocket.getOutputStream();
                                brReader = new br_reader(inputStream, outputStream);
                                string = "create socket ok";
                                Log.d("CardReader", string);
                                String string3 = "Version:" + brReader.getVersion();
                                Log.d("CardReader", string3);
                                brReader.setCallback(brReaderHandler);
                                // continue after a successful open skips the error log below.
                                continue;

                            } catch (IOException iOException) {
                                // the default error message is logged below
                            } catch (FtBlueReadException ftBlueReadException) {
                                string = "Error : " + ftBlueReadException.toString();
                            }

                            Log.d("CardReader", string);

                        }
                    }
                }
                bl = true;
            }else
            {
                Log.d("CardReader", "No devices.");
                bl = false;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(),getResources().getString(R.string.loading_progress));

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // With a connected socket it checks the card status. 1 powers on and starts
            // getFtBrReaderData when power on returns 0; 2, 3 and 612 show status messages; other
            // values a generic error. StopBluetooth then runs whenever brReader exists.
            if(bl)
            {
                if (bluetoothSocket != null && bluetoothSocket.isConnected()){
                    try {
                        int cardstatus = brReader.getCardStatus();
                        Log.d("CardReader", "cardStatus : " + cardstatus);
                        if (cardstatus == 1) {
                            int atr = brReader.powerOn();
                            if (atr == 0) {
                                Log.d("CardReader", "powerOn success !");
                                new getFtBrReaderData().execute();

                            } else {
                                Log.d("CardReader", "powerOn failed !");
                            }
                        } else if (cardstatus == 2) {
                            CommonUtilities.showMessageDialog(getActivity(),"IFD card unknown",false);
                        } else if (cardstatus == 3) {
                            CommonUtilities.showMessageDialog(getActivity(),"IFD card absent",false);
                        } else if (cardstatus == 612) {
                            CommonUtilities.showMessageDialog(getActivity(),"IFD COMMUNICATION ERROR",false);
                        } else {
                            CommonUtilities.showMessageDialog(getActivity(),"Reader Error. Please try again.",false);
                        }
                    } catch (FtBlueReadException ftBlueReadException) {
                        Log.d("CardReader", "Error : " + ftBlueReadException.toString());
                    }

                } else {
                    CommonUtilities.showMessageDialog(getActivity(),"Please power on the reader and try again.",false);
                }

                if (brReader != null) {
                    Log.d("CardReader", "Closing reader");
                    new StopBluetooth().execute();
                }
            }else {
                CommonUtilities.showMessageDialog(getActivity(),"No device found.",false);
            }

        }
    }
    private Object result;
    private String idNumber1;
    private String sex;
    private Bitmap photo;

    private class getOCRTask extends AsyncTask<Void, Void, Void> {
        Bitmap bitmap;
        boolean frontSide;
        int mode;

        /**
         * mode is the card type, from the selected category or CommonUtilities.PASSPORT_CARD_TYPE,
         * and the OCR reader receives it as its ID type.
         */
        getOCRTask(Bitmap bitmap, boolean frontSide, int mode) {
            this.bitmap = bitmap;
            this.frontSide = frontSide;
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The reader and the details object are created only on the first call. Later calls pass
            // the same ocrDetails instance back to the reader.
            // OCRCardReader is an Activity, whose constructor needs the main thread's looper, so it
            // is made here before the scan runs on the worker thread.
            if (firstOcrScan) {
                ocrDetails = new OCRCardDetails();
                ocrCardReader = new OCRCardReader();
                firstOcrScan = false;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The OCR scan runs on this worker thread, and onPostExecute reads the results after
            // scanOcrCard has run.
            scanOcrCard(bitmap, ocrCardDetails, frontSide, mode);

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            dismissDialog();

            // Dots, backslashes and slashes are stripped from the OCR name, so "A.B/C" becomes
            // "ABC", and spaces from the ID number. An empty or missing result clears the field
            // rather than keeping old text.
            if (bleAddressText != null && !bleAddressText.isEmpty()) {
                nameEditText.setText(bleAddressText.replace(".", "").replace("\\", "").replace("/", ""));
            } else {
                nameEditText.getText().clear();
            }

            if (cardNoCache != null && !cardNoCache.isEmpty()) {
                idNumberInput.setText(cardNoCache.replace(" ", ""));
            } else {
                idNumberInput.getText().clear();
            }

        }
    }
    /**
     * Reads a card through the MyID reader at the given path off the main thread. Only a CardData
     * result fills photo, holderName, idNumber1, identityNo and sex. A ReaderException shows the
     * invalid card message on the UI thread and powers the reader off.
     */
    public class readCard extends AsyncTask<String, Void, Void> {

        protected Void doInBackground(String... params) {
            try {
                String filePath = params[0];

                myIdReader.selectReader(filePath);

                result = myIdReader.readIdCard();

                if (result instanceof com.calsanix.reader.myid.CardData) {
                    com.calsanix.reader.myid.CardData userData = (com.calsanix.reader.myid.CardData) result;

                    photo = myIdReader.readPhoto();
                    holderName = userData.getName();
                    idNumber1 = userData.getNumber();
                    identityNo = userData.getSecondaryId();
                    sex = userData.getGender();
                }

            } catch (ReaderException ex) {
                ex.printStackTrace();
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.txt_invalid_card), false);
                        myIdReader.powerOff();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            CommonUtilities.dismissProgressDialog();
            // The progress dialog is closed before the isAdded check, so it closes even when the
            // form is gone; the fields are filled only while attached.
            if (isAdded()) {
                // Gender "L" selects item 1 and "P" item 2; any other value leaves the spinner
                // unchanged.
                if (sex != null && !sex.isEmpty()) {
                    if (sex.equalsIgnoreCase("L")) {
                        genderSpinner.setSelection(1);
                    } else if (sex.equalsIgnoreCase("P")) {
                        genderSpinner.setSelection(2);
                    }
                }

                // An empty name leaves the typed name in place.
                if (holderName != null && !holderName.isEmpty()) {
                    nameEditText.setText(holderName);
                }

                if ((idNumber1 != null && !idNumber1.isEmpty()) || (identityNo != null && !identityNo.isEmpty())) {
                    // idNumber1 wins whenever it is non-empty; identityNo is the fallback, and the
                    // hint and ID type change only when one of them was set.
                    if (idNumber1 == null || idNumber1.isEmpty()) {
                        idNumberInput.setText(identityNo);
                    } else {
                        idNumberInput.setText(idNumber1);
                    }
                    idNumberInput.setHint(getResources().getString(R.string.txt_id_capital).toUpperCase());
                    idTypeSpinner.setSelection(2);
                }
            }
        }
    }
}
