package org.zenvevex.neshan.model.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One map of a base layer (raw/layer "maps"). Its key names the map's layer on the map view, which
 * right-menu items address through "mapTarget"; its styles are switched by style items.
 */
public class LayerMapItem {
    public String key;
    public Map<String, MapItemStyle> styles = new LinkedHashMap<>();

    /**
     * Returns null when the map has no style of that name.
     */
    public MapItemStyle getStyle(String name) {
        return styles.get(name);
    }
}
