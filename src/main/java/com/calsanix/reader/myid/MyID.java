/*
 * Manages the USB smart-card readers on Android and reads identity cards through the one that is
 * active. open registers a broadcast receiver and adds each attached device that passes the native
 * validity check and already has permission. After that, UsbEventReceiver adds and removes readers
 * as devices are attached, detached or granted permission. Readers are kept in a map keyed by
 * name, and the code walks it inside blocks synchronized on the map. selectReader powers one
 * reader on and makes it active, and readIdCard and readPhoto need that before they call the
 * native layer. close undoes all of this, but only after open has set a context.
 */
package com.calsanix.reader.myid;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class MyID {
    static {
        // Runs once when the class is initialised, before any instance exists or any native method
        // is called.
        MyIDNative.loadLibrary();
    }

    /**
     * Static, so every MyID instance shares one map, and each constructor call replaces it with an
     * empty one. Keys are display names such as "Name 0".
     */
    private static HashMap<String, SmartCardReader> readers;
    /**
     * The same listener instance is attached to every reader that addReader stores.
     */
    private SmartCardReader.ReaderListener readerListener = new MyIDReaderListener(this);
    private SmartCardReader activeReader;
    /**
     * Makes sure open registers usbReceiver only once and close unregisters it only once.
     */
    private boolean receiverRegistered;
    private final BroadcastReceiver usbReceiver = new UsbEventReceiver(this);

    /**
     * Package-visible so UsbEventReceiver can use it. It stays null until open assigns it, and the
     * receiver ignores events while it is null.
     */
    UsbManager usbManager;
    private Context context;
    /**
     * Package-visible because UsbEventReceiver calls it when a valid attached device lacks
     * permission. It may be null.
     */
    PermissionListener permissionListener;
    private ReaderStateListener stateListener;

    public MyID() {
        readers = new HashMap<String, SmartCardReader>();
        receiverRegistered = false;
    }

    /**
     * Wraps a permitted USB device in a SmartCardReader and stores it under a unique name. It
     * returns without change for a null device, a device that is already stored, a failed
     * conversion or a reader that is not connected. A reader with no name is closed first. On
     * success it tells the state listener, passing state 8194.
     */
    void addReader(UsbDevice device) {
        if (device == null)
            return;

        // skip devices that are already registered
        if (readers != null) {
            synchronized (readers) {
                Set<Entry<String, SmartCardReader>> entries = readers.entrySet();
                Iterator<Entry<String, SmartCardReader>> iterator = entries
                        .iterator();

                while (iterator.hasNext()) {
                    Entry<String, SmartCardReader> pairs = (Entry<String, SmartCardReader>) iterator
                            .next();
                    pairs.getValue();
                    // Matching uses UsbDevice.equals against each stored reader's device, so a
                    // device that is attached again after detach is only skipped if its old entry
                    // is still present.
                    if (device.equals(pairs.getValue().getDevice())) {
                        return;
                    }
                }
            }
        }

        SmartCardReader smartCardReader = nativeToSmartCardReader(device);
        if (smartCardReader == null)
            return;

        if (!smartCardReader.isConnected())
            return;

        String readerName = smartCardReader.getReaderName();
        if (readerName == null) {
            // The reader was created but will not be stored, so it is closed here.
            smartCardReader.close();
            return;
        }

        synchronized (readers) {
            int suffix = 0;
            String newName = "";

            // append the first index that gives an unused reader name
            for (; ; suffix++) {
                // Tries suffixes upward from 0. If "Name 0" and "Name 1" already exist, the first
                // two passes find a match and the third pass settles on "Name 2".
                newName = readerName + " " + suffix;
                boolean found = false;

                Set<Entry<String, SmartCardReader>> entries = readers.entrySet();
                Iterator<Entry<String, SmartCardReader>> iterator = entries
                        .iterator();

                while (iterator.hasNext()) {
                    Entry<String, SmartCardReader> pairs = (Entry<String, SmartCardReader>) iterator
                            .next();
                    String key = pairs.getKey();
                    if (newName.equals(key)) {
                        found = true;
                        break;
                    }
                }

                if (!found)
                    break;
            }

            if (newName == "") {
                smartCardReader.close();
                return;
            }

            // The listener is set before the reader becomes visible in the map.
            smartCardReader.setListener(readerListener);
            readers.put(newName, smartCardReader);
            readerName = newName;
        }
        // The notification runs after the synchronized block, so the listener runs without holding
        // the map's lock.
        if (stateListener != null) {
            stateListener.notifyReaderEvent(readerName, (short) 8194);
        }
    }

    @SuppressLint("NewApi")
    final void removeReader(UsbDevice device) {
        if (device == null) {
            return;
        }
        boolean found = false;
        String name = "";
        synchronized (readers) {
            Set<Map.Entry<String, SmartCardReader>> entries = readers.entrySet();
            Iterator<Map.Entry<String, SmartCardReader>> iterator = entries
                    .iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, SmartCardReader> entry = iterator.next();
                SmartCardReader reader = entry.getValue();
                // Entries with no reader or no device are skipped rather than compared.
                if (reader == null || reader.getDevice() == null)
                    continue;
                if (reader.getDevice().equals(device)) {
                    found = true;
                    name = entry.getKey();
                    if (this.activeReader != null
                            && this.activeReader == reader) {
                        this.activeReader = null;
                    }
                    reader.close();
                    // Removing through the iterator keeps the iteration valid while the entry is
                    // dropped mid-loop.
                    iterator.remove();
                    break;
                }
            }
        }

        if (found && stateListener != null) {
            stateListener.notifyReaderEvent(name, (short) 8193);
        }
    }

    /**
     * Does nothing until open has set the context. Powers off the active reader, closes and removes
     * the stored readers, unregisters the receiver once, and drops both listeners.
     */
    public void close() {
        if (context == null)
            return;

        // Powers the active reader off before the readers are closed. When there is no active
        // reader, powerOff returns an error code that is ignored here.
        powerOff();
        synchronized (readers) {
            for (SmartCardReader reader : readers.values()) {
                reader.close();
            }
            readers.clear();
            activeReader = null;
        }
        if (receiverRegistered) {
            context.unregisterReceiver(usbReceiver);
            receiverRegistered = false;
        }

        permissionListener = null;
        stateListener = null;
    }

    @SuppressLint("NewApi")
    public void open(Context ctx, boolean listener) throws ReaderException {
        if (ctx == null) {
            throw new ReaderException(-1610612735,
                    "Invalid context. (null)");
        }

        context = ctx;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            throw new ReaderException(-1610612730,
                    "Invalid usb handle");
        }

        if (!receiverRegistered) {
            PendingIntent.getBroadcast(ctx,
                    0, new Intent("com.android.example.USB_PERMISSION"), 0);
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.android.example.USB_PERMISSION");
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // Without this action, newly plugged readers are picked up only by a later open or by
            // a permission broadcast.
            if (listener) {
                filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            }
            ctx.registerReceiver(usbReceiver, filter);
            receiverRegistered = true;
        }

        // check for supported reader
        Iterator<UsbDevice> iterator = usbManager.getDeviceList().values()
                .iterator();
        while (iterator.hasNext()) {
            UsbDevice device = iterator.next();
            if (nativeIsValidReader(device)) {
                // permission is granted
                if (usbManager.hasPermission(device)) {
                    addReader(device);
                }
            }
        }
    }

    public void setStateListener(ReaderStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setPermissionListener(PermissionListener permissionListener) {
        this.permissionListener = permissionListener;
    }

    /**
     * Requires at least one stored reader. It powers off any previously active reader, finds the
     * reader by exact name and power-cycles it. The reader becomes active only when powerOn
     * returns 0, and any other value is thrown inside the message. It either returns true or
     * throws, and never returns false.
     */
    public boolean selectReader(String readerName) throws ReaderException {
        SmartCardReader readerInfo;

        if (readers == null || readers.size() == 0)
            throw new ReaderException(-1610612731,
                    "No valid reader detected");

        // The old active reader is cleared before the lookup, so a failed selection leaves no
        // reader active.
        if (activeReader != null && activeReader.isPowered()) {
            activeReader.powerOff();
            activeReader = null;
        }

        readerInfo = null;

        synchronized (readers) {
            Set<Entry<String, SmartCardReader>> entries = readers.entrySet();
            Iterator<Entry<String, SmartCardReader>> iterator = entries
                    .iterator();

            while (iterator.hasNext()) {
                Entry<String, SmartCardReader> pairs = (Entry<String, SmartCardReader>) iterator
                        .next();
                // String.compareTo throws NullPointerException when readerName is null.
                if (pairs.getKey().compareTo(readerName) == 0) {
                    readerInfo = (SmartCardReader) pairs.getValue();
                    break;
                }
            }
        }
        if (readerInfo == null) {
            throw new ReaderException(-1610612731,
                    "Reader name invalid." + "(null)");
        }

        // A reader that is already powered is turned off first, so powerOn always starts from the
        // off state.
        if (readerInfo.isPowered()) {
            readerInfo.powerOff();
        }

        int result = readerInfo.powerOn();
        if (result == 0x00) {
            activeReader = readerInfo;
        } else {
            throw new ReaderException(-1610612731,
                    "Unable to power on card (" + result + ")");
        }

        return true;
    }

    /**
     * Returns -1610612725 when no reader is active. Otherwise it returns 0 whatever the reader's
     * own powerOff returned, and activeReader stays set.
     */
    public int powerOff() {
        if (activeReader == null)
            return -1610612725;
        activeReader.powerOff();
        return 0;
    }

    public Object readIdCard() throws ReaderException {
        if (activeReader == null) {
            throw new ReaderException(-1610612730,
                    "Invalid reader");
        }

        // The native result is returned as a plain Object, and callers cast it themselves.
        return nativeReadMyIDCard();
    }

    public Bitmap readPhoto() throws ReaderException {
        if (activeReader == null) {
            throw new ReaderException(-1610612730,
                    "Invalid reader");
        }

        // A null byte array from the native layer gives null. BitmapFactory also returns null for
        // bytes it cannot decode.
        byte[] arrayPhoto = nativeReadMyKADPhoto();
        if (arrayPhoto == null)
            return null;

        return BitmapFactory.decodeByteArray(arrayPhoto, 0, arrayPhoto.length);
    }

    /**
     * Package-visible so UsbEventReceiver applies the same device filter as open.
     */
    final boolean nativeIsValidReader(UsbDevice device) { return MyIDNative.isValidReader(device); }

    private SmartCardReader nativeToSmartCardReader(UsbDevice device) { return MyIDNative.toSmartCardReader(device); }
    private Object nativeReadMyIDCard() { return MyIDNative.readMyIDCard(); }
    private byte[] nativeReadMyKADPhoto() { return MyIDNative.readMyKADPhoto(); }
}
