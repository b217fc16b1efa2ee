package app.map.main.layer.request;

import android.content.Context;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.graphics.Color;
import com.carto.styles.LineStyleBuilder;
import com.carto.vectorelements.Line;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import app.core.main.data.database.DatabaseManager;
import app.map.IconLoader;
import app.map.main.util.MapActions;
import app.map.metro.PointItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.zenvevex.neshan.map.tools.GeoType;

/**
 * A request to show one layer of the local database on the map: the features of the layer with
 * id layerId, or, when layerId is 0 or less, of every layer whose `table` is table. Points come
 * from the points table (their type is the layer id), polygons and lines from the polygons table.
 */
public class GeoItemRequest {
    private static final int SHAPE_COLOR = 0x552196F3;

    private final String table;
    private final GeoType type;
    private final String name;
    private final int layerId;
    private final boolean async;

    /**
     * @param name  menu title of the layer, given to its points as their category; may be null
     * @param async true to load the features on a background thread (callers on the UI thread),
     *              false to load them on the calling thread
     */
    public GeoItemRequest(String table, GeoType type, String name, int layerId, boolean async) {
        this.table = table;
        this.type = type;
        this.name = name;
        this.layerId = layerId;
        this.async = async;
    }

    public String getTable() {
        return table;
    }

    public GeoType getType() {
        return type;
    }

    public int getLayerId() {
        return layerId;
    }

    public boolean isAsync() {
        return async;
    }

    /**
     * Reads the requested features and adds them to target: points as PointItem markers (metadata
     * "type" and "id"), shapes as polygons or lines. Errors are logged; what was read stays.
     */
    public void load(Context context, LocalVectorDataSource target) {
        try {
            Connection connection = DatabaseManager.getConnection(context);
            if (type != GeoType.Polygon && type != GeoType.Line) {
                loadPoints(context, connection, target);
            }
            if (type == GeoType.Polygon || type == GeoType.Line || type == GeoType.Custom) {
                loadShapes(connection, target);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** The layer's query: by its layer id when it has one, else by the table name the layers table gives. */
    private PreparedStatement prepare(Connection connection, String byLayerId, String byTable) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(layerId > 0 ? byLayerId : byTable);
        if (layerId > 0) {
            statement.setInt(1, layerId);
        } else {
            statement.setString(1, table);
        }
        return statement;
    }

    private void loadPoints(Context context, Connection connection, LocalVectorDataSource target) throws SQLException {
        try (PreparedStatement statement = prepare(connection,
                "SELECT p.*, ST_X(p.GEOMETRY) AS POS_X, ST_Y(p.GEOMETRY) AS POS_Y FROM points p WHERE p.type = ?",
                "SELECT p.*, ST_X(p.GEOMETRY) AS POS_X, ST_Y(p.GEOMETRY) AS POS_Y FROM points p JOIN layers l ON l.id = p.type WHERE l.`table` = ?")) {
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                PointItem item = IconLoader.readPoint(context, rs);
                if (name != null) {
                    item.setCategory(name);
                }
                item.addMarker(context, target);
            }
        }
    }

    private void loadShapes(Connection connection, LocalVectorDataSource target) throws SQLException {
        try (PreparedStatement statement = prepare(connection,
                "SELECT ST_ASTEXT(p.GEOMETRY) AS WKT FROM polygons p WHERE p.layer_id = ?",
                "SELECT ST_ASTEXT(p.GEOMETRY) AS WKT FROM polygons p JOIN layers l ON l.id = p.layer_id WHERE l.`table` = ?")) {
            ResultSet rs = statement.executeQuery();
            WKTReader reader = new WKTReader();
            while (rs.next()) {
                try {
                    addShape(reader.read(rs.getString("WKT")), target);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void addShape(Geometry geometry, LocalVectorDataSource target) {
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            Geometry part = geometry.getGeometryN(i);
            if (part instanceof Polygon) {
                target.add(MapActions.createPolygon(SHAPE_COLOR, toPoses(((Polygon) part).getExteriorRing().getCoordinates())));
            } else if (part instanceof LineString) {
                LineStyleBuilder builder = new LineStyleBuilder();
                builder.setColor(new Color(SHAPE_COLOR | 0xff000000));
                builder.setWidth(3f);
                target.add(new Line(toPoses(part.getCoordinates()), builder.buildStyle()));
            }
        }
    }

    private static MapPosVector toPoses(Coordinate[] coordinates) {
        MapPosVector poses = new MapPosVector();
        for (Coordinate c : coordinates) {
            poses.add(new MapPos(c.x, c.y));
        }
        return poses;
    }
}
