package mobile.maps.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import mobile.maps.app.common.PrefKey;

/** Settings by group and key; a group's values live in the preferences file named after it. */
public class PrefsManager {

    private final Context context;

    private PrefsManager(Context context) {
        this.context = context;
    }

    /** A light handle: the preferences files themselves are shared and cached by Android. */
    public static PrefsManager getInstance(Context context) {
        return new PrefsManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    private SharedPreferences prefs(PrefKey group) {
        return context.getSharedPreferences(group.name(), Context.MODE_PRIVATE);
    }

    public boolean getBoolean(PrefKey group, String key, boolean defaultValue) {
        return prefs(group).getBoolean(key, defaultValue);
    }

    public void putBoolean(PrefKey group, String key, boolean value) {
        prefs(group).edit().putBoolean(key, value).apply();
    }

    public void setBoolean(PrefKey group, String key, boolean value) {
        putBoolean(group, key, value);
    }

    public String getString(PrefKey group, String key, String defaultValue) {
        return prefs(group).getString(key, defaultValue);
    }

    public void putString(PrefKey group, String key, String value) {
        prefs(group).edit().putString(key, value).apply();
    }

    public void put(PrefKey group, String key, String value) {
        putString(group, key, value);
    }
}
