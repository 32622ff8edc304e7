/*
 * Background task that checks whether the device can be reached and then connects with the given
 * pin. On failure it closes the shared BLE link and may call the onReconnect hook.
 */
package com.ixririx.pruksa.doorAccessBt;

import android.content.Context;

import bluetooth.core.manager.base.BluetoothManagerProvider;

import com.quanetia.android.pullsdk.PullSession;

public class BtSwitchAsyncTask$Connect extends BaseAsyncTask<Void, Void, Boolean> {
    private String pin;
    private boolean connected;
    private ZKBluetoothDevice device;

    public BtSwitchAsyncTask$Connect(Context context, String pin, ZKBluetoothDevice device) {
        super(context, device);
        this.pin = pin;
        this.device = device;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Stored so that onPostExecute can tell an unreachable device apart from a failed connect.
        connected = device.isAccessible();
        // When the device cannot be reached, no connect is attempted.
        return connected && BtSwitchBusiness.connectDevice(pin);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (!result) {
            BluetoothManagerProvider.getBleManager().closeConnection();
            // The connection is always closed on failure. Reconnect runs only if the device was
            // reachable and PullSession.getLastError() returns -14.
            if (connected && PullSession.getLastError() == -14) {
                onReconnect();
            }
        }
    }

    /**
     * Does nothing here; subclasses override it to react to the reconnect case.
     */
    public void onReconnect() {

    }
}
