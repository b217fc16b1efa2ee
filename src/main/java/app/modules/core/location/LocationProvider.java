package app.modules.core.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.carto.core.MapPos;
import com.carto.projections.Projection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device position from Android's LocationManager (GPS and network providers), converted to
 * map coordinates with the projection given at creation. One instance for the app. Listeners get
 * each fix with its map position; a listener that returns true is removed.
 */
public class LocationProvider implements LocationListener {

    public interface OnLocationListener {
        boolean onLocation(Location location, MapPos pos);
    }

    private static final long MIN_TIME_MS = 1000;
    private static final float MIN_DISTANCE_M = 1;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private static LocationProvider instance;

    private final LocationManager locationManager;
    private final Projection projection;
    private OnLocationListener mapListener;
    private OnLocationListener listener;
    private final List<OnLocationListener> listeners = new CopyOnWriteArrayList<>();
    private Location lastLocation;
    private MapPos lastPosition;
    private boolean running;
    private boolean singleUpdate;
    private boolean fixSinceStart;
    private boolean following = true;

    private LocationProvider(Context context, Projection projection) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.projection = projection;
    }

    public static synchronized LocationProvider getInstance(Context context, Projection projection) {
        if (instance == null) {
            instance = new LocationProvider(context.getApplicationContext(), projection);
        }
        return instance;
    }

    /**
     * The instance for a map screen: its map listener is cleared and it follows the user again.
     */
    public static synchronized LocationProvider create(Activity activity, Projection projection) {
        LocationProvider provider = getInstance(activity, projection);
        provider.mapListener = null;
        provider.following = true;
        return provider;
    }

    /**
     * Stops the location updates; listeners and the last position are kept.
     */
    public static synchronized void stop() {
        if (instance != null) {
            instance.stopUpdates();
        }
    }

    /**
     * Sets the map screen's listener, replacing the one set before through this method.
     */
    public void setOnLocationListener(OnLocationListener onLocationListener) {
        this.mapListener = onLocationListener;
    }

    /**
     * Sets a second listener, replacing the one set before through this method.
     */
    public void setListener(OnLocationListener onLocationListener) {
        this.listener = onLocationListener;
    }

    public void addListener(OnLocationListener onLocationListener) {
        listeners.add(onLocationListener);
    }

    /**
     * Starts updates from the GPS and network providers. The last known position, if any, is
     * delivered at once.
     */
    public void start() {
        Location known;
        synchronized (this) {
            if (running) {
                return;
            }
            running = true;
            fixSinceStart = false;
            requestUpdates();
            refresh();
            known = lastLocation;
        }
        if (known != null) {
            deliver(known);
        }
    }

    /**
     * Takes the newest last-known position of the providers, without telling the listeners.
     */
    public synchronized void refresh() {
        for (String provider : PROVIDERS) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                    store(location);
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider
            }
        }
    }

    /**
     * Tells the listeners the last known position, if any, and asks for one fresh fix when
     * updates are not running.
     */
    public void requestUpdate() {
        Location known;
        synchronized (this) {
            refresh();
            known = lastLocation;
            if (!running) {
                singleUpdate = true;
                requestUpdates();
            }
        }
        if (known != null) {
            deliver(known);
        }
    }

    /**
     * True while updates run and no fix has arrived since start.
     */
    public synchronized boolean isSearching() {
        return running && !fixSinceStart;
    }

    /**
     * True when a location provider is switched on.
     */
    public boolean isEnabled() {
        for (String provider : PROVIDERS) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                // no such provider
            }
        }
        return false;
    }

    public synchronized MapPos getLastPosition() {
        return lastPosition;
    }

    public MapPos getLastLocation() {
        return getLastPosition();
    }

    public MapPos getLocation() {
        return getLastPosition();
    }

    public MapPos getLastPos() {
        return getLastPosition();
    }

    /**
     * Whether the map should follow the user's position.
     */
    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public void stopFollowing() {
        setFollowing(false);
    }

    /**
     * Registers the updates again, so the next fix comes fresh from the providers.
     */
    public synchronized void reset() {
        if (running) {
            locationManager.removeUpdates(this);
            fixSinceStart = false;
            requestUpdates();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        synchronized (this) {
            fixSinceStart = true;
            if (singleUpdate && !running) {
                singleUpdate = false;
                locationManager.removeUpdates(this);
            }
        }
        deliver(location);
    }

    /**
     * Registers for every provider the device has, switched on or not: a provider switched on
     * later starts sending fixes.
     */
    private void requestUpdates() {
        List<String> available = locationManager.getAllProviders();
        for (String provider : PROVIDERS) {
            try {
                if (available.contains(provider)) {
                    locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider
            }
        }
    }

    private synchronized void stopUpdates() {
        running = false;
        singleUpdate = false;
        locationManager.removeUpdates(this);
    }

    private synchronized void store(Location location) {
        lastLocation = location;
        lastPosition = projection.fromWgs84(new MapPos(location.getLongitude(), location.getLatitude()));
    }

    private void deliver(Location location) {
        store(location);
        MapPos pos = getLastPosition();
        OnLocationListener map = mapListener;
        if (map != null && map.onLocation(location, pos) && mapListener == map) {
            mapListener = null;
        }
        OnLocationListener other = listener;
        if (other != null && other.onLocation(location, pos) && listener == other) {
            listener = null;
        }
        for (OnLocationListener l : listeners) {
            if (l.onLocation(location, pos)) {
                listeners.remove(l);
            }
        }
    }
}
