/*
 * Robolectric tests that drive the app's four widget providers and its two refresh services
 * against the forecast server supplied by WeatherServiceRule. Each test saves two places, Paris
 * and London, and creates widgets through ShadowAppWidgetManager. It then feeds refresh work
 * straight into a service's onHandleWork and sends APPWIDGET_UPDATE broadcasts. Finally it polls
 * the inflated widget views with waitFor until the expected text appears. Tests share the cached
 * forecasts in preferences, WidgetStateHelper's static refresh flags and requestedAddressIds, and
 * the weather.service.url system property, so a test that changes one of them resets or restores
 * it itself.
 */
package com.pelranor.local.weather.report.weather.radar.widgets;

import static com.pelranor.local.weather.report.weather.radar.WeatherServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.widget.TextView;

import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.WeatherServiceRule;
import com.pelranor.local.weather.report.weather.radar.activities.SettingActivity;
import com.pelranor.local.weather.report.weather.radar.database.ApplicationModules;
import com.pelranor.local.weather.report.weather.radar.database.Preference;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;
import com.pelranor.local.weather.report.weather.radar.models.location.Geometry;
import com.pelranor.local.weather.report.weather.radar.models.location.Location;
import com.pelranor.local.weather.report.weather.radar.models.weather.WeatherEntity;
import com.pelranor.local.weather.report.weather.radar.service.WidgetService;
import com.pelranor.local.weather.report.weather.radar.service.WidgetTransService;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Each constant is the place's coordinates as "lat,lng", used both as the forecast cache key
     * and as the ADDRESS_ENTITY_ID of refresh work, so it must match the coordinates saved in
     * setUp.
     */
    private static final String PARIS = "48.8566,2.3522", LONDON = "51.5074,-0.1278";
    @Rule
    public WeatherServiceRule service = new WeatherServiceRule("Paris");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow keeps each created widget's RemoteViews inflated as real views, which is what
     * text, tap and getViewFor read and click.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Before
    public void setUp() {
        // The order of this list matters: a new widget shows the first place (Paris), next goes to
        // London, and previous from Paris wraps round to London, the last one.
        Preference.saveDataBase(app, Arrays.asList(place("Paris, France", 48.8566, 2.3522), place("London, United Kingdom", 51.5074, -0.1278)));
    }

    private static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /**
     * Does the work a provider enqueued (Robolectric's JobScheduler only records jobs) and waits for
     * the forecast to be cached and the service's tasks to have ended, so no redraw is left pending.
     */
    private void runRefresh(Class<? extends JobIntentService> serviceClass, String key) throws Exception {
        // create() runs only the service's onCreate, so the refresh happens only because work
        // hands it an item directly.
        work(Robolectric.buildService(serviceClass).create().get(), key);
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Both conditions are needed: a cached forecast shows the request finished, and zero
        // active AsyncTask threads shows nothing is still computing a redraw.
        waitFor(() -> ApplicationModules.getInstants().getWeatherData(app, key) != null && tasks.getActiveCount() == 0);
        // Runs the main-thread callbacks those tasks posted, so their view updates land before the
        // caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the service one refresh work item for the place. */
    private static void work(JobIntentService refresher, String key) throws Exception {
        // onHandleWork is declared protected on JobIntentService, so it is looked up there and
        // made accessible; invoke still dispatches to the service subclass's override.
        Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(refresher, new Intent().putExtra("WIDGET_REFRESH", "WIDGET_REFRESH").putExtra("ADDRESS_ENTITY_ID", key));
    }

    /** APPWIDGET_UPDATE for one widget, as the launcher or ClockReceiver sends it. */
    private void update(Class<? extends AppWidgetProvider> provider, int id) {
        // setClass makes the broadcast explicit, so only this provider receives it, and only for
        // the one widget id given.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private void waitForPlace(int widgetId, String name) {
        // Widgets redraw asynchronously, so the address is polled; the assert that follows reports
        // both names if the wait ended without a match.
        waitFor(() -> name.equals(text(widgetId, R.id.tv_address_widget)));
        assertEquals(name, text(widgetId, R.id.tv_address_widget));
    }

    private String celsius(String key) {
        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(app, key);
        // Rounds twice, once to whole °F before converting and once after, so 50.6 °F is converted
        // as 51; a widget that rounded differently would fail the comparison.
        return "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(cached.getCurrently().getTemperature())));
    }

    private void tap(int widgetId, int viewId) {
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
    }

    @Test
    public void refreshThroughServiceShowsPlaceAndTemperature() throws Exception {
        int id = widgets.createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans);
        // "--" is what a widget shows while no forecast is cached, and at that point the refresh
        // animation is still visible.
        waitFor(() -> "--".equals(text(id, R.id.tv_address_widget)));
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());

        tap(id, R.id.iv_refresh_widget);
        runRefresh(WidgetTransService.class, PARIS);
        // The service's work caches the forecast; this broadcast makes the provider draw from that
        // cache, after which the animation must be gone.
        update(WidgetProviderTrans.class, id);
        waitForPlace(id, "Paris, France");
        assertEquals(celsius(PARIS), text(id, R.id.tv_temperature_widget));
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
    }

    @Test
    public void refreshFindsTheSavedPlaceWhileCurrentLocationHasNoFix() throws Exception {
        // With current location turned on but no location fix available, the work for LONDON must
        // still fall back to the saved place and cache its forecast.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        runRefresh(WidgetService.class, LONDON);
        assertNotNull(ApplicationModules.getInstants().getWeatherData(app, LONDON));
    }

    @Test
    public void everyKindLaysOutCachedPlaceAndTemperatureAndOpensTheCity() throws Exception {
        // The forecast is cached before any widget exists, so each provider can draw Paris as soon
        // as its widget is created.
        runRefresh(WidgetService.class, PARIS);
        int[][] kinds = {
                {widgets.createWidget(WidgetProvider.class, R.layout.view_widget)},
                {widgets.createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans)},
                {widgets.createWidget(NewWidgetProviderTrans.class, R.layout.view_widget_new_trans)},
                {widgets.createWidget(KWidgetProvider.class, R.layout.layout_kwidget)}};
        for (int[] kind : kinds) {
            waitForPlace(kind[0], "Paris, France");
            assertEquals(celsius(PARIS), text(kind[0], R.id.tv_temperature_widget));
        }

        // Clicking the first widget's body must open SettingActivity carrying the displayed
        // place's name.
        tap(kinds[0][0], R.id.ll_widget);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Paris, France", opened.getStringExtra("KEY_LOCATION_WIDGET"));
    }

    @Test
    public void twoPlacesWorkedBackToBackBothStopRefreshing() throws Exception {
        for (Class<? extends JobIntentService> kind : Arrays.asList(WidgetService.class, WidgetTransService.class)) {
            // The loop runs once per service kind over shared static state, so flags and recorded
            // requests are cleared before each pass.
            WidgetStateHelper.resetWidgetState(app);
            WidgetStateHelper.requestedAddressIds.clear();
            runRefresh(kind, PARIS);
            PreferenceHelper.saveWeatherData(app, LONDON, null);
            // Paris is cached and fresh, London is not
            WidgetStateHelper.startWidgetRefresh(1, PARIS);
            WidgetStateHelper.startWidgetRefresh(2, LONDON);
            // One service instance takes both items in turn, the case where the second request can
            // overtake the first.
            JobIntentService refresher = Robolectric.buildService(kind).create().get();
            work(refresher, PARIS);
            work(refresher, LONDON);
            waitFor(() -> !WidgetStateHelper.isWidgetRefreshing(1) && !WidgetStateHelper.isWidgetRefreshing(2));
            assertFalse(WidgetStateHelper.isWidgetRefreshing(1));
            assertFalse(WidgetStateHelper.isWidgetRefreshing(2));

            // both forecast requests fail, with nothing cached: each place stops refreshing and is not asked for again
            PreferenceHelper.saveWeatherData(app, PARIS, null);
            PreferenceHelper.saveWeatherData(app, LONDON, null);
            // Nothing listens on port 1 of the loopback address, so every forecast request fails
            // to connect.
            System.setProperty("weather.service.url", "http://127.0.0.1:1");
            WidgetStateHelper.startWidgetRefresh(1, PARIS);
            WidgetStateHelper.startWidgetRefresh(2, LONDON);
            work(refresher, PARIS);
            work(refresher, LONDON);
            waitFor(() -> WidgetStateHelper.requestedAddressIds.contains(LONDON));
            // the newer request cancelled the older one, which the loader's 10 s timeout reports failed
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            waitFor(() -> WidgetStateHelper.requestedAddressIds.contains(PARIS));
            // requestedAddressIds records each place whose failed request was given up on, so both
            // places must be in it.
            assertTrue(WidgetStateHelper.requestedAddressIds.containsAll(Arrays.asList(PARIS, LONDON)));
            assertFalse(WidgetStateHelper.isWidgetRefreshing(1));
            assertFalse(WidgetStateHelper.isWidgetRefreshing(2));
            // Puts the rule's server back so the second service kind and later tests get real
            // responses.
            System.setProperty("weather.service.url", service.service.url());
        }
    }

    @Test
    public void nextAndPreviousStepThroughPlacesAndWrap() throws Exception {
        runRefresh(WidgetTransService.class, PARIS);
        runRefresh(WidgetTransService.class, LONDON);
        int id = widgets.createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans);
        // A new widget starts on the first saved place.
        waitForPlace(id, "Paris, France");

        tap(id, R.id.iv_next_widget);
        update(WidgetProviderTrans.class, id);
        waitForPlace(id, "London, United Kingdom");
        assertEquals(celsius(LONDON), text(id, R.id.tv_temperature_widget));

        tap(id, R.id.iv_previous_widget);
        update(WidgetProviderTrans.class, id);
        waitForPlace(id, "Paris, France");

        // Previous from the first place wraps round to the last one.
        tap(id, R.id.iv_previous_widget);
        update(WidgetProviderTrans.class, id);
        waitForPlace(id, "London, United Kingdom");
    }

    @Test
    public void oneUpdateOfSeveralWidgetsDrawsEachOfThem() throws Exception {
        runRefresh(WidgetService.class, PARIS);
        Object[][] kinds = {{WidgetProvider.class, R.layout.view_widget}, {WidgetProviderTrans.class, R.layout.view_widget_trans},
                {NewWidgetProviderTrans.class, R.layout.view_widget_new_trans}, {KWidgetProvider.class, R.layout.layout_kwidget}};
        for (Object[] kind : kinds) {
            // createWidgets adds two widgets of the same kind at once, so a single update must
            // draw both ids.
            for (int id : widgets.createWidgets((Class<? extends AppWidgetProvider>) kind[0], (int) kind[1], 2)) {
                waitForPlace(id, "Paris, France");
            }
        }
    }

    @Test
    public void refreshEndsOnEveryWidgetOfThePlace() throws Exception {
        int[] ids = widgets.createWidgets(WidgetProviderTrans.class, R.layout.view_widget_trans, 2);
        for (int id : ids) {
            waitFor(() -> "--".equals(text(id, R.id.tv_address_widget)));
            // Both widgets show the same place, so one Paris refresh below must end the animation
            // on each of them.
            tap(id, R.id.iv_refresh_widget);
        }
        runRefresh(WidgetTransService.class, PARIS);
        for (int id : ids) {
            update(WidgetProviderTrans.class, id);
            waitForPlace(id, "Paris, France");
            assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        }
    }

    @Test
    public void forecastOlderThanItsHoursAsksForANewOne() throws Exception {
        runRefresh(WidgetService.class, PARIS);
        JSONObject old = new JSONObject(PreferenceHelper.getWeatherData(app, PARIS));
        // Forecast times are Unix seconds, so three days is 259200 seconds.
        long threeDays = 3 * 24 * 3600;
        old.getJSONObject("currently").put("time", old.getJSONObject("currently").getLong("time") - threeDays);
        JSONArray hours = old.getJSONObject("hourly").getJSONArray("data");
        // The hourly entries are shifted too, so no hour of the cached forecast is still in the
        // future and the provider must treat it as stale.
        for (int i = 0; i < hours.length(); i++) {
            hours.getJSONObject(i).put("time", hours.getJSONObject(i).getLong("time") - threeDays);
        }
        PreferenceHelper.saveWeatherData(app, PARIS, old.toString());
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // JobIntentService keeps the JobScheduler of the first test that enqueued; this test's one records the work.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        Object[][] kinds = {{WidgetProvider.class, R.layout.view_widget, WidgetService.class},
                {WidgetProviderTrans.class, R.layout.view_widget_trans, WidgetTransService.class},
                {NewWidgetProviderTrans.class, R.layout.view_widget_new_trans, WidgetService.class},
                {KWidgetProvider.class, R.layout.layout_kwidget, WidgetService.class}};
        for (Object[] kind : kinds) {
            int id = widgets.createWidget((Class<? extends AppWidgetProvider>) kind[0], (int) kind[1]);
            waitForPlace(id, "Paris, France");
            jobs.cancelAll(); // the first widget's onEnabled also starts the service
            ((AppWidgetProvider) ((Class<?>) kind[0]).newInstance()).onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
            waitFor(() -> !jobs.getAllPendingJobs().isEmpty());
            assertEquals(kind[0] + " asks", 1, jobs.getAllPendingJobs().size());
            // WidgetProviderTrans must enqueue WidgetTransService; the other three kinds must
            // enqueue WidgetService.
            assertEquals(((Class<?>) kind[2]).getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        }
    }
}
