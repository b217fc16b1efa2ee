package app.service;

import android.net.Uri;

import com.carto.core.MapPos;
import com.carto.projections.EPSG3857;
import com.carto.projections.Projection;

import java.util.Locale;

/**
 * A link that hands a route to another navigation app: a geo: URI with the destination, which
 * any map app can open. Such apps start from the device position, so the origin is only kept for
 * reference.
 */
public class NavigationLink {

    private static final Projection PROJECTION = new EPSG3857();

    private final MapPos from;
    private final String fromTitle;
    private final MapPos to;
    private final String toTitle;
    private final int routeIndex;

    /** Positions in the map projection; routeIndex is the chosen alternative. */
    public NavigationLink(MapPos from, String fromTitle, MapPos to, String toTitle, int routeIndex) {
        this.from = from;
        this.fromTitle = fromTitle;
        this.to = to;
        this.toTitle = toTitle;
        this.routeIndex = routeIndex;
    }

    /** "geo:lat,lng?q=lat,lng(title)" for the destination. */
    public String getUrl() {
        MapPos dest = PROJECTION.toWgs84(to);
        String latLng = String.format(Locale.US, "%.6f,%.6f", dest.getY(), dest.getX());
        String label = toTitle != null && !toTitle.isEmpty() ? "(" + Uri.encode(toTitle) + ")" : "";
        return "geo:" + latLng + "?q=" + latLng + label;
    }
}
