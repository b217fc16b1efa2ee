/*
 * Checks graphs that build their vertices and edges by reflection from the classes they are given.
 * Adding an edge by vertex numbers creates any missing endpoint through an Integer constructor. An
 * edge id can be set only once, and weights are read from the edges. A tagged multigraph keeps
 * parallel edges.
 */
package app.graph.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.graph.core.NumberedVertex;
import org.jgrapht.graph.ClassBasedEdgeFactory;
import org.junit.Test;

public class ReflectiveGraphTest {

    /**
     * Public Integer constructor that the graph calls to create vertex n.
     */
    public static class V extends NumberedVertex {
        public V(Integer n) {
            number = n;
        }
    }

    /**
     * Has no Integer constructor, so the graph can't create it and addVertex returns false.
     */
    public static class NoConstructorV extends NumberedVertex {
    }

    @Test
    public void edgesCreateTheirEndpointsAndTakeTheirIdOnce() {
        ReflectiveGraph g = new ReflectiveGraph(V.class, WeightedEdge.class);
        WeightedEdge e = (WeightedEdge) g.addEdge(1, 2, 10);
        e.setWeight(2.5);
        // A second 1–2 edge and a 4–4 loop are both kept, giving vertices 1, 2 and 4 and three
        // edges.
        g.addEdge(1, 2, 12);
        g.addEdge(4, 4, 13);
        assertEquals(10, e.getId());
        assertEquals(1, g.getVertex(1).getNumber());
        assertEquals(3, g.vertexSet().size());
        assertEquals(3, g.edgeSet().size());
        assertEquals(2.5, g.getEdgeWeight(e), 0);
        // Reassigning an id or adding an existing vertex number throws IllegalStateException,
        // while a new number returns true.
        assertThrows(IllegalStateException.class, () -> e.setId(10));
        assertThrows(IllegalStateException.class, () -> g.addVertex(1));
        assertTrue(g.addVertex(9));
    }

    @Test
    public void directedGraphsReadTheWeightsTheEdgesHold() {
        ReflectiveIntGraph g = new ReflectiveIntGraph(V.class, AccumulatingEdge.class);
        AccumulatingEdge a = (AccumulatingEdge) g.addEdge(5, 6, 100);
        a.setWeight(4.0);
        // The two values of 1.5 sum to 3.0, and addTotal(3) gives a total of 3.0.
        a.addValue(1.5);
        a.addValue(1.5);
        a.addTotal(3);
        // back is the reverse edge with a as its owner; its source is vertex 6, so direction is
        // kept.
        AccumulatingEdge back = (AccumulatingEdge) g.addEdge(6, 5, 101);
        back.setOwner(a);
        assertEquals(4.0, g.getEdgeWeight(a), 0);
        assertEquals(3.0, a.getValue(), 0);
        assertEquals(3.0, a.getTotal(), 0);
        assertSame(a, back.getOwner());
        assertSame(g.getVertex(6), g.getEdgeSource(back));
        // An edge whose weight was never set reads 1.0.
        assertEquals(1.0, g.getEdgeWeight(g.addEdge(7, 7, 103)), 0);

        DefaultReflectiveIntGraph w = new DefaultReflectiveIntGraph(V.class, WeightedEdge.class);
        WeightedEdge we = (WeightedEdge) w.addEdge(1, 2, 1);
        we.setWeight(3.0);
        assertEquals(3.0, w.getEdgeWeight(we), 0);
        // The adapter with AccumulatingEdge also reads 1.0 for a weight that was never set.
        ReflectiveGraphAdapter u = new ReflectiveGraphAdapter(V.class, AccumulatingEdge.class);
        assertEquals(1.0, u.getEdgeWeight(u.addEdge(1, 2, 1)), 0);
    }

    @Test
    public void aVertexWithoutIntegerConstructorIsNotAdded() {
        ReflectiveGraph g = new ReflectiveGraph(NoConstructorV.class, WeightedEdge.class);
        assertFalse(g.addVertex(1));
    }

    @Test
    public void taggedGraphKeepsItsTag() {
        TaggedMultigraph<String, WeightedEdge> t = new TaggedMultigraph<>(new ClassBasedEdgeFactory<>(WeightedEdge.class), "root");
        t.addVertex("a");
        t.addVertex("b");
        t.addEdge("a", "b");
        t.addEdge("a", "b");
        assertEquals("root", t.tag);
        // Both a–b edges are kept, and the tag given at construction is returned.
        assertEquals(2, t.getAllEdges("a", "b").size());
    }
}
