/*
 * Abstract detail sheet for a single point of interest. setPoiFromBundle builds poiItem from a
 * Bundle of strings, then showPoiSheet fills dataMap and the frequent-action buttons, popup menu
 * entries, info rows and detail rows, and shows the routing button. Callers reach it through
 * loadDetails, which uses the fragment arguments, or through updateFromBundle, which resets views
 * first. Popup ids added in showPoiSheet are handled by the switch in onActionSelected. Sheet
 * state changes recenter the map on dataMap "pos", and sliding expands the detail rows, which
 * start at height 0.
 */
package app.map.ui.sheet;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.carto.core.MapPos;

import app.provider.personal.PersonalPointStore;
import app.rightmenu.AppUtils;
import app.rightmenu.FavoriteHelper;
import app.map.metro.PointItem;
import app.util.DisplayUtils;
import app.util.FontManager;
import app.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.ActionPopupItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutPoiItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;

public abstract class PoiBottomSheetFragment extends PoiDetailSheet {


    public BottomSheetLayoutPoiItem poiItem;
    public LinearLayout detailLayout;
    public boolean showIcon;

    public PointItem getPoi() {
        return poiItem.poi;
    }

    @Override
    public void onSheetStateChanged(int newState) {
        super.onSheetStateChanged(newState);

        // In state 0 the map pans to the point and keeps its zoom. In state 1 it is offset by the
        // peek height minus 56 dp, converted to pixels, and zoomed to at least 16.
        if (newState == 0) {
            if (dataMap.get("pos") != null)
                ((MainActivity2) getActivity()).getMapView().animateTo((MapPos) dataMap.get("pos"), ((MainActivity2) getActivity()).getMapView().getZoom(), 0.5f);

        } else if (newState == 1) {

            if (dataMap.get("pos") != null)
                centerOnPosition((MapPos) dataMap.get("pos"), DisplayUtils.dpToPx(getContext(), PoiDetailSheet.peekHeight - 56), true);

        }

    }

    @Override
    public void onSheetSlide(int state, int slideOffset) {

        super.onSheetSlide(state, slideOffset);

        // In state 2 the detail layout grows from the zero height given in buildDetailView to
        // WRAP_CONTENT, which reveals the detail rows.
        if (state == 2) {

            if (detailLayout != null && detailLayout.getChildCount() > 0) {
                detailLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                detailLayout.requestLayout();
            }

        }
    }

    /**
     * Returns false after closing the sheet when detached or when the point or its title is
     * missing. Otherwise it fills the sheet and returns true.
     */
    public boolean showPoiSheet() {

        if (isNotAttached()) {
            closeBottomSheet();
            return false;
        }

        if (poiItem == null || poiItem.poi == null || poiItem.poi.getTitle() == null) {
            closeBottomSheet();
            return false;
        }

        // Stores the point data in dataMap. The sheet-state handlers above read "pos" from here.
        dataMap.put("pos", poiItem.poi.getPosition());
        dataMap.put("title", poiItem.poi.getTitle());
        dataMap.put("number", poiItem.number);
        dataMap.put("poi", poiItem.poi);

        // The button order is telegram (only when that package is installed), share, call (only
        // with a number), fave (not for the personal layer), then action if the parent registered
        // one.
        List frequentItemList = new ArrayList<>();
        if (AppUtils.isPackageInstalled(getActivity(), "org.telegram.messenger")) {
            frequentItemList.add(this.frequentItems.get("telegram"));
        }
        frequentItemList.add(this.frequentItems.get("share"));

        if (StringUtils.isNotEmpty(poiItem.number))
            frequentItemList.add(this.frequentItems.get("call"));

        if (poiItem.poi.getCategoryId() != PersonalPointStore.PERSONAL_LAYER) {
            frequentItemList.add(this.frequentItems.get("fave"));
        }

        if (this.frequentItems.get("action") != null)
            frequentItemList.add(this.frequentItems.get("action"));

        if (AppUtils.isPackageInstalled(getContext(), "org.telegram.messenger") && !poiItem.poi.isPrivate()) {
            showTelegramButton();
        }

        setFrequentItems(frequentItemList);

        // For a point that is already a favorite, the button stored under "faveHandler" gets the
        // remove icon on top. mutate() gives that drawable its own state, so the tint does not
        // change other users of the same resource.
        if (FavoriteHelper.isFavorite(getActivity(), poiItem.poi.getId())) {
            ((Button) dataMap.get("faveHandler")).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_list_remove_black_24dp),
                    null, null);
            ((Button) dataMap.get("faveHandler")).getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.fave), PorterDuff.Mode.SRC_ATOP);
        }

        // Each popup id here maps to a case in onActionSelected: 0 favorite, 1 share, 6 Telegram,
        // 2 nearby, 4 add contact, 3 call, 5 delete personal place.
        if (poiItem.poi.getCategoryId() != PersonalPointStore.PERSONAL_LAYER) {
            popupItems.add(new ActionPopupItem(0, "مورد علاقه"));
        }
        popupItems.add(new ActionPopupItem(1, "اشتراک\u200cگذاری"));
        if (AppUtils.isPackageInstalled(getContext(), "org.telegram.messenger") && !poiItem.poi.isPrivate()) {
            popupItems.add(new ActionPopupItem(6, "اشتراک در تلگرام"));
        }
        popupItems.add(new ActionPopupItem(2, "این دوروبر\u200cها"));

        if (StringUtils.isNotEmpty(poiItem.number)) {
            addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem(poiItem.number, R.drawable.ic_call_white_18dp, this::copyNumber), true);
            popupItems.add(new ActionPopupItem(4, "اضافه کردن به لیست تماس"));
            popupItems.add(new ActionPopupItem(3, "تماس"));
        }

        if (poiItem.poi.getCategoryId() == PersonalPointStore.PERSONAL_LAYER) {
            popupItems.add(new ActionPopupItem(5, "حذف مکان شخصی"));
        }


        if (StringUtils.isNotEmpty(poiItem.address))
            addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem(poiItem.address, R.drawable.ic_location_on_white_18dp, this::copyAddress), true);

        // The coordinate row is added for every shown point, unlike the phone and address rows.
        addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem(StringUtils.positionToString(StringUtils.convertPosition(poiItem.poi.getPosition())), R.drawable.ic_gps_fixed_white_18dp, this::copyLocation), true);

        // A bundle without a details list shows no detail rows.
        if (poiItem.detail != null && poiItem.detail.size() > 0) {
            detailLayout = (LinearLayout) buildDetailView(poiItem.detail);
            DisplayUtils.dpToPx(getContext(), 32);
            poiItem.detail.size();
        }

        showMenuButton();
        showActionButton("مسیریابی", R.drawable.ic_directions_white_18dp, () -> showRoute());
        return true;
    }

    private void copyNumber() {
        AppUtils.copyText(getActivity(), poiItem.number, "تلفن");
    }

    private void copyAddress() {
        AppUtils.copyText(getActivity(), poiItem.address, "آدرس");
    }

    private void copyLocation() {
        AppUtils.copyText(getActivity(), StringUtils.positionToString(StringUtils.convertPosition(poiItem.poi.getPosition())), "موقعیت");
    }

    private void showRoute() {
        ((MainActivity2) getActivity()).startRouting(null, null, poiItem.poi.getPosition(),
                poiItem.poi.getTitle(), false, true, true);
    }


    public final void setPoiFromBundle(Bundle args) {
        // A missing "x" or "y" string makes Double.parseDouble throw, so the bundle must carry
        // both. They are WGS84 values, passed as (y, x) before projecting into map coordinates.
        double x = Double.parseDouble(args.getString("x"));
        double y = Double.parseDouble(args.getString("y"));
        MapPos pos = MapView.projection.fromWgs84(new MapPos(y, x));

        // Each call replaces poiItem with a new item, marked as not favorite. Only the point and
        // its details list are filled from the bundle.
        PointItem pointItem = new PointItem(args.getInt("point_id"), pos,
                args.getString("title"), args.getString("desc"), args.getString("type")
                , "");
        pointItem.setFavorite(false);
        BottomSheetLayoutPoiItem item = new BottomSheetLayoutPoiItem();
        poiItem = item;
        item.poi = pointItem;
        item.detail = args.getStringArrayList("details");

        hideLoading();
        showPoiSheet();
        // The transitioning flag is cleared only when getActivity() is non-null.
        if (getActivity() != null)
            ((MainActivity2) getActivity()).transitioning = false;

    }


    @Override
    public void loadDetails() {
        super.loadDetails();
        // showIcon is read before setPoiFromBundle so the value is set when the sheet is built.
        this.showIcon = getArguments().getBoolean("showIcon");
        setPoiFromBundle(getArguments());
    }

    @Override
    public void onActionSelected(int action) {
        super.onActionSelected(action);

        // Ids not listed are ignored here, after the parent's handling.
        switch (action) {
            case 0:
                addToFavorites();
                break;
            case 1:
                sharePoi();
                break;
            case 2:
                navigateToPos();
                break;
            case 3:
                dialNumber();
                break;
            case 4:
                addContact();
                break;
            case 5:
                showDeleteDialog();
                break;
            case 6:
                shareToTelegram();
                break;
        }
    }

    public View buildDetailView(List<String> details) {

        LinearLayout mLinearLayout = new LinearLayout(getContext());
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);


        for (int i = 0; i < details.size(); i++) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.row_bottom_sheet_detail_info, null, false);
            TextView descriptionTextView = itemView.findViewById(R.id.description_text_view);
            ImageView iconImageView = itemView.findViewById(R.id.icon_image_view);
            String text = details.get(i);
            // Wrap each URL in the text with a clickable link
            for (String url : new LinkedHashSet<>(Arrays.asList(extractUrls(text)))) {
                text = text.replace(url, "<a href='" + url + "'>" + url + "</a>");
            }
            descriptionTextView.setClickable(true);
            descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
            // The movement method makes the generated anchors respond to taps.
            descriptionTextView.setText(Html.fromHtml(text));


            descriptionTextView.setTypeface(FontManager.getInstance(getContext()).getTypeface());
            iconImageView.setImageResource(R.drawable.ic_info_outline_white_24dp);
            mLinearLayout.addView(itemView);
        }

        // The container starts at height 0 and stays collapsed until onSheetSlide sets
        // WRAP_CONTENT in state 2.
        this.addViewWithParams(mLinearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));

        return mLinearLayout;
    }


    public void updateFromBundle(Bundle bundle) {
        // Views are reset first so that rows from the previous point do not pile up under the new
        // one.
        resetViews();
        this.showIcon = bundle.getBoolean("showIcon");
        setPoiFromBundle(bundle);
    }

    /**
     * Collects every Patterns.WEB_URL match in order of appearance. Text with no match yields an
     * empty array.
     */
    public static String[] extractUrls(String input) {
        List<String> result = new ArrayList<>();

        Matcher matcher = Patterns.WEB_URL.matcher(input);
        while (matcher.find()) {
            result.add(matcher.group());
        }

        String[] array = new String[result.size()];
        return result.toArray(array);
    }




}
