package com.ralnovan.vezuzerno.drawer.route.model;

/**
 * How the route is travelled; the lower-case name is the "mode" the directions service takes.
 */
public enum TravelMode {
    DRIVING
}
