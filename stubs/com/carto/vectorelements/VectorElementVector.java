// Plain-Java stand-in for the native map SDK class com.carto.vectorelements.VectorElementVector.
package com.carto.vectorelements;

import java.util.ArrayList;
import java.util.List;

/** A growable list of VectorElement. */
public class VectorElementVector {
    private final List<VectorElement> items = new ArrayList<>();

    public VectorElementVector() {
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public VectorElement get(int i) {
        return items.get(i);
    }

    public void set(int i, VectorElement value) {
        items.set(i, value);
    }

    public void add(VectorElement value) {
        items.add(value);
    }

    public void clear() {
        items.clear();
    }

    /** Releases nothing: there is no native memory behind this list. */
    public void delete() {
    }
}
