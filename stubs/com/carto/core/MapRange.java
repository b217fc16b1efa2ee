// Plain-Java stand-in for the native map SDK class com.carto.core.MapRange.
package com.carto.core;

/** A closed range of floats, used for zoom ranges. */
public class MapRange {
    private final float min;
    private final float max;

    public MapRange(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    public boolean inRange(float value) {
        return value >= min && value <= max;
    }
}
