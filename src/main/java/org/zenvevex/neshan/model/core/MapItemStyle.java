package org.zenvevex.neshan.model.core;

/**
 * The two values of one named style of a map: the one set while its menu item is on and the one
 * set while it is off.
 */
public class MapItemStyle {
    public String active;
    public String deactivate;
}
