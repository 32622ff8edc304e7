// Stand-in for Google Play services' Mobile Vision Barcode (play-services-vision is not served on
// Maven Central).
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    public String rawValue;
}
