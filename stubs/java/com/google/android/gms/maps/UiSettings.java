package com.google.android.gms.maps;

/**
 * Stand-in for the Maps UiSettings: the two switches the app turns on. Nothing is drawn, so they
 * change nothing.
 */
public class UiSettings {

    // zoom controls
    public void a(boolean enabled) {
    }

    // compass
    public void b(boolean enabled) {
    }
}
