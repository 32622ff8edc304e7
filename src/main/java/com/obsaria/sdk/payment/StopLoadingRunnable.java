/*
 * Runnable that stops whatever the activity's WebView is loading; when it runs is up to whoever
 * posts it.
 */
package com.obsaria.sdk.payment;

class StopLoadingRunnable implements Runnable {
    final PaymentActivity activity;

    StopLoadingRunnable(PaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.getWebView().stopLoading();
    }
}
