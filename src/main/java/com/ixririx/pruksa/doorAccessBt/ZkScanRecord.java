package com.ixririx.pruksa.doorAccessBt;

import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits raw advertisement bytes into [length][type][value] fields. The length byte counts the
 * type byte but not itself.
 */
public class ZkScanRecord {

    private final int advertiseFlags;

    private final List<ParcelUuid> serviceUuids;

    private final SparseArray<byte[]> manufacturerData;

    private final String localName;

    private final int txPowerLevel;

    private final byte[] bytes;

    private ZkScanRecord(List<ParcelUuid> serviceUuids,
                         SparseArray<byte[]> manufacturerData,
                         int advertiseFlags, int txPowerLevel, String localName, byte[] data) {
        this.serviceUuids = serviceUuids;
        this.manufacturerData = manufacturerData;
        this.localName = localName;
        this.advertiseFlags = advertiseFlags;
        this.txPowerLevel = txPowerLevel;
        this.bytes = data;
    }

    /**
     * Reads length / uuidLength UUIDs starting at currentPos. For example, length 4 with
     * uuidLength 2 yields two UUIDs. The returned position is unused, because parse advances by
     * dataLength itself.
     */
    private static int parseUuids(byte[] data, int currentPos, int length, int uuidLength,
                                  List<ParcelUuid> serviceUuids) {
        while (length > 0) {
            byte[] uuidBytes = copyBytes(data, currentPos, uuidLength);
            serviceUuids.add(BluetoothUuid.parseUuidFrom(uuidBytes));
            length -= uuidLength;
            currentPos += uuidLength;
        }
        return currentPos;
    }

    /**
     * Returns null for null input. If any field runs past the end of the array, the exception
     * discards everything parsed so far and yields a record with null lists and default values,
     * keeping only the raw bytes.
     */
    public static ZkScanRecord parse(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        int currentPos = 0;
        List<ParcelUuid> serviceUuids = new ArrayList<ParcelUuid>();
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        String localName = null;
        // -1 and Integer.MIN_VALUE mark flags and TX power as absent.
        int advertiseFlag = -1;
        int txPowerLevel = Integer.MIN_VALUE;

        try {
            while (currentPos < scanRecord.length) {
                // length is unsigned int.
                int fieldLength = scanRecord[currentPos++] & 0xFF;
                if (fieldLength == 0) {
                    break;
                }
                // Note the length includes the length of the field type itself.
                int dataLength = fieldLength - 1;
                // fieldType is unsigned int.
                int fieldType = scanRecord[currentPos++] & 0xFF;
                switch (fieldType) {
                    case 0x01: // Flags
                        advertiseFlag = scanRecord[currentPos] & 0xFF;
                        break;
                    case 0x02: // Partial list of 16-bit UUIDs
                    case 0x03: // Complete list of 16-bit UUIDs
                        parseUuids(scanRecord, currentPos, dataLength, 2 /* uuidLength */, serviceUuids);
                        break;
                    case 0x04: // Partial list of 32-bit UUIDs
                    case 0x05: // Complete list of 32-bit UUIDs
                        parseUuids(scanRecord, currentPos, dataLength, 4 /* uuidLength */, serviceUuids);
                        break;
                    case 0x06: // Partial list of 128-bit UUIDs
                    case 0x07: // Complete list of 128-bit UUIDs
                        parseUuids(scanRecord, currentPos, dataLength, 16 /* uuidLength */, serviceUuids);
                        break;
                    case 0x08: // Short local name
                    case 0x09: // Complete local name
                        localName = new String(copyBytes(scanRecord, currentPos, dataLength));
                        break;
                    case 0x0A: // TX Power Level
                        // Not masked, so a byte such as 0xF6 stays negative (-10).
                        txPowerLevel = scanRecord[currentPos];
                        break;
                    case 0x16: // Service Data
                    case 0xFF: // Manufacturer Specific data
                        // The key is the first two value bytes, low byte first: 0x34, 0x12 gives
                        // 0x1234. The stored value is the remaining dataLength - 2 bytes. Service
                        // data shares this map, keyed the same way.
                        manufacturerData.put(
                                ((scanRecord[currentPos+1]&0xFF)<<8)+(scanRecord[currentPos]&0xFF),
                                copyBytes(scanRecord, currentPos + 2, dataLength - 2));
                        break;
                    default:
                        // Just ignore, we don't handle such data type.
                        break;
                }
                // Advances past the value for every field type, whether or not it was handled.
                currentPos += dataLength;
            }

            // An empty UUID list is stored as null, not as an empty list.
            if (serviceUuids.isEmpty()) {
                serviceUuids = null;
            }
            return new ZkScanRecord(serviceUuids, manufacturerData, advertiseFlag,
                    txPowerLevel, localName, scanRecord);
        } catch (Exception e) {
            // As the record is invalid, ignore all the parsed results for this packet
            // and return an empty record with raw scanRecord bytes in results
            Log.e("ZkScanRecord", "unable to parse scan record: " + Arrays.toString(scanRecord));
            return new ZkScanRecord(null, null, -1,Integer.MIN_VALUE, null, scanRecord);
        }
    }

    // Convert a subset of byte array into a byte array for use in new object
    private static byte[] copyBytes(byte[] array, int start, int length) {
        byte[] result = new byte[length];
        System.arraycopy(array, start, result, 0, length);
        return result;
    }

    /**
     * Returns null when no entry has this id.
     */
    public byte[] getManufacturerData(int manufacturerId) {
        if (this.manufacturerData == null) {
            return null;
        }
        return this.manufacturerData.get(manufacturerId);
    }

}
