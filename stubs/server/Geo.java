// Stand-in for the app's servers (loopback test server): geometry helpers.
package stub.server;

/**
 * WGS84 / web-mercator (EPSG:3857) conversion, distances and small polyline helpers. Positions
 * are double[]{lng, lat} in degrees unless a name says "merc" (metres).
 */
final class Geo {
    static final double HALF_WORLD = 20037508.342789244;
    private static final double EARTH_RADIUS = 6378137.0;

    private Geo() {
    }

    static double[] toMerc(double lng, double lat) {
        double x = lng * HALF_WORLD / 180.0;
        double y = Math.log(Math.tan((90.0 + lat) * Math.PI / 360.0)) * EARTH_RADIUS;
        return new double[]{x, y};
    }

    static double[] toWgs84(double x, double y) {
        double lng = x / HALF_WORLD * 180.0;
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2);
        return new double[]{lng, lat};
    }

    /**
     * A position the app sent as map-projection x/y (metres) or, when it is small enough to be
     * degrees, as lng/lat; returned as {lng, lat}.
     */
    static double[] fromEither(double x, double y) {
        if (Math.abs(x) <= 180 && Math.abs(y) <= 90) {
            return new double[]{x, y};
        }
        return toWgs84(x, y);
    }

    /** Great-circle distance in metres. */
    static double distance(double[] a, double[] b) {
        double p1 = Math.toRadians(a[1]);
        double p2 = Math.toRadians(b[1]);
        double dp = p2 - p1;
        double dl = Math.toRadians(b[0] - a[0]);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Compass bearing from a to b in degrees (0 = north, 90 = east). */
    static double bearing(double[] a, double[] b) {
        double dx = (b[0] - a[0]) * Math.cos(Math.toRadians((a[1] + b[1]) / 2));
        double dy = b[1] - a[1];
        double deg = Math.toDegrees(Math.atan2(dx, dy));
        return deg < 0 ? deg + 360 : deg;
    }

    /** Signed turn from bearing b1 to b2 in (-180, 180]; positive = right. */
    static double turn(double b1, double b2) {
        double d = b2 - b1;
        while (d > 180) d -= 360;
        while (d <= -180) d += 360;
        return d;
    }

    /**
     * The point of segment a-b nearest to p: {lng, lat, distance in metres, fraction along a-b}.
     * Works in a local flat frame, fine for the few kilometres of the data set.
     */
    static double[] nearestOnSegment(double[] p, double[] a, double[] b) {
        double k = Math.cos(Math.toRadians(p[1]));
        double ax = a[0] * k, ay = a[1], bx = b[0] * k, by = b[1], px = p[0] * k, py = p[1];
        double dx = bx - ax, dy = by - ay;
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : ((px - ax) * dx + (py - ay) * dy) / len2;
        t = Math.max(0, Math.min(1, t));
        double[] q = {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t};
        return new double[]{q[0], q[1], distance(p, q), t};
    }

    /** Distance in metres from p to the nearest point of a polyline. */
    static double distanceToLine(double[] p, double[][] line) {
        double best = Double.MAX_VALUE;
        for (int i = 0; i + 1 < line.length; i++) {
            best = Math.min(best, nearestOnSegment(p, line[i], line[i + 1])[2]);
        }
        return line.length == 1 ? distance(p, line[0]) : best;
    }

    static double length(double[][] line) {
        double sum = 0;
        for (int i = 0; i + 1 < line.length; i++) {
            sum += distance(line[i], line[i + 1]);
        }
        return sum;
    }

    /** The point at the given distance (metres) along a polyline, clamped to its ends. */
    static double[] along(double[][] line, double metres) {
        double left = Math.max(0, metres);
        for (int i = 0; i + 1 < line.length; i++) {
            double d = distance(line[i], line[i + 1]);
            if (left <= d && d > 0) {
                double t = left / d;
                return new double[]{line[i][0] + (line[i + 1][0] - line[i][0]) * t, line[i][1] + (line[i + 1][1] - line[i][1]) * t};
            }
            left -= d;
        }
        return line[line.length - 1].clone();
    }

    /** Ray casting; ring as {lng, lat} corners (closing corner optional). */
    static boolean inPolygon(double[] p, double[][] ring) {
        boolean inside = false;
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            if ((ring[i][1] > p[1]) != (ring[j][1] > p[1])
                    && p[0] < (ring[j][0] - ring[i][0]) * (p[1] - ring[i][1]) / (ring[j][1] - ring[i][1]) + ring[i][0]) {
                inside = !inside;
            }
        }
        return inside;
    }
}
