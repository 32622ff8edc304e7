/*
 * Dialog button for an SSL error prompt. Pressing it calls proceed on the captured
 * SslErrorHandler, so the WebView continues loading despite the certificate error.
 */
package com.obsaria.sdk.payment;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

class SslProceedClickListener implements DialogInterface.OnClickListener {
    final PaymentActivity activity;
    final SslErrorHandler handler;

    SslProceedClickListener(PaymentActivity activity, SslErrorHandler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        handler.proceed();
    }
}
