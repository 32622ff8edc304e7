/*
 * Receives the callback fired when the Firebase Instance ID token is refreshed, reads the current
 * token, logs it at debug level and passes it to storeToken.
 */
package com.ixririx.pruksa.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String refreshToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("MyFirebaseIIDService", "Refreshed token: " + refreshToken);
        storeToken(refreshToken);
    }

    private void storeToken(String refreshToken) {
    }
}
