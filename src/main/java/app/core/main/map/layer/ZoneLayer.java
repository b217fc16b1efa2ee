/*
 * Reads every polygon row whose layer row has the given table name, using the shared map-database
 * connection. For each polygon geometry it adds a translucent fill and a full-colour outline to
 * this collection. Only the exterior ring is used, so holes are dropped, and any geometry that is
 * not a single Polygon (a MultiPolygon, for example) is skipped. Coordinates are used as they are,
 * with no projection conversion.
 */
package app.core.main.map.layer;

import android.app.Activity;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.styles.PolygonStyle;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.vectorelements.Polygon;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.carto.map.android.view.MapView;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import app.core.main.data.database.DatabaseManager;
import app.routing.model.data.RoutingHelper;
import lib.map.datasource.VectorElementCollection;

/**
 * The restriction zones of one layer table of the map database (e.g. "traffic_zone",
 * "odd_even"), drawn as translucent areas with an outline in getColor(). The database is read in
 * the constructor, so build it off the UI thread.
 */
public class ZoneLayer extends VectorElementCollection {

    public ZoneLayer(Activity activity, String table) throws SQLException {
        super(MapView.projection);
        // getColor() is public and overridable, so a subclass's colour applies to both the fill
        // and the outline.
        int color = getColor();
        PolygonStyleBuilder styleBuilder = new PolygonStyleBuilder();
        // The fill keeps the colour's RGB and forces alpha to 0x33. For example, 0xffff7000 &
        // 0x00ffffff = 0x00ff7000, then | 0x33000000 = 0x33ff7000, which is 51 of 255 opaque. The
        // outline keeps the full alpha.
        styleBuilder.setColor(new com.carto.graphics.Color((color & 0x00ffffff) | 0x33000000));
        PolygonStyle style = styleBuilder.buildStyle();

        // try-with-resources closes only the statement. The connection is shared and stays open.
        try (PreparedStatement statement = SFSUtilities.wrapConnection(DatabaseManager.getConnection(activity))
                .prepareStatement("SELECT polygons.GEOMETRY FROM polygons JOIN layers ON layers.id = polygons.layer_id WHERE layers.`table` = ?")) {
            // The table name is bound as a parameter and compared with the layers.`table` column.
            statement.setString(1, table);
            // Unwrapping gives getGeometry, which reads the GEOMETRY column as a JTS object.
            SpatialResultSet resultSet = statement.executeQuery().unwrap(SpatialResultSet.class);
            while (resultSet.next()) {
                Geometry geometry = resultSet.getGeometry("GEOMETRY");
                if (!(geometry instanceof com.vividsolutions.jts.geom.Polygon)) continue;
                MapPosVector poses = new MapPosVector();
                // A JTS ring is closed, so its last coordinate repeats the first and the outline
                // joins up.
                for (Coordinate coordinate : ((com.vividsolutions.jts.geom.Polygon) geometry).getExteriorRing().getCoordinates()) {
                    poses.add(new MapPos(coordinate.x, coordinate.y));
                }
                add(new Polygon(poses, style));
                add(RoutingHelper.createLine(poses, color, 2));
            }
        }
    }

    /** ARGB colour of the zones. */
    public int getColor() {
        return 0xffff7000;
    }
}
