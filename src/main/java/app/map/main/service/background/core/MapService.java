/*
 * Guides a driver along a parsed car route in the background. A started intent, or the route saved
 * in NavigatorDataSaverHandler after a system restart, is turned by setRoute into segments
 * measured in metres along the route. Each location fix then passes through onLocationChanged,
 * snap and update: the fix is placed on the route, the current segment is chosen, and distances,
 * time, icons and warnings are derived. These values are stored and broadcast to the navigator
 * screen. A fix that stays off the route for long enough starts an asynchronous reroute, whose
 * answer replaces the segments and is replayed with the last fix. All of this, including zone
 * updates posted from a loader thread, runs on the main looper.
 */
package app.map.main.service.background.core;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.TypedArray;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;

import com.carto.core.MapPos;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;
import org.zenvevex.neshan.model.LineData;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import app.core.main.data.database.DatabaseManager;
import app.core.main.util.NumberUtils;
import app.network.api.ApiClient;
import app.rightmenu.AppUtils;
import app.routing.model.RouteInstruction;
import app.routing.model.data.RoutingHelper;
import app.routing.model.data.RoutingResult;
import app.util.GeoUtils;
import app.utils.StringUtils;
import mobile.maps.app.common.PrefKey;
import mobile.maps.app.util.PrefsManager;

/**
 * Turn-by-turn navigation in the background. Started by the navigator screen with the routing
 * answer ("route", "index"), the destination ("toX", "toY", "to") and the restriction zones
 * ("zone" tables, "zoneName" names), it follows the device position from LocationManager along the
 * route: it snaps each fix to the route, works out the current street, the next manoeuvre and the
 * distance to it, the remaining distance and time, the speed and speed limit, warns of speed
 * cameras and zones (spoken too when sound is on), asks the server for a new route when the
 * driver leaves this one, and ends at the destination. Every value is stored in
 * NavigatorDataSaverHandler and sent to the screen as a "navigatorBroadcast" with an "action"
 * extra. A foreground notification shows the next manoeuvre while it runs.
 */
public class MapService extends Service implements LocationListener {

    /**
     * Intent action of every broadcast; receivers tell messages apart by the "action" extra.
     */
    public static final String BROADCAST_ACTION = "navigatorBroadcast";

    private static final String CHANNEL_ID = "navigation";
    private static final int NOTIFICATION_ID = 4201;
    /**
     * Minimum interval requested for location updates; five of them also set how long GPS silence
     * must last before network fixes are used.
     */
    private static final long MIN_TIME_MS = 1000;
    /**
     * Base distance from the route beyond which a fix counts as off the route; onLocationChanged
     * adds up to 50 m of reported accuracy.
     */
    private static final double OFF_ROUTE_METRES = 40;
    /**
     * Consecutive off-route fixes needed before a reroute is asked for, so a single bad fix does
     * not trigger one.
     */
    private static final int OFF_ROUTE_FIXES = 3;
    /**
     * Minimum gap between two reroute requests, counted from when the earlier one was sent.
     */
    private static final long REROUTE_INTERVAL_MS = 15000;
    /**
     * Remaining route distance at or below which arrive() runs, checked only on the last segment.
     */
    private static final double ARRIVAL_METRES = 30;
    private static final double CAMERA_WARNING_METRES = 400;
    /**
     * Both the age limit for reusing the last known GPS fix and the silence after which the
     * waiting message returns.
     */
    private static final long FIX_TIMEOUT_MS = 15000;
    private static final int MESSAGE_ANIMATION_MS = 300;
    private static final int MESSAGE_SHOW_MS = 4000;

    /**
     * Static and volatile so isRunning() gives a current answer to callers outside this instance.
     */
    private static volatile boolean running;

    private NavigatorDataSaverHandler dataSaver;
    private LocationManager locationManager;
    /**
     * Runs on the main looper, the same thread that location callbacks use, so delayed tasks and
     * zone updates never race with update().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextToSpeech textToSpeech;
    private boolean speechReady;

    /**
     * Built by setRoute in route order; a segment's start is the sum of the lengths before it.
     */
    private final List<Segment> segments = new ArrayList<>();
    private final List<Camera> cameras = new ArrayList<>();
    private double totalLength;
    private MapPos destination;
    private String destinationName;

    /**
     * Zone polygons keyed by display name; replaced as a whole on the main thread once loadZones
     * finishes.
     */
    private final Map<String, List<Geometry>> zones = new HashMap<>();
    private final Set<String> insideZones = new HashSet<>();
    /**
     * Keys of warnings already given ("index:far", "index:near", "camera:i"), so each is given
     * once per route; cleared when a route is set.
     */
    private final Set<String> announced = new HashSet<>();

    /**
     * Index into segments of the street being driven; snap never searches earlier than one before
     * it.
     */
    private int currentSegment;
    private double lastAlong;
    /**
     * Route distance of the last on-route fix, reused while the driver is off the route.
     */
    private int offRouteCount;
    private boolean rerouting;
    private long lastRerouteTime;
    private long lastFixTime;
    private long lastGpsFixTime;
    private Location lastLocation;
    private float heading;
    private boolean waitingForFix;
    private boolean arrived;
    private long lastSpeedWarning;

    private String lastNextName;
    /**
     * Sentinel values (-2, -1, NaN) that differ from any real value, so the first update always
     * broadcasts icon, speed limit and marker bearing.
     */
    private int lastIcon = -2;
    private int lastMaxSpeed = -1;
    private float lastMarkerDegree = Float.NaN;
    private String lastNotificationText;

    /** One route step with a line: its points and their distances (metres) from its start. */
    private static class Segment {
        RouteInstruction instruction;
        List<MapPos> poses = new ArrayList<>();
        /**
         * offsets[i] is the metres from poses[0] to poses[i] along the line, so offsets[0] is 0
         * and the last entry is the segment length.
         */
        double[] offsets;
        /**
         * Route distance at which this segment begins, in metres.
         */
        double start;
        double length;
        /**
         * Estimated driving time of the segment, used by remainingSeconds pro rata.
         */
        double seconds;
    }

    private static class Camera {
        MapPos pos;
        /**
         * Route distance of the camera's snapped position, compared with the driver's along in
         * warnCameras.
         */
        double along;
    }

    /** Where a position falls on the route. */
    private static class Snap {
        int segment;
        /**
         * Index of the end point of the closest line piece, so the piece runs from vertex - 1 to
         * vertex.
         */
        int vertex;
        MapPos pos;
        double along;
        /**
         * Metres from the given position to the snapped one; Double.MAX_VALUE if no piece was
         * measured.
         */
        double offRoute;
    }

    /** True from the service's start to its end. */
    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here as well as in onStartCommand so isRunning() is already true once the service is
        // created.
        running = true;
        dataSaver = new NavigatorDataSaverHandler(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Text-to-speech starts asynchronously; speak() stays silent until this callback reports
        // success and sets the Persian locale.
        textToSpeech = new TextToSpeech(this, status -> {
            speechReady = status == TextToSpeech.SUCCESS;
            if (speechReady) {
                textToSpeech.setLanguage(new Locale("fa"));
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        // Goes first: a started foreground service must call startForeground, and if that fails
        // the service stops before touching the route.
        if (!startInForeground()) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String route;
        int index;
        // Default zone tables and their display names, used when the intent gives no pair of zone
        // arrays or on a system restart.
        String[] zoneTables = {"traffic_zone", "odd_even"};
        String[] zoneNames = {"طرح ترافیک", "طرح زوج و فرد"};
        if (intent != null && intent.hasExtra("route")) {
            route = intent.getStringExtra("route");
            index = intent.getIntExtra("index", 0);
            destinationName = intent.getStringExtra("to");
            // The destination is taken only when toX is non-zero; with no destination set,
            // setRoute falls back to the end of the route.
            if (intent.getDoubleExtra("toX", 0) != 0) {
                destination = new MapPos(intent.getDoubleExtra("toX", 0), intent.getDoubleExtra("toY", 0));
            }
            if (intent.hasExtra("fromX")) {
                dataSaver.setSrc(new MapPos(intent.getDoubleExtra("fromX", 0), intent.getDoubleExtra("fromY", 0)));
            }
            if (intent.getStringArrayExtra("zone") != null && intent.getStringArrayExtra("zoneName") != null) {
                zoneTables = intent.getStringArrayExtra("zone");
                zoneNames = intent.getStringArrayExtra("zoneName");
            }
            // A fresh start clears the stored navigation before saving the new route, so values
            // from an earlier trip do not reach the screen.
            dataSaver.reset();
            dataSaver.setRoute(route);
            dataSaver.setIndex(index);
        } else {
            // Restarted by the system: carry on with the saved navigation.
            route = dataSaver.getRoute();
            index = dataSaver.getIndex();
            destinationName = PrefsManager.getInstance(this).getString(PrefKey.Navigator, "savedTo", null);
        }

        // An unusable route ends the navigation at once and also tells the screen to close.
        if (!setRoute(route, index)) {
            stopNavigation();
            return START_NOT_STICKY;
        }
        announced.clear();
        insideZones.clear();
        arrived = false;
        loadZones(zoneTables, zoneNames);
        // Returns START_STICKY so the system recreates the service if it is killed; the else
        // branch above then resumes it.
        startLocationUpdates();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        running = false;
        handler.removeCallbacksAndMessages(null);
        try {
            // Wrapped because removeUpdates may throw, for example when the permission was
            // revoked, and cleanup must still finish.
            locationManager.removeUpdates(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        // Passing true removes the navigation notification with the service.
        stopForeground(true);
        super.onDestroy();
    }

    // ---- route ----

    /** Follows route number index of the routing answer json; false when it has no usable route. */
    private boolean setRoute(String json, int index) {
        // Everything derived from the old route is reset first, so a false return leaves an empty
        // route and onLocationChanged ignores fixes.
        segments.clear();
        cameras.clear();
        totalLength = 0;
        currentSegment = 0;
        lastAlong = 0;
        offRouteCount = 0;
        if (!StringUtils.isNotEmpty(json)) return false;
        try {
            RoutingResult result = RoutingHelper.parse(this, new JSONObject(json), RoutingHelper.RoutingType.ROUTING_TYPE_CAR);
            if (result == null || result.getRoutes().isEmpty()) return false;
            // Clamps the requested index to the available routes, e.g. index 5 with two routes
            // uses route 1, and a negative index uses route 0.
            List<RouteInstruction> route = result.getRoutes().get(Math.max(0, Math.min(index, result.getRoutes().size() - 1)));
            for (RouteInstruction instruction : route) {
                // Steps with fewer than two points are skipped, so each segment has a length and
                // snap.vertex is at least 1 when a bearing is taken.
                if (instruction.getLine() == null || instruction.getLine().getPoses().size() < 2) continue;
                Segment segment = new Segment();
                segment.instruction = instruction;
                for (int i = 0; i < instruction.getLine().getPoses().size(); i++) {
                    segment.poses.add(instruction.getLine().getPoses().get(i));
                }
                segment.offsets = new double[segment.poses.size()];
                for (int i = 1; i < segment.poses.size(); i++) {
                    segment.offsets[i] = segment.offsets[i - 1] + GeoUtils.distance(segment.poses.get(i - 1), segment.poses.get(i));
                }
                segment.start = totalLength;
                segment.length = segment.offsets[segment.poses.size() - 1];
                // Fallback speed in km/h: 70% of the limit, or 30 km/h with no limit; e.g. a limit
                // of 50 gives 35 km/h.
                double speed = instruction.getMaxSpeed() > 0 ? instruction.getMaxSpeed() * 0.7 : 30;
                // A given duration is multiplied by 60; otherwise length over speed in m/s, e.g.
                // 500 m at 35 km/h (9.72 m/s) gives about 51 s.
                segment.seconds = instruction.getDuration() > 0 ? instruction.getDuration() * 60 : segment.length / (speed / 3.6);
                totalLength += segment.length;
                segments.add(segment);

                for (MapPos pos : instruction.getSpeedCameras()) {
                    // Each camera is snapped to its own segment, not the whole route, so its along
                    // falls inside the step it belongs to.
                    Snap snap = snapToSegment(pos, segments.size() - 1);
                    Camera camera = new Camera();
                    camera.pos = pos;
                    camera.along = snap.along;
                    cameras.add(camera);
                }
            }
            if (segments.isEmpty()) return false;
            if (destination == null) {
                Segment last = segments.get(segments.size() - 1);
                destination = last.poses.get(last.poses.size() - 1);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The nearest route point to pos, searched from the segment before the current one on. */
    private Snap snap(MapPos pos) {
        Snap best = null;
        // Starting one segment back lets a fix near a junction settle on the previous step without
        // rescanning the whole route.
        for (int s = Math.max(0, currentSegment - 1); s < segments.size(); s++) {
            Snap snap = snapToSegment(pos, s);
            if (best == null || snap.offRoute < best.offRoute) best = snap;
        }
        return best;
    }

    /**
     * Projects pos onto each straight piece of one segment and keeps the closest foot point, with
     * its route distance.
     */
    private Snap snapToSegment(MapPos pos, int s) {
        Segment segment = segments.get(s);
        Snap best = new Snap();
        best.offRoute = Double.MAX_VALUE;
        for (int i = 1; i < segment.poses.size(); i++) {
            MapPos a = segment.poses.get(i - 1);
            MapPos b = segment.poses.get(i);
            double dx = b.getX() - a.getX();
            double dy = b.getY() - a.getY();
            double lengthSquared = dx * dx + dy * dy;
            // t is the projection of pos along the piece as a fraction; a zero-length piece uses
            // its start point.
            double t = lengthSquared == 0 ? 0 : ((pos.getX() - a.getX()) * dx + (pos.getY() - a.getY()) * dy) / lengthSquared;
            // Clamping keeps the foot point on the piece, e.g. t = 1.4 becomes 1, giving the
            // piece's end point b.
            t = Math.max(0, Math.min(1, t));
            MapPos onLine = new MapPos(a.getX() + t * dx, a.getY() + t * dy);
            double off = GeoUtils.distance(pos, onLine);
            if (off < best.offRoute) {
                best.offRoute = off;
                best.segment = s;
                best.vertex = i;
                best.pos = onLine;
                // Route distance = segment start + metres to the piece's start + metres along the
                // piece to the foot point.
                best.along = segment.start + segment.offsets[i - 1] + GeoUtils.distance(a, onLine);
            }
        }
        return best;
    }

    // ---- location ----

    private void startLocationUpdates() {
        // Either fine or coarse permission is enough; with neither, only the screen message is
        // sent and no updates are requested.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            sendFloatMessage("دسترسی به موقعیت مکانی داده نشده است", false);
            return;
        }
        try {
            // Removing first keeps a repeated start from registering this listener twice.
            locationManager.removeUpdates(this);
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, this, Looper.getMainLooper());
                }
            }
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // A recent last known GPS fix is processed at once, so the screen does not wait for
            // the first new update.
            if (last != null && System.currentTimeMillis() - last.getTime() < FIX_TIMEOUT_MS) {
                onLocationChanged(last);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // lastFixTime is still 0 only if no fix has been processed, including the one just
        // replayed.
        waitingForFix = lastFixTime == 0;
        if (waitingForFix) {
            sendFloatMessage("در انتظار دریافت موقعیت", true);
        }
        handler.postDelayed(this::checkFix, FIX_TIMEOUT_MS);
    }

    /** Shows a waiting message while no fix has come for a while. */
    private void checkFix() {
        if (!running) return;
        // Only switches into waiting once; onLocationChanged switches back and hides the message.
        if (!waitingForFix && System.currentTimeMillis() - lastFixTime > FIX_TIMEOUT_MS) {
            waitingForFix = true;
            sendFloatMessage("در انتظار دریافت موقعیت", true);
        }
        handler.postDelayed(this::checkFix, FIX_TIMEOUT_MS / 3);
    }

    @Override
    public void onLocationChanged(Location location) {
        // After arrival fixes are ignored until the service stops.
        if (location == null || segments.isEmpty() || arrived) return;
        long now = System.currentTimeMillis();
        boolean gps = LocationManager.GPS_PROVIDER.equals(location.getProvider());
        // Network fixes are used only while GPS is silent.
        if (!gps && now - lastGpsFixTime < 5 * MIN_TIME_MS) return;
        if (gps) lastGpsFixTime = now;

        // Converted to map projection coordinates, the space in which route points, snapping and
        // zones are handled.
        MapPos raw = MapView.projection.fromWgs84(new MapPos(location.getLongitude(), location.getLatitude()));
        // Called before lastLocation and lastFixTime are replaced, since the fallback needs the
        // previous fix.
        int speed = speedOf(location, raw, now);
        lastLocation = location;
        lastFixTime = now;
        if (waitingForFix) {
            waitingForFix = false;
            // While rerouting the rerouting message stays up instead of being cleared.
            if (!rerouting) sendFloatMessage("", false);
        }

        Snap snap = snap(raw);
        // Worse accuracy widens the band, capped at 50 m: accuracy 20 gives 60 m, accuracy 80
        // gives 90 m.
        double tolerance = OFF_ROUTE_METRES + Math.min(location.hasAccuracy() ? location.getAccuracy() : 0, 50);
        MapPos pos;
        if (snap.offRoute > tolerance) {
            offRouteCount++;
            // Off the route the raw position is shown, and the GPS bearing is used when the fix
            // has one.
            pos = raw;
            if (location.hasBearing()) heading = location.getBearing();
            if (offRouteCount >= OFF_ROUTE_FIXES) requestReroute(raw);
        } else {
            offRouteCount = 0;
            pos = snap.pos;
            // Only an on-route fix moves currentSegment, so off-route fixes never change the step
            // being announced.
            currentSegment = snap.segment;
            Segment segment = segments.get(snap.segment);
            // On the route the heading follows the line piece the snap landed on, not the device's
            // bearing.
            heading = LineData.bearing(segment.poses.get(snap.vertex - 1), segment.poses.get(snap.vertex));
        }
        update(pos, snap, speed, raw);
    }

    /** km/h from the fix, or from the distance to the previous fix. */
    private int speedOf(Location location, MapPos raw, long now) {
        // Location speed is in m/s; ×3.6 gives km/h, e.g. 10 m/s is 36 km/h.
        if (location.hasSpeed()) return Math.round(location.getSpeed() * 3.6f);
        if (lastLocation == null || lastFixTime == 0) return 0;
        MapPos previous = MapView.projection.fromWgs84(new MapPos(lastLocation.getLongitude(), lastLocation.getLatitude()));
        double seconds = (now - lastFixTime) / 1000.0;
        // Fallback when the fix has no speed: e.g. 25 m in 1.5 s gives 60 km/h.
        return seconds > 0 ? (int) Math.round(GeoUtils.distance(previous, raw) / seconds * 3.6) : 0;
    }

    private void update(MapPos pos, Snap snap, int speed, MapPos raw) {
        // currentSegment here is the one set by the last on-route fix.
        Segment segment = segments.get(currentSegment);
        // Off the route the last position on it is kept.
        double along = offRouteCount == 0 ? snap.along : lastAlong;
        lastAlong = along;
        double remaining = Math.max(0, totalLength - along);
        // Distance to the next manoeuvre is what is left of the current segment.
        double toTurn = Math.max(0, segment.start + segment.length - along);

        boolean last = currentSegment == segments.size() - 1;
        // On the last segment the next manoeuvre is the destination itself.
        int icon = last ? R.drawable.ic_end : segments.get(currentSegment + 1).instruction.getIcon();
        String nextName = last ? (destinationName != null ? destinationName : "") : segments.get(currentSegment + 1).instruction.getName();
        String locationName = segment.instruction.getName();
        int maxSpeed = segment.instruction.getMaxSpeed();
        long remainingTime = remainingSeconds(along);
        // Over 1 km rounded to 0.1 km, else to metres: 1234 m gives 1.2, 456 m gives 0.456.
        double remainingKm = remaining > 1000 ? NumberUtils.round(remaining / 1000, 1) : NumberUtils.round(remaining / 1000, 3);
        // The map turns opposite to the heading so the direction of travel points up.
        float mapRotation = -heading;

        dataSaver.setPos(pos);
        dataSaver.setDegree(mapRotation);
        dataSaver.setMarkerDegree(heading);
        dataSaver.setDistance((int) toTurn);
        dataSaver.setRemainingDistance(remainingKm);
        dataSaver.setRemainingTime(remainingTime);
        dataSaver.setSpeed(speed);
        dataSaver.setMaxSpeed(maxSpeed);
        dataSaver.setLocation(locationName);
        dataSaver.setNextLocation(nextName);
        dataSaver.setIcon(icon);
        dataSaver.setCurrentLineNumber(currentSegment);

        Bundle status = new Bundle();
        status.putDouble("x", pos.getX());
        status.putDouble("y", pos.getY());
        status.putFloat("degree", mapRotation);
        status.putFloat("markerDegree", heading);
        send("setMapStatus", status);
        // The marker bearing is resent only when it moved by more than 2 degrees.
        if (Float.isNaN(lastMarkerDegree) || Math.abs(lastMarkerDegree - heading) > 2) {
            lastMarkerDegree = heading;
            Bundle degree = new Bundle();
            degree.putFloat("degree", heading);
            send("setDegree", degree);
        }
        // Sent with every fix: a navigator screen opened again starts with the street blank.
        send("location", "location", locationName);
        // The next name is also resent when the icon changes, so a new manoeuvre on the same
        // street still reaches the screen.
        if (lastNextName == null || !Objects.equals(lastNextName, nextName) || lastIcon != icon) {
            lastNextName = nextName;
            send("nextLocation", "location", lastNextName);
        }
        if (lastIcon != icon) {
            lastIcon = icon;
            Bundle bundle = new Bundle();
            bundle.putInt("resId", icon);
            send("setIcon", bundle);
        }
        if (lastMaxSpeed != maxSpeed) {
            lastMaxSpeed = maxSpeed;
            Bundle bundle = new Bundle();
            bundle.putInt("speed", maxSpeed);
            send("maxSpeed", bundle);
        }
        Bundle distance = new Bundle();
        distance.putInt("distance", (int) toTurn);
        send("distance", distance);
        Bundle remainingDistance = new Bundle();
        remainingDistance.putDouble("distance", remainingKm);
        send("remainingDistance", remainingDistance);
        Bundle time = new Bundle();
        time.putLong("time", remainingTime);
        send("remainingTime", time);
        Bundle speedBundle = new Bundle();
        speedBundle.putInt("speed", speed);
        send("setSpeed", speedBundle);

        // Guidance, camera warnings and arrival only use on-route positions; speed, zones and the
        // notification run for every fix.
        if (offRouteCount == 0) {
            announceTurn(toTurn, icon, nextName, last);
            warnCameras(along);
            if (last && remaining <= ARRIVAL_METRES) {
                // Returns so no further warnings or notification updates follow the arrival
                // message.
                arrive();
                return;
            }
        }
        warnSpeed(speed, maxSpeed);
        checkZones(raw);
        updateNotification(toTurn, nextName);
    }

    /** Seconds left: the rest of the current segment's time and all later segments' time. */
    private long remainingSeconds(double along) {
        double seconds = 0;
        for (Segment segment : segments) {
            double end = segment.start + segment.length;
            if (end <= along) continue;
            // Only the part ahead of along counts; e.g. a 500 m, 60 s segment with 300 m left adds
            // 36 s.
            double left = Math.min(segment.length, end - along);
            seconds += segment.length > 0 ? segment.seconds * left / segment.length : 0;
        }
        return Math.round(seconds);
    }

    // ---- guidance ----

    private void announceTurn(double toTurn, int icon, String nextName, boolean last) {
        // Keys include the segment index, so each step gets at most one far and one near
        // announcement until a new route clears them.
        String key = currentSegment + ":";
        String phrase = phraseOf(icon) + (StringUtils.isNotEmpty(nextName) ? "، " + nextName : "");
        // The far call needs the turn 200 to 500 m ahead on a step longer than 600 m; distance is
        // rounded to 100 m, e.g. 347 becomes 300.
        if (toTurn <= 500 && toTurn > 200 && segments.get(currentSegment).length > 600 && announced.add(key + "far")) {
            int metres = (int) (Math.round(toTurn / 100.0) * 100);
            speak(String.format(Locale.US, "%d متر دیگر، %s", metres, phrase));
        } else if (toTurn <= (last ? 60 : 100) && announced.add(key + "near")) {
            showMessage(phrase);
            speak(phrase);
        }
    }

    /**
     * Unmatched icons fall back to the go-straight phrase.
     */
    private String phraseOf(int icon) {
        if (icon == R.drawable.ic_instruction_left) return "به چپ بپیچید";
        if (icon == R.drawable.ic_instruction_right) return "به راست بپیچید";
        if (icon == R.drawable.ic_instruction_slight_left) return "کمی به چپ بپیچید";
        if (icon == R.drawable.ic_instruction_slight_right) return "کمی به راست بپیچید";
        if (icon == R.drawable.ic_instruction_sharp_left) return "به چپ تند بپیچید";
        if (icon == R.drawable.ic_instruction_sharp_right) return "به راست تند بپیچید";
        if (icon == R.drawable.ic_instruction_uturn) return "دور بزنید";
        if (icon == R.drawable.ic_instruction_roundabout) return "وارد میدان شوید";
        if (icon == R.drawable.ic_end) return "به مقصد می‌رسید";
        return "مستقیم ادامه دهید";
    }

    private void warnCameras(double along) {
        for (int i = 0; i < cameras.size(); i++) {
            Camera camera = cameras.get(i);
            // Warns once per camera when it lies ahead within 400 m; cameras behind the driver are
            // skipped.
            if (camera.along > along && camera.along - along <= CAMERA_WARNING_METRES && announced.add("camera:" + i)) {
                send("showSpeedCameraIcon", new Bundle());
                String text = "دوربین کنترل سرعت در پیش است";
                showMessage(text);
                speak(text);
            }
        }
    }

    private void warnSpeed(int speed, int maxSpeed) {
        long now = System.currentTimeMillis();
        // Warns only above the limit by more than 5 km/h and at most every 30 s: limit 60 warns at
        // 66, not at 65.
        if (maxSpeed > 0 && speed > maxSpeed + 5 && now - lastSpeedWarning > 30000) {
            lastSpeedWarning = now;
            speak("سرعت شما بیش از حد مجاز است");
        }
    }

    private void arrive() {
        arrived = true;
        String text = "به مقصد رسیدید";
        showMessage(text);
        speak(text);
        // The delay leaves the arrival message and speech time to play before the screen closes.
        handler.postDelayed(this::stopNavigation, 3000);
    }

    /** Ends the navigation: the screen closes and the service stops. */
    private void stopNavigation() {
        // Clears the flag that marks navigation as running in the background.
        PrefsManager.getInstance(this).putBoolean(PrefKey.Navigator, "navigatorRunInBackground", false);
        send("stopNavigator", new Bundle());
        stopSelf();
    }

    // ---- zones ----

    /** Reads the zone polygons of the given layer tables (map projection) off the main thread. */
    private void loadZones(String[] tables, String[] names) {
        // The database is queried off the main thread; the result is handed back through the main
        // handler.
        new Thread(() -> {
            Map<String, List<Geometry>> loaded = new HashMap<>();
            try {
                PreparedStatement statement = SFSUtilities.wrapConnection(DatabaseManager.getConnection(this))
                        .prepareStatement("SELECT polygons.GEOMETRY FROM polygons JOIN layers ON layers.id = polygons.layer_id WHERE layers.`table` = ?");
                // Stops at the shorter of the two arrays; a repeated name replaces the earlier
                // table's polygons.
                for (int i = 0; i < tables.length && i < names.length; i++) {
                    statement.setString(1, tables[i]);
                    SpatialResultSet resultSet = statement.executeQuery().unwrap(SpatialResultSet.class);
                    List<Geometry> geometries = new ArrayList<>();
                    while (resultSet.next()) {
                        Geometry geometry = resultSet.getGeometry("GEOMETRY");
                        if (geometry != null) geometries.add(geometry);
                    }
                    resultSet.close();
                    loaded.put(names[i], geometries);
                }
                statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Posted even after an error, so zones then holds whatever was read before it.
            handler.post(() -> {
                zones.clear();
                zones.putAll(loaded);
            });
        }).start();
    }

    /**
     * Compares against the raw position, so zone entry and exit are found even off the route.
     */
    private void checkZones(MapPos pos) {
        com.vividsolutions.jts.geom.Point point = new GeometryFactory().createPoint(new Coordinate(pos.getX(), pos.getY()));
        for (Map.Entry<String, List<Geometry>> zone : zones.entrySet()) {
            boolean inside = false;
            for (Geometry geometry : zone.getValue()) {
                if (geometry.contains(point)) {
                    inside = true;
                    break;
                }
            }
            // Set add and remove mark transitions, so entry is announced once and exit only shown
            // when the driver was inside.
            if (inside && insideZones.add(zone.getKey())) {
                String text = "ورود به محدوده " + zone.getKey();
                showMessage(text);
                speak(text);
            } else if (!inside && insideZones.remove(zone.getKey())) {
                showMessage("خروج از محدوده " + zone.getKey());
            }
        }
    }

    // ---- rerouting ----

    /** Asks the server for a car route from pos to the destination (the call routing makes). */
    private void requestReroute(MapPos pos) {
        long now = System.currentTimeMillis();
        // At most one request in flight, a destination is needed, and at least 15 s must pass
        // since the last attempt.
        if (rerouting || destination == null || now - lastRerouteTime < REROUTE_INTERVAL_MS) return;
        rerouting = true;
        lastRerouteTime = now;
        sendFloatMessage("مسیریابی مجدد...", false);
        // On failure the flag is cleared so a later off-route fix can try again after the
        // interval.
        ApiClient.sendRequest(this, buildRouteParams(pos, destination), this::onRerouted, error -> {
            error.printStackTrace();
            rerouting = false;
            sendFloatMessage("", false);
        });
    }

    private Map<String, String> buildRouteParams(MapPos from, MapPos to) {
        // The server takes WGS84 longitude and latitude, so both ends are converted back from the
        // map projection.
        MapPos src = MapView.projection.toWgs84(from);
        MapPos dst = MapView.projection.toWgs84(to);
        Map<String, String> params = new HashMap<>();
        params.put("p1[lng]", String.valueOf(src.getX()));
        params.put("p1[lat]", String.valueOf(src.getY()));
        params.put("p2[lng]", String.valueOf(dst.getX()));
        params.put("p2[lat]", String.valueOf(dst.getY()));
        params.put("uuid", AppUtils.getUuid(this));
        params.put("resName", "res");
        params.put("method", "getCarRoute");
        params.put("module", "NativeV6");
        String[] names = getResources().getStringArray(R.array.car_options);
        String[] texts = getResources().getStringArray(R.array.car_options_texts);
        TypedArray defaults = getResources().obtainTypedArray(R.array.car_options_defaults);
        SharedPreferences options = getSharedPreferences("ROUTING", Context.MODE_PRIVATE);
        for (int i = 0; i < names.length && i < texts.length; i++) {
            // Each routing option is read under a key made from its text, falling back to the
            // defaults array entry with the same index.
            boolean on = options.getBoolean(StringUtils.toKey(texts[i]), defaults.getBoolean(i, false));
            params.put(names[i], on ? "1" : "0");
        }
        // TypedArray must be recycled after use.
        defaults.recycle();
        return params;
    }

    private void onRerouted(JSONObject response) {
        // Cleared first so a failed route can be retried, even when the result arrives after
        // arrival or stop.
        rerouting = false;
        if (!running || arrived) return;
        String json = response.toString();
        // The new answer holds the route from the current position, so route 0 is always used.
        if (!setRoute(json, 0)) {
            sendFloatMessage("", false);
            showMessage("مسیر جدیدی پیدا نشد");
            return;
        }
        dataSaver.setRoute(json);
        dataSaver.setIndex(0);
        dataSaver.setTime(System.currentTimeMillis());
        announced.clear();
        lastNextName = null;
        // Resetting these forces the next update to resend the next street and icon of the new
        // route.
        lastIcon = -2;
        sendFloatMessage("", false);
        send("reroute", "route", json);
        showMessage("مسیر جدید پیدا شد");
        if (lastLocation != null) {
            Location location = lastLocation;
            // With lastFixTime at 0 the replayed fix does not compute a speed from its distance to
            // itself, and the screen gets a position on the new route right away.
            lastFixTime = 0;
            onLocationChanged(location);
        }
    }

    // ---- output ----

    private void send(String action, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        send(action, bundle);
    }

    private void send(String action, Bundle extras) {
        Intent intent = new Intent(BROADCAST_ACTION);
        // Limited to this app's package, so only its own receivers get the broadcast.
        intent.setPackage(getPackageName());
        intent.putExtras(extras);
        // Added after the extras, so it overrides any "action" key the bundle might carry.
        intent.putExtra("action", action);
        sendBroadcast(intent);
    }

    /** A message that slides in on the navigator screen for a few seconds. */
    private void showMessage(String message) {
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putInt("duration", MESSAGE_ANIMATION_MS);
        bundle.putInt("delay", MESSAGE_SHOW_MS);
        send("showMessage", bundle);
    }

    /** A lasting message over the map ("" hides it); transparent for minor notes. */
    private void sendFloatMessage(String message, boolean transparent) {
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putBoolean("transparent", transparent);
        send("message", bundle);
    }

    private void speak(String text) {
        if (speechReady && dataSaver.isActiveSound()) {
            // QUEUE_FLUSH cuts off any phrase still playing, so the latest warning is heard first.
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "navigation");
        }
    }

    private boolean startInForeground() {
        try {
            Notification notification = buildNotification("مسیریابی فعال است");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q on, the location type is passed when the service goes to the
                // foreground.
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            return true;
        } catch (RuntimeException e) {
            // Without location permission Android 14 refuses a location foreground service.
            e.printStackTrace();
            return false;
        }
    }

    private void updateNotification(double toTurn, String nextName) {
        String text = StringUtils.formatDistance(Math.round(toTurn / 50.0) * 50)
                + (StringUtils.isNotEmpty(nextName) ? " - " + nextName : "");
        // The notification is reposted only when its rounded text changes; e.g. 137 m rounds to
        // 150 m.
        if (text.equals(lastNotificationText)) return;
        lastNotificationText = text;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, buildNotification(text));
        }
    }

    private Notification buildNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only once, on Android O and later, where channels are required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null
                && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "مسیریاب", NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, MainActivity2.class);
        open.setAction("OPEN_NAVIGATOR");
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT with a fixed request code makes every notification reuse one
        // PendingIntent opening the navigator.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
