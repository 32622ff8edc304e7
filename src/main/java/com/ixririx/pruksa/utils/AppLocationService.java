/*
 * Reads a one-shot device location from the last known fix of the network or GPS provider, and
 * does so in the constructor. getLocation checks which providers are enabled, registers briefly
 * for updates, takes the cached fix and then unregisters. Callers afterwards read latitude,
 * longitude and canGetLocation. The listener callbacks are empty, so no later update changes the
 * stored values.
 */
package com.ixririx.pruksa.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class AppLocationService extends Service implements LocationListener {
    private final Context context;

    // flag for GPS status
    boolean isGpsEnabled = false;
    // flag for network status
    boolean isNetworkEnabled = false;
    // flag for whether a non-zero location was obtained
    boolean canGetLocation = false;

    /**
     * Last fix read by getLocation; it stays null when no enabled provider had a cached fix.
     */
    Location location; // location
    double latitude; // latitude
    double longitude; // longitude

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute

    // Declaring a Location Manager
    protected LocationManager locationManager;

    /**
     * Runs the lookup immediately, so the fields are already filled when the constructor returns.
     */
    public AppLocationService(Context context) {
        this.context = context;
        getLocation();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * The network provider is tried first, and GPS is consulted only while location is still null.
     * The method returns the fix or null. A fix with latitude or longitude exactly 0 is kept but
     * leaves canGetLocation false. For example, with network off and a GPS fix cached at 13.7,
     * 100.5, location comes from GPS and canGetLocation becomes true.
     */
    public Location getLocation() {
        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers disabled nothing is read, and location keeps its earlier value
            // (null on the first call).
            if (!isGpsEnabled && !isNetworkEnabled) {
                // no network provider is enabled
            } else {

                // First get location from Network Provider
                if (isNetworkEnabled) {
                    // Registers with a one-minute minimum interval and a 10 m minimum distance;
                    // removeUpdates at the end of this method drops the registration again.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, 10, this);
                    Log.d("AppLocationService", "Network");
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            if (latitude != 0 && longitude != 0) {
                                canGetLocation = true;
                            }
                        }
                    }
                }

                // if GPS Enabled get lat/long using GPS Services
                if (isGpsEnabled) {
                    // GPS is skipped whenever the network already returned a fix, even one whose
                    // coordinates are zero.
                    if (location == null) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, 10, this);
                        Log.d("AppLocationService", "GPS Enabled");
                        if (locationManager != null) {
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                                if (latitude != 0 && longitude != 0) {
                                    canGetLocation = true;
                                }
                            }
                        }
                    }
                }
            }

            // The callbacks are empty, so the registration is dropped once the fix has been read.
            locationManager.removeUpdates(this);
        } catch (Exception e) {
            // Any failure, such as a SecurityException when location permission is missing, is
            // printed, and the method returns whatever location already held.
            e.printStackTrace();
        }

        return location;
    }

    /**
     * Refreshes the value from the stored fix when one exists; otherwise it returns the last
     * stored value, which is 0.0 if none was ever set.
     */
    public double getLatitude() {
        if (location != null) {
            latitude = location.getLatitude();
        }
        return latitude;
    }

    public double getLongitude() {
        if (location != null) {
            longitude = location.getLongitude();
        }

        return longitude;
    }

    public boolean canGetLocation() {
        return this.canGetLocation;
    }
}
