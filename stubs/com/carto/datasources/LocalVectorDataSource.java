// Plain-Java stand-in for the native map SDK class com.carto.datasources.LocalVectorDataSource.
package com.carto.datasources;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.projections.Projection;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;

import java.util.ArrayList;
import java.util.List;

/** Vector elements kept in memory, in the order they were added. Safe to use from any thread. */
public class LocalVectorDataSource extends VectorDataSource {
    private final List<VectorElement> elements = new ArrayList<>();

    public LocalVectorDataSource(Projection projection) {
        super(projection);
    }

    public synchronized void add(VectorElement element) {
        if (element != null) elements.add(element);
    }

    public synchronized void addAll(VectorElementVector elements) {
        for (int i = 0; i < elements.size(); i++) add(elements.get(i));
    }

    /** Removes the element; false when it was not in this source. */
    public synchronized boolean remove(VectorElement element) {
        return elements.remove(element);
    }

    /** Removes each of the given elements (typically the result of getAll()). */
    public synchronized void removeAll(VectorElementVector elements) {
        for (int i = 0; i < elements.size(); i++) this.elements.remove(elements.get(i));
    }

    public synchronized void clear() {
        elements.clear();
    }

    /** A snapshot of the elements. */
    public synchronized VectorElementVector getAll() {
        VectorElementVector all = new VectorElementVector();
        for (VectorElement e : elements) all.add(e);
        return all;
    }

    /** The bounds of all element geometries; a zero box at (0, 0) when the source is empty. */
    public synchronized MapBounds getDataExtent() {
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (VectorElement e : elements) {
            if (e.getGeometry() == null) continue;
            MapBounds b = e.getGeometry().getBounds();
            minX = Math.min(minX, b.getMin().getX());
            minY = Math.min(minY, b.getMin().getY());
            maxX = Math.max(maxX, b.getMax().getX());
            maxY = Math.max(maxY, b.getMax().getY());
        }
        if (minX > maxX) return new MapBounds(new MapPos(0, 0), new MapPos(0, 0));
        return new MapBounds(new MapPos(minX, minY), new MapPos(maxX, maxY));
    }
}
