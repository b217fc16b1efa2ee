/*
 * Robolectric tests of the main screen's search panel, run against the local server. openSearch
 * clicks the search field and returns the fragment tagged "search". search only sets the word;
 * results then waits until the progress bar is gone and the fragment's searching flag is false,
 * and reads each row's tv text. await, texts and sheetTitle are shared helpers that NearbyJobsTest
 * uses as well. Each test launches a fresh main activity and idles the main looper after clicks so
 * that posted work runs before it checks anything.
 */
package org.zenvevex.neshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;

import app.bottomsheet.detail.FloatBottomSheetFragment;
import app.bottomsheet.detail.NearbyFragment;
import app.bottomsheet.detail.SearchFragment;
import app.map.metro.PointItem;
import app.rightmenu.RecentPlaces;

/** The search panel of the main screen: local search, filters, history, personal points, "more". */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    @BeforeClass
    public static void startServer() {
        // Starts the shared server before any test here launches the app.
        TestApp.server();
    }

    /** Runs the main thread until the condition holds (timer, background search), at most 30 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The looper is idled before each check, so a condition met by already-posted work passes
        // without sleeping; 600 rounds of 50 ms give about 30 s before the AssertionError.
        for (int i = 0; i < 600; i++) {
            TestApp.idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    static SearchFragment openSearch(MainActivity2 a) {
        // Clicking tvSearch adds the fragment tagged "search", found after idling so the posted
        // work has run.
        a.findViewById(R.id.tvSearch).performClick();
        TestApp.idle();
        return (SearchFragment) a.getSupportFragmentManager().findFragmentByTag("search");
    }

    /** Types the word and waits until the search it starts has ended. */
    static List<String> search(SearchFragment sf, String word) throws InterruptedException {
        // The fragment's own reaction to the text change starts the search, so nothing else is
        // called here before waiting.
        sf.searchEditText.setText(word);
        return results(sf);
    }

    static List<String> results(SearchFragment sf) throws InterruptedException {
        View root = sf.getView();
        // Rows are read only when both hold: the pbSearch bar is GONE and the fragment no longer
        // flags a search in progress.
        await(() -> root.findViewById(R.id.pbSearch).getVisibility() == View.GONE && !sf.searching);
        return texts(root.findViewById(R.id.llSearch), R.id.tv);
    }

    static List<String> texts(ViewGroup rows, int id) {
        List<String> list = new ArrayList<>();
        // Rows without a view of that id are skipped, so the result can be shorter than the child
        // count; order follows the rows.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView tv = rows.getChildAt(i).findViewById(id);
            if (tv != null) list.add(tv.getText().toString());
        }
        return list;
    }

    static String sheetTitle(MainActivity2 a) throws InterruptedException {
        // The inner fragment's view is awaited too, because tvH1 can only be read once that view
        // exists.
        await(() -> a.getTopFragment() instanceof FloatBottomSheetFragment
                && ((FloatBottomSheetFragment) a.getTopFragment()).getBottomSheet().getInnerFragment().getView() != null);
        Fragment inner = ((FloatBottomSheetFragment) a.getTopFragment()).getBottomSheet().getInnerFragment();
        return ((TextView) inner.getView().findViewById(R.id.tvH1)).getText().toString();
    }

    @Test
    public void typingListsLocalPlacesRoadsAndBusesAndFiltersNarrowThem() throws Exception {
        SearchFragment sf = openSearch(TestApp.launch().get());
        View root = sf.getView();
        List<String> places = List.of("جایگاه سوخت نادری", "پارکینگ طبقاتی نادری", "ایستگاه چهارراه نادری");
        List<String> all = search(sf, "نادری");
        // With four results, containsAll of the three places plus the road leaves room for no
        // extra or repeated row.
        assertEquals(4, all.size());
        assertTrue(all.containsAll(places) && all.contains("خیابان نادری"));
        assertTrue(root.findViewById(R.id.vAdditionalOption).isShown());

        // After tvRoad the results are exactly the three places, so the road drops out; tvPoint
        // then narrows them to the single station.
        root.findViewById(R.id.tvRoad).performClick();
        List<String> noRoads = results(sf);
        assertTrue(noRoads.size() == 3 && noRoads.containsAll(places));
        root.findViewById(R.id.tvPoint).performClick();
        assertEquals(List.of("ایستگاه چهارراه نادری"), results(sf));

        // A two-letter word is expected to bring up tvSearchHelp, awaited on its own; a word with
        // no match gives an empty list and vDataNotFind.
        search(sf, "نا");
        await(() -> root.findViewById(R.id.tvSearchHelp).isShown());
        assertEquals(List.of(), search(sf, "ناصرخسرو"));
        assertTrue(root.findViewById(R.id.vDataNotFind).isShown());
    }

    @Test
    public void choosingResultShowsItAndKeepsItInHistoryWithPersonalPoints() throws Exception {
        MainActivity2 a = TestApp.launch().get();
        SearchFragment sf = openSearch(a);
        View root = sf.getView();
        // The history list already holds this place before any search, so the app must seed it on
        // first use.
        assertTrue(texts(root.findViewById(R.id.llLoadedHistory), R.id.tv).contains("فرودگاه اهواز"));

        search(sf, "گلستان");
        ((ViewGroup) root.findViewById(R.id.llSearch)).getChildAt(0).performClick();
        assertEquals("بیمارستان گلستان", sheetTitle(a));
        // The focus position is in map projection units, not degrees, and is checked within 1
        // unit.
        assertEquals(5416316.6, a.getMapView().getFocusPos().getX(), 1);
        // The chosen place must be the newest entry in RecentPlaces, at index 0.
        assertEquals("بیمارستان گلستان", RecentPlaces.getInstance(a).getAll().get(0).getName());

        // Back closes the sheet; the same panel root is used afterwards, so the panel must still
        // be there.
        a.onBackPressed();
        TestApp.idle();
        root.findViewById(R.id.ibClearSearchWord).performClick();
        assertEquals("بیمارستان گلستان", texts(root.findViewById(R.id.llLoadedHistory), R.id.tv).get(0));
        // Clearing history removes every row and shows vDataNotFind in their place.
        root.findViewById(R.id.ibClearHistory).performClick();
        assertEquals(0, ((ViewGroup) root.findViewById(R.id.llLoadedHistory)).getChildCount());
        assertTrue(root.findViewById(R.id.vDataNotFind).isShown());

        SearchFragment panel = openSearch(a);
        // A reopened panel must stay empty: the seeded history is not added again once cleared.
        assertEquals("seeded once", 0, ((ViewGroup) panel.getView().findViewById(R.id.llLoadedHistory)).getChildCount());
        // Personal points arrive separately from history, so they are awaited before llSub is
        // read.
        await(() -> panel.personalPointsLayout.getChildCount() > 0);
        ViewGroup personal = panel.getView().findViewById(R.id.llSub);
        assertEquals(List.of("خانه", "محل کار"), texts(personal, R.id.tv));
        personal.getChildAt(0).performClick();
        assertEquals("خانه", sheetTitle(a));
    }

    @Test
    public void moreHandsTheWordToTheNearbyList() throws Exception {
        MainActivity2 a = TestApp.launch().get();
        SearchFragment sf = openSearch(a);
        search(sf, "بیمارستان");
        sf.getView().findViewById(R.id.tvMore).performClick();
        TestApp.idle();
        // tvMore opens a NearbyFragment tagged "searchByWord"; its items are read from the adapter
        // as PointItem, so no layout is needed, and containsAll allows further hospitals.
        NearbyFragment nf = (NearbyFragment) a.getSupportFragmentManager().findFragmentByTag("searchByWord");
        await(() -> nf.listView.getAdapter() != null);
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < nf.listView.getAdapter().getCount(); i++) {
            listed.add(((PointItem) nf.listView.getAdapter().getItem(i)).getDisplayName());
        }
        assertTrue(listed.containsAll(List.of("بیمارستان گلستان", "بیمارستان رازی", "بیمارستان امام خمینی")));
    }

    @Test
    public void voiceSearchStartsTheRecogniserAndSearchesItsResult() throws Exception {
        MainActivity2 a = TestApp.launch().get();
        // The button must start the speech recogniser for a result with request code 2500; that
        // intent is later answered by hand.
        a.findViewById(R.id.ibVoiceSearch).performClick();
        TestApp.idle();
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        assertEquals(2500, asked.requestCode);
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(List.of("گلستان")));
        // receiveResult delivers the recognised words as if the recogniser had returned them, and
        // they must land in the search field and be searched.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, heard);
        SearchFragment sf = (SearchFragment) a.getSupportFragmentManager().findFragmentByTag("search");
        assertEquals("گلستان", sf.searchEditText.getText().toString());
        assertEquals(List.of("بیمارستان گلستان"), results(sf));

        // With checkActivities on, starting an activity no app can handle throws, so this click
        // must end in the toast rather than a crash.
        shadowOf(a.getApplication()).checkActivities(true);
        sf.getView().findViewById(R.id.ibSpeechToText).performClick();
        assertEquals("صحبت کنید", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearingTheWordWhileASearchRunsShowsTheHistory() throws Exception {
        SearchFragment sf = openSearch(TestApp.launch().get());
        // The paused executor holds AsyncTask work until runAll, so the search stays in flight
        // while the word is cleared.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background); // a slow search: it ends when run below
        sf.searchEditText.setText("نادری");
        await(() -> sf.searching);
        sf.searchEditText.setText("");
        Thread.sleep(600); // the cleared field's own 500 ms timer passes while the search runs
        TestApp.idle();
        // The stale search for the old word ends only after the field was cleared; the panel must
        // stay in its Default state and keep showing history.
        background.runAll();
        results(sf);
        assertEquals(SearchFragment.SearchState.Default, sf.searchState);
        assertTrue(sf.getView().findViewById(R.id.llLoadedHistory).isShown());
    }
}
