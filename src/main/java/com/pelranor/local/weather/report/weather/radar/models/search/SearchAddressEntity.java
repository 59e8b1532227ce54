/*
 * Serializable search match holding a place name, country name and coordinates, which default to
 * 0.
 */
package com.pelranor.local.weather.report.weather.radar.models.search;

import java.io.Serializable;

public class SearchAddressEntity implements Serializable{
    public String address_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
}
