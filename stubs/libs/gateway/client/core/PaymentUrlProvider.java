// Stand-in for the eGHL payment SDK's gateway access (the SDK is not served on Maven Central; the tree
// calls it gateway.client.core.PaymentUrlProvider), and the payment gateway stand-in: no gateway can
// be reached here, so a status query answers that the payment was not made (TxnStatus 1), unless a
// test has called markPaid for that payment id.
package gateway.client.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

import gateway.client.core.callback.StatusListener;
import gateway.client.core.response.StatusResponse;

public class PaymentUrlProvider {
    private static final PaymentUrlProvider INSTANCE = new PaymentUrlProvider();

    private final Set<String> paidPaymentIds = new HashSet<String>();

    private PaymentUrlProvider() {
    }

    public static PaymentUrlProvider getInstance() {
        return INSTANCE;
    }

    /** The gateway's payment page URL the request goes to. */
    public String buildUrl(Context context, Bundle params) {
        return SdkUtils.sanitizeUrl(params.getString("PaymentGateway"));
    }

    /** For tests only: the gateway then reports this payment as paid. */
    public synchronized void markPaid(String paymentId) {
        paidPaymentIds.add(paymentId);
    }

    /** For tests only: forgets the payments marked paid (each test's server numbers its payments anew). */
    public synchronized void reset() {
        paidPaymentIds.clear();
    }

    /** Queries the status of the payment named by the request; the answer arrives on the main thread. */
    public void requestStatus(Context context, Bundle request, final StatusListener listener) {
        final String paymentId = request.getString("PaymentID");
        boolean paid;
        synchronized (this) {
            paid = paidPaymentIds.contains(paymentId);
        }
        final String status = paid ? "0" : "1";
        final String message = paid ? "Transaction successful" : "Transaction not paid";
        final JSONObject data = new JSONObject();
        try {
            data.put("TxnStatus", status);
            data.put("TxnMessage", message);
            data.put("PaymentID", paymentId);
            data.put("Amount", request.getString("Amount"));
            data.put("CurrencyCode", request.getString("CurrencyCode"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(new StatusResponse(status, message, data.toString()));
            }
        });
    }
}
