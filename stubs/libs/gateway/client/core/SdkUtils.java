// Stand-in for the eGHL payment SDK's helpers (the SDK is not served on Maven Central; the tree calls
// them gateway.client.core.SdkUtils): result intents, URL comparison, the payment request URL,
// hashing, and network and asset access.
package gateway.client.core;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SdkUtils {
    /** The request fields sent to the gateway's payment page. */
    private static final String[] PAYMENT_FIELDS = {"TransactionType", "PymtMethod", "ServiceID",
            "PaymentID", "OrderNumber", "PaymentDesc", "MerchantName", "MerchantReturnURL",
            "MerchantCallBackURL", "Amount", "CurrencyCode", "CustIP", "CustName", "CustEmail",
            "CustPhone", "LanguageCode", "PageTimeout"};

    private SdkUtils() {
    }

    /** The result handed back to the app: "TxnStatus", "TxnMessage" and the gateway's answer as "RawResponse". */
    public static Intent buildResultIntent(int status, String message, String rawResponse) {
        Intent intent = new Intent();
        intent.putExtra("TxnStatus", String.valueOf(status));
        intent.putExtra("TxnMessage", message);
        intent.putExtra("RawResponse", rawResponse);
        return intent;
    }

    /** Lower case, without scheme and trailing slash, so that URLs compare by where they lead. */
    public static String normalizeUrl(String url) {
        String s = sanitizeUrl(url).toLowerCase();
        s = s.replaceFirst("^[a-z]+://", "");
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /** A URL as given, trimmed; null becomes "". */
    public static String sanitizeUrl(String url) {
        return url == null ? "" : url.trim();
    }

    public static String toQueryJson(Uri uri) {
        JSONObject json = new JSONObject();
        try {
            for (String name : uri.getQueryParameterNames()) {
                json.put(name, uri.getQueryParameter(name));
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /** The gateway's payment page URL with the request fields of params as its query. */
    public static String buildPaymentForm(Context context, Bundle params, String paymentUrl) {
        Uri.Builder builder = Uri.parse(paymentUrl).buildUpon();
        for (String field : PAYMENT_FIELDS) {
            String value = params.getString(field);
            if (value != null) {
                builder.appendQueryParameter(field, value);
            }
        }
        return builder.build().toString();
    }

    /** SHA-256 of the text, in lower-case hex. */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String readAsset(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
