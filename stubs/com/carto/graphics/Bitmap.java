// Plain-Java stand-in for the native map SDK class com.carto.graphics.Bitmap.
package com.carto.graphics;

/** An image held as packed 0xAARRGGBB pixels, row by row. */
public class Bitmap {
    private final int width;
    private final int height;
    private final int[] pixels;

    public Bitmap(int width, int height, int[] pixels) {
        if (width < 0 || height < 0 || pixels == null || pixels.length < width * height) {
            throw new IllegalArgumentException("bad bitmap " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.pixels = pixels.clone();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** A copy of the pixels. */
    public int[] getPixels() {
        return pixels.clone();
    }

    /** Releases nothing: there is no native memory behind this object. */
    public void delete() {
    }
}
