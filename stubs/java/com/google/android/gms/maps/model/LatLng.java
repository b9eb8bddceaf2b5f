package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps LatLng; a and b are the obfuscated names of latitude and longitude.
 */
public class LatLng {

    public final double latitude;
    public final double longitude;
    public final double a;
    public final double b;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.a = latitude;
        this.b = longitude;
    }
}
