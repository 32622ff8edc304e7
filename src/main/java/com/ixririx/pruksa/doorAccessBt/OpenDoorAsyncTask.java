/*
 * Background task that opens the door through BioLockService using the pull session handle. It
 * retries once depending on the result code.
 */
package com.ixririx.pruksa.doorAccessBt;

import android.content.Context;

import com.quanetia.android.pullsdk.PullSession;

public class OpenDoorAsyncTask extends BaseAsyncTask<Void, Void, Boolean> {
    private long handle;
    private int resultCode;


    public OpenDoorAsyncTask(Context context, ZKBluetoothDevice device) {
        super(context, device);
        // The handle is captured when the task is built, so a session change after that is not
        // seen.
        handle = PullSession.getPullHandle();
    }

    private boolean tryOpenDoor() {
        resultCode = BioLockService.openDoor(handle);
        // Only exactly 0 counts as success, unlike the other door tasks, which accept any
        // non-negative code.
        return resultCode == 0;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        boolean isSuccess = tryOpenDoor();
        // one retry unless the result code is -33
        if (!isSuccess && resultCode != -33) {
            // The result code is overwritten, so it reflects the second attempt.
            // BioLockService.openDoor runs at most twice.
            isSuccess = tryOpenDoor();
        }
        return isSuccess;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (!result) {
            if (resultCode == -33) {

            }
        }
    }


}
