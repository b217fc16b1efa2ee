package app.client.core.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.zenvevex.neshan.activities.MainActivity2;

/**
 * Base of the app's fragments. onCreateView builds the view through hooks a subclass overrides as
 * it needs, in this order: readArguments(Bundle), onCreateView(LayoutInflater) (or createView),
 * setListeners, initViews, initMapListeners, initMap, initAdapter, applyColors, applyTheme,
 * applyThemeTint. A fragment that overrides onCreateView(LayoutInflater, ViewGroup, Bundle) builds
 * itself. The host activity asks allowsBack on back and onDispatchIntent for its intents; a bottom
 * sheet holding the fragment reports its movement through the onSheet* callbacks.
 */
public abstract class BaseFragment extends Fragment {

    private boolean initialized;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreate();
    }

    /** Called from onCreate(Bundle), with the arguments set. */
    public void onCreate() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        readArguments(getArguments());
        View view = onCreateView(inflater);
        setListeners();
        initViews();
        initMapListeners();
        initMap();
        initAdapter();
        applyColors();
        applyTheme();
        applyThemeTint();
        initialized = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        initialized = false;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        onPageStart();
    }

    @Override
    public void onStop() {
        onPageStop();
        super.onStop();
    }

    /** The fragment's view, made from the inflater. */
    public View onCreateView(LayoutInflater inflater) {
        return createView(inflater);
    }

    public View createView(LayoutInflater inflater) {
        return null;
    }

    public void readArguments(Bundle arguments) {
    }

    public void setListeners() {
    }

    public void initViews() {
    }

    public void initMapListeners() {
    }

    public void initMap() {
    }

    public void initAdapter() {
    }

    public void applyColors() {
    }

    public void applyTheme() {
    }

    public void applyThemeTint() {
    }

    /** The fragment became visible (started). */
    public void onPageStart() {
    }

    /** The fragment is no longer visible (stopping). */
    public void onPageStop() {
    }

    /** True once the view has been built by onCreateView, until it is destroyed. */
    public boolean isInitialized() {
        return initialized;
    }

    /** The view is built and the fragment is attached to its activity. */
    public boolean isReady() {
        return initialized && isAdded() && getActivity() != null;
    }

    /** False when the fragment has handled the back press itself. */
    public boolean allowsBack() {
        return true;
    }

    /**
     * An intent dispatched by the host activity; return false when the fragment has handled it
     * (the activity then does nothing more with it).
     */
    public boolean onDispatchIntent(Intent intent, Runnable callback) {
        return true;
    }

    /** The holding bottom sheet moved: caller 1 = sliding, 2 = collapsing; offset 0..100. */
    public void onSheetSlide(int caller, int offset) {
    }

    /** The holding bottom sheet settled at a peek: state is the peek index. */
    public void onSheetStateChanged(int state) {
    }

    public void onSheetExpanded() {
    }

    public void onSheetClosed() {
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    /** The host is the main screen and its map pane exists. */
    public boolean hasFloatFragment() {
        Activity activity = getActivity();
        return activity instanceof MainActivity2 && ((MainActivity2) activity).getMapFragment() != null;
    }
}
