/*
 * Sends connect and door commands for the switch device through the pull SDK session. Each door
 * command first resets the shared BLE data buffer.
 */
package com.ixririx.pruksa.doorAccessBt;

import bluetooth.core.manager.base.BluetoothManagerProvider;

import com.quanetia.android.pullsdk.PullSession;
import com.quanetia.android.pullsdk.PullHelper;

public class BtSwitchService {

    public static long getDefaultHandle() {
        return PullSession.getPullHandle();
    }

    public static long connectDevice(String password) {
        // Passes 3000 as the timeout argument, shorter than the 10000 used by IX8Service.
        return PullSession.connect(password, 3000);
    }

    public static boolean openDoor() {
        // Discards bytes gathered from earlier notifications before the command is sent.
        initSdk();
        long handle = getDefaultHandle();
        int ret;
        long doorMode = 1, doorStyle = 1, duration = 0, delay = 5, multiNum = 0;
        String lsop;
        lsop = "";
        ret = PullHelper.controlDevice(handle, doorMode, doorStyle, duration, delay, multiNum, lsop);
        // Any non-negative return counts as success.
        return ret >= 0;
    }

    private static void initSdk() {
        BluetoothManagerProvider.getBleManager().resetDataBuffer();
    }
}
