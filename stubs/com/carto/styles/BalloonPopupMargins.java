// Plain-Java stand-in for the native map SDK class com.carto.styles.BalloonPopupMargins.
package com.carto.styles;

/** Margins in pixels: left, top, right, bottom. */
public class BalloonPopupMargins {
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public BalloonPopupMargins(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }
}
