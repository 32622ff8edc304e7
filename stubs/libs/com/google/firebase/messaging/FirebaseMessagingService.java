// Stand-in for Firebase's FirebaseMessagingService (firebase-messaging 17.x is not served on Maven
// Central): the Service that push messages are handed to. No push service runs here; a message
// reaches the app only when onMessageReceived is called with one.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, Exception exception) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
