/*
 * Wraps one BluetoothGatt connection. initialize must run first to obtain the adapter, then
 * connect opens the link and the inner gattCallback drives the rest. Reaching the connected state
 * starts service discovery. A successful discovery and each notified characteristic are passed to
 * the registered callback, and a disconnect is passed on as STATE_OFFLINE. connectionState mirrors
 * the last value set by connect, close or the GATT callback.
 */
package com.ixririx.pruksa.doorAccessBt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.List;
import java.util.UUID;

/**
 * One GATT connection to a door device. Events go to the callback: services discovered, the link
 * going offline (state 11), and notified characteristics.
 */
@TargetApi(18)
public class BluetoothLeService {
    /**
     * Reported through onConnectionStateChange when the link is lost.
     */
    public static final int STATE_OFFLINE = 11;
    /**
     * The standard Client Characteristic Configuration descriptor; writing it tells the device
     * whether to send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt;
    private BluetoothLeCallback callback;
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Stored before branching, so getConnectionState also reflects intermediate states
            // that are not forwarded.
            connectionState = newState;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The connected state itself is not forwarded; the caller learns of it through
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (callback != null) {
                    callback.onConnectionStateChange(STATE_OFFLINE);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is dropped, so the caller hears nothing and must rely on its own
            // timeout.
            if (status == BluetoothGatt.GATT_SUCCESS && callback != null) {
                callback.onServicesDiscovered();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (callback != null) {
                // The platform callback carries no status, so GATT_SUCCESS is always passed.
                callback.onCharacteristicChanged(BluetoothGatt.GATT_SUCCESS, characteristic);
            }
        }
    };

    public void initialize(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    public void setCallback(BluetoothLeCallback callback) {
        this.callback = callback;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * Opens a new GATT connection; an earlier one is closed first.
     */
    public void connect(Context context, String address) {
        // Without initialize, or with a null address, the call does nothing and the state is
        // unchanged.
        if (bluetoothAdapter == null || address == null) return;
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // Any earlier GATT client is released first, so only one connection object is held at a
        // time.
        close();
        connectionState = BluetoothProfile.STATE_CONNECTING;
        // autoConnect false makes a direct attempt; the outcome arrives through gattCallback.
        gatt = device.connectGatt(context, false, gattCallback);
    }

    public void disconnect() {
        if (gatt == null) return;
        // Keeps the gatt object; the resulting STATE_DISCONNECTED event reports offline, and close
        // is still needed to release the client.
        gatt.disconnect();
    }

    public void close() {
        if (gatt == null) return;
        // close unregisters the GATT client, so the state is set here directly instead of waiting
        // for a callback.
        gatt.close();
        gatt = null;
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // The list is null with no connection object, and stays empty until discovery has
        // completed.
        if (gatt == null) return null;
        return gatt.getServices();
    }

    /**
     * Turns notifications on or off locally and on the device's configuration descriptor.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (gatt == null) return;
        gatt.setCharacteristicNotification(characteristic, enabled);
        // The descriptor write is what makes the device send notifications;
        // setCharacteristicNotification alone only enables local delivery. Without the descriptor,
        // only the local setting changes.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (gatt == null) return;
        // Sends the value already stored in the characteristic, so the caller sets it before
        // calling.
        gatt.writeCharacteristic(characteristic);
    }

    public interface BluetoothLeCallback {
        void onServicesDiscovered();

        void onConnectionStateChange(int state);

        void onCharacteristicChanged(int status, BluetoothGattCharacteristic characteristic);
    }
}
