// Plain-Java stand-in for the native map SDK class com.carto.styles.PolygonStyle.
package com.carto.styles;

import com.carto.graphics.Color;

/** The look of a Polygon (its fill colour), fixed when built by PolygonStyleBuilder. */
public class PolygonStyle {
    private final Color color;

    PolygonStyle(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }
}
