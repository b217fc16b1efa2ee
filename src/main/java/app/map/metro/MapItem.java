package app.map.metro;

import android.content.Context;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.graphics.Color;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.vectorelements.Line;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;

import app.map.main.layer.manager.ElementClickListener;

/**
 * A map item with a line geometry (bus, metro or taxi line), placed at the geometry's centroid.
 * addMarker draws the geometry as a line in normalColor; without a geometry it draws the plain
 * point marker.
 */
public class MapItem extends PointItem {
    public ElementClickListener poiListener;

    public MapItem(int id, Geometry geometry, String title, String subtitle, String iconName, String name) {
        super(id, centerOf(geometry), title, subtitle, iconName, name);
        this.geometry = geometry;
    }

    public MapItem(int id, Geometry geometry, String title, String subtitle, String iconName, String name, String tag) {
        super(id, centerOf(geometry), title, subtitle, iconName, name, tag);
        this.geometry = geometry;
    }

    private static MapPos centerOf(Geometry geometry) {
        if (geometry == null || geometry.isEmpty()) {
            return null;
        }
        return new MapPos(geometry.getCentroid().getX(), geometry.getCentroid().getY());
    }

    /**
     * The click source the item's elements are shown in (the map's POI layer).
     */
    public void setPoiListener(ElementClickListener poiListener) {
        this.poiListener = poiListener;
    }

    /**
     * Draws the item into listener, which then receives the clicks on its elements.
     */
    public void attach(Context context, ElementClickListener listener) {
        setPoiListener(listener);
        addMarker(context, listener);
    }

    @Override
    public void addMarker(Context context, LocalVectorDataSource mVectorDataSource) {
        if (geometry == null) {
            super.addMarker(context, mVectorDataSource);
            return;
        }
        if (visible) {
            addLine(mVectorDataSource, normalColor);
        }
    }

    /**
     * Adds each line (or polygon outline) of the geometry in the given ARGB colour. The lines
     * carry no metadata, so click sources ignore them.
     */
    public void addLine(LocalVectorDataSource mVectorDataSource, int color) {
        if (geometry == null) {
            return;
        }
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setColor(new Color(color));
        lineStyleBuilder.setWidth(4f);
        LineStyle lineStyle = lineStyleBuilder.buildStyle();
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            Geometry part = geometry.getGeometryN(i);
            Coordinate[] coordinates;
            if (part instanceof LineString) {
                coordinates = part.getCoordinates();
            } else if (part instanceof Polygon) {
                coordinates = ((Polygon) part).getExteriorRing().getCoordinates();
            } else {
                continue;
            }
            MapPosVector poses = new MapPosVector();
            for (Coordinate c : coordinates) {
                poses.add(new MapPos(c.x, c.y));
            }
            mVectorDataSource.add(new Line(poses, lineStyle));
        }
    }
}
