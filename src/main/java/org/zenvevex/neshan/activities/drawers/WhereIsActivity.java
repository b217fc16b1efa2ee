/*
 * The screen is built in code: two tab labels sit over a fragment container, with a centred
 * progress bar above both. A tab tap, or a "where-is" broadcast while the screen is resumed, calls
 * setFollowStatus. That method recolours the tabs, shows progress and sends the list request.
 * onPlayersLoaded drops answers for a tab no longer chosen, parses the players, stores any
 * locations they carry and swaps in a fresh WhereIsFragment. token, userId and deviceId are read
 * once in onCreate and sent with every request.
 */
package org.zenvevex.neshan.activities.drawers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.traffic.ahwaz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.client.core.network.models.Player;
import app.network.api.ApiClient;
import app.rightmenu.AppUtils;
import app.ui.fragments.WhereIsFragment;
import app.user.profile.UserProfile;
import app.util.FontManager;

/**
 * Where-is: the players the user follows (follow status 1) or the ones following the user (0),
 * listed by WhereIsFragment. Picking a player's location returns "title" and "playerId". The list
 * is loaded again when a where-is request is answered from a notification (broadcast "where-is").
 * The followings' last locations in the list are kept in the "WhereIs" preferences (LocationStore).
 */
public class WhereIsActivity extends AppCompatActivity {

    public String token;
    public int userId;
    public String deviceId;

    private ProgressBar progressBar;
    private TextView followingsTab;
    private TextView followersTab;
    /**
     * This is the tab of the latest request, with 1 for followings and 0 for followers. It stays
     * -1 until onCreate picks followings, and onPlayersLoaded compares against it to discard older
     * answers.
     */
    private int followStatus = -1;

    private final BroadcastReceiver whereIsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The tab that is showing is loaded again; the tab stays the same.
            setFollowStatus(followStatus);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.where_is_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        token = AppUtils.getAccessToken(this);
        userId = UserProfile.getInstance(this).getUserId();
        deviceId = AppUtils.getUuid(this);

        Typeface typeface = FontManager.getInstance(this).getTypeface();
        LinearLayout tabs = new LinearLayout(this);
        followingsTab = tab(R.string.where_is_followings, typeface, v -> setFollowStatus(1));
        followersTab = tab(R.string.where_is_followers, typeface, v -> setFollowStatus(0));
        // Each tab has width 0 and weight 1, so the two split the row equally, 48 dp high.
        tabs.addView(followingsTab, new LinearLayout.LayoutParams(0, dp(48), 1));
        tabs.addView(followersTab, new LinearLayout.LayoutParams(0, dp(48), 1));

        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_container);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(tabs);
        // A height of 0 with weight 1 lets the fragment container fill all the space below the
        // tabs.
        content.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);
        FrameLayout root = new FrameLayout(this);
        root.addView(content);
        // The progress bar is added after the content, so it draws on top, centred.
        root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        // This must come after the views exist, because setFollowStatus recolours the tabs and
        // shows progressBar.
        setFollowStatus(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("where-is");
        // From Android 13 the export flag is passed; RECEIVER_NOT_EXPORTED takes only the app's
        // own broadcasts. Older versions have no such parameter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(whereIsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(whereIsReceiver, filter);
        }
    }

    @Override
    protected void onPause() {
        // This pairs with the registration in onResume. A broadcast sent while the screen is
        // paused is not received, and resuming does not reload the list.
        unregisterReceiver(whereIsReceiver);
        super.onPause();
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /** Shows the followings (1) or the followers (0), loaded again from the server. */
    public void setFollowStatus(int status) {
        // followStatus is set before the request goes out, so any answer already in flight for the
        // other tab is ignored when it arrives.
        followStatus = status;
        followingsTab.setTextColor(getResources().getColor(status == 1 ? R.color.theme_color : R.color.dark_gray));
        followersTab.setTextColor(getResources().getColor(status == 1 ? R.color.dark_gray : R.color.theme_color));
        showProgress();
        Map<String, String> params = new HashMap<>();
        params.put("module", "WhereIs");
        // Any status other than 1 asks for the followers.
        params.put("method", status == 1 ? "followings" : "followers");
        params.put("resName", "res");
        params.put("token", token);
        params.put("userId", String.valueOf(userId));
        params.put("deviceId", deviceId);
        // The lambda captures status, so each answer is checked against the tab it was requested
        // for.
        ApiClient.send(params, response -> onPlayersLoaded(status, response), this::onPlayersError);
    }

    /** Answer {"res":{"data":[{player_id, name, always}, ...]}}. */
    private void onPlayersLoaded(int status, JSONObject response) {
        // A later tab choice wins over an older answer.
        if (isFinishing() || status != followStatus) return;
        // Stale answers return above, so the progress bar stays visible for the request still
        // pending.
        hideProgress();
        ArrayList<Player> players = new ArrayList<>();
        JSONObject res = response.optJSONObject("res");
        // A missing "res" or "data" yields an empty list rather than an exception. The fragment is
        // still replaced and shows no rows.
        JSONArray data = res != null ? res.optJSONArray("data") : null;
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (item != null) {
                    players.add(Player.fromJson(item));
                    // This runs for rows of both tabs; keepLocation stores a location only when
                    // the row has both lat and lng.
                    keepLocation(item);
                }
            }
        }
        Bundle args = new Bundle();
        args.putParcelableArrayList("list", players);
        args.putBoolean("followings", status == 1);
        WhereIsFragment fragment = new WhereIsFragment();
        fragment.setArguments(args);
        // commitAllowingStateLoss lets an answer that arrives after the state was saved replace
        // the fragment without an IllegalStateException. Such a change may not survive a state
        // restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    /**
     * A following's row carries the last location it sent (lng, lat, accuracy, time ms): kept
     * where a location push message would put it, for the list and the map.
     */
    private void keepLocation(JSONObject item) {
        // A row without both coordinates leaves any location stored earlier for that player
        // untouched.
        if (!item.has("lat") || !item.has("lng")) return;
        try {
            JSONObject location = new JSONObject();
            // Missing time or accuracy become 0. A lat or lng that is not numeric gives NaN, which
            // put rejects with JSONException; the catch below skips storing it.
            location.put("time", item.optLong("time"));
            location.put("lat", item.optDouble("lat"));
            location.put("lng", item.optDouble("lng"));
            location.put("accuracy", item.optInt("accuracy"));
            // The key is built from player_id; id 42 gives "location_42", and a missing id gives
            // "location_0".
            getSharedPreferences("WhereIs", MODE_PRIVATE).edit()
                    .putString("location_" + item.optInt("player_id"), location.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onPlayersError(Exception error) {
        // Once the screen is finishing, the error is dropped without a toast.
        if (isFinishing()) return;
        hideProgress();
        Toast.makeText(this, R.string.server_access_error, Toast.LENGTH_SHORT).show();
    }

    private TextView tab(int text, Typeface typeface, View.OnClickListener listener) {
        TextView tab = new TextView(this);
        tab.setText(text);
        tab.setTypeface(typeface);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(15);
        tab.setBackgroundResource(R.drawable.bg_row);
        tab.setOnClickListener(listener);
        return tab;
    }

    /**
     * Values are truncated toward zero; 48 at density 2.75 gives 132 px.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow behaves like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
