package app.client.core.utils;

import android.app.Activity;
import android.widget.ImageView;

import app.traffic.client.util.AvatarUtils;

/**
 * Loads a player's avatar, with a placeholder until it arrives (same as AvatarUtils).
 */
public class AvatarLoader {

    public static void loadAvatar(Activity activity, ImageView imageView, int playerId, int placeholderRes) {
        AvatarUtils.loadAvatar(activity, imageView, playerId, placeholderRes);
    }
}
