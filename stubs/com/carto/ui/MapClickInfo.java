// Plain-Java stand-in for the native map SDK class com.carto.ui.MapClickInfo.
package com.carto.ui;

import com.carto.core.MapPos;

/** A click on the map: its kind and its position in map units. */
public class MapClickInfo {
    private final ClickType clickType;
    private final MapPos clickPos;

    MapClickInfo(ClickType clickType, MapPos clickPos) {
        this.clickType = clickType;
        this.clickPos = clickPos;
    }

    public ClickType getClickType() {
        return clickType;
    }

    public MapPos getClickPos() {
        return clickPos;
    }
}
