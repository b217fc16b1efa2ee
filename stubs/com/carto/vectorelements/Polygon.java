// Plain-Java stand-in for the native map SDK class com.carto.vectorelements.Polygon.
package com.carto.vectorelements;

import com.carto.core.MapPosVector;
import com.carto.geometry.PolygonGeometry;
import com.carto.styles.PolygonStyle;

/** A filled polygon (outer ring only). */
public class Polygon extends VectorElement {
    private volatile PolygonStyle style;

    public Polygon(MapPosVector poses, PolygonStyle style) {
        super(new PolygonGeometry(poses));
        this.style = style;
    }

    @Override
    public PolygonGeometry getGeometry() {
        return (PolygonGeometry) super.getGeometry();
    }

    /** A copy of the outer ring. */
    public MapPosVector getPoses() {
        return getGeometry().getPoses();
    }

    public PolygonStyle getStyle() {
        return style;
    }

    public void setStyle(PolygonStyle style) {
        this.style = style;
    }
}
