/*
 * Holds a native vector whose elements are MapPos vectors and gives Java list access through
 * MapPosVectorVectorModuleJNI. Elements go in as MapPosVector wrappers and come out as fresh
 * MapPosVector wrappers. Each wrapper, outer or inner, frees only the native address it holds, and
 * only if it owns it.
 */
package org.talsario.wrappedcommons;

public class MapPosVectorVector {
  public long swigCPtr;
  /**
   * When true, delete frees the outer native vector.
   */
  public boolean swigCMemOwn;

  public MapPosVectorVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(MapPosVectorVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void add(MapPosVector x) {
    // The element address comes from MapPosVector.getCPtr, so a null inner vector, or one already
    // deleted, is sent as 0.
    MapPosVectorVectorModuleJNI.MapPosVectorVector_add(swigCPtr, this, MapPosVector.getCPtr(x), x);
  }

  public long capacity() {
    return MapPosVectorVectorModuleJNI.MapPosVectorVector_capacity(swigCPtr, this);
  }

  public void clear() {
    MapPosVectorVectorModuleJNI.MapPosVectorVector_clear(swigCPtr, this);
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        MapPosVectorVectorModuleJNI.delete_MapPosVectorVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }

  public MapPosVector get(int index) {
    // Each call builds a new owning MapPosVector around the returned address, with no zero check.
    // Deleting that wrapper frees its own address, not this outer vector.
    return new MapPosVector(MapPosVectorVectorModuleJNI.MapPosVectorVector_get(swigCPtr, this, index), true);
  }

  public boolean isEmpty() {
    return MapPosVectorVectorModuleJNI.MapPosVectorVector_isEmpty(swigCPtr, this);
  }

  public void reserve(long n) {
    MapPosVectorVectorModuleJNI.MapPosVectorVector_reserve(swigCPtr, this, n);
  }

  public void set(int index, MapPosVector val) {
    MapPosVectorVectorModuleJNI.MapPosVectorVector_set(swigCPtr, this, index, MapPosVector.getCPtr(val), val);
  }

  public long size() {
    return MapPosVectorVectorModuleJNI.MapPosVectorVector_size(swigCPtr, this);
  }

  public MapPosVectorVector() {
    this(MapPosVectorVectorModuleJNI.new_MapPosVectorVector__SWIG_0(), true);
  }

  public MapPosVectorVector(long n) {
    this(MapPosVectorVectorModuleJNI.new_MapPosVectorVector__SWIG_1(n), true);
  }

}
