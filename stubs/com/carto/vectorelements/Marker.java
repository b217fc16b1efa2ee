// Plain-Java stand-in for the native map SDK class com.carto.vectorelements.Marker.
package com.carto.vectorelements;

import com.carto.core.MapPos;
import com.carto.styles.MarkerStyle;

/** An image standing on one position. */
public class Marker extends Billboard {
    private volatile MarkerStyle style;
    private volatile float rotation;

    public Marker(MapPos pos, MarkerStyle style) {
        super(pos);
        this.style = style;
    }

    public MarkerStyle getStyle() {
        return style;
    }

    public void setStyle(MarkerStyle style) {
        this.style = style;
    }

    /** Rotation of the image in degrees, counter-clockwise, around its anchor. */
    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}
