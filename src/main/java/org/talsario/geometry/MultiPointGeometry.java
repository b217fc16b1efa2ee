package org.talsario.geometry;

import java.lang.reflect.Constructor;

import org.talsario.utils.Log;
import org.talsario.wrappedcommons.PointGeometryVector;

/**
 * A multi point geometry, parameterized by the given points.
 */
public class MultiPointGeometry extends MultiGeometry {
  public long swigCPtr;

  public MultiPointGeometry(long cPtr, boolean cMemoryOwn) {
	super(cPtr, cMemoryOwn);
	swigCPtr = cPtr;
  }

  public static long getCPtr(MultiPointGeometry obj) {
	return (obj == null) ? 0 : obj.swigCPtr;
  }

  /** @Internal */
  public static MultiPointGeometry swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
	if (cPtr == 0) {
	  return null;
	}
	// An existing director object is returned in place of a new wrapper.
	Object director = MultiPointGeometryModuleJNI.MultiPointGeometry_swigGetDirectorObject(cPtr, null);
	if (director != null) {
	  return (MultiPointGeometry)director;
	}
	String name = MultiPointGeometryModuleJNI.MultiPointGeometry_swigGetClassName(cPtr, null);
	MultiPointGeometry instance = null;
	try {
	  Constructor<?> constructor = Class.forName("org.talsario.geometry." + name).getDeclaredConstructor(new Class<?>[] {Long.TYPE, Boolean.TYPE});
	  instance = (MultiPointGeometry)constructor.newInstance(new Object[] {Long.valueOf(cPtr), Boolean.valueOf(cMemoryOwn)});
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
	// Ownership is cleared before the native delete, so finalize() after an explicit delete()
	// frees nothing twice.
	if (swigCPtr != 0) {	if (swigCMemOwn) {
		swigCMemOwn = false;
		MultiPointGeometryModuleJNI.delete_MultiPointGeometry(swigCPtr);
	  }
	  swigCPtr = 0;
	}
	super.delete();
  }

	
  /**
   * Constructs a multi point geometry object.
   * @param geometries The point objects.
   */
  public MultiPointGeometry(PointGeometryVector geometries) {
	// The vector stays reachable through this argument while the native call reads it. The new
	// wrapper owns the result.
	this(MultiPointGeometryModuleJNI.new_MultiPointGeometry(PointGeometryVector.getCPtr(geometries), geometries), true);
  }

	/** @Internal */
  public String swigGetClassName() {
    return MultiPointGeometryModuleJNI.MultiPointGeometry_swigGetClassName(swigCPtr, this);
  }

  /** @Internal */
  public Object swigGetDirectorObject() {
    return MultiPointGeometryModuleJNI.MultiPointGeometry_swigGetDirectorObject(swigCPtr, this);
  }

	
  /**
   * Returns the point geometry object with the given index.
   * @param pos The index of the geometry object.
   * @return The point geometry object with the given index.
   */
  public PointGeometry getGeometry(int pos) {
	// Narrows the return type to PointGeometry. A zero pointer gives null, and the wrapper made by
	// the PointGeometry factory owns the element.
	long cPtr = MultiPointGeometryModuleJNI.MultiPointGeometry_getGeometry(swigCPtr, this, pos);
	return (cPtr == 0) ? null : PointGeometry.swigCreatePolymorphicInstance(cPtr, true);
  }

}
