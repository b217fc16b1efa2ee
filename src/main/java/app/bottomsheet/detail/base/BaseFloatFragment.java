package app.bottomsheet.detail.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.zenvevex.neshan.activities.MainActivity2;

import app.client.core.base.BaseFragment;

/**
 * Base of the panels stacked over the map by the main screen (search, routing, navigator, detail
 * sheet, point chooser, message). Each step has several names, one per panel; a panel overrides
 * one of them:
 * <ul>
 * <li>view: onCreateView(LayoutInflater) = createContentView;</li>
 * <li>listeners: setListeners = setupListeners = bindListeners;</li>
 * <li>look: applyTheme = applyStyles;</li>
 * <li>start, once the activity is created: init = initialize = readArguments() = onViewsReady =
 * onActivityCreated(), then playEnterAnimation;</li>
 * <li>back: allowsBack = handleBackPressed = onBackPressed (true: the panel may close);</li>
 * <li>intents from the activity: onDispatchIntent = handleAction = handleIntent = onNewIntent
 * (true: not handled).</li>
 * </ul>
 */
public abstract class BaseFloatFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater) {
        return createContentView(inflater);
    }

    public View createContentView(LayoutInflater inflater) {
        return null;
    }

    @Override
    public void setListeners() {
        setupListeners();
    }

    public void setupListeners() {
        bindListeners();
    }

    public void bindListeners() {
    }

    @Override
    public void applyTheme() {
        applyStyles();
    }

    public void applyStyles() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
        playEnterAnimation();
    }

    public void init() {
        initialize();
    }

    public void initialize() {
        readArguments();
    }

    public void readArguments() {
        onViewsReady();
    }

    public void onViewsReady() {
        onActivityCreated();
    }

    public void onActivityCreated() {
    }

    public void playEnterAnimation() {
    }

    @Override
    public boolean allowsBack() {
        return handleBackPressed();
    }

    public boolean handleBackPressed() {
        return onBackPressed();
    }

    public boolean onBackPressed() {
        return true;
    }

    @Override
    public boolean onDispatchIntent(Intent intent, Runnable callback) {
        return handleAction(intent, callback);
    }

    public boolean handleAction(Intent intent, Runnable callback) {
        return handleIntent(intent, callback);
    }

    public boolean handleIntent(Intent intent, Runnable callback) {
        return onNewIntent(intent, callback);
    }

    public boolean onNewIntent(Intent intent, Runnable callback) {
        return true;
    }

    /** Attached to a live activity. */
    public boolean isActive() {
        return isAdded() && getActivity() != null && !getActivity().isFinishing();
    }

    public boolean isViewActive() {
        return isActive();
    }

    public boolean isAttached() {
        return isActive();
    }

    public boolean isFragmentActive() {
        return isActive();
    }

    /**
     * Takes this panel off the main screen's stack (without asking handleBackPressed) and shows
     * the one below it, or resets the map when it was the last.
     */
    public void close() {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity2) {
            MainActivity2 main = (MainActivity2) activity;
            if (main.getTopFragment() == this) {
                main.popFragment(this);
                Fragment below = main.getTopFragment();
                if (below != null) {
                    main.showFragment(below);
                } else {
                    main.resetMapState();
                }
                return;
            }
        }
        if (isAdded() && getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
