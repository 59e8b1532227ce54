/*
 * The top-level object Gson fills from a forecast reply, with Currently, Hourly and Daily nested
 * in it. Only updatedTime and addressFormatted have setters, so every other field is set only by
 * parsing.
 */
package com.pelranor.local.weather.report.weather.radar.models.weather;

import java.io.Serializable;

/** A forecast answer (Gson; JSON names) plus the app's own updatedTime and addressFormatted. */
public class WeatherEntity implements Serializable {
    /**
     * Coordinates are Strings, so numeric JSON values arrive as text and callers must parse them
     * before doing arithmetic.
     */
    private String latitude;
    private String longitude;
    private String timezone;
    private String offset;
    /**
     * currently, hourly and daily are null when the reply lacks that block, so callers check them
     * before reading getData.
     */
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    /**
     * Stays 0 until setUpdatedTime is called, so 0 means no update time has been recorded on this
     * object.
     */
    private long updatedTime;
    private String addressFormatted;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }
}
