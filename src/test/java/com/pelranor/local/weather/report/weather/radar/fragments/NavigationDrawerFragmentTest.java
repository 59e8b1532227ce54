/*
 * Opens the home screen through ForecastScreensTest.openHome and works the navigation drawer
 * fragment. It checks what each control stores and what it sets off: the unit switch, three
 * toggles that schedule alarms, the feedback row, the back-key exit dialog and the prompt for the
 * paid version. Effects are read from preferences, the shadow AlarmManager, the next started
 * activity and the latest dialog Robolectric recorded. The toggle test finishes and rebuilds the
 * activity to show that toggle state comes back from storage.
 */
package com.pelranor.local.weather.report.weather.radar.fragments;

import static com.pelranor.local.weather.report.weather.radar.fragments.ForecastScreensTest.openHome;
import static com.pelranor.local.weather.report.weather.radar.fragments.ForecastScreensTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelranor.local.weather.report.weather.radar.MainActivity;
import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.WeatherServiceRule;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.weather.AdViewHolder;
import com.utility.SharedPreference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest {
    @Rule
    public WeatherServiceRule service = new WeatherServiceRule("Paris");
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void temperatureSwitchChangesTheOpenPage() {
        MainActivity main = openHome();
        View page = page(main).getView();
        // The page's Celsius figure is read before the switch, for comparison with the figure
        // after it.
        long celsius = Long.parseLong(text(page, R.id.tvTemperature));
        drawer(main).findViewById(R.id.tgTemperature).performClick();
        // The switch stores its choice as the string "true", and the open page relabels itself at
        // once.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        assertEquals("F", text(page, R.id.tvTypeTemperature));
        // Both figures are rounded: up to 0.5 F off, plus 0.5 C (0.9 F) carried from the Celsius figure.
        assertEquals(celsius * 1.8 + 32, Long.parseLong(text(page, R.id.tvTemperature)), 1.5);
    }

    @Test
    public void togglesShowTheirStoredStateAfterRestart() {
        // Drawing over other apps is reported as allowed before the toggles are used.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = openHome();
        drawer(main).findViewById(R.id.tg_alarm).performClick();
        drawer(main).findViewById(R.id.tg_notifi_ongoing).performClick();
        drawer(main).findViewById(R.id.tg_lock_screen).performClick();
        // Each toggle is expected to schedule one alarm whose saved intent carries HOUR_OF_DAY;
        // alarms with no PendingIntent or without that extra are left out of the count.
        assertEquals(3, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .filter(alarm -> alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().hasExtra("HOUR_OF_DAY")).count());

        // Finishing and building a new activity leaves only stored state to set the toggles.
        main.finish();
        main = openHome();
        assertTrue(toggle(main, R.id.tg_alarm).isChecked());
        assertTrue(toggle(main, R.id.tg_notifi_ongoing).isChecked());
        assertTrue(toggle(main, R.id.tg_lock_screen).isChecked());
    }

    @Test
    public void feedbackRowStartsAMail() {
        MainActivity main = openHome();
        drawer(main).findViewById(R.id.llfeedback).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + AdViewHolder.sMailFeedback, mail.getDataString());
        // The subject is the subject string, then " bggraph", then the version code, joined with
        // nothing else.
        assertEquals(context.getString(R.string.feedback_mail_sub_str) + " bggraph" + context.getString(R.string.version_code),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void backShowsTheExitDialogAndYesFinishes() {
        MainActivity main = openHome();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog carries a never-show-again checkbox and leaves the activity running until it
        // is answered.
        assertNotNull(exit.findViewById(R.id.cb_never_show_again));
        assertFalse(main.isFinishing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is advanced 200 ms before finishing is checked, so the finish may come a
        // little after the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(main.isFinishing());
    }

    @Test
    public void proPromptStopsOnNoThanksAndKeepsOnLater() {
        MainActivity main = openHome();
        drawer(main).findViewById(R.id.llRemoveAds).performClick();
        // Neutral leaves the disable flag false so the prompt may appear again; negative sets it
        // true.
        proDialog().getActionButton(DialogAction.NEUTRAL).performClick();
        assertFalse(SharedPreference.getBoolean(context, "GET_PRO_APP_VERSION_DISABLE", false));
        drawer(main).findViewById(R.id.llRemoveAds).performClick();
        proDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(SharedPreference.getBoolean(context, "GET_PRO_APP_VERSION_DISABLE", false));

        // the prompt MainActivity shows on its own answers the same way
        SharedPreference.setBoolean(context, "GET_PRO_APP_VERSION_DISABLE", false);
        // The flag was reset first, so the prompt MainActivity shows by itself starts from the
        // same state as the drawer's.
        main.showGetProDialog();
        proDialog().getActionButton(DialogAction.NEUTRAL).performClick();
        assertFalse(SharedPreference.getBoolean(context, "GET_PRO_APP_VERSION_DISABLE", false));
        main.showGetProDialog();
        proDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(SharedPreference.getBoolean(context, "GET_PRO_APP_VERSION_DISABLE", false));
    }

    private static MaterialDialog proDialog() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // A prompt is recognised by its content text being the get-pro title string; any other
        // latest dialog fails here.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.lbl_get_pro_version_title), dialog.getContentView().getText().toString());
        return dialog;
    }

    private static View drawer(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    private static ToggleButton toggle(MainActivity main, int id) {
        return drawer(main).findViewById(id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
