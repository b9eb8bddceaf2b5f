package com.ralnovan.vezuzerno.drawer;

/**
 * Dates and countries of a route, kept per map marker id.
 */
public class RouteInfo {
    public final String startDate;
    public final String endDate;
    public final String fromCountry;
    public final String toCountry;

    public RouteInfo(String startDate, String endDate, String fromCountry, String toCountry) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.fromCountry = fromCountry;
        this.toCountry = toCountry;
    }
}
