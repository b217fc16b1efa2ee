// Plain-Java stand-in for the native map SDK class com.carto.geometry.PolygonGeometry.
package com.carto.geometry;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapPosVector;

import java.util.List;

/** A polygon given by its outer ring (no holes). Its centre is the area centroid. */
public class PolygonGeometry extends Geometry {
    private final List<MapPos> poses;

    public PolygonGeometry(MapPosVector poses) {
        this.poses = toList(poses);
    }

    /** A copy of the outer ring. */
    public MapPosVector getPoses() {
        return toVector(poses);
    }

    @Override
    public MapBounds getBounds() {
        return boundsOf(poses);
    }

    @Override
    public MapPos getCenterPos() {
        int n = poses.size();
        if (n == 0) return new MapPos(0, 0);
        // centroid relative to the first vertex, to keep precision with large coordinates
        double ox = poses.get(0).getX(), oy = poses.get(0).getY();
        double area2 = 0, cx = 0, cy = 0;
        for (int i = 0; i < n; i++) {
            MapPos a = poses.get(i), b = poses.get((i + 1) % n);
            double ax = a.getX() - ox, ay = a.getY() - oy, bx = b.getX() - ox, by = b.getY() - oy;
            double cross = ax * by - bx * ay;
            area2 += cross;
            cx += (ax + bx) * cross;
            cy += (ay + by) * cross;
        }
        if (area2 == 0) return getBounds().getCenter();
        return new MapPos(ox + cx / (3 * area2), oy + cy / (3 * area2));
    }
}
