// Plain-Java stand-in for the native map SDK class com.carto.vectortiles.MBVectorTileStyleSet.
package com.carto.vectortiles;

import com.carto.core.UnsignedCharVector;

/** A vector tile style set, given as the bytes of its zip archive (kept, not parsed). */
public class MBVectorTileStyleSet {
    private final UnsignedCharVector data;

    public MBVectorTileStyleSet(UnsignedCharVector data) {
        this.data = data;
    }

    /** The archive bytes; null when none were given. */
    public UnsignedCharVector getData() {
        return data;
    }
}
