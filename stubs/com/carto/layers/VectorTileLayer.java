// Plain-Java stand-in for the native map SDK class com.carto.layers.VectorTileLayer.
package com.carto.layers;

import com.carto.datasources.TileDataSource;
import com.carto.vectortiles.MBVectorTileDecoder;

/** A layer of vector tiles, drawn with the style set of its decoder. */
public class VectorTileLayer extends TileLayer {
    private final MBVectorTileDecoder tileDecoder;

    public VectorTileLayer(TileDataSource dataSource, MBVectorTileDecoder tileDecoder) {
        super(dataSource);
        this.tileDecoder = tileDecoder;
    }

    public MBVectorTileDecoder getTileDecoder() {
        return tileDecoder;
    }
}
