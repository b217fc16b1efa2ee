package app.modules.core.poi.layer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.carto.core.MapPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.graphics.Color;
import com.carto.layers.VectorLayer;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.styles.PointStyleBuilder;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.Polygon;

import app.core.main.util.BitmapUtils;
import app.map.main.util.MapActions;

import org.zenvevex.map.traffic.ahwaz.R;

/**
 * The user's position on the map, drawn into the given layer's data source: a dot (a Point, so a
 * tap on it reaches the layer's click handling), a heading marker turned by setRotation, and an
 * accuracy circle that shows from zoom 14 on.
 */
public class LocationOverlay {
    private static final float ACCURACY_MIN_ZOOM = 14;

    private final Activity activity;
    private final LocalVectorDataSource source;
    private Point dot;
    private Marker heading;
    private Polygon accuracyCircle;
    private float rotation;

    public LocationOverlay(Activity activity, VectorLayer layer) {
        this.activity = activity;
        this.source = (LocalVectorDataSource) layer.getDataSource();
    }

    public void setZoom(float zoom) {
        if (accuracyCircle != null) {
            accuracyCircle.setVisible(zoom >= ACCURACY_MIN_ZOOM);
        }
    }

    /**
     * Moves the overlay to pos (map projection). The accuracy circle (radius in metres) is drawn
     * only when showAccuracy is set.
     */
    public void updateLocation(MapPos pos, float accuracy, float zoom, boolean showAccuracy) {
        if (dot == null) {
            PointStyleBuilder pointStyleBuilder = new PointStyleBuilder();
            pointStyleBuilder.setColor(new Color(0xff2196f3));
            pointStyleBuilder.setSize(12);
            dot = new Point(pos, pointStyleBuilder.buildStyle());
            source.add(dot);
        } else {
            dot.setPos(pos);
        }
        if (heading == null) {
            Bitmap arrow = BitmapFactory.decodeResource(activity.getResources(), R.drawable.navigator_marker_day);
            if (arrow != null) {
                MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                markerStyleBuilder.setBitmap(BitmapUtils.toCartoBitmap(arrow));
                markerStyleBuilder.setSize(24);
                markerStyleBuilder.setHideIfOverlapped(false);
                heading = new Marker(pos, markerStyleBuilder.buildStyle());
                heading.setRotation(rotation);
                source.add(heading);
            }
        } else {
            heading.setPos(pos);
        }
        if (accuracyCircle != null) {
            source.remove(accuracyCircle);
            accuracyCircle = null;
        }
        if (showAccuracy && accuracy > 0) {
            accuracyCircle = MapActions.createPolygon(0x332196f3, MapActions.createCircle(pos, Math.round(accuracy)));
            source.add(accuracyCircle);
        }
        setZoom(zoom);
    }

    /**
     * Turns the heading marker to the device heading (degrees clockwise from north).
     */
    public void setRotation(float degree) {
        // Marker rotation is counter-clockwise.
        rotation = -degree;
        if (heading != null) {
            heading.setRotation(rotation);
        }
    }
}
