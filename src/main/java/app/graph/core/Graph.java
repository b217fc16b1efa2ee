/*
 * Contract for graph elements that expose weight, capacity, flow, cost and time, plus their vertex
 * set and number.
 */
package app.graph.core;

import java.util.Set;

public interface Graph<V extends Graph, E> extends EdgeContainer<V, E> {

    double getWeight();

    Set<V> getVertexSet();

    double getCapacity();

    void setWeight(double x);

    void setCapacity(double x);

    void setFlow(double x);

    int getNumber();

    void setCost(double x);

    double getFlow();

    long getTime();

}
