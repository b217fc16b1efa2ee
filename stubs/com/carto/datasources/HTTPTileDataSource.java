// Plain-Java stand-in for the native map SDK class com.carto.datasources.HTTPTileDataSource.
package com.carto.datasources;

/** Tiles from a URL template such as "http://host/{z}/{x}/{y}.png". */
public class HTTPTileDataSource extends TileDataSource {
    private final String baseURL;

    public HTTPTileDataSource(int minZoom, int maxZoom, String baseURL) {
        super(minZoom, maxZoom);
        this.baseURL = baseURL;
    }

    public String getBaseURL() {
        return baseURL;
    }
}
