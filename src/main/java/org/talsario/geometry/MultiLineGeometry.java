package org.talsario.geometry;

import java.lang.reflect.Constructor;

import org.talsario.utils.Log;
import org.talsario.wrappedcommons.LineGeometryVector;

/**
 * A multi line geometry, parameterized by the given lines.
 */
public class MultiLineGeometry extends MultiGeometry {
  /**
   * Shadows the field in MultiGeometry and Geometry. delete() clears this copy first, and each
   * superclass then clears its own.
   */
  public long swigCPtr;

  public MultiLineGeometry(long cPtr, boolean cMemoryOwn) {
	super(cPtr, cMemoryOwn);
	swigCPtr = cPtr;
  }

  public static long getCPtr(MultiLineGeometry obj) {
	return (obj == null) ? 0 : obj.swigCPtr;
  }

  /** @Internal */
  public static MultiLineGeometry swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
	if (cPtr == 0) {
	  return null;
	}
	Object director = MultiLineGeometryModuleJNI.MultiLineGeometry_swigGetDirectorObject(cPtr, null);
	if (director != null) {
	  return (MultiLineGeometry)director;
	}
	String name = MultiLineGeometryModuleJNI.MultiLineGeometry_swigGetClassName(cPtr, null);
	MultiLineGeometry instance = null;
	try {
	  Constructor<?> constructor = Class.forName("org.talsario.geometry." + name).getDeclaredConstructor(new Class<?>[] {Long.TYPE, Boolean.TYPE});
	  // A class that is not a MultiLineGeometry fails the cast. That failure is logged and null is
	  // returned.
	  instance = (MultiLineGeometry)constructor.newInstance(new Object[] {Long.valueOf(cPtr), Boolean.valueOf(cMemoryOwn)});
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
	if (swigCPtr != 0) {	if (swigCMemOwn) {
		swigCMemOwn = false;
		MultiLineGeometryModuleJNI.delete_MultiLineGeometry(swigCPtr);
	  }
	  swigCPtr = 0;
	}
	super.delete();
  }

	
  /**
   * Constructs a multi line geometry object.
   * @param geometries The line geometry objects.
   */
  public MultiLineGeometry(LineGeometryVector geometries) {
	// The vector is passed with its pointer so it stays reachable during the native call.
	this(MultiLineGeometryModuleJNI.new_MultiLineGeometry(LineGeometryVector.getCPtr(geometries), geometries), true);
  }

	/** @Internal */
  public String swigGetClassName() {
    return MultiLineGeometryModuleJNI.MultiLineGeometry_swigGetClassName(swigCPtr, this);
  }

  /** @Internal */
  public Object swigGetDirectorObject() {
    return MultiLineGeometryModuleJNI.MultiLineGeometry_swigGetDirectorObject(swigCPtr, this);
  }

	
  /**
   * Returns the line geometry object with the given index.
   * @param pos The index of the geometry object.
   * @return The line geometry object with the given index.
   */
  public LineGeometry getGeometry(int pos) {
	// Narrows the return type to LineGeometry. The element is wrapped through the LineGeometry
	// factory, so a zero pointer gives null and the wrapper owns its object.
	long cPtr = MultiLineGeometryModuleJNI.MultiLineGeometry_getGeometry(swigCPtr, this, pos);
	return (cPtr == 0) ? null : LineGeometry.swigCreatePolymorphicInstance(cPtr, true);
  }

}
