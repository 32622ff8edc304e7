/*
 * Drives the lightbox checkout in a WebView from the parameters bundle. fetchResult checks the
 * network first and reports onNoNetwork when offline. Otherwise it reads the lightbox.html asset,
 * fills its placeholders from the bundle and passes the HTML to the view through onRedirect. Each
 * page start is then compared with the callback URL: a match copies every query parameter into an
 * Intent extra and finishes with result code 555. Load errors with code -11 finish with -6767, and
 * each finished page tells the view it has loaded.
 */
package com.obsaria.sdk.masterpass;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import gateway.client.core.SdkLogger;
import gateway.client.core.SdkUtils;

import java.io.IOException;
import java.util.Set;

public class LightboxInteractor implements LightboxInteractorContract {

  private static final String TAG = "LightboxInteractor";
  private final Context context;
  private final Bundle params;

  public LightboxInteractor(Context context, Bundle params) {
    this.context = context;
    this.params = params;
  }

  /**
   * Each placeholder, such as ${requestToken}, is replaced with the matching bundle value, and
   * ${requestBasicCheckout} becomes "true" or "false". If the asset cannot be read, the stack
   * trace is printed and onRedirect is not called, so no page loads. Only IOException is caught,
   * so a missing string key makes replace throw NullPointerException.
   */
  private void proceedPairing(MasterPassView v) {
    try {
      String reqToken = params.getString("ReqToken");
      String pairingToken = params.getString("PairingToken");
      String merchantCheckoutId = params.getString("MasterPassCheckoutId");
      String callbackURL = params.getString("MasterPassLightBoxCallBackURL");
      String lightboxJS = params.getString("MasterPassLightBoxJSURL");
      // getBoolean gives false when the key is absent.
      boolean requestBasicCheckout = params.getBoolean("MasterPassLightBoxRequestBasic");
      SdkLogger.debug(TAG, "proceedPairing");
      String html = SdkUtils.readAsset(context, "lightbox.html");
      String finalHtml = html.replace("${requestToken}", reqToken)
          .replace("${pairingRequestToken}", pairingToken)
          .replace("${merchantCheckoutId}", merchantCheckoutId)
          .replace("${requestBasicCheckout}",
              Boolean.valueOf(requestBasicCheckout)
                  .toString())
          .replace("${callbackURL}", callbackURL)
          .replace("${lightboxJS}", lightboxJS);

      v.onRedirect(finalHtml);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void reset() {
  }

  @Override
  public void handleSslError(WebView webView, int errorCode, String description, String failingUrl,
      Bundle params, MasterPassView callback) {
    SdkLogger.error(TAG, "onReceivedError: " + errorCode + ":: description: " + description);
    // The intent is built on every call, but only error code -11 uses it; any other code is only
    // logged.
    Intent intent = SdkUtils.buildResultIntent(-6767, errorCode + ":" + description, "");
    if (errorCode == -11) {
      callback.finishWithResult(-6767, intent);
    }
  }

  @Override
  public void handlePageStarted(WebView view, String filePath, Bundle params,
      MasterPassView callback) {
    onPageStarted(view, filePath, params, (MasterPassView) callback);
  }

  /**
   * Runs on every page start, with filePath as the URL being loaded. For example, if the callback
   * URL is C, a start at C?a=1&b=2 puts extras a=1 and b=2 and finishes with 555. A missing
   * callback URL in the bundle makes startsWith throw.
   */
  public void beforePageStarted(WebView view, String filePath, Bundle params,
      MasterPassView callback) {
    SdkLogger.debug(TAG, "beforePageStarted: " + filePath);
    String lightboxCallBackURL = params.getString("MasterPassLightBoxCallBackURL");

    // The lightbox callback URL carries the result as query parameters.
    if (filePath.startsWith(lightboxCallBackURL)) {
      SdkLogger.debug(TAG, "onPageStarted: got the lightbox callback");
      Uri uri = Uri.parse(filePath);
      Set<String> parameterNames = uri.getQueryParameterNames();
      Intent intent = new Intent();
      // Each name appears once in the set, and getQueryParameter returns the first value of a
      // repeated parameter.
      for (String paramName : parameterNames) {
        String value = uri.getQueryParameter(paramName);
        intent.putExtra(paramName, value);
        SdkLogger.debug(TAG, "key: " + paramName);
      }
      callback.finishWithResult(555, intent);
    }
  }

  @Override
  public void fetchResult(MasterPassView v) {
    // Offline, no page load is attempted; the view handles the no-network result.
    if (!SdkUtils.isNetworkAvailable(context)) {
      v.onNoNetwork();
      return;
    }
    proceedPairing(v);
  }

  @Override
  public void onPageFinished(WebView webView, String filePath, Bundle params,
      MasterPassView callback) {
    SdkLogger.debug(TAG, "onPageFinished: " + filePath);
    callback.onPageLoaded();
  }

  public void onPageStarted(WebView webView, String filePath, Bundle params,
      MasterPassView callback) {
    // handlePageStarted routes here, and this only delegates to beforePageStarted.
    beforePageStarted(webView, filePath, params, callback);
  }
}
