package mobile.maps.app.util;

import android.content.Context;

import com.carto.core.MapPos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

import app.core.main.data.database.DatabaseManager;
import app.util.GeoUtils;

/**
 * Finds the local points near a map position that wait for review: added by users, not yet
 * accepted, and not answered by this user.
 */
public class PointIdFinder {

    /** Search radius in metres. */
    public static final int RADIUS = 500;

    private static final String QUERY = "SELECT ID, ST_X(GEOMETRY) AS x, ST_Y(GEOMETRY) AS y FROM POINTS\n"
            + "WHERE PENDING AND PLAYER_ID IS NOT NULL AND ST_BUFFER(ST_GEOMFROMTEXT(?), ?) && GEOMETRY\n"
            + "AND ID NOT IN (SELECT POINT_ID FROM HISTORY WHERE KIND = 'validate')";

    public static ArrayList<Integer> find(Context context, MapPos position) {
        ArrayList<Integer> ids = new ArrayList<>();
        if (position == null) {
            return ids;
        }
        try (PreparedStatement statement = DatabaseManager.getConnection(context).prepareStatement(QUERY)) {
            statement.setString(1, String.format(Locale.UK, "POINT(%f %f)", position.getX(), position.getY()));
            // Map metres are longer than ground metres away from the equator; twice the radius
            // covers every latitude the app is used at, and the exact check follows.
            statement.setDouble(2, RADIUS * 2);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                if (GeoUtils.distance(position, new MapPos(rs.getDouble("x"), rs.getDouble("y"))) <= RADIUS) {
                    ids.add(rs.getInt("ID"));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ids;
    }

    public static ArrayList<Integer> findPointIds(Context context, MapPos position) {
        return find(context, position);
    }
}
