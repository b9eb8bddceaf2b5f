package com.google.android.gms.maps.model;

import com.google.android.gms.maps.c;

/**
 * Stand-in for the Maps Marker: a marker the map keeps, with its id and options.
 */
public class Marker extends e {

    private final c map;
    private final String id;
    private final MarkerOptions options;

    public Marker(c map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.options = options;
    }

    // id
    public String a() {
        return id;
    }

    @Override
    public String b() {
        return options.snippet;
    }

    // showInfoWindow
    public void c() {
        map.showInfoWindow(this);
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }
}
