/*
 * Holds the native entry points for TileLoadListener, plus two static Java methods that native
 * code calls back into. The static initializer runs swig_module_init once, when the class is first
 * loaded and before any of its native methods can be used. The callback methods call the
 * listener's instance methods, so Java overrides run when native code reports that tiles have
 * loaded.
 */
package org.talsario.layers;

public class TileLoadListenerModuleJNI {
	static {
		swig_module_init();
	}
	/**
	 * Upcall target for native code. Virtual dispatch on obj reaches a subclass override if there
	 * is one.
	 */
	public static void SwigDirector_TileLoadListener_onPreloadingTilesLoaded(TileLoadListener obj) {
		obj.onPreloadingTilesLoaded();
	}
	/**
	 * Upcall target for native code: dispatches the visible-tiles event to the Java object, the
	 * same way as the preloading callback.
	 */
	public static void SwigDirector_TileLoadListener_onVisibleTilesLoaded(TileLoadListener obj) {
		obj.onVisibleTilesLoaded();
	}
	/**
	 * The boolean argument tells native code whether Java now owns the native object (true) or
	 * gives it up (false).
	 */
	public static final native void TileLoadListener_change_ownership(TileLoadListener obj, long cPtr, boolean take_or_release);
	public static final native void TileLoadListener_director_connect(TileLoadListener obj, long cPtr, boolean mem_own, boolean weak_global);
	public static final native void TileLoadListener_onPreloadingTilesLoaded(long cPtr, TileLoadListener obj);
	/**
	 * The explicit variant runs the native base implementation; TileLoadListener calls it for
	 * subclass instances.
	 */
	public static final native void TileLoadListener_onPreloadingTilesLoadedSwigExplicitTileLoadListener(long cPtr, TileLoadListener obj);
	public static final native void TileLoadListener_onVisibleTilesLoaded(long cPtr, TileLoadListener obj);
	public static final native void TileLoadListener_onVisibleTilesLoadedSwigExplicitTileLoadListener(long cPtr, TileLoadListener obj);
	public static final native String TileLoadListener_swigGetClassName(long cPtr, TileLoadListener obj);
	public static final native Object TileLoadListener_swigGetDirectorObject(long cPtr, TileLoadListener obj);
	public static final native void delete_TileLoadListener(long cPtr);
	public static final native long new_TileLoadListener();
	public static final native void swig_module_init();
}
