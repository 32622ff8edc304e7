/*
 * Negative-button handler of the card page's exit dialog; it only logs a debug line, so the dialog
 * closes and card entry stays open.
 */
package com.obsaria.sdk.payment;

import android.content.DialogInterface;

import gateway.client.core.SdkLogger;

class CancelConfirmListener implements DialogInterface.OnClickListener {

    final CardEntryActivity activity;

    CancelConfirmListener(CardEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        SdkLogger.debug("CardEntryActivity", "onCancel back confirmation : ");
    }
}
