/*
 * Weighted edge that also keeps two running doubles; both start at 0 and grow through addTotal and
 * addValue.
 */
package app.graph.reflect;

/**
 * Stores the weight of the edge together with an accumulated total and a
 * value.
 */
public class AccumulatingEdge extends WeightedEdge<AccumulatingEdge> {

    public double total;
    public double value;

    public AccumulatingEdge() {
        total = 0;
        value = 0;
    }

    /**
     * Delegates to withWeight, so both setters end in the same parent call.
     */
    @Override
    public WeightedEdge setWeight(double weight) {
        withWeight(weight);
        return this;
    }

    public void addValue(double d) {
        setValue(getValue() + d);
    }

    public void addTotal(double d) {
        total += d;
    }

    public double getValue() {
        return value;
    }

    public double getTotal() {
        return total;
    }

    public void setValue(double value) {
        this.value = value;
    }

    /**
     * Calls the parent setter directly; calling setWeight here would loop back through the
     * override without end.
     */
    public AccumulatingEdge withWeight(double weight) {
        super.setWeight(weight);
        return this;
    }

}
