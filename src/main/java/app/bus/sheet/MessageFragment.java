/*
 * Shows one message from the arguments: loadDetails runs the base setup and passes the message key
 * to showMessage, which clears the sheet, hides its loader, titles it and appends a padded text
 * view in the app font.
 */
package app.bus.sheet;

import android.widget.TextView;

import app.map.ui.sheet.PoiDetailSheet;
import app.util.DisplayUtils;
import app.util.FontManager;

import org.zenvevex.map.traffic.ahwaz.R;

/**
 * A text message shown in the sheet.
 */
public class MessageFragment extends PoiDetailSheet {
    /**
     * Launch height (dp): the header and a few lines of the message.
     */
    public static int peekHeight = 200;

    public void showMessage(String message) {
        resetViews();
        hideLoading();
        setH1TextWithColor("پیام", R.color.theme_color, R.color.white);
        TextView text = new TextView(getContext());
        // 16 dp is converted to pixels, the unit setPadding takes.
        int padding = DisplayUtils.dpToPx(getContext(), 16);
        text.setPadding(padding, padding, padding, padding);
        text.setTypeface(FontManager.getInstance(getContext()).getTypeface());
        text.setTextColor(getResources().getColor(R.color.text));
        text.setText(message);
        addView(text);
        unlockPeek();
    }

    @Override
    public void loadDetails() {
        super.loadDetails();
        showMessage(getArguments().getString("message"));
    }
}
