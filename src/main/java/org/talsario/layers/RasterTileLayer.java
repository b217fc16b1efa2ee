/*
 * Wraps a native raster tile layer in a Java proxy that keeps the native address in swigCPtr.
 * Every getter and setter (frame number, opacity, texture cache capacity, synchronized refresh,
 * tile load listener) forwards to a static native method in RasterTileLayerModuleJNI, passing both
 * that address and the proxy itself. Instances come either from the public constructor, which
 * creates and owns a new native layer around a data source, or from swigCreatePolymorphicInstance,
 * which maps an existing native address to the most specific Java class. delete frees the native
 * object at most once, then chains to TileLayer and Layer so each level clears its own copy of the
 * address.
 */
package org.talsario.layers;

import org.talsario.datasources.TileDataSource;
import org.talsario.utils.Log;

public class RasterTileLayer extends TileLayer {
	/**
	 * Each level of the hierarchy keeps its own copy of the native address. delete sets it to 0,
	 * and later calls then pass 0 to native code.
	 */
	public long swigCPtr;

	public RasterTileLayer(long cPtr, boolean cMemoryOwn) {
		super(cPtr, cMemoryOwn);
		// The superclass constructor has already stored its own copy of cPtr, so this line fills
		// in the copy for this level.
		swigCPtr = cPtr;
	}

	public static long getCPtr(RasterTileLayer obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	/**
	 * Resolution order: null for a zero address, then an existing Java proxy if native code holds
	 * one, and only then reflection on the native class name.
	 */
	public static RasterTileLayer swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
		if (cPtr == 0)
			return null;
		Object proxy = RasterTileLayerModuleJNI.RasterTileLayer_swigGetDirectorObject(cPtr, null);
		if (proxy != null)
			return (RasterTileLayer)proxy;
		String name = RasterTileLayerModuleJNI.RasterTileLayer_swigGetClassName(cPtr, null);
		try {
			// Reflection needs a class in this package with a (long, boolean) constructor. For
			// example, the native name "UTFGridRasterTileLayer" resolves to
			// org.talsario.layers.UTFGridRasterTileLayer.
			Class<?> cls = Class.forName("org.talsario.layers." + name);
			return (RasterTileLayer)cls.getDeclaredConstructor(new Class<?>[] { long.class, boolean.class }).newInstance(new Object[] { cPtr, cMemoryOwn });
		} catch (Exception e) {
			Log.error("Nutiteq SDK: Could not instantiate class: " + name + " error: " + e.getMessage());
		}
		return null;
	}

	@Override
	public void clearTileCaches(boolean preloadCache) {
		RasterTileLayerModuleJNI.RasterTileLayer_clearTileCaches(swigCPtr, this, preloadCache);
	}

	@Override
	public synchronized void delete() {
		if (swigCPtr != 0) {
			// The ownership flag is cleared before the native delete. A second call, such as
			// finalize after an explicit delete, then cannot free the object twice.
			if (swigCMemOwn) {
				swigCMemOwn = false;
				RasterTileLayerModuleJNI.delete_RasterTileLayer(swigCPtr);
			}
			swigCPtr = 0;
		}
		// Runs after this level's address is zeroed, so TileLayer and Layer release their own
		// copies in turn.
		super.delete();
	}

	@Override
	public void finalize() { delete(); }

	public int getFrameNr() {
		return RasterTileLayerModuleJNI.RasterTileLayer_getFrameNr(swigCPtr, this);
	}

	public float getOpacity() {
		return RasterTileLayerModuleJNI.RasterTileLayer_getOpacity(swigCPtr, this);
	}

	public long getTextureCacheCapacity() {
		return RasterTileLayerModuleJNI.RasterTileLayer_getTextureCacheCapacity(swigCPtr, this);
	}

	public TileLoadListener getTileLoadListener() {
		long cPtr = RasterTileLayerModuleJNI.RasterTileLayer_getTileLoadListener(swigCPtr, this);
		// A zero address from native code becomes null. Otherwise the listener is resolved
		// polymorphically, so a Java subclass registered earlier comes back as its own proxy.
		return (cPtr == 0) ? null : TileLoadListener.swigCreatePolymorphicInstance(cPtr, true);
	}

	public boolean isSynchronizedRefresh() {
		return RasterTileLayerModuleJNI.RasterTileLayer_isSynchronizedRefresh(swigCPtr, this);
	}

	public void setFrameNr(int nr) {
		RasterTileLayerModuleJNI.RasterTileLayer_setFrameNr(swigCPtr, this, nr);
	}

	public void setOpacity(float opacity) {
		RasterTileLayerModuleJNI.RasterTileLayer_setOpacity(swigCPtr, this, opacity);
	}

	public void setSynchronizedRefresh(boolean sync) {
		RasterTileLayerModuleJNI.RasterTileLayer_setSynchronizedRefresh(swigCPtr, this, sync);
	}

	public void setTextureCacheCapacity(long capacity) {
		RasterTileLayerModuleJNI.RasterTileLayer_setTextureCacheCapacity(swigCPtr, this, capacity);
	}

	public void setTileLoadListener(TileLoadListener listener) {
		// Passes both the listener's native address (0 for null) and the Java object.
		RasterTileLayerModuleJNI.RasterTileLayer_setTileLoadListener(swigCPtr, this, TileLoadListener.getCPtr(listener), listener);
	}

	@Override
	public String swigGetClassName() {
		return RasterTileLayerModuleJNI.RasterTileLayer_swigGetClassName(swigCPtr, this);
	}

	@Override
	public Object swigGetDirectorObject() {
		return RasterTileLayerModuleJNI.RasterTileLayer_swigGetDirectorObject(swigCPtr, this);
	}

	public RasterTileLayer(TileDataSource dataSource) {
		// The new native layer is owned by this proxy (true), so delete or finalize frees it.
		this(RasterTileLayerModuleJNI.new_RasterTileLayer(TileDataSource.getCPtr(dataSource), dataSource), true);
	}

}
