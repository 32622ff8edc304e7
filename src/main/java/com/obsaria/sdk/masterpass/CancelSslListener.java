/*
 * Click handler for the SSL error dialog's Cancel button: it calls cancel on the WebView's
 * SslErrorHandler, so the page with the certificate error is not loaded.
 */
package com.obsaria.sdk.masterpass;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

class CancelSslListener implements DialogInterface.OnClickListener {
  final MasterPassActivity activity;
  final SslErrorHandler handler;

  CancelSslListener(MasterPassActivity activity, SslErrorHandler handler) {
    this.activity = activity;
    this.handler = handler;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    handler.cancel();
  }
}
