/*
 * Callback object for tile loading that Java code can subclass. The default constructor creates a
 * native listener and connects it back to this Java object. Native code then reaches the
 * overridden onVisibleTilesLoaded and onPreloadingTilesLoaded through the static dispatch methods
 * in TileLoadListenerModuleJNI. The ownership flag decides whether delete frees the native object,
 * and the take and release methods keep that flag in step with the native side.
 */
package org.talsario.layers;

import org.talsario.utils.Log;

public class TileLoadListener {
	public long swigCPtr;
	/**
	 * When true, delete frees the native object. The ownership methods and swigDirectorDisconnect
	 * change it.
	 */
	public boolean swigCMemOwn;

	public TileLoadListener(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	public static long getCPtr(TileLoadListener obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	public static TileLoadListener swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
		if (cPtr == 0)
			return null;
		Object proxy = TileLoadListenerModuleJNI.TileLoadListener_swigGetDirectorObject(cPtr, null);
		if (proxy != null)
			return (TileLoadListener)proxy;
		String name = TileLoadListenerModuleJNI.TileLoadListener_swigGetClassName(cPtr, null);
		try {
			Class<?> cls = Class.forName("org.talsario.layers." + name);
			return (TileLoadListener)cls.getDeclaredConstructor(new Class<?>[] { long.class, boolean.class }).newInstance(new Object[] { cPtr, cMemoryOwn });
		} catch (Exception e) {
			Log.error("Nutiteq SDK: Could not instantiate class: " + name + " error: " + e.getMessage());
		}
		return null;
	}

	public synchronized void delete() {
		if (swigCPtr != 0) {
			// Clearing the flag before the native delete prevents a double free when finalize
			// follows an explicit delete.
			if (swigCMemOwn) {
				swigCMemOwn = false;
				TileLoadListenerModuleJNI.delete_TileLoadListener(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	@Override
	public void finalize() { delete(); }

	public void onPreloadingTilesLoaded() {
		// An exact TileLoadListener instance calls the virtual native method. A Java subclass
		// calls the explicit base version instead, so super.onPreloadingTilesLoaded() inside an
		// override runs the native default and does not dispatch back into the override.
		if (getClass() == TileLoadListener.class) TileLoadListenerModuleJNI.TileLoadListener_onPreloadingTilesLoaded(swigCPtr, this); else TileLoadListenerModuleJNI.TileLoadListener_onPreloadingTilesLoadedSwigExplicitTileLoadListener(swigCPtr, this);
	}

	public void onVisibleTilesLoaded() {
		// The same dispatch choice as onPreloadingTilesLoaded, for visible tiles.
		if (getClass() == TileLoadListener.class) TileLoadListenerModuleJNI.TileLoadListener_onVisibleTilesLoaded(swigCPtr, this); else TileLoadListenerModuleJNI.TileLoadListener_onVisibleTilesLoadedSwigExplicitTileLoadListener(swigCPtr, this);
	}

	public void swigDirectorDisconnect() {
		// Ownership is dropped first, so delete only zeroes the address and leaves the native
		// object alive.
		swigCMemOwn = false;
		delete();
	}

	public String swigGetClassName() {
		return TileLoadListenerModuleJNI.TileLoadListener_swigGetClassName(swigCPtr, this);
	}

	public Object swigGetDirectorObject() {
		return TileLoadListenerModuleJNI.TileLoadListener_swigGetDirectorObject(swigCPtr, this);
	}

	public void swigReleaseOwnership() {
		swigCMemOwn = false;
		// The native side is told as well, so both sides agree on which one frees the object.
		TileLoadListenerModuleJNI.TileLoadListener_change_ownership(this, swigCPtr, false);
	}

	public void swigTakeOwnership() {
		swigCMemOwn = true;
		TileLoadListenerModuleJNI.TileLoadListener_change_ownership(this, swigCPtr, true);
	}

	public TileLoadListener() {
		this(TileLoadListenerModuleJNI.new_TileLoadListener(), true);
		// Runs after this(...) has stored the new address, passing that address, the ownership
		// flag and true for the weak_global argument.
		TileLoadListenerModuleJNI.TileLoadListener_director_connect(this, swigCPtr, swigCMemOwn, true);
	}

}
