/*
 * Click handler for the exit dialog's Exit button; it has the activity's presenter end checkout as
 * cancelled by the buyer.
 */
package com.obsaria.sdk.masterpass;

import android.content.DialogInterface;

class ExitConfirmListener implements DialogInterface.OnClickListener {
  final MasterPassActivity activity;

  ExitConfirmListener(MasterPassActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    activity.presenter.cancelByBuyer();
  }
}
