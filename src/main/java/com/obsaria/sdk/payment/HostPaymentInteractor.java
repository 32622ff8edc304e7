/*
 * Drives the hosted payment page in a WebView on behalf of a HostView callback. fetchResult posts
 * the payment form unless the device is offline. Page events then watch for the merchant approval,
 * unapproval and return URLs, and a return URL that carries a numeric TxnStatus is turned straight
 * into a result. After each finished page, a countdown of PaymentTimeOut seconds starts if none is
 * running. PaymentTimeoutTimer clears timeoutRunning when it fires, and reset or cancelTimeout
 * stop the timer.
 */
package com.obsaria.sdk.payment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gateway.client.core.PaymentUrlProvider;
import gateway.client.core.SdkLogger;
import gateway.client.core.SdkUtils;
import gateway.client.core.callback.PaymentHandler;

public class HostPaymentInteractor implements PaymentHandler<HostView> {
    static final String STATIC_TAGS = "HostInteractor";

    /**
     * This field is replaced on each startTimeout call, so only the latest timer can be cancelled.
     */
    private CountDownTimer timeoutTimer;
    private final String returnUrl;
    private boolean triggerReturnUrl;
    private final PaymentUrlProvider sessionManager;
    private final Bundle extras;

    /**
     * Keeps timers from stacking up across page loads; it is package-private so
     * PaymentTimeoutTimer can clear it.
     */
    boolean timeoutRunning = false;
    private final Context context;

    public HostPaymentInteractor(Context context, Bundle params) {
        this.context = context;
        this.extras = params;
        sessionManager = PaymentUrlProvider.getInstance();
        returnUrl = sessionManager.buildUrl(context, params);
        // A missing key reads as false, the Bundle default.
        triggerReturnUrl = params.getBoolean("TriggerReturnURL");
    }

    @Override
    public void reset() {
        cancelTimeout();
    }

    public void startTimeout(final int timeoutSeconds, final HostView callback) {
        // Seconds are converted to milliseconds with one-second ticks; for example, 300 seconds
        // gives 300000 ms.
        timeoutTimer = new PaymentTimeoutTimer(this,
                timeoutSeconds * 1000, 1000, callback);
        callback.hideProgress();
        SdkLogger.debug(STATIC_TAGS, "payment time-out started");
        timeoutTimer.start();
        timeoutRunning = true;
    }

    @Override
    public void handleSslError(WebView view, int errorCode, String description,
                               String failingUrl, Bundle extras, HostView callback) {
        // Only a failed SSL handshake produces a result, with code -6767 and the message
        // "errorCode:description"; other WebView errors are ignored here.
        if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
            SdkLogger.error(STATIC_TAGS, "SSL handshake error");
            callback.showResult(-6767,
                    SdkUtils.buildResultIntent(-6767, errorCode + ":" + description, ""), false);
        }
    }

    public void handleReturnUrl(WebView view, String url,
                                Bundle extras, HostView callback) {
        // Both URLs are normalized before a substring test, so the page URL only needs to contain
        // the merchant return URL.
        if (SdkUtils.normalizeUrl(url).contains(SdkUtils
                .normalizeUrl(extras.getString("MerchantReturnURL")))) {

            Uri uriResponse = Uri.parse(url);
            // TxnStatus must be present and all digits to count as a final status; isDigitsOnly
            // rejects a sign, so the parse below can only fail on values too large for an int.
            if (uriResponse.getEncodedQuery() != null &&
                    !TextUtils.isEmpty(uriResponse.getQueryParameter("TxnStatus")) &&
                    TextUtils.isDigitsOnly(uriResponse.getQueryParameter("TxnStatus"))) {
                try {
                    SdkLogger.debug(STATIC_TAGS,
                            "beforePageStarted: Query params exist");
                    int statusCode = Integer.parseInt(uriResponse.getQueryParameter("TxnStatus"));
                    callback.showResult(statusCode,
                            SdkUtils.buildResultIntent(statusCode,
                                    uriResponse.getQueryParameter("TxnMessage"),
                                    SdkUtils.toQueryJson(uriResponse)), triggerReturnUrl);
                    // Returning here stops onReturnUrl from also firing after a result has been
                    // shown.
                    return;
                } catch (NumberFormatException e) {
                    SdkLogger.debug(STATIC_TAGS,
                            "TxnStatus is not numerical ", e);
                }
            } else { // params not exists
                SdkLogger.debug(STATIC_TAGS, "Got return url ");
            }
            // Reached when the return URL has no usable status or the status could not be parsed.
            callback.onReturnUrl(view);
        }
    }

    @Override
    public void fetchResult(final HostView callback) {
        // When offline, the callback is told there is no network and no form is posted.
        if (!SdkUtils.isNetworkAvailable(context))
            callback.onNoNetwork();
        else {
            callback.onRedirect(SdkUtils.buildPaymentForm(context, extras, returnUrl));
        }
    }

    public void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutRunning = false;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url, Bundle extras, HostView callback) {
        SdkLogger.debug(STATIC_TAGS, "onPageFinished: " + url);
        callback.onBackPressed();

        final int timeoutSeconds = extras.getInt("PaymentTimeOut");
        // A PaymentTimeOut of -1 or lower turns the timer off; a missing key reads as 0, which
        // starts a timer with no duration.
        if (timeoutSeconds > -1 && !timeoutRunning) {
            startTimeout(timeoutSeconds, callback);
        }

        callback.onPageFinished(view);
    }

    @Override
    public void handlePageStarted(WebView view, String url,
                            Bundle extras, HostView callback) {
        SdkLogger.debug(STATIC_TAGS, "onPageStarted:" + url);

        // The approval URL takes precedence: the unapproval URL is only checked when no approval
        // URL is configured.
        if (!TextUtils.isEmpty(extras.getString("MerchantApprovalURL"))) {
            if (url.contains(extras.getString("MerchantApprovalURL"))) {
                SdkLogger.debug(STATIC_TAGS, "Got approval url ");
                callback.onReturnUrl(view);
            }
        } else if (!TextUtils.isEmpty(extras.getString("MerchantUnApprovalURL"))) {
            if (url.contains(extras.getString("MerchantUnApprovalURL"))) {
                SdkLogger.debug(STATIC_TAGS, "Got unapproval url ");
                callback.onReturnUrl(view);
            }
        }

        // Runs for every started page after the approval checks, so a URL that matches both an
        // approval URL and the return URL can reach onReturnUrl twice.
        handleReturnUrl(view, url, extras, callback);
    }
}
