// Stand-in for an unknown (obfuscated) status-bar helper, called once before setContentView as
// a(activity, alpha): the content goes under a translucent status bar tinted black at that alpha
// (0..255), so the screen sizes its status_bar_overlay to it.
package com.c.a;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

public class b_2 {
    public static void a(Activity activity, int alpha) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.argb(alpha, 0, 0, 0));
    }
}
