// Plain-Java stand-in for the native map SDK class com.carto.layers.Layer.
package com.carto.layers;

import com.carto.core.MapRange;

/** Base of the map layers: a visibility flag and the zoom range in which the layer shows. */
public abstract class Layer {
    private volatile boolean visible = true;
    private volatile MapRange visibleZoomRange = new MapRange(0, 24);

    protected Layer() {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public MapRange getVisibleZoomRange() {
        return visibleZoomRange;
    }

    public void setVisibleZoomRange(MapRange range) {
        this.visibleZoomRange = range;
    }

    /** Whether the layer shows at the given zoom: visible and the zoom in its visible range. */
    public boolean isShownAt(float zoom) {
        MapRange r = visibleZoomRange;
        return visible && zoom >= r.getMin() && zoom <= r.getMax();
    }

    /** Would redraw the layer; nothing is drawn by this stand-in. */
    public void refresh() {
    }

    /** Releases nothing: there is no native memory behind this object. */
    public void delete() {
    }
}
