/*
 * Exposes a native vector of ScreenPos values as a Java list through ScreenPosVectorModuleJNI. The
 * wrapper keeps the native address and an ownership flag. delete, or finalization as a fallback,
 * frees an owned vector once and then zeroes the address.
 */
package org.talsario.wrappedcommons;

import org.talsario.core.ScreenPos;

public class ScreenPosVector {
  public long swigCPtr;
  /**
   * When false, delete only zeroes swigCPtr and leaves the native vector alone.
   */
  public boolean swigCMemOwn;

  public ScreenPosVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(ScreenPosVector obj) {
    // Returns 0 for null. This is what add and set forward when given a null ScreenPos.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void add(ScreenPos x) {
    ScreenPosVectorModuleJNI.ScreenPosVector_add(swigCPtr, this, ScreenPos.getCPtr(x), x);
  }

  public long capacity() {
    return ScreenPosVectorModuleJNI.ScreenPosVector_capacity(swigCPtr, this);
  }

  public void clear() {
    ScreenPosVectorModuleJNI.ScreenPosVector_clear(swigCPtr, this);
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ScreenPosVectorModuleJNI.delete_ScreenPosVector(swigCPtr);
      }
      // The address is reset whether or not the vector was owned, which makes every later delete a
      // no-op.
      swigCPtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }

  public ScreenPos get(int index) {
    // Unlike the geometry vectors, no null is ever returned: the address always becomes a new
    // owning ScreenPos wrapper.
    return new ScreenPos(ScreenPosVectorModuleJNI.ScreenPosVector_get(swigCPtr, this, index), true);
  }

  public boolean isEmpty() {
    return ScreenPosVectorModuleJNI.ScreenPosVector_isEmpty(swigCPtr, this);
  }

  public void reserve(long n) {
    ScreenPosVectorModuleJNI.ScreenPosVector_reserve(swigCPtr, this, n);
  }

  public void set(int index, ScreenPos val) {
    ScreenPosVectorModuleJNI.ScreenPosVector_set(swigCPtr, this, index, ScreenPos.getCPtr(val), val);
  }

  public long size() {
    return ScreenPosVectorModuleJNI.ScreenPosVector_size(swigCPtr, this);
  }

  public ScreenPosVector() {
    this(ScreenPosVectorModuleJNI.new_ScreenPosVector__SWIG_0(), true);
  }

  public ScreenPosVector(long n) {
    this(ScreenPosVectorModuleJNI.new_ScreenPosVector__SWIG_1(n), true);
  }

}
