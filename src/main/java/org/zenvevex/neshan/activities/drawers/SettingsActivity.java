/*
 * Four on/off options are kept in one private preferences file, and the arrays below are indexed
 * alike, so the static readers and the screen share each option's key and default. The
 * isXxxEnabled methods can be called from anywhere with a Context and need no open screen.
 * onCreate builds a scrolling column of switches in code, one per key, and each flip is written at
 * once.
 */
package org.zenvevex.neshan.activities.drawers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import org.zenvevex.map.traffic.ahwaz.R;

/**
 * App settings: shake for nearby places, zooming past the map's last level, the zoom buttons and
 * the tilt bar. Each is a switch stored in the "settings" preferences.
 */
public class SettingsActivity extends AppCompatActivity {
    private static final String PREFS = "settings";
    /**
     * KEYS, DEFAULTS and TITLES are parallel: entry i of each describes the same option. A new
     * option must be added to all three in the same order. The loop in onCreate runs over
     * KEYS.length, so a shorter array throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] KEYS = {"shake", "over_zoom", "zoom_buttons", "tilt_bar"};
    private static final boolean[] DEFAULTS = {true, false, true, false};
    private static final int[] TITLES = {R.string.setting_shake, R.string.setting_over_zoom,
            R.string.setting_zoom_buttons, R.string.setting_tilt_bar};

    /**
     * Index 0 is "shake", which defaults to true.
     */
    public static boolean isShakeEnabled(Context context) {
        return isEnabled(context, 0);
    }

    public static boolean isOverZoomEnabled(Context context) {
        return isEnabled(context, 1);
    }

    public static boolean isZoomButtonsEnabled(Context context) {
        return isEnabled(context, 2);
    }

    public static boolean isTiltBarEnabled(Context context) {
        return isEnabled(context, 3);
    }

    /**
     * A key that was never written gives its default. For example, over_zoom reads false until its
     * switch is first turned on.
     */
    private static boolean isEnabled(Context context, int index) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEYS[index], DEFAULTS[index]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_title);
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Sixteen density-independent pixels become whole pixels: at density 2.0 that is 32 px.
        // Each row gets half of it, 16 px, above and below.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(padding, padding, padding, padding);
        for (int i = 0; i < KEYS.length; i++) {
            // The key is copied into a local variable so that the listener captures this option's
            // key rather than the changing loop index.
            String key = KEYS[i];
            Switch toggle = new Switch(this);
            toggle.setText(TITLES[i]);
            // The state is set before a listener exists, so showing the stored value writes
            // nothing back.
            toggle.setChecked(isEnabled(this, i));
            toggle.setPadding(0, padding / 2, 0, padding / 2);
            // Each flip is stored through apply(); the screen has no separate save step.
            toggle.setOnCheckedChangeListener((button, checked) -> prefs.edit().putBoolean(key, checked).apply());
            list.addView(toggle);
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        setContentView(scrollView);
        // The main screen applies the zoom settings again on RESULT_OK (request 5000).
        setResult(RESULT_OK);
    }
}
