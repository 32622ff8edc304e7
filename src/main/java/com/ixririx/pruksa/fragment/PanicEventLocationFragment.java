/*
 * Shows one alert location as a marker on an embedded Google map, with its text beneath. onCreate
 * reads session details and the location, latitude and longitude strings from the fragment
 * arguments; onCreateView then binds the views, starts the MapView and, once the map is ready,
 * places the marker, centres the camera and asks for fine location permission. The lifecycle
 * overrides forward each event to the MapView, which is assigned in onCreateView.
 * onRequestPermissionsResult turns on the my-location layer when permission arrives and records
 * the outcome in CommonUtilities.myLocationLayerEnabled.
 */
package com.ixririx.pruksa.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.HashMap;

public class PanicEventLocationFragment extends Fragment {
    //Properties declaration
    private TextView locationView, hostNameView;
    private ImageButton backButton;
    ProgressDialog progressDialog;
    private SessionManager sessionManager;
    RequestParams helper = new RequestParams();
    /**
     * Empty defaults are replaced in onCreate by session values; HashMap.get gives null for any
     * key the session map lacks.
     */
    private String Token = "", userId = "", userType = "";
    /**
     * Filled only from fragment arguments in onCreate; they stay null when no arguments were
     * passed.
     */
    private String fragmentFrom, location, latitude, longitude;
    private String companyId;
    private String condoId;
    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Tags the permission request so onRequestPermissionsResult can pick it out in its case 1
     * branch.
     */
    private final int requestCode = 1;

    private void showRetryDialog(String msg, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg)
                .setPositiveButton("I'm sure", null)
                .setNegativeButton("Retry", listener)
                .create().show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        //Initial set, calling all objects
        View view = inflater.inflate(R.layout.fragment_panic_event_location, container, false);

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        mapView = (MapView) view.findViewById(R.id.mv_location);
        locationView = (TextView) view.findViewById(R.id.tv_location);

        //Initial set all TextView to display correct text
        hostNameView.setText(getResources().getString(R.string.txt_location));
        locationView.setText(location);

        //Pop back to last screen
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // The MapView must get onCreate with the saved state before getMapAsync; it is resumed
        // here as well as in the onResume override.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        try {
            // A failure here is only printed, so map setup goes on regardless.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Initial google map for display only
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                googleMap = mMap;

                // Both coordinates start at 0.0 and each keeps that value if its own parse fails.
                Double passLatitude = 0.0,passLongitude = 0.0;

                // A null or non-numeric string throws inside this try; for example latitude
                // "13.75" with longitude "abc" yields a marker at (13.75, 0.0), and missing
                // arguments yield (0.0, 0.0).
                try {
                    passLatitude = Double.parseDouble(latitude);
                    passLongitude = Double.parseDouble(longitude);

                } catch (Exception e) {
                    Log.d("PanicEventLocationFragment", "Error :" + e.getMessage());
                }

                final LatLng alertPosition = new LatLng(passLatitude.doubleValue(), passLongitude.doubleValue());

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(alertPosition);
                markerOptions.title("Location");
                googleMap.addMarker(markerOptions);

                //Open the location in a map app when the marker is clicked
                final Double finalPassLatitude = passLatitude;
                final Double finalPassLongitude = passLongitude;
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                        // With 13.75 and 100.5 the URI reads "geo:13.75,100.5?q=13.75,100.5"; the
                        // q part asks the map app to drop a pin there rather than only centre on
                        // it.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("geo:" + String.valueOf(finalPassLatitude) + "," + String.valueOf(finalPassLongitude) + "?q=" + String.valueOf(finalPassLatitude) + "," + String.valueOf(finalPassLongitude)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PanicEventLocationFragment.this.startActivity(intent);
                        // Returning true consumes the click, so the map's default behaviour of
                        // centring and showing the "Location" info window does not run.
                        return true;
                    }

                });

                //set the zoom level when display
                CameraPosition.Builder builder = new CameraPosition.Builder();
                builder.target(alertPosition);
                // Zoom 12 frames a city-sized area around the marker.
                builder.zoom(12);
                CameraPosition cameraPosition = builder.build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                //Verify if the app has permission to access the location feature
                if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // True when the user denied the permission before, so a dialog is shown first
                    // and the request is only repeated if they choose Retry.
                    if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        showRetryDialog(PanicEventLocationFragment.this.getString(R.string.fine_location_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                PanicEventLocationFragment.this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
                            }
                        });
                    } else {
                        PanicEventLocationFragment.this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                requestCode);
                    }
                    // Returns without calling googleMap.setMyLocationEnabled(true). The permission result handler
                    // enables the location layer once the permission is granted.
                    return;
                } else {
                    // Permission was already granted, so the layer is switched on at once and the
                    // class-level flag records it.
                    CommonUtilities.myLocationLayerEnabled = true;
                    googleMap.setMyLocationEnabled(true);
                }

            }
        });

        return view;
    }

    //Response for permission verification result
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only the code used by this fragment, 1, is handled; any other code goes to the
        // superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    CommonUtilities.myLocationLayerEnabled = true;
                    // googleMap is only assigned in onMapReady, so the layer is enabled only when
                    // the map already exists.
                    if (googleMap != null) {
                        googleMap.setMyLocationEnabled(true);
                    }
                } else {

                    // Denial and a cancelled request with empty results both clear the flag.
                    CommonUtilities.myLocationLayerEnabled = false;
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        //Get session
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // The session check runs before any user details are read.
        sessionManager.redirectToLogin();

        //Get the values from the session
        HashMap<String, String> user = sessionManager.getUserDetails();
        // Keys are looked up by the lowercase names the session map uses; a missing key leaves the
        // field null.
        Token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        //get argument passed from fragment
        Bundle bundle = this.getArguments();

        // Without arguments, location text stays empty and the marker falls back to (0.0, 0.0)
        // through the caught parse exception.
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");

            //Get data
            location = bundle.getString("Location");
            latitude = bundle.getString("Latitude");
            longitude = bundle.getString("Longitude");

            // Logs the bundle followed directly by fragmentFrom with no separator.
            Log.d("PanicEventLocationFragment", "bundle: " + bundle + fragmentFrom);
        }
    }
}
