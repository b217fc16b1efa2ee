/*
 * JGraphT graph whose vertices are looked up and joined by integer ids.
 */
package app.graph.reflect;

public interface IntIndexedGraph<V, E extends IdentifiedEdge> extends org.jgrapht.Graph<V, E> {
    V getVertex(int id);

    E addEdge(int from, int to, int id);
}
