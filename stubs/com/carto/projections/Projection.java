// Plain-Java stand-in for the native map SDK class com.carto.projections.Projection.
package com.carto.projections;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;

/** A map projection: converts between its own units and WGS84 (x = longitude, y = latitude). */
public abstract class Projection {

    public abstract MapPos fromWgs84(MapPos wgs84);

    public abstract MapPos toWgs84(MapPos pos);

    public abstract MapBounds getBounds();

    /** Releases nothing: there is no native memory behind this object. */
    public void delete() {
    }
}
