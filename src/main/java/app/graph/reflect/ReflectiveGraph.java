/*
 * Undirected pseudograph that builds its vertices by reflection from integer ids. The constructor
 * finds the vertex class's Integer constructor, and addVertex(int) calls it, records the vertex in
 * vertexMap and inserts it. addEdge(int, int, int) creates missing endpoints that way, joins them
 * through the edge factory and sets the edge id.
 */
package app.graph.reflect;

import app.graph.core.NumberedVertex;
import org.jgrapht.graph.Pseudograph;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * A graph that can contain arbitrary vertices and edges, but the vertices MUST
 * have a public constructor taking an Integer.
 */
public class ReflectiveGraph extends Pseudograph implements org.jgrapht.UndirectedGraph, IntIndexedGraph {

    public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ReflectiveGraph.class);
    /**
     * getVertex reads only this map, so a vertex inserted as an object, not by id, cannot be found
     * by id.
     */
    public final Map vertexMap = new HashMap();
    public Constructor vertexConstructor;

    public ReflectiveGraph(final Class v, final Class e) {
        this(v, new org.jgrapht.graph.ClassBasedEdgeFactory(e));
    }

    @SuppressWarnings({"unchecked", "unused"})
    public boolean addVertex(final int i) {
        boolean ret = false;
        // A repeated id throws, while any failure in construction or insertion returns false,
        // including an unset vertexConstructor.
        if (vertexMap.containsKey(i)) {
            throw new IllegalStateException("This vertex has already been added!");
        }
        try {
            NumberedVertex newv = (NumberedVertex) vertexConstructor.newInstance(i);
            vertexMap.put(i, newv);
            ret = addVertex(newv);
        } catch (Exception ex) {
            return false;
        }

        return ret;
    }

    @Override
    public NumberedVertex getVertex(final int vertex) {
        return (NumberedVertex) vertexMap.get(vertex);
    }

    @Override
    public IdentifiedEdge addEdge(final int from, final int to, final int edge) {
        // Endpoints are created on demand; when from equals to, the second check finds the vertex
        // the first one made, and the result is a loop edge.
        if (!containsVertex(getVertex(from))) {
            addVertex(from);
        }
        if (!containsVertex(getVertex(to))) {
            addVertex(to);
        }
        IdentifiedEdge ret = (IdentifiedEdge) addEdge(getVertex(from), getVertex(to));
        ret.setId(edge);
        return ret;
    }

    @SuppressWarnings("unchecked")
    public ReflectiveGraph(final Class v, final org.jgrapht.EdgeFactory c) {
        super(c);
        try {
            vertexConstructor = v.getConstructor(Integer.class);
        } catch (NoSuchMethodException ex) {
            // The error is logged, not thrown: the graph is still built but cannot create vertices
            // by id.
            LOG.error("The vertex must have a V(Integer) constructor.", ex);
        } catch (SecurityException ex) {
            LOG.warn(ex.toString());
        }
    }

}
