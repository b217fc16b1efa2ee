// Plain-Java stand-in for the native map SDK class com.carto.styles.LineStyle.
package com.carto.styles;

import com.carto.graphics.Color;

/** The look of a Line, fixed when built by LineStyleBuilder. */
public class LineStyle {
    private final Color color;
    private final float width;

    LineStyle(Color color, float width) {
        this.color = color;
        this.width = width;
    }

    public Color getColor() {
        return color;
    }

    /** Width on screen in pixels. */
    public float getWidth() {
        return width;
    }
}
