/*
 * Callback contract for a reported task: start it with a total, update it with counts, then finish
 * it; cancellation can be polled.
 */
package app.progress;

public interface ProgressListener {

    void start(String name, long total);

    int getPercent();

    void finish();

    long getTotal();

    void update(long n, long startTime);

    boolean isCancelled();

}
