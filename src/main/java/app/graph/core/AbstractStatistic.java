/*
 * Tracks how many values a subclass has accumulated; each subclass computes its own average from
 * that count.
 */
package app.graph.core;

public abstract class AbstractStatistic<T extends Number> {

    public int count = 0;

    public void reset() {
        count = 0;
    }

    public int getCount() {
        return count;
    }

    public abstract double getAverage();

}
