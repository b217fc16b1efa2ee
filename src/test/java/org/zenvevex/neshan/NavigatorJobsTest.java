/*
 * Drives MainActivity2 under Robolectric from routing to the navigator screen, then feeds GPS
 * fixes to check the NavigatorFragment views, the map layers, spoken text, the route saved by
 * NavigatorDataSaverHandler and MapService's lifecycle. Each test first calls navigate(), which
 * launches the activity, asks for the route, clicks start and builds MapService from the intent
 * that was started. Every later fix goes through at(), which moves the main looper two seconds
 * ahead before the location manager reports it. The controller, activity and service fields are
 * set by navigate() and shared with the helpers; the service is destroyed after each test.
 */
package org.zenvevex.neshan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.carto.core.MapPos;
import com.carto.layers.Layer;
import com.carto.layers.VectorLayer;
import com.carto.vectorelements.Line;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;

import app.bottomsheet.detail.NavigatorFragment;
import app.core.main.bottomsheet.SettingsDialogFragment;
import app.map.main.layer.StyledLayer;
import app.map.main.service.background.core.MapService;
import app.modules.core.location.LocationProvider;
import mobile.maps.app.common.PrefKey;
import mobile.maps.app.util.PrefsManager;

/**
 * The navigator from the running app: the car stands on Golestan boulevard, routing asks the
 * stand-in server for a car route to Naderi street (Golestan, left into Salman Farsi, right into
 * Naderi) and "start" opens the navigator, which starts MapService; positions come from the
 * location manager.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigatorJobsTest {

    /**
     * Destination title given to startRouting; the last row of the turn list must show it.
     */
    private static final String DEST = "مقصد آزمون";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity2> controller;
    private MainActivity2 activity;
    /**
     * Null until navigate() builds the service, so endService skips the destroy call in a test
     * that fails before that point.
     */
    private ServiceController<MapService> service;

    @BeforeClass
    public static void startServer() {
        // Runs once for the whole class, before any test asks for a route.
        TestApp.server();
    }

    @Before
    public void freshLocation() {
        // Clears the provider singleton so that a provider left over from an earlier test, bound
        // to that test's location manager, is not reused.
        ReflectionHelpers.setStaticField(LocationProvider.class, "instance", null);
    }

    @After
    public void endService() {
        if (service != null) service.destroy();
    }

    @Test
    public void navigatorOpensOnTheRouteWithTurnDistanceStreetArrivalRemainingAndSpeed() throws Exception {
        navigate();
        // A speed of 10 m/s is shown as 10 × 3.6 = 36 km/h in tvSpeed below.
        at(48.6565, 31.305, 10);

        NavigatorFragment nav = navigator();
        assertEquals(R.drawable.ic_instruction_left, shadowOf(nav.iconView.getDrawable()).getCreatedFromResId());
        assertEquals("807 متر", text(R.id.tvDistance) + " " + text(R.id.tvDistanceUnit));
        assertEquals("خیابان سلمان فارسی", text(R.id.tvNextPosition));
        assertEquals("بلوار گلستان", text(R.id.tvPosition));
        assertEquals("3.5 کیلومتر", text(R.id.tvRemainingDistance));
        // the time left: about the route's time by the server (it depends on the hour's traffic)
        NavigatorDataSaverHandler saved = new NavigatorDataSaverHandler(app);
        saved.load();
        // The server's route time in seconds, read from res.routes[0].duration of the saved route
        // JSON.
        int routeSeconds = new JSONObject(saved.getRoute()).getJSONObject("res").getJSONArray("routes").getJSONObject(0).getInt("duration");
        // Allows 5% either way; for a 600 s route the remaining time may lie anywhere from 570 to
        // 630 s.
        assertEquals(routeSeconds, saved.remainingTime, routeSeconds * 0.05);
        assertEquals(Math.round(saved.remainingTime / 60.0) + " دقیقه", text(R.id.tvRemainingTime));
        long due = System.currentTimeMillis() + saved.remainingTime * 1000;
        // Either the arrival minute or the minute before it is accepted, so the check passes
        // whichever way the screen rounds the seconds.
        assertTrue(List.of(clock(due), clock(due - 60000)).contains(text(R.id.tvTime)));
        assertEquals("36", text(R.id.tvSpeed));
        assertEquals("60", nav.maxSpeedText.getText().toString());
        // the map: the route's three streets drawn (casing and centre line each), tilted; the service's notification
        assertEquals(6, lines(nav).size());
        // 45 degrees is the navigator's tilt; after stopping, the back test expects the map at 90
        // again.
        assertEquals(45, activity.getMapView().getTilt(), 0.1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void screenFollowsThePositionsAndLeavingTheRouteBringsANewRoute() throws Exception {
        navigate();
        NavigatorFragment nav = navigator();
        at(48.660, 31.305, 12);
        assertEquals("475 متر", text(R.id.tvDistance) + " " + text(R.id.tvDistanceUnit));
        at(48.662, 31.3051, 12);
        assertEquals("285 متر", text(R.id.tvDistance) + " " + text(R.id.tvDistanceUnit));
        // the camera and the car marker sit on the route, where the fix falls on it
        MapPos onRoute = MapView.projection.fromWgs84(new MapPos(48.662, 31.305));
        assertEquals(0, distance(onRoute, activity.getMapView().getFocusPos()), 1);
        assertEquals(0, distance(onRoute, nav.markerPoint.getPos()), 1);

        // three fixes 550 m south of the boulevard: a new route from there is asked for and drawn
        String route = new NavigatorDataSaverHandler(app).getRoute();
        // Three identical fixes away from the route; a single fix is not assumed to be enough to
        // trigger rerouting.
        for (int i = 0; i < 3; i++) at(48.662, 31.300, 10);
        // The saved route string changes only once the new route has arrived and been stored.
        waitFor(() -> !route.equals(new NavigatorDataSaverHandler(app).getRoute()));
        JSONObject origin = new JSONObject(new NavigatorDataSaverHandler(app).getRoute()).getJSONObject("res").getJSONObject("origin");
        assertEquals(48.662, origin.getDouble("lng"), 1e-6);
        assertEquals(31.300, origin.getDouble("lat"), 1e-6);
        assertEquals("مسیر جدید پیدا شد", text(R.id.tvMessage));
        waitFor(() -> !lines(nav).isEmpty());
        MapPos offRoute = MapView.projection.fromWgs84(new MapPos(48.662, 31.300));
        // The first vertex of the first drawn line must sit within one projected unit of the new
        // origin.
        assertEquals(0, distance(offRoute, lines(nav).get(0).getPoses().get(0)), 1);
    }

    @Test
    public void followModeDayNightSoundTurnListAndZones() throws Exception {
        navigate();
        NavigatorFragment nav = navigator();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never calls back on its own, so the test reports a successful init by
        // hand before any speech is expected.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        at(48.660, 31.305, 12);
        assertTrue(shadowOf(tts).getSpokenTextList().contains("500 متر دیگر، به چپ بپیچید، خیابان سلمان فارسی"));

        // follow: a touch on the map stops it (the camera stays), the follow button brings it back
        activity.getMapView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(nav.followButton.isShown());
        MapPos kept = activity.getMapView().getFocusPos();
        at(48.661, 31.305, 12);
        // Identity check: the same focus object must come back, showing that the fix did not move
        // the camera.
        assertSame(kept, activity.getMapView().getFocusPos());
        nav.followButton.performClick();
        // Two seconds of looper time let the pending work after the follow click run before the
        // button is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(nav.followButton.isShown());
        at(48.662, 31.305, 12);
        assertEquals(0, distance(MapView.projection.fromWgs84(new MapPos(48.662, 31.305)), activity.getMapView().getFocusPos()), 1);

        // day / night: stored, button icon and the map's navigator style
        boolean night = nav.nightMode;
        nav.modeButton.performClick();
        // The stored flag must be the opposite of the old mode; the old value is passed only as
        // the default if the key is missing.
        assertEquals(!night, PrefsManager.getInstance(app).getBoolean(PrefKey.Navigator, "nightMode", night));
        assertEquals(night ? R.drawable.navigator_day : R.drawable.navigator_night, shadowOf(nav.modeButton.getDrawable()).getCreatedFromResId());
        assertEquals(night ? "navigatorLight" : "navigatorDark", baseStyle());

        // sound off in the sound settings: the zone entered is shown, not spoken
        nav.soundButton.performClick();
        TestApp.idle();
        DialogFragment settings = (DialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SettingsDialogFragment).findFirst().get();
        ((Switch) ((ViewGroup) settings.getView()).getChildAt(1)).setChecked(false);
        settings.dismiss();
        TestApp.idle();
        assertEquals(R.drawable.ic_volume_off_white_24dp, shadowOf(nav.soundButton.getDrawable()).getCreatedFromResId());
        int spoken = shadowOf(tts).getSpokenTextList().size();
        at(48.665, 31.307, 12);
        // Each poll sends another fix inside the zone, up to 200 times, until the message names
        // the odd-even zone.
        waitFor(() -> {
            at(48.665, 31.3115, 12);
            return text(R.id.tvMessage).contains("طرح زوج و فرد");
        });
        assertEquals("ورود به محدوده طرح زوج و فرد", text(R.id.tvMessage));
        // The number of spoken lines is unchanged, so entering the zone was only shown, not
        // spoken.
        assertEquals(spoken, shadowOf(tts).getSpokenTextList().size());

        // the turn list: the turns after the next one, the last with the end icon
        nav.topView.performClick();
        assertTrue(nav.listContainer.isShown());
        View row = nav.listLayout.getChildAt(0);
        assertEquals(DEST, ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(R.drawable.ic_end, shadowOf(((ImageView) row.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId());

        // the traffic and odd-even zones: their areas and labels on the map
        waitFor(() -> nav.oddEvenZoneLayer != null && !nav.closeZoomCollection.getAll().isEmpty());
        assertTrue(onMap(nav.trafficZoneLayer) && onMap(nav.oddEvenZoneLayer));
        assertFalse(nav.trafficZoneLayer.getAll().isEmpty() || nav.oddEvenZoneLayer.getAll().isEmpty());
        // Exactly two zone polygons are expected, one per zone kind checked above.
        assertEquals(2, nav.polygonCollection.getAll().size());
        assertTrue(onMap(nav.polygonCollection) && onMap(nav.midZoomCollection) && onMap(nav.closeZoomCollection));
    }

    @Test
    public void backAsksStopEndsTheServiceAndRestoresTheMapRebuiltScreenShowsTheServiceState() throws Exception {
        navigate();
        NavigatorFragment nav = navigator();
        at(48.660, 31.305, 12);

        // rotation: the screen is laid out again with the service's state
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        View portraitDistance = nav.distanceText;
        // nav is still the same fragment object, so a different distanceText proves its views were
        // inflated again and refilled from the service.
        controller.configurationChange(landscape);
        TestApp.idle();
        assertNotSame(portraitDistance, nav.distanceText);
        assertEquals("475 متر", text(R.id.tvDistance) + " " + text(R.id.tvDistanceUnit));
        assertEquals("خیابان سلمان فارسی", text(R.id.tvNextPosition));
        // return: while the screen is away the service follows the car
        controller.pause().stop();
        at(48.662, 31.305, 12);
        controller.start().resume();
        TestApp.idle();
        assertEquals("285 متر", text(R.id.tvDistance) + " " + text(R.id.tvDistanceUnit));

        activity.onBackPressed();
        TestApp.idle();
        // The newest dialog is the stop question; its views are searched by text rather than by
        // id.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(dialog).contains("آیا مسیریابی متوقف شود؟"));
        assertTrue(click(dialog, "توقف"));
        TestApp.idle();
        // Only stops queued since navigate() emptied the queue are seen here.
        assertTrue(stopped(MapService.class));
        assertNull(navigator());
        assertTrue(nav.markerSource.getAll().isEmpty());
        assertEquals(90, activity.getMapView().getTilt(), 0.1);
        assertEquals(0, activity.getMapView().getMapRotation(), 0.1);
        assertFalse(String.valueOf(baseStyle()).startsWith("navigator"));
    }

    @Test
    public void arrivalEndsTheNavigationWithoutAsking() throws Exception {
        navigate();
        at(48.665, 31.316, 12);
        // The fix at the destination, at 5 m/s, triggers the arrival message.
        at(48.6699, 31.325, 5);
        assertEquals("به مقصد رسیدید", text(R.id.tvMessage));
        // Four seconds of looper time let the delayed close of the navigator run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(navigator());
        // No shown dialog may contain the stop question's wording, so arrival closed the navigator
        // without asking.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> texts(d.getWindow().getDecorView()).contains("متوقف شود")));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void keptInTheBackgroundTheNavigatorButtonReopensItOnTheServiceState() throws Exception {
        navigate();
        at(48.660, 31.305, 12);
        activity.onBackPressed();
        TestApp.idle();
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "مسیریابی در پس‌زمینه"));
        TestApp.idle();
        assertNull(navigator());
        // Keeping navigation in the background must leave MapService running.
        assertFalse(stopped(MapService.class));
        at(48.662, 31.305, 12);

        activity.findViewById(R.id.vNavigator).performClick();
        TestApp.idle();
        assertNotNull(navigator());
        assertEquals("خیابان سلمان فارسی", text(R.id.tvNextPosition));
        assertEquals("3.0 کیلومتر", text(R.id.tvRemainingDistance));
        // A speed of 12 m/s is 43.2 km/h, shown rounded as 43.
        assertEquals("43", text(R.id.tvSpeed));
        at(48.663, 31.305, 12);
        assertEquals("190 متر", text(R.id.tvDistance) + " " + text(R.id.tvDistanceUnit));
        assertEquals("بلوار گلستان", text(R.id.tvPosition));
    }

    /**
     * Formats H:mm in the default time zone with an unpadded hour; for example 9:05 or 21:30.
     */
    private static String clock(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", c.get(Calendar.MINUTE));
    }

    // ---- helpers ----

    /** From the car's position, routing gets a car route from the stand-in server; its "start" opens the navigator. */
    private void navigate() throws Exception {
        // Location permissions and the network provider must be in place before launch, or the
        // activity cannot get the car's position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        controller = TestApp.launch();
        activity = controller.get();
        // The first fix, at speed 0, gives routing its origin on the boulevard.
        at(48.656, 31.305, 0);
        // The destination is converted from WGS84 to the map projection before it is passed on.
        activity.startRouting(null, null, MapView.projection.fromWgs84(new MapPos(48.670, 31.325)), DEST, false, true, true);
        TestApp.idle();
        while (shadowOf(app).getNextStoppedService() != null) ;
        View start = activity.findViewById(R.id.tvNavigate);
        waitFor(start::isShown);
        // On a device the service is listed as running as soon as it is started.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle state) {
                if (f instanceof NavigatorFragment) running(true);
            }
        }, false);
        start.performClick();
        TestApp.idle();
        Intent started;
        // Skips any other services started along the way until MapService's intent is reached.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(MapService.class.getName()));
        // Builds the real service from the activity's own intent, then runs onCreate and
        // onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(MapService.class, started).create().startCommand(0, 1);
        TestApp.idle();
    }

    /** The device reports a GPS fix, two seconds after the last one. */
    private void at(double lng, double lat, float speed) {
        // Advancing the looper first spaces the fixes two seconds apart and lets delayed work from
        // the previous fix run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lng);
        l.setLatitude(lat);
        // An accuracy of 5 m keeps the fix precise.
        l.setAccuracy(5);
        l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        // Elapsed realtime is set alongside wall time so the fix carries a timestamp on both
        // clocks.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        TestApp.idle();
    }

    /**
     * Makes the shadow ActivityManager report MapService as the only running service, or report
     * none.
     */
    private void running(boolean on) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, MapService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(on ? Collections.singletonList(info) : Collections.emptyList());
    }

    private NavigatorFragment navigator() {
        // Null once the navigator has been closed or sent to the background.
        return (NavigatorFragment) activity.getSupportFragmentManager().findFragmentByTag("navigator");
    }

    private String text(int id) {
        // Always reads from the current navigator's views, so it throws if no navigator is shown.
        return ((TextView) navigator().getView().findViewById(id)).getText().toString();
    }

    /** The route lines the navigator drew, when its source is on the map. */
    private List<Line> lines(NavigatorFragment nav) {
        List<Line> lines = new ArrayList<>();
        for (int i = 0; i < activity.getMapView().getLayers().count(); i++) {
            Layer layer = activity.getMapView().getLayers().get(i);
            // Collects lines only while markerSource is attached to some vector layer, so a
            // removed source yields an empty list.
            if (layer instanceof VectorLayer && ((VectorLayer) layer).getDataSource() == nav.markerSource) {
                for (int j = 0; j < nav.markerSource.getAll().size(); j++) {
                    if (nav.markerSource.getAll().get(j) instanceof Line) lines.add((Line) nav.markerSource.getAll().get(j));
                }
            }
        }
        return lines;
    }

    private boolean stopped(Class<?> serviceClass) {
        // Consumes each entry it reads, so a second call sees only stops made after the first.
        for (Intent i = shadowOf(app).getNextStoppedService(); i != null; i = shadowOf(app).getNextStoppedService()) {
            if (i.getComponent().getClassName().equals(serviceClass.getName())) return true;
        }
        return false;
    }

    private static double distance(MapPos a, MapPos b) {
        // Straight-line distance in projected map units, the unit of the 1-unit tolerances above.
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
    }

    private boolean onMap(Object source) {
        for (int i = 0; i < activity.getMapView().getLayers().count(); i++) {
            Layer layer = activity.getMapView().getLayers().get(i);
            // Compared by identity: the layer must hold this exact source object.
            if (layer instanceof VectorLayer && ((VectorLayer) layer).getDataSource() == source) return true;
        }
        return false;
    }

    /** The "style" of the base map's first styled layer. */
    private String baseStyle() {
        for (int i = 0; i < activity.getMapView().getLayers().count(); i++) {
            Layer layer = activity.getMapView().getLayers().get(i);
            // Returns the first StyledLayer's value even if that is null; null from the method
            // means no styled layer exists.
            if (layer instanceof StyledLayer) return ((StyledLayer) layer).getStyle("style");
        }
        return null;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 200 × 50 ms, about ten seconds, running pending work between tries; it
        // returns without failing, leaving the failure to the assertion that follows.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            TestApp.idle();
        }
    }

    private static String texts(View v) {
        // Buttons are TextViews too, so their labels are included.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        // Joins the texts of all children, each followed by '|'; views that are neither text nor
        // groups add only the separator.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i))).append('|');
        return b.toString();
    }

    private static boolean click(View v, String text) {
        // Depth-first search for the first TextView whose text matches exactly; returns what
        // performClick reports.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v.performClick();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }
}
