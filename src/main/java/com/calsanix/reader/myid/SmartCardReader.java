/*
 * Base class for one USB reader. Subclasses supply the name, connection check, power control and
 * closing, while the base keeps the device, the listener and the powered flag. MyID matches
 * readers to USB events by comparing getDevice with equals.
 */
package com.calsanix.reader.myid;

import android.hardware.usb.UsbDevice;

abstract class SmartCardReader {
    protected UsbDevice device;
    protected ReaderListener listener;
    protected boolean powered;

    interface ReaderListener {
    }

    abstract void close();

    void setListener(ReaderListener listener) {
        this.listener = listener;
    }

    abstract String getReaderName();

    UsbDevice getDevice() {
        return device;
    }

    abstract boolean isConnected();

    boolean isPowered() {
        return powered;
    }

    abstract int powerOff();

    abstract int powerOn();
}
