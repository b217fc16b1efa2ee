package app.graph.core;

import java.util.Set;

/**
 * An abstraction that imposes an incomplete interface on graphs and vertices.
 */
public interface EdgeContainer<V extends EdgeContainer, E> {

    /**
     * Implemented by both graphs and vertices through the AbstractGraph base.
     */
    Set<E> getEdges();
}
