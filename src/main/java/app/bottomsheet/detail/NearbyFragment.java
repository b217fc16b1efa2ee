/*
 * Shows a page of places near a position inside a bottom sheet, either grouped under expandable
 * headers or as a flat list, and passes the tapped place to the map fragment of the hosting
 * activity. newInstance stores the display mode in the arguments and onCreate reads it back.
 * onCreateView binds the list, progress bar and empty view that showResults later fills. When the
 * arguments also hold a position, onResume starts NearbyLoadTask once; it searches the local data
 * off the main thread and hands the list to showResults. The mode picks groupByCategory,
 * groupWithIcons or filterByRelevance, and the resulting NearbyGroup objects keep each header's
 * expanded flag and built child rows across list rebinds.
 */
package app.bottomsheet.detail;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.carto.core.MapPos;

import app.client.core.base.BaseFragment;
import app.client.core.base.BaseListAdapter;
import app.map.IconLoader;
import app.util.DisplayUtils;
import app.util.FontManager;
import app.utils.StringUtils;

import app.map.metro.BusLineElement;
import app.map.metro.MapItem;
import app.map.metro.MetroLine;
import app.map.metro.PointItem;
import app.search.local.PoiSearcher;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;

public class NearbyFragment extends BaseFragment {


    /**
     * Bound in onCreateView; showResults installs one of two adapters on it depending on the mode.
     */
    public ListView listView;
    public ProgressBar progressBar;
    /**
     * Made visible by showResults only when the data list is empty; nothing here hides it again.
     */
    public View emptyView;

    /**
     * Expected to be one of "CATEGORY", "PUBLIC_TRANSPORT", "DISTANCE" or "ROAD" by the switch in
     * showResults; any other value leaves the list without an adapter.
     */
    public String action;
    /**
     * Stays null until onResume starts the search, so the search runs at most once for this
     * fragment instance.
     */
    public NearbyLoadTask loadTask;


    /**
     * Builds the fragment with its mode in the arguments bundle, because onCreate reads the mode
     * back from there under the same "action" key.
     */
    public static NearbyFragment newInstance(String action) {
        NearbyFragment fragment = new NearbyFragment();
        Bundle args = new Bundle();
        args.putString("action", action);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates the page layout without a parent and keeps references to the three views that
     * showResults needs, so showResults must not run before this.
     */
    @Override
    public View onCreateView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.float_nearby_fragment_page, null);

        listView = view.findViewById(R.id.lvMain);

        progressBar = view.findViewById(R.id.pbMain);

        emptyView = view.findViewById(R.id.vDataNotFind);

        return view;
    }

    /**
     * Reads the mode from the arguments; newInstance puts it there, and without it the switch in
     * showResults would receive null.
     */
    @Override
    public void onCreate() {
        action = getArguments().getString("action");
    }

    @Override
    public void onPageStart() {

    }

    @Override
    public void onPageStop() {

    }

    /**
     * Fills the list from search results; query is passed on unchanged to the map fragment when a
     * category group's show-all button is tapped. Returns early when the fragment is not ready, so
     * a late result from the load task is dropped instead of touching detached views.
     */
    public void showResults(List<PointItem> data, final String query) {

        if (!isReady()) {
            return;
        }

        // Hiding the spinner comes before the size check so that an empty result also stops it and
        // reveals the empty view.
        progressBar.setVisibility(View.GONE);

        if (data.size() > 0) {

            List<NearbyGroup> NearbyResultsGrouped = null;

            List<PointItem> NearbyResultsList = null;

            // Category and public transport modes produce groups; distance and road modes share
            // the same relevance filter and produce a flat list.
            switch (action) {
                case "CATEGORY": {
                    NearbyResultsGrouped = groupByCategory(data);
                    break;
                }
                case "PUBLIC_TRANSPORT": {
                    NearbyResultsGrouped = groupWithIcons(data);
                    break;
                }
                case "DISTANCE": {
                    NearbyResultsList = filterByRelevance(data);
                    break;
                }
                case "ROAD": {
                    NearbyResultsList = filterByRelevance(data);
                    break;
                }
            }

            // Grouped adapter: each row is a header that expands into the places of that group,
            // whose child rows are built only on first expansion.
            if (NearbyResultsGrouped != null) {
                listView.setAdapter(new BaseListAdapter<NearbyGroup>(NearbyResultsGrouped) {
                    // Binds one group row. Because rows are recycled, the header's properties are
                    // set on each bind, and the group's expanded flag, not the row, decides
                    // whether children are shown.
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = convertView;
                        if (v == null) {
                            LayoutInflater vi = LayoutInflater.from(getContext());
                            v = vi.inflate(R.layout.float_nearby_fragment_page_expander, parent, false);
                            FontManager.applyFont(getContext(), (ViewGroup) v);
                        }

                        // Both flags come from the fragment's mode, so they are the same for every
                        // row of this adapter.
                        final boolean showAllInPublicTransport = action.equals("PUBLIC_TRANSPORT");
                        final boolean showAllInCategory = action.equals("CATEGORY");

                        final NearbyGroup group = getItems().get(position);

                        final View vHeader = v.findViewById(R.id.vHeader);
                        TextView tvTitle = v.findViewById(R.id.tvTitle);
                        ImageView ivIcon = v.findViewById(R.id.ivIcon);
                        final ProgressBar pbLoadData = v.findViewById(R.id.pbLoadData);
                        TextView tvShow = v.findViewById(R.id.tvShow);
                        final View vSeparator = v.findViewById(R.id.vSeparator);
                        final LinearLayout llChild = v.findViewById(R.id.llChild);

                        // Only category mode shows the show-all button, tinted with the theme
                        // color; the other grouped mode hides it.
                        if (showAllInCategory)
                            tvShow.getBackground().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                        else
                            tvShow.setVisibility(View.GONE);

                        // Index 2 of the compound drawables is the end-side arrow; it is tinted
                        // here and again after the arrow drawable is replaced below, since a newly
                        // set drawable carries no filter.
                        tvTitle.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

                        // Groups whose icon name is "bus" or "busstations" get fixed labels and
                        // icons from IconLoader; other public transport groups use the title and
                        // drawable chosen in groupWithIcons.
                        if (showAllInPublicTransport) {
                            if (group.iconName.equals("bus")) {
                                tvTitle.setText("خطوط اتوبوس");
                                ivIcon.setImageDrawable(IconLoader.getIcon(getContext(), group.iconName));
                            } else if (group.iconName.equals("busstations")) {
                                tvTitle.setText("ایستگاه های اتوبوس");
                                ivIcon.setImageDrawable(IconLoader.getIcon(getContext(), group.iconName));
                            } else {
                                tvTitle.setText(group.title);
                                ivIcon.setImageDrawable(group.icon);
                            }
                        } else {
                            // Category groups carry no title or drawable of their own, so both are
                            // looked up from the icon name.
                            tvTitle.setText(IconLoader.getTitle(getContext(), group.iconName));
                            ivIcon.setImageDrawable(IconLoader.getIcon(getContext(), group.iconName));
                        }

                        tvShow.setOnClickListener(v1 -> showGroupResults(group, query, v1));

                        // An expanded group reattaches its cached child rows on every bind, with a
                        // 200 ms animation, and shows the up arrow; a collapsed one empties the
                        // container and shows the down arrow.
                        if (group.expanded) {
                            llChild.setVisibility(View.VISIBLE);

                            fillChildren(group, llChild);

                            DisplayUtils.animateIn(llChild, 200);

                            vSeparator.setVisibility(View.VISIBLE);

                            tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_18dp), null);
                        } else {
                            llChild.removeAllViews();
                            llChild.setVisibility(View.GONE);
                            vSeparator.setVisibility(View.GONE);
                            tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_18dp), null);
                        }
                        // Re-tints the arrow drawable that was just set in either branch above.
                        tvTitle.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

                        // The header click captures this row's views, so toggling acts on the row
                        // that currently shows this group.
                        vHeader.setOnClickListener(v1 -> toggleGroup(group, llChild, pbLoadData, vSeparator, tvTitle, v1));

                        return v;
                    }


                    // Final step of a collapse, run when the collapse animation ends so the
                    // children stay visible while it plays.
                    private void collapseGroup(LinearLayout llChild, View vSeparator, TextView tvTitle) {
                        llChild.removeAllViews();
                        llChild.setVisibility(View.GONE);
                        vSeparator.setVisibility(View.GONE);
                        tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_18dp), null);
                    }

                    // Child rows are built once per group and reused afterwards
                    public final void fillChildren(NearbyGroup group, LinearLayout llChild) {
                        // Clears the container first so that cached rows are not added twice when
                        // the same row is bound again.
                        llChild.removeAllViews();

                        // The first fill inflates one child row per item and stores it in
                        // group.childViews; later fills reuse those views, so row content reflects
                        // each item as it was at first fill.
                        if (group.childViews.size() == 0) {

                            for (int iRowItem = 0; iRowItem < group.items.size(); iRowItem++) {
                                PointItem item = group.items.get(iRowItem);

                                LayoutInflater vi = LayoutInflater.from(getContext());
                                View vContent = vi.inflate(R.layout.float_nearby_fragment_page_expander_child, null);
                                FontManager.applyFont(getContext(), (ViewGroup) vContent);
                                TextView tvTitle = vContent.findViewById(R.id.tvTitle);
                                TextView tvDescription = vContent.findViewById(R.id.tvDescription);
                                TextView tvDistance = vContent.findViewById(R.id.tvDistance);
                                TextView tvTransparentWarning = vContent.findViewById(R.id.tvTransparentWarning);
                                View vIcon = vContent.findViewById(R.id.vIcon);

                                // Icon strip height in dp: 52 for a title only, 64 when an address
                                // line is shown, plus 12 when the transparency warning is shown,
                                // e.g. 64 + 12 = 76.
                                int viewHeight = 52;

                                tvTitle.setText(item.getTitle());

                                // A null address, or one that matches one of two fixed place names
                                // after trimming, shows no description and keeps the 52 dp height.
                                String description = item.getAddress();
                                if (description == null) {
                                    tvDescription.setText("");
                                } else if (description.trim().compareTo("مشهد") == 0 || description.trim().compareTo("مشهد مقدس") == 0) {
                                    tvDescription.setText("");
                                } else {
                                    tvDescription.setText(description.trim());
                                    tvDescription.setVisibility(View.VISIBLE);
                                    viewHeight = 64;
                                }

                                // Highways, streets and items with the "mahalat" icon show no
                                // distance.
                                if ("highway".equals(item.getTypeName()) || "street".equals(item.getTypeName()) || "mahalat".equals(item.getIconName())) {
                                    tvDistance.setText("");
                                } else {
                                    double distance = item.getDistance();
                                    // Zero, or any value of 3,000,000 or more, is shown with the
                                    // Here string instead of a number.
                                    if (distance == 0 || distance >= 3e6) {
                                        tvDistance.setText(getContext().getString(R.string.Here));
                                    } else {
                                        // Round up to the next multiple of 50 meters
                                        int distanceInm = (int) Math.ceil(distance);
                                        // Worked cases: 123.4 has ceiling 124, then 123, then 100,
                                        // then 150; an exact 150 becomes 149, then 100, then 150
                                        // again, so exact multiples are kept. Ceilings from 0 to
                                        // 50 show the AroundHere string, and a ceiling below 0
                                        // hides the distance.
                                        if (distanceInm > 50) {
                                            int roundedUpDistance = distanceInm - 1;
                                            roundedUpDistance -= roundedUpDistance % 50;
                                            roundedUpDistance += 50;
                                            tvDistance.setText(String.format("%s م", String.valueOf(roundedUpDistance)));
                                        } else if (distanceInm > -1) {
                                            tvDistance.setText(getContext().getString(R.string.AroundHere));
                                        } else {
                                            tvDistance.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                // Transparent items show an extra warning line, which adds 12 dp
                                // to the icon strip.
                                if (item.isTransparent()) {
                                    tvTransparentWarning.setVisibility(View.VISIBLE);
                                    viewHeight += 12;
                                }

                                // The height is converted from dp to pixels, and requestLayout is
                                // needed because the existing layout params are changed in place.
                                vIcon.getLayoutParams().height = DisplayUtils.dpToPx(getContext(), viewHeight);
                                vIcon.requestLayout();

                                // The item is stored as the tag because openItem reads it back
                                // from the clicked view.
                                vContent.setTag(item);
                                vContent.setOnClickListener(v1 -> openItem(item, v1));
                                llChild.addView(vContent);

                                // Caching the row ties it to this group for as long as the
                                // adapter's data lives.
                                group.childViews.add(vContent);
                            }
                        } else {
                            for (View oView : group.childViews) {
                                // A recycled row may still hold the cached row from an earlier bind.
                                if (oView.getParent() != null)
                                    ((ViewGroup) oView.getParent()).removeView(oView);
                                // Detaching first matters because addView throws when the view
                                // already has a parent.
                                llChild.addView(oView);
                            }
                        }
                    }

                    // Clears markers and selection on the map first, then shows the tapped place
                    // in one of three ways. Bus and bus station items go to the activity as a
                    // SELECT_POI intent carrying the item. Metro, bus line and map items are shown
                    // as they are. Any other item is first looked up again by its id through
                    // IconLoader.
                    private void openItem(PointItem item, View v1) {
                        ((MainActivity2) getActivity()).getMapFragment().clearMarkers();
                        ((MainActivity2) getActivity()).getMapFragment().clearSelection();
                        // The tag is the same item set in fillChildren, so this reads the tapped
                        // item through the view.
                        PointItem oPointItem = (PointItem) v1.getTag();
                        if (oPointItem.getIconName().equals("bus") || oPointItem.getIconName().equals("busstations")) {
                            Intent intent = new Intent();
                            intent.setAction("SELECT_POI");
                            intent.putExtra("poiNode", oPointItem);
                            ((MainActivity2) getActivity()).dispatchIntent(intent);
                        } else if (item instanceof MetroLine || item instanceof BusLineElement || item instanceof MapItem)
                            ((MainActivity2) getActivity()).getMapFragment().showPoint(item);
                        else
                            ((MainActivity2) getActivity()).getMapFragment().showPoint(IconLoader.findItem(getContext(), item.getId()));
                    }

                    // Expanding sets the flag and builds the children only if the container is
                    // empty, making the spinner visible first when there are more than five; the
                    // spinner is hidden when the 200 ms expand animation ends. Collapsing clears
                    // the flag at once but defers clearing the views to the end of the collapse
                    // animation.
                    private void toggleGroup(NearbyGroup group, LinearLayout llChild, ProgressBar pbLoadData, View vSeparator, TextView tvTitle, View v1) {
                        if (!group.expanded) {
                            group.expanded = true;
                            llChild.setVisibility(View.VISIBLE);
                            if (llChild.getChildCount() == 0) {
                                if (group.items.size() > 5)
                                    pbLoadData.setVisibility(View.VISIBLE);
                                fillChildren(group, llChild);
                            }

                            DisplayUtils.expand(llChild, 200, () -> pbLoadData.setVisibility(View.GONE));

                            vSeparator.setVisibility(View.VISIBLE);

                            tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_18dp), null);
                        } else {
                            group.expanded = false;
                            DisplayUtils.collapse(llChild, 200, () -> collapseGroup(llChild, vSeparator, tvTitle));
                        }
                        tvTitle.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                    }

                    // Sends every item of the group, with the search word, to the map fragment;
                    // the clicked view is not used.
                    private void showGroupResults(NearbyGroup group, String query, View v1) {
                        ((MainActivity2) getActivity()).getMapFragment().showNearbyResults(group.items, query);
                    }
                });

            } else if (NearbyResultsList != null) {
                // Flat adapter for distance and road modes, one row per place.
                listView.setAdapter(new BaseListAdapter<PointItem>(NearbyResultsList) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Each bind sets the description, warning line and distance icon again,
                        // since a recycled row may still show another place's state.
                        View v = convertView;
                        if (v == null) {
                            LayoutInflater vi = LayoutInflater.from(getContext());
                            v = vi.inflate(R.layout.float_nearby_fragment_page_row, parent, false);
                            FontManager.applyFont(getContext(), (ViewGroup) v);
                        }

                        final PointItem obj = getItems().get(position);

                        TextView tvTitle = v.findViewById(R.id.tvTitle);
                        TextView tvDescription = v.findViewById(R.id.tvDescription);
                        TextView tvDistance = v.findViewById(R.id.tvDistance);
                        TextView tvTransparentWarning = v.findViewById(R.id.tvTransparentWarning);
                        ImageView ivTransportLogo = v.findViewById(R.id.ivIcon);
                        View vIcon = v.findViewById(R.id.vIcon);

                        tvTitle.setText(obj.getTitle());

                        int viewHeight = 52;

                        // The description shows only for a non-empty address that is not one of
                        // the two fixed place names after trimming; the icon strip then grows from
                        // 52 to 64 dp.
                        if (StringUtils.isNotEmpty(obj.getAddress()) && !(obj.getAddress().trim().compareTo("مشهد") == 0 || obj.getAddress().trim().compareTo("مشهد مقدس") == 0)) {
                            tvDescription.setText(obj.getAddress().trim());
                            tvDescription.setVisibility(View.VISIBLE);
                            viewHeight = 64;
                        } else {
                            tvDescription.setVisibility(View.GONE);
                        }

                        // The row icon comes from IconLoader by icon name.
                        ivTransportLogo.setImageDrawable(IconLoader.getIcon(getContext(), obj.getIconName()));

                        // Unlike the grouped rows, an empty type name also hides the distance
                        // here, along with highways, streets and "mahalat" items.
                        if (StringUtils.isNotEmpty(obj.getTypeName()) && !("highway".equals(obj.getTypeName()) || "street".equals(obj.getTypeName())) && !"mahalat".equals(obj.getIconName())) {
                            double distance = obj.getDistance();
                            if (distance == 0 || distance >= 3e6) {
                                tvDistance.setText(getContext().getString(R.string.Here));
                                tvDistance.setVisibility(View.VISIBLE);
                            } else {
                                // Round up to the next multiple of 50 meters
                                int distanceInm = (int) Math.ceil(distance);
                                // Same rounding as the grouped rows: 50.2 has ceiling 51, which
                                // becomes 50 after the decrement, stays 50, then 100. A ceiling
                                // from 0 to 50 shows the AroundHere string.
                                if (distanceInm > 50) {
                                    int roundedUpDistance = distanceInm - 1;
                                    roundedUpDistance -= roundedUpDistance % 50;
                                    roundedUpDistance += 50;
                                    tvDistance.setText(String.format("%s م", String.valueOf(roundedUpDistance)));
                                    tvDistance.setVisibility(View.VISIBLE);
                                } else if (distanceInm > -1) {
                                    tvDistance.setText(getContext().getString(R.string.AroundHere));
                                    tvDistance.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            tvDistance.setVisibility(View.GONE);
                        }

                        // Transparent items get an orange warning icon at the end of the distance
                        // text and the warning line, adding 12 dp; other items have both cleared
                        // because the row may be reused.
                        if (obj.isTransparent()) {
                            tvDistance.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_warning_orange_18dp), null);
                            tvTransparentWarning.setVisibility(View.VISIBLE);
                            viewHeight += 12;
                        } else {
                            tvDistance.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            tvTransparentWarning.setVisibility(View.GONE);
                        }

                        // Applies the computed height in pixels; requestLayout is needed because
                        // the params object is changed in place.
                        vIcon.getLayoutParams().height = DisplayUtils.dpToPx(getContext(), viewHeight);
                        vIcon.requestLayout();

                        v.setOnClickListener(v1 -> openItem(obj, v1));
                        return v;
                    }

                    // Items that already carry details are shown directly; others are looked up
                    // again by id through IconLoader before being shown.
                    private void openItem(PointItem obj, View v) {
                        if (obj.hasDetails()) {
                            ((MainActivity2) getActivity()).getMapFragment().showPoint(obj);
                        } else {
                            ((MainActivity2) getActivity()).getMapFragment().showPoint(IconLoader.findItem(getContext(), obj.getId()));
                        }
                    }
                });
            }
        } else
            emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Groups NearbyResultsList by showable icon
     *
     * @param data input data list
     * @return grouped data list
     */
    public final List<NearbyGroup> groupWithIcons(List<PointItem> data) {
        // Groups items by icon name in order of first appearance. Each group also gets a metro,
        // bus or taxi title and icon from the type of its first item; items of other types leave
        // both unset.
        List<NearbyGroup> NearbyGroupsList = new ArrayList<>();

        for (PointItem item : data) {
            if (NearbyGroupsList.size() == 0) {
                NearbyGroup group = new NearbyGroup();
                if (item instanceof MetroLine) {
                    group.title = getContext().getString(R.string.metro);
                    group.icon = getContext().getResources().getDrawable(R.drawable.ic_metro);
                } else if (item instanceof BusLineElement) {
                    group.title = getContext().getString(R.string.bus);
                    group.icon = getContext().getResources().getDrawable(R.drawable.ic_bus);
                } else if (item instanceof MapItem) {
                    group.title = getContext().getString(R.string.taxi);
                    group.icon = getContext().getResources().getDrawable(R.drawable.ic_taxi);
                }
                group.iconName = item.getIconName();
                group.items.add(item);
                NearbyGroupsList.add(group);
            } else {
                boolean isCatFound = false;
                // Each icon name gets exactly one group, so at most one group matches even though
                // the loop does not stop early. For example, icon names a, b, a give group a with
                // two items and group b with one.
                for (int iGroup = 0; iGroup < NearbyGroupsList.size(); iGroup++) {
                    if (NearbyGroupsList.get(iGroup).iconName.equals(item.getIconName())) {
                        NearbyGroupsList.get(iGroup).items.add(item);
                        isCatFound = true;
                    }
                }
                if (!isCatFound) {
                    NearbyGroup group = new NearbyGroup();
                    if (item instanceof MetroLine) {
                        group.title = getContext().getString(R.string.metro);
                        group.icon = getContext().getResources().getDrawable(R.drawable.ic_metro);
                    } else if (item instanceof BusLineElement) {
                        group.title = getContext().getString(R.string.bus);
                        group.icon = getContext().getResources().getDrawable(R.drawable.ic_bus);
                    } else if (item instanceof MapItem) {
                        group.title = getContext().getString(R.string.taxi);
                        group.icon = getContext().getResources().getDrawable(R.drawable.ic_taxi);
                    }
                    group.iconName = item.getIconName();
                    group.items.add(item);
                    NearbyGroupsList.add(group);
                }
            }
        }
        return NearbyGroupsList;
    }

    /**
     * Groups NearbyResultsList by category (An item can belong to one category only)
     *
     * @param data input data list
     * @return grouped data list
     */
    public final List<NearbyGroup> groupByCategory(List<PointItem> data) {
        // Same first-appearance grouping as groupWithIcons, but without a title or icon, since the
        // category adapter derives both from the icon name. Each item scans all existing groups,
        // so the cost grows with items times groups.
        List<NearbyGroup> NearbyGroupsList = new ArrayList<>();

        for (PointItem item : data) {
            if (NearbyGroupsList.size() == 0) {
                NearbyGroup group = new NearbyGroup();
                group.iconName = item.getIconName();
                group.items.add(item);
                NearbyGroupsList.add(group);
            } else {
                boolean isCatFound = false;
                for (int iGroup = 0; iGroup < NearbyGroupsList.size(); iGroup++) {
                    if (NearbyGroupsList.get(iGroup).iconName.equals(item.getIconName())) {
                        NearbyGroupsList.get(iGroup).items.add(item);
                        isCatFound = true;
                    }
                }
                if (!isCatFound) {
                    NearbyGroup group = new NearbyGroup();
                    group.iconName = item.getIconName();
                    group.items.add(item);
                    NearbyGroupsList.add(group);
                }
            }
        }
        return NearbyGroupsList;
    }

    /**
     * Keeps the items whose relevance is at least half of the highest relevance
     *
     * @param data input NearbyResultsList list
     * @return list of NearbyResultsList
     */
    public final List<PointItem> filterByRelevance(List<PointItem> data) {
        // Starts below any non-negative relevance so the first pass finds the largest value; an
        // empty list leaves it at -1.
        float RelevanceTH = -1;
        for (PointItem item : data) {
            if (item.getRelevance() > RelevanceTH)
                RelevanceTH = item.getRelevance();
        }

        // When no relevance is above zero, including the empty list, the input list itself is
        // returned unfiltered.
        if (RelevanceTH > 0) {
            List<PointItem> dataFiltered = new ArrayList<>();
            // Relevances 0.8, 0.5 and 0.3 give a threshold of 0.4, keeping the first two in their
            // original order.
            RelevanceTH = RelevanceTH / 2;
            for (PointItem item : data) {
                if (item.getRelevance() >= RelevanceTH) {
                    dataFiltered.add(item);
                }
            }
            data = dataFiltered;
        }
        return data;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the map fragment that the page is visible again, on every resume while the
        // fragment is ready.
        if (isReady())
            ((MainActivity2) getActivity()).getMapFragment().onNearbyPageResumed();
        // Opened by the activity with a nearby bundle (a position), the page loads its own places.
        if (isReady() && getArguments().containsKey("x") && loadTask == null)
            (loadTask = new NearbyLoadTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the places around the bundle's position, or those matching its word, from the local
     * data, nearest first, and shows them.
     */
    public class NearbyLoadTask extends AsyncTask<Void, Void, List<PointItem>> {
        /**
         * Captured when the task is created on the main thread, so doInBackground does not call
         * fragment methods; the application context outlives the activity.
         */
        public Context context = getActivity().getApplicationContext();
        /**
         * The same bundle that holds x, y, word and publicTransport; its word is also reused as
         * the query for showResults.
         */
        public Bundle args = getArguments();

        @Override
        public List<PointItem> doInBackground(Void... voids) {
            // Runs on the thread pool executor chosen in onResume; x and y form the search
            // position, and the word and public transport flag are passed unchanged to the
            // searcher.
            return new PoiSearcher(context).searchAround(new MapPos(args.getDouble("x"), args.getDouble("y")),
                    args.getString("word"), args.getBoolean("publicTransport"));
        }

        @Override
        public void onPostExecute(List<PointItem> items) {
            // The fragment may have been detached while the search ran, so results are shown only
            // when it is still ready.
            if (isReady())
                showResults(items, args.getString("word"));
        }
    }

    /**
     * Per-group state held by the grouped adapter; it lives as long as the list given to that
     * adapter, so expansion and built rows survive scrolling.
     */
    public class NearbyGroup {
        /**
         * Grouping key; both grouping methods put items with equal icon names in the same group.
         */
        public String iconName;
        public String title;
        /**
         * Title and icon are set only by groupWithIcons, and only for metro, bus line and map
         * items.
         */
        public Drawable icon;
        /**
         * Read on every bind of the group row and flipped by toggleGroup.
         */
        public boolean expanded = false;
        public List<PointItem> items = new ArrayList<>();
        /**
         * Child rows built by fillChildren on first expansion and reattached on later binds.
         */
        public List<View> childViews = new ArrayList<>();
    }
}
