/*
 * Builds console progress lines for a ProgressListener, reading its percent and total on every
 * call, so the listener must hold its total before formatLine runs. formatLine decides whether a
 * line is due and assembles it from the bar, the padded percent and the elapsed and remaining
 * times. Lines before the end finish with a carriage return so the next overwrites them; the final
 * one finishes with a newline.
 */
package app.progress;

import java.util.concurrent.TimeUnit;

public class ProgressFormatter {

    public final ProgressListener task;
    public final int barWidth;
    public final int stepSize;

    public ProgressFormatter(final ProgressListener task, int barWidth, int stepSize) {
        this.task = task;
        this.barWidth = barWidth;
        this.stepSize = stepSize;
    }

    public final String twoDigits(long num) {
        // Pads only values below 10, so 100 or more hours print in full.
        return num < 10 ? "0" + num : String.valueOf(num);
    }

    public final String renderBar(long percent, int barWidth) {
        StringBuilder buffer = new StringBuilder();
        // Integer math truncates: width 40 at 37 percent gives 1480 / 100 = 14 bars and 26 spaces.
        int percentBars = (int) (barWidth * percent / 100);
        int percentSpaces = barWidth - percentBars;
        buffer.append("  [");
        for (int i = 0; i < percentBars; i++) {
            buffer.append("=");
        }
        // One tip character always follows the bars: a blank at 0, an arrow in between and an
        // extra = at 100.
        if (percent == 0) {
            buffer.append(" ");
        } else if (percent < 100) {
            buffer.append(">");
        } else {
            buffer.append("=");
        }
        for (int i = 0; i < percentSpaces; i++) {
            buffer.append(" ");
        }
        buffer.append("] ");
        return buffer.toString();
    }

    public final String formatTime(long h, long m, long s) {
        return twoDigits(h) + ":" + twoDigits(m) + ":" + twoDigits(s);
    }

    public final long[] splitDuration(long d) {
        long h = TimeUnit.MILLISECONDS.toHours(d);
        // Each unit subtracts the larger units already taken: 3,725,000 ms gives 1 h, 62 − 60 = 2
        // min and 3725 − 3600 − 120 = 5 s.
        long m = TimeUnit.MILLISECONDS.toMinutes(d) - TimeUnit.HOURS.toMinutes(h);
        long s = TimeUnit.MILLISECONDS.toSeconds(d) - TimeUnit.HOURS.toSeconds(h) - TimeUnit.MINUTES.toSeconds(m);
        return new long[]{h, m, s};
    }

    public final String formatPercent(long percent) {
        StringBuilder buffer = new StringBuilder();
        // Left-pads the number to three characters: 5 becomes "  5% ", 42 becomes " 42% " and 100
        // stays "100% ".
        if (percent < 10) {
            buffer.append("  ");
        } else if (percent >= 10 && percent < 100) {
            buffer.append(" ");
        }
        buffer.append(percent);
        buffer.append("% ");
        return buffer.toString();
    }

    public String formatLine(long n, long startClock) {
        StringBuilder buffer = new StringBuilder();

        // ConsoleProgressReporter updates its percent after formatting, so this is the value
        // stored by the previous update.
        int percent = task.getPercent();

        // A zero count draws an empty bar without reading the clock, and it keeps formatEta, which
        // divides by n, from running.
        if (n == 0) {
            buffer.append(renderBar(0, barWidth));
            buffer.append(formatPercent(0));
            buffer.append("\r");
        } else {
            long elapsed = System.currentTimeMillis() - startClock;
            // Units per second times stepSize: 200 units in 4000 ms with step 1 give 1000 × 200 /
            // 4000 = 50; zero elapsed time falls back to 1.
            long dn = (elapsed > 0) ? (1000L * n * stepSize / elapsed) : 1; // Prevent division by zero
            // Slow progress rounds dn down to 0, which would make the modulo below divide by zero;
            // with 1, every call prints.
            if (dn == 0) dn = 1;

            // Only a count exactly equal to the total takes the final branch; otherwise, when n is
            // not a multiple of dn, the empty string is returned and ConsoleProgressReporter
            // prints nothing.
            if (n != task.getTotal()) {
                // dn is the work done per second, so this prints about once per second
                if (n % dn == 0) {
                    buffer.append(renderBar(percent, barWidth));
                    buffer.append(formatPercent(percent));
                    buffer.append(formatEta(n, elapsed));
                    buffer.append("\r");
                }
            } else {
                // The final line forces 100 rather than the listener's stale percent, and its
                // newline leaves it on screen.
                buffer.append(renderBar(100, barWidth));
                buffer.append(formatPercent(100));
                buffer.append(formatEta(n, elapsed));
                buffer.append("\n");
            }
        }
        return buffer.toString();
    }

    public final String formatEta(long n, long elapsed) {
        long values[] = splitDuration(elapsed);
        String ret = formatTime(values[0], values[1], values[2]);
        // Elapsed time scaled by units left per unit done: 2000 ms for 500 of 1000 gives
        // 2000 × 500 / 500 = 2000 ms. Multiplying first keeps units under 1 ms. n is never 0 here.
        long remaining = elapsed * (task.getTotal() - n) / n;
        values = splitDuration(remaining);
        ret += " (" + formatTime(values[0], values[1], values[2]) + ")";
        return ret;
    }

}
