package mobile.maps.app.feature.account;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.network.api.ApiClient;
import app.rightmenu.AppUtils;
import app.user.profile.UserProfile;

/**
 * Brings the signed-in user's profile (rank, name, avatar, ...) up to date from the app server.
 * Nothing is asked while signed out or offline, and a failed request keeps the stored profile.
 */
public class AccountSyncer {

    private static AccountSyncer instance;

    private final Context context;

    private AccountSyncer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized AccountSyncer getInstance(Context context) {
        if (instance == null) {
            instance = new AccountSyncer(context);
        }
        return instance;
    }

    /** Asks for the profile (answer {"res":{"data":{...}}}, see UserProfile.update). */
    public void sync() {
        UserProfile profile = UserProfile.getInstance(context);
        if (!profile.isLoggedIn() || !AppUtils.isOnline(context)) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "userInfo");
        params.put("resName", "res");
        params.put("uuid", AppUtils.getUuid(context));
        params.put("token", profile.getAccessToken());
        params.put("userId", String.valueOf(profile.getUserId()));
        ApiClient.send(params, this::onProfileReceived, Throwable::printStackTrace);
    }

    private void onProfileReceived(JSONObject response) {
        JSONObject data = response.optJSONObject("res") != null ? response.optJSONObject("res").optJSONObject("data") : null;
        // A sign-out while the request was under way wins over the answer.
        if (data != null && UserProfile.getInstance(context).isLoggedIn()) {
            UserProfile.getInstance(context).update(data);
        }
    }
}
