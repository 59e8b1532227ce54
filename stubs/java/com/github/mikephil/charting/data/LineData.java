// Stand-in for MPAndroidChart 3.0's LineData: the data sets a LineChart draws, with settings for all of them.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;

    public LineData(ILineDataSet... dataSets) {
        this(Arrays.asList(dataSets));
    }

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = new ArrayList<>(dataSets);
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return index < 0 || index >= dataSets.size() ? null : dataSets.get(index);
    }

    public void setValueTextColor(int color) {
        for (ILineDataSet set : dataSets) {
            ((LineDataSet) set).setValueTextColor(color);
        }
    }

    public void setValueTextSize(float size) {
        for (ILineDataSet set : dataSets) {
            ((LineDataSet) set).setValueTextSize(size);
        }
    }

    public void setHighlightEnabled(boolean enabled) {
        for (ILineDataSet set : dataSets) {
            ((LineDataSet) set).setHighlightEnabled(enabled);
        }
    }

    /** Nothing is cached from the entries: the chart reads them when it draws. */
    public void notifyDataChanged() {
    }
}
