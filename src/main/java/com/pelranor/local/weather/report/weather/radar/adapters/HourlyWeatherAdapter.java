/*
 * Fills each row of a ListView with one hour of forecast data from a DataHour list. The
 * temperature unit comes from a constructor flag, while the wind speed, precipitation and pressure
 * units are read from preferences each time a row is bound. A preference change therefore shows on
 * the next bind without a new adapter. Raw values are shown as Fahrenheit, miles per hour and
 * inches and go through WeatherUtils when another unit is chosen. Times are formatted with the
 * stored offset, and ViewHolder caches each row's views in its tag so recycled rows skip the
 * lookups.
 */
package com.pelranor.local.weather.report.weather.radar.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.fragments.WeatherHomeFragment;
import com.pelranor.local.weather.report.weather.radar.models.weather.DataHour;
import com.pelranor.local.weather.report.weather.radar.util.DateUtils;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class HourlyWeatherAdapter extends BaseAdapter {

    /**
     * Kept as the given reference; getCount and getItem read it directly, so it must be non-null.
     */
    private ArrayList<DataHour> hours;

    private Activity activity;

    private boolean useFahrenheit;
    private boolean useKmDistance;

    private int timeZoneOffset = 0;
    private String timeZoneId = "";
    /**
     * Chooses between the HH:mm and hh:mm a patterns when formatting the hour.
     */
    private boolean use12HourClock;

    /**
     * Of the two time zone values, only timeZoneOffset is used by the time and date formatting
     * below.
     */
    public HourlyWeatherAdapter(Activity activity, ArrayList<DataHour> hours, String timeZoneId, int timeZoneOffset, boolean useFahrenheit, boolean useKmDistance, boolean use12HourClock) {
        this.activity = activity;
        this.hours = hours;
        this.timeZoneId = timeZoneId;
        this.timeZoneOffset = timeZoneOffset;
        this.useFahrenheit = useFahrenheit;
        this.useKmDistance = useKmDistance;
        this.use12HourClock = use12HourClock;
    }

    @Override
    public int getCount() {
        return hours.size();
    }

    @Override
    public Object getItem(int i) {
        return hours.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }


    /**
     * Every position reports type 0, so any convertView the list hands back is a row this adapter
     * inflated, carrying a ViewHolder tag.
     */
    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        View view = null;
        // A new row is inflated without a parent and all its views are looked up once; a reused
        // row just takes the cached holder from its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_list_details_wethear, null);

            viewHolder.timeHour = view.findViewById(R.id.tvTimeHour);
            viewHolder.dateText = view.findViewById(R.id.tvDateHourly);
            viewHolder.humidity = view.findViewById(R.id.tvHumidity);
            viewHolder.precipitation = view.findViewById(R.id.tvPrecipitation);
            viewHolder.windSpeed = view.findViewById(R.id.tvWidSpeed);
            viewHolder.precipProbability = view.findViewById(R.id.tvPrecipProbability);
            viewHolder.uvIndex = view.findViewById(R.id.tvUvIndex);
            viewHolder.windChill = view.findViewById(R.id.tvWillChill);
            viewHolder.dewPoint = view.findViewById(R.id.tvDewPoint);
            viewHolder.cloudCover = view.findViewById(R.id.tvCloudCover);
            viewHolder.pressure = view.findViewById(R.id.tvPressure);
            viewHolder.weatherIcon = view.findViewById(R.id.ivWeather);
            viewHolder.temperature = view.findViewById(R.id.tvTemperature);
            viewHolder.minTemperature = view.findViewById(R.id.tvMinTemperature);
            viewHolder.maxTemperature = view.findViewById(R.id.tvMaxTemperature);
            viewHolder.windDirection = view.findViewById(R.id.tvWindDrect);
            viewHolder.day = view.findViewById(R.id.tvDay);
            viewHolder.temperatureUnit = view.findViewById(R.id.tvTypeTemperature);
            viewHolder.temperatureLayout = view.findViewById(R.id.llTemperature);
            viewHolder.minMaxLayout = view.findViewById(R.id.llMinMaxTemperature);

            viewHolder.blurView = view.findViewById(R.id.img_blur);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // Visibility is reset on every bind because a recycled row keeps its old state; the blur,
        // the day label and the min/max block are hidden and the single temperature is shown.
        viewHolder.blurView.setVisibility(View.GONE);
        viewHolder.dateText.setVisibility(View.VISIBLE);

        DataHour hour = (DataHour) getItem(i);

        viewHolder.day.setVisibility(View.GONE);
        viewHolder.temperatureLayout.setVisibility(View.VISIBLE);
        viewHolder.minMaxLayout.setVisibility(View.GONE);

        // In Fahrenheit mode values are rounded as given, so a raw 71.6 shows as 72; otherwise
        // each is converted to Celsius first and then rounded, and the unit letter follows.
        if (useFahrenheit) {
            viewHolder.dewPoint.setText(activity.getString(R.string.DewPoint) + ": "
                    + String.valueOf(Math.round(hour.getDewPoint())));
            viewHolder.windChill.setText(activity.getText(R.string.details_weather_wind_chill) + " " +
                    String.valueOf(Math.round(hour.getApparentTemperature())));
            viewHolder.temperature.setText(String.valueOf(Math.round(hour.getTemperature())));
            viewHolder.temperatureUnit.setText("F");
        } else {
            viewHolder.dewPoint.setText(activity.getString(R.string.DewPoint) + ": "
                    + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getDewPoint()))));
            viewHolder.windChill.setText(activity.getText(R.string.details_weather_wind_chill) + " "
                    + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getApparentTemperature()))));
            viewHolder.temperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature()))));
            viewHolder.temperatureUnit.setText("C");
        }
        // The wind unit preference defaults to 0: 0 converts miles to km, 1 shows the raw value as
        // mi/h, and any other index converts to metres per second.
        int typeWindSpeed = PreferenceHelper.getIntSPR("key_wind_speed_unit", activity, 0);
        if (typeWindSpeed == 0) {
            viewHolder.windSpeed.setText(activity.getString(R.string.details_weather_wind_speed)
                    + " " + Math.round(WeatherUtils.milesToKm(hour.getWindSpeed()))
                    + " " + activity.getString(R.string.distance_km));
        } else if (typeWindSpeed == 1) {
            viewHolder.windSpeed.setText(activity.getString(R.string.details_weather_wind_speed)
                    + " " + Math.round(hour.getWindSpeed())
                    + " mi/h");
        } else {
            viewHolder.windSpeed.setText(activity.getString(R.string.details_weather_wind_speed)
                    + " " + Math.round(WeatherUtils.mphToMps(hour.getWindSpeed()))
                    + " " + activity.getString(R.string.distance_mpers));
        }
        // Precipitation defaults to 0 (millimetres), formatted with up to six decimals and no
        // trailing zeros, so 0.5 shows as 0.5; the inch branch always prints four decimals, so 0.5
        // shows as 0.5000.
        int indexInchMm = PreferenceHelper.getIntSPR("key_precipitation_unit", activity, 0);
        if (indexInchMm == 0) {
            DecimalFormat decim = new DecimalFormat("#.######");
            viewHolder.precipitation.setText(activity.getString(R.string.details_weather_precipitation)
                    + " " + decim.format(WeatherUtils.inchesToMm(hour.getPrecipIntensity()))
                    + " " + activity.getString(R.string.mm_str));
        } else {
            viewHolder.precipitation.setText(activity.getString(R.string.details_weather_precipitation)
                    + " " + String.format("%.4f", hour.getPrecipIntensity())
                    + " "
                    + activity.getString(R.string.inch_str));
        }
        if (!use12HourClock) {
            // Hour times are in seconds and are scaled to milliseconds; the long literal keeps the
            // product in long arithmetic.
            viewHolder.timeHour.setText(DateUtils.formatDateTime(hour.getTime() * 1000L, timeZoneOffset, "HH:mm"));
        } else {
            // Dots are stripped from the 12-hour text, so a marker such as p.m. becomes pm.
            viewHolder.timeHour.setText(DateUtils.formatDateTime(hour.getTime() * 1000L, timeZoneOffset, "hh:mm a").replaceAll("\\.", ""));
        }
        viewHolder.dateText.setText(DateUtils.formatLongDate(hour.getTime() * 1000L, timeZoneOffset, activity));

        // Cloud cover and humidity are fractions, scaled to percent and rounded, so 0.374 shows as
        // 37%.
        viewHolder.cloudCover.setText(activity.getText(R.string.lbl_cloud_cover) + " " + Math.round(hour.getCloudCover() * 100) + "%");
        viewHolder.humidity.setText(activity.getString(R.string.details_weather_humidity) + " " + Math.round(hour.getHumidity() * 100) + "%");
        try {
            // The snow label is chosen case-insensitively and a null type falls to the rain label;
            // any exception while building the text falls back to the generic probability label.
            if (hour.getPrecipType() != null && hour.getPrecipType().toLowerCase().equals("snow")) {
                viewHolder.precipProbability.setText(WeatherHomeFragment.chanceOfSnowLabel + ": " + Math.round(hour.getPrecipProbability() * 100) + "%");
            } else {
                viewHolder.precipProbability.setText(WeatherHomeFragment.chanceOfRainLabel + ": " + Math.round(hour.getPrecipProbability() * 100) + "%");
            }
        } catch (Exception e) {
            viewHolder.precipProbability.setText(activity.getText(R.string.precip_probability_str) + " " + Math.round(hour.getPrecipProbability() * 100) + "%");
        }
        viewHolder.uvIndex.setText(activity.getString(R.string.uv_index_str) + " " + (hour.getUvIndex()));

        // The pressure preference defaults to 1 (hPa): 0 formats as mmHg, 2 formats as atm, and 1
        // or any index above 2 rounds the raw value, labelled hPa or mbar respectively.
        int unitPressure = PreferenceHelper.getIntSPR("key_pressure_unit", activity, 1);
        if (unitPressure == 0) {
            viewHolder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " +
                    (WeatherUtils.formatMmHg(hour.getPressure())) + " " + activity.getString(R.string.mmhg_str));
        } else if (unitPressure == 1) {
            viewHolder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " + Math.round(hour.getPressure()) + " " + activity.getString(R.string.hpa_str));
        } else if (unitPressure == 2) {
            viewHolder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " + (WeatherUtils.formatAtm(hour.getPressure())) + " " + activity.getString(R.string.atm_str));
        } else {
            viewHolder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " +
                    Math.round(hour.getPressure()) + " " + activity.getString(R.string.mbar_str));
        }

        // The icon is picked from the hour's icon code, and the wind direction text comes from its
        // bearing.
        viewHolder.weatherIcon.setImageResource(WeatherUtils.getMaxIconRes(hour.getIcon()));
        viewHolder.windDirection.setText(activity.getString(R.string.details_weather_wind_direct) + " " + WeatherUtils.getWindDirection(hour.getWindBearing(), activity));


        return view;
    }

    /**
     * Cached view references for one row, stored as the row's tag when it is inflated and read
     * back when it is reused.
     */
    public class ViewHolder {
        TextView timeHour;
        TextView dateText;
        TextView windChill;
        TextView dewPoint;
        TextView windSpeed;
        TextView cloudCover;
        TextView humidity;
        TextView precipProbability;
        TextView precipitation;
        TextView uvIndex;
        TextView pressure;
        ImageView weatherIcon;
        TextView temperature;
        TextView minTemperature;
        TextView maxTemperature;
        TextView day;
        TextView temperatureUnit;
        TextView windDirection;
        LinearLayout temperatureLayout;
        LinearLayout minMaxLayout;
        View blurView;
    }


}
