package org.zenvevex.neshan.model.core;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the right (layer) menu, read from raw/menu or built from the server's dynamic
 * layers. What tag, id, mapTarget, style and the camera fields mean depends on type (see
 * RightMenuHandler.applyItem).
 */
public class RightMenuItem {
    public String key;
    public String name;
    public String icon;
    public String tag;
    public String url;
    public String geometry_type;
    public int id;
    public int position;
    public boolean active;
    public RightMenuItemType type;
    public List<RightMenuItem> child = new ArrayList<>();
    /**
     * Base layer keys under which the item may be switched on; empty means under any.
     */
    public List<String> validateLayer = new ArrayList<>();
    public List<String> style = new ArrayList<>();
    public List<String> mapTarget = new ArrayList<>();
    public double x;
    public double y;
    public float zoom;

    /**
     * Parses a JSON array of items whose keys are the field names; "child" holds items of the same
     * shape. Items with a missing or unknown type are left out. A malformed text gives an empty
     * list.
     */
    public static List<RightMenuItem> parsJsonArray(String json) {
        try {
            return parse(new JSONArray(json));
        } catch (JSONException e) {
            Log.e("RightMenuItem", "bad menu list", e);
            return new ArrayList<>();
        }
    }

    private static List<RightMenuItem> parse(JSONArray array) throws JSONException {
        List<RightMenuItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            RightMenuItem item = new RightMenuItem();
            try {
                item.type = RightMenuItemType.valueOf(object.optString("type"));
            } catch (IllegalArgumentException e) {
                Log.w("RightMenuItem", "menu item without a known type: " + object.optString("key"));
                continue;
            }
            item.key = object.optString("key", null);
            item.name = object.optString("name", null);
            item.icon = object.optString("icon", null);
            item.tag = object.optString("tag", null);
            item.url = object.optString("url", null);
            item.geometry_type = object.optString("geometry_type", null);
            item.id = object.optInt("id", 0);
            item.position = object.optInt("position", 0);
            item.active = object.optBoolean("active", false);
            item.x = object.optDouble("x", 0);
            item.y = object.optDouble("y", 0);
            item.zoom = (float) object.optDouble("zoom", 0);
            item.validateLayer = strings(object.optJSONArray("validateLayer"));
            item.style = strings(object.optJSONArray("style"));
            item.mapTarget = strings(object.optJSONArray("mapTarget"));
            JSONArray child = object.optJSONArray("child");
            if (child != null) {
                item.child = parse(child);
            }
            list.add(item);
        }
        return list;
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
