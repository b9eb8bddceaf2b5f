package com.google.android.gms.maps;

/**
 * Stand-in for the Maps OnMapReadyCallback under its obfuscated name.
 */
public interface e {
    void a(c googleMap);
}
