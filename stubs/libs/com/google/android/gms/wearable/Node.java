// Stand-in for Google Play services' Wearable Node (play-services-wearable at this API is not served
// on Maven Central).
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
