package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Maps PolylineOptions: colour, width and points of a new line.
 */
public class PolylineOptions {

    final List<LatLng> points = new ArrayList<>();
    int color = 0xFF000000;
    float width = 10f;

    // color
    public PolylineOptions a(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions color(int color) {
        return a(color);
    }

    // width
    public PolylineOptions a(float width) {
        this.width = width;
        return this;
    }

    // addAll
    public PolylineOptions a(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }
}
