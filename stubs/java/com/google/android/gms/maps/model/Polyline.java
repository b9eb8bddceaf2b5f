package com.google.android.gms.maps.model;

import com.google.android.gms.maps.c;

import java.util.List;

/**
 * Stand-in for the Maps Polyline: a line the map keeps.
 */
public class Polyline {

    private final c map;
    private final PolylineOptions options;

    public Polyline(c map, PolylineOptions options) {
        this.map = map;
        this.options = options;
    }

    // remove
    public void a() {
        map.getPolylines().remove(this);
    }

    public List<LatLng> getPoints() {
        return options.points;
    }
}
