/*
 * Presents a native vector of LineGeometry objects as a Java list. Create it with one of the
 * constructors, call the list methods, then call delete once; finalization also calls delete. Each
 * method forwards the swigCPtr address, plus element addresses from LineGeometry.getCPtr, to
 * LineGeometryVectorModuleJNI.
 */
package org.talsario.wrappedcommons;

import org.talsario.geometry.LineGeometry;

public class LineGeometryVector {
  public long swigCPtr;
  public boolean swigCMemOwn;

  /**
   * cMemoryOwn decides whether delete releases the native vector. Pass false for a vector whose
   * memory belongs elsewhere.
   */
  public LineGeometryVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(LineGeometryVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void add(LineGeometry x) {
    LineGeometryVectorModuleJNI.LineGeometryVector_add(swigCPtr, this, LineGeometry.getCPtr(x), x);
  }

  public long capacity() {
    return LineGeometryVectorModuleJNI.LineGeometryVector_capacity(swigCPtr, this);
  }

  public void clear() {
    LineGeometryVectorModuleJNI.LineGeometryVector_clear(swigCPtr, this);
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        LineGeometryVectorModuleJNI.delete_LineGeometryVector(swigCPtr);
      }
      // The address is reset even for borrowed vectors, so a later delete or finalize does
      // nothing.
      swigCPtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }

  public LineGeometry get(int index) {
    long cPtr = LineGeometryVectorModuleJNI.LineGeometryVector_get(swigCPtr, this, index);
    // A zero address gives null. Any other address is wrapped polymorphically with ownership set.
    return (cPtr == 0) ? null : LineGeometry.swigCreatePolymorphicInstance(cPtr, true);
  }

  public boolean isEmpty() {
    return LineGeometryVectorModuleJNI.LineGeometryVector_isEmpty(swigCPtr, this);
  }

  public void reserve(long n) {
    LineGeometryVectorModuleJNI.LineGeometryVector_reserve(swigCPtr, this, n);
  }

  public void set(int index, LineGeometry val) {
    LineGeometryVectorModuleJNI.LineGeometryVector_set(swigCPtr, this, index, LineGeometry.getCPtr(val), val);
  }

  public long size() {
    return LineGeometryVectorModuleJNI.LineGeometryVector_size(swigCPtr, this);
  }

  /**
   * Both the no-argument and the count constructor take ownership of the vector they create.
   */
  public LineGeometryVector() {
    this(LineGeometryVectorModuleJNI.new_LineGeometryVector__SWIG_0(), true);
  }

  public LineGeometryVector(long n) {
    this(LineGeometryVectorModuleJNI.new_LineGeometryVector__SWIG_1(n), true);
  }

}
