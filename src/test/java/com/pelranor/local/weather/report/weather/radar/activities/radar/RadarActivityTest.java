/*
 * Drives the radar screen under Robolectric with a launch intent that carries a place name and
 * coordinates. It then reads back what the web view loaded, what the labels show and which menu
 * icons are active. Layer and unit choices are stored through PreferenceHelper before the activity
 * is built. This shows how stored preferences shape the first page load and how a menu pick
 * carries over to the next launch.
 */
package com.pelranor.local.weather.report.weather.radar.activities.radar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private RadarActivity open() {
        // The three extras set the place: they reappear as lat and lng in the loaded address and
        // as the address label.
        Intent intent = new Intent(context, RadarActivity.class).putExtra("ADDRESS_NAME", "Paris, France")
                .putExtra("ADDRESS_LAT", 48.8566).putExtra("ADDRESS_LNG", 2.3522);
        // setup() takes the activity through create, start and resume, so the first page load has
        // already been issued when this returns.
        return Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
    }

    private static String url(RadarActivity radar) {
        // The shadow keeps the last string given to the web view, so after a layer pick it holds
        // the javascript: script, not the page address.
        return shadowOf((WebView) radar.findViewById(R.id.web_view_radar)).getLastLoadedUrl();
    }

    private static String text(RadarActivity radar, int id) {
        return ((TextView) radar.findViewById(id)).getText().toString();
    }

    /** The menu's rows after tapping the menu icon. */
    private static ViewGroup menu(RadarActivity radar) {
        radar.findViewById(R.id.iv_drop_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // lets the debounced menu icon take the next tap
        // The first child of the drop-down frame is the container whose children are the layer
        // rows.
        return (ViewGroup) ((ViewGroup) radar.findViewById(R.id.fr_drop_menu_radar)).getChildAt(0);
    }

    private static int icon(View row) {
        // Gives the drawable resource the row's icon came from, which tells the active and plain
        // icons apart.
        return shadowOf(((ImageView) row.findViewById(R.id.iv_radar_type)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pageCarriesPlaceStoredLayerAndChosenUnits() {
        // With pressure stored as the layer and unit index 3, the first address is expected to
        // carry overlay=pressure and metricPressure=mBar.
        PreferenceHelper.setRadarType(context, "PRESSURE");
        PreferenceHelper.saveIntSPR("key_pressure_unit", 3, context);
        RadarActivity radar = open();
        assertEquals("http://radar.example/en/radar-mobile?lat=48.8566&lng=2.3522&overlay=pressure&metricPressure=mBar", url(radar));
        assertEquals("Paris, France", text(radar, R.id.tv_address_radar));
        assertEquals(context.getString(R.string.lbl_pressure), text(radar, R.id.tv_type_radar));
    }

    @Test
    public void pickedLayerRunsItsScriptAndStaysSelected() {
        PreferenceHelper.saveIntSPR("key_precipitation_unit", 1, context);
        RadarActivity radar = open();
        ViewGroup rows = menu(radar);
        // Eight layer rows; with no stored layer the wind row is first and carries the active
        // icon.
        assertEquals(8, rows.getChildCount());
        assertEquals(R.drawable.ic_wind_active, icon(rows.getChildAt(0)));
        assertEquals(R.drawable.ic_rain, icon(rows.getChildAt(1)));

        // Picking rain does not reload the page: it runs a script setting the rain unit ('in' from
        // stored index 1), relabels the screen and closes the menu.
        rows.getChildAt(1).performClick();
        assertEquals("javascript:W.overlays.rain.setMetric('in')", url(radar));
        assertEquals(context.getString(R.string.lbl_rain_snow), text(radar, R.id.tv_type_radar));
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());

        // A fresh launch shows that the pick was stored: the page opens on the rain overlay, and
        // the active icon has moved from wind to rain.
        RadarActivity again = open();
        assertEquals("http://radar.example/en/radar-mobile?lat=48.8566&lng=2.3522&overlay=rain&metricRain=in", url(again));
        rows = menu(again);
        assertEquals(R.drawable.ic_wind, icon(rows.getChildAt(0)));
        assertEquals(R.drawable.ic_rain_active, icon(rows.getChildAt(1)));
    }

    @Test
    public void mapShowsAfterEveryFinishedLoad() {
        RadarActivity radar = open();
        WebView web = radar.findViewById(R.id.web_view_radar);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The cycle runs twice, for the launch address and for another one, so the map must
        // reappear after every finished load, not just the first.
        for (String page : new String[]{url(radar), "http://radar.example/en/radar-mobile?lat=0&lng=0"}) {
            client.onPageStarted(web, page, null);
            assertEquals(View.INVISIBLE, web.getVisibility());
            client.onPageFinished(web, page);
            // Showing the web view and hiding the progress panel are expected only after queued
            // main-thread work has run.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, web.getVisibility());
            assertEquals(View.GONE, radar.findViewById(R.id.rl_progress).getVisibility());
        }
    }

    @Test
    public void menuWithoutNetworkToasts() {
        RadarActivity radar = open();
        // The network is removed after launch, so only the menu tap meets the missing connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        radar.findViewById(R.id.iv_drop_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());
    }
}
