/*
 * Binds one RecyclerView cell per forecast hour, showing an icon, a rounded temperature and a
 * clock time. RecyclerView's onCreateViewHolder and onBindViewHolder delegate to the public
 * createHolder and bindHolder, so inflating and binding each live in one method. Each bound cell
 * forwards taps to the ClickCallback and touch events, tagged with the bound position, to the
 * ScreenStateListener; bindHolder checks both for null before calling. The second constructor adds
 * a flag that hides the temperature and degree symbol.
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

import java.util.ArrayList;

public class HourViewAdapter extends RecyclerView.Adapter {
    protected Context context;
    private ArrayList<DataHour> hours;
    private ClickCallback clickListener;
    private ScreenStateListener touchListener;
    private int timeFormat = 0;
    private boolean use12Hour;
    /**
     * Stays false unless the eight-argument constructor sets it; bindHolder toggles both the
     * temperature and degree views from it.
     */
    private boolean hideTemperature = false;

    private boolean useFahrenheit;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((HourViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public HourViewAdapter(
            Context context,
            ArrayList<DataHour> hours,
            int timeFormat,
            boolean useFahrenheit,
            boolean use12Hour,
            ClickCallback clickListener,
            ScreenStateListener touchListener) {
        this.context = context;
        this.timeFormat = timeFormat;
        this.hours = hours;
        this.use12Hour = use12Hour;
        this.useFahrenheit = useFahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
    }

    public HourViewAdapter(
            Context context,
            ArrayList<DataHour> hours,
            int timeFormat,
            boolean useFahrenheit,
            boolean use12Hour,
            ClickCallback clickListener,
            ScreenStateListener touchListener,
            boolean hideTemperature
    ) {
        this.context = context;
        this.timeFormat = timeFormat;
        this.hours = hours;
        this.use12Hour = use12Hour;
        this.useFahrenheit = useFahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
        this.hideTemperature = hideTemperature;
    }

    public HourViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but without attaching lets the parent's layout params apply
        // while RecyclerView attaches the view itself.
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_hour_view, parent, false);
        return new HourViewHolder(view);
    }

    public void bindHolder(final HourViewHolder holder, final int position) {
        final DataHour item = hours.get(position);
        holder.iconImage.setImageResource(WeatherUtils.getMinIconRes(item.getIcon()));
        // Same unit rule as the day list: when useFahrenheit is false the value goes through
        // fahrenheitToCelsius.
        if (useFahrenheit) {
            holder.temperatureText.setText(String.valueOf(Math.round(item.getTemperature())));
        } else {
            holder.temperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.getTemperature()))));
        }
        // Both branches set visibility explicitly because a recycled holder keeps the visibility
        // from its previous bind.
        if (hideTemperature) {
            holder.temperatureText.setVisibility(View.GONE);
            holder.degreeText.setVisibility(View.GONE);
        } else {
            holder.temperatureText.setVisibility(View.VISIBLE);
            holder.degreeText.setVisibility(View.VISIBLE);
        }
        // The 24-hour pattern gives text such as 15:00; the 12-hour pattern adds a marker, and any
        // literal dots are removed, so a marker rendered as p.m. becomes pm.
        if (!use12Hour) {
            holder.timeText.setText(DateUtils.formatDateTime(item.getTime() * 1000L, timeFormat, "HH:mm"));
        } else {
            holder.timeText.setText(DateUtils.formatDateTime(item.getTime() * 1000L, timeFormat, "hh:mm a").replaceAll("\\.", ""));
        }
        // Listeners are attached anew on each bind so the closures see this bind's item and
        // position; onViewClick always receives false here.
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
                if (touchListener != null) {
                    touchListener.onViewTouch(view, position);
                }
                // Returning false leaves the touch unconsumed, so the click listener set above
                // still receives the tap.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    /**
     * Looks up its views once, when created; containerLayout and degreeText are private but
     * reachable from bindHolder because the holder is an inner class of the adapter.
     */
    public class HourViewHolder extends RecyclerView.ViewHolder {

        public TextView timeText, temperatureText;
        public ImageView iconImage;
        private LinearLayout containerLayout;
        private TextView degreeText;

        public HourViewHolder(View view) {
            super(view);
            timeText = view.findViewById(R.id.tvHourItem);
            temperatureText = view.findViewById(R.id.tvTemperature);
            iconImage = view.findViewById(R.id.ivIconHourly);
            containerLayout = view.findViewById(R.id.ll_hour);
            degreeText = view.findViewById(R.id.degree_symbol);
        }
    }
}
