package app.graph.reflect;

/**
 * Behaves like ReflectiveIntGraph. The first constructor wraps the edge class the same way.
 */
public class DefaultReflectiveIntGraph extends ReflectiveIntGraph implements IntIndexedGraph, j.d.f_2 {
    public DefaultReflectiveIntGraph(final Class v, final Class e) {
        this(v, new j.d.i.c_2(e));
    }

    public DefaultReflectiveIntGraph(final Class v, final j.d.b_2 c) {
        super(v, c);
    }
}
