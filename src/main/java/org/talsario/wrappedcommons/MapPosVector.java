/*
 * Wraps a native vector of MapPos values through MapPosVectorModuleJNI, keeping the native address
 * and an ownership flag. The list methods forward the address and this wrapper. delete releases an
 * owned vector exactly once, and finalization calls delete as a fallback.
 */
package org.talsario.wrappedcommons;

import org.talsario.core.MapPos;

public class MapPosVector {
  public long swigCPtr;
  public boolean swigCMemOwn;

  public MapPosVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(MapPosVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void add(MapPos x) {
    MapPosVectorModuleJNI.MapPosVector_add(swigCPtr, this, MapPos.getCPtr(x), x);
  }

  public long capacity() {
    return MapPosVectorModuleJNI.MapPosVector_capacity(swigCPtr, this);
  }

  public void clear() {
    MapPosVectorModuleJNI.MapPosVector_clear(swigCPtr, this);
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        MapPosVectorModuleJNI.delete_MapPosVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }

  public MapPos get(int index) {
    // No null check is made here: the returned address always becomes a new owning MapPos wrapper.
    return new MapPos(MapPosVectorModuleJNI.MapPosVector_get(swigCPtr, this, index), true);
  }

  public boolean isEmpty() {
    return MapPosVectorModuleJNI.MapPosVector_isEmpty(swigCPtr, this);
  }

  public void reserve(long n) {
    MapPosVectorModuleJNI.MapPosVector_reserve(swigCPtr, this, n);
  }

  public void set(int index, MapPos val) {
    MapPosVectorModuleJNI.MapPosVector_set(swigCPtr, this, index, MapPos.getCPtr(val), val);
  }

  public long size() {
    return MapPosVectorModuleJNI.MapPosVector_size(swigCPtr, this);
  }

  public MapPosVector() {
    this(MapPosVectorModuleJNI.new_MapPosVector__SWIG_0(), true);
  }

  /**
   * n is passed unchanged to the native constructor, and the new wrapper owns the result.
   */
  public MapPosVector(long n) {
    this(MapPosVectorModuleJNI.new_MapPosVector__SWIG_1(n), true);
  }

}
