/*
 * Covers the lock-screen overlay. Starting ServiceLockScreen and broadcasting screen-on leads to a
 * LockScreen start. LockScreen adds a window that shows the saved Paris place and its temperature
 * in Celsius, and swiping the unlock bar removes that window. The settings menu toggle turns the
 * preference off and stops ServiceLockScreen. setUp saves Paris, sets the update flag, turns
 * KEY_LOCK_SCREEN on and grants overlay permission. The local waitFor moves both the looper clock
 * and real time, because delayed main-thread tasks and background network work must both progress.
 */
package com.pelranor.local.weather.report.weather.radar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.WeatherServiceRule;
import com.pelranor.local.weather.report.weather.radar.database.ApplicationModules;
import com.pelranor.local.weather.report.weather.radar.database.Preference;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;
import com.pelranor.local.weather.report.weather.radar.models.location.Geometry;
import com.pelranor.local.weather.report.weather.radar.models.location.Location;
import com.pelranor.local.weather.report.weather.radar.models.weather.WeatherEntity;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    @Rule
    public WeatherServiceRule service = new WeatherServiceRule("Paris");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The lock screen is a window added through the window manager, so it is found in this
     * shadow's view list.
     */
    private final ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));

    @Before
    public void setUp() {
        Address paris = new Address();
        paris.setFormatted_address("Paris, France");
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        Preference.saveDataBase(app, Collections.singletonList(paris));
        PreferenceHelper.saveKeyWeatherDataCurAllChange(app, ApplicationModules.IS_NEED_UPDATE_ALL);
        new PreferenceHelper().saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Runs the main looper (Volley answers, layout frames) until done or about 10 s have passed. */
    private static void waitFor(BooleanSupplier done) {
        // Each round runs main-looper tasks due within 20 ms of fake time, then sleeps 20 ms of
        // real time for other threads; it returns quietly on timeout and leaves failure to the
        // caller's assertions.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private View lockWindow() {
        // Returns the first window root that holds view_main_lock_screen, or null once that window
        // is removed.
        for (View view : windows.getViews()) {
            if (view.findViewById(R.id.view_main_lock_screen) != null) {
                return view;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Turns the lock screen service on, turns the screen on and waits for the stand-in's weather. */
    private View showLockScreen() {
        // ServiceLockScreen is created and started before the screen-on broadcast, which is then
        // expected to start LockScreen.
        Robolectric.buildService(ServiceLockScreen.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Idling delivers the broadcast so its service start is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LockScreen.class.getName(), started.getComponent().getClassName());
        // Only create() is run; that alone must add the lock window.
        Robolectric.buildService(LockScreen.class, started).create();
        View window = lockWindow();
        assertNotNull(window);
        // The view is checked for null first, since text() would throw before the layout exists.
        waitFor(() -> window.findViewById(R.id.tv_address_lock) != null
                && "Paris, France".equals(text(window, R.id.tv_address_lock)));
        return window;
    }

    @Test
    public void screenOnShowsPlaceAndTemperatureAndUnlockBarRemovesWindow() {
        View window = showLockScreen();
        assertEquals("Paris, France", text(window, R.id.tv_address_lock));
        waitFor(() -> ApplicationModules.getInstants().getWeatherData(app, "48.8566,2.3522") != null);
        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(app, "48.8566,2.3522");
        // The cache holds Fahrenheit and the window shows Celsius with the unit "c", e.g. 59 °F
        // gives 15.
        long celsius = Math.round(WeatherUtils.fahrenheitToCelsius(cached.getCurrently().getTemperature()));
        assertEquals(celsius, Long.parseLong(text(window, R.id.tv_temperature_lock)));
        assertEquals("c", text(window, R.id.tv_type_temperate_lock));

        View bar = window.findViewById(R.id.iv_unlock);
        long t = SystemClock.uptimeMillis();
        // The swipe goes down at the left edge at half height, moves in ten steps to the full
        // width, and lifts at the right edge.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        for (int i = 1; i <= 10; i++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, bar.getWidth() * i / 10f, y, 0));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, bar.getWidth(), y, 0));
        waitFor(() -> lockWindow() == null);
        assertEquals(null, lockWindow());
        // Removing the lock window must leave no window at all.
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void menuLockToggleTurnsServiceOff() {
        View window = showLockScreen();
        // The settings icon opens a dialog whose toggle reflects the lock-screen preference.
        window.findViewById(R.id.iv_setting_lock).performClick();
        ToggleButton lockToggle = ShadowDialog.getLatestDialog().findViewById(R.id.tg_lock_screen_menu);
        assertTrue(lockToggle.isChecked());
        // Clicking the checked toggle must clear KEY_LOCK_SCREEN and stop ServiceLockScreen.
        lockToggle.performClick();

        assertFalse(new PreferenceHelper().getBooleanSPR("KEY_LOCK_SCREEN", app));
        List<String> stopped = new ArrayList<>();
        // Drains the queue of stopped services, since other stops may be recorded around the one
        // checked.
        for (Intent i = shadowOf(app).getNextStoppedService(); i != null; i = shadowOf(app).getNextStoppedService()) {
            stopped.add(i.getComponent().getClassName());
        }
        assertTrue(stopped.contains(ServiceLockScreen.class.getName()));
        // After Done closes the menu, no lock window may remain.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDoneLock).performClick();
        assertEquals(null, lockWindow());
    }
}
