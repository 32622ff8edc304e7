package com.ixririx.pruksa;

import android.app.Application;
import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoding service: every Geocoder the app creates answers with the places a test
 * made known within about 10 km of the asked point (Robolectric's own shadow answers only on the
 * instance a test holds). Every test uses it (robolectric.properties).
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    private static final List<Address> places = new ArrayList<>();
    private static Application owner;

    /** Makes the places known to the running application's geocoder. */
    public static void knows(Address... known) {
        if (owner != RuntimeEnvironment.getApplication()) places.clear();
        owner = RuntimeEnvironment.getApplication();
        places.addAll(List.of(known));
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> near = new ArrayList<>();
        if (owner != RuntimeEnvironment.getApplication()) return near;
        for (Address a : places) {
            if (Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude) < 0.1) near.add(a);
        }
        return near.subList(0, Math.min(maxResults, near.size()));
    }
}
