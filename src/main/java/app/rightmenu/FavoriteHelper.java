package app.rightmenu;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.widget.Button;

import app.map.metro.PointItem;

import java.util.HashSet;
import java.util.Set;

import org.zenvevex.map.traffic.ahwaz.R;

/**
 * The user's favourite places, kept as a set of point ids in shared preferences.
 */
public class FavoriteHelper {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("favorites", Context.MODE_PRIVATE);
    }

    public static boolean isFavorite(Context context, int id) {
        return preferences(context).getStringSet("points", new HashSet<>()).contains(String.valueOf(id));
    }

    /**
     * Adds the place to the favourites or removes it, and shows the new state on the button's
     * top icon: remove icon in the favourite colour, or add icon in the theme colour.
     */
    public static void toggleFavorite(Activity activity, PointItem poi, Button button) {
        Set<String> ids = new HashSet<>(preferences(activity).getStringSet("points", new HashSet<>()));
        boolean favorite = !ids.remove(String.valueOf(poi.getId()));
        if (favorite) ids.add(String.valueOf(poi.getId()));
        preferences(activity).edit().putStringSet("points", ids).apply();
        poi.setFavorite(favorite);
        button.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(favorite ? R.drawable.ic_list_remove_black_24dp : R.drawable.ic_list_add_black_24dp), null, null);
        button.getCompoundDrawables()[1].mutate().setColorFilter(activity.getResources().getColor(favorite ? R.color.fave : R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }
}
