package app.map.main.layer.manager;

import android.app.Activity;
import android.os.AsyncTask;

import com.carto.vectorelements.VectorElement;

import app.map.main.layer.request.GeoItemRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.map.tools.GeoType;

/**
 * Keeps the map's named layers (getMapLayer) and the database layers switched on from the right
 * menu. One instance per activity; release() drops it when the activity is destroyed.
 */
public class LayerManager {
    private static LayerManager instance;

    private final Activity activity;
    private final MapLayer mapLayer = new MapLayer();
    private final Map<String, GeoItemRequest> visibleItems = new LinkedHashMap<>();

    private LayerManager(Activity activity) {
        this.activity = activity;
    }

    public static synchronized LayerManager getInstance(Activity activity) {
        if (instance == null || instance.activity != activity) {
            instance = new LayerManager(activity);
        }
        return instance;
    }

    public static synchronized void release() {
        instance = null;
    }

    /**
     * Tables of the database layers now shown.
     */
    public synchronized Collection<String> getLayers() {
        Collection<String> tables = new ArrayList<>();
        for (GeoItemRequest request : visibleItems.values()) {
            tables.add(request.getTable());
        }
        return tables;
    }

    public MapLayer getMapLayer() {
        return mapLayer;
    }

    /**
     * Same as setItemVisible; showing an item that is shown reloads it.
     */
    public void showItem(GeoItemRequest request, boolean show) {
        setItemVisible(request, show);
    }

    /**
     * Shows the request's features in their own clickable layer, or takes that layer away. A tap
     * on a point opens its detail sheet (online points: the online sheet).
     */
    public synchronized void setItemVisible(GeoItemRequest request, boolean visible) {
        String id = "__geo_" + request.getTable() + "_" + request.getLayerId();
        mapLayer.remove(id, true);
        visibleItems.remove(id);
        if (!visible) {
            return;
        }
        ElementClickListener source = new ElementClickListener() {
            @Override
            public boolean onElementClicked(VectorElement element) {
                return openPoint(request, element);
            }
        };
        mapLayer.add(source, id, false);
        visibleItems.put(id, request);
        if (request.isAsync()) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> request.load(activity, source));
        } else {
            request.load(activity, source);
        }
    }

    private boolean openPoint(GeoItemRequest request, VectorElement element) {
        String id = element.getMetaDataElement("id").getString();
        if (!"point".equals(element.getMetaDataElement("type").getString()) || !id.matches("\\d+")
                || !(activity instanceof MainActivity2)) {
            return false;
        }
        int pointId = Integer.parseInt(id);
        MainActivity2 mainActivity = (MainActivity2) activity;
        if (request.getType() == GeoType.Online) {
            activity.runOnUiThread(() -> mainActivity.showOnlinePoint(pointId));
        } else {
            activity.runOnUiThread(() -> mainActivity.showPointDetail(pointId, false));
        }
        return true;
    }
}
