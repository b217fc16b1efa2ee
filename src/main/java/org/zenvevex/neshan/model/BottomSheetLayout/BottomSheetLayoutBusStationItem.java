/*
 * The class holds one bus station for display. Its row constructor reads the station's own columns
 * and then runs a second query on the same connection to gather the numbers of the lines serving
 * it.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

import com.carto.core.MapPos;
import com.vividsolutions.jts.geom.Geometry;

import org.h2gis.utilities.SpatialResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A bus station: its position, title, accessibility and the lines that stop there.
 */
public class BottomSheetLayoutBusStationItem {
    public int id;
    public MapPos pos;
    public String title;
    public String lines;
    public boolean isAccessibility;
    public List<BottomSheetLayoutBusItem> busItems = new ArrayList<>();

    public BottomSheetLayoutBusStationItem() {
    }

    /**
     * Reads the current BUS_STATIONS row (ID, TITLE, IS_ACCESSIBILITY, GEOMETRY) and joins the
     * numbers of the lines stopping there with " - ".
     */
    public BottomSheetLayoutBusStationItem(SpatialResultSet rs) throws SQLException {
        id = rs.getInt("ID");
        title = rs.getString("TITLE");
        isAccessibility = rs.getBoolean("IS_ACCESSIBILITY");
        Geometry geometry = rs.getGeometry("GEOMETRY");
        // The first coordinate of the geometry is taken as given, with x and y copied unchanged.
        pos = new MapPos(geometry.getCoordinate().x, geometry.getCoordinate().y);
        // The query goes through the connection behind rs, so that connection must still be open.
        // Each station read runs one query.
        PreparedStatement statement = rs.getStatement().getConnection().prepareStatement(
                "SELECT BUS_LINES.LINE_NUMBER FROM BUS_LINES JOIN STATION_LINE ON BUS_LINES.ID = STATION_LINE.LINE_ID WHERE STATION_LINE.STATION_ID = ?");
        statement.setInt(1, id);
        ResultSet lineRows = statement.executeQuery();
        StringBuilder numbers = new StringBuilder();
        while (lineRows.next()) {
            // The separator goes only between numbers: "12" and "7" give "12 - 7". A station with
            // no lines gets "". Without an ORDER BY, the order is whatever the database returns.
            numbers.append(numbers.length() > 0 ? " - " : "").append(lineRows.getString(1));
        }
        // Closing the statement also closes lineRows.
        statement.close();
        lines = numbers.toString();
    }
}
