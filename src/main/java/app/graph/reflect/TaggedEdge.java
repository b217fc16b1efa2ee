package app.graph.reflect;

public class TaggedEdge<V, E> extends j.d.i.f_2<V, E> {

    /**
     * Set once in the constructor and not read by this class.
     */
    public V tag;

    public TaggedEdge(final j.d.b_2<V, E> c, V tag) {
        super(c);
        this.tag = tag;
    }
}
