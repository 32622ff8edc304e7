/*
 * Spinner selection listener that re-checks the card expiry after any pick. When CardEntryActivity
 * reports the chosen expiry as current, it marks the month spinner's shown view in red.
 */
package com.obsaria.sdk.payment;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class CardFirstSpinnerListener implements AdapterView.OnItemSelectedListener {
    final CardEntryActivity activity;

    CardFirstSpinnerListener(CardEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // The position and id of the pick are ignored; only the activity's combined expiry check
        // decides.
        if (activity.isSelectedExpiryCurrent()) {
            TextView monthSelect = (TextView) activity.monthSpinner.getSelectedView();
            // A non-null empty message still sets the error state on the view, so the month is
            // flagged without any text.
            monthSelect.setError("");
            monthSelect.setTextColor(Color.RED);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }
}
