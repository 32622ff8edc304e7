/*
 * Finds BLE lift controllers nearby, connects to the one picked and sends it ID commands. The
 * screen has two states. In the scan view, startScan runs a five-second filtered scan and
 * scanCallback adds each new device once. The controller view appears only after gattReceiver
 * finds the lift characteristic on the connected device. Picking a device stops the scan and calls
 * connect, which registers the receiver and binds BLELiftService; the binding starts the
 * connection and a five-second timer that falls back to the scan view if the characteristic has
 * not appeared. disconnect undoes the timer, receiver and binding, and runs on every rescan, stop
 * and failure.
 */
package com.ixririx.pruksa.fragment.Security;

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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ixririx.pruksa.BLE_lift.BLELiftService;
import com.ixririx.pruksa.BLE_lift.BLELiftUtils;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Sets up a BLE lift controller: scans for controllers nearby (lift service fee9), connects to
 * the one picked through BLELiftService and writes the controller's ID commands - register one ID
 * or delete all IDs.
 */
public class ConfigureBLEControllerFragment extends Fragment {

    /**
     * Both the scan filter and the service lookup in gattReceiver use this string. It must stay
     * lower case, because the lookup compares it with UUID.toString output.
     */
    private static final String LIFT_SERVICE = "0000fee9-0000-1000-8000-00805f9b34fb";
    /**
     * Looked up inside the lift service; every command is written to this characteristic.
     */
    private static final String LIFT_CHARACTERISTIC = "d44bc439-abfd-45a2-b575-925416129600";

    private LinearLayout scanLayout, controllerLayout;
    private ListView deviceListView;
    private TextView noDeviceText, deviceNameText;
    private EditText controllerIdEdit;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner scanner;
    private ArrayList<HashMap<String, String>> devices = new ArrayList<>();
    private SimpleAdapter deviceAdapter;
    /**
     * Bound to the looper of the thread that creates the fragment; used only to end a scan after
     * five seconds.
     */
    private Handler handler = new Handler();

    private BLELiftService liftService;
    /**
     * Non-null only while connected and after the lift characteristic has been found; write does
     * nothing while it is null.
     */
    private BluetoothGattCharacteristic characteristic;
    /**
     * Address of the picked device; onStart reconnects to it if the controller view was showing.
     */
    private String deviceAddress;
    private CountDownTimer connectTimer;
    /**
     * These flags record what disconnect has to undo, so calling it twice, or before any connect,
     * does nothing extra.
     */
    private boolean serviceBound = false, receiverRegistered = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_configure_ble_controller, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        ImageButton backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        TextView hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        scanLayout = (LinearLayout) view.findViewById(R.id.ll_scan);
        deviceListView = (ListView) view.findViewById(R.id.lv_ble_controller);
        noDeviceText = (TextView) view.findViewById(R.id.tv_no_ble_controller);
        Button rescanButton = (Button) view.findViewById(R.id.btn_rescan);
        controllerLayout = (LinearLayout) view.findViewById(R.id.ll_controller);
        deviceNameText = (TextView) view.findViewById(R.id.tv_device_name);
        controllerIdEdit = (EditText) view.findViewById(R.id.edt_controller_id);
        Button addIdButton = (Button) view.findViewById(R.id.btn_add_id);
        Button deleteAllButton = (Button) view.findViewById(R.id.btn_delete_all_id);

        hostNameView.setText(getResources().getString(R.string.txt_ble_controller));
        deviceAdapter = new SimpleAdapter(getActivity(), devices, R.layout.list_single_ble_card,
                new String[]{"name", "address"}, new int[]{R.id.tv_device_name, R.id.tv_device_address});
        deviceListView.setAdapter(deviceAdapter);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        rescanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                stopScan();
                deviceAddress = devices.get(position).get("address");
                deviceNameText.setText(devices.get(position).get("name") + " " + deviceAddress);
                connect();
            }
        });

        addIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = controllerIdEdit.getText().toString().trim();
                // Rejects empty and non-digit input. isDigitsOnly also rejects a minus sign, so
                // only zero and positive numbers get through.
                if (TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value)) {
                    controllerIdEdit.setError(getString(R.string.error_field_required));
                    return;
                }
                int id;
                // Digits-only text can still be out of int range, e.g. "9999999999"; parseInt
                // rejects it and the field is marked invalid.
                try {
                    id = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    controllerIdEdit.setError(getString(R.string.error_invalid_value));
                    return;
                }
                // BLELiftUtils builds the command bytes; write sends them only while a controller
                // is connected and its characteristic is known.
                write(BLELiftUtils.buildIdCommand(id));
                controllerIdEdit.setText("");
                Toast.makeText(getActivity(), getResources().getString(R.string.txt_id_added), Toast.LENGTH_SHORT).show();
            }
        });

        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting every ID asks for confirmation first; the No button just closes the
                // dialog.
                new AlertDialog.Builder(getActivity())
                        .setMessage(getResources().getString(R.string.txt_delete_all_id))
                        .setPositiveButton(getResources().getString(R.string.txt_action_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                write(BLELiftUtils.deleteAllIds());
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_all_id_deleted), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.txt_action_no), null)
                        .show();
            }
        });

        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        // A device without a Bluetooth manager leaves the adapter null, which startScan reports as
        // no Bluetooth support.
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        startScan();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reconnects only if a device was picked and its controller view was showing. onStop
        // disconnects but does not change the view, so the view state survives the stop.
        if (deviceAddress != null && controllerLayout.getVisibility() == View.VISIBLE) {
            connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Scanning and the service binding are both released whenever the fragment stops.
        stopScan();
        disconnect();
    }

    /**
     * Always switches to the scan view; found chooses between the device list and the no-device
     * text.
     */
    private void showScan(boolean found) {
        controllerLayout.setVisibility(View.GONE);
        scanLayout.setVisibility(View.VISIBLE);
        deviceListView.setVisibility(found ? View.VISIBLE : View.GONE);
        noDeviceText.setVisibility(found ? View.GONE : View.VISIBLE);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // The same device is reported many times during a scan. A known address returns at
            // once, so each device appears only once in the list.
            for (HashMap<String, String> known : devices) {
                if (known.get("address").equals(device.getAddress())) {
                    return;
                }
            }
            HashMap<String, String> row = new HashMap<>();
            // Devices that advertise no name get the unknown-device label.
            row.put("name", device.getName() == null ? getResources().getString(R.string.txt_unknown_device) : device.getName());
            row.put("address", device.getAddress());
            devices.add(row);
            deviceAdapter.notifyDataSetChanged();
            showScan(true);
        }
    };

    /**
     * Scans five seconds for controllers that advertise the lift service.
     */
    private void startScan() {
        // A rescan first drops any connection and the old list, so the list shows only devices
        // seen in this scan.
        disconnect();
        devices.clear();
        deviceAdapter.notifyDataSetChanged();
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
            showScan(false);
            return;
        }
        // If Bluetooth is off or no LE scanner is available, a message is shown along with the
        // empty scan view.
        if (!bluetoothAdapter.isEnabled() || bluetoothAdapter.getBluetoothLeScanner() == null) {
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.txt_make_sure_bt_on), false);
            showScan(false);
            return;
        }
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        List<ScanFilter> filters = Collections.singletonList(
                new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(LIFT_SERVICE)).build());
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // The no-device text shows until the first result arrives and scanCallback switches to the
        // list.
        showScan(false);
        CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        scanner.startScan(filters, settings, scanCallback);
        // This stop runs five seconds later whatever happened in between, and closes the progress
        // dialog. If a device pick has already cleared the scanner, stopScan makes no stop call.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
                CommonUtilities.dismissProgressDialog();
            }
        }, 5000);
    }

    private void stopScan() {
        // The stop call is skipped when Bluetooth has been turned off; the scanner reference is
        // dropped either way.
        if (scanner != null && bluetoothAdapter.isEnabled()) {
            scanner.stopScan(scanCallback);
        }
        scanner = null;
    }

    /**
     * Binds the lift service; its connection callback connects to the picked controller and
     * gives it five seconds to show its services.
     */
    private void connect() {
        CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        // Cleared so that the timer and receiver only see a characteristic found for this
        // connection.
        characteristic = null;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        // The receiver is registered before binding, so it is already listening when the
        // service-discovered broadcast arrives.
        CommonUtilities.registerAppReceiver(getActivity(), gattReceiver, filter);
        receiverRegistered = true;
        // The result of bindService is kept so that disconnect only unbinds a binding that was
        // actually made. The device connection itself starts in onServiceConnected.
        serviceBound = getActivity().bindService(new Intent(getActivity(), BLELiftService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void disconnect() {
        if (connectTimer != null) {
            connectTimer.cancel();
        }
        if (receiverRegistered) {
            getActivity().unregisterReceiver(gattReceiver);
            receiverRegistered = false;
        }
        if (serviceBound) {
            getActivity().unbindService(serviceConnection);
            serviceBound = false;
        }
        // Clearing both references turns write into a no-op until a new connection finds the
        // characteristic.
        liftService = null;
        characteristic = null;
    }

    private void write(byte[] command) {
        if (liftService != null && characteristic != null) {
            liftService.writeCharacteristic(characteristic, command);
        }
    }

    /**
     * Falls back to the device list if devices were found earlier, or to the no-device text
     * otherwise, then reports the failure.
     */
    private void connectionFailed() {
        CommonUtilities.dismissProgressDialog();
        disconnect();
        showScan(!devices.isEmpty());
        CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.txt_connection_failed), false);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            liftService = ((BLELiftService.LocalBinder) service).getService();
            // If the service cannot initialize or refuses the address, the attempt ends at once.
            if (!liftService.initialize() || !liftService.connect(deviceAddress)) {
                connectionFailed();
                return;
            }
            // Runs five seconds with one-second ticks that do nothing. Only onFinish acts: it
            // fails the attempt if the characteristic is still missing.
            connectTimer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if (characteristic == null) {
                        connectionFailed();
                    }
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped; serviceBound stays set, so disconnect still unbinds.
            liftService = null;
        }
    };

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are matched by suffix. A disconnect counts as a failure only once the
            // characteristic has been found; before that, the timer handles it.
            if (intent.getAction().endsWith("ACTION_GATT_DISCONNECTED")) {
                if (characteristic != null) {
                    connectionFailed();
                }
                return;
            }
            // Any other action is the services-discovered broadcast, which is ignored if the
            // service or its service list is missing.
            if (liftService == null || liftService.getServices() == null) {
                return;
            }
            for (BluetoothGattService service : liftService.getServices()) {
                // Compared as lower-case text against the constant.
                if (service.getUuid().toString().equals(LIFT_SERVICE)) {
                    characteristic = service.getCharacteristic(UUID.fromString(LIFT_CHARACTERISTIC));
                }
            }
            // On success the timer is cancelled so it cannot fail the connection later, and the
            // controller view replaces the scan view.
            if (characteristic != null) {
                connectTimer.cancel();
                CommonUtilities.dismissProgressDialog();
                scanLayout.setVisibility(View.GONE);
                controllerLayout.setVisibility(View.VISIBLE);
            }
        }
    };
}
