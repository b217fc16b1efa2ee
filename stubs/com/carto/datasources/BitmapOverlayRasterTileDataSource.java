// Plain-Java stand-in for the native map SDK class com.carto.datasources.BitmapOverlayRasterTileDataSource.
package com.carto.datasources;

import com.carto.core.MapPosVector;
import com.carto.core.ScreenPosVector;
import com.carto.graphics.Bitmap;
import com.carto.projections.Projection;

/**
 * A bitmap laid on the map: mapPoses[i] (in the given projection) is where bitmap pixel
 * bitmapPoses[i] goes.
 */
public class BitmapOverlayRasterTileDataSource extends TileDataSource {
    private final Bitmap bitmap;
    private final Projection projection;
    private final MapPosVector mapPoses;
    private final ScreenPosVector bitmapPoses;

    /**
     * Only the bitmap and control points are kept; the SDK class renders raster tiles from them,
     * but this stub produces none.
     */
    public BitmapOverlayRasterTileDataSource(int minZoom, int maxZoom, Bitmap bitmap, Projection projection,
                                             MapPosVector mapPoses, ScreenPosVector bitmapPoses) {
        super(minZoom, maxZoom);
        if (mapPoses.size() != bitmapPoses.size()) {
            throw new IllegalArgumentException("mapPoses and bitmapPoses differ in length");
        }
        this.bitmap = bitmap;
        this.projection = projection;
        this.mapPoses = mapPoses;
        this.bitmapPoses = bitmapPoses;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Projection getProjection() {
        return projection;
    }

    public MapPosVector getMapPoses() {
        return mapPoses;
    }

    public ScreenPosVector getBitmapPoses() {
        return bitmapPoses;
    }
}
