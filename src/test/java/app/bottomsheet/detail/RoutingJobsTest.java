/*
 * Drives the routing panel end to end under Robolectric. Each test launches MainActivity2, opens
 * the panel through its routing button and works it by clicking views. It then checks
 * RoutingFragment's public fields, its state and the JSON answer behind the shown route. The
 * fields a, rf and sf are filled by open() and must be looked up again after the panel is closed
 * and reopened, because a new fragment takes its place. Asynchronous work is pumped by settle()
 * and waitFor(), and routed() combines them to wait out a whole routing request, so every test
 * calls open() first.
 */
package app.bottomsheet.detail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.carto.core.MapPos;
import com.carto.projections.EPSG3857;
import com.carto.vectorelements.BalloonPopup;
import com.carto.vectorelements.Marker;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.TestApp;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.SavedRouteActivity;
import org.zenvevex.neshan.notification.PushJobsTest;

import app.main.common.data.config.ServerConfig;
import app.model.place.history.MapLocation;
import app.modules.core.location.LocationProvider;
import app.rightmenu.RouteHistoryDatabase;
import app.routing.model.data.RoutingHelper;
import app.map.main.service.background.core.MapService;

/** The routing screen from the main screen's routing button, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RoutingJobsTest {

    /**
     * Given in projected map coordinates, the same frame EPSG3857.fromWgs84 yields, which is why
     * the zone test can pass it to queryRestrictionZone next to converted lng/lat points; job1 and
     * job3 expect this exact value back as the destination tag and the first marker's position.
     */
    private static final MapPos HOME = new MapPos(5419589.4, 3674116.7); // personal point "خانه", in the traffic zone
    /**
     * The activity, the routing panel and its inner search, all set by open(); rf and sf go stale
     * when the panel is closed, so tests that reopen it look rf up again by the tag "routing".
     */
    private MainActivity2 a;
    private RoutingFragment rf;
    private SearchFragment sf;

    /**
     * TestApp.server() is called once for the whole class, before any test, so the routing
     * requests the tests make have a server at ServerConfig.baseUrl.
     */
    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    /**
     * Robolectric runs every test in the same JVM, so static fields outlive a test; clearing both
     * instance fields keeps an earlier test's location listeners or saved routes from being
     * reached through them, which the listener count and job5's one-entry history depend on.
     */
    @Before
    public void freshSingletons() {
        ReflectionHelpers.setStaticField(LocationProvider.class, "instance", null);
        ReflectionHelpers.setStaticField(RouteHistoryDatabase.class, "instance", null);
    }

    // ---- helpers ----

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart with a TestApp.idle() after each sleep, so a
        // condition gets about 10 s of real time before the final assert fails with "timed out"; a
        // condition that is already true returns without sleeping.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            TestApp.idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Runs what is posted, with the animations' and handlers' delays (2 s of main-thread time). */
    static void settle() {
        // TestApp.idle() runs first, then two seconds of main-looper time pass, so delayed posts
        // such as animation ends fire without waiting in real time.
        TestApp.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Depth-first, pre-order search that returns the first TextView whose whole text equals t, or
     * null; a view that is neither a TextView nor a ViewGroup ends its branch, and callers click
     * the hit's parent because the label sits inside its row.
     */
    static View findText(View v, String t) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(t)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = findText(((ViewGroup) v).getChildAt(i), t);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * Joins the texts of all non-empty TextViews in the same depth-first order, each followed by
     * "|", so two rows labelled A and B give "A|B|" and an empty tree gives ""; this is why the
     * expected strings in the tests end with "|".
     */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).length() > 0 ? ((TextView) v).getText() + "|" : "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /**
     * Permission is granted before launch so the activity starts with fine location allowed; with
     * withLocation the fix is simulated before the routing button is pressed, so the panel opens
     * with a position (job6 expects the origin to read your_location).
     */
    private void open(boolean withLocation) throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        a = TestApp.launch().get();
        if (withLocation) location(true, 31.3183, 48.6706);
        a.findViewById(R.id.vRouting).performClick();
        settle();
        rf = (RoutingFragment) a.getSupportFragmentManager().findFragmentByTag("routing");
        sf = rf.innerSearchFragment;
    }

    /**
     * Switches the GPS and network providers together; turning them off returns before any fix is
     * posted, while turning them on posts one GPS fix stamped with the current time and then idles
     * the app.
     */
    private void location(boolean on, double lat, double lng) {
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        if (!on) return;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        TestApp.idle();
    }

    /** A personal point of the inner search's list, for the field in focus. */
    private void personal(String name) throws Exception {
        // Waits for the named row in the inner search's personal list and clicks its parent; the
        // point goes to whichever end field has focus, so two calls, as in routeHomeToWork, fill
        // the origin and then the destination.
        waitFor(() -> findText(sf.personalPointsLayout, name) != null);
        ((View) findText(sf.personalPointsLayout, name).getParent()).performClick();
    }

    /**
     * The first settle lets the posted work of the click start the request, the wait covers the
     * network round trip, and the last settle lets the result or the error be drawn; it returns on
     * either outcome, so callers assert which one they got.
     */
    private void routed() throws Exception {
        settle();
        waitFor(() -> rf.state == RoutingFragment.State.RoutingResult || rf.state == RoutingFragment.State.RoutingError);
        settle();
    }

    /**
     * The settle between the two picks lets focus move from the origin field to the destination
     * field (job1 shows currentTarget becoming To after an origin is chosen).
     */
    private void routeHomeToWork() throws Exception {
        personal("خانه");
        settle();
        personal("محل کار");
        routed();
    }

    /**
     * Compares by identity against each layer now on the map view, so a layer that was removed on
     * close reports false.
     */
    private boolean onMap(com.carto.layers.Layer layer) {
        for (int i = 0; i < a.getMapView().getLayers().count(); i++) if (a.getMapView().getLayers().get(i) == layer) return true;
        return false;
    }

    /**
     * Reads one key of the "res" object in the JSON of the shown route, as text; for example
     * answer("type") is "car" by default, and answer("options") is the options object serialised.
     */
    private String answer(String key) throws Exception {
        return rf.routingResult.getJson().getJSONObject("res").get(key).toString();
    }

    /**
     * A new type starts a fresh request, so the method ends with routed(); a title that is missing
     * from the type list makes findText return null and the click throw a NullPointerException.
     */
    private void chooseType(String title) throws Exception {
        rf.routingTypeButton.performClick();
        settle();
        ((View) findText(rf.routingTypeContainer, title).getParent()).performClick();
        settle();
        routed();
    }

    /**
     * Returns the latest dialog shown, which after the click is the settings dialog of the current
     * routing type.
     */
    private Dialog settings() {
        rf.settingButton.performClick();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // ---- jobs ----

    @Test
    public void job1_endsBySearchMapPointMyLocationAndPersonalPoint_swap_missingOrigin() throws Exception {
        // Opened without a location, so the origin starts empty and must be picked.
        open(false);
        rf.fromView.performClick();
        settle();
        assertEquals(RoutingFragment.State.Search, rf.state);
        sf.searchEditText.setText("بیمارستان");
        // Waits until the search has stopped running and the wanted row is listed, so the click
        // hits a settled result list.
        waitFor(() -> !sf.searching && findText(sf.searchResultsLayout, "بیمارستان رازی") != null);
        settle();
        // The match is a label inside a row; climbing until the parent is searchResultsLayout
        // itself reaches the row that takes the click.
        View row = findText(sf.searchResultsLayout, "بیمارستان رازی");
        while (row.getParent() != sf.searchResultsLayout) row = (View) row.getParent();
        row.performClick();
        settle();
        assertEquals("بیمارستان رازی", rf.fromView.getText().toString());
        // Picking the origin moves the target to the destination, which the choose-on-map step
        // below relies on.
        assertEquals(RoutingFragment.Target.To, rf.currentTarget);

        // the destination by a point on the map
        sf.chooseOnMapButton.performClick();
        settle();
        // The chooser's title reads the destination label, which confirms that the pick applies to
        // To.
        FloatPointSelectorFragment chooser = (FloatPointSelectorFragment) a.getTopFragment();
        assertEquals("انتخاب مقصد", chooser.titleView.getText().toString());
        MapPos p = new MapPos(5419500, 3675000);
        a.getMapView().setFocusPos(p, 0);
        // The chooser puts a MapLocation on locationNameView once it has resolved the new centre;
        // comparing X ties it to p rather than to an earlier centre.
        waitFor(() -> chooser.locationNameView.getTag() instanceof MapLocation
                && ((MapLocation) chooser.locationNameView.getTag()).getX() == p.getX());
        chooser.selectButton.performClick();
        // Selecting closes the chooser and, with both ends set, starts a route request.
        routed();
        assertSame(rf, a.getTopFragment());
        assertEquals(p, rf.toView.getTag());
        assertEquals(RoutingFragment.State.RoutingResult, rf.state);

        // Swapping exchanges both the tags and the labels of the two ends, then routes again.
        rf.swapButton.performClick();
        routed();
        assertEquals(p, rf.fromView.getTag());
        assertEquals("بیمارستان رازی", rf.toView.getText().toString());

        // "my location" as origin, a personal point as destination
        location(true, 31.3183, 48.6706);
        // With a fix available again, the origin is picked through the my-location button, and its
        // tag becomes the provider's current location.
        rf.fromView.performClick();
        settle();
        sf.myLocationButton.performClick();
        waitFor(() -> rf.state == RoutingFragment.State.RoutingResult); // answered before the search closes
        settle();
        assertEquals(RoutingFragment.State.RoutingResult, rf.state);
        assertEquals(a.getString(R.string.your_location), rf.fromView.getText().toString());
        assertEquals(a.getMapFragment().getLocationProvider().getLocation(), rf.fromView.getTag());
        rf.toView.performClick();
        settle();
        personal("خانه");
        routed();
        assertEquals("خانه", rf.toView.getText().toString());
        assertEquals(HOME, rf.toView.getTag());
        assertEquals(RoutingFragment.State.RoutingResult, rf.state);

        // location switched off: "my location" gives no origin
        location(false, 0, 0);
        // The providers are off, so the reroute after choosing a type finds no origin and shows a
        // toast.
        rf.routingTypeButton.performClick();
        settle();
        ((View) findText(rf.routingTypeContainer, "خودرو").getParent()).performClick();
        settle();
        assertEquals("مبدا را انتخاب نکرده اید", toast());
    }

    @Test
    public void job2_routingTypeAndItsOptionsAreUsedAndKept() throws Exception {
        open(false);
        routeHomeToWork();
        // Car is the type used when none has been chosen.
        assertEquals("car", answer("type"));
        rf.routingTypeButton.performClick();
        settle();
        assertEquals(RoutingFragment.State.SelectRoutingType, rf.state);
        // The type list shows these six types in this order.
        assertEquals("خودرو|پیاده|دوچرخه|اتوبوس|تاکسی|حمل‌ونقل عمومی|", texts(rf.routingTypeContainer));
        // Back leaves the type list without changing the type; chooseType then opens it again.
        a.onBackPressed();
        settle();
        chooseType("اتوبوس");
        assertEquals("bus", answer("type"));
        assertEquals("اتوبوس", rf.statusTypeText.getText().toString());

        Dialog d = settings();
        ViewGroup list = d.findViewById(R.id.llSetting);
        assertEquals("اتوبوس", ((TextView) d.findViewById(R.id.tvTitle)).getText().toString());
        // The bus settings offer two options; the second row is toggled, and accept routes again
        // with it.
        assertEquals("کمترین پیاده‌روی|کمترین تعویض خط|", texts(list));
        list.getChildAt(1).performClick();
        ((View) d.findViewById(R.id.tvAccept)).performClick();
        routed();
        // The answer carries each option as "0" or "1" under its key, so the toggled second row
        // shows as less_transfer "1".
        assertEquals("{\"less_walking\":\"0\",\"less_transfer\":\"1\"}", answer("options"));
        assertEquals("کمترین تعویض خط", rf.searchSettingDetail.getText().toString());

        // closed and opened again: the same type and option
        rf.closeButton.performClick();
        // Closing and reopening gives a new RoutingFragment, so rf is looked up again; the type
        // and the option must survive this.
        settle();
        a.findViewById(R.id.vRouting).performClick();
        settle();
        rf = (RoutingFragment) a.getSupportFragmentManager().findFragmentByTag("routing");
        assertEquals(RoutingHelper.RoutingType.ROUTING_TYPE_BUS, rf.routingType);
        assertEquals("اتوبوس", rf.statusTypeText.getText().toString());
        list = settings().findViewById(R.id.llSetting);
        // The checkboxes in the reopened dialog show the kept option: the first is off and the
        // second is on.
        assertFalse(((CompoundButton) list.getChildAt(0).findViewById(R.id.chk)).isChecked());
        assertTrue(((CompoundButton) list.getChildAt(1).findViewById(R.id.chk)).isChecked());
    }

    @Test
    public void job3_loadingThenRoutesOnMapAndStepList_failureShowsRetryBar() throws Exception {
        open(false);
        personal("خانه");
        settle();
        personal("محل کار");
        // Taken right after the second pick and before routed(), so this is the loading dialog
        // while the request runs; it must be closed once the answer arrives.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("در حال یافتن مسیر…", ((TextView) loading.findViewById(R.id.tvTitle)).getText().toString());
        routed();
        assertFalse(loading.isShowing());

        // Both layers are added to the map, and the first marker sits on the origin HOME.
        assertTrue(onMap(rf.routeLayer));
        assertTrue(onMap(rf.markerLayer));
        assertEquals(HOME, ((Marker) rf.markerSource.getAll().get(0)).getGeometry().getCenterPos());
        // Balloons are counted by type among all items of the route source; there must be one per
        // route, and more than one route so that the left button has a second route to show.
        int routes = rf.routingResult.getRoutes().size(), balloons = 0;
        for (int i = 0; i < rf.onRouteSource.getAll().size(); i++)
            if (rf.onRouteSource.getAll().get(i) instanceof BalloonPopup) balloons++;
        assertTrue(routes > 1);
        assertEquals(routes, balloons);
        assertEquals("مسیر اول", rf.statusText.getText().toString());
        // The distance is shown in kilometres inside parentheses, for example "(12.3 کیلومتر)".
        assertTrue(rf.distanceText.getText().toString().matches("\\([0-9.]+ کیلومتر\\)"));
        assertNotNull(findText(rf.resultContainer, "هزینه سوخت: 500 تومان"));
        // Child 1 is taken as the first step and the last child as the arrival step; their icons
        // are checked by the resource they were created from.
        View first = rf.resultContainer.getChildAt(1), last = rf.resultContainer.getChildAt(rf.resultContainer.getChildCount() - 1);
        assertEquals(R.drawable.ic_instruction_start, shadowOf(((android.widget.ImageView) first.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_end, shadowOf(((android.widget.ImageView) last.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId());
        assertEquals("به مقصد رسیدید", ((TextView) last.findViewById(R.id.tvTitle)).getText().toString());
        // The left button moves from the first route to the second.
        rf.leftButton.performClick();
        settle();
        assertEquals("مسیر دوم", rf.statusText.getText().toString());

        // Taxi results add an approximate travel time to the step list.
        chooseType("تاکسی");
        assertTrue(texts(rf.resultContainer).contains("زمان سفر: حدود "));

        // the server can't be reached, then it can again
        String url = ServerConfig.baseUrl;
        // Nothing listens on port 1 of the loopback address, so the swap's request fails; the
        // finally block restores the URL even if routed() times out, which keeps the later tests
        // on the configured address.
        ServerConfig.baseUrl = "http://127.0.0.1:1/";
        try {
            rf.swapButton.performClick();
            routed();
        } finally {
            ServerConfig.baseUrl = url;
        }
        // The failure leaves the error state, with the retry bar showing routing_get_data_error.
        assertEquals(RoutingFragment.State.RoutingError, rf.state);
        assertTrue(rf.reroutingText.isShown());
        assertEquals(a.getString(R.string.routing_get_data_error), rf.reroutingText.getText().toString());
        // Tapping the bar repeats the request against the restored URL; the answer is still taxi,
        // so the retry keeps the chosen type.
        rf.reroutingText.performClick();
        routed();
        assertEquals(RoutingFragment.State.RoutingResult, rf.state);
        assertEquals("taxi", answer("type"));
    }

    @Test
    public void job4_trafficZoneWarningWhenAnEndIsInsideTheZone() throws Exception {
        open(false);
        routeHomeToWork();
        // With default options the route shows no zone warning.
        assertFalse(rf.warningView.isShown());
        // The first settings row is the traffic-zone option; enabling it routes again with
        // traffic_zone "1".
        Dialog d = settings();
        ((ViewGroup) d.findViewById(R.id.llSetting)).getChildAt(0).performClick();
        ((View) d.findViewById(R.id.tvAccept)).performClick();
        routed();
        assertEquals("1", new JSONObject(answer("options")).getString("traffic_zone"));
        // HOME and the workplace are both inside the zone, so the warning names both ends.
        assertTrue(rf.warningView.isShown());
        assertEquals("مبدا و مقصد درون محدوده ترافیکی است", rf.warningText.getText().toString());
        // Closing the warning hides it at once, without a settle.
        rf.closeWarningButton.performClick();
        assertFalse(rf.warningView.isShown());
    }

    @Test
    public void job5_saveRouteThenLoadItFromSavedRoutes() throws Exception {
        open(false);
        routeHomeToWork();
        rf.menuButton.performClick();
        settle();
        // The menu is a popup whose content view is a ListView with a single entry.
        ListView menu = (ListView) shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("ذخیره مسیر|", texts(menu));
        // The click stores the route before any settle, and the count of 1 assumes the history
        // started empty.
        menu.performItemClick(null, 0, menu.getAdapter().getItemId(0));
        assertEquals(1, RouteHistoryDatabase.getInstance(a).getAll().size());
        rf.closeButton.performClick();
        settle();
        // Closing removes the panel fragment and takes its route layer off the map.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("routing"));
        assertFalse(onMap(rf.routeLayer));

        a.findViewById(R.id.vRouting).performClick();
        settle();
        rf = (RoutingFragment) a.getSupportFragmentManager().findFragmentByTag("routing");
        // rf is looked up again because the old panel is gone; the stored-route button starts
        // SavedRouteActivity for a result, and its intent is read from the shadow.
        rf.innerSearchFragment.loadStoredRouteButton.performClick();
        Intent list = shadowOf(a).getNextStartedActivityForResult().intent;
        // Robolectric does not run activities that are only started, so the saved-route screen is
        // built by hand from that intent; its ListView is the first child of the content view.
        SavedRouteActivity saved = Robolectric.buildActivity(SavedRouteActivity.class, list).setup().get();
        ListView rows = (ListView) ((ViewGroup) saved.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("خانه ← محل کار", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(android.R.id.text1)).getText().toString());
        rows.performItemClick(null, 0, rows.getAdapter().getItemId(0));
        assertTrue(saved.isFinishing());
        // The row click finishes the activity with a result, which is handed back to the main
        // activity by hand so that the panel receives the stored route.
        shadowOf(a).receiveResult(list, shadowOf(saved).getResultCode(), shadowOf(saved).getResultIntent());
        settle();
        // The loaded route is drawn, with both end names and more than two rows in the step list.
        assertEquals(RoutingFragment.State.RoutingResult, rf.state);
        assertEquals("خانه", rf.fromView.getText().toString());
        assertEquals("محل کار", rf.toView.getText().toString());
        assertTrue(onMap(rf.routeLayer));
        assertTrue(rf.resultContainer.getChildCount() > 2);
    }

    @Test
    public void job6_backThroughStatesThenNavigationFromCarRoute() throws Exception {
        // Opened with a fix, so the origin is filled with your_location and only the destination
        // is picked.
        open(true);
        assertEquals(a.getString(R.string.your_location), rf.fromView.getText().toString());
        personal("محل کار");
        routed();
        rf.routingTypeButton.performClick();
        settle();
        // Back from the type list returns to the result rather than leaving the panel.
        a.onBackPressed();
        settle();
        assertEquals(RoutingFragment.State.RoutingResult, rf.state);
        // Tapping the header grows the sheet to Med, and back then shrinks it to Min.
        rf.headerLayout.performClick();
        settle();
        assertEquals(RoutingFragment.Size.Med, rf.sheetSize);
        a.onBackPressed();
        settle();
        assertEquals(RoutingFragment.Size.Min, rf.sheetSize);

        // On a device the service is listed as running as soon as it is started.
        a.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentActivityCreated(FragmentManager fm, Fragment f, android.os.Bundle b) {
                // Registered before the navigate click, so the running MapService entry is in
                // place once the new fragment's activity-created step runs.
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(a, MapService.class);
                shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
            }
        }, false);
        assertTrue(rf.navigateButton.isShown());
        rf.navigateButton.performClick();
        TestApp.idle();
        assertTrue(a.getTopFragment() instanceof NavigatorFragment);
        // The last intent started for MapService is kept; its route extra must equal the shown
        // answer's JSON exactly, and the route layer is hidden while navigating.
        Intent start = null;
        for (Intent i : shadowOf((Application) RuntimeEnvironment.getApplication()).getAllStartedServices())
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MapService.class.getName())) start = i;
        assertEquals(rf.routingResult.getJson().toString(), start.getStringExtra("route"));
        assertFalse(rf.routeLayer.isVisible());
    }

    // ---- rules ----

    @Test
    public void samePointCancelledLoadingAndZoneCases() throws Exception {
        open(false);
        personal("خانه");
        settle();
        // Picking the origin's point again as the destination is refused with a toast and leaves
        // the destination unset.
        personal("خانه");
        settle();
        assertEquals("مبدا و مقصد نمی\u200cتواند یکی باشد", toast());
        assertNull(rf.toView.getTag());

        // A third pick starts a request; cancelling its loading dialog leads to the error state
        // with the refresh text rather than job3's data-error text.
        personal("محل کار");
        ((View) ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel)).performClick();
        settle();
        assertEquals(RoutingFragment.State.RoutingError, rf.state);
        assertEquals(a.getString(R.string.routing_get_data_refresh), rf.reroutingText.getText().toString());

        // out lies outside the traffic zone; the results follow the pattern 2 when both ends are
        // inside, 1 when only the origin is inside, -1 when only the destination is inside and 0
        // when neither is.
        MapPos out = new MapPos(5418164.5, 3676084.5);
        assertEquals(2, rf.queryRestrictionZone("traffic_zone", HOME, HOME));
        assertEquals(1, rf.queryRestrictionZone("traffic_zone", HOME, out));
        assertEquals(-1, rf.queryRestrictionZone("traffic_zone", out, HOME));
        assertEquals(0, rf.queryRestrictionZone("traffic_zone", out, out));
        // HOME and out both fall inside the odd_even zone, so the result is 2.
        assertEquals(2, rf.queryRestrictionZone("odd_even", HOME, out));

        // the server's zones are the app's: from outside both, a car route avoiding them is restricted where the app warns
        MapPos from = new EPSG3857().fromWgs84(new MapPos(48.655, 31.305));
        for (MapPos end : new MapPos[]{new MapPos(48.694, 31.333), new MapPos(48.679, 31.3145)}) {
            String restricted = new JSONObject(PushJobsTest.server("api", "module=NativeV6&method=getCarRoute&resName=res"
                    + "&traffic_zone=1&odd_even=1&p1[lng]=48.655&p1[lat]=31.305&p2[lng]=" + end.getX() + "&p2[lat]=" + end.getY()))
                    .getJSONObject("res").getJSONArray("restricted").toString();
            MapPos to = new EPSG3857().fromWgs84(end);
            // For each end and each zone, a non-zero local answer must match the zone's name
            // appearing in the server's restricted list, so the two agree at these points.
            for (String zone : new String[]{"traffic_zone", "odd_even"})
                assertEquals(zone + " at " + end, rf.queryRestrictionZone(zone, from, to) != 0, restricted.contains(zone));
        }
    }

    @Test
    public void autoNavigationStartsForTheFirstRouteOnly() throws Exception {
        open(true);
        rf.closeButton.performClick();
        settle();
        // A one-element array serves as a counter that the anonymous callback can change; it
        // counts attaches of NavigatorFragment.
        int[] navigators = {0};
        a.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                if (f instanceof NavigatorFragment) navigators[0]++;
            }
        }, false);
        // Starts routing to HOME directly while the panel is closed; the first route opens a
        // navigator, which the callback counts.
        a.startRouting(null, null, HOME, "خانه", true, true, true);
        settle();
        rf = (RoutingFragment) a.getSupportFragmentManager().findFragmentByTag("routing");
        sf = rf.innerSearchFragment;
        waitFor(() -> navigators[0] == 1);
        settle(); // no navigation service here, so the navigator ends at once
        // Once the navigator has ended the panel is on top again; routing to another destination
        // must not attach a second navigator, so the count stays 1.
        assertSame(rf, a.getTopFragment());
        rf.toView.performClick();
        settle();
        personal("محل کار");
        routed();
        assertEquals(RoutingFragment.State.RoutingResult, rf.state);
        assertEquals(1, navigators[0]);
    }

    @Test
    public void closedRoutingPanelsStopListeningToTheLocation() throws Exception {
        open(true);
        // This is the provider's own list object, read live, so the later closes and reopens show
        // in its size.
        java.util.List<?> listeners = ReflectionHelpers.getField(rf.locationProvider, "listeners");
        int live = listeners.size();
        // Three close-and-reopen rounds; a closed panel that kept listening would add one listener
        // each round.
        for (int i = 0; i < 3; i++) {
            rf.closeButton.performClick();
            settle();
            a.findViewById(R.id.vRouting).performClick();
            settle();
            rf = (RoutingFragment) a.getSupportFragmentManager().findFragmentByTag("routing");
        }
        // A fresh fix is delivered before counting, and the size must equal the count with a
        // single panel open.
        location(true, 31.319, 48.671);
        assertEquals(live, listeners.size());
    }
}
