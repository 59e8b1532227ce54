// Stand-in for an unknown vendor SDK's setup, called once before setContentView: it makes the
// status and navigation bars translucent, so the screen pads its content by their heights.
package com.vendor.sdk;

import android.app.Activity;
import android.view.WindowManager;

public class SdkInitializer {
    public static void init(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }
}
