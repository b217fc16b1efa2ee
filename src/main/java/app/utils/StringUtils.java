package app.utils;

import android.content.Context;
import android.util.Patterns;

import com.carto.core.MapPos;
import com.carto.projections.EPSG3857;
import com.carto.projections.Projection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Text helpers: emptiness checks, preference keys, number and coordinate formatting. Positions
 * given as "map" positions are in the map projection (EPSG:3857); "lat/lng" positions are WGS84
 * with x = longitude and y = latitude.
 */
public class StringUtils {

    private static final Projection PROJECTION = new EPSG3857();

    public static boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }

    /** True when the text holds at least one character that is not white space. */
    public static boolean isNotBlank(String text) {
        return text != null && text.trim().length() > 0;
    }

    public static boolean hasText(String text) {
        return isNotBlank(text);
    }

    /** The raw resource as UTF-8 text, or "" when it cannot be read. */
    public static String readRaw(Context context, int rawRes) {
        try (InputStream in = context.getResources().openRawResource(rawRes)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** A preference key for a label: trimmed, white space runs joined by "_". */
    public static String toKey(String text) {
        if (text == null) return "";
        return text.trim().replaceAll("\\s+", "_");
    }

    /** True for a non-empty run of digits (any script), with an optional leading minus. */
    public static boolean isNumeric(String text) {
        if (!isNotEmpty(text)) return false;
        int start = text.charAt(0) == '-' ? 1 : 0;
        if (start == text.length()) return false;
        for (int i = start; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) return false;
        }
        return true;
    }

    public static boolean isValidEmail(String text) {
        return isNotBlank(text) && Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
    }

    /** An absolute http or https URL with a host. */
    public static boolean isValidUrl(String text) {
        if (!isNotBlank(text)) return false;
        try {
            URI uri = new URI(text.trim());
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && isNotEmpty(uri.getHost());
        } catch (Exception e) {
            return false;
        }
    }

    /** The web links found in the text, in order. */
    public static List<String> extractLinks(String text) {
        List<String> links = new ArrayList<>();
        if (text == null) return links;
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            links.add(matcher.group());
        }
        return links;
    }

    /** Persian and Arabic-Indic digits become ASCII digits; surrounding white space is dropped. */
    public static String normalize(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '\u06F0' && c <= '\u06F9') c = (char) ('0' + (c - '\u06F0'));
            else if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + (c - '\u0660'));
            sb.append(c);
        }
        return sb.toString().trim();
    }

    /** MD5 of the UTF-8 text as lower-case hex. */
    public static String hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(text == null ? 0 : text.hashCode());
        }
    }

    /** A duration in seconds as minutes, or hours and minutes from one hour on. */
    public static String formatTime(long seconds) {
        long minutes = Math.max(0, Math.round(seconds / 60.0));
        if (minutes < 60) {
            return String.format(Locale.US, "%d دقیقه", minutes);
        }
        return String.format(Locale.US, "%d ساعت و %d دقیقه", minutes / 60, minutes % 60);
    }

    /** A distance in metres: whole metres below 1 km, else kilometres to one decimal. */
    public static String formatDistance(double metres) {
        if (metres < 1000) {
            return String.format(Locale.US, "%d متر", Math.round(metres));
        }
        double km = Math.round(metres / 100.0) / 10.0;
        if (km == Math.floor(km)) {
            return String.format(Locale.US, "%d کیلومتر", (long) km);
        }
        return String.format(Locale.US, "%.1f کیلومتر", km);
    }

    /** A map position converted to WGS84 (x = longitude, y = latitude). */
    public static MapPos toLatLng(MapPos mapPos) {
        return mapPos == null ? null : PROJECTION.toWgs84(mapPos);
    }

    public static MapPos convertPosition(MapPos mapPos) {
        return toLatLng(mapPos);
    }

    /** A WGS84 position as "latitude, longitude". */
    public static String formatPosition(MapPos latLng) {
        if (latLng == null) return "";
        return String.format(Locale.US, "%.5f, %.5f", latLng.getY(), latLng.getX());
    }

    public static String positionToString(MapPos latLng) {
        return formatPosition(latLng);
    }

    /** A map position as its WGS84 label. */
    public static String format(MapPos mapPos) {
        return formatPosition(toLatLng(mapPos));
    }

    /** A map position as plain "latitude,longitude" in WGS84, six decimals. */
    public static String posToString(MapPos mapPos) {
        MapPos latLng = toLatLng(mapPos);
        if (latLng == null) return "";
        return String.format(Locale.US, "%.6f,%.6f", latLng.getY(), latLng.getX());
    }

    /** "latitude,longitude" text as a display label; text that is not a pair is returned as is. */
    public static String formatCoordinates(String coordinates) {
        if (coordinates == null) return "";
        String[] parts = coordinates.split(",");
        if (parts.length != 2) return coordinates;
        try {
            return String.format(Locale.US, "%.5f, %.5f",
                    Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
        } catch (NumberFormatException e) {
            return coordinates;
        }
    }

    /**
     * The id part of a full id: a full id of three digits or more ends in a two-digit tag, so
     * "1205" gives 12. Shorter ids have no tag. Returns -1 for text that is not a number.
     */
    public static int parseIntId(String fullId) {
        String digits = normalize(fullId);
        if (!isNumeric(digits)) return -1;
        try {
            return Integer.parseInt(digits.length() > 2 ? digits.substring(0, digits.length() - 2) : digits);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The two-digit tag of a full id ("1205" gives "05"), or null when it has none. */
    public static String resolveType(String fullId) {
        String digits = normalize(fullId);
        if (!isNumeric(digits) || digits.length() <= 2) return null;
        return digits.substring(digits.length() - 2);
    }
}
