/*
 * An ImageView fixed to CENTER_CROP, so a picture set on it fills the whole view at its own aspect
 * ratio, cut evenly at the sides.
 */
package com.pelranor.local.weather.report.weather.radar.weather.kenburnsview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Full-screen background picture, cropped to fill the view.
 */
public class KenBurnsView extends ImageView {

    public KenBurnsView(Context context) {
        this(context, null);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }
}
