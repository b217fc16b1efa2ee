// Plain-Java stand-in for the native map SDK class com.carto.projections.EPSG3857.
package com.carto.projections;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;

/** Spherical ("web") Mercator in metres, on a sphere of the WGS84 equatorial radius. */
public class EPSG3857 extends Projection {
    public static final double EARTH_RADIUS = 6378137.0;
    /** Half the width of the projected world, pi * R (about 20037508.34 m). */
    public static final double HALF_WORLD = Math.PI * EARTH_RADIUS;
    /** Latitude at which the projected world becomes square. */
    private static final double MAX_LATITUDE = 85.0511287798066;

    public EPSG3857() {
    }

    @Override
    public MapPos fromWgs84(MapPos wgs84) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, wgs84.getY()));
        double x = Math.toRadians(wgs84.getX()) * EARTH_RADIUS;
        double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * EARTH_RADIUS;
        return new MapPos(x, y);
    }

    @Override
    public MapPos toWgs84(MapPos pos) {
        double lon = Math.toDegrees(pos.getX() / EARTH_RADIUS);
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(pos.getY() / EARTH_RADIUS)) - Math.PI / 2);
        return new MapPos(lon, lat);
    }

    @Override
    public MapBounds getBounds() {
        return new MapBounds(new MapPos(-HALF_WORLD, -HALF_WORLD), new MapPos(HALF_WORLD, HALF_WORLD));
    }
}
