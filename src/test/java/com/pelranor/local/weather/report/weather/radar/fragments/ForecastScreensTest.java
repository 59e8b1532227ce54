/*
 * Walks MainActivity's forecast screens under Robolectric, with Paris as the one saved city, and
 * checks temperatures against WeatherService.temperature for the place and hour. openHome stores
 * preferences and the saved city, builds the activity and waits for the home page's hour rows.
 * Each test opens the more-hours, more-days or single-day screen in fragment_container and then
 * returns with the back key. Model values are Fahrenheit and the screens show Celsius, so expected
 * text goes through celsius(). Single-day hours are cached under a "lat,lng,dayTime" key, which
 * one test rewrites to check days with 23 and 0 hours.
 */
package com.pelranor.local.weather.report.weather.radar.fragments;

import static com.pelranor.local.weather.report.weather.radar.WeatherServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.pelranor.local.weather.report.weather.radar.MainActivity;
import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.WeatherServiceRule;
import com.pelranor.local.weather.report.weather.radar.database.ApplicationModules;
import com.pelranor.local.weather.report.weather.radar.database.Preference;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;
import com.pelranor.local.weather.report.weather.radar.models.location.Geometry;
import com.pelranor.local.weather.report.weather.radar.models.location.Location;
import com.pelranor.local.weather.report.weather.radar.models.weather.DataDay;
import com.pelranor.local.weather.report.weather.radar.models.weather.DataHour;
import com.pelranor.local.weather.report.weather.radar.models.weather.WeatherEntity;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import weatherservice.WeatherService;

@RunWith(RobolectricTestRunner.class)
public class ForecastScreensTest {
    /**
     * With offset 0, a day's midnight is a multiple of 86400 seconds, which the single-day test
     * relies on.
     */
    static final double LAT = 48.8566, LNG = 2.3522; // Paris: offset 0 h
    @Rule
    public WeatherServiceRule service = new WeatherServiceRule("Paris");

    @Test
    public void moreHoursListsTheNextHours() {
        MainActivity main = openHome();
        page(main).getView().findViewById(R.id.llMoreHour).performClick();
        ListView list = screen(main, HourlyWeatherFragment2.class).getView().findViewById(R.id.lvHour);
        ListAdapter rows = rows(list);
        // Forty-eight hourly rows, the first compared with the model for its own hour.
        assertEquals(48, rows.getCount());
        assertHour(rows, list, 0);
        // Row 0 is built through the list's own adapter; its chart is expected to hold 25 points
        // in its second data set.
        LineChart chart = list.getAdapter().getView(0, null, list).findViewById(R.id.chart_hour);
        assertEquals(25, ((LineDataSet) chart.getData().getDataSetByIndex(1)).getValues().size());
        assertBackToPager(main);
    }

    @Test
    public void moreDaysListsTheDays() {
        MainActivity main = openHome();
        page(main).getView().findViewById(R.id.llMoreDay).performClick();
        ListView list = screen(main, DailyForecastFragment.class).getView().findViewById(R.id.lvDay);
        ListAdapter rows = rows(list);
        assertEquals(8, rows.getCount());
        DataDay day = (DataDay) rows.getItem(1);
        double max = -999;
        // The day's maximum is recomputed from the model's 24 hourly values, at t, t+3600 up to
        // t+82800, where t is the day's start.
        for (long h = day.getTime(); h < day.getTime() + 86400; h += 3600) max = Math.max(max, WeatherService.temperature(LAT, LNG, h, 0));
        assertEquals(max, day.getTemperatureMax(), 0.01);
        // The shown value is that maximum converted to Celsius and rounded.
        assertEquals(celsius(max), text(rows.getView(1, null, list), R.id.tvMaxTemperature));
        assertBackToPager(main);
    }

    @Test
    public void aDayOpensItsHoursCachedForThePlace() {
        MainActivity main = openHome();
        RecyclerView days = page(main).getView().findViewById(R.id.rvDay);
        // A row holder for day position 2 is created and bound directly, and its day cell is
        // clicked to open that day.
        RecyclerView.ViewHolder holder = days.getAdapter().createViewHolder(days, 0);
        days.getAdapter().bindViewHolder(holder, 2);
        holder.itemView.findViewById(R.id.rl_day_of_week).performClick();
        ListView list = screen(main, HourlyWeatherFragment.class).getView().findViewById(R.id.lvHour);
        // The day's hours arrive asynchronously, so the test polls until more than one row is
        // present.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        ListAdapter rows = rows(list);
        assertEquals(24, rows.getCount());
        long dayTime = ((DataHour) rows.getItem(0)).getTime();
        assertEquals(0, dayTime % 86400); // the day's own hours, from its midnight
        assertHour(rows, list, 5);
        Context context = RuntimeEnvironment.getApplication();
        // The cache key joins latitude, longitude and day start, as in "48.8566,2.3522,<dayTime>";
        // a key of the day start alone must find nothing.
        assertNotNull(ApplicationModules.getInstants().getHourlyWeatherData(context, LAT + "," + LNG + "," + dayTime));
        assertNull(ApplicationModules.getInstants().getHourlyWeatherData(context, dayTime));
        assertBackToPager(main);
    }

    @Test
    public void aCachedDayWithFewerHoursStillOpens() {
        MainActivity main = openHome();
        // This first opening fetches the day and fills the cache entry that the rest of the test
        // edits.
        openDay(main, 2);
        ListView list = screen(main, HourlyWeatherFragment.class).getView().findViewById(R.id.lvHour);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        long dayTime = ((DataHour) rows(list).getItem(0)).getTime();
        assertBackToPager(main);

        // a day of 23 hours (clocks go forward), then a day with no hours, both from the cache
        Context context = RuntimeEnvironment.getApplication();
        String key = LAT + "," + LNG + "," + dayTime;
        WeatherEntity cached = ApplicationModules.getInstants().getHourlyWeatherData(context, key);
        // Removing the last of the 24 hours leaves a 23-hour day; saving it back means the next
        // opening reads this entry.
        cached.getHourly().getData().remove(23);
        ApplicationModules.getInstants().saveHourlyWeatherData(context, key, cached);
        openDay(main, 2);
        ListView shorter = screen(main, HourlyWeatherFragment.class).getView().findViewById(R.id.lvHour);
        // There is no polling here: the cached day is expected to fill the list by the time
        // screen() has idled the looper.
        assertEquals(23, rows(shorter).getCount());
        // Index 22 is now the last row and must still match the model for its own time.
        assertHour(rows(shorter), shorter, 22);
        assertBackToPager(main);

        cached.getHourly().getData().clear();
        ApplicationModules.getInstants().saveHourlyWeatherData(context, key, cached);
        openDay(main, 2);
        ListView empty = screen(main, HourlyWeatherFragment.class).getView().findViewById(R.id.lvHour);
        assertEquals(0, rows(empty).getCount());
        // A day with no hours leaves the list empty and hidden rather than failing to open.
        assertEquals(View.GONE, empty.getVisibility());
    }

    private static void openDay(MainActivity main, int position) {
        RecyclerView days = page(main).getView().findViewById(R.id.rvDay);
        RecyclerView.ViewHolder holder = days.getAdapter().createViewHolder(days, 0);
        days.getAdapter().bindViewHolder(holder, position);
        holder.itemView.findViewById(R.id.rl_day_of_week).performClick();
    }

    /** Home screen with Paris as its one saved city, after SettingActivity's Done (units in °C). */
    static MainActivity openHome() {
        Context context = RuntimeEnvironment.getApplication();
        // Fahrenheit is stored as off, so the screens show Celsius; this is why expected texts go
        // through celsius().
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", context);
        Address paris = new Address();
        paris.setFormatted_address("Paris, France");
        paris.setGeometry(new Geometry(new Location(LAT, LNG)));
        Preference.saveDataBase(context, List.of(paris));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // page() finds the page only once its hour rows are filled, so this waits for the forecast
        // to arrive.
        waitFor(() -> page(main) != null);
        return main;
    }

    /** The home page that shows its hours. */
    static WeatherHomeFragment page(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // A fragment counts only if it is a home fragment, its view exists and its hour list
            // has at least one row; otherwise null is returned, which openHome polls on.
            RecyclerView hours = f instanceof WeatherHomeFragment && f.getView() != null ? f.getView().findViewById(R.id.rvHour) : null;
            if (hours != null && hours.getAdapter() != null && hours.getAdapter().getItemCount() > 0) return (WeatherHomeFragment) f;
        }
        return null;
    }

    private static Fragment screen(MainActivity main, Class<?> type) {
        // Idling first lets pending fragment transactions commit before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(type.isInstance(screen));
        return screen;
    }

    private static void assertBackToPager(MainActivity main) {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // Back is expected to empty the container and bring the pager back into view.
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        assertEquals(View.VISIBLE, main.getViewPager().getVisibility());
    }

    private static void assertHour(ListAdapter rows, ListView list, int i) {
        DataHour hour = (DataHour) rows.getItem(i);
        double expected = WeatherService.temperature(LAT, LNG, hour.getTime(), 0);
        assertEquals(expected, hour.getTemperature(), 0.01);
        assertEquals(celsius(expected), text(rows.getView(i, null, list), R.id.tvTemperature));
    }

    private static ListAdapter rows(ListView list) {
        // Rows are read through the wrapped adapter, so header and footer views are neither
        // counted nor indexed.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static String celsius(double f) {
        // Turns a Fahrenheit model value into the text a Celsius screen shows; for example, 68.0
        // becomes 20.0 and prints as "20".
        return String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(f)));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
