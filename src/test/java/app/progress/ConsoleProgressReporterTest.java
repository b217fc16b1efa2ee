/*
 * Checks ConsoleProgressReporter's console output and its ProgressFormatter: bar rendering,
 * percent padding, time formatting, duration splitting and remaining-time estimates.
 */
package app.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class ConsoleProgressReporterTest {

    @Test
    public void taskPrintsBarPercentAndTimesAndKeepsThePercent() {
        // System.out is swapped for a buffer and restored in finally, so a failure doesn't leave
        // the output captured.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        ConsoleProgressReporter reporter = new ConsoleProgressReporter();
        try {
            reporter.start("demo", 4);
            // A start time 4000 ms in the past makes the elapsed time 00:00:04 and the remaining
            // time 00:00:00 at the final update.
            long t0 = System.currentTimeMillis() - 4000;
            for (int n = 0; n <= 4; n++) {
                reporter.update(n, t0);
            }
            reporter.finish();
        } finally {
            System.setOut(out);
        }
        String printed = buffer.toString();
        // Progress lines end in "\r" so each one overwrites the last, and the finished line ends
        // in "\n"; the empty bar and the full bar both span 41 cells.
        assertTrue(printed, printed.startsWith("  [" + " ".repeat(41) + "]   0% \r"));
        assertTrue(printed, printed.contains("  [" + "=".repeat(41) + "] 100% 00:00:04 (00:00:00)\n"));
        assertEquals(100, reporter.getPercent());
    }

    @Test
    public void formatterRoundsBarsAndSplitsDurations() {
        ProgressFormatter f = new ProgressFormatter(new ConsoleProgressReporter(), 40, 1);
        // renderBar(37, 40) gives 14 '=', a '>' head and 26 spaces, 41 cells in all, the same as
        // the full bar.
        assertEquals("  [" + "=".repeat(14) + ">" + " ".repeat(26) + "] ", f.renderBar(37, 40));
        assertEquals(" 42% ", f.formatPercent(42));
        assertEquals("01:02:03", f.formatTime(1, 2, 3));
        // 3,723,000 ms is 3,723 s: 1 hour, 2 minutes and 3 seconds.
        long[] parts = f.splitDuration(3_723_000);
        assertEquals(1, parts[0]);
        assertEquals(2, parts[1]);
        assertEquals(3, parts[2]);
    }

    @Test
    public void remainingTimeCountsUnitsFasterThanAMillisecond() {
        ConsoleProgressReporter reporter = new ConsoleProgressReporter();
        reporter.start("fast", 10_000);
        // 1,000 of 10,000 units in 500 ms: 0.5 ms each, so 9,000 more take 4.5 s.
        assertEquals("00:00:00 (00:00:04)", reporter.formatter.formatEta(1_000, 500));
    }
}
