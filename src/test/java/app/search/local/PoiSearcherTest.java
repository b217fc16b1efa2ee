package app.search.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.carto.core.MapPos;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.map.metro.PointItem;

/** The local search over the seeded database. */
@RunWith(RobolectricTestRunner.class)
public class PoiSearcherTest {

    static List<String> titles(List<PointItem> items) {
        List<String> list = new ArrayList<>();
        for (PointItem item : items) list.add(item.getDisplayName());
        return list;
    }

    @Test
    public void searchNeedsEveryWordNormalisesLettersAndKeepsToTheAskedTypes() throws Exception {
        PoiSearcher searcher = new PoiSearcher(RuntimeEnvironment.getApplication());
        ArrayList<Integer> points = new ArrayList<>(List.of(PoiSearcher.TYPE_POINT));
        // Arabic yeh and kaf find the Persian spelling; every word must match (a prefix is enough).
        List<PointItem> hits = searcher.search("بيمارستان گلس", 100, points);
        assertEquals(List.of("بیمارستان گلستان"), titles(hits));
        assertTrue(hits.get(0).getRotation() > 0);
        // Persian digits match the line number; bus lines are type 2.
        assertEquals(2, searcher.search("خط ۱۲", 100, new ArrayList<>(List.of(PoiSearcher.TYPE_BUS_LINE))).size());
        assertEquals(0, searcher.search("خط ۱۲", 100, points).size());
        assertEquals(0, searcher.search("نادری", 100, new ArrayList<>(List.of(99))).size());
    }

    @Test
    public void aroundListsNearestPointsOrStationsWithTheirLinesOnce() {
        PoiSearcher searcher = new PoiSearcher(RuntimeEnvironment.getApplication());
        MapPos station = new MapPos(5418587.5, 3674664.0);
        // Stations within 1 km (the fourth is 1.2 km away); both lines stop at the nearest, each listed once;
        // the metro line at its station within 1 km.
        assertEquals(List.of("ایستگاه چهارراه نادری", "خط 12", "خط 12", "خط ۱", "ایستگاه میدان ساعت", "ایستگاه پل سفید"),
                titles(searcher.searchAround(station, null, true)));
        List<PointItem> places = searcher.searchAround(station, null, false);
        assertEquals(11, places.size());
        assertFalse("personal points are left out", titles(places).contains("خانه"));
        for (int i = 1; i < places.size(); i++) {
            assertTrue(places.get(i - 1).getDistance() <= places.get(i).getDistance());
        }
        assertEquals(List.of("جایگاه سوخت نادری"), titles(searcher.searchAround(station, "سوخت نادری", false)));
    }
}
