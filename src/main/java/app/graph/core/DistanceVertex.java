/*
 * Adds an integer distance to the graph sets: markUnreachable empties the sets and stores -1, and
 * reset empties them and stores 0.
 */
package app.graph.core;

public class DistanceVertex extends AbstractGraph {

    public int distance;

    public Integer getDistance() {
        return distance;
    }

    public void markUnreachable() {
        clearSets();
        distance = -1;
    }

    public void setDistance(Integer l) {
        distance = l;
    }

    public void reset() {
        clearSets();
        distance = 0;
    }

}
