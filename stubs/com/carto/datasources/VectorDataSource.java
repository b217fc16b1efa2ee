// Plain-Java stand-in for the native map SDK class com.carto.datasources.VectorDataSource.
package com.carto.datasources;

import com.carto.projections.Projection;

/** Base of the sources of vector elements; knows the projection of its elements. */
public abstract class VectorDataSource {
    private final Projection projection;

    protected VectorDataSource(Projection projection) {
        this.projection = projection;
    }

    public Projection getProjection() {
        return projection;
    }

    /** Releases nothing: there is no native memory behind this object. */
    public void delete() {
    }
}
