/*
 * Serializable user preferences: time format, temperature and distance flags, lock screen and
 * notification switches, and three unit choices kept as ints.
 */
package com.pelranor.local.weather.report.weather.radar.models;

import java.io.Serializable;

public class Settings implements Serializable{
    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;
    public boolean isDistanceKm = true;

    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;

    public int precipitationUnit = 0;
    public int windSpeedUnit = 0;
    public int pressureUnit = 1;
}
