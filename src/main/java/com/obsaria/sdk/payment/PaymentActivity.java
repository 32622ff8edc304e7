/*
 * Hosts the payment flow, either in a WebView driven by PaymentPresenter or first through
 * CardEntryActivity when the card page is enabled for method cc. The presenter receives page
 * events from PageClient and calls back through the PaymentView methods here to inject scripts,
 * redirect, show dialogs or finish with a result. Injected JavaScript reports form contents and
 * the cancel link through the JsBridge object registered as HtmlViewer. Requests to the merchant
 * return URL are answered locally unless TriggerReturnURL is set.
 */
package com.obsaria.sdk.payment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import gateway.client.core.SdkBaseActivity;
import gateway.client.core.SdkLogger;
import gateway.client.core.SdkUtils;
import gateway.client.resources.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;

public class PaymentActivity extends SdkBaseActivity implements PaymentView {

    private Bundle extras;

    /**
     * Set by onStatusChecked; once it is true, onPageFinished drops every later page, so the
     * presenter receives no more finish events.
     */
    private boolean interrupted = false;
    /**
     * Sanitized MerchantReturnURL from startPayment; PageClient compares it with request URLs
     * after normalizing both.
     */
    private String merchantReturnUrl = "";
    /**
     * The last URL whose load finished while the flow was not interrupted.
     */
    String currentPageUrl = "";
    /**
     * Filled by JsBridge.getCancelURL with the href of the page's acancel element.
     */
    String cancelUrl = "";

    /**
     * Created only in startPayment, so it is null while the card page is shown; onDestroy uses
     * cardPageShown to avoid calling it then.
     */
    PaymentPresenter paymentController;
    private boolean triggerReturnUrl;

    /**
     * Returns the innerHTML of the first element with the given name, or an empty string when
     * there is none.
     */
    String formContentScript = "function getFormContent(formName) {var form = document.getElementsByName(formName)[0];if (typeof form != \"undefined\") {return form.innerHTML;}return '';}";
    /**
     * Maps each input name in the named form to its value and returns JSON text. The loop runs
     * backwards, so for inputs sharing a name the first one in the document wins. A missing form
     * gives an empty string.
     */
    String jsonFormScript = "function convertFormToJson(formName) {if (typeof document.forms[formName] != \"undefined\") {var inputs = document.forms[formName].getElementsByTagName('input');var resultObj = {};for (var i = inputs.length - 1; i >= 0; i--) {resultObj[inputs[i].name] = inputs[i].value;}return JSON.stringify(resultObj);} return ''}";
    /**
     * Replaces window.close with a function that navigates to eghl:close_pop instead of closing
     * the window; the window.open passed in is ignored.
     */
    String closeWindowScript = "window.close = function (close) {return function (url, name, features){return window.location = \"eghl:close_pop\";};}(window.open);";

    String exitTitle = "";
    String exitMessage = "";

    /**
     * Must run after paymentController exists, because PageClient forwards page events to it;
     * HtmlViewer is the name the injected scripts call.
     */
    private void configureWebView() {
        getWebView().setWebViewClient(new PageClient());
        getWebView().addJavascriptInterface(new JsBridge(), "HtmlViewer");

        getWebView().getSettings().setBuiltInZoomControls(true);
        getWebView().getSettings().setSupportZoom(true);
        getWebView().getSettings().setDisplayZoomControls(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        extras = getIntent().getExtras();
        boolean cardPageEnabled = extras.getBoolean("cardPageEnabled");
        String pymtMethod = extras.getString("PymtMethod");
        // PymtMethod is dereferenced only when cardPageEnabled is true, because the && operator
        // stops early.
        if (cardPageEnabled && pymtMethod.equalsIgnoreCase("cc")) {
            launchCardEntry(extras, this);
            cardPageShown = true;
        } else {
            startPayment(extras);
        }
    }

    /**
     * True from the launch of the card page until startPayment runs.
     */
    private boolean cardPageShown = false;

    /**
     * Entry to the hosted flow, called from onCreate or with the extras returned by
     * CardEntryActivity. The order matters: presenter first, then the WebView client, then the
     * exit texts and return URL that later callbacks read, and only then startHostPayment.
     */
    public void startPayment(Bundle extras) {
        cardPageShown = false;
        paymentController = new PaymentPresenter(this, this, extras);
        configureWebView();

        exitTitle = extras.getString("ExitTitle");
        exitMessage = extras.getString("ExitMessage");
        triggerReturnUrl = extras.getBoolean("TriggerReturnURL");
        merchantReturnUrl = SdkUtils.sanitizeUrl(extras.getString("MerchantReturnURL"));

        if (TextUtils.isEmpty(exitTitle)) {
            exitTitle = getResources().getString(R.string.eghl_cancel_dialog_title);
        }
        if (TextUtils.isEmpty(exitMessage)) {
            exitMessage = getResources().getString(R.string.eghl_cancel_dialog_message);
        }

        paymentController.startHostPayment();
    }

    private void launchCardEntry(Bundle extras, Activity activity) {
        Intent data = new Intent(activity, CardEntryActivity.class);
        data.putExtras(extras);
        // 322 is the request code; onActivityResult does not check it and branches only on the
        // result code.
        activity.startActivityForResult(data, 322);
    }

    private class PageClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // When TriggerReturnURL is false and the request URL contains the merchant return URL
            // after both are normalized, the WebView gets a local response instead of reaching the
            // merchant. This overload answers with the text In progress..., and the request-object
            // overload serves the sdk.html asset.
            if (!triggerReturnUrl &&
                    SdkUtils.normalizeUrl(url).contains(SdkUtils.normalizeUrl(merchantReturnUrl))) {
                return wrapResponse(new StringBufferInputStream("In progress..."));
            } else {
                return super.shouldInterceptRequest(view, url);
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (!triggerReturnUrl &&
                    SdkUtils.normalizeUrl(request.getUrl().toString()).contains(SdkUtils.normalizeUrl(merchantReturnUrl))) {
                return buildBlankPageResponse();
            } else {
                return super.shouldInterceptRequest(view, request);
            }
        }

        /**
         * Returns null when sdk.html cannot be opened, and a null response lets the WebView load
         * the real URL.
         */
        private WebResourceResponse buildBlankPageResponse() {
            try {
                InputStream inputStream = getAssets().open("sdk.html");
                return wrapResponse(inputStream);
            } catch (IOException e) {
                return null;
            }
        }

        private WebResourceResponse wrapResponse(InputStream inputStream) {
            return new WebResourceResponse("text/html", "UTF-8", inputStream);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("PaymentActivity", "onPageStarted: PAGE STARTED");
            paymentController.onPageStarted(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            SdkLogger.debug("PaymentActivity", "onPageFinished: " + url);
            SdkLogger.debug("PaymentActivity", "onPageFinished: interrupt:" + interrupted);
            // After interrupted is set, later pages neither update currentPageUrl nor reach the
            // presenter.
            if (interrupted) {
                return;
            }

            currentPageUrl = url;

            paymentController.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            SdkLogger.warn("PaymentActivity", "onReceivedError: " + errorCode + ":: description: " + description);
            paymentController.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            SdkLogger.warn("PaymentActivity", "onReceivedSSLError: " + error.toString());
            paymentController.onSslError(view, handler, error);
        }
    }

    @Override
    public void onBackPressed() {
        paymentController.cancelPayment();
    }

    @Override
    public void onBackPressed2() {
        hideMessageView();
    }

    /**
     * WebView calls must be made on the UI thread, so callers on other threads post a
     * StopLoadingRunnable to the WebView instead. With keepPresenter true the load is not stopped.
     * The result is set and the activity finishes in every case.
     */
    @Override
    public void displayResult(int resultCode, Intent data, boolean keepPresenter) {
        SdkLogger.debug("PaymentActivity", "finish: " + keepPresenter);
        if (!keepPresenter) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                getWebView().stopLoading();
            } else {
                getWebView().post(new StopLoadingRunnable(this));
            }
        }

        setResult(resultCode, data);
        finish();
    }

    /**
     * Shown when the presenter handles a back press. Its texts come from startPayment, with
     * resource fallbacks, and the dialog is not cancelable, so one of the two buttons must be
     * tapped.
     */
    @Override
    public void onCancelPayment() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(exitTitle);
        dialogBuilder.setMessage(exitMessage);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("Exit", new PaymentRetryClickListener(this));
        dialogBuilder.setNegativeButton("Cancel", new CancelConfirmClickListener(this));
        dialogBuilder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SdkLogger.debug("PaymentActivity", "Payment Activity-onActivityResult: " + requestCode);
        // -999 is the cancel code from ExitConfirmListener and is passed up unchanged. Any other
        // code, including 0 from CardEntryActivity.finishWithResult, starts the hosted payment
        // with the returned extras.
        if (resultCode != -999) {
            startPayment(data.getExtras());
        } else {
            setResult(-999, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // While cardPageShown is still true, startPayment never ran and paymentController is null,
        // so only the WebView cache is cleared.
        if (!cardPageShown) {
            paymentController.resetInteractors();
        } else {
            getWebView().clearCache(true);//empty cache after cancelling card entry page
        }
    }

    /**
     * Page scripts call these methods as window.HtmlViewer.getResult and getCancelURL; methods
     * marked JavascriptInterface run on a WebView background thread, not on the UI thread.
     */
    public class JsBridge {
        @JavascriptInterface
        public void getResult(String content, String content2) {
            SdkLogger.debug("PaymentActivity", "content read: " + content + " content " + content2);

            // The first argument is the JSON of the frmProcessPayment inputs and the second is its
            // inner HTML; both are empty strings when the form is absent.
            paymentController.handleResponse(content, content2);
        }

        @JavascriptInterface
        public void getCancelURL(String cancelUrl) {
            SdkLogger.debug("PaymentActivity", "cancelURL read: " + cancelUrl);
            PaymentActivity.this.cancelUrl = cancelUrl;
        }
    }

    /**
     * Defines both helper functions and calls getResult within one javascript: URL, so the data
     * comes back asynchronously through JsBridge; the cache is cleared right after the script is
     * loaded.
     */
    final void injectFormScript(WebView webView) {
        final String js = "javascript: " + jsonFormScript + ";" + formContentScript + ";" +
                "window.HtmlViewer.getResult(convertFormToJson('frmProcessPayment'), getFormContent('frmProcessPayment'))";
        webView.loadUrl(js);
        webView.clearCache(true);
    }

    private void injectCancelUrlScript(WebView view) {
        final String js = "javascript:window.HtmlViewer.getCancelURL(document.getElementById(\"acancel\").href);";
        view.loadUrl(js);
    }

    /**
     * Presenter callbacks may arrive on other threads. On the main thread the script is injected
     * directly; otherwise RefreshStatusRunnable is posted to the WebView's thread.
     */
    private void runScript(final WebView view) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SdkLogger.warn("PaymentActivity", "Run js w/d thread");
            injectFormScript(view);
        } else {
            SdkLogger.warn("PaymentActivity", "Run js In thread");
            view.post(new RefreshStatusRunnable(this));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Offers only a Cancel button, which receives the pending SslErrorHandler; this dialog gives
     * no option to proceed.
     */
    @Override
    public void showSslError(final SslErrorHandler handler) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.eghl_ssl_error_dialog_title);
        builder.setMessage(R.string.eghl_ssl_error_dialog_message);

        builder.setNegativeButton("Cancel", new SslCancelClickListener(this, handler));

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void showProgress() {
        Toast.makeText(this, R.string.eghl_prevent_back_toast_message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void hideProgress() {
    }

    @Override
    public void resetView() {
        Toast.makeText(this, R.string.eghl_no_internet_connection, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPageFinished2(WebView view) {
        runScript(view);
    }

    @Override
    public void onReturnUrl(WebView view) {
        injectCancelUrlScript(view);
    }

    @Override
    public void onRedirect(String redirectURL) {
        getWebView().loadUrl(redirectURL);
    }

    /**
     * Stops further page handling through interrupted and replaces the view with the verification
     * message.
     */
    @Override
    public void onStatusChecked() {
        interrupted = true;
        showMessageView();
        getMessageTextView().setText(R.string.eghl_verification_message);
    }

    @Override
    public void onTimeout() {
        Toast.makeText(this, "Payment expired.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMpeReturn() {
        Toast.makeText(this, R.string.eghl_masterpass_prevent_exit, Toast.LENGTH_SHORT).show();
    }
}
