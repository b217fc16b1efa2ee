package app.progress;

public class ConsoleProgressReporter implements ProgressListener {

    public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ConsoleProgressReporter.class);
    public boolean cancelled = false;
    public long total;
    public int percent = 0;
    public ProgressFormatter formatter;

    public void start(String taskName, long total) {
        LOG.info("STARTING TASK \"{}\"", taskName);
        this.total = total;
        // Bar 40 wide, one unit per step. start must run before update, since the formatter is
        // created here.
        formatter = new ProgressFormatter(this, 40, 1);
    }

    public int getPercent() {
        return percent;
    }

    /**
     * Called when the task has finished.
     */
    public void finish() {
        LOG.info("TASK FINISHED");
    }

    public long getTotal() {
        return total;
    }

    /**
     * Called repeatedly to update the progress of the task. Prints the
     * progress line, if any, and updates the percentage.
     *
     * @param n Progress counter out of the total.
     * @param startTime Start time in milliseconds.
     */
    public void update(long n, long startTime) {
        final String line = formatter.formatLine(n, startTime);
        // An empty line means this step fell between the roughly once-per-second prints.
        if (!line.equals("")) {
            System.out.println(line);
        }
        updatePercent(n);
    }

    public void updatePercent(long n) {
        // Rounds down: 333 of 1000 gives 33. total must be non-zero.
        percent = (int) (100 * n / total);
    }

    /**
     * @return Whether the task is cancelled.
     */
    public boolean isCancelled() {
        return cancelled;
    }

}
