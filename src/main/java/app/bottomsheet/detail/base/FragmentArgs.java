package app.bottomsheet.detail.base;

import android.content.Context;
import android.os.Bundle;

import com.carto.core.MapPos;

import org.json.JSONObject;
import org.zenvevex.map.traffic.ahwaz.R;

/**
 * Argument bundles of the float fragments, with the keys each fragment reads. Positions are map
 * positions (x, y) in the map projection.
 */
public class FragmentArgs {

    /** The map point chooser: its title and marker image (0 keeps the layout's). */
    public static Bundle chooser(String title, int markerRes) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putInt("marker", markerRes);
        return bundle;
    }

    /** A new navigation along route number index of the routing answer. */
    public static Bundle navigator(MapPos from, String fromTitle, MapPos to, String toTitle, JSONObject route, int index) {
        Bundle bundle = new Bundle();
        if (from != null) {
            bundle.putDouble("FROM_X", from.getX());
            bundle.putDouble("FROM_Y", from.getY());
        }
        bundle.putString("FROM", fromTitle);
        if (to != null) {
            bundle.putDouble("TO_X", to.getX());
            bundle.putDouble("TO_Y", to.getY());
        }
        bundle.putString("TO", toTitle);
        bundle.putString("ROUTE", route != null ? route.toString() : null);
        bundle.putInt("INDEX", index);
        return bundle;
    }

    /** Back to the navigation that is already running. */
    public static Bundle resumeNavigator() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("LOAD_OLD", true);
        return bundle;
    }

    /** Which parts of the search panel to show. */
    public static Bundle search(boolean showSearchBar, boolean showChooseOnMap, boolean showMyLocation,
                                boolean showStoreRoute, boolean showAdditionalOption, boolean loadPersonalPoint,
                                boolean loadHistory, boolean openSpeechCommand) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("showSearchBar", showSearchBar);
        bundle.putBoolean("showChooseOnMap", showChooseOnMap);
        bundle.putBoolean("showMyLocation", showMyLocation);
        bundle.putBoolean("showStoreRoute", showStoreRoute);
        bundle.putBoolean("showAdditionalOption", showAdditionalOption);
        bundle.putBoolean("loadPersonalPoint", loadPersonalPoint);
        bundle.putBoolean("loadHistory", loadHistory);
        bundle.putBoolean("openSpeechCommand", openSpeechCommand);
        return bundle;
    }

    /** The bundles the main screen opens its panels with. */
    public static class Builder {

        /**
         * The main search panel: search box with the point/road filters and "more", saved routes,
         * personal points and history.
         */
        public static Bundle searchBundle() {
            return voiceSearchBundle(false);
        }

        /** The main search panel, starting speech input when voice is true. */
        public static Bundle voiceSearchBundle(boolean voice) {
            return search(true, false, false, true, true, true, true, voice);
        }

        /**
         * Nearby places around pos ("x", "y"), optionally for a search word ("word") or for public
         * transport only ("publicTransport"). "action" names the list kind: PUBLIC_TRANSPORT,
         * DISTANCE for a word search, else CATEGORY.
         */
        public static Bundle nearbyBundle(MapPos pos, String word, boolean publicTransport) {
            Bundle bundle = new Bundle();
            if (pos != null) {
                bundle.putDouble("x", pos.getX());
                bundle.putDouble("y", pos.getY());
            }
            bundle.putString("word", word);
            bundle.putBoolean("publicTransport", publicTransport);
            bundle.putString("action", publicTransport ? "PUBLIC_TRANSPORT" : (word != null ? "DISTANCE" : "CATEGORY"));
            return bundle;
        }

        /**
         * The routing screen from origin to destination. Without an origin the user's position
         * (userPos) is the origin, titled "your location". isDirect starts navigating as soon as a
         * route is found.
         */
        public static Bundle routingBundle(Context context, MapPos userPos, MapPos origin, String originName,
                                           MapPos destination, String destinationName, boolean isDirect) {
            Bundle bundle = new Bundle();
            if (origin == null && userPos != null) {
                origin = userPos;
                originName = context.getString(R.string.your_location);
            }
            if (origin != null) {
                bundle.putDouble("FROM_X", origin.getX());
                bundle.putDouble("FROM_Y", origin.getY());
            }
            bundle.putString("FROM", originName);
            if (destination != null) {
                bundle.putDouble("TO_X", destination.getX());
                bundle.putDouble("TO_Y", destination.getY());
            }
            bundle.putString("TO", destinationName);
            bundle.putBoolean("AUTO_NAVIGATE", isDirect);
            return bundle;
        }
    }
}
