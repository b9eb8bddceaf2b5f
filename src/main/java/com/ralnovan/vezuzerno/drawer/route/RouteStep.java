package com.ralnovan.vezuzerno.drawer.route;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * One route found: its line on the map and the distance and duration texts of its first leg.
 */
public class RouteStep {
    private final List<LatLng> points;
    private final String distanceText;
    private final String durationText;

    public RouteStep(List<LatLng> points, String distanceText, String durationText) {
        this.points = points;
        this.distanceText = distanceText;
        this.durationText = durationText;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public String getDistanceText() {
        return distanceText;
    }

    public String getDurationText() {
        return durationText;
    }
}
