// Plain-Java stand-in for the native map SDK class com.carto.vectortiles.MBVectorTileDecoder.
package com.carto.vectortiles;

/** Decodes Mapbox vector tiles with a style set (kept; nothing is decoded by this stand-in). */
public class MBVectorTileDecoder {
    private final MBVectorTileStyleSet styleSet;

    public MBVectorTileDecoder(MBVectorTileStyleSet styleSet) {
        this.styleSet = styleSet;
    }

    public MBVectorTileStyleSet getStyleSet() {
        return styleSet;
    }
}
