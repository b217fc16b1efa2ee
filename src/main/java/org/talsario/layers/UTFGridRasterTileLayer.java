/*
 * Proxy for a raster tile layer that is paired with a second data source holding UTF grid data,
 * used to look up tooltip key/value data for a map position. getTooltips and the cache clearing
 * call go through UTFGridRasterTileLayerModuleJNI. Construction, polymorphic lookup and delete
 * follow the same pattern as RasterTileLayer, which it extends: this level's native object is
 * freed first, then the release chains upward.
 */
package org.talsario.layers;

import org.talsario.core.MapPos;
import org.talsario.datasources.TileDataSource;
import org.talsario.utils.Log;
import org.talsario.wrappedcommons.StringMap;

public class UTFGridRasterTileLayer extends RasterTileLayer {
	public long swigCPtr;

	/**
	 * Each constructor up the chain stores the same cPtr in its own swigCPtr field.
	 */
	public UTFGridRasterTileLayer(long cPtr, boolean cMemoryOwn) {
		super(cPtr, cMemoryOwn);
		swigCPtr = cPtr;
	}

	public static long getCPtr(UTFGridRasterTileLayer obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	/**
	 * Looks for an existing Java proxy, then for a class in this package named after the native
	 * class. Returns null if reflection fails.
	 */
	public static UTFGridRasterTileLayer swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
		if (cPtr == 0)
			return null;
		Object proxy = UTFGridRasterTileLayerModuleJNI.UTFGridRasterTileLayer_swigGetDirectorObject(cPtr, null);
		if (proxy != null)
			return (UTFGridRasterTileLayer)proxy;
		String name = UTFGridRasterTileLayerModuleJNI.UTFGridRasterTileLayer_swigGetClassName(cPtr, null);
		try {
			Class<?> cls = Class.forName("org.talsario.layers." + name);
			return (UTFGridRasterTileLayer)cls.getDeclaredConstructor(new Class<?>[] { long.class, boolean.class }).newInstance(new Object[] { cPtr, cMemoryOwn });
		} catch (Exception e) {
			Log.error("Nutiteq SDK: Could not instantiate class: " + name + " error: " + e.getMessage());
		}
		return null;
	}

	@Override
	public void clearTileCaches(boolean preloadCache) {
		// Overrides the raster version, so the call goes to this class's native entry point.
		UTFGridRasterTileLayerModuleJNI.UTFGridRasterTileLayer_clearTileCaches(swigCPtr, this, preloadCache);
	}

	@Override
	public synchronized void delete() {
		if (swigCPtr != 0) {
			// The ownership flag is cleared before the free, so a later finalize skips it.
			if (swigCMemOwn) {
				swigCMemOwn = false;
				UTFGridRasterTileLayerModuleJNI.delete_UTFGridRasterTileLayer(swigCPtr);
			}
			swigCPtr = 0;
		}
		super.delete();
	}

	@Override
	public void finalize() { delete(); }

	public StringMap getTooltips(MapPos worldPos, boolean interpolate) {
		// The native call returns a new map, wrapped with ownership true so the Java StringMap
		// frees it. The interpolate flag is passed through unchanged.
		return new StringMap(UTFGridRasterTileLayerModuleJNI.UTFGridRasterTileLayer_getTooltips(swigCPtr, this, MapPos.getCPtr(worldPos), worldPos, interpolate), true);
	}

	@Override
	public String swigGetClassName() {
		return UTFGridRasterTileLayerModuleJNI.UTFGridRasterTileLayer_swigGetClassName(swigCPtr, this);
	}

	@Override
	public Object swigGetDirectorObject() {
		return UTFGridRasterTileLayerModuleJNI.UTFGridRasterTileLayer_swigGetDirectorObject(swigCPtr, this);
	}

	public UTFGridRasterTileLayer(TileDataSource dataSource, TileDataSource utfDataSource) {
		// The first source supplies the raster tiles and the second the UTF grid tiles. Each is
		// passed as address and object, with 0 for null.
		this(UTFGridRasterTileLayerModuleJNI.new_UTFGridRasterTileLayer(TileDataSource.getCPtr(dataSource), dataSource, TileDataSource.getCPtr(utfDataSource), utfDataSource), true);
	}

}
