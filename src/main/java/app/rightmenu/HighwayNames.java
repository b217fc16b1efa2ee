package app.rightmenu;

import java.util.HashMap;
import java.util.Map;

/**
 * Persian names for road kinds: the road kinds of the map data (motorway, primary, residential,
 * ...) and the app's own road icon names (street, boulevard, alley, square, ...).
 */
public class HighwayNames {

    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put("motorway", "آزادراه");
        NAMES.put("motorway_link", "آزادراه");
        NAMES.put("trunk", "بزرگراه");
        NAMES.put("trunk_link", "بزرگراه");
        NAMES.put("highway", "بزرگراه");
        NAMES.put("primary", "خیابان");
        NAMES.put("primary_link", "خیابان");
        NAMES.put("secondary", "خیابان");
        NAMES.put("secondary_link", "خیابان");
        NAMES.put("tertiary", "خیابان");
        NAMES.put("tertiary_link", "خیابان");
        NAMES.put("street", "خیابان");
        NAMES.put("boulevard", "بلوار");
        NAMES.put("square", "میدان");
        NAMES.put("residential", "کوچه");
        NAMES.put("living_street", "کوچه");
        NAMES.put("alley", "کوچه");
        NAMES.put("service", "کوچه");
        NAMES.put("unclassified", "جاده");
        NAMES.put("road", "جاده");
        NAMES.put("track", "جاده خاکی");
        NAMES.put("pedestrian", "پیاده‌راه");
        NAMES.put("footway", "پیاده‌رو");
        NAMES.put("path", "مسیر");
        NAMES.put("steps", "پله");
        NAMES.put("cycleway", "مسیر دوچرخه");
    }

    /** The Persian name of a road kind; "مسیر" (way) for unknown or missing kinds. */
    public static String getName(String highway) {
        String name = highway != null ? NAMES.get(highway.trim().toLowerCase()) : null;
        return name != null ? name : "مسیر";
    }
}
