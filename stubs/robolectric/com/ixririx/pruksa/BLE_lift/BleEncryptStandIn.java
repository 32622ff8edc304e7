// Stand-in for the BLE lift, gate and door controllers' encryption library (libnative.lob.so: the
// vendor's native code, built for Android only and not served anywhere) under Robolectric. It
// supplies BleEncryptUtils' native methods, as a phone's loaded library would, in every run
// (robolectric.properties). A plain stand-in: the vendor's cipher is not rebuilt. The key is seeded
// from the controller's MAC address, and the two command words are each combined with it (xor).
package com.ixririx.pruksa.BLE_lift;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BleEncryptUtils.class)
public class BleEncryptStandIn {
    private long key;

    @Implementation
    protected void initialize() {
        key = 0;
    }

    @Implementation
    protected void generateSeed(long m1, long m2, long m3, long m4, long m5, long m6) {
        key = (m1 << 40) | (m2 << 32) | (m3 << 24) | (m4 << 16) | (m5 << 8) | m6;
    }

    @Implementation
    protected String encryptData(long word1, long word2) {
        return ((word1 ^ (key >>> 16)) & 0xFFFFFFFFL) + "," + ((word2 ^ key) & 0xFFFFFFFFL);
    }
}
