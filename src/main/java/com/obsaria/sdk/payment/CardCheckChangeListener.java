/*
 * Ties a checkbox to the card entry screen's proceed button. While the activity's tokenizeRequired
 * flag is set, the button is enabled exactly when the box is checked; otherwise toggling changes
 * nothing.
 */
package com.obsaria.sdk.payment;

import android.widget.CompoundButton;

class CardCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    final CardEntryActivity activity;

    CardCheckChangeListener(CardEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (activity.tokenizeRequired) {
            activity.proceedButton.setEnabled(isChecked);
        }
    }
}
