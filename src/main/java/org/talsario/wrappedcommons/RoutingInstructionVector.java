/*
 * Wraps a native vector of RoutingInstruction values. Its list methods forward the stored address
 * and this wrapper to RoutingInstructionVectorModuleJNI, and elements cross as addresses taken
 * with RoutingInstruction.getCPtr. An owning wrapper frees the native vector in delete, once, and
 * finalization calls delete in case the caller did not.
 */
package org.talsario.wrappedcommons;

import org.talsario.routing.RoutingInstruction;

public class RoutingInstructionVector {
  public long swigCPtr;
  /**
   * Fixed at construction. The no-argument and count constructors set it true, while the
   * two-argument constructor takes it from the caller.
   */
  public boolean swigCMemOwn;

  public RoutingInstructionVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(RoutingInstructionVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void add(RoutingInstruction x) {
    RoutingInstructionVectorModuleJNI.RoutingInstructionVector_add(swigCPtr, this, RoutingInstruction.getCPtr(x), x);
  }

  public long capacity() {
    return RoutingInstructionVectorModuleJNI.RoutingInstructionVector_capacity(swigCPtr, this);
  }

  public void clear() {
    RoutingInstructionVectorModuleJNI.RoutingInstructionVector_clear(swigCPtr, this);
  }

  public synchronized void delete() {
    // The address check, the ownership check and the reset run under the wrapper's lock, so
    // concurrent deletes free at most once.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        RoutingInstructionVectorModuleJNI.delete_RoutingInstructionVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }

  public RoutingInstruction get(int index) {
    // There is no zero check here: each call returns a new RoutingInstruction wrapper that owns
    // the returned address, even if that address is 0.
    return new RoutingInstruction(RoutingInstructionVectorModuleJNI.RoutingInstructionVector_get(swigCPtr, this, index), true);
  }

  public boolean isEmpty() {
    return RoutingInstructionVectorModuleJNI.RoutingInstructionVector_isEmpty(swigCPtr, this);
  }

  public void reserve(long n) {
    RoutingInstructionVectorModuleJNI.RoutingInstructionVector_reserve(swigCPtr, this, n);
  }

  public void set(int index, RoutingInstruction val) {
    RoutingInstructionVectorModuleJNI.RoutingInstructionVector_set(swigCPtr, this, index, RoutingInstruction.getCPtr(val), val);
  }

  public long size() {
    return RoutingInstructionVectorModuleJNI.RoutingInstructionVector_size(swigCPtr, this);
  }

  public RoutingInstructionVector() {
    this(RoutingInstructionVectorModuleJNI.new_RoutingInstructionVector__SWIG_0(), true);
  }

  public RoutingInstructionVector(long n) {
    // n is forwarded unchanged to the native constructor.
    this(RoutingInstructionVectorModuleJNI.new_RoutingInstructionVector__SWIG_1(n), true);
  }

}
