// Stand-in for the loader of the BLE lift, gate and door controllers' encryption library
// (libnative.lob.so: the vendor's native code, built for Android only and not served anywhere),
// which BleEncryptUtils calls when it loads. Nothing is loaded: under Robolectric the shadow
// BleEncryptStandIn (stubs/robolectric, listed in robolectric.properties) supplies the native methods.
package com.ixririx.pruksa.BLE_lift;

final class BleEncryptNative {
    private BleEncryptNative() {
    }

    static void loadLibrary() {
    }
}
