package org.talsario.geometry;

import java.lang.reflect.Constructor;

import org.talsario.core.MapPos;
import org.talsario.utils.Log;
import org.talsario.wrappedcommons.MapPosVector;
import org.talsario.wrappedcommons.MapPosVectorVector;

/**
 * A 2D polygon geometry object, parameterized by the given vertices representing outer border ring and optional inner hole rings.
 */
public class PolygonGeometry extends Geometry {
  /**
   * Shadows the pointer field in Geometry. Each level keeps and clears its own copy.
   */
  public long swigCPtr;

  public PolygonGeometry(long cPtr, boolean cMemoryOwn) {
	super(cPtr, cMemoryOwn);
	swigCPtr = cPtr;
  }

  public static long getCPtr(PolygonGeometry obj) {
	return (obj == null) ? 0 : obj.swigCPtr;
  }

  /** @Internal */
  public static PolygonGeometry swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
	if (cPtr == 0) {
	  return null;
	}
	// An existing director object is returned instead of building a new wrapper.
	Object director = PolygonGeometryModuleJNI.PolygonGeometry_swigGetDirectorObject(cPtr, null);
	if (director != null) {
	  return (PolygonGeometry)director;
	}
	String name = PolygonGeometryModuleJNI.PolygonGeometry_swigGetClassName(cPtr, null);
	PolygonGeometry instance = null;
	try {
	  // The native class name is resolved only in org.talsario.geometry and needs a (long, boolean)
	  // constructor. Any failure, including a failing cast, is logged and null is returned.
	  Constructor<?> constructor = Class.forName("org.talsario.geometry." + name).getDeclaredConstructor(new Class<?>[] {Long.TYPE, Boolean.TYPE});
	  instance = (PolygonGeometry)constructor.newInstance(new Object[] {Long.valueOf(cPtr), Boolean.valueOf(cMemoryOwn)});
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
	// thread never frees twice. The pointer is zeroed even when not owned, and super.delete() then
	// clears the copy held by Geometry.
	if (swigCPtr != 0) {	if (swigCMemOwn) {
		swigCMemOwn = false;
		PolygonGeometryModuleJNI.delete_PolygonGeometry(swigCPtr);
	  }
	  swigCPtr = 0;
	}
	super.delete();
  }

	
  /**
   * Constructs a 2D polygon geometry object.
   * @param poses A sequence of 2D map positions, in EPSG3857 coordinates, representing the border ring.
   */
  public PolygonGeometry(MapPosVector poses) {
	// Builds a polygon from the border ring alone, with no holes.
	this(PolygonGeometryModuleJNI.new_PolygonGeometry__SWIG_0(MapPosVector.getCPtr(poses), poses), true);
  }

	
  /**
   * Constructs a 2D polygon geometry object.
   * @param poses A sequence of 2D map positions, in EPSG3857 coordinates, representing the border ring.
   * @param holes A sequence of sequences of 2D map positions, in EPSG3857 coordinates, representing the inner hole rings.
   */
  public PolygonGeometry(MapPosVector poses, MapPosVectorVector holes) {
	// Both vectors are passed with their pointers so they stay reachable while the native side
	// reads them.
	this(PolygonGeometryModuleJNI.new_PolygonGeometry__SWIG_1(MapPosVector.getCPtr(poses), poses, MapPosVectorVector.getCPtr(holes), holes), true);
  }

	
  /**
   * Constructs a 2D polygon geometry object.
   * @param rings A sequence of rings, where the first ring is the border ring and all other rings are inner holes.
   */
  public PolygonGeometry(MapPosVectorVector rings) {
	// All three constructors hand ownership of the new native polygon to this wrapper, so delete()
	// or finalize() frees it.
	this(PolygonGeometryModuleJNI.new_PolygonGeometry__SWIG_2(MapPosVectorVector.getCPtr(rings), rings), true);
  }

	
  /**
   * Returns the 2D center position of the geometry.
   * 2D center may be a rough approximation and is not guaranteed to be equally distant to geometry borders.
   * @return The 2D center position of the geometry. Format: EPSG3857.
   */
  public MapPos getCenterPos() {
	return new MapPos(PolygonGeometryModuleJNI.PolygonGeometry_getCenterPos(swigCPtr, this), true);
  }

	
  /**
   * Returns a sequence of holes.
   * Hole is a sequence of 2D map positions, in EPSG3857 coordinates, representing inner hole ring.
   * @return A sequence of holes that define the inner hole rings.
   */
  public MapPosVectorVector getHoles() {
	// Each getter returns a new wrapper that owns its native result and frees it in its own
	// delete().
	return new MapPosVectorVector(PolygonGeometryModuleJNI.PolygonGeometry_getHoles(swigCPtr, this), true);
  }

	
  /**
   * Returns the 2D map positions of this polygon. Does not return any holes.
   * @return The 2D map positions that define this polygon, without any holes. Format: EPSG3857.
   */
  public MapPosVector getPoses() {
	return new MapPosVector(PolygonGeometryModuleJNI.PolygonGeometry_getPoses(swigCPtr, this), true);
  }

	
  /**
   * Returns a sequence of rings, including border ring and holes.
   * Each ring is a sequence of 2D map positions, in EPSG3857 coordinates.
   * @return A sequence of rings. The first ring is the border ring, other are holes.
   */
  public MapPosVectorVector getRings() {
	return new MapPosVectorVector(PolygonGeometryModuleJNI.PolygonGeometry_getRings(swigCPtr, this), true);
  }

	/** @Internal */
  public String swigGetClassName() {
    return PolygonGeometryModuleJNI.PolygonGeometry_swigGetClassName(swigCPtr, this);
  }

  /** @Internal */
  public Object swigGetDirectorObject() {
    return PolygonGeometryModuleJNI.PolygonGeometry_swigGetDirectorObject(swigCPtr, this);
  }

}
