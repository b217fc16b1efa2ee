package org.zenvevex.neshan.model.core;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A base layer of the map as listed in raw/layer: its key, zoom range and maps. The first entry is
 * the default layer.
 */
public class LayerItem {
    public String key;
    public float minZoom;
    public float maxZoom;
    /**
     * Deepest zoom allowed when over-zoom is on. 0 or equal to maxZoom means no over-zoom.
     */
    public float overZoom;
    public List<LayerMapItem> maps = new ArrayList<>();

    /**
     * Parses a JSON array of layers whose keys are the field names. A malformed text gives an
     * empty list.
     */
    public static List<LayerItem> parsJsonArray(String json) {
        List<LayerItem> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                LayerItem layer = new LayerItem();
                layer.key = object.optString("key", null);
                layer.minZoom = (float) object.optDouble("minZoom", 0);
                layer.maxZoom = (float) object.optDouble("maxZoom", 24);
                layer.overZoom = (float) object.optDouble("overZoom", 0);
                JSONArray maps = object.optJSONArray("maps");
                for (int j = 0; maps != null && j < maps.length(); j++) {
                    layer.maps.add(parseMap(maps.getJSONObject(j)));
                }
                list.add(layer);
            }
        } catch (JSONException e) {
            Log.e("LayerItem", "bad layer list", e);
        }
        return list;
    }

    private static LayerMapItem parseMap(JSONObject object) throws JSONException {
        LayerMapItem map = new LayerMapItem();
        map.key = object.optString("key", null);
        JSONObject styles = object.optJSONObject("styles");
        if (styles != null) {
            Iterator<String> names = styles.keys();
            while (names.hasNext()) {
                String name = names.next();
                JSONObject value = styles.getJSONObject(name);
                MapItemStyle style = new MapItemStyle();
                style.active = value.optString("active", null);
                style.deactivate = value.optString("deactivate", null);
                map.styles.put(name, style);
            }
        }
        return map;
    }
}
