// Plain-Java stand-in for the native map SDK class com.carto.styles.BalloonPopupStyle.
package com.carto.styles;

import com.carto.graphics.Bitmap;
import com.carto.graphics.Color;

/** The look of a BalloonPopup, fixed when built by BalloonPopupStyleBuilder. */
public class BalloonPopupStyle {
    /**
     * Stores the values of BalloonPopupStyleBuilder with only getters, so the look is fixed once
     * built. It has no title colour or description settings, unlike the map SDK's style, which has
     * them.
     */
    private final Color color;
    private final Color strokeColor;
    private final int strokeWidth;
    private final int cornerRadius;
    private final Color leftColor;
    private final Color rightColor;
    private final Bitmap leftImage;
    private final Bitmap rightImage;
    private final boolean causesOverlap;
    private final int triangleWidth;
    private final int triangleHeight;
    private final int titleFontSize;
    private final BalloonPopupMargins titleMargins;
    private final BalloonPopupMargins leftMargins;
    private final BalloonPopupMargins rightMargins;
    private final float horizontalOffset;
    private final float verticalOffset;

    BalloonPopupStyle(BalloonPopupStyleBuilder b) {
        color = b.color;
        strokeColor = b.strokeColor;
        strokeWidth = b.strokeWidth;
        cornerRadius = b.cornerRadius;
        leftColor = b.leftColor;
        rightColor = b.rightColor;
        leftImage = b.leftImage;
        rightImage = b.rightImage;
        causesOverlap = b.causesOverlap;
        triangleWidth = b.triangleWidth;
        triangleHeight = b.triangleHeight;
        titleFontSize = b.titleFontSize;
        titleMargins = b.titleMargins;
        leftMargins = b.leftMargins;
        rightMargins = b.rightMargins;
        horizontalOffset = b.horizontalOffset;
        verticalOffset = b.verticalOffset;
    }

    public Color getColor() { return color; }
    public Color getStrokeColor() { return strokeColor; }
    public int getStrokeWidth() { return strokeWidth; }
    public int getCornerRadius() { return cornerRadius; }
    public Color getLeftColor() { return leftColor; }
    public Color getRightColor() { return rightColor; }
    public Bitmap getLeftImage() { return leftImage; }
    public Bitmap getRightImage() { return rightImage; }
    public boolean isCausesOverlap() { return causesOverlap; }
    public int getTriangleWidth() { return triangleWidth; }
    public int getTriangleHeight() { return triangleHeight; }
    public int getTitleFontSize() { return titleFontSize; }
    public BalloonPopupMargins getTitleMargins() { return titleMargins; }
    public BalloonPopupMargins getLeftMargins() { return leftMargins; }
    public BalloonPopupMargins getRightMargins() { return rightMargins; }
    public float getHorizontalOffset() { return horizontalOffset; }
    public float getVerticalOffset() { return verticalOffset; }
}
