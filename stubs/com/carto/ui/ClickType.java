// Plain-Java stand-in for the native map SDK class com.carto.ui.ClickType.
package com.carto.ui;

/** Kinds of click on the map view. */
public enum ClickType {
    /** A short tap with one finger. */
    CLICK_TYPE_SINGLE,
    /** A press held with one finger. */
    CLICK_TYPE_LONG,
    /** Two quick taps with one finger. */
    CLICK_TYPE_DOUBLE,
    /** A tap with two fingers at once. */
    CLICK_TYPE_DUAL
}
