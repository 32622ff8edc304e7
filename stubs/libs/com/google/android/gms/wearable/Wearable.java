// Stand-in for Google Play services' Wearable entry point (play-services-wearable at this API is not
// served on Maven Central).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
    public static final Api API = new Api("Wearable.API");
    public static final NodeApi NodeApi = new NodeApi();

    private Wearable() {
    }
}
