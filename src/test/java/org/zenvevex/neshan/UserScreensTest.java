/*
 * Robolectric tests of the signed-in user's drawer screens: action history, leaderboard and
 * where-is, run against the local server. Each test signs a user in through UserProfile before
 * launching, and adds server data directly with post. Screens are opened by clicking their drawer
 * entry and building the recorded activity by hand, because Robolectric only records started
 * activities. Lists are compared as "|"-joined text from rows or Screens.texts, and offline
 * removes the active network so cached lists can be checked. Screens.waitFor gives up silently
 * after 10 s, so a slow answer shows up as a later failed assertion.
 */
package org.zenvevex.neshan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvevex.neshan.Screens.*;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.carto.core.MapPos;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.FragmentHostActivity;
import org.zenvevex.neshan.activities.drawers.WhereIsActivity;

import app.core.main.data.database.DatabaseManager;
import app.network.api.ApiClient;
import app.rightmenu.AppUtils;
import app.ui.fragments.ActionHistoryFragment;
import app.ui.fragments.LeaderBoardFragment;
import app.ui.fragments.WhereIsFragment;
import app.user.profile.UserProfile;

/** The signed-in user's screens from the left drawer: action history, leaderboard and where-is. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {

    @BeforeClass
    public static void startServer() {
        // Starts the shared server before any test here launches the app.
        TestApp.server();
    }

    /** Posts a form to the app server as the app does; returns res.data. */
    static JSONObject post(String... fields) throws InterruptedException {
        // module, resName and uuid are set first, so a caller's field of the same name replaces
        // them; fields must come in name and value pairs, or fields[i + 1] runs past the end.
        Map<String, String> form = new HashMap<>();
        form.put("module", "ZurichMobileV10");
        form.put("resName", "res");
        form.put("uuid", AppUtils.getUuid(RuntimeEnvironment.getApplication()));
        for (int i = 0; i < fields.length; i += 2) form.put(fields[i], fields[i + 1]);
        // The one-element array lets the callback store the answer when it arrives; if none comes
        // within 10 s, waitFor returns and this method returns null.
        JSONObject[] answer = new JSONObject[1];
        ApiClient.send(form, r -> answer[0] = r.optJSONObject("res").optJSONObject("data"), e -> fail(e.toString()));
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /** The installation's contributions: n contact messages with subjects s<from>.. */
    static void contribute(int from, int n) throws InterruptedException {
        // Each call posts one contactus message per subject, so contribute(0, 12) sends subjects
        // s0 to s11.
        for (int i = from; i < from + n; i++) post("method", "contactus", "subject", "s" + i, "email", "me@example.com", "comment", "message " + i);
    }

    /** Clicks a drawer entry and starts the screen it asks for; returns the hosted fragment. */
    static Fragment openHosted(MainActivity2 main, int entry) throws InterruptedException {
        // The click only records the intent; FragmentHostActivity is built from it and set up, and
        // its fragment is found by the "hosted" tag.
        main.findViewById(entry).performClick();
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TestApp.idle();
        return host.getSupportFragmentManager().findFragmentByTag("hosted");
    }

    static void offline() {
        // A null active network makes the app see no connection; this holds for the whole
        // application for the rest of the test.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        // getView with a null convertView builds every row, including rows never laid out; each
        // row's texts end in "|" and rows are separated by newlines.
        for (int i = 0; i < list.getAdapter().getCount(); i++) b.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        return b.toString();
    }

    @Test
    public void historyListsContributionsPageByPageRefreshesAndKeepsTheFirstPageOffline() throws Exception {
        UserProfile.getInstance(RuntimeEnvironment.getApplication()).signIn("history@example.com");
        MainActivity2 main = TestApp.launch().get();
        contribute(0, 12);
        ActionHistoryFragment history = (ActionHistoryFragment) openHosted(main, R.id.tvHistory);
        // The first page holds 10 entries; selecting the last one, index 9, must load the next
        // page, bringing the count to 15.
        waitFor(() -> history.adapter.getCount() == 10);
        history.listView.setSelection(9);
        waitFor(() -> history.adapter.getCount() == 15);
        // ago matches "|<minutes> <minute_before text>|", and (?s) lets .* cross row breaks, so
        // each pattern checks one entry's text, its age and the number after it.
        String all = rows(history.listView), ago = "\\|\\d+ " + main.getString(R.string.minute_before) + "\\|";
        assertTrue(all, all.matches("(?s).*پیام «s0» را فرستادید" + ago + "2\\|.*"));
        assertTrue(all, all.matches("(?s).*به جمع کاربران پیوستید" + ago + "5\\|.*"));
        assertTrue(all, all.matches("(?s).*نشان «همیار برنزی» را گرفتید" + ago + "-13\\|.*"));

        // One more message is sent, and the list is scrolled to the top so the pull below starts
        // there.
        contribute(12, 1);
        history.listView.setSelection(0);
        TestApp.idle();
        SwipeRefreshLayout swipe = history.swipeRefresh;
        long t = SystemClock.uptimeMillis();
        // A drag from y 10 down to 1000 in 40 px steps, with matching up, goes past the refresh
        // distance, so the layout must report refreshing.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 40; y <= 1000; y += 40) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 1000, 0));
        assertTrue(swipe.isRefreshing());
        // View animations are not run here: the spinner's animation is ended by hand, as a frame would
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // The spinner is whichever child is not the list, so the child order does not matter.
        animationEnd.invoke(swipe.getChildAt(swipe.getChildAt(0) == history.listView ? 1 : 0));
        // The refresh reloads only the first page of 10, with the new message s12 as its first
        // entry.
        waitFor(() -> history.adapter.getCount() == 10);
        assertEquals("پیام «s12» را فرستادید", history.adapter.getItem(0).text);

        offline();
        // Offline, a newly opened history must show the saved first page at once, entry by entry
        // equal to the online one, without waiting.
        ActionHistoryFragment cached = (ActionHistoryFragment) openHosted(main, R.id.tvHistory);
        assertEquals(10, cached.adapter.getCount());
        for (int i = 0; i < 10; i++) assertEquals(history.adapter.getItem(i).text, cached.adapter.getItem(i).text);
    }

    @Test
    public void leaderBoardRanksEachTypePageByPageWithTheUsersOwnRankAndKeepsItOffline() throws Exception {
        UserProfile.getInstance(RuntimeEnvironment.getApplication()).signIn("ranker@example.com");
        MainActivity2 main = TestApp.launch().get();
        contribute(0, 3);
        LeaderBoardFragment week = (LeaderBoardFragment) openHosted(main, R.id.tvLeaderBoard);
        waitFor(() -> week.adapter.getCount() > 0);
        // The board opens on type 1, and its first row's rank, name, text and value are checked
        // together.
        assertEquals(1, week.boardType);
        assertTrue(rows(week.listView), rows(week.listView).startsWith("1|علی|3 مشارکت در 7 روز گذشته|30|"));

        Activity host = week.getActivity();
        String[] tabs = main.getResources().getStringArray(R.array.leaderboard_tabs);
        // The tab is found by its text from leaderboard_tabs in the host's view tree; after the
        // click, the hosted fragment is looked up again by tag because a new one takes its place.
        find(host.getWindow().getDecorView(), TextView.class, tabs[2]).performClick();
        LeaderBoardFragment all = (LeaderBoardFragment) ((FragmentHostActivity) host).getSupportFragmentManager().findFragmentByTag("hosted");
        waitFor(() -> all.adapter.getCount() == 10);
        assertEquals(0, all.boardType);
        all.listView.setSelection(9);
        // As with history, selecting index 9 of the first 10 rows loads the rest, here 12 rows in
        // all.
        waitFor(() -> all.adapter.getCount() == 12);
        int above = 0;
        // The user's own rank is worked out from the loaded rows: entries whose value is above 11
        // rank ahead, so with 4 such entries the frame must read "5|ranker|11|"; a value equal to
        // 11 does not count.
        for (int i = 0; i < 12; i++) if (Integer.parseInt(all.adapter.getItem(i).value) > 11) above++;
        assertEquals(View.VISIBLE, all.myPositionFrame.getVisibility());
        assertEquals((above + 1) + "|ranker|11|", texts(all.myIndexText) + texts(all.myNameText) + texts(all.myNumberText));

        offline();
        LeaderBoardFragment cachedWeek = (LeaderBoardFragment) openHosted(main, R.id.tvLeaderBoard);
        // Offline, the reopened board must show the same rows as the board loaded online.
        assertEquals(rows(week.listView), rows(cachedWeek.listView));
    }

    /** The where-is list shown now. */
    static WhereIsFragment list(WhereIsActivity whereIs) {
        // Each reload puts a new fragment into fragment_container, so the list shown now is always
        // taken from there.
        return (WhereIsFragment) whereIs.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Waits for the where-is list to be loaded again after an action. */
    static WhereIsFragment reloaded(WhereIsActivity whereIs, WhereIsFragment before) throws InterruptedException {
        // Reloading is detected by the fragment no longer being the same object; after 10 s
        // without that, the old one is returned.
        waitFor(() -> list(whereIs) != before);
        return list(whereIs);
    }

    static void addFollowing(WhereIsActivity whereIs, String tempId) throws InterruptedException {
        WhereIsFragment before = list(whereIs);
        before.addButton.performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The dialog's first EditText takes the id, and the list must reload after confirming.
        find(dialog, EditText.class, null).setText(tempId);
        confirm();
        reloaded(whereIs, before);
    }

    static void confirm() {
        // Any TextView whose text is exactly the confirm word matches, which includes Button since
        // it extends TextView.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "تایید").performClick();
    }

    /** Clicks a tab of the where-is screen; returns the list it loads. */
    static WhereIsFragment tab(WhereIsActivity whereIs, int title) throws InterruptedException {
        WhereIsFragment before = list(whereIs);
        // The tab is found by its string resource text in the activity's view tree, and the list
        // it loads is awaited.
        find(whereIs.getWindow().getDecorView(), TextView.class, whereIs.getString(title)).performClick();
        return reloaded(whereIs, before);
    }

    /**
     * The for-result request is kept so the where-is result can later be handed back to the main
     * activity for that same intent.
     */
    static IntentForResult started;

    static WhereIsActivity openWhereIs(MainActivity2 main) throws InterruptedException {
        main.findViewById(R.id.tvWhereIs).performClick();
        // Where-is is started for a result, which carries the location the user chooses to show.
        started = shadowOf(main).getNextStartedActivityForResult();
        WhereIsActivity whereIs = Robolectric.buildActivity(WhereIsActivity.class, started.intent).setup().get();
        waitFor(() -> list(whereIs) != null);
        return whereIs;
    }

    @Test
    public void whereIsFollowsByTemporaryIdAsksForALocationShowsItOnTheMapAndUnfollows() throws Exception {
        UserProfile.getInstance(RuntimeEnvironment.getApplication()).signIn("walker@example.com");
        ActivityController<MainActivity2> controller = TestApp.launch();
        MainActivity2 main = controller.get();
        WhereIsActivity whereIs = openWhereIs(main);
        // Three ids are followed, one of them written in Persian digits; after the third, the add
        // button must be hidden.
        for (String tempId : new String[]{"318204", "۷۰۴۴۶۶", "120588"}) addFollowing(whereIs, tempId);
        // Spaces are removed before comparing, so only the names and their order are checked.
        assertEquals("رضا|علی|مریم|", texts(list(whereIs).listView).replace(" ", ""));
        assertEquals(View.GONE, list(whereIs).addButton.getVisibility());

        // ibFind on the first row sends a location request, confirmed by its toast.
        list(whereIs).listView.getChildAt(0).findViewById(R.id.ibFind).performClick();
        assertEquals("درخواست مشاهده موقعیت ارسال شد", toast());
        View reza = null;
        // Up to 20 reloads of the followings tab, each awaited for up to 10 s, until the first row
        // shows ibLocation.
        for (int i = 0; i < 20 && (reza == null || reza.findViewById(R.id.ibLocation).getVisibility() != View.VISIBLE); i++) {
            // the list again (its tab) until the asked location has come back
            reza = tab(whereIs, R.string.where_is_followings).listView.getChildAt(0);
        }
        assertEquals(View.VISIBLE, reza.findViewById(R.id.ibLocation).getVisibility());
        reza.findViewById(R.id.ibLocation).performClick();
        // Clicking the location must finish where-is, leaving a result intent for the main
        // activity.
        assertTrue(whereIs.isFinishing());

        // Pausing and resuming around receiveResult mimics returning to the activity, and 3 s of
        // looper time lets delayed map work run.
        controller.pause();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(whereIs).getResultIntent());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(main.getMapFragment().getLayerManager().contains("__ACCURACY"));
        // The focus is converted from map units to WGS84 degrees and checked within 0.005 degrees.
        MapPos focus = MapView.projection.toWgs84(main.getMapView().getFocusPos());
        assertEquals(48.6612, focus.getX(), 0.005);
        assertEquals(31.3204, focus.getY(), 0.005);

        // unfollowing the second one: two left, so another can be added again
        WhereIsActivity again = openWhereIs(main);
        WhereIsFragment before = list(again);
        // Row 1 is the second follow; after confirming, the two left keep their order, so the
        // third name moves to index 1.
        before.listView.getChildAt(1).findViewById(R.id.ibDelete).performClick();
        confirm();
        WhereIsFragment after = reloaded(again, before);
        assertEquals(2, after.players.size());
        assertEquals("مریم", after.players.get(1).name);
        assertEquals(View.VISIBLE, after.addButton.getVisibility());
    }

    @Test
    public void whereIsNamesBadAndUnknownIdsAndRemovesAFollowerRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserProfile.getInstance(app).signIn("watched@example.com");
        MainActivity2 main = TestApp.launch().get();
        WhereIsActivity whereIs = openWhereIs(main);
        list(whereIs).addButton.performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // A non-numeric id is refused at once with a toast, so no reload is awaited here.
        find(dialog, EditText.class, null).setText("abc");
        confirm();
        assertEquals("شناشه وارد شده صحیح نیست، شناسه عددی شش رقمی است.", toast());
        // A well-formed id the server does not know still reloads the list, then reports the user
        // as not found.
        addFollowing(whereIs, "999999");
        assertEquals("کاربر مورد نظر پیدا نشد", toast());

        // Ali (player 7) asks to follow this user by the user's temporary id
        int me = UserProfile.getInstance(app).getUserId();
        // The user's temporary id comes from the server's userInfo answer for this signed-in user
        // and token.
        int tempId = post("method", "userInfo", "userId", "" + me, "token", AppUtils.getAccessToken(app)).getInt("tempId");
        // The follow request is sent straight to the server and must answer HTTP 200 before the
        // followers tab is loaded.
        assertEquals(200, DatabaseManager.getInstance().requestPlayer("t", 7, "d", tempId).execute().code());
        WhereIsFragment followers = tab(whereIs, R.string.where_is_followers);
        // On the followers tab the requester's name is shown and no add button is offered.
        assertEquals("علی", ((TextView) followers.listView.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(View.GONE, followers.addButton.getVisibility());
        followers.listView.getChildAt(0).findViewById(R.id.ibDelete).performClick();
        confirm();
        // Removing that follower and confirming must reload an empty list.
        assertEquals(0, reloaded(whereIs, followers).players.size());
    }

    /** Pulls a list down as far as its refresh: the spinner turns and the list's refresh runs. */
    static void pull(SwipeRefreshLayout swipe) {
        // The drag is skipped: the spinner is turned on and the private mListener is called
        // directly, then posted work runs.
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        TestApp.idle();
    }

    @Test
    public void pullingToRefreshOfflineKeepsTheSavedListsAndStopsTheSpinners() throws Exception {
        UserProfile.getInstance(RuntimeEnvironment.getApplication()).signIn("puller@example.com");
        MainActivity2 main = TestApp.launch().get();
        contribute(0, 3);
        // Both screens are loaded once online so their first pages are saved before the network
        // goes away.
        ActionHistoryFragment online = (ActionHistoryFragment) openHosted(main, R.id.tvHistory);
        waitFor(() -> online.adapter.getCount() > 0);
        LeaderBoardFragment onlineBoard = (LeaderBoardFragment) openHosted(main, R.id.tvLeaderBoard);
        waitFor(() -> onlineBoard.adapter.getCount() > 0);

        offline();
        ActionHistoryFragment history = (ActionHistoryFragment) openHosted(main, R.id.tvHistory);
        String saved = rows(history.listView);
        assertTrue(saved, saved.contains("s2"));
        // Refreshing while offline must leave the saved rows as they were, stop the spinner and
        // keep the progress bar hidden.
        pull(history.swipeRefresh);
        assertEquals(saved, rows(history.listView));
        assertFalse(history.swipeRefresh.isRefreshing());
        assertNotEquals(View.VISIBLE, history.progressBar.getVisibility());
        LeaderBoardFragment board = (LeaderBoardFragment) openHosted(main, R.id.tvLeaderBoard);
        pull(board.swipeRefresh);
        assertEquals(rows(onlineBoard.listView), rows(board.listView));
        assertFalse(board.swipeRefresh.isRefreshing());
        assertNotEquals(View.VISIBLE, board.progressBar.getVisibility());
    }
}
