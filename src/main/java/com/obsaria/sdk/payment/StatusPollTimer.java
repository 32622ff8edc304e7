/*
 * One-shot delay, set by StatusCallback, before a status re-query. Ticks do nothing; on finish it
 * raises the poll count and calls startPayment again with the same bundle and view.
 */
package com.obsaria.sdk.payment;

import android.os.CountDownTimer;

class StatusPollTimer extends CountDownTimer {
    final StatusCallback state;

    StatusPollTimer(StatusCallback state, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.state = state;
    }

    @Override
    public void onFinish() {
        state.presenter.pollCount++;
        state.presenter.startPayment(state.extras, state.callback);
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }
}
