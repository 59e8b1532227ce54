/*
 * Saves and reads an int position under the "POSITION" key through PreferenceHelper, so both
 * methods share one stored value.
 */
package com.pelranor.local.weather.report.weather.radar.models;

import android.content.Context;

import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;

public class LocationPreferenceHelper {
    public void setLocationPosition(int position, Context context){
        PreferenceHelper.saveIntSPR("POSITION", position, context);
    }
    /**
     * The result when nothing was saved yet depends on PreferenceHelper.getIntSPR.
     */
    public int getLocationPosition(Context context){
        return PreferenceHelper.getIntSPR("POSITION", context);
    }
}
