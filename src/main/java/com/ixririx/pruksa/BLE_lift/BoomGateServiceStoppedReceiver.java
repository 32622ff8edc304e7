/*
 * Listens for the boom gate stop broadcast and starts BLEBoomGateService again after a five-minute
 * countdown. onReceive checks the action, then starts a CountDownTimer whose onTick only logs;
 * onFinish builds the intent and calls startService with the context captured from onReceive.
 */
package com.ixririx.pruksa.BLE_lift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;

/**
 * BroadcastReceiver that restarts the boom gate service after a delay once it has stopped
 */
public class BoomGateServiceStoppedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        Log.d("BoomGateServiceStoppedReceiver", "Received notification about boom gate service stopped");

        // Calling equals on getAction throws NullPointerException when the intent has no action.
        // Any other action is ignored.
        if(intent.getAction().equals("com.ixririx.pruksa.boomgate.service_stop")) {

            // start and wait for 300000 milliseconds, or 5 minutes
            new CountDownTimer(300000L, 1000L) {
                // Fires roughly once a second with the milliseconds left and only logs them.
                @Override
                public void onTick(long l) {
                    Log.d("BoomGateServiceStoppedReceiver", "tick: " + l);
                }

                @Override
                public void onFinish() {
                    // Runs once, when the countdown ends, using the context captured by onReceive.
                    Intent service = new Intent(context, BLEBoomGateService.class);
                    context.startService(service);
                }
            }.start();
        }
    }
}
