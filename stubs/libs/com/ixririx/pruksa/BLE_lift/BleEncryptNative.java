// Stand-in for the BLE lift and gate controllers' encryption library (libnative.lob.so: the vendor's
// native code, built for Android only and not served anywhere), which BleEncryptUtils loads. Nothing
// is loaded: no BLE lift or gate controller is reachable on this machine, so the native commands
// that only a found controller needs are never reached.
package com.ixririx.pruksa.BLE_lift;

final class BleEncryptNative {
    private BleEncryptNative() {
    }

    static void loadLibrary() {
    }
}
