package org.zenvevex.neshan.model.BottomSheetLayout;

import com.vividsolutions.jts.geom.Geometry;

import org.h2gis.utilities.SpatialResultSet;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A bus line: its number, description, route geometry and stations.
 */
public class BottomSheetLayoutBusItem {
    public long id;
    public String lineNumber;
    public String detail;
    public List<BottomSheetLayoutBusStationItem> stationItems = new ArrayList<>();
    public List<BottomSheetLayoutTagItem> tagItems = new ArrayList<>();
    public Geometry lineGeom;

    public BottomSheetLayoutBusItem() {
    }

    /**
     * Reads the current BUS_LINES row (ID, LINE_NUMBER, DETAIL: the direction, GEOMETRY). A missing
     * detail gives an empty one, so a read row is never taken for an unread one.
     */
    public BottomSheetLayoutBusItem(SpatialResultSet rs) throws SQLException {
        id = rs.getLong("ID");
        lineNumber = rs.getString("LINE_NUMBER");
        detail = rs.getString("DETAIL") != null ? rs.getString("DETAIL") : "";
        lineGeom = rs.getGeometry("GEOMETRY");
    }
}
