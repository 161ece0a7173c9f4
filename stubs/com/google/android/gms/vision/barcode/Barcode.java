// Stand-in for Google Play services vision's Barcode (play-services-vision is not served here):
// only the members RecibirNums uses. rawValue holds the decoded text.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    public String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}
