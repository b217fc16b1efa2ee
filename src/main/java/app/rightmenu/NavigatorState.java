package app.rightmenu;

import android.app.Activity;

import app.map.main.service.background.core.MapService;
import mobile.maps.app.common.PrefKey;
import mobile.maps.app.util.PrefsManager;

/** Whether a navigation goes on in the background (its screen closed, its service running). */
public class NavigatorState {

    /**
     * True while the navigation service runs and the user sent the navigator to the background
     * ("navigatorRunInBackground"); the routing screen then resumes the navigator instead of
     * routing again.
     */
    public static boolean isNavigating(Activity activity) {
        if (activity == null) return false;
        boolean running = MapService.isRunning() || ServiceHelper.isServiceRunning(activity);
        return running && PrefsManager.getInstance(activity).getBoolean(PrefKey.Navigator, "navigatorRunInBackground", false);
    }
}
