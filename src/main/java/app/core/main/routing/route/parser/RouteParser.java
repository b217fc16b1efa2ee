package app.core.main.routing.route.parser;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.routing.model.data.RoutingHelper;
import app.routing.model.data.RoutingResult;

/** The navigator's entry to the routing answer parser (RoutingHelper.parse). */
public class RouteParser {

    /** Same values as RoutingHelper.RoutingType. */
    public enum RoutingType {
        ROUTING_TYPE_CAR, ROUTING_TYPE_WALK, ROUTING_TYPE_BIKE, ROUTING_TYPE_BUS, ROUTING_TYPE_TAXI, ROUTING_TYPE_HYBRID;

        public RoutingHelper.RoutingType toHelperType() {
            return RoutingHelper.RoutingType.valueOf(name());
        }
    }

    /** The answer's routes as navigation legs, or null when it holds none. */
    public static RouteResult parse(Context context, JSONObject json, RoutingType type) throws JSONException {
        RoutingResult result = RoutingHelper.parse(context, json, type.toHelperType());
        return result != null ? new RouteResult(result) : null;
    }
}
