// Plain-Java stand-in for the native map SDK class com.carto.layers.RasterTileLayer.
package com.carto.layers;

import com.carto.datasources.TileDataSource;

/** A layer of image tiles. */
public class RasterTileLayer extends TileLayer {

    public RasterTileLayer(TileDataSource dataSource) {
        super(dataSource);
    }
}
