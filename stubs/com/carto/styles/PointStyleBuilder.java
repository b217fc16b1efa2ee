// Plain-Java stand-in for the native map SDK class com.carto.styles.PointStyleBuilder.
package com.carto.styles;

import com.carto.graphics.Bitmap;
import com.carto.graphics.Color;

/** Collects the values of a PointStyle. Defaults: no bitmap, white, size 20. */
public class PointStyleBuilder {
    private Bitmap bitmap;
    private Color color = new Color(0xffffffff);
    private float size = 20;

    public PointStyleBuilder() {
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

    public PointStyle buildStyle() {
        return new PointStyle(bitmap, color, size);
    }
}
