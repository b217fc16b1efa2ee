/*
 * Proxy for the native tile layer that sits between Layer and the raster and vector tile layers.
 * Its methods forward to TileLayerModuleJNI with this level's swigCPtr. Results that are native
 * objects are wrapped in new Java proxies: MapTile and MapPos with ownership, the data source
 * through its polymorphic factory. The enum policy crosses the boundary as an int. delete follows
 * the same once-only release and chaining pattern as its subclasses, which run their own release
 * first and then call this one.
 */
package org.talsario.layers;

import org.talsario.core.MapPos;
import org.talsario.core.MapTile;
import org.talsario.datasources.TileDataSource;
import org.talsario.utils.Log;

public class TileLayer extends Layer {
	public long swigCPtr;

	public TileLayer(long cPtr, boolean cMemoryOwn) {
		super(cPtr, cMemoryOwn);
		swigCPtr = cPtr;
	}

	public static long getCPtr(TileLayer obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	/**
	 * The same three-step lookup as the subclasses: an existing Java proxy, then reflection on the
	 * native class name, otherwise null after logging the failure.
	 */
	public static TileLayer swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
		if (cPtr == 0)
			return null;
		Object proxy = TileLayerModuleJNI.TileLayer_swigGetDirectorObject(cPtr, null);
		if (proxy != null)
			return (TileLayer)proxy;
		String name = TileLayerModuleJNI.TileLayer_swigGetClassName(cPtr, null);
		try {
			Class<?> cls = Class.forName("org.talsario.layers." + name);
			return (TileLayer)cls.getDeclaredConstructor(new Class<?>[] { long.class, boolean.class }).newInstance(new Object[] { cPtr, cMemoryOwn });
		} catch (Exception e) {
			Log.error("Nutiteq SDK: Could not instantiate class: " + name + " error: " + e.getMessage());
		}
		return null;
	}

	public MapTile calculateMapTile(MapPos mapPos, int zoom) {
		// The native call returns the address of a new MapTile. Wrapping it with ownership true
		// makes the Java MapTile responsible for freeing it.
		return new MapTile(TileLayerModuleJNI.TileLayer_calculateMapTile(swigCPtr, this, MapPos.getCPtr(mapPos), mapPos, zoom), true);
	}

	public MapPos calculateMapTileOrigin(MapTile tile) {
		// Converts a tile back to a map position, wrapped in an owning MapPos proxy in the same
		// way.
		return new MapPos(TileLayerModuleJNI.TileLayer_calculateMapTileOrigin(swigCPtr, this, MapTile.getCPtr(tile), tile), true);
	}

	public void clearTileCaches(boolean preloadCache) {
		TileLayerModuleJNI.TileLayer_clearTileCaches(swigCPtr, this, preloadCache);
	}

	@Override
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				// Frees the native object only while this proxy owns it. The flag is cleared
				// first, so the free cannot happen twice.
				TileLayerModuleJNI.delete_TileLayer(swigCPtr);
			}
			swigCPtr = 0;
		}
		super.delete();
	}

	@Override
	public void finalize() { delete(); }

	public TileDataSource getDataSource() {
		long cPtr = TileLayerModuleJNI.TileLayer_getDataSource(swigCPtr, this);
		// A zero address means there is no data source and yields null. Otherwise the factory
		// picks the matching Java subclass.
		return (cPtr == 0) ? null : TileDataSource.swigCreatePolymorphicInstance(cPtr, true);
	}

	public TileSubstitutionPolicy getTileSubstitutionPolicy() {
		// swigToEnum throws IllegalArgumentException if native code returns an int that matches no
		// constant.
		return TileSubstitutionPolicy.swigToEnum(TileLayerModuleJNI.TileLayer_getTileSubstitutionPolicy(swigCPtr, this));
	}

	public float getZoomLevelBias() {
		return TileLayerModuleJNI.TileLayer_getZoomLevelBias(swigCPtr, this);
	}

	public boolean isPreloading() {
		return TileLayerModuleJNI.TileLayer_isPreloading(swigCPtr, this);
	}

	@Override
	public boolean isUpdateInProgress() {
		return TileLayerModuleJNI.TileLayer_isUpdateInProgress(swigCPtr, this);
	}

	public void setPreloading(boolean preloading) {
		TileLayerModuleJNI.TileLayer_setPreloading(swigCPtr, this, preloading);
	}

	public void setTileSubstitutionPolicy(TileSubstitutionPolicy tileSubstitutionPolicy) {
		// A null policy throws NullPointerException here, before the native call is made.
		TileLayerModuleJNI.TileLayer_setTileSubstitutionPolicy(swigCPtr, this, tileSubstitutionPolicy.swigValue());
	}

	public void setZoomLevelBias(float zoomLevelBias) {
		TileLayerModuleJNI.TileLayer_setZoomLevelBias(swigCPtr, this, zoomLevelBias);
	}

	@Override
	public String swigGetClassName() {
		return TileLayerModuleJNI.TileLayer_swigGetClassName(swigCPtr, this);
	}

	@Override
	public Object swigGetDirectorObject() {
		return TileLayerModuleJNI.TileLayer_swigGetDirectorObject(swigCPtr, this);
	}

}
