package app.core.common.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push message (see MessageParser for the kinds). Stored ones carry the store's id.
 */
public class Message {

    /** Plain text message. */
    public static final String TYPE_MESSAGE = "message";
    /** A new app version, downloaded to address: install it. */
    public static final String TYPE_UPDATE = "update";
    /** Player playerId asks to follow the user: accept, reject or always. */
    public static final String TYPE_FOLLOW_REQUEST = "followRequest";
    /** Player playerId asks for the user's location: send it or not. */
    public static final String TYPE_LOCATION_REQUEST = "locationRequest";
    /** A followed player's location (lat, lng) arrived: show it on the map. */
    public static final String TYPE_PLAYER_LOCATION = "playerLocation";

    /** The store's id, 0 when not stored. */
    public long id;
    /** The push service's id of the message. */
    public String messageId;
    public String type;
    public String title;
    public String body;
    /** Shown only when the user is within radius metres of (lat, lng) (WGS84). */
    public boolean immediate;
    public double lat;
    public double lng;
    public double radius;
    /** The place the message is about; such messages are stored and shown once. */
    public String location;
    public int playerId;
    /** The downloaded file of an update. */
    public String address;
    /** One notification per kind of message: the id it is shown under. */
    public int notificationId;
    /** When it arrived (ms). */
    public long time;
    public boolean read;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("messageId", messageId);
        json.put("type", type);
        json.put("title", title);
        json.put("body", body);
        json.put("immediate", immediate);
        json.put("lat", lat);
        json.put("lng", lng);
        json.put("radius", radius);
        json.put("location", location);
        json.put("playerId", playerId);
        json.put("address", address);
        json.put("notificationId", notificationId);
        json.put("time", time);
        json.put("read", read);
        return json;
    }

    public static Message fromJson(JSONObject json) {
        Message message = new Message();
        message.id = json.optLong("id");
        message.messageId = json.isNull("messageId") ? null : json.optString("messageId");
        message.type = json.optString("type", "");
        message.title = json.optString("title", "");
        message.body = json.optString("body", "");
        message.immediate = json.optBoolean("immediate");
        message.lat = json.optDouble("lat", 0);
        message.lng = json.optDouble("lng", 0);
        message.radius = json.optDouble("radius", 0);
        message.location = json.isNull("location") ? null : json.optString("location");
        message.playerId = json.optInt("playerId");
        message.address = json.isNull("address") ? null : json.optString("address");
        message.notificationId = json.optInt("notificationId");
        message.time = json.optLong("time");
        message.read = json.optBoolean("read");
        return message;
    }
}
