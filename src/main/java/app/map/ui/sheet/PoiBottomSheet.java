/*
 * A map point's bottom sheet. loadPoi or loadDetails starts a LoadPoiTask, which reads the point,
 * its layer, its metadata rows and its icon data on a background thread into a fresh
 * BottomSheetLayoutPoiItem. On the UI thread, onPostExecute checks that the task's id still
 * matches pointId before calling showPoiSheet. showPoiSheet fills the shared dataMap, the
 * frequent-item row, the popup menu, the copy buttons and the detail rows from that item.
 * onSheetStateChanged later reads the "pos" entry from dataMap to move the map, and
 * onActionSelected turns popup item ids into actions.
 */
package app.map.ui.sheet;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.util.Linkify;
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
import app.rightmenu.FavoriteHelper;
import app.rightmenu.AppUtils;
import app.map.IconLoader;
import app.map.metro.PointItem;
import app.core.main.data.database.DatabaseManager;
import app.util.TypefaceManager;
import app.utils.StringUtils;
import app.util.DisplayUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.ActionPopupItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutFrequentItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutPoiItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;

public abstract class PoiBottomSheet extends PoiDetailSheet {

    public boolean showIcon;
    public BottomSheetLayoutPoiItem poiItem;
    public int pointId = 0;

    /**
     * Static accessor that the inner LoadPoiTask uses in onPostExecute to read the sheet's current
     * id and compare it with its own requestId.
     */
    public static int getPointId(PoiBottomSheet sheet) {
        return sheet.pointId;
    }

    /**
     * Resets the views first, then stores the new id before starting the task, so the id check in
     * onPostExecute matches this request and drops the result of any earlier task.
     */
    public void loadPoi(int pointId) {
        resetViews();
        this.pointId = pointId;
        new LoadPoiTask(this.pointId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Throws if no task has yet replaced poiItem, because the field starts out null.
     */
    public PointItem getPoi() {
        return poiItem.poi;
    }

    @Override
    public void onSheetStateChanged(int newState) {
        super.onSheetStateChanged(newState);
        // State 0 pans the map to the stored point at the current zoom level. The "pos" entry only
        // exists after showPoiSheet has run, which is why the null check is needed.
        if (newState == 0) {
            if (dataMap.get("pos") != null) {
                ((MainActivity2) getHostActivity()).getMapView().moveTo(((MapPos) dataMap.get("pos")), ((MainActivity2) getHostActivity()).getMapView().getZoom(), 0.5f);
            }

        } else if (newState == 1) {
            if (dataMap.get("pos") != null) {
                // State 1 centres the point with an offset of peekHeight minus 56 dp. For example,
                // a 200 dp peek height gives 144 dp, converted to pixels for the current screen
                // density.
                centerOnPosition((MapPos) dataMap.get("pos"), DisplayUtils.dpToPx(getContext(), peekHeight - 56), true);
            }
        }
    }

    @Override
    public void onSheetSlide(int state, int offset) {
        super.onSheetSlide(state, offset);
        // buildDetailView adds the detail block with a height of 0. In state 2 the height is
        // switched to WRAP_CONTENT so the detail rows become visible.
        if (state == 2) {
            if (detailLayout != null && detailLayout.getChildCount() > 0) {
                detailLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                detailLayout.requestLayout();
            }
        }
    }

    /**
     * Returns false and closes the sheet when it is detached or when the task found no point or no
     * display name. This also covers the case where doInBackground returned early after loadPoint
     * gave null.
     */
    public boolean showPoiSheet() {
        if (isNotAttached()) {
            closeBottomSheet();
            return false;
        }
        if (poiItem == null || poiItem.poi == null || poiItem.poi.getDisplayName() == null) {
            closeBottomSheet();
            return false;
        }
        // onSheetStateChanged reads "pos" from dataMap later, and the other entries are kept there
        // for the base sheet's handlers.
        dataMap.put("pos", poiItem.poi.getPosition());
        dataMap.put("title", poiItem.poi.getDisplayName());
        dataMap.put("number", poiItem.number);
        dataMap.put("poi", poiItem.poi);

        // The frequent items are added in this order: Telegram (only if installed), share, call
        // (only with a phone number), favourite (not for personal points), then the cinema-ticket
        // action if doInBackground registered one.
        List<BottomSheetLayoutFrequentItem> frequentItemList = new ArrayList<>();
        if (AppUtils.isAppInstalled(getHostActivity(), "org.telegram.messenger"))
            frequentItemList.add(frequentItems.get("telegram"));

        frequentItemList.add(frequentItems.get("share"));
        if (StringUtils.isNotEmpty(poiItem.number))
            frequentItemList.add(frequentItems.get("call"));
        if (poiItem.poi.getType() != PersonalPointStore.PERSONAL_LAYER)
            frequentItemList.add(frequentItems.get("fave"));

        if (frequentItems.get("action") != null) {
            frequentItemList.add(frequentItems.get("action"));
        }
        // This matches the condition for popup item 6 below, so showTelegramButton runs only when
        // that Telegram entry is offered.
        if (AppUtils.isAppInstalled(getContext(), "org.telegram.messenger") && !poiItem.poi.isFavorite())
            showTelegramButton();


        // Placed before the favourite check below, which expects dataMap to already hold a Button
        // under "faveHandler".
        setFrequentItems(frequentItemList);


        // For a point that is already a favourite, the button's top drawable is swapped for the
        // remove icon and tinted with the fave colour. mutate() keeps the tint from reaching other
        // users of the same drawable.
        if (FavoriteHelper.isFavorite(getHostActivity(), poiItem.poi.getId())) {
            //need to change favorite icon
            ((Button) dataMap.get("faveHandler")).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_list_remove_black_24dp), null, null);
            ((Button) dataMap.get("faveHandler")).getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.fave), PorterDuff.Mode.SRC_ATOP);
        }

        if (poiItem.poi.getType() != PersonalPointStore.PERSONAL_LAYER) {
            // Each ActionPopupItem id matches a case in onActionSelected. Personal points get id 5
            // (delete) in place of id 0 (favourite).
            popupItems.add(new ActionPopupItem(0, "مورد علاقه"));
        }
        popupItems.add(new ActionPopupItem(1, "اشتراک\u200cگذاری"));
        if (AppUtils.isAppInstalled(getContext(), "org.telegram.messenger") && !poiItem.poi.isFavorite())
            popupItems.add(new ActionPopupItem(6, "اشتراک در تلگرام"));
        popupItems.add(new ActionPopupItem(2, "این دوروبر\u200cها"));

        // A phone number adds a copy button along with popup ids 4 (add contact) and 3 (call).
        // Without a number, none of these appear.
        if (StringUtils.isNotEmpty(poiItem.number)) {
            addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem(poiItem.number, R.drawable.ic_call_white_18dp, () -> copyNumber()), true);
            popupItems.add(new ActionPopupItem(4, "اضافه کردن به لیست تماس"));
            popupItems.add(new ActionPopupItem(3, "تماس"));
        }

        if (poiItem.poi.getType() == PersonalPointStore.PERSONAL_LAYER) {
            popupItems.add(new ActionPopupItem(5, "حذف مکان شخصی"));
        }

        if (StringUtils.isNotEmpty(poiItem.address)) {
            addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem(poiItem.address, R.drawable.ic_location_on_white_18dp, () -> copyAddress()), true);
        }
        // The coordinate button is added for every point. Its text is built the same way as in
        // copyCoordinates, so tapping copies exactly what is shown.
        addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem(StringUtils.formatCoordinates(StringUtils.posToString(poiItem.poi.getPosition())), R.drawable.ic_gps_fixed_white_18dp, () -> copyCoordinates()), true);

        // The detail block is built only when doInBackground collected at least one detail line.
        // Otherwise detailLayout keeps its previous value.
        if (poiItem.detail.size() > 0) {
            detailLayout = (LinearLayout) buildDetailView(poiItem.detail);
            DisplayUtils.dpToPx(getContext(), 32.0f);
            poiItem.detail.size();
        }


        showMenuButton();
        showActionButton("مسیریابی", R.drawable.ic_directions_white_18dp, () -> showRoute());

        return true;
    }

    /**
     * Assigned only in showPoiSheet from buildDetailView's result, and read by onSheetSlide to
     * expand it.
     */
    public LinearLayout detailLayout;

    @Override
    public void loadDetails() {
        super.loadDetails();
        // Reads the point id from the fragment arguments, defaulting to 0, and starts the same
        // task as loadPoi without calling resetViews.
        showIcon = getArguments().getBoolean("showIcon");
        pointId = getArguments().getInt("point_id", 0);
        new LoadPoiTask(pointId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onActionSelected(int action) {
        super.onActionSelected(action);

        // The case numbers are the ids given to ActionPopupItem in showPoiSheet. Any other id only
        // reaches the superclass handler.
        switch (action) {
            case 0:
                addToFavorites();
                break;
            case 3:
                dialNumber();
                break;
            case 1:
                sharePoi();
                break;
            case 4:
                addContact();
                break;
            case 2:
                navigateToPos();
                break;
            case 5:
                showDeleteDialog();
                break;
            case 6:
                shareToTelegram();
                break;
        }
    }

    private void copyNumber() {
        AppUtils.copyToClipboard(getHostActivity(), poiItem.number, "تلفن");
    }

    private void copyAddress() {
        AppUtils.copyToClipboard(getHostActivity(), poiItem.address, "آدرس");
    }

    private void copyCoordinates() {
        AppUtils.copyToClipboard(getHostActivity(), StringUtils.formatCoordinates(StringUtils.posToString(poiItem.poi.getPosition())), "موقعیت");
    }

    /**
     * Starts routing to this point with the point's name as the destination label. The null origin
     * arguments and boolean flags are passed to the host activity as they are.
     */
    private void showRoute() {
        ((MainActivity2) getHostActivity()).startRouting(null, null, poiItem.poi.getPosition(), poiItem.poi.getDisplayName(), false, true, true);
    }

    /**
     * Loads one point off the main thread. onPreExecute shows the loading view, doInBackground
     * fills the task's own poiItem, and onPostExecute shows the sheet only for the latest request.
     */
    public class LoadPoiTask extends AsyncTask<Void, Void, Void> {

        public int requestId;
        // The task's own item: an earlier task still running fills its own, not the sheet's.
        public BottomSheetLayoutPoiItem poiItem = new BottomSheetLayoutPoiItem();

        public LoadPoiTask(int requestId) {
            this.requestId = requestId;
            // Field initializers run before the constructor body, so this new empty item becomes
            // the sheet's poiItem as soon as the task is created.
            PoiBottomSheet.this.poiItem = poiItem;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        public Void doInBackground(Void... voids) {
            // A null point leaves every other field unset, and showPoiSheet then closes the sheet.
            poiItem.poi = IconLoader.loadPoint(getContext(), requestId);
            try {
                if (poiItem.poi == null)
                    return null;

                try {
                    PreparedStatement preparedStatement = DatabaseManager.getConnection(getHostActivity()).prepareStatement(
                            "SELECT title, type FROM LAYERS WHERE id = ?"
                    );

                    // The point's type is used as the LAYERS id. A match supplies the category
                    // title and the layerType, which decides the icon lookup further down.
                    preparedStatement.setInt(1, poiItem.poi.getType());
                    ResultSet categoryResult = preparedStatement.executeQuery();
                    if (categoryResult.next()) {
                        poiItem.poi.setCategory(categoryResult.getString("title"));
                        poiItem.layerType = categoryResult.getString("type");
                    }
                    preparedStatement.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Added before the metadata rows so that, when enabled, the rank line is the first
                // detail row.
                if(IconLoader.showIds) poiItem.detail.add("شناسه: "+poiItem.poi.getRank());

                try {
                    PreparedStatement preparedStatement = DatabaseManager.getConnection(getHostActivity()).prepareStatement(
                            "SELECT METADATA_DIC.FIELDNAME, METADATA_DIC.FIELDVIEWNAME, METADATA.VALUE, METADATA_DIC.IS_SHOWED\n" +
                                    "FROM METADATA\n" +
                                    "JOIN METADATA_DIC ON METADATA_DIC.ID = METADATA.DIC_ID\n" +
                                    "JOIN LAYERS ON LAYERS.ID = METADATA_DIC.LAYER_ID\n" +
                                    "WHERE METADATA.POINT_ID = ? and METADATA_DIC.FIELDNAME not like 'title'"
                    );

                    preparedStatement.setInt(1, poiItem.poi.getId());
                    ResultSet detailResult = preparedStatement.executeQuery();

                    while (detailResult.next()) {
                        // Every row is stored in detailMap under its lower-cased field name,
                        // including tel, address and cinematicket. Repeated field names overwrite
                        // earlier values, so the last row wins.
                        poiItem.detailMap.put(detailResult.getString("FIELDNAME").toLowerCase(), detailResult.getString("value"));
                        switch (detailResult.getString("FIELDNAME").toLowerCase()) {
                            case "tel":
                                // Phone and address go into their own fields, not the detail list.
                                // They later appear as copy buttons.
                                poiItem.number = detailResult.getString("value");
                                break;
                            case "address":
                                poiItem.address = detailResult.getString("value");
                                break;
                            case "cinematicket": {
                                final String url = detailResult.getString("value");
                                // Registers a frequent "action" item with weight 50 that opens the
                                // ticket URL in a browser. When a call item already exists, its
                                // weight is dropped to 0.
                                if (canAddFrequentItem("action"))
                                    frequentItems.put("action", new BottomSheetLayoutFrequentItem(detailResult.getString("FIELDVIEWNAME"), R.drawable.ic_cinema_ticket_24dp, false, () -> openUrl(url), 50, "action"));

                                BottomSheetLayoutFrequentItem callItem = frequentItems.get("call");
                                if (callItem != null) {
                                    callItem.weight = 0;
                                }
                                break;
                            }
                            default:
                                // A row is listed only if it is marked to be shown and its value
                                // is neither SQL null nor the text "null". Both Latin and Arabic
                                // commas are removed, so "Area: 1,200" becomes "Area: 1200".
                                if (detailResult.getBoolean("IS_SHOWED") && detailResult.getString("value") != null && !detailResult.getString("value").equalsIgnoreCase("null")) {
                                    poiItem.detail.add(detailResult.getString("fieldviewname") + ": " + detailResult.getString("value").replace(",", "").replace("،", ""));
                                }
                                break;
                        }
                    }
                    preparedStatement.close();

                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Non-personal points only get a colour, and only when their layer type is
                // "online". Personal points read both icon and colour from their own metadata.
                if (poiItem.poi.getType() != PersonalPointStore.PERSONAL_LAYER) {
                    if ("online".equals(poiItem.layerType)) {
                        // The grey default stays unless the cached JSON for this layer has a data
                        // entry whose point_id equals the point's rank. If several entries match,
                        // the last one wins.
                        poiItem.iconColor = "#999999";
                        // The cache is read from the "NESHAN" preferences under "online_layer_"
                        // plus the layer type, for example "online_layer_12" for type 12.
                        String onlineLayerCache = getHostActivity().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getString("online_layer_" + poiItem.poi.getType(), null);
                        if (StringUtils.isNotEmpty(onlineLayerCache))
                            try {
                                JSONObject onlineLayerData = new JSONObject(onlineLayerCache);
                                for (int i = 0; i < onlineLayerData.getJSONArray("data").length(); i++) {
                                    JSONObject o = onlineLayerData.getJSONArray("data").getJSONObject(i);
                                    if (poiItem.poi.getRank() == o.getInt("point_id"))
                                        poiItem.iconColor = o.getString("color");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    }
                } else {
                    // The two left joins keep the points row even when the icontype or iconcolor
                    // metadata is missing, which gives null for that column.
                    try {
                        PreparedStatement preparedStatement = DatabaseManager.getConnection(getHostActivity()).prepareStatement(
                                "SELECT \n" +
                                        "icon.point_icon,\n" +
                                        "color.point_icon_color\n" +
                                        "from points\n" +
                                        "left join \n" +
                                        "(select point_id,\n" +
                                        "value as point_icon\n" +
                                        "from metadata join metadata_dic \n" +
                                        "on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='icontype')) as icon\n" +
                                        "on(icon.point_id=points.id)\n" +
                                        "left join\n" +
                                        "(select point_id,\n" +
                                        "value as point_icon_color\n" +
                                        "from metadata join metadata_dic \n" +
                                        "on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='iconcolor')) as color\n" +
                                        "on(color.point_id=points.id)\n" +
                                        "WHERE points.id=?"
                        );

                        preparedStatement.setInt(1, poiItem.poi.getId());
                        ResultSet iconResult = preparedStatement.executeQuery();
                        while (iconResult.next()) {
                            // a failing row is logged and the remaining rows are still read
                            try {
                                poiItem.icon = iconResult.getString("point_icon");
                                poiItem.iconColor = iconResult.getString("point_icon_color");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        preparedStatement.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        private void openUrl(String url) {
            // Opens the stored ticket link with any app that handles ACTION_VIEW for that URI.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getHostActivity().startActivity(browserIntent);
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A task whose id no longer matches the sheet's pointId finishes without touching the
            // UI, so only the most recent loadPoi call is shown.
            if (requestId == getPointId(PoiBottomSheet.this)) {
                hideLoading();
                showPoiSheet();
                if (getHostActivity() != null)
                    ((MainActivity2) getHostActivity()).transitioning = false;
            }
        }
    }


    /**
     * Creates one inflated row per detail string with an info icon and the shared typeface, so the
     * list order becomes the on-screen order.
     */
    public View buildDetailView(List<String> details) {

        LinearLayout detailLayout = new LinearLayout(getContext());
        detailLayout.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < details.size(); i++) {
            View detailLayoutView = LayoutInflater.from(getContext()).inflate(R.layout.row_bottom_sheet_detail_info, null, false);

            TextView descTextView = detailLayoutView.findViewById(R.id.description_text_view);
            ImageView iconView = detailLayoutView.findViewById(R.id.icon_image_view);
            String desc = details.get(i);
            descTextView.setClickable(true);
            descTextView.setText(desc);
            // Email addresses are checked first. A line holding both an email and a URL therefore
            // only gets its email linked.
            if (Patterns.EMAIL_ADDRESS.matcher(desc).find()) {
                Linkify.addLinks(descTextView, Linkify.EMAIL_ADDRESSES);
            } else if (Patterns.WEB_URL.matcher(desc).find()) {
                Linkify.addLinks(descTextView, Linkify.WEB_URLS);
            }

            descTextView.setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());
            iconView.setImageResource(R.drawable.ic_info_outline_white_24dp);

            detailLayout.addView(detailLayoutView);

        }
        // Added to the sheet with zero height so it stays hidden until onSheetSlide in state 2
        // switches it to WRAP_CONTENT.
        addViewWithParams(detailLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        return detailLayout;
    }

}
