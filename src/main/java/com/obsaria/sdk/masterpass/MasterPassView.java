package com.obsaria.sdk.masterpass;

import android.content.Intent;

import sdk.common.base.mvp.BaseView;

/**
 * Callbacks the interactor uses to report results and hand over the HTML to show.
 */
public interface MasterPassView extends BaseView {

  void finishWithResult(int resultCode, Intent intent);

  void loadHtml(String finalHtml);
}
