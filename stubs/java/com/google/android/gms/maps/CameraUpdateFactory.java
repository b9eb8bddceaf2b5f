package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Maps CameraUpdateFactory.
 */
public class CameraUpdateFactory {

    /**
     * The zoom is dropped in this stub; Maps applies it.
     */
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target);
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(target);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null);
    }
}
