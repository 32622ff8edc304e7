package com.obsaria.sdk.payment;

import android.util.Log;

/**
 * Only logs the error and leaves the form as it is.
 */
class CardInfoErrorListener implements b.b.a.r.a_2 {

    final CardEntryActivity activity;

    CardInfoErrorListener(CardEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(b.b.a.w error) {
        Log.e("CardEntryActivity", error.toString());
    }
}
