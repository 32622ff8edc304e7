package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v4.app.m;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import b.h.a.a.v;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.BLE_lift.BLELiftService;
import com.ixririx.pruksa.BLE_lift.BleEncryptUtils;
import com.ixririx.pruksa.activity.ShowImageByUrlActivity;
import com.ixririx.pruksa.doorAccessBt.BioBtBusiness;
import com.ixririx.pruksa.doorAccessBt.BluetoothManagerBLE;
import com.ixririx.pruksa.doorAccessBt.OperateCallBack;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Visitor profile screen with photo, footage and remark dialogs, plus a Bluetooth gate flow that
 * registers a receiver, binds BLELiftService, writes an unlock command and then releases both.
 */
public class VisitorProfileFragment extends m {
    /**
     * 8000 * 3 = 24000 ms, so the hang timer gives a gate connection 24 seconds before it gives
     * up.
     */
    private static final int HANG_PERIOD = 8000 * 3;

    private String logTag = VisitorProfileFragment.class.getSimpleName();

    private BluetoothGattCharacteristic writeCharacteristic;
    private CountDownTimer connectTimer;
    private CountDownTimer hangTimer;
    private boolean searchCancelled;
    private boolean unlocking;

    /**
     * Every status, photo and footage dialog is stored here and replaces the previous one, so the
     * timers and buttons that dismiss it only reach the most recent dialog.
     */
    private AlertDialog dialog;
    private String userRole = "";
    private String id;
    private String passId, visitorName, checkInFootage = "", checkOutRemark, backupPhoto;
    private String adminBlacklist = "ADMIN_BLACKLIST";
    private String adminApproveBlacklist = "ADMIN_APPROVE_BLACKLIST";
    private int connectionState;
    JSONArray accessArray, contactList;
    Boolean blacklisted;
    HashMap<String, Object> params;
    v profileParams = new v();
    v blacklistParams = new v();
    v approveBlacklistParams = new v();
    ArrayList<HashMap<String, String>> gateList = new ArrayList<>();
    /*Bluetooth code*/
    private String deviceLabel;
    private String hundredsChar;
    private boolean gateConnected;
    /**
     * gattRegistered and serviceBound are cleared wherever teardown happens. Unregistering a
     * receiver or unbinding a service twice throws IllegalArgumentException, so every teardown
     * path checks these flags first.
     */
    private boolean gattRegistered;
    private boolean serviceBound;
    private AlertDialog optionsDialog;

    private BluetoothManagerBLE bluetoothManager;
    private BLELiftService liftService;

    private BleEncryptUtils bleEncryptUtils;
    private List<BluetoothGattCharacteristic> characteristics;

    private String deviceName;
    /*Bluetooth code*/

    private void showPhotoOptionsDialog() {
        LayoutInflater inflater = LayoutInflater.from(this.d());
        View promptUserView = inflater.inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(d());
        builder.setView(promptUserView);
        builder.setCancelable(true);
        LinearLayout ll_root = (LinearLayout) promptUserView.findViewById(R.id.layout_root);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Removes the layout's own children so that only the buttons and divider added below
        // appear.
        ll_root.removeAllViewsInLayout();
        // Converts 8 dp to pixels for the current screen; at a density of 2.0 this gives 16 px.
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, u()
                .getDisplayMetrics()));
        ll_root.setPadding(0, padding, 0, padding);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ll_root.setBackgroundResource(R.drawable.common_dialog);
        }
        // A 1 px tall view used as the divider. The order of the addView calls places it between
        // the two buttons.
        TextView viewLine = new TextView(k());
        viewLine.setBackgroundColor(u().getColor(R.color.txt_subtitle_black_color));
        viewLine.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        viewLine.setHeight(1);
        Button btnIdPhoto = new Button(k());
        btnIdPhoto.setText(u().getString(R.string.txt_id_driving_license_photo));
        btnIdPhoto.setAllCaps(false);
        btnIdPhoto.setTextColor(u().getColor(R.color.light_blue));
        btnIdPhoto.setBackgroundColor(Color.WHITE);
        ll_root.addView(btnIdPhoto, params);

        ll_root.addView(viewLine);
        Button btnVstFootage = new Button(k());
        btnVstFootage.setText(u().getString(R.string.txt_cctv_footage));
        btnVstFootage.setAllCaps(false);
        btnVstFootage.setTextColor(u().getColor(R.color.light_blue));
        btnVstFootage.setBackgroundColor(Color.WHITE);
        ll_root.addView(btnVstFootage, params);

        btnIdPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                openIdPhoto();
            }
        });

        btnVstFootage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty value or the literal text "null" both count as having no footage.
                if (!checkInFootage.isEmpty() && !checkInFootage.equalsIgnoreCase("null")) {
                    dialog.dismiss();
                    openCctvFootage();
                } else {
                    dialog.dismiss();
                    showNoFootageDialog();
                }
            }
        });

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    private void showNoFootageDialog() {
        LayoutInflater inflater = LayoutInflater.from(this.d());
        View promptUserView = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(d());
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
        tvMsg.setText(u().getString(R.string.txt_no_footage_captured));
        // The dialog is not dismissed when the button is tapped; only a tap outside it or the back
        // key closes it.
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void startHangTimer() {
        Log.d(logTag, "hang period: " + (long) HANG_PERIOD);
        // onTick does nothing; only onFinish matters, and it runs once after 24 s unless the timer
        // is cancelled first.
        hangTimer = new CountDownTimer((long) HANG_PERIOD, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                resetScanPeriod();
                // The receiver is unregistered, the service unbound and the toast shown only when
                // C() is true. Otherwise they stay as they are.
                if (C()) {
                    if (gattRegistered) {
                        Log.d(logTag, "unregister gatt from bluetooth hang timer");
                        d().unregisterReceiver(gattReceiver);
                        gattRegistered = false;
                    }

                    if (serviceBound) {
                        Log.d(logTag, "unbind service from bluetooth hang timer");
                        d().unbindService(liftServiceConnection);
                        serviceBound = false;
                    }
                    Toast.makeText(d(), u().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }.start();
    }

    private void startConnection() {

        // All connection state is reset first. Because of this, the two checks below always pass,
        // and every call registers the receiver and binds the service again.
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
            d().registerReceiver(gattReceiver, createGattIntentFilter());
            gattRegistered = true;
        }

        if (!serviceBound) {
            Log.d(logTag, "bind service");
            Intent doorServiceIntent = new Intent(d(), BLELiftService.class);
            // BIND_AUTO_CREATE starts BLELiftService if it is not already running. serviceBound is
            // set right away, before the connection callback arrives.
            d().bindService(doorServiceIntent, liftServiceConnection, d().BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    private final BroadcastReceiver gattReceiver;

    private boolean connecting;

    private void onConnectionReady() {
        if (bluetoothManager.isBluetoothEnabled()) {
            // The result goes to handleConnectResult. When Bluetooth is off, the failure dialog is
            // shown instead and no operation is attempted.
            BioBtBusiness.operate(d(), 5, bluetoothManager.getConnectedDevice(), new OperateCallBack() {
                @Override
                public void onResult(boolean isSuccess) {
                    handleConnectResult(isSuccess);
                }
            });
        } else {
            showConnectFailedDialog();
        }
    }

    private void unlockDoor() {
        // The hang timer is cancelled before the write so that it cannot release the receiver and
        // service while the unlock is in progress.
        unlocking = true;
        cancelHangTimer();
        resetScanPeriod();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Requires liftService, writeCharacteristic and bleEncryptUtils to be set; any of them
        // being null throws here.
        liftService.writeCharacteristic(writeCharacteristic, bleEncryptUtils.buildEncryptedCommand("1"));

        displayVisitorName(visitorName);

        // The release is delayed by 1000 ms instead of running right after the write, which gives
        // the write time before the service is unbound. unlocking stays true until then.
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                if (gattRegistered) {
                    Log.d(logTag, "unregister gatt");
                    d().unregisterReceiver(gattReceiver);
                    gattRegistered = false;
                }
                if (serviceBound) {
                    Log.d(logTag, "unbind service");
                    d().unbindService(liftServiceConnection);
                    serviceBound = false;
                }
                unlocking = false;
            }
        }.start();
    }

    private final ServiceConnection liftServiceConnection;

    private void showContactOptionsDialog() {
        LayoutInflater inflater = LayoutInflater.from(d());
        View promptUserView = inflater.inflate(R.layout.dialog_add_fav_contact_option, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(d());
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
        btnAddNew.setText(d().getResources().getString(R.string.txt_view_id));
        String strLabel;
        // A non-empty check-out remark switches the second button to the check-out label;
        // otherwise it offers the check-in remark.
        if (checkOutRemark != null && !TextUtils.isEmpty(checkOutRemark)) {
            strLabel = d().getResources().getString(R.string.txt_action_check_out_remark);
        } else {
            strLabel = d().getResources().getString(R.string.txt_action_check_in_remark);
        }
        btnUpdateExisting.setText(strLabel);

        // Roles not listed here, including the empty default, keep the layout's own visibility.
        // The security roles hide both the view-ID button and its divider.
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

        optionsDialog = builder.create();
        optionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        optionsDialog.show();

        btnAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A null value, an empty string or the literal text "null" all count as having
                    // no backup photo.
                    if (backupPhoto == null || backupPhoto.equalsIgnoreCase("") || backupPhoto.equals("null")) {
                        showNoPhotoDialog();
                    } else {
                        Intent imageIntent = new Intent(d(), ShowImageByUrlActivity.class);
                        imageIntent.putExtra("url", backupPhoto);
                        imageIntent.putExtra("from", "vstPrfFrg");
                        a(imageIntent);
                        d().overridePendingTransition(0, 0); //0 for no animation
                    }
                    // If anything above throws, the exception is only logged and this dismiss is
                    // skipped, so the dialog stays open.
                    optionsDialog.dismiss();
                } catch (Exception exp) {
                    Log.e(logTag, "Error : " + exp.getMessage());
                }
            }
        });

        btnUpdateExisting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strLabel = d().getResources().getString(R.string.txt_action_check_out_remark);
                // The button's own text decides the branch, so this label must match the one
                // chosen when the dialog was built.
                if (btnUpdateExisting.getText().equals(strLabel)) {
                    showCheckOutRemarkDialog("");
                } else {
                    showCheckInRemarkDialog();
                }
                optionsDialog.dismiss();
            }
        });
    }

    private void showDoorStatusDialog(final String status, String gateName) {
        String strMessage = "";
        String strLabel = "";
        LayoutInflater inflater = LayoutInflater.from(d());
        View promptUserView = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(d());
        builder.setView(promptUserView);
        // The dialog cannot be cancelled, so the button is the only way to close it and run the
        // cleanup below.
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

            // Status is matched case-insensitively. An unknown status leaves the layout's default
            // icon, text and button.
            if (status.equalsIgnoreCase("SEARCHING")) {
                imgIcon.setImageResource(R.drawable.icn_more_door_access);
                tvMsg.setText(u().getString(R.string.txt_searching_for_door));
                strLabel = u().getString(R.string.txt_action_cancel);
                btnOk.setText(strLabel);
            } else if (status.equalsIgnoreCase("DOOR_NOT_FOUND")) {
                imgIcon.setImageResource(R.drawable.icon_alert);
                // A null gateName makes replace throw NullPointerException. That is caught below,
                // and the message is left unset.
                strMessage = u().getString(R.string.txt_door_not_found)
                        .replace("[door_name]", gateName);
                tvMsg.setText(strMessage);
                strLabel = u().getString(R.string.txt_action_ok).toUpperCase();
                btnOk.setText(strLabel);
            } else if (status.equalsIgnoreCase("DENIED")) {
                imgIcon.setImageResource(R.drawable.icon_alert);
                strMessage = u().getString(R.string.txt_access_denied);
                tvMsg.setText(strMessage);
                strLabel = u().getString(R.string.txt_action_back);
                btnOk.setText(strLabel);
            } else if (status.equalsIgnoreCase("SEARCHING_GATE")) {
                imgIcon.setImageResource(R.drawable.icn_more_door_access);
                tvMsg.setText(u().getString(R.string.txt_searching_barrier_gate));
                strLabel = u().getString(R.string.txt_action_cancel);
                btnOk.setText(strLabel);
            } else if (status.equalsIgnoreCase("GATE_NOT_FOUND")) {
                imgIcon.setImageResource(R.drawable.icon_alert);
                strMessage = u().getString(R.string.txt_barrier_gate_not_found)
                        .replace("[gate_name]", gateName);
                tvMsg.setText(strMessage);
                strLabel = u().getString(R.string.txt_action_ok).toUpperCase();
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
                dialog.dismiss();
                // DENIED and DOOR_NOT_FOUND only dismiss the dialog and show the visitor name
                // again.
                if (status.equalsIgnoreCase("SEARCHING")) {
                    if (bluetoothManager != null) {
                        Log.d(logTag, "stop scan");
                        searchCancelled = true;
                        bluetoothManager.stopScan2();
                        if (bluetoothManager.isConnected()) {
                            bluetoothManager.disconnect(true);
                        }
                    }
                } else if (status.equalsIgnoreCase("SEARCHING_GATE")) {
                    Log.d(logTag, "stop scan");
                    cancelHangTimer();
                    resetScanPeriod();
                    // The receiver and service are released only if a gate was connected.
                    // searchCancelled and the scanning state are updated in every case.
                    if (gateConnected) {
                        liftService.disconnect();
                        if (gattRegistered) {
                            Log.d(logTag, "unregister gatt");
                            d().unregisterReceiver(gattReceiver);
                            gattRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d(logTag, "unbind service");
                            d().unbindService(liftServiceConnection);
                            serviceBound = false;
                        }
                        if (connectTimer != null) {
                            connectTimer.cancel();
                        }
                    }
                    searchCancelled = true;
                    setScanning(false);

                } else if (status.equalsIgnoreCase("GATE_NOT_FOUND")) {
                    cancelHangTimer();
                    resetScanPeriod();
                }

                // Runs for every status after the dialog closes.
                displayVisitorName(visitorName);
            }
        });
    }

}
