// Stand-in for the MyKad reader SDK's native library (libMyID.so, not served anywhere and built for
// Android only), whose four entry points MyID calls. No USB smart-card reader is supported on this
// machine: no device is a valid reader and nothing is read.
package com.calsanix.reader.myid;

import android.hardware.usb.UsbDevice;

final class MyIDNative {
    private MyIDNative() {
    }

    static void loadLibrary() {
    }

    static boolean isValidReader(UsbDevice device) {
        return false;
    }

    static SmartCardReader toSmartCardReader(UsbDevice device) {
        return null;
    }

    static Object readMyIDCard() {
        return null;
    }

    static byte[] readMyKADPhoto() {
        return null;
    }
}
