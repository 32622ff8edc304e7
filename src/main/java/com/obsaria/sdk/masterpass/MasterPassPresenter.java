/*
 * Connects MasterPassActivity, through MasterPassUi, to a LightboxInteractor built from the same
 * context and bundle. WebView events from the activity go to the interactor together with the
 * bundle and the presenter itself. The interactor reports back through the MasterPassView methods,
 * which the presenter turns into UI calls.
 */
package com.obsaria.sdk.masterpass;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import gateway.client.core.SdkUtils;
import gateway.client.core.callback.PaymentHandler;

public class MasterPassPresenter implements MasterPassView {

  private final Bundle params;
  private final MasterPassUi ui;
  private PaymentHandler interactor;

  public MasterPassPresenter(MasterPassUi ui, Context context, Bundle params) {
    this.ui = ui;
    this.params = params;
    interactor = new LightboxInteractor(context, params);
  }

  @Override
  public void onNoNetwork() {
    ui.showNoInternetConnection();
    // The toast is shown, then the activity ends at once with result -5454.
    ui.finishWithResult(-5454, SdkUtils.buildResultIntent(-5454, "No Internet connection", ""));
  }

  @Override
  public void finishWithResult(int resultCode, Intent intent) {
    ui.finishWithResult(resultCode, intent);
  }

  public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError error) {
    ui.showSslErrorDialog(sslErrorHandler);
  }

  public void onPageFinished(WebView webView, String filePath) {
    interactor.onPageFinished(webView, filePath, params, this);
  }

  public void onReceivedError(WebView webView, int errorCode, String description,
      String failingUrl) {
    // Every WebView load error goes to handleSslError, which decides whether to finish.
    interactor.handleSslError(webView, errorCode, description, failingUrl, params, this);
  }

  @Override
  public void onPageLoaded() {
    // A finished page only hides progress on the screen.
    ui.onBuyerCancelled();
  }

  @Override
  public void onRedirect(String finalHtml) {
    ui.loadHtml(finalHtml);
  }

  public void onPageStarted(WebView webView, String filePath) {
    interactor.handlePageStarted(webView, filePath, params, this);
  }

  public void onBackPressed() {
    ui.showExitDialog();
  }

  public void cancelByBuyer() {
    // Reached from the exit dialog's Exit button; it ends with result code -999.
    finishWithResult(-999, SdkUtils.buildResultIntent(-999, "Buyer cancelled", ""));
  }

  public void start() {
    // Starts the flow: a network check, then the lightbox page load.
    interactor.fetchResult(this);
  }
}
