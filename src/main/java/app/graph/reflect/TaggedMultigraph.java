/*
 * Directed multigraph that carries one extra value of its vertex type, given at construction.
 */
package app.graph.reflect;

public class TaggedMultigraph<V, E> extends org.jgrapht.graph.DirectedMultigraph<V, E> {

    public V tag;

    public TaggedMultigraph(final org.jgrapht.EdgeFactory<V, E> c, V tag) {
        super(c);
        this.tag = tag;
    }
}
