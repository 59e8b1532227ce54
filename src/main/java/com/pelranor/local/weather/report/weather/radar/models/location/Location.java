/*
 * Holds a latitude and longitude pair, filled either by Gson from a geocoding reply or by the
 * constructor; nothing changes it afterwards.
 */
package com.pelranor.local.weather.report.weather.radar.models.location;

import java.io.Serializable;

/** A point (Gson names "lat", "lng"). */
public class Location implements Serializable {
    private double lat;
    private double lng;

    /**
     * Coordinates are stored as given, with no range check.
     */
    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
