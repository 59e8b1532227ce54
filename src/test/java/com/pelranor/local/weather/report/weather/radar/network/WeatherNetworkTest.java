/*
 * Calls WeatherDataLoader and CurrentLocationDetector against the service set up by
 * WeatherServiceRule. Each callback is collected in answers as a pair of request type and response
 * text or error code. answer() polls until an answer arrives and removes the oldest, so tests read
 * answers in arrival order. Parsed forecasts are checked against WeatherService.temperature, and
 * ApplicationModules caching is checked for saved, migrated and per-place entries.
 */
package com.pelranor.local.weather.report.weather.radar.network;

import static com.pelranor.local.weather.report.weather.radar.WeatherServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelranor.local.weather.report.weather.radar.WeatherServiceRule;
import com.pelranor.local.weather.report.weather.radar.database.ApplicationModules;
import com.pelranor.local.weather.report.weather.radar.models.weather.WeatherEntity;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.utility.SharedPreference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import weatherservice.WeatherService;

@RunWith(RobolectricTestRunner.class)
public class WeatherNetworkTest {
    @Rule
    public WeatherServiceRule service = new WeatherServiceRule("Hanoi");
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the listener callbacks and drained by answer(); each entry is {requestType,
     * response} on success or {requestType, errorCode} on error.
     */
    private final List<Object[]> answers = new ArrayList<>();
    private final WeatherListener listener = new WeatherListener() {
        @Override
        public void onSuccess(RequestType requestType, String response, String extra) {
            answers.add(new Object[]{requestType, response});
        }

        @Override
        public void onError(RequestType requestType, int errorCode, String errorMsg) {
            answers.add(new Object[]{requestType, errorCode});
        }
    };

    private Object[] answer() {
        waitFor(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    @Test
    public void forecastOfTwoPlacesIsParsedAndCached() {
        // Each row is latitude, longitude and expected offset in hours: 0 for the first place, 10
        // for the second.
        double[][] places = {{51.5074, -0.1278, 0}, {-33.8688, 151.2093, 10}};
        for (double[] p : places) {
            new WeatherDataLoader(listener).getWeatherData(p[0], p[1], 0);
            Object[] answer = answer();
            assertEquals(RequestType.WEATHER_REQUEST, answer[0]);
            WeatherEntity entity = WeatherUtils.parseWeather((String) answer[1]);
            assertEquals(p[0], Double.parseDouble(entity.getLatitude()), 1e-9);
            assertEquals(p[2], Float.parseFloat(entity.getOffset()), 0);
            long now = entity.getCurrently().getTime();
            // The current temperature must match the model at the reported time and that offset.
            assertEquals(WeatherService.temperature(p[0], p[1], now, (int) p[2]), entity.getCurrently().getTemperature(), 0.01);
            assertEquals(48, entity.getHourly().getData().size());
            // The first hourly entry starts at the current hour; for example, now = 7265 gives
            // 7200.
            assertEquals(now / 3600 * 3600, entity.getHourly().getData().get(0).getTime());
            assertEquals(8, entity.getDaily().getData().size());
            assertTrue(entity.getDaily().getData().get(0).getTemperatureMin() < entity.getDaily().getData().get(0).getTemperatureMax());
            ApplicationModules.getInstants().saveWeatherData(context, p[0] + "," + p[1], entity);
        }
        for (double[] p : places) {
            // Each saved entry is polled for, since it may not be readable at once after saving.
            waitFor(() -> ApplicationModules.getInstants().getWeatherData(context, p[0] + "," + p[1]) != null);
            WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(context, p[0] + "," + p[1]);
            assertEquals(p[1], Double.parseDouble(cached.getLongitude()), 1e-9);
            assertEquals(8, cached.getDaily().getData().size());
        }
    }

    @Test
    public void oneLoaderFetchesTheDayWhileItsHourlyFetchRuns() {
        WeatherDataLoader loader = new WeatherDataLoader(listener);
        // Both requests go out on one loader before any answer, so the answers may come back in
        // either order and only the set of types is checked.
        loader.fetchWeatherHourly(51.5074, -0.1278, System.currentTimeMillis() / 1000);
        loader.getWeatherData(48.8566, 2.3522, 0);
        List<Object> types = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Object[] answer = answer();
            assertTrue(answer[1] instanceof String);
            types.add(answer[0]);
        }
        assertTrue(types.contains(RequestType.WEATHER_REQUEST));
        assertTrue(types.contains(RequestType.WEATHER_REQUEST_HOURLY));
    }

    @Test
    public void legacyWeatherBlobIsMigratedOnFirstRead() {
        // The old single blob maps "lat,lng" keys to forecasts; the first read must already return
        // its key, while the other key is polled for until it has moved.
        SharedPreference.setString(context, "WEATHER_DATA", "{\"48.8566,2.3522\":{\"latitude\":\"48.8566\"},\"35.6762,139.6503\":{\"latitude\":\"35.6762\"}}");
        assertEquals("48.8566", ApplicationModules.getInstants().getWeatherData(context, "48.8566,2.3522").getLatitude());
        waitFor(() -> ApplicationModules.getInstants().getWeatherData(context, "35.6762,139.6503") != null);
        assertEquals("35.6762", ApplicationModules.getInstants().getWeatherData(context, "35.6762,139.6503").getLatitude());
    }

    @Test
    public void kpaIsATenthOfHpa() {
        // 1013.25 hPa is 101.325 kPa; the expected text uses the same String.format, so both use
        // the same decimal separator.
        assertEquals(String.format("%.3f", 101.325), WeatherUtils.formatKpa(1013.25));
    }

    @Test
    public void refusedForecastEndsInError() {
        // A latitude of 200 is out of range, so the forecast request is expected to end in onError
        // with code -101.
        new WeatherDataLoader(listener).getWeatherData(200, 0, 0);
        Object[] answer = answer();
        assertEquals(RequestType.WEATHER_REQUEST, answer[0]);
        assertEquals(-101, answer[1]);
    }

    @Test
    public void ipLocationNamesTheServicePlace() {
        new CurrentLocationDetector(listener).detectLocation(context);
        Object[] answer = answer();
        assertEquals(RequestType.CURRENT_LOCATION_IP, answer[0]);
        // The rule was built with "Hanoi", and the IP lookup's answer is expected to name that
        // city.
        assertTrue((String) answer[1], ((String) answer[1]).contains("\"city\":\"Hanoi\""));
    }
}
