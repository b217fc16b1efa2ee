package app.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/** Plays an XML view animation on a view, optionally with its own duration and start delay. */
public class ViewAnimator {

    private final Context context;
    private final View view;
    private final int animRes;
    private final long duration;
    private final int delay;

    /** Uses the duration and delay written in the animation resource. */
    public ViewAnimator(Context context, View view, int animRes) {
        this(context, view, animRes, -1, 0);
    }

    public ViewAnimator(Context context, View view, int animRes, long duration, int delay) {
        this.context = context;
        this.view = view;
        this.animRes = animRes;
        this.duration = duration;
        this.delay = delay;
    }

    /** Makes the view visible and starts the animation on it. */
    public void start() {
        if (context == null || view == null) return;
        Animation animation = AnimationUtils.loadAnimation(context, animRes);
        if (duration >= 0) animation.setDuration(duration);
        if (delay > 0) animation.setStartOffset(delay);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }
}
