/*
 * Binds one RecyclerView cell per forecast hour, showing an icon, a precipitation-probability
 * percentage with a snow or rain marker, and the clock time. RecyclerView's callbacks delegate to
 * createHolder and bindHolder, and each bound cell forwards clicks to the ClickCallback and
 * touches, with the bound position, to the ScreenStateListener. The time label's width is set on
 * each bind to fit the 24-hour or 12-hour text.
 */
package com.pelranor.local.weather.report.weather.radar.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.models.weather.DataHour;
import com.pelranor.local.weather.report.weather.radar.util.DateUtils;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.pelranor.local.weather.report.weather.radar.weather.ClickCallback;
import com.pelranor.local.weather.report.weather.radar.weather.ScreenStateListener;
import com.utility.UtilsLib;

import java.util.ArrayList;

public class HourlyRainAdapter extends RecyclerView.Adapter {
    private ArrayList<DataHour> hours;
    private ClickCallback clickListener;
    private ScreenStateListener touchListener;
    protected Context context;
    private int timeFormat = 0;
    public int selectedPosition = 0;
    private boolean use12Hour, useFahrenheit;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((HourlyRainHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public HourlyRainAdapter(
            Context context, ArrayList<DataHour> hours, int timeFormat, boolean useFahrenheit,
            boolean use12Hour, ClickCallback clickListener, ScreenStateListener touchListener) {
        this.context = context;
        this.timeFormat = timeFormat;
        this.hours = hours;
        this.use12Hour = use12Hour;
        this.useFahrenheit = useFahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
    }

    public HourlyRainHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_hourly, parent, false);
        return new HourlyRainHolder(view);
    }

    public void bindHolder(HourlyRainHolder holder, final int position) {
        DataHour item = hours.get(position);
        holder.iconImage.setImageResource(WeatherUtils.getMinIconRes(item.getIcon()));
        // The fraction times 100 is rounded, so 0.456 shows 46%, and a snow type in any letter
        // case picks the snow drawable, otherwise rain. If any step throws, the whole chance block
        // is hidden rather than showing partial data; the success path sets it back to visible for
        // cells recycled after a failure.
        try {
            holder.rainChanceText.setText(Math.round(item.getPrecipProbability() * 100) + "%");
            if (null != item.getPrecipType() && item.getPrecipType().toLowerCase().equals("snow")) {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            holder.rainChanceLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            holder.rainChanceLayout.setVisibility(View.GONE);
        }

        // The current layout params are edited in place and then reassigned with setLayoutParams
        // so the new width takes effect; 50dp fits a time such as 15:00, and 70dp leaves room for
        // a 12-hour time with its marker.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.timeText.getLayoutParams();
        if (!use12Hour) {
            layoutParams.width = UtilsLib.convertDPtoPixel(context, 50);
            holder.timeText.setText(DateUtils.formatDateTime(item.getTime() * 1000L, timeFormat, "HH:mm"));
        } else {
            layoutParams.width = UtilsLib.convertDPtoPixel(context, 70);
            // The 12-hour text is lowercased and stripped of dots, so 03:00 PM becomes 03:00 pm
            // and p.m. becomes pm.
            holder.timeText.setText(DateUtils.formatDateTime(item.getTime() * 1000L, timeFormat, "hh:mm a").toLowerCase().replaceAll("\\.", ""));
        }
        holder.timeText.setLayoutParams(layoutParams);
        // Rebound on each bind so the closures refer to this bind's position; onViewClick always
        // receives false here.
        holder.containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onViewClick(v, false);
                }
            }
        });
        holder.containerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                touchListener.onViewTouch(view, position);
                // Returning false leaves the event unconsumed, so the click listener still fires
                // for the tap.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    /**
     * Holds the cell's views looked up once at creation; rainChanceLayout wraps the percentage and
     * its icon so bindHolder can show or hide them together.
     */
    public class HourlyRainHolder extends RecyclerView.ViewHolder {

        public TextView timeText;
        public ImageView iconImage;
        private LinearLayout containerLayout;
        public TextView rainChanceText;
        public LinearLayout rainChanceLayout;
        public ImageView rainChanceIcon;

        public HourlyRainHolder(View view) {
            super(view);
            timeText = view.findViewById(R.id.tvHourItem);
            iconImage = view.findViewById(R.id.ivIconHourly);
            rainChanceText = view.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = view.findViewById(R.id.ivIconRainChance);
            containerLayout = view.findViewById(R.id.ll_hour);
            rainChanceLayout = view.findViewById(R.id.llRainChance);
        }
    }
}
