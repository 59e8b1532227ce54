/*
 * Tests weather notifications. Picking a morning time in NotificationSetting through
 * TimePickerActivity schedules a daily alarm aimed at AlarmService. AlarmService posts
 * notification 1100 with the place and Celsius text only when its HOUR_OF_DAY extra equals the
 * current hour. NotificationService posts ongoing notification 1122 and cancels it once its
 * preference is off. setUp saves the single Paris address, and celsiusText builds the expected
 * text from whatever weather is then cached.
 */
package com.pelranor.local.weather.report.weather.radar.service;

import static com.pelranor.local.weather.report.weather.radar.WeatherServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelranor.local.weather.report.weather.radar.MainActivity;
import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.WeatherServiceRule;
import com.pelranor.local.weather.report.weather.radar.activities.NotificationSetting;
import com.pelranor.local.weather.report.weather.radar.activities.TimePickerActivity;
import com.pelranor.local.weather.report.weather.radar.database.ApplicationModules;
import com.pelranor.local.weather.report.weather.radar.database.Preference;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;
import com.pelranor.local.weather.report.weather.radar.models.location.Geometry;
import com.pelranor.local.weather.report.weather.radar.models.location.Location;
import com.pelranor.local.weather.report.weather.radar.models.weather.WeatherEntity;
import com.pelranor.local.weather.report.weather.radar.util.NotificationChecker;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * The rule is built with "Paris", the place setUp saves.
     */
    @Rule
    public WeatherServiceRule service = new WeatherServiceRule("Paris");
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        Address paris = new Address();
        paris.setFormatted_address("Paris, France");
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        Preference.saveDataBase(app, Collections.singletonList(paris));
    }

    /**
     * Builds text such as 68 °F giving "20°C (" plus the translated summary and ")"; it needs
     * cached weather, so it is called only after a notification has appeared.
     */
    private String celsiusText() {
        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(app, "48.8566,2.3522");
        return Math.round(WeatherUtils.fahrenheitToCelsius(cached.getCurrently().getTemperature())) + "°C ("
                + WeatherUtils.translateSummary(cached.getCurrently().getSummary(), app) + ")";
    }

    /** Opens the morning slot from the notification screen, picks this hour at :30 and returns the alarm set. */
    private ScheduledAlarm pickMorningTime(int hour) {
        // Daily notifications are turned on before the setting screen is built.
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", app);
        NotificationSetting setting = Robolectric.buildActivity(NotificationSetting.class).setup().get();
        setting.findViewById(R.id.layout_morning_notify).performClick();
        // The morning row starts the picker for a result, and the picker is built from that same
        // intent.
        Intent pickerIntent = shadowOf(setting).getNextStartedActivityForResult().intent;
        TimePickerActivity picker = Robolectric.buildActivity(TimePickerActivity.class, pickerIntent).setup().get();
        TimePicker timePicker = picker.findViewById(R.id.time_picker_notify);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(30);
        picker.findViewById(R.id.tv_done_time_picker).performClick();
        // A finished Robolectric activity does not route its result by itself, so the picker's
        // result code is handed back to the setting screen, which then schedules the alarm.
        shadowOf(setting).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), null);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // The morning alarm is the one whose PendingIntent has request code 111; null when no
            // such alarm was set.
            if (shadowOf(alarm.operation).getRequestCode() == 111) return alarm;
        }
        return null;
    }

    @Test
    public void pickedTimeSchedulesMorningAlarmWithItsHour() {
        ScheduledAlarm alarm = pickMorningTime(7);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmService.class.getName(), intent.getComponent().getClassName());
        // The chosen hour travels to AlarmService as the HOUR_OF_DAY extra.
        assertEquals(7, intent.getIntExtra("HOUR_OF_DAY", -1));
    }

    @Test
    public void alarmAtItsHourPostsWeatherNotification() {
        // Using the current hour makes the alarm's extra match the hour AlarmService checks.
        ScheduledAlarm alarm = pickMorningTime(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(alarm);
        // Firing sends the alarm's PendingIntent, and the recorded start intent is used to run
        // AlarmService by hand.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
        waitFor(() -> shadowOf(notifications).getNotification(1100) != null);

        Notification notification = shadowOf(notifications).getNotification(1100);
        assertNotNull(notification);
        assertEquals("Paris, France", shadowOf(notification).getContentTitle().toString());
        assertEquals(celsiusText(), shadowOf(notification).getContentText().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // the same alarm again within 15 minutes shows the weather just cached
        notifications.cancel(1100);
        Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 2);
        waitFor(() -> shadowOf(notifications).getNotification(1100) != null);
        notification = shadowOf(notifications).getNotification(1100);
        assertNotNull(notification);
        assertEquals(celsiusText(), shadowOf(notification).getContentText().toString());
    }

    @Test
    public void alarmOutsideItsHourPostsNothing() {
        // Two hours ahead, wrapped past midnight, e.g. 23 gives 1, so the extra never equals the
        // current hour.
        int otherHour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
        Robolectric.buildService(AlarmService.class, new Intent(app, AlarmService.class).putExtra("HOUR_OF_DAY", otherHour))
                .create().startCommand(0, 1);
        // No event marks "nothing posted", so the test waits a fixed second of real time before
        // checking.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(notifications).getNotification(1100));
    }

    @Test
    public void ongoingNotificationShowsTemperatureAndIsCancelledWhenTurnedOff() {
        new PreferenceHelper().saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        waitFor(() -> shadowOf(notifications).getNotification(1122) != null);

        Notification notification = shadowOf(notifications).getNotification(1122);
        assertNotNull(notification);
        // Applying the RemoteViews inflates the notification's layout so its text views can be
        // read.
        View content = notification.contentView.apply(app, null);
        assertEquals(celsiusText(), ((TextView) content.findViewById(R.id.tv_temperature_second)).getText().toString());
        assertEquals("Paris, France", ((TextView) content.findViewById(R.id.tv_address_second)).getText().toString());
        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(app, "48.8566,2.3522");
        int celsius = (int) Math.round(WeatherUtils.fahrenheitToCelsius(cached.getCurrently().getTemperature()));
        // A negative Celsius value maps to icon index 60 minus it, e.g. -5 gives 65, while 12
        // stays 12.
        assertEquals(NotificationChecker.getCelsiusIconRes(celsius < 0 ? 60 - celsius : celsius), notification.getSmallIcon().getResId());

        new PreferenceHelper().saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, app);
        // A second start with the preference off must cancel notification 1122.
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 2);
        waitFor(() -> shadowOf(notifications).getNotification(1122) == null);
        assertNull(shadowOf(notifications).getNotification(1122));
    }
}
