/*
 * Lists days vertically with a day name, a weather icon, and min and max temperatures. Stored
 * temperatures are treated as Fahrenheit and converted to Celsius when useFahrenheit is false. Tap
 * handling is split between two optional listeners: the whole row reports to the header callback,
 * while the day name reports its position to the item listener and is underlined only when that
 * listener exists.
 */
package com.pelranor.local.weather.report.weather.radar.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.models.weather.DataDay;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.pelranor.local.weather.report.weather.radar.weather.AddressItemListener;
import com.pelranor.local.weather.report.weather.radar.weather.ClickCallback;

import java.util.ArrayList;

public class DayListAdapter extends RecyclerView.Adapter<DayListAdapter.DayViewHolder> {

    /**
     * Used to look up localized day names through WeatherUtils.getDayName.
     */
    protected Context context;

    private ArrayList<DataDay> days;
    private ClickCallback headerClickListener;
    private AddressItemListener itemClickListener;
    private String timeZone;
    /**
     * Fixed at construction, so switching units needs a new adapter.
     */
    private boolean useFahrenheit;

    public DayListAdapter(Context context, ArrayList<DataDay> days, String timeZone, boolean
            useFahrenheit, ClickCallback headerClickListener, AddressItemListener itemClickListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.useFahrenheit = useFahrenheit;
        this.headerClickListener = headerClickListener;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_day, parent, false);
        return new DayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, final int position) {
        DataDay day = days.get(position);

        /* day string */
        String dayString = WeatherUtils.getDayName(day.getTime(), timeZone, this.context);
        // The day name is wrapped in an underline tag only when an item listener is set; otherwise
        // it is shown as plain text.
        if (itemClickListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // API 24 and later need the two-argument overload, in the legacy mode.
                holder.dayText.setText(Html.fromHtml("<u>" + dayString + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                // The single-argument overload is used below API 24.
                holder.dayText.setText(Html.fromHtml("<u>" + dayString + "</u>"));
            }
        } else {
            holder.dayText.setText(dayString);
        }

        holder.iconImage.setImageResource(WeatherUtils.getMinIconRes(day.getIcon()));

        // These rounded values only decide the zero padding; the text rounds the same values
        // again, so the two agree.
        long maxDegrees = Math.round(day.getTemperatureMax());
        long minDegrees = Math.round(day.getTemperatureMin());
        long maxCelsiusDegrees = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()));
        long minCelsiusDegrees = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()));

        // Values from 0 to 9 get a leading zero, so 7 shows as "07"; 10 and above and every
        // negative value are shown as they are, so -3 stays "-3".
        if (this.useFahrenheit) {
            if (minDegrees < 10 && minDegrees >= 0) {
                holder.minTempText.setText("0" + Math.round(day.getTemperatureMin()));
            } else {
                holder.minTempText.setText("" + Math.round(day.getTemperatureMin()));
            }

            if (maxDegrees < 10 && maxDegrees >= 0) {
                holder.maxTempText.setText("0" + Math.round(day.getTemperatureMax()));
            } else {
                holder.maxTempText.setText("" + Math.round(day.getTemperatureMax()));
            }
        } else {
            // The same padding rule is applied after conversion; a converted value of 7.6 rounds
            // to 8 and shows as "08".
            if (maxCelsiusDegrees < 10 && maxCelsiusDegrees >= 0) {
                holder.maxTempText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            } else {
                holder.maxTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            }

            if (minCelsiusDegrees < 10 && minCelsiusDegrees >= 0) {
                holder.minTempText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            } else {
                holder.minTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            }
        }

        // Row taps report to the header callback with false and carry no position.
        holder.dayContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (headerClickListener != null) {
                    headerClickListener.onViewClick(view, false);
                }
            }
        });

        // Taps on the day name go to the item listener with the bound position and false; with no
        // item listener set they do nothing.
        holder.dayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClicked(v, position, false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    public class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText, minTempText, maxTempText;
        public ImageView iconImage;
        public RelativeLayout dayContainer;

        public DayViewHolder(View view) {
            super(view);
            dayText = view.findViewById(R.id.tvDayItem);
            minTempText = view.findViewById(R.id.tvMinTemperature);
            maxTempText = view.findViewById(R.id.tvMaxTemperature);
            iconImage = view.findViewById(R.id.ivIconDay);
            dayContainer = view.findViewById(R.id.rl_day);
        }
    }
}
