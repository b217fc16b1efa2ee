// Plain-Java stand-in for the native map SDK class com.carto.core.MapPos.
package com.carto.core;

/** A position in map units (projection units, or longitude/latitude for WGS84). */
public class MapPos {
    private final double x;
    private final double y;

    public MapPos(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MapPos)) return false;
        MapPos p = (MapPos) o;
        return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 + Double.hashCode(y);
    }

    @Override
    public String toString() {
        return "MapPos [x=" + x + ", y=" + y + "]";
    }
}
