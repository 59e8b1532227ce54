// Stand-in for MPAndroidChart 3.0's ILineDataSet: the type a LineData holds (here always a LineDataSet).
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
