package app.map.layer.source;

import android.view.MotionEvent;

import org.zenvevex.carto.map.android.view.MapView;

/**
 * A vector data source that sees the map's touch events before the map does.
 */
public interface TouchHandler {

    boolean handleTouch(MotionEvent event, MapView mapView);
}
