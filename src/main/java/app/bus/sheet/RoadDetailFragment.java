package app.bus.sheet;

import android.os.Bundle;

import com.carto.core.MapPos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import app.core.main.data.database.DatabaseManager;
import app.data.road.RoadInfo;
import app.map.IconLoader;
import app.map.ui.sheet.PoiDetailSheet;
import app.rightmenu.HighwayNames;
import app.util.DisplayUtils;
import app.utils.StringUtils;

/**
 * A road, or any point of the map, at a position: its name and icon when the map item gave them or
 * a road is near, with routing and nearby search from there.
 */
public class RoadDetailFragment extends PoiDetailSheet {
    /**
     * A zoom above 0 also brings the map to that zoom at the position.
     */
    public void showRoadByNode(MapPos pos, String title, String type, float zoom) {
        resetViews();
        if (zoom > 0) moveCameraTo(pos, DisplayUtils.dpToPx(getContext(), DEFAULT_PEEK_HEIGHT), zoom, true);
        showPlace(StringUtils.isNotBlank(title) ? title : "موقعیت انتخاب‌شده", null,
                StringUtils.isNotBlank(type) ? IconLoader.load(getContext(), type) : null, pos, "near", "share");
    }

    /**
     * Names the road nearest the position (an unnamed one by its kind); the plain position where no
     * road is near.
     */
    public void showRoadByPos(MapPos pos) {
        RoadInfo road = findRoad(pos);
        if (road == null) showRoadByNode(pos, null, null, 0);
        else showRoadByNode(pos, road.hasName(getContext()) ? road.name : HighwayNames.getName(road.highway), road.icon, 0);
    }

    /** The road of the ROADS table nearest the position, within 50 map metres; null when none is. */
    private RoadInfo findRoad(MapPos pos) {
        try (PreparedStatement statement = DatabaseManager.getConnection(getContext()).prepareStatement(
                "SELECT NAME, HIGHWAY, ICON, ST_DISTANCE(GEOMETRY, ST_MAKEPOINT(?, ?)) AS D FROM ROADS ORDER BY D LIMIT 1")) {
            statement.setDouble(1, pos.getX());
            statement.setDouble(2, pos.getY());
            ResultSet rs = statement.executeQuery();
            if (!rs.next() || rs.getDouble("D") > 50) return null;
            RoadInfo road = new RoadInfo();
            road.name = rs.getString("NAME");
            road.highway = rs.getString("HIGHWAY");
            road.icon = rs.getString("ICON");
            return road;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void loadDetails() {
        super.loadDetails();
        Bundle b = getArguments();
        if ("showRoadDetailByPos".equals(b.getString("BST"))) showRoadByPos(new MapPos(b.getDouble("x"), b.getDouble("y")));
        else showRoadByNode(new MapPos(b.getDouble("x"), b.getDouble("y")), b.getString("title"), b.getString("type"), b.getFloat("zoom"));
    }
}
