/*
 * Wraps a native vector tile layer whose tiles come from a URL template, optionally with a named
 * style asset. Both constructors take ownership of the new native layer. delete frees it at most
 * once and then passes control up the VectorTileLayer chain, and finalize calls the same delete.
 */
package org.talsario.layers;

import org.talsario.utils.Log;

/**
 * A vector tile layer backed by an online tile source.
 */
public class NutiteqOnlineVectorTileLayer extends VectorTileLayer {
  /**
   * This class's own pointer copy, used by its native calls and zeroed by delete before the
   * superclass runs.
   */
  public long swigCPtr;

  public NutiteqOnlineVectorTileLayer(long cPtr, boolean cMemoryOwn) {
    super(cPtr, cMemoryOwn);
    swigCPtr = cPtr;
  }

  public static long getCPtr(NutiteqOnlineVectorTileLayer obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public static NutiteqOnlineVectorTileLayer swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
    if (cPtr == 0) {
      return null;
    }
    // An existing Java object bound to the native layer is reused rather than wrapped again.
    Object obj = NutiteqOnlineVectorTileLayerModuleJNI.NutiteqOnlineVectorTileLayer_swigGetDirectorObject(cPtr, null);
    if (obj != null) {
      return (NutiteqOnlineVectorTileLayer) obj;
    } else {
      String name = NutiteqOnlineVectorTileLayerModuleJNI.NutiteqOnlineVectorTileLayer_swigGetClassName(cPtr, null);
      try
      {
        // The native class name selects the wrapper class in org.talsario.layers; a missing class
        // or constructor is logged and gives null.
        Class<?> swigtype = Class.forName("org.talsario.layers." + name);
        java.lang.reflect.Constructor<?> constructor = swigtype.getDeclaredConstructor(new Class<?>[]{Long.TYPE, Boolean.TYPE});
        return (NutiteqOnlineVectorTileLayer) constructor.newInstance(new Object[]{cPtr, cMemoryOwn});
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
        // The inherited flag is cleared before freeing, so a repeated delete or finalize cannot
        // free twice.
        swigCMemOwn = false;
        NutiteqOnlineVectorTileLayerModuleJNI.delete_NutiteqOnlineVectorTileLayer(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public void finalize() { delete(); }

  public String swigGetClassName() {
    return NutiteqOnlineVectorTileLayerModuleJNI.NutiteqOnlineVectorTileLayer_swigGetClassName(swigCPtr, this);
  }

  public Object swigGetDirectorObject() {
    return NutiteqOnlineVectorTileLayerModuleJNI.NutiteqOnlineVectorTileLayer_swigGetDirectorObject(swigCPtr, this);
  }

  /**
   * Constructs a NutiteqOnlineVectorTileLayer from the given string.
   */
  public NutiteqOnlineVectorTileLayer(String urlTemplate) {
    // Only the URL template is passed, so the native side chooses the style.
    this(NutiteqOnlineVectorTileLayerModuleJNI.new_NutiteqOnlineVectorTileLayer__SWIG_0(urlTemplate), true);
  }

  /**
   * Constructs a NutiteqOnlineVectorTileLayer from the given strings.
   */
  public NutiteqOnlineVectorTileLayer(String urlTemplate, String styleAsset) {
    // Same as the one-string form, but also names the style asset for the native layer.
    this(NutiteqOnlineVectorTileLayerModuleJNI.new_NutiteqOnlineVectorTileLayer__SWIG_1(urlTemplate, styleAsset), true);
  }

}
