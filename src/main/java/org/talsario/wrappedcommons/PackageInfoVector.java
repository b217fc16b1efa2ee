/*
 * Gives list access to a native vector of PackageInfo objects through PackageInfoVectorModuleJNI.
 * Each wrapper stores one native address and a flag saying whether it must free it. Elements are
 * read back as new PackageInfo wrappers that own their returned address.
 */
package org.talsario.wrappedcommons;

import org.talsario.packagemanager.PackageInfo;

public class PackageInfoVector {
  public long swigCPtr;
  /**
   * Set by the constructor and cleared by delete before the native free, so the vector is released
   * at most once.
   */
  public boolean swigCMemOwn;

  public PackageInfoVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(PackageInfoVector obj) {
    // A null argument yields 0, which is the value add and set forward for a null element.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void add(PackageInfo x) {
    PackageInfoVectorModuleJNI.PackageInfoVector_add(swigCPtr, this, PackageInfo.getCPtr(x), x);
  }

  public long capacity() {
    return PackageInfoVectorModuleJNI.PackageInfoVector_capacity(swigCPtr, this);
  }

  public void clear() {
    PackageInfoVectorModuleJNI.PackageInfoVector_clear(swigCPtr, this);
  }

  public synchronized void delete() {
    // A zero address means the wrapper is already deleted, so the call does nothing.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        PackageInfoVectorModuleJNI.delete_PackageInfoVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }

  public PackageInfo get(int index) {
    long cPtr = PackageInfoVectorModuleJNI.PackageInfoVector_get(swigCPtr, this, index);
    // A zero address yields null. Any other address gets a plain PackageInfo constructor, not a
    // polymorphic factory, with ownership set.
    return (cPtr == 0) ? null : new PackageInfo(cPtr, true);
  }

  public boolean isEmpty() {
    return PackageInfoVectorModuleJNI.PackageInfoVector_isEmpty(swigCPtr, this);
  }

  public void reserve(long n) {
    PackageInfoVectorModuleJNI.PackageInfoVector_reserve(swigCPtr, this, n);
  }

  public void set(int index, PackageInfo val) {
    PackageInfoVectorModuleJNI.PackageInfoVector_set(swigCPtr, this, index, PackageInfo.getCPtr(val), val);
  }

  public long size() {
    return PackageInfoVectorModuleJNI.PackageInfoVector_size(swigCPtr, this);
  }

  public PackageInfoVector() {
    this(PackageInfoVectorModuleJNI.new_PackageInfoVector__SWIG_0(), true);
  }

  public PackageInfoVector(long n) {
    this(PackageInfoVectorModuleJNI.new_PackageInfoVector__SWIG_1(n), true);
  }

}
