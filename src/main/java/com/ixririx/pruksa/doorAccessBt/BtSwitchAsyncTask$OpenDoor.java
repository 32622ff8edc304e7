/*
 * Background task that sends the switch open-door command and returns whether the command
 * succeeded.
 */
package com.ixririx.pruksa.doorAccessBt;

import android.content.Context;

public class BtSwitchAsyncTask$OpenDoor extends BaseAsyncTask<Void, Void, Boolean> {

    public BtSwitchAsyncTask$OpenDoor(Context context, ZKBluetoothDevice device) {
        super(context, device);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Success follows BtSwitchService.openDoor, which accepts any non-negative result.
        return BtSwitchService.openDoor();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

    }
}
