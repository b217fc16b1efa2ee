package app.odmatrix;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One trip between two stops, for the origin-destination matrix. The tracker fills distance with
 * the time spent at the origin stop and endTime with the trip's duration (both in seconds).
 */
public class Travel {

    /** The origin stop, "Point (lng lat)". */
    public String originWkt;
    /** The destination stop, "Point (lng lat)". */
    public String destinationWkt;
    /** When the trip began: the origin stop's start (unix seconds). */
    public int startTime;
    /** Seconds spent at the origin stop. */
    public int distance;
    /** The trip's duration in seconds. */
    public int endTime;

    public Travel() {
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("origin", originWkt);
        json.put("destination", destinationWkt);
        json.put("startTime", startTime);
        json.put("stopDuration", distance);
        json.put("travelDuration", endTime);
        return json;
    }

    public static Travel fromJson(JSONObject json) {
        Travel travel = new Travel();
        travel.originWkt = json.optString("origin");
        travel.destinationWkt = json.optString("destination");
        travel.startTime = json.optInt("startTime");
        travel.distance = json.optInt("stopDuration");
        travel.endTime = json.optInt("travelDuration");
        return travel;
    }
}
