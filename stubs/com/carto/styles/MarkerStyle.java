// Plain-Java stand-in for the native map SDK class com.carto.styles.MarkerStyle.
package com.carto.styles;

import com.carto.graphics.Bitmap;
import com.carto.graphics.Color;

/** The look of a Marker, fixed when built by MarkerStyleBuilder. */
public class MarkerStyle {
    private final Bitmap bitmap;
    private final Color color;
    private final float size;
    private final boolean hideIfOverlapped;

    MarkerStyle(Bitmap bitmap, Color color, float size, boolean hideIfOverlapped) {
        this.bitmap = bitmap;
        this.color = color;
        this.size = size;
        this.hideIfOverlapped = hideIfOverlapped;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Color getColor() {
        return color;
    }

    /** Size on screen in pixels (the larger side of the bitmap). */
    public float getSize() {
        return size;
    }

    public boolean isHideIfOverlapped() {
        return hideIfOverlapped;
    }
}
