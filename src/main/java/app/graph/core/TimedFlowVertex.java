/*
 * Wraps a FlowNetwork on top of DistanceVertex, so its own state is an integer distance; each
 * Graph method declared here forwards to network, which must be assigned first. markUnreachable
 * stores distance -1 and an infinite network weight, and reset zeroes the distance, the network
 * weight and the network flow.
 */
package app.graph.core;

public class TimedFlowVertex<E> extends DistanceVertex implements Graph {

    public FlowNetwork network;

    public double getWeight() {
        return network.getWeight();
    }

    public double getCapacity() {
        return network.getCapacity();
    }

    public void setWeight(double x) {
        network.setWeight(x);
    }

    public void setCapacity(double x) {
        network.setCapacity(x);
    }

    public void setFlow(double x) {
        network.setFlow(x);
    }

    @Override
    public void setCost(double x) {
        network.setCost(x);
    }

    @Override
    public double getFlow() {
        return network.getFlow();
    }

    @Override
    public long getTime() {
        return network.getTime();
    }

    @Override
    public void markUnreachable() {
        super.markUnreachable();
        network.markUnreachable();
    }

    @Override
    public void reset() {
        super.reset();
        network.reset();
    }

    public void setTime(long c) {
        network.setTime(c);
    }
}
