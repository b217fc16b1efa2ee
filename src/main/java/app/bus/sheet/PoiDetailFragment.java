/*
 * Shows a map POI's details in a bottom sheet. loadDetails, from the fragment arguments, or
 * showPoi sets poiId and poiPosition and then calls loadIconAsync. That loads the icon on a new
 * thread and posts it to the UI thread, where showDetails builds the sheet from the properties
 * PoiCache holds for that id. Loads are numbered through iconLoads, so an icon that arrives after
 * a newer request is dropped. While an id and a position are set, sheet state changes move the map
 * to poiPosition, and closing the sheet clears the float fragment's POI layer.
 */
package app.bus.sheet;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.carto.core.MapPos;

import app.traffic.client.model.poi.PoiProperty;
import app.traffic.client.poi.cache.PoiCache;
import app.rightmenu.AppUtils;
import app.map.ui.sheet.PoiDetailSheet;
import app.util.DisplayUtils;
import app.util.FontManager;
import app.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;

public class PoiDetailFragment extends PoiDetailSheet {

    /**
     * -1 means no POI; showDetails closes the sheet in that case and onSheetStateChanged ignores
     * it.
     */
    public int poiId;
    public MapPos poiPosition;
    /**
     * Cleared on the first showDetails, so the ADD_PEEK_INDEX intent is dispatched once per
     * fragment instance; showPoi does not reset it.
     */
    public boolean firstShow = true;
    /**
     * Counts the icon loads; only the latest one shows its POI.
     */
    public int iconLoads;

    private void sharePosition() {
        AppUtils.shareText(getActivity(), StringUtils.formatPosition(StringUtils.toLatLng(poiPosition)), "موقعیت");
    }

    /**
     * Runs on the worker thread started by loadIconAsync. If loading throws IOException, the
     * ic_marker drawable is used instead.
     */
    private void loadIcon(String iconKey, int load) {

        Drawable finalIcon;

        try {
            finalIcon = DisplayUtils.loadDrawable(iconKey);
        } catch (IOException e) {
            e.printStackTrace();
            finalIcon = getResources().getDrawable(R.drawable.ic_marker);
        }

        // The copy is effectively final so the lambda can capture it; finalIcon is assigned in two
        // branches and cannot be captured.
        Drawable icon = finalIcon;
        ((MainActivity2) getContext()).runOnUiThread(() -> onIconLoaded(icon, load));
    }

    private void onIconLoaded(Drawable icon, int load) {
        // A load overtaken by a newer showPoi is dropped.
        if (load == iconLoads)
            showDetails(icon);
    }

    public int getPoiId() {
        return poiId;
    }

    @Override
    public void onSheetClosed() {
        super.onSheetClosed();

        if (hasFloatFragment()) {
            getFloatFragment().clearPoiLayer();
        }

    }

    @Override
    public void onSheetStateChanged(int state) {
        super.onSheetStateChanged(state);

        // The map is only moved when a valid id and a position are set.
        if (poiId == -1 || poiPosition == null)
            return;

        if (state == 0) {

            ((MainActivity2) getActivity()).getMapView()
               .moveTo(poiPosition, ((MainActivity2) getActivity()).getMapView().getZoom(), 0.5f);

        } else if (state == 1) {
            // The vertical offset is peekHeight minus 56, converted from dp to pixels.
            centerOnPosition(poiPosition, DisplayUtils.dpToPx(getContext(), PoiDetailSheet.peekHeight - 56), true);
        }
    }

    /**
     * Closes the sheet instead of filling it when the fragment is detached, when poiId is -1, or
     * when PoiCache has no properties for the id.
     */
    public final void showDetails(Drawable drawable) {

        if (isNotAttached()) {
            closeBottomSheet();
            return;
        }

        if (poiId == -1) {
            closeBottomSheet();
            return;
        }

        List<PoiProperty> properties = PoiCache.properties.get(poiId, null);

        if (properties == null) {
            closeBottomSheet();
            return;
        }


        List<String> details = new ArrayList<>();

        String title = "رویداد معبر";
        String layerName = "";

        // Properties with a null or empty key or value are skipped. "title" and "layer_name" fill
        // the two header lines, and every other property becomes a "name : value" row. For
        // example, a title property with an empty value is skipped, so the default title stays.
        for (PoiProperty property : properties) {

            if (property.getKey() == null || property.getKey().length() == 0 || property.getValue() == null || property.getValue().length() == 0)
                continue;

            if (property.getKey().equals("title")) {
                title = property.getValue();
                continue;
            }

            if (property.getKey().equals("layer_name")) {
                layerName = property.getValue();
                continue;
            }

            details.add(property.getName() + " : " + property.getValue());
        }

        dataMap.put("pos", poiPosition);
        dataMap.put("title", title);
        dataMap.put("poi", null);

        showLoading();

        setH1TextWithColor(title, R.color.theme_color, R.color.white);
        setH2TextWithColor(layerName, R.color.theme_color, R.color.white);
        setIconDrawableWithTint(drawable, null, 1f);

        if (firstShow) {
            firstShow = false;

            Intent dispatchIntent = new Intent("ADD_PEEK_INDEX");
            dispatchIntent.putExtra("peek", PoiDetailSheet.peekHeight);
            ((MainActivity2) getActivity()).dispatchIntent(dispatchIntent);
        }

        // The Telegram item is added only when that package is installed; share is always added,
        // so the list holds one or two items.
        List frequentItems = new ArrayList<>();
        if (AppUtils.isPackageInstalled(getActivity(), "org.telegram.messenger"))
            frequentItems.add(this.frequentItems.get("telegram")); /*تلگرام*/
        frequentItems.add(this.frequentItems.get("share")); /*اشتراک گذاری*/
        setFrequentItems(frequentItems);

        hideLoading();

        //location show and share
        addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem(
                StringUtils.formatPosition(StringUtils.toLatLng(poiPosition)),
                R.drawable.ic_gps_fixed_white_18dp,
                this::sharePosition
        ), true);

        // Rows are added only when at least one property survived the filter above.
        if (details.size() > 0)
            addDetailRows(details);

        addPeek(200);
        reloadPeek();
    }

    public final void loadIconAsync(String iconKey) {
        // The number is taken before the thread starts and travels with the load. If two quick
        // requests get loads 1 and 2 and load 1 finishes last, onIconLoaded sees 1 ≠ 2 and drops
        // it.
        int load = ++iconLoads;
        new Thread(() -> loadIcon(iconKey, load))
                .start();
    }

    @Override
    public void loadDetails() {
        super.loadDetails();

        // A missing "id" argument gives -1, which makes showDetails close the sheet. Missing x or
        // y give 0.0, and a missing icon key gives "".
        poiId = getArguments()
                .getInt("id", -1);

        poiPosition = new MapPos(
                getArguments().getDouble("x"),
                getArguments().getDouble("y")
        );

        loadIconAsync(getArguments().getString("icon", ""));
    }

    /**
     * Builds one vertical container with an inflated row per detail string and adds it to the
     * sheet as a single full-width view.
     */
    public final void addDetailRows(List<String> details) {

        LinearLayout detailsContainer = new LinearLayout(getContext());
        detailsContainer.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < details.size(); i++) {

            View row = LayoutInflater.from(getContext())
                    .inflate(R.layout.row_bottom_sheet_detail_info, null, false);

            TextView t = row.findViewById(R.id.description_text_view);
            ImageView iView = row.findViewById(R.id.icon_image_view);

            String text = details.get(i);

            // convert all links to html link format
            int from = 0;
            for (String url : StringUtils.extractLinks(text)) {
                // Each extracted URL becomes an anchor before Html.fromHtml; the links come in
                // order, so each is looked up after the anchor made before it.
                int at = text.indexOf(url, from);
                String anchor = "<a href='" + url + "'>" + url + "</a>";
                text = text.substring(0, at) + anchor + text.substring(at + url.length());
                from = at + anchor.length();
            }

            // LinkMovementMethod lets the anchors produced by Html.fromHtml respond to taps.
            t.setClickable(true);
            t.setMovementMethod(LinkMovementMethod.getInstance());

            t.setText(Html.fromHtml(text));

            t.setTypeface(FontManager.getInstance(getContext())
                    .getTypeface());

            iView.setImageResource(R.drawable.ic_info_outline_white_24dp);

            detailsContainer.addView(row);
        }

        addViewWithParams(detailsContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Views are reset before the new id and position are stored, so the icon load renders onto a
     * cleared sheet.
     */
    public void showPoi(int poiId, String iconKey, MapPos poiPosition) {
        resetViews();
        this.poiId = poiId;
        this.poiPosition = poiPosition;

        loadIconAsync(iconKey);
    }
}
