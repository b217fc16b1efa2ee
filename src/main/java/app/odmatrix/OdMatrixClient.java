package app.odmatrix;

import android.content.Context;
import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.network.api.ApiClient;
import app.rightmenu.AppUtils;

/**
 * Sends the origin-destination tracker's data to the app server (module "OdMatrix"): each
 * location fix, and the recorded trips.
 */
public class OdMatrixClient {

    /** Numbers the location reports ("seq"); the navigator starts it again at 0. */
    public static AtomicInteger requestCounter = new AtomicInteger(0);

    /** One trip upload at a time, so a trip is never dropped by an answer to an older upload. */
    private static final AtomicBoolean uploading = new AtomicBoolean(false);

    /**
     * Reports one fix with the activity the device detected (type and confidence as in Play
     * services' DetectedActivity) and how old that detection is (ms).
     */
    public static void reportLocation(Context context, Location location, int activityType, int activityConfidence,
                                      int activityAge, boolean navigating) {
        Map<String, String> params = baseParams(context, "reportLocation");
        params.put("seq", String.valueOf(requestCounter.incrementAndGet()));
        params.put("lat", String.format(Locale.US, "%.6f", location.getLatitude()));
        params.put("lng", String.format(Locale.US, "%.6f", location.getLongitude()));
        params.put("accuracy", String.valueOf(location.getAccuracy()));
        params.put("speed", String.valueOf(location.getSpeed()));
        params.put("time", String.valueOf(location.getTime()));
        params.put("activityType", String.valueOf(activityType));
        params.put("activityConfidence", String.valueOf(activityConfidence));
        params.put("activityAge", String.valueOf(activityAge));
        params.put("navigating", navigating ? "1" : "0");
        ApiClient.send(params, response -> {
        }, Throwable::printStackTrace);
    }

    /** Sends the trips waiting in prefs; the sent ones are dropped once the server takes them. */
    public static void uploadTravels(Context context, OdMatrixPrefs prefs) {
        List<Travel> travels = prefs.getTravels();
        if (travels.isEmpty() || !AppUtils.isOnline(context) || !uploading.compareAndSet(false, true)) {
            return;
        }
        JSONArray array = new JSONArray();
        try {
            for (Travel travel : travels) {
                array.put(travel.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            uploading.set(false);
            return;
        }
        Map<String, String> params = baseParams(context, "addTravels");
        params.put("travels", array.toString());
        int count = travels.size();
        ApiClient.send(params, response -> {
            prefs.removeTravels(count);
            uploading.set(false);
        }, error -> {
            error.printStackTrace();
            uploading.set(false);
        });
    }

    private static Map<String, String> baseParams(Context context, String method) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "OdMatrix");
        params.put("method", method);
        params.put("resName", "res");
        params.put("uuid", AppUtils.getUuid(context));
        params.put("token", AppUtils.getAccessToken(context));
        return params;
    }
}
