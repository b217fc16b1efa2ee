package app.odmatrix;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.zenvevex.neshan.odmatrix.ODLocationService.StopState;

import java.util.ArrayList;
import java.util.List;

/**
 * The origin-destination tracker's state, kept in the "OdMatrix" preferences: stop/move state,
 * the stop and last locations, the stop, move and previous stop times, the trips waiting to be
 * sent, the time until which the stop review prompt is snoozed, and a short debug log.
 */
public class OdMatrixPrefs {

    private static final String PREFS = "OdMatrix";
    private static final String KEY_TRAVELS = "travels";
    private static final String KEY_LOG = "log";
    private static final int LOG_SIZE = 50;

    private static OdMatrixPrefs instance;

    private final SharedPreferences preferences;

    private OdMatrixPrefs(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        preferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized OdMatrixPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new OdMatrixPrefs(context);
        }
        return instance;
    }

    // ---- state ----

    public StopState getState() {
        try {
            return StopState.valueOf(preferences.getString("state", StopState.UNKNOW.name()));
        } catch (IllegalArgumentException e) {
            return StopState.UNKNOW;
        }
    }

    public void setState(StopState state) {
        preferences.edit().putString("state", state.name()).apply();
    }

    // ---- locations (never null: an unset one is at 0, 0) ----

    public Location getStopLocation() {
        return getLocation("stop_location");
    }

    public void setStopLocation(Location location) {
        putLocation("stop_location", location);
    }

    public Location getLastLocation() {
        return getLocation("last");
    }

    public void setLastLocation(Location location) {
        putLocation("last", location);
    }

    private Location getLocation(String name) {
        Location location = new Location(preferences.getString(name + "_provider", "fused"));
        location.setLatitude(Double.longBitsToDouble(preferences.getLong(name + "_lat", 0)));
        location.setLongitude(Double.longBitsToDouble(preferences.getLong(name + "_lng", 0)));
        location.setAccuracy(preferences.getFloat(name + "_accuracy", 0));
        location.setTime(preferences.getLong(name + "_time", 0));
        return location;
    }

    private void putLocation(String name, Location location) {
        preferences.edit()
                .putString(name + "_provider", location.getProvider() != null ? location.getProvider() : "fused")
                .putLong(name + "_lat", Double.doubleToLongBits(location.getLatitude()))
                .putLong(name + "_lng", Double.doubleToLongBits(location.getLongitude()))
                .putFloat(name + "_accuracy", location.getAccuracy())
                .putLong(name + "_time", location.getTime())
                .apply();
    }

    // ---- times (ms, durations in s) ----

    public void setStopTimeNow() {
        setStopTime(System.currentTimeMillis());
    }

    public long getStopTime() {
        return preferences.getLong("stop_time", 0);
    }

    public void setStopTime(long time) {
        preferences.edit().putLong("stop_time", time).apply();
    }

    /** Records now as the time the user started moving. */
    public void setMoveTime() {
        preferences.edit().putLong("move_time", System.currentTimeMillis()).apply();
    }

    public long getMoveTime() {
        return preferences.getLong("move_time", 0);
    }

    public void setStopDuration(int seconds) {
        preferences.edit().putInt("stop_duration", seconds).apply();
    }

    public int getStopDuration() {
        return preferences.getInt("stop_duration", 0);
    }

    public void setPrevStopTime(long time) {
        preferences.edit().putLong("prev_stop_time", time).apply();
    }

    public long getPrevStopTime() {
        return preferences.getLong("prev_stop_time", 0);
    }

    /** The stop review prompt is not offered before this time (ms; 0 = never snoozed). */
    public void setDismissApproveTime(long time) {
        preferences.edit().putLong("dismiss_approve_time", time).apply();
    }

    public long getDismissApproveTime() {
        return preferences.getLong("dismiss_approve_time", 0);
    }

    // ---- trips waiting to be sent ----

    public synchronized void addTravel(Travel travel) {
        try {
            JSONArray travels = new JSONArray(preferences.getString(KEY_TRAVELS, "[]"));
            travels.put(travel.toJson());
            preferences.edit().putString(KEY_TRAVELS, travels.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public synchronized List<Travel> getTravels() {
        List<Travel> list = new ArrayList<>();
        try {
            JSONArray travels = new JSONArray(preferences.getString(KEY_TRAVELS, "[]"));
            for (int i = 0; i < travels.length(); i++) {
                list.add(Travel.fromJson(travels.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /** Drops the first count trips (the ones sent), keeping any added since. */
    public synchronized void removeTravels(int count) {
        try {
            JSONArray travels = new JSONArray(preferences.getString(KEY_TRAVELS, "[]"));
            JSONArray rest = new JSONArray();
            for (int i = count; i < travels.length(); i++) {
                rest.put(travels.get(i));
            }
            preferences.edit().putString(KEY_TRAVELS, rest.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ---- debug log ----

    public void logPreference(String tag, String value) {
        Log.d("OdMatrix", tag + ": " + value);
        synchronized (this) {
            try {
                JSONArray log = new JSONArray(preferences.getString(KEY_LOG, "[]"));
                JSONArray kept = new JSONArray();
                for (int i = Math.max(0, log.length() - LOG_SIZE + 1); i < log.length(); i++) {
                    kept.put(log.get(i));
                }
                kept.put(System.currentTimeMillis() + " " + tag + ": " + value);
                preferences.edit().putString(KEY_LOG, kept.toString()).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void logPreference(String tag, int value) {
        logPreference(tag, String.valueOf(value));
    }
}
