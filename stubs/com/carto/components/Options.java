// Plain-Java stand-in for the native map SDK class com.carto.components.Options.
package com.carto.components;

import com.carto.core.MapRange;
import com.carto.core.ScreenPos;

/** Settings of a map view. */
public class Options {
    private volatile MapRange zoomRange = new MapRange(0, 24);
    private volatile boolean rotatable = true;
    private volatile android.graphics.Bitmap watermarkBitmap;
    private volatile ScreenPos focusPointOffset = new ScreenPos(0, 0);

    public Options() {
    }

    /** The zoom levels the camera may take; the map view keeps its zoom inside it. */
    public MapRange getZoomRange() {
        return zoomRange;
    }

    public void setZoomRange(MapRange zoomRange) {
        this.zoomRange = zoomRange;
    }

    /** Whether user gestures may rotate the map (programmatic rotation always works). */
    public boolean isRotatable() {
        return rotatable;
    }

    public void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
    }

    /** The watermark image; null means none. */
    public android.graphics.Bitmap getWatermarkBitmap() {
        return watermarkBitmap;
    }

    public void setWatermarkBitmap(android.graphics.Bitmap watermarkBitmap) {
        this.watermarkBitmap = watermarkBitmap;
    }

    /**
     * Where the focus position shows, in pixels from the view centre, x to the right and y
     * upwards: (0, -100) puts the focus 100 px below the centre.
     */
    public ScreenPos getFocusPointOffset() {
        return focusPointOffset;
    }

    public void setFocusPointOffset(ScreenPos focusPointOffset) {
        this.focusPointOffset = focusPointOffset;
    }
}
