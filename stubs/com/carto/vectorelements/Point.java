// Plain-Java stand-in for the native map SDK class com.carto.vectorelements.Point.
package com.carto.vectorelements;

import com.carto.core.MapPos;
import com.carto.geometry.PointGeometry;
import com.carto.styles.PointStyle;

/** A dot (or small image) at one position. */
public class Point extends VectorElement {
    private volatile PointStyle style;

    public Point(MapPos pos, PointStyle style) {
        super(new PointGeometry(pos));
        this.style = style;
    }

    @Override
    public PointGeometry getGeometry() {
        return (PointGeometry) super.getGeometry();
    }

    public MapPos getPos() {
        return getGeometry().getPos();
    }

    public void setPos(MapPos pos) {
        setGeometryInternal(new PointGeometry(pos));
    }

    public PointStyle getStyle() {
        return style;
    }

    public void setStyle(PointStyle style) {
        this.style = style;
    }
}
