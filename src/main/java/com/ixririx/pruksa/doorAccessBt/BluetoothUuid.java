/*
 * Turns the raw UUID bytes of an advertisement record into a ParcelUuid. A 16-byte value is read
 * as a little-endian 128-bit UUID, and a 2- or 4-byte value is added into the top 32 bits of the
 * base UUID. Null or any other length throws IllegalArgumentException.
 */
package com.ixririx.pruksa.doorAccessBt;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Reads the service UUIDs of an advertisement. 16- and 32-bit UUIDs are short forms of the
 * Bluetooth base UUID; all forms are little-endian in the record.
 */
public class BluetoothUuid {
    private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB");

    public static ParcelUuid parseUuidFrom(byte[] uuidBytes) {
        if (uuidBytes == null) {
            throw new IllegalArgumentException("uuidBytes cannot be null");
        }
        int length = uuidBytes.length;
        if (length != 2 && length != 4 && length != 16) {
            throw new IllegalArgumentException("uuidBytes length invalid - " + length);
        }
        if (length == 16) {
            ByteBuffer buf = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
            // In little-endian order the first eight bytes are the low half of the UUID, so they
            // go into lsb.
            long lsb = buf.getLong(0);
            long msb = buf.getLong(8);
            return new ParcelUuid(new UUID(msb, lsb));
        }
        long shortUuid;
        if (length == 2) {
            // For example, bytes 0x0F, 0x18 give 0x180F.
            shortUuid = (uuidBytes[0] & 0xFF) | ((uuidBytes[1] & 0xFF) << 8);
        } else {
            // The top byte is shifted as a long; as an int, a value of 0x80 or more would turn
            // negative and sign-extend into the upper bits.
            shortUuid = (uuidBytes[0] & 0xFF) | ((uuidBytes[1] & 0xFF) << 8)
                    | ((uuidBytes[2] & 0xFF) << 16) | ((long) (uuidBytes[3] & 0xFF) << 24);
        }
        // For 0x180F: 0x180F << 32 plus base msb 0x1000 gives 0x0000180F00001000, which is
        // 0000180f-0000-1000-8000-00805f9b34fb.
        long msb = BASE_UUID.getMostSignificantBits() + (shortUuid << 32);
        return new ParcelUuid(new UUID(msb, BASE_UUID.getLeastSignificantBits()));
    }
}
