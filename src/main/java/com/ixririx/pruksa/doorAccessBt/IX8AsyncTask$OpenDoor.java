/*
 * Background task that opens the door through IX8Service and keeps the raw result code.
 */
package com.ixririx.pruksa.doorAccessBt;

import android.content.Context;

public class IX8AsyncTask$OpenDoor extends BaseAsyncTask<Void, Void, Boolean> {
    private int resultCode;

    public IX8AsyncTask$OpenDoor(Context context, ZKBluetoothDevice device) {
        super(context, device);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Door index 0 makes the user-id string "PIN=0".
        resultCode = IX8Service.openDoorWithPin(getHandle(), 0);
        // A negative code is failure; zero and above are success.
        return resultCode >= 0;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }
}
