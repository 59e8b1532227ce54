/*
 * Exercises the daily weather news feature under Robolectric. The alarm is switched on and off,
 * and firing it in the background opens DailyNewsDIalogActivity, whose popup shows the saved
 * place, temperature and rain chance. GetDataService's dialog shows the same three values. Nothing
 * is shown without overlay permission, with news off, or for a place with no cached weather. setUp
 * saves one Paris address, fetches and caches its weather through WeatherDataLoader, and derives
 * the expected display strings from that cache, so every assertion follows whatever weather was
 * returned. tearDown calls BaseApplication.enable() because two tests call the static disable().
 */
package com.pelranor.local.weather.report.weather.radar.news;

import static com.pelranor.local.weather.report.weather.radar.WeatherServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelranor.local.weather.report.weather.radar.MainActivity;
import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.WeatherServiceRule;
import com.pelranor.local.weather.report.weather.radar.database.ApplicationModules;
import com.pelranor.local.weather.report.weather.radar.database.Preference;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;
import com.pelranor.local.weather.report.weather.radar.models.location.Geometry;
import com.pelranor.local.weather.report.weather.radar.models.location.Location;
import com.pelranor.local.weather.report.weather.radar.models.weather.WeatherEntity;
import com.pelranor.local.weather.report.weather.radar.network.BaseApplication;
import com.pelranor.local.weather.report.weather.radar.network.RequestType;
import com.pelranor.local.weather.report.weather.radar.network.WeatherDataLoader;
import com.pelranor.local.weather.report.weather.radar.network.WeatherListener;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WeatherNewsTest {
    @Rule
    public WeatherServiceRule service = new WeatherServiceRule("Paris");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records each scheduled alarm, so tests can read its trigger time and interval and
     * fire it by hand.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Both expected strings are computed in setUp from the cached weather rather than written as
     * fixed numbers.
     */
    private String temperature;
    private String rainChance;

    /** A saved place whose weather the stand-in has answered and the app has cached. */
    @Before
    public void setUp() {
        MainActivity.isVisible = false; // static, left by earlier tests in this JVM
        Address paris = new Address();
        paris.setFormatted_address("Paris, France");
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        // Saving a one-element list replaces the stored places, so Paris is the only place any
        // feature can pick.
        Preference.saveDataBase(app, Collections.singletonList(paris));
        PreferenceHelper.saveKeyWeatherDataCurAllChange(app, ApplicationModules.IS_NEED_UPDATE_ALL);
        // Overlay permission is granted so the popup can add its window;
        // popupWithoutOverlayPermissionCloses sets it back to false.
        ShadowSettings.setCanDrawOverlays(true);
        // The fetch goes through the app's own loader; onSuccess parses the reply and caches it
        // under the "lat,lng" key, and the empty onError leaves the cache empty.
        new WeatherDataLoader(RequestType.WEATHER_REQUEST, new WeatherListener() {
            @Override
            public void onSuccess(RequestType requestType, String response, String extra) {
                ApplicationModules.getInstants().saveWeatherData(app, "48.8566,2.3522", WeatherUtils.parseWeather(response));
            }

            @Override
            public void onError(RequestType requestType, int errorCode, String errorMsg) {
            }
        }).getWeatherData(48.8566, 2.3522, 0);
        // The key must match the one used in onSuccess exactly; if the wait ends with nothing
        // cached, the next read gives null and the temperature line throws NullPointerException.
        waitFor(() -> ApplicationModules.getInstants().getWeatherData(app, "48.8566,2.3522") != null);
        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(app, "48.8566,2.3522");
        // The cached temperature is in Fahrenheit, so it is converted, rounded and two-digit
        // formatted, e.g. 50 °F gives 10 °C and formatTwoDigits(10).
        temperature = WeatherUtils.formatTwoDigits(Math.round(WeatherUtils.fahrenheitToCelsius(cached.getCurrently().getTemperature())));
        // A probability of 0.37 becomes round(37.0) = 37 and the text "37%".
        rainChance = Math.round(cached.getCurrently().getPrecipProbability() * 100) + "%"; // Paris: rain, never snow
    }

    @After
    public void tearDown() {
        BaseApplication.enable();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void enablingSchedulesOneDailyAlarmAtHalfPastOneAndDisablingCancelsIt() {
        WeatherNewsHelper.setWeatherNewsEnabled(app, true);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        Calendar at = Calendar.getInstance();
        // The trigger time is read back in the default time zone, so 13:30 here means local
        // wall-clock time.
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(13, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        WeatherNewsHelper.setWeatherNewsEnabled(app, false);
        // Disabling must cancel the very alarm enabling created, leaving the shadow's list empty.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void alarmInBackgroundOpensPopupWithPlaceAndTemperature() {
        WeatherNewsHelper.setWeatherNewsEnabled(app, true);
        // Disabling BaseApplication puts the app in the background state the alarm path checks
        // before starting the popup.
        BaseApplication.disable();
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        // The start can come later than the fire call, so the test waits with peek and only then
        // consumes the intent with get.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DailyNewsDIalogActivity.class.getName(), started.getComponent().getClassName());

        // The popup is added through the window manager rather than as activity content, so it is
        // searched for among the window manager's views.
        Robolectric.buildActivity(DailyNewsDIalogActivity.class, started).setup();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        View popup = null;
        for (View view : windows.getViews()) {
            // Keeps the last window root that holds ll_content_news; if none does, popup stays
            // null and the text lookups throw.
            popup = view.findViewById(R.id.ll_content_news) != null ? view : popup;
        }
        assertEquals("Paris, France", text(popup, R.id.tv_address_name));
        assertEquals(temperature, text(popup, R.id.tvTemperature));
        assertEquals(rainChance, text(popup, R.id.tv_rain_probability));
    }

    @Test
    public void popupWithoutOverlayPermissionCloses() {
        ShadowSettings.setCanDrawOverlays(false);
        DailyNewsDIalogActivity popup = Robolectric.buildActivity(DailyNewsDIalogActivity.class).setup().get();
        // Without overlay permission the activity finishes during its own setup.
        assertTrue(popup.isFinishing());
    }

    @Test
    public void alarmWithNewsTurnedOffStartsNothing() {
        WeatherNewsHelper.setWeatherNewsEnabled(app, false);
        BaseApplication.disable();
        // With news off no alarm exists to fire, so the broadcast goes straight to
        // ScreenStateReceiver with the extra "seAlarmClock" set to "true".
        app.sendBroadcast(new Intent(app, ScreenStateReceiver.class).putExtra("seAlarmClock", "true"));
        // Idling the main looper delivers the broadcast before the check that no activity was
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void getDataServiceShowsDialogWithSameValues() throws InterruptedException {
        // Only create() is run; onHandleWork is then called on a separate thread, as job work is,
        // and join waits for it to return.
        GetDataService job = Robolectric.buildService(GetDataService.class).create().get();
        Thread worker = new Thread(() -> job.onHandleWork(new Intent()));
        worker.start();
        worker.join();
        // The dialog may be posted to the main thread after the work returns, so the test waits
        // for it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("Paris, France", ((TextView) dialog.findViewById(R.id.tv_address_name)).getText().toString());
        assertEquals(temperature, ((TextView) dialog.findViewById(R.id.tvTemperature)).getText().toString());
        assertEquals(rainChance, ((TextView) dialog.findViewById(R.id.tv_rain_probability)).getText().toString());
    }

    @Test
    public void dialogForPlaceWithoutWeatherShowsNothing() {
        Address lyon = new Address();
        lyon.setFormatted_address("Lyon, France");
        lyon.setGeometry(new Geometry(new Location(45.764, 4.8357)));
        Preference.saveDataBase(app, Collections.singletonList(lyon));
        PreferenceHelper.saveKeyWeatherDataCurAllChange(app, ApplicationModules.IS_NEED_UPDATE_ALL);
        // Lyon has no cached weather; the no-op callback leaves any dismissal unobserved.
        new WeatherNewsDialog().show(app, dialog -> { });
        Dialog shown = ShadowDialog.getLatestDialog();
        // Passes whether no dialog was created at all or one was created but never shown.
        assertTrue(shown == null || !shown.isShowing());
    }
}
