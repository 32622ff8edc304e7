/*
 * Wraps the native PullSDK connect and control calls, logging each step through ZKLog. connect
 * builds a comma-separated parameter string, turns any exception into a 0 handle and records
 * progress in pullState. controlDevice keeps its return code in controlResult, which getPullState
 * reports only while PullSession holds a non-zero handle.
 */
package com.quanetia.android.pullsdk;

import com.ixririx.pruksa.doorAccessBt.ZKLog;

public class PullHelper {

    private static int pullState = 0;
    private static int controlResult = 0;

    public PullHelper() {
    }

    public static int getPullState() {
        // Returns 0 instead of an old control result once PullSession's handle is 0.
        return PullSession.getPullHandle() != 0L?controlResult:0;
    }

    public static int controlDevice(long device_id, long port_no, long lock_id, long action_type, long oprtn, long value, String target) {
        String opData = target == null?"":target;
        ZKLog.logDebug("PullHelper", "start control Device ---the opera data is " + device_id + "." + port_no + "." + lock_id + "." + action_type + "." + oprtn + "." + opData);
        int ret = PullSDK.ControlDevice(device_id, port_no, lock_id, action_type, oprtn, value, opData);
        controlResult = ret;
        ZKLog.logDebug("PullHelper", "control device ret is " + ret);
        return ret;
    }

    public static long connect(String protocol, String address, int port, int timeout, String passWord) {
        ZKLog.logDebug("PullHelper", "connecting pull");
        setPullState2(4);
        // For example BLUETOOTH, an empty address, timeout 9600 and password x give
        // "protocol=BLUETOOTH,address=,timeout=9600,passwd=x".
        String parameters = "protocol=" + protocol + "," + "address=" + address + "," + "timeout=" + timeout + "," + "passwd=" + passWord;
        ZKLog.logDebug("PullHelper", "my parameters is : " + parameters);

        long pullHandle1;
        try {
            pullHandle1 = PullSDK.Connect(parameters);
        } catch (Exception e) {
            pullHandle1 = 0L;
            ZKLog.logError("PullHelper", "pull connect error", null);
        }

        ZKLog.logDebug("PullHelper", "My PULL HANDLE IS : " + pullHandle1);
        // A zero handle means failure: the state goes to 3 and PullLastError is logged; otherwise
        // the state goes to 5 and the handle is returned.
        if(pullHandle1 != 0L) {
            setPullState2(5);
            return pullHandle1;
        } else {
            setPullState2(3);
            ZKLog.logError("PullHelper", "PULL ERROR CODE IS : " + PullSDK.PullLastError(), null);
            return 0L;
        }
    }

    public static void setPullState2(int state) {
        ZKLog.logDebug("PullHelper", "setPullState() " + pullState + " -> " + state);
        pullState = state;
    }
}
