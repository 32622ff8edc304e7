/*
 * Screen-side operations the presenter calls: showing results, SSL prompts, progress and
 * redirects, plus hooks for return URLs, timeouts, status checks, cancellation and onMpeReturn.
 */
package com.obsaria.sdk.payment;

import android.content.Intent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

public interface PaymentView {
    void resetView();

    void showSslError(SslErrorHandler handler);

    void onRedirect(String url);

    void onReturnUrl(WebView view);

    void displayResult(int statusCode, Intent resultIntent, boolean triggerReturnUrl);

    void onStatusChecked();

    void onPageFinished2(WebView view);

    void onTimeout();

    void hideProgress();

    void onBackPressed2();

    void showProgress();

    void onCancelPayment();

    void onMpeReturn();
}
