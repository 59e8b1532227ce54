package com.pelranor.local.weather.report.weather.radar.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.pelranor.local.weather.report.weather.radar.R;
import com.utility.DebugLog;

/**
 * Feedback by mail, and the prompt on leaving the app that offers to write one.
 */
public class FeedbackMailer {

    private static final String PREF_NAME = "FEEDBACK_MAILER";
    private static final String KEY_PROMPT_COUNT = "EXIT_PROMPT_COUNT";

    private static boolean pendingExit;

    public static void sendMail(Context context, String toAddress, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + toAddress));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{toAddress});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Shows the exit prompt, at most maxPrompts times in all, when there is an address to write
     * to. Returns true when it shows: the exit then waits for isPendingExit, which either button
     * sets after mailing (subject = tag) or not.
     */
    public static boolean checkExitPrompt(final Activity activity, int maxPrompts, final String mailTo, final String tag) {
        SharedPreferences prefs = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int shown = prefs.getInt(KEY_PROMPT_COUNT, 0);
        if (mailTo == null || shown >= maxPrompts) {
            return false;
        }
        prefs.edit().putInt(KEY_PROMPT_COUNT, shown + 1).apply();
        new AlertDialog.Builder(activity)
                .setMessage(R.string.exit_prompt_message)
                .setCancelable(false)
                .setPositiveButton(R.string.exit_prompt_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendMail(activity, mailTo, tag, "");
                        setPendingExit(true);
                    }
                })
                .setNegativeButton(R.string.exit_prompt_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setPendingExit(true);
                    }
                })
                .show();
        return true;
    }

    public static boolean isPendingExit() {
        return pendingExit;
    }

    public static void setPendingExit(boolean pending) {
        pendingExit = pending;
    }
}
