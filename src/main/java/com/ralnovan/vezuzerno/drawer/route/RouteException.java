package com.ralnovan.vezuzerno.drawer.route;

/**
 * Failure of a route request; the message says what went wrong.
 */
public class RouteException extends Exception {

    public RouteException(String message) {
        super(message);
    }
}
