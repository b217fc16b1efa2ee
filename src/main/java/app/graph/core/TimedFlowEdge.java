/*
 * Wraps a FlowNetwork and forwards every Graph method declared here to it, keeping its own vertex
 * weight and sets from WeightedVertex; network must be assigned before any of these calls.
 * getWeight reports the network's weight, while getVertexWeight reads the inherited one.
 * markUnreachable and reset act on both layers, this object first and then the network.
 */
package app.graph.core;

public class TimedFlowEdge<E> extends WeightedVertex implements Graph {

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
        // The inherited step empties this object's sets and makes its vertex weight infinite; the
        // network call then does the same to the network weight.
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

    public void setDelay(long d) {
        network.setDelay(d);
    }
}
