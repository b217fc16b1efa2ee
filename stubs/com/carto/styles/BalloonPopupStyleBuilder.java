// Plain-Java stand-in for the native map SDK class com.carto.styles.BalloonPopupStyleBuilder.
package com.carto.styles;

import com.carto.graphics.Bitmap;
import com.carto.graphics.Color;

/** Collects the values of a BalloonPopupStyle. Sizes are in pixels. */
public class BalloonPopupStyleBuilder {
    /**
     * Holds only part of the settings. Title text colour and the description's colour, font and
     * margins have no field or setter here, unlike the map SDK's builder, which offers them.
     */
    Color color = new Color(0xffffffff);
    Color strokeColor = new Color(0xff000000);
    int strokeWidth = 1;
    int cornerRadius = 3;
    Color leftColor = new Color(0xffffffff);
    Color rightColor = new Color(0xffffffff);
    Bitmap leftImage;
    Bitmap rightImage;
    boolean causesOverlap = true;
    int triangleWidth = 20;
    int triangleHeight = 20;
    int titleFontSize = 16;
    BalloonPopupMargins titleMargins = new BalloonPopupMargins(6, 3, 6, 3);
    BalloonPopupMargins leftMargins = new BalloonPopupMargins(0, 0, 0, 0);
    BalloonPopupMargins rightMargins = new BalloonPopupMargins(0, 0, 0, 0);
    float horizontalOffset;
    float verticalOffset;

    public BalloonPopupStyleBuilder() {
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setStrokeColor(Color strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setLeftColor(Color leftColor) {
        this.leftColor = leftColor;
    }

    public void setRightColor(Color rightColor) {
        this.rightColor = rightColor;
    }

    public void setLeftImage(Bitmap leftImage) {
        this.leftImage = leftImage;
    }

    public void setRightImage(Bitmap rightImage) {
        this.rightImage = rightImage;
    }

    public void setCausesOverlap(boolean causesOverlap) {
        this.causesOverlap = causesOverlap;
    }

    public void setTriangleWidth(int triangleWidth) {
        this.triangleWidth = triangleWidth;
    }

    public void setTriangleHeight(int triangleHeight) {
        this.triangleHeight = triangleHeight;
    }

    public void setTitleFontSize(int titleFontSize) {
        this.titleFontSize = titleFontSize;
    }

    public void setTitleMargins(BalloonPopupMargins titleMargins) {
        this.titleMargins = titleMargins;
    }

    public void setLeftMargins(BalloonPopupMargins leftMargins) {
        this.leftMargins = leftMargins;
    }

    public void setRightMargins(BalloonPopupMargins rightMargins) {
        this.rightMargins = rightMargins;
    }

    public void setHorizontalOffset(float horizontalOffset) {
        this.horizontalOffset = horizontalOffset;
    }

    public void setVerticalOffset(float verticalOffset) {
        this.verticalOffset = verticalOffset;
    }

    public BalloonPopupStyle buildStyle() {
        return new BalloonPopupStyle(this);
    }
}
