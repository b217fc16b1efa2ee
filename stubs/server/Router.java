// Stand-in for the app's servers (loopback test server): route finding on the data set's roads.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Routes between two WGS84 positions over the data set's road graph, for one routing type and its
 * options. Each end is joined to the nearest usable road (a straight access piece, then along the
 * road); the route is the quickest path by a Dijkstra search over (node, travel mode) states, so
 * the transit types change between walking, taxis, buses and the metro where that is quicker.
 * Alternatives come from searching again with the found route's ways made dearer.
 */
final class Router {
    static final int WALK = 0, BIKE = 1, CAR = 2, TAXI = 3;
    private static final int ROAD = 0, ACCESS = 1, CONNECTOR = 2, BUS = 3, METRO = 4;
    private static final Set<String> MAIN_KINDS = new HashSet<>(Arrays.asList("boulevard", "primary", "bridge"));

    static final class Road {
        int id;
        String name;
        String kind;
        int speed;
        boolean oneway;
        int pano;
        double[][] line;
    }

    /** A directed way between two graph nodes, usable by the modes its type allows. */
    static final class Edge {
        final int from, to, type, transit;
        final Road road;
        final double[][] line;
        final double length;
        final boolean carOk;
        /** For a walk to a stop: the stop's name. */
        String stop;

        Edge(int from, int to, int type, Road road, int transit, double[][] line, boolean carOk) {
            this.from = from;
            this.to = to;
            this.type = type;
            this.road = road;
            this.transit = transit;
            this.line = line;
            this.length = Geo.length(line);
            this.carOk = carOk;
        }
    }

    /** A bus or metro line: its stops as graph nodes with names, and its service interval. */
    static final class Transit {
        String id;
        String title;
        String color;
        boolean metro;
        int headway;
        final List<Integer> stops = new ArrayList<>();
        final List<String> names = new ArrayList<>();
    }

    /** What one request allows: modes, restrictions and penalties. */
    static final class Plan {
        String type;
        int startMode;
        boolean multimodal;
        boolean taxi, bus, metro, sharedTaxi, lessWalking, lessTransfer;
        final List<double[][]> avoid = new ArrayList<>();
        final List<String> restricted = new ArrayList<>();
        final Map<String, String> options = new LinkedHashMap<>();
    }

    private final List<double[]> nodes = new ArrayList<>();
    private final List<Road> roads = new ArrayList<>();
    private final List<Edge> baseEdges = new ArrayList<>();
    private final List<Transit> transits = new ArrayList<>();
    private final int busCount;

    Router() {
        JsonObject data = StandInData.get();
        Map<String, Integer> named = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("nodes").entrySet()) {
            named.put(e.getKey(), nodes.size());
            nodes.add(StandInData.lngLat(e.getValue()));
        }
        for (JsonElement e : data.getAsJsonArray("roads")) {
            JsonObject o = e.getAsJsonObject();
            Road r = new Road();
            r.id = o.get("id").getAsInt();
            r.name = o.get("name").getAsString();
            r.kind = o.get("kind").getAsString();
            r.speed = o.get("speed").getAsInt();
            r.oneway = o.has("oneway") && o.get("oneway").getAsBoolean();
            r.pano = o.get("pano").getAsInt();
            JsonArray via = o.getAsJsonArray("via");
            r.line = new double[via.size()][];
            for (int i = 0; i < via.size(); i++) {
                int a = named.get(via.get(i).getAsString());
                r.line[i] = nodes.get(a);
                if (i > 0) {
                    int prev = named.get(via.get(i - 1).getAsString());
                    boolean car = !"footway".equals(r.kind);
                    baseEdges.add(new Edge(prev, a, ROAD, r, -1, new double[][]{nodes.get(prev), nodes.get(a)}, car));
                    baseEdges.add(new Edge(a, prev, ROAD, r, -1, new double[][]{nodes.get(a), nodes.get(prev)}, car && !r.oneway));
                }
            }
            roads.add(r);
        }
        for (JsonElement e : data.getAsJsonArray("busLines")) {
            JsonObject o = e.getAsJsonObject();
            Transit t = transit(o, false);
            for (JsonElement s : o.getAsJsonArray("stops")) {
                t.stops.add(named.get(s.getAsJsonArray().get(0).getAsString()));
                t.names.add(s.getAsJsonArray().get(1).getAsString());
            }
            transits.add(t);
        }
        busCount = transits.size();
        for (JsonElement e : data.getAsJsonArray("metroLines")) {
            JsonObject o = e.getAsJsonObject();
            Transit t = transit(o, true);
            for (JsonElement s : o.getAsJsonArray("stations")) {
                JsonArray a = s.getAsJsonArray();
                double[] pos = {a.get(1).getAsDouble(), a.get(2).getAsDouble()};
                int station = nodes.size();
                nodes.add(pos);
                int near = nearestNode(pos);
                double[][] line = {pos, nodes.get(near)};
                baseEdges.add(new Edge(station, near, CONNECTOR, null, -1, line, false));
                baseEdges.add(new Edge(near, station, CONNECTOR, null, -1, new double[][]{line[1], line[0]}, false));
                baseEdges.get(baseEdges.size() - 1).stop = a.get(0).getAsString();
                t.stops.add(station);
                t.names.add(a.get(0).getAsString());
            }
            transits.add(t);
        }
        // Ride ways between consecutive stops, both directions: buses follow the car roads, the
        // metro runs straight.
        for (int ti = 0; ti < transits.size(); ti++) {
            Transit t = transits.get(ti);
            for (int i = 0; i + 1 < t.stops.size(); i++) {
                int a = t.stops.get(i), b = t.stops.get(i + 1);
                double[][] there = t.metro ? new double[][]{nodes.get(a), nodes.get(b)} : drive(a, b);
                double[][] back = t.metro ? new double[][]{nodes.get(b), nodes.get(a)} : drive(b, a);
                baseEdges.add(new Edge(a, b, t.metro ? METRO : BUS, null, ti, there, false));
                baseEdges.add(new Edge(b, a, t.metro ? METRO : BUS, null, ti, back, false));
            }
        }
    }

    private static Transit transit(JsonObject o, boolean metro) {
        Transit t = new Transit();
        t.id = o.get("id").getAsString();
        t.title = o.get("title").getAsString();
        t.headway = o.get("headway").getAsInt();
        t.color = o.get("color").getAsString();
        t.metro = metro;
        return t;
    }

    List<Road> roads() {
        return roads;
    }

    // ---- request ----

    /**
     * The routing answer for method (getCarRoute, ...) and the form: origin p1, destination p2,
     * the type's options as "1"/"0". Layout as app.routing.model.data.RoutingHelper.parse reads it:
     * {"navigable", "routes": [{"distance", "duration", "prices", "steps": [...]}]} plus what was
     * asked (type, options, origin, destination) and the zones that could not be kept out of.
     */
    JsonObject route(String method, Map<String, String> f) {
        double[] from = {Community.doubleField(f, "p1[lng]"), Community.doubleField(f, "p1[lat]")};
        double[] to = {Community.doubleField(f, "p2[lng]"), Community.doubleField(f, "p2[lat]")};
        if (Math.abs(from[0]) > 180 || Math.abs(from[1]) > 90 || Math.abs(to[0]) > 180 || Math.abs(to[1]) > 90) {
            throw new StandInServer.HttpError(400, "p1/p2 must be WGS84 degrees");
        }
        Plan plan = plan(method, f, from, to);
        JsonObject data = new JsonObject();
        data.addProperty("type", plan.type);
        data.addProperty("navigable", plan.startMode == CAR);
        JsonObject options = new JsonObject();
        plan.options.forEach(options::addProperty);
        data.add("options", options);
        JsonArray restricted = new JsonArray();
        plan.restricted.forEach(restricted::add);
        data.add("restricted", restricted);
        data.add("origin", point(from));
        data.add("destination", point(to));
        JsonArray routes = new JsonArray();
        double far = 40000;
        if (Geo.distance(from, nodes.get(0)) > far || Geo.distance(to, nodes.get(0)) > far) {
            data.add("routes", routes);
            data.addProperty("message", "مبدا یا مقصد بیرون از محدوده نقشه است.");
            return data;
        }
        List<List<Step>> found = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Map<Edge, Double> penalty = new HashMap<>();
        for (int attempt = 0; attempt < 3; attempt++) {
            List<Step> steps = search(plan, from, to, penalty);
            if (steps == null) break;
            if (seen.add(signature(steps))) found.add(steps);
            for (Step s : steps) {
                if (s.edge != null && s.edge.type != ACCESS) {
                    penalty.merge(s.edge.road != null ? roadKey(s.edge) : s.edge, 1.8, (a, b) -> a * b);
                }
            }
        }
        // hybrid: also the best trip without each allowed means of travel in turn
        for (String drop : plan.type.equals("hybrid") ? new String[]{"taxi", "bus", "metro"} : new String[0]) {
            boolean was = drop.equals("taxi") ? plan.taxi : drop.equals("bus") ? plan.bus : plan.metro;
            if (!was) continue;
            setMeans(plan, drop, false);
            List<Step> steps = search(plan, from, to, new HashMap<>());
            setMeans(plan, drop, true);
            if (steps != null && seen.add(signature(steps))) found.add(steps);
        }
        found.sort((a, b) -> Double.compare(seconds(a), seconds(b)));
        for (List<Step> steps : found.subList(0, Math.min(3, found.size()))) {
            routes.add(describe(plan, steps, from, to));
        }
        data.add("routes", routes);
        return data;
    }

    private Plan plan(String method, Map<String, String> f, double[] from, double[] to) {
        Plan p = new Plan();
        switch (method) {
            case "getCarRoute":
                p.type = "car";
                p.startMode = CAR;
                zone(p, f, "traffic_zone", from, to);
                zone(p, f, "odd_even", from, to);
                break;
            case "getWalkRoute":
                p.type = "walk";
                p.startMode = WALK;
                break;
            case "getBicycleRoute":
                p.type = "bike";
                p.startMode = BIKE;
                break;
            case "getTaxiRoute":
                p.type = "taxi";
                p.sharedTaxi = flag(p, f, "shared_taxi");
                p.multimodal = p.sharedTaxi;
                p.taxi = p.sharedTaxi;
                p.startMode = p.sharedTaxi ? WALK : TAXI;
                break;
            case "getBusRoute":
                p.type = "bus";
                p.multimodal = true;
                p.bus = true;
                p.lessWalking = flag(p, f, "less_walking");
                p.lessTransfer = flag(p, f, "less_transfer");
                p.startMode = WALK;
                break;
            case "getHybridRoute":
                p.type = "hybrid";
                p.multimodal = true;
                p.bus = flag(p, f, "use_bus");
                p.taxi = flag(p, f, "use_taxi");
                p.metro = flag(p, f, "use_metro");
                p.startMode = WALK;
                break;
            default:
                throw new StandInServer.HttpError(404, "unknown routing method " + method);
        }
        return p;
    }

    private static void setMeans(Plan p, String means, boolean on) {
        if (means.equals("taxi")) p.taxi = on;
        else if (means.equals("bus")) p.bus = on;
        else p.metro = on;
    }

    private static boolean flag(Plan p, Map<String, String> f, String name) {
        String v = f.getOrDefault(name, "0").trim();
        p.options.put(name, v);
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    /** A car option on = keep out of that zone, unless an end lies inside it (then it is noted). */
    private static void zone(Plan p, Map<String, String> f, String name, double[] from, double[] to) {
        if (!flag(p, f, name)) return;
        double[][] ring = StandInData.ring(StandInData.obj("zones").getAsJsonArray(name));
        if (Geo.inPolygon(from, ring) || Geo.inPolygon(to, ring)) {
            p.restricted.add(name);
        } else {
            p.avoid.add(ring);
        }
    }

    // ---- search ----

    /** One move of a found route: along an edge in a mode, or a change of mode at a node (edge null). */
    static final class Step {
        final int node, mode;
        final Edge edge;
        final double seconds;

        Step(int node, int mode, Edge edge, double seconds) {
            this.node = node;
            this.mode = mode;
            this.edge = edge;
            this.seconds = seconds;
        }
    }

    private List<Step> search(Plan plan, double[] from, double[] to, Map<Edge, Double> penalty) {
        List<double[]> pos = new ArrayList<>(nodes);
        List<Edge> edges = new ArrayList<>(baseEdges);
        boolean driveEnds = !plan.multimodal && (plan.startMode == CAR || plan.startMode == TAXI);
        double[] snapFrom = new double[2], snapTo = new double[2];
        Edge[] segFrom = new Edge[1], segTo = new Edge[1];
        int origin = attach(plan, from, pos, edges, true, driveEnds, segFrom, snapFrom);
        int target = attach(plan, to, pos, edges, false, driveEnds, segTo, snapTo);
        if (origin < 0 || target < 0) return null;
        if (segFrom[0] == segTo[0]) {
            // both ends on one segment: the piece between them, in the directions cars may use it
            Edge seg = segFrom[0];
            int a = (int) snapFrom[1], b = (int) snapTo[1];
            boolean forward = snapFrom[0] <= snapTo[0];
            boolean carAB = false, carBA = false;
            for (Edge e : baseEdges) {
                if (e.type == ROAD && e.from == seg.from && e.to == seg.to) carAB = e.carOk;
                if (e.type == ROAD && e.from == seg.to && e.to == seg.from) carBA = e.carOk;
            }
            double[][] line = {pos.get(a), pos.get(b)};
            edges.add(new Edge(a, b, ROAD, seg.road, -1, line, forward ? carAB : carBA));
        }
        if (plan.multimodal) {
            // a short straight walk between an end and the stops and stations near it
            double reach = StandInData.obj("waits").get("stopWalk").getAsDouble();
            for (Transit t : transits) {
                if (t.metro ? !plan.metro : !plan.bus) continue;
                for (int i = 0; i < t.stops.size(); i++) {
                    int stop = t.stops.get(i);
                    double[] at = pos.get(stop);
                    if (Geo.distance(from, at) <= reach) {
                        edges.add(new Edge(origin, stop, CONNECTOR, null, -1, new double[][]{from, at}, false));
                        edges.get(edges.size() - 1).stop = t.names.get(i);
                    }
                    if (Geo.distance(at, to) <= reach) edges.add(new Edge(stop, target, CONNECTOR, null, -1, new double[][]{at, to}, false));
                }
            }
        }
        int modes = 4 + transits.size();
        List<List<Edge>> out = new ArrayList<>();
        for (int i = 0; i < pos.size(); i++) out.add(new ArrayList<>());
        for (Edge e : edges) out.get(e.from).add(e);
        Map<Integer, Set<Integer>> stopsAt = new HashMap<>();
        for (int ti = 0; ti < transits.size(); ti++) {
            for (int s : transits.get(ti).stops) stopsAt.computeIfAbsent(s, k -> new HashSet<>()).add(ti);
        }
        double[] cost = new double[pos.size() * modes];
        Arrays.fill(cost, Double.MAX_VALUE);
        Step[] how = new Step[cost.length];
        int[] prev = new int[cost.length];
        PriorityQueue<double[]> queue = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
        int start = origin * modes + plan.startMode;
        cost[start] = 0;
        prev[start] = -1;
        queue.add(new double[]{0, start});
        int end = -1;
        while (!queue.isEmpty()) {
            double[] top = queue.poll();
            int state = (int) top[1];
            if (top[0] > cost[state]) continue;
            int node = state / modes, mode = state % modes;
            if (node == target && (mode <= TAXI)) {
                end = state;
                break;
            }
            for (Edge e : out.get(node)) {
                double t = seconds(plan, e, mode);
                if (t < 0) continue;
                double c = t * (mode == WALK && plan.lessWalking ? StandInData.obj("waits").get("walkPenalty").getAsDouble() : 1);
                Double extra = penalty.get(e.road != null ? roadKey(e) : e);
                c *= extra == null ? 1 : extra;
                relax(queue, cost, how, prev, state, e.to * modes + mode, top[0] + c, new Step(e.to, mode, e, t));
            }
            if (!plan.multimodal) continue;
            // mode changes at this node
            JsonObject waits = StandInData.obj("waits");
            if (mode == WALK) {
                if (plan.taxi) {
                    double w = waits.get("taxi").getAsDouble();
                    relax(queue, cost, how, prev, state, node * modes + TAXI, top[0] + w + 60, new Step(node, TAXI, null, w));
                }
                for (int ti : stopsAt.getOrDefault(node, new HashSet<>())) {
                    Transit tr = transits.get(ti);
                    if (tr.metro ? !plan.metro : !plan.bus) continue;
                    double w = tr.headway / 2.0;
                    double board = plan.lessTransfer ? waits.get("transferPenalty").getAsDouble() : 60;
                    relax(queue, cost, how, prev, state, node * modes + 4 + ti, top[0] + w + board, new Step(node, 4 + ti, null, w));
                }
            } else if (mode == TAXI || mode >= 4) {
                relax(queue, cost, how, prev, state, node * modes + WALK, top[0], new Step(node, WALK, null, 0));
            }
        }
        if (end < 0) return null;
        List<Step> steps = new ArrayList<>();
        for (int s = end; prev[s] != -1; s = prev[s]) steps.add(0, how[s]);
        steps.add(0, new Step(origin, plan.startMode, null, 0));
        return steps;
    }

    private static void relax(PriorityQueue<double[]> queue, double[] cost, Step[] how, int[] prev, int from, int to, double c, Step step) {
        if (c < cost[to]) {
            cost[to] = c;
            how[to] = step;
            prev[to] = from;
            queue.add(new double[]{c, to});
        }
    }

    /** Seconds to travel e in mode, or -1 when the mode may not use it. */
    private double seconds(Plan plan, Edge e, int mode) {
        JsonObject speeds = StandInData.obj("speeds");
        switch (e.type) {
            case BUS:
            case METRO: {
                if (mode != 4 + e.transit) return -1;
                double kmh = speeds.get(e.type == BUS ? "bus" : "metro").getAsDouble();
                return e.length / (kmh / 3.6) + StandInData.obj("waits").get("busDwell").getAsDouble();
            }
            case CONNECTOR:
                return mode == WALK ? e.length / (speeds.get("walk").getAsDouble() / 3.6) : -1;
            case ACCESS:
                if (mode == WALK) return e.length / (speeds.get("walk").getAsDouble() / 3.6);
                if (mode == BIKE) return e.length / (speeds.get("bike").getAsDouble() / 3.6);
                if ((mode == CAR || mode == TAXI) && !plan.multimodal) return e.length / (speeds.get("access").getAsDouble() / 3.6);
                return -1;
            default:
                if (mode == WALK) return e.length / (speeds.get("walk").getAsDouble() / 3.6);
                if (mode == BIKE) return e.length / (speeds.get("bike").getAsDouble() / 3.6);
                if (mode == CAR || mode == TAXI) {
                    if (!e.carOk) return -1;
                    if (plan.sharedTaxi && !MAIN_KINDS.contains(e.road.kind)) return -1;
                    double[] mid = Geo.along(e.line, e.length / 2);
                    for (double[][] ring : plan.avoid) {
                        if (Geo.inPolygon(mid, ring)) return -1;
                    }
                    return e.length / (e.road.speed * trafficFactor(e.road.kind) / 3.6);
                }
                return -1;
        }
    }

    /** Speed share left by traffic now (Tehran time): rush hours slow main roads most. */
    static double trafficFactor(String kind) {
        JsonObject traffic = StandInData.obj("traffic");
        int hour = LocalTime.now(ZoneId.of("Asia/Tehran")).getHour();
        String period = inHours(traffic.getAsJsonArray("rush"), hour) ? "rush" : inHours(traffic.getAsJsonArray("night"), hour) ? "night" : "day";
        double base = traffic.getAsJsonObject("factor").get(period).getAsDouble();
        double sensitivity = StandInData.obj("kinds").getAsJsonObject(kind).get("sensitivity").getAsDouble();
        return Math.max(0.2, 1 - (1 - base) * sensitivity);
    }

    private static boolean inHours(JsonArray spans, int hour) {
        for (JsonElement s : spans) {
            if (hour >= s.getAsJsonArray().get(0).getAsInt() && hour < s.getAsJsonArray().get(1).getAsInt()) return true;
        }
        return false;
    }

    /**
     * Adds an end: the position itself, its nearest point on a usable road segment, the access
     * piece between them and the two pieces of the segment. Returns the end's node; segment and
     * snapped get the segment used and {fraction along it, snapped node}.
     */
    private int attach(Plan plan, double[] p, List<double[]> pos, List<Edge> edges, boolean origin, boolean drive,
                       Edge[] segment, double[] snapped) {
        Edge best = null;
        double[] snap = null;
        for (Edge e : baseEdges) {
            if (e.type != ROAD || e.from > e.to && hasTwin(e)) continue;
            if (drive && !e.carOk && !hasCarTwin(e)) continue;
            if (plan.sharedTaxi && !MAIN_KINDS.contains(e.road.kind)) continue;
            double[] q = Geo.nearestOnSegment(p, e.line[0], e.line[1]);
            if (snap == null || q[2] < snap[2]) {
                snap = q;
                best = e;
            }
        }
        if (best == null) return -1;
        int end = pos.size();
        pos.add(p);
        int s = pos.size();
        segment[0] = best;
        snapped[0] = snap[3];
        snapped[1] = s;
        double[] q = {snap[0], snap[1]};
        pos.add(q);
        edges.add(origin ? new Edge(end, s, ACCESS, null, -1, new double[][]{p, q}, false)
                : new Edge(s, end, ACCESS, null, -1, new double[][]{q, p}, false));
        // both directions of the segment, split at the snapped point
        for (Edge e : new ArrayList<>(edges)) {
            if (e.type != ROAD || e.road != best.road || !sameSegment(e, best)) continue;
            double[] a = pos.get(e.from), b = pos.get(e.to);
            edges.add(new Edge(e.from, s, ROAD, e.road, -1, new double[][]{a, q}, e.carOk));
            edges.add(new Edge(s, e.to, ROAD, e.road, -1, new double[][]{q, b}, e.carOk));
        }
        return end;
    }

    private boolean hasTwin(Edge e) {
        for (Edge o : baseEdges) {
            if (o.type == ROAD && o.from == e.to && o.to == e.from) return true;
        }
        return false;
    }

    private boolean hasCarTwin(Edge e) {
        for (Edge o : baseEdges) {
            if (o.type == ROAD && o.from == e.to && o.to == e.from && o.carOk) return true;
        }
        return false;
    }

    private static boolean sameSegment(Edge e, Edge f) {
        return e.line[0] == f.line[0] && e.line[e.line.length - 1] == f.line[f.line.length - 1]
                || e.line[0] == f.line[f.line.length - 1] && e.line[e.line.length - 1] == f.line[0];
    }

    /** Both directions and split pieces of a road share one penalty key (the road's first edge). */
    private Edge roadKey(Edge e) {
        for (Edge o : baseEdges) {
            if (o.road == e.road) return o;
        }
        return e;
    }

    private int nearestNode(double[] p) {
        int best = 0;
        for (int i = 0; i < nodes.size(); i++) {
            if (Geo.distance(p, nodes.get(i)) < Geo.distance(p, nodes.get(best))) best = i;
        }
        return best;
    }

    /** The shortest car line between two nodes of the static graph (for bus rides). */
    private double[][] drive(int a, int b) {
        double[] dist = new double[nodes.size()];
        Edge[] via = new Edge[nodes.size()];
        Arrays.fill(dist, Double.MAX_VALUE);
        dist[a] = 0;
        PriorityQueue<double[]> q = new PriorityQueue<>((x, y) -> Double.compare(x[0], y[0]));
        q.add(new double[]{0, a});
        while (!q.isEmpty()) {
            double[] top = q.poll();
            int n = (int) top[1];
            if (top[0] > dist[n]) continue;
            for (Edge e : baseEdges) {
                if (e.from == n && e.type == ROAD && e.carOk && top[0] + e.length < dist[e.to]) {
                    dist[e.to] = top[0] + e.length;
                    via[e.to] = e;
                    q.add(new double[]{dist[e.to], e.to});
                }
            }
        }
        List<double[]> line = new ArrayList<>();
        line.add(nodes.get(b));
        for (int n = b; n != a && via[n] != null; n = via[n].from) line.add(0, nodes.get(via[n].from));
        return line.toArray(new double[0][]);
    }

    // ---- answer ----

    private static String signature(List<Step> steps) {
        StringBuilder sb = new StringBuilder();
        for (Step s : steps) {
            if (s.edge != null && s.edge.type != ACCESS) {
                sb.append(s.mode).append(':').append(s.edge.road != null ? "r" + s.edge.road.id : "t" + s.edge.transit).append(' ');
            }
        }
        return sb.toString().replaceAll("(\\S+ )\\1+", "$1");
    }

    private static double seconds(List<Step> steps) {
        double sum = 0;
        for (Step s : steps) sum += s.seconds;
        return sum;
    }

    /**
     * A found route as the app's routing answer: totals, route prices ("before-after" labels)
     * and steps: one per turn of a road leg, one per bus or metro ride, and the end.
     */
    private JsonObject describe(Plan plan, List<Step> steps, double[] from, double[] to) {
        List<List<Step>> legs = new ArrayList<>();
        List<Double> waits = new ArrayList<>();
        double pendingWait = 0;
        for (int i = 1; i < steps.size(); i++) {
            Step s = steps.get(i);
            if (s.edge == null) {
                pendingWait += s.seconds;
                continue;
            }
            if (legs.isEmpty() || legs.get(legs.size() - 1).get(0).mode != s.mode) {
                legs.add(new ArrayList<>());
                waits.add(pendingWait);
                pendingWait = 0;
            }
            legs.get(legs.size() - 1).add(s);
        }
        JsonArray out = new JsonArray();
        JsonArray prices = new JsonArray();
        double distance = 0, duration = 0;
        Set<String> via = new java.util.LinkedHashSet<>();
        List<double[]> all = new ArrayList<>();
        String lastKind = kind(plan.startMode);
        for (int k = 0; k < legs.size(); k++) {
            List<Step> leg = legs.get(k);
            int mode = leg.get(0).mode;
            lastKind = kind(mode);
            long fare = mode >= 4 ? transitStep(leg, waits.get(k), out) : roadSteps(plan, leg, waits.get(k), k == 0, out);
            for (Step s : leg) {
                distance += s.edge.length;
                duration += s.seconds;
                if (s.edge.road != null) via.add(s.edge.road.name);
                all.addAll(Arrays.asList(s.edge.line));
            }
            duration += waits.get(k);
            if (fare > 0) {
                prices.add(price("کرایه-" + (mode >= 4 ? transits.get(mode - 4).title : plan.sharedTaxi ? "تاکسی خطی" : "تاکسی"), fare));
            }
        }
        JsonObject fares = StandInData.obj("fares");
        if (plan.startMode == CAR) {
            long round = fares.get("round").getAsLong();
            long fuel = Math.round(distance / 1000 * fares.get("fuelPerKm").getAsDouble() / round) * round;
            prices.add(price("هزینه-سوخت", Math.max(round, fuel)));
            JsonObject zoneFees = fares.getAsJsonObject("zoneFee");
            for (Map.Entry<String, JsonElement> zone : StandInData.obj("zones").entrySet()) {
                double[][] ring = StandInData.ring(zone.getValue().getAsJsonArray());
                for (double[] p : all) {
                    if (Geo.inPolygon(p, ring)) {
                        prices.add(price("عوارض-" + zoneFees.getAsJsonObject(zone.getKey()).get("title").getAsString(),
                                zoneFees.getAsJsonObject(zone.getKey()).get("amount").getAsLong()));
                        break;
                    }
                }
            }
        }
        JsonObject end = step(lastKind, "end", "", "به مقصد رسیدید", 0, 0);
        JsonArray last = new JsonArray();
        last.add(pair(to));
        end.add("points", last);
        out.add(end);
        JsonObject route = new JsonObject();
        route.addProperty("distance", Math.round(distance));
        route.addProperty("duration", Math.round(duration));
        route.addProperty("summary", via.isEmpty() ? "" : "از " + String.join("، ", new ArrayList<>(via).subList(0, Math.min(2, via.size()))));
        route.add("prices", prices);
        route.add("steps", out);
        return route;
    }

    private static String kind(int mode) {
        return mode == WALK ? "walk" : mode == BIKE ? "bike" : mode == CAR ? "drive" : mode == TAXI ? "taxi" : "transit";
    }

    /** One ride on a bus or metro line, from the boarding stop to the alighting stop; returns the fare. */
    private long transitStep(List<Step> leg, double wait, JsonArray out) {
        Transit t = transits.get(leg.get(0).mode - 4);
        int a = t.stops.indexOf(leg.get(0).edge.from), b = t.stops.indexOf(leg.get(leg.size() - 1).edge.to);
        double length = 0, seconds = 0;
        JsonArray points = new JsonArray();
        JsonArray stops = new JsonArray();
        for (Step s : leg) {
            length += s.edge.length;
            seconds += s.seconds;
            for (double[] p : s.edge.line) {
                if (points.size() == 0 || !points.get(points.size() - 1).equals(pair(p))) points.add(pair(p));
            }
            stops.add(pair(nodes.get(s.edge.to)));
        }
        String title = (t.metro ? "در ایستگاه مترو " : "در ایستگاه ") + t.names.get(a) + " سوار <b>" + t.title + "</b> شوید و پس از "
                + Math.abs(b - a) + " ایستگاه در " + t.names.get(b) + " پیاده شوید";
        JsonObject step = step(t.metro ? "metro" : "bus", "", t.title, title, length, seconds);
        step.addProperty("wait", Math.round(wait / 60));
        step.addProperty("line", t.id);
        step.addProperty("color", t.color);
        step.add("points", points);
        step.add("stops", stops);
        long fare = StandInData.obj("fares").get(t.metro ? "metro" : "bus").getAsLong();
        JsonArray prices = new JsonArray();
        JsonObject p = new JsonObject();
        p.addProperty("title", "کرایه " + t.title);
        p.addProperty("amount", String.valueOf(fare));
        prices.add(p);
        step.add("prices", prices);
        out.add(step);
        return fare;
    }

    /**
     * The steps of a leg on roads: a new step wherever the way changes, with the turn made there
     * (the first step of the route is "start"; a later leg's first step has no manoeuvre, so its
     * icon shows the means of travel). Returns the leg's fare (taxis).
     */
    private long roadSteps(Plan plan, List<Step> leg, double wait, boolean first, JsonArray out) {
        int mode = leg.get(0).mode;
        String kind = kind(mode);
        String verb = mode == WALK ? "پیاده" : mode == BIKE ? "با دوچرخه" : mode == TAXI && plan.multimodal ? "با تاکسی" : "";
        List<List<Step>> groups = new ArrayList<>();
        List<String[]> heads = new ArrayList<>();
        Edge prev = null;
        for (Step s : leg) {
            Edge e = s.edge;
            String name = e.road != null ? e.road.name : e.stop != null ? "ایستگاه " + e.stop : "";
            String prep = e.stop != null ? " به سوی " : " در ";
            boolean changed = (prev == null || prev.road != e.road || prev.type != e.type) && !(prev != null && e.type == ACCESS);
            boolean unnamedStart = prev != null && prev.type == ACCESS && groups.size() == 1 && heads.get(0)[1].isEmpty();
            if (changed && !unnamedStart) {
                String maneuver, text;
                if (prev == null) {
                    maneuver = first ? "start" : "";
                    text = (first ? "حرکت کنید" : verb.isEmpty() ? "ادامه دهید" : verb + " ادامه دهید") + (name.isEmpty() ? "" : prep + "<b>" + name + "</b>");
                } else {
                    double turn = Geo.turn(Geo.bearing(prev.line[prev.line.length - 2], prev.line[prev.line.length - 1]),
                            Geo.bearing(e.line[0], e.line[1]));
                    double a = Math.abs(turn);
                    String side = turn > 0 ? "right" : "left", sideText = turn > 0 ? "راست" : "چپ";
                    maneuver = a < 20 ? "straight" : a < 60 ? "slight_" + side : a < 135 ? side : a < 170 ? "sharp_" + side : "uturn";
                    text = (a < 20 ? "مستقیم بروید" : a < 60 ? "کمی به " + sideText + " بروید" : a < 135 ? "به " + sideText + " بپیچید"
                            : a < 170 ? "تند به " + sideText + " بپیچید" : "دور بزنید") + (name.isEmpty() ? "" : " و وارد <b>" + name + "</b> شوید");
                }
                groups.add(new ArrayList<>());
                heads.add(new String[]{maneuver, name, text});
            } else if (changed) {
                heads.get(0)[1] = name;
                heads.get(0)[2] = heads.get(0)[2] + prep + "<b>" + name + "</b>";
            }
            groups.get(groups.size() - 1).add(s);
            prev = e;
        }
        long fare = 0;
        if (mode == TAXI) {
            JsonObject fares = StandInData.obj("fares");
            double length = 0, seconds = 0;
            for (Step s : leg) {
                length += s.edge.length;
                seconds += s.seconds;
            }
            double amount = fares.get("taxiBase").getAsDouble() + fares.get("taxiPerKm").getAsDouble() * length / 1000
                    + fares.get("taxiPerMinute").getAsDouble() * seconds / 60;
            if (plan.sharedTaxi) amount *= fares.get("sharedFactor").getAsDouble();
            long round = fares.get("round").getAsLong();
            fare = Math.max(round, Math.round(amount / round) * round);
        }
        JsonArray cameras = StandInData.arr("cameras");
        for (int g = 0; g < groups.size(); g++) {
            double length = 0, seconds = 0;
            int maxSpeed = 0;
            JsonArray points = new JsonArray();
            JsonArray seen = new JsonArray();
            for (Step s : groups.get(g)) {
                length += s.edge.length;
                seconds += s.seconds;
                if (s.edge.road != null && (mode == CAR || mode == TAXI)) maxSpeed = Math.max(maxSpeed, s.edge.road.speed);
                for (double[] p : s.edge.line) {
                    if (points.size() == 0 || !points.get(points.size() - 1).equals(pair(p))) points.add(pair(p));
                }
                if (mode == CAR || mode == TAXI) {
                    for (JsonElement c : cameras) {
                        double[] at = StandInData.lngLat(c);
                        if (Geo.distanceToLine(at, s.edge.line) < 20 && !seen.contains(pair(at))) seen.add(pair(at));
                    }
                }
            }
            String[] head = heads.get(g);
            JsonObject step = step(kind, head[0], head[1], head[2], length, seconds);
            if (maxSpeed > 0) step.addProperty("max_speed", maxSpeed);
            step.add("points", points);
            if (seen.size() > 0) step.add("cameras", seen);
            if (g == 0 && wait > 0) step.addProperty("wait", Math.round(wait / 60));
            if (g == 0 && fare > 0) {
                JsonArray prices = new JsonArray();
                JsonObject p = new JsonObject();
                p.addProperty("title", plan.sharedTaxi ? "کرایه تاکسی خطی" : "کرایه تاکسی");
                p.addProperty("amount", String.valueOf(fare));
                prices.add(p);
                step.add("prices", prices);
            }
            out.add(step);
        }
        return fare;
    }

    private static JsonObject step(String type, String maneuver, String name, String title, double distance, double seconds) {
        JsonObject step = new JsonObject();
        step.addProperty("type", type);
        step.addProperty("maneuver", maneuver);
        step.addProperty("name", name);
        step.addProperty("title", title);
        step.addProperty("distance", Math.round(distance));
        step.addProperty("duration", Math.round(seconds));
        return step;
    }

    private static JsonObject price(String label, long amount) {
        JsonObject o = new JsonObject();
        o.addProperty("label", label);
        o.addProperty("amount", String.valueOf(amount));
        return o;
    }

    private static JsonObject point(double[] p) {
        JsonObject o = new JsonObject();
        o.addProperty("lng", p[0]);
        o.addProperty("lat", p[1]);
        return o;
    }

    private static JsonArray pair(double[] p) {
        JsonArray a = new JsonArray();
        a.add(Math.round(p[0] * 1e6) / 1e6);
        a.add(Math.round(p[1] * 1e6) / 1e6);
        return a;
    }
}
