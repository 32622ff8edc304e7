/*
 * Runnable that calls injectFormScript on the activity's WebView; when it runs is up to whoever
 * posts it.
 */
package com.obsaria.sdk.payment;

class RefreshStatusRunnable implements Runnable {
    final PaymentActivity activity;

    RefreshStatusRunnable(PaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.injectFormScript(activity.getWebView());
    }
}
