// Stand-in for the eGHL payment SDK's status-query callback (the SDK is not served on Maven Central;
// the tree calls it gateway.client.core.callback.StatusListener).
package gateway.client.core.callback;

import gateway.client.core.response.StatusResponse;

public interface StatusListener {
    void onResponse(StatusResponse response);

    void onError(Exception e);
}
