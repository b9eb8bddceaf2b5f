package com.ralnovan.vezuzerno.drawer.route;

import java.util.List;

/**
 * Gets the result of a route request on the main thread.
 */
public interface RouteListener {

    void onRouteStart();

    /**
     * One step per route found; index is the position of the shortest one.
     */
    void onRouteSuccess(List<RouteStep> steps, int index);

    void onRouteError(RouteException e);

    void onRouteCancelled();
}
