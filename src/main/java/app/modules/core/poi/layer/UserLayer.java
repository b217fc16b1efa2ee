package app.modules.core.poi.layer;

import android.app.Activity;
import android.os.AsyncTask;

import com.carto.vectorelements.VectorElement;

import app.core.main.data.database.DatabaseManager;
import app.map.IconLoader;
import app.map.layer.source.ElementClickHandler;
import lib.map.datasource.VectorElementCollection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;

/**
 * The points a user has added, read from the local database on a background thread. A tap on one
 * opens its detail sheet.
 */
public class UserLayer extends VectorElementCollection implements ElementClickHandler {
    private final Activity activity;

    public UserLayer(Activity activity, int userId) {
        super(MapView.projection);
        this.activity = activity;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> load(userId));
    }

    private void load(int userId) {
        try (PreparedStatement statement = DatabaseManager.getConnection(activity).prepareStatement(
                "SELECT p.*, ST_X(p.GEOMETRY) AS POS_X, ST_Y(p.GEOMETRY) AS POS_Y FROM points p WHERE p.player_id = ?")) {
            statement.setInt(1, userId);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                IconLoader.readPoint(activity, rs).addMarker(activity, this);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleClick(VectorElement element) {
        String id = element.getMetaDataElement("id").getString();
        if (!id.matches("\\d+") || !(activity instanceof MainActivity2)) {
            return false;
        }
        activity.runOnUiThread(() -> ((MainActivity2) activity).showPointDetail(Integer.parseInt(id), false));
        return true;
    }
}
