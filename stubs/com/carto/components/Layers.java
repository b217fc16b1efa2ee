// Plain-Java stand-in for the native map SDK class com.carto.components.Layers.
package com.carto.components;

import com.carto.layers.Layer;
import com.carto.layers.LayerVector;

import java.util.ArrayList;
import java.util.List;

/** The layers of a map view, bottom first. Safe to use from any thread. */
public class Layers {
    private final List<Layer> layers = new ArrayList<>();

    public Layers() {
    }

    public int count() {
        synchronized (layers) {
            return layers.size();
        }
    }

    public Layer get(int index) {
        synchronized (layers) {
            return layers.get(index);
        }
    }

    public void add(Layer layer) {
        synchronized (layers) {
            layers.add(layer);
        }
    }

    public void insert(int index, Layer layer) {
        synchronized (layers) {
            layers.add(index, layer);
        }
    }

    public void set(int index, Layer layer) {
        synchronized (layers) {
            layers.set(index, layer);
        }
    }

    /** Removes the layer; false when it was not there. */
    public boolean remove(Layer layer) {
        synchronized (layers) {
            return layers.remove(layer);
        }
    }

    public void clear() {
        synchronized (layers) {
            layers.clear();
        }
    }

    /** A snapshot of the layers, bottom first. */
    public LayerVector getLayers() {
        LayerVector vector = new LayerVector();
        synchronized (layers) {
            for (Layer l : layers) vector.add(l);
        }
        return vector;
    }

    /** Releases nothing: there is no native memory behind this object. */
    public void delete() {
    }
}
