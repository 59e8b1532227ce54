/*
 * Binds the radar screen's layout views to RadarActivity fields and wires click listeners to its
 * handler methods, in the form ButterKnife uses for a target and a source view. The constructor
 * looks up every required view and assigns it, keeping the clickable ones in private fields.
 * unbind clears the activity fields and those listeners, and it works only once.
 */
package com.pelranor.local.weather.report.weather.radar.activities.radar;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelranor.local.weather.report.weather.radar.R;

public class RadarActivity_ViewBinding implements Unbinder {
    private RadarActivity target;

    /**
     * Clickable views are held here so unbind can remove their listeners after the activity fields
     * are cleared.
     */
    private View btnBackView;
    private View ivDropMenuView;
    private View ivCloseView;
    private View btnReloadView;
    private View btnGiftView;

    /**
     * Each lookup throws if the layout lacks that id, naming the field and method from the
     * description string; a view with a handler is looked up once, cast to the field type and
     * given a DebouncingOnClickListener.
     */
    public RadarActivity_ViewBinding(RadarActivity target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.btn_back_radar, "field 'btnBackRadar' and method 'onBack'");
        target.btnBackRadar = Utils.castView(view, R.id.btn_back_radar, "field 'btnBackRadar'", LinearLayout.class);
        btnBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBack();
            }
        });
        target.tvAddressRadar = Utils.findRequiredViewAsType(source, R.id.tv_address_radar, "field 'tvAddressRadar'", TextView.class);
        target.tvTypeRadar = Utils.findRequiredViewAsType(source, R.id.tv_type_radar, "field 'tvTypeRadar'", TextView.class);
        // The drop-menu icon and the close icon both call onShowMenuRadarOverlayType, so either
        // one toggles the menu open or closed.
        view = Utils.findRequiredView(source, R.id.iv_drop_menu, "field 'ivDropMenu' and method 'onShowMenuRadarOverlayType'");
        target.ivDropMenu = Utils.castView(view, R.id.iv_drop_menu, "field 'ivDropMenu'", ImageView.class);
        ivDropMenuView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onShowMenuRadarOverlayType();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_close_radar, "field 'ivCloseRadar' and method 'onShowMenuRadarOverlayType'");
        target.ivCloseRadar = Utils.castView(view, R.id.iv_close_radar, "field 'ivCloseRadar'", ImageView.class);
        ivCloseView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onShowMenuRadarOverlayType();
            }
        });
        target.btnDropMenuRadar = Utils.findRequiredViewAsType(source, R.id.btn_drop_menu_radar, "field 'btnDropMenuRadar'", LinearLayout.class);
        target.viewTitleRadar = Utils.findRequiredViewAsType(source, R.id.view_title_radar, "field 'viewTitleRadar'", LinearLayout.class);
        // The WebView and progress views bound here are the ones that RadarActivity's page
        // callbacks and timeout switch between.
        target.webViewRadar = Utils.findRequiredViewAsType(source, R.id.web_view_radar, "field 'webViewRadar'", WebView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
        target.tvProgress = Utils.findRequiredViewAsType(source, R.id.tv_progress, "field 'tvProgress'", TextView.class);
        target.rlProgress = Utils.findRequiredViewAsType(source, R.id.rl_progress, "field 'rlProgress'", RelativeLayout.class);
        view = Utils.findRequiredView(source, R.id.btn_radar_reload, "field 'btnRadarReload' and method 'onReload'");
        target.btnRadarReload = Utils.castView(view, R.id.btn_radar_reload, "field 'btnRadarReload'", ImageView.class);
        btnReloadView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onReload();
            }
        });
        // Bound with a click handler to onShowGift, though loadAds sets this button to GONE.
        view = Utils.findRequiredView(source, R.id.btn_radar_gift, "field 'btnRadarGift' and method 'onShowGift'");
        target.btnRadarGift = Utils.castView(view, R.id.btn_radar_gift, "field 'btnRadarGift'", ImageView.class);
        btnGiftView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onShowGift();
            }
        });
        target.frDropMenuRadar = Utils.findRequiredViewAsType(source, R.id.fr_drop_menu_radar, "field 'frDropMenuRadar'", FrameLayout.class);
        target.rlContentRadar = Utils.findRequiredViewAsType(source, R.id.rl_content_radar, "field 'rlContentRadar'", RelativeLayout.class);
        target.llAdsRadar = Utils.findRequiredViewAsType(source, R.id.ll_ads_radar, "field 'llAdsRadar'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        RadarActivity target = this.target;
        // Clearing target before anything else makes a second unbind throw instead of nulling the
        // fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnBackRadar = null;
        target.tvAddressRadar = null;
        target.tvTypeRadar = null;
        target.ivDropMenu = null;
        target.ivCloseRadar = null;
        target.btnDropMenuRadar = null;
        target.viewTitleRadar = null;
        target.webViewRadar = null;
        target.progressBar = null;
        target.tvProgress = null;
        target.rlProgress = null;
        target.btnRadarReload = null;
        target.btnRadarGift = null;
        target.frDropMenuRadar = null;
        target.rlContentRadar = null;
        target.llAdsRadar = null;

        // Listeners are removed from the kept views so they no longer hold a reference to the
        // activity.
        btnBackView.setOnClickListener(null);
        btnBackView = null;
        ivDropMenuView.setOnClickListener(null);
        ivDropMenuView = null;
        ivCloseView.setOnClickListener(null);
        ivCloseView = null;
        btnReloadView.setOnClickListener(null);
        btnReloadView = null;
        btnGiftView.setOnClickListener(null);
        btnGiftView = null;
    }
}
