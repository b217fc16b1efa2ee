/*
 * Shows the usage guide dialog at most once, using a "shown" flag in the "GUIDE" preferences that
 * checkForHandlingGuide sets and resetGuide clears.
 */
package org.zenvevex.neshan.tools.guide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import org.zenvevex.map.traffic.ahwaz.R;

/**
 * The short usage guide of the main screen. It is shown once; resetGuide makes the next check
 * show it again.
 */
public class Guide {
    private static final String PREFS = "GUIDE";
    private static final String KEY_SHOWN = "shown";

    private static Guide instance;

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized Guide getInstance() {
        if (instance == null) {
            instance = new Guide();
        }
        return instance;
    }

    /**
     * Writing false has the same effect as a missing key, because the check reads the flag with
     * false as its default.
     */
    public static void resetGuide(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SHOWN, false).apply();
    }

    public void checkForHandlingGuide(Activity activity) {
        // Skips a null or finishing activity, so no dialog is attached to an activity that is
        // going away.
        if (activity == null || activity.isFinishing()
                || activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SHOWN, false)) {
            return;
        }
        // The flag is saved before the dialog opens, so the guide counts as seen even if it is
        // never confirmed.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SHOWN, true).apply();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.guide_title)
                .setMessage(R.string.guide_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }
}
