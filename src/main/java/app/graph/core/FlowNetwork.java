package app.graph.core;

/**
 * Takes its vertex and edge sets from AbstractGraph and adds the flow, capacity, weight and time
 * accessors of Graph.
 */
public class FlowNetwork extends AbstractGraph implements Graph {

    public double getWeight() {
        throw null;
    }

    public double getCapacity() {
        throw null;
    }

    public void setWeight(double x) {
        throw null;
    }

    public void setCapacity(double x) {
        throw null;
    }

    public void setFlow(double x) {
        throw null;
    }

    public void setCost(double x) {
        throw null;
    }

    public double getFlow() {
        throw null;
    }

    public long getTime() {
        throw null;
    }

    public void markUnreachable() {
        throw null;
    }

    public void setTime(long c) {
        throw null;
    }

    public void setDelay(long d) {
        throw null;
    }

    public void reset() {
        throw null;
    }

}
