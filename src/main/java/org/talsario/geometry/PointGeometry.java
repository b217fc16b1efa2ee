package org.talsario.geometry;

import java.lang.reflect.Constructor;

import org.talsario.core.MapPos;
import org.talsario.utils.Log;

/**
 * A 2D point geometry object, parameterized by the given position.
 */
public class PointGeometry extends Geometry {
  /**
   * Shadows the pointer field in Geometry.
   */
  public long swigCPtr;

  public PointGeometry(long cPtr, boolean cMemoryOwn) {
	super(cPtr, cMemoryOwn);
	swigCPtr = cPtr;
  }

  public static long getCPtr(PointGeometry obj) {
	return (obj == null) ? 0 : obj.swigCPtr;
  }

  /** @Internal */
  public static PointGeometry swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
	if (cPtr == 0) {
	  return null;
	}
	Object director = PointGeometryModuleJNI.PointGeometry_swigGetDirectorObject(cPtr, null);
	if (director != null) {
	  return (PointGeometry)director;
	}
	String name = PointGeometryModuleJNI.PointGeometry_swigGetClassName(cPtr, null);
	PointGeometry instance = null;
	try {
	  // Resolved only within this package through a (long, boolean) constructor. Failures are
	  // logged and give null.
	  Constructor<?> constructor = Class.forName("org.talsario.geometry." + name).getDeclaredConstructor(new Class<?>[] {Long.TYPE, Boolean.TYPE});
	  instance = (PointGeometry)constructor.newInstance(new Object[] {Long.valueOf(cPtr), Boolean.valueOf(cMemoryOwn)});
	} catch (Exception e) {
	  Log.error("Nutiteq SDK: Could not instantiate class: " + name + " error: " + e.getMessage());
	}
	return instance;
  }

  /** @Internal */
  @SuppressWarnings("deprecation")
  public void finalize() {
    delete();
  }

  /** @Internal */
  public synchronized void delete() {
	// Ownership is dropped before the native delete, so finalize() after an explicit delete()
	// frees nothing twice. The pointer is zeroed even when not owned.
	if (swigCPtr != 0) {	if (swigCMemOwn) {
		swigCMemOwn = false;
		PointGeometryModuleJNI.delete_PointGeometry(swigCPtr);
	  }
	  swigCPtr = 0;
	}
	super.delete();
  }

	
  /**
   * Constructs a 2D point geometry object.
   * @param pos The 2D position, in EPSG3857 coordinates.
   */
  public PointGeometry(MapPos pos) {
	// The MapPos is passed with its pointer so it stays reachable during the native call. The new
	// wrapper owns the native point.
	this(PointGeometryModuleJNI.new_PointGeometry(MapPos.getCPtr(pos), pos), true);
  }

	
  /**
   * Returns the 2D center position, it is always the position contained in the geometry.
   * @return The 2D center position. Format: EPSG3857.
   */
  public MapPos getCenterPos() {
	// The returned MapPos owns its native value and frees it in its own delete().
	return new MapPos(PointGeometryModuleJNI.PointGeometry_getCenterPos(swigCPtr, this), true);
  }

	
  /**
   * Returns the 2D position of this geometry.
   * @return The 2D position of this geometry. Format: EPSG3857.
   */
  public MapPos getPos() {
	return new MapPos(PointGeometryModuleJNI.PointGeometry_getPos(swigCPtr, this), true);
  }

	/** @Internal */
  public String swigGetClassName() {
    return PointGeometryModuleJNI.PointGeometry_swigGetClassName(swigCPtr, this);
  }

  /** @Internal */
  public Object swigGetDirectorObject() {
    return PointGeometryModuleJNI.PointGeometry_swigGetDirectorObject(swigCPtr, this);
  }

}
