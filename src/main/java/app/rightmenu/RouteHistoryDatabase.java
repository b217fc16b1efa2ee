/*
 * Stores saved routes as one JSON array string under "routes" in the "SavedRoutes" preferences,
 * next to a "nextId" counter. insert stamps a route with an id and the current time, puts it in
 * front of the stored entries and rewrites the array; getAll rebuilds SavedRoute objects from it,
 * find scans that list, and hasRoutes only checks its length. Every public method is synchronized
 * on the one shared instance, so taking an id and rewriting the array are not interleaved.
 */
package app.rightmenu;

import android.content.Context;
import android.content.SharedPreferences;

import com.carto.core.MapPos;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.routing.model.data.SavedRoute;

/**
 * The routes the user saved, newest first, kept as a JSON list in preferences (at most
 * MAX_ROUTES; the oldest go first).
 */
public class RouteHistoryDatabase {

    private static final String PREFS = "SavedRoutes";
    /**
     * Counts the new route too: with 50 stored, an insert leaves out the last (oldest) one.
     */
    private static final int MAX_ROUTES = 50;

    private static RouteHistoryDatabase instance;

    private final SharedPreferences prefs;

    private RouteHistoryDatabase(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized RouteHistoryDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new RouteHistoryDatabase(context);
        }
        return instance;
    }

    public synchronized boolean hasRoutes() {
        return read().length() > 0;
    }

    /** Saves the route and returns its new id. */
    public synchronized long insert(SavedRoute route) {
        // Ids start at 1 and rise by one per insert; an id is not handed out again after its route
        // falls off the list.
        long id = prefs.getLong("nextId", 1);
        route.id = id;
        route.time = System.currentTimeMillis();
        JSONArray routes = new JSONArray();
        routes.put(toJson(route));
        JSONArray old = read();
        // Copies old entries after the new one until 50 are held, so for 50 stored only the first
        // 49 follow the new route.
        for (int i = 0; i < old.length() && routes.length() < MAX_ROUTES; i++) {
            routes.put(old.opt(i));
        }
        // List and counter go in one edit, so they are written together.
        prefs.edit().putString("routes", routes.toString()).putLong("nextId", id + 1).apply();
        return id;
    }

    /** The saved route with this id, or null. */
    public synchronized SavedRoute find(long id) {
        // Each call parses the stored text anew, so the returned object is a fresh copy and
        // changing it does not change what is stored.
        for (SavedRoute route : getAll()) {
            if (route.id == id) return route;
        }
        return null;
    }

    /** Every saved route, newest first. */
    public synchronized List<SavedRoute> getAll() {
        List<SavedRoute> list = new ArrayList<>();
        JSONArray routes = read();
        for (int i = 0; i < routes.length(); i++) {
            JSONObject item = routes.optJSONObject(i);
            // Entries that are not JSON objects are passed over.
            if (item == null) continue;
            // Missing text fields come back as "" through optString, and missing or short
            // positions as null through toPos.
            SavedRoute route = new SavedRoute(item.optString("json"), item.optString("type"),
                    item.optString("fromTitle"), toPos(item.optJSONArray("fromPos")),
                    item.optString("toTitle"), toPos(item.optJSONArray("toPos")));
            route.id = item.optLong("id");
            route.time = item.optLong("time");
            list.add(route);
        }
        return list;
    }

    private JSONArray read() {
        try {
            return new JSONArray(prefs.getString("routes", "[]"));
        } catch (JSONException e) {
            // Unreadable stored text counts as no routes; the next insert then replaces it with a
            // list holding just the new route.
            e.printStackTrace();
            return new JSONArray();
        }
    }

    private static JSONObject toJson(SavedRoute route) {
        JSONObject item = new JSONObject();
        // If a put throws, the fields put before it stay and the item is still returned.
        try {
            item.put("id", route.id);
            item.put("time", route.time);
            item.put("json", route.json);
            item.put("type", route.type);
            item.put("fromTitle", route.fromTitle);
            item.put("fromPos", toJson(route.fromPos));
            item.put("toTitle", route.toTitle);
            item.put("toPos", toJson(route.toPos));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    private static JSONArray toJson(MapPos pos) throws JSONException {
        // A null position gives null, and putting null under a key leaves the key out, so toPos
        // later reads null for it.
        if (pos == null) return null;
        // Stored as [x, y] in whatever coordinates the MapPos holds.
        return new JSONArray().put(pos.getX()).put(pos.getY());
    }

    private static MapPos toPos(JSONArray array) {
        // Fewer than two numbers means no position.
        if (array == null || array.length() < 2) return null;
        return new MapPos(array.optDouble(0), array.optDouble(1));
    }
}
