// Plain-Java stand-in for the native map SDK class com.carto.ui.VectorElementClickInfoVector.
package com.carto.ui;

import java.util.ArrayList;
import java.util.List;

/** A growable list of VectorElementClickInfo. */
public class VectorElementClickInfoVector {
    private final List<VectorElementClickInfo> items = new ArrayList<>();

    public VectorElementClickInfoVector() {
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public VectorElementClickInfo get(int i) {
        return items.get(i);
    }

    public void set(int i, VectorElementClickInfo value) {
        items.set(i, value);
    }

    public void add(VectorElementClickInfo value) {
        items.add(value);
    }

    public void clear() {
        items.clear();
    }

    /** Releases nothing: there is no native memory behind this list. */
    public void delete() {
    }
}
