/*
 * Lists the user's action history as a paged list that swipe-to-refresh can refill. Online, a
 * scroll listener requests the page held in page whenever the last row is visible. ApiClient hands
 * the response to onHistoryLoaded, which caches the first response, parses it with parseHistory
 * and buildHistoryEntry, and appends it through appendEntries. Offline, the cached response is
 * parsed and shown instead, and no page is requested. The fields page, loading and firstLoad are
 * shared by the listener, the two callbacks and resetPaging.
 */
package app.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.component.adapter.history.HistoryAdapter;
import app.network.api.ApiClient;
import app.rightmenu.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.traffic.ahwaz.R;

public class ActionHistoryFragment extends Fragment {

    public ListView listView;
    public HistoryAdapter adapter;
    public SwipeRefreshLayout swipeRefresh;
    public ProgressBar progressBar;
    public ProgressBar centerProgressBar;
    public int page = 1;
    public boolean loading = false;
    public boolean firstLoad = true;

    public ActionHistoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createHistoryView(inflater, container);
    }

    public final View createHistoryView(LayoutInflater inflater, ViewGroup container) {

        View rootView = inflater.inflate(R.layout.fragment_my_action_history, container, false);

        listView = rootView.findViewById(R.id.listView);
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        progressBar = rootView.findViewById(R.id.progressBar);
        centerProgressBar = rootView.findViewById(R.id.progressBarCenter);

        swipeRefresh.setOnRefreshListener(this::onRefresh);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light, android.R.color.holo_blue_bright);
        adapter = new HistoryAdapter(getActivity());
        listView.setAdapter(adapter);

        // Offline, no scroll listener is set, so a refresh keeps the list. A missing or
        // unparsable cache leaves it empty.
        if (!AppUtils.isNetworkAvailable(getActivity())) {

            progressBar.setVisibility(View.INVISIBLE);
            centerProgressBar.setVisibility(View.INVISIBLE);

            try {
                JSONObject json = new JSONObject(loadCachedHistory());
                ArrayList<HistoryAdapter.HistoryItem> input = parseHistory(json);
                adapter.addAll(input);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Page requests start from this listener. With an empty adapter, getCount() - 1 and
            // getLastVisiblePosition() are both -1, so the check passes and page 1 is requested.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // Load the next page once the last item becomes visible.
                    if ((listView.getLastVisiblePosition() == adapter.getCount() - 1) &&
                            !loading) {
                        loading = true;
                        progressBar.setVisibility(View.VISIBLE);

                        // loading is set before the thread starts, so onScroll calls that arrive
                        // while a request is pending start no second one.
                        new Thread(() -> {
                            requestHistory();

                        }).start();

                    }

                }
            });

        }

        return rootView;
    }

    private void onRefresh() {

        centerProgressBar.setVisibility(View.INVISIBLE);
        // Offline nothing could reload the list, so the shown one stays and the spinner stops.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        // resetPaging empties the list, which lets the scroll listener's last-row check pass again
        // and request page 1.
        resetPaging();

    }

    /**
     * Sends the current page number; onHistoryLoaded or onHistoryError receives the outcome.
     */
    public final void requestHistory() {
        Map<String, String> params = buildRequestParams();

        ApiClient.sendRequest(getActivity(), params, this::onHistoryLoaded,
                this::onHistoryError);
    }

    private void onHistoryLoaded(JSONObject response) {

        // Only the first response after creation or resetPaging is cached, and that cached
        // response is what the offline path shows.
        if (firstLoad) {
            cacheHistory(response.toString());
            firstLoad = false;
        }

        ArrayList<HistoryAdapter.HistoryItem> input = parseHistory(response);

        // An empty page skips appendEntries, so loading stays true and page does not advance; no
        // further page is requested until resetPaging clears it.
        if (input.size() > 0)
            appendEntries(input);

        progressBar.setVisibility(View.INVISIBLE);
        centerProgressBar.setVisibility(View.INVISIBLE);
        swipeRefresh.setRefreshing(false);


    }

    /**
     * loading is cleared after an error, so the scroll listener may ask for the page again.
     */
    private void onHistoryError(Exception error) {
        loading = false;
        progressBar.setVisibility(View.INVISIBLE);
        centerProgressBar.setVisibility(View.INVISIBLE);
        swipeRefresh.setRefreshing(false);

    }

    /**
     * Example: with page = 3 the map holds this module and method, page "3", resName "res" and the
     * device uuid from AppUtils.
     */
    public final Map<String, String> buildRequestParams() {
        String apiName = "ZurichMobileV10";
        String method = "historyLog";

        Map<String, String> params = new HashMap<>();
        params.put("module", apiName);
        params.put("method", method);
        params.put("page", page + "");
        params.put("resName", "res");
        params.put("uuid", AppUtils.getUuid(getActivity()));

        return params;

    }

    public final ArrayList<HistoryAdapter.HistoryItem> parseHistory(JSONObject response) {

        ArrayList<HistoryAdapter.HistoryItem> input = new ArrayList<>();

        // A missing "res" or "data" key lands in the outer catch and gives an empty list. The
        // inner catch drops only an entry with a missing or mistyped field and keeps parsing the
        // rest.
        try {
            JSONArray dataArray = response.getJSONObject("res").getJSONArray("data");

            if (dataArray == null || dataArray.length() == 0)
                return new ArrayList<>();

            for (int i = 0; i < dataArray.length(); i++) {
                try {
                    JSONObject entryJson = dataArray.getJSONObject(i);

                    HistoryAdapter.HistoryItem entry = buildHistoryEntry(entryJson.getString("action"),
                            entryJson.getLong("creationdatetime"),
                            entryJson.getJSONObject("data").getString("title"),
                            entryJson.getString("score"), entryJson.getString("historyDesc"),
                            entryJson.getString("url"));

                    input.add(entry);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return input;
    }

    public final HistoryAdapter.HistoryItem buildHistoryEntry(String action, long time, String title,
                                              String score, String historyDesc, String imageUrl) {

        // AddBadge rows get a fixed score of "-13" whatever the score field holds, and
        // UserRegistered rows show historyDesc unchanged. Every other action uses historyDesc as a
        // format string with the title as its argument, e.g. "Reported %s" with title "Accident"
        // gives "Reported Accident".
        if ("AddBadge".equals(action)) {
            return new HistoryAdapter.HistoryItem(imageUrl, historyDesc, formatTimeAgo(time), "-13");
        } else if ("UserRegistered".equals(action))
            return new HistoryAdapter.HistoryItem(imageUrl, historyDesc, formatTimeAgo(time), score);
        else {
            return new HistoryAdapter.HistoryItem(imageUrl, String.format(historyDesc, title), formatTimeAgo(time), score);
        }

    }

    /**
     * Also sets firstLoad again, so the next response overwrites the cached history; the swipe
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

    public final void appendEntries(ArrayList<HistoryAdapter.HistoryItem> input) {
        // page advances only here, after a non-empty page, so after an error the listener asks for
        // the same page number again.
        page++;

        adapter.addAll(input);
        adapter.notifyDataSetChanged();

        loading = false;
    }

    public final void cacheHistory(String response) {
        // Without an attached activity there are no SharedPreferences to reach, so the response is
        // not cached.
        if (!isAdded() || getActivity() == null)
            return;

        SharedPreferences dataPreferences = getActivity().getSharedPreferences("CACHE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = dataPreferences.edit();
        // Only one history response is kept: each write replaces the HISTORY_LOG value in the
        // CACHE file.
        editor.putString("HISTORY_LOG", response);
        editor.apply();
    }

    public final String loadCachedHistory() {
        if (!isAdded() || getActivity() == null)
            return "";

        SharedPreferences dataPreferences = getActivity().getSharedPreferences("CACHE", Context.MODE_PRIVATE);
        return dataPreferences.getString("HISTORY_LOG", "");
    }

    /**
     * Elapsed seconds are bucketed by whole days with integer division. Example: 7200 s gives 0
     * days and 2 hours, so "2 " plus hour_before; under 3600 s gives minutes, with 0 shown for
     * under a minute.
     */
    public final String formatTimeAgo(Long unixSeconds) {
        if (!isAdded() || getActivity() == null)
            return "";

        try {
            String minuteBefore = getActivity().getResources().getString(R.string.minute_before);
            String hourBefore = getActivity().getResources().getString(R.string.hour_before);
            String dayBefore = getActivity().getResources().getString(R.string.day_before);
            String monthBefore = getActivity().getResources().getString(R.string.month_before);
            String yearBefore = getActivity().getResources().getString(R.string.year_before);
            String dayAgo = getActivity().getResources().getString(R.string.day_ago);
            String yearAgo = getActivity().getResources().getString(R.string.year_ago);

            // The difference is taken in seconds, so unixSeconds must be a Unix time in seconds,
            // not milliseconds.
            Long now = (System.currentTimeMillis() / 1000);
            Long time = now - unixSeconds;

            int daysDifference = (int) (time / (24 * 3600));

            String entryTimeString = "";

            if (daysDifference == 0) {
                int hoursDiff = (int) (time / 3600);

                if (hoursDiff > 0) {
                    entryTimeString = String.valueOf(hoursDiff) + " " + hourBefore;
                } else {
                    int minsDifference = (int) (time / 60);
                    entryTimeString = String.valueOf(minsDifference) + " " + minuteBefore;
                }

            } else if (daysDifference > 0) {
                // 1 day gives day_ago and 2 to 30 days give the day count. 31 to 365 days divide
                // by 30, so 45 days is 1 month and 365 is 12. Above 365 the days divide by 365,
                // where 1 gives year_ago. A time a day or more in the future matches no branch and
                // returns "".
                if (daysDifference > 30) {
                    if (daysDifference > 365) {
                        int yearsDiff = daysDifference / 365;

                        if (yearsDiff == 1)
                            entryTimeString = yearAgo;
                        else
                            entryTimeString = String.valueOf(yearsDiff) + " " + yearBefore;
                    } else {
                        int monthsDiff = daysDifference / 30;

                        entryTimeString = String.valueOf(monthsDiff) + " " + monthBefore;
                    }

                } else {
                    if (daysDifference == 1)
                        entryTimeString = dayAgo;
                    else
                        entryTimeString = String.valueOf(daysDifference) + " " + dayBefore;
                }
            }

            return entryTimeString;
        } catch (Exception error) {
            error.printStackTrace();
        }

        return "";
    }
}
