package org.talsario.geometry;

import java.lang.reflect.Constructor;

import org.talsario.core.MapPos;
import org.talsario.utils.Log;
import org.talsario.wrappedcommons.GeometryVector;

/**
 * A multi geometry object, parameterized by the given geometry objects.
 */
public class MultiGeometry extends Geometry {
  /**
   * Shadows the pointer field in Geometry, and each level clears its own copy.
   */
  public long swigCPtr;

  public MultiGeometry(long cPtr, boolean cMemoryOwn) {
	super(cPtr, cMemoryOwn);
	swigCPtr = cPtr;
  }

  public static long getCPtr(MultiGeometry obj) {
	return (obj == null) ? 0 : obj.swigCPtr;
  }

  /** @Internal */
  public static MultiGeometry swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
	if (cPtr == 0) {
	  return null;
	}
	Object director = MultiGeometryModuleJNI.MultiGeometry_swigGetDirectorObject(cPtr, null);
	if (director != null) {
	  return (MultiGeometry)director;
	}
	String name = MultiGeometryModuleJNI.MultiGeometry_swigGetClassName(cPtr, null);
	MultiGeometry instance = null;
	try {
	  // Only classes in org.talsario.geometry with a (long, boolean) constructor can be built. On
	  // any failure this logs and returns null.
	  Constructor<?> constructor = Class.forName("org.talsario.geometry." + name).getDeclaredConstructor(new Class<?>[] {Long.TYPE, Boolean.TYPE});
	  instance = (MultiGeometry)constructor.newInstance(new Object[] {Long.valueOf(cPtr), Boolean.valueOf(cMemoryOwn)});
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
	// Ownership is dropped before the native delete so repeated calls never free twice.
	// super.delete() then clears the pointer copy held by Geometry.
	if (swigCPtr != 0) {	if (swigCMemOwn) {
		swigCMemOwn = false;
		MultiGeometryModuleJNI.delete_MultiGeometry(swigCPtr);
	  }
	  swigCPtr = 0;
	}
	super.delete();
  }

	
  /**
   * Constructs a multi geometry object.
   * @param geometries The geometry objects.
   */
  public MultiGeometry(GeometryVector geometries) {
	// The vector is passed with its pointer so it stays reachable while the native side reads it.
	// The new wrapper owns the result.
	this(MultiGeometryModuleJNI.new_MultiGeometry(GeometryVector.getCPtr(geometries), geometries), true);
  }

	
  /**
   * Returns the 2D center position of the geometry.
   * 2D center may be a rough approximation and is not guaranteed to be equally distant to geometry borders.
   * @return The 2D center position of the geometry. Format: EPSG3857.
   */
  public MapPos getCenterPos() {
	return new MapPos(MultiGeometryModuleJNI.MultiGeometry_getCenterPos(swigCPtr, this), true);
  }

	
  /**
   * Returns the geometry object with the given index.
   * @param pos The index of the geometry object.
   * @return The geometry object with the given index.
   */
  public Geometry getGeometry(int pos) {
	long cPtr = MultiGeometryModuleJNI.MultiGeometry_getGeometry(swigCPtr, this, pos);
	// A zero pointer yields null. The returned wrapper owns its native object, and pos reaches the
	// native call without any range check here.
	return (cPtr == 0) ? null : Geometry.swigCreatePolymorphicInstance(cPtr, true);
  }

	
  /**
   * Returns the number of contained geometry objects.
   * @return The number of contained geometry objects.
   */
  public int getGeometryCount() {
	return MultiGeometryModuleJNI.MultiGeometry_getGeometryCount(swigCPtr, this);
  }

	/** @Internal */
  public String swigGetClassName() {
    return MultiGeometryModuleJNI.MultiGeometry_swigGetClassName(swigCPtr, this);
  }

  /** @Internal */
  public Object swigGetDirectorObject() {
    return MultiGeometryModuleJNI.MultiGeometry_swigGetDirectorObject(swigCPtr, this);
  }

}
