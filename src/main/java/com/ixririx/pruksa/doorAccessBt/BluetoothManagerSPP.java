/*
 * Adds nothing to the base Bluetooth manager and only passes the context to the base constructor.
 */
package com.ixririx.pruksa.doorAccessBt;

import android.content.Context;

import bluetooth.core.manager.base.BaseBluetoothManager;

public class BluetoothManagerSPP extends BaseBluetoothManager {

    public BluetoothManagerSPP(Context context) {
        super(context);
    }
}
