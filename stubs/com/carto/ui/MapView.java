// Plain-Java stand-in for the native map SDK class com.carto.ui.MapView.
package com.carto.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.carto.components.Layers;
import com.carto.components.Options;
import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapRange;
import com.carto.core.ScreenBounds;
import com.carto.core.ScreenPos;
import com.carto.layers.Layer;
import com.carto.layers.LayerVector;
import com.carto.layers.VectorLayer;
import com.carto.projections.EPSG3857;
import com.carto.utils.AssetUtils;
import com.carto.vectorelements.VectorElementVector;

/**
 * A map view without a renderer: it holds the layers, the options and a camera (focus position
 * in EPSG:3857 metres, zoom, rotation, tilt) and converts between map and screen positions.
 * <p>
 * Camera model: the focus position shows at the view centre moved by the options' focus point
 * offset; at zoom z the whole world (2 * 20037508.34 m wide) is 256 * 2^z pixels wide; the map is
 * turned clockwise by the rotation angle (so rotation -90 puts east at the top); the tilt is kept
 * but does not change the conversion. Camera changes take effect at once (durations are
 * accepted and ignored) and are followed by onMapMoved, onMapStable and onMapIdle.
 * <p>
 * Touches: a tap, a double tap and a long press become clicks of type SINGLE, DOUBLE and LONG; a
 * drag pans the map. A click that hits elements of visible vector layers goes to
 * onVectorElementClicked, any other to onMapClicked.
 */
public class MapView extends View {
    private static final double WORLD_SIZE = 2 * EPSG3857.HALF_WORLD;

    private final Layers layers = new Layers();
    private final Options options = new Options();
    private final Object cameraLock = new Object();
    private MapPos focusPos = new MapPos(0, 0);
    private float zoom = 0;
    private float rotation = 0;
    private float tilt = 90;
    private volatile MapEventListener mapEventListener;
    private boolean notifying;
    private GestureDetector gestureDetector;

    public MapView(Context context) {
        super(context);
        AssetUtils.setContext(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        AssetUtils.setContext(context);
    }

    public Layers getLayers() {
        return layers;
    }

    public Options getOptions() {
        return options;
    }

    public MapEventListener getMapEventListener() {
        return mapEventListener;
    }

    /** Replaces the listener; null removes it. */
    public void setMapEventListener(MapEventListener listener) {
        this.mapEventListener = listener;
    }

    // ---- camera ----

    public MapPos getFocusPos() {
        synchronized (cameraLock) {
            return focusPos;
        }
    }

    public float getZoom() {
        synchronized (cameraLock) {
            return clampZoom(zoom);
        }
    }

    public float getMapRotation() {
        synchronized (cameraLock) {
            return rotation;
        }
    }

    public float getTilt() {
        synchronized (cameraLock) {
            return tilt;
        }
    }

    public void setFocusPos(MapPos pos, float durationSeconds) {
        synchronized (cameraLock) {
            focusPos = pos;
        }
        cameraChanged();
    }

    public void setZoom(float zoom, float durationSeconds) {
        synchronized (cameraLock) {
            this.zoom = clampZoom(zoom);
        }
        cameraChanged();
    }

    public void zoom(float deltaZoom, float durationSeconds) {
        synchronized (cameraLock) {
            zoom = clampZoom(clampZoom(zoom) + deltaZoom);
        }
        cameraChanged();
    }

    /** Zooms by deltaZoom keeping targetPos at the same place on the screen. */
    public void zoom(float deltaZoom, MapPos targetPos, float durationSeconds) {
        synchronized (cameraLock) {
            ScreenPos before = mapToScreen(targetPos);
            zoom = clampZoom(clampZoom(zoom) + deltaZoom);
            MapPos after = screenToMap(before);
            focusPos = new MapPos(focusPos.getX() + targetPos.getX() - after.getX(),
                    focusPos.getY() + targetPos.getY() - after.getY());
        }
        cameraChanged();
    }

    /** Rotation in degrees, kept in (-180, 180]. */
    public void setMapRotation(float rotation, float durationSeconds) {
        synchronized (cameraLock) {
            this.rotation = normalizeAngle(rotation);
        }
        cameraChanged();
    }

    /** Tilt in degrees: 90 looks straight down; kept in [0, 90]. */
    public void setTilt(float tilt, float durationSeconds) {
        synchronized (cameraLock) {
            this.tilt = Math.max(0, Math.min(90, tilt));
        }
        cameraChanged();
    }

    public void moveToFitBounds(MapBounds mapBounds, ScreenBounds screenBounds, boolean integerZoom,
                                float durationSeconds) {
        moveToFitBounds(mapBounds, screenBounds, integerZoom, false, false, durationSeconds);
    }

    /**
     * Centres mapBounds in screenBounds with the largest zoom (within the zoom range; whole if
     * integerZoom) at which it fits. The fit ignores rotation, so reset it to fit exactly.
     */
    public void moveToFitBounds(MapBounds mapBounds, ScreenBounds screenBounds, boolean integerZoom,
                                boolean resetRotation, boolean resetTilt, float durationSeconds) {
        synchronized (cameraLock) {
            if (resetRotation) rotation = 0;
            if (resetTilt) tilt = 90;
            double boundsW = mapBounds.getMax().getX() - mapBounds.getMin().getX();
            double boundsH = mapBounds.getMax().getY() - mapBounds.getMin().getY();
            double z = options.getZoomRange().getMax();
            if (boundsW > 0 && screenBounds.getWidth() > 0) {
                z = Math.min(z, log2(screenBounds.getWidth() * WORLD_SIZE / (256 * boundsW)));
            }
            if (boundsH > 0 && screenBounds.getHeight() > 0) {
                z = Math.min(z, log2(screenBounds.getHeight() * WORLD_SIZE / (256 * boundsH)));
            }
            if (integerZoom) z = Math.floor(z);
            zoom = clampZoom((float) z);
            MapPos centre = mapBounds.getCenter();
            focusPos = centre;
            ScreenPos target = new ScreenPos((screenBounds.getMin().getX() + screenBounds.getMax().getX()) / 2,
                    (screenBounds.getMin().getY() + screenBounds.getMax().getY()) / 2);
            MapPos atTarget = screenToMap(target);
            focusPos = new MapPos(2 * centre.getX() - atTarget.getX(), 2 * centre.getY() - atTarget.getY());
        }
        cameraChanged();
    }

    /** Pixels per map unit (metre) at the current zoom. */
    private double scale() {
        return 256 * Math.pow(2, clampZoom(zoom)) / WORLD_SIZE;
    }

    /** The screen point where the focus position shows. */
    private ScreenPos focusScreenPos() {
        ScreenPos offset = options.getFocusPointOffset();
        return new ScreenPos(getWidth() / 2f + offset.getX(), getHeight() / 2f - offset.getY());
    }

    public ScreenPos mapToScreen(MapPos pos) {
        synchronized (cameraLock) {
            double s = scale();
            double dx = (pos.getX() - focusPos.getX()) * s;
            double dy = (pos.getY() - focusPos.getY()) * s;
            double a = Math.toRadians(-rotation);
            double rx = dx * Math.cos(a) - dy * Math.sin(a);
            double ry = dx * Math.sin(a) + dy * Math.cos(a);
            ScreenPos c = focusScreenPos();
            return new ScreenPos((float) (c.getX() + rx), (float) (c.getY() - ry));
        }
    }

    public MapPos screenToMap(ScreenPos pos) {
        synchronized (cameraLock) {
            double s = scale();
            ScreenPos c = focusScreenPos();
            double rx = pos.getX() - c.getX();
            double ry = c.getY() - pos.getY();
            double a = Math.toRadians(-rotation);
            double dx = rx * Math.cos(a) + ry * Math.sin(a);
            double dy = -rx * Math.sin(a) + ry * Math.cos(a);
            return new MapPos(focusPos.getX() + dx / s, focusPos.getY() + dy / s);
        }
    }

    private float clampZoom(float z) {
        MapRange range = options.getZoomRange();
        if (Float.isNaN(z)) return range.getMin();
        return Math.max(range.getMin(), Math.min(range.getMax(), z));
    }

    private static float normalizeAngle(float angle) {
        float a = angle % 360;
        if (a > 180) a -= 360;
        if (a <= -180) a += 360;
        return a;
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    /** Tells the listener; a camera change made by the listener itself is not reported again. */
    private void cameraChanged() {
        MapEventListener listener = mapEventListener;
        if (listener == null || notifying) return;
        notifying = true;
        try {
            listener.onMapMoved();
            listener.onMapStable();
            listener.onMapIdle();
        } finally {
            notifying = false;
        }
    }

    // ---- touches ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    click(ClickType.CLICK_TYPE_SINGLE, e);
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    click(ClickType.CLICK_TYPE_DOUBLE, e);
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    click(ClickType.CLICK_TYPE_LONG, e);
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    ScreenPos c = focusScreenPos();
                    setFocusPos(screenToMap(new ScreenPos(c.getX() + distanceX, c.getY() + distanceY)), 0);
                    return true;
                }
            });
        }
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /** Reports a click at the event's point: to onVectorElementClicked if it hits elements, else onMapClicked. */
    private void click(ClickType type, MotionEvent e) {
        MapEventListener listener = mapEventListener;
        if (listener == null) return;
        ScreenPos screenPos = new ScreenPos(e.getX(), e.getY());
        MapPos mapPos = screenToMap(screenPos);
        float currentZoom = getZoom();
        VectorElementClickInfoVector infos = new VectorElementClickInfoVector();
        LayerVector all = layers.getLayers();
        for (int i = (int) all.size() - 1; i >= 0; i--) {
            Layer layer = all.get(i);
            if (!(layer instanceof VectorLayer) || !layer.isShownAt(currentZoom)) continue;
            VectorElementVector hits = ((VectorLayer) layer).findElementsAt(this, screenPos);
            for (int j = 0; j < hits.size(); j++) {
                infos.add(new VectorElementClickInfo(type, mapPos, hits.get(j), layer));
            }
        }
        if (!infos.isEmpty()) {
            listener.onVectorElementClicked(new VectorElementsClickInfo(type, infos));
        } else {
            listener.onMapClicked(new MapClickInfo(type, mapPos));
        }
    }

    /** Drops the layers and the listener. */
    public void delete() {
        layers.clear();
        mapEventListener = null;
    }
}
