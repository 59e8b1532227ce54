/*
 * Application subclass that keeps one app-wide Volley RequestQueue, a static enabled flag and a
 * static self reference. onCreate stores the running instance so getInstance can hand it out, and
 * the timeout tasks in this package reach the shared queue through getInstance().getRequestQueue()
 * to cancel requests by tag. On start it also unregisters, then registers, the clock receiver.
 */
package com.pelranor.local.weather.report.weather.radar.network;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.pelranor.local.weather.report.weather.radar.widgets.WidgetStateHelper;

public class BaseApplication extends android.support.multidex.MultiDexApplication {
    public static final String TAG = "BaseApplication";
    private static boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    private RequestQueue requestQueue;
    private static BaseApplication instance;

    public static synchronized BaseApplication getInstance() {
        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }

    /**
     * The queue is created lazily from the application context on first use and reused afterwards,
     * so cancelAll by tag always targets the same queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addRequest(Request<T> req, String tag) {
        // TextUtils.isEmpty treats null and "" alike, so every request added here carries a tag
        // that cancelAll can match.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so later getInstance calls return the running application object.
        instance = this;
        android.support.multidex.MultiDex.install(this);

        // Unregister before register; a failure here, such as nothing being registered yet, is
        // only printed so registration below still runs.
        try {
            WidgetStateHelper.unregisterClockReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // register
            WidgetStateHelper.registerClockReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Asks the VM for a garbage collection when the system reports low memory.
        System.gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
