/*
 * Receives the result of a server status query. A pending status (code 2) is queried again after
 * five seconds through StatusPollTimer; any other code, a used-up retry count or an error becomes
 * a result for the HostView.
 */
package com.obsaria.sdk.payment;

import android.content.Intent;
import android.os.Bundle;

import gateway.client.core.SdkUtils;
import gateway.client.core.callback.StatusListener;
import gateway.client.core.response.StatusResponse;

class StatusCallback implements StatusListener {
    final PaymentInteractorImpl presenter;
    final Bundle extras;
    final HostView callback;

    StatusCallback(PaymentInteractorImpl presenter, Bundle extras, HostView callback) {
        this.presenter = presenter;
        this.extras = extras;
        this.callback = callback;
    }

    @Override
    public void onResponse(StatusResponse response) {
        // A non-numeric status code throws NumberFormatException out of onResponse.
        final int resultCode = Integer.parseInt(response.getStatusCode());
        // while the status is 2, query again after 5 s, at most 12 times
        if (resultCode == 2) {
            // StatusPollTimer raises pollCount before each re-query, so at most 12 re-queries
            // follow the first, about a minute of waiting; after that the pending code 2 itself is
            // reported.
            if (presenter.pollCount < 12) {
                new StatusPollTimer(this, 5000L, 100).start();
                return;
            }
            presenter.pollCount = 0;
            presenter.awaitingReturn = false;
        }
        final Intent resultIntent = SdkUtils.buildResultIntent(resultCode,
                response.getMessage(),
                response.getData());
        callback.showResult(resultCode, resultIntent, presenter.triggerReturnUrl);
    }

    @Override
    public void onError(Exception e) {
        // -2 marks a status request that failed.
        final Intent resultIntent = SdkUtils.buildResultIntent(-2,
                "Getting status from the server failed.", "");
        callback.showResult(-2, resultIntent, presenter.triggerReturnUrl);
    }
}
