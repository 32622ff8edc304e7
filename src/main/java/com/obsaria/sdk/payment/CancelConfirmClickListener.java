/*
 * Dialog button listener for a PaymentActivity whose click only writes a debug log entry; it
 * changes no activity state and ignores which button was pressed.
 */
package com.obsaria.sdk.payment;

import android.content.DialogInterface;

import gateway.client.core.SdkLogger;

class CancelConfirmClickListener implements DialogInterface.OnClickListener {
    final PaymentActivity activity;

    CancelConfirmClickListener(PaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SdkLogger.debug("PaymentActivity",
                "onCancel back confirmation : ");
    }
}
