package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps MarkerOptions under its obfuscated name.
 */
public class f extends MarkerOptions {

    public f a(LatLng position) {
        position(position);
        return this;
    }

    @Override
    public f a(String title) {
        super.a(title);
        return this;
    }

    @Override
    public f b(String snippet) {
        super.b(snippet);
        return this;
    }

    public f a(BitmapDescriptor icon) {
        icon(icon);
        return this;
    }
}
