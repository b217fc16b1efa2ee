/*
 * Proxy for a native layer that draws vector data taken from a VectorDataSource. The data source
 * accessor and the update-in-progress check forward to VectorLayerModuleJNI with this level's
 * address. Construction, polymorphic lookup and delete follow the same shared pattern: delete
 * frees the native object only while this proxy owns it, then chains up to Layer.
 */
package org.talsario.layers;

import org.talsario.datasources.VectorDataSource;
import org.talsario.utils.Log;

public class VectorLayer extends Layer {
	public long swigCPtr;

	public VectorLayer(long cPtr, boolean cMemoryOwn) {
		super(cPtr, cMemoryOwn);
		swigCPtr = cPtr;
	}

	public static long getCPtr(VectorLayer obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	/**
	 * Returns null for address 0, then an existing Java proxy, then a reflectively created class
	 * named after the native class; any reflection failure is logged and gives null.
	 */
	public static VectorLayer swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
		if (cPtr == 0)
			return null;
		Object proxy = VectorLayerModuleJNI.VectorLayer_swigGetDirectorObject(cPtr, null);
		if (proxy != null)
			return (VectorLayer)proxy;
		String name = VectorLayerModuleJNI.VectorLayer_swigGetClassName(cPtr, null);
		try {
			Class<?> cls = Class.forName("org.talsario.layers." + name);
			return (VectorLayer)cls.getDeclaredConstructor(new Class<?>[] { long.class, boolean.class }).newInstance(new Object[] { cPtr, cMemoryOwn });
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
				// Runs only while this proxy owns the native object, and the flag is cleared first
				// to prevent a second free.
				VectorLayerModuleJNI.delete_VectorLayer(swigCPtr);
			}
			swigCPtr = 0;
		}
		super.delete();
	}

	@Override
	public void finalize() { delete(); }

	public VectorDataSource getDataSource() {
		long cPtr = VectorLayerModuleJNI.VectorLayer_getDataSource(swigCPtr, this);
		// A zero address gives null. Otherwise the polymorphic factory returns the most specific
		// data source proxy.
		return (cPtr == 0) ? null : VectorDataSource.swigCreatePolymorphicInstance(cPtr, true);
	}

	@Override
	public boolean isUpdateInProgress() {
		// Overrides Layer's check with this class's own native entry point.
		return VectorLayerModuleJNI.VectorLayer_isUpdateInProgress(swigCPtr, this);
	}

	@Override
	public String swigGetClassName() {
		return VectorLayerModuleJNI.VectorLayer_swigGetClassName(swigCPtr, this);
	}

	@Override
	public Object swigGetDirectorObject() {
		return VectorLayerModuleJNI.VectorLayer_swigGetDirectorObject(swigCPtr, this);
	}

	public VectorLayer(VectorDataSource dataSource) {
		// Creates a native layer around the data source (address 0 for null), owned by the new
		// proxy.
		this(VectorLayerModuleJNI.new_VectorLayer(VectorDataSource.getCPtr(dataSource), dataSource), true);
	}

}
