/*
 * Lists the known access device kinds, each pairing a numeric type code with a string resource for
 * its name; fromCode maps a decoded code back to its constant.
 */
package com.ixririx.pruksa.doorAccessBt;

import com.ixririx.pruksa.R;

public enum ZkBtDeviceType {

    UNKNOWN_DEVICE(0x101, R.string.unknownDevice),
    BIO_SWITCH(0x1101, R.string.bioSwitch),
    BIO_LOCK(0x1110, R.string.bioLock),
    IX8(0x1001, R.string.ix8),
    MA300(0x1002, R.string.ma300);

    private int code;
    private int nameResId;

    ZkBtDeviceType(int code, int nameResId) {
        this.code = code;
        this.nameResId = nameResId;
    }

    /**
     * Scans the constants in declaration order for an equal code, so 0x1110 yields BIO_LOCK, while
     * an unlisted code such as 0x2000 yields UNKNOWN_DEVICE rather than null.
     */
    public static ZkBtDeviceType fromCode(int deviceCode) {
        for (ZkBtDeviceType type : values()) {
            if (type.code == deviceCode) {
                return type;
            }
        }
        return UNKNOWN_DEVICE;
    }

    public int getCode() {
        return code;
    }
}
