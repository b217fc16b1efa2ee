/*
 * Shows a paged leaderboard for the board type given in the arguments, plus a row with the
 * logged-in user's own rank and score. Online, a scroll listener requests the page held in page
 * when the last row is visible. onLeaderBoardLoaded caches the first response under a key for the
 * board type, parses it with parseLeaderBoard and appends it with appendEntries. Offline, the
 * cached response for that type is shown instead. Swipe-to-refresh goes through resetPaging, and
 * page, loading and firstLoad tie the listener, the callbacks and the reset together.
 */
package app.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.component.adapter.leaderboard.LeaderBoardAdapter;
import app.image.ImageLoader;
import app.network.api.ApiClient;
import app.rightmenu.AppUtils;
import app.rightmenu.LoginUtils;
import app.rightmenu.MapIntentHelper;
import app.user.profile.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.traffic.ahwaz.R;

public class LeaderBoardFragment extends Fragment {

    /**
     * Read from the "type" argument; it is sent with each request and is part of the cache key, so
     * each board type keeps its own cached response.
     */
    public int boardType;
    public ListView listView;
    public LeaderBoardAdapter adapter;
    public Typeface typeface;
    public SwipeRefreshLayout swipeRefresh;
    public ProgressBar progressBar;
    public ProgressBar centerProgressBar;
    public FrameLayout myPositionFrame;
    public FrameLayout colorFrame;
    public TextView myIndexText;
    public TextView myNameText;
    public ImageView profileImage;
    public TextView myNumberText;
    /**
     * page is the next page to request, starting at 1. loading blocks new requests until
     * appendEntries or an error clears it. firstLoad marks the response to cache.
     */
    public int page = 1;
    public boolean loading = false;
    public boolean firstLoad = true;

    public LeaderBoardFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boardType = getArguments().getInt("type");
        // The font at the asset path in R.string.font_path is applied to the three texts of the
        // user's own row.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.font_path));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createLeaderBoardView(inflater);
    }

    public final View createLeaderBoardView(LayoutInflater inflater) {

        View rootView = inflater.inflate(R.layout.fragment_leaderboard, null);

        listView = rootView.findViewById(R.id.leaderBoardListView);
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        progressBar = rootView.findViewById(R.id.progressBar);
        centerProgressBar = rootView.findViewById(R.id.progressBarCenter);
        myPositionFrame = rootView.findViewById(R.id.myPositionFrameLayout);
        colorFrame = rootView.findViewById(R.id.colorFrameLayout);
        profileImage = rootView.findViewById(R.id.profileImageView);
        ImageView backgroundImageView = rootView.findViewById(R.id.backgroundImageView);
        myIndexText = rootView.findViewById(R.id.myIndexTextView);
        myNameText = rootView.findViewById(R.id.myNameTextView);
        myNumberText = rootView.findViewById(R.id.myNumberTextView);

        // SRC_ATOP tints the background image with highlight_background only where the image has
        // pixels, keeping its transparent areas.
        backgroundImageView.setColorFilter(getResources().getColor(R.color.highlight_background), PorterDuff.Mode.SRC_ATOP);


        myIndexText.setTypeface(typeface);
        myNameText.setTypeface(typeface);
        myNumberText.setTypeface(typeface);

        swipeRefresh.setOnRefreshListener(this::onRefresh);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light, android.R.color.holo_blue_bright);
        adapter = new LeaderBoardAdapter(getActivity());
        listView.setAdapter(adapter);
        // Tapping a row opens the profile of that row's user, by its id.
        listView.setOnItemClickListener((adapterView, view, position, id) -> onItemClick(adapterView, view, position, id));

        if (!AppUtils.isNetworkAvailable(getActivity())) {
            progressBar.setVisibility(View.INVISIBLE);
            centerProgressBar.setVisibility(View.INVISIBLE);
            // The cached response goes through parseLeaderBoard like a live one, so when page is 1
            // the user's own row is filled from it too; a missing or unparsable cache leaves the
            // list empty.
            swipeRefresh.setRefreshing(false);

            try {
                JSONObject json = new JSONObject(loadCachedLeaderBoard());
                ArrayList<LeaderBoardAdapter.LeaderBoardItem> input = parseLeaderBoard(json);
                adapter.addAll(input);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With an empty adapter, getLastVisiblePosition() and getCount() - 1 are both -1, so
            // the check passes and page 1 is requested, including after resetPaging.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {


                    // Load the next page once the last item becomes visible.
                    if ((listView.getLastVisiblePosition() == adapter.getCount() - 1) && !loading) {
                        loading = true;
                        progressBar.setVisibility(View.VISIBLE);

                        // loading is set before the thread starts, so onScroll calls that arrive
                        // while a request is pending start no second one.
                        new Thread(() -> {
                            requestLeaderBoard();
                        }).start();
                    }
                }
            });
        }

        return rootView;
    }

    /**
     * No request is sent here. Only the scroll listener requests pages, so offline a refresh keeps
     * the list and stops the spinner.
     */
    private void onRefresh() {
        centerProgressBar.setVisibility(View.INVISIBLE);
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            swipeRefresh.setRefreshing(false);
            return;
        }

        // Emptying the adapter lets the scroll listener ask for page 1 again, and the next
        // response replaces this board's cached one.
        resetPaging();
    }

    private void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        LeaderBoardAdapter.LeaderBoardItem entry = adapter.getItem(position);

        LoginUtils.showUserProfile(getActivity(), entry.id);
    }

    /**
     * Example: for boardType 2 on page 4 the request carries type "2" and page "4", besides the
     * fixed module, method, resName and the device uuid.
     */
    public final Map<String, String> buildRequestParams() {
        String apiName = "LeaderBoard";
        String method = "leaderBoard";

        Map<String, String> params = new HashMap<>();
        params.put("module", apiName);
        params.put("method", method);
        params.put("page", page + "");
        params.put("type", boardType + "");
        params.put("resName", "res");
        params.put("uuid", AppUtils.getUuid(getActivity()));

        return params;
    }

    /**
     * parseLeaderBoard runs before appendEntries advances page, so page is still 1 while the first
     * page is parsed, and that is when the user's own row is set.
     */
    private void onLeaderBoardLoaded(JSONObject response) {
        if (firstLoad) {
            cacheLeaderBoard(response.toString());
            firstLoad = false;
        }

        ArrayList<LeaderBoardAdapter.LeaderBoardItem> input = parseLeaderBoard(response);

        // An empty page leaves loading true and page unchanged, so scrolling requests nothing more
        // until resetPaging.
        if (input.size() > 0)
            appendEntries(input);

        progressBar.setVisibility(View.INVISIBLE);
        centerProgressBar.setVisibility(View.INVISIBLE);
        swipeRefresh.setRefreshing(false);
    }

    private void onLeaderBoardError(Exception error) {
        // A failed page may be asked for again by the scroll listener.
        loading = false;
        progressBar.setVisibility(View.INVISIBLE);
        centerProgressBar.setVisibility(View.INVISIBLE);
        swipeRefresh.setRefreshing(false);

        error.printStackTrace();
    }

    private void onMyPositionClick(View view) {
        MapIntentHelper.openProfile(getActivity());
    }

    public final ArrayList<LeaderBoardAdapter.LeaderBoardItem> parseLeaderBoard(JSONObject response) {
        ArrayList<LeaderBoardAdapter.LeaderBoardItem> entries = new ArrayList<>();

        // When isAdded() is false or getActivity() is null, this returns an empty list before touching any view.
        if (!isAdded() || getActivity() == null)
            return entries;

        try {
            JSONObject res = response.getJSONObject("res");
            JSONObject data = res.getJSONObject("data");
            JSONArray dataArray = data.getJSONArray("Data");

            // The own-position row is shown only for a logged-in user; otherwise it is hidden on
            // every page.
            boolean isLogged = LoginUtils.isLoggedIn(getActivity());

            if (isLogged) {

                if (page == 1)
                    myPositionFrame.setVisibility(View.VISIBLE);

                myPositionFrame.setOnClickListener(this::onMyPositionClick);

                UserProfile userProfile = UserProfile.getInstance(getActivity());

                if (page == 1) {
                    // A current_position of -1 hides the row. Any other value fills it with the
                    // current profile's avatar and name and the returned position and score.
                    int position = data.getInt("current_position");

                    if (position != -1) {

                        int score = data.getInt("current_score");

                        ImageLoader.load(getActivity(), profileImage, userProfile.getAvatarUrl(), R.drawable.ic_avatar);

                        myIndexText.setText(position + "");
                        myNameText.setText(userProfile.getName());

                        myNumberText.setText(score + "");

                        // Ranks 1, 2 and 3 get gold, silver and bronze backgrounds; any other
                        // rank, e.g. 7, gets the theme color.
                        switch (position) {
                            case 1:
                                colorFrame.setBackgroundResource(R.color.gold_color);
                                break;
                            case 2:
                                colorFrame.setBackgroundResource(R.color.silver_color);
                                break;
                            case 3:
                                colorFrame.setBackgroundResource(R.color.bronze_color);
                                break;
                            default:
                                colorFrame.setBackgroundResource(R.color.theme_color);
                                break;
                        }
                    } else {
                        myPositionFrame.setVisibility(View.GONE);
                    }
                }
            } else {
                myPositionFrame.setVisibility(View.GONE);
            }

            if (dataArray == null || dataArray.length() == 0)
                return new ArrayList<>();

            // Unlike the history parser, one entry with a missing or mistyped field ends the loop
            // through the outer catch, and only the entries read before it are returned.
            for (int i = 0; i < dataArray.length(); i++) {

                JSONObject entryJson = dataArray.getJSONObject(i);

                LeaderBoardAdapter.LeaderBoardItem entry = new LeaderBoardAdapter.LeaderBoardItem(entryJson.getInt("id"), entryJson.getString("value"), entryJson.getString("name"), entryJson.getString("rowid"), entryJson.getString("Details"), entryJson.getString("pic"));

                entries.add(entry);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return entries;
    }

    /**
     * firstLoad is set again, so the next response overwrites this board's cached copy; the swipe
     * spinner keeps running until a response or error stops it.
     */
    public final void resetPaging() {
        page = 1;
        firstLoad = true;
        loading = false;

        adapter.clear();
        adapter.notifyDataSetChanged();

        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the current page and board type; onLeaderBoardLoaded or onLeaderBoardError receives
     * the outcome.
     */
    public final void requestLeaderBoard() {
        Map<String, String> params = buildRequestParams();

        ApiClient.sendRequest(getActivity(), params, this::onLeaderBoardLoaded,
                this::onLeaderBoardError);
    }

    public final void appendEntries(ArrayList<LeaderBoardAdapter.LeaderBoardItem> entries) {
        // page advances only after a non-empty page, so after an error the listener asks for the
        // same page number again.
        page++;

        adapter.addAll(entries);
        adapter.notifyDataSetChanged();

        loading = false;
    }

    public final void cacheLeaderBoard(String response) {
        if (!isAdded() || getActivity() == null)
            return;

        SharedPreferences dataPreferences = getActivity().getSharedPreferences("CACHE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = dataPreferences.edit();
        // The key includes boardType, e.g. LEADER_BOARD_2, so boards keep separate caches; within
        // one board each cached response replaces the previous one.
        editor.putString("LEADER_BOARD_" + boardType, response);
        editor.apply();
    }

    /**
     * Returns "" when nothing is cached, or when isAdded() is false or getActivity() is null.
     */
    public final String loadCachedLeaderBoard() {
        if (!isAdded() || getActivity() == null)
            return "";

        SharedPreferences dataPreferences = getActivity().getSharedPreferences("CACHE", Context.MODE_PRIVATE);
        return dataPreferences.getString("LEADER_BOARD_" + boardType, "");
    }
}
