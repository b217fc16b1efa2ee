package mobile.maps.app.helper;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Logs when fragments of the main screen are attached and detached, which shows the order of
 * the fragment stack while debugging.
 */
public class LifecycleCallbacks extends FragmentManager.FragmentLifecycleCallbacks {
    private static final String TAG = "FragmentLifecycle";

    @Override
    public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
        Log.d(TAG, "attached: " + f.getClass().getSimpleName() + " tag=" + f.getTag());
    }

    @Override
    public void onFragmentDetached(FragmentManager fm, Fragment f) {
        Log.d(TAG, "detached: " + f.getClass().getSimpleName() + " tag=" + f.getTag());
    }
}
