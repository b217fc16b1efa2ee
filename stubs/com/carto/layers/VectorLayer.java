// Plain-Java stand-in for the native map SDK class com.carto.layers.VectorLayer.
package com.carto.layers;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.ScreenPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.datasources.VectorDataSource;
import com.carto.geometry.Geometry;
import com.carto.projections.EPSG3857;
import com.carto.projections.Projection;
import com.carto.ui.MapView;
import com.carto.vectorelements.BalloonPopup;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;

/** A layer showing the elements of a vector data source. */
public class VectorLayer extends Layer {
    private static final EPSG3857 MAP_PROJECTION = new EPSG3857();

    private final VectorDataSource dataSource;

    public VectorLayer(VectorDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public VectorDataSource getDataSource() {
        return dataSource;
    }

    /**
     * The visible elements of this layer drawn at the given point of the map view, topmost (last
     * added) first. Markers, points and popups are hit within a radius around their position
     * (half their size plus 8 dp, at least 20 dp); lines within half their width plus 6 dp;
     * polygons inside their ring. Used by the map view to report clicks.
     */
    public VectorElementVector findElementsAt(MapView mapView, ScreenPos screenPos) {
        VectorElementVector hits = new VectorElementVector();
        // Only a LocalVectorDataSource is searched, so elements of any other data source give no
        // hits in this stub, whereas the SDK reports clicks on elements of any vector data source.
        if (!(dataSource instanceof LocalVectorDataSource)) return hits;
        VectorElementVector all = ((LocalVectorDataSource) dataSource).getAll();
        float dp = mapView.getResources().getDisplayMetrics().density;
        Projection projection = dataSource.getProjection();
        for (int i = (int) all.size() - 1; i >= 0; i--) {
            VectorElement e = all.get(i);
            if (e.isVisible() && e.getGeometry() != null && hits(mapView, projection, e, screenPos, dp)) {
                hits.add(e);
            }
        }
        return hits;
    }

    private static boolean hits(MapView mapView, Projection projection, VectorElement e, ScreenPos click, float dp) {
        if (e instanceof Line) {
            Line line = (Line) e;
            float width = line.getStyle() != null ? line.getStyle().getWidth() : 0;
            float tolerance = width * dp / 2 + 6 * dp;
            ScreenPos[] pts = toScreen(mapView, projection, line.getPoses());
            if (pts.length == 1) return dist(pts[0], click) <= tolerance;
            for (int i = 1; i < pts.length; i++) {
                if (segmentDist(pts[i - 1], pts[i], click) <= tolerance) return true;
            }
            return false;
        }
        if (e instanceof Polygon) {
            ScreenPos[] pts = toScreen(mapView, projection, ((Polygon) e).getPoses());
            boolean inside = false;
            for (int i = 0, j = pts.length - 1; i < pts.length; j = i++) {
                ScreenPos a = pts[i], b = pts[j];
                if ((a.getY() > click.getY()) != (b.getY() > click.getY())
                        && click.getX() < (b.getX() - a.getX()) * (click.getY() - a.getY()) / (b.getY() - a.getY()) + a.getX()) {
                    inside = !inside;
                }
            }
            return inside;
        }
        float size = 0;
        if (e instanceof Marker && ((Marker) e).getStyle() != null) size = ((Marker) e).getStyle().getSize();
        if (e instanceof Point && ((Point) e).getStyle() != null) size = ((Point) e).getStyle().getSize();
        // Every popup counts as 48 dp across here, whatever its content, while the SDK tests
        // against the popup's drawn size.
        if (e instanceof BalloonPopup) size = 48;
        float radius = Math.max(20 * dp, size * dp / 2 + 8 * dp);
        Geometry g = e.getGeometry();
        ScreenPos p = mapView.mapToScreen(toMapProjection(projection, g.getCenterPos()));
        return dist(p, click) <= radius;
    }

    private static MapPos toMapProjection(Projection projection, MapPos pos) {
        // Positions always go into EPSG3857 before mapToScreen, while the SDK converts into the
        // map's own base projection, which need not be EPSG3857.
        if (projection == null || projection instanceof EPSG3857) return pos;
        return MAP_PROJECTION.fromWgs84(projection.toWgs84(pos));
    }

    private static ScreenPos[] toScreen(MapView mapView, Projection projection, MapPosVector poses) {
        ScreenPos[] pts = new ScreenPos[(int) poses.size()];
        for (int i = 0; i < pts.length; i++) pts[i] = mapView.mapToScreen(toMapProjection(projection, poses.get(i)));
        return pts;
    }

    private static double dist(ScreenPos a, ScreenPos b) {
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
    }

    private static double segmentDist(ScreenPos a, ScreenPos b, ScreenPos p) {
        double vx = b.getX() - a.getX(), vy = b.getY() - a.getY();
        double len2 = vx * vx + vy * vy;
        double t = len2 == 0 ? 0 : ((p.getX() - a.getX()) * vx + (p.getY() - a.getY()) * vy) / len2;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(a.getX() + t * vx - p.getX(), a.getY() + t * vy - p.getY());
    }
}
