package app.map.main.util;

import android.app.Activity;
import android.content.Context;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.MapRange;
import com.carto.core.ScreenPosVector;
import com.carto.datasources.BitmapOverlayRasterTileDataSource;
import com.carto.datasources.HTTPTileDataSource;
import com.carto.graphics.Bitmap;
import com.carto.graphics.Color;
import com.carto.layers.Layer;
import com.carto.layers.RasterTileLayer;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.vectorelements.Polygon;

import app.main.common.data.config.ServerConfig;
import app.map.main.layer.StyledLayer;
import app.map.main.layer.manager.LayerManager;
import app.map.main.layer.manager.MapLayer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.model.core.LayerItem;
import org.zenvevex.neshan.model.core.LayerMapItem;
import org.zenvevex.neshan.model.core.MapItemStyle;

/**
 * Map set-up shared by the map screen and the right menu: the base layer (one tile layer per map
 * of a LayerItem, under the map's key, below all other layers), map overlays switched on by tag,
 * map styles, image overlays and simple shapes. Tiles come from the app's server:
 * &lt;base URL&gt;tiles/&lt;map key or tag&gt;/{zoom}/{x}/{y}.png.
 */
public class MapActions {
    private static final Map<String, JSONObject> styleCache = new HashMap<>();

    /**
     * Replaces the base layer by the given one and sets the zoom range (up to overZoom when the
     * layer has one and the setting allows it). The maps' styles start deactivated.
     */
    public static synchronized void initLayer(Activity activity, MapView mapView, LayerItem layer) {
        MapLayer mapLayer = LayerManager.getInstance(activity).getMapLayer();
        Set<String> baseKeys = baseKeys(activity, layer);
        for (String key : baseKeys) {
            mapLayer.remove(key, true);
        }
        boolean overZoom = layer.overZoom > layer.maxZoom && SettingsActivity.isOverZoomEnabled(activity);
        mapView.getOptions().setZoomRange(new MapRange(layer.minZoom, overZoom ? layer.overZoom : layer.maxZoom));
        for (LayerMapItem map : layer.maps) {
            mapLayer.addLayer(createBaseLayer(layer, map), map.key, true);
        }
        // Overlays switched on before stay above the new base maps.
        for (String tag : overlayTags(mapLayer, baseKeys)) {
            mapLayer.addLayer(mapLayer.getLayer(tag), tag, true);
        }
        if (activity instanceof MainActivity2) {
            ((MainActivity2) activity).setCurrentLayer(layer);
        }
    }

    /**
     * A tile layer for one map of a base layer, its styles set to their deactivated values.
     */
    public static StyledLayer createBaseLayer(LayerItem layer, LayerMapItem map) {
        StyledLayer styledLayer = new StyledLayer(new HTTPTileDataSource((int) layer.minZoom,
                (int) Math.max(layer.maxZoom, layer.overZoom), tileUrl(map.key)));
        for (Map.Entry<String, MapItemStyle> style : map.styles.entrySet()) {
            styledLayer.setStyle(style.getKey(), style.getValue().deactivate);
        }
        return styledLayer;
    }

    /**
     * Makes the layer with this key (raw/layer) the base layer; null or an unknown key gives the
     * default layer.
     */
    public static void setBaseMap(Activity activity, MapView mapView, String tag) {
        initLayer(activity, mapView, ((NeshanApplication) activity.getApplication()).findLayer(tag));
    }

    /**
     * Shows the map overlay with this tag (e.g. "traffic", "3d") above the base layer.
     */
    public static synchronized void enableMap(Activity activity, MapView mapView, String tag) {
        MapLayer mapLayer = LayerManager.getInstance(activity).getMapLayer();
        if (tag == null || mapLayer.contains(tag)) {
            return;
        }
        mapLayer.addLayer(new StyledLayer(new HTTPTileDataSource(0, 24, tileUrl(tag))), tag, true);
    }

    public static synchronized void disableMap(Activity activity, MapView mapView, String tag) {
        LayerManager.getInstance(activity).getMapLayer().remove(tag, true);
    }

    /**
     * A layer key of raw/layer makes that layer the base layer again (with its styles reset).
     * Any other key names a map style: it is set as style "style" on the base maps (and the map
     * overlays when includeOverlays), together with the values of the asset
     * styles/&lt;key&gt;.json (an object of style name to value) when there is one.
     */
    public static void applyMapStyle(Activity activity, MapView mapView, String styleKey, boolean refresh, boolean includeOverlays) {
        for (LayerItem layer : ((NeshanApplication) activity.getApplication()).getLayers()) {
            if (layer.key != null && layer.key.equals(styleKey)) {
                initLayer(activity, mapView, layer);
                return;
            }
        }
        JSONObject values = readStyle(activity, styleKey);
        MapLayer mapLayer = LayerManager.getInstance(activity).getMapLayer();
        Set<String> baseKeys = baseKeys(activity, null);
        List<String> keys = new ArrayList<>(baseKeys);
        if (includeOverlays) {
            keys.addAll(overlayTags(mapLayer, baseKeys));
        }
        for (String key : keys) {
            Layer layer = mapLayer.getLayer(key);
            if (!(layer instanceof StyledLayer)) {
                continue;
            }
            StyledLayer styledLayer = (StyledLayer) layer;
            styledLayer.setStyle("style", styleKey);
            Iterator<String> names = values.keys();
            while (names.hasNext()) {
                String name = names.next();
                styledLayer.setStyle(name, values.optString(name));
            }
            if (refresh) {
                styledLayer.refresh();
            }
        }
    }

    public static void setMapStyle(Activity activity, MapView mapView, String styleKey, boolean refresh, boolean includeOverlays) {
        applyMapStyle(activity, mapView, styleKey, refresh, includeOverlays);
    }

    /**
     * Drops the map styles read so far (the map screen is stopping); they are read again when
     * needed.
     */
    public static synchronized void release() {
        styleCache.clear();
    }

    /**
     * A raster layer showing bitmap over the map between the zoom levels. Each geo reference pairs
     * a WGS84 position (x = longitude) with the bitmap pixel at the same index.
     */
    public static Layer createOverlayLayer(int minZoom, int maxZoom, Bitmap bitmap, MapPosVector wgs84Poses, ScreenPosVector bitmapPoses) {
        MapPosVector mapPoses = new MapPosVector();
        for (int i = 0; i < wgs84Poses.size(); i++) {
            mapPoses.add(MapView.projection.fromWgs84(wgs84Poses.get(i)));
        }
        RasterTileLayer layer = new RasterTileLayer(new BitmapOverlayRasterTileDataSource(minZoom, maxZoom, bitmap,
                MapView.projection, mapPoses, bitmapPoses));
        layer.setVisibleZoomRange(new MapRange(minZoom, maxZoom));
        return layer;
    }

    public static Polygon createPolygon(int color, MapPosVector poses) {
        PolygonStyleBuilder polygonStyleBuilder = new PolygonStyleBuilder();
        polygonStyleBuilder.setColor(new Color(color));
        return new Polygon(poses, polygonStyleBuilder.buildStyle());
    }

    /**
     * The outline of a circle of radius metres around center (map projection), as 64 positions.
     */
    public static MapPosVector createCircle(MapPos center, int radius) {
        // Web-Mercator units are metres at the equator and stretch by 1/cos(latitude).
        double latitude = MapView.projection.toWgs84(center).getY();
        double r = radius / Math.cos(Math.toRadians(latitude));
        MapPosVector poses = new MapPosVector();
        for (int i = 0; i < 64; i++) {
            double angle = 2 * Math.PI * i / 64;
            poses.add(new MapPos(center.getX() + r * Math.cos(angle), center.getY() + r * Math.sin(angle)));
        }
        return poses;
    }

    /**
     * Keys of the maps of every base layer (and of extra, when given): the ids base maps use.
     */
    private static Set<String> baseKeys(Activity activity, LayerItem extra) {
        Set<String> keys = new HashSet<>();
        List<LayerItem> layers = new ArrayList<>(((NeshanApplication) activity.getApplication()).getLayers());
        if (extra != null) {
            layers.add(extra);
        }
        for (LayerItem layer : layers) {
            for (LayerMapItem map : layer.maps) {
                keys.add(map.key);
            }
        }
        return keys;
    }

    /**
     * Ids of the map overlays (styled tile layers that are no base map) in the order added.
     */
    private static List<String> overlayTags(MapLayer mapLayer, Set<String> baseKeys) {
        List<String> tags = new ArrayList<>();
        for (String id : mapLayer.getIds()) {
            if (!baseKeys.contains(id) && mapLayer.getLayer(id) instanceof StyledLayer) {
                tags.add(id);
            }
        }
        return tags;
    }

    private static String tileUrl(String key) {
        String base = ServerConfig.baseUrl != null ? ServerConfig.baseUrl : "";
        if (!base.isEmpty() && !base.endsWith("/")) {
            base += "/";
        }
        return base + "tiles/" + key + "/{zoom}/{x}/{y}.png";
    }

    private static synchronized JSONObject readStyle(Context context, String styleKey) {
        JSONObject style = styleCache.get(styleKey);
        if (style != null) {
            return style;
        }
        try (InputStream in = context.getAssets().open("styles/" + styleKey + ".json");
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            style = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
        } catch (IOException | JSONException e) {
            style = new JSONObject();
        }
        styleCache.put(styleKey, style);
        return style;
    }
}
