/*
 * Runs a floating place-search panel for the map screen. Typed or spoken text is debounced by a
 * timer, searched on a background task against the local point index, and shown as result rows,
 * while the idle panel shows recent places, personal points and action buttons. Text changes feed
 * startSearch, which launches SearchTask; the task's callbacks call setSearchState, and each state
 * maps to a set of views passed to showOnlyViews, which hides every other view listed in
 * managedViews. The flags searching and searchDirty, together with the filter flags, let a
 * finished task notice that the input changed and start the next search itself. Tapping a history
 * row, a result or a personal point goes through selectPoi, which hands a point to the host
 * activity as a tagged intent.
 */
package app.bottomsheet.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.carto.core.MapPos;

import app.bottomsheet.detail.base.BaseFloatFragment;
import app.map.IconLoader;
import app.map.metro.PointItem;
import app.model.place.history.MapLocation;
import app.model.place.history.PersonalPoint;
import app.provider.personal.PersonalPointStore;
import app.rightmenu.AppUtils;
import app.rightmenu.RecentPlaces;
import app.search.local.PoiSearcher;
import app.core.main.util.BitmapUtils;
import app.util.DisplayUtils;
import app.util.FontManager;
import app.util.GeoUtils;
import app.utils.StringUtils;
import app.utils.ViewAnimator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.lucene.queryParser.ParseException;
import org.json.JSONException;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.SavedRouteActivity;
import org.zenvevex.neshan.widget.InteractiveScrollView;

/**
 * Keeps every view reference and all search state in public fields. The inner tasks read and write
 * these fields directly, so their main-thread callbacks share state with the click handlers
 * without locks; doInBackground is the exception and reads the filter flags from a worker thread.
 */
public class SearchFragment extends BaseFloatFragment {

    public View additionalOptionView;
    public TextView moreText;
    public TextView busesText;
    public TextView pointText;
    public TextView roadText;
    public InteractiveScrollView mainScrollView;
    public View noDataView;
    /**
     * Debounce timer for typed text, replaced on every edit. It stays null until the first edit,
     * and the task callbacks skip their UI updates while it is null.
     */
    public Timer searchTimer;
    /**
     * Assigned only when onPostExecute re-launches a search; startSearch does not store its task
     * here.
     */
    public AsyncTask searchTask;
    public boolean showSearchBar;
    public boolean showChooseOnMap;
    public boolean showMyLocationButton;
    public boolean showStoreRoute;
    /**
     * Runtime override set by hideMyLocation; showDefaultViews lists the location button only when
     * showMyLocationButton is set and this flag is false.
     */
    public boolean myLocationHidden;
    public boolean showAdditionalOption;
    public boolean loadPersonalPoint;
    public boolean loadHistory;
    public boolean openSpeechCommand;
    /**
     * True from openSearch until the field is closed; while it is set, showDefaultViews keeps the
     * search field in the idle layout.
     */
    public boolean searchOpened;
    public SearchState searchState;
    public String searchHint;
    public String searchButtonText;
    public int animationDuration;
    /**
     * Views that showOnlyViews may hide, filled by collectAnimatedViews. Views outside this list
     * are made visible by showOnlyViews but never hidden by it.
     */
    public ArrayList<View> managedViews;
    /**
     * Rows beyond the first 15 from the last finished search, kept unrendered until the list is
     * scrolled to its bottom.
     */
    public List<MapLocation> pendingResults;
    public View searchField;
    public ImageButton closeSearchButton;
    public EditText searchEditText;
    public ImageButton clearSearchButton;
    public ProgressBar searchProgressBar;
    public ImageButton speechButton;
    public View moreActionView;
    public Button searchButton;
    public Button myLocationButton;
    public Button chooseOnMapButton;
    public Button loadStoredRouteButton;
    public LinearLayout personalPointsLayout;
    public View bodyView;
    public View historyHeader;
    public TextView historyTitle;
    public ImageButton clearHistoryButton;
    public LinearLayout historyLayout;
    public TextView searchHelpText;
    public TextView searchingText;
    public LinearLayout searchResultsLayout;
    public boolean shouldShowKeyboard;
    /**
     * Set by a filter toggle; a finishing SearchTask that sees it runs the search again even when
     * the text is unchanged.
     */
    public boolean searchDirty;
    /**
     * True from a task's onPreExecute to its onPostExecute. While it is set, startSearch does
     * nothing and resetSearch keeps the text.
     */
    public boolean searching;
    /**
     * Trimmed length at which a query is searched; shorter non-empty input shows the help text
     * instead. With 3, "ab" shows help and "abc" searches.
     */
    public int minQueryLength;
    /**
     * Filter toggles; doInBackground reads these live values when it builds the type list.
     */
    public boolean pointFilterEnabled;
    public boolean roadFilterEnabled;
    public boolean busFilterEnabled;
    /**
     * Decoded marker icons keyed by icon name. With LruCache's default entry size of one, at most
     * 50 icons are kept and the least recently used is dropped first.
     */
    public androidx.collection.LruCache<String, BitmapDrawable> iconCache;
    /**
     * Blocks expand clicks on the personal-points header until the running fade has lasted
     * animationDuration.
     */
    public boolean expandAnimating;
    /**
     * True only after a search finished with rows held back; loadPendingResults renders those rows
     * once and clears it.
     */
    public boolean resultsPending;

    /**
     * Starts with all three filters on, the forced keyboard allowed once, and no search running.
     */
    public SearchFragment() {
        this.shouldShowKeyboard = true;
        this.searchDirty = false;
        this.searching = false;
        this.minQueryLength = 3;
        this.pointFilterEnabled = true;
        this.roadFilterEnabled = true;
        this.busFilterEnabled = true;
        this.iconCache = new androidx.collection.LruCache<>(50);
        this.expandAnimating = false;
        this.resultsPending = false;
    }

    /**
     * Panel modes. setSearchState maps Default to the idle views, BeforeSearch to the help text,
     * Searching to the searching text and Search to the result list.
     */
    public enum SearchState {
        Default,
        Search,
        BeforeSearch,
        Searching;

        private SearchState() {}
    }

    /**
     * Reads the saved personal points off the main thread and builds their section when loading
     * completes; readArguments starts it on the thread pool.
     */
    public class PersonalPointsLoader extends AsyncTask<Void, Void, List<PersonalPoint>> {
        public Context context;

        public PersonalPointsLoader(Context context) {
            this.context = context;
        }

        @Override
        public List<PersonalPoint> doInBackground(Void... params) {
            return PersonalPointStore.loadAll(context);
        }

        @Override
        public void onPostExecute(List<PersonalPoint> personalPoints) {
            super.onPostExecute(personalPoints);

            // All view work is skipped if the fragment detached while loading; an empty list hides
            // the section instead of adding an empty header.
            if (isAttached()) {
                if (personalPoints.size() > 0) {
                    displayPersonalPoints(personalPoints);
                } else {
                    personalPointsLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * One search run. The worker thread queries the local index and streams up to 50 results one
     * at a time through publishProgress; the main-thread callbacks add rows, hold back overflow,
     * and on completion decide whether a newer query must be searched.
     */
    public class SearchTask extends AsyncTask<Void, MapLocation, Void> {
        public String query;
        public boolean pointFilterOn;
        public boolean roadFilterOn;
        public boolean busFilterOn;
        public MapPos userPosition;
        public List<MapLocation> results;

        /**
         * Stores the query and a snapshot of the filter flags, which onPostExecute compares with
         * the live flags to detect a change during the run. The map position is read here, on the
         * thread that creates the task, and stays null when the fragment is detached or no map
         * view exists.
         */
        public SearchTask(String query, boolean pointFilterOn, boolean roadFilterOn, boolean busFilterOn) {
            this.query = query;
            this.pointFilterOn = pointFilterOn;
            this.roadFilterOn = roadFilterOn;
            this.busFilterOn = busFilterOn;
            if (isAttached() && ((MainActivity2) getActivity()).getMapFragment() != null
                    && ((MainActivity2) getActivity()).getMapFragment().getMapView() != null) {
                userPosition = ((MainActivity2) getActivity()).getMapFragment().getMapView().getPosition();
            }
            results = new ArrayList<>();
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                List<PointItem> fetchedLocations = null;
                if (isAttached()) {
                    // Builds the type list from the live filter fields. Each enabled filter adds
                    // its codes, the bus filter adding two; with every filter off a single 99 is
                    // added, so the list is never empty. Example: point and road on with bus off
                    // gives [1, 0].
                    ArrayList<Integer> filterTypes = new ArrayList<>();
                    if (busFilterEnabled) {
                        filterTypes.add(Integer.valueOf(3));
                        filterTypes.add(Integer.valueOf(2));
                    }
                    if (pointFilterEnabled) {
                        filterTypes.add(Integer.valueOf(1));
                    }
                    if (roadFilterEnabled) {
                        filterTypes.add(Integer.valueOf(0));
                    }
                    if (filterTypes.isEmpty()) {
                        filterTypes.add(Integer.valueOf(99));
                    }
                    // Searches the trimmed query with the value 100 and the type list. A detached
                    // fragment leaves fetchedLocations null, and the task then ends without
                    // publishing rows.
                    fetchedLocations = new PoiSearcher(getActivity()).search(query.trim(), 100, filterTypes);
                }
                if (fetchedLocations == null) {
                    return null;
                }

                // Sorting needs the user position, so without one the searcher's order is kept. A
                // comparator failure is swallowed and the list is used as it stands.
                if (userPosition != null) {
                    try {
                        Collections.sort(fetchedLocations, this::compareByDistance);
                    } catch (Exception ignored) {
                    }
                }
                // Publishes at most 50 items, one per progress call with a 20 ms pause before
                // each, so rows appear one by one. For 80 matches, only the first 50 of the sorted
                // list are published.
                int maxAllowedResult = 50;
                for (int i = 0; i < Math.min(fetchedLocations.size(), maxAllowedResult); i++) {
                    PointItem currentItem = fetchedLocations.get(i);
                    try {
                        Thread.sleep(20);
                        publishProgress(new MapLocation[]{new MapLocation(currentItem)});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException | ParseException e) {
                e.printStackTrace();
            }
            return null;
        }

        // Ranks by distance to the user divided by the item's own value
        private int compareByDistance(PointItem left, PointItem right) {
            double leftValue = left.getRotation();
            double rightValue = right.getRotation();
            double val1 = GeoUtils.distance(left.getPosition(), userPosition) / leftValue;
            double val2 = GeoUtils.distance(right.getPosition(), userPosition) / rightValue;
            // Smaller quotients sort first, so at equal distance the item with the larger value
            // comes first.
            return Double.compare(val1, val2);
        }

        /**
         * Runs on the main thread when the worker ends and settles what the panel shows next.
         */
        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (isAttached()) {
                searchProgressBar.setVisibility(View.GONE);
                // UI work depends on the debounce timer existing, so a search started before any
                // typing only hides the progress bar here.
                if (searchTimer != null) {
                    clearSearchButton.setVisibility(View.VISIBLE);
                    // The text or a filter changed, or a filter was toggled, while this task ran.
                    // startSearch ignored calls during the run, so the follow-up search starts
                    // here. Example: a task for "caf" finishes while the box holds "cafe"; the
                    // strings differ and "cafe" has at least 3 characters, so a new task runs and
                    // this one returns before touching the result state.
                    if (!query.equals(
                            searchEditText.getText().toString().trim())
                            || searchDirty
                            || pointFilterOn != pointFilterEnabled
                            || roadFilterOn != roadFilterEnabled
                            || busFilterOn != busFilterEnabled
                        ) {
                        if (searchEditText.getText().toString().trim().length() >= minQueryLength) {
                            searchTask = new SearchTask(
                                    searchEditText.getText().toString().trim(),
                                    pointFilterEnabled,
                                    roadFilterEnabled,
                                    busFilterEnabled
                            ).execute(new Void[0]);
                            searchDirty = false;
                            return;
                        }
                    }
                    // Trimmed input of 1 to minQueryLength - 1 characters ends on the help text,
                    // whatever this task found.
                    if (searchEditText.getText().toString().trim().length() < minQueryLength) {
                        if (searchEditText.getText().toString().trim().length() > 0) {
                            setSearchState(SearchState.BeforeSearch);
                            searching = false;
                            return;
                        }
                    }

                    // Empty input returns the panel to the idle views and hides the clear button.
                    if (searchEditText.getText().toString().trim().length() == 0) {
                        if (searchState != SearchState.Default) {
                            setSearchState(SearchState.Default);
                        }
                        clearSearchButton.setVisibility(View.GONE);
                        searching = false;
                        return;
                    }

                    // Normal completion. Rows beyond the first 15 are handed over through
                    // pendingResults, the same list object this task filled, for
                    // loadPendingResults to render when the list reaches its bottom.
                    searching = false;
                    pendingResults = results;
                    resultsPending = true;

                    // No row was added during the run, so the searching text gives way to the
                    // empty-data view.
                    if (searchResultsLayout.getChildCount() == 0) {
                        searchingText.setVisibility(View.GONE);
                        noDataView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        /**
         * Runs on the main thread before the worker starts.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Rows held back from an earlier search are dropped first, so a bottom-scroll cannot
            // append them to the new list.
            resultsPending = false;
            pendingResults = null;
            // Marks the run active and clears the old rows. Without a timer, searching stays
            // false, so startSearch is not blocked during such a run.
            if (searchTimer != null) {
                searching = true;
                searchResultsLayout.removeAllViews();
                setSearchState(SearchState.Searching);
                searchProgressBar.setVisibility(View.VISIBLE);
                clearSearchButton.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
            }
        }

        /**
         * Handles one published location on the main thread.
         */
        @Override
        public void onProgressUpdate(MapLocation... loc) {
            if (isAttached()) {
                // Keeps the pending flag off while the run is still filling its overflow list.
                resultsPending = false;
                // Rows for a query that no longer matches the trimmed text in the box are dropped.
                if (query.equals(
                        searchEditText.getText().toString().trim())) {
                    setSearchState(SearchState.Search);
                    MapLocation mapLocation = loc[0];
                    // The first 15 rows are drawn immediately; later ones go to results and the
                    // more link appears. Example: of 50 published items, 15 become rows and 35
                    // wait in results.
                    if (searchResultsLayout.getChildCount() < 15) {
                        addSearchResultRow(mapLocation, userPosition);
                    } else {
                        results.add(mapLocation);
                        moreText.setVisibility(View.VISIBLE);
                    }
                }
            }
            super.onProgressUpdate(loc);
        }
    }

    /**
     * Wires every control to its handler. It reads the view fields, so onCreateView must have run
     * first.
     */
    @Override
    public void bindListeners() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Any edit hides the more link, since it referred to the previous results.
                moreText.setVisibility(View.INVISIBLE);
                // Debounce: each edit cancels the pending timer and schedules a new one, so
                // startSearch runs only 500 ms after the last keystroke. Typing "cafe" quickly
                // schedules four timers, and only the last one fires.
                if (searchTimer != null) {
                    searchTimer.cancel();
                }
                searchTimer = new Timer();
                searchTimer.schedule(
                        new TimerTask() {
                            private void runSearch() {
                                startSearch();
                            }

                            @Override
                            public void run() {
                                // The timer fires on its own thread, and startSearch reads and
                                // changes views, so the call is posted to the UI thread.
                                if (isAttached()) {
                                    SearchFragment.this.getActivity().runOnUiThread(() -> runSearch());
                                }
                            }
                        },
                        500L);
                // The progress bar appears as soon as a searchable query is typed, before the
                // delay runs out.
                if (searchEditText.getText().toString().trim().length() >= minQueryLength) {
                    searchProgressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        closeSearchButton.setOnClickListener((view) -> {
            onCloseSearchClick(view);
                }
        );

        clearHistoryButton.setOnClickListener((view) -> onClearHistoryClick(view));

        speechButton.setOnClickListener((view) -> onSpeechClick(view));

        clearSearchButton.setOnClickListener((view) -> resetSearch(view));

        searchButton.setOnClickListener((view) -> onSearchClick(view));
        chooseOnMapButton.setOnClickListener((view) -> {
            onChooseOnMapClick(view);
                }
        );
        myLocationButton.setOnClickListener((view) -> {
            onMyLocationClick(view);
                }
        );

        // Add filter button click listeners
        pointText.setOnClickListener((view) -> {
            onPointFilterClick(view);
                }
        );
        roadText.setOnClickListener((view) -> onRoadFilterClick(view));
        busesText.setOnClickListener((view) -> onBusFilterClick(view));

        // Reaching the end of the list renders the results held back beyond the first 15.
        mainScrollView.setOnBottomReachedListener(() -> onReachedListBottom());

        moreText.setOnClickListener((view) -> onLoadMoreClick(view));

        loadStoredRouteButton.setOnClickListener((view) -> onLoadRoutingClick(view));
    }

    /**
     * Empties the stored recent places and rebuilds the list. loadSearchHistory's seeding step
     * does nothing once the first-run flag is cleared, so the list stays empty.
     */
    private void onClearHistoryClick(View view) {
        RecentPlaces.getInstance(getContext()).clear();
        loadSearchHistory();
    }

    private void onSpeechClick(View view) {
        // Starts speech input with request code 2500, the code onActivityResult matches to put the
        // recognized text in the box.
        AppUtils.startSpeechInput(getActivity(), "صحبت کنید", 2500);
    }

    private void onReachedListBottom() {
        loadPendingResults();
    }

    /**
     * Renders every held-back row at once, using the current map position for distances, then
     * empties the list so a second bottom-scroll adds nothing. It expects the host's map fragment
     * and map view to be present.
     */
    private void loadPendingResults() {
        if (resultsPending) {
            List<MapLocation> list = pendingResults;
            if (list != null && list.size() > 0 && isAttached()) {
                MapPos mapPos = ((MainActivity2) getActivity()).getMapFragment().getMapView().getPosition();
                for (MapLocation item : pendingResults) {
                    addSearchResultRow(item, mapPos);
                }
                pendingResults.clear();
                resultsPending = false;
            }
        }
    }

    /**
     * Hands the current trimmed text to the host activity's own search instead of listing more
     * rows here.
     */
    private void onLoadMoreClick(View view) {
        ((MainActivity2) getActivity()).searchByWord(searchEditText.getText().toString().trim());
    }

    /**
     * Opens the saved-route screen from the activity with request code 9898, so the activity
     * receives the result.
     */
    private void onLoadRoutingClick(View view) {
        Intent intent = new Intent(getActivity(), SavedRouteActivity.class);
        getActivity().startActivityForResult(intent, 9898);
    }

    /**
     * Toggles the bus filter and recolors its label and end icon: gray when off, theme color when
     * on. mutate keeps the tint from spreading to other users of the same drawable. The search is
     * marked dirty so a run in progress repeats with the new filters, and it is started at once
     * when no run is active.
     */
    private void onBusFilterClick(View view) {
        if (busFilterEnabled) {
            busFilterEnabled = false;
            busesText.setTextColor(getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.gray));
            busesText.getCompoundDrawables()[2].mutate().setColorFilter(
                    getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.gray),
                    PorterDuff.Mode.SRC_ATOP
            );
        } else {
            busFilterEnabled = true;
            busesText.setTextColor(getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.theme_color));
            busesText.getCompoundDrawables()[2].mutate().setColorFilter(
                    getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.theme_color),
                    PorterDuff.Mode.SRC_ATOP
            );
        }
        markSearchDirty();
        startSearch();
    }

    /**
     * Same toggle scheme as the bus filter, applied to the road filter.
     */
    private void onRoadFilterClick(View view) {
        if (roadFilterEnabled) {
            roadFilterEnabled = false;
            roadText.setTextColor(getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.gray));
            roadText.getCompoundDrawables()[2].mutate().setColorFilter(
                    getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.gray),
                    PorterDuff.Mode.SRC_ATOP
            );
        } else {
            roadFilterEnabled = true;
            roadText.setTextColor(getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.theme_color));
            roadText.getCompoundDrawables()[2].mutate().setColorFilter(
                    getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.theme_color),
                    PorterDuff.Mode.SRC_ATOP
            );
        }
        markSearchDirty();
        startSearch();
    }

    /**
     * Same toggle scheme as the bus filter, applied to the point filter.
     */
    private void onPointFilterClick(View view) {
        if (pointFilterEnabled) {
            pointFilterEnabled = false;
            pointText.setTextColor(getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.gray));
            pointText.getCompoundDrawables()[2].mutate().setColorFilter(
                    getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.gray),
                    PorterDuff.Mode.SRC_ATOP
            );
        } else {
            pointFilterEnabled = true;
            pointText.setTextColor(getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.theme_color));
            pointText.getCompoundDrawables()[2].mutate().setColorFilter(
                    getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.theme_color),
                    PorterDuff.Mode.SRC_ATOP
            );
        }
        markSearchDirty();
        startSearch();
    }

    /**
     * Hides the keyboard before asking the host, through a tagged intent, to switch to picking a
     * point on the map.
     */
    private void onChooseOnMapClick(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
        ((MainActivity2) getActivity()).dispatchIntentForTag(SearchFragment.class.getName(), new Intent("SHOW_CHOOSE_ON_MAP"));
    }

    /**
     * Always tells the host the search is closing. The panel cancels the pending timer and
     * animates itself shut only when the search bar is not permanent.
     */
    private void onCloseSearchClick(View view) {
        ((MainActivity2) getActivity()).dispatchIntentForTag(SearchFragment.class.getName(), new Intent("CLOSE_SEARCH"));
        if (!showSearchBar) {
            if (searchTimer != null) {
                searchTimer.cancel();
            }
            dismissSearch();
        }
    }

    private void onMyLocationClick(View view) {
        ((MainActivity2) getActivity()).dispatchIntentForTag(SearchFragment.class.getName(), new Intent("CHOOSE_MY_LOCATION"));
    }

    private void onSearchClick(View view) {
        openSearch();
    }

    /**
     * Records the tapped place in recent places before selecting it; a failure to record is
     * printed and does not stop the selection.
     */
    private void onHistoryItemClick(View view) {
        if (view.getTag() != null && (view.getTag() instanceof MapLocation)) {
            MapLocation item = (MapLocation) view.getTag();

            try {
                RecentPlaces.getInstance(getContext()).add(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
            selectPoi(item);
        }
    }

    /**
     * Toggles the personal-points list. The arrow icon flips and is tinted again, because the new
     * drawable carries no tint, the list fades, and the choice is saved for displayPersonalPoints
     * to restore next time.
     */
    private void onPersonalExpandClick(View contentView, Button caption, View view) {
        if (!expandAnimating) {
            if (!contentView.isShown()) {
                caption.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(org.zenvevex.map.traffic.ahwaz.R.drawable.ic_keyboard_arrow_up_white_24dp), null);
                Drawable[] dr = caption.getCompoundDrawables();
                dr[2].setColorFilter(getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
                DisplayUtils.fadeIn(contentView, animationDuration);
                SharedPreferences settings = getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
                settings.edit().putBoolean("PERSONAL_POINT_EXPAND_VIEW_STATUS", true).apply();
            } else {
                caption.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(org.zenvevex.map.traffic.ahwaz.R.drawable.ic_keyboard_arrow_down_white_24dp), null);
                Drawable[] dr = caption.getCompoundDrawables();
                dr[2].setColorFilter(getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
                DisplayUtils.fadeOut(contentView, animationDuration);
                SharedPreferences settings = getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
                settings.edit().putBoolean("PERSONAL_POINT_EXPAND_VIEW_STATUS", false).apply();
            }
            // Further taps are ignored until the handler clears the flag after animationDuration,
            // so a second tap cannot start the opposite fade in mid-animation.
            expandAnimating = true;
            new Handler().postDelayed(() -> onExpandAnimationEnd(), animationDuration);
        }
    }

    /**
     * Focuses the box and forces the soft keyboard; openSearch calls it once its slide-in
     * finishes.
     */
    private void showKeyboard() {
        searchEditText.setFocusableInTouchMode(true);
        searchEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // shouldShowKeyboard limits the forced keyboard to once, until onStop hides it and sets the
        // flag back.
        if (imm != null && shouldShowKeyboard) {
            shouldShowKeyboard = false;
            imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
        }
    }

    private void onExpandAnimationEnd() {
        expandAnimating = false;
    }

    /**
     * On first run only, copies the default places from a resource array into recent places and
     * then clears the first-run flag. Each entry of the outer array names an inner array holding
     * name, icon name, latitude and longitude at indexes 0 to 3.
     */
    public final void seedDefaultPoints() {
        SharedPreferences settings = getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        if (settings.getBoolean("first_show_routing", true)) {
            try {
                TypedArray icons = getResources().obtainTypedArray(org.zenvevex.map.traffic.ahwaz.R.array.default_point_cache);
                for (int i = 0; i < icons.length(); i++) {
                    TypedArray point = getResources().obtainTypedArray(icons.getResourceId(i, 0));
                    MapLocation location = new MapLocation();
                    // Ids run 0, -1, -2 and so on and are never positive, so selectPoi builds
                    // these points from their own fields.
                    location.setId(i * -1);
                    location.setName(point.getString(0));
                    location.setIconName(point.getString(1));
                    location.setLatitude(Double.parseDouble(point.getString(2)));
                    location.setLongitude(Double.parseDouble(point.getString(3)));
                    location.setSeeded(true);
                    RecentPlaces.getInstance(getContext()).add(location);
                    Thread.sleep(10);
                    point.recycle();
                }
                icons.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }

            SharedPreferences.Editor editor = getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit();
            editor.putBoolean("first_show_routing", false);
            editor.apply();
        }
    }

    /**
     * Rebuilds the history list from recent places, seeding defaults on first run. It returns
     * false only when there are none while the panel is idle, after showing the empty-data view;
     * showDefaultViews uses that result to list noDataView.
     */
    public boolean loadSearchHistory() {
        seedDefaultPoints();
        ArrayList<MapLocation> items = RecentPlaces.getInstance(getContext()).getAll();
        historyLayout.removeAllViews();
        historyLayout.setVisibility(View.VISIBLE);

        // Distances need the map position; without one, each item keeps whatever distance it
        // already had.
        MapPos userPosition = null;
        if (isAttached() &&
                ((MainActivity2) getActivity()).getMapFragment() != null &&
                ((MainActivity2) getActivity()).getMapFragment().getMapView() != null &&
                ((MainActivity2) getActivity()).getMapFragment().getMapView().getPosition() != null)
            userPosition = ((MainActivity2) getActivity()).getMapFragment().getMapView().getPosition();

        for (MapLocation mapLocation : items) {
            // Custom places get no fresh distance here.
            if (userPosition != null && !mapLocation.isCustom())
                mapLocation.setDistance(
                        GeoUtils.distance(
                                userPosition,
                                new MapPos(mapLocation.getLatitude(), mapLocation.getLongitude())
                        )
                );

            View view = LayoutInflater.from(getContext()).inflate(org.zenvevex.map.traffic.ahwaz.R.layout.row_routing_search_history, null);
            FontManager.applyFont(getContext(), (ViewGroup) view);

            TextView main = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.tv);
            TextView caption = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.tv2);
            TextView distance = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.tvDistance);
            TextView note = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.tvTransparentWarning);
            ImageView icon = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.iv);

            if (StringUtils.hasText(mapLocation.getSubtitle())) {
                caption.setVisibility(View.VISIBLE);
                caption.setText(mapLocation.getSubtitle());
            }
            main.setText(mapLocation.getName());
            if (mapLocation.isFlagged()) {
                note.setVisibility(View.VISIBLE);
            }
            // Only a distance of zero or more is shown.
            if (mapLocation.getDistance() >= 0) {
                distance.setVisibility(View.VISIBLE);
                distance.setText(StringUtils.formatDistance(mapLocation.getDistance()));
            }
            // An icon that fails to load leaves the row's default image.
            if (mapLocation.getIconName() != null) {
                try {
                    icon.setImageDrawable(loadMarkerIcon(mapLocation.getIconName()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            view.setTag(mapLocation);
            view.setOnClickListener((viewClicked) -> this.onHistoryItemClick(viewClicked));
            historyLayout.addView(view);
        }

        // The clear button is enabled with the normal icon tint only when there is history;
        // otherwise it is disabled with the lighter tint.
        if (items.size() > 0) {
            clearHistoryButton.setEnabled(true);
            clearHistoryButton.setColorFilter(getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        } else {
            clearHistoryButton.setEnabled(false);
            clearHistoryButton.setColorFilter(getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.routing_icon_color_holo_light), PorterDuff.Mode.SRC_ATOP);
            if (searchState == SearchState.Default) {
                noDataView.setVisibility(View.VISIBLE);
                return false;
            }
        }
        return true;
    }

    /**
     * Closes the opened search field. The keyboard is hidden and the search button, plus the
     * stored-route button when enabled, fades back in. Only after the field has faded out are the
     * text cleared and the panel returned to Default, so the reset does not show during the fade.
     */
    public void dismissSearch() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), 0);
        }
        DisplayUtils.fadeIn(searchButton, animationDuration);

        //if stored location is visible and search is not open then show again
        if (showStoreRoute) {
            DisplayUtils.fadeIn(loadStoredRouteButton, animationDuration);
        }
        DisplayUtils.fadeOutThen(
                searchField,
                animationDuration,
                () -> resetSearchState());
    }

    /**
     * Tells the host, hides the search and stored-route buttons, then slides the field in over 56
     * dp and opens the keyboard only once the slide ends. searchOpened is set first, so later idle
     * layouts keep the field.
     */
    public void openSearch() {
        ((MainActivity2) getActivity()).dispatchIntentForTag(SearchFragment.class.getName(), new Intent("SHOW_SEARCH"));
        searchOpened = true;
        DisplayUtils.fadeOut(searchButton, animationDuration);
        if (showStoreRoute) {
            DisplayUtils.fadeOut(loadStoredRouteButton, animationDuration);
        }
        DisplayUtils.slideInThen(searchField, animationDuration, DisplayUtils.dpToPx(getContext(), 56.0F),
                () -> showKeyboard());
    }

    /**
     * The button is null-checked because this may run before onCreateView; the flag still takes
     * effect in the next showDefaultViews.
     */
    public void showMyLocation(){
        myLocationHidden = false;
        if (myLocationButton != null) {
            myLocationButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror of showMyLocation; the flag removes the button from later idle layouts.
     */
    public void hideMyLocation(){
        myLocationHidden = true;
        if (myLocationButton != null) {
            myLocationButton.setVisibility(View.GONE);
        }
    }

    public void showMyLocationOption() {
        showMyLocation();
    }

    public void hideMyLocationOption() {
        hideMyLocation();
    }

    /** Empties the search field and goes back to the default views, as the clear button does. */
    public void clearQuery() {
        resetSearch(searchEditText);
    }

    public void closeSearch() {
        dismissSearch();
    }

    /**
     * Display default state views
     */
    public final void showDefaultViews() {
        List<View> views = new ArrayList<>();
        // delay grows as sections are added, so the sections animate in one after another.
        // Example: with a permanent, hidden search bar the field animates with 250 and delay
        // becomes 350; a hidden action row then animates with 350 and delay becomes 450, which the
        // history body uses.
        int delay = 250;
        // The field belongs in the idle layout when the bar is permanent or search was opened. A
        // permanent bar animates in; an opened one slides in from 56 dp.
        if (showSearchBar || searchOpened) {
            views.add(searchField);
            if (!searchField.isShown()) {
                if (showSearchBar) {
                    new ViewAnimator(getContext(), searchField, org.zenvevex.map.traffic.ahwaz.R.anim.routing_main_items,
                            350L, 250).start();
                    delay = 350;
                } else if (searchOpened) {
                    DisplayUtils.slideFrom(searchField, animationDuration, DisplayUtils.dpToPx(getContext(), 56.0F));
                }
            }
        }

        // The action row shows unless the bar is permanent and no option flag is set.
        if (!showSearchBar || showChooseOnMap || showMyLocationButton || loadPersonalPoint || showStoreRoute) {
            views.add(moreActionView);
            if (!moreActionView.isShown()) {
                new ViewAnimator(getContext(), moreActionView,
                        org.zenvevex.map.traffic.ahwaz.R.anim.routing_main_items, 350L, delay).start();
                delay += 100;
            }
            // The standalone search button appears only while no search field is meant to be on
            // screen.
            if (!showSearchBar && !searchOpened) {
                if (!searchButton.isShown()) {
                    DisplayUtils.fadeIn(searchButton, animationDuration);
                }
                views.add(searchButton);
            }
            if (showChooseOnMap) {
                views.add(chooseOnMapButton);
            }
            if (showStoreRoute) {
                views.add(loadStoredRouteButton);
            }
            if (showMyLocationButton && !myLocationHidden) {
                views.add(myLocationButton);
            }
            if (loadPersonalPoint) {
                views.add(personalPointsLayout);
            }
        }

        if (loadHistory) {    // HISTORY VIEW
            // The body animates in only when the history list is not already on screen.
            if (!historyLayout.isShown()) {
                new ViewAnimator(getContext(), bodyView, org.zenvevex.map.traffic.ahwaz.R.anim.routing_main_items,
                        350L, delay).start();
            }
            views.add(historyHeader);
            views.add(historyLayout);
            // Display empty-data-view when history is empty
            if (!loadSearchHistory()){
                views.add(noDataView);
            }
        }

        // The additional options are not in managedViews, so once shown here they stay visible
        // through later state changes.
        if (showAdditionalOption) {
            if (!additionalOptionView.isShown()) {
                new ViewAnimator(getContext(), additionalOptionView, org.zenvevex.map.traffic.ahwaz.R.anim.down_to_100,
                        300L, 0).start();
            }
            additionalOptionView.setVisibility(View.VISIBLE);
        }

        // finalize
        showOnlyViews(views.toArray(new View[views.size()]));
    }

    /**
     * Stores the texts so readArguments can apply them when the views do not exist yet, and
     * applies them at once when they do.
     */
    public void setHintAndButtonText(String hint, String buttonText) {
        searchHint = hint;
        searchButtonText = buttonText;
        if (searchEditText != null) {
            searchEditText.setHint(hint);
        }
        if (searchButton != null) {
            searchButton.setText(buttonText);
        }
    }

    public void setSearchHints(String hint, String buttonText) {
        setHintAndButtonText(hint, buttonText);
    }

    // Utilities

    public final synchronized void showOnlyViews(View... shouldBeVisible) {
        ArrayList<View> visibleViews = new ArrayList<>(Arrays.asList(shouldBeVisible));
        // Reset every managed view that is not requested to be visible
        Iterator iterator = com.google.common.collect.Collections2.filter(managedViews, com.google.common.base.Predicates.not(com.google.common.base.Predicates.in(visibleViews))).iterator();
        // Hidden views also get full opacity back and lose any running animation, so a fade cut
        // short does not leave them half transparent when next shown.
        while (iterator.hasNext()) {
            View view = (View) iterator.next();
            view.setVisibility(View.GONE);
            view.setAlpha(1);
            view.clearAnimation();
            view.animate().cancel();
        }
        // Requested views are made visible even when they are not in managedViews.
        for (View view : shouldBeVisible) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run after the view lookups in onCreateView, since it stores the looked-up references.
     */
    public final void collectAnimatedViews() {
        managedViews = new ArrayList<>();
        managedViews.add(historyHeader);
        managedViews.add(historyLayout);
        managedViews.add(searchHelpText);
        managedViews.add(searchingText);
        managedViews.add(searchResultsLayout);
        managedViews.add(noDataView);
        managedViews.add(searchProgressBar);
        managedViews.add(searchField);
        managedViews.add(moreActionView);
        managedViews.add(searchButton);
        managedViews.add(myLocationButton);
    }

    /**
     * Shown for input shorter than minQueryLength.
     */
    public final void showSearchHelp() {
        showOnlyViews(searchField, searchHelpText);
    }

    public void showSearchResultsView() {
        showOnlyViews(searchField, searchResultsLayout);
    }

    public final void showSearchingView() {
        showOnlyViews(searchField, searchingText);
    }

    /**
     * Ignored while the fragment is detached, and searchState is then left unchanged too.
     */
    public final synchronized void setSearchState(SearchState state) {
        if (isAttached()) {
            searchState = state;
            switch (state) {
                case Default: {
                    showDefaultViews();
                    break;
                }

                case Search: {
                    showSearchResultsView();
                    break;
                }

                case BeforeSearch: {
                    showSearchHelp();
                    break;
                }

                case Searching: {
                    showSearchingView();
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Entry point for debounced text and filter toggles. It does nothing while a task runs,
     * because that task's onPostExecute rechecks the text and filters and starts the follow-up
     * itself.
     */
    public final void startSearch() {
        if (!searching) {
            // Example with minQueryLength 3: "abc" starts a task, "ab" shows the help text, and ""
            // returns to the idle views.
            if (searchEditText.getText().toString().trim().length() >= minQueryLength) {
                // The new task takes the current filters, so a pending toggle is settled.
                searchDirty = false;
                new SearchTask(searchEditText.getText().toString().trim(), pointFilterEnabled, roadFilterEnabled,
                        busFilterEnabled).execute(new Void[0]);
            } else if (searchEditText.getText().toString().trim().length() > 0) {
                setSearchState(SearchState.BeforeSearch);
            } else if (searchEditText.getText().toString().trim().length() == 0) {
                setSearchState(SearchState.Default);
                clearSearchButton.setVisibility(View.GONE);
            } else {
                setSearchState(SearchState.Search);
            }
        }
    }

    /**
     * Inflates one row from the same layout as history rows, fills name, subtitle, flag note,
     * distance and icon, and tags the row with its location for the click handler.
     */
    public final void addSearchResultRow(MapLocation locationResult, MapPos position) {
        View view = LayoutInflater.from(getContext()).inflate(org.zenvevex.map.traffic.ahwaz.R.layout.row_routing_search_history, null);
        FontManager.applyFont(getContext(), (ViewGroup) view);

        TextView main = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.tv);
        TextView caption = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.tv2);
        TextView distance = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.tvDistance);
        TextView note = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.tvTransparentWarning);
        ImageView icon = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.iv);

        if (locationResult.getSubtitle() != null && locationResult.getSubtitle().length() > 0) {
            caption.setVisibility(View.VISIBLE);
            caption.setText(locationResult.getSubtitle());
        }

        main.setText(locationResult.getName());

        // With a position, the distance is recomputed and stored in the location; without one, the
        // location's existing distance is shown.
        if (position != null) {
            locationResult.setDistance(
                    GeoUtils.distance(
                            position,
                            new MapPos(locationResult.getLatitude(), locationResult.getLongitude())
                    )
            );
        }
        if (locationResult.isFlagged()) {
            note.setVisibility(View.VISIBLE);
        }
        // Custom places never show a distance here, whereas history rows show it and only skip
        // recomputing it.
        if (locationResult.getDistance() >= 0 && !locationResult.isCustom()) {
            distance.setVisibility(View.VISIBLE);
            distance.setText(StringUtils.formatDistance(locationResult.getDistance()));
        }

        if (locationResult.getIconName() != null) {
            try {
                icon.setImageDrawable(loadMarkerIcon(locationResult.getIconName()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        view.setTag(locationResult);
        view.setOnClickListener((viewClicked) -> this.onSearchResultClick(viewClicked));
        searchResultsLayout.addView(view);
    }

    /**
     * Same as a history tap: record the place in recent places, then select it; only a
     * JSONException from recording is caught here.
     */
    private void onSearchResultClick(View view) {
        if (view.getTag() != null && (view.getTag() instanceof MapLocation)) {
            MapLocation item = (MapLocation) view.getTag();

            try {
                RecentPlaces.getInstance(getContext()).add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            selectPoi(item);
        }
    }

    /**
     * Looks up an icon in three tiers: the memory cache, then a PNG under the icons folder of the
     * app cache directory, then the bundled asset. An asset-loaded bitmap is passed to saveBitmap
     * with the cache directory and icon name, and every loaded drawable is put in the memory
     * cache.
     */
    public final Drawable loadMarkerIcon(String iconName) throws IOException {
        BitmapDrawable cacheImage = iconCache.get(iconName);
        if (cacheImage != null) {
            return cacheImage;
        } else {
            Bitmap markerIcon;
            String cacheDirectory = getContext().getCacheDir() + "/icons/";
            String fileName = cacheDirectory + iconName + ".png";

            if (!new File(fileName).exists()) {
                InputStream iconStream;
                try {
                    iconStream = getContext().getAssets().open("icons/" + iconName + ".png");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // A missing named asset falls back to the generic marker; other I/O errors
                    // propagate to the caller, which prints them.
                    iconStream = getContext().getAssets().open("icons/marker.png");
                }
                markerIcon = BitmapFactory.decodeStream(iconStream);
                iconStream.close();
                BitmapUtils.saveBitmap(markerIcon, cacheDirectory, iconName);
                BitmapDrawable drawable = new BitmapDrawable(getResources(), markerIcon);
                iconCache.put(iconName, drawable);
                return drawable;
            } else {
                BitmapDrawable drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(fileName));
                iconCache.put(iconName, drawable);
                return drawable;
            }
        }
    }

    /**
     * Builds the collapsible personal-points section and adds it to personalPointsLayout; each
     * call adds another section.
     */
    public final void displayPersonalPoints(List<PersonalPoint> locations) {
        View personalPointRootView = View.inflate(getContext(), org.zenvevex.map.traffic.ahwaz.R.layout.layout_routing_personal, null);
        FontManager.applyFont(getContext(), (ViewGroup) personalPointRootView);

        View headerView = personalPointRootView.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.view_expandable_headerLayout);
        View contentView = personalPointRootView.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.view_expandable_contentLayout);
        // The list starts hidden and fades in only if the saved expand preference, true by
        // default, says so.
        contentView.setVisibility(View.GONE);

        Button caption = headerView.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.btnCategory);
        caption.setText("نقاط شخصی من");
        caption.setTextColor(getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.routing_text_color));
        Drawable[] dr = caption.getCompoundDrawables();
        dr[2].setColorFilter(getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        caption.setOnClickListener((view) -> onPersonalExpandClick(contentView, caption, view));

        LinearLayout content = contentView.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.llSub);
        ScrollView scrollView = contentView.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.svSub);
        // Scroll height in dp is 40 per row plus 1 per divider: 3 points give 3 * 40 + 2 = 122 dp.
        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtils.dpToPx(getContext(), locations.size() * 40 + (locations.size() - 1))
        );
        scrollView.setLayoutParams(params);

        for (int i = 0; i < locations.size(); i++) {
            final PersonalPoint point = locations.get(i);
            View view = View.inflate(getContext(), org.zenvevex.map.traffic.ahwaz.R.layout.row_routing_personal, null);
            FontManager.applyFont(getContext(), (ViewGroup) view);

            TextView main = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.tv);

            main.setText(point.getName());
            Drawable icon = null;
            // Only the types home, work and other get a marker icon, tinted with the point's
            // stored color; any other type shows text alone.
            switch (point.getType()) {
                case "home":
                    icon = getResources().getDrawable(org.zenvevex.map.traffic.ahwaz.R.drawable.ic_marker_home);
                    break;
                case "work":
                    icon = getResources().getDrawable(org.zenvevex.map.traffic.ahwaz.R.drawable.ic_marker_work);
                    break;
                case "other":
                    icon = getResources().getDrawable(org.zenvevex.map.traffic.ahwaz.R.drawable.ic_marker_other);
                    break;
                default:
                    break;
            }
            if (icon != null) {
                main.setCompoundDrawablesWithIntrinsicBounds(null, null, icon.mutate(), null);
                Drawable[] dr2 = main.getCompoundDrawables();
                dr2[2].setColorFilter(Color.parseColor(point.getColor()), PorterDuff.Mode.SRC_ATOP);
            }

            view.setOnClickListener((viewClicked) -> onPersonalPointClick(point, viewClicked));

            content.addView(view);

            // Dividers go between rows only, matching the n - 1 term in the height.
            if (i < locations.size() - 1) {
                ImageView divider = new ImageView(getContext());
                divider.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        DisplayUtils.dpToPx(getContext(), 1.0F))
                );
                divider.setBackgroundColor(getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.routing_background));
                content.addView(divider);
            }
        }
        personalPointsLayout.addView(personalPointRootView);

        // The header gets the up arrow here, tinted again because the new drawable carries no
        // tint.
        caption.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(org.zenvevex.map.traffic.ahwaz.R.drawable.ic_keyboard_arrow_up_white_24dp), null);
        Drawable[] dr2 = caption.getCompoundDrawables();
        dr2[2].setColorFilter(getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        SharedPreferences settings = getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        boolean personalPointExpandViewStatus = settings.getBoolean("PERSONAL_POINT_EXPAND_VIEW_STATUS", true);
        if (personalPointExpandViewStatus) {
            DisplayUtils.fadeIn(contentView, animationDuration);
        }
    }

    public final void markSearchDirty() {
        searchDirty = true;
    }

    /**
     * Builds a bare location from the personal point; with id 0, selectPoi takes the path that
     * builds the map point from the location's own fields.
     */
    private void onPersonalPointClick(PersonalPoint personalPoint, View view) {
        MapLocation location = new MapLocation();
        location.setId(0);
        location.setLatitude(personalPoint.getLatitude());
        location.setLongitude(personalPoint.getLongitude());
        location.setName(personalPoint.getName());
        selectPoi(location);
    }


    /**
     * Clear-button handler. While a search runs, the text is kept and the timer left alone, but
     * the button still hides and the panel returns to Default.
     */
    private void resetSearch(View view) {
        if (!searching) {
            searchEditText.setText("");
            if (searchTimer != null) {
                searchTimer.cancel();
            }
        }
        clearSearchButton.setVisibility(View.GONE);
        setSearchState(SearchState.Default);
    }

    /**
     * Runs after the dismiss fade ends; unlike resetSearch, it clears everything unconditionally
     * and marks the search closed.
     */
    private void resetSearchState() {
        clearSearchButton.setVisibility(View.GONE);
        searchEditText.setText("");
        if (searchTimer != null) {
            searchTimer.cancel();
        }
        searchOpened = false;
        setSearchState(SearchState.Default);
    }

    /**
     * Clears the map's selection and overlays, hides the keyboard, and sends a SELECT_POI intent
     * to the host with the point under poiNode.
     */
    public final void selectPoi(MapLocation item) {
        ((MainActivity2) getActivity()).getMapFragment().clearSelection();
        ((MainActivity2) getActivity()).getMapFragment().clearOverlays();
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
        Intent intent = new Intent();
        intent.setAction("SELECT_POI");
        // Only points that are not locked, custom or hidden and have a positive id are loaded by
        // id; seeded defaults, personal points and the rest are built from the location itself.
        if (!item.isLocked() &&
                !item.isCustom() &&
                !item.isHidden() &&
                item.getId() > 0) {
            intent.putExtra(
                    "poiNode",
                    IconLoader.loadPoint(
                            getContext(),
                            item.getId()
                    )
            );
        } else {
            intent.putExtra("poiNode", buildPoiNode(item));
        }
        ((MainActivity2) getActivity()).dispatchIntentForTag(SearchFragment.class.getName(), intent);
        // Both sections fade out briefly and then animate back in, with the action row given the
        // smaller delay value before the body.
        new ViewAnimator(getContext(), moreActionView, org.zenvevex.map.traffic.ahwaz.R.anim.fade_out, 150L, 0).start();
        new ViewAnimator(getContext(), bodyView, org.zenvevex.map.traffic.ahwaz.R.anim.fade_out, 150L, 0).start();
        new ViewAnimator(getContext(), moreActionView,
                org.zenvevex.map.traffic.ahwaz.R.anim.routing_main_items, 350L, 200).start();
        new ViewAnimator(getContext(), bodyView, org.zenvevex.map.traffic.ahwaz.R.anim.routing_main_items,
                350L, 300).start();
        // With a non-permanent bar, the search closes right away and the text, timer and clear
        // button are reset.
        if (!showSearchBar) {
            ((MainActivity2) getActivity()).dispatchIntentForTag(SearchFragment.class.getName(), new Intent("CLOSE_SEARCH"));
            searchOpened = false;
            clearSearchButton.setVisibility(View.GONE);
            searchEditText.setText("");
            if (searchTimer != null) {
                searchTimer.cancel();
            }
            setSearchState(SearchState.Default);
        }
    }

    /**
     * Creates a hidden point from the location's fields, passing the icon name for both icon
     * arguments. The weight depends on the icon name: area 14, street, square and boulevard 16.5,
     * alley 18, and anything else 15.
     */
    public final PointItem buildPoiNode(MapLocation item) {
        PointItem baseNode = new PointItem(item.getId(),
                new MapPos(item.getLatitude(), item.getLongitude()),
                item.getName(), "", item.getIconName(), item.getIconName());
        baseNode.setLocked(item.isLocked());
        baseNode.setHidden(item.isHidden());
        baseNode.setCustom(item.isCustom());
        baseNode.setDescription(item.getDescription());
        baseNode.setTag(item.getTag());
        float priority;
        switch (item.getIconName()) {
            case "area": {
                priority = 14;
                break;
            }

            case "alley": {
                priority = 18;
                break;
            }

            case "street":
            case "square":
            case "boulevard": {
                priority = 16.5f;
                break;
            }

            default:
                priority = 15;
        }
        baseNode.setWeight(priority);
        baseNode.setVisible(false);
        return baseNode;
    }

    /**
     * With a permanent search bar, focuses the box and forces the keyboard, using the same
     * once-only flag as showKeyboard.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (showSearchBar) {
            searchEditText.setFocusableInTouchMode(true);
            searchEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && shouldShowKeyboard) {
                shouldShowKeyboard = false;
                imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
        shouldShowKeyboard = true;
        super.onStop();
    }

    /**
     * Reads the display flags from the fragment arguments, where a missing key reads as false,
     * applies stored hint and button texts, lays out the idle state, and starts the optional
     * loaders. It uses view fields and setSearchState, so the views must already exist.
     */
    @Override
    public void readArguments() {
        showSearchBar = getArguments().getBoolean("showSearchBar");
        showChooseOnMap = getArguments().getBoolean("showChooseOnMap");
        showMyLocationButton = getArguments().getBoolean("showMyLocation");
        showStoreRoute = getArguments().getBoolean("showStoreRoute");
        showAdditionalOption = getArguments().getBoolean("showAdditionalOption");
        loadPersonalPoint = getArguments().getBoolean("loadPersonalPoint");
        loadHistory = getArguments().getBoolean("loadHistory");
        openSpeechCommand = getArguments().getBoolean("openSpeechCommand");

        if (StringUtils.hasText(searchHint)) {
            searchEditText.setHint(searchHint);
        }
        if (StringUtils.hasText(searchButtonText)) {
            searchButton.setText(searchButtonText);
        }
        // Default comes after the flags are read because showDefaultViews decides what to show
        // from them.
        setSearchState(SearchState.Default);
        if (loadPersonalPoint) {
            new PersonalPointsLoader(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Uses request code 2500, which onActivityResult matches.
        if (openSpeechCommand) {
            AppUtils.startSpeechInput(getActivity(), "صحبت کنید", 2500);
        }
    }

    /**
     * Inflates the layout, looks up every view field, reads the platform's short animation time
     * for all fades, and fills managedViews last, since that step needs the looked-up views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater) {
        View view = inflater.inflate(
                org.zenvevex.map.traffic.ahwaz.R.layout.float_search_fragment,
                null
        );
        searchField = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.vSearchField);
        closeSearchButton = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.ibCloseSearchMode);
        searchEditText = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.etSearchWord);
        clearSearchButton = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.ibClearSearchWord);
        searchProgressBar = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.pbSearch);
        speechButton = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.ibSpeechToText);
        moreActionView = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.vMoreAction);
        searchButton = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.btnSearch);
        myLocationButton = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.btnMyLocation);
        chooseOnMapButton = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.btnChooseOnMap);
        loadStoredRouteButton = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.btnLoadStoreRouting);
        personalPointsLayout = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.llBase);
        bodyView = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.vBody);
        historyHeader = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.vHistoryHeader);
        historyTitle = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.tvHistoryTitle);
        clearHistoryButton = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.ibClearHistory);
        historyLayout = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.llLoadedHistory);
        searchHelpText = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.tvSearchHelp);
        searchingText = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.tvSearching);
        searchResultsLayout = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.llSearch);
        additionalOptionView = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.vAdditionalOption);
        moreText = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.tvMore);
        busesText = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.tvBuses);
        pointText = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.tvPoint);
        roadText = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.tvRoad);
        mainScrollView = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.isvMain);
        noDataView = view.findViewById(org.zenvevex.map.traffic.ahwaz.R.id.vDataNotFind);

        animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        collectAnimatedViews();
        return view;
    }

    @Override
    public void applyStyles() {
        // drawables
        historyTitle.getCompoundDrawables()[2]
                .mutate()
                .setColorFilter(
                        getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.routing_icon_color),
                        PorterDuff.Mode.SRC_ATOP
                );
        clearHistoryButton.setColorFilter(
                getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.routing_icon_color),
                PorterDuff.Mode.SRC_ATOP
        );
        closeSearchButton.setColorFilter(
                getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.routing_icon_color),
                PorterDuff.Mode.SRC_ATOP
        );
        speechButton.setColorFilter(
                getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.routing_icon_color),
                PorterDuff.Mode.SRC_ATOP
        );
        clearSearchButton.getDrawable().mutate().setColorFilter(
                getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.routing_icon_color),
                PorterDuff.Mode.SRC_ATOP
        );
        searchButton.getCompoundDrawables()[2]
                .mutate()
                .setColorFilter(
                        getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.theme_color),
                        PorterDuff.Mode.SRC_ATOP
                );
        myLocationButton.getCompoundDrawables()[2]
                .mutate()
                .setColorFilter(
                        getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.theme_color),
                        PorterDuff.Mode.SRC_ATOP
                );
        chooseOnMapButton.getCompoundDrawables()[2]
                .mutate()
                .setColorFilter(
                        getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.theme_color),
                        PorterDuff.Mode.SRC_ATOP
                );
        loadStoredRouteButton.getCompoundDrawables()[2]
                .mutate()
                .setColorFilter(
                        getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.theme_color),
                        PorterDuff.Mode.SRC_ATOP
                );
        roadText.getCompoundDrawables()[2]
                .mutate()
                .setColorFilter(
                        getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.theme_color),
                        PorterDuff.Mode.SRC_ATOP
                );
        pointText.getCompoundDrawables()[2]
                .mutate()
                .setColorFilter(
                        getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.theme_color),
                        PorterDuff.Mode.SRC_ATOP
                );
        moreText.getBackground()
                .mutate()
                .setColorFilter(getResources().getColor(org.zenvevex.map.traffic.ahwaz.R.color.more),
                        PorterDuff.Mode.SRC_ATOP
                );

        // Collapses the bus filter to zero size and hides it; busFilterEnabled keeps its value, so
        // bus types stay in each search's type list.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0, 0f);
        busesText.setLayoutParams(params);
        busesText.setVisibility(View.INVISIBLE);

        // setBackground needs API 16; older versions use setBackgroundDrawable instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            pointText.setBackground(getResources().getDrawable(org.zenvevex.map.traffic.ahwaz.R.drawable.btn_rounded_left_with_shadow));
        } else{
            pointText.setBackgroundDrawable(getResources().getDrawable(org.zenvevex.map.traffic.ahwaz.R.drawable.btn_rounded_left_with_shadow));
        }

        // The more link and the road and point filters share the row with equal weights of
        // 1.3333334, three of which sum to about 4, at a height of 80 pixels; the road and point
        // filters get left margins of 3 and 6 pixels.
        params = new LinearLayout.LayoutParams(0, 80, 1.3333334f);
        moreText.setLayoutParams(params);

        params = new LinearLayout.LayoutParams(0, 80, 1.3333334f);
        params.setMargins(3,0,0,0);
        roadText.setLayoutParams(params);

        params = new LinearLayout.LayoutParams(0, 80, 1.3333334f);
        params.setMargins(6,0,0,0);
        pointText.setLayoutParams(params);
    }

    /**
     * Back handling in three steps. Typed text is cleared first and false is returned. With no
     * text, true is returned when the bar is permanent or the field is absent or hidden. Otherwise
     * the opened field fades shut and false is returned.
     */
    @Override
    public boolean handleBackPressed() {
        if (searchEditText != null && StringUtils.hasText(searchEditText.getText().toString())) {
            clearSearchButton.setVisibility(View.GONE);
            searchEditText.setText("");
            if (searchTimer != null) {
                searchTimer.cancel();
            }
            setSearchState(SearchState.Default);
            return false;
        } else if (showSearchBar || searchField == null || !searchField.isShown()) {
            return true;
        } else {
            ((MainActivity2) getActivity()).dispatchIntentForTag(SearchFragment.class.getName(), new Intent("CLOSE_SEARCH"));
            DisplayUtils.fadeIn(searchButton, animationDuration);
            if (showStoreRoute) {
                DisplayUtils.fadeIn(loadStoredRouteButton, animationDuration);
            }
            DisplayUtils.fadeOutThen(searchField, animationDuration, () -> onSearchClosed());
            return false;
        }
    }

    /**
     * Runs after the back-press fade; unlike resetSearchState, it does not touch the text, the
     * timer or the clear button.
     */
    private void onSearchClosed() {
        searchOpened = false;
        setSearchState(SearchState.Default);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first entry of EXTRA_RESULTS is the recognizer's top
        // match. Setting it fires the TextWatcher, which schedules a search as for typed text.
        if (resultCode == Activity.RESULT_OK && requestCode == 2500 && data != null) {
            ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            searchEditText.setText(result.get(0));
        }
        else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
