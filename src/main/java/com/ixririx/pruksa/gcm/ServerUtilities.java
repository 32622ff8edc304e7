/*
 * Reports this device's push registration to the backend and withdraws it. Registration sends an
 * updtPushNotification request through WebService and retries up to five times with doubling
 * delays. Unregistration posts the regId as a form body to a fixed endpoint through the private
 * post helper. Both record the outcome with GCMRegistrar.setRegisteredOnServer and broadcast
 * progress or error text through CommonUtilities, so callers learn the result only from those
 * broadcasts and the stored flag.
 */
package com.ixririx.pruksa.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.WebService;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Helper class used to communicate with the server.
 */
public final class ServerUtilities {

    /**
     * Total tries, including the first; the last failure is not followed by a sleep.
     */
    private static final int MAX_ATTEMPTS = 5;
    /**
     * Base delay before the first retry; a random 0 to 999 ms is added once per call.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();

    /**
     * Unregister this account/device pair within the server.
     */
    public static void unregisterDevice(Context context, final String regId) {
        Log.i("Example GCM", "unregistering device (regId = " + regId + ")");
        String serverUrl = "http://push-server.example/gcm_server_php2/register.php/unregister";
        Map<String, String> params = new HashMap<String, String>();
        params.put("regId", regId);

        // Only IOException is caught: an invalid URL surfaces from post as
        // IllegalArgumentException and propagates to the caller. The stored flag is cleared only
        // after the server answers 200.
        try {
            post(serverUrl, params);
            GCMRegistrar.setRegisteredOnServer(context, false);
            String message = context.getString(R.string.server_unregistered);
            CommonUtilities.broadcastMessage(context, message);
        } catch (IOException e) {
            String message = context.getString(R.string.server_unregister_error,
                    e.getMessage());
            CommonUtilities.broadcastMessage(context, message);
        }
    }

    /**
     * Register this account/device pair within the server.
     */
    public static void registerDevice(final Context context, String sToken, String sDeviceType, String sChannel, String sEnable, String sDeviceModel, final String regId, String deviceId) {

        // Parameters go through WebService, whose response map must carry a success entry.
        RequestParams params = new RequestParams();
        String message;
        WebService webService = new WebService();
        Log.i("Example GCM", "registering device (sDeviceModel = " + sDeviceModel + ", regId = " + regId + ")");
        new HashMap<String, String>();

        params.put("sAction", "updtPushNotification");
        params.put("sDeviceToken", regId);
        params.put("sToken", sToken);
        params.put("sDeviceType", sDeviceType);
        params.put("sChannel", sChannel);
        params.put("sEnable", sEnable);
        params.put("sDeviceModel", sDeviceModel);
        params.put("sDeviceId", deviceId);

        // With an initial 2500 ms, the four possible waits are 2500, 5000, 10000 and 20000 ms,
        // 37.5 s in all, before the fifth and last attempt.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        // retry a few times with exponential backoff
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            Log.d("Example GCM", "Attempt #" + i + " to register");
            try {
                message = context.getString(R.string.server_registering, i, MAX_ATTEMPTS);
                CommonUtilities.broadcastMessage(context, message);
                // Any exception counts as a failed attempt, including a null response or a missing
                // success key. parseBoolean is true only for "true" in any letter case, so "1" or
                // "yes" count as rejected.
                HashMap<String, Object> mainObject = webService.sendRequest(params);
                boolean accepted =
                        Boolean.parseBoolean(mainObject.get("success").toString());
                if (!accepted) {
                    throw new IOException("Server did not accept registration");
                }
                GCMRegistrar.setRegisteredOnServer(context, true);
                message = context.getString(R.string.server_registered);
                CommonUtilities.broadcastMessage(context, message);
                return;

            } catch (Exception e) {
                Log.e("Example GCM", "Failed to register on attempt " + i + ":" + e);
                // After the last attempt the loop exits without sleeping and the error message is
                // broadcast below.
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Log.d("Example GCM", "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    Log.d("Example GCM", "Thread interrupted: abort remaining retries!");
                    // Restores the interrupt status for the caller and returns without
                    // broadcasting the final error.
                    Thread.currentThread().interrupt();
                    return;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }

        // Reached only when every attempt failed.
        message = context.getString(R.string.server_register_error, MAX_ATTEMPTS);
        CommonUtilities.broadcastMessage(context, message);
    }

    /**
     * Issue a POST request to the server.
     *
     * @param endpoint POST address.
     * @param params   request parameters.
     * @throws IOException propagated from POST.
     */
    private static void post(String endpoint, Map<String, String> params)
            throws IOException {
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            // An unchecked exception, so callers that catch only IOException do not handle it.
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=')
                    .append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        Log.v("Example GCM", "Posting '" + body + "' to " + url);
        // Encoded with the platform default charset; the byte count, not the string length, sets
        // the fixed streaming length so the declared length matches what is written.
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
            Log.e("URL", "> " + url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // handle the response
            int status = conn.getResponseCode();
            if (status != 200) {
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            if (conn != null) {
                // Runs on success and failure alike, so each call releases its connection.
                conn.disconnect();
            }
        }
    }
}
