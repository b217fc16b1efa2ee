package org.talsario.geometry;

import java.lang.reflect.Constructor;

import org.talsario.utils.Log;
import org.talsario.wrappedcommons.PolygonGeometryVector;

/**
 * A multi polygon geometry, parameterized by the given polygons.
 */
public class MultiPolygonGeometry extends MultiGeometry {
  /**
   * Shadows the field in MultiGeometry and Geometry.
   */
  public long swigCPtr;

  public MultiPolygonGeometry(long cPtr, boolean cMemoryOwn) {
	super(cPtr, cMemoryOwn);
	swigCPtr = cPtr;
  }

  public static long getCPtr(MultiPolygonGeometry obj) {
	return (obj == null) ? 0 : obj.swigCPtr;
  }

  /** @Internal */
  public static MultiPolygonGeometry swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
	if (cPtr == 0) {
	  return null;
	}
	Object director = MultiPolygonGeometryModuleJNI.MultiPolygonGeometry_swigGetDirectorObject(cPtr, null);
	if (director != null) {
	  return (MultiPolygonGeometry)director;
	}
	String name = MultiPolygonGeometryModuleJNI.MultiPolygonGeometry_swigGetClassName(cPtr, null);
	MultiPolygonGeometry instance = null;
	try {
	  Constructor<?> constructor = Class.forName("org.talsario.geometry." + name).getDeclaredConstructor(new Class<?>[] {Long.TYPE, Boolean.TYPE});
	  // A failed lookup, constructor call or cast is logged, and null is returned.
	  instance = (MultiPolygonGeometry)constructor.newInstance(new Object[] {Long.valueOf(cPtr), Boolean.valueOf(cMemoryOwn)});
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
	// Ownership is cleared before the native delete, so a repeated or concurrent delete() never
	// frees twice.
	if (swigCPtr != 0) {	if (swigCMemOwn) {
		swigCMemOwn = false;
		MultiPolygonGeometryModuleJNI.delete_MultiPolygonGeometry(swigCPtr);
	  }
	  swigCPtr = 0;
	}
	super.delete();
  }

	
  /**
   * Constructs a multi polygon geometry object.
   * @param geometries The polygon objects.
   */
  public MultiPolygonGeometry(PolygonGeometryVector geometries) {
	// The vector is passed with its pointer so it stays reachable during the native call. The new
	// wrapper owns the result.
	this(MultiPolygonGeometryModuleJNI.new_MultiPolygonGeometry(PolygonGeometryVector.getCPtr(geometries), geometries), true);
  }

	/** @Internal */
  public String swigGetClassName() {
    return MultiPolygonGeometryModuleJNI.MultiPolygonGeometry_swigGetClassName(swigCPtr, this);
  }

  /** @Internal */
  public Object swigGetDirectorObject() {
    return MultiPolygonGeometryModuleJNI.MultiPolygonGeometry_swigGetDirectorObject(swigCPtr, this);
  }

	
  /**
   * Returns the polygon geometry object with the given index.
   * @param pos The index of the geometry object.
   * @return The polygon geometry object with the given index.
   */
  public PolygonGeometry getGeometry(int pos) {
	// Narrows the return type to PolygonGeometry. A zero pointer gives null, and the wrapper made
	// by the PolygonGeometry factory owns the element.
	long cPtr = MultiPolygonGeometryModuleJNI.MultiPolygonGeometry_getGeometry(swigCPtr, this, pos);
	return (cPtr == 0) ? null : PolygonGeometry.swigCreatePolymorphicInstance(cPtr, true);
  }

}
