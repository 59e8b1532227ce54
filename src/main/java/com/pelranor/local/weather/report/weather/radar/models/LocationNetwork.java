/*
 * Holds the fields Gson fills from the IP-location reply; any key missing from the reply leaves a
 * null string or a 0 coordinate.
 */
package com.pelranor.local.weather.report.weather.radar.models;

/** The IP-location service's answer (Gson; JSON names). */
public class LocationNetwork {
    private String city;
    private String country;
    /**
     * Public, with no getter, unlike the other fields, so callers read it directly.
     */
    public String country_code;
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
