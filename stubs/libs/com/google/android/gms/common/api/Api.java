// Stand-in for Google Play services' Api (play-services-base at this API is not served on Maven
// Central): names an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
