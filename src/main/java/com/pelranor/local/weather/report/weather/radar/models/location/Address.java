/*
 * Serializable record for one location entry: formatted text, geometry and numeric id, plus flags
 * marking an ad slot or the current-position entry, with country and city kept as public fields
 * that default to empty strings.
 */
package com.pelranor.local.weather.report.weather.radar.models.location;

import java.io.Serializable;

public class Address implements Serializable {

    private int id;
    private String formatted_address;
    private Geometry geometry;
    private boolean isAdView = false;
    public boolean isCurrentAddress = false;
    public String country = "";
    public String city = "";

    public Address() {
    }

    /**
     * Builds an entry from only its text and ad flag; id stays 0 and geometry stays null until
     * set.
     */
    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
