/*
 * Volley success callback for the saved-card lookup. It parses the JSON reply and, only when
 * ErrStatus is "0", copies the masked number, expiry and holder into the activity's shared extras
 * and calls fillCardDetails.
 */
package com.obsaria.sdk.payment;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class GetCardInfoCallback implements com.android.volley.Response.Listener<String> {

    final CardEntryActivity activity;

    GetCardInfoCallback(CardEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            if (jsonResponse.getString("ErrStatus").equals("0")) {
                String cardNo = jsonResponse.getString("CardNoMask");
                String cardExp = jsonResponse.getString("CardExp");
                String cardHolder = jsonResponse.getString("CardHolder");
                String cardType = jsonResponse.getString("CardType");

                activity.extras.putString("CardNo", cardNo);
                activity.extras.putString("CardExp", cardExp);
                activity.extras.putString("CardHolder", cardHolder);
                Bundle bundle = activity.extras;
                // Maps the card type letter to the leading digit that updateCardLogo switches on:
                // V becomes 4 (Visa logo) and M becomes 2 (Mastercard logo); any other letter
                // leaves CardType as it was.
                if (cardType.equals("V")) {
                    bundle.putString("CardType", "4");
                } else if (cardType.equals("M")) {
                    bundle.putString("CardType", "2");
                }

                activity.fillCardDetails();
            }

            // Reached after any parsed reply, whatever the status; a JSONException skips the
            // dismissal and is only logged.
            activity.loadingDialog.dismiss();
        } catch (JSONException e) {
            Log.d("CardEntryActivity", e.toString());
        }
    }
}
