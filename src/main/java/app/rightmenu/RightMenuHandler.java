/*
 * Switches right-menu items on and off on the map by dispatching on each item's type. Depending on
 * the type, it sends a visibility request to LayerManager, toggles a base map or map through
 * MapActions, swaps style variants on StyledLayers, builds a metro layer from a local spatial
 * table, or fetches an image overlay as JSON. applyItem stores the fromUserAction flag that
 * applyMapAction reads later, so camera moves and the 3D warning only happen for user-triggered
 * calls. previewItem forces that flag on and redraws an item by deactivating it and then
 * activating it again. Most failures are printed and reported as a false result.
 */
package app.rightmenu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.widget.Toast;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.ScreenPos;
import com.carto.core.ScreenPosVector;
import com.carto.datasources.BitmapOverlayRasterTileDataSource;
import com.carto.layers.Layer;
import com.carto.layers.RasterTileLayer;
import com.carto.vectorelements.VectorElement;
import com.vividsolutions.jts.geom.Geometry;

import app.map.main.layer.StyledLayer;
import app.map.main.layer.manager.ElementClickListener;
import app.map.main.layer.manager.LayerManager;
import app.map.main.layer.manager.MapLayer;
import app.map.main.layer.request.GeoItemRequest;
import app.map.metro.MetroLine;
import mobile.maps.app.common.PrefKey;
import app.core.main.data.database.DatabaseManager;
import app.network.api.ApiClient;
import app.core.main.util.BitmapUtils;
import app.map.main.util.MapActions;
import mobile.maps.app.util.PrefsManager;
import app.utils.StringUtils;
import app.map.main.model.json.ImageOverlayJson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.map.tools.GeoType;
import org.zenvevex.neshan.model.core.MapItemStyle;
import org.zenvevex.neshan.model.core.RightMenuItem;

public class RightMenuHandler {
    public MapView mapView;
    public MainActivity2 activity;
    /**
     * Overwritten by every applyItem and previewItem call, so applyMapAction always sees the value
     * from the most recent one of those calls.
     */
    public boolean fromUserAction;

    /**
     * The map view is read once, here, and MapActions calls use this cached reference;
     * addImageOverlay and the camera moves query activity.getMapView() afresh instead.
     */
    public RightMenuHandler(MainActivity2 mainActivity) {
        this.activity = mainActivity;
        this.mapView = mainActivity.getMapView();
    }

    /**
     * This touches UI objects, so callers that may run off the main thread reach it through
     * onImageOverlayError, which posts it to the UI thread.
     */
    private void showServerError(RightMenuItem item) {
        Toast.makeText(activity, R.string.server_access_error, Toast.LENGTH_LONG).show();
        activity.getRightDrawerFragment().updateItem(item, true);

    }

    /**
     * Success callback of the overlay request. It does nothing unless the boolean stored under
     * RightMenu5 for the item's name key is true, with false as the default when unset, so a
     * response is dropped while that preference is off.
     */
    private void addImageOverlay(RightMenuItem item, JSONObject response) {
        boolean status = PrefsManager.getInstance(activity)
                .getBoolean(PrefKey.RightMenu5, StringUtils.toKey(item.name), false);
        if (status) {
            try {
                ImageOverlayJson overlayJson = ImageOverlayJson.parseJson(response);
                // The overlay image arrives base64-encoded inside the JSON and is decoded to bytes
                // and then to a Bitmap; parse or decode exceptions land in the catch below.
                byte[] decodedByte = Base64.decode(overlayJson.image, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
                MapPosVector mapPoses = new MapPosVector();
                ScreenPosVector screenPos = new ScreenPosVector();
                // Each georeference pairs a map coordinate (lng as x, lat as y) with a pixel
                // position in the image. Both vectors are filled in the same order, so entry i of
                // one matches entry i of the other.
                for (ImageOverlayJson.ImageGeoReference ref : overlayJson.imageGeoReferences) {
                    mapPoses.add(new MapPos(ref.lng, ref.lat));
                    screenPos.add(new ScreenPos(ref.x, ref.y));
                }
                // Drop any bitmap overlay that is already on the map; backwards, so a removal does
                // not skip the next layer
                for (int index = activity.getMapView().getLayers().count() - 1; index >= 0; index--) {
                    Layer layer = activity.getMapView().getLayers().get(index);
                    if (layer instanceof RasterTileLayer && ((RasterTileLayer) layer).getDataSource() instanceof BitmapOverlayRasterTileDataSource) {
                        activity.getMapView().getLayers().remove(layer);
                    }
                }
                Layer layer = MapActions.createOverlayLayer(overlayJson.minZoom, overlayJson.maxZoom, BitmapUtils.toCartoBitmap(bitmap), mapPoses, screenPos);
                // Registered under item.key, which is the key applyImageOverlay removes when the
                // item is switched off.
                LayerManager.getInstance(activity).getMapLayer().addLayer(layer, item.key, false);
            } catch (Exception e) {
                // Any failure while parsing, decoding or building the layer is reported to the
                // user as a server access error.
                onImageOverlayError(item, e);
            }
        }
    }

    /**
     * Also used directly as the network error callback, so the toast and drawer update are posted
     * to the UI thread rather than run on the caller's thread.
     */
    private void onImageOverlayError(RightMenuItem item, Exception err) {
        err.printStackTrace();
        activity.runOnUiThread(() -> showServerError(item));
    }

    /**
     * Enables the item's map tag only when validateLayer is null or empty (meaning unrestricted)
     * or contains the current layer key. Otherwise it returns false; the warning toast appears
     * only for a user action with current layer "hybrid" and tag "3d". Exceptions are printed and
     * also give false.
     */
    public final boolean applyMapAction(RightMenuItem item) {
        try {
            if (item.validateLayer == null || item.validateLayer.size() == 0 || matchesActiveLayer(item.validateLayer)) {
                MapActions.enableMap(activity, mapView, item.tag);
                return true;
            } else if (fromUserAction && activity.getCurrentLayer().key.equals("hybrid") && item.tag.equals("3d")) {
                Toast.makeText(activity, "قابلیت فعال‌سازی «نمای سه بعدی شهر» بر روی «نقشه ماهواره‌ای» وجود ندارد", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public final void activateStyles(RightMenuItem item) {
        setStylesActive(item, true);
    }

    /**
     * Only targets that resolve to a StyledLayer change. Each named style is looked up in the
     * application's map definition for that target and set to its active or deactivate variant.
     * The layer is refreshed once after all its styles are set. Nothing happens when style is null
     * or empty; otherwise mapTarget must be non-null.
     */
    public final void setStylesActive(RightMenuItem item, boolean active) {
        if (item.style != null && item.style.size() > 0) {
            for (String target : item.mapTarget) {
                Layer layer = LayerManager.getInstance(activity).getMapLayer().getLayer(target);
                if (layer != null && layer instanceof StyledLayer) {
                    for (String styleName : item.style) {
                        MapItemStyle style = ((NeshanApplication) activity.getApplication()).findMap(target).getStyle(styleName);
                        ((StyledLayer) layer).setStyle(styleName, active ? style.active : style.deactivate);
                    }
                    layer.refresh();
                }
            }
        }
    }

    /**
     * Returns true unless disableMap throws.
     */
    public final boolean deactivateMap(RightMenuItem item) {
        try {
            MapActions.disableMap(activity, mapView, item.tag);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public final void deactivateStyles(RightMenuItem item) {
        setStylesActive(item, false);
    }

    /**
     * A linear scan over the values. An empty list gives false, which is why applyMapAction tests
     * for emptiness first.
     */
    public final boolean matchesActiveLayer(List<String> values) {
        for (String value : values) {
            if (activity.getCurrentLayer().key.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deactivation passes a null tag to setBaseMap rather than the item's own tag. The result is
     * always true.
     */
    public final boolean applyBaseMap(RightMenuItem item, boolean activate) {
        if (activate) {
            MapActions.setBaseMap(activity, mapView, item.tag);
        } else {
            MapActions.setBaseMap(activity, mapView, null);
        }
        return true;
    }


    /**
     * Visibility-only types and action break out to the final true. Combined types do the
     * visibility or camera step first and then return the result of the style or map step. The
     * camera moves only when activating from a user action, to (item.x, item.y) at item.zoom.
     */
    public boolean applyItem(RightMenuItem item, boolean activate, boolean fromUserAction) {
        this.fromUserAction = fromUserAction;
        switch (item.type) {
            case manual:
                // Every geo request is built from the item's tag, name and id with the final flag
                // true; activate decides whether the item is shown or hidden.
                LayerManager.getInstance(activity).setItemVisible(new GeoItemRequest(item.tag, GeoType.Custom, item.name, item.id, true), activate);
                break;
            case polygon:
                LayerManager.getInstance(activity).setItemVisible(new GeoItemRequest(item.tag, GeoType.Polygon, item.name, item.id, true), activate);
                break;
            case point:
                LayerManager.getInstance(activity).setItemVisible(new GeoItemRequest(item.tag, GeoType.Point, item.name, item.id, true), activate);
                break;
            case online:
                LayerManager.getInstance(activity).setItemVisible(new GeoItemRequest(item.tag, GeoType.Online, item.name, item.id, true), activate);
                break;
            case action:
                // Plain action items only move the camera, so deactivating one changes nothing.
                if (activate && fromUserAction) {
                    activity.getMapView().moveCamera(new MapPos(item.x, item.y), item.zoom, .5f);
                }
                break;
            case baseMap:
                return applyBaseMap(item, activate);
            case mapStyle:
                return applyMapStyle(item, activate);
            case map:
                return applyMap(item, activate);
            case style:
                return applyStyle(item, activate);
            case manualStyle:
                // The custom geo item is shown or hidden first, then its styles follow; the result
                // is applyStyle's, which is always true.
                LayerManager.getInstance(activity).setItemVisible(new GeoItemRequest(item.tag, GeoType.Custom, item.name, item.id, true), activate);
                return applyStyle(item, activate);
            case actionStyle:
                if (activate && fromUserAction) {
                    activity.getMapView().moveCamera(new MapPos(item.x, item.y), item.zoom, .5f);
                }
                return applyStyle(item, activate);
            case actionMap:
                if (activate && fromUserAction) {
                    activity.getMapView().moveCamera(new MapPos(item.x, item.y), item.zoom, .5f);
                }
                return applyMap(item, activate);
            case metro:
                return applyMetro(activate);
            case imageOverlay:
                return applyImageOverlay(item, activate);
        }
        return true;
    }

    /**
     * Activation is asynchronous: the request's callbacks add the layer or report the error, so
     * true only means the request was started. Deactivation removes the layer stored under
     * item.key.
     */
    public final boolean applyImageOverlay(RightMenuItem item, boolean activate) {
        if (activate) {
            try {
                ApiClient.getJson(item.url, null, response -> addImageOverlay(item, response), err -> onImageOverlayError(item, err));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            LayerManager.getInstance(activity).getMapLayer().removeLayer(item.key, false);
        }
        return true;
    }

    /**
     * Activation goes through applyMapAction, so it can refuse when the current layer is not in
     * validateLayer.
     */
    public final boolean applyMap(RightMenuItem item, boolean activate) {
        if (activate) {
            return applyMapAction(item);
        } else {
            return deactivateMap(item);
        }
    }

    /**
     * Styles change only after the map step succeeds. If enabling or disabling the map fails, the
     * styles are left untouched and false is returned.
     */
    public final boolean applyMapStyle(RightMenuItem item, boolean activate) {
        if (activate) {
            if (applyMapAction(item)) {
                activateStyles(item);
                return true;
            }
        } else {
            if (deactivateMap(item)) {
                deactivateStyles(item);
                return true;
            }
        }
        return false;
    }

    /**
     * Activation reads every row of METRO_LINES into a MetroLine, attaches each line with one
     * shared click listener, and replaces the "__metro__" clickable layer. An invalid color string
     * makes Color.parseColor throw, which fails the whole activation with false. Deactivation
     * removes both "__metro__" and "__metro_gates__".
     */
    public final boolean applyMetro(boolean activate) {
        if (activate) {
            try {
                Connection connection = SFSUtilities.wrapConnection(DatabaseManager.getConnection(activity));
                PreparedStatement prepStmt = connection.prepareStatement("SELECT * FROM METRO_LINES");
                SpatialResultSet result = prepStmt.executeQuery().unwrap(SpatialResultSet.class);
                List<MetroLine> lines = new ArrayList<>();
                while (result.next()) {
                    int line = result.getInt("LINENUMBER");
                    String title = String.format(Locale.US, "%s %s-%s", result.getString("title"), result.getString("origin"), result.getString("DESTINATION"));
                    Geometry geom = result.getGeometry("GEOMETRY");
                    int color = Color.parseColor(result.getString("color"));
                    lines.add(new MetroLine(line, null, geom, title, null, "metro", "METRO", color));
                }
                result.close();
                prepStmt.close();
                connection.close();
                // Clicks are handled on the UI thread, and the listener returns true for every
                // element clicked.
                ElementClickListener listener = new ElementClickListener() {
                    @Override
                    public boolean onElementClick(VectorElement clickedElement) {
                        activity.runOnUiThread(() -> openStation(clickedElement));
                        return true;
                    }

                    // Opens the station whose numeric id is stored in the element's metadata
                    private void openStation(VectorElement clickedElement) {
                        String id = clickedElement.getMetaDataElement("id").getString();
                        // Elements whose id is not numeric are ignored, which also keeps
                        // Integer.parseInt from being reached with text.
                        if (StringUtils.isNumeric(id)) {
                            activity.showMetroStation(Integer.parseInt(id));
                        }
                    }
                };
                for (MetroLine line : lines) {
                    line.attach(activity, listener);
                }
                MapLayer layer = LayerManager.getInstance(activity).getMapLayer();
                // Removing before adding keeps a repeated activation from adding a second
                // "__metro__" layer over the first.
                layer.removeLayer("__metro__", false);
                layer.addClickableLayer(listener, "__metro__", false);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            MapLayer layer = LayerManager.getInstance(activity).getMapLayer();
            layer.removeLayer("__metro__", false);
            layer.removeLayer("__metro_gates__", false);
        }
        return true;
    }

    /**
     * Redraws an item by switching it off and then on, with fromUserAction forced true, and
     * returns the result of the activation step. Unlike applyItem, action items return true
     * without moving the camera. For manualStyle, a failed style step hides the item again and
     * ends in false.
     */
    public boolean previewItem(RightMenuItem item) {
        this.fromUserAction = true;
        switch (item.type) {
            case manual:
                LayerManager.getInstance(activity).setItemVisible(new GeoItemRequest(item.tag, GeoType.Custom, item.name, item.id, true), false);
                LayerManager.getInstance(activity).setItemVisible(new GeoItemRequest(item.tag, GeoType.Custom, item.name, item.id, true), true);
                return true;
            case polygon:
                LayerManager.getInstance(activity).setItemVisible(new GeoItemRequest(item.tag, GeoType.Polygon, item.name, item.id, true), false);
                LayerManager.getInstance(activity).setItemVisible(new GeoItemRequest(item.tag, GeoType.Polygon, item.name, item.id, true), true);
                return true;
            case point:
                LayerManager.getInstance(activity).setItemVisible(new GeoItemRequest(item.tag, GeoType.Point, item.name, item.id, true), false);
                LayerManager.getInstance(activity).setItemVisible(new GeoItemRequest(item.tag, GeoType.Point, item.name, item.id, true), true);
                return true;
            case online:
                LayerManager.getInstance(activity).setItemVisible(new GeoItemRequest(item.tag, GeoType.Online, item.name, item.id, true), false);
                LayerManager.getInstance(activity).setItemVisible(new GeoItemRequest(item.tag, GeoType.Online, item.name, item.id, true), true);
                return true;
            case action:
                return true;
            case baseMap:
                applyBaseMap(item, false);
                return applyBaseMap(item, true);
            case mapStyle:
                applyMapStyle(item, false);
                return applyMapStyle(item, true);
            case map:
                applyMap(item, false);
                return applyMap(item, true);
            case style:
                applyStyle(item, false);
                return applyStyle(item, true);
            case manualStyle:
                LayerManager.getInstance(activity).setItemVisible(new GeoItemRequest(item.tag, GeoType.Custom, item.name, item.id, true), false);
                applyStyle(item, false);
                LayerManager.getInstance(activity).setItemVisible(new GeoItemRequest(item.tag, GeoType.Custom, item.name, item.id, true), true);
                if (applyStyle(item, true)) {
                    return true;
                } else {
                    LayerManager.getInstance(activity).setItemVisible(new GeoItemRequest(item.tag, GeoType.Custom, item.name, item.id, true), false);
                }
                break;
            case actionStyle:
                applyStyle(item, false);
                return applyStyle(item, true);
            case actionMap:
                applyMap(item, false);
                return applyMap(item, true);
            case metro:
                applyMetro(false);
                return applyMetro(true);
            case imageOverlay:
                applyImageOverlay(item, false);
                return applyImageOverlay(item, true);
        }
        return false;
    }

    /**
     * Always returns true, so callers that branch on its result always take the success path.
     */
    public final boolean applyStyle(RightMenuItem item, boolean activate) {
        if (activate) {
            activateStyles(item);
        } else {
            deactivateStyles(item);
        }
        return true;
    }
}
