/*
 * Screen actions that MasterPassPresenter calls on MasterPassActivity: messages, dialogs, loading
 * HTML and finishing with a result code.
 */
package com.obsaria.sdk.masterpass;

import android.content.Intent;
import android.webkit.SslErrorHandler;

public interface MasterPassUi {

  void showNoInternetConnection();

  void finishWithResult(int resultCode, Intent intent);

  void showSslErrorDialog(SslErrorHandler handler);

  void loadHtml(String html);

  void onBuyerCancelled();

  void showExitDialog();
}
