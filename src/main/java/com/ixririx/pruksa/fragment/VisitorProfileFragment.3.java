package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.m;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import b.h.a.a.v;
import b.j.a.a.a_2;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.BLE_lift.BleEncryptUtils;
import com.ixririx.pruksa.adapter.DoorAccessNearbyDeviceAdapter;
import com.ixririx.pruksa.doorAccessBt.BIOConnectAsyncTask;
import com.ixririx.pruksa.doorAccessBt.BioBTGattAttributes;
import com.ixririx.pruksa.doorAccessBt.BluetoothManagerBLE;
import com.ixririx.pruksa.doorAccessBt.BtSwitchBusiness;
import com.ixririx.pruksa.doorAccessBt.MA300ConnectAsyncTask;
import com.ixririx.pruksa.doorAccessBt.OperateCallBack;
import com.ixririx.pruksa.doorAccessBt.ZKBluetoothDevice;
import com.ixririx.pruksa.doorAccessBt.ZkBtDeviceType;
import com.ixririx.pruksa.utils.CommonUtilities;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class VisitorProfileFragment extends m
{

    private String logTag = "VisitorProfileFragment";
    private LinearLayout adminPendingBlacklistLayout;
    private LinearLayout adminBlacklistApproveLayout;
    private LinearLayout adminBlacklistRejectLayout;
    private LinearLayout personalInfoLayout;
    private LinearLayout blacklistInfoLayout;
    private LinearLayout statusLayout;
    private LinearLayout checkInLayout2;
    private LinearLayout checkOutButtonLayout;
    private LinearLayout hostActionLayout;
    private TextView expectedArrivalText;
    private TextView companyText;
    private TextView idNumberText;
    private TextView contactText;
    private TextView visitTypeText;
    private TextView carPlateText;
    private TextView backupPhotoText;
    private TextView blacklistTitle;
    private TextView firstDetailText;
    private TextView outTimeText;
    private TextView addressText;
    private TextView checkedInText;
    private TextView hostNameText;
    private TextView visitPurposeText;
    private TextView checkInRemarkText;
    private TextView statusText;
    private ImageButton actionButton;
    private ImageButton blacklistButton;
    private ImageButton emailButton;
    private ImageButton calendarButton;
    private ImageButton messageButton;
    private ImageButton callButton;
    private LinearLayout centerLayout;
    private LinearLayout exitLayout;
    private LinearLayout checkInLayout;
    private LinearLayout checkOutLayout;
    private LinearLayout hostApproveLayout;
    private LinearLayout dynamicTextLayout;
    private RelativeLayout blacklistContainer;
    private RelativeLayout blacklistSection;
    private TextView numOfVisitorText;
    private LinearLayout actionsLayoutOne;
    private LinearLayout actionsLayoutTwo;
    private LinearLayout actionsLayoutThree;
    private AlertDialog dialog;
    private LinearLayout socialMedialLayout;

    private TextView blacklistDetailsText;
    private TextView blacklistReasonText;
    private LinearLayout blacklistLayout;

    private ImageView checkInTimerView;

    private View detailsDivider;
    private ProgressBar photoProgressBar;
    private ImageView photoView;
    private LinearLayout infoLayout;
    private TextView emailText;
    private LinearLayout hostRemarksLayout;
    private String visitorName;
    private LinearLayout checkInOutInfoLayout;
    private ImageButton backButton;

    v checkBluetoothAuth = new v();
    private OperateCallBack operateCallback;

    private BluetoothAdapter bluetoothAdapter;

    private String checkInOutId;
    private String checkInOutEntry = "checkInOutVisitorSecondEntry";
    private String checkInOutTime;
    private String checkInOutRemark;
    private String sessionKey = "";

    private String eventTime;
    private BluetoothManagerBLE.ConnectionLostListener connectionLostListener;

    private BluetoothManager bluetoothManager2;
    private String deviceAddress;

    private BleEncryptUtils bleEncryptUtils;

    private String selectedDeviceId;
    private String selectedDeviceAddress;
    private ZkBtDeviceType deviceType;

    private ControlFrgHandler controlHandler;
    /**
     * Static, so the chosen device is shared by every instance of this fragment and outlives it;
     * the handler reads it without a fragment reference.
     */
    public static ZKBluetoothDevice bluetoothDevice;
    private DoorAccessNearbyDeviceAdapter nearbyDeviceAdapter;

    private BluetoothManagerBLE bluetoothManager;

    // Reacts to door/BLE status codes posted while the fragment is alive
    private static class ControlFrgHandler extends Handler {
        /**
         * Held weakly so a queued message cannot keep a destroyed fragment in memory; messages
         * that arrive after it is collected are dropped.
         */
        private WeakReference<VisitorProfileFragment> weakReference;

        ControlFrgHandler(VisitorProfileFragment frg) {
            weakReference = new WeakReference<>(frg);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            VisitorProfileFragment frg = weakReference.get();
            if (frg == null) {
                return;
            }

            // Codes other than 8787 and -6688 are consumed without any action.
            switch (msg.what) {
                case -10: {
                    break;
                }
                case 888: {
                    break;
                }
                case 8787: {
                    // Disconnects only when a device was chosen and a link is up; otherwise the
                    // message is ignored.
                    if (bluetoothDevice != null && frg.bluetoothManager.isConnected()) {
                        frg.bluetoothManager.disconnect(true);
                    }
                    break;
                }
                case -6688: {
                    frg.ca();
                    break;
                }
                case 6688: {
                    break;
                }
                case 200: {
                    break;
                }
                case 16: {
                    break;
                }
            }
        }
    }

    private String displayedCode = null;
    private boolean searchCancelled = false;
    private  int searchState=1;

    private boolean doorFound;


    private void selectAndConnectDevice(String macAddr, String doorName,
                                        String doorCode, String phoneNum) {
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

        if (deviceFound) {
            selectedDeviceId = bluetoothDevice.getAddress();
            selectedDeviceAddress = bluetoothDevice.getDisplayName();
            deviceType = bluetoothDevice.getDeviceType();

            // Disconnect if a different device is connected
            if (bluetoothManager.isConnected()) {
                String currentConnected = bluetoothManager.getConnectedDevice().getAddress();
                // The connected device is compared by address, while the search above matches by
                // display name.
                if (!selectedDeviceId.equals(currentConnected)) {
                    bluetoothManager.disconnect(true);
                } else {
                    // Already connected to the right device
                    onConnectionReady();
                    return;
                }
            }

            connectByDeviceType(doorCode, phoneNum);
        } else {
            // Device not found nearby, scan for it
            scanForDevice(macAddr, doorName, doorCode, phoneNum);
        }
    }

    private void connectBioDevice(String doorCode, String phoneNum, ZKBluetoothDevice bluetoothDevice) {
        new BIOConnectAsyncTask(d(), bluetoothDevice, doorCode, phoneNum, false, false) {
            @Override
            protected void onConnectFailed(ZKBluetoothDevice device, int status, int pairingFailStatus) {
                super.onConnectFailed(device, status, pairingFailStatus);
                // Equal codes mean pairing failed; only a plain connection failure calls
                // onConnectionFailed.
                if (status == pairingFailStatus) {
                    Log.d(logTag, "pairing fail");
                    // The progress dialog is closed before the toast in both branches so it does
                    // not stay on screen after a failure.
                    if(dialog!=null&&dialog.isShowing()){
                        dialog.dismiss();
                    }
                    Toast.makeText(VisitorProfileFragment.this.d(),VisitorProfileFragment.this.u().getString(R.string.txt_pairing_fail),Toast.LENGTH_SHORT).show();
                } else {
                    Log.d(logTag, "connect fail");
                    if(dialog!=null&&dialog.isShowing()){
                        dialog.dismiss();
                    }
                    Toast.makeText(VisitorProfileFragment.this.d(),VisitorProfileFragment.this.u().getString(R.string.txt_connection_failed),Toast.LENGTH_SHORT).show();
                    onConnectionFailed(visitorName);
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Routes the task result through onConnectResult so the connecting flag is
                // cleared.
                onConnectResult(result);
            }
        }.execute();
    }

    // Sends a HEAD request and returns the reported content length
    private static int getContentLength(URL url) {
        URLConnection connection = null;

        try {
            connection = url.openConnection();
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).setRequestMethod("HEAD");
            }

            // Opening the input stream forces the request to be sent so the header fields are
            // available.
            connection.getInputStream();
            // Returns -1 when the server sends no Content-Length header.
            return connection.getContentLength();
        } catch (IOException e) {
            // Wrapped so callers get an unchecked exception; the finally block still closes the
            // connection.
            throw new RuntimeException(e);
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }

        }
    }

    private void connectByDeviceType(String doorCode, String phoneNum) {
        // Starts nothing while any device is still connected; callers disconnect first when
        // switching.
        if (bluetoothManager.getConnectedDevice() != null) {
            return;
        }

        // Set before dispatch; onConnectResult clears it when the MA300 or bio task finishes,
        // whatever the outcome.
        bluetoothManager.setConnecting(true);
        switch (bluetoothDevice.getDeviceType()) {
            case MA300:
                // The phone number is passed through as the MA300 second password.
                connectMa300(phoneNum);
                break;
            case IX8:
                connectGate();
                break;
            case BIO_SWITCH:
                BtSwitchBusiness.connect(d(), bluetoothDevice, phoneNum, operateCallback);
                break;
            default:
                connectBioDevice(doorCode, phoneNum, bluetoothDevice);
        }

    }

    private void initBluetoothAndSearch(final String macAddr, final String doorName,
                                        final String doorCode, final String phoneNum) {
        bluetoothManager = (BluetoothManagerBLE) a_2.a(d(), 40);
        bluetoothManager.addConnectionLostListener(connectionLostListener);
        nearbyDeviceAdapter = new DoorAccessNearbyDeviceAdapter(d());

        if (bluetoothManager.isBluetoothEnabled()) {
            connectOrScan(macAddr, doorName, doorCode, phoneNum);
        } else {
            // Bluetooth is not enabled
            showConnectFailedDialog();
        }
    }

    private void connectOrScan(final String macAddr, final String doorName,
                               final String doorCode, final String phoneNum) {
        // An empty list means no earlier result to reuse, so scan directly.
        if (nearbyDeviceAdapter.getCount() == 0) {
            scanForDevice(macAddr, doorName, doorCode, phoneNum);
        } else {
            selectAndConnectDevice(macAddr, doorName, doorCode, phoneNum);
        }
    }

    private void scanForDevice(final String macAddr, final String doorName,
                               final String doorCode, final String phoneNum) {
        if (bluetoothManager.isBluetoothEnabled()) {
            // Reset so a stop from this scan is reported, unless the search is cancelled again.
            searchCancelled = false;
            showDoorStatusDialog("SEARCHING", doorName);

            // Cleared so results from an earlier scan cannot satisfy this search.
            nearbyDeviceAdapter.clear();
            doorFound = false;

            bluetoothManager.startScan(true, BioBTGattAttributes.SERVICE_UUID,
                    new BluetoothManagerBLE.ConnScanCallback() {
                        @Override
                        public void onDeviceFound(ZKBluetoothDevice device) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                device.setConnectMode(1);
                            }

                            // Only the first identifier is matched here, unlike
                            // selectAndConnectDevice, which also tries doorName.
                            if (!device.getDisplayName().equals(macAddr)) {
                                return; // Not our device
                            }
                            doorFound = true;
                            bluetoothDevice = device;
                            selectedDeviceId = bluetoothDevice.getAddress();
                            selectedDeviceAddress = bluetoothDevice.getDisplayName();
                            deviceType = bluetoothDevice.getDeviceType();

                            // Added before the connect call so that the list lookup in
                            // selectAndConnectDevice finds this device instead of starting another
                            // scan.
                            nearbyDeviceAdapter.addDevice(bluetoothDevice);

                            // Disconnect from current before switching
                            if (bluetoothManager.isConnected()) {
                                bluetoothManager.disconnect(true);
                            }

                            // Auto-connect after finding device
                            selectAndConnectDevice(macAddr, doorName, doorCode, phoneNum);
                            // Scanning stops only after the connect attempt has been started.
                            bluetoothManager.stopScan2();
                        }

                        @Override
                        public void onScanStop() {
                            Log.d(logTag, "scan stop");
                            // Posted on every stop, so bindViews must have created the handler
                            // before any scan starts.
                            controlHandler.obtainMessage(-10).sendToTarget();
                            if (searchCancelled) {
                                Log.d(logTag, "cancel searching");
                            } else if (C() && nearbyDeviceAdapter.getCount() == 0) {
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

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        actionButton = (ImageButton) view.findViewById(R.id.ib_view_id_footage);
        blacklistButton = (ImageButton) view.findViewById(R.id.ib_edt);

        photoView = (ImageView) view.findViewById(R.id.img_photo);
        emailText = (TextView) view.findViewById(R.id.tv_visitor_name);
        blacklistDetailsText = (TextView) view.findViewById(R.id.tv_blacklist_details);
        blacklistReasonText = (TextView) view.findViewById(R.id.tv_blacklist_reason);
        contactText = (TextView) view.findViewById(R.id.tv_id_license);
        carPlateText = (TextView) view.findViewById(R.id.tv_car_plate_no);
        expectedArrivalText = (TextView) view.findViewById(R.id.tv_expected_arrival);
        idNumberText = (TextView) view.findViewById(R.id.tv_resident_name);
        companyText = (TextView) view.findViewById(R.id.tv_unit_no);
        visitTypeText = (TextView) view.findViewById(R.id.tv_visit_type);
        numOfVisitorText = (TextView) view.findViewById(R.id.tv_num_of_visitor);
        visitPurposeText = (TextView) view.findViewById(R.id.tv_visit_purpose);
        hostNameText = (TextView) view.findViewById(R.id.tv_visitor_pass);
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
        addressText = (TextView) view.findViewById(R.id.tv_checked_out);
        backupPhotoText = (TextView) view.findViewById(R.id.tv_duration);
        visitPurposeText = (TextView)view.findViewById(R.id.tv_visit_purpose);
        exitLayout = (LinearLayout) view.findViewById(R.id.btn_whitelist);
        checkInLayout2 = (LinearLayout) view.findViewById(R.id.linear_check_in);
        checkOutButtonLayout = (LinearLayout) view.findViewById(R.id.linear_check_out);
        dynamicTextLayout = (LinearLayout) view.findViewById(R.id.ll_dynamic_tv);
        firstDetailText = (TextView) view.findViewById(R.id.tv_in_time);
        outTimeText = (TextView) view.findViewById(R.id.tv_out_time);
        checkInRemarkText = (TextView) view.findViewById(R.id.tv_check_in_remark);
        infoLayout = (LinearLayout) view.findViewById(R.id.ll_remark_info);
        callButton = (ImageButton)view.findViewById(R.id.img_call);
        messageButton = (ImageButton)view.findViewById(R.id.img_message);
        emailButton=(ImageButton)view.findViewById(R.id.img_email);
        calendarButton=(ImageButton)view.findViewById(R.id.img_calender);
        hostActionLayout = (LinearLayout) view.findViewById(R.id.linear_host_action);
        hostApproveLayout = (LinearLayout) view.findViewById(R.id.btn_host_approve);
        socialMedialLayout = (LinearLayout) view.findViewById(R.id.linear_social_media);
        blacklistContainer = (RelativeLayout) view.findViewById(R.id.linear_security_action);
        blacklistSection = (RelativeLayout) view.findViewById(R.id.linear_security_action_end);

        detailsDivider = (View) view.findViewById(R.id.view_midpoint);

        checkInLayout = (LinearLayout) view.findViewById(R.id.btn_security_checkin);
        checkOutLayout = (LinearLayout) view.findViewById(R.id.btn_security_checkout);
        blacklistInfoLayout = (LinearLayout) view.findViewById(R.id.btn_security_blacklist);
        statusLayout = (LinearLayout) view.findViewById(R.id.linear_status);
        statusText = (TextView) view.findViewById(R.id.tv_status);

        adminPendingBlacklistLayout = (LinearLayout) view.findViewById(R.id.linear_security_admin_pending_blacklist_action);
        adminBlacklistApproveLayout = (LinearLayout) view.findViewById(R.id.btn_security_admin_blacklist_approve);
        adminBlacklistRejectLayout = (LinearLayout) view.findViewById(R.id.btn_security_admin_blacklist_reject);

        blacklistTitle = (TextView) view.findViewById(R.id.txt_report_visitor_blacklist);

        photoProgressBar = (ProgressBar) view.findViewById(R.id.pBar);

        // Screens above 265 dpi get a 24dp action button; for example at 320 dpi the density is
        // 2.0, so 24dp becomes 48 pixels.
        if (u().getDisplayMetrics().densityDpi > 265) {
            actionButton.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, u().getDisplayMetrics());
            actionButton.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, u().getDisplayMetrics());
            actionButton.requestLayout();
        }
        // Created here, so the scan callbacks that post to it must not run before the views are
        // bound.
        controlHandler = new ControlFrgHandler(VisitorProfileFragment.this);
    }

    private void checkBluetoothAndProceed(String bluetoothAddress) {

        bluetoothManager2 = (BluetoothManager) d().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager2.getAdapter();

        // A null adapter means the device has no Bluetooth hardware.
        if (bluetoothAdapter == null) {
            Toast.makeText(d(), u().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
        } else if (!bluetoothAdapter.isEnabled()) {
            showConnectFailedDialog();
        } else {
            deviceAddress = bluetoothAddress;
            // The encryption helper is keyed to the target address before the gate search begins.
            bleEncryptUtils.initWithMac(deviceAddress);
            startGateSearch();
        }
    }

    private void submitCheckInOut(String secondRemark)
    {
        String event;

        // A remark already present means the visitor is checked in, so this event is a check-out;
        // otherwise it is a check-in.
        if (checkInOutRemark != null && !TextUtils.isEmpty(checkInOutRemark))

            event = "CHECKOUT";

        else

            event = "CHECKIN";

        new checkInOutTask(checkInOutEntry, sessionKey, checkInOutId, event, secondRemark, eventTime).execute();
    }

    private void connectMa300(String secondPassword) {

        String finalSecondPassword = secondPassword;

        new MA300ConnectAsyncTask(d(), bluetoothDevice, finalSecondPassword) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onConnectResult(result);
            }
        }.execute();
    }

    private void callPhone(String phoneNumber) {
        // ACTION_CALL dials directly and needs the CALL_PHONE permission to start.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phoneNumber));
        callIntent = Intent.createChooser(callIntent,d().getResources().getString(R.string.txt_action_no_app));
        a(callIntent);
        // Set only after the chooser has been launched.
        CommonUtilities.contactActionStarted = true;
    }

    private void onConnectResult(boolean connectResult) {
        // Cleared for success and failure alike; failures are reported by the task's own callback,
        // so only success continues here.
        bluetoothManager.setConnecting(false);
        if (connectResult) {
            onConnectionReady();
        }
    }
}
