/*
 * Follows MainActivity's current-location flow. Before any fix the title is "Hanoi,Vietnam".
 * LocationService then registers for GPS, a simulated Tokyo fix reaches it, and
 * FetchAddressIntentService turns the fix into an address. The title becomes "Tokyo, Tokyo, Japan"
 * and the first page shows that place's temperature. Other tests check the geocoder line sent
 * through a ResultReceiver and saved in PlaceCityStore, a refused permission keeping the first
 * place, and a missing network offering Wi-Fi settings. setUp turns on the current-location,
 * remember and Fahrenheit preferences and enables location with both providers.
 */
package com.pelranor.local.weather.report.weather.radar.service;

import static com.pelranor.local.weather.report.weather.radar.WeatherServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.v4.app.JobIntentService;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.pelranor.local.weather.report.weather.radar.MainActivity;
import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.WeatherServiceRule;
import com.pelranor.local.weather.report.weather.radar.adapters.AddressPagerAdapter;
import com.pelranor.local.weather.report.weather.radar.database.ApplicationModules;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.util.PlaceCityStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import weatherservice.WeatherService;

@RunWith(RobolectricTestRunner.class)
public class CurrentLocationTest {
    /**
     * Coordinates of the simulated fix; PlaceCityStore is later read with the same values as the
     * strings "35.6762" and "139.6503".
     */
    private static final double TOKYO_LAT = 35.6762, TOKYO_LNG = 139.6503;
    @Rule
    public WeatherServiceRule service = new WeatherServiceRule("Hanoi");
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void setUp() {
        // KEY_CURRENT_LOCATION goes through the instance setter; the string keys below go through
        // the static one.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        // the address list is kept in static fields: start from the stored (empty) current place, as a new process does
        PreferenceHelper.saveKeyWeatherDataCurAllChange(app, ApplicationModules.IS_NEED_UPDATE_CURRENT);
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        // With Fahrenheit on, the page text is compared with WeatherService.temperature's value
        // without conversion.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        // Location and both providers are enabled so LocationService can register a GPS listener
        // for the fix to reach.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvTitle)).getText().toString();
    }

    /** The text of a view on one page of the city pager, "" until the page has its views. */
    private static String pageText(MainActivity main, int page, int id) {
        AddressPagerAdapter pages = (AddressPagerAdapter) main.getViewPager().getAdapter();
        // Yields null, and so "", when there is no adapter yet, the index is past the page count,
        // or the page fragment has no view yet.
        View view = pages == null || pages.getCount() <= page ? null : pages.getItem(page).getView();
        return view == null ? "" : ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The first page shows the stand-in's temperature (°F) for the place. */
    private static void assertFirstPageTemperature(MainActivity main, double lat, double lng, int offset) {
        // The value is taken at the current time in epoch seconds for the given offset, then
        // rounded, e.g. 71.6 gives 72.
        long expected = Math.round(WeatherService.temperature(lat, lng, System.currentTimeMillis() / 1000, offset));
        waitFor(() -> pageText(main, 1, R.id.tvTemperature).equals("" + expected));
        // If the wait ends without an exact match, parsing "" throws; otherwise a difference of up
        // to 1 is accepted.
        assertEquals(expected, Long.parseLong(pageText(main, 1, R.id.tvTemperature)), 1);
    }

    /** The next service the app started of the given kind. */
    private Intent started(Class<?> type) {
        // Drains the queue of started services, skipping other classes and intents without a
        // component, so each call consumes every start it reads.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) return i;
        }
        // Reached when the queue runs out before a start of the requested class.
        throw new AssertionError(type.getName() + " was not started");
    }

    @Test
    public void deviceFixNamesTheFirstPageAndShowsItsWeather() throws Exception {
        // Both location permissions are granted before the activity is built, so it does not
        // request them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "Hanoi,Vietnam".equals(title(main)));

        // MainActivity enqueued LocationService; Robolectric's JobScheduler only records the job, so its work runs here.
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class).create();
        LocationService locationService = controller.get();
        // onHandleWork is protected in JobIntentService, so it is called by reflection, which
        // dispatches to LocationService's override.
        Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        Thread worker = new Thread(() -> {
            try {
                work.invoke(locationService, new Intent(app, LocationService.class));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            // the job ends when its work returns, and the service is destroyed
            new Handler(Looper.getMainLooper()).post(controller::destroy);
        });
        worker.start();
        // The fix can only be delivered after LocationService has registered a GPS listener, so
        // the test waits for that first.
        waitFor(() -> !shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // The join is bounded to one second, and the test goes on after it whether or not the
        // worker has ended.
        worker.join(1000);
        shadowOf(Looper.getMainLooper()).idle();
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(TOKYO_LAT);
        fix.setLongitude(TOKYO_LNG);
        // The fix gets the current time.
        fix.setTime(System.currentTimeMillis());
        // Delivers the fix to every registered GPS listener, the worker's included.
        shadowOf(locations).simulateLocation(fix);
        waitFor(() -> !worker.isAlive());

        // LocationService's start intent for FetchAddressIntentService carries the fix and
        // receiver extras; started() finds it so the service runs with them.
        Robolectric.buildService(FetchAddressIntentService.class, started(FetchAddressIntentService.class)).create().startCommand(0, 1);
        waitFor(() -> "Tokyo, Tokyo, Japan".equals(title(main)));
        assertEquals("Tokyo, Tokyo, Japan", title(main));
        // The stored current address must carry the current-address flag.
        assertTrue(ApplicationModules.getCurrentAddress(app).isCurrentAddress);
        assertFirstPageTemperature(main, TOKYO_LAT, TOKYO_LNG, 9);
    }

    /** A geocoder that finds one place with a single address line, the usual answer. */
    @Implements(Geocoder.class)
    public static class OneLineGeocoder {
        @Implementation
        protected List<android.location.Address> getFromLocation(double lat, double lng, int max) {
            android.location.Address found = new android.location.Address(Locale.getDefault());
            found.setAddressLine(0, "1 Chiyoda, Tokyo, Japan");
            return Collections.singletonList(found);
        }
    }

    @Test
    @Config(shadows = OneLineGeocoder.class)
    public void geocoderAddressLineIsSentAndSaved() {
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(TOKYO_LAT);
        fix.setLongitude(TOKYO_LNG);
        String[] sent = new String[1];
        // With a null Handler, onReceiveResult runs on the thread that sends the result, and it
        // records "code:text" in the array.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                sent[0] = resultCode + ":" + resultData.getString("com.pelranor.local.weather.report.weather.radar.RESULT_DATA_KEY");
            }
        };
        // The receiver and the fix are passed under the extra keys the service reads.
        Robolectric.buildService(FetchAddressIntentService.class, new Intent(app, FetchAddressIntentService.class)
                .putExtra("com.pelranor.local.weather.report.weather.radar.RECEIVER", receiver)
                .putExtra("com.pelranor.local.weather.report.weather.radar.LOCATION_DATA_EXTRA", fix)).create().startCommand(0, 1);
        waitFor(() -> sent[0] != null);
        // The expected result is code 0 with the geocoder's single address line.
        assertEquals("0:1 Chiyoda, Tokyo, Japan", sent[0]);
        assertEquals("1 Chiyoda, Tokyo, Japan", PlaceCityStore.getPlace(app, "35.6762", "139.6503").full_address_name);
    }

    @Test
    public void refusedPermissionLeavesTheIpPlace() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1004, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(1004, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> "Hanoi,Vietnam".equals(title(main)));
        assertEquals("Hanoi,Vietnam", title(main));
        // The first place's coordinates with offset 7, compared as in the Tokyo test.
        assertFirstPageTemperature(main, 21.0285, 105.8542, 7);
    }

    @Test
    public void noNetworkOffersTheWifiSettings() {
        // A null active network makes the activity show its network-settings dialog at startup.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.msg_network_setttings), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's work so the Wi-Fi settings start has been recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }
}
