/*
 * Manages a single Bluetooth LE link to a door device: scanning, connecting, sending bytes and
 * routing incoming notifications. Scans use the API 21 scanner or the older adapter scan depending
 * on the SDK level, and report each hit and the end of the scan through a ConnScanCallback.
 * connect() asks BluetoothLeService to connect on the main thread and then waits. Meanwhile the
 * service callbacks cache the characteristics of the matching GATT service and turn each
 * notification into either a listener call or an append to the data buffer. The service, adapter,
 * characteristic map, buffer, connected device and listener list are static, so every instance
 * shares them, while the scan and reconnect flags belong to each instance.
 */
package com.ixririx.pruksa.doorAccessBt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import bluetooth.core.manager.base.BaseBluetoothManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

@TargetApi(18)
public class BluetoothManagerBLE extends BaseBluetoothManager {
    private static final String logTag = "BluetoothManagerBLE";
    /**
     * Taken from the service in initService() and replaced each time the service is rebuilt.
     */
    private static BluetoothAdapter bluetoothAdapter;
    private static ZKBluetoothDevice connectedDevice;
    private static List<ConnectionLostListener> connectionLostListeners = new ArrayList<>();
    private static BLEDataBuffer dataBuffer;
    /**
     * Characteristics of the matched service, keyed by UUID string. writeBytes looks up the data
     * characteristic here, so nothing is sent until discovery has filled the map.
     */
    private static HashMap<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private static BluetoothLeService bleService;
    private static ZKBleCharacteristicListener characteristicListener;
    /**
     * Set by onServicesDiscovered and cleared at the start of connect(). The connect loop stops
     * waiting early only once this flag and the connected state are both true.
     */
    private boolean servicesDiscovered = false;
    /**
     * While true, an offline event does not notify the connection-lost listeners.
     */
    private boolean connecting = false;
    /**
     * Cleared by disconnect(false) to silence the listeners. The state callback sets it back to
     * true after each offline event, so one disconnect(false) affects only the next offline event.
     */
    private boolean autoReconnect = true;
    private BluetoothLeService.BluetoothLeCallback bleCallback = new BluetoothLeService.BluetoothLeCallback() {
        @Override
        public void onServicesDiscovered() {
            ZKLog.logVerbose(getLogTag(), "onServicesDiscovered");
            // The characteristics are cached before the flag is set, so the connect loop never
            // sees servicesDiscovered true while the map is still being filled.
            discoverCharacteristics(bleService.getSupportedGattServices());
            servicesDiscovered = true;
        }

        @Override
        public void onConnectionStateChange(int state) {
            // 11: the device went offline
            if (state == 11) {
                connectedDevice = null;
                // Rebuilds the service, so a fresh BluetoothLeService wired to this callback is
                // ready for the next connect.
                resetBluetooth();
                ZKLog.logDebug(getLogTag(), " bluetooth has been offline ! isConnecting : " + connecting);
                if (autoReconnect && !connecting) {
                    ZKLog.logVerbose(getLogTag(), "mZKBleConnectStateChangeListenerList size " + connectionLostListeners.size());
                    for (ConnectionLostListener listener : connectionLostListeners) {
                        listener.onConnectionLost();
                    }
                }
                autoReconnect = true;
            }
        }

        @Override
        public void onCharacteristicChanged(int status, BluetoothGattCharacteristic characteristic) {
            // UUID.toString() gives lowercase hex and the comparison is exact. Notifications from
            // the data characteristic go to the listener, and every other characteristic's value
            // is appended to the shared buffer.
            if (characteristic.getUuid().toString().equals(BioBTGattAttributes.DATA_CHARACTERISTIC_UUID)) {
                if (characteristicListener != null) {
                    characteristicListener.onCharacteristicChanged(status, characteristic);
                }
            } else {
                dataBuffer.append(characteristic.getValue());
            }
        }
    };
    private Context context;
    private Handler handler;
    private UUID[] serviceUuids;
    private ConnScanCallback scanCallback;
    private ScanCallback lollipopScanCallback;
    private boolean isScanning;
    /**
     * Pending auto-stop posted by startScan. It is kept so that a later call can cancel it.
     */
    private Runnable scanTimeout;
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] record) {
            // Hits that arrive before any startScan call has set a callback are dropped.
            if (scanCallback == null) return;
            scanCallback.onDeviceFound(new ZKBluetoothDevice(device, rssi, record, System.currentTimeMillis()));
        }
    };

    public BluetoothManagerBLE(Context context) {
        super(context);
        this.context = context;
        // A Handler built without a looper binds to the calling thread's looper, so the
        // constructor needs a thread with a looper, and the scan auto-stop runs on that thread.
        this.handler = new Handler();
        initService();
    }

    /**
     * Only the first service whose UUID string matches is cached. A null list, or no match, leaves
     * the map unchanged.
     */
    private void discoverCharacteristics(List<BluetoothGattService>
                                                 gattServices) {
        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {
            if (gattService.getUuid().toString().equals(BioBTGattAttributes.SERVICE_UUID)) {
                List<BluetoothGattCharacteristic> chars = gattService.getCharacteristics();
                cacheCharacteristics(chars);
                break;
            }
        }
    }

    private void kitkatScan(boolean enable, String serviceGUID) {
        ZKLog.logVerbose(logTag, "kitkatScan: ------------" + enable);
        // serviceUuids stays in the field, so a later enable call with a null GUID reuses the
        // filter from an earlier call.
        if (serviceGUID != null)
            serviceUuids = new UUID[]{UUID.fromString(serviceGUID)};
        if (enable) {
            if (serviceUuids == null) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                bluetoothAdapter.startLeScan(serviceUuids, leScanCallback);
            }
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    static String getLogTag() {
        return logTag;
    }

    /**
     * Clears the map first so no characteristics from an earlier connection remain. It then
     * enables notifications on each characteristic so that its changes reach
     * onCharacteristicChanged.
     */
    private void cacheCharacteristics(List<BluetoothGattCharacteristic>
                                              serviceCharacteristics) {
        characteristics.clear();
        for (BluetoothGattCharacteristic characteristic : serviceCharacteristics) {
            String uuid = characteristic.getUuid().toString();
            characteristics.put(uuid, characteristic);
            bleService.setCharacteristicNotification(characteristic, true);
        }
    }

    @TargetApi(21)
    private void lollipopScan(boolean enable, String serviceGUID) {
        ZKLog.logVerbose(logTag, "lollipopScan: ------------" + enable);
        BluetoothLeScanner scanner;
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        // When the scanner is unavailable, for example while Bluetooth is off, the method returns
        // without starting or stopping a scan.
        if (scanner == null) return;

        if (!enable) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(getScanCallback());
        } else {

            List<ScanFilter> filters;
            filters = new ArrayList<>();
            // An empty filter list means every advertising device is reported.
            if (serviceGUID != null) {
                ScanFilter filter;
                filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(serviceGUID)).build();
                filters.add(filter);
            }

            ScanSettings settings;
            settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanner.startScan(filters, settings, getScanCallback());
        }
    }

    @TargetApi(21)
    private ScanCallback getScanCallback() {
        if (lollipopScanCallback != null)
            return lollipopScanCallback;
        lollipopScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                if (scanCallback == null) return;
                scanCallback.onDeviceFound(new ZKBluetoothDevice(result));
            }

        };
        return lollipopScanCallback;
    }

    private void initService() {
        // Each call builds a new service, points it at this instance's callback and replaces the
        // shared adapter reference.
        bleService = new BluetoothLeService();
        bleService.initialize(context);
        bleService.setCallback(bleCallback);
        bluetoothAdapter = bleService.getBluetoothAdapter();
    }

    @Override
    public String getAddress() {
        return bluetoothAdapter.getAddress();
    }

    public void addConnectionLostListener(ConnectionLostListener
                                                  listener) {
        // Listeners that are already present by equals() are ignored, so each listener is notified
        // once per offline event.
        if (!connectionLostListeners.contains(listener))
            connectionLostListeners.add(listener);
    }

    public void setCharacteristicListener(ZKBleCharacteristicListener
                                                  l) {
        characteristicListener = l;
    }


    public void writeString(String data) {
        // getBytes() encodes with the platform default charset.
        byte[] bytes = data.getBytes();
        ZKLog.logVerbose(logTag, data);
        writeBytes(bytes);
    }

    public void disconnect(boolean autorecon) {
        if (bleService != null)
            try {
                // Set before disconnecting so that the offline callback sees the new value.
                autoReconnect = autorecon;
                bleService.disconnect();
            } catch (Exception e) {
                ZKLog.logError(logTag, "disconnect: error", e);
            }
    }

    /**
     * Does nothing when connScanCallback is null. Every call cancels any pending auto-stop.
     * Enabling schedules a stop after 8000 ms, which calls back here with enable false and so
     * reports onScanFinished. Example: a start at t=0 and another at t=3000 cancel the first stop,
     * and the scan ends at t=11000.
     */
    public void startScan(final boolean enable, String serviceGUID, final ConnScanCallback connScanCallback) {
        if (connScanCallback != null) {
            scanCallback = connScanCallback;
            // no service UUID filter on the SM-G9200
            if (isSm9200Model()) {
                serviceGUID = null;
            }
            isScanning = enable;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                lollipopScan(enable, serviceGUID);
            } else {
                kitkatScan(enable, serviceGUID);
            }
            if (scanTimeout != null) {
                handler.removeCallbacks(scanTimeout);
                scanTimeout = null;
            }
            if (enable) {
                scanTimeout = new Runnable() {
                    @Override
                    public void run() {
                        startScan(false, null, connScanCallback);
                    }
                };
                handler.postDelayed(scanTimeout, 8000);
            } else if (scanCallback != null) {
                scanCallback.onScanFinished();
            }
        }
    }


    public void writeBytes(byte[] bytes) {
        BluetoothGattCharacteristic dataCharac = characteristics.get(BioBTGattAttributes.DATA_CHARACTERISTIC_UUID);
        if (dataCharac == null) return;
        // the data is sent in chunks of at most 20 bytes
        int cLen = 20;
        int length = bytes.length;
        int offset = 0;
        int send_len = cLen;
        // Example: 45 bytes go out as 20, 20 and 5, exactly 20 bytes go out as one chunk, and an
        // empty array sends nothing. A 10 ms pause follows each write.
        while (offset < length) {
            if ((length - offset) > send_len) {
                send_len = cLen;
            } else {
                send_len = length - offset;
            }
            byte[] send_data = new byte[send_len];
            System.arraycopy(bytes, offset, send_data, 0, send_len);
            dataCharac.setValue(send_data);
            bleService.writeCharacteristic(dataCharac);
            offset += send_len;
            ZKTool.sleep(10);
        }
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }


    /**
     * Blocks the calling thread. Called on the main thread, the posted connect could not run until
     * the polling loop had ended.
     */
    public boolean connect(final ZKBluetoothDevice device) {
        if (bleService == null) initService();
        boolean isSuccess = false;
        if (device == null) return false;
        // Each connect starts with an empty buffer.
        dataBuffer = new BLEDataBuffer();

        connectedDevice = device;
        servicesDiscovered = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                bleService.connect(context, device.getAddress());
            }
        });
        int time = 0;
        int timeout = 5000;
        // Polls every 50 ms for at most 5000 ms, which is up to 100 checks, and stops early once
        // the link is connected and services are discovered.
        while (time < timeout) {
            if (isConnected() && servicesDiscovered) {
                isSuccess = true;
                break;
            }
            ZKTool.sleep(50);
            time += 50;
        }

        // The returned value is the connection state after the wait. A failed attempt rebuilds the
        // service.
        isSuccess = isConnected();
        if (!isSuccess) {
            resetBluetooth();
        }
        return isSuccess;
    }

    public boolean isConnected() {
        return getState() == BluetoothProfile.STATE_CONNECTED;
    }


    public void resetBluetooth() {
        characteristics.clear();
        // The old service is closed before a new one replaces it. The emptied map makes writeBytes
        // a no-op until the next discovery.
        bleService.close();
        bleService = null;
        initService();
    }

    public void resetDataBuffer() {
        // Replaces the buffer instead of clearing it. The door services call this before each
        // command.
        dataBuffer = new BLEDataBuffer();
    }

    public void closeConnection() {
        // Passes false so that the resulting offline event does not notify the connection-lost
        // listeners.
        disconnect(false);
    }

    public ZKBluetoothDevice getConnectedDevice() {
        // Returns null whenever the link is not connected, even if a device was recorded.
        return isConnected() ? connectedDevice : null;
    }

    public int getState() {
        return bleService.getConnectionState();
    }

    public boolean isSm9200Model() {
        return "SM-G9200".equals(Build.MODEL);
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void stopScan2() {
        // Stops using the current scan callback. If no scan was ever started, that callback is
        // null and nothing happens.
        startScan(false, null, scanCallback);
    }

    public interface ConnectionLostListener {
        void onConnectionLost();
    }

    public interface ZKBleCharacteristicListener {
        void onCharacteristicChanged(int status, BluetoothGattCharacteristic characteristic);
    }

    public interface ConnScanCallback {
        void onDeviceFound(ZKBluetoothDevice device);

        void onScanFinished();
    }


}
