// Stand-in for MPAndroidChart 3.0's AxisBase: grid and axis lines, and a fixed range when one is set.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    protected boolean drawGridLines = true;
    protected boolean drawAxisLine = true;
    protected boolean granularityEnabled;
    protected boolean customAxisMin;
    protected boolean customAxisMax;
    protected float axisMinimum;
    protected float axisMaximum;

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public void setGranularityEnabled(boolean enabled) {
        this.granularityEnabled = enabled;
    }

    public void setAxisMinimum(float min) {
        customAxisMin = true;
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        customAxisMax = true;
        axisMaximum = max;
    }

    /** The fixed minimum, or dataMin when none is set. */
    public float getAxisMinimum(float dataMin) {
        return customAxisMin ? axisMinimum : dataMin;
    }

    /** The fixed maximum, or dataMax when none is set. */
    public float getAxisMaximum(float dataMax) {
        return customAxisMax ? axisMaximum : dataMax;
    }
}
