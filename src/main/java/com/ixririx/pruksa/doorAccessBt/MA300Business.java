/*
 * Entry points for the MA300 device. They report a missing device to the user, or run the door
 * task and forward its result.
 */
package com.ixririx.pruksa.doorAccessBt;

import android.content.Context;
import android.widget.Toast;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.DoorAccessListingFragment;

public class MA300Business {

    public static void openDoor(final Context context, final int doorNumber, ZKBluetoothDevice currentDevice, OperateCallBack operateCallBack) {
        // With no device, the dialog is closed and a toast is shown, but the callback is not
        // called.
        if (currentDevice == null) {
            DoorAccessListingFragment.dismissStatusDialog();
            Toast.makeText(context, R.string.txt_connect_device_first, Toast.LENGTH_SHORT).show();
        } else {
            openDoorAsync(context, doorNumber, currentDevice, operateCallBack);
        }
    }

    public static boolean connectDevice(String pin) {
        // Reuses the IX8 connect path, so it gets the same 10000 timeout argument and the same
        // buffer reset.
        long handle = IX8Service.connectDevice(pin);
        return handle != 0;
    }

    private static void openDoorAsync(Context context, final int doorNumber, ZKBluetoothDevice device, final OperateCallBack callback) {
        ZKLog.logVerbose("MA300Business", "ma300OpenDoor: start");
        new MA300AsyncTask$OpenDoor(context, doorNumber, device) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // A null callback is allowed; the task still runs.
                if (callback != null)
                    callback.onResult(result);
            }
        }.execute();

    }
}
