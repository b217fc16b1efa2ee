/*
 * Accumulates integer values as a count, a sum and a largest value; getAverage throws before the
 * first add.
 */
package app.graph.core;

public class IntStatistic extends AbstractStatistic<Integer> {

    public int sum = 0;
    public int max = 0;

    @Override
    public void reset() {
        super.reset();
        sum = 0;
        max = 0;
    }

    @Override
    public double getAverage() {
        if (getCount() == 0) {
            throw new IllegalStateException("No shortest path lengths accumulated in this instance.");
        }
        // The cast makes the division floating-point: a sum of 7 over a count of 2 gives 3.5, not
        // 3.
        return (double) getSum() / getCount();
    }

    public void add(final Integer i) {
        count++;
        sum += i;
        if (max < i) max = i;
    }

    public Integer getSum() {
        return sum;
    }

}
