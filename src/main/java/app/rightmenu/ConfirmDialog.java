package app.rightmenu;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.DisplayUtils;
import app.util.FontManager;

/**
 * A small dialog that shows itself on construction: optional title, message, optional text input
 * and up to three buttons in a row (null ones are left out). Each button runs its action; an
 * action closes the dialog itself through getDialog().dismiss().
 */
public class ConfirmDialog {

    public static class DialogButton {
        private final String text;
        private final int colorRes;
        private final DialogAction action;

        public DialogButton(String text, DialogAction action) {
            this(text, 0, action);
        }

        /** colorRes: the text colour resource, 0 for the theme's. */
        public DialogButton(String text, int colorRes, DialogAction action) {
            this.text = text;
            this.colorRes = colorRes;
            this.action = action;
        }
    }

    /** What a button does; the dialog and its input are available while it runs. */
    public abstract static class DialogAction {
        private Dialog dialog;
        private EditText input;

        public abstract void run();

        public Dialog getDialog() {
            return dialog;
        }

        /** The text typed in the dialog's input, "" when it has none. */
        public String getInput() {
            return input != null ? input.getText().toString() : "";
        }
    }

    /**
     * @param inputHint shows a text input with this hint when not null
     * @param inputText the input's initial text, or null
     */
    public ConfirmDialog(Activity activity, String title, String message, String inputHint, String inputText,
                         DialogButton first, DialogButton second, DialogButton third) {
        if (activity == null || activity.isFinishing()) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        int padding = DisplayUtils.dpToPx(activity, 20);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding / 2);

        if (title != null) {
            TextView titleView = new TextView(activity);
            titleView.setText(title);
            titleView.setTextSize(18);
            titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
            titleView.setPadding(0, 0, 0, padding / 2);
            root.addView(titleView);
        }
        if (message != null) {
            TextView messageView = new TextView(activity);
            messageView.setText(message);
            messageView.setTextSize(16);
            root.addView(messageView);
        }
        EditText input = null;
        if (inputHint != null) {
            input = new EditText(activity);
            input.setHint(inputHint);
            input.setSingleLine(true);
            if (inputText != null) input.setText(inputText);
            root.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, padding / 2, 0, 0);
        for (DialogButton button : new DialogButton[]{first, second, third}) {
            if (button == null) continue;
            Button view = new Button(activity, null, android.R.attr.borderlessButtonStyle);
            view.setText(button.text);
            if (button.colorRes != 0) view.setTextColor(activity.getColor(button.colorRes));
            if (button.action != null) {
                button.action.dialog = dialog;
                button.action.input = input;
                view.setOnClickListener(v -> button.action.run());
            } else {
                view.setOnClickListener(v -> dialog.dismiss());
            }
            buttons.addView(view);
        }
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FontManager.applyFont(activity, root);
        dialog.setContentView(root);
        dialog.show();
    }
}
