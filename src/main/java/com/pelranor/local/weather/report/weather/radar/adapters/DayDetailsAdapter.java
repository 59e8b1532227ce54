/*
 * Feeds a list view with one row per forecast day, filling each row with min and max temperatures,
 * wind, precipitation, cloud cover, humidity, UV index, pressure, day name, date and an icon. The
 * constructor fixes the day list, time zone, time format and temperature flag for the adapter's
 * life. Wind, precipitation and pressure units are read from stored preferences on every getView
 * call, so a changed preference shows on the next rebind without rebuilding the adapter. getView
 * reuses recycled rows through a holder kept in the row's tag, then rewrites the text and
 * visibility of every view it uses, so nothing from a previously bound day carries over.
 */
package com.pelranor.local.weather.report.weather.radar.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.weather.DataDay;
import com.pelranor.local.weather.report.weather.radar.fragments.WeatherHomeFragment;
import com.pelranor.local.weather.report.weather.radar.util.DateUtils;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DayDetailsAdapter extends BaseAdapter {
    /**
     * Backing list, read by index in getCount, getItem and getView; the adapter holds the caller's
     * list reference as passed.
     */
    private ArrayList<DataDay> items;
    private Activity activity;
    /**
     * Used only to resolve the day name through WeatherUtils.getDayName.
     */
    private String timeZone = "";
    /**
     * Passed unchanged to DateUtils.formatLongDate for the long date line.
     */
    private int timeFormat = 0;
    private boolean useFahrenheit;
    private boolean useKmDistance;
    private boolean use12HourClock;

    public DayDetailsAdapter(
            Activity activity,
            ArrayList<DataDay> items,
            String timeZone,
            int timeFormat,
            boolean useFahrenheit,
            boolean useKmDistance,
            boolean use12HourClock
    ) {
        this.activity = activity;
        this.items = items;
        this.timeZone = timeZone;
        this.timeFormat = timeFormat;
        this.useFahrenheit = useFahrenheit;
        this.useKmDistance = useKmDistance;
        this.use12HourClock = use12HourClock;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so ids shift if days are inserted or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports type 0, so all rows share one recycling pool and the single layout
        // inflated in getView.
        return 0;
    }

    /**
     * Caches the row's view lookups so findViewById runs only when a row is first inflated;
     * getView stores it as the row's tag and reads it back on reuse.
     */
    public class DayDetailsHolder {
        TextView timeText;
        TextView dateText;
        TextView humidityText;
        TextView precipText;
        TextView windSpeedText;
        TextView precipProbText;
        TextView uvIndexText;
        TextView windChillText;
        TextView dewPointText;
        TextView cloudCoverText;
        TextView pressureText;
        TextView temperatureText;
        TextView minTempText;
        TextView maxTempText;
        TextView windDirText;
        ImageView weatherIcon;
        TextView dayText;
        TextView typeText;
        LinearLayout temperatureLayout, minMaxLayout;
        View blurImage;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DayDetailsHolder holder;
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // views looked up once; otherwise the holder saved in the tag is reused.
        if (convertView == null) {
            holder = new DayDetailsHolder();
            LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.item_list_details_wethear, null);

            holder.timeText = convertView.findViewById(R.id.tvTimeHour);
            holder.dateText = convertView.findViewById(R.id.tvDateHourly);
            holder.humidityText = convertView.findViewById(R.id.tvHumidity);
            holder.precipText = convertView.findViewById(R.id.tvPrecipitation);
            holder.windSpeedText = convertView.findViewById(R.id.tvWidSpeed);
            holder.precipProbText = convertView.findViewById(R.id.tvPrecipProbability);
            holder.uvIndexText = convertView.findViewById(R.id.tvUvIndex);
            holder.windChillText = convertView.findViewById(R.id.tvWillChill);
            holder.dewPointText = convertView.findViewById(R.id.tvDewPoint);
            holder.cloudCoverText = convertView.findViewById(R.id.tvCloudCover);
            holder.pressureText = convertView.findViewById(R.id.tvPressure);
            holder.weatherIcon = convertView.findViewById(R.id.ivWeather);
            holder.temperatureText = convertView.findViewById(R.id.tvTemperature);
            holder.minTempText = convertView.findViewById(R.id.tvMinTemperature);
            holder.maxTempText = convertView.findViewById(R.id.tvMaxTemperature);
            holder.windDirText = convertView.findViewById(R.id.tvWindDrect);
            holder.dayText = convertView.findViewById(R.id.tvDay);
            holder.typeText = convertView.findViewById(R.id.tvTypeTemperature);
            holder.temperatureLayout = convertView.findViewById(R.id.llTemperature);
            holder.minMaxLayout = convertView.findViewById(R.id.llMinMaxTemperature);
            holder.blurImage = convertView.findViewById(R.id.img_blur);

            // Without this tag the reuse branch would have no holder to cast back and would fail
            // on the next recycled row.
            convertView.setTag(holder);
        } else {
            holder = (DayDetailsHolder) convertView.getTag();
            Log.d("holder",  convertView.getTag() + "");
        }
        // Visibility is reset on every bind because a recycled row keeps whatever state it had for
        // the day bound before; this layout always shows the min/max block and hides the
        // single-temperature block.
        holder.blurImage.setVisibility(View.GONE);
        holder.dateText.setVisibility(View.VISIBLE);
        DataDay item = (DataDay) getItem(position);
        holder.dayText.setVisibility(View.VISIBLE);
        holder.temperatureLayout.setVisibility(View.GONE);
        holder.minMaxLayout.setVisibility(View.VISIBLE);
        // When useFahrenheit is true the values are shown as they come; otherwise they go through
        // fahrenheitToCelsius before rounding.
        if (useFahrenheit) {
            holder.windChillText.setText(
                    activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(item.getApparentTemperatureMax()))
            );
            holder.dewPointText.setText(
                    activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(item.getDewPoint()))
            );
            holder.maxTempText.setText(String.valueOf(Math.round(item.getTemperatureMax())));
            holder.minTempText.setText(String.valueOf(Math.round(item.getTemperatureMin())));
        } else {
            holder.windChillText.setText(
                    activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.getApparentTemperatureMax())))
            );
            holder.dewPointText.setText(
                    activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.getDewPoint())))
            );
            holder.maxTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.getTemperatureMax()))));
            holder.minTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.getTemperatureMin()))));
        }

        // Read on every bind with default 0: unit 0 converts through milesToKm and labels with the
        // km string, 1 shows the raw value as mi/h, and any other value converts through mphToMps.
        // For example a raw 10.4 under unit 1 rounds to 10 mi/h.
        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", activity, 0);
        if (windSpeedUnit == 0) {
            holder.windSpeedText.setText(activity.getString(R.string.details_weather_wind_speed) + " "
                    + Math.round(WeatherUtils.milesToKm(item.getWindSpeed())) + " " + activity.getString(R.string.distance_km));
        } else if (windSpeedUnit == 1) {
            holder.windSpeedText.setText(activity.getString(R.string.details_weather_wind_speed) + " "
                    + Math.round(item.getWindSpeed()) + " mi/h");
        } else {
            holder.windSpeedText.setText(activity.getString(R.string.details_weather_wind_speed) + " "
                    + Math.round(WeatherUtils.mphToMps(item.getWindSpeed())) + " " + activity.getString(R.string.distance_mpers));
        }

        // Default 0 shows millimetres via inchesToMm with up to six decimals and trailing zeros
        // dropped, so 0.25 stays "0.25" and 2.0 prints "2"; any other unit shows the raw value
        // with exactly four decimals, so 0.1 prints "0.1000" in the default locale's number style.
        int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", activity, 0);
        if (precipitationUnit == 0) {
            DecimalFormat df = new DecimalFormat("#.######");
            holder.precipText.setText(
                    activity.getString(R.string.details_weather_precipitation) + " "
                            + df.format(WeatherUtils.inchesToMm(item.getPrecipIntensity())) + " " + activity.getString(R.string.mm_str)
            );
        } else {
            holder.precipText.setText(
                    activity.getString(R.string.details_weather_precipitation) + " "
                            + String.format("%.4f", item.getPrecipIntensity()) + " " + activity.getString(R.string.inch_str)
            );
        }

        // Cloud cover is a fraction scaled to a rounded percent: 0.374 becomes 37%.
        holder.cloudCoverText.setText(
                activity.getText(R.string.lbl_cloud_cover) + " " + Math.round(item.getCloudCover() * 100) + "%"
        );

        String dayName = WeatherUtils.getDayName(item.getTime(), timeZone, activity);
        // The day name goes into dateText while dayText is emptied but kept visible.
        holder.dayText.setText("");
        holder.dateText.setText(dayName);

        // The seconds value is widened to long before scaling, so a time such as 1,600,000,000
        // becomes 1,600,000,000,000 ms without passing through int range.
        String sDate = DateUtils.formatLongDate(((long) item.getTime()) * 1000, timeFormat, activity);
        holder.timeText.setText(sDate);

        // Same fraction-to-percent rounding as cloud cover: 0.815 shows 82%.
        holder.humidityText.setText(activity.getString(R.string.details_weather_humidity) + " " + Math.round(item.getHumidity() * 100) + "%");
        // A snow type in any letter case gets the snow label, and any other type, including null,
        // gets the rain label; both labels are static fields of WeatherHomeFragment. If building
        // either text throws, the catch writes the generic precipitation-probability string
        // instead.
        try {
            if (null != item.getPrecipType() && item.getPrecipType().toLowerCase().equals("snow")) {
                holder.precipProbText.setText(WeatherHomeFragment.chanceOfSnowLabel + ": " + Math.round(item.getPrecipProbability() * 100) + "%");
            } else {
                holder.precipProbText.setText(WeatherHomeFragment.chanceOfRainLabel + ": " + Math.round(item.getPrecipProbability() * 100) + "%");
            }
        } catch (Exception e) {
            holder.precipProbText.setText(activity.getText(R.string.precip_probability_str) + " " + Math.round(item.getPrecipProbability() * 100) + "%");
        }
        holder.uvIndexText.setText(activity.getString(R.string.uv_index_str) + " " + item.getUvIndex());
        // Default here is 1, giving rounded hPa, so 1013.25 shows 1013; 0 formats through
        // formatMmHg, 2 through formatAtm, and any other value shows the rounded raw figure
        // labelled as mbar.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", activity, 1);
        if (pressureUnit == 0) {
            holder.pressureText.setText(
                    activity.getString(R.string.details_weather_pressure) + " "
                            + WeatherUtils.formatMmHg(item.getPressure()) + " " + activity.getString(R.string.mmhg_str)
            );
        } else if (pressureUnit == 1) {
            holder.pressureText.setText(
                    activity.getString(R.string.details_weather_pressure) + " "
                            + Math.round(item.getPressure()) + " " + activity.getString(R.string.hpa_str)
            );
        } else if (pressureUnit == 2) {
            holder.pressureText.setText(
                    activity.getString(R.string.details_weather_pressure) + " "
                            + WeatherUtils.formatAtm(item.getPressure()) + " " + activity.getString(R.string.atm_str)
            );
        } else {
            holder.pressureText.setText(
                    activity.getString(R.string.details_weather_pressure) + " "
                            + Math.round(item.getPressure()) + " " + activity.getString(R.string.mbar_str)
            );
        }
        // The single-temperature text stays hidden; day rows show only the min and max values set
        // above.
        holder.temperatureText.setVisibility(View.GONE);
        // Day rows use the getMaxIconRes mapping for the icon key, while the hourly adapters use
        // getMinIconRes.
        holder.weatherIcon.setImageResource(WeatherUtils.getMaxIconRes(item.getIcon()));
        holder.windDirText.setText(
                activity.getString(R.string.details_weather_wind_direct) + " "
                        + WeatherUtils.getWindDirection(item.getWindBearing(), activity)
        );
        return convertView;
    }
}
