/*
 * Tells a listener, set through setOnBottomReachedListener, when a downward scroll brings the
 * bottom of the first child into view; the check runs in onScrollChanged after the superclass has
 * handled the scroll.
 */
package org.zenvevex.neshan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports when it has been scrolled to the bottom of its content.
 */
public class InteractiveScrollView extends ScrollView {
    public interface OnBottomReachedListener {
        void onBottomReached();
    }

    private OnBottomReachedListener onBottomReachedListener;

    public InteractiveScrollView(Context context) {
        super(context);
    }

    public InteractiveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBottomReachedListener(OnBottomReachedListener listener) {
        this.onBottomReachedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Needs a downward move (t > oldt) and a child: a child ending at 1500 px in a 1000 px
        // tall view counts once t reaches 500.
        if (onBottomReachedListener != null && getChildCount() > 0 && t > oldt
                && getChildAt(0).getBottom() <= getHeight() + t) {
            onBottomReachedListener.onBottomReached();
        }
    }
}
