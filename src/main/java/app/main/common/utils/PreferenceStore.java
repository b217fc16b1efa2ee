/*
 * Wraps PrefsManager so callers can pass a PrefCategory; each call turns the category into the
 * PrefKey constant of the same name and passes key and value on unchanged.
 */
package app.main.common.utils;

import android.content.Context;

import app.main.common.data.PrefCategory;
import mobile.maps.app.common.PrefKey;
import mobile.maps.app.util.PrefsManager;

/** PrefsManager under the names the application class uses; categories map to PrefKey groups. */
public class PreferenceStore {

    private final PrefsManager prefsManager;

    private PreferenceStore(PrefsManager prefsManager) {
        this.prefsManager = prefsManager;
    }

    public static PreferenceStore getInstance(Context context) {
        // Each call builds a new wrapper; it keeps no state of its own.
        return new PreferenceStore(PrefsManager.getInstance(context));
    }

    public String getString(PrefCategory category, String key, String defaultValue) {
        // PrefKey.valueOf throws IllegalArgumentException when no PrefKey constant has the
        // category's name.
        return prefsManager.getString(PrefKey.valueOf(category.name()), key, defaultValue);
    }

    public void putString(PrefCategory category, String key, String value) {
        prefsManager.putString(PrefKey.valueOf(category.name()), key, value);
    }
}
