// Plain-Java stand-in for the native map SDK class com.carto.vectorelements.Line.
package com.carto.vectorelements;

import com.carto.core.MapPosVector;
import com.carto.geometry.LineGeometry;
import com.carto.styles.LineStyle;

/** A polyline. */
public class Line extends VectorElement {
    private volatile LineStyle style;

    /**
     * A null style is kept here, whereas the SDK's Line rejects it with an exception.
     */
    public Line(MapPosVector poses, LineStyle style) {
        super(new LineGeometry(poses));
        this.style = style;
    }

    @Override
    public LineGeometry getGeometry() {
        return (LineGeometry) super.getGeometry();
    }

    /** A copy of the vertices. */
    public MapPosVector getPoses() {
        return getGeometry().getPoses();
    }

    public void setPoses(MapPosVector poses) {
        setGeometryInternal(new LineGeometry(poses));
    }

    public LineStyle getStyle() {
        return style;
    }

    public void setStyle(LineStyle style) {
        this.style = style;
    }
}
