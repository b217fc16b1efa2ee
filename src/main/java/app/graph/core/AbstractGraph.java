/*
 * Holds a vertex set and an edge set, which subclasses add to and empty; neither field is created
 * here, so both must be assigned before any add or clear.
 */
package app.graph.core;

import java.util.Set;

public class AbstractGraph<V extends EdgeContainer, E> extends NumberedVertex implements EdgeContainer<V, E> {

    public Set<V> vertexSet;
    public Set<E> edgeSet;

    public Set<V> getVertexSet() {
        return vertexSet;
    }

    public Set<E> getEdges() {
        return edgeSet;
    }

    public void addVertex(V v) {
        vertexSet.add(v);
    }

    public void addEdge(E e) {
        edgeSet.add(e);
    }

    public void clearSets() {
        vertexSet.clear();
        edgeSet.clear();
    }

}
