// Plain-Java stand-in for the native map SDK class com.carto.geometry.LineGeometry.
package com.carto.geometry;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapPosVector;

import java.util.List;

/** A polyline. Its centre is the point halfway along its length. */
public class LineGeometry extends Geometry {
    private final List<MapPos> poses;

    public LineGeometry(MapPosVector poses) {
        this.poses = toList(poses);
    }

    /** A copy of the vertices. */
    public MapPosVector getPoses() {
        return toVector(poses);
    }

    @Override
    public MapBounds getBounds() {
        return boundsOf(poses);
    }

    @Override
    public MapPos getCenterPos() {
        if (poses.isEmpty()) return new MapPos(0, 0);
        double total = 0;
        for (int i = 1; i < poses.size(); i++) total += dist(poses.get(i - 1), poses.get(i));
        double half = total / 2;
        for (int i = 1; i < poses.size(); i++) {
            MapPos a = poses.get(i - 1), b = poses.get(i);
            double d = dist(a, b);
            if (d > 0 && half <= d) {
                double t = half / d;
                return new MapPos(a.getX() + (b.getX() - a.getX()) * t, a.getY() + (b.getY() - a.getY()) * t);
            }
            half -= d;
        }
        return poses.get(0);
    }

    private static double dist(MapPos a, MapPos b) {
        return Math.hypot(b.getX() - a.getX(), b.getY() - a.getY());
    }
}
