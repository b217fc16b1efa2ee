// Plain-Java stand-in for the native map SDK class com.carto.core.ScreenPos.
package com.carto.core;

/** A position on the map view in pixels, origin at the top left. */
public class ScreenPos {
    private final float x;
    private final float y;

    public ScreenPos(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "ScreenPos [x=" + x + ", y=" + y + "]";
    }
}
