/*
 * Hosts the lightbox checkout in the base activity's WebView and carries out MasterPassUi for the
 * presenter. onCreate reads the intent extras, installs a WebViewClient that forwards page start,
 * page finish and load errors to the presenter, and resolves the exit dialog texts. It then
 * creates and starts the presenter. The presenter calls back to load HTML, show dialogs and
 * toasts, or set a result and finish. Back presses open the exit dialog instead of closing the
 * activity.
 */
package com.obsaria.sdk.masterpass;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import gateway.client.core.SdkBaseActivity;
import gateway.client.core.SdkLogger;
import gateway.client.resources.R;

public class MasterPassActivity extends SdkBaseActivity implements MasterPassUi {

  private static final String TAG = "MasterPassActivity";

  private Bundle extras;
  MasterPassPresenter presenter;
  // Script that turns window.close into a navigation to a close scheme.
  private final String closeScript =
      "window.close = function (close) {" + "return function (url, name, features){"
          + "return window.location = \"eghl:close_pop\";" + "};"
          + "}(window.open);";

  String exitTitle = "";
  String exitMessage = "";

  @Override
  public void showNoInternetConnection() {
    Toast.makeText(this, R.string.eghl_no_internet_connection, Toast.LENGTH_SHORT)
        .show();
  }

  @Override
  public void finishWithResult(int resultCode, Intent intent) {
    // setResult must come before finish so that the caller receives this code and intent.
    setResult(resultCode, intent);
    finish();
  }

  @Override
  public void showSslErrorDialog(SslErrorHandler handler) {
    SdkLogger.error(TAG, "onReceivedSSLError: ");
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.eghl_ssl_error_dialog_title);
    builder.setMessage(R.string.eghl_ssl_error_dialog_message);
    // Each button gets the same handler; Continue proceeds with the load and Cancel cancels it.
    builder.setPositiveButton("Continue", new ProceedSslListener(this, handler));
    builder.setNegativeButton("Cancel", new CancelSslListener(this, handler));
    builder.create()
        .show();
  }

  @Override
  public void loadHtml(String html) {
    getWebView().loadData(html, "text/html", "UTF-8");
  }

  @Override
  public void onBuyerCancelled() {
    // Called once a page finishes loading; it only hides the progress indicator.
    hideProgress();
  }

  @Override
  public void showExitDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(exitTitle);
    builder.setMessage(exitMessage);
    // Exit leads to presenter.cancelByBuyer, which finishes with -999; Cancel does nothing.
    builder.setPositiveButton("Exit", new ExitConfirmListener(this));
    builder.setNegativeButton("Cancel", new ExitCancelListener(this));
    builder.create()
        .show();
  }

  @Override
  public void onBackPressed() {
    // super is not called, so back never finishes the activity directly; only the dialog's Exit
    // button does.
    presenter.onBackPressed();
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SdkLogger.debug(TAG, "onCreate: ");
    // getExtras returns null when the intent has no extras, and the getString calls below would
    // then throw.
    extras = getIntent().getExtras();

    // The client is installed before the presenter starts, so the first page load already reports
    // to the presenter.
    getWebView().setWebViewClient(new MasterPassWebViewClient());

    exitTitle = extras.getString("ExitTitle");
    exitMessage = extras.getString("ExitMessage");

    // A missing or empty extra falls back to the string resource.
    if (TextUtils.isEmpty(exitTitle)) {
      exitTitle = getResources().getString(R.string.eghl_cancel_dialog_title);
    }
    if (TextUtils.isEmpty(exitMessage)) {
      exitMessage = getResources().getString(R.string.eghl_cancel_dialog_message);
    }
    // start runs the network check and the first page load, so the presenter must be assigned
    // before any WebView callback arrives.
    presenter = new MasterPassPresenter(this, this, extras);
    presenter.start();
  }

  class MasterPassWebViewClient extends WebViewClient {
    @Override
    public void onPageFinished(WebView view,
        String url) {
      presenter.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view,
        String url,
        Bitmap f) {
      presenter.onPageStarted(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
        String failingUrl) {
      presenter.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view,
        SslErrorHandler handler,
        SslError error) {
      // Defers to the WebViewClient default, which cancels the load.
      super.onReceivedSslError(view, handler, error);
    }
  }
}
