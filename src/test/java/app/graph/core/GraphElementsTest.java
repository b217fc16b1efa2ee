/*
 * Checks the reset and unreachable rules of graph elements built on AbstractGraph, and that
 * TimedFlowEdge and TimedFlowVertex write and read values through a shared FlowNetwork. withSets
 * gives each element fresh vertex and edge sets holding one vertex and one edge, so
 * markUnreachable has contents to clear.
 */
package app.graph.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import org.junit.Test;

public class GraphElementsTest {

    /**
     * The sets are assigned directly before anything is added, since the tests check that
     * markUnreachable empties them.
     */
    private static <T extends AbstractGraph> T withSets(T g) {
        g.vertexSet = new HashSet<>();
        g.edgeSet = new HashSet<>();
        g.addVertex(new DistanceVertex());
        g.addEdge("e");
        return g;
    }

    @Test
    public void weightedVertexMarksUnreachableAndResets() {
        WeightedVertex v = withSets(new WeightedVertex());
        v.setVertexWeight(2.5);
        // Marking unreachable clears both sets and sets the weight to positive infinity; reset
        // then gives 0.0, not the earlier 2.5.
        v.markUnreachable();
        assertTrue(v.getVertexSet().isEmpty() && v.getEdges().isEmpty());
        assertEquals(Double.POSITIVE_INFINITY, v.getVertexWeight(), 0);
        v.reset();
        assertEquals(0.0, v.getVertexWeight(), 0);
    }

    @Test
    public void distanceVertexMarksUnreachableAndResets() {
        DistanceVertex v = withSets(new DistanceVertex());
        v.setDistance(7);
        // DistanceVertex uses -1 for unreachable and 0 after reset.
        v.markUnreachable();
        assertEquals(Integer.valueOf(-1), v.getDistance());
        assertTrue(v.getVertexSet().isEmpty());
        v.reset();
        assertEquals(Integer.valueOf(0), v.getDistance());
    }

    @Test
    public void indexedElementKeepsItsOwnWeight() {
        IndexedElement<String> e = new IndexedElement<>();
        e.setIndex(4);
        // setWeight goes to the element weight, while the vertex weight stays 0.0.
        e.setWeight(1.5);
        assertEquals(4, e.getIndex());
        assertEquals(1.5, e.getElementWeight(), 0);
        assertEquals(0.0, e.getVertexWeight(), 0);
    }

    @Test
    public void timedFlowEdgeAndVertexCarryValuesThroughTheirNetwork() {
        FlowNetwork network = withSets(new FlowNetwork());
        TimedFlowEdge<String> edge = withSets(new TimedFlowEdge<>());
        TimedFlowVertex<String> vertex = withSets(new TimedFlowVertex<>());
        // Both share one network, so values set on the edge are read back from the vertex, and the
        // cost and the delay land in the network's fields.
        edge.network = network;
        vertex.network = network;
        edge.setFlow(3);
        edge.setCapacity(10);
        edge.setCost(2);
        edge.setWeight(4);
        edge.setTime(60);
        edge.setDelay(5);
        assertEquals(3, vertex.getFlow(), 0);
        assertEquals(10, vertex.getCapacity(), 0);
        assertEquals(4, vertex.getWeight(), 0);
        assertEquals(60, vertex.getTime());
        assertEquals(2, network.cost, 0);
        assertEquals(5, network.delay);

        // Through the shared network, the edge's unreachable mark reaches the vertex's weight and
        // the network's vertex set.
        edge.markUnreachable();
        assertEquals(Double.POSITIVE_INFINITY, edge.getVertexWeight(), 0);
        assertEquals(Double.POSITIVE_INFINITY, vertex.getWeight(), 0);
        assertTrue(network.getVertexSet().isEmpty());

        vertex.markUnreachable();
        assertEquals(Integer.valueOf(-1), vertex.getDistance());
        // Resetting the vertex zeroes the edge's weight and flow but keeps its capacity at 10.
        vertex.reset();
        assertEquals(Integer.valueOf(0), vertex.getDistance());
        assertEquals(0, edge.getWeight(), 0);
        assertEquals(0, edge.getFlow(), 0);
        assertEquals(10, edge.getCapacity(), 0);
    }
}
