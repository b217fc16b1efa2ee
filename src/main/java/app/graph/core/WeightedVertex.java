/*
 * Adds a double weight to the graph sets: markUnreachable empties the sets and sets the weight to
 * positive infinity, and reset empties them and zeroes the weight.
 */
package app.graph.core;

public class WeightedVertex extends AbstractGraph {

    public static final Double INFINITY = Double.POSITIVE_INFINITY;

    public double weight;

    public Double getVertexWeight() {
        return weight;
    }

    public void markUnreachable() {
        clearSets();
        weight = INFINITY;
    }

    public void setVertexWeight(Double l) {
        weight = l;
    }

    public void reset() {
        clearSets();
        weight = 0;
    }

}
