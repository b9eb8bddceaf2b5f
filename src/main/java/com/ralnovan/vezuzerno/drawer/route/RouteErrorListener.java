package com.ralnovan.vezuzerno.drawer.route;

/**
 * Failure of a route request; the message says what went wrong.
 */
public class RouteErrorListener extends Exception {

    public RouteErrorListener(String message) {
        super(message);
    }
}
