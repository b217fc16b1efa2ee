/*
 * Proxy for a native vector tile layer that draws animated frames, built from a tile data source
 * and a TorqueTileDecoder. Its frame count and current frame methods forward to
 * TorqueTileLayerModuleJNI with this level's address. delete first frees the native object if this
 * proxy owns it, then chains through VectorTileLayer, so every level zeroes its own copy.
 */
package org.talsario.layers;

import org.talsario.datasources.TileDataSource;
import org.talsario.utils.Log;
import org.talsario.vectortiles.TorqueTileDecoder;

public class TorqueTileLayer extends VectorTileLayer {
	/**
	 * This level's copy of the native address. It is zeroed by delete independently of the
	 * superclass copies.
	 */
	public long swigCPtr;

	public TorqueTileLayer(long cPtr, boolean cMemoryOwn) {
		super(cPtr, cMemoryOwn);
		swigCPtr = cPtr;
	}

	public static long getCPtr(TorqueTileLayer obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	/**
	 * Resolves an address to a Java proxy: an existing Java proxy first, then a class found by the
	 * native class name, otherwise null after logging the failure.
	 */
	public static TorqueTileLayer swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
		if (cPtr == 0)
			return null;
		Object proxy = TorqueTileLayerModuleJNI.TorqueTileLayer_swigGetDirectorObject(cPtr, null);
		if (proxy != null)
			return (TorqueTileLayer)proxy;
		String name = TorqueTileLayerModuleJNI.TorqueTileLayer_swigGetClassName(cPtr, null);
		try {
			Class<?> cls = Class.forName("org.talsario.layers." + name);
			return (TorqueTileLayer)cls.getDeclaredConstructor(new Class<?>[] { long.class, boolean.class }).newInstance(new Object[] { cPtr, cMemoryOwn });
		} catch (Exception e) {
			Log.error("Nutiteq SDK: Could not instantiate class: " + name + " error: " + e.getMessage());
		}
		return null;
	}

	@Override
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				TorqueTileLayerModuleJNI.delete_TorqueTileLayer(swigCPtr);
			}
			swigCPtr = 0;
		}
		super.delete();
	}

	@Override
	public void finalize() { delete(); }

	/**
	 * Read from native code on each call, so the value is never cached in Java.
	 */
	public int getFrameCount() {
		return TorqueTileLayerModuleJNI.TorqueTileLayer_getFrameCount(swigCPtr, this);
	}

	public int getFrameNr() {
		return TorqueTileLayerModuleJNI.TorqueTileLayer_getFrameNr(swigCPtr, this);
	}

	public void setFrameNr(int nr) {
		// The frame number goes to native code unchanged. No range check is made in Java.
		TorqueTileLayerModuleJNI.TorqueTileLayer_setFrameNr(swigCPtr, this, nr);
	}

	@Override
	public String swigGetClassName() {
		return TorqueTileLayerModuleJNI.TorqueTileLayer_swigGetClassName(swigCPtr, this);
	}

	@Override
	public Object swigGetDirectorObject() {
		return TorqueTileLayerModuleJNI.TorqueTileLayer_swigGetDirectorObject(swigCPtr, this);
	}

	public TorqueTileLayer(TileDataSource dataSource, TorqueTileDecoder tileDecoder) {
		// Both arguments are passed as address and object pair, with 0 for null. The returned
		// native layer is owned by the new proxy.
		this(TorqueTileLayerModuleJNI.new_TorqueTileLayer(TileDataSource.getCPtr(dataSource), dataSource, TorqueTileDecoder.getCPtr(tileDecoder), tileDecoder), true);
	}

}
