// Stand-in for MPAndroidChart 3.0's YAxis: a value axis, left or right, each data set plotted against one.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {LEFT, RIGHT}

    private boolean drawZeroLine;

    public void setDrawZeroLine(boolean enabled) {
        this.drawZeroLine = enabled;
    }
}
