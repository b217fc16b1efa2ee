// Plain-Java stand-in for the native map SDK class com.carto.geometry.PointGeometry.
package com.carto.geometry;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;

/** A single position. */
public class PointGeometry extends Geometry {
    private final MapPos pos;

    public PointGeometry(MapPos pos) {
        this.pos = pos;
    }

    public MapPos getPos() {
        return pos;
    }

    @Override
    public MapBounds getBounds() {
        return new MapBounds(pos, pos);
    }

    @Override
    public MapPos getCenterPos() {
        return pos;
    }
}
