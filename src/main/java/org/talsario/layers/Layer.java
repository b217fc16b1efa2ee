package org.talsario.layers;

import org.talsario.core.MapRange;
import org.talsario.renderers.components.CullState;
import org.talsario.utils.Log;

/**
 * A base class for all layers.
 */
public class Layer {
  public boolean swigCMemOwn;
  public long swigCPtr;

  public Layer(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Layer obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public static Layer swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
    if (cPtr == 0) {
      return null;
    }
    // Prefers an existing Java director object. Otherwise it builds the most specific wrapper
    // named by the native side via its (long, boolean) constructor. Any failure is logged and
    // gives null.
    Object obj = LayerModuleJNI.Layer_swigGetDirectorObject(cPtr, null);
    if (obj != null) {
      return (Layer) obj;
    } else {
      String name = LayerModuleJNI.Layer_swigGetClassName(cPtr, null);
      try
      {
        Class<?> swigtype = Class.forName("org.talsario.layers." + name);
        java.lang.reflect.Constructor<?> constructor = swigtype.getDeclaredConstructor(new Class<?>[]{Long.TYPE, Boolean.TYPE});
        return (Layer) constructor.newInstance(new Object[]{cPtr, cMemoryOwn});
      }
      catch (Exception ex)
      {
        Log.error("Nutiteq SDK: Could not instantiate class: " + name + " error: " + ex.getMessage());
      }
    }
    return null;
  }

  /**
   * Frees at most once. The flag is cleared before freeing and the pointer zeroed after, so
   * repeated calls and finalize are no-ops.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        LayerModuleJNI.delete_Layer(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @Override
  public boolean equals(Object obj) {
    boolean equal = false;
    // Wrappers are equal when they point at the same native object, even if they are distinct Java
    // instances.
    if (obj instanceof Layer)
      equal = ((Layer)obj).swigCPtr == this.swigCPtr;
    return equal;
  }

  @Override
  public void finalize() {
    delete();
  }

  /**
   * The priority of the layer relative to the other layers.
   */
  public int getPriority() {
    return LayerModuleJNI.Layer_getPriority(swigCPtr, this);
  }

  /**
   * The range of zoom levels where the layer is visible.
   */
  public MapRange getVisibleZoomRange() {
    // Always a new MapRange wrapper, created with the ownership flag true.
    return new MapRange(LayerModuleJNI.Layer_getVisibleZoomRange(swigCPtr, this), true);
  }

  @Override
  public int hashCode() {
    // Derived from the native pointer to match equals. Only its low 32 bits are kept.
    return (int)swigCPtr;
  }

  /**
   * Checks if the layer is still preparing its content.
   */
  public boolean isUpdateInProgress() {
    return LayerModuleJNI.Layer_isUpdateInProgress(swigCPtr, this);
  }

  /**
   * Checks if the layer is visible.
   */
  public boolean isVisible() {
    return LayerModuleJNI.Layer_isVisible(swigCPtr, this);
  }

  /**
   * Refreshes the layer content.
   */
  public void refresh() {
    LayerModuleJNI.Layer_refresh(swigCPtr, this);
  }

  /**
   * Sets the priority of this layer relative to the other layers.
   */
  public void setPriority(int priority) {
    LayerModuleJNI.Layer_setPriority(swigCPtr, this, priority);
  }

  /**
   * Sets the layer visibility.
   */
  public void setVisible(boolean visible) {
    LayerModuleJNI.Layer_setVisible(swigCPtr, this, visible);
  }

  /**
   * Sets the range of zoom levels where the layer is visible.
   */
  public void setVisibleZoomRange(MapRange zoomRange) {
    // A null range is passed as pointer 0.
    LayerModuleJNI.Layer_setVisibleZoomRange(swigCPtr, this, MapRange.getCPtr(zoomRange), zoomRange);
  }

  public String swigGetClassName() {
    return LayerModuleJNI.Layer_swigGetClassName(swigCPtr, this);
  }

  public Object swigGetDirectorObject() {
    return LayerModuleJNI.Layer_swigGetDirectorObject(swigCPtr, this);
  }

  /**
   * Updates this layer with respect to the given cull state.
   */
  public void update(CullState cullState) {
    LayerModuleJNI.Layer_update(swigCPtr, this, CullState.getCPtr(cullState), cullState);
  }

}
