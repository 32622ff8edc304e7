package com.ixririx.pruksa.doorAccessBt;

import java.io.ByteArrayOutputStream;

/**
 * Collects the bytes the device notifies, in arrival order.
 */
public class BLEDataBuffer {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public synchronized void append(byte[] data) {
        if (data != null) {
            buffer.write(data, 0, data.length);
        }
    }
}
