// Plain-Java stand-in for the native map SDK class com.carto.styles.PointStyle.
package com.carto.styles;

import com.carto.graphics.Bitmap;
import com.carto.graphics.Color;

/** The look of a Point, fixed when built by PointStyleBuilder. */
public class PointStyle {
    private final Bitmap bitmap;
    private final Color color;
    private final float size;

    PointStyle(Bitmap bitmap, Color color, float size) {
        this.bitmap = bitmap;
        this.color = color;
        this.size = size;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Color getColor() {
        return color;
    }

    /** Diameter on screen in pixels. */
    public float getSize() {
        return size;
    }
}
