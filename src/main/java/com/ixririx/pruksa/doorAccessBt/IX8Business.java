/*
 * Entry points for the IX8 device. They report a missing device to the user, or run the door task
 * and forward its result.
 */
package com.ixririx.pruksa.doorAccessBt;

import android.content.Context;
import android.widget.Toast;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.DoorAccessListingFragment;
import com.quanetia.android.pullsdk.PullHelper;

public class IX8Business {

    public static void logErrorCode() {
        // Logs the pull state only; no error handling happens here.
        ZKLog.logVerbose("IX8Business", "handleErrorCode: ret = " + PullHelper.getPullState());
    }

    public static void openDoor(final Context context, ZKBluetoothDevice device, OperateCallBack operateCallBack) {
        // With no device, the status dialog is closed and a toast is shown, but the callback is
        // not called.
        if (device == null) {
            DoorAccessListingFragment.dismissStatusDialog();
            Toast.makeText(context, R.string.txt_connect_device_first, Toast.LENGTH_SHORT).show();
        } else {
            openDoorAsync(context, device, operateCallBack);
        }
    }

    private static void openDoorAsync(Context context, ZKBluetoothDevice device, final OperateCallBack callback) {
        ZKLog.logVerbose("IX8Business", "ix8OpenDoor: start");
        new IX8AsyncTask$OpenDoor(context, device) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // A null callback is allowed here; the door is still opened.
                if (callback != null)
                    callback.onResult(result);
            }
        }.execute();

    }


    public static boolean connectWithDefaultPin() {
        // Connects with a fixed pin. A nonzero handle counts as success.
        long handle = IX8Service.connectDevice("1234");
        return handle != 0;
    }
}
