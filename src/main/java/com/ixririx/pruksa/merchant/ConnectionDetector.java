package com.ixririx.pruksa.merchant;

import android.content.Context;

import com.ixririx.pruksa.utils.CommonUtilities;

/**
 * Tells whether the device has a network connection.
 */
public class ConnectionDetector {
    private Context context;

    public ConnectionDetector(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        return CommonUtilities.isNetworkAvailable(context);
    }
}
