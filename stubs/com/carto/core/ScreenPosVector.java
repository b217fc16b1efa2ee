// Plain-Java stand-in for the native map SDK class com.carto.core.ScreenPosVector.
package com.carto.core;

import java.util.ArrayList;
import java.util.List;

/** A growable list of ScreenPos. */
public class ScreenPosVector {
    private final List<ScreenPos> items = new ArrayList<>();

    public ScreenPosVector() {
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public ScreenPos get(int i) {
        return items.get(i);
    }

    public void set(int i, ScreenPos value) {
        items.set(i, value);
    }

    public void add(ScreenPos value) {
        items.add(value);
    }

    public void clear() {
        items.clear();
    }

    /** Releases nothing: there is no native memory behind this list. */
    public void delete() {
    }
}
