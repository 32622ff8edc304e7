// Stand-in for the eGHL payment SDK's status-query answer (the SDK is not served on Maven Central;
// the tree calls it gateway.client.core.response.StatusResponse): the gateway's TxnStatus code,
// TxnMessage and the whole answer as JSON.
package gateway.client.core.response;

public class StatusResponse {
    private final String statusCode;
    private final String message;
    private final String data;

    public StatusResponse(String statusCode, String message, String data) {
        this.statusCode = statusCode;
        this.message = message;
        this.data = data;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }
}
