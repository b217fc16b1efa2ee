/*
 * Directed pseudograph that builds its vertices by reflection from integer ids, so each edge runs
 * from its first id to its second. The constructor finds the vertex class's Integer constructor,
 * and addVertex(int) calls it, stores the result in vertexMap and inserts it. addEdge(int, int,
 * int) creates any missing endpoint, joins source to target through the edge factory and sets the
 * edge id.
 */
package app.graph.reflect;

import app.graph.core.NumberedVertex;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * A graph that can contain arbitrary vertices and edges, but the vertices MUST
 * have a public constructor taking an Integer.
 */
public class ReflectiveIntGraph extends org.jgrapht.graph.DirectedPseudograph implements org.jgrapht.DirectedGraph, IntIndexedGraph {

    public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ReflectiveIntGraph.class);
    /**
     * Holds only vertices made through addVertex(int); a vertex inserted as an object has no
     * entry, so getVertex returns nothing for it.
     */
    public final Map vertexMap = new HashMap();
    public Constructor vertexConstructor;

    public ReflectiveIntGraph(final Class v, final Class e) {
        this(v, new org.jgrapht.graph.ClassBasedEdgeFactory(e));
    }

    @SuppressWarnings({"unchecked", "unused"})
    public boolean addVertex(final int i) {
        boolean ret = false;
        // A duplicate id throws; a failed construction or insertion returns false, and so does a
        // missing vertexConstructor.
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
        // Endpoints are made on demand; with from equal to to, the second check finds the vertex
        // just created and the edge becomes a self-loop.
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
    public ReflectiveIntGraph(final Class v, final org.jgrapht.EdgeFactory c) {
        super(c);
        try {
            vertexConstructor = v.getConstructor(Integer.class);
        } catch (NoSuchMethodException ex) {
            // The error is only logged, so the graph exists but every addVertex(int) then returns
            // false.
            LOG.error("The vertex must have a V(Integer) constructor.", ex);
        } catch (SecurityException ex) {
            LOG.warn(ex.toString());
        }
    }

}
