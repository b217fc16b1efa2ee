// Plain-Java stand-in for the native map SDK class com.carto.core.ScreenBounds.
package com.carto.core;

/** An axis-aligned box on the map view in pixels. */
public class ScreenBounds {
    private final ScreenPos min;
    private final ScreenPos max;

    public ScreenBounds(ScreenPos min, ScreenPos max) {
        this.min = new ScreenPos(Math.min(min.getX(), max.getX()), Math.min(min.getY(), max.getY()));
        this.max = new ScreenPos(Math.max(min.getX(), max.getX()), Math.max(min.getY(), max.getY()));
    }

    public ScreenPos getMin() {
        return min;
    }

    public ScreenPos getMax() {
        return max;
    }

    public float getWidth() {
        return max.getX() - min.getX();
    }

    public float getHeight() {
        return max.getY() - min.getY();
    }
}
