package com.ixririx.pruksa.cardreader;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

/**
 * Stand-in for the USB smart-card reader driver: the reader hardware and its driver are not part
 * of this build. It keeps the device it is given and answers every card operation with
 * FtBlueReadException, so the screens take their "reader failed" path.
 * Card status codes: 1 card present, 2 unknown, 3 absent, 612 communication error.
 */
public class ft_reader {
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private Handler callback;

    public ft_reader(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    private FtBlueReadException unavailable() {
        return new FtBlueReadException("USB card reader " + (usbDevice == null ? "" : usbDevice.getDeviceName()) + " is not available");
    }

    public void open() throws FtBlueReadException {
        throw unavailable();
    }

    public void close() {
        callback = null;
    }

    public String getManufacturerName() {
        return usbDevice == null ? "" : String.valueOf(usbDevice.getManufacturerName());
    }

    public String getReaderName() {
        return usbDevice == null ? "" : String.valueOf(usbDevice.getProductName());
    }

    public String getDkVersion() {
        return "";
    }

    public void getReaderVersion(byte[] version, int[] versionLen) throws FtBlueReadException {
        throw unavailable();
    }

    /**
     * Card state changes would be posted here as what 0xe001 with the status code in arg1.
     */
    public void setCallback(Handler handler) {
        this.callback = handler;
    }

    public int getCardStatus() throws FtBlueReadException {
        throw unavailable();
    }

    /**
     * Returns 0 when the card is powered.
     */
    public int powerOn() throws FtBlueReadException {
        throw unavailable();
    }

    public void powerOff() throws FtBlueReadException {
        throw unavailable();
    }

    public void readCard() throws FtBlueReadException {
        throw unavailable();
    }

    /**
     * Sends one APDU and puts the reply in out and its length in outLen[0]; returns 0 when done.
     */
    public int transmit(int len, byte[] apdu, int[] outLen, byte[] out) throws FtBlueReadException {
        throw unavailable();
    }
}
