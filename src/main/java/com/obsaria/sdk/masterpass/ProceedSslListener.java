/*
 * Click handler for the SSL error dialog's Continue button: it calls proceed on the
 * SslErrorHandler, so the WebView loads the page despite the certificate error.
 */
package com.obsaria.sdk.masterpass;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

class ProceedSslListener implements DialogInterface.OnClickListener {
  final MasterPassActivity activity;
  final SslErrorHandler handler;

  ProceedSslListener(MasterPassActivity activity, SslErrorHandler handler) {
    this.activity = activity;
    this.handler = handler;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    handler.proceed();
  }
}
