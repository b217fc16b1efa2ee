// Plain-Java stand-in for the native map SDK class com.carto.vectorelements.Point.
package com.carto.vectorelements;

import com.carto.core.MapPos;
import com.carto.styles.PointStyle;

/** A dot (or small image) at one position. */
public class Point extends Billboard {
    private volatile PointStyle style;

    public Point(MapPos pos, PointStyle style) {
        super(pos);
        this.style = style;
    }

    public PointStyle getStyle() {
        return style;
    }

    public void setStyle(PointStyle style) {
        this.style = style;
    }
}
