// Stand-in for the eGHL payment SDK's WebView page handler contract (the SDK is not served on Maven
// Central; its internal names are lost, the tree calls it gateway.client.core.callback.PaymentHandler).
package gateway.client.core.callback;

import android.os.Bundle;
import android.webkit.WebView;

public interface PaymentHandler<V extends ResultView> {
    void reset();

    void fetchResult(V view);

    void handleSslError(WebView webView, int errorCode, String description, String failingUrl, Bundle params, V view);

    void onPageFinished(WebView webView, String url, Bundle params, V view);

    void handlePageStarted(WebView webView, String url, Bundle params, V view);
}
