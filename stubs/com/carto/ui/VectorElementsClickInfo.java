// Plain-Java stand-in for the native map SDK class com.carto.ui.VectorElementsClickInfo.
package com.carto.ui;

/** A click that hit vector elements: all of them, topmost first. The list is never empty. */
public class VectorElementsClickInfo {
    private final ClickType clickType;
    private final VectorElementClickInfoVector vectorElementClickInfos;

    VectorElementsClickInfo(ClickType clickType, VectorElementClickInfoVector vectorElementClickInfos) {
        this.clickType = clickType;
        this.vectorElementClickInfos = vectorElementClickInfos;
    }

    public ClickType getClickType() {
        return clickType;
    }

    public VectorElementClickInfoVector getVectorElementClickInfos() {
        return vectorElementClickInfos;
    }
}
