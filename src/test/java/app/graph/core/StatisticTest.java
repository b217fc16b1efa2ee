/*
 * Checks the count, sum, max and average of IntStatistic and DoubleStatistic, and that asking for
 * an average with no values throws.
 */
package app.graph.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class StatisticTest {

    @Test
    public void intStatisticGivesCountSumMaxAndAverage() {
        IntStatistic s = new IntStatistic();
        s.add(3);
        s.add(4);
        assertEquals(2, s.getCount());
        assertEquals(Integer.valueOf(7), s.getSum());
        assertEquals(4, s.max);
        // 3 and 4 give an average of 7 / 2 = 3.5.
        assertEquals(3.5, s.getAverage(), 0);
    }

    @Test
    public void doubleStatisticKeepsMaxAtZeroForNegativesAndResets() {
        DoubleStatistic s = new DoubleStatistic();
        s.add(-2.0);
        s.add(-1.0);
        // max starts at 0.0, so two negative values leave it there while the average is -1.5.
        assertEquals(0.0, s.max, 0);
        assertEquals(-1.5, s.getAverage(), 0);
        s.reset();
        assertEquals(0, s.getCount());
        assertEquals(0.0, s.getSum(), 0);
        // After reset the count is 0 and getAverage throws IllegalStateException.
        assertThrows(IllegalStateException.class, s::getAverage);
    }

    @Test
    public void averageOfNothingIsAnError() {
        assertThrows(IllegalStateException.class, () -> new IntStatistic().getAverage());
    }
}
