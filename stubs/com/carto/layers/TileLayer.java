// Plain-Java stand-in for the native map SDK class com.carto.layers.TileLayer.
package com.carto.layers;

import com.carto.datasources.TileDataSource;

/** Base of the layers drawn from map tiles. */
public abstract class TileLayer extends Layer {
    private final TileDataSource dataSource;

    protected TileLayer(TileDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public TileDataSource getDataSource() {
        return dataSource;
    }
}
