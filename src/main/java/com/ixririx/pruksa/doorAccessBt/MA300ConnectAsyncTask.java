/*
 * Background task that connects to an MA300 device with a caller-supplied password. On failure it
 * either closes the link quietly or shows an error, and it always closes the link afterwards.
 */
package com.ixririx.pruksa.doorAccessBt;

import android.content.Context;
import android.widget.Toast;

import bluetooth.core.manager.base.BluetoothManagerProvider;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.DoorAccessListingFragment;
import com.quanetia.android.pullsdk.PullSession;

public class MA300ConnectAsyncTask extends BaseAsyncTask<Void, Void, Boolean> {
    private ZKBluetoothDevice device;
    private String password;
    private boolean connected;
    /**
     * Fetched at construction, so it is the manager current at that time.
     */
    private BluetoothManagerBLE bluetoothManager = BluetoothManagerProvider.getBleManager();

    public MA300ConnectAsyncTask(Context context, ZKBluetoothDevice device, String password) {
        super(context, device);
        this.device = device;
        this.password = password;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        connected = device.isAccessible();
        // An unreachable device fails without any connect attempt.
        return !connected ? false : MA300Business.connectDevice(password);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (!result) {
            // The device was reachable and the session reports -72. In that case no toast is shown
            // and the dialog stays open.
            if (connected && PullSession.getLastError() == -72) {
                // The first close runs with the connecting flag set, and the flag is cleared right
                // after.
                bluetoothManager.setConnecting(true);
                bluetoothManager.closeConnection();
                bluetoothManager.setConnecting(false);

            } else {
                DoorAccessListingFragment.dismissStatusDialog();
                Toast.makeText(getContext(), getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
            }
            // Runs on every failure, so each failed attempt ends with closeConnection.
            bluetoothManager.closeConnection();
        }
    }
}
