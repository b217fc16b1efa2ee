/*
 * Robolectric tests of the main screen's nearby and public-transport lists, run against the local
 * server started once for the class. Each test launches the app through TestApp and clicks a
 * main-screen button through open. open waits for the NearbyFragment's adapter and lays its
 * ListView out by hand so that rows exist. expand then opens a titled group, and the test compares
 * its rows' texts. Clicking a row is checked through SearchJobsTest.sheetTitle, which waits for
 * the detail sheet on top. The first test depends on its step order, because the fuel station
 * chosen first decides where the public-transport list is measured from.
 */
package org.zenvevex.neshan;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;

import app.bottomsheet.detail.NearbyFragment;

/** The nearby and public-transport buttons of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NearbyJobsTest {

    /**
     * TestApp.server caches the instance it starts, so this class and the other test classes that
     * call it share one server.
     */
    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    /** Clicks the main-screen button and returns the nearby list once its places are shown. */
    static ListView open(MainActivity2 a, int button) throws InterruptedException {
        // The main looper is idled after the click so the work the click posted runs before the
        // fragment is looked up by its "nearBy" tag.
        a.findViewById(button).performClick();
        TestApp.idle();
        NearbyFragment nf = (NearbyFragment) a.getSupportFragmentManager().findFragmentByTag("nearBy");
        // An adapter on the list marks that places have arrived; await gives up with "timed out"
        // after about 30 s.
        SearchJobsTest.await(() -> nf.listView.getAdapter() != null);
        ListView list = nf.listView;
        // Measuring and laying out at a fixed 480 by 4000 px makes the ListView create child rows,
        // which expand reads through getChildCount; the tall height leaves room for more groups
        // than a screen-sized one would.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** Expands the group of that title and returns its rows. */
    static ViewGroup expand(ListView list, String title) {
        // Only rows already laid out are searched, so a group beyond them ends in the
        // AssertionError below; each row is matched on its first tvTitle text, which must
        // therefore be the group's own title.
        for (int i = 0; i < list.getChildCount(); i++) {
            View group = list.getChildAt(i);
            if (SearchJobsTest.texts((ViewGroup) group, R.id.tvTitle).get(0).equals(title)) {
                // The header is clicked rather than the row, and the places are then read from
                // llChild of that same row view after idling.
                group.findViewById(R.id.vHeader).performClick();
                TestApp.idle();
                return group.findViewById(R.id.llChild);
            }
        }
        throw new AssertionError(title + " not listed");
    }

    @Test
    public void nearbyAndPublicTransportListPlacesAroundTheMapCentre() throws Exception {
        MainActivity2 a = TestApp.launch().get();
        ListView list = open(a, R.id.vNearby);
        ViewGroup fuel = expand(list, "جایگاه‌های سوخت");
        // Titles and distances are compared as ordered lists, so both the set of fuel stations and
        // their nearest-first order are checked.
        assertEquals(List.of("جایگاه سوخت نادری", "جایگاه سوخت زیتون"), SearchJobsTest.texts(fuel, R.id.tvTitle));
        assertEquals(List.of("700 م", "2700 م"), SearchJobsTest.texts(fuel, R.id.tvDistance));
        // Clicking the first place row must open its detail sheet, whose tvH1 is read once the
        // sheet's inner view exists.
        fuel.getChildAt(0).performClick();
        assertEquals("جایگاه سوخت نادری", SearchJobsTest.sheetTitle(a));

        // open is called again on the same activity, so this second list is built after the place
        // chosen above.
        list = open(a, R.id.vPublicTransport);
        // The map now centres on that fuel station: the bus stations within 1 km of it, nearest first, and their lines.
        ViewGroup stations = expand(list, "ایستگاه های اتوبوس");
        assertEquals(List.of("ایستگاه چهارراه نادری", "ایستگاه میدان ساعت", "ایستگاه پل سفید"),
                SearchJobsTest.texts(stations, R.id.tvTitle));
        assertEquals("همین اطراف", SearchJobsTest.texts(stations, R.id.tvDistance).get(0));
        ViewGroup lines = expand(list, "خطوط اتوبوس");
        // Two rows carry the same line title, and both are expected.
        assertEquals(List.of("خط 12", "خط 12"), SearchJobsTest.texts(lines, R.id.tvTitle));
        lines.getChildAt(0).performClick();
        assertEquals("خط 12", SearchJobsTest.sheetTitle(a));
        // The top fragment's tag tells which kind of detail sheet was opened for the line.
        assertEquals("showBusLineDetail", a.getTopFragment().getTag());
    }

    @Test
    public void publicTransportListsTheMetroLineStoppingNearAndOpensItsSheet() throws Exception {
        MainActivity2 a = TestApp.launch().get();
        // The metro group's title is read from a string resource instead of a literal, so it
        // matches whatever the app shows.
        ViewGroup metro = expand(open(a, R.id.vPublicTransport), a.getString(R.string.metro));
        assertEquals(List.of("خط ۱"), SearchJobsTest.texts(metro, R.id.tvTitle));
        metro.getChildAt(0).performClick();
        assertEquals("خط ۱", SearchJobsTest.sheetTitle(a));
        assertEquals("showMetroLineDetail", a.getTopFragment().getTag());
        ArrayList<View> stations = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT collects views whose text contains the given words, so exactly one
        // station view in the metro sheet must mention them.
        a.getTopFragment().getView().findViewsWithText(stations, "میدان شهدا", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, stations.size());
    }

    @Test
    public void expandedGroupBoundToAnotherRowKeepsItsPlaces() throws Exception {
        MainActivity2 a = TestApp.launch().get();
        ListView list = open(a, R.id.vPublicTransport);
        ViewGroup stations = expand(list, "ایستگاه های اتوبوس");
        List<String> titles = SearchJobsTest.texts(stations, R.id.tvTitle);
        // scrolled off and back, the group is bound to a row other than the one holding its places
        View row = list.getAdapter().getView(list.getPositionForView(stations), null, list);
        assertEquals(titles, SearchJobsTest.texts(row.findViewById(R.id.llChild), R.id.tvTitle));
    }
}
