// Plain-Java stand-in for the native map SDK class com.carto.datasources.PersistentCacheTileDataSource.
package com.carto.datasources;

/** Another tile source, with its tiles cached in a database file. */
public class PersistentCacheTileDataSource extends TileDataSource {
    private final TileDataSource dataSource;
    private final String databasePath;

    public PersistentCacheTileDataSource(TileDataSource dataSource, String databasePath) {
        super(dataSource.getMinZoom(), dataSource.getMaxZoom());
        this.dataSource = dataSource;
        this.databasePath = databasePath;
    }

    public TileDataSource getDataSource() {
        return dataSource;
    }

    public String getDatabasePath() {
        return databasePath;
    }
}
