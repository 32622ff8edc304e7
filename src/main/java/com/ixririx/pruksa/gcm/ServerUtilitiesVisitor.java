/*
 * Registers a visitor's device for push with the backend by sending an updtPushNotificationVisitor
 * request with visitor and company ids through WebService. It uses the same five-attempt loop as
 * ServerUtilities.registerDevice, with a random 2000 to 2999 ms first delay doubled after each
 * failure. On success it records registration with GCMRegistrar, and it broadcasts progress and
 * errors through CommonUtilities.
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

import java.util.HashMap;
import java.util.Random;

public class ServerUtilitiesVisitor {

    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();

    /**
     * Register this visitor/device pair within the server.
     */
    public static void registerVisitorDevice(final Context context, String sVisitorId, String sCompanyId, String sDeviceType, String sChannel, String sEnable, String sDeviceModel, final String regId, String serverUrl) {

        RequestParams params = new RequestParams();
        String message;
        WebService webService = new WebService();
        Log.i("Example GCM", "registering device (sDeviceModel = " + sDeviceModel + ", regId = " + regId + ")");
        new HashMap<String, String>();

        params.put("sAction", "updtPushNotificationVisitor");
        params.put("sDeviceToken", regId);
        params.put("iVisitorId", sVisitorId);
        params.put("iCompanyId", sCompanyId);
        params.put("sDeviceType", sDeviceType);
        params.put("sChannel", sChannel);
        params.put("sEnable", sEnable);
        params.put("sDeviceModel", sDeviceModel);
        // The serverUrl argument is sent under the sDeviceId key.
        params.put("sDeviceId", serverUrl);

        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        // retry a few times with exponential backoff
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            Log.d("Example GCM", "Attempt #" + i + " to register");
            try {
                message = context.getString(R.string.server_registering, i, MAX_ATTEMPTS);
                CommonUtilities.broadcastMessage(context, message);
                // A null response, a missing success key or any value other than "true" fails this
                // attempt and leads to a retry.
                HashMap<String, Object> mainObject = webService.sendRequest(params);
                boolean accepted =
                        Boolean.parseBoolean(mainObject.get("success").toString());
                if (!accepted) {
                    throw new Exception("server returned success=false");
                }
                GCMRegistrar.setRegisteredOnServer(context, true);
                message = context.getString(R.string.server_registered);
                CommonUtilities.broadcastMessage(context, message);
                return;

            } catch (Exception e) {
                Log.e("Example GCM", "Failed to register on attempt " + i + ":" + e);
                // The final failure skips the sleep and falls through to the error broadcast.
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Log.d("Example GCM", "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    Log.d("Example GCM", "Thread interrupted: abort remaining retries!");
                    // Keeps the interrupt status and returns without broadcasting the error.
                    Thread.currentThread().interrupt();
                    return;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }

        message = context.getString(R.string.server_register_error, MAX_ATTEMPTS);
        CommonUtilities.broadcastMessage(context, message);
    }
}
