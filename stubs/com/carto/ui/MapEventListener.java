// Plain-Java stand-in for the native map SDK class com.carto.ui.MapEventListener.
package com.carto.ui;

/**
 * Receives the events of a map view; every callback does nothing unless overridden. The map view
 * calls them on the thread that caused the event (the UI thread for touches).
 */
public class MapEventListener {

    public MapEventListener() {
    }

    /** The camera changed (focus, zoom, rotation or tilt). */
    public void onMapMoved() {
    }

    /** The camera came to rest after a change. */
    public void onMapStable() {
    }

    /** The map has nothing more to do after a change. */
    public void onMapIdle() {
    }

    /** A click that hit no vector element. */
    public void onMapClicked(MapClickInfo mapClickInfo) {
    }

    /** A click that hit vector elements (then onMapClicked is not called for it). */
    public void onVectorElementClicked(VectorElementsClickInfo vectorElementsClickInfo) {
    }
}
