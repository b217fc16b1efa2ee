// Plain-Java stand-in for the native map SDK class com.carto.datasources.CombinedTileDataSource.
package com.carto.datasources;

/** Tiles below zoomLevel from the first source, from zoomLevel on from the second. */
public class CombinedTileDataSource extends TileDataSource {
    private final TileDataSource dataSource1;
    private final TileDataSource dataSource2;
    private final int zoomLevel;

    public CombinedTileDataSource(TileDataSource dataSource1, TileDataSource dataSource2, int zoomLevel) {
        super(Math.min(dataSource1.getMinZoom(), dataSource2.getMinZoom()),
                Math.max(dataSource1.getMaxZoom(), dataSource2.getMaxZoom()));
        this.dataSource1 = dataSource1;
        this.dataSource2 = dataSource2;
        this.zoomLevel = zoomLevel;
    }

    /** The source used for the given zoom. */
    public TileDataSource getDataSource(int zoom) {
        return zoom < zoomLevel ? dataSource1 : dataSource2;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }
}
