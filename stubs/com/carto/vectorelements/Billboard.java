// Plain-Java stand-in for the native map SDK class com.carto.vectorelements.Billboard.
package com.carto.vectorelements;

import com.carto.core.MapPos;
import com.carto.geometry.PointGeometry;

/** Base of the elements that stand on one position. */
public abstract class Billboard extends VectorElement {

    protected Billboard(MapPos pos) {
        super(new PointGeometry(pos));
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
}
