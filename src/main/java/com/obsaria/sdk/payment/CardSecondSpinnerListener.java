/*
 * Second spinner listener with the same body as CardFirstSpinnerListener. After any selection it
 * asks CardEntryActivity whether the chosen expiry is current and, if so, flags the month spinner.
 */
package com.obsaria.sdk.payment;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class CardSecondSpinnerListener implements AdapterView.OnItemSelectedListener {
    final CardEntryActivity activity;

    CardSecondSpinnerListener(CardEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The month spinner is flagged even when the change came from the other spinner, because
        // the expiry check covers both together.
        if (activity.isSelectedExpiryCurrent()) {
            TextView monthSelect = (TextView) activity.monthSpinner.getSelectedView();
            monthSelect.setError("");
            monthSelect.setTextColor(Color.RED);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
