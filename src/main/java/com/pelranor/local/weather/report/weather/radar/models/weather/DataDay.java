/*
 * Holds one day's values that Gson fills from a forecast reply. They are read only through the
 * getters, and absent keys leave 0 or null. The order of days comes from the daily.data array that
 * holds these objects; nothing here sorts or checks them.
 */
package com.pelranor.local.weather.report.weather.radar.models.weather;

import java.io.Serializable;

/** One day of a forecast answer's daily.data (Gson; JSON names). */
public class DataDay implements Serializable {
    private long time;
    private String icon;
    private long sunriseTime;
    private long sunsetTime;
    private double precipIntensity;
    private double precipProbability;
    /**
     * Null when the reply has no such key, unlike the numeric fields, which fall back to 0.
     */
    private String precipType;
    /**
     * Only the maximum has an apparent counterpart here; Gson ignores JSON keys with no matching
     * field, so any other apparent-temperature value in the reply is dropped.
     */
    private double temperatureMin;
    private double temperatureMax;
    private double apparentTemperatureMax;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    /**
     * A String, unlike the numeric fields, so a numeric JSON value arrives as text that callers
     * must parse.
     */
    private String uvIndex;

    public long getTime() {
        return time;
    }

    public String getIcon() {
        return icon;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public String getUvIndex() {
        return uvIndex;
    }
}
