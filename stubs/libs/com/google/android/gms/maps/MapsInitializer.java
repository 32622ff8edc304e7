// Stand-in for Google Play services' MapsInitializer (play-services-maps is not served on Maven
// Central): there is nothing to initialise, so it reports success (ConnectionResult.SUCCESS = 0).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return 0;
    }
}
