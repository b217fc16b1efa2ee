package app.util;

import android.content.Context;
import android.graphics.Typeface;

/** The app font under the name some detail sheets use; backed by FontManager. */
public class TypefaceManager {

    private final FontManager fontManager;

    private TypefaceManager(FontManager fontManager) {
        this.fontManager = fontManager;
    }

    public static TypefaceManager getInstance(Context context) {
        return new TypefaceManager(FontManager.getInstance(context));
    }

    public Typeface getTypeface() {
        return fontManager.getTypeface();
    }
}
