// Stand-in for MPAndroidChart 3.0's Description: the chart's caption.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
