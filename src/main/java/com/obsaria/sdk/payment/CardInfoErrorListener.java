/*
 * Volley error callback for the saved-card lookup started in CardEntryActivity.fetchCardInfo; it
 * only logs the error under that activity's tag.
 */
package com.obsaria.sdk.payment;

import android.util.Log;

class CardInfoErrorListener implements com.android.volley.Response.ErrorListener {

    final CardEntryActivity activity;

    CardInfoErrorListener(CardEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        Log.e("CardEntryActivity", error.toString());
    }
}
