package com.pelranor.local.weather.report.weather.radar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import weatherservice.WeatherService;

/**
 * Starts the weather service stand-in on loopback for one test and points the app's proxy and
 * IP-location URLs at it (UrlBuilder's "weather.service.url"). The IP-location service answers the
 * place given (a name from places.tsv). Use: {@code @Rule public WeatherServiceRule service = new WeatherServiceRule("Hanoi");}
 */
public class WeatherServiceRule extends ExternalResource {
    private final String place;
    public WeatherService service;

    public WeatherServiceRule(String place) {
        this.place = place;
    }

    @Override
    protected void before() throws IOException {
        service = new WeatherService(place);
        System.setProperty("weather.service.url", service.url());
    }

    @Override
    protected void after() {
        System.clearProperty("weather.service.url");
        service.stop();
    }

    /** Runs the main looper, where Volley answers arrive, until done or about 10 s have passed. */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
