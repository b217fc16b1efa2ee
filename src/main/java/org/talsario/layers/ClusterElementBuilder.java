/*
 * Wraps a native cluster-element builder so Java code can call it or subclass it. Each instance
 * pairs a native pointer with an ownership flag, and delete frees the native object only while
 * that flag is set. The no-argument constructor links the new native object back to this Java
 * object, so native calls to buildClusterElement can reach a Java override through
 * ClusterElementBuilderModuleJNI.
 */
package org.talsario.layers;

import org.talsario.core.MapPos;
import org.talsario.utils.Log;
import org.talsario.vectorelements.VectorElement;
import org.talsario.wrappedcommons.VectorElementVector;

public class ClusterElementBuilder {
  /**
   * True while this wrapper must free the native object; delete, swigReleaseOwnership and
   * swigDirectorDisconnect clear it.
   */
  public boolean swigCMemOwn;
  public long swigCPtr;

  public ClusterElementBuilder(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(ClusterElementBuilder obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public static ClusterElementBuilder swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
    if (cPtr == 0) {
      return null;
    }
    // A native object already tied to a Java object returns that same instance, so its overrides
    // and fields are kept.
    Object obj = ClusterElementBuilderModuleJNI.ClusterElementBuilder_swigGetDirectorObject(cPtr, null);
    if (obj != null) {
      return (ClusterElementBuilder) obj;
    } else {
      String name = ClusterElementBuilderModuleJNI.ClusterElementBuilder_swigGetClassName(cPtr, null);
      try
      {
        // The native class name picks the wrapper: for example, ClusterElementBuilder loads
        // org.talsario.layers.ClusterElementBuilder, which needs a (long, boolean) constructor.
        // Any failure is logged and gives null.
        Class<?> swigtype = Class.forName("org.talsario.layers." + name);
        java.lang.reflect.Constructor<?> constructor = swigtype.getDeclaredConstructor(new Class<?>[]{Long.TYPE, Boolean.TYPE});
        return (ClusterElementBuilder) constructor.newInstance(new Object[]{cPtr, cMemoryOwn});
      }
      catch (Exception ex)
      {
        Log.error("Nutiteq SDK: Could not instantiate class: " + name + " error: " + ex.getMessage());
      }
    }
    return null;
  }

  /**
   * Builds the element that represents a cluster of the given elements at the given position.
   */
  public VectorElement buildClusterElement(MapPos pos, VectorElementVector objects) {
    long cPtr = ClusterElementBuilderModuleJNI.ClusterElementBuilder_buildClusterElement(swigCPtr, this, MapPos.getCPtr(pos), pos, VectorElementVector.getCPtr(objects), objects);
    // A zero pointer becomes null; otherwise the new wrapper owns the element.
    return (cPtr == 0) ? null : VectorElement.swigCreatePolymorphicInstance(cPtr, true);
  }

  public void swigDirectorDisconnect() {
    // With the flag cleared first, delete only zeroes the pointer and leaves the native object
    // alive.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    ClusterElementBuilderModuleJNI.ClusterElementBuilder_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    ClusterElementBuilderModuleJNI.ClusterElementBuilder_change_ownership(this, swigCPtr, true);
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // The flag is cleared before the native delete, so a repeated or concurrent call cannot
        // free twice.
        swigCMemOwn = false;
        ClusterElementBuilderModuleJNI.delete_ClusterElementBuilder(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void finalize() { delete(); }

  public String swigGetClassName() {
    return ClusterElementBuilderModuleJNI.ClusterElementBuilder_swigGetClassName(swigCPtr, this);
  }

  public Object swigGetDirectorObject() {
    return ClusterElementBuilderModuleJNI.ClusterElementBuilder_swigGetDirectorObject(swigCPtr, this);
  }

  public ClusterElementBuilder() {
    this(ClusterElementBuilderModuleJNI.new_ClusterElementBuilder(), true);
    // This must run after the owned native object exists; it registers this object (weak_global
    // true) so native buildClusterElement calls dispatch to Java.
    ClusterElementBuilderModuleJNI.ClusterElementBuilder_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

}
