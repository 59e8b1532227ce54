/*
 * Formats chart values as whole numbers with a superscript mark: Math.round turns 21.6 into 22,
 * shown as "22ᵒ" on Lollipop (API 21) and later and as plain "22" on older versions.
 */
package com.pelranor.local.weather.report.weather.radar.custom;

import android.content.Context;
import android.os.Build;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class SuperscriptValueFormatter implements IValueFormatter {

    private Context context;

    public SuperscriptValueFormatter(Context context) {
        this.context = context;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        StringBuilder sbDeg = new StringBuilder();
        sbDeg.append(Math.round(value));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sbDeg.append("ᵒ");
        }
        return sbDeg.toString().trim();
    }
}
