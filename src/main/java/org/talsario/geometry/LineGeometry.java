package org.talsario.geometry;

import java.lang.reflect.Constructor;

import org.talsario.core.MapPos;
import org.talsario.utils.Log;
import org.talsario.wrappedcommons.MapPosVector;

/**
 * A 2D lineal geometry object (a connected sequence of segments), parameterized by the given vertices.
 */
public class LineGeometry extends Geometry {
  /**
   * Shadows the pointer field in Geometry. Each class in the chain keeps its own copy and clears
   * it in its own delete().
   */
  public long swigCPtr;

  public LineGeometry(long cPtr, boolean cMemoryOwn) {
	super(cPtr, cMemoryOwn);
	swigCPtr = cPtr;
  }

  public static long getCPtr(LineGeometry obj) {
	return (obj == null) ? 0 : obj.swigCPtr;
  }

  /** @Internal */
  public static LineGeometry swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
	if (cPtr == 0) {
	  return null;
	}
	// A non-null director object is returned as the wrapper, and no new one is built.
	Object director = LineGeometryModuleJNI.LineGeometry_swigGetDirectorObject(cPtr, null);
	if (director != null) {
	  return (LineGeometry)director;
	}
	String name = LineGeometryModuleJNI.LineGeometry_swigGetClassName(cPtr, null);
	LineGeometry instance = null;
	try {
	  // The class name is looked up only in this package and needs a (long, boolean) constructor.
	  // Any failure, including a failing cast, is logged and null is returned.
	  Constructor<?> constructor = Class.forName("org.talsario.geometry." + name).getDeclaredConstructor(new Class<?>[] {Long.TYPE, Boolean.TYPE});
	  instance = (LineGeometry)constructor.newInstance(new Object[] {Long.valueOf(cPtr), Boolean.valueOf(cMemoryOwn)});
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
	// Ownership is cleared before the native delete, so a second call from finalize() or another
	// thread never frees the object twice. The pointer is zeroed even when this wrapper does not
	// own it.
	if (swigCPtr != 0) {	if (swigCMemOwn) {
		swigCMemOwn = false;
		LineGeometryModuleJNI.delete_LineGeometry(swigCPtr);
	  }
	  swigCPtr = 0;
	}
	super.delete();
  }

	
  /**
   * Constructs a 2D lineal geometry object (a connected sequence of segments).
   * @param poses A sequence of 2D map positions, in EPSG3857 coordinates.
   */
  public LineGeometry(MapPosVector poses) {
	// The vector is passed with its pointer so it stays reachable during the native call. The new
	// wrapper owns the native object.
	this(LineGeometryModuleJNI.new_LineGeometry(MapPosVector.getCPtr(poses), poses), true);
  }

	
  /**
   * Returns the 2D center position of the geometry.
   * 2D center may be a rough approximation and is not guaranteed to be equally distant to geometry borders.
   * @return The 2D center position of the geometry. Format: EPSG3857.
   */
  public MapPos getCenterPos() {
	return new MapPos(LineGeometryModuleJNI.LineGeometry_getCenterPos(swigCPtr, this), true);
  }

	
  /**
   * Returns the 2D map positions of this line.
   * @return The 2D map positions that define this line. Format: EPSG3857.
   */
  public MapPosVector getPoses() {
	return new MapPosVector(LineGeometryModuleJNI.LineGeometry_getPoses(swigCPtr, this), true);
  }

	/** @Internal */
  public String swigGetClassName() {
    return LineGeometryModuleJNI.LineGeometry_swigGetClassName(swigCPtr, this);
  }

  /** @Internal */
  public Object swigGetDirectorObject() {
    return LineGeometryModuleJNI.LineGeometry_swigGetDirectorObject(swigCPtr, this);
  }

}
