/*
 * Retry button handler that re-runs the page-start check, passing the activity's current page URL
 * and its cancelUrl as the query string.
 */
package com.obsaria.sdk.payment;

import android.content.DialogInterface;

class PaymentRetryClickListener implements DialogInterface.OnClickListener {
    final PaymentActivity activity;

    PaymentRetryClickListener(PaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.paymentController.checkResult(activity.currentPageUrl, activity.cancelUrl);
    }
}
