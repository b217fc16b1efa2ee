// Plain-Java stand-in for the native map SDK class com.carto.datasources.TileDataSource.
package com.carto.datasources;

/** Base of the tile sources; knows its zoom range. No tiles are loaded by this stand-in. */
public abstract class TileDataSource {
    private final int minZoom;
    private final int maxZoom;

    protected TileDataSource(int minZoom, int maxZoom) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    /** Releases nothing: there is no native memory behind this object. */
    public void delete() {
    }
}
