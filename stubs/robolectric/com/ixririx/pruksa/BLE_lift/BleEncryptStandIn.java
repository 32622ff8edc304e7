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
    protected void generateSeed(long macAddr1, long macAddr2, long macAddr3,
                                long macAddr4, long macAddr5, long macAddr6) {
        key = (macAddr1 << 40) | (macAddr2 << 32) | (macAddr3 << 24) | (macAddr4 << 16) | (macAddr5 << 8) | macAddr6;
    }

    @Implementation
    protected String encryptData(long word1, long word2) {
        return ((word1 ^ (key >>> 16)) & 0xFFFFFFFFL) + "," + ((word2 ^ key) & 0xFFFFFFFFL);
    }
}
