package app.core.common.message;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.traffic.ahwaz.R;

/**
 * Reads a push message's data (all values are strings): type (one of Message.TYPE_*), title,
 * body, immediate ("1"/"true"), lat, lng, radius, location, playerId, address, and for a
 * player's location also time (ms) and accuracy. Unknown kinds, and kinds missing what they need,
 * give null.
 * <p>
 * A followed player's location is also kept for the map (preferences "WhereIs", key
 * "location_<playerId>": time, lat, lng, accuracy), where LocationStore reads it.
 */
public class MessageParser {

    public static Message parse(Context context, JSONObject data) {
        String type = data.optString("type", "");
        int notificationId = notificationIdOf(type);
        if (notificationId == 0) {
            return null;
        }
        Message message = new Message();
        message.type = type;
        message.notificationId = notificationId;
        message.title = data.optString("title", "");
        if (message.title.isEmpty()) {
            message.title = context.getString(R.string.app_name);
        }
        message.body = data.optString("body", "");
        String immediate = data.optString("immediate", "");
        message.immediate = "1".equals(immediate) || "true".equalsIgnoreCase(immediate);
        message.lat = toDouble(data.optString("lat"));
        message.lng = toDouble(data.optString("lng"));
        message.radius = toDouble(data.optString("radius"));
        String location = data.optString("location", "");
        message.location = location.isEmpty() ? null : location;
        message.playerId = (int) toDouble(data.optString("playerId"));
        String address = data.optString("address", "");
        message.address = address.isEmpty() ? null : address;
        message.time = System.currentTimeMillis();

        switch (type) {
            case Message.TYPE_UPDATE:
                if (message.address == null) return null;
                break;
            case Message.TYPE_FOLLOW_REQUEST:
            case Message.TYPE_LOCATION_REQUEST:
                if (message.playerId <= 0) return null;
                break;
            case Message.TYPE_PLAYER_LOCATION:
                if (message.playerId <= 0) return null;
                savePlayerLocation(context, message, data);
                break;
            default:
                break;
        }
        return message;
    }

    /** The notification id of each kind of message, 0 for an unknown kind. */
    private static int notificationIdOf(String type) {
        switch (type) {
            case Message.TYPE_MESSAGE:
                return 1001;
            case Message.TYPE_UPDATE:
                return 1002;
            case Message.TYPE_FOLLOW_REQUEST:
                return 1003;
            case Message.TYPE_LOCATION_REQUEST:
                return 1004;
            case Message.TYPE_PLAYER_LOCATION:
                return 1005;
            default:
                return 0;
        }
    }

    private static void savePlayerLocation(Context context, Message message, JSONObject data) {
        try {
            long time = (long) toDouble(data.optString("time"));
            JSONObject location = new JSONObject();
            location.put("time", time > 0 ? time : message.time);
            location.put("lat", message.lat);
            location.put("lng", message.lng);
            location.put("accuracy", (int) toDouble(data.optString("accuracy")));
            context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE).edit()
                    .putString("location_" + message.playerId, location.toString())
                    .apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static double toDouble(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
