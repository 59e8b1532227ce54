/*
 * Connects the views of the weather news layout to the fields of a WeatherNewsDialog and routes
 * clicks on four views to its handlers. WeatherNewsDialog.show() creates it through
 * ButterKnife.bind, and its unbind() undoes it. The constructor finds each view by id in the
 * inflated view, casts it to the field's type, and keeps the four clickable views so their
 * listeners can be removed later. unbind() clears the target's fields and those listeners and can
 * succeed only once.
 */
package com.pelranor.local.weather.report.weather.radar.news;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.weather.customview.TextViewIos;

public class WeatherNewsDialog_ViewBinding implements Unbinder {
    /**
     * Set in the constructor and cleared by unbind(); null means the bindings were already
     * cleared.
     */
    private WeatherNewsDialog target;

    /**
     * These views hold click listeners and are kept only so unbind() can remove them.
     */
    private View ivBackgroundClickView;
    private View tvLinkClickView;
    private View btnGotItView;
    private View btnMoreDetailsView;

    /**
     * findRequiredView and its variants throw when an id is missing from source, and the quoted
     * text names the field or method in the message, so a layout change that drops an id fails
     * here at bind time rather than later.
     */
    public WeatherNewsDialog_ViewBinding(final WeatherNewsDialog target, View source) {
        this.target = target;

        View view;
        // The background view is both a field and a click target, so it is found once, cast, and
        // given a listener.
        view = Utils.findRequiredView(source, R.id.iv_background_weather_news, "field 'ivBackgroundWeatherNews' and method 'onClickContainer'");
        target.ivBackgroundWeatherNews = Utils.castView(view, R.id.iv_background_weather_news, "field 'ivBackgroundWeatherNews'", ImageView.class);
        ivBackgroundClickView = view;
        // ButterKnife's debouncing listener drops clicks that follow another one too quickly, so a
        // single tap cannot count twice in onClickContainer().
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickContainer();
            }
        });
        target.tvAddressName = Utils.findRequiredViewAsType(source, R.id.tv_address_name, "field 'tvAddressName'", TextView.class);
        target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
        target.tvHour = Utils.findRequiredViewAsType(source, R.id.tvHour, "field 'tvHour'", TextView.class);
        target.tvHourType = Utils.findRequiredViewAsType(source, R.id.tvHourType, "field 'tvHourType'", TextView.class);
        target.tvTemperature = Utils.findRequiredViewAsType(source, R.id.tvTemperature, "field 'tvTemperature'", TextViewIos.class);
        target.tvTypeTemperature = Utils.findRequiredViewAsType(source, R.id.tvTypeTemperature, "field 'tvTypeTemperature'", TextView.class);
        target.ivSummary = Utils.findRequiredViewAsType(source, R.id.ivPrecipType, "field 'ivSummary'", ImageView.class);
        target.tvSummary = Utils.findRequiredViewAsType(source, R.id.tvSummary, "field 'tvSummary'", TextView.class);
        target.tvWind = Utils.findRequiredViewAsType(source, R.id.tvWind, "field 'tvWind'", TextView.class);
        target.tvRainProbability = Utils.findRequiredViewAsType(source, R.id.tv_rain_probability, "field 'tvRainProbability'", TextView.class);
        target.tvMaxTemperature = Utils.findRequiredViewAsType(source, R.id.tvMaxTemperature, "field 'tvMaxTemperature'", TextView.class);
        target.tvMinTemperature = Utils.findRequiredViewAsType(source, R.id.tvMinTemperature, "field 'tvMinTemperature'", TextView.class);
        view = Utils.findRequiredView(source, R.id.tv_link_app_settings, "field 'tvLinkToAppSettings' and method 'onOpenAppSettings'");
        target.tvLinkToAppSettings = Utils.castView(view, R.id.tv_link_app_settings, "field 'tvLinkToAppSettings'", TextView.class);
        tvLinkClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onOpenAppSettings();
            }
        });
        target.llAdsWeatherNews = Utils.findRequiredViewAsType(source, R.id.ll_ads_weather_news, "field 'llAdsWeatherNews'", LinearLayout.class);
        target.llTurnOffFeature = Utils.findRequiredViewAsType(source, R.id.ll_turn_off_feature, "field 'llTurnOffFeature'", LinearLayout.class);
        target.llContentNews = Utils.findRequiredViewAsType(source, R.id.ll_content_news, "field 'llContentNews'", LinearLayout.class);
        target.containerWeatherNews = Utils.findRequiredViewAsType(source, R.id.container_weather_news, "field 'containerWeatherNews'", CardView.class);
        // The two buttons have no fields; only their listeners are set.
        view = Utils.findRequiredView(source, R.id.btn_got_it, "method 'onGotIt'");
        btnGotItView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onGotIt();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_more_details, "method 'onMoreDetails'");
        btnMoreDetailsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onMoreDetails();
            }
        });
    }

    @Override
    public void unbind() {
        WeatherNewsDialog target = this.target;
        // A second unbind() throws, because the first one set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After this, any dialog method that touches these views gets null.
        target.ivBackgroundWeatherNews = null;
        target.tvAddressName = null;
        target.tvDate = null;
        target.tvHour = null;
        target.tvHourType = null;
        target.tvTemperature = null;
        target.tvTypeTemperature = null;
        target.ivSummary = null;
        target.tvSummary = null;
        target.tvWind = null;
        target.tvRainProbability = null;
        target.tvMaxTemperature = null;
        target.tvMinTemperature = null;
        target.tvLinkToAppSettings = null;
        target.llAdsWeatherNews = null;
        target.llTurnOffFeature = null;
        target.llContentNews = null;
        target.containerWeatherNews = null;

        // Removing the listeners means the views no longer reach the dialog through the anonymous
        // click classes.
        ivBackgroundClickView.setOnClickListener(null);
        ivBackgroundClickView = null;
        tvLinkClickView.setOnClickListener(null);
        tvLinkClickView = null;
        btnGotItView.setOnClickListener(null);
        btnGotItView = null;
        btnMoreDetailsView.setOnClickListener(null);
        btnMoreDetailsView = null;
    }
}
