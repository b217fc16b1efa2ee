/*
 * Draws a metro line on the map. addMarker draws the line in a translucent version of its color,
 * loads the line's station markers into the caller's data source on a worker thread, and shows the
 * station gates in a separate layer. Gate markers are read on another worker thread from a JSON
 * list stored per station. They go into a collection whose click handler moves one shared popup
 * onto the clicked gate. The highlighted flag links that handler with a wrapper around the map
 * view's event listener, so the map click that comes with a gate click leaves the popup open while
 * a later single click hides it.
 */
package app.map.metro;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.carto.core.MapPos;
import com.carto.core.MapRange;
import com.carto.core.Variant;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.graphics.Color;
import com.carto.styles.BalloonPopupMargins;
import com.carto.styles.BalloonPopupStyle;
import com.carto.styles.BalloonPopupStyleBuilder;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.ui.ClickType;
import com.carto.ui.MapClickInfo;
import com.carto.ui.MapEventListener;
import com.carto.ui.VectorElementsClickInfo;
import com.carto.vectorelements.BalloonPopup;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.VectorElement;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import lib.map.datasource.VectorElementCollection;
import app.map.main.layer.manager.ElementClickListener;
import app.map.main.layer.manager.LayerManager;
import app.map.main.layer.manager.MapLayer;
import app.core.main.data.database.DatabaseManager;
import app.core.main.util.BitmapUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;

public class MetroLine extends BusLineElement {

    /**
     * The line color is kept in extraFlags for addMarker. No line name is passed, so getLineName
     * returns null for metro lines.
     */
    public MetroLine(int id, Geometry metroLocation, Geometry geometry, String iconName, String name, String subtitle, String address, int lineColor) {
        super(id, metroLocation, geometry, iconName, name, subtitle, address, null);
        this.extraFlags=lineColor;
    }

    @Override
    public void addMarker(Context context, LocalVectorDataSource mVectorDataSource) {
        // line color with its alpha forced to 0x70
        addLine(mVectorDataSource, (extraFlags & 0xffffff) | (7 << 28));
        // The station loader matches LINENUMBER against getId rather than getFullId, so a tag
        // plays no part in which metro stations appear.
        new MetroStationLoader().execute(context,mVectorDataSource,this);
        showMetroGates(context);
    }

    /**
     * Set true by a gate click and cleared by the next map click that the listener from
     * showMetroGates sees; it starts false.
     */
    public boolean highlighted=false;
    /**
     * Requires a MainActivity2 context, or the cast throws. Each call wraps the map view's event
     * listener and replaces the "__metro_gates__" layer. If several lines call it, only the last
     * one's gates and popup remain.
     */
    public final void showMetroGates(Context context) {

        BalloonPopupStyleBuilder popupStyleBuilder = new BalloonPopupStyleBuilder();
        popupStyleBuilder.setColor(new Color(android.graphics.Color.WHITE));
        popupStyleBuilder.setCornerRadius(5);
        popupStyleBuilder.setLeftColor(new Color(android.graphics.Color.WHITE));
        popupStyleBuilder.setRightColor(new Color(android.graphics.Color.WHITE));
        popupStyleBuilder.setCausesOverlap(true);
        popupStyleBuilder.setTriangleHeight(3);
        popupStyleBuilder.setTriangleWidth(4);
        popupStyleBuilder.setTitleFontSize(8);
        popupStyleBuilder.setTitleMargins(new BalloonPopupMargins(5, 3, 5, 3));
        popupStyleBuilder.setLeftMargins(new BalloonPopupMargins(0, 0, 0, 0));
        popupStyleBuilder.setRightMargins(new BalloonPopupMargins(0, 0, 0, 0));
        popupStyleBuilder.setVerticalOffset(20.0f);
        popupStyleBuilder.setHorizontalOffset(0.0f);
        BalloonPopupStyle popupStyle = popupStyleBuilder.buildStyle();
        // The popup is built once per call, starts hidden at (0,0) and is only moved, never
        // copied, so at most one gate label shows at a time.
        BalloonPopup popup=new BalloonPopup(new MapPos(0,0),popupStyle, "ورودی مترو","");
        popup.setVisible(false);
        MainActivity2 mainActivity=((MainActivity2)(context));
        // The map view's own listener routes taps, long presses, moves and element clicks (the
        // gates' clicks too), so it is kept and called from the new one.
        MapEventListener mapListener = mainActivity.getMapView().getMapEventListener();
        mainActivity.getMapView().setMapEventListener(new MapEventListener(){
            @Override
            public void onMapMoved() {
                if (mapListener != null) mapListener.onMapMoved();
            }

            @Override
            public void onMapStable() {
                if (mapListener != null) mapListener.onMapStable();
            }

            @Override
            public void onVectorElementClicked(VectorElementsClickInfo clickInfo) {
                if (mapListener != null) mapListener.onVectorElementClicked(clickInfo);
            }

            @Override
            public void onMapClicked(MapClickInfo clickInfo) {
                try {
                    // a click that just selected a gate must not hide its popup again
                    if (isHighlighted(MetroLine.this)){
                        setHighlighted(MetroLine.this,false);
                    }
                    else{
                        if(clickInfo.getClickType()== ClickType.CLICK_TYPE_SINGLE){
                            popup.setVisible(false);
                        }
                    }
                } catch (Throwable e){
                    // Failures are only logged so the map view's handler below still runs.
                    e.printStackTrace();
                }
                if (mapListener != null) mapListener.onMapClicked(clickInfo);
            }
        });
        // Gate markers and the popup share this collection, so its click listener receives the
        // gate clicks. Each click marks the line highlighted and moves the popup to the clicked
        // element's center before showing it.
        VectorElementCollection popupList = new ElementClickListener() {
            @Override
            public boolean onElementClick(VectorElement vectorElement) {
                setHighlighted(MetroLine.this,true);
                popup.setPos(vectorElement.getGeometry().getCenterPos());
                popup.setVisible(true);
                return false;
            }
        };
        // The gates are read on a worker thread, so they reach the collection after this call
        // returns and may land before or after the popup added next.
        new GateLoader().execute(context,popupList,this);

        popupList.add(popup);
        MapLayer mapLayer= LayerManager.getInstance(mainActivity).getMapLayer();
        mapLayer.removeLayer("__metro_gates__", false);
        mapLayer.addLayer(popupList, "__metro_gates__", false);
        // Gates and popup show only from zoom 14 to 22. The lookup by name works only because
        // addLayer ran just before it.
        mapLayer.getLayer("__metro_gates__").setVisibleZoomRange(new MapRange(14f, 22f));
    }

    public static boolean isHighlighted(MetroLine metroLine) {
        return metroLine.highlighted;
    }

    /**
     * Returns the value it stored, so the call can sit inside an expression.
     */
    public static boolean setHighlighted(MetroLine metroLine, boolean b) {
        metroLine.highlighted=b;
        return b;
    }

    /**
     * Static, so the line comes as the third parameter after the Context and the data source. Each
     * station becomes a size-15 metro icon carrying only an id metadata entry, with no type entry,
     * unlike bus stations and points.
     */
    public static class MetroStationLoader extends AsyncTask<Object, Void, Void> {

        @Override
        public Void doInBackground(Object... params) {

            Context context = (Context) params[0];
            LocalVectorDataSource mVectorDataSource = (LocalVectorDataSource) params[1];

            try {
                MetroLine metroLine = (MetroLine) params[2];
                PreparedStatement ps = DatabaseManager.getConnection(context).prepareStatement("SELECT ID, ST_X(GEOMETRY) as x, ST_Y(GEOMETRY) as y FROM METRO_STATIONS  s WHERE s.LINENUMBER=?");
                ps.setInt(1, metroLine.getId());
                ResultSet rs = ps.executeQuery();

                MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                markerStyleBuilder.setSize(15);
                markerStyleBuilder.setBitmap(BitmapUtils.toCartoBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_metro)));
                markerStyleBuilder.setHideIfOverlapped(false);
                MarkerStyle metroMarkerStyle = markerStyleBuilder.buildStyle();

                while (rs.next()) {
                    MapPos p = new MapPos(rs.getDouble("x"), rs.getDouble("y"));
                    Marker metroMarker = new Marker(p, metroMarkerStyle);
                    metroMarker.setMetaDataElement("id", new Variant(String.valueOf(rs.getInt("ID"))));
                    mVectorDataSource.add(metroMarker);
                }
                ps.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * Parameters are the Context, the VectorElementCollection and the MetroLine, in that order.
     * Each station row holds one GATES value, and each array entry becomes one marker; for
     * example, an entry with geometry POINT (10 20) gives a marker at (10, 20).
     */
    public static class GateLoader extends AsyncTask<Object, Void, Void> {

        @Override
        public Void doInBackground(Object... params) {

            Context context = (Context) params[0];
            VectorElementCollection vectorElementCollection = (VectorElementCollection) params[1];
            MetroLine metroLine = (MetroLine) params[2];
            int lineNumber = metroLine.getId();

            try {
                PreparedStatement ps = DatabaseManager.getConnection(context).prepareStatement("SELECT GATES FROM METRO_STATIONS  s WHERE s.LINENUMBER=?");
                ps.setInt(1, lineNumber);
                ResultSet rs = ps.executeQuery();

                MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                markerStyleBuilder.setSize(10);
                markerStyleBuilder.setBitmap(BitmapUtils.toCartoBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.subway_gate)));
                markerStyleBuilder.setHideIfOverlapped(false);
                MarkerStyle gateMarkerStyle = markerStyleBuilder.buildStyle();

                while (rs.next()) {
                    // GATES holds a JSON array of objects with a WKT "geometry"
                    JSONArray jsonArray=new JSONArray(rs.getString("GATES"));
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                        Geometry geometry = new WKTReader().read(jsonObj.getString("geometry"));
                        // For a line or polygon geometry this is its first vertex, not its center.
                        MapPos p = new MapPos(geometry.getCoordinate().x, geometry.getCoordinate().y);
                        Marker gateMarker = new Marker(p, gateMarkerStyle);
                        vectorElementCollection.add(gateMarker);
                    }
                }
                ps.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

    }
}
