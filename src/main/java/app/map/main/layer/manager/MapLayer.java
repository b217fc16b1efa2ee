package app.map.main.layer.manager;

import com.carto.components.Layers;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.Layer;
import com.carto.layers.LayerVector;
import com.carto.layers.VectorLayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zenvevex.carto.map.android.view.MapView;

/**
 * The app's named layers on the map view. Each id holds at most one layer: adding under a used id
 * replaces the old layer. Layers added with bottom = true (base maps, map overlays) stay below all
 * others, in the order they were added; the rest go on top. Layers may be added before a map view
 * is attached or while paused; attach and resume put them on it.
 */
public class MapLayer {
    private final Map<String, Layer> layers = new LinkedHashMap<>();
    private final Set<String> bottomIds = new HashSet<>();
    private MapView mapView;
    private boolean paused;

    /**
     * Shows the registered layers on mapView, which may be the view already attached: the layers
     * are then put back in order above the base maps. While paused they stay off the map.
     */
    public synchronized void attach(MapView mapView) {
        this.mapView = mapView;
        for (Layer layer : layers.values()) {
            mapView.getLayers().remove(layer);
        }
        if (paused) {
            return;
        }
        for (Map.Entry<String, Layer> entry : layers.entrySet()) {
            putOnMap(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Called when the map screen comes back: the layers are shown again, including those added
     * while paused or dropped from the map view meanwhile.
     */
    public synchronized void resume() {
        paused = false;
        if (mapView != null) {
            attach(mapView);
        }
    }

    /**
     * Called when the map screen goes away: the layers leave the map view but stay registered.
     */
    public synchronized void pause() {
        paused = true;
        if (mapView != null) {
            for (Layer layer : layers.values()) {
                mapView.getLayers().remove(layer);
            }
        }
    }

    public synchronized boolean contains(String id) {
        return layers.containsKey(id);
    }

    /**
     * The ids in use, in the order their layers were added.
     */
    public synchronized List<String> getIds() {
        return new ArrayList<>(layers.keySet());
    }

    /**
     * The layer under id, or null.
     */
    public synchronized Layer getLayer(String id) {
        return layers.get(id);
    }

    /**
     * Shows a vector data source in a new vector layer under id.
     */
    public void add(LocalVectorDataSource dataSource, String id, boolean bottom) {
        addLayer(new VectorLayer(dataSource), id, bottom);
    }

    public void addLayer(LocalVectorDataSource dataSource, String id, boolean bottom) {
        add(dataSource, id, bottom);
    }

    /**
     * Same as add: clicks on the listener's elements reach it through the map view.
     */
    public void addClickableLayer(ElementClickListener listener, String id, boolean bottom) {
        add(listener, id, bottom);
    }

    public synchronized void addLayer(Layer layer, String id, boolean bottom) {
        remove(id, false);
        layers.put(id, layer);
        if (bottom) {
            bottomIds.add(id);
        }
        if (mapView != null && !paused) {
            putOnMap(id, layer);
        }
    }

    /**
     * Takes the layer under id off the map. With delete = true its data is released too, so it
     * must not be added again.
     */
    public synchronized void remove(String id, boolean delete) {
        Layer layer = layers.remove(id);
        bottomIds.remove(id);
        if (layer == null) {
            return;
        }
        if (mapView != null) {
            mapView.getLayers().remove(layer);
        }
        if (delete) {
            if (layer instanceof VectorLayer) {
                ((VectorLayer) layer).getDataSource().delete();
            }
            layer.delete();
        }
    }

    public void removeLayer(String id, boolean delete) {
        remove(id, delete);
    }

    private void putOnMap(String id, Layer layer) {
        Layers mapLayers = mapView.getLayers();
        if (!bottomIds.contains(id)) {
            mapLayers.add(layer);
            return;
        }
        // Bottom layers sit together at the start of the map's list; the new one goes after them.
        int index = 0;
        LayerVector onMap = mapLayers.getLayers();
        for (int i = 0; i < onMap.size(); i++) {
            if (isBottom(onMap.get(i))) {
                index = i + 1;
            }
        }
        mapLayers.insert(index, layer);
    }

    private boolean isBottom(Layer layer) {
        for (String id : bottomIds) {
            if (layers.get(id) == layer) {
                return true;
            }
        }
        return false;
    }
}
