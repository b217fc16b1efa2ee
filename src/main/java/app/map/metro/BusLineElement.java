/*
 * Represents a bus line on the map. The constructors can place it at the centroid of a separate
 * line geometry. addMarker draws the inherited marker, then starts a worker task that adds a bus
 * icon for every station joined to this line in the local database. The station query keys on
 * getFullId, so id and tag together choose the stations; lineName is only stored and returned.
 */
package app.map.metro;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.carto.core.MapPos;
import com.carto.core.Variant;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.vectorelements.Marker;
import com.vividsolutions.jts.geom.Geometry;

import app.core.main.data.database.DatabaseManager;
import app.core.main.util.BitmapUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.zenvevex.map.traffic.ahwaz.R;

public class BusLineElement extends MapItem {
    public String lineName=null;


    /**
     * A null metroGeometry keeps the position the superclass set; otherwise its centroid replaces
     * it. For example, a line from (0,0) to (10,0) is placed at (5,0).
     */
    public BusLineElement(int id, Geometry metroGeometry, Geometry geometry, String iconName, String name, String address, String subtitle, String lineName) {
        super(id, geometry, iconName, name, address, subtitle);
        if (metroGeometry!=null) {
            setPosition(new MapPos(metroGeometry.getCentroid().getX(),metroGeometry.getCentroid().getY()));
        }
        this.lineName=lineName;
    }

    /**
     * Same as the constructor above, but the tag also reaches the superclass, and through
     * getFullId it changes which stations the loader finds.
     */
    public BusLineElement(int id, Geometry metroGeometry, Geometry geometry, String iconName, String name, String address, String subtitle, String lineName, String tag) {
        super(id, geometry, iconName, name, address, subtitle, tag);
        if (metroGeometry!=null) {
            setPosition(new MapPos(metroGeometry.getCentroid().getX(),metroGeometry.getCentroid().getY()));
        }
        this.lineName=lineName;
    }

    @Override
    public void addMarker(Context context, LocalVectorDataSource mVectorDataSource) {
        super.addMarker(context,mVectorDataSource);
        // Stations arrive later from a worker thread, after the line's own marker is in the data
        // source. The parameters must stay in the order Context, then data source.
        new BusStationLoader().execute(context,mVectorDataSource);
    }

    /**
     * Inner rather than static, so the query can read the enclosing line's getFullId. Rows added
     * before a SQLException stay in the data source.
     */
    public class BusStationLoader extends AsyncTask<Object, Void, Void> {

        @Override
        public Void doInBackground(Object... params) {

            Context context = (Context) params[0];
            LocalVectorDataSource mVectorDataSource = (LocalVectorDataSource) params[1];

            try {
                PreparedStatement ps = DatabaseManager.getConnection(context).prepareStatement("SELECT s.ID as bid, ST_X(GEOMETRY) as x, ST_Y(GEOMETRY) as y FROM BUS_STATIONS  s join STATION_LINE sl on (s.ID=sl.STATION_ID) WHERE sl.LINE_ID=?");
                ps.setLong(1,getFullId());
                ResultSet rs = ps.executeQuery();

                MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                markerStyleBuilder.setSize(7);
                markerStyleBuilder.setBitmap(BitmapUtils.toCartoBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_bus)));
                markerStyleBuilder.setHideIfOverlapped(false);
                MarkerStyle stationMarkerStyle = markerStyleBuilder.buildStyle();

                while (rs.next()) {
                    MapPos p = new MapPos(rs.getDouble("x"), rs.getDouble("y"));
                    Marker stationMarker = new Marker(p, stationMarkerStyle);
                    stationMarker.setMetaDataElement("type", new Variant("busstations"));
                    // Uses the same type and id keys as PointItem markers, with the id as text;
                    // for example, 57 becomes "57".
                    stationMarker.setMetaDataElement("id", new Variant("" + rs.getInt("bid")));
                    mVectorDataSource.add(stationMarker);
                }
                ps.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    public String getLineName(){
        return this.lineName;
    }
}
