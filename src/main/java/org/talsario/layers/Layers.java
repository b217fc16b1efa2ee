package org.talsario.layers;

import org.talsario.wrappedcommons.LayerVector;

/*!  This class manages the layers of a map view.  */
public class Layers {
  public boolean swigCMemOwn;
  public long swigCPtr;

  public Layers(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Layers obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /*!
   * Adds a layer to the map.
   * 
   * @param layer The layer to be added. */
  public void add(Layer layer) {
    // A null layer is passed as pointer 0.
    LayersModuleJNI.Layers_add(swigCPtr, this, Layer.getCPtr(layer), layer);
  }

  /*!    Returns the number of layers.   */
  public int count() {
    return LayersModuleJNI.Layers_count(swigCPtr, this);
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        LayersModuleJNI.delete_Layers(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void finalize() { delete(); }

  /*! Return layer given by index.
   * 
   * @param index Index of the layer
   * 
   * @return The layer. */
  public Layer get(int index) {
    long cPtr = LayersModuleJNI.Layers_get(swigCPtr, this, index);
    // A zero pointer gives null. Otherwise the wrapper is the most specific class named by the
    // native side, or the existing director object.
    return (cPtr == 0) ? null : Layer.swigCreatePolymorphicInstance(cPtr, true);
  }

  public LayerVector getLayers() {
    // Always a new vector wrapper, created with the ownership flag true.
    return new LayerVector(LayersModuleJNI.Layers_getLayers(swigCPtr, this), true);
  }

  public void insert(int index, Layer layer) {
    LayersModuleJNI.Layers_insert(swigCPtr, this, index, Layer.getCPtr(layer), layer);
  }

  public boolean remove(Layer layer) {
    // A null layer is passed as pointer 0. The result comes from the native side.
    return LayersModuleJNI.Layers_remove(swigCPtr, this, Layer.getCPtr(layer), layer);
  }

}
