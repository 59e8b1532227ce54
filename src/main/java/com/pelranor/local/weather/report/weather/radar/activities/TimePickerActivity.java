/*
 * Loads the chosen slot's stored hour and the shared minutes into a TimePicker. Done writes both
 * values back and returns RESULT_OK. Cancel closes without writing anything.
 */
package com.pelranor.local.weather.report.weather.radar.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TimePicker;

import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;

/**
 * Picks the time of one daily notification, "key_time_type_notify" 0 morning, 1 afternoon, 2
 * night. Done stores the hour under that slot's key and the minutes under the shared
 * "key_notiff_minutes", the keys NotificationSetting reads.
 */
public class TimePickerActivity extends AppCompatActivity {
    /**
     * Indexed by the slot number from the intent, in the same order as DEFAULT_HOURS, so slot 1
     * falls back to hour 11 when nothing is stored yet.
     */
    private static final String[] HOUR_KEYS = {"key_notiff_hour_morning", "key_notiff_hour_afternoon", "key_notiff_hour_night"};
    private static final int[] DEFAULT_HOURS = {5, 11, 17};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_picker);
        // The slot must be 0, 1 or 2, because it indexes both arrays directly; any other extra
        // throws ArrayIndexOutOfBoundsException at the next line.
        final int type = getIntent().getIntExtra("key_time_type_notify", 0);
        final TimePicker timePicker = findViewById(R.id.time_picker_notify);
        timePicker.setCurrentHour(PreferenceHelper.getIntSPR(HOUR_KEYS[type], this, DEFAULT_HOURS[type]));
        // Minutes default to 0, so a first visit to the night slot shows 17:00.
        timePicker.setCurrentMinute(PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0));

        findViewById(R.id.tv_done_time_picker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceHelper.saveIntSPR(HOUR_KEYS[type], timePicker.getCurrentHour(), TimePickerActivity.this);
                // Saving the minutes here changes them for all three slots, since they share one
                // key.
                PreferenceHelper.saveIntSPR("key_notiff_minutes", timePicker.getCurrentMinute(), TimePickerActivity.this);
                // RESULT_OK lets the caller tell a saved time from Cancel, which finishes without
                // setting a result and so reports RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.tv_cancel_time_picker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
