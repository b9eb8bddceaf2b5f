package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Maps PolylineOptions: the points of a new line. Nothing is drawn, so its colour
 * and width are not kept.
 */
public class PolylineOptions {

    final List<LatLng> points = new ArrayList<>();

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }
}
