package com.ixririx.pruksa.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.merchant_getset.Storegetset;

import java.util.HashMap;

/**
 * Map of the nearby stores last loaded by ExploreFragment, one marker each; tapping a marker opens
 * the store's details.
 */
public class ActivityMap extends AppCompatActivity implements OnMapReadyCallback {

    private HashMap<Marker, Storegetset> markerStores = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_action_navigation_previous_item);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MapFragment fragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment);
        fragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (ExploreFragment.stores == null) {
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLng last = null;
        for (Storegetset store : ExploreFragment.stores) {
            LatLng position;
            try {
                position = new LatLng(Double.parseDouble(store.getLatitude()), Double.parseDouble(store.getLongitude()));
            } catch (NumberFormatException | NullPointerException e) {
                // A store without a location gets no marker
                continue;
            }
            Marker marker = googleMap.addMarker(new MarkerOptions().position(position).title(store.getName()));
            markerStores.put(marker, store);
            builder.include(position);
            last = position;
        }
        if (markerStores.size() == 1) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(last, 15.0f));
        } else if (markerStores.size() > 1) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), metrics.widthPixels, metrics.heightPixels, 100));
        }

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Storegetset store = markerStores.get(marker);
                if (store == null) {
                    return false;
                }
                Intent intent = new Intent(ActivityMap.this, ActivityStoreDetails.class);
                intent.putExtra("storeid", "" + store.getStoreId());
                intent.putExtra("name", "" + store.getName());
                intent.putExtra("distance", "" + store.getDistance());
                startActivity(intent);
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
