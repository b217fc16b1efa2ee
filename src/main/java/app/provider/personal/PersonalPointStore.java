/*
 * Loads the personal-layer points from the app database as PersonalPoint objects in one query,
 * with two correlated subqueries reading each point's icon type and colour from its metadata rows.
 * When a database error occurs, it returns the points read before the error.
 */
package app.provider.personal;

import android.content.Context;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import app.core.main.data.database.DatabaseManager;
import app.model.place.history.PersonalPoint;

/**
 * Reads the user's personal points (layer 20000) from the local database, with the icon type and
 * colour kept in their metadata.
 */
public class PersonalPointStore {

    public static final int PERSONAL_LAYER = 20000;

    /**
     * Each subquery is capped by LIMIT 1, so a point with repeated metadata still yields a single
     * row.
     */
    private static final String QUERY = "SELECT p.TITLE, ST_X(p.GEOMETRY) AS x, ST_Y(p.GEOMETRY) AS y,\n"
            + "(SELECT m.VALUE FROM METADATA m JOIN METADATA_DIC d ON d.ID = m.DIC_ID\n"
            + " WHERE m.POINT_ID = p.ID AND d.FIELDNAME = 'icontype' LIMIT 1) AS icon_type,\n"
            + "(SELECT m.VALUE FROM METADATA m JOIN METADATA_DIC d ON d.ID = m.DIC_ID\n"
            + " WHERE m.POINT_ID = p.ID AND d.FIELDNAME = 'iconcolor' LIMIT 1) AS icon_color\n"
            + "FROM POINTS p WHERE p.TYPE = ? ORDER BY p.ID";

    public static List<PersonalPoint> loadAll(Context context) {
        List<PersonalPoint> points = new ArrayList<>();
        try (PreparedStatement statement = DatabaseManager.getConnection(context).prepareStatement(QUERY)) {
            // Binds the only placeholder, p.TYPE, to the layer number 20000.
            statement.setInt(1, PERSONAL_LAYER);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                String type = rs.getString("icon_type");
                String color = rs.getString("icon_color");
                // A null column means no matching metadata row, so the fallback "other" or
                // "#757575" is used.
                points.add(new PersonalPoint(rs.getString("TITLE"), type != null ? type : "other",
                        color != null ? color : "#757575", rs.getDouble("x"), rs.getDouble("y")));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The list is empty, not null, when nothing matched or the query failed.
        return points;
    }
}
