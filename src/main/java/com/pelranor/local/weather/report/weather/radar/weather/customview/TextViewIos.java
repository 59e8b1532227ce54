package com.pelranor.local.weather.report.weather.radar.weather.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in a thin sans-serif face, for large figures such as the temperature.
 */
public class TextViewIos extends TextView {

    public TextViewIos(Context context) {
        this(context, null);
    }

    public TextViewIos(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }
}
