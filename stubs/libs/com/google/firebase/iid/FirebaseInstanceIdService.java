// Stand-in for Firebase's FirebaseInstanceIdService (firebase-iid 17.x is not served on Maven Central):
// a Service the token refresh would be delivered to; with no push service, none is.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
