package com.google.android.gms.maps;

/**
 * Stand-in for the Maps UiSettings: keeps the two switches the app turns on.
 */
public class UiSettings {

    private boolean zoomControls;
    private boolean compass;

    public void a(boolean enabled) {
        zoomControls = enabled;
    }

    public void b(boolean enabled) {
        compass = enabled;
    }
}
