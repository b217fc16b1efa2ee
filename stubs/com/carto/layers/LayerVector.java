// Plain-Java stand-in for the native map SDK class com.carto.layers.LayerVector.
package com.carto.layers;

import java.util.ArrayList;
import java.util.List;

/** A growable list of Layer. */
public class LayerVector {
    private final List<Layer> items = new ArrayList<>();

    public LayerVector() {
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public Layer get(int i) {
        return items.get(i);
    }

    public void set(int i, Layer value) {
        items.set(i, value);
    }

    public void add(Layer value) {
        items.add(value);
    }

    public void clear() {
        items.clear();
    }

    /** Releases nothing: there is no native memory behind this list. */
    public void delete() {
    }
}
