package app.map.main.layer;

import com.carto.datasources.TileDataSource;
import com.carto.layers.Layer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tile layer of the base map whose look is set by named style values (e.g. "tarh" = "1" shows
 * the traffic-plan zone). A changed style takes effect on the next refresh().
 */
public class StyledLayer extends Layer {
    private final TileDataSource dataSource;
    private final Map<String, String> styles = new LinkedHashMap<>();

    public StyledLayer(TileDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public TileDataSource getDataSource() {
        return dataSource;
    }

    public synchronized void setStyle(String name, String value) {
        styles.put(name, value);
    }

    public synchronized String getStyle(String name) {
        return styles.get(name);
    }
}
