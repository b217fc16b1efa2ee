/*
 * Provides a Java list over a native vector of PolygonGeometry objects. Each call, add, get, set,
 * size, capacity, reserve, isEmpty or clear, passes swigCPtr and this wrapper to
 * PolygonGeometryVectorModuleJNI. Lifetime runs from a constructor to a single effective delete,
 * after which swigCPtr stays zero; finalize calls delete as a fallback.
 */
package org.talsario.wrappedcommons;

import org.talsario.geometry.PolygonGeometry;

public class PolygonGeometryVector {
  public long swigCPtr;
  public boolean swigCMemOwn;

  public PolygonGeometryVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    // The flag is stored before the address, and delete reads both under the wrapper's lock.
    swigCPtr = cPtr;
  }

  public static long getCPtr(PolygonGeometryVector obj) {
    // A null wrapper maps to 0, so other wrappers can pass an absent vector without a null check.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void add(PolygonGeometry x) {
    PolygonGeometryVectorModuleJNI.PolygonGeometryVector_add(swigCPtr, this, PolygonGeometry.getCPtr(x), x);
  }

  public long capacity() {
    return PolygonGeometryVectorModuleJNI.PolygonGeometryVector_capacity(swigCPtr, this);
  }

  public void clear() {
    PolygonGeometryVectorModuleJNI.PolygonGeometryVector_clear(swigCPtr, this);
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // The flag is cleared before the native free, so a second call cannot reach the free
        // again.
        swigCMemOwn = false;
        PolygonGeometryVectorModuleJNI.delete_PolygonGeometryVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }

  public PolygonGeometry get(int index) {
    long cPtr = PolygonGeometryVectorModuleJNI.PolygonGeometryVector_get(swigCPtr, this, index);
    // Zero gives null. Any other address is wrapped polymorphically with ownership set.
    return (cPtr == 0) ? null : PolygonGeometry.swigCreatePolymorphicInstance(cPtr, true);
  }

  public boolean isEmpty() {
    return PolygonGeometryVectorModuleJNI.PolygonGeometryVector_isEmpty(swigCPtr, this);
  }

  public void reserve(long n) {
    PolygonGeometryVectorModuleJNI.PolygonGeometryVector_reserve(swigCPtr, this, n);
  }

  public void set(int index, PolygonGeometry val) {
    PolygonGeometryVectorModuleJNI.PolygonGeometryVector_set(swigCPtr, this, index, PolygonGeometry.getCPtr(val), val);
  }

  public long size() {
    return PolygonGeometryVectorModuleJNI.PolygonGeometryVector_size(swigCPtr, this);
  }

  public PolygonGeometryVector() {
    this(PolygonGeometryVectorModuleJNI.new_PolygonGeometryVector__SWIG_0(), true);
  }

  public PolygonGeometryVector(long n) {
    this(PolygonGeometryVectorModuleJNI.new_PolygonGeometryVector__SWIG_1(n), true);
  }

}
