package com.pelranor.local.weather.report.weather.radar.models.weather;

/** One hour of a forecast answer's hourly.data: the same fields as the current conditions (Gson; JSON names). */
public class DataHour extends Currently {
}
