/*
 * Loads one metro station from the local database on a worker thread and shows it back on the UI
 * thread. showStation records the id before starting the thread, so showLoaded can drop a result
 * for an earlier station. The timetable and fare strings go into dataMap, and their actions appear
 * only when those strings are non-empty.
 */
package app.bus.sheet;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.carto.core.MapPos;

import app.core.main.data.database.DatabaseManager;
import app.map.ui.sheet.PoiDetailSheet;
import app.utils.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.zenvevex.map.traffic.ahwaz.R;

/**
 * A metro station: its title and line, its position, and its timetable and fares when known.
 */
public class MetroStationDetailFragment extends PoiDetailSheet {
    public int stationId;

    public int getStationId() {
        return stationId;
    }

    public void showStation(int stationId) {
        resetViews();
        this.stationId = stationId;
        // The activity is read before the thread starts; the worker posts its result through it.
        Activity activity = getActivity();
        new Thread(() -> {
            Bundle station = loadStation(activity, stationId);
            activity.runOnUiThread(() -> showLoaded(stationId, station));
        }).start();
    }

    /**
     * title, line, x, y, timing and price (timetable and fares) of the station; null when it is not
     * found.
     */
    private static Bundle loadStation(Context context, int id) {
        try (Connection connection = DatabaseManager.getConnection(context)) {
            PreparedStatement statement = connection.prepareStatement(
                    "SELECT TITLE, LINENUMBER, TIMING, PRICE, ST_X(GEOMETRY) AS X, ST_Y(GEOMETRY) AS Y FROM METRO_STATIONS WHERE ID = ?");
            statement.setInt(1, id);
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                Bundle station = new Bundle();
                station.putString("title", rs.getString("TITLE"));
                station.putInt("line", rs.getInt("LINENUMBER"));
                station.putDouble("x", rs.getDouble("X"));
                station.putDouble("y", rs.getDouble("Y"));
                station.putString("timing", rs.getString("TIMING"));
                station.putString("price", rs.getString("PRICE"));
                return station;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Null covers both an unknown id and a failed query.
        return null;
    }

    private void showLoaded(int id, Bundle station) {
        // A result for a station the sheet has left meanwhile is dropped.
        if (isNotAttached() || id != stationId) return;
        if (station == null) {
            closeBottomSheet();
            return;
        }
        dataMap.put("timeList", station.getString("timing"));
        dataMap.put("priceList", station.getString("price"));
        // The actions come in this order: timetable, fares, then near, which is always present. A
        // station with neither string gets near alone.
        List<String> actions = new ArrayList<>();
        if (StringUtils.isNotEmpty(station.getString("timing"))) actions.add("metro_timing");
        if (StringUtils.isNotEmpty(station.getString("price"))) actions.add("metro_price");
        actions.add("near");
        showPlace(station.getString("title"), "خط " + station.getInt("line"), getResources().getDrawable(R.drawable.ic_metro),
                new MapPos(station.getDouble("x"), station.getDouble("y")), actions.toArray(new String[0]));
    }

    @Override
    public void loadDetails() {
        super.loadDetails();
        // The second peek is added before showStation starts, so it exists before the asynchronous
        // result lays out the sheet.
        addSecondPeek();
        showStation(getArguments().getInt("stationId"));
    }
}
