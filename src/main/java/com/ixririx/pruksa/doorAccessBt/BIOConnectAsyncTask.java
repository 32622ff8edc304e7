package com.ixririx.pruksa.doorAccessBt;

import android.content.Context;

import bluetooth.core.manager.base.BluetoothManagerProvider;

import com.quanetia.android.pullsdk.PullSession;

/**
 * Opens a pull session on a BIO lock. With pair set, the session is opened with the pairing code,
 * otherwise with the password. A failure is reported through onConnectFailed before the result
 * reaches onPostExecute.
 */
public class BIOConnectAsyncTask extends BaseAsyncTask<Void, Void, Boolean> {
    public static final int CONNECT_FAIL = 1;
    public static final int PAIRING_FAIL = 2;
    private static final int TIMEOUT = 10000;

    private BluetoothManagerBLE bluetoothManager = BluetoothManagerProvider.getBleManager();
    private ZKBluetoothDevice device;
    private String pairingCode;
    private String password;
    private boolean pair;
    private boolean keepOnFail;
    private int failCode;

    public BIOConnectAsyncTask(Context context, ZKBluetoothDevice device, String pairingCode, String password, boolean pair, boolean keepOnFail) {
        super(context, device);
        this.device = device;
        this.pairingCode = pairingCode;
        this.password = password;
        this.pair = pair;
        this.keepOnFail = keepOnFail;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (!device.isAccessible()) {
            failCode = CONNECT_FAIL;
            return false;
        }
        long handle = PullSession.connect(pair ? pairingCode : password, TIMEOUT);
        if (handle == 0) {
            failCode = pair ? PAIRING_FAIL : CONNECT_FAIL;
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (!result) {
            if (!keepOnFail) {
                bluetoothManager.closeConnection();
            }
            onConnectFailed(device, failCode, PAIRING_FAIL);
        }
    }

    /**
     * failCode equals pairingFailCode when the lock refused the pairing code.
     */
    protected void onConnectFailed(ZKBluetoothDevice device, int failCode, int pairingFailCode) {
        ZKLog.logVerbose("BIOConnectAsyncTask", "connect failed: " + failCode);
    }
}
