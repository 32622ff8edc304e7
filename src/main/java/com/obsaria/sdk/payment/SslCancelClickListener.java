/*
 * Dialog button for an SSL error prompt. Pressing it calls cancel on the SslErrorHandler captured
 * when the dialog was built, so the WebView abandons that request.
 */
package com.obsaria.sdk.payment;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

class SslCancelClickListener implements DialogInterface.OnClickListener {
    final PaymentActivity activity;
    final SslErrorHandler handler;

    SslCancelClickListener(PaymentActivity activity, SslErrorHandler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        handler.cancel();
    }
}
