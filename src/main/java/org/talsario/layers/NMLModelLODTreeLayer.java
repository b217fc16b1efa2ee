/*
 * Wraps a native layer that draws models supplied by an NMLModelLODTreeDataSource, within a memory
 * budget and a resolution factor. Calls forward this class's pointer copy to
 * NMLModelLODTreeLayerModuleJNI. delete frees the native layer at most once through the flag and
 * then lets Layer clear its own fields; finalize routes to the same delete.
 */
package org.talsario.layers;

import org.talsario.datasources.NMLModelLODTreeDataSource;
import org.talsario.utils.Log;

public class NMLModelLODTreeLayer extends Layer {
  /**
   * This class's own copy of the native pointer; delete zeroes it before Layer resets its copy.
   */
  public long swigCPtr;

  public NMLModelLODTreeLayer(long cPtr, boolean cMemoryOwn) {
    super(cPtr, cMemoryOwn);
    swigCPtr = cPtr;
  }

  public static long getCPtr(NMLModelLODTreeLayer obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public static NMLModelLODTreeLayer swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
    if (cPtr == 0) {
      return null;
    }
    // An existing Java object bound to the native layer is returned as is, so a subclass and its
    // state are kept.
    Object obj = NMLModelLODTreeLayerModuleJNI.NMLModelLODTreeLayer_swigGetDirectorObject(cPtr, null);
    if (obj != null) {
      return (NMLModelLODTreeLayer) obj;
    } else {
      String name = NMLModelLODTreeLayerModuleJNI.NMLModelLODTreeLayer_swigGetClassName(cPtr, null);
      try
      {
        // For example, the name NMLModelLODTreeLayer loads
        // org.talsario.layers.NMLModelLODTreeLayer through its (long, boolean) constructor.
        // Failures are logged and give null.
        Class<?> swigtype = Class.forName("org.talsario.layers." + name);
        java.lang.reflect.Constructor<?> constructor = swigtype.getDeclaredConstructor(new Class<?>[]{Long.TYPE, Boolean.TYPE});
        return (NMLModelLODTreeLayer) constructor.newInstance(new Object[]{cPtr, cMemoryOwn});
      }
      catch (Exception ex)
      {
        Log.error("Nutiteq SDK: Could not instantiate class: " + name + " error: " + ex.getMessage());
      }
    }
    return null;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Clearing the flag first means a later delete or finalize only zeroes pointers and never
        // frees again.
        swigCMemOwn = false;
        NMLModelLODTreeLayerModuleJNI.delete_NMLModelLODTreeLayer(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  /**
   * A wrapper that was never deleted still frees an owned native layer when it is collected.
   */
  public void finalize() { delete(); }

  /**
   * The NMLModelLODTreeDataSource object of this layer.
   */
  public NMLModelLODTreeDataSource getDataSource() {
    long cPtr = NMLModelLODTreeLayerModuleJNI.NMLModelLODTreeLayer_getDataSource(swigCPtr, this);
    // A zero pointer gives null; otherwise the result is the bound Java object or a new owning
    // wrapper.
    return (cPtr == 0) ? null : NMLModelLODTreeDataSource.swigCreatePolymorphicInstance(cPtr, true);
  }

  /**
   * The LOD resolution factor.
   */
  public float getLODResolutionFactor() {
    return NMLModelLODTreeLayerModuleJNI.NMLModelLODTreeLayer_getLODResolutionFactor(swigCPtr, this);
  }

  /**
   * Maximum memory budget for layer models.
   */
  public long getMaxMemorySize() {
    return NMLModelLODTreeLayerModuleJNI.NMLModelLODTreeLayer_getMaxMemorySize(swigCPtr, this);
  }

  /**
   * Checks if the layer is still preparing its content.
   */
  public boolean isUpdateInProgress() {
    // Overrides Layer so the query goes to this layer's own native entry.
    return NMLModelLODTreeLayerModuleJNI.NMLModelLODTreeLayer_isUpdateInProgress(swigCPtr, this);
  }

  /**
   * Sets the LOD resolution factor.
   */
  public void setLODResolutionFactor(float lodResolutionFactor) {
    NMLModelLODTreeLayerModuleJNI.NMLModelLODTreeLayer_setLODResolutionFactor(swigCPtr, this, lodResolutionFactor);
  }

  /**
   * Sets the maximum memory budget for layer models.
   */
  public void setMaxMemorySize(long maxMemorySize) {
    NMLModelLODTreeLayerModuleJNI.NMLModelLODTreeLayer_setMaxMemorySize(swigCPtr, this, maxMemorySize);
  }

  public String swigGetClassName() {
    return NMLModelLODTreeLayerModuleJNI.NMLModelLODTreeLayer_swigGetClassName(swigCPtr, this);
  }

  public Object swigGetDirectorObject() {
    return NMLModelLODTreeLayerModuleJNI.NMLModelLODTreeLayer_swigGetDirectorObject(swigCPtr, this);
  }

  /**
   * Constructs an NMLModelLODTreeLayer object using the given data source object.
   */
  public NMLModelLODTreeLayer(NMLModelLODTreeDataSource dataSource) {
    // Wraps a new owned native layer built from the data source pointer, which is 0 for null.
    this(NMLModelLODTreeLayerModuleJNI.new_NMLModelLODTreeLayer(NMLModelLODTreeDataSource.getCPtr(dataSource), dataSource), true);
  }

}
