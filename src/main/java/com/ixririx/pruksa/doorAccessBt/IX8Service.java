/*
 * Runs IX8 connect and door commands through the pull SDK. Each call first replaces the shared BLE
 * data buffer.
 */
package com.ixririx.pruksa.doorAccessBt;

import bluetooth.core.manager.base.BluetoothManagerProvider;

import com.quanetia.android.pullsdk.PullSession;
import com.quanetia.android.pullsdk.PullHelper;

public class IX8Service {

    public static int openDoorWithPin(long handle, int doorIndex) {
        initSdk();
        int ret;
        long modle, style, duration, timeN, m_multiCardUserNum;
        String m_MultiCardUserID;

        duration = 0;
        modle = 1;
        style = 1;
        timeN = 5;
        // The door index becomes text, so index 3 gives "PIN=3".
        m_MultiCardUserID = "PIN=" + doorIndex;
        m_multiCardUserNum = 0;
        // The raw SDK result is returned; callers treat negative values as failure.
        ret = PullHelper.controlDevice(handle, modle, style, duration, timeN, m_multiCardUserNum, m_MultiCardUserID);
        return ret;
    }

    public static long connectDevice(String pin) {
        initSdk();
        // Passes 10000 as the timeout argument. MA300Business also connects through this method.
        return PullSession.connect(pin, 10000);
    }

    private static void initSdk() {
        BluetoothManagerProvider.getBleManager().resetDataBuffer();
    }
}
