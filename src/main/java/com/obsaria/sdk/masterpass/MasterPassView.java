/*
 * Callbacks the interactor uses to report to the presenter, which implements this interface.
 */
package com.obsaria.sdk.masterpass;

import android.content.Intent;

import gateway.client.core.callback.ResultView;

public interface MasterPassView extends ResultView {

  void finishWithResult(int resultCode, Intent intent);

  void onRedirect(String finalHtml);

  void onPageLoaded();
}
