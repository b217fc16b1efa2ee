// Plain-Java stand-in for the native map SDK class com.carto.styles.MarkerStyleBuilder.
package com.carto.styles;

import com.carto.graphics.Bitmap;
import com.carto.graphics.Color;

/** Collects the values of a MarkerStyle. Defaults: no bitmap, white, size 20, hidden if overlapped. */
public class MarkerStyleBuilder {
    private Bitmap bitmap;
    private Color color = new Color(0xffffffff);
    private float size = 20;
    private boolean hideIfOverlapped = true;

    public MarkerStyleBuilder() {
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void setHideIfOverlapped(boolean hideIfOverlapped) {
        this.hideIfOverlapped = hideIfOverlapped;
    }

    public MarkerStyle buildStyle() {
        return new MarkerStyle(bitmap, color, size, hideIfOverlapped);
    }
}
