// Stand-in for Google Play services' BitmapDescriptorFactory (play-services-maps is not served on
// Maven Central).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
