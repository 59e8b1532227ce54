/*
 * Holds a minimum and maximum temperature pair as public integers set by the constructor.
 */
package com.pelranor.local.weather.report.weather.radar.models.radar;

public class RadarModel {
    public int minTemperature;
    public int maxTemperature;

    public RadarModel(int minTemperature, int maxTemperature) {
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
    }
}
