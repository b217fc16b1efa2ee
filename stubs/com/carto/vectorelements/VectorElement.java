// Plain-Java stand-in for the native map SDK class com.carto.vectorelements.VectorElement.
package com.carto.vectorelements;

import com.carto.core.Variant;
import com.carto.geometry.Geometry;

import java.util.HashMap;
import java.util.Map;

/** Base of the map objects: a geometry, string metadata and a visibility flag. */
public abstract class VectorElement {
    private volatile Geometry geometry;
    private final Map<String, Variant> metaData = new HashMap<>();
    private volatile boolean visible = true;

    protected VectorElement(Geometry geometry) {
        this.geometry = geometry;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    protected void setGeometryInternal(Geometry geometry) {
        this.geometry = geometry;
    }

    /** The value stored under the key, or an empty variant (whose string is "") when there is none. */
    public Variant getMetaDataElement(String key) {
        synchronized (metaData) {
            Variant v = metaData.get(key);
            return v != null ? v : new Variant();
        }
    }

    public void setMetaDataElement(String key, Variant value) {
        synchronized (metaData) {
            metaData.put(key, value);
        }
    }

    public boolean containsMetaDataKey(String key) {
        synchronized (metaData) {
            return metaData.containsKey(key);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Releases nothing: there is no native memory behind this object. */
    public void delete() {
    }
}
