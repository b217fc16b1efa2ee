// Plain-Java stand-in for the native map SDK class com.carto.styles.LineStyleBuilder.
package com.carto.styles;

import com.carto.graphics.Color;

/** Collects the values of a LineStyle. Defaults: white, width 12. */
public class LineStyleBuilder {
    private Color color = new Color(0xffffffff);
    private float width = 12;

    public LineStyleBuilder() {
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public LineStyle buildStyle() {
        return new LineStyle(color, width);
    }
}
