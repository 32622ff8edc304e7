/*
 * Keeps one GATT connection to a BLE device for clients that bind through LocalBinder. Clients
 * call initialize() first, which loads the adapter, then connect(address), and then read or write
 * characteristics through the connection. gattCallback turns connection, discovery, read,
 * notification and write events into broadcasts limited to this package, with characteristic data
 * as "uuid:HEX". A connect that reports a failure status is retried after one second, and
 * unbinding closes the connection and drops pending retries.
 */
package com.ixririx.pruksa.BLE_lift;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class BLELiftService extends Service {
    private final static String TAG = "BLELiftService";

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt;

    private String deviceAddress;
    /**
     * Takes the three private values below: 0 disconnected, 1 connecting, 2 connected. connect()
     * and gattCallback update it.
     */
    private int connectionState = STATE_DISCONNECTED;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * Created only when a connection attempt reports a failure status; onUnbind clears its pending
     * retries.
     */
    private Handler reconnectHandler = null;
    public boolean bound = false;

    public class LocalBinder extends Binder {
        public BLELiftService getService() {
            return BLELiftService.this;
        }
    }

    // This gatt callback function will handle events reported by the GATT Server (the connected BLE device)
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications from the device are broadcast with the same action and payload format
            // as successful reads.
            broadcastCharacteristic("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE", characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcastCharacteristic("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE", characteristic);
        }
//----------------------------------------------------------------------------------------------------------------
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Clients learn the outcome only from the WRITE_STATUS broadcast, whose text extra is
            // "Write Success" or "Write Failure".
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                Log.d(TAG, "onCharacteristicWrite Sucess");
                Intent intentBLEWriteStatus = new Intent("com.ixririx.pruksa.WRITE_STATUS");intentBLEWriteStatus.putExtra("com.ixririx.pruksa.WRITE_TEXT", "Write Success");
                intentBLEWriteStatus.setPackage(getPackageName());
                sendBroadcast(intentBLEWriteStatus);
            }
            else
            {
                Log.d(TAG, "onCharacteristicWrite Failed");
                Intent intentBLEWriteStatus = new Intent("com.ixririx.pruksa.WRITE_STATUS");
                intentBLEWriteStatus.putExtra("com.ixririx.pruksa.WRITE_TEXT", "Write Failure");
                intentBLEWriteStatus.setPackage(getPackageName());
                sendBroadcast(intentBLEWriteStatus);}
        }
//----------------------------------------------------------------------------------------------------------------
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange Sucess");

            // A connected state with a non-success status is treated as a failed attempt.
            // connect() is called again on the main looper 1000 ms later with the stored address,
            // and each further failure schedules another retry.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connectionState = STATE_CONNECTED;
                    broadcastAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
                    // Attempts to discover services on the connected device
                    BLELiftService.this.gatt.discoverServices();

                } else {
                    reconnectHandler = new Handler(Looper.getMainLooper());
                    reconnectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connect(deviceAddress);
                        }
                    }, 1000);
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = STATE_DISCONNECTED;
                broadcastAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");

            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                connectionState = STATE_CONNECTING;
                broadcastAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTING");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcastAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        }
    };
//----------------------------------------------------------------------------------------------------------------

    private void broadcastCharacteristic(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        // Sends the characteristic UUID followed by its value as hex
        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);

            stringBuilder.append(characteristic.getUuid().toString()+":");

            for (byte byteChar : data)
                stringBuilder.append(String.format("%02X", byteChar));

            intent.putExtra("com.microchip.bluetoothsmartdiscover.EXTRA_DATA", stringBuilder.toString());
        }
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Returns without effect before initialize() or before a connection exists; the value arrives
     * later through onCharacteristicRead.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if ((bluetoothAdapter == null) || (gatt == null))
            return;

        gatt.readCharacteristic(characteristic);
    }

    /**
     * Stores the value on the characteristic, then queues the write. The result comes back
     * asynchronously as a WRITE_STATUS broadcast.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        if ((bluetoothAdapter == null) || (gatt == null))
            return;

        characteristic.setValue(value);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Fires a synthetic CONNECTING event first, so listeners get ACTION_GATT_CONNECTING before
     * anything else. When the address matches the current one and a GATT exists, it reconnects
     * that GATT. Otherwise it posts the close-and-connect step to the main thread and returns true
     * before that step runs, with deviceAddress already updated. getRemoteDevice throws
     * IllegalArgumentException for a malformed address.
     */
    public boolean connect(final String address) {
        if ((bluetoothAdapter == null) || (address == null))
            return false;

        gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTING);

        if ((deviceAddress != null) && (address.equals(deviceAddress)) && (gatt != null))
        {
            if (gatt.connect())
            {
                connectionState = STATE_CONNECTING;
                return true;
            }
            else
                return false;
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null)
            return false;

        // Asynchronous operation so run on the UI thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (gatt != null)
                    gatt.close();
                gatt = device.connectGatt(BLELiftService.this, false, gattCallback);
            }
        });

        deviceAddress = address;
        connectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * Releases the GATT and clears the field, so the next connect() builds a new connection
     * instead of reusing the old one.
     */
    public void close() {
        if (gatt == null)
            return;

        gatt.close();
        gatt = null;
    }

    /**
     * Keeps the GATT object, so a later connect() to the same address can reuse it through
     * gatt.connect().
     */
    public void disconnect() {
        if ((bluetoothAdapter == null) || (gatt == null))
            return;

        gatt.disconnect();
    }

    /**
     * Returns null with no GATT; the list is meaningful after ACTION_GATT_SERVICES_DISCOVERED has
     * been broadcast.
     */
    public List<BluetoothGattService> getServices() {
        if (gatt == null)
            return null;

        return gatt.getServices();
    }

    /**
     * Must run before connect(), read or write, since they all return early while bluetoothAdapter
     * is null. It returns false when the device has no Bluetooth service or adapter.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager
        if (bluetoothManager == null)
        {
            bluetoothManager = (BluetoothManager)this.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null)
                return false;
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return binder;
    }

    /**
     * Unbinding ends the connection and cancels queued reconnect attempts, so retries do not
     * continue after the client leaves.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        close();

        if (reconnectHandler != null)
            reconnectHandler.removeCallbacksAndMessages(null);
        bound = false;

        return super.onUnbind(intent);
    }

    private final IBinder binder = new LocalBinder();
}
