// Stand-in for the MyKad reader SDK's native library (libMyID.so, not served anywhere and built for
// Android only), whose four entry points MyID calls. It tells readers apart as a USB smart-card
// driver does: a USB device with a smart-card (CCID) interface is a reader, named by its product
// name. It speaks no card protocol: no card powers on, and nothing is read.
package com.calsanix.reader.myid;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

final class MyIDNative {
    /** What powerOn answers: no card answered (the stand-in speaks no card protocol). */
    static final int NO_CARD = 0x0C;

    private MyIDNative() {
    }

    static void loadLibrary() {
    }

    static boolean isValidReader(UsbDevice device) {
        if (device == null) {
            return false;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                return true;
            }
        }
        return false;
    }

    static SmartCardReader toSmartCardReader(UsbDevice device) {
        return isValidReader(device) ? new UsbReader(device) : null;
    }

    static Object readMyIDCard() {
        return null;
    }

    static byte[] readMyKADPhoto() {
        return null;
    }

    /** A reader on the USB bus. */
    static final class UsbReader extends SmartCardReader {
        UsbReader(UsbDevice device) {
            this.device = device;
        }

        @Override
        void close() {
            powered = false;
        }

        @Override
        String getReaderName() {
            return device.getProductName();
        }

        @Override
        boolean isConnected() {
            return true;
        }

        @Override
        int powerOff() {
            powered = false;
            return 0;
        }

        @Override
        int powerOn() {
            return NO_CARD;
        }
    }
}
