/*
 * UsbEventReceiver calls this for an attached valid reader that has no USB permission.
 */
package com.calsanix.reader.myid;

import android.hardware.usb.UsbDevice;

public interface PermissionListener {
    void onPermissionNeeded(UsbDevice smartCardReaderDevice);
}
