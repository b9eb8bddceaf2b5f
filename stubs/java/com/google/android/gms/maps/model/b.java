package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps BitmapDescriptorFactory under its obfuscated name.
 */
public class b {

    // defaultMarker
    public static BitmapDescriptor a(float hue) {
        return BitmapDescriptorFactory.defaultMarker(hue);
    }
}
