package app.rightmenu;

import android.app.Activity;
import android.app.AlertDialog;

import app.utils.StringUtils;

import org.zenvevex.map.traffic.ahwaz.R;

/**
 * Shows the "what's new" text (raw/whats_new) in a dialog. A text shorter than 10 characters
 * counts as none: then no dialog appears and onDone runs at once; otherwise onDone (may be null)
 * runs when the dialog closes.
 */
public class WhatsNewHelper {

    /**
     * @param lastVersion version code the user ran before (0 when unknown or when opened from
     *                    the menu); the text is shown in every case.
     */
    public static void show(Activity activity, int lastVersion, Runnable onDone) {
        String text = StringUtils.readRaw(activity, R.raw.whats_new);
        if (text == null || text.trim().length() < 10) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.whats_new_title)
                .setMessage(text.trim())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .setOnDismissListener(dialog -> {
                    if (onDone != null) {
                        onDone.run();
                    }
                })
                .show();
    }
}
