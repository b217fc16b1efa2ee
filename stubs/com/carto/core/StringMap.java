// Plain-Java stand-in for the native map SDK class com.carto.core.StringMap.
package com.carto.core;

import java.util.LinkedHashMap;
import java.util.Map;

/** A string-to-string map. */
public class StringMap {
    private final Map<String, String> map = new LinkedHashMap<>();

    public StringMap() {
    }

    public boolean has_key(String key) {
        return map.containsKey(key);
    }

    /** Returns the value, or null when the key is absent. */
    public String get(String key) {
        return map.get(key);
    }

    public void set(String key, String value) {
        map.put(key, value);
    }

    public long size() {
        return map.size();
    }
}
