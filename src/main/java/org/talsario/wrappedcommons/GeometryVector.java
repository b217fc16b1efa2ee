/*
 * Wraps a native vector of Geometry objects held through a JNI address. Each list operation
 * forwards that address and this wrapper to GeometryVectorModuleJNI. The wrapper either owns the
 * native vector, releasing it in delete or on finalization, or only borrows it.
 */
package org.talsario.wrappedcommons;

import org.talsario.geometry.Geometry;

public class GeometryVector {
  public long swigCPtr;
  /**
   * When true, delete frees the native vector. Wrappers built with false only detach from it.
   */
  public boolean swigCMemOwn;

  public GeometryVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(GeometryVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void add(Geometry x) {
    GeometryVectorModuleJNI.GeometryVector_add(swigCPtr, this, Geometry.getCPtr(x), x);
  }

  public long capacity() {
    return GeometryVectorModuleJNI.GeometryVector_capacity(swigCPtr, this);
  }

  public void clear() {
    GeometryVectorModuleJNI.GeometryVector_clear(swigCPtr, this);
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      // Ownership is cleared before the native free, and the method is synchronized, so neither a
      // repeated nor a concurrent call frees the vector twice.
      if (swigCMemOwn) {
        swigCMemOwn = false;
        GeometryVectorModuleJNI.delete_GeometryVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }

  public Geometry get(int index) {
    long cPtr = GeometryVectorModuleJNI.GeometryVector_get(swigCPtr, this, index);
    // A zero address becomes null. Any other address gets a Geometry wrapper chosen by
    // swigCreatePolymorphicInstance, built with ownership set.
    return (cPtr == 0) ? null : Geometry.swigCreatePolymorphicInstance(cPtr, true);
  }

  public boolean isEmpty() {
    return GeometryVectorModuleJNI.GeometryVector_isEmpty(swigCPtr, this);
  }

  public void reserve(long n) {
    GeometryVectorModuleJNI.GeometryVector_reserve(swigCPtr, this, n);
  }

  public void set(int index, Geometry val) {
    GeometryVectorModuleJNI.GeometryVector_set(swigCPtr, this, index, Geometry.getCPtr(val), val);
  }

  public long size() {
    return GeometryVectorModuleJNI.GeometryVector_size(swigCPtr, this);
  }

  public GeometryVector() {
    this(GeometryVectorModuleJNI.new_GeometryVector__SWIG_0(), true);
  }

  public GeometryVector(long n) {
    this(GeometryVectorModuleJNI.new_GeometryVector__SWIG_1(n), true);
  }

}
