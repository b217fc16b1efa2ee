package org.zenvevex.carto.map.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import app.map.layer.source.ElementClickHandler;
import app.map.layer.source.TouchHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import com.carto.core.MapPos;
import com.carto.datasources.CombinedTileDataSource;
import com.carto.datasources.HTTPTileDataSource;
import com.carto.datasources.MBTilesTileDataSource;
import com.carto.datasources.PersistentCacheTileDataSource;
import com.carto.datasources.VectorDataSource;
import com.carto.layers.Layer;
import com.carto.layers.RasterTileLayer;
import com.carto.layers.TileLayer;
import com.carto.layers.VectorLayer;
import com.carto.layers.VectorTileLayer;
import com.carto.projections.EPSG3857;
import com.carto.projections.Projection;
import com.carto.ui.ClickType;
import com.carto.ui.MapClickInfo;
import com.carto.ui.MapEventListener;
import com.carto.ui.VectorElementClickInfo;
import com.carto.ui.VectorElementsClickInfo;
import com.carto.utils.AssetUtils;
import com.carto.vectortiles.MBVectorTileDecoder;
import com.carto.vectortiles.MBVectorTileStyleSet;
import com.carto.layers.LayerVector;
import com.carto.core.StringMap;
import com.carto.core.UnsignedCharVector;
import com.carto.ui.VectorElementClickInfoVector;

public class MapView extends com.carto.ui.MapView {

    public interface TapListener {
        boolean onTap(MapPos pos, MapView mapView);
    }

    public interface OnMapMovedListener {
        void onMapMoved(MapView mapView);
    }

    public interface OnMapStableListener {
        void onMapStable(MapView mapView);
    }

    public static final Projection projection = new EPSG3857();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (isInEditMode()) {
            return;
        }

        getOptions().setWatermarkBitmap(null);
        initView(context, attrs);
    }

    public MapView(Context context) {
        super(context);

        // do not initialize when running in Android Studio graphical layout renderer

        if (isInEditMode()) {
            return;
        }

        initView(context, null);
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private String getCacheDir() {
        if (isExternalStorageMounted()  && getContext().getExternalCacheDir() != null) {
            return getContext().getExternalCacheDir().toString();
        } else {
            return getContext().getCacheDir().toString();
        }
    }

    /**
     * Reads layout attributes "tiles", "tileURL", "center_lat" and "center_lng". Called only when
     * attributes exist, so the zoom of 13 is applied only then.
     */
    private void setMapGenerator(AttributeSet attrs) throws IOException {
        String mapPackage = getAttributeString(attrs, "tiles");
        if (mapPackage != null) {
            // The asset is copied to a file because the data source below is given a path, not a
            // stream.
            String path = getCachedAssetPath(mapPackage);
            MBTilesTileDataSource mbTilesTileDataSource = new MBTilesTileDataSource(path);
            StringMap metaData = mbTilesTileDataSource.getMetaData();
            String format;
            // A package with no "format" entry is treated as raster PNG.
            if (!metaData.has_key("format")) {
                format = "png";
            } else {
                format = mbTilesTileDataSource.getMetaData().get("format");
            }

            TileLayer tileLayer;
            if (!"pbf".equals(format)) {
                // Raster packages must hold an integer "maxzoom"; a non-numeric value throws
                // NumberFormatException, which initView does not catch.
                int zoomLevel = Integer.parseInt(metaData.get("maxzoom"));
                HTTPTileDataSource httpTileDataSource = new HTTPTileDataSource(zoomLevel, 21, getAttributeString(attrs, "tileURL"));
                PersistentCacheTileDataSource cacheTileDataSource = new PersistentCacheTileDataSource(httpTileDataSource, getCacheDir() + "/tiles.db");
                // Zooms up to maxzoom come from the package and deeper ones from the network,
                // cached in tiles.db. With maxzoom 14, levels 15 to 21 are fetched by HTTP.
                CombinedTileDataSource combinedTileDataSource = new CombinedTileDataSource(mbTilesTileDataSource, cacheTileDataSource, zoomLevel + 1);
                tileLayer = new RasterTileLayer(combinedTileDataSource);
            } else {
                // Vector packages are decoded with the bundled "ms.zip" style and get no network
                // source.
                UnsignedCharVector ms = AssetUtils.loadBytes("ms.zip");
                MBVectorTileStyleSet mbVectorTileStyleSet = new MBVectorTileStyleSet(ms);
                MBVectorTileDecoder decoder = new MBVectorTileDecoder(mbVectorTileStyleSet);
                tileLayer = new VectorTileLayer(mbTilesTileDataSource, decoder);
            }
            getLayers().add(tileLayer);
        }

        EPSG3857 proj = new EPSG3857();

        String latS = getAttributeString(attrs, "center_lat");
        String lngS = getAttributeString(attrs, "center_lng");
        if (latS != null && lngS != null) {
            float lat = Float.parseFloat(latS);
            float lng = Float.parseFloat(lngS);
            System.out.printf("center: [%f %f]\n", lat, lng);
            // MapPos takes x first, so longitude comes before latitude.
            MapPos p = new MapPos(lng, lat);
            p = proj.fromWgs84(p);
            setFocusPos(p, 0.1f);
        }
        setZoom(13f, 0);
    }

    public void initView(Context context, AttributeSet attrs) {

        if (attrs != null) {
            try {
                // A missing asset only prints a trace; the view still works, with no tile layer.
                setMapGenerator(attrs);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        setMapEventListener(new MapEventListener() {
            @Override
            public void onMapClicked(MapClickInfo clickInfo) {
                MapView.this.onMapClick(clickInfo);
            }

            @Override
            public void onMapMoved() {
                notifyMapMoved();
            }

            @Override
            public void onMapStable() {
                notifyMapStable();
            }

            @Override
            public void onVectorElementClicked(VectorElementsClickInfo clickInfo) {
                MapView.this.handleVectorElementsClick(clickInfo);
            }
        });
    }

    public ArrayList<TapListener> tapListeners = new ArrayList<>();

    public void setOnTapListener(TapListener listener) {
        tapListeners.add(listener);
    }

    /**
     * Listeners run in registration order, and the first one returning true stops the rest. The
     * set methods add rather than replace, so a listener added twice runs twice.
     */
    public boolean notifyTap(MapPos pos) {
        for (TapListener i : tapListeners) {
            if (i.onTap(pos, this)) return true;
        }
        return false;
    }

    public ArrayList<TapListener> longPressListeners = new ArrayList<>();

    public void setOnLongPressListener(TapListener listener) {
        longPressListeners.add(listener);
    }

    public boolean notifyLongPress(MapPos pos) {
        for (TapListener i : longPressListeners) {
            if (i.onTap(pos, this)) return true;
        }
        return false;
    }

    public ArrayList<OnMapStableListener> stableListeners = new ArrayList<>();

    public void setOnMapStableListener(OnMapStableListener listener) {
        stableListeners.add(listener);
    }

    public void notifyMapStable() {
        for (OnMapStableListener i : stableListeners) {
            i.onMapStable(this);
        }
    }

    public ArrayList<OnMapMovedListener> movedListeners = new ArrayList<>();

    public void setOnMapMovedListener(OnMapMovedListener listener) {
        movedListeners.add(listener);
    }

    public void notifyMapMoved() {
        for (OnMapMovedListener i : movedListeners) {
            i.onMapMoved(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Vector data sources that implement TouchHandler see touches before the map, in layer
        // order; the first one that handles the event consumes it.
        LayerVector layers = getLayers().getLayers();
        for (int i = 0; i < layers.size(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof VectorLayer) {
                VectorDataSource dataSource = ((VectorLayer) layer).getDataSource();
                if (dataSource instanceof TouchHandler) {
                    boolean handled = ((TouchHandler) dataSource).handleTouch(event, this);
                    if (handled) return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    public boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @param clickInfo clickInfo
     * @return true: click event is handled, false: click event is not handled, propagate further
     */
    public boolean onMapClick(MapClickInfo clickInfo) {
        return dispatchClick(clickInfo.getClickType(), clickInfo.getClickPos());
    }

    public boolean dispatchClick(ClickType type, MapPos pos) {
        switch (type) {
            case CLICK_TYPE_SINGLE:
                return notifyTap(pos);
            case CLICK_TYPE_LONG:
                return notifyLongPress(pos);
            // Dual and double clicks zoom and still return false, so they count as unhandled.
            case CLICK_TYPE_DUAL:
                // Zooms out around the current focus, whereas a double click zooms in toward the
                // tapped point.
                zoom(-1.5f, 0.4f);
                break;
            case CLICK_TYPE_DOUBLE:
                zoom(1.5f, pos, 0.4f);
                break;
        }
        return false;
    }

    public boolean handleVectorElementsClick(VectorElementsClickInfo vectorElementsClickInfo) {
        boolean stop = false;
        VectorElementClickInfoVector vectorElementClickInfos = vectorElementsClickInfo.getVectorElementClickInfos();
        for (int i = 0; i < vectorElementClickInfos.size(); i++) {
            VectorElementClickInfo info = vectorElementClickInfos.get(i);
            if (!(info.getLayer() instanceof VectorLayer)) continue;
            VectorDataSource ds = ((VectorLayer) info.getLayer()).getDataSource();
            if (!((ds instanceof ElementClickHandler))) continue;
            ElementClickHandler handler = (ElementClickHandler) ds;
            // Every matching handler is called; the result is combined after the call, so one
            // handler returning true does not skip the others.
            boolean handled = handler.handleClick(info.getVectorElement());
            stop |= handled;
        }
        if (stop) return true;
        // Falls back to a plain click at the first element's position, so the list must not be
        // empty.
        return dispatchClick(vectorElementsClickInfo.getClickType(),
                vectorElementsClickInfo.getVectorElementClickInfos().get(0).getClickPos());
    }

    public final String getAttributeString(AttributeSet set, String name) {
        // A resource reference wins over a literal value. The null namespace matches unprefixed
        // attribute names, and an absent attribute gives null.
        int resourceId = set.getAttributeResourceValue(null, name, 0);
        if (resourceId != 0) {
            return getContext().getResources().getString(resourceId);
        } else {
            return set.getAttributeValue(null, name);
        }
    }

    /**
     * Returns the path of a copy of the asset in the cache directory, writing it only when no file
     * of equal size is there.
     */
    public String getCachedAssetPath(String assetName) throws IOException {
        String path = getCacheDir() + "/" + assetName;


        InputStream ins = getContext().getAssets().open(assetName);
        File f = new File(path);
        boolean create = true;

        // the cached copy is reused when its size matches the asset's
        if (f.exists()) {
            InputStream cached = new FileInputStream(f);
            if (cached.available() == ins.available()) {
                create = false;
            }
            cached.close();
        }
        if (create) {
            try (OutputStream outs = new FileOutputStream(path)) {
                byte buffer[] = new byte[128 * 1024];
                int read;
                while ((read = ins.read(buffer)) != -1) {
                    outs.write(buffer, 0, read);
                }
                outs.flush();
            } catch (IOException e) {
                ins.close();
                throw e;
            }
        }
        ins.close();
        return path;
    }


    public void setFocusAndZoom(MapPos pos, float zoom, float durationSeconds) {
        // Focus and zoom each get half the given time: 1 second gives two 0.5 second animations.
        durationSeconds *= 0.5f;
        setFocusPos(pos, durationSeconds);
        // The target zoom is turned into a delta: at zoom 12, a target of 15 zooms in by 3.
        zoom(zoom - getZoom(), durationSeconds);
    }

    public void animateTo(MapPos pos, float zoom, float durationSeconds) {
        setFocusAndZoom(pos, zoom, durationSeconds);
    }

    public void focusOn(MapPos pos, float zoom, float durationSeconds) {
        setFocusAndZoom(pos, zoom, durationSeconds);
    }

    public void moveTo(MapPos pos, float zoom, float durationSeconds) {
        setFocusAndZoom(pos, zoom, durationSeconds);
    }

    public void moveCamera(MapPos pos, float zoom, float durationSeconds) {
        setFocusAndZoom(pos, zoom, durationSeconds);
    }

    public MapPos getPosition() {
        return getFocusPos();
    }

    public MapView getHelper() {
        return this;
    }

    public void addLayer(Layer layer) {
        getLayers().add(layer);
    }

}
