/*
 * Countdown started by HostPaymentInteractor.startTimeout. Ticks only write a log entry; on finish
 * it tells the HostView that the payment timed out, and in PaymentPresenter that triggers a status
 * query.
 */
package com.obsaria.sdk.payment;

import android.os.CountDownTimer;

import gateway.client.core.SdkLogger;

class PaymentTimeoutTimer extends CountDownTimer {
    final HostPaymentInteractor interactor;
    final HostView callback;

    PaymentTimeoutTimer(HostPaymentInteractor interactor, long millisInFuture,
                               long countDownInterval, HostView callback) {
        super(millisInFuture, countDownInterval);
        this.interactor = interactor;
        this.callback = callback;
    }

    @Override
    public void onFinish() {
        SdkLogger.debug(HostPaymentInteractor.STATIC_TAGS, "goFinish():: payment timer");
        callback.onTimeout();
        // timeoutRunning is cleared only after the callback returns, so until then onPageFinished
        // will not start another timer.
        interactor.timeoutRunning = false;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        SdkLogger.debug(HostPaymentInteractor.STATIC_TAGS, "onTick():: payment timer");
    }
}
