// Plain-Java stand-in for the native map SDK class com.carto.core.MapPosVector.
package com.carto.core;

import java.util.ArrayList;
import java.util.List;

/** A growable list of MapPos. */
public class MapPosVector {
    private final List<MapPos> items = new ArrayList<>();

    public MapPosVector() {
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public MapPos get(int i) {
        return items.get(i);
    }

    public void set(int i, MapPos value) {
        items.set(i, value);
    }

    public void add(MapPos value) {
        items.add(value);
    }

    public void clear() {
        items.clear();
    }

    /** Releases nothing: there is no native memory behind this list. */
    public void delete() {
    }
}
