/*
 * Holds one network's flow quantities (weight, capacity, flow, cost, time and delay) beside the
 * inherited sets; TimedFlowEdge and TimedFlowVertex forward their Graph methods here.
 */
package app.graph.core;

public class FlowNetwork extends AbstractGraph implements Graph {

    public double weight;
    public double capacity;
    public double flow;
    public double cost;
    public long time;
    public long delay;

    public double getWeight() {
        return weight;
    }

    public double getCapacity() {
        return capacity;
    }

    public void setWeight(double x) {
        weight = x;
    }

    public void setCapacity(double x) {
        capacity = x;
    }

    public void setFlow(double x) {
        flow = x;
    }

    public void setCost(double x) {
        cost = x;
    }

    public double getFlow() {
        return flow;
    }

    public long getTime() {
        return time;
    }

    public void markUnreachable() {
        clearSets();
        // Infinite weight marks the network as unreachable, as WeightedVertex does.
        weight = WeightedVertex.INFINITY;
    }

    public void setTime(long c) {
        time = c;
    }

    public void setDelay(long d) {
        delay = d;
    }

    /**
     * Only weight and flow are zeroed, so capacity, cost, time and delay survive a reset: a
     * network with capacity 5 still reports 5 afterwards.
     */
    public void reset() {
        clearSets();
        weight = 0;
        flow = 0;
    }

}
