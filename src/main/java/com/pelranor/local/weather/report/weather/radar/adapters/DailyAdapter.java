/*
 * Fills a row of daily forecast cells, each showing a short weekday name in the given time zone, a
 * weather icon, and a rain or snow chance. Taps on a day go to an optional listener with the day's
 * position. Day times are epoch seconds and are scaled to milliseconds before formatting.
 */
package com.pelranor.local.weather.report.weather.radar.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.models.weather.DataDay;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.pelranor.local.weather.report.weather.radar.weather.AddressItemListener;

import java.util.ArrayList;

public class DailyAdapter extends RecyclerView.Adapter<DailyAdapter.DailyViewHolder> {

    private Context context;
    private ArrayList<DataDay> days;
    /**
     * Zone id passed to WeatherUtils.formatDateTime, so weekday names are formatted for that zone.
     */
    private String timeZone;
    private AddressItemListener clickListener;

    public DailyAdapter(Context context, ArrayList<DataDay> days, String timeZone,
            AddressItemListener clickListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.clickListener = clickListener;
    }

    @Override
    public DailyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DailyViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_daily, parent, false));
    }

    @Override
    public void onBindViewHolder(DailyViewHolder holder, final int position) {
        DataDay day = days.get(position);

        /* day of week */
        holder.dayOfWeekText.setText(WeatherUtils.formatDateTime(day.getTime() * 1000L, timeZone, "EEE"));

        /* weather icon */
        int iconId = WeatherUtils.getMinIconRes(day.getIcon());
        holder.weatherIcon.setImageResource(iconId);

        try {
            // The probability is a fraction rounded to a whole percent, so 0.35 shows as "35%".
            holder.rainChanceText.setText(Math.round(day.getPrecipProbability() * 100.0) + "%");
            // The type match ignores case, so "Snow" and "snow" both pick the snow icon; a null or
            // any other type shows the rain icon.
            if (day.getPrecipType() != null && day.getPrecipType().toLowerCase().equals("snow")) {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            // Visibility is set back explicitly because a recycled holder may have been hidden by
            // an earlier bind.
            holder.rainChanceContainer.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Any exception while filling the chance hides the whole rain chance block for this
            // day.
            holder.rainChanceContainer.setVisibility(View.GONE);
        }

        holder.dayContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is optional, and with none set taps do nothing; otherwise it gets
                // the position captured at bind time and false.
                if (clickListener != null) {
                    clickListener.onItemClicked(view, position, false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    public class DailyViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout rainChanceContainer;
        public TextView dayOfWeekText, rainChanceText;
        public ImageView weatherIcon, rainChanceIcon;
        public RelativeLayout dayContainer;

        public DailyViewHolder(View view) {
            super(view);
            dayOfWeekText = view.findViewById(R.id.tv_day_of_week);
            weatherIcon = view.findViewById(R.id.iv_summary);
            dayContainer = view.findViewById(R.id.rl_day_of_week);

            rainChanceText = view.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = view.findViewById(R.id.ivIconRainChance);
            rainChanceContainer = view.findViewById(R.id.llRainChance);
        }
    }
}
