/*
 * Wraps ContextCompat permission checks and an ActivityCompat request in one lazily created
 * instance. Checks answer at once, while the phone-state request answers later through the
 * activity's callback.
 */
package com.pelranor.local.weather.report.weather.radar.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks; the phone-state request answers to MainActivity with code 1010.
 */
public class PermissionHelper {

    public static final int REQUEST_PHONE_STATE = 1010;

    /**
     * Created on first use; the helper has no fields of its own, so the shared instance carries no
     * state between callers.
     */
    private static PermissionHelper instance;

    public static PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    public boolean hasPhoneStatePermission(Context context) {
        return isGranted(context, Manifest.permission.READ_PHONE_STATE);
    }

    /** Only an Activity can ask; the result arrives in its onRequestPermissionsResult. */
    public void requestPhoneStatePermission(Context context) {
        // Any other context, such as a service or application context, is ignored and no request
        // is made.
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE);
        }
    }

    public boolean hasLocationPermission(Context context) {
        // Either location grant counts, so coarse-only access still returns true.
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private boolean isGranted(Context context, String permission) {
        // Only an exact PERMISSION_GRANTED returns true; any other result reads as false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
