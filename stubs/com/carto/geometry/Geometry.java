// Plain-Java stand-in for the native map SDK class com.carto.geometry.Geometry.
package com.carto.geometry;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapPosVector;

import java.util.ArrayList;
import java.util.List;

/** Base of the geometries; a geometry is immutable and knows its bounds and centre. */
public abstract class Geometry {

    public abstract MapBounds getBounds();

    /** The centre of the geometry (bounds centre; subclasses may refine). */
    public MapPos getCenterPos() {
        return getBounds().getCenter();
    }

    /** Releases nothing: there is no native memory behind this object. */
    public void delete() {
    }

    static MapBounds boundsOf(Iterable<MapPos> poses) {
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        boolean any = false;
        for (MapPos p : poses) {
            any = true;
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
        }
        if (!any) return new MapBounds(new MapPos(0, 0), new MapPos(0, 0));
        return new MapBounds(new MapPos(minX, minY), new MapPos(maxX, maxY));
    }

    static List<MapPos> toList(MapPosVector vector) {
        List<MapPos> list = new ArrayList<>();
        for (int i = 0; i < vector.size(); i++) list.add(vector.get(i));
        return list;
    }

    static MapPosVector toVector(List<MapPos> list) {
        MapPosVector vector = new MapPosVector();
        for (MapPos p : list) vector.add(p);
        return vector;
    }
}
