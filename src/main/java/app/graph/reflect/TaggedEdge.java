package app.graph.reflect;

public class TaggedEdge<V, E> extends org.jgrapht.graph.DirectedMultigraph<V, E> {

    /**
     * Set once in the constructor and not read by this class.
     */
    public V tag;

    public TaggedEdge(final org.jgrapht.EdgeFactory<V, E> c, V tag) {
        super(c);
        this.tag = tag;
    }
}
