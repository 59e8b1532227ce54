// Stand-in for an unknown UI helper library's activity setup, called once before setContentView:
// it makes the status bar translucent, so the screen sizes its status_bar_overlay to it.
package com.common.ui;

import android.app.Activity;
import android.view.WindowManager;

public class ActivitySetup {
    public static void apply(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
