/*
 * Click handler for the exit dialog's Cancel button; it takes no action, so checkout keeps
 * running.
 */
package com.obsaria.sdk.masterpass;

import android.content.DialogInterface;

class ExitCancelListener implements DialogInterface.OnClickListener {
  final MasterPassActivity activity;

  ExitCancelListener(MasterPassActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {

  }
}
