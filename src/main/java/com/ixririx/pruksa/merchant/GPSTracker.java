/*
 * Reads a one-off device location from the network and GPS providers. The constructor stores the
 * context and immediately calls updateLocation. That method checks which providers are enabled,
 * registers for updates, takes each provider's last known fix (GPS after network, so a GPS fix
 * replaces the network one) and then unregisters. getLatitude and getLongitude return that fix,
 * canGetLocation reports whether any provider was on, and showSettingsAlert offers to open the
 * location settings. Although it extends Service, it is constructed directly with a Context.
 */
package com.ixririx.pruksa.merchant;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

public class GPSTracker extends Service implements LocationListener {

    private final Context context;


    // flag for GPS status
    boolean gpsEnabled = false;

    // flag for network status
    boolean networkEnabled = false;

    // flag for whether any location provider is enabled
    boolean locationAvailable = false;

    /**
     * The last fix read by updateLocation; null when the last provider queried had no known
     * location.
     */
    Location location; // location
    double latitude; // latitude
    double longitude; // longitude


    // Declaring a Location Manager
    protected LocationManager locationManager;

    public GPSTracker(Context context) {
        this.context = context;
        updateLocation();
    }



    /**
     * The update callbacks do nothing, so the stored values change only when updateLocation is
     * called again.
     */
    public void onLocationChanged(Location location) {
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {

    }

    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Reports locationAvailable, which updateLocation sets to true once either provider is
     * enabled; nothing here sets it back to false.
     */
    public boolean canGetLocation() {
        return this.locationAvailable;
    }

    /**
     * Function to get latitude
     */
    public double getLatitude() {
        // Refreshes the cached value from location when there is one; otherwise it returns what
        // updateLocation left, which is 0.0 when no fix was found.
        if (location != null) {
            latitude = location.getLatitude();
        }

        // return latitude
        return latitude;
    }

    /**
     * Function to get longitude
     */
    public double getLongitude() {
        if (location != null) {
            longitude = location.getLongitude();
        }

        // return longitude
        return longitude;
    }

    /**
     * Function to show settings alert dialog
     * On pressing Settings button will lauch Settings Options
     * */
    public void showSettingsAlert(){
        // The Settings button starts the system location source settings screen from the stored
        // context; Cancel only dismisses the dialog.
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(context);

        // Setting Dialog Title
        alertDialog.setTitle("GPS is settings");

        // Setting Dialog Message
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");

        // On pressing Settings button
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Returning null means clients cannot bind to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Location updateLocation(){

        // Without either permission, requestLocationUpdates throws a SecurityException; the catch
        // below logs it and latitude and longitude stay at 0.0.
        if (Build.VERSION.SDK_INT >= 23 &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // missing location permissions are not requested here

        }

        try {

            // The coordinates are reset first, so a run with no fix or with an error reports 0.0,
            // 0.0.
            longitude = 0.0;
            latitude = 0.0;
            locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);

            // getting GPS status
            this.gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            this.networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (gpsEnabled || networkEnabled) {
                this.locationAvailable = true;
                // First get location from Network Provider
                if (networkEnabled) {
                    // Requests updates every 60000 ms or 10 m of movement; the value kept comes
                    // from getLastKnownLocation, not from these callbacks.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            60000,
                            10, this);
                    if (locationManager != null) {
                        this.location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            latitude = this.location.getLatitude();
                            longitude = this.location.getLongitude();
                        }
                    }
                }
                //get the location by gps
                if (gpsEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            60000,
                            10, this);
                    if (locationManager != null) {
                        // If GPS is on but has no last known fix, location becomes null while
                        // latitude and longitude keep the network values; getLatitude then still
                        // returns the network fix, but updateLocation returns null.
                        this.location = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null) {
                            latitude = this.location.getLatitude();
                            longitude = this.location.getLongitude();
                        }
                    }
                }
            }

            // The callbacks are empty, so the registration is dropped once the fix has been read.
            locationManager.removeUpdates(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;

    }

}
