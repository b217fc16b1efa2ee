/*
 * Shows the details of one map place in a bottom sheet fragment. onCreateView inflates the layout,
 * caches its views and default colors, resets everything to an empty loading state and wires the
 * header buttons; subclasses then fill the sheet through the setters and add* methods, and the
 * frequent row, the review panel and rows added with adjustOffset raise the static peekHeight that
 * reloadPeek sends to the host activity. The action callbacks read their inputs from the shared
 * dataMap, keyed by strings such as "pos", "title" and "poi". Sheet slide and state callbacks
 * blend the header between two color sets and shrink it toward a compact bar, while FlipAnimation
 * turns the action panel between its two faces.
 */
package app.map.ui.sheet;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Contacts;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.carto.core.MapPos;
import com.carto.ui.MapView;

import app.provider.personal.PersonalPointStore;
import app.adapter.PopupItemAdapter;
import app.map.metro.PointItem;
import app.rightmenu.AppUtils;
import app.rightmenu.FavoriteHelper;
import app.rightmenu.MapIntentHelper;
import app.storage.history.HistoryStore;
import app.storage.poi.PoiStore;
import app.user.profile.UserProfile;
import app.util.DisplayUtils;
import app.util.FontManager;
import app.util.PoiDialogs;
import app.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.bottomSheet.MetroStationPriceActivity;
import org.zenvevex.neshan.activities.bottomSheet.MetroStationTimingActivity;
import org.zenvevex.neshan.model.ActionPopupItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutButtonItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutChooserItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutFrequentItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutTagItem;
import org.zenvevex.neshan.widget.InteractiveScrollView;

/**
 * Commands to the host are plain Intents with string actions passed to
 * MainActivity2.dispatchIntent, for example HIDE_MENU, SET_PEEK_ACTIVE_INDEX and
 * RELOAD_SECOND_SIZE; subclasses react to overflow menu picks by overriding onActionSelected.
 */
public abstract class PoiDetailSheet extends MapBaseFragment {
    // Text colors for the collapsed state and their alternates for the expanded state
    public int h1Color, h1AltColor, sh1Color, sh1AltColor, h2Color, h2AltColor, sh2Color, sh2AltColor, h3Color, h3AltColor, sh3Color, sh3AltColor, rateColor, rateAltColor, iconColor, iconAltColor;
    public RelativeLayout rootLayout, actionLayout, actionBackLayout, headerLayout;
    public ImageButton actionButton, telegramButton, moreButton, backButton;
    public ImageView iconView;
    public ProgressBar loadingBar;
    public LinearLayout h1Layout, h2Layout, h3Layout, rateLayout, contentLayout, actionContainer, tagLayout;
    public TextView h1Text, sh1Text, h2Text, sh2Text, h3Text, sh3Text, rateText, titleText;
    public RatingBar ratingBar;
    public InteractiveScrollView scrollView;
    public View shadowView;
    public Button leftButton, centerButton, rightButton;
    /**
     * Values shared between the filling code and the action callbacks: "pos" (MapPos), "title",
     * "number", "priceList" and "timeList" (String), "poi" (PointItem), and the "faveHandler" and
     * "reviewHandler" views stored when those rows are built. resetViews clears it, so callbacks
     * see only what was put since the last reset.
     */
    public Map<String, Object> dataMap;
    /**
     * Frequent actions keyed by tag; showPlace looks entries up here by the tags it is given.
     */
    public Map<String, BottomSheetLayoutFrequentItem> frequentItems;
    /**
     * Entries for the overflow menu; showMenu copies the current list into a new adapter each time
     * it opens.
     */
    public List<ActionPopupItem> popupItems;
    // state flags
    public boolean expanded = false, reviewAdded = false, hasActionButton = false, hasTelegramButton = false;
    /**
     * Peek heights are in dp: each row method raises peekHeight by the dp its row takes, e.g. 32
     * for a 32dp button row. Both fields are static, so every instance of this class and its
     * subclasses shares one running total, and the code treats a value equal to
     * DEFAULT_PEEK_HEIGHT as nothing added since the last reset.
     */
    public static int DEFAULT_PEEK_HEIGHT = 114;
    public static int peekHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map_detail, container, false);
        // bindViews must run before resetViews, which dereferences these views and clears the
        // dataMap and popupItems that bindViews creates.
        bindViews(rootView);
        // Also clears dataMap and popupItems, and casts getActivity() to MainActivity2 to send HIDE_MENU.
        resetViews();
        setupHeaderView(rootView);
        // Runs before the click listeners are bound.
        loadDetails();
        bindClickListeners();
        // Cleared only when getActivity() is a MainActivity2.
        if (getActivity() != null && getActivity() instanceof MainActivity2) ((MainActivity2) getActivity()).transitioning = false;
        return rootView;
    }

    /**
     * Caches every view of the inflated layout, then creates fresh collections; initFrequentItems
     * comes last because it writes into the new frequentItems map.
     */
    public void bindViews(View rootView) {
        rootLayout = rootView.findViewById(R.id.rlMain);
        headerLayout = rootView.findViewById(R.id.rlHeader);
        actionButton = rootView.findViewById(R.id.ibAction);
        telegramButton = rootView.findViewById(R.id.ibTelegram);
        moreButton = rootView.findViewById(R.id.ibMore);
        backButton = rootView.findViewById(R.id.ibBack);
        iconView = rootView.findViewById(R.id.ivIcon);
        loadingBar = rootView.findViewById(R.id.pbLoad);
        h1Layout = rootView.findViewById(R.id.llH1);
        h1Text = rootView.findViewById(R.id.tvH1);
        sh1Text = rootView.findViewById(R.id.tvSH1);
        h2Layout = rootView.findViewById(R.id.llH2);
        h2Text = rootView.findViewById(R.id.tvH2);
        sh2Text = rootView.findViewById(R.id.tvSH2);
        h3Layout = rootView.findViewById(R.id.llH3);
        h3Text = rootView.findViewById(R.id.tvH3);
        sh3Text = rootView.findViewById(R.id.tvSH3);
        rateLayout = rootView.findViewById(R.id.llRate);
        rateText = rootView.findViewById(R.id.tvRate);
        ratingBar = rootView.findViewById(R.id.rtbRate);
        scrollView = rootView.findViewById(R.id.isvMain);
        contentLayout = rootView.findViewById(R.id.llBase);
        shadowView = rootView.findViewById(R.id.vShadow);
        tagLayout = rootView.findViewById(R.id.llTag);
        actionLayout = rootView.findViewById(R.id.rlAction);
        actionBackLayout = rootView.findViewById(R.id.rlActionBack);
        titleText = rootView.findViewById(R.id.tvTitle);
        leftButton = rootView.findViewById(R.id.btnLeft);
        centerButton = rootView.findViewById(R.id.btnCenter);
        rightButton = rootView.findViewById(R.id.btnRight);
        actionContainer = rootView.findViewById(R.id.llAction);
        // Same defaults as resetViews, which runs right after this in onCreateView.
        peekHeight = DEFAULT_PEEK_HEIGHT;
        h1Color = R.color.text;
        h1AltColor = R.color.white;
        sh1Color = R.color.text;
        sh1AltColor = R.color.white;
        h2Color = R.color.text;
        h2AltColor = R.color.white;
        sh2Color = R.color.text;
        sh2AltColor = R.color.white;
        h3Color = R.color.text;
        h3AltColor = R.color.white;
        sh3Color = R.color.text;
        sh3AltColor = R.color.white;
        rateColor = R.color.deep_gray;
        rateAltColor = R.color.gray;
        iconColor = 0;
        iconAltColor = 0;
        frequentItems = new HashMap<>();
        popupItems = new ArrayList<>();
        dataMap = new HashMap<>();
        initFrequentItems();
    }

    /**
     * Only the overflow, back and header taps are wired here; the action and Telegram buttons get
     * listeners later, when showActionButton or showTelegramButton runs.
     */
    public void bindClickListeners() {
        moreButton.setOnClickListener(v -> onMoreClicked(v));
        backButton.setOnClickListener(v -> onBackClicked(v));
        headerLayout.setOnClickListener(v -> onHeaderClicked(v));
    }

    /**
     * Registers the built-in frequent actions. Each entry gives a label, an icon, whether to tint
     * the icon with the theme color (false only for telegram), the action, a weight that
     * setFrequentItems sorts by, and the tag. A tag that already has an entry is skipped, so an
     * override that puts its own entry before calling this keeps it.
     */
    public void initFrequentItems() {
        if (isFrequentItemMissing("call"))
            frequentItems.put("call", new BottomSheetLayoutFrequentItem("تماس", R.drawable.ic_call_white_24dp, true, () -> onCallClicked(), 40, "call"));
        if (isFrequentItemMissing("near"))
            frequentItems.put("near", new BottomSheetLayoutFrequentItem("این دوروبر‌ها", R.drawable.ic_track_changes_white_24dp, true, () -> onNearClicked(), 30, "near"));
        if (isFrequentItemMissing("personal"))
            frequentItems.put("personal", new BottomSheetLayoutFrequentItem("مکان شخصی", R.drawable.ic_list_add_black_24dp, true, () -> onPersonalClicked(), 27, "personal"));
        if (isFrequentItemMissing("telegram"))
            frequentItems.put("telegram", new BottomSheetLayoutFrequentItem("اشتراک در تلگرام", R.drawable.ic_telegram_24dp, false, () -> onTelegramClicked(), 5, "telegram"));
        if (isFrequentItemMissing("fave"))
            frequentItems.put("fave", new BottomSheetLayoutFrequentItem("مورد علاقه", R.drawable.ic_list_add_black_24dp, true, () -> onFaveClicked(), 27, "fave"));
        if (isFrequentItemMissing("share"))
            frequentItems.put("share", new BottomSheetLayoutFrequentItem("اشتراک‌گذاری", R.drawable.ic_share_white_24dp, true, () -> onShareClicked(), 10, "share"));
        if (isFrequentItemMissing("metro_timing"))
            frequentItems.put("metro_timing", new BottomSheetLayoutFrequentItem("جدول زمان‌بندی", R.drawable.ic_timelapse_white_24dp, true, () -> onMetroTimingClicked(), 40, "metro_timing"));
        if (isFrequentItemMissing("metro_price"))
            frequentItems.put("metro_price", new BottomSheetLayoutFrequentItem("جدول هزینه سفر", R.drawable.ic_account_balance_wallet_white_24dp, true, () -> onMetroPriceClicked(), 30, "metro_price"));
    }

    private void onMoreClicked(View v) {
        showMenu(moreButton);
    }

    /**
     * Sends peek index 1, the same step expand uses.
     */
    private void onBackClicked(View v) {
        setPeekActiveIndex(1);
    }

    /**
     * The header tap reaches the host as a HEADER_CLICK_HANDLER intent; this cast expects the host
     * to be a MainActivity2.
     */
    private void onHeaderClicked(View v) {
        ((MainActivity2) getActivity()).dispatchIntent(new Intent("HEADER_CLICK_HANDLER"));
    }

    /**
     * Forwards the row id that PopupItemAdapter reports, not the position, narrowed to int, then
     * closes the popup.
     */
    private void onPopupItemClicked(ListPopupWindow popUp, AdapterView p, View v, int i, long l) {
        onActionSelected((int) l);
        popUp.dismiss();
    }

    /**
     * Flips the action panel first, then passes the review button stored by showReviewPanel to
     * DisplayUtils.animateView with 75; without that button only the flip happens.
     */
    private void onReviewClicked() {
        hideActionPanel();
        if (dataMap.get("reviewHandler") != null)
            DisplayUtils.animateView((View) dataMap.get("reviewHandler"), 75);
    }

    /**
     * Removes the place by id from the history store and then from the place store. Any exception
     * is printed and swallowed; if the first delete throws, the second delete and the dialog
     * cancel are skipped, so the dialog stays open.
     */
    private void onDeleteConfirmed(PointItem poi, DialogInterface d, int t) {
        try {
            final HistoryStore historyStore = new HistoryStore(getActivity());
            historyStore.delete(poi.getId());

            final PoiStore poiStore = new PoiStore(getActivity());
            poiStore.delete(poi.getId());

            d.cancel();
            // The drawer reload and close happen only while getActivity() is non-null and isAdded() holds. The
            // deletion stands either way.
            if (getActivity() != null && isAdded()) {
                ((MainActivity2) getActivity()).getRightDrawerFragment().reload(PersonalPointStore.PERSONAL_LAYER);

                closeBottomSheet();
            }

        } catch (Exception EX) {
            EX.printStackTrace();
        }
    }

    /**
     * Opens the nearby view around "pos" with the last flag false; navigateWithRoute passes true.
     */
    private void onNearClicked() {
        navigateToPos();
    }

    /**
     * The "personal" frequent action ends in shareLocation, which opens the add-point screen.
     */
    private void onPersonalClicked() {
        shareLocation();
    }

    private void onTelegramClicked() {
        shareToTelegram();
    }

    private void onFaveClicked() {
        addToFavorites();
    }

    private void onShareClicked() {
        sharePoi();
    }

    private void onMetroTimingClicked() {
        openMetroTimings();
    }

    private void onMetroPriceClicked() {
        openMetroPrices();
    }

    private void onCallClicked() {
        dialNumber();
    }

    /**
     * True also when the tag maps to a null value.
     */
    public boolean isFrequentItemMissing(final String tag) {
        return (frequentItems.get(tag) == null);
    }

    /**
     * Override point called once from onCreateView; the base version holds the sheet size with
     * lockPeek until reloadPeek unlocks it.
     */
    public void loadDetails() {
        lockPeek();
    }

    /**
     * Returns the sheet to its empty loading state: every header row hidden, the loading bar
     * shown, all added rows, tags and frequent buttons removed, shared state cleared and every
     * color pair set back to the defaults bindViews uses. It also resets the static peekHeight,
     * which any other instance reads too, then asks the host for peek index 0 and to hide the
     * menu.
     */
    public void resetViews() {
        loadingBar.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.GONE);
        h1Layout.setVisibility(View.GONE);
        h1Text.setVisibility(View.GONE);
        sh1Text.setVisibility(View.GONE);
        h2Layout.setVisibility(View.GONE);
        h2Text.setVisibility(View.GONE);
        sh2Text.setVisibility(View.GONE);
        h3Layout.setVisibility(View.GONE);
        h3Text.setVisibility(View.GONE);
        sh3Text.setVisibility(View.GONE);
        rateLayout.setVisibility(View.GONE);
        rateText.setVisibility(View.GONE);
        ratingBar.setVisibility(View.GONE);
        actionLayout.setVisibility(View.GONE);
        actionBackLayout.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps these buttons' space in the header.
        actionButton.setVisibility(View.INVISIBLE);
        telegramButton.setVisibility(View.INVISIBLE);
        moreButton.setVisibility(View.INVISIBLE);
        actionContainer.removeAllViews();
        contentLayout.removeAllViews();
        tagLayout.removeAllViews();
        iconView.setAlpha(1f);
        popupItems.clear();
        dataMap.clear();
        expanded = false;
        reviewAdded = false;
        peekHeight = DEFAULT_PEEK_HEIGHT;
        h1Color = R.color.text;
        h1AltColor = R.color.white;
        sh1Color = R.color.text;
        sh1AltColor = R.color.white;
        h2Color = R.color.text;
        h2AltColor = R.color.white;
        sh2Color = R.color.text;
        sh2AltColor = R.color.white;
        h3Color = R.color.text;
        h3AltColor = R.color.white;
        sh3Color = R.color.text;
        sh3AltColor = R.color.white;
        rateColor = R.color.deep_gray;
        rateAltColor = R.color.gray;
        iconColor = 0;
        iconAltColor = 0;
        setPeekActiveIndex(0);
        ((MainActivity2) getActivity()).dispatchIntent(new Intent("HIDE_MENU"));
    }

    /**
     * The theme-color tint on the action button background is the collapsed look;
     * onSheetStateChanged(0) reapplies it and applyTheme swaps it for white.
     */
    public void setupHeaderView(View v) {
        FontManager.applyFont(getActivity(), (ViewGroup) v);
        actionButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }

    // Pre-defined callbacks
    public void shareLocation() {
        final MapView mapView = ((MainActivity2) getActivity()).getMapView();
        final MapPos pos = (MapPos) dataMap.get("pos");
        MapIntentHelper.openAddPoint(getContext(), 9, pos.getX(), pos.getY(), -1, PersonalPointStore.PERSONAL_LAYER, mapView.getZoom(),
                mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
    }

    // Asks for confirmation before deleting a personal place or one owned by the current user
    public void deletePoi() {
        final UserProfile userProfile = UserProfile.getInstance(getContext());
        final PointItem poi = (PointItem) dataMap.get("poi");
        // Without a "poi" entry nothing happens, so a bare position offers no delete dialog.
        if (poi == null) return;
        if (poi.getType() == PersonalPointStore.PERSONAL_LAYER || poi.getUserId() == userProfile.getUserId()) {
            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.font_path));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.areYouSure));
            builder.setTitle(getResources().getString(R.string.delete));
            builder.setPositiveButton(getResources().getString(R.string.yes), (d, t) -> onDeleteConfirmed(poi, d, t));
            builder.setNegativeButton(getResources().getString(R.string.no), (d, t) -> d.dismiss());
            AlertDialog dialog = builder.show();
            // AlertDialog buttons exist only after show(), so the typeface is set afterwards.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(typeface);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(typeface);
        }
    }

    /**
     * Works only when a "fave" frequent button was built, since addFrequentItem stores it as
     * "faveHandler" and toggleFavorite gets that button along with "poi".
     */
    public void addToFavorites() {
        if (dataMap.get("faveHandler") != null)
            FavoriteHelper.toggleFavorite(getActivity(), (PointItem) dataMap.get("poi"), (Button) dataMap.get("faveHandler"));
    }

    /**
     * Routes to "pos" with the current H1 text as the destination name.
     */
    public void openDirections() {
        ((MainActivity2) getActivity()).startRouting(null, null, (MapPos) dataMap.get("pos"), getH1Text(), false, true, true);
    }

    public void navigateWithRoute() {
        ((MainActivity2) getActivity()).showNearBy((MapPos) dataMap.get("pos"), true, true);
    }

    public void navigateToPos() {
        ((MainActivity2) getActivity()).showNearBy((MapPos) dataMap.get("pos"), true, false);
    }

    public void loadData() {
    }

    /**
     * Opens the contacts insert screen prefilled with "title" as the name and "number" as the
     * phone.
     */
    public void addContact() {
        final Intent intent = new Intent(Contacts.Intents.Insert.ACTION);
        intent.setType("vnd.android.cursor.dir/contact");
        intent.putExtra(Contacts.Intents.Insert.NAME, (String) dataMap.get("title"));
        intent.putExtra(Contacts.Intents.Insert.PHONE, (String) dataMap.get("number"));
        startActivity(intent);
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in. Without a "number" entry the
     * string becomes "tel:null"; a failure to start the activity is printed and swallowed.
     */
    public void dialNumber() {
        try {
            final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + dataMap.get("number")));
            startActivity(intent);
        } catch (Exception EX) {
            EX.printStackTrace();
        }
    }

    /**
     * Does nothing unless isAttachedToMainActivity holds. The last argument is true when there is
     * no "poi", so only a position and title are shared.
     */
    public void shareToTelegram() {
        if (isAttachedToMainActivity()) {
            PoiDialogs.shareToTelegram(getActivity(), (MapPos) dataMap.get("pos"), (PointItem) dataMap.get("poi"), (String) dataMap.get("title"), dataMap.get("poi") == null);
        }
    }

    /**
     * Same arguments and guard as shareToTelegram, passed to the general share dialog.
     */
    public void sharePoi() {
        if (isAttachedToMainActivity()) {
            PoiDialogs.share(getActivity(), (MapPos) dataMap.get("pos"), (PointItem) dataMap.get("poi"), (String) dataMap.get("title"), dataMap.get("poi") == null);
        }
    }

    /**
     * Both metro screens receive "title" and a list string from dataMap under the extras "title"
     * and "list"; a missing entry is sent as null.
     */
    public final void openMetroPrices() {
        final Intent intent = new Intent(getActivity(), MetroStationPriceActivity.class);
        intent.putExtra("title", (String) dataMap.get("title"));
        intent.putExtra("list", (String) dataMap.get("priceList"));
        startActivity(intent);
    }

    public final void openMetroTimings() {
        final Intent intent = new Intent(getActivity(), MetroStationTimingActivity.class);
        intent.putExtra("title", (String) dataMap.get("title"));
        intent.putExtra("list", (String) dataMap.get("timeList"));
        startActivity(intent);
    }

    /**
     * Counterpart of the HIDE_MENU that resetViews sends.
     */
    public void showMenuButton() {
        ((MainActivity2) getActivity()).dispatchIntent(new Intent("SHOW_MENU"));
        moreButton.setVisibility(View.VISIBLE);
    }

    /**
     * Once rows have pushed peekHeight above the default, the action goes to the host as a
     * MORE_ACTION intent with its title, icon and callback; only an unchanged peek puts it on the
     * header button, which also sets hasActionButton so the sheet callbacks animate that button.
     */
    public void showActionButton(String title, int resId, Runnable action) {
        if (isAttachedToMainActivity()) {
            if (DEFAULT_PEEK_HEIGHT < peekHeight) {
                final Intent intent = new Intent("MORE_ACTION");
                intent.putExtra("title", title);
                intent.putExtra("resId", resId);
                ((MainActivity2) getActivity()).dispatchIntentWithCallback(intent, action);
            } else {
                hasActionButton = true;
                actionButton.setVisibility(View.VISIBLE);
                getContext();
                actionButton.setImageResource(resId);
                actionButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                actionButton.setOnClickListener(v -> {
                    // Posting to a new Handler runs the action on a later turn of this thread's
                    // looper, after the click has returned; every row listener in this class
                    // follows the same pattern.
                    if (action != null) new Handler().post(action);
                });
            }
        }
    }

    // General methods
    public void setIconDrawable(Drawable d, int colorResId, int altColorResId) {
        if (d == null) return;
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageDrawable(d);
        if (colorResId > 0 && altColorResId > 0) {
            iconColor = colorResId;
            iconAltColor = altColorResId;
            iconView.getDrawable().mutate().setColorFilter(getResources().getColor(colorResId), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Tints with a parsed hex color, and Color.parseColor throws on a malformed string, without
     * recording it, so slide blending does not recolor this icon; the alpha is applied in every
     * case and resetViews sets it back to 1.
     */
    public void setIconDrawableWithTint(Drawable d, String hexColor, float alpha) {
        if (d == null) return;
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageDrawable(d);
        if (hexColor != null) iconView.getDrawable().mutate().setColorFilter(Color.parseColor(hexColor), PorterDuff.Mode.SRC_ATOP);
        iconView.setAlpha(alpha);
    }

    /**
     * Sorts the given list in place by weight, highest first, and rebuilds the frequent row; an
     * empty list changes nothing. The first call of this or showReviewPanel also adds 68 to the
     * peek plus a divider, so from 114 the peek becomes 114 + 68 + 17 = 199.
     */
    public void setFrequentItems(List<BottomSheetLayoutFrequentItem> list) {
        if (list.size() > 0) {
            Collections.sort(list, (a, b) -> a.weight > b.weight ? -1 : 1);
            actionBackLayout.setVisibility(View.GONE);
            actionLayout.setVisibility(View.VISIBLE);
            actionContainer.setVisibility(View.VISIBLE);
            actionContainer.removeAllViews();
            for (BottomSheetLayoutFrequentItem item : list) addFrequentItem(item);
            if (!reviewAdded) {
                reviewAdded = true;
                addPeek(68);
                addDivider(true);
            }
        }
    }

    /**
     * Keeps at most three buttons and drops later items. Each new button goes to index 0, so for
     * weights call 40, near 30, share 10, telegram 5 the row ends as share, near, call, with
     * telegram skipped. Zero width with weight 1 splits the row evenly between the buttons.
     */
    public void addFrequentItem(final BottomSheetLayoutFrequentItem item) {
        if (actionContainer.getChildCount() < 3) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.layout_frequent_action, null);
            final Button button = view.findViewById(R.id.btn);
            button.setText(item.text);
            button.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(item.iconResId), null, null);
            if (item.setColorFilter)
                button.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            button.setTypeface(FontManager.getInstance(getContext()).getTypeface());
            button.setOnClickListener(v -> {
                if (item.action != null) new Handler().post(item.action);
            });
            // Stored so addToFavorites can hand this button to toggleFavorite.
            if ("fave".equals(item.tag)) dataMap.put("faveHandler", button);
            actionContainer.addView(view, 0, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        }
    }

    /**
     * A null text leaves the row as it was. The color pair is remembered for the slide and state
     * callbacks, while only the normal color is applied now.
     */
    public void setH1TextWithColor(String h, int colorResId, int altColorResId) {
        if (h == null) return;
        h1Text.setText(h);
        h1Text.setTextColor(getResources().getColor(colorResId));
        h1Text.setVisibility(View.VISIBLE);
        h1Color = colorResId;
        h1AltColor = altColorResId;
        h1Layout.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the current h2 colors: the defaults, unless setH2TextWithColor ran earlier.
     */
    public void setH2Text(String h) {
        if (h == null) return;
        h2Text.setText(h);
        h2Text.setVisibility(View.VISIBLE);
        h2Layout.setVisibility(View.VISIBLE);
    }

    public void setH2TextWithColor(String h, int colorResId, int altColorResId) {
        if (h == null) return;
        h2Text.setText(h);
        h2Text.setTextColor(getResources().getColor(colorResId));
        h2Text.setVisibility(View.VISIBLE);
        h2Color = colorResId;
        h2AltColor = altColorResId;
        h2Layout.setVisibility(View.VISIBLE);
    }

    /**
     * The subtitle shares the h2 row, so it shows h2Layout too.
     */
    public void setSh2TextWithColor(String h, int colorResId, int altColorResId) {
        if (h == null) return;
        sh2Text.setText(h);
        sh2Text.setTextColor(getResources().getColor(colorResId));
        sh2Text.setVisibility(View.VISIBLE);
        sh2Color = colorResId;
        sh2AltColor = altColorResId;
        h2Layout.setVisibility(View.VISIBLE);
    }

    public void setH3TextWithColor(String h, int colorResId, int altColorResId) {
        if (h == null) return;
        h3Text.setText(h);
        h3Text.setTextColor(getResources().getColor(colorResId));
        h3Text.setVisibility(View.VISIBLE);
        h3Color = colorResId;
        h3AltColor = altColorResId;
        h3Layout.setVisibility(View.VISIBLE);
    }

    /**
     * Example: a place with a frequent row and a coordinates row reaches 114 + 68 + 17 + 32 = 231,
     * and that total is what goes out as "peek".
     */
    public void reloadPeek() {
        // The size is sent and the peek unlocked only while getActivity() is non-null and isAdded() holds.
        if (getActivity() != null && isAdded()) {
            Intent reloadIntent = new Intent("RELOAD_SECOND_SIZE");
            reloadIntent.putExtra("peek", peekHeight);
            ((MainActivity2) getActivity()).dispatchIntent(reloadIntent);
            unlockPeek();
        }
    }

    /**
     * Unlike most host calls here this one checks the host type first, so it does nothing once
     * detached.
     */
    public void closeBottomSheet() {
        if (getActivity() != null && getActivity() instanceof MainActivity2) ((MainActivity2) getActivity()).dispatchIntent(new Intent("CLOSE_BOTTOM_SHEET"));
    }

    /**
     * No bound or check: any int, negative included, changes the static total.
     */
    public void addPeek(int h) {
        peekHeight += h;
    }

    /**
     * The divider is 1dp tall with 8dp top and bottom margins, 17dp in all, which is what
     * adjustOffset adds to the peek; 32dp side margins inset it.
     */
    public View addDivider(boolean adjustOffset) {
        final View divider = new View(getContext());
        divider.setBackgroundColor(getResources().getColor(R.color.separator));
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(getContext(), 1));
        params.setMargins(DisplayUtils.dpToPx(getContext(), 32), DisplayUtils.dpToPx(getContext(), 8), DisplayUtils.dpToPx(getContext(), 32), DisplayUtils.dpToPx(getContext(), 8));
        contentLayout.addView(divider, params);
        if (adjustOffset) addPeek(1 + 16);
        return divider;
    }

    /**
     * Tags go in the header's tag row, not contentLayout, and do not change the peek;
     * applyCollapseProgress fades and hides that row. The background is mutated before tinting so
     * the tint stays on this drawable instead of its shared state.
     */
    public void addTagItem(final BottomSheetLayoutTagItem item) {
        final TextView view = new TextView(getContext());
        view.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded));
        int padding = DisplayUtils.dpToPx(getContext(), 6);
        int padding2 = DisplayUtils.dpToPx(getContext(), 2);
        view.setPadding(padding, padding2, padding, padding2);
        view.setTextColor(getResources().getColor(R.color.white));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        view.setText(item.text);
        view.setTypeface(FontManager.getInstance(getContext()).getTypeface());
        view.getBackground().mutate().setColorFilter(getResources().getColor(item.color), PorterDuff.Mode.SRC_ATOP);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(padding2, 0, padding2, 0);
        tagLayout.addView(view, params);
        tagLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a 32dp clickable row; adjustOffset adds the same 32 to the peek. The theme's
     * selectable background is set first and replaced when backgroundResId is positive.
     * drawableIndex 0 to 3 puts the icon left, top, right or bottom, the order
     * getCompoundDrawables uses for the tint; any other index, or a non-positive drawableResId,
     * leaves the row without an icon. Every int field treats 0 or less as not set.
     */
    public View addButtonItem(final BottomSheetLayoutButtonItem item, boolean adjustOffset) {
        final TextView view = new TextView(getContext());
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
        view.setBackgroundResource(typedArray.getResourceId(0, 0));
        typedArray.recycle();
        view.setText(item.text);
        view.setTypeface(FontManager.getInstance(getContext()).getTypeface());
        if (item.drawableResId > 0 && item.drawableIndex >= 0 && item.drawableIndex < 4) {
            Drawable d = getResources().getDrawable(item.drawableResId);
            switch (item.drawableIndex) {
                case 0:
                    view.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                    break;
                case 1:
                    view.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
                    break;
                case 2:
                    view.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                    break;
                case 3:
                    view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, d);
                    break;
            }
            if (item.drawableColorResId > 0)
                view.getCompoundDrawables()[item.drawableIndex].mutate().setColorFilter(getResources().getColor(item.drawableColorResId), PorterDuff.Mode.SRC_ATOP);
        }
        if (item.backgroundResId > 0) view.setBackgroundResource(item.backgroundResId);
        if (item.textColorResId > 0) view.setTextColor(getResources().getColor(item.textColorResId));
        if (item.gravity > 0) view.setGravity(item.gravity);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        view.setOnClickListener(v -> {
            if (item.action != null) new Handler().post(item.action);
        });
        contentLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(getContext(), 32)));
        if (adjustOffset) addPeek(32);
        return view;
    }

    /**
     * Right-aligned 32dp row whose icon sits at the right, index 2 of the compound drawables,
     * always tinted with the theme color; the 48dp right padding insets text and icon.
     * rightDrawableResId must name a real drawable, since getDrawable throws for an unknown id.
     */
    public View addSimpleButtonItem(final BottomSheetLayoutSimpleButtonItem item, boolean adjustOffset) {
        final TextView view = new TextView(getContext());
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
        view.setBackgroundResource(typedArray.getResourceId(0, 0));
        typedArray.recycle();
        view.setText(item.text);
        view.setTypeface(FontManager.getInstance(getContext()).getTypeface());
        view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        view.setTextColor(getResources().getColor(R.color.text));
        view.setCompoundDrawablePadding(DisplayUtils.dpToPx(getContext(), 12));
        view.setPadding(0, 0, DisplayUtils.dpToPx(getContext(), 48), 0);
        view.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(item.rightDrawableResId), null);
        view.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        view.setOnClickListener(v -> {
            if (item.action != null) new Handler().post(item.action);
        });
        contentLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(getContext(), 32)));
        if (adjustOffset) addPeek(32);
        return view;
    }

    /**
     * Neither this nor addViewWithParams changes peekHeight; callers that want the view counted
     * add its height with addPeek.
     */
    public View addView(View view) {
        contentLayout.addView(view);
        return view;
    }

    public View addViewWithParams(View view, LinearLayout.LayoutParams params) {
        contentLayout.addView(view, params);
        return view;
    }

    public InteractiveScrollView getScrollView() {
        return scrollView;
    }

    public ImageView getIconView() {
        return iconView;
    }

    /**
     * Shows the action panel with a title and up to three chooser buttons; a null item leaves that
     * button as the layout defines it. The review row is added with adjustOffset true, so the peek
     * grows by 32, plus 68 and a 17dp divider on the first such call: 114 becomes 231. The row is
     * stored as "reviewHandler" for onReviewClicked.
     */
    public void showReviewPanel(String title, String buttonText, BottomSheetLayoutChooserItem left, BottomSheetLayoutChooserItem center, BottomSheetLayoutChooserItem right) {
        actionLayout.setVisibility(View.VISIBLE);
        titleText.setText(title);
        if (left != null) bindChooserButton(leftButton, left);
        if (center != null) bindChooserButton(centerButton, center);
        if (right != null) bindChooserButton(rightButton, right);
        final View rateButton = addButtonItem(new BottomSheetLayoutButtonItem(buttonText, 0, 0, 0, R.color.warning, R.color.white, Gravity.CENTER,
                () -> onReviewClicked()), true);
        dataMap.put("reviewHandler", rateButton);
        if (!reviewAdded) {
            reviewAdded = true;
            addPeek(68);
            addDivider(true);
        }
    }

    /**
     * The item's color is used for both the text and the background tint.
     */
    public final void bindChooserButton(Button button, final BottomSheetLayoutChooserItem item) {
        button.setText(item.text);
        button.setTextColor(getResources().getColor(item.color));
        button.getBackground().mutate().setColorFilter(getResources().getColor(item.color), PorterDuff.Mode.SRC_ATOP);
        button.setOnClickListener(v -> {
            if (item.action != null) new Handler().post(item.action);
        });
    }

    /**
     * Toggles the panel's face: while actionBackLayout is GONE the flip is reversed so it goes
     * from actionContainer to actionBackLayout, otherwise it goes back. The animation runs on the
     * parent actionLayout, and the two children swap visibility halfway.
     */
    public void hideActionPanel() {
        FlipAnimation flipAnimation = new FlipAnimation(actionBackLayout, actionContainer);
        if (actionBackLayout.getVisibility() == View.GONE) flipAnimation.reverse();
        actionLayout.startAnimation(flipAnimation);
    }

    /**
     * The popup anchors to the given view, is 224dp wide and modal; a pick goes through
     * onPopupItemClicked.
     */
    public void showMenu(View v) {
        ListPopupWindow popUp = new ListPopupWindow(getContext());
        final ArrayAdapter<ActionPopupItem> adapter = new PopupItemAdapter(getContext());
        adapter.addAll(this.popupItems);
        popUp.setAdapter(adapter);
        popUp.setAnchorView(v);
        popUp.setWidth(DisplayUtils.dpToPx(getContext(), 224));
        popUp.setModal(true);
        popUp.setOnItemClickListener((p, c, i, l) -> onPopupItemClicked(popUp, p, c, i, l));
        popUp.show();
    }

    /**
     * The expanded look: theme-colored header, text colors from the alt fields, and the action
     * button's icon and background colors swapped from their collapsed values.
     */
    public final void applyTheme() {
        headerLayout.setBackgroundColor(getResources().getColor(R.color.theme_color));
        if (hasActionButton) {
            actionButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            actionButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        }
        if (iconColor > 0 && iconAltColor > 0) iconView.setColorFilter(getResources().getColor(iconAltColor), PorterDuff.Mode.SRC_ATOP);
        h1Text.setTextColor(getResources().getColor(h1AltColor));
        sh1Text.setTextColor(getResources().getColor(sh1AltColor));
        h2Text.setTextColor(getResources().getColor(h2AltColor));
        sh2Text.setTextColor(getResources().getColor(sh2AltColor));
        h3Text.setTextColor(getResources().getColor(h3AltColor));
        sh3Text.setTextColor(getResources().getColor(sh3AltColor));
        rateText.setTextColor(getResources().getColor(rateAltColor));
    }

    /**
     * showLoading and hideLoading swap the icon and progress bar in the same header slot;
     * hideLoading shows the icon even if no drawable was set.
     */
    public void showLoading() {
        iconView.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingBar.setVisibility(View.GONE);
        iconView.setVisibility(View.VISIBLE);
    }

    /**
     * resetViews sends 0; the back button and expand send 1.
     */
    public final void setPeekActiveIndex(int index) {
        Intent i = new Intent("SET_PEEK_ACTIVE_INDEX");
        i.putExtra("index", index);
        ((MainActivity2) getActivity()).dispatchIntent(i);
    }

    /**
     * Reads the view, not dataMap, so it returns the last text set even while the row is hidden.
     */
    public String getH1Text() {
        return (h1Text.getText().toString());
    }

    /**
     * Hook for the overflow menu; receives the picked item's id and does nothing here.
     */
    public void onActionSelected(int id) {
    }

    public void showDeleteDialog() {
        deletePoi();
    }

    /**
     * True when the tag has no entry yet.
     */
    public boolean canAddFrequentItem(final String tag) {
        return isFrequentItemMissing(tag);
    }

    /**
     * Shows the header's Telegram button, which shares the place; called when the place may be
     * shared through Telegram.
     */
    public void showTelegramButton() {
        hasTelegramButton = true;
        telegramButton.setVisibility(View.VISIBLE);
        telegramButton.setOnClickListener(v -> shareToTelegram());
    }

    /**
     * Gives a sheet launched with one peek height a second one, which reloadPeek then sets to the
     * height of the content, so that a header click can show it.
     */
    public void addSecondPeek() {
        Intent intent = new Intent("ADD_PEEK_INDEX");
        intent.putExtra("peek", peekHeight);
        ((MainActivity2) getActivity()).dispatchIntent(intent);
    }

    /**
     * Raises the sheet one step: to its second peek, or to full height when it has one peek.
     */
    public void expand() {
        setPeekActiveIndex(1);
    }

    /**
     * Fills the sheet for a place known by its title, subtitle, icon and position: the header, the
     * frequent actions named by their tags, a row with the coordinates that shares them, and
     * routing to the place. Rows added before this count in the peek height it sends.
     */
    public void showPlace(String title, String subtitle, Drawable icon, MapPos pos, String... frequentTags) {
        hideLoading();
        dataMap.put("pos", pos);
        dataMap.put("title", title);
        setH1TextWithColor(title, R.color.theme_color, R.color.white);
        setH2TextWithColor(subtitle, R.color.deep_gray, R.color.white);
        setIconDrawableWithTint(icon, null, 1f);
        List<BottomSheetLayoutFrequentItem> items = new ArrayList<>();
        // Each tag must be a key of frequentItems; an unknown tag puts null into the list.
        for (String tag : frequentTags) items.add(frequentItems.get(tag));
        setFrequentItems(items);
        // The formatted latitude/longitude string becomes both the row text and the text shared on
        // tap.
        final String position = StringUtils.formatPosition(StringUtils.toLatLng(pos));
        addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem(position, R.drawable.ic_gps_fixed_white_18dp,
                () -> AppUtils.shareText(getActivity(), position, "موقعیت")), true);
        // From the default 114, the coordinates row alone brings the peek to 114 + 32 = 146, above
        // the default, so showActionButton sends routing to the host as MORE_ACTION instead of
        // using the header button.
        showActionButton("مسیریابی", R.drawable.ic_directions_white_18dp, this::openDirections);
        // Sends the total only after every row has been added.
        reloadPeek();
    }

    // Sheet events
    @Override
    public void onSheetSlide(final int caller, int offset) {
        if ((caller == 1) && (expanded || (offset < 100)) && (peekHeight == DEFAULT_PEEK_HEIGHT)) { // Slide + Collapse
            applySlideProgress(offset);
            applyCollapseProgress(offset);
        } else if ((caller == 1) && (expanded || (offset < 100))) { // Only slide
            applySlideProgress(offset);
        } else if ((caller == 2) && expanded) { // Only collapse
            applyTheme();
            applyCollapseProgress(offset);
        }
    }

    @Override
    public void onSheetStateChanged(int state) {
        // Restores the collapsed geometry in every state: the first value of each pair
        // applyCollapseProgress moves between (88dp header, -52dp side padding, 23dp top padding,
        // 48dp icon, 18dp rate row, 3dp shadow), hidden overflow and back buttons, and full-size
        // header buttons.
        headerLayout.getLayoutParams().height = DisplayUtils.dpToPx(getActivity(), 88);
        headerLayout.requestLayout();
        headerLayout.setPadding(DisplayUtils.dpToPx(getActivity(), -52), 0, DisplayUtils.dpToPx(getActivity(), -52), 0);
        rootLayout.setPadding(0, DisplayUtils.dpToPx(getActivity(), 23), 0, 0);
        moreButton.setAlpha(0f);
        backButton.setAlpha(0f);
        rateLayout.getLayoutParams().height = DisplayUtils.dpToPx(getActivity(), 18);
        iconView.getLayoutParams().height = DisplayUtils.dpToPx(getActivity(), 48);
        iconView.getLayoutParams().width = DisplayUtils.dpToPx(getActivity(), 48);
        iconView.requestLayout();
        if (hasActionButton) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setScaleX(1f);
            actionButton.setScaleY(1f);
        }
        if (hasTelegramButton) {
            telegramButton.setVisibility(View.VISIBLE);
            telegramButton.setScaleX(1f);
            telegramButton.setScaleY(1f);
        }
        tagLayout.setAlpha(1f);
        shadowView.getLayoutParams().height = DisplayUtils.dpToPx(getActivity(), 3);
        shadowView.requestLayout();

        // State 0 restores the collapsed colors and state 1 the themed ones; any other state keeps
        // the current colors over the collapsed geometry.
        if (state == 0) {
            headerLayout.setBackgroundColor(getResources().getColor(R.color.white));
            if (hasActionButton) {
                actionButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                actionButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            }
            if (iconColor > 0 && iconAltColor > 0) iconView.setColorFilter(getResources().getColor(iconColor), PorterDuff.Mode.SRC_ATOP);
            h1Text.setTextColor(getResources().getColor(h1Color));
            sh1Text.setTextColor(getResources().getColor(sh1Color));
            h2Text.setTextColor(getResources().getColor(h2Color));
            sh2Text.setTextColor(getResources().getColor(sh2Color));
            h3Text.setTextColor(getResources().getColor(h3Color));
            sh3Text.setTextColor(getResources().getColor(sh3Color));
            rateText.setTextColor(getResources().getColor(rateColor));
        } else if (state == 1) {
            applyTheme();
        }
    }

    // Compact header used while the sheet is fully open
    @Override
    public void onSheetExpanded() {
        headerLayout.getLayoutParams().height = DisplayUtils.dpToPx(getActivity(), 56);
        headerLayout.requestLayout();
        headerLayout.setPadding(0, 0, 0, 0);
        rootLayout.setPadding(0, 0, 0, 0);
        moreButton.setAlpha(1f);
        backButton.setAlpha(1f);
        iconView.getLayoutParams().height = DisplayUtils.dpToPx(getActivity(), 24);
        iconView.getLayoutParams().width = DisplayUtils.dpToPx(getActivity(), 24);
        iconView.requestLayout();
        // Hidden and scaled to zero here; onSheetStateChanged and applySlideProgress set the scale
        // back to 1.
        if (hasActionButton) {
            actionButton.setVisibility(View.GONE);
            actionButton.setScaleX(0f);
            actionButton.setScaleY(0f);
        }
        if (hasTelegramButton) {
            telegramButton.setVisibility(View.GONE);
            telegramButton.setScaleX(0f);
            telegramButton.setScaleY(0f);
        }
        shadowView.getLayoutParams().height = 0;
        shadowView.requestLayout();
        // Ends in the themed colors, matching the compact bar.
        applyTheme();
    }

    /**
     * Blends each color pair by offset through DisplayUtils.blendColors; the action button's icon
     * goes from white to theme while its background goes from theme to white, so the two trade
     * colors as the sheet slides. Setting expanded here is what lets later onSheetSlide events at
     * offset 100 through.
     */
    public final void applySlideProgress(int offset) {
        expanded = true;
        headerLayout.setBackgroundColor(DisplayUtils.blendColors(getContext(), R.color.white, R.color.theme_color, offset));
        if (hasActionButton) {
            actionButton.getDrawable().mutate().setColorFilter(DisplayUtils.blendColors(getContext(), R.color.white, R.color.theme_color, offset), PorterDuff.Mode.SRC_ATOP);
            actionButton.getBackground().mutate().setColorFilter(DisplayUtils.blendColors(getContext(), R.color.theme_color, R.color.white, offset), PorterDuff.Mode.SRC_ATOP);
            actionButton.setScaleX(1f);
            actionButton.setScaleY(1f);
        }
        if (hasTelegramButton) {
            telegramButton.setScaleX(1f);
            telegramButton.setScaleY(1f);
        }
        tagLayout.setAlpha(1f);
        if (iconColor > 0 && iconAltColor > 0) iconView.setColorFilter(DisplayUtils.blendColors(getContext(), iconColor, iconAltColor, offset), PorterDuff.Mode.SRC_ATOP);
        h1Text.setTextColor(DisplayUtils.blendColors(getContext(), h1Color, h1AltColor, offset));
        sh1Text.setTextColor(DisplayUtils.blendColors(getContext(), sh1Color, sh1AltColor, offset));
        h2Text.setTextColor(DisplayUtils.blendColors(getContext(), h2Color, h2AltColor, offset));
        sh2Text.setTextColor(DisplayUtils.blendColors(getContext(), sh2Color, sh2AltColor, offset));
        h3Text.setTextColor(DisplayUtils.blendColors(getContext(), h3Color, h3AltColor, offset));
        sh3Text.setTextColor(DisplayUtils.blendColors(getContext(), sh3Color, sh3AltColor, offset));
        rateText.setTextColor(DisplayUtils.blendColors(getContext(), rateColor, rateAltColor, offset));
    }

    /**
     * Moves every header dimension between its collapsed and compact values by offset, the same
     * pairs onSheetStateChanged and onSheetExpanded set outright. Overflow and back fade in
     * linearly: offset 50 gives alpha 0.5.
     */
    public final void applyCollapseProgress(int offset) {
        headerLayout.getLayoutParams().height = DisplayUtils.interpolate(DisplayUtils.dpToPx(getActivity(), 88), DisplayUtils.dpToPx(getActivity(), 56), offset);
        headerLayout.requestLayout();
        headerLayout.setPadding(DisplayUtils.interpolate(DisplayUtils.dpToPx(getActivity(), -52), 0, offset), 0, DisplayUtils.interpolate(DisplayUtils.dpToPx(getActivity(), -52), 0, offset), 0);
        rootLayout.setPadding(0, DisplayUtils.interpolate(DisplayUtils.dpToPx(getActivity(), 23), 0, offset), 0, 0);
        moreButton.setAlpha(offset / 100f);
        backButton.setAlpha(offset / 100f);
        rateLayout.getLayoutParams().height = DisplayUtils.interpolate(DisplayUtils.dpToPx(getActivity(), 18), 0, offset);
        iconView.getLayoutParams().height = DisplayUtils.interpolate(DisplayUtils.dpToPx(getActivity(), 48), DisplayUtils.dpToPx(getActivity(), 24), offset);
        iconView.getLayoutParams().width = DisplayUtils.interpolate(DisplayUtils.dpToPx(getActivity(), 48), DisplayUtils.dpToPx(getActivity(), 24), offset);
        iconView.requestLayout();
        if (hasActionButton) {
            if (offset > 10) actionButton.setVisibility(View.GONE);
            else actionButton.setVisibility(View.VISIBLE);
        }
        if (hasTelegramButton) {
            if (offset > 10) telegramButton.setVisibility(View.GONE);
            else telegramButton.setVisibility(View.VISIBLE);
        }
        // Above offset 10 the tag row and header buttons are gone; the scale step below shrinks
        // them over that first 10.
        if (offset > 10) tagLayout.setVisibility(View.GONE);
        else tagLayout.setVisibility(View.VISIBLE);
        shadowView.getLayoutParams().height = DisplayUtils.interpolate(DisplayUtils.dpToPx(getActivity(), 3), 0, offset);
        shadowView.requestLayout();
        if (hasActionButton) {
            // scale = (100 - offset) / 10 - 9: offset 0 gives 1, 5 gives 0.5, 10 gives 0, and 20
            // gives -1, which is outside [0, 1] and leaves scale and alpha untouched. The tag row
            // fades with the same value.
            float scale = (100 - offset) / 10f - 9;
            if ((scale >= 0f) && (scale <= 1f)) {
                actionButton.setScaleX(scale);
                actionButton.setScaleY(scale);
                tagLayout.setAlpha(scale);
            }
        }
        if (hasTelegramButton) {
            float scale = (100 - offset) / 10f - 9;
            if ((scale >= 0f) && (scale <= 1f)) {
                telegramButton.setScaleX(scale);
                telegramButton.setScaleY(scale);
                tagLayout.setAlpha(scale);
            }
        }
    }

    /**
     * Turns a view about its horizontal axis through a half turn over 700 ms, hiding fromView and
     * showing toView once halfway, so the face seen after the midpoint is the other view.
     * setFillAfter(false) drops the final transform when it ends.
     */
    public class FlipAnimation extends Animation {
        public Camera camera;
        public View fromView, toView;
        public boolean forward = true;
        public float centerX, centerY;

        public FlipAnimation(View f, View t) {
            this.fromView = f;
            this.toView = t;
            setDuration(700);
            setFillAfter(false);
            setInterpolator(new AccelerateDecelerateInterpolator());
        }

        /**
         * Sets forward false and swaps the two views; hideActionPanel calls it before starting the
         * animation.
         */
        public void reverse() {
            forward = false;
            View switchView = toView;
            toView = fromView;
            fromView = switchView;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            centerX = width / 2;
            centerY = height / 2;
            camera = new Camera();
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            final double radians = Math.PI * interpolatedTime;
            float degrees = (float) (180.0 * radians / Math.PI);
            if (interpolatedTime >= 0.5f) {
                degrees = degrees - 180f;
                fromView.setVisibility(View.GONE);
                toView.setVisibility(View.VISIBLE);
            }
            if (forward) degrees = -degrees;
            final Matrix matrix = t.getMatrix();
            camera.save();
            camera.rotateX(degrees);
            camera.getMatrix(matrix);
            camera.restore();
            // Translating to the origin before the rotation and back after it makes the turn pivot
            // on the view's center instead of its top-left corner.
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }
}
