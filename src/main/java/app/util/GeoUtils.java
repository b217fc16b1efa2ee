package app.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.carto.core.MapPos;
import com.carto.projections.EPSG3857;
import com.carto.projections.Projection;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobile.maps.app.AppConfig;

/**
 * Map geometry helpers, and the reader of a map link: a "geo:" URI or an http(s) link asking to
 * show a point or a route. Positions are in the map projection (EPSG:3857).
 */
public class GeoUtils {

    /** Radius around the city centre (AppConfig.defaultPos) that the app's data covers, in metres. */
    private static final double SERVICE_RADIUS_M = 60000;

    private static final Projection PROJECTION = new EPSG3857();
    private static final double EARTH_RADIUS_M = 6371008.8;
    private static final Pattern LAT_LNG = Pattern.compile("(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)");

    /** What a link asks for: a route between two places, or one place. */
    public enum Kind {
        direction, point
    }

    public interface Callback {
        void onResult(GeoUtils geo);
    }

    public Kind kind = Kind.point;
    /** The place (or the route's origin; null = the user's position). */
    public MapPos pos;
    public String name;
    /** The route's destination. */
    public MapPos toPos;
    public String toName;
    /** A point id named by the link, 0 when none. */
    public int id;

    /**
     * Reads intent.getData() off the main thread and hands the result to callback on the main
     * thread.
     */
    public GeoUtils(Activity activity, Intent intent, Callback callback) {
        Uri uri = intent != null ? intent.getData() : null;
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            parse(uri);
            main.post(() -> {
                if (!activity.isFinishing()) callback.onResult(this);
            });
        }).start();
    }

    /** The ground distance in metres between two map positions. */
    public static double distance(MapPos from, MapPos to) {
        MapPos a = PROJECTION.toWgs84(from);
        MapPos b = PROJECTION.toWgs84(to);
        double lat1 = Math.toRadians(a.getY());
        double lat2 = Math.toRadians(b.getY());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.getX() - a.getX());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** A route is served when its destination, and its origin if given, lie in the service area. */
    public boolean isRouteBoundsValid() {
        return toPos != null && inServiceArea(toPos) && (pos == null || inServiceArea(pos));
    }

    public boolean isPointInBounds() {
        return pos != null && inServiceArea(pos);
    }

    private static boolean inServiceArea(MapPos mapPos) {
        return distance(mapPos, AppConfig.defaultPos) <= SERVICE_RADIUS_M;
    }

    /**
     * geo:lat,lng[?q=lat,lng(name)] or geo:0,0?q=name; http(s) links with q/ll (a place),
     * saddr/daddr or origin/destination (a route), lat + lng/lon, or "lat,lng" in the path, and
     * id or point_id.
     */
    private void parse(Uri uri) {
        if (uri == null) return;
        try {
            if ("geo".equalsIgnoreCase(uri.getScheme())) {
                String ssp = uri.getEncodedSchemeSpecificPart();
                int q = ssp.indexOf('?');
                MapPos base = parseLatLng(Uri.decode(q >= 0 ? ssp.substring(0, q) : ssp));
                String query = q >= 0 ? Uri.parse("geo://x?" + ssp.substring(q + 1)).getQueryParameter("q") : null;
                MapPos queried = parseLatLng(query);
                // geo:0,0 means "no position"; the query then names the place.
                if (queried != null) {
                    pos = queried;
                } else if (base != null && (base.getX() != 0 || base.getY() != 0)) {
                    pos = base;
                }
                name = labelOf(query);
            } else {
                String daddr = first(uri, "daddr", "destination");
                if (daddr != null) {
                    kind = Kind.direction;
                    toPos = parseLatLng(daddr);
                    toName = labelOf(daddr);
                    String saddr = first(uri, "saddr", "origin");
                    pos = parseLatLng(saddr);
                    name = labelOf(saddr);
                } else {
                    String place = first(uri, "q", "ll");
                    pos = parseLatLng(place);
                    name = labelOf(place);
                    if (pos == null) {
                        String lat = uri.getQueryParameter("lat");
                        String lng = first(uri, "lng", "lon");
                        if (lat != null && lng != null) pos = parseLatLng(lat + "," + lng);
                    }
                    if (pos == null) pos = parseLatLng(uri.getPath());
                    if (name == null) name = uri.getQueryParameter("name");
                }
                String idText = first(uri, "id", "point_id");
                if (idText != null && idText.matches("\\d+")) id = Integer.parseInt(idText);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static String first(Uri uri, String key, String otherKey) {
        String value = uri.getQueryParameter(key);
        return value != null ? value : uri.getQueryParameter(otherKey);
    }

    /** "lat,lng" (anywhere in the text) as a map position, or null. */
    private static MapPos parseLatLng(String text) {
        if (text == null) return null;
        Matcher m = LAT_LNG.matcher(text);
        if (!m.find()) return null;
        double lat = Double.parseDouble(m.group(1));
        double lng = Double.parseDouble(m.group(2));
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180) return null;
        return PROJECTION.fromWgs84(new MapPos(lng, lat));
    }

    /** The "(label)" after coordinates, or the text itself when it holds no coordinates. */
    private static String labelOf(String text) {
        if (text == null) return null;
        int open = text.indexOf('(');
        int close = text.lastIndexOf(')');
        if (open >= 0 && close > open) return text.substring(open + 1, close).trim();
        return LAT_LNG.matcher(text).find() ? null : text.trim();
    }
}
