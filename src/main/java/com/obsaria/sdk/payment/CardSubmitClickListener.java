/*
 * Validates the card entry form on submit. When every check passes, it writes the card fields into
 * the activity's extras bundle and passes that bundle to finishWithResult. Every check runs even
 * after an earlier one fails, so all bad fields are flagged in one tap, and canProceedPayment only
 * records whether any check failed. Token payments skip the card number check and send an empty
 * CardNo.
 */
package com.obsaria.sdk.payment;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import gateway.client.resources.R;

class CardSubmitClickListener implements View.OnClickListener {
    final CardEntryActivity activity;

    CardSubmitClickListener(CardEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View arg0) {
        Boolean canProceedPayment = true;

        String cardholder = activity.cardHolderEdit.getText().toString();
        String cardNumber = activity.cardNumberEdit.getText().toString();
        String cardCvv = activity.cvvEdit.getText().toString();

        if (cardholder.isEmpty()) {
            activity.cardHolderEdit.setError(activity.getResources().getString(R.string.eghl_cardholder_error));
            canProceedPayment = false;
        }

        // The card number must be at least 19 characters as typed, dashes included; the length
        // test alone rejects shorter input, including an empty field. For example,
        // '4111-1111-1111-1111' is 19 characters and passes.
        if (!activity.hasToken &&
                (activity.cardNumberEdit.getError() == null && cardNumber.isEmpty()
                        || cardNumber.length() < 19)) {
            activity.cardNumberEdit.setError(activity
                    .getResources().getString(R.string.eghl_card_no_error));
            canProceedPayment = false;
        }

        // Position 0 of each expiry spinner counts as no choice, so its shown view is turned red.
        if (activity.monthSpinner.getSelectedItemPosition() == 0) {
            TextView monthSelect = (TextView) activity.monthSpinner.getSelectedView();
            monthSelect.setError("");
            monthSelect.setTextColor(Color.RED);
            canProceedPayment = false;
        }

        if (activity.yearSpinner.getSelectedItemPosition() == 0) {
            TextView yearSelect = (TextView) activity.yearSpinner.getSelectedView();
            yearSelect.setError("");
            yearSelect.setTextColor(Color.RED);
            canProceedPayment = false;
        }

        // When CVV is required, it needs at least three characters.
        if (!activity.cvvOptional && (cardCvv.isEmpty() || cardCvv.length() < 3)) {
            activity.cvvEdit.setError(activity
                    .getResources().getString(R.string.eghl_card_cvv_error));
            canProceedPayment = false;
        }

        // A current expiry blocks submission without setting a field error here; the spinner
        // listeners do the flagging when a selection is made.
        if (activity.isSelectedExpiryCurrent()) {
            canProceedPayment = false;
        }

        if (canProceedPayment) {

            // The expiry string is the year view's text followed by the month view's text, with no
            // separator; dashes are stripped from the number so only the typed digits are sent.
            String cardExp = ((TextView)activity.yearSpinner.getSelectedView()).getText().toString()
                    + ((TextView)activity.monthSpinner.getSelectedView()).getText().toString();
            String cardNo = cardNumber.replaceAll("-", "");

            // TokenType and Token are written back with their existing values, and CardNo is
            // blanked so no card number goes along with a token.
            if (activity.hasToken) {
                activity.extras.putString("TokenType",
                        activity.extras.getString("TokenType"));
                activity.extras.putString("Token",
                        activity.extras.getString("Token"));
                activity.extras.putString("CardNo", "");
            } else {
                activity.extras.putString("CardNo", cardNo);
            }

            activity.extras.putString("CardHolder", cardholder);
            activity.extras.putString("CardExp", cardExp);
            // When CVV is optional, CardCVV2 is left out of the bundle entirely rather than sent
            // empty.
            if (!activity.cvvOptional)
                activity.extras.putString("CardCVV2", cardCvv);
            activity.extras.putString("CustOCP", "ON");
            activity.extras.putString("PMEntry", "1");

            activity.finishWithResult(activity.extras, activity);
        }
    }
}
