/*
 * Shared base for the app's activities. It hides the soft keyboard when a tap ends outside a
 * focused EditText, passes activity results on to every attached fragment, and sends the back key
 * through finishSafely so finish runs at most once until the activity stops. It also keeps a
 * static reference to the most recently created or resumed instance. Its network callbacks are
 * empty, for subclasses to override.
 */
package com.pelranor.local.weather.report.weather.radar.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelranor.local.weather.report.weather.radar.network.RequestType;
import com.pelranor.local.weather.report.weather.radar.network.WeatherListener;

import java.util.Iterator;
import java.util.List;

public class BaseActivity extends AppCompatActivity implements Response.ErrorListener, WeatherListener {
    /**
     * This guards finishSafely. onStop clears it, so a back press after the activity stops can
     * finish it again.
     */
    private boolean finishRequested = false;
    /**
     * Set in onCreate and onResume. Nothing in this class clears it, so it can still point to an
     * activity that has since stopped.
     */
    private static BaseActivity currentActivity;

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before dispatch, so only a touch made while an EditText held focus can
        // hide the keyboard.
        View v = this.getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);
        if (v instanceof EditText) {
            View w = this.getCurrentFocus();
            int[] scrcoords = new int[2];
            w.getLocationOnScreen(scrcoords);
            // The raw screen point is shifted into the parent's coordinates. For a view at screen
            // x 100 with left 20, a raw x of 90 becomes 10, which is left of 20, so the tap counts
            // as outside.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];
            if (ev.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {
                try {
                    ((InputMethodManager) this.getSystemService("input_method")).hideSoftInputFromWindow(this.getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                }
            }
        }

        return ret;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        currentActivity = this;
    }

    /**
     * Each non-null fragment from the support manager gets the result first. Any exception while
     * iterating is swallowed, so super still runs.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            List fragments = this.getSupportFragmentManager().getFragments();
            Iterator iterator = fragments.iterator();

            while (iterator.hasNext()) {
                Fragment fr = (Fragment) iterator.next();
                if (fr != null) {
                    fr.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception ignored) {
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    protected void onStop() {
        super.onStop();
        this.finishRequested = false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK != keyCode) {
            return super.onKeyDown(keyCode, event);
        } else {
            // The back key goes to finishSafely instead of super.onKeyDown, so a subclass changes
            // back behaviour by overriding finishSafely.
            this.finishSafely();
            return false;
        }
    }

    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public Context getContextSelf() {
        return this;
    }

    protected synchronized void finishSafely() {
        if (!this.finishRequested) {
            this.finishRequested = true;
            super.finish();
        }

    }

    /**
     * These are empty so a subclass can override only the network events it needs.
     */
    public void onErrorResponse(VolleyError error) {
    }

    public void onError(RequestType requestType, int errorId, String msg) {
    }

    public void onSuccess(RequestType requestType, String url, String tag) {
    }
}
