package app.rightmenu;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where-is data in the "WhereIs" preferences: the last location received from each followed player
 * ("location_<id>", JSON with time, lat, lng, accuracy; WGS84), the time the user's own location
 * was last sent to a player ("send_<id>") and the time since which it is shared with everyone
 * allowed ("since_time").
 */
public class LocationStore {

    private static LocationStore instance;

    private final Context context;
    private final SharedPreferences preferences;

    private LocationStore(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE);
    }

    public static synchronized LocationStore getInstance(Context context) {
        // one store per application object (a new one when the application is made again)
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new LocationStore(context);
        }
        return instance;
    }

    public long getSinceTime() {
        return preferences.getLong("since_time", 0);
    }

    /** The player's last known location, or null when none was received. */
    public JSONObject getLocation(int playerId) {
        String json = preferences.getString("location_" + playerId, null);
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject getPlayerLocation(int playerId) {
        return getLocation(playerId);
    }

    /** When the user's location was last sent to the player, 0 if never. */
    public long getLastTime(int playerId) {
        return preferences.getLong("send_" + playerId, 0);
    }
}
