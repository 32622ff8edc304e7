package com.ixririx.pruksa.doorAccessBt;

import bluetooth.core.manager.base.BluetoothManagerProvider;

import com.quanetia.android.pullsdk.PullHelper;

public class BioLockService {

    /**
     * Same door command as BtSwitchService, sent on the given handle. Returns the SDK code; 0 is
     * success.
     */
    public static int openDoor(long handle) {
        initSdk();
        long doorMode = 1, doorStyle = 1, duration = 0, delay = 5, multiNum = 0;
        String lsop = "";
        return PullHelper.controlDevice(handle, doorMode, doorStyle, duration, delay, multiNum, lsop);
    }

    private static void initSdk() {
        BluetoothManagerProvider.getBleManager().resetDataBuffer();
    }
}
