package org.zenvevex.neshan;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowToast;

/** Small helpers for the screen tests: bounded waits and finding views by type and text. */
final class Screens {

    private Screens() {
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            TestApp.idle();
        }
    }

    /** The first view of the type under root whose text is text (any text when null). */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || root instanceof TextView && text.contentEquals(((TextView) root).getText()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the visible views under root, joined with "|". */
    static String texts(View root) {
        if (root.getVisibility() != View.VISIBLE) return "";
        if (root instanceof TextView) return ((TextView) root).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) b.append(texts(((ViewGroup) root).getChildAt(i)));
        }
        return b.toString();
    }

    static String toast() {
        TestApp.idle();
        return ShadowToast.getTextOfLatestToast();
    }
}
