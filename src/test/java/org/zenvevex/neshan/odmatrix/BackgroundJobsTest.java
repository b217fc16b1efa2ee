/*
 * Robolectric tests that drive the origin-destination tracker (ODLocationService) through its
 * states from the outside: an alarm fires RequestLocation, the service registers a LocationFound
 * request with the location manager, and a simulated position is delivered to that request and
 * handled by another run of the service. The tracker keeps its state and times in OdMatrixPrefs,
 * backed by the "OdMatrix" preferences, and pass() moves those times back to stand for minutes
 * going by. The steps in each test run in a fixed order: wake() expects the next alarm to be
 * RequestLocation, and fix() expects a request to be waiting. The class reuses PushJobsTest's
 * helpers and its local server, and also checks the permission retry and the boot and network
 * receivers.
 */
package org.zenvevex.neshan.odmatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvevex.neshan.notification.PushJobsTest.await;
import static org.zenvevex.neshan.notification.PushJobsTest.run;
import static org.zenvevex.neshan.notification.PushJobsTest.server;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.zenvevex.neshan.TestApp;
import org.zenvevex.neshan.notification.PushJobsTest;
import org.zenvevex.neshan.odmatrix.ODLocationService.ServiceAction;
import org.zenvevex.neshan.odmatrix.ODLocationService.StopState;

import app.odmatrix.OdMatrixPrefs;
import app.rightmenu.AppUtils;
import mobile.maps.app.common.PrefKey;
import mobile.maps.app.util.PrefsManager;

/** The origin-destination tracker and the boot and network receivers, run from alarms, fixes and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private Application app;
    private ShadowAlarmManager alarms;
    private LocationManager lm;

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    @Before
    public void freshApp() {
        // Drops the singletons kept from earlier tests, as PushJobsTest does, before the
        // application is taken.
        PushJobsTest.fresh();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both location permissions are granted by default; the retry test denies them again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The tracker's alarm goes off: it asks for a position (from the location manager here). */
    private void wake() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Fails at once if the tracker's next alarm is anything other than RequestLocation.
        assertEquals(ServiceAction.RequestLocation.name(), shadowOf(alarm.operation).getSavedIntent().getAction());
        alarms.fireAlarm(alarm);
        run(ODLocationService.class, shadowOf(app).getNextStartedService());
        // The service registers its location request from other work, so the wait ends only when
        // the LocationFound PendingIntent is among the registered ones.
        awaitRequest(ServiceAction.LocationFound);
    }

    private void awaitRequest(ServiceAction action) throws InterruptedException {
        PendingIntent pi = action.getPendingIntent(app);
        // Relies on a PendingIntent built anew by getPendingIntent comparing equal to the one the
        // service registered.
        await(() -> shadowOf(lm).getLocationUpdatePendingIntents().contains(pi));
    }

    /** A fix arrives: the location manager sends it to the tracker's pending request. */
    private void fix(double lat, double lng) throws Exception {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The position carries an accuracy of 20 and the current time.
        l.setAccuracy(20);
        l.setTime(System.currentTimeMillis());
        // simulateLocation sends the position to every registered PendingIntent, which records a
        // service start; idle lets that happen before run picks it up.
        shadowOf(lm).simulateLocation(l);
        TestApp.idle();
        run(ODLocationService.class, shadowOf(app).getNextStartedService());
    }

    /** Minutes pass for the tracker: its stored times move back. */
    private void pass(int minutes) {
        SharedPreferences p = app.getSharedPreferences("OdMatrix", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        for (String key : new String[]{"stop_time", "move_time", "prev_stop_time"}) {
            // Subtracts minutes × 60,000 ms from each stored time, so pass(16) moves them back by
            // 960,000 ms. A key that was never written starts from 0 and goes negative. minutes ×
            // 60_000L is computed as a long, so large spans do not overflow an int.
            e.putLong(key, p.getLong(key, 0) - minutes * 60_000L);
        }
        // commit writes synchronously, so the next run of the service already reads the moved
        // times.
        e.commit();
    }

    @Test
    public void tracksStopsAndTripsFromAppStartAndSendsThem() throws Exception {
        OdMatrixPrefs prefs = OdMatrixPrefs.getInstance(app);
        wake();
        fix(31.3183, 48.6706);
        assertEquals(StopState.Move, prefs.getState());
        long inAMinute = System.currentTimeMillis() + 60_000L;
        // After a position while moving, the next RequestLocation alarm must be about a minute
        // ahead, within 20 s.
        assertTrue(Math.abs(alarms.peekNextScheduledAlarm().triggerAtTime - inAMinute) < 20_000L);

        pass(16);
        wake();
        fix(31.3183, 48.6706);
        // After 16 minutes at the same spot, the state is StopDetection, not yet Stop.
        assertEquals(StopState.StopDetection, prefs.getState());
        wake();
        // This position is about 11 m north and 9 m east of the previous one and must confirm the
        // stop; the stop location takes its latitude.
        fix(31.3184, 48.6707);
        assertEquals(StopState.Stop, prefs.getState());
        assertEquals(31.3184, prefs.getStopLocation().getLatitude(), 1e-9);
        // the stop location has keys of its own: the stop time stays at the last move, 16 minutes back
        assertTrue(System.currentTimeMillis() - prefs.getStopTime() >= 16 * 60_000L);

        // In Stop, the tracker waits for the CrossGeofence request instead of LocationFound.
        awaitRequest(ServiceAction.CrossGeofence);
        // About 1.9 km north and 2.3 km east of the stop, so the geofence is left and the state
        // returns to Move.
        fix(31.3350, 48.6950);
        assertEquals(StopState.Move, prefs.getState());
        // The stop duration is in seconds: 16 × 60 = 960.
        assertTrue(prefs.getStopDuration() >= 16 * 60);
        awaitRequest(ServiceAction.LocationFound);
        pass(5);
        fix(31.3050, 48.6550);
        pass(16);
        wake();
        fix(31.3050, 48.6550);
        wake();
        fix(31.3050, 48.6550);
        assertEquals(StopState.Stop, prefs.getState());
        // Sending clears the stored travels, which happens off the service's run, so the wait also
        // covers the upload.
        await(() -> prefs.getTravels().isEmpty() && prefs.getStopLocation().getLatitude() == 31.3050);
        String uuid = "uuid=" + AppUtils.getUuid(app);
        // Posts an empty JSON array of travels for this device's uuid; the test expects the
        // reply's total to be 1, the one trip from the first stop to the second.
        JSONObject trips = new JSONObject(server("api", "module=OdMatrix&method=addTravels&resName=res&travels=%5B%5D&" + uuid));
        assertEquals(1, trips.getJSONObject("res").getJSONObject("data").getInt("total"));
    }

    @Test
    public void withoutLocationPermissionItTriesAgainInTwoMinutes() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Fires whatever alarm is next, here the tracker's first one.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        run(ODLocationService.class, shadowOf(app).getNextStartedService());
        long inTwoMinutes = System.currentTimeMillis() + 120_000L;
        // Without permission, the tracker must register no location request and set its next alarm
        // about 2 minutes (120,000 ms) ahead.
        assertTrue(Math.abs(alarms.peekNextScheduledAlarm().triggerAtTime - inTwoMinutes) < 20_000L);
        assertTrue(shadowOf(lm).getLocationUpdatePendingIntents().isEmpty());
    }

    @Test
    public void bootAndNetworkChangeReceiversDoWhatTheySay() throws Exception {
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(ServiceAction.RequestLocation.getPendingIntent(app));
        // The RequestLocation alarm was cancelled just above, so an alarm found after the boot
        // broadcast was set by the boot receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestApp.idle();
        assertTrue(PrefsManager.getInstance(app).getBoolean(PrefKey.General, "boot_enabled", false));
        assertEquals(ServiceAction.RequestLocation.name(),
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Gives the active network the INTERNET capability, so the connectivity broadcast after it
        // is read as connected.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "connectBroadcast".equals(i.getAction())));

        // With no active network info, the same broadcast must be read as disconnected.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.idle();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "disconnectBroadcast".equals(i.getAction())));
    }
}
