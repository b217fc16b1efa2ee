package app.storage.history;

import android.content.Context;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import app.core.main.data.database.DatabaseManager;

/**
 * The user's traces on points, kept in the local database table HISTORY: details opened ("view"),
 * points picked as a route end ("route") and review answers ("validate").
 */
public class HistoryStore {

    private final Context context;

    public HistoryStore(Context context) {
        this.context = context;
    }

    /** A point's detail sheet was opened. */
    public void recordPoint(int pointId) {
        insert(pointId, "view", null);
    }

    /** A point was picked from the search as a route end. */
    public void add(int pointId) {
        insert(pointId, "route", null);
    }

    /** The user's review of a point: approved or rejected. A new answer replaces the old one. */
    public void validate(int pointId, boolean approved) {
        execute("DELETE FROM HISTORY WHERE POINT_ID = ? AND KIND = 'validate'", pointId);
        insert(pointId, "validate", approved);
    }

    public void delete(int pointId) {
        execute("DELETE FROM HISTORY WHERE POINT_ID = ?", pointId);
    }

    /** Drops the review answers, which belong to the signed-in account. */
    public void clear() {
        execute("DELETE FROM HISTORY WHERE KIND = 'validate'");
    }

    public void clearAll() {
        execute("DELETE FROM HISTORY");
    }

    private void insert(int pointId, String kind, Boolean approved) {
        try (PreparedStatement statement = DatabaseManager.getConnection(context).prepareStatement(
                "INSERT INTO HISTORY (POINT_ID, KIND, APPROVED, CREATED_AT) VALUES (?, ?, ?, ?)")) {
            statement.setInt(1, pointId);
            statement.setString(2, kind);
            statement.setObject(3, approved);
            statement.setLong(4, System.currentTimeMillis());
            statement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void execute(String sql, Object... params) {
        try (PreparedStatement statement = DatabaseManager.getConnection(context).prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
