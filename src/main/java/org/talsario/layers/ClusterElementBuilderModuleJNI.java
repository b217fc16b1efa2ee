/*
 * Declares the native entry points behind ClusterElementBuilder and holds the callback that native
 * code uses to reach Java overrides. The native module is initialised when this class loads,
 * before any of these methods can run.
 */
package org.talsario.layers;

import org.talsario.core.MapPos;
import org.talsario.vectorelements.VectorElement;
import org.talsario.wrappedcommons.VectorElementVector;

public class ClusterElementBuilderModuleJNI {
  public final static native void swig_module_init();
  public final static native long new_ClusterElementBuilder();
  public final static native long ClusterElementBuilder_buildClusterElement(long jarg1, ClusterElementBuilder jarg1_, long jarg2, MapPos jarg2_, long jarg3, VectorElementVector jarg3_);
  public final static native void delete_ClusterElementBuilder(long jarg1);
  public final static native void ClusterElementBuilder_director_connect(ClusterElementBuilder obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void ClusterElementBuilder_change_ownership(ClusterElementBuilder obj, long cptr, boolean take_or_release);
  public final static native String ClusterElementBuilder_swigGetClassName(long cptr, ClusterElementBuilder obj);
  public final static native Object ClusterElementBuilder_swigGetDirectorObject(long cptr, ClusterElementBuilder obj);

  static {
    swig_module_init();
  }
  /**
   * Native code calls this for a connected builder. It wraps the position and element list as
   * owning wrappers, calls the Java buildClusterElement, and returns the result's pointer, or 0
   * when the result is null.
   */
  public static long SwigDirector_ClusterElementBuilder_buildClusterElement(ClusterElementBuilder self, long jpos, long jobjects) {
      return VectorElement.getCPtr(self.buildClusterElement(new MapPos(jpos, true), new VectorElementVector(jobjects, true)));
  }
}
