package com.ixririx.pruksa.fragment.Security;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import b.h.a.a.v;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.BLE_lift.BLELiftService;
import com.ixririx.pruksa.BLE_lift.BleEncryptUtils;
import com.ixririx.pruksa.CCP.CountryCodePicker;
import com.ixririx.pruksa.adapter.DoorAccessNearbyDeviceAdapter;
import com.ixririx.pruksa.doorAccessBt.BIOConnectAsyncTask;
import com.ixririx.pruksa.doorAccessBt.BioBTGattAttributes;
import com.ixririx.pruksa.doorAccessBt.BluetoothManagerBLE;
import com.ixririx.pruksa.doorAccessBt.ZKBluetoothDevice;
import com.ixririx.pruksa.doorAccessBt.ZkBtDeviceType;
import com.ixririx.pruksa.fragment.VisitorCheckedInNewFragment;
import com.ixririx.pruksa.fragment.VisitorProfileFragment;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fragment that registers a walk-in visitor, finds the door or gate device over Bluetooth,
 * connects to it and reports the check-in result.
 */
public class RegisterWalkInVisitorNew4 extends Fragment {

    /**
     * Static, so the selected device is shared by all instances and outlives this fragment.
     */
    public static ZKBluetoothDevice selectedDevice;
    private String info;
    private BluetoothManager bluetoothManager; // For Timetec BLE Lift
    private BluetoothAdapter bluetoothAdapter;
    private BLELiftService liftService;
    private BleEncryptUtils bleEncryptUtils;
    private AlertDialog dialog;
    private CountryCodePicker countryCodePicker;
    private String visitorId;
    private String deviceAddress;
    private ControlFrgHandler controlHandler;
    private String hostId;
    private String deviceAddress2;
    private String cropKey;
    private ZkBtDeviceType deviceType;
    private DoorAccessNearbyDeviceAdapter nearbyAdapter;
    private BluetoothManagerBLE bluetoothManager2;//for BLE
    private int id;
    private UsbManager usbManager;
    private PendingIntent pendingIntent;
    BluetoothDevice bluetoothDevice; // Timetec BLE Lift
    v requestParams = new v();
    private String[] genderOptions = null;
    private String[] idTypeOptions = null;
    /**
     * Defaults to "I", the checked-in status read by showCheckInResultDialog.
     */
    private String visitStatus = "I";
    private String callerTag = "";
    private CountDownTimer connectTimer = null;
    private boolean searchCancelled = false;
    private boolean gattActive = false;
    private boolean receiverRegistered = false;
    private boolean serviceBound = false;
    private boolean deviceFound = false;
    private BluetoothManagerBLE.ConnectionLostListener connectionLostListener = new BluetoothManagerBLE.ConnectionLostListener() {
        @Override
        public void onConnectionLost() {
            Log.d("RegisterWalkInVisitorNew4", " control fragment update !");
            // Message 888 goes to controlHandler, so the handler must exist before a connection
            // can be lost.
            controlHandler.obtainMessage(888).sendToTarget();
        }
    };

    // Copies a raw resource into the Tess folder on external storage
    private void copyRawResource(int resId, String fileName) {
        // Any file name containing "data" goes to tessdata and all others go to imgs; for example
        // "eng.traineddata" lands in /Tess/tessdata/eng.traineddata.
        String folder = fileName.contains("data") ? "/Tess/tessdata/" : "/Tess/imgs/";
        String outputPath = Environment.getExternalStorageDirectory() + folder + fileName;
        try {
            InputStream inputStream = u().openRawResource(resId);
            FileOutputStream outputStream = new FileOutputStream(outputPath);
            byte[] buffer = new byte[1024];
            try {
                int read;
                // read returns -1 at end of stream, which ends the loop; a short last chunk writes
                // only the bytes actually read.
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
        // With no "/" in the path, lastIndexOf gives -1 and the whole path becomes the name;
        // "a/b/c.jpg" gives "c.jpg".
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        Log.i("fpath", fileName);
        try {
            // The scanned path is the same name under /images/, not filePath itself.
            MediaScannerConnection.scanFile(context,
                    new String[]{Environment.getExternalStorageDirectory().toString() + "/images/" + fileName},
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // The media store row is removed only when the scan returned a uri, but the
                    // file is deleted either way, once the scan completes.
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

    private void connectDevice(String mode, String hostid, ZKBluetoothDevice zkBluetoothDeviece) {

        new BIOConnectAsyncTask(d(),zkBluetoothDeviece,mode,hostid,false,false) {
            @Override
            protected void onConnectFailed(ZKBluetoothDevice device, int pairedStatus, int disparedStatus) {
                super.onConnectFailed(device, pairedStatus, disparedStatus);
                // Equal paired and dispaired statuses count as a pairing failure, which only shows
                // a toast; any other failure also shows the result dialog.
                if (pairedStatus == disparedStatus) {
                    Log.d("RegisterWalkInVisitorNew4", "pairing fail");

                    if (dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                    }
                    Toast.makeText(RegisterWalkInVisitorNew4.this.d(), RegisterWalkInVisitorNew4.this.u().getString(R.string.txt_pairing_fail), Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("RegisterWalkInVisitorNew4", "connect fail");
                    if (dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                    }
                    Toast.makeText(RegisterWalkInVisitorNew4.this.d(), RegisterWalkInVisitorNew4.this.u().getString(R.string.txt_connection_failed), Toast.LENGTH_SHORT).show();
                    RegisterWalkInVisitorNew4.this.showResultDialog(visitStatus, hostId);
                }
            }
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // The task's Boolean result goes straight to onMa300Connected.
                onMa300Connected(aBoolean.booleanValue());
            }
        }.execute();
    }

    /**
     * Scans for a door device whose display name equals deviceCropName, showing a searching dialog
     * and, if the scan ends empty and uncancelled, a not-found dialog.
     */
    private void startScan(final String deviceCropName, final String originalName, final String hostId, final String mode) {
        boolean isBluetoothEnabled = bluetoothManager2.isBluetoothEnabled();
        if (isBluetoothEnabled) {
            // Reset on each new scan so that a cancel from an earlier search does not silence the
            // not-found dialog of this one.
            searchCancelled = false;
            showDoorStatusDialog("SEARCHING", originalName);
            nearbyAdapter.clear();
            deviceFound = false;
            bluetoothManager2.startScan(true, BioBTGattAttributes.SCAN_FILTER, new BluetoothManagerBLE.ConnScanCallback() {

                @Override
                public void onDeviceFound(ZKBluetoothDevice zkBluetoothDevice) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // On Lollipop and later the name source is set before the display name is
                        // compared.
                        zkBluetoothDevice.setNameSource(1);
                    }

                    // Only an exact, case-sensitive match on deviceCropName ends the scan;
                    // originalName is used only in the dialog text.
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
                        // The match was just added to nearbyAdapter, so findAndConnect finds it in
                        // its first pass and connects instead of scanning again; the scan is
                        // stopped only after the connect has started.
                        findAndConnect(deviceCropName, originalName, hostId, mode);

                        bluetoothManager2.stopScan2();
                    }

                }

                @Override
                public void onScanStopped() {

                    Log.d("RegisterWalkInVisitorNew4", "scan stop");
                    // Message -10 is sent on every scan stop, whether cancelled or not.
                    controlHandler.obtainMessage(-10).sendToTarget();

                    if (searchCancelled) {
                        Log.d("RegisterWalkInVisitorNew4", "cancel searching");
                    }
                    else if (RegisterWalkInVisitorNew4.this.C() && nearbyAdapter.getCount() == 0) {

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
     * Picks the device to connect from those already found, matching the crop name first and the
     * original name second, and scans when neither matches.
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
        // Second pass: a device named originalName is taken only when no device matches the crop
        // name.
        if (!found) {
            for (ZKBluetoothDevice device : nearbyAdapter.getDevices()) {
                if (device.getDisplayName().equals(originalName)) {
                    selectedDevice = device;
                    found = true;
                    break;
                }
            }
        }

        if (found) {

            deviceAddress2 = selectedDevice.getAddress();
            cropKey = selectedDevice.getDisplayName();
            deviceType = selectedDevice.getDeviceType();

            if (bluetoothManager2.isConnected()) {
                if (deviceAddress2.equals(bluetoothManager2.getConnectedDevice().getAddress())) {
                    // Already linked to this very address, so the open dialog is closed and no
                    // reconnect happens.
                    dismissDialog();

                    return;
                }
                // A link to any other device is dropped before connecting to the new one.
                bluetoothManager2.disconnect(true);
            }
            connectSelectedDevice(hostId, mode);

        } else {
            // Nothing matched either name, so a fresh scan runs; a hit there calls back into this
            // method.
            startScan(cropkey, originalName, hostId, mode);

        }
    }

    private void initBle(String cardNo, String mode, String visitorName, String hostId) {

        bluetoothManager2 = (BluetoothManagerBLE) bluetooth.ble.service.locator.ManagerLocator.getManager(d(), 40);
        bluetoothManager2.addConnectionLostListener(connectionLostListener);
        nearbyAdapter = new DoorAccessNearbyDeviceAdapter(d());

        if (bluetoothManager2.isBluetoothEnabled()) {
            connectOrScan(cardNo, mode, visitorName, hostId);
        } else {
            showConnectionFailedDialog();
        }

    }

    /**
     * Connects to a known device when any have been found, otherwise scans.
     */
    private void connectOrScan(String cardNo, String mode, String visitorName, String hostId) {
        if (nearbyAdapter.getCount() == 0) {
            startScan(cardNo, mode, visitorName, hostId);
        } else {
            findAndConnect(cardNo, mode, visitorName, hostId);
        }
    }

    private void onBluetoothReady(String cardNo) {
        bluetoothManager = (BluetoothManager) d().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // A null adapter means the device has no Bluetooth.
        if (bluetoothAdapter == null) {
            Toast.makeText(d(), u().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
        } else if (bluetoothAdapter.isEnabled()) {

            // cardNo serves as the device address, and encryption must be set up with it before
            // the search starts.
            deviceAddress = cardNo;

            bleEncryptUtils.initWithMac(deviceAddress);
            startSearch();
        } else {
            showConnectionFailedDialog();
        }
    }

    private void showInsertDialog(String mode) {
        View customView = LayoutInflater.from(d()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(d());
        dialogBuilder.setView(customView);
        // Not cancelable, so only the OK button closes the dialog.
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
            // A mode other than READER or CARD leaves the message text empty.
            if (mode.equals("READER")) {
                text  = u().getString(R.string.txt_insert_reader);
                txtMessage.setText(text);
            } else if (mode.equals("CARD")) {
                text  = u().getString(R.string.txt_insert_card);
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
    private void showDoorStatusDialog(final String mode, String deviceName) {
        View customView = LayoutInflater.from(d()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(d());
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
            // Modes compare ignoring case; an unknown mode shows a dialog with blank text and the
            // default button label.
            if (mode.equalsIgnoreCase("SEARCHING")) {
                imgIcon.setImageResource(R.drawable.icn_more_door_access);
                text = u().getString(R.string.txt_searching_for_door);
                txtMessage.setText(text);
                btnOk.setText(u().getString(R.string.txt_action_cancel));

            } else if (mode.equalsIgnoreCase("DOOR_NOT_FOUND")){
                imgIcon.setImageResource(R.drawable.icon_alert);
                // The device name fills the "[door_name]" placeholder in the string.
                text = u().getString(R.string.txt_door_not_found).replace("[door_name]", deviceName);
                txtMessage.setText(text);
                btnOk.setText(u().getString(R.string.txt_action_ok).toUpperCase());

            } else if (mode.equalsIgnoreCase("DENIED")) {
                imgIcon.setImageResource(R.drawable.icon_alert);
                text = u().getString(R.string.txt_access_denied);
                txtMessage.setText(text);
                btnOk.setText(u().getString(R.string.txt_action_back));

            } else if (mode.equalsIgnoreCase("SEARCHING_GATE")) {
                imgIcon.setImageResource(R.drawable.icn_more_door_access);
                text = u().getString(R.string.txt_searching_barrier_gate);
                txtMessage.setText(text);
                btnOk.setText(u().getString(R.string.txt_action_cancel));

            }else if (mode.equalsIgnoreCase("GATE_NOT_FOUND")) {
                imgIcon.setImageResource(R.drawable.icon_alert);
                text = u().getString(R.string.txt_barrier_gate_not_found).replace("[gate_name]", deviceName);
                txtMessage.setText(text);
                btnOk.setText(u().getString(R.string.txt_action_ok).toUpperCase());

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
                if (mode.equalsIgnoreCase("SEARCHING")) {
                    if (bluetoothManager2 != null) {
                        Log.d("RegisterWalkInVisitorNew4", "stop scan");
                        // The flag is set before stopScan2 so that onScanStopped, which runs when
                        // the scan ends, sees the cancel and skips the door-not-found dialog.
                        searchCancelled = true;
                        bluetoothManager2.stopScan2();

                        if (bluetoothManager2.isConnected()) {
                            bluetoothManager2.disconnect(true);
                        }
                    }
                } else if (mode.equalsIgnoreCase("SEARCHING_GATE")) {
                    Log.d("RegisterWalkInVisitorNew4", "stop scan");
                    cancelHangTimer();
                    if(gattActive) {
                        liftService.disconnect();
                        // Each flag is cleared after its release so a second cancel does not
                        // unregister or unbind again; Android throws IllegalArgumentException for
                        // a receiver that is not registered.
                        if (receiverRegistered) {
                            Log.d("RegisterWalkInVisitorNew4", "unregister gatt");
                            d().unregisterReceiver(gattStateReceiver);
                            receiverRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d("RegisterWalkInVisitorNew4", "unbind service");
                            d().unbindService(bleServiceConnection);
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
                // Every button path, including DOOR_NOT_FOUND and DENIED, ends by showing the
                // result dialog.
                showResultDialog(visitStatus, hostId);
            }
        });
    }

    private void showCheckInResultDialog(String status, String visitorName) {
        View customView = LayoutInflater.from(d()).inflate(R.layout.dialog_action_success, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(d());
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
            // "I" means checked in, with the edited wording when opened from the visitor profile;
            // "R" shows the decline text with an error icon; any other status leaves the message
            // empty.
            if (status.equals("I")) {
                String template = callerTag.equals("vstPrfFrg")
                        ? u().getString(R.string.txt_visitor_edited)
                        : u().getString(R.string.txt_visitor_checked_in);
                text = template.replace("[visitor_name]", visitorName);
            } else if (status.equals("R")) {
                text = u().getString(R.string.txt_decline_add_walkin);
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
                ga();
                // Resources are released before this fragment is replaced.
                cleanUpOnLeave();
                releaseOnLeave();

                Fragment nextFragment = new VisitorCheckedInNewFragment();
                // From the visitor profile the flow returns there, passing the visitor id under
                // "ID" and "CheckInVisitor" as the caller.
                if (callerTag.equals("vstPrfFrg")) {
                    nextFragment = new VisitorProfileFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("caller", "CheckInVisitor");
                    bundle.putString("ID", visitorId);
                    nextFragment.m(bundle);
                }

                FragmentTransaction transaction;
                // The two QR-scan callers skip setNavigationMode(0) and the
                // a("RegisterWalkInVisitorNew4") step.
                if (!callerTag.equals("ScanQRcodeFragment") && !callerTag.equals("ScanQRcodeFragment2")) {
                    FragmentManager fragmentManager = d().d();
                    setNavigationMode(0);
                    transaction = fragmentManager.a();
                    transaction.b(R.id.frame_container, nextFragment);
                    transaction.c(RegisterWalkInVisitorNew4.this);
                    transaction.a("RegisterWalkInVisitorNew4");
                } else {
                    transaction = d().d().a();
                    transaction.b(R.id.frame_container, nextFragment);
                    transaction.c(RegisterWalkInVisitorNew4.this);
                }
                transaction.a();
            }
        });
    }

    /**
     * Same choice as connectOrScan with the test inverted: a known device is connected, an empty
     * list triggers a scan.
     */
    private void connectToNearbyOrScan(String cardNo, String mode, String visitorName, String hostId) {
        if (nearbyAdapter.getCount() != 0) {
            findAndConnect(cardNo, mode, visitorName, hostId);
        } else {
            startScan(cardNo, mode, visitorName, hostId);
        }
    }
}
