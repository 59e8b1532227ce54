/*
 * Holds one bar's progress with its min and max values for a chart.
 */
package com.pelranor.local.weather.report.weather.radar.models;

public class BarChartItem {
    public int progress = 0;
    /**
     * The constructor never sets this, so it stays 0 unless assigned directly.
     */
    public int progressMax = 0;
    public int min= 0;
    public int max= 0;

    public BarChartItem(int progress, int min, int max){
        this.progress = progress;
        this.min = min;
        this.max = max;
    }
}
