/*
 * Screen for the daily weather notifications. It shows three times (morning, afternoon and night),
 * read from stored hours with defaults 5, 11 and 17 and from one minute value that all three
 * share. The user picks a new time for each in TimePickerActivity. A toggle stores "true" or
 * "false" under KEY_DAILY_NOTIFICATION; when on, it schedules one daily repeating AlarmManager
 * alarm per time that starts AlarmService, using request codes 111, 112 and 113. When the picker
 * returns, refreshTimeLabels redraws the labels from the prefs, and the alarms are rescheduled if
 * the toggle is on.
 */
package com.pelranor.local.weather.report.weather.radar.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.c.a.b_2;
import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.util.NotificationChecker;
import com.pelranor.local.weather.report.weather.radar.util.ScreenUtils;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.service.AlarmService;

import java.util.Calendar;

public class NotificationSetting extends AppCompatActivity {
    private LinearLayout morningLayout, afternoonLayout, nightLayout;
    private ToggleButton notificationToggle;
    private TextView morningTime, afternoonTime, nightTime;
    private Toolbar toolbar;
    private NotificationChecker notificationChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        b_2.a(this,0);
        setContentView(R.layout.activity_notification_setting);
        LinearLayout statusBarOverlay = findViewById(R.id.status_bar_overlay);
        LinearLayout.LayoutParams statusBarParams = (LinearLayout.LayoutParams) statusBarOverlay.getLayoutParams();
        // The overlay view gets the status bar height reported by ScreenUtils.
        statusBarParams.height = ScreenUtils.getStatusBarHeight(this);
        statusBarOverlay.setLayoutParams(statusBarParams);

        notificationChecker = new NotificationChecker(getApplicationContext());

        morningLayout = findViewById(R.id.layout_morning_notify);
        afternoonLayout = findViewById(R.id.layout_afternoon_notify);
        nightLayout = findViewById(R.id.layout_night_notify);

        morningTime = findViewById(R.id.tv_morning_time);
        afternoonTime = findViewById(R.id.tv_afternoon_time);
        nightTime = findViewById(R.id.tv_night_time);

        notificationToggle = findViewById(R.id.toggle_notiff_show);
        // This runs before the toggle listener is attached, so its setChecked call doesn't rewrite
        // the pref or touch the alarms on start.
        refreshTimeLabels();

        morningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotificationSetting.this, TimePickerActivity.class);
                // The extra tells the picker which time to edit: 0 morning, 1 afternoon, 2 night.
                // All three use request code 1990, and onActivityResult doesn't check the code.
                intent.putExtra("key_time_type_notify", 0);

                startActivityForResult(intent, 1990);
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });

        afternoonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotificationSetting.this, TimePickerActivity.class);
                intent.putExtra("key_time_type_notify", 1);

                startActivityForResult(intent, 1990);
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });

        nightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotificationSetting.this, TimePickerActivity.class);
                intent.putExtra("key_time_type_notify", 2);

                startActivityForResult(intent, 1990);
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The listener is attached only when notificationChecker reports notifications enabled at
        // creation. Otherwise flipping the toggle stores nothing and schedules nothing.
        if (notificationChecker.isNotificationEnabled()) {
            notificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                    // The pref is written first, as "true" or "false", which is the same text
                    // refreshTimeLabels parses with Boolean.parseBoolean.
                    PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "" + isChecked, NotificationSetting.this);
                    if (isChecked) {
                        // Cancelling first clears any alarms already set under codes 111 to 113
                        // before the three are scheduled again.
                        cancelAllAlarms();
                        scheduleAllAlarms();
                        findViewById(R.id.notif_time_info).setVisibility(View.VISIBLE);
                    } else {
                        cancelAllAlarms();
                        findViewById(R.id.notif_time_info).setVisibility(View.GONE);
                    }
                }
            });
        }

    }

    /**
     * Reads the three hours and the shared minute from the prefs and formats each as a 12-hour
     * label. It then syncs the toggle and the time info view with the stored flag. It is called on
     * start and after every picker result.
     */
    private void refreshTimeLabels() {

        int hourMorning = PreferenceHelper.getIntSPR("key_notiff_hour_morning", this, 5);
        String minuteMorning = "" + PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
        // Single-digit minutes get a leading zero, so 5 minutes shows as "5:05".
        if(minuteMorning.length() == 1)
            minuteMorning = "0" + minuteMorning;
        String apmMorning = "AM";
        // Hours from 12 on become PM, and hour 0 of either half shows as 12. For example 17 shows
        // "5:00 PM", 12 shows "12:00 PM" and 0 shows "12:00 AM".
        if (hourMorning >= 12) {
            hourMorning = hourMorning % 12;
            apmMorning = "PM";
        }
        if (hourMorning == 0) hourMorning = 12;
        morningTime.setText(hourMorning + ":" + minuteMorning + " " + apmMorning);

        // Same conversion as the morning label. With the default hour 11 and minute 0 this shows
        // "11:00 AM", and the night default of 17 shows "5:00 PM".
        int hourAfternoon = PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", this, 11);
        // All three times read the same key_notiff_minutes, so they always show the same minutes.
        String minuteAfternoon = "" + PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
        if(minuteAfternoon.length() == 1)
            minuteAfternoon = "0" + minuteAfternoon;
        String apmAfternoon = "AM";
        if (hourAfternoon >= 12) {
            hourAfternoon = hourAfternoon % 12;
            apmAfternoon = "PM";
        }
        if (hourAfternoon == 0) hourAfternoon = 12;
        afternoonTime.setText(hourAfternoon + ":" + minuteAfternoon + " " + apmAfternoon);

        int hour = PreferenceHelper.getIntSPR("key_notiff_hour_night", this, 17);
        String minute = "" + PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
        if(minute.length() == 1)
            minute = "0" + minute;
        String apm = "AM";

        if (hour >= 12) {
            hour = hour % 12;
            apm = "PM";
        }
        if (hour == 0) hour = 12;

        nightTime.setText(hour + ":" + minute + " " + apm);

        // This only ever makes the toggle clickable; nothing in this method makes it unclickable.
        if (notificationChecker.isNotificationEnabled())
            notificationToggle.setClickable(true);

        // A missing key, or any text other than "true" (ignoring case), parses as false, so the
        // toggle starts off.
        boolean isDailyNotification = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", this));
        notificationToggle.setChecked(isDailyNotification);
        if (isDailyNotification)
            findViewById(R.id.notif_time_info).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.notif_time_info).setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any result, including a cancelled picker, so the labels and, when on, the
        // alarms always follow the stored prefs.
        refreshTimeLabels();
        // scheduleAlarm reuses the same three request codes with FLAG_CANCEL_CURRENT, so this
        // reschedules those three slots with the new times.
        if (notificationToggle.isChecked()) scheduleAllAlarms();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }

    /**
     * Reads the same prefs and defaults as refreshTimeLabels, so the alarms match the shown
     * labels, and schedules each at second 0.
     */
    private void scheduleAllAlarms() {
        // Set the alarm here.
        int hourMorning = PreferenceHelper.getIntSPR("key_notiff_hour_morning", this, 5);
        int minuteMorning = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
        int hourAfternoon = PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", this, 11);
        int minuteAfternoon = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
        int hour = PreferenceHelper.getIntSPR("key_notiff_hour_night", this, 17);
        int minute = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
        scheduleAlarm(111, hourMorning, minuteMorning, 0);
        scheduleAlarm(112, hourAfternoon, minuteAfternoon, 0);
        scheduleAlarm(113, hour, minute, 0);
    }

    /**
     * The request code notifyId keeps the three PendingIntents apart. FLAG_CANCEL_CURRENT cancels
     * any earlier one with the same code and intent before making a new one. The hour goes to
     * AlarmService as the HOUR_OF_DAY extra.
     */
    private void scheduleAlarm(int notifyId, int hours, int minutes, int seconds) {

        Intent i = new Intent(this, AlarmService.class);
        i.putExtra("HOUR_OF_DAY", hours);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pIntent = PendingIntent.getService(this, notifyId, i, PendingIntent.FLAG_CANCEL_CURRENT);
        // The Calendar starts at the current time, so the first trigger is today's date at the
        // given hour, minute and second. The alarm then repeats every INTERVAL_DAY.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);
        // Repeat once a day at the given time
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pIntent);

    }

    /**
     * Builds the same service intent without the HOUR_OF_DAY extra. Extras are ignored when
     * PendingIntents are matched, so request codes 111 to 113 name the three slots scheduleAlarm
     * uses.
     */
    private void cancelAllAlarms() {
        Intent i = new Intent(this, AlarmService.class);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pIntent;
        pIntent = PendingIntent.getService(this, 111, i, PendingIntent.FLAG_CANCEL_CURRENT);
        alarm.cancel(pIntent);
        pIntent = PendingIntent.getService(this, 112, i, PendingIntent.FLAG_CANCEL_CURRENT);
        alarm.cancel(pIntent);
        pIntent = PendingIntent.getService(this, 113, i, PendingIntent.FLAG_CANCEL_CURRENT);
        alarm.cancel(pIntent);
    }
}
