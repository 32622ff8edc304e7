/*
 * Sends the MA300 open-door command through the pull SDK after resetting the shared BLE data
 * buffer.
 */
package com.ixririx.pruksa.doorAccessBt;

import bluetooth.core.manager.base.BluetoothManagerProvider;

import com.quanetia.android.pullsdk.PullHelper;

public class Ma300Service {

    public static int openDoor(long handle, int doorIndex) {
        initSdk();
        int ret;
        // The delay argument is doorIndex times 25, so door 0 gives 0 and door 2 gives 50.
        long doorMode = 1, doorStyle = 1, duration = 0, delay = doorIndex * 25, multiNum = 0;
        String lsop;
        // A null string is passed here, unlike the empty string used by BtSwitchService.
        lsop = null;
        ret = PullHelper.controlDevice(handle, doorMode, doorStyle, duration, delay, multiNum, lsop);
        return ret;
    }

    private static void initSdk() {
        BluetoothManagerProvider.getBleManager().resetDataBuffer();
    }
}
