/*
 * Checks for and removes points in the local database, through the connection DatabaseManager
 * gives for the stored context. delete removes the point's METADATA rows, then its POINTS row, and
 * then calls PoiSearcher.reset. SQL errors are printed and swallowed, so countById then reports 0,
 * the same as an absent point.
 */
package app.storage.poi;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import app.core.main.data.database.DatabaseManager;
import app.search.local.PoiSearcher;

/**
 * Points kept in the local database: presence checks and removal of a point with its extra values.
 */
public class PoiStore {

    private final Context context;

    public PoiStore(Context context) {
        this.context = context;
    }

    /** 1 when the point is in the local database, 0 otherwise. */
    public int countById(int pointId) {
        try (PreparedStatement statement = DatabaseManager.getConnection(context)
                .prepareStatement("SELECT count(*) FROM POINTS WHERE ID = ?")) {
            statement.setInt(1, pointId);
            ResultSet rs = statement.executeQuery();
            // count(*) yields one row even when nothing matches, so this is the point's row count.
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void delete(int pointId) {
        try {
            Connection connection = DatabaseManager.getConnection(context);
            PreparedStatement metadata = connection.prepareStatement("DELETE FROM METADATA WHERE POINT_ID = ?");
            metadata.setInt(1, pointId);
            metadata.executeUpdate();
            metadata.close();
            PreparedStatement point = connection.prepareStatement("DELETE FROM POINTS WHERE ID = ?");
            point.setInt(1, pointId);
            point.executeUpdate();
            point.close();
            // Skipped when either delete throws, since the exception jumps straight to the catch.
            PoiSearcher.reset();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
