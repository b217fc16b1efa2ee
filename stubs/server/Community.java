// Stand-in for the app's servers (loopback test server): users, contributions and where-is.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * The users' side of the stand-in server, kept in memory: the data set's users with their past
 * contributions, the app installations (by uuid) with what they sent (contact messages, feedback,
 * push tokens), the leaderboard computed from both, and the where-is relations (follow requests,
 * followings, shared locations).
 */
final class Community {
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}$");
    private static final Pattern PHONE = Pattern.compile("^(\\+98|0)?9\\d{9}$");

    /** One contribution: the history entry of an installation or a data-set user. */
    static final class Entry {
        final String action;
        final String title;
        final long time;
        final int score;
        final long seq;

        Entry(String action, String title, long time, int score) {
            this.action = action;
            this.title = title;
            this.time = time;
            this.score = score;
            this.seq = COUNTER.incrementAndGet();
        }
    }

    /** A where-is user: a data-set user or one that called a where-is path. */
    static final class Player {
        final int id;
        String name;
        final int tempId;
        String policy;
        boolean password;
        double[] home;
        String token;
        String deviceId;
        final Set<Integer> followings = new LinkedHashSet<>();
        /** Players who asked to follow this one and wait for an answer. */
        final Set<Integer> requests = new LinkedHashSet<>();
        /** Players this one shares its location with without being asked each time. */
        final Set<Integer> always = new LinkedHashSet<>();
        /** Players who asked this one for its location. */
        final Set<Integer> locationAsks = new LinkedHashSet<>();
        /** Locations received from followed players: id → {lng, lat, accuracy, time ms}. */
        final Map<Integer, double[]> received = new HashMap<>();
        final List<Entry> events = new ArrayList<>();

        Player(int id, String name, int tempId) {
            this.id = id;
            this.name = name;
            this.tempId = tempId;
        }
    }

    private static final AtomicLong COUNTER = new AtomicLong();
    private final Map<String, List<Entry>> history = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private final Map<String, Set<String>> sentTexts = new HashMap<>();
    private final Map<Integer, Player> players = new LinkedHashMap<>();
    private final Map<String, List<double[]>> fixes = new HashMap<>();
    private final Map<String, List<double[]>> travels = new HashMap<>();
    private int ticket = 1000;

    Community() {
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement e : StandInData.arr("users")) {
            JsonObject u = e.getAsJsonObject();
            Player p = new Player(u.get("id").getAsInt(), u.get("name").getAsString(), u.get("tempId").getAsInt());
            p.policy = u.get("policy").getAsString();
            p.password = !u.has("password") || u.get("password").getAsBoolean();
            p.home = StandInData.lngLat(u.get("home"));
            for (JsonElement f : u.getAsJsonArray("follows")) {
                p.followings.add(f.getAsInt());
            }
            for (JsonElement ev : u.getAsJsonArray("events")) {
                JsonArray a = ev.getAsJsonArray();
                p.events.add(new Entry(a.get(0).getAsString(), a.get(1).getAsString(),
                        now - a.get(2).getAsLong() * 86400 - 3600L * (p.events.size() + 1), a.get(3).getAsInt()));
            }
            players.put(p.id, p);
        }
    }

    // ---- form requests (POST /api) ----

    /** method contactus: checks the message, keeps it, answers accepted 1/0 with a message. */
    synchronized JsonObject contactUs(Map<String, String> f) {
        String uuid = required(f, "uuid");
        String subject = f.getOrDefault("subject", "").trim();
        String email = f.getOrDefault("email", "").trim();
        String comment = f.getOrDefault("comment", "").trim();
        String problem = subject.isEmpty() ? "موضوع پیام را انتخاب کنید."
                : !EMAIL.matcher(email).matches() ? "نشانی ایمیل «" + email + "» درست نیست."
                : comment.length() < 3 ? "متن پیام کوتاه است."
                : !remember(uuid, "contact:" + subject + ":" + comment) ? "این پیام پیش‌تر فرستاده شده است." : null;
        if (problem != null) {
            return answer(0, problem);
        }
        int number = ++ticket;
        record(uuid, "ContactUs", subject);
        return answer(1, "پیام شما با شماره پیگیری " + number + " ثبت شد؛ پاسخ به " + email + " فرستاده می‌شود.");
    }

    /** method feedback: needs a rank 1..5, below 4 an email or a phone (valid when given). */
    synchronized JsonObject feedback(Map<String, String> f) {
        String uuid = required(f, "uuid");
        String email = f.getOrDefault("email", "").trim();
        String phone = f.getOrDefault("phone", "").trim();
        String comment = f.getOrDefault("comment", "").trim();
        String version = f.getOrDefault("appVersion", "").trim();
        int rank;
        try {
            rank = Integer.parseInt(f.getOrDefault("rank", "").trim());
        } catch (NumberFormatException e) {
            rank = 0;
        }
        String problem = rank < 1 || rank > 5 ? "امتیاز باید بین ۱ تا ۵ باشد."
                : rank < 4 && email.isEmpty() && phone.isEmpty() ? "ایمیل یا شماره تلفن لازم است."
                : !email.isEmpty() && !EMAIL.matcher(email).matches() ? "نشانی ایمیل «" + email + "» درست نیست."
                : !phone.isEmpty() && !PHONE.matcher(phone).matches() ? "شماره تلفن «" + phone + "» درست نیست."
                : !remember(uuid, "feedback:" + rank + ":" + comment) ? "این نظر پیش‌تر فرستاده شده است." : null;
        if (problem != null) {
            return answer(0, problem);
        }
        record(uuid, "Feedback", version.isEmpty() ? "?" : version);
        String thanks = rank >= 4 ? "از امتیاز " + rank + " شما سپاسگزاریم."
                : "امتیاز " + rank + " ثبت شد؛ برای بهتر شدن برنامه تلاش می‌کنیم.";
        return answer(1, thanks + " مجموع امتیاز مشارکت شما: " + total(history.get(uuid)));
    }

    /** method registerPushToken: keeps the installation's push token. */
    synchronized JsonObject registerPushToken(Map<String, String> f) {
        String uuid = required(f, "uuid");
        String token = required(f, "token");
        String old = pushTokens.put(uuid, token);
        JsonObject data = new JsonObject();
        data.addProperty("uuid", uuid);
        data.addProperty("changed", old == null || !old.equals(token) ? 1 : 0);
        data.addProperty("devices", pushTokens.size());
        return data;
    }

    /** method historyLog: the installation's contributions, newest first, one page. */
    synchronized JsonArray historyLog(Map<String, String> f, String baseUrl) {
        String uuid = required(f, "uuid");
        List<Entry> entries = new ArrayList<>(history.getOrDefault(uuid, new ArrayList<>()));
        entries.sort((a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : Long.compare(b.seq, a.seq));
        JsonArray page = new JsonArray();
        int size = StandInData.get().get("pageSize").getAsInt();
        int from = (page(f) - 1) * size;
        for (int i = from; i < Math.min(entries.size(), from + size); i++) {
            Entry e = entries.get(i);
            JsonObject action = StandInData.obj("actions").getAsJsonObject(e.action);
            JsonObject row = new JsonObject();
            row.addProperty("action", e.action);
            row.addProperty("creationdatetime", e.time);
            JsonObject data = new JsonObject();
            data.addProperty("title", e.title);
            row.add("data", data);
            row.addProperty("score", String.valueOf(e.score));
            // the app fills the title into every text but a badge's, which it shows as sent
            String desc = action.get("desc").getAsString();
            row.addProperty("historyDesc", e.action.equals("AddBadge") ? String.format(desc, e.title) : desc);
            row.addProperty("url", baseUrl + "icons/" + action.get("icon").getAsString() + ".png");
            page.add(row);
        }
        return page;
    }

    /**
     * method leaderBoard: users ranked by the scores of their contributions inside the board's
     * window (type → days, 0 = all time), one page, with the asking installation's own place.
     */
    synchronized JsonObject leaderBoard(Map<String, String> f, String baseUrl) {
        String uuid = required(f, "uuid");
        JsonElement window = StandInData.obj("boards").get(f.getOrDefault("type", "0").trim());
        if (window == null) {
            throw new StandInServer.HttpError(400, "unknown board type " + f.get("type"));
        }
        int days = window.getAsInt();
        long since = days == 0 ? Long.MIN_VALUE : System.currentTimeMillis() / 1000 - days * 86400L;
        List<Player> ranked = new ArrayList<>();
        Map<Integer, int[]> scores = new HashMap<>();
        for (Player p : players.values()) {
            int score = 0, count = 0;
            for (Entry e : p.events) {
                if (e.time >= since) {
                    score += e.score;
                    count++;
                }
            }
            if (score > 0) {
                ranked.add(p);
                scores.put(p.id, new int[]{score, count});
            }
        }
        ranked.sort((a, b) -> scores.get(b.id)[0] != scores.get(a.id)[0]
                ? Integer.compare(scores.get(b.id)[0], scores.get(a.id)[0]) : Integer.compare(a.id, b.id));
        JsonArray rows = new JsonArray();
        int size = StandInData.get().get("pageSize").getAsInt();
        int from = (page(f) - 1) * size;
        for (int i = from; i < Math.min(ranked.size(), from + size); i++) {
            Player p = ranked.get(i);
            JsonObject row = new JsonObject();
            row.addProperty("id", p.id);
            row.addProperty("value", String.valueOf(scores.get(p.id)[0]));
            row.addProperty("name", p.name);
            row.addProperty("rowid", String.valueOf(i + 1));
            row.addProperty("Details", scores.get(p.id)[1] + " مشارکت" + (days == 0 ? "" : " در " + days + " روز گذشته"));
            row.addProperty("pic", baseUrl + "users/" + p.id + "/avatar");
            rows.add(row);
        }
        int mine = 0;
        for (Entry e : history.getOrDefault(uuid, new ArrayList<>())) {
            if (e.time >= since) mine += e.score;
        }
        int position = -1;
        if (history.containsKey(uuid)) {
            position = 1;
            for (int[] s : scores.values()) {
                if (s[0] > mine) position++;
            }
        }
        JsonObject data = new JsonObject();
        data.add("Data", rows);
        data.addProperty("current_position", position);
        data.addProperty("current_score", mine);
        data.addProperty("total", ranked.size());
        return data;
    }

    /** method ping: the server's time, for the installation that asked. */
    synchronized JsonObject ping(Map<String, String> f) {
        JsonObject data = new JsonObject();
        data.addProperty("uuid", required(f, "uuid"));
        data.addProperty("time", System.currentTimeMillis());
        data.addProperty("city", StandInData.obj("city").get("code").getAsString());
        return data;
    }

    /**
     * method userInfo: the signed-in user's profile: name, level from the sum of all their
     * contributions, avatar, warning when the account has no password, and the temporary id
     * others use to follow them.
     */
    synchronized JsonObject userInfo(Map<String, String> f, String baseUrl) {
        Player me = caller(f);
        int score = total(me.events);
        JsonArray levels = StandInData.arr("levels");
        int level = 0;
        for (int i = 0; i < levels.size(); i++) {
            if (score >= levels.get(i).getAsJsonArray().get(0).getAsInt()) level = i;
        }
        JsonObject data = new JsonObject();
        data.addProperty("userId", me.id);
        data.addProperty("name", me.name);
        data.addProperty("level", level);
        data.addProperty("levelName", levels.get(level).getAsJsonArray().get(1).getAsString());
        data.addProperty("avatar", baseUrl + "users/" + me.id + "/avatar");
        data.addProperty("warning", !me.password);
        data.addProperty("score", score);
        data.addProperty("tempId", me.tempId);
        return data;
    }

    // ---- origin-destination data (module OdMatrix) ----

    /**
     * method reportLocation: keeps the fix (last 500 per installation) and answers the road it
     * lies on (within odMatch metres) with its speed limit and whether the fix is over it.
     */
    synchronized JsonObject reportLocation(Map<String, String> f, List<Router.Road> roads) {
        String uuid = required(f, "uuid");
        double lat = doubleField(f, "lat"), lng = doubleField(f, "lng");
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180) throw new StandInServer.HttpError(400, "lat/lng out of range");
        double speed = f.containsKey("speed") ? doubleField(f, "speed") : 0;
        List<double[]> list = fixes.computeIfAbsent(uuid, k -> new ArrayList<>());
        list.add(new double[]{lng, lat, speed, f.containsKey("time") ? doubleField(f, "time") : System.currentTimeMillis()});
        if (list.size() > 500) list.remove(0);
        JsonObject data = new JsonObject();
        data.addProperty("seq", f.getOrDefault("seq", ""));
        data.addProperty("stored", list.size());
        Router.Road best = null;
        double bestDistance = StandInData.get().get("odMatch").getAsDouble();
        for (Router.Road r : roads) {
            double d = Geo.distanceToLine(new double[]{lng, lat}, r.line);
            if (d <= bestDistance) {
                bestDistance = d;
                best = r;
            }
        }
        if (best != null) {
            data.addProperty("road", best.name);
            data.addProperty("maxSpeed", best.speed);
            data.addProperty("speeding", best.speed > 0 && speed * 3.6 > best.speed);
        }
        return data;
    }

    private static final Pattern WKT_POINT = Pattern.compile("(?i)\\s*point\\s*\\(\\s*(-?[0-9.]+)\\s+(-?[0-9.]+)\\s*\\)\\s*");

    /** method addTravels: keeps the trips (JSON array text) and answers their count and length. */
    synchronized JsonObject addTravels(Map<String, String> f) {
        String uuid = required(f, "uuid");
        JsonArray list;
        try {
            list = new com.google.gson.JsonParser().parse(required(f, "travels")).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new StandInServer.HttpError(400, "travels must be a JSON array");
        }
        List<double[]> kept = travels.computeIfAbsent(uuid, k -> new ArrayList<>());
        double metres = 0;
        for (JsonElement e : list) {
            JsonObject t = e.getAsJsonObject();
            double[] a = wkt(t, "origin"), b = wkt(t, "destination");
            long start = t.has("startTime") ? t.get("startTime").getAsLong() : 0;
            long duration = t.has("travelDuration") ? t.get("travelDuration").getAsLong() : 0;
            kept.add(new double[]{a[0], a[1], b[0], b[1], start, duration});
            metres += Geo.distance(a, b);
        }
        JsonObject data = new JsonObject();
        data.addProperty("stored", list.size());
        data.addProperty("total", kept.size());
        data.addProperty("distance", Math.round(metres));
        return data;
    }

    private static double[] wkt(JsonObject travel, String key) {
        java.util.regex.Matcher m = WKT_POINT.matcher(travel.has(key) ? travel.get(key).getAsString() : "");
        if (!m.matches()) throw new StandInServer.HttpError(400, key + " must be \"Point (lng lat)\"");
        return new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))};
    }

    // ---- where-is (POST /whereis/...) ----

    /** requestPlayer: asks the user with that temporary id to be followed; 404 when none. */
    synchronized int request(Map<String, String> f) {
        Player me = caller(f);
        int tempId = intField(f, "tempId");
        Player target = null;
        for (Player p : players.values()) {
            if (p.tempId == tempId && p.id != me.id) target = p;
        }
        if (target == null) {
            return 404;
        }
        if (me.followings.contains(target.id)) {
            return 200;
        }
        if (target.always.contains(me.id) || "always".equals(target.policy) || "accept".equals(target.policy)) {
            me.followings.add(target.id);
            if ("always".equals(target.policy)) target.always.add(me.id);
        } else if (!"reject".equals(target.policy)) {
            target.requests.add(me.id);
        }
        return 200;
    }

    /** sendWhereIsResponse: the caller answers playerId's follow request. */
    synchronized int respond(Map<String, String> f) {
        Player me = caller(f);
        Player asker = player(intField(f, "playerId"));
        if (asker == null) return 404;
        if (!me.requests.remove(asker.id) && !asker.followings.contains(me.id)) {
            return 409;
        }
        switch (f.getOrDefault("response", "")) {
            case "Accept":
                asker.followings.add(me.id);
                me.always.remove(asker.id);
                return 200;
            case "Always":
                asker.followings.add(me.id);
                me.always.add(asker.id);
                share(me, asker);
                return 200;
            case "Reject":
                asker.followings.remove(me.id);
                me.always.remove(asker.id);
                return 200;
            default:
                me.requests.add(asker.id);
                return 400;
        }
    }

    /** requestLocation: asks a followed player for its location; sharing players answer at once. */
    synchronized int askLocation(Map<String, String> f) {
        Player me = caller(f);
        Player target = player(intField(f, "playerId"));
        if (target == null) return 404;
        if (!me.followings.contains(target.id)) return 403;
        if (target.home != null && (target.always.contains(me.id) || "always".equals(target.policy) || "accept".equals(target.policy))) {
            share(target, me);
        } else {
            target.locationAsks.add(me.id);
        }
        return 200;
    }

    /** sendLocation: the caller's location for playerId, who asked for it (all -1 = declined). */
    synchronized int sendLocation(Map<String, String> f) {
        Player me = caller(f);
        Player asker = player(intField(f, "playerId"));
        if (asker == null) return 404;
        if (!asker.followings.contains(me.id)) return 403;
        me.locationAsks.remove(asker.id);
        double lng = doubleField(f, "lng"), lat = doubleField(f, "lat");
        if (lng == -1 && lat == -1) {
            asker.received.remove(me.id);
            return 200;
        }
        if (Math.abs(lng) > 180 || Math.abs(lat) > 90) return 400;
        asker.received.put(me.id, new double[]{lng, lat, doubleField(f, "accuracy"), doubleField(f, "time")});
        return 200;
    }

    /** unfollowPlayer: the caller stops following playerId. */
    synchronized int unfollow(Map<String, String> f) {
        Player me = caller(f);
        Player target = player(intField(f, "playerId"));
        if (target == null) return 404;
        me.followings.remove(target.id);
        me.received.remove(target.id);
        target.always.remove(me.id);
        target.locationAsks.remove(me.id);
        return 200;
    }

    /**
     * followPlayer, sent by the delete button of the followers list: playerId no longer follows
     * the caller; a waiting request is dropped (requests are answered from the notification).
     */
    synchronized int follow(Map<String, String> f) {
        Player me = caller(f);
        Player other = player(intField(f, "playerId"));
        if (other == null) return 404;
        if (other.followings.remove(me.id)) {
            other.received.remove(me.id);
            me.always.remove(other.id);
        } else if (!me.requests.remove(other.id)) {
            return 409;
        }
        return 200;
    }

    /**
     * The caller's followings (followings=1) or followers (0) as the app's Player rows, with the
     * last location received from each following (form method followings / followers, and
     * GET whereis/players).
     */
    synchronized JsonArray list(Map<String, String> f) {
        Player me = caller(f);
        boolean followings = !"0".equals(f.getOrDefault("followings", "1"));
        JsonArray rows = new JsonArray();
        for (Player p : players.values()) {
            boolean listed = followings ? me.followings.contains(p.id) : p.followings.contains(me.id) || me.requests.contains(p.id);
            if (!listed) continue;
            JsonObject row = new JsonObject();
            row.addProperty("player_id", p.id);
            row.addProperty("name", p.name);
            row.addProperty("always", followings ? p.always.contains(me.id) : me.always.contains(p.id));
            if (!followings) row.addProperty("pending", me.requests.contains(p.id));
            double[] loc = followings ? me.received.get(p.id) : null;
            if (loc != null) {
                row.addProperty("lng", loc[0]);
                row.addProperty("lat", loc[1]);
                row.addProperty("accuracy", loc[2]);
                row.addProperty("time", (long) loc[3]);
            }
            rows.add(row);
        }
        return rows;
    }

    // ---- users ----

    synchronized Player player(int id) {
        return players.get(id);
    }

    synchronized String avatarColor(int id) {
        Player p = players.get(id);
        if (p == null) return null;
        for (JsonElement e : StandInData.arr("users")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject().get("color").getAsString();
        }
        return String.format("#%06x", (p.id * 2654435761L) & 0x7f7f7f);
    }

    // ---- helpers ----

    /** A data-set player with a home drifts around it over the day: a real position for "now". */
    private static void share(Player from, Player to) {
        if (from.home == null) return;
        long now = System.currentTimeMillis();
        double phase = (now / 60000.0) / 30.0 + from.id;
        to.received.put(from.id, new double[]{from.home[0] + 0.002 * Math.cos(phase), from.home[1] + 0.0015 * Math.sin(phase), 12, now});
    }

    private Player caller(Map<String, String> f) {
        int id = intField(f, "userId");
        String token = f.getOrDefault("token", "");
        if (id <= 0 || token.isEmpty()) {
            throw new StandInServer.HttpError(401, "userId and token needed");
        }
        Player me = players.get(id);
        if (me == null) {
            int tempId = 100000 + (int) ((id * 7919L + 12345) % 900000);
            me = new Player(id, "کاربر " + id, tempId);
            me.policy = "manual";
            players.put(id, me);
        }
        me.token = token;
        me.deviceId = f.getOrDefault("deviceId", me.deviceId);
        return me;
    }

    /** Remembers a sent text per installation; false when the same text was sent before. */
    private boolean remember(String uuid, String text) {
        return sentTexts.computeIfAbsent(uuid, k -> new LinkedHashSet<>()).add(text);
    }

    /** Adds a contribution (and the registration before the first, and badges it earns). */
    private void record(String uuid, String action, String title) {
        long now = System.currentTimeMillis() / 1000;
        List<Entry> list = history.get(uuid);
        if (list == null) {
            list = new ArrayList<>();
            history.put(uuid, list);
            list.add(new Entry("UserRegistered", "", now, score("UserRegistered")));
        }
        int before = total(list);
        list.add(new Entry(action, title, now, score(action)));
        int after = total(list);
        for (JsonElement b : StandInData.arr("badges")) {
            int level = b.getAsJsonArray().get(0).getAsInt();
            if (before < level && after >= level) {
                list.add(new Entry("AddBadge", b.getAsJsonArray().get(1).getAsString(), now, score("AddBadge")));
            }
        }
    }

    private static int score(String action) {
        return StandInData.obj("actions").getAsJsonObject(action).get("score").getAsInt();
    }

    private static int total(List<Entry> list) {
        int sum = 0;
        if (list != null) for (Entry e : list) sum += e.score;
        return sum;
    }

    private static JsonObject answer(int accepted, String message) {
        JsonObject data = new JsonObject();
        data.addProperty("message", message);
        data.addProperty("accepted", accepted);
        return data;
    }

    private static int page(Map<String, String> f) {
        try {
            return Math.max(1, Integer.parseInt(f.getOrDefault("page", "1").trim()));
        } catch (NumberFormatException e) {
            throw new StandInServer.HttpError(400, "bad page " + f.get("page"));
        }
    }

    static String required(Map<String, String> f, String key) {
        String v = f.get(key);
        if (v == null || v.trim().isEmpty()) {
            throw new StandInServer.HttpError(400, key + " is required");
        }
        return v.trim();
    }

    static int intField(Map<String, String> f, String key) {
        try {
            return Integer.parseInt(required(f, key));
        } catch (NumberFormatException e) {
            throw new StandInServer.HttpError(400, key + " must be a whole number");
        }
    }

    static double doubleField(Map<String, String> f, String key) {
        try {
            return Double.parseDouble(required(f, key));
        } catch (NumberFormatException e) {
            throw new StandInServer.HttpError(400, key + " must be a number");
        }
    }
}
