package com.ixririx.pruksa.doorAccessBt;

import android.content.Context;
import android.widget.Toast;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.DoorAccessListingFragment;

public class BioBtBusiness {

    /**
     * Same guard as MA300Business: with no device, the dialog is closed, a toast is shown and the
     * callback is never called. The BIO lock has one door, so the door index is not sent.
     */
    public static void operate(final Context context, final int doorIndex, ZKBluetoothDevice device, OperateCallBack operateCallBack) {
        if (device == null) {
            DoorAccessListingFragment.dismissStatusDialog();
            Toast.makeText(context, R.string.txt_connect_device_first, Toast.LENGTH_SHORT).show();
        } else {
            openDoorAsync(context, device, operateCallBack);
        }
    }

    private static void openDoorAsync(Context context, ZKBluetoothDevice device, final OperateCallBack callback) {
        ZKLog.logVerbose("BioBtBusiness", "bioOpenDoor: start");
        new OpenDoorAsyncTask(context, device) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (callback != null)
                    callback.onResult(result);
            }
        }.execute();
    }
}
