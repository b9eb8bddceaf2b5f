package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps BitmapDescriptor: a default marker of the given hue.
 */
public class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
