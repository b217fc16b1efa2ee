/*
 * Accumulates double values as a count, a sum and a largest value; getAverage divides the sum by
 * the count.
 */
package app.graph.core;

public class DoubleStatistic extends AbstractStatistic<Double> {

    public double sum = 0;
    public double max = 0;

    @Override
    public void reset() {
        super.reset();
        sum = 0;
        max = 0;
    }

    @Override
    public double getAverage() {
        // Refuses to average before the first add, instead of returning the 0 / 0 result.
        if (getCount() == 0) {
            throw new IllegalStateException("No shortest path lengths accumulated in this instance.");
        }
        return getSum() / getCount();
    }

    public void add(final Double i) {
        count++;
        sum += i;
        if (max < i) max = i;
    }

    public Double getSum() {
        return sum;
    }

}
