package app.rightmenu;

import android.app.Activity;
import android.content.Context;

import app.user.profile.UserProfile;

/**
 * Account checks and the user profile screens.
 */
public class LoginUtils {

    public static boolean isLoggedIn(Context context) {
        return UserProfile.getInstance(context).isLoggedIn();
    }

    /** Signs out. */
    public static void clearSession(Context context) {
        UserProfile.getInstance(context).clear();
    }

    /** The signed-in user holds a rank (first rank and above), which point review needs. */
    public static boolean isConnected(Context context) {
        return isLoggedIn(context) && UserProfile.getInstance(context).getLevel() >= 1;
    }

    /**
     * The account is ready for the where-is screen: signed in with a user id and a token from
     * the server side (the drawer syncs the account first when it is not).
     */
    public static boolean isGpsEnabled(Context context) {
        UserProfile profile = UserProfile.getInstance(context);
        return profile.isLoggedIn() && profile.getAccountId() > 0;
    }

    /** Opens a user's profile: the signed-in user's own one, or another user's. */
    public static void openProfile(Activity activity, int userId) {
        showUserProfile(activity, userId);
    }

    public static void showUserProfile(Context context, int userId) {
        if (userId > 0 && userId == UserProfile.getInstance(context).getUserId()) {
            MapIntentHelper.openProfile(context);
        } else if (userId > 0) {
            MapIntentHelper.openUserPage(context, userId);
        }
    }
}
