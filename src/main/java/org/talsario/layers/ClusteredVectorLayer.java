/*
 * Wraps a native vector layer that groups elements from a LocalVectorDataSource, with a
 * ClusterElementBuilder supplying the element drawn for each group. Every call forwards this
 * class's own pointer copy and the wrapper itself to ClusteredVectorLayerModuleJNI. delete frees
 * the native layer and then hands over to the superclass chain, so each level resets its pointer.
 */
package org.talsario.layers;

import org.talsario.datasources.LocalVectorDataSource;
import org.talsario.utils.Log;
import org.talsario.vectorelements.VectorElement;

/**
 * A vector layer that displays its elements grouped into clusters.
 */
public class ClusteredVectorLayer extends VectorLayer {
  /**
   * A separate copy of the native pointer, used for this class's calls; delete zeroes it before
   * the superclass clears its own.
   */
  public long swigCPtr;

  public ClusteredVectorLayer(long cPtr, boolean cMemoryOwn) {
    super(cPtr, cMemoryOwn);
    swigCPtr = cPtr;
  }

  public static long getCPtr(ClusteredVectorLayer obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public static ClusteredVectorLayer swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
    if (cPtr == 0) {
      return null;
    }
    // Returns the Java object already bound to the native layer, if there is one, so a subclass
    // and its state survive the round trip.
    Object obj = ClusteredVectorLayerModuleJNI.ClusteredVectorLayer_swigGetDirectorObject(cPtr, null);
    if (obj != null) {
      return (ClusteredVectorLayer) obj;
    } else {
      String name = ClusteredVectorLayerModuleJNI.ClusteredVectorLayer_swigGetClassName(cPtr, null);
      try
      {
        // Reflection uses the native class name: for example, ClusteredVectorLayer resolves to
        // org.talsario.layers.ClusteredVectorLayer. Errors are logged and give null.
        Class<?> swigtype = Class.forName("org.talsario.layers." + name);
        java.lang.reflect.Constructor<?> constructor = swigtype.getDeclaredConstructor(new Class<?>[]{Long.TYPE, Boolean.TYPE});
        return (ClusteredVectorLayer) constructor.newInstance(new Object[]{cPtr, cMemoryOwn});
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
        // The inherited flag is cleared before the native delete, so a repeated call cannot free
        // twice. super.delete still runs, so the parent pointer copies are reset.
        swigCMemOwn = false;
        ClusteredVectorLayerModuleJNI.delete_ClusteredVectorLayer(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  /**
   * Expands the given cluster element over the given duration.
   */
  public boolean expandCluster(VectorElement element, float duration) {
    // A null element passes pointer 0; the boolean comes straight from native code.
    return ClusteredVectorLayerModuleJNI.ClusteredVectorLayer_expandCluster(swigCPtr, this, VectorElement.getCPtr(element), element, duration);
  }

  /**
   * A reference to the cluster element builder.
   */
  public ClusterElementBuilder getClusterElementBuilder() {
    long cPtr = ClusteredVectorLayerModuleJNI.ClusteredVectorLayer_getClusterElementBuilder(swigCPtr, this);
    // Returns the Java object connected to the native builder when there is one, otherwise a new
    // owning wrapper; a zero pointer gives null.
    return (cPtr == 0) ? null : ClusterElementBuilder.swigCreatePolymorphicInstance(cPtr, true);
  }

  /**
   * Returns the maximum zoom level used for clustering.
   */
  public float getMaximumClusterZoom() {
    return ClusteredVectorLayerModuleJNI.ClusteredVectorLayer_getMaximumClusterZoom(swigCPtr, this);
  }

  /**
   * Returns the minimum distance between clusters.
   */
  public float getMinimumClusterDistance() {
    return ClusteredVectorLayerModuleJNI.ClusteredVectorLayer_getMinimumClusterDistance(swigCPtr, this);
  }

  public void refresh() {
    // Uses this layer's own native entry rather than the base Layer one.
    ClusteredVectorLayerModuleJNI.ClusteredVectorLayer_refresh(swigCPtr, this);
  }

  /**
   * Sets the maximum zoom level used for clustering.
   */
  public void setMaximumClusterZoom(float maximumClusterZoom) {
    ClusteredVectorLayerModuleJNI.ClusteredVectorLayer_setMaximumClusterZoom(swigCPtr, this, maximumClusterZoom);
  }

  /**
   * Sets the minimum distance between clusters.
   */
  public void setMinimumClusterDistance(float minimumClusterDistance) {
    ClusteredVectorLayerModuleJNI.ClusteredVectorLayer_setMinimumClusterDistance(swigCPtr, this, minimumClusterDistance);
  }

  public String swigGetClassName() {
    return ClusteredVectorLayerModuleJNI.ClusteredVectorLayer_swigGetClassName(swigCPtr, this);
  }

  public Object swigGetDirectorObject() {
    return ClusteredVectorLayerModuleJNI.ClusteredVectorLayer_swigGetDirectorObject(swigCPtr, this);
  }

  /**
   * Constructs a ClusteredVectorLayer based on a vector data source that provides vector elements and a cluster element builder.
   */
  public ClusteredVectorLayer(LocalVectorDataSource dataSource, ClusterElementBuilder clusterElementBuilder) {
    // Creates the native layer from both arguments' pointers (0 for a null argument) and takes
    // ownership of it.
    this(ClusteredVectorLayerModuleJNI.new_ClusteredVectorLayer(LocalVectorDataSource.getCPtr(dataSource), dataSource, ClusterElementBuilder.getCPtr(clusterElementBuilder), clusterElementBuilder), true);
  }

}
