/*
 * Wraps LocationManager for one callback. connect checks permission, registers this object for
 * updates on each enabled provider (GPS, then network) and passes on the newest last known fix.
 * disconnect removes that registration. The connected flag makes repeated connect or disconnect
 * calls do nothing.
 */
package com.ixririx.pruksa.merchant;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * Delivers the device location to a callback while connected: the last known fix at once, then
 * each update from the GPS and network providers. Without the location permission it delivers
 * nothing.
 */
public class LocationProvider implements LocationListener {
    /**
     * Updates come at most every 10 seconds, and only after at least 10 metres of movement.
     */
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;

    private Context context;
    private LocationCallback callback;
    private LocationManager locationManager;
    private boolean connected;

    public interface LocationCallback {
        void onLocationChanged(Location location);
    }

    public LocationProvider(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void connect() {
        if (connected || locationManager == null) return;
        // Returns only when neither fine nor coarse permission is held; either one is enough to go
        // on.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d("LocationProvider", "no location permission");
            return;
        }
        try {
            Location last = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    try {
                        // Without a Looper argument, updates arrive on the calling thread's
                        // looper, so connect must run on a thread that has one.
                        locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
                        Location location = locationManager.getLastKnownLocation(provider);
                        // Keeps the newer fix by time, e.g. a GPS fix at 1000 ms and a network fix
                        // at 2000 ms gives the network fix.
                        if (location != null && (last == null || location.getTime() > last.getTime())) {
                            last = location;
                        }
                    } catch (SecurityException e) {
                        Log.d("LocationProvider", "location permission refused for " + provider + ": " + e.getMessage());
                    }
                }
            }
            // Set even when no provider was enabled, so a later connect does nothing until
            // disconnect is called.
            connected = true;
            if (last != null) {
                // The callback runs inside connect, before connect returns.
                callback.onLocationChanged(last);
            }
        } catch (SecurityException e) {
            Log.d("LocationProvider", "location permission refused: " + e.getMessage());
        }
    }

    public void disconnect() {
        if (!connected) return;
        // One call removes both providers' registrations, since both use this same listener.
        locationManager.removeUpdates(this);
        connected = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        callback.onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
