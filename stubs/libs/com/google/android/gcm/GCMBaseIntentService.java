// Stand-in for the GCM client helper's GCMBaseIntentService (gcm.jar, never served on Maven Central).
// No push service sends it anything here; an intent started at it is routed to the callbacks:
// a RECEIVE intent is a message, a REGISTRATION intent carries a registration id, an unregistration
// or an error.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected void onDeletedMessages(Context context, int total) {
    }

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String id = intent.getStringExtra("registration_id");
            if (id != null) {
                GCMRegistrar.prefs(context).edit().putString(GCMRegistrar.PROPERTY_REG_ID, id).apply();
                onRegistered(context, id);
            } else if (intent.getStringExtra("unregistered") != null) {
                String old = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.prefs(context).edit().remove(GCMRegistrar.PROPERTY_REG_ID).apply();
                onUnregistered(context, old);
            } else {
                onError(context, intent.getStringExtra("error"));
            }
        }
    }
}
