/*
 * Background task that opens one door of an MA300 device and keeps the raw result code.
 */
package com.ixririx.pruksa.doorAccessBt;

import android.content.Context;

public class MA300AsyncTask$OpenDoor extends BaseAsyncTask<Void, Void, Boolean> {
    private int doorIndex;
    private int resultCode;

    public MA300AsyncTask$OpenDoor(Context context, int doorIndex, ZKBluetoothDevice device) {
        super(context, device);
        // Passed on to Ma300Service.openDoor, which derives the delay argument from it.
        this.doorIndex = doorIndex;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        resultCode = Ma300Service.openDoor(getHandle(), doorIndex);
        // A negative code is failure; zero and above are success.
        return resultCode >= 0;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }
}
