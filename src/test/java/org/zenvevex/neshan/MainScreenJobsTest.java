/*
 * Exercises the main screen end to end under Robolectric: each test launches MainActivity2 through
 * TestApp, drives it with clicks, shadow sensor events, location fixes, touch events on the map
 * and intents, then reads the map view, LayerManager's layers, fragments by tag and the intents,
 * toasts and dialogs the shadows recorded. Work that ends on other threads is waited for with
 * await, which idles the main looper and polls a condition every 20 ms; fixed delays use idleFor,
 * which moves the looper's clock on. Layer menu rows are found by the display name of the
 * RightMenuItem with a given key, so the menu items must be loaded before toggle or item is used.
 */
package org.zenvevex.neshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.carto.core.MapPos;
import com.carto.core.ScreenPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.Layer;
import com.carto.layers.VectorLayer;
import com.carto.vectorelements.BalloonPopup;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.VectorElementVector;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.PointErrorReviewActivity;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.fragments.drawers.MapBaseFragment;
import org.zenvevex.neshan.model.core.RightMenuItem;
import org.zenvevex.neshan.model.core.RightMenuItemType;

import app.core.main.data.database.DatabaseManager;
import app.map.main.layer.StyledLayer;
import app.map.main.layer.manager.LayerManager;
import app.map.metro.PointItem;
import app.modules.core.location.LocationProvider;
import mobile.maps.app.AppConfig;
import mobile.maps.app.common.PrefKey;
import mobile.maps.app.util.PrefsManager;

/** The main screen's jobs, each from the launched app on input made here. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    @Test
    public void mapPaneControlsZoomTurnTiltCentreAndOpenDetails() {
        Context app = RuntimeEnvironment.getApplication();
        // Fine location is granted before the launch, so the GPS button is allowed to follow
        // fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor is added to the shadow sensor manager before the launch, so
        // compass mode has a sensor to listen to.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        MainActivity2 a = TestApp.launch().get();
        MapView map = a.getMapView();

        float zoom = map.getZoom();
        a.findViewById(R.id.ibZoomIn).performClick();
        // Each zoom button steps 1.5 levels, so zooming in and out again returns to the first
        // zoom.
        assertEquals(zoom + 1.5f, map.getZoom(), 0.01f);
        a.findViewById(R.id.ibZoomOut).performClick();
        assertEquals(zoom, map.getZoom(), 0.01f);

        map.setMapRotation(40, 0);
        // The compass button cycles: with the map turned, the first click turns it back north; the
        // next enters compass mode and tilts to 50 once its animation has run (hence idleFor 700);
        // the one after leaves it at tilt 90 and rotation 0.
        a.findViewById(R.id.ibCompass).performClick();
        assertEquals(0, map.getMapRotation(), 0.01f);
        a.findViewById(R.id.ibCompass).performClick();
        idleFor(700);
        assertEquals(50, map.getTilt(), 0.01f);
        // Two equal heading-30 events are sent; the rotation of -30 is checked after the second.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[]{30, 0, 0}).build(), orientation);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[]{30, 0, 0}).build(), orientation);
        assertEquals("compass mode turns the map against the heading", -30, map.getMapRotation(), 0.01f);
        a.findViewById(R.id.ibCompass).performClick();
        assertEquals(90, map.getTilt(), 0.01f);
        assertEquals(0, map.getMapRotation(), 0.01f);

        SeekBar tilt = a.findViewById(R.id.tiltSeekBar);
        // The listener is called directly as a user change; progress 20 gives a tilt of 60.
        shadowOf(tilt).getOnSeekBarChangeListener().onProgressChanged(tilt, 20, true);
        assertEquals(60, map.getTilt(), 0.01f);

        // fix() feeds a location to the provider and returns its projected position, so the map
        // focus is compared to within 1 map unit.
        a.findViewById(R.id.ibGPS).performClick();
        MapPos fix = fix(31.33, 48.68);
        assertEquals("the GPS button centres on the next fix", fix.getX(), map.getFocusPos().getX(), 1);
        // A short press on the map counts as a user touch; after it a new fix leaves the map where
        // it was set, until the GPS button is pressed again.
        press(map, new MapPos(fix.getX() + 300, fix.getY() + 300), 50);
        map.setFocusPos(AppConfig.defaultPos, 0);
        fix(31.34, 48.69);
        assertEquals("after a touch fixes leave the map", AppConfig.defaultPos.getX(), map.getFocusPos().getX(), 1);
        a.findViewById(R.id.ibGPS).performClick();
        MapPos again = fix(31.34, 48.69);
        assertEquals(again.getX(), map.getFocusPos().getX(), 1);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline; idling 5.1 s covers the connectivity check
        // posted 5 s after the start, after which the status button shows.
        shadowOf(cm).setActiveNetworkInfo(null);
        idleFor(5100);
        View status = a.findViewById(R.id.ibConnectionStatus);
        assertEquals(View.VISIBLE, status.getVisibility());
        status.performClick();
        Intent next;
        // Earlier starts are drained until the wireless settings intent; next is null when none
        // was started.
        do next = shadowOf(a).getNextStartedActivity(); while (next != null && !Settings.ACTION_WIRELESS_SETTINGS.equals(next.getAction()));
        assertNotNull("the network settings", next);

        // A tap on a hospital (shown from the layer menu) opens it; a long press opens the road there.
        toggle(a, "hospitals");
        // elements returns -1 while the layer is absent, so await keeps polling until the
        // hospitals layer holds its 5 points.
        await("the hospitals", () -> elements(a, "__geo_points_1") == 5);
        MapPos hospital = new MapPos(5416316.6, 3673139.5);
        map.setFocusPos(hospital, 0);
        map.setZoom(16, 0);
        // A 50 ms press is a tap and opens the point sheet for point 1; the 800 ms press below is
        // a long press and opens the road sheet at that position, within 5 units.
        press(map, hospital, 50);
        assertEquals(1, sheet(a, "showPointDetail").getInt("point_id"));
        // Back closes the sheet before the next press, so the next sheet is looked up on its own.
        a.onBackPressed();
        MapPos road = new MapPos(5416500, 3673300);
        press(map, road, 800);
        Bundle roadArgs = sheet(a, "showRoadDetail");
        assertEquals("showRoadDetailByPos", roadArgs.getString("BST"));
        assertEquals(road.getX(), roadArgs.getDouble("x"), 5);
        a.onBackPressed();
    }

    @Test
    public void layerMenuListsItemsAppliesEachKindAndKeepsTheChoice() {
        ActivityController<MainActivity2> first = TestApp.launch();
        MainActivity2 a = first.get();
        ViewGroup menu = a.findViewById(R.id.llMenu);
        // Menu rows follow the item order: traffic is row 0 and city_center row 8; row 5 is a
        // group whose 4 children sit in llChild, parks third.
        assertEquals(item("traffic").name, title(menu.getChildAt(0)));
        assertEquals(item("city_center").name, title(menu.getChildAt(8)));
        ViewGroup children = menu.getChildAt(5).findViewById(R.id.llChild);
        assertEquals(4, children.getChildCount());
        assertEquals(item("parks").name, title(children.getChildAt(2)));
        assertNotNull("traffic is on by default", layer(a, "traffic"));

        // Each toggle adds a layer whose id joins the item's kind and number; toggling parks a
        // second time removes its layer again.
        toggle(a, "hospitals");
        toggle(a, "parks");
        toggle(a, "parking");
        await("the points, parks and parkings", () -> elements(a, "__geo_points_1") == 5
                && elements(a, "__geo_polygons_101") == 2 && elements(a, "__geo_parking_301") == 2);
        toggle(a, "parks");
        assertNull(layer(a, "__geo_polygons_101"));

        // tarh both sets the base layer's "tarh" style to "1" and adds a separate "tarh" layer on
        // the map.
        toggle(a, "tarh");
        assertEquals("1", ((StyledLayer) layer(a, "base")).getStyle("tarh"));
        assertTrue(onMap(a, layer(a, "tarh")));
        // city_center adds no layer; it moves the map to zoom 14 over the city centre.
        toggle(a, "city_center");
        assertEquals(14, a.getMapView().getZoom(), 0.01f);
        assertEquals(5417986.4, a.getMapView().getFocusPos().getX(), 1);
        toggle(a, "air_quality");
        await("the overlay", () -> layer(a, "air_quality") != null);

        // hybrid replaces the base layer with the satellite one. 3d is refused there with a toast,
        // and the preference read with a default of true comes back false, so the refusal was
        // stored.
        toggle(a, "hybrid");
        assertEquals("hybrid", a.getCurrentLayer().key);
        assertTrue(onMap(a, layer(a, "satellite")));
        assertNull(layer(a, "base"));
        toggle(a, "3d");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("سه بعدی"));
        assertNull("refused on the satellite map", layer(a, "3d"));
        assertFalse(PrefsManager.getInstance(a).getBoolean(PrefKey.RightMenu5, app.utils.StringUtils.toKey(item("3d").name), true));

        // The first screen is destroyed and a new one launched to check that the choices are kept:
        // hybrid stays the base map, hospitals and parking return, parks stay off.
        first.pause().stop().destroy();
        MainActivity2 next = TestApp.launch().get();
        assertEquals("hybrid", next.getCurrentLayer().key);
        await("the kept points", () -> elements(next, "__geo_points_1") == 5);
        assertNotNull(layer(next, "__geo_parking_301"));
        assertNull(layer(next, "__geo_polygons_101"));
    }

    @Test
    public void dynamicLayersFromTheServerJoinTheMenuAndTheSavedListServesOffline() {
        NeshanApplication app = (NeshanApplication) RuntimeEnvironment.getApplication();
        MainActivity2 a = TestApp.launch().get();
        // The server's layers are merged into the application's menu items: green_space becomes a
        // manual item tagged polygons_merged, and transport a group whose second child is
        // transport_4.
        await("the server's layers", () -> find("green_space") != null);
        RightMenuItem merged = find("green_space");
        assertEquals(RightMenuItemType.manual, merged.type);
        assertEquals("polygons_merged", merged.tag);
        RightMenuItem expander = find("transport");
        assertEquals(RightMenuItemType.expander, expander.type);
        assertEquals("transport_4", expander.child.get(1).key);
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(Gravity.RIGHT, false);
        TestApp.idle();
        ViewGroup menu = a.findViewById(R.id.llMenu);
        // After the merge the right drawer's menu holds 11 rows.
        assertEquals(11, menu.getChildCount());
        toggle(a, "green_space");
        // The merged item's layer id carries its tag, polygons_merged, and holds the 2 parks once
        // loaded.
        await("the merged layer's parks", () -> elements(a, "__geo_polygons_merged_101") == 2);

        // The next start offline: raw/menu, joined by the list saved last time (on its own thread, so only the end is checked).
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // initData is called on the application directly to load the menu as a new start would.
        app.initData();
        await("the saved layers", () -> find("transport") != null && find("green_space") != null);
    }

    @Test
    public void metroAndBusLinesAreDrawnWithStylesAndPopupsAndTapsOpenDetails() {
        MainActivity2 a = TestApp.launch().get();
        MapView map = a.getMapView();
        toggle(a, "metro");
        // The metro layer holds 4 elements once loaded; its first is a Line whose colour is
        // compared as a packed ARGB int.
        await("the stations", () -> elements(a, "__metro__") == 4);
        VectorElementVector metro = all(a, "__metro__");
        assertEquals(0x70e53935, ((Line) metro.get(0)).getStyle().getColor().getARGB());
        await("the gates", () -> elements(a, "__metro_gates__") == 7);
        VectorElementVector gates = all(a, "__metro_gates__");
        BalloonPopup popup = null;
        // The gates layer holds 7 elements; the loop keeps the last BalloonPopup among them, which
        // starts hidden.
        for (int i = 0; i < gates.size(); i++) if (gates.get(i) instanceof BalloonPopup) popup = (BalloonPopup) gates.get(i);
        assertNotNull(popup);
        assertFalse(popup.isVisible());
        MapPos gate = new MapPos(5418097.7, 3674794.3);
        map.setFocusPos(gate, 0);
        map.setZoom(18, 0);
        // At zoom 18 a tap on a gate shows the popup at that gate, and a tap on the station opens
        // the station sheet for id 2.
        press(map, gate, 50);
        assertTrue("a tap on a gate opens its popup", popup.isVisible());
        assertEquals(gate.getX(), popup.getGeometry().getCenterPos().getX(), 0.1);
        MapPos station = new MapPos(5418142.3, 3674768.3);
        press(map, station, 50);
        assertEquals(2, sheet(a, "showMetroStationDetail").getInt("stationId"));
        a.onBackPressed();

        // A bus line chosen elsewhere (SELECT_POI): its line and stations; a tap on a station opens it.
        a.dispatchIntent(new Intent("SELECT_POI").putExtra("poiNode",
                new PointItem(101, AppConfig.defaultPos, "12", "", "bus", "")));
        TestApp.idle();
        // The bus sheet's id is read as a long and matches the id of the PointItem sent with the
        // intent.
        assertEquals(101, sheet(a, "showBusLineDetail").getLong("bid"));
        await("the bus stations", () -> elements(a, "__POI") == 5);
        // The first element of the bus layer is the line, followed by its stations, 5 elements in
        // all.
        assertTrue(all(a, "__POI").get(0) instanceof Line);
        MapPos busStop = new MapPos(5418587.5, 3674664.0);
        map.setFocusPos(busStop, 0);
        map.setZoom(17, 0);
        press(map, busStop, 50);
        assertEquals(2, sheet(a, "showBusStationDetail").getInt("sid"));
    }

    @Test
    public void intentsOpenLinksMessagesNavigatorActionsAndUserLayers() {
        ActivityController<MainActivity2> c = TestApp.launch();
        MainActivity2 a = c.get();
        // newIntent delivers each link to the running activity; the message link shows a dialog
        // whose title comes from the t parameter.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ahwazmap://open?a=message&t=Hello&c=World")));
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle);
        assertEquals("Hello", title.getText().toString());

        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:31.32,48.66?q=31.32,48.66(Here)")));
        // The geo link is handled after a delay, so the clock is moved on before waiting for the
        // road sheet.
        idleFor(1600);
        await("the geo link's place", () -> a.getSupportFragmentManager().findFragmentByTag("showRoadDetail") != null);
        // fromWgs84 takes longitude as x and latitude as y, hence (48.66, 31.32) for the link's
        // 31.32,48.66; the sheet opens there at zoom 17.5.
        MapPos here = MapView.projection.fromWgs84(new MapPos(48.66, 31.32));
        assertEquals(here.getX(), sheet(a, "showRoadDetail").getDouble("x"), 1);
        assertEquals(17.5f, a.getMapView().getZoom(), 0.01f);
        a.onBackPressed();
        // An http link with id=1 opens the point sheet for point 1.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.example/place?q=31.3065,48.6559&id=1")));
        idleFor(1600);
        await("the http link's point", () -> a.getSupportFragmentManager().findFragmentByTag("showPointDetail") != null);
        assertEquals(1, sheet(a, "showPointDetail").getInt("point_id"));
        a.onBackPressed();

        // The navigator action opens the routing fragment after a 700 ms delay.
        c.newIntent(new Intent("OPEN_NAVIGATOR"));
        idleFor(700);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("routing"));
        a.onBackPressed();

        // The open action starts the activity named by target and passes the notification id on.
        Intent open = new Intent(a, MainActivity2.class).putExtra("action", "open")
                .putExtra("target", "PointErrorReviewActivity").putExtra("notification_id", 3);
        c.newIntent(open);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(PointErrorReviewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("notification_id", 0));

        c.newIntent(new Intent(a, MainActivity2.class).putExtra("action", "showNotification"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);

        // The person's sheet opens (and closes again, as no location of theirs was received).
        List<Bundle> opened = new ArrayList<>();
        // The callback is registered before the intent, because the sheet closes again on its own;
        // its arguments are recorded when it is created. false leaves out child fragments.
        a.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle state) {
                if ("showPersonWhereIs".equals(f.getTag())) opened.add(f.getArguments());
            }
        }, false);
        c.newIntent(new Intent(a, MainActivity2.class).putExtra("action", "showPerson")
                .putExtra("title", "Ali").putExtra("playerId", 7));
        idleFor(1100);
        // The player id sent with the intent reaches the sheet's arguments.
        assertEquals(7, opened.get(0).getInt("playerId"));

        // The user-layer intent loads that player's points, 2 of them.
        c.newIntent(new Intent("SHOW_USER_LAYER").putExtra("player_id", 7));
        await("the user's points", () -> elements(a, "__user_layer") == 2);
    }

    @Test
    public void leavingTheMainScreenBeforeItsConnectivityCheckIsNoCrash() {
        ActivityController<MainActivity2> main = TestApp.launch();
        // One second in, the launch is done but its 5 s connectivity check is still pending when
        // the screen is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.pause().stop().destroy();
        // the check posted at the start runs 5 s after it, with the screen gone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The test passes when the pending check runs after destroy without throwing.
        assertTrue(main.get().isDestroyed());
    }

    @Test
    public void backClosesSheetsInOrderThenDrawersThenLeavesOnASecondPress() throws InterruptedException {
        MainActivity2 a = TestApp.launch().get();
        // Nearby and a road sheet stack two sheets; each back press removes only the top one, so
        // nearBy is left after the first.
        a.findViewById(R.id.vNearby).performClick();
        TestApp.idle();
        a.showRoadDetailAtPos(AppConfig.defaultPos);
        TestApp.idle();
        assertEquals(2, a.getFragmentCount());
        a.onBackPressed();
        TestApp.idle();
        assertEquals(1, a.getFragmentCount());
        assertTrue(a.getTopFragment() != null && "nearBy".equals(a.getTopFragment().getTag()));
        a.onBackPressed();
        TestApp.idle();
        assertEquals(0, a.getFragmentCount());

        DrawerLayout drawers = a.findViewById(R.id.drawer_layout);
        drawers.openDrawer(Gravity.RIGHT, false);
        // The toast count before the press shows that it closed the drawer without the exit hint.
        int toasts = ShadowToast.shownToastCount();
        a.onBackPressed();
        assertEquals("the press closed the drawer", toasts, ShadowToast.shownToastCount());
        drawers.closeDrawer(Gravity.RIGHT, false);
        // With nothing open, the first press shows the exit hint and does not finish; a second
        // press within the window finishes.
        a.onBackPressed();
        assertEquals(a.getString(R.string.exit_message), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // A real sleep of 2.6 s passes the 2.5 s window, so the next press only hints again and
        // the one after it finishes.
        Thread.sleep(2600);
        a.onBackPressed();
        assertFalse("a press after 2.5 s only hints again", a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void updateBannerNewPointsSnackbarNightModeAndShake() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An empty update.apk in the app's files directory and the UPDATE prefs naming it, with
        // version above target, make the main screen show the update banner.
        File apk = new File(app.getFilesDir(), "update.apk");
        assertTrue(apk.createNewFile());
        app.getSharedPreferences("UPDATE", 0).edit().putInt("target", 20016).putInt("version", 20017)
                .putString("address", apk.getPath()).apply();
        // last_point_count is set to the current number of authored points, then 50 authored rows
        // (ids 1000 to 1049) are added, so the snackbar must report 50 new points.
        ResultSet authored = DatabaseManager.getConnection(app).createStatement()
                .executeQuery("SELECT count(*) FROM points WHERE player_id IS NOT NULL");
        assertTrue(authored.next());
        app.getSharedPreferences("NESHAN", 0).edit().putInt("last_point_count", authored.getInt(1)).apply();
        try (PreparedStatement s = DatabaseManager.getConnection(app).prepareStatement(
                "INSERT INTO POINTS (ID, TITLE, ICON, TYPE, PLAYER_ID, GEOMETRY) VALUES (?, 'new', 'fuel', 2, 9, 'POINT (5518000 3774000)')")) {
            for (int id = 1000; id < 1050; id++) {
                s.setInt(1, id);
                s.executeUpdate();
            }
        }
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);

        MainActivity2 a = TestApp.launch().get();
        await("the update banner", () -> a.findViewById(R.id.vUpdate).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.vUpdate).performClick();
        Intent install = shadowOf(a).getNextStartedActivity();
        // The banner starts an install intent carrying the package-archive MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
        await("the new-points snackbar", () -> findText(a.getWindow().getDecorView(),
                String.format(a.getString(R.string.new_points_message), 50)) != null);

        MapPos centre = MapView.projection.toWgs84(AppConfig.defaultPos);
        // toWgs84 gives longitude as x and latitude as y, so the calculator gets (y, x). Night is
        // before the official sunrise or after the official sunset in GMT+3:30 at the default
        // centre.
        SunriseSunsetCalculator sun = new SunriseSunsetCalculator(
                new com.luckycatlabs.sunrisesunset.dto.Location(centre.getY(), centre.getX()), TimeZone.getTimeZone("GMT+3:30"));
        Calendar now = Calendar.getInstance();
        boolean night = now.before(sun.getOfficialSunriseCalendarForDate(now)) || now.after(sun.getOfficialSunsetCalendarForDate(now));
        // The default passed is !night, so an absent nightMode key fails the check.
        assertEquals(night, a.getSharedPreferences(PrefKey.Navigator.name(), 0).getBoolean("nightMode", !night));

        // Two accelerometer readings of (30, 30, 9.8), 510 ms apart, count as a shake, which opens
        // the nearby sheet.
        for (int i = 0; i < 2; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{30, 30, 9.8f}).build(), accelerometer);
            TestApp.idle();
            Thread.sleep(510);
        }
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("nearBy"));
    }

    @Test
    public void mapBaseFragmentShowsTheBaseMapAndTurnsBackNorth() {
        ((NeshanApplication) RuntimeEnvironment.getApplication()).initData();
        // The fragment is hosted in a plain FragmentActivity after initData, so it runs without
        // the main screen; its base map is a single layer.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MapBaseFragment f = new MapBaseFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        await("the base map", () -> f.mapView.getLayers().count() == 1);
        f.mapView.setMapRotation(90, 0);
        long t = SystemClock.uptimeMillis();
        // A touch-down makes the fragment record the map's rotation of 90; the rotation button
        // then turns it north over about a second.
        f.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(90, f.rotationAngle, 0.01f);
        f.rotationButton.performClick();
        idleFor(1100);
        assertEquals(0, f.mapView.getMapRotation(), 0.01f);
        host.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
        // Removing the fragment clears all layers from its map view.
        assertEquals(0, f.mapView.getLayers().count());
    }

    // ---- helpers ----

    private static void idleFor(long ms) {
        // Moves the main looper's clock on by ms, running every task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void await(String what, BooleanSupplier done) {
        // 1000 rounds with a 20 ms sleep each give the 20 s named in the failure, plus the idling
        // time.
        for (int i = 0; i < 1000; i++) {
            TestApp.idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure rather than ignored.
                throw new AssertionError(e);
            }
        }
        fail("no " + what + " within 20 s");
    }

    /** A location fix as the platform delivers it to the app's location provider. */
    private static MapPos fix(double lat, double lng) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        // The fix goes straight into the LocationProvider singleton's listener method, then the
        // idle lets the screen react before the projected position is returned.
        LocationProvider.getInstance(RuntimeEnvironment.getApplication(), MapView.projection).onLocationChanged(l);
        TestApp.idle();
        return MapView.projection.fromWgs84(new MapPos(lng, lat));
    }

    /** A finger on the map at pos, held for holdMs. */
    private static void press(MapView map, MapPos pos, long holdMs) {
        // The map position is turned into screen coordinates; DOWN and UP share the down time t,
        // and the hold is spent with idleFor, so the gesture sees holdMs between them.
        ScreenPos p = map.mapToScreen(pos);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.getX(), p.getY(), 0));
        idleFor(holdMs);
        map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.getX(), p.getY(), 0));
        // The 400 ms after the release lets the tap or long-press handling run before the caller
        // checks.
        idleFor(400);
    }

    private static Bundle sheet(MainActivity2 a, String tag) {
        // The sheet is the fragment with this tag, which must exist; its arguments are returned.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("sheet " + tag, f);
        return f.getArguments();
    }

    private static RightMenuItem find(String key) {
        // Searches the top-level items and one level of children, returning the first item with
        // the key, or null.
        for (RightMenuItem i : ((NeshanApplication) RuntimeEnvironment.getApplication()).getMenuItems()) {
            if (key.equals(i.key)) return i;
            if (i.child != null) for (RightMenuItem c : i.child) if (key.equals(c.key)) return c;
        }
        return null;
    }

    private static RightMenuItem item(String key) {
        RightMenuItem i = find(key);
        assertNotNull(key, i);
        return i;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.tvTitle)).getText().toString();
    }

    /** Clicks the layer menu row of the item with this key. */
    private static void toggle(MainActivity2 a, String key) {
        // The title text is matched exactly inside the layer menu, and its parent, the row, takes
        // the click.
        View titleView = findText(a.findViewById(R.id.llMenu), item(key).name);
        assertNotNull("menu row " + key, titleView);
        ((View) titleView.getParent()).performClick();
        TestApp.idle();
    }

    private static View findText(View v, String text) {
        // Depth-first, returning the first view whose text equals the given one.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Layer layer(MainActivity2 a, String id) {
        // The layer is looked up by id in LayerManager's map layer, which may hold a layer that is
        // not on the map view; onMap checks that.
        return LayerManager.getInstance(a).getMapLayer().getLayer(id);
    }

    private static boolean onMap(MainActivity2 a, Layer l) {
        for (int i = 0; i < a.getMapView().getLayers().count(); i++) {
            // Layers are compared by identity, not by id.
            if (a.getMapView().getLayers().get(i) == l) return true;
        }
        return false;
    }

    private static VectorElementVector all(MainActivity2 a, String id) {
        Layer l = layer(a, id);
        // The layer must exist and be on the map; it is then read as a vector layer backed by a
        // local data source.
        assertTrue(id + " on the map", l != null && onMap(a, l));
        return ((LocalVectorDataSource) ((VectorLayer) l).getDataSource()).getAll();
    }

    private static int elements(MainActivity2 a, String id) {
        // -1 stands for an absent layer, so await keeps polling; a layer that is present but off
        // the map fails the assertion in all.
        Layer l = layer(a, id);
        return l == null ? -1 : (int) all(a, id).size();
    }

    @Test
    public void compassModeReadsHeadingsEitherSideOfNorthAsNorth() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        MainActivity2 a = TestApp.launch().get();
        a.getMapView().setMapRotation(0, 0);
        a.findViewById(R.id.ibCompass).performClick();
        idleFor(700);
        // Headings of 359 and then 1 lie 2 degrees apart across north; the map must stay at
        // rotation 0.
        for (float heading : new float[]{359, 1}) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[]{heading, 0, 0}).build(), orientation);
        }
        assertEquals(0, a.getMapView().getMapRotation(), 0.01f);
    }

    @Test
    public void closingTheMainScreenUnregistersItsNetworkCallback() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The count is taken before the launch, so callbacks left by earlier tests do not matter;
        // the launch adds one and destroy removes it.
        int before = shadowOf(cm).getNetworkCallbacks().size();
        ActivityController<MainActivity2> screen = TestApp.launch();
        assertEquals(before + 1, shadowOf(cm).getNetworkCallbacks().size());
        screen.pause().stop().destroy();
        assertEquals(before, shadowOf(cm).getNetworkCallbacks().size());
    }
}
