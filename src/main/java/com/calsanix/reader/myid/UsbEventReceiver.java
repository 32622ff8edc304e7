/*
 * Passes USB broadcasts on to MyID. A valid attached device is added if it has permission, and
 * otherwise the permission listener is told about it. A valid detached device is removed. A
 * permission broadcast adds the device if permission is now held. Each branch returns early while
 * usbManager is still null, so events that arrive before open are dropped.
 */
package com.calsanix.reader.myid;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

class UsbEventReceiver extends BroadcastReceiver {
    final MyID reader;

    UsbEventReceiver(MyID reader) {
        this.reader = reader;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            UsbDevice usbDevice = intent
                    .getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (reader.usbManager == null)
                return;

            if (!reader.nativeIsValidReader(usbDevice))
                    return;

            // No permission request is made here. If a later permission broadcast arrives for this
            // device, the third branch handles it.
            if (!reader.usbManager.hasPermission(usbDevice)) {
                if (reader.permissionListener != null) {
                    reader.permissionListener.onPermissionNeeded(usbDevice);
                }
                return;
            }
            // addReader itself skips devices that are already stored, so an attach event for a
            // known reader adds nothing.
            reader.addReader(usbDevice);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbDevice usbDevice = intent
                    .getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (reader.usbManager == null)
                return;

            if (!reader.nativeIsValidReader(usbDevice))
                    return;

            // removeReader does nothing and sends no notification when the device is not stored.
            reader.removeReader(usbDevice);
        } else if ("com.android.example.USB_PERMISSION".equals(action)) {
            if (reader.usbManager == null)
                return;

            UsbDevice usbDevice = intent
                    .getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (usbDevice == null)
                return;

            // A USB permission broadcast is also sent when the user denies the request, so
            // permission is checked again rather than assumed.
            if (reader.usbManager.hasPermission(usbDevice)) {
                reader.addReader(usbDevice);
            }
        }
    }
}
