/*
 * Tests the app's start: the manifest's launcher activity, then MainActivity's city pager, against
 * the local weather service that WeatherServiceRule starts, with its IP-location answer set to
 * Hanoi. The tests seed saved places through Preference before any activity exists. Most of them
 * go from the launcher screen to MainActivity with launch and start, then read page views through
 * pageText. waitFor pumps the main looper until asynchronous weather answers have filled those
 * views.
 */
package com.pelranor.local.weather.report.weather.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelranor.local.weather.report.weather.radar.adapters.AddressPagerAdapter;
import com.pelranor.local.weather.report.weather.radar.database.Preference;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;
import com.pelranor.local.weather.report.weather.radar.models.location.Geometry;
import com.pelranor.local.weather.report.weather.radar.models.location.Location;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import weatherservice.WeatherService;

@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {
    /**
     * Started before and stopped after each test; start checks that the first page's title is this
     * place, "Hanoi,Vietnam".
     */
    @Rule
    public WeatherServiceRule service = new WeatherServiceRule("Hanoi");
    /**
     * The same application context the activities use, so preferences saved here are the ones they
     * read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void doneOpensHomeAndASavedCityShowsItsTemperatureInTheChosenUnit() {
        Preference.saveDataBase(context, new ArrayList<>(List.of(place("Paris, France", 48.8566, 2.3522))));
        Activity setting = launch();
        setting.findViewById(R.id.layout_temp_setting).performClick();
        // Opens the temperature-unit popup and taps the entry whose text is the F string, found by
        // text in the popup's view tree.
        textView(setting.findViewById(R.id.popup_parrent), context.getString(R.string.F)).performClick();
        // Done finishes the launcher screen; start then reads the intent it sent.
        setting.findViewById(R.id.tvDone).performClick();
        assertTrue(setting.isFinishing());

        MainActivity main = start(setting);
        // pages: copy of the ad entry, current location, Paris, ad entry, copy of current location
        main.getViewPager().setCurrentItem(2);
        // A non-empty temperature means page 2's fragment has its views and the forecast has been
        // shown.
        waitFor(() -> !pageText(main, 2, R.id.tvTemperature).isEmpty());

        // The service's own temperature for Paris at this second, rounded; the delta of 1 lets the
        // shown figure differ by one degree.
        long expected = Math.round(WeatherService.temperature(48.8566, 2.3522, System.currentTimeMillis() / 1000, 0));
        assertEquals(expected, Long.parseLong(pageText(main, 2, R.id.tvTemperature)), 1);
        // The degree sign with F, the unit picked in the popup.
        assertEquals("\u00B0F", pageText(main, 2, R.id.current_temp_unit_symbol));
        // the default pressure unit is hPa, shown as hPa (not the mmHg figure)
        long hPa = Long.parseLong(pageText(main, 2, R.id.tvPressure).replace(" " + context.getString(R.string.hpa_str), ""));
        // A reading outside 1005 to 1021 fails the test.
        assertTrue(hPa >= 1005 && hPa <= 1021);
        // The title follows the selected page, Paris.
        assertEquals("Paris, France", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void aSecondLaunchSkipsOnboarding() {
        // A first launch tapped through to Done, which is what the second launch then skips.
        launch().findViewById(R.id.tvDone).performClick();

        Activity second = launch();
        // The second launcher activity finishes itself at once and starts MainActivity.
        assertTrue(second.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aForecastThatCannotBeAskedLeavesThePageOnItsErrorPath() {
        Preference.saveDataBase(context, new ArrayList<>(List.of(place("Paris, France", 48.8566, 2.3522))));
        Activity setting = launch();
        setting.findViewById(R.id.tvDone).performClick();
        MainActivity main = start(setting);
        // The network goes away only after the current-location page has loaded, so only the Paris
        // forecast meets no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        main.getViewPager().setCurrentItem(2);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(context.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        // With no forecast the temperature stays empty and the background stays the bg1 resource.
        assertEquals("", pageText(main, 2, R.id.tvTemperature));
        ImageView background = main.findViewById(R.id.ivHome);
        assertEquals(R.drawable.bg1, shadowOf(background.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aLaunchWithNetworkAndNoCurrentLocationShowsNoNetworkDialog() {
        Preference.saveDataBase(context, new ArrayList<>(List.of(place("Paris, France", 48.8566, 2.3522))));
        // Current location is off and the launcher screen is skipped, so MainActivity is built
        // straight away.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !pageText(main, 1, R.id.tvTemperature).isEmpty());

        assertFalse(pageText(main, 1, R.id.tvTemperature).isEmpty());
        // No dialog shown so far may contain the network_not_found text.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertNull(textView(dialog.getWindow().getDecorView(), context.getString(R.string.network_not_found)));
        }
    }

    /** Starts the manifest's LAUNCHER activity as Android does. */
    private Activity launch() {
        // The component of the manifest's launcher intent names the activity class, loaded by name
        // so the test works whichever activity that is.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // A launcher class that cannot be loaded turns into a test failure.
            throw new AssertionError(e);
        }
    }

    private MainActivity start(Activity from) {
        // The shadow records the intent the activity started; anything but MainActivity fails
        // here.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Built with that intent so its extras reach MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // the current-location page (the stand-in's IP place) loads first
        waitFor(() -> !pageText(main, 1, R.id.tvTemperature).isEmpty());
        assertEquals("Hanoi,Vietnam", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
        return main;
    }

    /** Runs the main looper with its clock moving, until done or about 10 s have passed. */
    static void waitFor(BooleanSupplier done) {
        // At most 200 rounds, each moving the looper's clock 50 ms, which runs delayed posts, and
        // sleeping 20 ms of real time for background answers. On timeout it returns quietly,
        // leaving the next assertion to fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The text of a view on one page of the city pager, "" until the page has its views. */
    private static String pageText(MainActivity main, int page, int id) {
        AddressPagerAdapter pages = (AddressPagerAdapter) main.getViewPager().getAdapter();
        // The count check keeps an index past the last page from throwing; getItem gives the
        // page's fragment, whose view is null until created.
        View view = pages == null || pages.getCount() <= page ? null : pages.getItem(page).getView();
        return view == null ? "" : ((TextView) view.findViewById(id)).getText().toString();
    }

    private static TextView textView(View root, String text) {
        // Depth first; returns the first TextView whose text equals the given string, or null when
        // there is none.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = textView(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * An Address with only a name and coordinates, enough to be saved as a place.
     */
    private static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }
}
