/*
 * Callbacks the interactors fire back into the presenter: results, page events, progress, status
 * checks, timeouts and onMpeReturn, on top of ResultView.
 */
package com.obsaria.sdk.payment;

import android.content.Intent;
import android.webkit.WebView;

import gateway.client.core.callback.ResultView;

interface HostView extends ResultView {
    void showResult(int statusCode, Intent resultIntent, boolean b);

    void onReturnUrl(WebView view);

    void onPageFinished(WebView view);

    void showProgress();

    void verifyStatus();

    void onTimeout();

    void hideProgress();

    void onMpeReturn();
}
