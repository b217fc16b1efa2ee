package org.zenvevex.neshan.widget.BottomSheetLayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import app.client.core.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A sheet that rises from the bottom of this layout and holds one inner fragment. It rests at one
 * of its peek heights (dp, index 0 = lowest) or, when it may expand, at the full height of the
 * layout (the index after the last peek). It can be dragged between those heights unless locked,
 * and dragged below the first peek to dismiss it when the inner closer is on.
 * <p>
 * While it moves, state listeners get the stretch it is in (1 between two peeks, 2 between the
 * last peek and full height) and how far along it is (0..100); at rest they get 0, 1 or 2 for the
 * first peek, a higher peek or full height. An inner BaseFragment gets onSheetSlide (caller 2 on
 * the way to full height from a second peek, else 1, with the same 0..100), onSheetStateChanged
 * with the peek index at rest, onSheetExpanded at full height and onSheetClosed after a dismiss.
 * Touches above the sheet go to the touch dispatcher view, if one is set.
 */
public class BottomSheetLayout extends FrameLayout {
    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(int position, int snapRatio);
    }

    private final FrameLayout sheetView;
    private final List<Integer> peekSizes = new ArrayList<>();
    private final List<OnSheetStateChangeListener> stateListeners = new ArrayList<>();
    private final int touchSlop;
    private Runnable onDismissSheetListener;
    private Runnable onShowSheetListener;
    private Fragment innerFragment;
    private View touchDispatcherView;
    private ValueAnimator animator;
    private int offset;
    private int peekActiveIndex;
    private boolean showing, canExpand, locked, innerCloser, dismissing, dragging, forwarding;
    private float downY;
    private int downOffset;

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        sheetView = new FrameLayout(context);
        sheetView.setId(View.generateViewId());
        addView(sheetView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Id of the view that holds the inner fragment's view.
     */
    public int getContainerId() {
        return sheetView.getId();
    }

    /**
     * Makes fragment the inner fragment and raises the sheet to its first peek height.
     */
    public void showFragment(Fragment fragment, int[] peekHeights, boolean expandable, boolean animated) {
        innerFragment = fragment;
        peekSizes.clear();
        for (int height : peekHeights) peekSizes.add(height);
        canExpand = expandable;
        locked = false;
        innerCloser = false;
        dismissing = false;
        peekActiveIndex = 0;
        showing = true;
        if (onShowSheetListener != null) onShowSheetListener.run();
        moveTo(snapOffset(0), animated);
    }

    public Fragment getInnerFragment() {
        return innerFragment;
    }

    public boolean isSheetShowing() {
        return showing;
    }

    /**
     * True while no sheet is shown (before the first show and after a dismiss).
     */
    public boolean isSheetHidden() {
        return !showing;
    }

    public boolean isSheetPeeked() {
        return showing && peekActiveIndex < peekSizes.size();
    }

    public int getPeekActiveIndex() {
        return peekActiveIndex;
    }

    public int getPeekSheetSize() {
        return peekSizes.size();
    }

    /**
     * Moves to peek index; the index after the last peek expands the sheet if it may expand.
     */
    public void setPeekActiveIndex(int index) {
        if (!showing || peekSizes.isEmpty()) return;
        if (index >= peekSizes.size() && !canExpand) index = peekSizes.size() - 1;
        peekActiveIndex = Math.max(0, Math.min(index, peekSizes.size()));
        moveTo(snapOffset(peekActiveIndex), true);
    }

    public void expandSheet() {
        if (showing && canExpand) setPeekActiveIndex(peekSizes.size());
    }

    /**
     * Lowers the sheet out of sight, then tells the dismiss listener (while the sheet still counts
     * as showing) and the inner fragment.
     */
    public void dismissSheet() {
        if (!showing) return;
        dismissing = true;
        moveTo(0, true);
    }

    public void setPeekSize(int index, int height) {
        if (index < 0 || index >= peekSizes.size()) return;
        peekSizes.set(index, height);
        if (showing && index == peekActiveIndex) moveTo(snapOffset(index), true);
    }

    public void addPeekSize(int height) {
        boolean expanded = peekActiveIndex >= peekSizes.size();
        peekSizes.add(height);
        if (expanded) peekActiveIndex = peekSizes.size();
    }

    public void setCanExpand(boolean canExpand) {
        this.canExpand = canExpand;
    }

    public void setInnerCloser(boolean innerCloser) {
        this.innerCloser = innerCloser;
    }

    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    public View getTouchDispatcherView() {
        return touchDispatcherView;
    }

    public void setTouchDispatcherView(View view) {
        touchDispatcherView = view;
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateListeners.add(listener);
    }

    public void setOnDismissSheetListener(Runnable listener) {
        onDismissSheetListener = listener;
    }

    public void setOnShowSheetListener(Runnable listener) {
        onShowSheetListener = listener;
    }

    /**
     * A back key release steps a raised sheet down by one peek.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && showing && peekActiveIndex > 0) {
            setPeekActiveIndex(peekActiveIndex - 1);
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (animator == null && !dragging) offset = showing ? snapOffset(peekActiveIndex) : 0;
        sheetView.setTranslationY(getHeight() - offset);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            forwarding = false;
            dragging = false;
            downY = ev.getY();
            downOffset = offset;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && showing && !locked && animator == null) {
            float dy = ev.getY() - downY;
            // The sheet takes an upward drag while it can rise, and a downward one once the
            // content under the finger is scrolled to its top.
            if (Math.abs(dy) > touchSlop && (dy < 0 ? offset < maxOffset()
                    : !canScrollUp(sheetView, ev.getX(), ev.getY() - sheetView.getTranslationY()))) {
                dragging = true;
                downY = ev.getY();
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            forwarding = !showing || ev.getY() < getHeight() - offset;
            downY = ev.getY();
            downOffset = offset;
        }
        if (forwarding) return forwardTouch(ev);
        if (locked || animator != null) return true;
        if (action == MotionEvent.ACTION_MOVE) {
            if (!dragging && Math.abs(ev.getY() - downY) > touchSlop) {
                dragging = true;
                downY = ev.getY();
            }
            if (dragging) {
                int min = innerCloser ? 0 : snapOffset(0);
                setOffset(Math.max(min, Math.min(maxOffset(), downOffset - (int) (ev.getY() - downY))));
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (dragging) settleNearest();
            dragging = false;
        }
        return true;
    }

    private boolean forwardTouch(MotionEvent ev) {
        if (touchDispatcherView == null) return false;
        int[] here = new int[2];
        int[] there = new int[2];
        getLocationOnScreen(here);
        touchDispatcherView.getLocationOnScreen(there);
        MotionEvent event = MotionEvent.obtain(ev);
        event.offsetLocation(here[0] - there[0], here[1] - there[1]);
        touchDispatcherView.dispatchTouchEvent(event);
        event.recycle();
        return true;
    }

    private static boolean canScrollUp(View view, float x, float y) {
        if (view.canScrollVertically(-1)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                float cx = x - child.getLeft() - child.getTranslationX() + group.getScrollX();
                float cy = y - child.getTop() - child.getTranslationY() + group.getScrollY();
                if (cx >= 0 && cy >= 0 && cx < child.getWidth() && cy < child.getHeight() && canScrollUp(child, cx, cy))
                    return true;
            }
        }
        return false;
    }

    /**
     * Rests at the height nearest to where a drag ended; with the inner closer on, a drag that
     * ends below half the first peek dismisses the sheet.
     */
    private void settleNearest() {
        if (innerCloser && offset < snapOffset(0) / 2) {
            dismissSheet();
            return;
        }
        int best = 0;
        int last = canExpand ? peekSizes.size() : peekSizes.size() - 1;
        for (int i = 1; i <= last; i++) {
            if (Math.abs(snapOffset(i) - offset) < Math.abs(snapOffset(best) - offset)) best = i;
        }
        setPeekActiveIndex(best);
    }

    /**
     * Height in px of peek index (full height past the last peek), at most the layout height.
     */
    private int snapOffset(int index) {
        if (index >= peekSizes.size()) return getHeight();
        int px = (int) (peekSizes.get(index) * getResources().getDisplayMetrics().density);
        return getHeight() > 0 ? Math.min(px, getHeight()) : px;
    }

    private int maxOffset() {
        return snapOffset(canExpand ? peekSizes.size() : peekSizes.size() - 1);
    }

    private void moveTo(int target, boolean animated) {
        if (animator != null) animator.cancel();
        if (!animated || target == offset) {
            setOffset(target);
            settle();
            return;
        }
        ValueAnimator move = ValueAnimator.ofInt(offset, target);
        move.setDuration(250);
        move.addUpdateListener(a -> setOffset((Integer) a.getAnimatedValue()));
        move.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator a) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                if (animator == a) animator = null;
                if (!cancelled) settle();
            }
        });
        animator = move;
        move.start();
    }

    private void setOffset(int height) {
        offset = height;
        sheetView.setTranslationY(getHeight() - height);
        int last = canExpand ? peekSizes.size() : peekSizes.size() - 1;
        for (int k = 0; k < last; k++) {
            int from = snapOffset(k);
            int to = snapOffset(k + 1);
            if (to > from && height >= from && height <= to) {
                int ratio = (height - from) * 100 / (to - from);
                boolean toFull = canExpand && k == peekSizes.size() - 1;
                for (OnSheetStateChangeListener listener : new ArrayList<>(stateListeners))
                    listener.onSheetStateChanged(toFull ? 2 : 1, ratio);
                BaseFragment inner = innerView();
                if (inner != null) inner.onSheetSlide(toFull && peekSizes.size() > 1 ? 2 : 1, ratio);
                return;
            }
        }
    }

    private void settle() {
        if (dismissing) {
            dismissing = false;
            // Out of sight the sheet is at no raised peek (a back press then closes its host).
            peekActiveIndex = 0;
            if (onDismissSheetListener != null) onDismissSheetListener.run();
            showing = false;
            BaseFragment inner = innerView();
            if (inner != null) inner.onSheetClosed();
            return;
        }
        if (!showing) return;
        boolean expanded = peekActiveIndex >= peekSizes.size();
        for (OnSheetStateChangeListener listener : new ArrayList<>(stateListeners))
            listener.onSheetStateChanged(expanded ? 2 : (peekActiveIndex == 0 ? 0 : 1), expanded ? 100 : 0);
        BaseFragment inner = innerView();
        if (inner == null) return;
        if (expanded) inner.onSheetExpanded();
        else inner.onSheetStateChanged(peekActiveIndex);
    }

    /**
     * The inner fragment once its view exists, if it takes sheet callbacks; null otherwise.
     */
    private BaseFragment innerView() {
        return innerFragment instanceof BaseFragment && innerFragment.getView() != null ? (BaseFragment) innerFragment : null;
    }
}
