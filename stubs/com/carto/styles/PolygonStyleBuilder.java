// Plain-Java stand-in for the native map SDK class com.carto.styles.PolygonStyleBuilder.
package com.carto.styles;

import com.carto.graphics.Color;

/** Collects the values of a PolygonStyle. Default fill: white. */
public class PolygonStyleBuilder {
    private Color color = new Color(0xffffffff);

    public PolygonStyleBuilder() {
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public PolygonStyle buildStyle() {
        return new PolygonStyle(color);
    }
}
