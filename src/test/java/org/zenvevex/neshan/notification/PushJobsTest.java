/*
 * Robolectric tests that hand push messages to FCMReceiverService in the same intent form Firebase
 * uses, and press notification buttons by sending their PendingIntents and then running the
 * service Robolectric recorded as started. Every test starts from a new application: fresh() drops
 * the singletons and FileProvider roots kept from the last one, before and after each test. A
 * local HTTP server from TestApp.server() answers the app's requests, and server() lets a test
 * read or change its state directly. The static helpers run, await, server and fresh are shared
 * with BackgroundJobsTest. The tests expect fixed notification ids: 1001 messages, 1002 update,
 * 1003 follow request, 1004 location request, 1005 player location, 50 stop notice.
 */
package org.zenvevex.neshan.notification;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.FileProvider;

import com.carto.core.MapPos;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.TestApp;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.SplashScreenActivity;
import org.zenvevex.neshan.activities.drawers.PointErrorReviewActivity;
import org.zenvevex.neshan.odmatrix.ODLocationService;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.main.common.data.config.ServerConfig;
import app.message.MessageStore;
import app.modules.core.location.LocationProvider;
import app.odmatrix.OdMatrixPrefs;
import app.rightmenu.LocationStore;
import app.shared.core.data.model.PointReport;
import app.user.profile.UserProfile;
import mobile.maps.app.common.PrefKey;
import mobile.maps.app.util.PrefsManager;

/** Push messages and the notifications' buttons, each delivered as Android delivers it. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private Application app;
    private NotificationManager nm;

    /**
     * Calling TestApp.server() once per class makes sure the server is up before any test;
     * server() below takes its port from the same call.
     */
    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    /** Each test has a new app: the singletons that keep a context start again with it. */
    @Before
    public void freshApp() {
        // This runs before getApplication so that any singleton a test builds takes this test's
        // application, not one kept from the previous test.
        fresh();
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void forgetApp() {
        // Running it again afterwards keeps this test's instances from reaching a test in another
        // class.
        fresh();
    }

    /** Also the file provider's roots, which name one app's folders. */
    public static void fresh() {
        // Each of these three classes keeps its single instance in a static field named
        // "instance"; setting it to null drops the instance built around an earlier application.
        for (Class<?> c : new Class<?>[]{OdMatrixPrefs.class, UserProfile.class, LocationProvider.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // androidx FileProvider caches its path roots per authority in the static sCache, and
        // those roots hold the absolute folders of the application that built them; clearing it
        // makes the content uri in the update test resolve against this app's files folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Starts the service with the intent as Android does and waits until it stops itself. */
    public static <S extends Service> S run(Class<S> type, Intent intent) throws InterruptedException {
        // create() and then startCommand(0, 1) call onCreate and then onStartCommand with flags 0
        // and start id 1. The service may go on working off the main thread, so the call returns
        // only once the shadow reports stopSelf.
        S service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    /**
     * Polls up to 200 times with a 25 ms sleep between checks, so about 5 seconds plus idle time,
     * then fails with "timed out". TestApp.idle runs before every check, and once more after
     * success so that work posted by the finishing step also runs.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            TestApp.idle();
            if (done.getAsBoolean()) {
                TestApp.idle();
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** The stand-in server's answer to a request of its own API (form when given: POST). */
    public static String server(String path, String form) throws Exception {
        // The path is appended after a slash, so callers pass it without a leading one, for
        // example "whereis/request".
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TestApp.server().getPort() + "/" + path).openConnection();
        // A non-null form turns the request into a POST with a UTF-8 url-encoded body; null leaves
        // it a GET.
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(UTF_8));
            }
        }
        // HttpURLConnection.getInputStream throws an IOException when the status is an error, so a
        // failed request surfaces as an exception rather than an empty string.
        return new String(c.getInputStream().readAllBytes(), UTF_8);
    }

    /**
     * The extras after the message id must come in key and value pairs: an odd count throws
     * ArrayIndexOutOfBoundsException at keyValues[i + 1]. The message id is the only extra every
     * push gets, so push("x4") delivers a message with nothing but its id.
     */
    private void push(String id, String... keyValues) throws InterruptedException {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setClass(app, FCMReceiverService.class)
                .putExtra("google.message_id", id);
        for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
        run(FCMReceiverService.class, intent);
    }

    /**
     * Null when no notification with that id is showing; otherwise the title extra as a string.
     */
    private String title(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** Presses a notification button: its PendingIntent starts the notification service. */
    private void press(Notification n, int button) throws Exception {
        // Under Robolectric, sending the PendingIntent only records the service start; run() then
        // picks up that recorded intent and actually starts the service.
        n.actions[button].actionIntent.send();
        run(NeshanNotificationService.class, shadowOf(app).getNextStartedService());
    }

    /**
     * Sets both userId and accountId to the given id, and the access token to "t" followed by that
     * id, so signIn(5, 1) stores token "t5". The where-is test signs in at level 1 and the stop
     * notice at level 2.
     */
    private void signIn(int userId, int level) throws Exception {
        UserProfile.getInstance(app).update(new JSONObject().put("userId", userId).put("accountId", userId).put("level", level));
        PrefsManager.getInstance(app).putString(PrefKey.General, "access_token", "t" + userId);
    }

    @Test
    public void pushIsStoredOnceShownNearItsPlaceAndTokenIsSaved() throws Exception {
        // m1 and m2 differ only in their message id, yet the store must end with one message.
        push("m1", "type", "message", "title", "Bridge", "body", "Closed today", "location", "Pol-e Sefid");
        push("m2", "type", "message", "title", "Bridge", "body", "Closed today", "location", "Pol-e Sefid");
        assertEquals(1, new MessageStore(app).getAllMessages().size());
        assertEquals("Bridge", title(1001));
        assertEquals("Closed today", shadowOf(nm).getNotification(1001).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.3183);
        here.setLongitude(48.6706);
        here.setTime(System.currentTimeMillis());
        LocationProvider.getInstance(app, MapView.projection).onLocationChanged(here);
        // The user's last position is set just above. Near lies about 78 m north and 38 m east of
        // it, roughly 87 m in all, so inside its 500 m radius. Far lies about 9 km north and 12 km
        // east, some 15 km away.
        push("m3", "type", "message", "title", "Near", "immediate", "1", "lat", "31.3190", "lng", "48.6710", "radius", "500");
        push("m4", "type", "message", "title", "Far", "immediate", "1", "lat", "31.40", "lng", "48.80", "radius", "500");
        // Every message uses id 1001, so had Far been shown it would have replaced Near's title.
        assertEquals("Near", title(1001));

        // ACTION_NEW_TOKEN with a "token" extra is how Firebase hands a new registration token to
        // the messaging service.
        run(FCMReceiverService.class, new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .setClass(app, FCMReceiverService.class).putExtra("token", "tok-1"));
        assertEquals("tok-1", PrefsManager.getInstance(app).getString(PrefKey.General, "FCM_TOKEN", null));
        // Saving the token is synchronous with the service, but sending it to the server ends
        // later, so only the sent flag needs a wait.
        await(() -> PrefsManager.getInstance(app).getBoolean(PrefKey.General, "push_token_sent", false));
    }

    @Test
    public void whereIsButtonsAnswerTheServerAndShowThePerson() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signIn(5, 1);
        // Posts as user 3 (token t3) to the server, so that a request from 3 is waiting for player
        // 5 before the follow push arrives.
        server("whereis/request", "userId=3&token=t3&tempId=550917");
        push("f1", "type", "followRequest", "playerId", "3");
        Notification follow = shadowOf(nm).getNotification(1003);
        press(follow, 0);
        // The Notification object taken above keeps its PendingIntents after the notification is
        // cancelled, which is why follow can still be pressed further down.
        assertNull("the button closes its notification", shadowOf(nm).getNotification(1003));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "where-is".equals(i.getAction())));
        await(() -> followingOf3() != null);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.3201);
        here.setLongitude(48.6702);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        push("l1", "type", "locationRequest", "playerId", "3");
        Notification ask = shadowOf(nm).getNotification(1004);
        press(ask, 0);
        // optDouble gives NaN while the row has no "lat", so the comparison stays false until the
        // position from simulateLocation reaches the server.
        await(() -> followingOf3().optDouble("lat") == 31.3201);
        // The app records, under send_3 in its "WhereIs" preferences, when it last sent a position
        // to player 3; zero means never.
        await(() -> app.getSharedPreferences("WhereIs", 0).getLong("send_3", 0) > 0);
        // Button 1 of the same location-request notice withdraws the shared position, so the row
        // loses its "lat".
        press(ask, 1);
        await(() -> !followingOf3().has("lat"));

        press(follow, 2);
        await(() -> followingOf3().optBoolean("always"));
        // sharing with everyone allowed starts now: the where-is rows show that time
        await(() -> System.currentTimeMillis() - LocationStore.getInstance(app).getSinceTime() < 60_000L);
        // Button 1 of the follow notice removes the follow altogether, so 3's row for 5
        // disappears.
        press(follow, 1);
        await(() -> followingOf3() == null);

        push("p1", "type", "playerLocation", "playerId", "7", "title", "Ali", "lat", "31.3188", "lng", "48.6655");
        press(shadowOf(nm).getNotification(1005), 0);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity2.class.getName(), shown.getComponent().getClassName());
        assertEquals("showPerson", shown.getStringExtra("action"));
        // The push carries "7" as a string, but the activity intent must carry it as an int extra.
        assertEquals(7, shown.getIntExtra("playerId", 0));
    }

    /** Player 3's row for the signed-in player 5 in the server's followings list, null when 3 does not follow 5. */
    private JSONObject followingOf3() {
        // A BooleanSupplier cannot throw checked exceptions, so any failure from the request or
        // the JSON is rethrown as an AssertionError, and an await on this fails at once.
        try {
            // Asks as user 3 (token t3) for its followings and scans for the row whose player_id
            // is 5.
            JSONArray rows = new JSONArray(server("whereis/players?userId=3&token=t3&followings=1", null));
            for (int i = 0; i < rows.length(); i++) {
                if (rows.getJSONObject(i).getInt("player_id") == 5) return rows.getJSONObject(i);
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The stop (map position of point 6) is confirmed and its review alarm goes off. */
    private Notification stopNotice() throws Exception {
        // Signs in at level 2, which the stop notice here is built with.
        signIn(5, 2);
        Location stop = new Location(LocationManager.GPS_PROVIDER);
        // The position is given in the map projection's units and converted to WGS84, where getY
        // is the latitude and getX the longitude.
        MapPos wgs = MapView.projection.toWgs84(new MapPos(5418587.5, 3674638.0));
        stop.setLatitude(wgs.getY());
        stop.setLongitude(wgs.getX());
        OdMatrixPrefs.getInstance(app).setStopLocation(stop);
        OdMatrixPrefs.getInstance(app).setState(ODLocationService.StopState.Stop);
        // Sending the action's PendingIntent records a service start, as the real alarm would, and
        // the next line runs that start.
        ODLocationService.ServiceAction.StopDetectForApprovePoint.getPendingIntent(app).send();
        run(ODLocationService.class, shadowOf(app).getNextStartedService());
        await(() -> shadowOf(nm).getNotification(50) != null);
        return shadowOf(nm).getNotification(50);
    }

    @Test
    public void stopNoticeOffersTheNearbyPointsAndOpensTheReview() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        Notification notice = stopNotice();
        assertEquals(app.getString(R.string.notification_transparent_approve_title), title(50));
        assertEquals(2, notice.actions.length);
        // Showing the notice must push its dismiss time more than 59 hours ahead.
        assertTrue(OdMatrixPrefs.getInstance(app).getDismissApproveTime() > System.currentTimeMillis() + 59 * 3600_000L);

        // Button 1 starts an activity, not the notification service, so it is sent directly
        // instead of through press().
        notice.actions[1].actionIntent.send();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the splash screen through its lifecycle, and the intent it starts is read
        // on the next line.
        Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertTrue(main.getBooleanExtra("isStopDetectApprovePoint", false));
        Robolectric.buildActivity(MainActivity2.class, main).setup();
        // MainActivity2 starts the next activity from posted work, so the looper must be run
        // before it is recorded.
        TestApp.idle();
        Intent review = shadowOf(app).getNextStartedActivity();
        assertEquals(PointErrorReviewActivity.class.getName(), review.getComponent().getClassName());
        // The intent carries PointReport parcelables, and the first must be point 6, the one at
        // the stop position.
        assertEquals(6, review.<PointReport>getParcelableArrayListExtra("entity_list").get(0).pointId);
    }

    @Test
    public void updateInstallsAndStopNoticeWaits() throws Exception {
        // The push's "address" must name an existing file: x2 in the drop test, which has no
        // address, shows nothing.
        File apk = new File(app.getFilesDir(), "update.apk");
        assertTrue(apk.createNewFile());
        push("u1", "type", "update", "title", "New version", "address", apk.getPath());
        press(shadowOf(nm).getNotification(1002), 0);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A content scheme, and not a file scheme, shows the file is exposed through FileProvider,
        // whose cached roots fresh() clears.
        assertEquals("content", install.getData().getScheme());

        // Taken before the notice is shown, 29 days (2,505,600,000 ms) leaves a day of slack under
        // the month the dismiss time should move ahead.
        long month = System.currentTimeMillis() + 29 * 86400_000L;
        Notification notice = stopNotice();
        press(notice, 0);
        assertNull(shadowOf(nm).getNotification(50));
        assertTrue("not now: a month", OdMatrixPrefs.getInstance(app).getDismissApproveTime() > month);

        // Resetting to 0 ensures that the next assertion is met by the delete intent alone, not by
        // the earlier button.
        OdMatrixPrefs.getInstance(app).setDismissApproveTime(0);
        notice.deleteIntent.send();
        run(NeshanNotificationService.class, shadowOf(app).getNextStartedService());
        assertTrue("swiped away: a month too", OdMatrixPrefs.getInstance(app).getDismissApproveTime() > month);
    }

    @Test
    public void whatCannotBeShownIsDropped() throws Exception {
        // Dropped in turn: an unknown type, an update with no file address, a follow request with
        // no player id, and a push with only its message id.
        push("x1", "type", "unknownKind", "title", "?");
        push("x2", "type", "update", "title", "No file");
        push("x3", "type", "followRequest");
        push("x4");
        signIn(5, 1);
        // Here the stop broadcast comes with a level-1 user and no POST_NOTIFICATIONS grant, and
        // it too must post nothing.
        app.sendBroadcast(new Intent(app, StopDetectedApproveNotification.class).putExtra("X", 5418587.5).putExtra("Y", 3674638.0));
        TestApp.idle();
        assertEquals(0, shadowOf(nm).size());
        assertTrue(new MessageStore(app).getAllMessages().isEmpty());
    }

    @Test
    public void dismissingAStoredMessageRemovesIt() throws Exception {
        push("d1", "type", "message", "title", "Festival", "body", "Tonight", "location", "Park");
        assertEquals(1, new MessageStore(app).getAllMessages().size());
        shadowOf(nm).getNotification(1001).deleteIntent.send();
        // Unlike the buttons, no service is run after sending, so idle alone must deliver the work
        // that empties the store.
        TestApp.idle();
        assertTrue(new MessageStore(app).getAllMessages().isEmpty());
    }

    @Test
    public void stopNoticeWithoutTheServersPointsLooksUpThePointsAtTheStop() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        signIn(5, 2);
        String server = ServerConfig.baseUrl;
        // a reply without a body (no such page), then no server at all
        for (String url : new String[]{server + "none/", "http://127.0.0.1:1/"}) {
            // Clears the notice from the previous pass, so the await only sees a notice posted on
            // this one.
            nm.cancelAll();
            ServerConfig.baseUrl = url;
            try {
                app.sendBroadcast(new Intent(app, StopDetectedApproveNotification.class).putExtra("X", 5418587.5).putExtra("Y", 3674638.0));
                await(() -> shadowOf(nm).getNotification(50) != null);
            } finally {
                // Restored in finally so that a timeout in await cannot leave later tests talking
                // to a broken base URL.
                ServerConfig.baseUrl = server;
            }
            Intent open = shadowOf(shadowOf(nm).getNotification(50).contentIntent).getSavedIntent();
            // The url is the assertion message, so a failure names which pass broke; the notice
            // must still carry the stop's Y unchanged.
            assertEquals(url, 3674638.0, open.getDoubleExtra("Y", 0), 0);
            assertTrue(url, open.getIntegerArrayListExtra("entity_list").size() > 0);
        }
    }
}
