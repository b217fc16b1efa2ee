/*
 * Builds the detail bottom sheet for a map point on top of PoiBottomSheet. showPoiSheet fills the
 * title, subtitle and icon, then adds rows and buttons that depend on whether the point is
 * pending, open for review, validatable, editable, reportable or a personal point. For
 * non-personal points it also adds a hidden image viewer and divider. fetchPoiDetail then loads
 * the point's image list in the background and shows both when images exist. Review choices record
 * approval or rejection through HistoryStore, asking for login first when needed, and
 * onActivityResult sends picked or captured photos through a crop step into thumbnails.
 */
package app.bus.sheet;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.carto.ui.MapView;

import app.map.ui.sheet.PoiBottomSheet;
import app.rightmenu.AppUtils;
import app.rightmenu.ConfirmDialog;
import app.rightmenu.LoginUtils;
import app.rightmenu.MapIntentHelper;
import app.client.core.network.LoginPrompt;
import app.core.main.data.database.DatabaseManager;
import app.image.ImageLoader;
import app.core.main.util.BitmapUtils;
import app.util.DisplayUtils;
import app.util.TypefaceManager;
import app.map.IconLoader;
import app.provider.personal.PersonalPointStore;
import app.storage.history.HistoryStore;
import app.user.profile.UserProfile;
import app.client.core.data.model.PoiDetail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.GalleryActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutButtonItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutChooserItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutPlayerItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;

public class PoiDetailFragment2 extends PoiBottomSheet {

    /**
     * Used as the crop source when a camera result arrives, and deleted once the cropped thumbnail
     * has been added.
     */
    public String cameraImagePath = null;
    /**
     * Set when a crop is started and decoded when the crop result returns, so it must keep its
     * value between those two results.
     */
    public String selectedImagePath = null;
    public LinearLayout imageContainer;
    public ImageView imageView;
    public TextView imageCountView;
    /**
     * Holds the last successful fetchPoiDetail response and stays null until one arrives.
     */
    public PoiDetail poiDetail;
    /**
     * Both views start hidden and are shown together only when the fetched detail lists at least
     * one image.
     */
    public View imageViewer, imagesSection;

    @Override
    public boolean showPoiSheet() {
        // The base sheet decides whether the sheet can be shown; when it returns false, none of
        // the rows below are added.
        if (!super.showPoiSheet()) {
            return false;
        }
        if (showIcon) {
            // The host activity must be a MainActivity2, or this cast throws.
            poiItem.poi.showOnMap(getActivity(), ((MainActivity2) getActivity()).getMapFragment().getMapLayer());
        }
        setH1TextWithColor(poiItem.poi.getName(), R.color.theme_color, R.color.white);
        setH2TextWithColor(poiItem.poi.getSubtitle(), R.color.deep_gray, R.color.white);

        // type 20000 is a user's personal point
        if(poiItem.poi.getType()== PersonalPointStore.PERSONAL_LAYER)
            setIconDrawableWithTint(IconLoader.load(getContext(), poiItem.icon), poiItem.iconColor  , 1  );
        else
        setIconDrawableWithTint(IconLoader.load(getActivity(), poiItem.poi.getIconName()), null, (poiItem.poi.isPending()) ? 0.5f : 1);
        // Both flags are read once and drive the pending review panel and the validation button
        // below. A pending non-personal point with canValidate true and isOpen false gets the
        // warning subtitle and the three-choice panel. If isOpen is true instead, it gets the
        // validation button.
        boolean canValidate = poiItem.poi.canValidate(getContext());
        boolean isOpen = poiItem.poi.isReviewOpen(getContext());
        if (poiItem.poi.isPending()) {
            if (canValidate && !isOpen && poiItem.poi.getType() != PersonalPointStore.PERSONAL_LAYER) {
                setSh2TextWithColor(getString(R.string.point_need_validate), R.color.warning, R.color.shine_yellow);
                // The three choices call rejectPoi, scheduleReviewPrompt and confirmPoi. The
                // middle choice records nothing and only hides the panel.
                showReviewPanel("صحت مکان مورد تایید است؟",
                        "صحت این مکان نیازمند ارزیابی است",
                        new BottomSheetLayoutChooserItem("رد مکان", R.color.validatation_red, () -> rejectPoi()),
                        new BottomSheetLayoutChooserItem("نمی دانم", R.color.deep_gray, () -> scheduleReviewPrompt()),
                        new BottomSheetLayoutChooserItem("تایید", R.color.validatation_green, () -> confirmPoi()));
            }
        }


        // Does not depend on isPending: any open, validatable, non-personal point gets a
        // full-width button that opens validation and reloads the point.
        if (isOpen && canValidate && poiItem.poi.getType() != PersonalPointStore.PERSONAL_LAYER) {
            addButtonItem(
                    new BottomSheetLayoutButtonItem("صحت این مکان نیازمند ارزیابی است", 0, 0, 0, R.color.warning, R.color.white, 17, () -> openValidatePoi())
                    , true);
        }

        addDivider(true);

        // The creator and editor rows appear only when their ids are nonzero, and each row adds
        // its own 32 to the peek.
        if (poiItem.poi.getType() != PersonalPointStore.PERSONAL_LAYER) {
            if (poiItem.poi.getCreatorId() != 0)
                createPlayerItemView(new BottomSheetLayoutPlayerItem("ثبت شده توسط:", poiItem.poi.getCreatorName(), R.drawable.ic_add_location_white_18dp, () -> openCreatorProfile()));
            if (poiItem.poi.getEditorId() != 0)
                createPlayerItemView(new BottomSheetLayoutPlayerItem("ویرایش شده توسط:", poiItem.poi.getEditorName(), R.drawable.ic_edit_location_white_18dp, () -> openEditorProfile()));

            // The divider is added only when at least one of the two rows above was added.
            if (poiItem.poi.getCreatorId() != 0 || poiItem.poi.getEditorId() != 0) addDivider(true);
        }


        addPeek(8);

        // Personal points can always be edited; other points only when canEdit allows it.
        if (poiItem.poi.canEdit(getContext()) || poiItem.poi.getType() == PersonalPointStore.PERSONAL_LAYER)
            addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem("ویرایش یا تکمیل اطلاعات", R.drawable.ic_mode_edit_white_18dp, () -> openEditPoi()), false);

        if (poiItem.poi.getType() == PersonalPointStore.PERSONAL_LAYER)
            addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem("حذف مکان شخصی", R.drawable.ic_delete_white_18dp, () -> deletePoi()), false);

        // Reporting needs a non-null name and a point that is not pending, is reportable and is
        // not personal.
        if (poiItem.poi.getName() != null)
            if (!poiItem.poi.isPending() && poiItem.poi.isReportable() && poiItem.poi.getType() != PersonalPointStore.PERSONAL_LAYER)
                addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem("گزارش اشکال برای این مکان", R.drawable.ic_report_white_18dp, () -> reportPoi()), false);

        // The viewer and its divider are added now, hidden, so they keep their place in the
        // layout; the network response later only fills them and shows or hides them.
        if (poiItem.poi.getType() != PersonalPointStore.PERSONAL_LAYER) {
            imageViewer = createImageViewer();

            imagesSection = addDivider(false);
            imagesSection.setVisibility(View.GONE);
            // Must run after createImageViewer, because the response handler uses imageViewer,
            // imageView, imageCountView and imagesSection.
            fetchPoiDetail();
        }

        // Runs after every row and peek addition, so the peek that is applied includes all of
        // them.
        reloadPeek();
        return  true;
    }

    /**
     * Adds an 84dp square thumbnail with an 8dp left margin. Nothing is added while imageContainer
     * or getContext() is null. The path in imagePath becomes the view tag, and tapping the thumbnail asks
     * whether to remove it.
     */
    public void addImageThumbnail(Bitmap image, final String imagePath) {
        if (imageContainer != null && getContext() != null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(getContext(), 84), DisplayUtils.dpToPx(getContext(), 84));
            layoutParams.setMargins(DisplayUtils.dpToPx(getContext(), 8), 0, 0, 0);

            ImageView view = new ImageButton(getContext());
            view.setLayoutParams(layoutParams);
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            view.setImageBitmap(image);
            view.setBackgroundResource(R.drawable.box_routing_location_detail);
            view.setTag(imagePath);
            view.setOnClickListener((view2) -> confirmDeleteImage(view2));

            imageContainer.addView(view);

        }
    }



    /**
     * Stores the image and count views in fields for fetchPoiDetail, then adds the inflated viewer
     * to the sheet in a hidden state.
     */
    public final View createImageViewer() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.bsl_image_viewer, null);
        imageView = view.findViewById(R.id.ivImage);
        imageCountView = view.findViewById(R.id.tvImageCount);
        imageCountView.setTypeface(
                TypefaceManager
                        .getInstance(getContext())
                        .getTypeface()
        );
        view.setOnClickListener((View v) -> openGallery(v));
        view.setVisibility(View.GONE);
        addView(view);
        return view;
    }

    private void openGallery(View v) {
        // The tag is the image id list that fetchPoiDetail sets. Until a response with images
        // arrives there is no tag, so a tap does nothing.
        if (imageCountView.getTag() != null && imageCountView.getTag() instanceof List) {
            // Prevents a second gallery from opening while one is already running.
            if (GalleryActivity.isRunning) return;
            ArrayList idList = (ArrayList) imageCountView.getTag();
            Bundle bundle = new Bundle();
            // The ids go to GalleryActivity as an integer list under the key "lists".
            bundle.putIntegerArrayList("lists", idList);
            Intent galleryIntent = new Intent(getActivity(), GalleryActivity.class);
            galleryIntent.putExtras(bundle);
            startActivity(galleryIntent);
        }
    }

    /**
     * Builds a 32dp, right-aligned row with a theme-colored caption and then the person's name
     * with a tinted icon on its right. It adds the row to the sheet and extends the peek by the
     * same 32.
     */
    public final View createPlayerItemView(BottomSheetLayoutPlayerItem item){
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.RIGHT);
        int[] attrs = new int[] { R.attr.selectableItemBackground };
        // Reads the theme's selectable background so the row shows touch feedback. The TypedArray
        // is recycled right after the id is read.
        TypedArray ta = getContext().obtainStyledAttributes(attrs);
        linearLayout.setBackgroundResource(ta.getResourceId(0, 0));
        ta.recycle();

        TextView tvName = new TextView(getContext());
        tvName.setText(item.name);
        tvName.setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());
        tvName.setPadding(0, 0,DisplayUtils.dpToPx(getContext(), 12),0);
        tvName.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tvName.setTextColor(getResources().getColor(R.color.theme_color));
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        linearLayout.addView(tvName,new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        TextView value = new TextView(getContext());

        value.setText(item.label);
        value.setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());
        value.setPadding(0, 0,DisplayUtils.dpToPx(getContext(), 48),0);
        value.setCompoundDrawablePadding(DisplayUtils.dpToPx(getContext(), 12));
        value.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        value.setTextColor(getResources().getColor(R.color.text));
        value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        value.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(item.rightDrawableResId),null);
        // mutate() gives this drawable its own state, so the color filter does not tint other
        // drawables loaded from the same resource.
        Drawable rightDrawable = value.getCompoundDrawables()[2].mutate();
        rightDrawable.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        linearLayout.addView(value,new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The action is posted to a Handler on the current thread rather than run inside the click
        // callback. A null action makes the row do nothing.
        linearLayout.setOnClickListener((View v) -> {
            if(item.action!=null)
                new Handler().post(item.action);
        });

        addViewWithParams(linearLayout,new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,DisplayUtils.dpToPx(getContext(),32)));
        addPeek(32);
        return linearLayout;
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        // Adds the bottom-reached hook after the base class has bound its own listeners.
        getScrollView().setOnBottomReachedListener(() -> onBottomReached());
    }

    private void onBottomReached() {
    }

    /**
     * Confirming dismisses the dialog and removes the tapped thumbnail from its parent. Only the
     * view is removed; selectedImagePath is not changed. Cancelling only dismisses.
     */
    private void confirmDeleteImage(final View view) {
        ConfirmDialog.DialogButton positiveButton = new ConfirmDialog.DialogButton("حذف", R.color.red, new ConfirmDialog.DialogAction() {
            @Override
            public void run() {
                getDialog().dismiss();
                ViewGroup imageContainer = (ViewGroup) view.getParent();
                imageContainer.removeView(view);
            }
        });

        ConfirmDialog.DialogButton negativeButton = new ConfirmDialog.DialogButton("لغو", R.color.theme_color, new ConfirmDialog.DialogAction() {
            @Override
            public void run() {
                getDialog().dismiss();
            }
        });

        new ConfirmDialog(getActivity(), null, "آیا می‌خواهید این تصویر را حذف کنید؟", null, null, positiveButton, negativeButton, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code, such as a cancelled pick or crop, is ignored.
        if (resultCode == Activity.RESULT_OK) {
            // 6001 and 6002 start a crop with request code 6003, whose result is shown as a thumbnail
            if (requestCode == 6002 && data != null) {
                selectedImagePath = BitmapUtils.cropFromIntent(getActivity(), this, data, 6003);
            } else if (requestCode == 6001) {
                selectedImagePath = BitmapUtils.cropFromPath(getActivity(), this, cameraImagePath, 6003);
            } else if (requestCode == 6003) {
                // Decodes the cropped file saved earlier in selectedImagePath and shows it as a
                // removable thumbnail.
                addImageThumbnail(BitmapFactory.decodeFile(selectedImagePath), this.selectedImagePath);
                try {
                    // Any exception here is only printed, including one from a null
                    // cameraImagePath after a gallery pick.
                    new File(cameraImagePath).delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void openEditPoi(){
        MapView mapView = getMapView();
        UserProfile userProfile = UserProfile.getInstance(getContext());
        // Personal points, and points created by the current user, open the editor in mode 8.
        // Otherwise the user's level picks the mode: level 2 opens mode 2, level 3 or higher opens
        // mode 3, and lower levels open nothing. Every call also passes the point's location and
        // id, -1, and the map's current zoom, rotation and focus.
        if (poiItem.poi.getType() == PersonalPointStore.PERSONAL_LAYER || poiItem.poi.getCreatorId() == userProfile.getUserId()) {
            MapIntentHelper.openEditor(getContext(), 8, poiItem.poi.getLocation().getX(), poiItem.poi.getLocation().getY(), poiItem.poi.getId(), -1, mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
        } else {
            if (userProfile.getLevel() == 2) {
                MapIntentHelper.openEditor(getContext(), 2, this.poiItem.poi.getLocation().getX(), this.poiItem.poi.getLocation().getY(), this.poiItem.poi.getId(), -1, mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
            } else if (userProfile.getLevel() >= 3) {
                MapIntentHelper.openEditor(getContext(), 3, this.poiItem.poi.getLocation().getX(), this.poiItem.poi.getLocation().getY(), this.poiItem.poi.getId(), -1, mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
            }
        }
    }

    private void reportPoi(){
        // The report title joins name and subtitle, so a point named "Cafe" with subtitle "Main
        // St" becomes "Cafe - Main St".
        MapIntentHelper.openReport(getActivity(),poiItem.poi.getId(),poiItem.poi.getName()+" - "+poiItem.poi.getSubtitle());
    }

    /**
     * A logged-in user's rejection is recorded at once. Otherwise a login prompt is shown, and its
     * callback, submitRejection, records the rejection after login.
     */
    private void rejectPoi() {
        if (LoginUtils.isLoggedIn(getContext())) {
            new HistoryStore(getContext()).validate(poiItem.poi.getId(), false);
            hideActionPanel();
        } else {
            new LoginPrompt(getActivity(), () -> submitRejection()).show();
        }
    }

    private void submitRejection() {
        new HistoryStore(getContext()).validate(poiItem.poi.getId(), false);
        hideActionPanel();
    }

    /**
     * Hides the review panel and, 600 ms later, animates the review handle. No validation is
     * recorded.
     */
    private void scheduleReviewPrompt() {
        hideActionPanel();
        new Handler().postDelayed(()-> animateReviewHandler(),600);
    }

    private void animateReviewHandler(){
        // The handle view is looked up in dataMap by key. If it is absent, nothing animates.
        if (dataMap.get("reviewHandler") != null) {
            DisplayUtils.animateView((View) dataMap.get("reviewHandler"), 75, DisplayUtils.dpToPx(getActivity(), 32));
        }
    }

    /**
     * Same flow as rejectPoi, but validate records an approval (true).
     */
    private void confirmPoi() {
        if (LoginUtils.isLoggedIn(getContext())) {
            new HistoryStore(getContext()).validate(poiItem.poi.getId(), true);
            hideActionPanel();
        } else {
            new LoginPrompt(getActivity(), () -> submitConfirmation()).show();
        }
    }

    private void submitConfirmation() {
        new HistoryStore(getContext()).validate(poiItem.poi.getId(), true);
        hideActionPanel();
    }

    /**
     * The host must be an AppCompatActivity. The point is reloaded by id right after the
     * validation screen is opened.
     */
    private void openValidatePoi(){
        MapIntentHelper.openValidation((androidx.appcompat.app.AppCompatActivity) getActivity(), poiItem.poi.getId());
        loadPoi(poiItem.poi.getId());
    }

    /**
     * Opens the profile for the point's creator id; the editor row does the same with the editor
     * id.
     */
    private void openCreatorProfile(){
        LoginUtils.openProfile(getActivity(), poiItem.poi.getCreatorId());
    }

    private void openEditorProfile(){
        LoginUtils.openProfile(getActivity(), poiItem.poi.getEditorId());
    }

    /**
     * A failed request is only logged, leaving the image section hidden. A response is dropped
     * unless getActivity() is non-null and isAdded() is true, since the views may be gone by then.
     */
    public final void fetchPoiDetail() {
        // The request uses the point's document id, the fixed value 20016 and the saved token. The
        // callback updates the viewer fields that createImageViewer stored.
        DatabaseManager
                .getInstance()
                .getDocumentDetail(poiItem.poi.getDocumentId(), 20016, AppUtils.getToken(getContext()))
                .enqueue(new Callback<PoiDetail>() {
                    @Override
                    public void onFailure(Call<PoiDetail> call, Throwable t) {
                        t.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call<PoiDetail> call, Response<PoiDetail> response) {
                        if (getActivity() != null && isAdded()) {
                            // A null response body leaves the viewer and divider in their current
                            // state, which is hidden on the first load.
                            if (response != null && response.body() != null) {
                                poiDetail = response.body();
                                // For example, three image ids show the viewer, the divider and a
                                // count of 3. A single id shows the viewer without the count. A
                                // null or empty list hides both and clears the count text.
                                if (poiDetail.images != null && poiDetail.images.size() > 0) {
                                        imageViewer.setVisibility(View.VISIBLE);
                                        imagesSection.setVisibility(View.VISIBLE);
                                        if (poiDetail.images.size() > 1) {
                                            imageCountView.setVisibility(View.VISIBLE);
                                            imageCountView.setText(String.format(Locale.US, "%d عکس", poiDetail.images.size()));
                                        } else {
                                            imageCountView.setVisibility(View.GONE);
                                        }
                                        // This list becomes the tag that openGallery reads and
                                        // passes on to the gallery.
                                        imageCountView.setTag(poiDetail.images);
                                        // Only the first image id is loaded into the preview.
                                        String imgUrl = "http://poi-images.example/app/Image/" + poiDetail.images.get(0) + "/getImage";
                                        ImageLoader.with(getActivity())
                                                .load(imgUrl)
                                                .into(imageView);
                                            // A saturation of 0 makes the preview render in
                                            // grayscale.
                                            ColorMatrix matrix = new ColorMatrix();
                                            matrix.setSaturation(0);
                                            imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
                                }else {
                                    imageViewer.setVisibility(View.GONE);
                                    imagesSection.setVisibility(View.GONE);
                                    imageCountView.setText("");
                                }
                            }
                        }
                    }
                });
    }


}
