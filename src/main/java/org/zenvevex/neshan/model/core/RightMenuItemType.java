package org.zenvevex.neshan.model.core;

/**
 * What a right-menu item does when switched on (RightMenuHandler.applyItem). The names are the
 * "type" values of raw/menu.
 */
public enum RightMenuItemType {
    manual,
    polygon,
    point,
    online,
    action,
    baseMap,
    mapStyle,
    map,
    style,
    manualStyle,
    actionStyle,
    actionMap,
    metro,
    imageOverlay,
    expander
}
