// Stand-in for Google Play services' BitmapDescriptor (play-services-maps is not served on Maven
// Central): a marker icon, here only the hue of a default marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
