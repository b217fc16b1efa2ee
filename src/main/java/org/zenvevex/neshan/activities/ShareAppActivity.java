/*
 * Builds the share prompt in code: a centred message and three buttons in a padded vertical
 * layout. Each button runs its own action through the button helper. Every choice finishes the
 * screen, and only the third also stores the never-ask flag.
 */
package org.zenvevex.neshan.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.zenvevex.map.traffic.ahwaz.R;

import app.rightmenu.AppUtils;
import app.util.FontManager;

/**
 * Asks the user to share the app with friends: share, not now, or never ask again (the main
 * preferences' "shareActivity_dont_show", which the main screen checks before opening this).
 */
public class ShareAppActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.share_app_title);
        // 16dp converted by the display density, e.g. 48 pixels at density 3; the cast truncates
        // any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(this);
        // The message string takes the app name as its format argument.
        message.setText(getString(R.string.share_app_message, getString(R.string.app_name)));
        message.setGravity(Gravity.CENTER);
        message.setTextSize(16);
        message.setPadding(0, 0, 0, padding);
        layout.addView(message);

        layout.addView(button(R.string.share_app, () -> {
            AppUtils.shareApp(this);
            finish();
        }));
        layout.addView(button(R.string.share_app_later, this::finish));
        layout.addView(button(R.string.share_app_never, () -> {
            SharedPreferences preferences = getSharedPreferences("NESHAN", MODE_PRIVATE);
            // apply() writes in the background, so finish() does not wait for the disk.
            preferences.edit().putBoolean("shareActivity_dont_show", true).apply();
            finish();
        }));
        FontManager.applyFont(this, layout);
        setContentView(layout);
    }

    /**
     * Wraps a click action as a plain Runnable so all three buttons are built the same way; text
     * is a string resource id.
     */
    private Button button(int text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(v -> action.run());
        return button;
    }
}
