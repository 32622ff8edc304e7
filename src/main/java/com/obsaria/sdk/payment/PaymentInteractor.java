/*
 * The status side of the payment flow: querying the status, handling page starts and returned page
 * content, cancellation, and the awaiting-return flag.
 */
package com.obsaria.sdk.payment;

import android.os.Bundle;

public interface PaymentInteractor {
    void reset();

    void startPayment(Bundle params, HostView callback);

    void cancelPayment(HostView callback);

    void checkPageStarted(HostView view, String pageUrl, String txnQueryString);

    void handleResponse(String responseJson, String html, HostView view);

    void markAwaitingReturn();
}
