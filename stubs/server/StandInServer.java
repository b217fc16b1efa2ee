// Stand-in for the app's servers: a small working HTTP server on loopback that answers every path
// the app calls, computed from the request and its own small data set (StandInData).
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's server, stood in for on 127.0.0.1. Paths (relative to the app's base URL):
 * <ul>
 * <li>POST api (form: module, method, resName, ...): contactus, feedback, historyLog, ping,
 * userInfo, registerPushToken (ZurichMobileV10), leaderBoard (LeaderBoard), followings /
 * followers (WhereIs), reportLocation / addTravels (OdMatrix), getCarRoute / getWalkRoute /
 * getBicycleRoute / getBusRoute / getTaxiRoute / getHybridRoute (NativeV6); answer
 * {resName: {"data": ...}}, for routes {resName: {"routes": ...}}</li>
 * <li>GET layers/dynamic; POST whereis/{request, location, unfollow, follow, send-location,
 * response}; GET whereis/players</li>
 * <li>GET reports/points, reports/roads, points/nearby, documents/{id}, overlay/{key}</li>
 * <li>POST panorama/GetPanoDataInLayers; GET panorama/PanoSphereProvider.ashx</li>
 * <li>GET tiles/{key}/{z}/{x}/{y}.png, icons/{key}.png, users/{id}/avatar,
 * app/Image/{id}/getImage (= images/{id})</li>
 * </ul>
 * {@link #start(int)} sets the system property app.server.port, which the app's base URL uses.
 */
public final class StandInServer {
    public static final String PORT_PROPERTY = "app.server.port";
    public static final int DEFAULT_PORT = 8765;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Set<String> ROUTE_METHODS = new HashSet<>(Arrays.asList(
            "getCarRoute", "getWalkRoute", "getBicycleRoute", "getBusRoute", "getTaxiRoute", "getHybridRoute"));

    /** An answer with an HTTP status other than 200, raised while handling a request. */
    static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A parsed request: path without the leading "/", query and form fields, body, own base URL. */
    static final class Request {
        String method;
        String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> fields = new LinkedHashMap<>();
        String body;
        String base;
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(JsonElement json) {
            return new Reply(200, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        static Reply png(java.awt.image.BufferedImage image) {
            return new Reply(200, "image/png", Pictures.png(image));
        }

        static Reply status(int status) {
            return new Reply(status, "text/plain; charset=utf-8", new byte[0]);
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final int port;
    private final Community community = new Community();
    private final Router router = new Router();
    private volatile boolean verbose;

    private StandInServer(HttpServer http, ExecutorService pool) {
        this.http = http;
        this.pool = pool;
        this.port = http.getAddress().getPort();
    }

    /**
     * Starts the server on 127.0.0.1:port (0 = any free port) and sets the system property
     * app.server.port to the bound port.
     */
    public static StandInServer start(int port) {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot listen on 127.0.0.1:" + port, e);
        }
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        StandInServer server = new StandInServer(http, pool);
        http.createContext("/", server::exchange);
        http.setExecutor(pool);
        http.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.port));
        return server;
    }

    public int getPort() {
        return port;
    }

    /** Stops answering; clears app.server.port when it still names this server. */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        if (String.valueOf(port).equals(System.getProperty(PORT_PROPERTY))) {
            System.clearProperty(PORT_PROPERTY);
        }
    }

    /** Runs the server for manual use: port from the first argument, else 8765; logs each request. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StandInServer server = start(port);
        server.verbose = true;
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in app server on http://127.0.0.1:" + server.getPort() + "/");
        new CountDownLatch(1).await();
    }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        Request req = null;
        try {
            req = read(ex);
            reply = handle(req);
        } catch (HttpError e) {
            reply = error(e.status, e.getMessage());
        } catch (RuntimeException e) {
            reply = error(500, e.toString());
        }
        if (verbose) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status
                    + (req != null && !req.fields.isEmpty() ? " " + req.fields : ""));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("error", message);
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private Request read(HttpExchange ex) throws IOException {
        Request req = new Request();
        req.method = ex.getRequestMethod().toUpperCase();
        String path = ex.getRequestURI().getPath();
        req.path = path.startsWith("/") ? path.substring(1) : path;
        parse(ex.getRequestURI().getRawQuery(), req.query);
        try (InputStream in = ex.getRequestBody()) {
            req.body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        req.fields.putAll(req.query);
        if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            parse(req.body, req.fields);
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        req.base = "http://" + (host != null ? host : "127.0.0.1:" + port) + "/";
        return req;
    }

    private static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(key, value);
        }
    }

    private static void need(Request req, String method) {
        if (!req.method.equals(method)) {
            throw new HttpError(405, req.method + " not allowed on /" + req.path + ", use " + method);
        }
    }

    private Reply handle(Request req) {
        String[] parts = req.path.split("/");
        switch (req.path) {
            case "api":
                need(req, "POST");
                return api(req);
            case "layers/dynamic":
                need(req, "GET");
                return Reply.json(dynamicLayers());
            case "whereis/request":
                need(req, "POST");
                return Reply.status(community.request(req.fields));
            case "whereis/location":
                need(req, "POST");
                return Reply.status(community.askLocation(req.fields));
            case "whereis/unfollow":
                need(req, "POST");
                return Reply.status(community.unfollow(req.fields));
            case "whereis/follow":
                need(req, "POST");
                return Reply.status(community.follow(req.fields));
            case "whereis/send-location":
                need(req, "POST");
                return Reply.status(community.sendLocation(req.fields));
            case "whereis/response":
                need(req, "POST");
                return Reply.status(community.respond(req.fields));
            case "whereis/players":
                need(req, "GET");
                return Reply.json(community.list(req.fields));
            case "reports/points":
                need(req, "GET");
                return Reply.json(reports(req.fields, false));
            case "reports/roads":
                need(req, "GET");
                return Reply.json(reports(req.fields, true));
            case "points/nearby":
                need(req, "GET");
                return Reply.json(nearby(req.fields));
            case "panorama/GetPanoDataInLayers":
                need(req, "POST");
                return Reply.json(panorama(req));
            case "panorama/PanoSphereProvider.ashx":
                need(req, "GET");
                return Reply.png(panoramaPicture(req.query));
            default:
                break;
        }
        need(req, "GET");
        if (parts.length == 2 && parts[0].equals("documents")) {
            return Reply.json(document(parts[1], req.query));
        }
        if (parts.length == 2 && parts[0].equals("overlay")) {
            return Reply.json(overlay(parts[1], req.query));
        }
        if (parts.length == 5 && parts[0].equals("tiles") && parts[4].endsWith(".png")) {
            return Reply.png(tile(parts, req.query));
        }
        if (parts.length == 2 && parts[0].equals("icons") && parts[1].endsWith(".png")) {
            return Reply.png(icon(parts[1].substring(0, parts[1].length() - 4), req.query));
        }
        if (parts.length == 3 && parts[0].equals("users") && parts[2].equals("avatar")) {
            return Reply.png(avatar(parts[1], req.query));
        }
        if (parts.length == 4 && parts[0].equals("app") && parts[1].equals("Image") && parts[3].equals("getImage")
                || parts.length == 2 && parts[0].equals("images")) {
            return Reply.png(photo(parts[parts.length == 4 ? 2 : 1]));
        }
        throw new HttpError(404, "no such path: /" + req.path);
    }

    // ---- POST api ----

    private Reply api(Request req) {
        Map<String, String> f = req.fields;
        String method = Community.required(f, "method");
        String module = f.getOrDefault("module", "");
        boolean known = ROUTE_METHODS.contains(method) ? module.equals("NativeV6")
                : method.equals("leaderBoard") ? module.equals("LeaderBoard") || module.equals("ZurichMobileV10")
                : method.equals("followings") || method.equals("followers") ? module.equals("WhereIs")
                : method.equals("reportLocation") || method.equals("addTravels") ? module.equals("OdMatrix")
                : module.equals("ZurichMobileV10");
        if (!known) {
            throw new HttpError(404, "no method " + method + " in module " + module);
        }
        JsonElement data;
        switch (method) {
            case "contactus":
                data = community.contactUs(f);
                break;
            case "feedback":
                data = community.feedback(f);
                break;
            case "historyLog":
                data = community.historyLog(f, req.base);
                break;
            case "leaderBoard":
                data = community.leaderBoard(f, req.base);
                break;
            case "registerPushToken":
                data = community.registerPushToken(f);
                break;
            case "ping":
                data = community.ping(f);
                break;
            case "userInfo":
                data = community.userInfo(f, req.base);
                break;
            case "followings":
            case "followers":
                f.put("followings", method.equals("followings") ? "1" : "0");
                data = community.list(f);
                break;
            case "reportLocation":
                data = community.reportLocation(f, router.roads());
                break;
            case "addTravels":
                data = community.addTravels(f);
                break;
            default:
                if (!ROUTE_METHODS.contains(method)) throw new HttpError(404, "no method " + method);
                data = router.route(method, f);
        }
        // the routing parser reads the routes right under resName; the other screens read resName.data
        JsonObject res = new JsonObject();
        res.add("data", data);
        JsonObject answer = new JsonObject();
        answer.add(f.getOrDefault("resName", "res"), ROUTE_METHODS.contains(method) ? data : res);
        return Reply.json(answer);
    }

    // ---- layers, reports, places ----

    private static JsonObject dynamicLayers() {
        JsonObject data = new JsonObject();
        data.add("dynamic_layers", StandInData.arr("dynamicLayers").deepCopy());
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    /**
     * A position sent as lat/lng: the app sends map x as "lat" and y as "lng"; plain degrees
     * (lat, lng) are taken as they are.
     */
    private static double[] position(Map<String, String> f, String latKey, String lngKey) {
        double a = Community.doubleField(f, latKey), b = Community.doubleField(f, lngKey);
        if (Math.abs(a) <= 90 && Math.abs(b) <= 180) {
            return new double[]{b, a};
        }
        return Geo.toWgs84(a, b);
    }

    /** Reports nearest the position first, within the report radius, one page from offset. */
    private JsonArray reports(Map<String, String> f, boolean roads) {
        double[] at = position(f, "lat", "lng");
        int offset = f.containsKey("offset") ? Community.intField(f, "offset") : 0;
        if (offset < 0) throw new HttpError(400, "offset must not be negative");
        double radius = StandInData.get().get("reportRadius").getAsDouble();
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : StandInData.arr(roads ? "roadReports" : "pointReports")) {
            JsonObject r = e.getAsJsonObject();
            JsonObject row = new JsonObject();
            double[] pos;
            if (roads) {
                Router.Road road = road(r.get("roadId").getAsInt());
                pos = Geo.along(road.line, Geo.length(road.line) * r.get("at").getAsDouble());
                row.addProperty("id", r.get("id").getAsInt());
                row.addProperty("roadId", road.id);
                row.addProperty("name", road.name);
                row.addProperty("lng", pos[0]);
                row.addProperty("lat", pos[1]);
            } else {
                pos = pointPosition(r.get("pointId").getAsInt());
                row.addProperty("pointId", r.get("pointId").getAsInt());
            }
            row.addProperty("kind", r.get("kind").getAsString());
            double d = Geo.distance(at, pos);
            if (d > radius) continue;
            row.addProperty("distance", Math.round(d));
            found.add(row);
        }
        found.sort((a, b) -> Long.compare(a.get("distance").getAsLong(), b.get("distance").getAsLong()));
        JsonArray page = new JsonArray();
        int size = StandInData.get().get("pageSize").getAsInt();
        for (int i = offset; i < Math.min(found.size(), offset + size); i++) page.add(found.get(i));
        return page;
    }

    /** Points within the nearby radius of a stop position (map x, y), nearest first. */
    private JsonArray nearby(Map<String, String> f) {
        double x = Community.doubleField(f, "x"), y = Community.doubleField(f, "y");
        double[] at = Geo.fromEither(x, y);
        double radius = StandInData.get().get("nearbyRadius").getAsDouble();
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : StandInData.arr("points")) {
            JsonObject p = e.getAsJsonObject();
            double d = Geo.distance(at, Geo.toWgs84(p.get("x").getAsDouble(), p.get("y").getAsDouble()));
            if (d <= radius) {
                JsonObject row = new JsonObject();
                row.addProperty("pointId", p.get("id").getAsInt());
                row.addProperty("distance", Math.round(d));
                found.add(row);
            }
        }
        found.sort((a, b) -> Long.compare(a.get("distance").getAsLong(), b.get("distance").getAsLong()));
        JsonArray out = new JsonArray();
        found.forEach(out::add);
        return out;
    }

    /** A place document's photos that the asking app version can show (version ≥ the photo's). */
    private static JsonObject document(String id, Map<String, String> q) {
        JsonArray images = StandInData.obj("documents").getAsJsonArray(id);
        if (images == null) throw new HttpError(404, "no document " + id);
        int version = q.containsKey("version") ? Community.intField(q, "version") : Integer.MAX_VALUE;
        JsonArray shown = new JsonArray();
        for (JsonElement e : images) {
            if (e.getAsJsonArray().get(1).getAsInt() <= version) shown.add(e.getAsJsonArray().get(0).getAsInt());
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", Long.parseLong(id));
        o.add("images", shown);
        return o;
    }

    private Router.Road road(int id) {
        for (Router.Road r : router.roads()) {
            if (r.id == id) return r;
        }
        throw new IllegalStateException("no road " + id);
    }

    private static double[] pointPosition(int id) {
        for (JsonElement e : StandInData.arr("points")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("id").getAsInt() == id) return Geo.toWgs84(p.get("x").getAsDouble(), p.get("y").getAsDouble());
        }
        throw new IllegalStateException("no point " + id);
    }

    // ---- overlay ----

    /**
     * An image overlay: for air_quality, an index per pixel from the roads near it (more for
     * busier kinds and for traffic now), over a square of radiusKm around lat/lng (default: the
     * city centre), with the four corners as geo references.
     */
    private JsonObject overlay(String key, Map<String, String> q) {
        JsonObject cfg = StandInData.obj("overlays").getAsJsonObject(key);
        if (cfg == null) throw new HttpError(404, "no overlay " + key);
        JsonObject city = StandInData.obj("city");
        double lat = q.containsKey("lat") ? Community.doubleField(q, "lat") : city.get("lat").getAsDouble();
        double lng = q.containsKey("lng") ? Community.doubleField(q, "lng") : city.get("lng").getAsDouble();
        double radius = q.containsKey("radius") ? Community.doubleField(q, "radius") : cfg.get("radiusKm").getAsDouble();
        int size = q.containsKey("size") ? Community.intField(q, "size") : cfg.get("size").getAsInt();
        if (Math.abs(lat) > 85 || Math.abs(lng) > 180 || radius <= 0 || radius > 50 || size < 4 || size > 512) {
            throw new HttpError(400, "lat/lng/radius/size out of range");
        }
        double dLat = radius / 111.32, dLng = radius / (111.32 * Math.cos(Math.toRadians(lat)));
        double minLng = lng - dLng, maxLng = lng + dLng, minLat = lat - dLat, maxLat = lat + dLat;
        double base = cfg.get("base").getAsDouble(), peak = cfg.get("peak").getAsDouble(), reach = cfg.get("reach").getAsDouble();
        double[][] values = new double[size][size];
        double max = 0, sum = 0;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double[] p = {minLng + (x + 0.5) / size * (maxLng - minLng), maxLat - (y + 0.5) / size * (maxLat - minLat)};
                double v = base;
                for (Router.Road r : router.roads()) {
                    double weight = StandInData.obj("kinds").getAsJsonObject(r.kind).get("weight").getAsDouble();
                    if (weight == 0) continue;
                    v += peak * weight / Router.trafficFactor(r.kind) * Math.exp(-Geo.distanceToLine(p, r.line) / reach) / 2;
                }
                values[y][x] = Math.min(500, v);
                max = Math.max(max, values[y][x]);
                sum += values[y][x];
            }
        }
        JsonArray refs = new JsonArray();
        double[][] corners = {{minLng, maxLat, 0, 0}, {maxLng, maxLat, size, 0}, {maxLng, minLat, size, size}, {minLng, minLat, 0, size}};
        for (double[] c : corners) {
            JsonObject r = new JsonObject();
            r.addProperty("lng", c[0]);
            r.addProperty("lat", c[1]);
            r.addProperty("x", c[2]);
            r.addProperty("y", c[3]);
            refs.add(r);
        }
        JsonObject o = new JsonObject();
        o.addProperty("key", key);
        o.addProperty("image", Base64.getEncoder().encodeToString(Pictures.png(Pictures.heat(values))));
        o.add("imageGeoReferences", refs);
        o.addProperty("minZoom", cfg.get("minZoom").getAsInt());
        o.addProperty("maxZoom", cfg.get("maxZoom").getAsInt());
        o.addProperty("maxIndex", Math.round(max));
        o.addProperty("meanIndex", Math.round(sum / (size * size)));
        o.addProperty("time", System.currentTimeMillis());
        return o;
    }

    // ---- panorama ----

    private static final Pattern PANO_CD = Pattern.compile("R(\\d+)-(\\d+)");

    /**
     * The panorama taken nearest the body's lng/lat: pictures are taken every "step" metres along
     * the roads of the asked layers (all when none); none when the nearest road is too far.
     */
    private JsonObject panorama(Request req) {
        JsonObject body;
        try {
            body = new JsonParser().parse(req.body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new HttpError(400, "body must be a JSON object {lng, lat, layers}");
        }
        if (!body.has("lng") || !body.has("lat")) throw new HttpError(400, "lng and lat are required");
        double[] p = {body.get("lng").getAsDouble(), body.get("lat").getAsDouble()};
        Set<Integer> layers = new HashSet<>();
        if (body.has("layers")) {
            for (JsonElement e : body.getAsJsonArray("layers")) layers.add(e.getAsInt());
        }
        JsonObject cfg = StandInData.obj("panorama");
        double step = cfg.get("step").getAsDouble();
        Router.Road best = null;
        double bestDistance = Double.MAX_VALUE, along = 0;
        for (Router.Road r : router.roads()) {
            if (!layers.isEmpty() && !layers.contains(r.pano)) continue;
            double walked = 0;
            for (int i = 0; i + 1 < r.line.length; i++) {
                double[] q = Geo.nearestOnSegment(p, r.line[i], r.line[i + 1]);
                double len = Geo.distance(r.line[i], r.line[i + 1]);
                if (q[2] < bestDistance) {
                    bestDistance = q[2];
                    best = r;
                    along = walked + q[3] * len;
                }
                walked += len;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("panoProvider", req.base + "panorama/");
        if (best == null || bestDistance > cfg.get("maxSnap").getAsDouble()) {
            o.add("feature", null);
            return o;
        }
        int station = (int) Math.min(Math.round(along / step), Math.floor(Geo.length(best.line) / step));
        double[] at = Geo.along(best.line, station * step);
        JsonObject feature = new JsonObject();
        feature.addProperty("CenterX", at[0]);
        feature.addProperty("CenterY", at[1]);
        feature.addProperty("CD", "R" + best.id + "-" + station);
        feature.addProperty("Heading", Math.round(heading(best, station * step)));
        feature.addProperty("Road", best.name);
        feature.addProperty("Distance", Math.round(Geo.distance(p, at)));
        o.add("feature", feature);
        return o;
    }

    private static double heading(Router.Road road, double metres) {
        double length = Geo.length(road.line);
        double a = Math.min(metres, Math.max(0, length - 1));
        return Geo.bearing(Geo.along(road.line, a), Geo.along(road.line, a + 1));
    }

    /** The picture (or a tile of it at x/y/z) of the panorama named by cd. */
    private java.awt.image.BufferedImage panoramaPicture(Map<String, String> q) {
        Matcher m = PANO_CD.matcher(q.getOrDefault("cd", ""));
        if (!m.matches()) throw new HttpError(404, "no panorama " + q.get("cd"));
        int roadId = Integer.parseInt(m.group(1)), station = Integer.parseInt(m.group(2));
        Router.Road road = null;
        for (Router.Road r : router.roads()) {
            if (r.id == roadId) road = r;
        }
        double step = StandInData.obj("panorama").get("step").getAsDouble();
        if (road == null || station * step > Geo.length(road.line) + step) throw new HttpError(404, "no panorama " + q.get("cd"));
        int z = q.containsKey("z") ? Community.intField(q, "z") : 0;
        int x = q.containsKey("x") ? Community.intField(q, "x") : 0;
        int y = q.containsKey("y") ? Community.intField(q, "y") : 0;
        if (z < 0 || z > 3 || x < 0 || y < 0 || x >= (z == 0 ? 1 : 2 << z) || y >= (1 << z)) {
            throw new HttpError(400, "x/y/z out of range");
        }
        double width = StandInData.obj("kinds").getAsJsonObject(road.kind).get("width").getAsDouble() * 2;
        return Pictures.panorama(heading(road, station * step), width, roadId * 1000L + station, z, x, y);
    }

    // ---- pictures ----

    private java.awt.image.BufferedImage tile(String[] parts, Map<String, String> q) {
        JsonObject look = StandInData.obj("tiles").getAsJsonObject(parts[1]);
        if (look == null) throw new HttpError(404, "no tile layer " + parts[1]);
        int z, x, y;
        try {
            z = Integer.parseInt(parts[2]);
            x = Integer.parseInt(parts[3]);
            y = Integer.parseInt(parts[4].substring(0, parts[4].length() - 4));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "tile path must be tiles/{key}/{z}/{x}/{y}.png");
        }
        if (z < 0 || z > 22 || x < 0 || y < 0 || x >= (1 << z) || y >= (1 << z)) {
            throw new HttpError(400, "no tile " + z + "/" + x + "/" + y);
        }
        return Pictures.tile(look, z, x, y, q, router.roads());
    }

    private static java.awt.image.BufferedImage icon(String key, Map<String, String> q) {
        JsonArray icon = StandInData.obj("icons").getAsJsonArray(key);
        if (icon == null) throw new HttpError(404, "no icon " + key);
        int size = q.containsKey("size") ? Community.intField(q, "size") : 48;
        if (size < 8 || size > 256) throw new HttpError(400, "size must be 8..256");
        return Pictures.icon(Pictures.color(icon.get(0).getAsString()), icon.get(1).getAsString(), size);
    }

    private java.awt.image.BufferedImage avatar(String id, Map<String, String> q) {
        int userId;
        try {
            userId = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            throw new HttpError(404, "no user " + id);
        }
        String color = community.avatarColor(userId);
        if (color == null) throw new HttpError(404, "no user " + id);
        int size = q.containsKey("size") ? Community.intField(q, "size") : 96;
        if (size < 8 || size > 512) throw new HttpError(400, "size must be 8..512");
        return Pictures.avatar(Pictures.color(color), size);
    }

    private static java.awt.image.BufferedImage photo(String id) {
        for (Map.Entry<String, JsonElement> doc : StandInData.obj("documents").entrySet()) {
            for (JsonElement e : doc.getValue().getAsJsonArray()) {
                if (e.getAsJsonArray().get(0).getAsString().equals(id)) return Pictures.photo(Integer.parseInt(id));
            }
        }
        throw new HttpError(404, "no image " + id);
    }
}
