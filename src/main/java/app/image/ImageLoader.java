package app.image;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.main.common.data.config.ServerConfig;
import app.user.profile.UserProfile;

/** Image loading through Picasso; may be called from any thread. */
public class ImageLoader {

    public static Picasso get(Context context) {
        return Picasso.with(context);
    }

    public static Picasso with(Context context) {
        return get(context);
    }

    /**
     * A user's avatar ("users/<id>/avatar" under the base URL); id -1 means the signed-in user,
     * whose avatar URL comes from the profile. The placeholder shows while loading and when there
     * is no avatar.
     */
    public static void load(Context context, ImageView imageView, int userId, int placeholderRes) {
        String url;
        if (userId == -1) {
            url = UserProfile.getInstance(context).getAvatarUrl();
        } else {
            url = userId > 0 ? ServerConfig.baseUrl + "users/" + userId + "/avatar" : null;
        }
        load(context, imageView, url, placeholderRes);
    }

    public static void load(Context context, ImageView imageView, String url, int placeholderRes) {
        if (context == null || imageView == null) return;
        Runnable show = () -> {
            if (url == null || url.trim().isEmpty()) {
                Picasso.with(context).cancelRequest(imageView);
                imageView.setImageResource(placeholderRes);
                return;
            }
            RequestCreator request = Picasso.with(context).load(url);
            if (placeholderRes != 0) request = request.placeholder(placeholderRes).error(placeholderRes);
            request.into(imageView);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
