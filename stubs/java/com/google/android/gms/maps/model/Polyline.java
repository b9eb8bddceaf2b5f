package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

/**
 * Stand-in for the Maps Polyline: a line the map keeps.
 */
public class Polyline {

    private final GoogleMap map;
    private final PolylineOptions options;

    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        this.options = options;
    }

    public void remove() {
        map.getPolylines().remove(this);
    }

    /**
     * This is the options' live list; Maps returns a copy.
     */
    public List<LatLng> getPoints() {
        return options.points;
    }
}
