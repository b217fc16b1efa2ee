/*
 * Forwards each call unchanged to the matching DisplayUtils method, so percent arguments are
 * clamped there to 0..100 and collapse runs onEnd after the view has been hidden.
 */
package app.util;

import android.content.Context;
import android.view.View;

/** The DisplayUtils helpers under the names the routing sheet uses. */
public class DimenUtils {

    public static int dpToPx(Context context, int dp) {
        return DisplayUtils.dpToPx(context, dp);
    }

    public static int interpolate(int from, int to, int percent) {
        return DisplayUtils.interpolate(from, to, percent);
    }

    /**
     * Maps to DisplayUtils.blendColors; both colour arguments are resource ids, not colour values.
     */
    public static int blendColor(Context context, int colorResA, int colorResB, int percent) {
        return DisplayUtils.blendColors(context, colorResA, colorResB, percent);
    }

    public static void expand(View view, long duration) {
        DisplayUtils.expand(view, duration);
    }

    public static void collapse(View view, long duration, Runnable onEnd) {
        DisplayUtils.collapse(view, duration, onEnd);
    }
}
