package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps Marker under its obfuscated name.
 */
public abstract class e {

    // snippet
    public abstract String b();
}
