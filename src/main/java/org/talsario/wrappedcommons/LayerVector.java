/*
 * Exposes a native vector of Layer objects to Java as a list with add, get, set, size, capacity,
 * reserve and clear. Every call passes the stored native address and this wrapper to
 * LayerVectorModuleJNI. Ownership of the native memory is fixed when the wrapper is built and
 * released once through delete.
 */
package org.talsario.wrappedcommons;

import org.talsario.layers.Layer;

public class LayerVector {
  /**
   * Native address of the vector. It is zero after delete has run.
   */
  public long swigCPtr;
  public boolean swigCMemOwn;

  public LayerVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(LayerVector obj) {
    // A null wrapper maps to address 0, so add(null) or set(i, null) pass 0 as the element
    // address.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void add(Layer x) {
    LayerVectorModuleJNI.LayerVector_add(swigCPtr, this, Layer.getCPtr(x), x);
  }

  public long capacity() {
    return LayerVectorModuleJNI.LayerVector_capacity(swigCPtr, this);
  }

  public void clear() {
    LayerVectorModuleJNI.LayerVector_clear(swigCPtr, this);
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        LayerVectorModuleJNI.delete_LayerVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }

  public Layer get(int index) {
    long cPtr = LayerVectorModuleJNI.LayerVector_get(swigCPtr, this, index);
    // Returns null for a zero address. Otherwise it returns a Layer wrapper with its ownership
    // flag set.
    return (cPtr == 0) ? null : Layer.swigCreatePolymorphicInstance(cPtr, true);
  }

  public boolean isEmpty() {
    return LayerVectorModuleJNI.LayerVector_isEmpty(swigCPtr, this);
  }

  public void reserve(long n) {
    LayerVectorModuleJNI.LayerVector_reserve(swigCPtr, this, n);
  }

  public void set(int index, Layer val) {
    LayerVectorModuleJNI.LayerVector_set(swigCPtr, this, index, Layer.getCPtr(val), val);
  }

  public long size() {
    return LayerVectorModuleJNI.LayerVector_size(swigCPtr, this);
  }

  public LayerVector() {
    this(LayerVectorModuleJNI.new_LayerVector__SWIG_0(), true);
  }

  public LayerVector(long n) {
    this(LayerVectorModuleJNI.new_LayerVector__SWIG_1(n), true);
  }

}
