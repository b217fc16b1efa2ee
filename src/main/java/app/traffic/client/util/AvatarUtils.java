package app.traffic.client.util;

import android.app.Activity;
import android.widget.ImageView;

import app.image.ImageLoader;

/**
 * Loads a user's avatar by player id, with a placeholder until it arrives.
 */
public class AvatarUtils {
    public static void loadAvatar(Activity activity, ImageView imageView, int playerId, int placeholderRes) {
        ImageLoader.load(activity, imageView, playerId, placeholderRes);
    }
}
