/*
 * Converts dp to pixels, blends numbers and colours by a 0..100 percent, animates views, downloads
 * server icons and toggles keep-screen-on. The fade and slide helpers use the view's
 * ViewPropertyAnimator, which Android shares per view and which keeps its listener between calls,
 * so each helper cancels what is running and sets or clears the listener itself. expand and
 * collapse drive the layout height with a ValueAnimator and leave it at WRAP_CONTENT when done.
 */
package app.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.main.common.data.config.ServerConfig;

/** Screen units, colour blending, simple view animations and window flags. */
public class DisplayUtils {

    public static int dpToPx(Context context, int dp) {
        return dpToPx(context, (float) dp);
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: at density 2.75, 8 dp gives 22 px and 3 dp gives 8.25,
        // rounded to 8.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dp(Context context, int dp) {
        return dpToPx(context, dp);
    }

    /** from at percent 0, to at percent 100. */
    public static int interpolate(int from, int to, int percent) {
        // Example: from 10 to 30 at 25 gives 10 + round(20 * 25 / 100) = 15; a percent of 150 is
        // clamped to 100 and gives 30.
        return from + Math.round((to - from) * clampPercent(percent) / 100f);
    }

    /** The colour of colorResA at percent 0 blended towards colorResB at percent 100. */
    public static int blendColors(Context context, int colorResA, int colorResB, int percent) {
        int a = context.getColor(colorResA);
        int b = context.getColor(colorResB);
        // Each ARGB channel is mixed on its own; red 0 towards 255 at 50 percent gives
        // round(127.5) = 128.
        float ratio = clampPercent(percent) / 100f;
        return Color.argb(
                Math.round(Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * ratio),
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * ratio),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * ratio),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * ratio));
    }

    private static int clampPercent(int percent) {
        return Math.max(0, Math.min(100, percent));
    }

    public static void fadeIn(View view, long duration) {
        // Stops a running fade or slide so the new fade starts from the view's present alpha.
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        // Clears a listener left by fadeOutThen or slideIn, which would otherwise run again when
        // this fade ends.
        view.animate().alpha(1f).setDuration(duration).setListener(null);
    }

    public static void fadeOut(View view, long duration) {
        fadeOutThen(view, duration, null);
    }

    /** Fades the view out, hides it (GONE) and then runs onEnd, if given. */
    public static void fadeOutThen(View view, long duration, Runnable onEnd) {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Dropped first so the next animation on this view does not hide it again.
                view.animate().setListener(null);
                view.setVisibility(View.GONE);
                // Alpha goes back to 1 so a later plain setVisibility(VISIBLE) shows the view
                // opaque.
                view.setAlpha(1f);
                if (onEnd != null) onEnd.run();
            }
        });
    }

    public static void animateIn(View view, long duration) {
        fadeIn(view, duration);
    }

    /** Shows the view sliding down by distancePx into its place, then runs onEnd, if given. */
    public static void slideIn(View view, long duration, int distancePx, Runnable onEnd) {
        view.animate().cancel();
        // Negative translation puts the view distancePx above its place; it then moves down to 0.
        view.setTranslationY(-distancePx);
        view.setAlpha(1f);
        view.setVisibility(View.VISIBLE);
        view.animate().translationY(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.animate().setListener(null);
                if (onEnd != null) onEnd.run();
            }
        });
    }

    public static void slideInThen(View view, long duration, int distancePx, Runnable onEnd) {
        slideIn(view, duration, distancePx, onEnd);
    }

    public static void slideFrom(View view, long duration, int distancePx) {
        slideIn(view, duration, distancePx, null);
    }

    /** Fades the view out and hides it (GONE), undoing any slide. */
    public static void hideView(View view, long duration) {
        // Translation is reset after hiding so the next show starts at the view's own place.
        fadeOutThen(view, duration, () -> view.setTranslationY(0f));
    }

    /** A short vertical bounce that draws attention to the view. */
    public static void animateView(View view, long duration) {
        animateView(view, duration, dpToPx(view.getContext(), 8));
    }

    public static void animateView(View view, long duration, int distancePx) {
        // Five keyframes: up the full distance, back, up half, back; at 8 dp and density 2 that is
        // 16 px, then 8 px.
        ObjectAnimator bounce = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y,
                0f, -distancePx, 0f, -distancePx / 2f, 0f);
        // Four segments lie between the five values, so duration is the time of each segment.
        bounce.setDuration(duration * 4);
        bounce.start();
    }

    public static void expand(View view, long duration) {
        expand(view, duration, null);
    }

    /** Grows the view from no height to its wrapped height, then runs onEnd, if given. */
    public static void expand(View view, long duration, Runnable onEnd) {
        View parent = (View) view.getParent();
        // Falls back to the screen width when there is no parent or it is not laid out yet.
        int width = parent != null && parent.getWidth() > 0 ? parent.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
        // Exact width with unspecified height yields the height the content wants at that width.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int target = view.getMeasuredHeight();
        // Height is set to 0 before making the view visible, so it does not appear at full size
        // for a frame.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(0, target);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> {
            view.getLayoutParams().height = (int) a.getAnimatedValue();
            view.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Back to WRAP_CONTENT so later content changes resize the view instead of keeping
                // the animated pixel height.
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
                if (onEnd != null) onEnd.run();
            }
        });
        animator.start();
    }

    /** Shrinks the view to no height and hides it (GONE), then runs onEnd, if given. */
    public static void collapse(View view, long duration, Runnable onEnd) {
        // Uses the measured height when the view has not been laid out and getHeight is still 0.
        int start = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
        ValueAnimator animator = ValueAnimator.ofInt(start, 0);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> {
            view.getLayoutParams().height = (int) a.getAnimatedValue();
            view.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
                if (onEnd != null) onEnd.run();
            }
        });
        animator.start();
    }

    /**
     * Downloads the icon named key from the server's icon path ("icons/<key>.png" under the base
     * URL). Blocking: call it off the main thread.
     */
    public static Drawable loadDrawable(String key) throws IOException {
        // baseUrl is concatenated directly, so it must end with '/'; key "fuel" gives baseUrl +
        // "icons/fuel.png".
        URL url = new URL(ServerConfig.baseUrl + "icons/" + key + ".png");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Integer division keeps the status class: 200 and 204 give 2, while 404 gives 4 and
            // throws.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                Drawable drawable = Drawable.createFromStream(in, key);
                // createFromStream returns null when the bytes cannot be decoded as an image.
                if (drawable == null) throw new IOException("not an image: " + url);
                return drawable;
            }
        } finally {
            // Runs after both the return and any thrown IOException, so the connection is released
            // either way.
            connection.disconnect();
        }
    }

    /** Keeps the screen on while the navigator is shown. */
    public static void prepareWindow(Window window) {
        if (window != null) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void restoreWindow(Window window) {
        if (window != null) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
