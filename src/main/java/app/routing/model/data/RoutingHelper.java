/*
 * Turns the server's routing answer into one list of step objects per route, each with Carto lines
 * and markers ready to draw, and maps each RoutingType to its resources and to a RoutingResult
 * vehicle. parse walks the routes and hands every step to parseStep, which picks the step's icon
 * and colour, projects its points, builds its lines and markers and chooses the step class. One
 * marker-style map is made per parse call and shared by all its steps, so styles of equal icon and
 * size are built once. Projection goes through the static MapView.projection, which parsing reads
 * for every point.
 */
package app.routing.model.data;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.ahwaz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.main.util.BitmapUtils;
import app.routing.model.CarInstruction;
import app.routing.model.RouteInstruction;
import app.routing.model.TransitInstruction;
import app.utils.StringUtils;
import lib.map.drawable.DrawableConverter;

/**
 * The routing types with their resources, and the parser of the server's routing answer.
 *
 * <p>Answer layout (the whole object may be wrapped as {"res": {...}}):
 * <pre>
 * {"navigable": bool (default: car routes),
 *  "routes": [                                   alternatives, best first
 *    {"distance": metres, "duration": seconds,
 *     "prices": [{"label": "before-after", "amount": "toman"}],   optional
 *     "steps": [
 *       {"type": "drive|walk|bike|bus|metro|taxi",
 *        "maneuver": "start|straight|left|right|slight_left|slight_right|sharp_left|sharp_right|uturn|roundabout|end",
 *        "name": "street or line name", "title": "text of the step list (simple HTML allowed)",
 *        "distance": metres, "duration": seconds, "wait": minutes, "max_speed": km/h,
 *        "color": "#RRGGBB" (optional),
 *        "points": [[lng, lat], ...],  "stops": [[lng, lat], ...],  "cameras": [[lng, lat], ...],
 *        "prices": [{"title": "...", "amount": "toman"}]}]}]}
 * </pre>
 * Every step but the last has two points or more; the last step ("end") holds the destination
 * as its one point. Each step gets a marker at its first point (so the first step's first marker
 * is the route start) and one per stop.
 */
public class RoutingHelper {

    /** The ways of travel offered; names are stored in preferences and saved routes. */
    public enum RoutingType {
        /**
         * getOptions looks these up with valueOf, so a routing_types entry spelled differently
         * from a constant is skipped.
         */
        ROUTING_TYPE_CAR, ROUTING_TYPE_WALK, ROUTING_TYPE_BIKE, ROUTING_TYPE_BUS, ROUTING_TYPE_TAXI, ROUTING_TYPE_HYBRID
    }

    private static final int ALTERNATIVE_COLOR = 0xffb8c0c6;

    /** The routing types of R.array.routing_types, in its order (unknown names are skipped). */
    public static List<RoutingOption> getOptions(Context context) {
        List<RoutingOption> options = new ArrayList<>();
        for (String name : context.getResources().getStringArray(R.array.routing_types)) {
            try {
                // valueOf throws IllegalArgumentException for an unknown name, which is caught so
                // only that entry is dropped.
                options.add(optionOf(RoutingType.valueOf(name)));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return options;
    }

    /**
     * Each type gets its title, two drawables, colour, option texts, option defaults and
     * multi-select flag; the car set is also the fallback.
     */
    private static RoutingOption optionOf(RoutingType type) {
        switch (type) {
            case ROUTING_TYPE_WALK:
                return new RoutingOption(type, R.string.routing_type_walk, R.drawable.ic_routing_walk, R.drawable.ic_routing_walk_item,
                        R.color.routing_walk, R.array.walk_options_texts, R.array.walk_options_defaults, R.bool.routing_walk_multi_select);
            case ROUTING_TYPE_BIKE:
                return new RoutingOption(type, R.string.routing_type_bike, R.drawable.ic_routing_bike, R.drawable.ic_routing_bike_item,
                        R.color.routing_bike, R.array.bike_options_texts, R.array.bike_options_defaults, R.bool.routing_bike_multi_select);
            case ROUTING_TYPE_BUS:
                return new RoutingOption(type, R.string.routing_type_bus, R.drawable.ic_routing_bus, R.drawable.ic_routing_bus_item,
                        R.color.routing_bus, R.array.bus_options_texts, R.array.bus_options_defaults, R.bool.routing_bus_multi_select);
            case ROUTING_TYPE_TAXI:
                return new RoutingOption(type, R.string.routing_type_taxi, R.drawable.ic_routing_taxi, R.drawable.ic_routing_taxi_item,
                        R.color.routing_taxi, R.array.taxi_options_texts, R.array.taxi_options_defaults, R.bool.routing_taxi_multi_select);
            case ROUTING_TYPE_HYBRID:
                return new RoutingOption(type, R.string.routing_type_hybrid, R.drawable.ic_routing_hybrid, R.drawable.ic_routing_hybrid_item,
                        R.color.routing_hybrid, R.array.hybrid_options_texts, R.array.hybrid_options_defaults, R.bool.routing_hybrid_multi_select);
            case ROUTING_TYPE_CAR:
            default:
                return new RoutingOption(RoutingType.ROUTING_TYPE_CAR, R.string.routing_type_car, R.drawable.ic_routing_car, R.drawable.ic_routing_car_item,
                        R.color.routing_car, R.array.car_options_texts, R.array.car_options_defaults, R.bool.routing_car_multi_select);
        }
    }

    /**
     * Each listed type maps to the vehicle of the same name; CAR and anything else give Car.
     */
    public static RoutingResult.Vehicle vehicleOf(RoutingType type) {
        switch (type) {
            case ROUTING_TYPE_WALK:
                return RoutingResult.Vehicle.Walk;
            case ROUTING_TYPE_BIKE:
                return RoutingResult.Vehicle.Bike;
            case ROUTING_TYPE_BUS:
                return RoutingResult.Vehicle.Bus;
            case ROUTING_TYPE_TAXI:
                return RoutingResult.Vehicle.Taxi;
            case ROUTING_TYPE_HYBRID:
                return RoutingResult.Vehicle.Hybrid;
            default:
                return RoutingResult.Vehicle.Car;
        }
    }

    /**
     * The routes of a routing answer asked with type, or null when it holds none. Positions are
     * turned from WGS84 into the map projection.
     */
    public static RoutingResult parse(Context context, JSONObject json, RoutingType type) throws JSONException {
        if (json == null) return null;
        // The answer may come wrapped in "res" or bare; both are read the same way.
        JSONObject res = json.optJSONObject("res");
        if (res == null) res = json;
        JSONArray routesJson = res.optJSONArray("routes");
        // No "routes" array, or an empty one, gives null.
        if (routesJson == null || routesJson.length() == 0) return null;

        // A null type counts as car; the vehicle is fixed for the whole answer and decides the
        // step classes of every route.
        RoutingResult.Vehicle vehicle = vehicleOf(type != null ? type : RoutingType.ROUTING_TYPE_CAR);
        Map<String, MarkerStyle> styles = new HashMap<>();
        List<List<RouteInstruction>> routes = new ArrayList<>();
        List<List<String[]>> priceLists = new ArrayList<>();
        boolean hasPrices = false;

        for (int r = 0; r < routesJson.length(); r++) {
            JSONObject route = routesJson.getJSONObject(r);
            JSONArray steps = route.optJSONArray("steps");
            // Routes without steps are skipped; the route and price lists are added in the same
            // pass, so their indexes stay aligned.
            if (steps == null || steps.length() == 0) continue;
            // The duration stays plain seconds as text, e.g. 1234 becomes "1234"; absent gives "".
            String durationText = route.has("duration") ? String.valueOf(route.optInt("duration")) : "";
            String distanceText = route.has("distance") ? StringUtils.formatDistance(route.optDouble("distance", 0)) : "";

            List<RouteInstruction> instructions = new ArrayList<>();
            for (int i = 0; i < steps.length(); i++) {
                // Every step of a route gets the same route totals.
                instructions.add(parseStep(context, steps.getJSONObject(i), vehicle, durationText, distanceText, styles));
            }
            routes.add(instructions);

            List<String[]> prices = new ArrayList<>();
            JSONArray pricesJson = route.optJSONArray("prices");
            if (pricesJson != null) {
                for (int i = 0; i < pricesJson.length(); i++) {
                    JSONObject price = pricesJson.getJSONObject(i);
                    // Each route price is a pair of label and amount; a missing amount becomes
                    // "0".
                    prices.add(new String[]{price.optString("label"), price.optString("amount", "0")});
                }
            }
            // Turns true as soon as any route has a price and never back.
            hasPrices |= !prices.isEmpty();
            priceLists.add(prices);
        }
        if (routes.isEmpty()) return null;

        // When no route has a price the result gets one empty list rather than one empty list per
        // route; "navigable" defaults to true only for car answers.
        RoutingResult result = new RoutingResult(vehicle, routes, hasPrices ? priceLists : new ArrayList<>(),
                res.optBoolean("navigable", vehicle == RoutingResult.Vehicle.Car));
        // The raw answer is kept as received, wrapper included.
        result.setJson(json);
        return result;
    }

    private static RouteInstruction parseStep(Context context, JSONObject step, RoutingResult.Vehicle vehicle,
                                              String durationText, String distanceText, Map<String, MarkerStyle> styles) {
        // A step without a type takes the vehicle's default kind, e.g. "walk" for a bus answer.
        String kind = step.optString("type", defaultKind(vehicle));
        String maneuver = step.optString("maneuver", "");
        int icon = iconOf(kind, maneuver);
        // An explicit step colour wins over the colour of its kind.
        int color = colorOf(step.optString("color", null), kind);
        String name = step.optString("name", "");
        // A step without a title shows its name.
        String title = step.optString("title", name);

        MapPosVector poses = toPoses(step.optJSONArray("points"));
        // A step with one point, such as the end step, gets no line, only its marker.
        Line line = poses.size() >= 2 ? createLine(poses, color, 6) : null;

        List<Marker> markers = new ArrayList<>();
        // The first point gets a size-16 marker, each stop a size-11 marker with the same icon.
        if (poses.size() > 0) {
            markers.add(new Marker(poses.get(0), markerStyle(context, icon, 16, styles)));
        }
        MapPosVector stops = toPoses(step.optJSONArray("stops"));
        for (int i = 0; i < stops.size(); i++) {
            markers.add(new Marker(stops.get(i), markerStyle(context, icon, 11, styles)));
        }

        RouteInstruction instruction;
        int seconds = step.optInt("duration", 0);
        // In a car answer every step becomes a CarInstruction, whatever its type.
        if (vehicle == RoutingResult.Vehicle.Car) {
            CarInstruction car = new CarInstruction(title, icon, color, line, markers);
            if (line != null) {
                // The grey line uses the same points as the coloured one, so either can be shown
                // in its place.
                car.setAlternativeLine(createLine(poses, ALTERNATIVE_COLOR, 5));
            }
            // Also sets the duration in minutes: 90 seconds gives 1.5.
            car.setDurationSeconds(seconds);
            car.setRouteTotals(durationText, distanceText);
            instruction = car;
        } else if ("bus".equals(kind) || "metro".equals(kind) || "taxi".equals(kind)) {
            instruction = new TransitInstruction(title, icon, color, line, markers);
            // Seconds to minutes: 150 gives 2.5.
            instruction.setDuration(seconds / 60.0);
        } else {
            instruction = new RouteInstruction(title, icon, color, line, markers);
            instruction.setDuration(seconds / 60.0);
        }
        instruction.setName(name);
        instruction.setWaitTime(step.optInt("wait", 0));
        instruction.setDistance(step.optDouble("distance", 0));
        instruction.setMaxSpeed(step.optInt("max_speed", 0));

        // Camera points are projected like the line points; short or non-array entries are
        // dropped.
        MapPosVector cameras = toPoses(step.optJSONArray("cameras"));
        List<MapPos> cameraList = new ArrayList<>();
        for (int i = 0; i < cameras.size(); i++) {
            cameraList.add(cameras.get(i));
        }
        instruction.setSpeedCameras(cameraList);

        JSONArray pricesJson = step.optJSONArray("prices");
        // A missing or empty price array leaves the step's prices null; entries that are not
        // objects are skipped.
        if (pricesJson != null && pricesJson.length() > 0) {
            List<PriceItem> prices = new ArrayList<>();
            for (int i = 0; i < pricesJson.length(); i++) {
                JSONObject price = pricesJson.optJSONObject(i);
                if (price != null) {
                    prices.add(new PriceItem(price.optString("title"), price.optString("amount", "0")));
                }
            }
            instruction.setPrices(prices);
        }
        return instruction;
    }

    /**
     * Kind used for steps that carry no type: walk for walk, bus and hybrid answers, bike or taxi
     * for those, drive otherwise.
     */
    private static String defaultKind(RoutingResult.Vehicle vehicle) {
        switch (vehicle) {
            case Walk:
            case Bus:
            case Hybrid:
                return "walk";
            case Bike:
                return "bike";
            case Taxi:
                return "taxi";
            default:
                return "drive";
        }
    }

    /** The step's drawable: its manoeuvre when it has one, else its means of travel. */
    public static int iconOf(String kind, String maneuver) {
        // The manoeuvre is tried first, so ("bus", "left") gives the left-turn icon; "" or an
        // unknown manoeuvre falls through to the kind, so ("bus", "") gives the bus icon.
        switch (maneuver) {
            case "start":
                return R.drawable.ic_instruction_start;
            case "straight":
                return R.drawable.ic_instruction_straight;
            case "left":
                return R.drawable.ic_instruction_left;
            case "right":
                return R.drawable.ic_instruction_right;
            case "slight_left":
                return R.drawable.ic_instruction_slight_left;
            case "slight_right":
                return R.drawable.ic_instruction_slight_right;
            case "sharp_left":
                return R.drawable.ic_instruction_sharp_left;
            case "sharp_right":
                return R.drawable.ic_instruction_sharp_right;
            case "uturn":
                return R.drawable.ic_instruction_uturn;
            case "roundabout":
                return R.drawable.ic_instruction_roundabout;
            case "end":
                return R.drawable.ic_end;
            default:
                break;
        }
        // Drive, bike and unknown kinds fall back to the straight-ahead icon.
        switch (kind) {
            case "walk":
                return R.drawable.ic_instruction_walk;
            case "bus":
                return R.drawable.ic_instruction_bus;
            case "metro":
                return R.drawable.ic_instruction_metro;
            case "taxi":
                return R.drawable.ic_instruction_taxi;
            default:
                return R.drawable.ic_instruction_straight;
        }
    }

    private static int colorOf(String color, String kind) {
        // A colour text that Color.parseColor rejects, e.g. "#12", falls back to the kind's
        // colour.
        if (StringUtils.isNotEmpty(color)) {
            try {
                return Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // Fully opaque ARGB defaults per kind; drive and unknown kinds share the last one.
        switch (kind) {
            case "walk":
                return 0xff8e24aa;
            case "bike":
                return 0xff7cb342;
            case "bus":
                return 0xfff4511e;
            case "metro":
                return 0xffe53935;
            case "taxi":
                return 0xfff9a825;
            default:
                return 0xff068cf3;
        }
    }

    /** [[lng, lat], ...] in WGS84 as map positions. */
    private static MapPosVector toPoses(JSONArray points) {
        // An absent array gives an empty vector, so callers can check size without a null test.
        MapPosVector poses = new MapPosVector();
        if (points == null) return poses;
        for (int i = 0; i < points.length(); i++) {
            JSONArray point = points.optJSONArray(i);
            // Points with fewer than two numbers are skipped; [lng, lat] becomes x = longitude, y
            // = latitude before projection.
            if (point != null && point.length() >= 2) {
                poses.add(MapView.projection.fromWgs84(new MapPos(point.optDouble(0), point.optDouble(1))));
            }
        }
        return poses;
    }

    /**
     * The ARGB colour int is wrapped in Carto's own Color class; the width goes to the line style
     * unchanged.
     */
    public static Line createLine(MapPosVector poses, int color, float width) {
        LineStyleBuilder builder = new LineStyleBuilder();
        builder.setColor(new com.carto.graphics.Color(color));
        builder.setWidth(width);
        return new Line(poses, builder.buildStyle());
    }

    private static MarkerStyle markerStyle(Context context, int icon, float size, Map<String, MarkerStyle> styles) {
        // The key joins icon id and size, e.g. icon 42 at size 16 gives "42:16.0", so the 16 and
        // 11 markers of one icon get separate styles.
        String key = icon + ":" + size;
        MarkerStyle style = styles.get(key);
        if (style == null) {
            MarkerStyleBuilder builder = new MarkerStyleBuilder();
            builder.setSize(size);
            // Without a context the style is built with no bitmap.
            Drawable drawable = context != null ? context.getDrawable(icon) : null;
            if (drawable != null) {
                builder.setBitmap(BitmapUtils.toCartoBitmap(DrawableConverter.toBitmap(drawable)));
            }
            // Markers stay visible even where they overlap others.
            builder.setHideIfOverlapped(false);
            style = builder.buildStyle();
            styles.put(key, style);
        }
        return style;
    }
}
