// Stand-in for the eGHL payment SDK's base view contract (the SDK is not served on Maven Central; its
// internal names are lost, the tree calls it gateway.client.core.callback.ResultView).
package gateway.client.core.callback;

public interface ResultView {
    void onNoNetwork();

    void onRedirect(String url);

    void onBackPressed();
}
