/*
 * Entry points for the switch device. Each call starts an async task and hands its boolean result
 * to the caller's callback on the UI thread.
 */
package com.ixririx.pruksa.doorAccessBt;

import android.content.Context;

public class BtSwitchBusiness {
    public static void openDoor(final Context context, final ZKBluetoothDevice device, final OperateCallBack callback) {
        // Without a callback no task is started, so the door is not opened.
        if (callback == null) return;
        new BtSwitchAsyncTask$OpenDoor(context, device) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                callback.onResult(result);
            }
        }.execute();
    }

    public static void connect(Context context, ZKBluetoothDevice device, String pin, OperateCallBack connectCallBack) {
        // A null device or a null callback starts nothing.
        if (device == null || connectCallBack == null) return;
        connectAsync(context, pin, device, connectCallBack);
    }

    private static void connectAsync(final Context context, final String pin, final ZKBluetoothDevice device, final OperateCallBack connectCallBack) {

        new BtSwitchAsyncTask$Connect(context, pin, device) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {

                } else {


                }
                // The callback is called for both success and failure.
                connectCallBack.onResult(result);
            }

            @Override
            public void onReconnect() {
                super.onReconnect();
            }
        }.execute();
    }

    /**
     * A zero handle from the connect call counts as failure; any other value counts as success.
     */
    public static boolean connectDevice(String midPwd) {
        long handle = BtSwitchService.connectDevice(midPwd);
        return handle != 0;
    }

}
