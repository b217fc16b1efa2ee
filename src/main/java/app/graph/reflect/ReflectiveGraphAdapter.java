package app.graph.reflect;

/**
 * Behaves like ReflectiveGraph. The first constructor wraps the edge class the same way.
 */
public class ReflectiveGraphAdapter extends ReflectiveGraph implements IntIndexedGraph, j.d.f_2 {
    public ReflectiveGraphAdapter(final Class v, final Class e) {
        this(v, new j.d.i.c_2(e));
    }

    public ReflectiveGraphAdapter(final Class v, final j.d.b_2 c) {
        super(v, c);
    }
}
