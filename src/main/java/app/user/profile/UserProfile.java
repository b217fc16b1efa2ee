package app.user.profile;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.UUID;

import mobile.maps.app.common.PrefKey;
import mobile.maps.app.util.PrefsManager;

/**
 * The signed-in user, kept in the "UserProfile" preferences; the access token lives in the
 * General settings (key "access_token", read by AppUtils.getAccessToken).
 * <p>
 * Signing in is a local stand-in (there is no login server): signIn makes the account from the
 * e-mail address. AccountSyncer then fills in what the app server knows (update).
 */
public class UserProfile {

    private static final String PREFS = "UserProfile";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    private static UserProfile instance;

    private final Context context;
    private final SharedPreferences preferences;

    private UserProfile(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        preferences = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized UserProfile getInstance(Context context) {
        // one profile per application object (a new one when the application is made again)
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new UserProfile(context);
        }
        return instance;
    }

    /** The user's id on the server, -1 when nobody is signed in. */
    public int getUserId() {
        return preferences.getInt("user_id", -1);
    }

    public int getAccountId() {
        return preferences.getInt("account_id", -1);
    }

    /** The user's rank: 0 for none, 1 to 3 for the three medal ranks. */
    public int getLevel() {
        return preferences.getInt("level", 0);
    }

    public int getMedalLevel() {
        return getLevel();
    }

    public String getLevelName() {
        return preferences.getString("level_name", "");
    }

    public String getName() {
        return preferences.getString("name", "");
    }

    /** Never null: "" when unknown. */
    public String getEmail() {
        return preferences.getString("email", "");
    }

    /** The avatar's URL, null when the user has none. */
    public String getAvatarUrl() {
        return preferences.getString("avatar_url", null);
    }

    /** The account needs the user's attention (it has no password yet). */
    public boolean hasWarning() {
        return isLoggedIn() && preferences.getBoolean("warning", false);
    }

    public boolean isLoggedIn() {
        return getUserId() > 0 && !getAccessToken().isEmpty();
    }

    public String getAccessToken() {
        return PrefsManager.getInstance(context).getString(PrefKey.General, KEY_ACCESS_TOKEN, "");
    }

    /**
     * Local sign-in: the account is made from the e-mail address (a fixed id for each address,
     * the name before the '@', the first rank) with a new access token.
     */
    public void signIn(String email) {
        String address = email.trim().toLowerCase();
        int id = 100000 + (address.hashCode() & 0x7fffffff) % 900000;
        int at = address.indexOf('@');
        preferences.edit()
                .putInt("user_id", id)
                .putInt("account_id", id)
                .putString("email", address)
                .putString("name", at > 0 ? address.substring(0, at) : address)
                .putInt("level", 1)
                .putString("level_name", "")
                .putBoolean("warning", false)
                .remove("avatar_url")
                .apply();
        PrefsManager.getInstance(context).putString(PrefKey.General, KEY_ACCESS_TOKEN,
                "local-" + UUID.randomUUID());
    }

    /**
     * Takes the account data the server sent (keys userId, accountId, name, email, level,
     * levelName, avatar, warning); absent keys keep their value.
     */
    public void update(JSONObject data) {
        SharedPreferences.Editor editor = preferences.edit();
        if (data.has("userId")) editor.putInt("user_id", data.optInt("userId", getUserId()));
        if (data.has("accountId")) editor.putInt("account_id", data.optInt("accountId", getAccountId()));
        if (data.has("name")) editor.putString("name", data.optString("name", getName()));
        if (data.has("email")) editor.putString("email", data.optString("email", getEmail()));
        if (data.has("level")) editor.putInt("level", data.optInt("level", getLevel()));
        if (data.has("levelName")) editor.putString("level_name", data.optString("levelName", getLevelName()));
        if (data.has("avatar")) editor.putString("avatar_url", data.isNull("avatar") ? null : data.optString("avatar"));
        if (data.has("warning")) editor.putBoolean("warning", data.optBoolean("warning", false));
        editor.apply();
    }

    /** Signs out: forgets the account and the access token. */
    public void clear() {
        preferences.edit().clear().apply();
        PrefsManager.getInstance(context).putString(PrefKey.General, KEY_ACCESS_TOKEN, "");
    }
}
