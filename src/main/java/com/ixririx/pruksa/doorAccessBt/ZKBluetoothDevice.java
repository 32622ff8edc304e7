/*
 * Wraps one Bluetooth LE scan hit with its signal strength, its timestamp and a device type
 * decoded from the advertisement. Both constructors find the manufacturer-specific entry under id
 * 23115 and hand its bytes to parseManufacturerData, which sets deviceType and deviceCode. One
 * constructor gets that entry from raw record bytes through ZkScanRecord.parse, the other from the
 * platform ScanResult. Only the ScanResult path captures the advertised local name, and
 * getDisplayName uses it only after setNameSource(1); otherwise it falls back to the system device
 * name. Access checks go through the shared BtManager instance.
 */
package com.ixririx.pruksa.doorAccessBt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.text.TextUtils;

import bt.door.access.core.BtManager;

public class ZKBluetoothDevice {

    private BluetoothDevice device;

    private int rssi;

    private byte[] data;

    /**
     * Set only by the raw-bytes constructor; the ScanResult constructor leaves it null.
     */
    private ZkScanRecord parsedScanRecord;

    private ZkBtDeviceType deviceType;
    /**
     * Stays 0 when the data is present but holds no tag-3 field, and deviceType then stays null.
     */
    private int deviceCode;

    private String deviceName = null;
    /**
     * getDisplayName uses the advertised name only when this is 1; it starts at 0.
     */
    private int nameSource = 0;
    /**
     * The raw-bytes constructor stores whatever the caller passes, while the ScanResult
     * constructor stores the scan's nanosecond timestamp.
     */
    private final long timestamp;

    /**
     * Constructs a new ZKBluetoothDevice instance.
     * @param device the device detected
     * @param rssi the signal strength
     */
    public ZKBluetoothDevice(BluetoothDevice device, int rssi, byte[] data, long timestamp) {
        this.device = device;
        this.rssi = rssi;
        this.data = data;
        // Parsing must come before parseScanRecord, which reads manufacturer id 23115 from the
        // parsed record; this constructor never sets deviceName.
        this.parsedScanRecord = ZkScanRecord.parse(this.data);
        parseScanRecord(parsedScanRecord);
        this.timestamp = timestamp;
    }

    /**
     * Constructs a new ZKBluetoothDevice from {@link ScanResult}.
     * @param scanResult the {@link ScanResult} to parse
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ZKBluetoothDevice(ScanResult scanResult) {
        this.device = scanResult.getDevice();
        this.rssi = scanResult.getRssi();
        if (scanResult.getScanRecord() != null) {
            String deviceName = scanResult.getScanRecord().getDeviceName();
            if (!TextUtils.isEmpty(deviceName)){
                this.deviceName = deviceName;
            }
            // Without a scan record no decoding runs, so deviceType and deviceCode keep their
            // defaults of null and 0.
            parseManufacturerData(scanResult.getScanRecord().getManufacturerSpecificData(23115));
        }
        this.timestamp = scanResult.getTimestampNanos();
    }

    private void parseScanRecord(ZkScanRecord scanRecord) {
        parseManufacturerData(scanRecord.getManufacturerData(23115));
    }

    /**
     * Null or empty data means BIO_LOCK with its code. Otherwise the bytes are walked as length,
     * tag, value. For bytes 03 03 10 11, the length 3 leaves a 2-byte value after tag 3, giving
     * (0x11<<8)+0x10 = 0x1110, which maps to BIO_LOCK. Other tags are skipped by their length. A
     * field that runs past the array ends in the catch, which logs the error and keeps whatever
     * was already set.
     */
    private void parseManufacturerData(byte[] data) {
        if (data == null || data.length == 0){
            deviceType = ZkBtDeviceType.BIO_LOCK;
            deviceCode = deviceType.getCode();
            return;
        }
        try {
            int startIndex = 0;
            while (startIndex < data.length) {
                // each field: [length][type][value], the length counts the type byte
                int length = (int) data[startIndex++]&0xff;
                // A zero length ends the walk, so trailing zero padding is not read as fields.
                if (length == 0) {
                    break;
                }

                // length of the value alone
                length -= 1;
                int tag = data[startIndex++]&0xff;
                switch (tag) {
                    // device type code, low byte first
                    case 3:
                        deviceCode = ((data[startIndex + 1]&0xff)<<8) + (data[startIndex]&0xff);
                        deviceType = ZkBtDeviceType.fromCode(deviceCode);
                        break;
                }
                startIndex += length;
            }
        } catch (Exception e) {
            ZKLog.logError("ZKBluetoothDevice", "decode scanRecord error", e);
        }
    }

    public void setNameSource(int code) {
        this.nameSource = code;
    }

    /**
     * Delegates to the shared BtManager; with no instance the device counts as not accessible.
     */
    public boolean isAccessible() {
        if (BtManager.getInstance() != null) {
            return BtManager.getInstance().isAccessible(this);
        }
        return false;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public ZkBtDeviceType getDeviceType() {
        return deviceType;
    }

    public String getDisplayName() {
        if (!TextUtils.isEmpty(this.deviceName) && this.nameSource == 1 ){
            return this.deviceName;
        }
        return this.device.getName();
    }

    public int getRssi() {
        return this.rssi;
    }
}
