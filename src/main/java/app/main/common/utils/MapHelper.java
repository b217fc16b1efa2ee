package app.main.common.utils;

import android.app.Activity;

import com.carto.core.MapRange;

import app.map.main.util.MapActions;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.model.core.LayerItem;
import org.zenvevex.neshan.model.core.LayerMapItem;

/**
 * Sets up map views outside the main map screen from the app's base layers (raw/layer).
 */
public class MapHelper {
    private static List<LayerItem> layers = new ArrayList<>();

    public static synchronized void setLayers(List<LayerItem> layerItems) {
        layers = layerItems != null ? layerItems : new ArrayList<>();
    }

    /**
     * Gives mapView the default base layer and its zoom range. In mode "single" only the layer's
     * first map is added, otherwise all of its maps.
     */
    public static void configure(Activity activity, MapView mapView, String mode) {
        LayerItem layer;
        synchronized (MapHelper.class) {
            if (layers.isEmpty()) {
                return;
            }
            layer = layers.get(0);
        }
        mapView.getOptions().setZoomRange(new MapRange(layer.minZoom, layer.maxZoom));
        for (LayerMapItem map : layer.maps) {
            mapView.getLayers().add(MapActions.createBaseLayer(layer, map));
            if ("single".equals(mode)) {
                break;
            }
        }
    }
}
