/*
 * Builds a plain-text ACTION_SEND intent describing a map position and sends it either through the
 * system chooser or straight to Telegram. Both public methods share one private builder that
 * converts the position to WGS84 and writes the text.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;

import com.carto.core.MapPos;

import app.map.metro.PointItem;
import app.utils.StringUtils;

import java.util.Locale;

import org.zenvevex.carto.map.android.view.MapView;

/**
 * Sharing a place as text: its title, its address when it is a known place (noPoi false) and a
 * geo: link with its WGS84 coordinates.
 */
public class PoiDialogs {
    public static void share(Activity activity, MapPos pos, PointItem poi, String title, boolean noPoi) {
        // The title also serves as the chooser's heading.
        activity.startActivity(Intent.createChooser(shareIntent(pos, poi, title, noPoi), title));
    }

    public static void shareToTelegram(Activity activity, MapPos pos, PointItem poi, String title, boolean noPoi) {
        Intent intent = shareIntent(pos, poi, title, noPoi);
        // Only the app with this package can receive the intent, so no chooser is shown.
        intent.setPackage("org.telegram.messenger");
        activity.startActivity(intent);
    }

    private static Intent shareIntent(MapPos pos, PointItem poi, String title, boolean noPoi) {
        MapPos wgs = MapView.projection.toWgs84(pos);
        StringBuilder text = new StringBuilder();
        if (title != null) text.append(title).append('\n');
        // poi is read only when noPoi is false, so a null poi is allowed only with noPoi true.
        if (!noPoi && StringUtils.isNotEmpty(poi.getAddress())) text.append(poi.getAddress()).append('\n');
        // geo: takes latitude first, so y comes before x; Locale.US keeps the decimal point, e.g.
        // geo:31.318300,48.670600.
        text.append(String.format(Locale.US, "geo:%.6f,%.6f", wgs.getY(), wgs.getX()));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        return intent;
    }
}
