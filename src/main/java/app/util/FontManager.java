/*
 * Holds one regular and one bold Typeface for the whole app, made on first use from the asset path
 * in the font_path string, and walks view trees to set that face on each TextView. The first
 * getInstance call fixes the font and later contexts are ignored; the instance is built from the
 * application context where one exists.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.zenvevex.map.traffic.ahwaz.R;

/**
 * The app font, loaded once from the asset named by the string resource font_path. When the asset
 * cannot be loaded the system default typeface is used instead.
 */
public class FontManager {

    private static FontManager instance;

    private final Typeface regular;
    private final Typeface bold;

    private FontManager(Context context) {
        Typeface typeface;
        try {
            // createFromAsset throws a RuntimeException when the asset is missing or unreadable,
            // which is caught so the code can fall back.
            typeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_path));
        } catch (RuntimeException e) {
            typeface = null;
        }
        if (typeface == null) {
            typeface = Typeface.DEFAULT;
        }
        regular = typeface;
        // Derived from the same face; Android synthesizes bold when the font file has no bold
        // weight.
        bold = Typeface.create(typeface, Typeface.BOLD);
    }

    public static synchronized FontManager getInstance(Context context) {
        if (instance == null) {
            instance = new FontManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public Typeface getTypeface() {
        return regular;
    }

    public Typeface getRegular() {
        return regular;
    }

    public Typeface getBold() {
        return bold;
    }

    /** Sets the app font on every TextView under root, keeping each view's bold or italic style. */
    public static void applyFont(Context context, ViewGroup root) {
        if (root == null) return;
        FontManager fontManager = getInstance(context);
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // Nested groups are walked recursively; Button and EditText extend TextView, so they
            // are reached too.
            if (child instanceof ViewGroup) {
                applyFont(context, (ViewGroup) child);
            } else if (child instanceof TextView) {
                TextView textView = (TextView) child;
                Typeface current = textView.getTypeface();
                // Keeps the style: a bold TextView gets the app face with BOLD, and a plain one
                // gets NORMAL.
                int style = current != null ? current.getStyle() : Typeface.NORMAL;
                textView.setTypeface(fontManager.regular, style);
            }
        }
    }

    public static void applyTypeface(Context context, ViewGroup root) {
        applyFont(context, root);
    }

    public static void applyTo(Context context, ViewGroup root) {
        applyFont(context, root);
    }
}
