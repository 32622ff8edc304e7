package com.ixririx.pruksa.doorAccessBt;

/**
 * GATT UUIDs of the BIO lock, in the lower-case text form UUID.toString() gives.
 */
public class BioBTGattAttributes {
    public static final String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String DATA_CHARACTERISTIC_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
}
