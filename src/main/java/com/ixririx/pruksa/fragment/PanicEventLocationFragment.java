package com.ixririx.pruksa.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.m;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import b.h.a.a.v;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.b_2;
import com.google.android.gms.maps.c_2;
import com.google.android.gms.maps.d_2;
import com.google.android.gms.maps.e_2;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.f;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.HashMap;

public class PanicEventLocationFragment extends m {
    //Properties declaration
    private TextView locationView, hostNameView;
    private ImageButton backButton;
    ProgressDialog progressDialog;
    private SessionManager sessionManager;
    v helper = new v();
    private String Token = "", userId = "", userType = "";
    private String fragmentFrom, location, latitude, longitude;
    private String companyId;
    private String condoId;
    private MapView mapView;
    private c_2 googleMap;
    /**
     * This code must match case 1 in the permission result handler, or results for these requests
     * go to the default branch.
     */
    private final int requestCode = 1;

    private void showRetryDialog(String msg, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(d());
        builder.setMessage(msg)
                .setPositiveButton("I'm sure", null)
                .setNegativeButton("Retry", listener)
                .create().show();
    }

    @Override
    public void J() {
        super.J();
        mapView.a();
    }

    @Override
    public void N() {
        super.N();
        mapView.c();
    }

    @Override
    public void O() {
        super.O();
        mapView.d();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.b();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        //Initial set, calling all objects
        View view = inflater.inflate(R.layout.fragment_panic_event_location, container, false);

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        mapView = (MapView) view.findViewById(R.id.mv_location);
        locationView = (TextView) view.findViewById(R.id.tv_location);

        //Initial set all TextView to display correct text
        hostNameView.setText(u().getString(R.string.txt_location));
        locationView.setText(location);

        //Pop back to last screen
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((android.support.v7.app.m) d()).i().i();
                d().d().e();
            }
        });

        mapView.a(savedInstanceState);
        mapView.d();
        try {
            // A failure here is printed and ignored, and map setup continues.
            d_2.a(d().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Initial google map for display only
        mapView.a(new e_2() {
            @Override
            public void a(c_2 mMap) {
                googleMap = mMap;

                // Defaults to 0.0 so a missing or unparsable coordinate puts the marker at 0,0
                // instead of stopping map setup.
                Double passLatitude = 0.0,passLongitude = 0.0;

                // A null string or bad text throws here and is only logged. If the latitude parses
                // and the longitude fails, the parsed latitude is kept and the longitude stays
                // 0.0.
                try {
                    passLatitude = Double.parseDouble(latitude);
                    passLongitude = Double.parseDouble(longitude);

                } catch (Exception e) {
                    Log.d("PanicEventLocationFragment", "Error :" + e.getMessage());
                }

                final LatLng alertPosition = new LatLng(passLatitude.doubleValue(), passLongitude.doubleValue());

                f markerOptions = new f();
                markerOptions.a(alertPosition);
                markerOptions.c("Location");
                googleMap.a(markerOptions);

                //Open the location in a map app when the marker is clicked
                final Double finalPassLatitude = passLatitude;
                final Double finalPassLongitude = passLongitude;
                googleMap.a(new c_2.c_3() {
                    @Override
                    public boolean a(com.google.android.gms.maps.model.e_2 marker) {
                        // For latitude 13.75 and longitude 100.5 this builds
                        // "geo:13.75,100.5?q=13.75,100.5". The q part repeats the point as the
                        // query.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("geo:" + String.valueOf(finalPassLatitude) + "," + String.valueOf(finalPassLongitude) + "?q=" + String.valueOf(finalPassLatitude) + "," + String.valueOf(finalPassLongitude)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PanicEventLocationFragment.this.a(intent);
                        return true;
                    }

                });

                //set the zoom level when display
                CameraPosition.a_2 builder = new CameraPosition.a_2();
                builder.a(alertPosition);
                builder.c(12);
                CameraPosition cameraPosition = builder.a();
                googleMap.a(b_2.a(cameraPosition));

                //Verify if the app has permission to access the location feature
                if (android.support.v4.content.a_2.a(d(), Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (android.support.v4.app.c_2.a(d(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        showRetryDialog(PanicEventLocationFragment.this.a(R.string.fine_location_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Retrying sends the same request code, so the result is handled
                                // by the same case.
                                PanicEventLocationFragment.this.a(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
                            }
                        });
                    } else {
                        PanicEventLocationFragment.this.a(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                requestCode);
                    }
                    // Returns without calling googleMap.b(true). The permission result handler
                    // only updates fullscreenAdFlag and does not call it either.
                    return;
                } else {
                    CommonUtilities.fullscreenAdFlag = true;
                    googleMap.b(true);
                }

            }
        });

        return view;
    }

    //Response for permission verification result
    @Override
    public void a(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // This is the method parameter, which hides the field of the same name.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    CommonUtilities.fullscreenAdFlag = true;
                } else {

                    CommonUtilities.fullscreenAdFlag = false;
                }
                return;
            }
            default:
                super.a(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        progressDialog = new ProgressDialog(d());
        //Get session
        sessionManager = new SessionManager(d().getApplicationContext());
        sessionManager.a();

        //Get the values from the session
        HashMap<String, String> user = sessionManager.b();
        // HashMap.get gives null for a missing key, which replaces the "" defaults.
        Token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        //get argument passed from fragment
        Bundle bundle = this.i();

        // Without arguments, location, latitude and longitude stay null, so the map falls back to
        // 0,0.
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");

            //Get data
            location = bundle.getString("Location");
            latitude = bundle.getString("Latitude");
            longitude = bundle.getString("Longitude");

            Log.d("PanicEventLocationFragment", "bundle: " + bundle + fragmentFrom);
        }
    }
}
