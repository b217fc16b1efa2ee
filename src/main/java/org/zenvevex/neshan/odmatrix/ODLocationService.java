package org.zenvevex.neshan.odmatrix;

import android.Manifest;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.carto.core.MapPos;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;

import app.odmatrix.OdMatrixClient;
import app.odmatrix.OdMatrixPrefs;
import app.odmatrix.Travel;

import app.user.profile.UserProfile;

import java.util.List;
import java.util.Locale;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.notification.StopDetectedApproveNotification;

/**
 * Tracks stop and move state from one-shot location fixes and a geofence, and records a trip
 * whenever a new stop is confirmed.
 */
public class ODLocationService extends IntentService {
    /**
     * Normal cycle is Move, then StopDetection, then Stop; a geofence crossing sets it back to
     * Move.
     */
    public enum StopState {
        Stop, StopDetection, Move, UNKNOW
    }

    public enum ServiceAction {
        RequestLocation, LocationFound, CrossGeofence, Send, StopDetectForApprovePoint;

        /**
         * Every action shares request code 100, but the action string makes each intent distinct,
         * so each action keeps its own PendingIntent and the same one can later be removed.
         */
        public PendingIntent getPendingIntent(Context context) {
            Intent intent = new Intent(context, ODLocationService.class);
            intent.setAction(this.toString());
            return PendingIntent.getService(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    public OdMatrixPrefs stateStore;
    public com.google.android.gms.location.FusedLocationProviderClient locationClient;
    public GeofencingClient geofenceClient;

    /**
     * These fields live on the service instance and hold the most recent activity until a newer
     * result arrives.
     */
    public int activityType = DetectedActivity.UNKNOWN;
    public int activityConfidence = 0;
    public long lastActivityTime = 0;

    public ODLocationService() {
        super("LocationService");
    }

    /**
     * Called for every incoming intent; when the intent carries no activity result, the previous
     * values stay.
     */
    public final void updateActivity(Intent intent) {
        try {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            if (result != null) {
                DetectedActivity activity = result.getMostProbableActivity();
                activityType = activity.getType();
                activityConfidence = activity.getConfidence();
                lastActivityTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        stateStore = OdMatrixPrefs.getInstance(this);
        locationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this.getApplicationContext());
        geofenceClient = com.google.android.gms.location.LocationServices.getGeofencingClient(this.getApplicationContext());
    }

    public static void onDeviceBoot(Context context) {
        ((AlarmManager) context.getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), ServiceAction.RequestLocation.getPendingIntent(context));
    }

    public final void requestLocation() {
        requestLocationUpdates();
    }

    /**
     * Returns null when the intent has no result or the result has no locations (nor a fix from
     * Android's location manager, which stands in where Play services are missing).
     */
    public final Location extractLocation(Intent data) {
        LocationResult result = LocationResult.extractResult(data);
        if (result != null) {
            List<Location> locations = result.getLocations();
            if (locations.size() > 0) {
                return locations.get(0);
            }
        }
        return data.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
    }

    /**
     * Does nothing unless a stop is confirmed; the stored stop location is converted from WGS84
     * longitude/latitude to map coordinates for the X and Y extras.
     */
    public void sendStopDetected() {
        if (stateStore.getState() != StopState.Stop)
            return;
        Location stopLocation = stateStore.getStopLocation();
        double lat = stopLocation.getLatitude();
        double lng = stopLocation.getLongitude();
        MapPos pos = MapView.projection.fromWgs84(new MapPos(lng, lat));
        Intent mStopDetectForApprovePoint = new Intent(this, StopDetectedApproveNotification.class);
        mStopDetectForApprovePoint.putExtra("X", pos.getX());
        mStopDetectForApprovePoint.putExtra("Y", pos.getY());
        sendBroadcast(mStopDetectForApprovePoint);
    }

    public final void onLocationFound(Intent data) {
        Location location = extractLocation(data);
        if (location != null) {
            // Updates are removed after the first fix, so each cycle is one fix and the next
            // request comes from an alarm or the geofence.
            removeLocationUpdates();
            int next = updateMoveState(location);
            if (next > 0)
                scheduleLocationRequest(next);
            else if (next == -1)
                onStopDetected(location);
            else
                // wait for move geofence
                createGeofence(stateStore.getLastLocation());

        }
    }

    /**
     * Returns the minutes to wait before the next fix when positive, -1 when a stop is confirmed,
     * and -2 when already stopped and waiting for the geofence.
     */
    public final int updateMoveState(Location location) {
        boolean move = isMoved(stateStore.getLastLocation(), location);
        System.out.println("move = " + move);
        int next = 1;
        if (move) {
            stateStore.setState(StopState.Move);
            // The stop time tracks the last observed movement, so computeStopInterval measures
            // time spent standing still.
            stateStore.setStopTimeNow();
        } else {
            StopState state = stateStore.getState();
            if (state == StopState.Stop) {
                // wait for geofence
                next = -2;
            } else {
                next = computeStopInterval();
                if (next == -1) {
                    // A stop needs two consecutive -1 results: the first moves to StopDetection
                    // and checks again in one minute.
                    if (state != StopState.StopDetection) {
                        stateStore.setState(StopState.StopDetection);
                        next = 1;
                    } else
                        stateStore.setState(StopState.Stop);
                } else
                    stateStore.setState(StopState.StopDetection);
            }
        }

        // While stopped, the last location stays at the stop point, so the geofence is rebuilt
        // around it instead of drifting with later fixes.
        if (next != -2) { // if not wait for 'move' change
            stateStore.setLastLocation(location);
        }

        OdMatrixClient.reportLocation(this, location, activityType, activityConfidence,
                (int) Math.min(System.currentTimeMillis() - lastActivityTime, Integer.MAX_VALUE), false);

        return next;
    }

    private final static int MinutesInQuarters = 15;

    /**
     * Returns minutes until the next check, never past the 15-minute mark: 0 min gives 1, 6 gives
     * 3, 12 gives 3, 14 gives 1; 15 or more gives -1.
     */
    public final int computeStopInterval() {
        int diff = (int) ((System.currentTimeMillis() - stateStore.getStopTime()) / 1000);//in second
        int minutes = diff / 60;
        if (minutes >= MinutesInQuarters)
            return -1;
        return (int) Math.min(Math.max(Math.ceil(minutes / 2D), 1), MinutesInQuarters - minutes);
    }

    private final static float MIN_DIST_FOR_MOVE = 300;

    /**
     * Movement must exceed 300 m and both fixes' accuracy; with a 500 m accuracy fix the distance
     * must pass 500 m.
     */
    public final boolean isMoved(Location lStop, Location lMove) {
        float dist = lStop.distanceTo(lMove);
        if (dist > MIN_DIST_FOR_MOVE &&
                dist > lStop.getAccuracy() && dist > lMove.getAccuracy())
            return true;
        return false;
    }

    /**
     * Stop duration and the previous stop time must be read before the stop time is reset to now.
     */
    public final void onCrossGeofence() {
        removeGeofence();
        stateStore.setState(StopState.Move);
        stateStore.setMoveTime();
        stateStore.setStopDuration((int) ((System.currentTimeMillis() - stateStore.getStopTime()) / 1000));
        stateStore.setPrevStopTime(stateStore.getStopTime());
        stateStore.setStopTimeNow();
        requestLocation();
    }

    public final void onStopDetected(Location location) {
        stateStore.logPreference("success", "detect stop");
        if (handleStopCheck(location)) {
            stateStore.setStopLocation(location);
            scheduleStopApprove(location);
        }
        createGeofence(location);
        sendData();
    }

    /**
     * A zero gap between stop and move times writes no record; the previous stop time is restored
     * and the stored stop location is kept.
     */
    public final boolean handleStopCheck(Location location) {
        Location stopLocation = stateStore.getStopLocation();
        if (stopLocation.getLatitude() == 0) {//first time stop detected
            return true;
        }

        int stopDuration = stateStore.getStopDuration();

        int travelDuration = (int) (((stateStore.getStopTime() - stateStore.getMoveTime()) / 1000));
        if (travelDuration == 0) {
            stateStore.setStopTime(stateStore.getPrevStopTime());
            return false;
        }
        stateStore.logPreference("travelDuration", travelDuration);
        int startTimeSecond = (int) (stateStore.getPrevStopTime() / 1000);
        saveStopRecord(stateStore, stopLocation, location, startTimeSecond, stopDuration, travelDuration);

        return true;
    }

    public final void removeGeofence() {
        // Either fine or coarse permission is enough to continue.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        geofenceClient.removeGeofences(ServiceAction.CrossGeofence.getPendingIntent(this));
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(ServiceAction.CrossGeofence.getPendingIntent(this));
        stateStore.logPreference("TOOLS-Log", "geofence deleted");
    }

    public final void createGeofence(Location location) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The old geofence is removed first, so only one is active for the CrossGeofence intent.
        removeGeofence();
        com.google.android.gms.location.Geofence.Builder builder = new com.google.android.gms.location.Geofence.Builder();
        builder.setRequestId("OD_MATRIX_REQUEST");
        // Radius is at least 1000 m; a fix with 1200 m accuracy gives 1300 m.
        builder.setCircularRegion(location.getLatitude(), location.getLongitude(), Math.max(1000, location.getAccuracy() + 100));
        builder.setExpirationDuration(Geofence.NEVER_EXPIRE);
        builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);
        com.google.android.gms.location.Geofence geofence = builder.build();

        GeofencingRequest.Builder gRequestBuilder = new GeofencingRequest.Builder();
        gRequestBuilder.addGeofence(geofence);
        gRequestBuilder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT);
        GeofencingRequest request = gRequestBuilder.build();
        // Without Play services, fixes a radius away from the last delivered one stand in for the exit.
        geofenceClient.addGeofences(request, ServiceAction.CrossGeofence.getPendingIntent(this))
                .addOnFailureListener(e -> ((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 0, Math.max(1000, location.getAccuracy() + 100), ServiceAction.CrossGeofence.getPendingIntent(this)));
        stateStore.logPreference("TOOLS-Log", "geofence created");
    }

    public final void removeLocationUpdates() {
        locationClient.removeLocationUpdates(ServiceAction.LocationFound.getPendingIntent(this));
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(ServiceAction.LocationFound.getPendingIntent(this));
    }

    public final LocationRequest createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(1000);

        return mLocationRequest;
    }

    public final boolean isLocationEnabled() {
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            boolean network_enabled = false;
            boolean passive_enabled = false;
            if (lm != null) {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                passive_enabled = lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
            }
            return gps_enabled || network_enabled || passive_enabled;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final void requestLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            // Without permission, the cycle is retried in two minutes instead of stopping.
            scheduleLocationRequest(2);
            return;
        }
        LocationRequest locationRequest = createLocationRequest();
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationClient
                .requestLocationUpdates(locationRequest, ServiceAction.LocationFound.getPendingIntent(this))
                // Where Play services are missing, Android's location manager sends the fix instead.
                .addOnFailureListener(e -> ((LocationManager) getSystemService(LOCATION_SERVICE))
                        .requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, ServiceAction.LocationFound.getPendingIntent(this)));
    }

    public final void saveStopRecord(OdMatrixPrefs prefs, Location startLocation, Location endLocation, int startTime, int distance, int endTime) {
        Travel travel = new Travel();
        travel.originWkt = formatPosition(startLocation);
        travel.destinationWkt = formatPosition(endLocation);
        travel.startTime = startTime;
        travel.distance = distance;
        travel.endTime = endTime;
        prefs.addTravel(travel);
    }

    /**
     * WKT puts longitude first; Locale.US keeps a '.' decimal separator whatever the device
     * locale.
     */
    public final String formatPosition(Location location) {
        return String.format(Locale.US, "Point (%f %f)", location.getLongitude(), location.getLatitude());
    }

    public final void sendData() {
        OdMatrixClient.uploadTravels(this, stateStore);
    }


    public final void scheduleLocationRequest(int delay) {
        scheduleAlarm(delay, ServiceAction.RequestLocation);
    }

    /**
     * On KitKat and later, plain set() is inexact, so a window of ten seconds either side of the
     * target bounds delivery; RTC_WAKEUP wakes the device.
     */
    public final void scheduleAlarm(int minutes, ServiceAction action) {
        try {
            AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            long time = System.currentTimeMillis();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int seconds = minutes * 60;
                alarmMgr.setWindow(AlarmManager.RTC_WAKEUP, (seconds - 10) * 1000 + time, 20 * 1000, action.getPendingIntent(this));
            } else {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, minutes * 60 * 1000 + time, action.getPendingIntent(this));
            }
        } catch (Exception e) {
        }
    }

    public final void scheduleStopApprove(Location location) {
        // Only positive latitude and longitude qualify, which also skips an unset 0,0 location.
        if (!(location.getLatitude() > 0 && location.getLongitude() > 0)) return;
        UserProfile userProfile = UserProfile.getInstance(ODLocationService.this);
        if (userProfile.getUserId() <= 0 || userProfile.getAccountId() <= 0) return;
        long lastDismiss = stateStore.getDismissApproveTime();
        // The dismiss time works as a snooze: approval is scheduled again only once it has passed.
        if (lastDismiss == 0 || System.currentTimeMillis() >= lastDismiss)  {
            // Delay is in minutes, so this is one hour.
            scheduleAlarm(1 * 60, ServiceAction.StopDetectForApprovePoint);
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (isLocationEnabled()) {
            updateActivity(intent);
        }
        if (intent == null)
            return;
        ServiceAction action = null;
        try {
            // An action that is not a ServiceAction makes valueOf throw, and the intent is
            // ignored.
            action = ServiceAction.valueOf(intent.getAction());
            stateStore.logPreference("TOOLS-Log", "receive intent:" + action.toString());
            switch (action) {
                case RequestLocation:
                    requestLocation();
                    break;
                case LocationFound:
                    onLocationFound(intent);
                    break;
                case CrossGeofence:
                    // A location manager fix counts only once away from the stop.
                    if (extractLocation(intent) == null || isMoved(stateStore.getLastLocation(), extractLocation(intent)))
                        onCrossGeofence();
                    break;
                case Send:
                    sendData();
                    break;
                case StopDetectForApprovePoint:
                    sendStopDetected();
                    break;
            }
        } catch (RuntimeException e) {
        }
    }


}
