/*
 * Wraps a native vector of PointGeometry objects with list methods that forward the stored address
 * to PointGeometryVectorModuleJNI. The ownership flag, set at construction, decides whether delete
 * frees the native vector. Both delete and finalize end with the address at zero, and later
 * deletes are no-ops.
 */
package org.talsario.wrappedcommons;

import org.talsario.geometry.PointGeometry;

public class PointGeometryVector {
  public long swigCPtr;
  /**
   * Only a wrapper with this flag true ever calls delete_PointGeometryVector.
   */
  public boolean swigCMemOwn;

  public PointGeometryVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(PointGeometryVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void add(PointGeometry x) {
    PointGeometryVectorModuleJNI.PointGeometryVector_add(swigCPtr, this, PointGeometry.getCPtr(x), x);
  }

  public long capacity() {
    return PointGeometryVectorModuleJNI.PointGeometryVector_capacity(swigCPtr, this);
  }

  public void clear() {
    PointGeometryVectorModuleJNI.PointGeometryVector_clear(swigCPtr, this);
  }

  public synchronized void delete() {
    // Nothing happens when the address is already zero, so delete may be called any number of
    // times.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        PointGeometryVectorModuleJNI.delete_PointGeometryVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }

  public PointGeometry get(int index) {
    long cPtr = PointGeometryVectorModuleJNI.PointGeometryVector_get(swigCPtr, this, index);
    // A zero address is returned as null. Otherwise the element comes from
    // swigCreatePolymorphicInstance with ownership set.
    return (cPtr == 0) ? null : PointGeometry.swigCreatePolymorphicInstance(cPtr, true);
  }

  public boolean isEmpty() {
    return PointGeometryVectorModuleJNI.PointGeometryVector_isEmpty(swigCPtr, this);
  }

  public void reserve(long n) {
    PointGeometryVectorModuleJNI.PointGeometryVector_reserve(swigCPtr, this, n);
  }

  public void set(int index, PointGeometry val) {
    // The new element's address comes from PointGeometry.getCPtr, so a null val is passed as 0.
    PointGeometryVectorModuleJNI.PointGeometryVector_set(swigCPtr, this, index, PointGeometry.getCPtr(val), val);
  }

  public long size() {
    return PointGeometryVectorModuleJNI.PointGeometryVector_size(swigCPtr, this);
  }

  public PointGeometryVector() {
    this(PointGeometryVectorModuleJNI.new_PointGeometryVector__SWIG_0(), true);
  }

  public PointGeometryVector(long n) {
    this(PointGeometryVectorModuleJNI.new_PointGeometryVector__SWIG_1(n), true);
  }

}
