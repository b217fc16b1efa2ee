/*
 * Keeps a capped, newest-first list of picked places as one JSON array string under the key
 * "places" in a private preferences file. add reads the whole list through getAll, builds a new
 * array with the new place first and then the stored places that do not match it, and writes it
 * back; getAll parses the array back into MapLocation objects. The public methods run on one
 * shared instance and are synchronized, so the read and rewrite in add do not interleave with
 * another call.
 */
package app.rightmenu;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

import app.model.place.history.MapLocation;

/**
 * The places the user picked lately, newest first, kept as a JSON list in the app's preferences.
 * A place picked again moves to the top instead of being listed twice.
 */
public class RecentPlaces {

    /**
     * Cap counting the new place: with 20 stored and a new distinct one, the oldest stored place
     * is left out.
     */
    private static final int MAX_PLACES = 20;
    private static RecentPlaces instance;

    private final SharedPreferences preferences;

    private RecentPlaces(Context context) {
        // The application context keeps the shared instance from holding on to the passed
        // Activity.
        preferences = context.getApplicationContext().getSharedPreferences("recent_places", Context.MODE_PRIVATE);
    }

    public static synchronized RecentPlaces getInstance(Context context) {
        if (instance == null) {
            instance = new RecentPlaces(context);
        }
        return instance;
    }

    public synchronized void add(MapLocation location) throws JSONException {
        // If the stored text fails to parse part way, this holds only the places read before the
        // error, and the rewrite keeps only those.
        ArrayList<MapLocation> places = getAll();
        JSONArray array = new JSONArray();
        array.put(location.toJson());
        for (MapLocation place : places) {
            // Checked before each put, so at most 20 entries are written: the new one plus up to
            // 19 old ones.
            if (array.length() >= MAX_PLACES) {
                break;
            }
            // Skipping a match moves a re-picked place to the front: with stored [B, A, C] and A
            // picked, the result is [A, B, C].
            if (!isSamePlace(place, location)) {
                array.put(place.toJson());
            }
        }
        // apply writes to disk in the background, but the preferences object already returns the
        // new string, so a following getAll sees it.
        preferences.edit().putString("places", array.toString()).apply();
    }

    public void save(MapLocation location) throws JSONException {
        add(location);
    }

    public synchronized ArrayList<MapLocation> getAll() {
        ArrayList<MapLocation> places = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences.getString("places", "[]"));
            for (int i = 0; i < array.length(); i++) {
                places.add(MapLocation.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return places;
    }

    public synchronized void clear() {
        preferences.edit().remove("places").apply();
    }

    /**
     * Id, exact coordinates and name must all match; the names are compared as text.
     */
    private static boolean isSamePlace(MapLocation a, MapLocation b) {
        return a.getId() == b.getId() && a.getLatitude() == b.getLatitude()
                && a.getLongitude() == b.getLongitude()
                && String.valueOf(a.getName()).equals(String.valueOf(b.getName()));
    }
}
