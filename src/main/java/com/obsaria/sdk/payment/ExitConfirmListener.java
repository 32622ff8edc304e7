/*
 * Exit-button handler of the card page's dialog; it sets result -999 with message Buyer cancelled
 * and finishes, which PaymentActivity.onActivityResult passes upward unchanged.
 */
package com.obsaria.sdk.payment;

import android.content.DialogInterface;
import android.content.Intent;

import gateway.client.core.SdkUtils;

class ExitConfirmListener implements DialogInterface.OnClickListener {

    final CardEntryActivity activity;

    ExitConfirmListener(CardEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Intent intent = SdkUtils.buildResultIntent(-999, "Buyer cancelled", "");
        activity.setResult(-999, intent);
        activity.finish();
    }
}
