/*
 * Undirected reflective graph that is also a JGraphT weighted graph; the class-taking constructor
 * wraps edge class e in a class-based edge factory.
 */
package app.graph.reflect;

public class ReflectiveGraphAdapter extends ReflectiveGraph implements IntIndexedGraph, org.jgrapht.WeightedGraph {
    public ReflectiveGraphAdapter(final Class v, final Class e) {
        this(v, new org.jgrapht.graph.ClassBasedEdgeFactory(e));
    }

    public ReflectiveGraphAdapter(final Class v, final org.jgrapht.EdgeFactory c) {
        super(v, c);
    }
}
