package com.ixririx.pruksa.doorAccessBt;

import bluetooth.core.manager.base.BluetoothManagerProvider;

import com.quanetia.android.pullsdk.a_2;
import com.quanetia.android.pullsdk.b_2;

public class BtSwitchService {

    public static long getDefaultHandle() {
        return a_2.a();
    }

    public static long connectDevice(String password) {
        return a_2.a(password, 3000);
    }

    public static boolean openDoor() {
        // Replaces the BLE data buffer first, so bytes left from earlier traffic are discarded.
        initSdk();
        long handle = getDefaultHandle();
        int ret;
        long doorMode = 1, doorStyle = 1, duration = 0, delay = 5, multiNum = 0;
        String lsop;
        lsop = "";
        ret = b_2.a(handle, doorMode, doorStyle, duration, delay, multiNum, lsop);
        // Any non-negative return counts as success.
        return ret >= 0;
    }

    private static void initSdk() {
        BluetoothManagerProvider.getBleManager().resetDataBuffer();
    }
}
