// Stand-in for MPAndroidChart 3.0's XAxis.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
