// Plain-Java stand-in for the native map SDK class com.carto.core.MapBounds.
package com.carto.core;

/** An axis-aligned box in map units. */
public class MapBounds {
    private final MapPos min;
    private final MapPos max;

    public MapBounds(MapPos min, MapPos max) {
        this.min = new MapPos(Math.min(min.getX(), max.getX()), Math.min(min.getY(), max.getY()));
        this.max = new MapPos(Math.max(min.getX(), max.getX()), Math.max(min.getY(), max.getY()));
    }

    public MapPos getMin() {
        return min;
    }

    public MapPos getMax() {
        return max;
    }

    public MapPos getCenter() {
        return new MapPos((min.getX() + max.getX()) / 2, (min.getY() + max.getY()) / 2);
    }

    @Override
    public String toString() {
        return "MapBounds [min=" + min + ", max=" + max + "]";
    }
}
