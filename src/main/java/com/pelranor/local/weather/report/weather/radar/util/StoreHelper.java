package com.pelranor.local.weather.report.weather.radar.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelranor.local.weather.report.weather.radar.R;

/**
 * Opens the app store pages (this app, its pro version, the developer's apps) and the share sheet.
 */
public class StoreHelper {

    public static void rateApp(Context context) {
        openStore(context, "details?id=" + context.getPackageName());
    }

    public static void openProApp(Context context) {
        openStore(context, "details?id=" + context.getPackageName() + ".pro");
    }

    public static void openDeveloperPage(Context context) {
        openStore(context, "search?q=pub:" + Uri.encode(context.getString(R.string.store_developer_name)));
    }

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_text)
                + "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        start(context, Intent.createChooser(intent, context.getString(R.string.share_app_title)));
    }

    /** The store app when there is one, else the store's web page. */
    private static void openStore(Context context, String query) {
        try {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + query)));
        } catch (ActivityNotFoundException e) {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + query)));
        }
    }

    /** A context that is not an Activity (the lock screen service) needs a new task. */
    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
