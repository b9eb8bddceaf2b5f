package com.google.android.gms.maps;

/**
 * Stand-in for the Maps UiSettings: the two switches the app turns on. Nothing is drawn, so they
 * change nothing.
 */
public class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
