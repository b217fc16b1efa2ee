/*
 * Robolectric tests that drive MainActivity2's detail sheets against whatever TestApp.server sets
 * up once for the class and against the app's database. Each test launches the activity, asks it
 * to show an item, and then polls with await, which idles the main looper until the sheet fragment
 * found by its tag holds the expected text. The helpers walk view trees to find and click views by
 * their text, collect the texts of one view id, and catch the activity intent that a click starts.
 * Some tests seed rows with MERGE INTO or entries in PoiCache.properties before showing an item.
 * Others step the sheet with clicks, drags, back presses or the paused looper's clock.
 */
package app.bottomsheet.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.carto.core.MapPos;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.time.Duration;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import app.core.main.data.database.DatabaseManager;
import app.map.metro.PointItem;
import app.map.ui.sheet.PoiDetailSheet;
import app.rightmenu.LocationStore;
import app.search.local.PoiSearcher;
import app.model.place.history.MapLocation;
import app.traffic.client.model.poi.PoiProperty;
import app.traffic.client.poi.cache.PoiCache;
import mobile.maps.app.feature.grave.GraveInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.TestApp;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.bottomSheet.MetroStationPriceActivity;
import org.zenvevex.neshan.activities.bottomSheet.MetroStationTimingActivity;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutButtonItem;
import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetLayout;

@RunWith(RobolectricTestRunner.class)
public class DetailSheetsTest {

    /**
     * Runs once before the first test of the class, so every test shares what TestApp.server sets
     * up.
     */
    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    /** Runs the main looper until the value is there (non-null, non-empty, true), at most 30 s. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            // Each pass idles the looper before reading, so that posted work can finish first.
            TestApp.idle();
            T v;
            try {
                v = value.get();
            } catch (RuntimeException e) {
                // A RuntimeException counts as not ready yet. For example, text throws a
                // NullPointerException while no sheet is registered under the tag.
                v = null;
            }
            // Any non-null value other than the empty string and Boolean.FALSE ends the wait. This
            // lets a supplier give a view, a text or a condition, and a header that still reads
            // empty keeps the wait going.
            if (v != null && !"".equals(v) && !Boolean.FALSE.equals(v)) return v;
            // The 50 ms sleep gives background threads real time between idles, so at most about
            // 600 passes fit in the 30 s bound.
            Thread.sleep(50);
        }
        // The case loop in eachDetailTypeOpensWithItsData catches this error to report the actual
        // text in its place.
        throw new AssertionError("timed out");
    }

    static FloatBottomSheetFragment host(MainActivity2 a, String tag) {
        // Returns null when no fragment carries the tag, so inner and text then throw, and await
        // treats that as not ready.
        return (FloatBottomSheetFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static Fragment inner(MainActivity2 a, String tag) {
        // The detail views live in the view of this fragment, which is held by the host's
        // BottomSheetLayout, not in the host's own view.
        return host(a, tag).getBottomSheet().getInnerFragment();
    }

    static String text(MainActivity2 a, String tag, int id) {
        // Throws while the fragment or its view is missing, and throws a ClassCastException if the
        // id isn't a TextView.
        return ((TextView) inner(a, tag).getView().findViewById(id)).getText().toString();
    }

    /** The visible view under root whose text starts with the given text. */
    static View find(View root, String start) {
        // Only shown TextViews match. Button extends TextView, so action button labels are found
        // this way too.
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().startsWith(start)) return root;
        // The search is depth-first in child order, so when several views start with the same text
        // the first one in layout order wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), start);
                if (v != null) return v;
            }
        }
        return null;
    }

    static void click(View root, String start) throws InterruptedException {
        // Waits until the view is present and shown, clicks it, and then idles so that the click's
        // posted work runs before the caller checks the result.
        await(() -> find(root, start)).performClick();
        TestApp.idle();
    }

    @Test
    public void eachDetailTypeOpensWithItsData() throws Exception {
        MainActivity2 a = TestApp.launch().get();
        a.showPointDetail(1, true);
        assertEquals("بیمارستان گلستان", await(() -> text(a, "showPointDetail", R.id.tvH1)));
        // the place's photos come from the server's document 1001
        assertEquals("3 عکس", await(() -> text(a, "showPointDetail", R.id.tvImageCount)));
        // Gives realtime point 77 a title, layer and lane property. The realtime case below
        // expects this title in its header.
        PoiCache.properties.put(77, new Gson().fromJson("[{key:'title',value:'تصادف'},{key:'layer_name',value:'رویدادها'},"
                + "{key:'lane',name:'خط',value:'2'}]", new TypeToken<List<PoiProperty>>() { }.getType()));
        GraveInfo grave = new Gson().fromJson("{deadId:9,firstName:'علی',lastName:'رضایی',block:'1',row:'2',plot:'3',"
                + "lat:'31.32',lng:'48.67'}", GraveInfo.class);
        // This position is also the one whose nearest road name the first road case expects.
        MapPos p = new MapPos(5418587.5, 3674664.0);
        // Each row holds the call that opens a sheet, the tag the activity registers that sheet
        // under, and the text expected in its header row.
        Object[][] cases = {
                {(Runnable) () -> a.showMetroLine(1), "showMetroLineDetail", "خط ۱"},
                {(Runnable) () -> a.showMetroStation(2), "showMetroStationDetail", "میدان شهدا"},
                {(Runnable) () -> a.showBusLine(101, "12", null), "showBusLineDetail", "خط 12"},
                {(Runnable) () -> a.showBusStation(2), "showBusStationDetail", "ایستگاه چهارراه نادری"},
                {(Runnable) () -> a.showTaxiDetail(5), "showTaxiDetail", "جایگاه سوخت کیانپارس"},
                {(Runnable) () -> a.showOnlinePoint(10), "showOnlinePointDetail", "پارکینگ طبقاتی نادری"},
                {(Runnable) () -> a.showOnlineRealtimePoint(77, "marker", p), "showOnlineRealtimePointDetail", "تصادف"},
                {(Runnable) () -> a.showCamera(3, "شمال", p), "showCameraDetail", "شمال"},
                {(Runnable) () -> a.showEvent("ترافیک سنگین", "", 0, p), "showEventDetail", "ترافیک سنگین"},
                {(Runnable) () -> a.showCultureEvent(4, p, "کنسرت", "", "ارشاد", "1403/01/01", ""), "showCultureEventDetail", "کنسرت"},
                {(Runnable) () -> a.showGrave(grave), "showGraveDetail", "علی رضایی"},
                {(Runnable) () -> a.showMeasure(p), "showMeasure", "اندازه‌گیری فاصله"},
                // a pressed place: the nearest road's name, an unnamed road's kind, or the plain position
                {(Runnable) () -> a.showRoadDetailAtPos(p), "showRoadDetail", "نادری"},
                {(Runnable) () -> a.showRoadDetailAtPos(new MapPos(5419784.2, 3673921.3)), "showRoadDetail", "کوچه"},
                {(Runnable) () -> a.showRoadDetailAtPos(new MapPos(5416000, 3672000)), "showRoadDetail", "موقعیت انتخاب‌شده"},
                {(Runnable) () -> a.showRoadDetailByNode(new PointItem(1, p, "نادری", "", "street", "نادری")), "showRoadDetail", "نادری"},
        };
        // Some rows reuse a tag that is already open, such as the four road cases. Those rows
        // check that the same sheet is refilled with the new data.
        for (Object[] c : cases) {
            ((Runnable) c[0]).run();
            String tag = (String) c[1];
            // the camera's header is fixed: its data is the direction in the second row
            int row = tag.equals("showCameraDetail") ? R.id.tvH2 : R.id.tvH1;
            // The supplier gives a Boolean, so a mismatch keeps polling until the 30 s limit
            // rather than failing at once.
            try {
                await(() -> text(a, tag, row).equals(c[2]));
            } catch (AssertionError e) {
                // After a timeout, this shows the expected text next to the text actually shown,
                // or null when no sheet has the tag.
                assertEquals(c[2], host(a, tag) == null ? null : text(a, tag, row));
            }
            // Each sheet, including a refilled one, must end up as the activity's top fragment.
            assertSame(host(a, tag), a.getTopFragment());
        }
    }

    /** The texts of the views with that id under root. */
    static List<String> texts(View root, int id) {
        List<String> list = new ArrayList<>();
        // Any view with the id is cast to TextView, so the id must name only TextViews under root.
        // Results come parents first, then children in order.
        if (root.getId() == id) list.add(((TextView) root).getText().toString());
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            list.addAll(texts(((ViewGroup) root).getChildAt(i), id));
        return list;
    }

    /** Clicks the view showing the text and gives the activity it started. */
    static Intent started(View root, String start) throws InterruptedException {
        // The loop below drains intents left by earlier clicks, so the intent returned is the one
        // this click started.
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        click(root, start);
        // The start can happen in posted work, so the shadow application is polled until it
        // records the intent.
        return await(() -> shadowOf(app).getNextStartedActivity());
    }

    static int count(MainActivity2 a, String sql) throws Exception {
        ResultSet rs = DatabaseManager.getConnection(a).createStatement().executeQuery(sql);
        // Reads the first column of the first row, which suits a single-value query such as SELECT
        // count(*).
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void pointSheetButtonsDoWhatTheySay() throws Exception {
        MainActivity2 a = TestApp.launch().get();
        Connection db = DatabaseManager.getConnection(a);
        // MERGE INTO with KEY(ID) inserts the row or replaces the row with the same ID, so seeding
        // again on the same database doesn't fail. The second statement gives point 3 a value for
        // dictionary entry 7, which the ticket check below expects.
        db.createStatement().execute("MERGE INTO METADATA_DIC KEY(ID) VALUES (7, 1, 'cinematicket', 'خرید بلیت', TRUE)");
        db.createStatement().execute("MERGE INTO METADATA KEY(ID) VALUES (20, 3, 7, 'http://cinema.example/3')");
        a.showPointDetail(1, true);
        // Waits on the photo count rather than the header, so that the sheet's photo part is
        // filled before its buttons are clicked.
        await(() -> text(a, "showPointDetail", R.id.tvImageCount));
        View sheet = inner(a, "showPointDetail").getView();
        assertEquals("tel:061-33743011", started(sheet, "تماس").getDataString());
        Intent share = started(sheet, "اشتراک");
        // The share button wraps its intent in a chooser. The text inside starts with the name,
        // then the address line, then a geo: position.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("بیمارستان گلستان\nبلوار گلستان\ngeo:31.3"));
        assertTrue(started(sheet, "گزارش اشکال").getDataString().endsWith("points/1/report"));
        click(sheet, "مورد علاقه");
        // A favourite is kept in the favorites preferences as the point's id in text form, inside
        // the string set under points.
        assertTrue(a.getSharedPreferences("favorites", 0).getStringSet("points", null).contains("1"));

        // a cinema's ticket link opens in the browser
        a.showPointDetail(3, false);
        // await gets a Boolean here, so it waits until the header holds the new point's name, not
        // just any name.
        await(() -> text(a, "showPointDetail", R.id.tvH1).equals("بیمارستان رازی"));
        assertEquals("http://cinema.example/3", started(inner(a, "showPointDetail").getView(), "خرید بلیت").getDataString());

        // routing to the place: the sheet's routing link opens routing with the place as destination
        click(host(a, "showPointDetail").getView(), "مسیریابی");
        // The routing fragment is added after the click is handled, so it is polled by its tag.
        RoutingFragment routing = await(() -> (RoutingFragment) a.getSupportFragmentManager().findFragmentByTag("routing"));
        assertEquals("بیمارستان رازی", await(() -> ((TextView) routing.getView().findViewById(R.id.tvTo)).getText().toString()));

        // a personal point is deleted from the database after confirming, and the next search no longer finds it
        ArrayList<Integer> points = new ArrayList<>(List.of(PoiSearcher.TYPE_POINT));
        // A search for personal points finds this one point before the delete. The empty result
        // after the delete shows that the removal reached search as well as the table.
        assertEquals(1, new PoiSearcher(a).search("خانه", 10, points).size());
        a.showPointDetail(12, false);
        await(() -> text(a, "showPointDetail", R.id.tvH1).equals("خانه"));
        click(inner(a, "showPointDetail").getView(), "حذف مکان شخصی");
        ((AlertDialog) await(ShadowDialog::getLatestDialog)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirm dialog's positive button runs the delete, and the idle lets it finish before
        // the table is counted.
        TestApp.idle();
        assertEquals(0, count(a, "SELECT count(*) FROM POINTS WHERE ID = 12"));
        assertEquals(0, new PoiSearcher(a).search("خانه", 10, points).size());
    }

    @Test
    public void metroStationOpensItsTimetableAndFares() throws Exception {
        MainActivity2 a = TestApp.launch().get();
        a.showMetroStation(2);
        await(() -> text(a, "showMetroStationDetail", R.id.tvH1));
        View sheet = inner(a, "showMetroStationDetail").getView();
        Intent timing = started(sheet, "جدول زمان‌بندی");
        // The timetable and the fare table open their own activities, which are told apart here by
        // component class name.
        assertEquals(MetroStationTimingActivity.class.getName(), timing.getComponent().getClassName());
        assertEquals("میدان شهدا", timing.getStringExtra("title"));
        // The list extra is a string with quoted pairs such as a station and a time, so a
        // substring check is enough here.
        assertTrue(timing.getStringExtra("list").contains("\"کوی ملت\", \"06:06\""));
        Intent price = started(sheet, "جدول هزینه سفر");
        assertEquals(MetroStationPriceActivity.class.getName(), price.getComponent().getClassName());
        assertTrue(price.getStringExtra("list").contains("\"دانشگاه\", \"50000\""));
    }

    @Test
    public void secondItemOfTheSameTypeReusesTheOpenSheet() throws Exception {
        MainActivity2 a = TestApp.launch().get();
        a.showPointDetail(1, false);
        await(() -> text(a, "showPointDetail", R.id.tvH1));
        FloatBottomSheetFragment host = host(a, "showPointDetail");
        Fragment sheet = inner(a, "showPointDetail");
        // Showing the point that is already shown doesn't reload it. Instead, the sheet rises from
        // peek 0 to peek 1.
        a.showPointDetail(1, false);
        TestApp.idle();
        assertEquals("the same point raises the sheet", 1, host.getBottomSheet().getPeekActiveIndex());
        a.showPointDetail(2, false);
        // A different point of the same kind refills the same host and inner fragment, as the
        // assertSame checks below confirm.
        await(() -> text(a, "showPointDetail", R.id.tvH1).equals("بیمارستان امام خمینی"));
        assertSame(host, host(a, "showPointDetail"));
        assertSame(sheet, inner(a, "showPointDetail"));
        a.showBusStation(1);
        await(() -> text(a, "showBusStationDetail", R.id.tvH1));
        Fragment station = inner(a, "showBusStationDetail");
        a.showBusStation(3);
        // endsWith allows the station header to hold text before the station name.
        await(() -> text(a, "showBusStationDetail", R.id.tvH1).endsWith("پل سفید"));
        assertSame(station, inner(a, "showBusStationDetail"));
        // the station's line rows read each line's direction
        await(() -> texts(station.getView(), R.id.tvDetail).size() == 2);
        // A HashSet is used because the two line rows may come in either order.
        assertEquals(Set.of("میدان ساعت - امانیه", "امانیه - میدان ساعت"), new HashSet<>(texts(station.getView(), R.id.tvDetail)));
        // The bus station sheet took the place of the point sheet, so the activity counts a single
        // fragment.
        assertEquals(1, a.getFragmentCount());
    }

    static void idleFor(int ms) {
        // Advances the paused main looper's clock and runs the delayed messages that fall due,
        // such as animation steps that a plain idle would leave waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void drag(View v, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // Sends a down, ten evenly spaced moves 10 ms apart, and an up at 120 ms, all at x = 10.
        // For example, from 780 to 0 the moves land at 702, 624, and so on down to 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10, fromY + (toY - fromY) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 10, toY, 0));
        // The 400 ms advance lets the sheet finish settling at its new peek.
        idleFor(400);
    }

    @Test
    public void sheetPeeksExpandsAndClosesRestoringTheMap() throws Exception {
        MainActivity2 a = TestApp.launch().get();
        a.showPointDetail(1, false);
        await(() -> text(a, "showPointDetail", R.id.tvH1));
        FloatBottomSheetFragment host = host(a, "showPointDetail");
        BottomSheetLayout sheet = host.getBottomSheet();
        PoiDetailSheet inner = (PoiDetailSheet) inner(a, "showPointDetail");
        // The map footer is hidden while a sheet is open. The close check at the end expects it
        // visible again.
        assertEquals(View.GONE, a.findViewById(R.id.vFooter).getVisibility());
        assertEquals(0, sheet.getPeekActiveIndex());
        // the helper ("show details") raises the sheet to its second peek and then reads "show map"
        click(host.getView(), "نمایش جزییات");
        idleFor(400);
        assertEquals(1, sheet.getPeekActiveIndex());
        assertEquals("نمایش نقشه", host.helperText.getText().toString());
        // dragged up the sheet opens fully with the compact header
        drag(sheet, sheet.getHeight() - 20, 0);
        assertEquals(2, sheet.getPeekActiveIndex());
        // A fully opaque back button marks the compact header.
        assertEquals(1f, inner.backButton.getAlpha(), 0);
        // back steps it down one peek
        a.onBackPressed();
        idleFor(400);
        assertEquals(1, sheet.getPeekActiveIndex());
        // closed: the sheet goes and the map gets its header, footer and drawers back
        host.closeButton.performClick();
        idleFor(400);
        assertEquals(0, a.getFragmentCount());
        // Closing removes the host from the activity, not just the sheet view inside it.
        assertTrue(!host.isAdded());
        assertEquals(View.VISIBLE, a.findViewById(R.id.vFooter).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.vHeader).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) a.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.LEFT));
    }

    @Test
    public void floatingMessageShowsIconAndTextAndCloses() {
        MainActivity2 a = TestApp.launch().get();
        a.showMessage("بیمارستان - نزدیک", "hospital", R.color.theme_color);
        TestApp.idle();
        // The message fragment is found by its tag, and its view fields are read directly.
        FloatMessageFragment message = (FloatMessageFragment) a.getSupportFragmentManager().findFragmentByTag("message");
        assertEquals("بیمارستان - نزدیک", message.messageView.getText().toString());
        // The icon name passed as the second argument must resolve to a drawable.
        assertNotNull(message.iconView.getDrawable());
        assertTrue(message.getView().isShown());
        message.closeButton.performClick();
        TestApp.idle();
        assertEquals(0, a.getFragmentCount());
        assertTrue(!message.isAdded());
        assertEquals(View.VISIBLE, a.findViewById(R.id.vFooter).getVisibility());
    }

    @Test
    public void pointChosenOnTheMapBecomesTheRoutingDestination() throws Exception {
        MainActivity2 a = TestApp.launch().get();
        a.findViewById(R.id.vRouting).performClick();
        RoutingFragment routing = await(() -> (RoutingFragment) a.getSupportFragmentManager().findFragmentByTag("routing"));
        TextView to = routing.getView().findViewById(R.id.tvTo);
        to.performClick();
        TestApp.idle();
        View chooseOnMap = routing.getView().findViewById(R.id.btnChooseOnMap);
        await(() -> chooseOnMap.isShown());
        chooseOnMap.performClick();
        FloatPointSelectorFragment chooser = await(() -> (FloatPointSelectorFragment) a.getSupportFragmentManager().findFragmentByTag("chooser"));
        assertEquals("انتخاب مقصد", chooser.titleView.getText().toString());
        MapPos target = new MapPos(5418587.5, 3674664.0);
        // Focuses the map with a duration of 0, so the map is already at rest at the target when
        // the chooser looks it up.
        a.getMapView().setFocusPos(target, 0);
        // the place under the marker is named once the map rests there
        String title = await(() -> chooser.locationNameView.getTag() instanceof MapLocation
                && ((MapLocation) chooser.locationNameView.getTag()).getX() == target.getX() ? chooser.locationNameView.getText().toString() : null);
        chooser.selectButton.performClick();
        idleFor(400);
        // The routing destination keeps the chosen position as the tag of the destination field
        // and the looked-up name as its text.
        assertEquals(target, to.getTag());
        assertEquals(title, to.getText().toString());
        assertSame(routing, a.getTopFragment());
    }

    @Test
    public void personLocationAndCapacitySheetsOpenFromTheirCallers() throws Exception {
        ActivityController<MainActivity2> main = TestApp.launch();
        MainActivity2 a = main.get();
        // Clears the static singleton so that no state from an earlier test run in the same
        // process is reused.
        ReflectionHelpers.setStaticField(LocationStore.class, "instance", null);
        // commit writes synchronously, so the stored location is present before the intent
        // arrives.
        a.getSharedPreferences("WhereIs", 0).edit().putString("location_7", "{lng:48.67,lat:31.32,accuracy:25}").commit();
        // the "where is" notification opens the person's location
        main.newIntent(new Intent(a, MainActivity2.class).putExtra("action", "showPerson").putExtra("playerId", 7).putExtra("title", "مریم"));
        // newIntent hands the notification's extras to the running activity. The 1100 ms clock
        // advance runs the delayed work that handling it posts.
        idleFor(1100);
        assertEquals("مریم", await(() -> text(a, "showPersonWhereIs", R.id.tvH1)));
        idleFor(1100);
        // The accuracy circle is checked only after a second advance, once the layer named
        // __ACCURACY has been added.
        assertTrue("accuracy circle drawn", a.getMapFragment().getLayerManager().contains("__ACCURACY"));

        // a point of an online layer opens with its free capacity
        Connection db = DatabaseManager.getConnection(a);
        db.createStatement().execute("MERGE INTO METADATA_DIC KEY(ID) VALUES (8, 301, 'empty_num', 'ظرفیت خالی', TRUE)");
        // Gives online point 10 a free capacity of 35 through dictionary entry 8, whose key is
        // empty_num.
        db.createStatement().execute("MERGE INTO METADATA KEY(ID) VALUES (21, 10, 8, '35')");
        a.showOnlinePoint(10);
        assertEquals("ظرفیت خالی: 35", await(() -> text(a, "showOnlinePointDetail", R.id.tvH2)));
        // With 35 free places, the capacity line takes the colour capacity_color_03.
        assertEquals(a.getResources().getColor(R.color.capacity_color_03),
                ((TextView) inner(a, "showOnlinePointDetail").getView().findViewById(R.id.tvH2)).getCurrentTextColor());
    }

    @Test
    public void missingItemsCloseTheSheetAndCapacityRules() throws Exception {
        MainActivity2 a = TestApp.launch().get();
        // a point the database lacks closes its sheet and gives the map back
        a.showPointDetail(999, false);
        // Polls until loading the missing point has removed its sheet.
        await(() -> a.getFragmentCount() == 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.vFooter).getVisibility());
        // back at the first peek closes the sheet
        a.showCamera(3, "شمال", new MapPos(5418587.5, 3674664.0));
        await(() -> text(a, "showCameraDetail", R.id.tvH1));
        // At peek 0 a back press removes the camera sheet entirely rather than stepping it down.
        a.onBackPressed();
        idleFor(400);
        assertEquals(0, a.getFragmentCount());
        // an explicit colour wins over the free-capacity thresholds, and no free place reads "full"
        Connection db = DatabaseManager.getConnection(a);
        db.createStatement().execute("MERGE INTO METADATA_DIC KEY(ID) VALUES (8, 301, 'empty_num', 'ظرفیت خالی', TRUE), (9, 301, 'color', 'رنگ', FALSE)");
        // Point 11 gets 0 free places and an explicit colour value. The header then reads full,
        // and its colour is capacity_color_02.
        db.createStatement().execute("MERGE INTO METADATA KEY(ID) VALUES (21, 11, 8, '0'), (22, 11, 9, '#00b050')");
        a.showOnlinePoint(11);
        assertEquals("ظرفیت تکمیل", await(() -> text(a, "showOnlinePointDetail", R.id.tvH2)));
        assertEquals(a.getResources().getColor(R.color.capacity_color_02),
                ((TextView) inner(a, "showOnlinePointDetail").getView().findViewById(R.id.tvH2)).getCurrentTextColor());
    }

    @Test
    public void pointChecksCloseTheirStatements() throws Exception {
        MainActivity2 a = TestApp.launch().get();
        Connection db = DatabaseManager.getConnection(a);
        Thread test = Thread.currentThread();
        List<Statement> opened = new ArrayList<>();
        Map<String, Connection> connections = ReflectionHelpers.getStaticField(DatabaseManager.class, "connections");
        String path = new File(a.getFilesDir(), "map").getAbsolutePath();
        // Swaps the cached connection for the map database with a proxy. The proxy forwards every
        // call to the real connection and records the statements created on the test thread, so
        // statements from other threads don't count.
        connections.put(path, (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
            Object result = method.invoke(db, args);
            if (result instanceof Statement && Thread.currentThread() == test) opened.add((Statement) result);
            return result;
        }));
        try {
            PointItem point = new PointItem(1, new MapPos(0, 0), "", "", "hospital", "");
            point.isGamifiedLayer(a);
            point.isUnownedInGroup(a);
        } finally {
            // The real connection is put back in finally, so a failing check doesn't leave the
            // proxy in place for later tests.
            connections.put(path, db);
        }
        // Together the two checks open two statements on this thread, and each of them must be
        // closed once the checks return.
        assertEquals(2, opened.size());
        for (Statement statement : opened) assertTrue(statement.isClosed());
    }

    @Test
    public void anEarlierPointLoadedLastLeavesTheLaterPointShown() throws Exception {
        MainActivity2 a = TestApp.launch().get();
        a.showPointDetail(1, false);
        await(() -> text(a, "showPointDetail", R.id.tvH1));
        // two points picked in turn, the first one's load ending after the second's
        List<Runnable> loads = new ArrayList<>();
        // Queues AsyncTask work in a list instead of running it, so each load can be run by hand
        // in a chosen order.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        a.showPointDetail(2, false);
        a.showPointDetail(3, false);
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals(2, loads.size());
        // Runs the later request's load first and the earlier request's load last. The header must
        // still show the point asked for last.
        loads.get(1).run();
        loads.get(0).run();
        assertEquals("بیمارستان رازی", await(() -> text(a, "showPointDetail", R.id.tvH1)));
    }

    @Test
    public void buttonItemDrawablesSitWhereAskedInTheirColour() throws Exception {
        MainActivity2 a = TestApp.launch().get();
        a.showPointDetail(1, false);
        await(() -> text(a, "showPointDetail", R.id.tvH1));
        PoiDetailSheet sheet = (PoiDetailSheet) inner(a, "showPointDetail");
        // assertEquals below relies on value equality of the filter, comparing its colour and
        // mode.
        PorterDuffColorFilter warning = new PorterDuffColorFilter(a.getResources().getColor(R.color.warning), PorterDuff.Mode.SRC_ATOP);
        for (int index : new int[]{0, 2}) {
            TextView button = (TextView) sheet.addButtonItem(new BottomSheetLayoutButtonItem("تماس", R.drawable.ic_call_white_18dp, index, R.color.warning, 0, 0, 0, null), false);
            // getCompoundDrawables returns left, top, right, bottom, so index 0 checks the left
            // slot and 2 the right slot.
            Drawable drawable = button.getCompoundDrawables()[index];
            assertNotNull("drawable at " + index, drawable);
            assertEquals(warning, drawable.getColorFilter());
        }
    }

    @Test
    public void quickSecondItemsShowOnlyTheLastOnceAndPlaceholderCapacityReadsNoData() throws Exception {
        MainActivity2 a = TestApp.launch().get();
        // two points asked for in a row: only the last one's rows are shown, once
        PoiCache.properties.put(78, new Gson().fromJson("[{key:'title',value:'ترافیک'},{key:'lane',name:'خط',value:'3'}]", new TypeToken<List<PoiProperty>>() { }.getType()));
        PoiCache.properties.put(79, new Gson().fromJson("[{key:'title',value:'تصادف'},{key:'lane',name:'خط',value:'4'}]", new TypeToken<List<PoiProperty>>() { }.getType()));
        MapPos p = new MapPos(5418587.5, 3674664.0);
        // The first request is awaited so that the sheet exists. The next two requests come back
        // to back, ending on the same point 78.
        a.showOnlineRealtimePoint(78, "marker", p);
        await(() -> text(a, "showOnlineRealtimePointDetail", R.id.tvH1).equals("ترافیک"));
        a.showOnlineRealtimePoint(79, "marker", p);
        a.showOnlineRealtimePoint(78, "marker", p);
        await(() -> texts(inner(a, "showOnlineRealtimePointDetail").getView(), R.id.description_text_view).size() > 0);
        // Sleeps a second and idles again to give a late load time to add rows before the rows are
        // counted.
        Thread.sleep(1000);
        TestApp.idle();
        // A single row shows that neither the result for point 79 nor a repeated load for 78 added
        // rows.
        assertEquals(List.of("خط : 3"), texts(inner(a, "showOnlineRealtimePointDetail").getView(), R.id.description_text_view));

        // two bus lines asked for in a row: the last line's stations, once and in route order
        a.showBusLine(101, "12", null);
        await(() -> text(a, "showBusLineDetail", R.id.tvH1));
        a.showBusLine(102, "12", null);
        a.showBusLine(101, "12", null);
        await(() -> texts(inner(a, "showBusLineDetail").getView(), R.id.tvTitle).size() > 4);
        Thread.sleep(1000);
        TestApp.idle();
        List<String> rows = texts(inner(a, "showBusLineDetail").getView(), R.id.tvTitle);
        // remove(Object) drops only the first empty title.
        rows.remove("");
        // The stations must appear once each and in the line's route order.
        assertEquals(List.of("میدان ساعت", "چهارراه نادری", "پل سفید", "امانیه"), rows);

        // a placeholder free capacity is no data, not a crash
        Connection db = DatabaseManager.getConnection(a);
        db.createStatement().execute("MERGE INTO METADATA_DIC KEY(ID) VALUES (8, 301, 'empty_num', 'ظرفیت خالی', TRUE)");
        // A free capacity that isn't a number must give the no-data text rather than an error.
        db.createStatement().execute("MERGE INTO METADATA KEY(ID) VALUES (21, 10, 8, '-')");
        a.showOnlinePoint(10);
        assertEquals("اطلاعاتی در دسترس نیست.", await(() -> text(a, "showOnlinePointDetail", R.id.tvH2)));
    }

    @Test
    public void pointChooserStillNamesTheMapPointAfterTheAppComesBack() throws Exception {
        ActivityController<MainActivity2> main = TestApp.launch();
        MainActivity2 a = main.get();
        a.findViewById(R.id.vRouting).performClick();
        RoutingFragment routing = await(() -> (RoutingFragment) a.getSupportFragmentManager().findFragmentByTag("routing"));
        routing.getView().findViewById(R.id.tvTo).performClick();
        TestApp.idle();
        View chooseOnMap = routing.getView().findViewById(R.id.btnChooseOnMap);
        await(() -> chooseOnMap.isShown());
        chooseOnMap.performClick();
        FloatPointSelectorFragment chooser = await(() -> (FloatPointSelectorFragment) a.getSupportFragmentManager().findFragmentByTag("chooser"));
        // Waits for the first name lookup so the chooser is fully set up before the activity goes
        // through pause, stop, restart and resume.
        await(() -> chooser.locationNameView.getTag());
        main.pause().stop().restart().resume();
        MapPos target = new MapPos(5418587.5, 3674664.0);
        a.getMapView().setFocusPos(target, 0);
        // Passes once the tag holds a MapLocation at the new x, which shows that lookups still run
        // after the lifecycle round trip.
        await(() -> chooser.locationNameView.getTag() instanceof MapLocation && ((MapLocation) chooser.locationNameView.getTag()).getX() == target.getX());
    }
}
