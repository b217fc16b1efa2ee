/*
 * Runs the map screen's floating bottom sheet. It inflates the sheet layout, launches or refreshes
 * the detail fragment for each kind of map item inside the BottomSheetLayout, and answers action
 * intents such as lock, peek changes, menu and panorama display. showDetailByType routes an
 * argument Bundle by its "BST" key to a show method. Each show method either updates the matching
 * fragment already in the sheet or builds a new one through FragmentLauncher. The sheetHidden and
 * backPressedOnce flags are shared by the show and dismiss listeners, the back handler and
 * hideBottomSheet, which also clears map overlays through the activity's map fragment. Street-view
 * previews are fetched by PanoramaLoadTask off the main thread and applied only if the street-view
 * tag still holds the requested position.
 */
package app.bottomsheet.detail;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.fragment.app.Fragment;

import com.carto.core.MapPos;

import com.squareup.picasso.Callback;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import mobile.maps.app.AppConfig;
import app.bus.sheet.BusDetailFragment;
import app.bus.sheet.BusLineFragment;
import app.bus.sheet.BusStationFragment;
import app.bus.sheet.CameraDetailFragment;
import app.bus.sheet.CapacityDetailFragment;
import app.bus.sheet.CultureEventDetailFragment;
import app.bus.sheet.EventDetailFragment;
import app.bus.sheet.GraveDetailFragment;
import app.bus.sheet.MeasureFragment;
import app.bus.sheet.MessageFragment;
import app.bus.sheet.MetroLineDetailFragment;
import app.bus.sheet.MetroStationDetailFragment;
import app.bus.sheet.PoiDetailFragment;
import app.bus.sheet.PoiDetailFragment2;
import app.bus.sheet.RoadDetailFragment;
import app.bus.sheet.TaxiDetailFragment;
import app.bus.sheet.UserLocationFragment;
import app.map.ui.sheet.PoiBottomSheet;
import app.map.ui.sheet.PoiBottomSheetFragment;
import app.map.ui.sheet.PoiDetailSheet;
import app.bottomsheet.detail.base.BaseFloatFragment;
import app.map.metro.PointItem;
import app.image.ImageLoader;
import app.util.GeoUtils;
import app.utils.StringUtils;
import app.map.core.view.sheet.FragmentLauncher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.PanoramaActivity;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;
import org.zenvevex.neshan.model.PanoramaServerResultModel;
import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetLayout;

public class FloatBottomSheetFragment extends BaseFloatFragment {
    /**
     * The sheet container every show method, action and click handler works through. It is
     * assigned in createContentView, so anything that reads it must run after that.
     */
    public BottomSheetLayout bottomSheet;
    public View helperView;
    public View helperShadowView;
    public View frequentLinkView;
    public TextView expandText;
    public TextView nearbyTransportText;
    public TextView nearbyText;
    public TextView routingText;
    public View userHelperView;
    public TextView helperText;
    public TextView actionText;
    public View moreActionView;
    /**
     * Shown by the SHOW_CENTER_SCREEN action and hidden again by every hideBottomSheet call.
     */
    public ImageView centerScreenImage;
    /**
     * Its tag holds the WGS84 MapPos of the last showPanorama call, or null after hidePanorama.
     * The click handler and PanoramaLoadTask both read that tag.
     */
    public RelativeLayout streetViewLayout;
    public ImageView streetViewImage;
    public ImageButton menuButton;
    public LinearLayout frequentLinkBack;
    public ImageButton closeButton;
    /**
     * Set by the first back press that hides the sheet and cleared when a sheet is shown again;
     * see handleBackPressed and hideBottomSheet.
     */
    public boolean backPressedOnce = false;
    /**
     * True from hideBottomSheet until onSheetShown. While it is true, the state-change listener in
     * setupListeners does nothing, so a hidden sheet's slide events cannot restyle the helper
     * controls.
     */
    public boolean sheetHidden;

    /**
     * Toggles between the first two peek positions. At index 0 it moves to index 1, but only when
     * the sheet has at least one peek size. From any other index it returns to 0, so a tap at
     * index 2 also goes back to 0.
     */
    private void onHelperClick(View view) {
        if (bottomSheet.getPeekActiveIndex() == 0) {
            if (bottomSheet.getPeekSheetSize() > 0)
                bottomSheet.setPeekActiveIndex(1);
        } else
            bottomSheet.setPeekActiveIndex(0);
    }

    /**
     * Same toggle as the helper text, so the expand control and the helper text always move the
     * sheet the same way.
     */
    private void onExpandClick(View view) {
        if (bottomSheet.getPeekActiveIndex() == 0) {
            if (bottomSheet.getPeekSheetSize() > 0)
                bottomSheet.setPeekActiveIndex(1);
        } else
            bottomSheet.setPeekActiveIndex(0);
    }

    /**
     * Only asks the layout to dismiss. Map cleanup happens in onSheetDismissed through the dismiss
     * listener registered in setupListeners.
     */
    private void onCloseClick(View view) {
        bottomSheet.dismissSheet();
    }

    /**
     * The menu exists only for PoiDetailSheet content. For other inner fragments, or an empty
     * sheet, the tap does nothing. menuButton is passed as the anchor.
     */
    private void onMenuClick(View view) {
        if (bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof PoiDetailSheet) {
            ((PoiDetailSheet) bottomSheet.getInnerFragment()).showMenu(menuButton);
        }
    }

    /**
     * The position comes from the view's tag, which showPanorama set to WGS84 coordinates: x is
     * sent as "lng" and y as "lat". After hidePanorama the tag is null, so getX throws, and the
     * catch below only prints the trace.
     */
    private void onStreetViewClick(View view) {
        try {
            Intent intent = new Intent(getActivity(), PanoramaActivity.class);
            MapPos wgsPos = (MapPos) view.getTag();
            intent.putExtra("lng", wgsPos.getX());
            intent.putExtra("lat", wgsPos.getY());
            // 5050 is the request code for this launch. The result would come back to
            // onActivityResult with that code.
            startActivityForResult(intent, 5050);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Forwards the tap to the inner PoiDetailSheet's openDirections. Any other inner fragment
     * ignores it.
     */
    private void onRoutingClick(View view) {
        Fragment f = bottomSheet.getInnerFragment();
        if (f instanceof PoiDetailSheet) {
            ((PoiDetailSheet) f).openDirections();
        }
    }

    /**
     * Forwards to the inner PoiDetailSheet's navigateToPos. Other content types ignore the tap.
     */
    private void onNearbyClick(View view) {
        Fragment f = bottomSheet.getInnerFragment();
        if (f instanceof PoiDetailSheet) {
            ((PoiDetailSheet) f).navigateToPos();
        }
    }

    /**
     * Forwards to the inner PoiDetailSheet's navigateWithRoute. Other content types ignore the
     * tap.
     */
    private void onNearbyTransportClick(View view) {
        Fragment f = bottomSheet.getInnerFragment();
        if (f instanceof PoiDetailSheet) {
            ((PoiDetailSheet) f).navigateWithRoute();
        }
    }

    /**
     * Runs each time the sheet appears. It hides the GPS button while a map is available and
     * re-enables state handling and back presses by clearing sheetHidden and backPressedOnce.
     */
    private void onSheetShown() {
        // The map view is installed as the touch dispatcher only once, on the first show that
        // finds a map, and later shows keep it. If the map fragment is unavailable, the GPS button
        // is left as it was.
        if (getFloatMapFragment() != null && getFloatMapFragment().getMapView() != null) {
            if (this.bottomSheet.getTouchDispatcherView() == null) {
                this.bottomSheet.setTouchDispatcherView(getFloatMapFragment().getMapView());
            }
            getFloatMapFragment().hideGpsButton();
        }
        this.sheetHidden = false;
        this.backPressedOnce = false;
    }

    /**
     * Hides without animation. That path stops bus live updates and broadcasts CLOSE_BOTTOM_SHEET
     * unless a back press set backPressedOnce first.
     */
    private void onSheetDismissed() {
        hideBottomSheet(false);
    }

    @Override
    public View createContentView(LayoutInflater inflater) {
        // Inflated with no parent, so the root's layout params come from whatever container
        // BaseFloatFragment later attaches it to.
        View root = inflater.inflate(R.layout.float_bottom_sheet_fragment, null);
        this.bottomSheet = root.findViewById(R.id.bslMain);
        this.helperView = root.findViewById(R.id.vBSLHelper);
        this.helperShadowView = root.findViewById(R.id.vBSLHelperShadow);
        this.frequentLinkView = root.findViewById(R.id.vFrequentLink);
        this.expandText = root.findViewById(R.id.tvExpand);
        this.nearbyTransportText = root.findViewById(R.id.tvNearbyTransportation);
        this.nearbyText = root.findViewById(R.id.tvNearby);
        this.routingText = root.findViewById(R.id.tvRouting);
        this.userHelperView = root.findViewById(R.id.vUserHelper);
        this.helperText = root.findViewById(R.id.tvHelper);
        this.actionText = root.findViewById(R.id.tvAction);
        this.moreActionView = root.findViewById(R.id.vMoreAction);
        this.menuButton = root.findViewById(R.id.ibMenu);
        this.closeButton = root.findViewById(R.id.ibClose);
        this.centerScreenImage = root.findViewById(R.id.ivCenterScreen);
        this.streetViewLayout = root.findViewById(R.id.rlStreetView);
        this.streetViewImage = root.findViewById(R.id.ivStreetView);
        this.frequentLinkBack = root.findViewById(R.id.llFrequentLinkBack);
        return root;
    }

    @Override
    public void setupListeners() {
        // Restyles the helper and expand controls as the sheet moves. It reacts only while the
        // sheet is not hidden and only when it holds PoiDetailSheet content.
        bottomSheet.addOnSheetStateChangeListener((pos, snapRatio) -> {
            if (!sheetHidden) {
                if (bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof PoiDetailSheet) {
                    // pos 0 hides the helper shadow, and any other position shows it.
                    if (pos != 0)
                        helperShadowView.setVisibility(View.VISIBLE);
                    else
                        helperShadowView.setVisibility(View.GONE);
                    // At peek index 0 both labels offer the details view, with an info icon and an
                    // up arrow. At higher indexes they switch to the map label, with a map icon
                    // and a down arrow.
                    if (bottomSheet.getPeekActiveIndex() == 0) {
                        helperText.setText("نمایش جزییات");
                        helperText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_info_outline_white_24dp), null);
                        // getCompoundDrawables returns left, top, right and bottom, so [2] is the
                        // end icon set just above. mutate keeps the tint from reaching other views
                        // that share the same drawable resource.
                        helperText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                        expandText.setText("نمایش جزییات");
                        expandText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_24dp), null, null);
                        expandText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        helperText.setText("نمایش نقشه");
                        helperText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_map_white_24dp), null);
                        helperText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                        expandText.setText("نمایش نقشه");
                        expandText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_24dp), null, null);
                        expandText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
                    }
                    // At position 2 the extra-action row fades as snapRatio grows: alpha = (100 -
                    // snapRatio) / 100. For example, snapRatio 25 gives 0.75 and snapRatio 100
                    // gives 0, fully transparent.
                    if (pos == 2)
                        moreActionView.setAlpha((100 - snapRatio) / 100.0f);
                }
            }
        });
        // Show and dismiss callbacks keep sheetHidden and backPressedOnce in step with the sheet's
        // real visibility.
        bottomSheet.setOnDismissSheetListener(this::onSheetDismissed);
        bottomSheet.setOnShowSheetListener(this::onSheetShown);
        menuButton.setOnClickListener(this::onMenuClick);
        closeButton.setOnClickListener(this::onCloseClick);
        helperText.setOnClickListener(this::onHelperClick);
        streetViewLayout.setOnClickListener(this::onStreetViewClick);
        expandText.setOnClickListener(this::onExpandClick);
        nearbyTransportText.setOnClickListener(this::onNearbyTransportClick);
        nearbyText.setOnClickListener(this::onNearbyClick);
        routingText.setOnClickListener(this::onRoutingClick);
    }

    @Override
    public void initialize() {
        // Arguments, when present, carry the "BST" key, so the sheet opens straight onto the
        // requested detail.
        if (getArguments() != null) {
            showDetailByType(getArguments());
        }

        // When the routing_types resource array has no entries, the routing control and the
        // frequent-links back row are hidden.
        TypedArray items = getResources().obtainTypedArray(R.array.routing_types);
        if (items.length() == 0) {
            routingText.setVisibility(View.GONE);
            frequentLinkBack.setVisibility(View.GONE);
        }
        // The TypedArray must be recycled after use, and its length is the only thing needed from
        // it.
        items.recycle();
    }

    @Override
    public void applyTheme() {
        // Index [1] is the top drawable. These three text views must already carry a top icon from
        // the layout, or this tint call has nothing to act on.
        expandText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        nearbyTransportText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        nearbyText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public boolean handleBackPressed() {
        // An expanded sheet (peek index above 0) is stepped back by sending it a synthetic back
        // key-up through onKeyPreIme. The method then returns false, unlike the true returned for
        // the hide path below.
        if (bottomSheet.getPeekActiveIndex() > 0) {
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
            bottomSheet.onKeyPreIme(KeyEvent.KEYCODE_BACK, event);
            return false;
        }
        // Only the first back press at peek index 0 hides the sheet. Later presses return true
        // without acting until onSheetShown clears the flag.
        if (!backPressedOnce) {
            backPressedOnce = true;
            // backPressedOnce is set before hiding so that hideBottomSheet(false) skips
            // re-dispatching CLOSE_BOTTOM_SHEET. It is reset when a sheet is shown again, so until
            // then a later back press returns true without doing anything.
            hideBottomSheet(false);
        }
        return true;
    }

    @Override
    public boolean handleAction(Intent intent, Runnable moreAction) {
        // Each recognised action is handled here and returns false. Unknown actions go to the base
        // class, whose result is returned instead.
        switch (intent.getAction()) {
            case "MORE_ACTION":
                // MORE_ACTION expects "title" and "resId" extras. The runnable passed in is what
                // the action text runs when tapped.
                showMoreAction(intent.getExtras().getString("title"), intent.getExtras().getInt("resId"), moreAction);
                break;
            case "UNLOCK":
                bottomSheet.unlock();
                break;
            case "LOCK":
                bottomSheet.lock();
                break;
            case "HEADER_CLICK_HANDLER":
                // A header tap prefers the second peek position when more than one peek size
                // exists. Otherwise it fully expands a sheet that is currently peeked.
                if (bottomSheet.getPeekSheetSize() > 1)
                    bottomSheet.setPeekActiveIndex(1);
                else if (bottomSheet.isSheetPeeked())
                    bottomSheet.expandSheet();
                break;
            case "RELOAD_SECOND_SIZE":
                // Replaces the height at peek index 1 with the "peek" extra, while ADD_PEEK_INDEX
                // below appends a new peek height instead.
                bottomSheet.setPeekSize(1, intent.getExtras().getInt("peek"));
                break;
            case "ADD_PEEK_INDEX":
                bottomSheet.addPeekSize(intent.getExtras().getInt("peek"));
                break;
            case "SET_PEEK_ACTIVE_INDEX":
                bottomSheet.setPeekActiveIndex(intent.getExtras().getInt("index"));
                break;
            case "CLOSE_BOTTOM_SHEET":
                // Hides without animation, the same path as a user dismissal.
                hideBottomSheet(false);
                break;
            case "SHOW_MENU":
                showMenu();
                break;
            case "HIDE_MENU":
                hideMenu();
                break;
            case "SHOW_PANORAMA":
                // "x" and "y" are taken in map projection coordinates; showPanorama converts them
                // to WGS84 itself.
                showPanorama(new MapPos(intent.getExtras().getDouble("x"), intent.getExtras().getDouble("y")));
                break;
            case "HIDE_PANORAMA":
                hidePanorama();
                break;
            case "SHOW_CENTER_SCREEN":
                showCenterScreen();
                break;
            case "SHOW_HELPER":
                updateHelperVisibility();
                break;
            case "CAN_NOT_EXPAND":
                this.bottomSheet.setCanExpand(false);
                break;
            case "CAN_EXPAND":
                this.bottomSheet.setCanExpand(true);
                break;
            case "ACTIVE_INNER_CLOSE":
                this.bottomSheet.setInnerCloser(true);
                break;
            default:
                return super.handleAction(intent, moreAction);
        }
        return false;
    }

    public void showDetailByType(Bundle b) {
        // Dispatches on the "BST" string; a value matching no case shows nothing. Each target
        // reads its own id keys from the same Bundle.
        switch (b.getString("BST")) {
            case "showCameraDetail":
                showCameraDetail(b);
                break;
            case "showOnlineRealtimePointDetail":
                showOnlineRealtimePointDetail(b);
                break;
            case "showBusDetail":
                showBusDetail(b);
                break;
            case "showGraveDetail":
                showGraveDetail(b);
                break;
            case "showBusStationDetail":
                showBusStationDetail(b);
                break;
            case "showBusLineDetail":
                showBusLineDetail(b);
                break;
            case "showMetroStationDetail":
                showMetroStationDetail(b);
                break;
            case "showCultureEventDetail":
                showCultureEventDetail(b);
                break;
            case "showPointDetail":
                showPointDetail(b);
                break;
            case "showEventDetail":
                showEventDetail(b);
                break;
            case "showTaxiDetail":
                showTaxiDetail(b);
                break;
            case "showMetroLineDetail":
                showMetroLineDetail(b);
                break;
            case "showRoadDetailByNode":
                showRoadDetailByNode(b);
                break;
            case "showRoadDetailByPos":
                showRoadDetailByPos(b);
                break;
            case "showPersonWhereIs":
                showPersonWhereIs(b);
                break;
            case "showOnlinePointDetail":
                showOnlinePointDetail(b);
                break;
            case "showMeasure":
                showMeasure(b);
                break;
            case "showMessage":
                showMessage(b);
                break;
        }
    }

    /**
     * Returns null whenever the fragment is not active. Callers check for null before touching the
     * map. When active, the host activity is assumed to be a MainActivity2.
     */
    public final FloatMapFragment getFloatMapFragment() {
        if (isFragmentActive()) {
            return ((MainActivity2) getActivity()).getMapFragment();
        }
        return null;
    }

    public void showPanorama(MapPos pos) {
        // The map position is converted to WGS84 once, and the same object is stored as both tags.
        // PanoramaLoadTask later compares its coordinates against that tag.
        MapPos wgsPos = MapView.projection.toWgs84(pos);
        streetViewLayout.setTag(wgsPos);
        streetViewImage.setTag(wgsPos);

        // Runs on the thread pool executor, so several panorama requests can be in flight at once.
        // The tag check in onPostExecute keeps only the one that matches the latest position.
        PanoramaLoadTask task = new PanoramaLoadTask(wgsPos.getX(), wgsPos.getY(), getPanoramaLayers());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void showMoreAction(String title, @DrawableRes int icon, Runnable moreAction) {
        actionText.setVisibility(View.VISIBLE);
        actionText.setText(title);
        // The icon goes in the end position (right), next to the title.
        actionText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(icon), null);
        // The runnable is posted to a Handler created on the click's thread, so it runs after the
        // click callback returns. A null moreAction makes the tap do nothing.
        actionText.setOnClickListener(v -> {
            if (moreAction != null)
                new Handler().post(moreAction);
        });
    }

    /**
     * Static helper used from the inner task to check that the outer fragment is still active
     * before touching views.
     */
    public static boolean isAttached(FloatBottomSheetFragment floatBottomSheetFragment) {
        return floatBottomSheetFragment.isFragmentActive();
    }

    public void showMessage(Bundle b) {
        try {
            // A message already on screen is replaced in place and the activity's transitioning
            // flag is cleared. Otherwise a fresh MessageFragment is launched with the Bundle as
            // its arguments.
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof MessageFragment) {
                ((MessageFragment) bottomSheet.getInnerFragment()).showMessage(b.getString("message"));
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).transitioning = false;
                }
            } else {
                // The launch path leaves transitioning alone, unlike the in-place update above.
                FragmentLauncher.Builder<MessageFragment> builder = new FragmentLauncher.Builder<>(getActivity(), bottomSheet, MessageFragment.class);
                builder.setAnimated(true);
                builder.setPeekHeights(MessageFragment.peekHeight);
                builder.setArguments(b);
                builder.build().launch();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up a street-view panorama near one point. It posts the point and layer list as JSON,
     * parses the reply off the main thread, and on the main thread loads a preview image into the
     * street-view views if the reply is close enough and still current.
     */
    public class PanoramaLoadTask extends AsyncTask<Void, Void, PanoramaServerResultModel> {
        /**
         * The request URL is baseUrl followed directly by prefetchPath, so baseUrl must end with a
         * path separator.
         */
        public String baseUrl = AppConfig.panoramaBaseUrl;
        public String prefetchPath = "GetPanoDataInLayers?prefetch=true&fillxml=false";

        public String requestJson;
        public double lat;
        public double lng;

        /**
         * Stores lng and lat exactly as given. onPostExecute compares them for equality with the
         * street-view tag, so they must be the same doubles showPanorama stored there.
         */
        public PanoramaLoadTask(double lng, double lat, int[] panoLayers) {
            this.lat = lat;
            this.lng = lng;
            try {
                JSONArray arr = new JSONArray();
                // Each layer id becomes one element of the "layers" array, in the given order.
                for (int l : panoLayers) {
                    arr.put(l);
                }

                JSONObject body = new JSONObject();
                body.put("lng", lng);
                body.put("lat", lat);
                body.put("layers", arr);
                // If building the JSON throws, requestJson stays null and the failure is only
                // printed.
                requestJson = body.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public PanoramaServerResultModel doInBackground(Void... voids) {
            try {
                // A POST with a JSON body of lng, lat and layers. The query string fixes
                // prefetch=true and fillxml=false.
                String url = baseUrl + prefetchPath;
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                OkHttpClient httpClient = new OkHttpClient();
                RequestBody body = RequestBody.create(mediaType, requestJson);
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.post(body);
                Request request = builder.build();
                // Reads the whole response body as a string and hands it to
                // PanoramaServerResultModel.pars.
                return PanoramaServerResultModel.pars(httpClient.newCall(request).execute().body().string());
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        public void onPostExecute(PanoramaServerResultModel result) {
            super.onPostExecute(result);
            // Runs on the main thread. Nothing happens if the fragment is no longer active or no
            // result came back.
            if (isAttached(FloatBottomSheetFragment.this) && result != null) {
                // Both the requested point and the returned feature's centre are projected from
                // WGS84 into map coordinates before GeoUtils.distance measures them.
                double distance = GeoUtils.distance(MapView.projection.fromWgs84(new MapPos(lng, lat)),
                        MapView.projection.fromWgs84(new MapPos(result.feature.CenterX, result.feature.CenterY)));
                // A panorama whose centre is more than 15 (in GeoUtils.distance units) from the
                // tapped point is ignored.
                if (distance <= 15) {
                    // The sphere image URL combines the provider base and the feature's CD value,
                    // with x, y and z all fixed at 0.
                    String requestUri = String.format("%sPanoSphereProvider.ashx?cd=%s&x=%d&y=%d&z=%d",
                            result.panoProvider,
                            result.feature.CD,
                            0,
                            0,
                            0);
                    // Drop stale results: hidePanorama clears this tag, and a newer showPanorama
                    // replaces it, so an older response whose coordinates differ from the current
                    // tag is ignored. Exact double equality works because the tag and this task's
                    // lng and lat come from the same wgsPos object.
                    if (getStreetViewLayout(FloatBottomSheetFragment.this).getTag() != null && getStreetViewLayout(FloatBottomSheetFragment.this).getTag() instanceof MapPos) {
                        MapPos currentPos = (MapPos) getStreetViewLayout(FloatBottomSheetFragment.this).getTag();
                        if (currentPos.getX() == lng && currentPos.getY() == lat) {
                            if (StringUtils.isValidUrl(requestUri)) {
                                // The preview is made visible but not clickable until the image
                                // has loaded, so a tap cannot open the panorama screen before the
                                // preview succeeds.
                                getStreetViewLayout(FloatBottomSheetFragment.this).setVisibility(View.VISIBLE);
                                getStreetViewLayout(FloatBottomSheetFragment.this).setClickable(false);
                                ImageLoader.get(getActivity()).load(requestUri).into(getStreetViewImage(FloatBottomSheetFragment.this), new Callback() {
                                    @Override
                                    public void onError() {
                                        // On a failed image load the panorama view is hidden,
                                        // which also clears the tag. This only happens if the view
                                        // is still shown.
                                        if (getStreetViewLayout(FloatBottomSheetFragment.this).isShown()) {
                                            FloatBottomSheetFragment.this.hidePanorama();
                                        }
                                    }

                                    @Override
                                    public void onSuccess() {
                                        // The preview becomes tappable only after a successful
                                        // load, and only if it is still on screen.
                                        if (getStreetViewLayout(FloatBottomSheetFragment.this).isShown()) {
                                            getStreetViewLayout(FloatBottomSheetFragment.this).setClickable(true);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Static accessors let the inner task reach the outer fragment's street-view views.
     */
    public static RelativeLayout getStreetViewLayout(FloatBottomSheetFragment floatBottomSheetFragment) {
        return floatBottomSheetFragment.streetViewLayout;
    }

    public static ImageView getStreetViewImage(FloatBottomSheetFragment floatBottomSheetFragment) {
        return floatBottomSheetFragment.streetViewImage;
    }

    public final void hideBottomSheet(boolean animate) {
        // Map overlays are cleared and the GPS button is restored only when the activity holds
        // fewer than two fragments and the map fragment is reachable. With more fragments stacked,
        // the map keeps its pins, polygons, accuracy circle and POI layer.
        if (((MainActivity2) getActivity()).getFragmentCount() < 2 && getFloatMapFragment() != null) {
            getFloatMapFragment().clearRoutePins();
            getFloatMapFragment().clearPolygonLayer();
            getFloatMapFragment().clearAccuracyCircle();
            getFloatMapFragment().clearPoiLayer();
            getFloatMapFragment().showGpsButton();
            getFloatMapFragment().clearClickablePins();
        }
        // Every hide clears the panorama tag, so any panorama response still in flight is dropped
        // when it arrives.
        hidePanorama();
        hideCenterScreen();
        // Set before the live-update stop and dispatch below, so state changes during the hide are
        // ignored by the listener.
        this.sheetHidden = true;
        // Only on a non-animated hide, and only while the sheet still shows a bus line or bus
        // detail fragment, are that fragment's live updates stopped.
        if (!animate && bottomSheet != null && bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof BusLineFragment)
            ((BusLineFragment) bottomSheet.getInnerFragment()).stopLiveUpdates();
        if (!animate && bottomSheet != null && bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof BusDetailFragment)
            ((BusDetailFragment) bottomSheet.getInnerFragment()).stopLiveUpdates();
        // Only a non-animated hide that did not come from a back press broadcasts
        // CLOSE_BOTTOM_SHEET under this class's tag. The animated path through onDestroy and the
        // back-press path both skip it.
        if (!animate && !backPressedOnce) {
            ((MainActivity2) getActivity()).dispatchIntentForTag(FloatBottomSheetFragment.class.getName(), new Intent("CLOSE_BOTTOM_SHEET"));
        }
        // Clears the host activity's transitioning flag whenever an activity is present, for both
        // animated and non-animated hides.
        if (getActivity() != null)
            ((MainActivity2) getActivity()).transitioning = false;
    }

    /**
     * Reads "point_id". If a PoiBottomSheet is already showing, the same id expands it to peek
     * index 1 and a different id reloads it in place. Otherwise a new PoiDetailFragment2 is
     * launched with two peek heights, and the helper and frequent links are shown.
     */
    public void showPointDetail(Bundle b) {
        try {
            int id = b.getInt("point_id");
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof PoiBottomSheet) {
                PointItem item = ((PoiBottomSheet) bottomSheet.getInnerFragment()).getPoi();
                // A null current POI counts as a different one and triggers loadPoi.
                if (item != null && item.getId() == id)
                    bottomSheet.setPeekActiveIndex(1);
                else
                    ((PoiBottomSheet) bottomSheet.getInnerFragment()).loadPoi(id);
                // transitioning is cleared only on the in-place paths. After a launch it is left
                // for the launched fragment's flow.
                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).transitioning = false;
            } else {
                // Expandable with two peek heights. updateHelperVisibility below relies on the
                // resulting peek count being above one to show the helper.
                FragmentLauncher.Builder<PoiDetailFragment2> builder = new FragmentLauncher.Builder<>(getActivity(), bottomSheet, PoiDetailFragment2.class);
                builder.setAnimated(true);
                builder.setExpandable(true);
                builder.setPeekHeights(PoiDetailSheet.DEFAULT_PEEK_HEIGHT, PoiDetailSheet.peekHeight);
                builder.setArguments(b);
                builder.build().launch();
                // Both calls come after launch, so the helper reads the peek sizes the launch
                // installed.
                updateHelperVisibility();
                showFrequentLinks();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as showPointDetail, keyed on "point_id" against a showing PoiBottomSheetFragment.
     * A different id passes the whole Bundle to updateFromBundle, and a new sheet is a
     * GraveDetailFragment.
     */
    public void showGraveDetail(Bundle b) {
        try {
            int id = b.getInt("point_id");
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof PoiBottomSheetFragment) {
                PointItem item = ((PoiBottomSheetFragment) bottomSheet.getInnerFragment()).getPoi();
                if (item != null && item.getId() == id) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((PoiBottomSheetFragment) bottomSheet.getInnerFragment()).updateFromBundle(b);
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).transitioning = false;
                }
            } else {
                FragmentLauncher.Builder<GraveDetailFragment> builder = new FragmentLauncher.Builder<>(getActivity(), bottomSheet, GraveDetailFragment.class);
                builder.setAnimated(true);
                builder.setExpandable(true);
                builder.setPeekHeights(PoiDetailSheet.DEFAULT_PEEK_HEIGHT, PoiDetailSheet.peekHeight);
                builder.setArguments(b);
                builder.build().launch();
                updateHelperVisibility();
                showFrequentLinks();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads "point_id" and checks for a showing CapacityDetailFragment. A matching poi id expands
     * to peek index 1. The launch path adds a new CapacityDetailFragment with two peek heights,
     * the helper and the frequent links.
     */
    public void showOnlinePointDetail(Bundle b) {
        try {
            int id = b.getInt("point_id");
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof CapacityDetailFragment) {
                if (((CapacityDetailFragment) bottomSheet.getInnerFragment()).getPoi().getId() == id)
                    bottomSheet.setPeekActiveIndex(1);
                else
                    ((PoiBottomSheet) bottomSheet.getInnerFragment()).loadPoi(id);
                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).transitioning = false;
            } else {
                FragmentLauncher.Builder<CapacityDetailFragment> builder = new FragmentLauncher.Builder<>(getActivity(), bottomSheet, CapacityDetailFragment.class);
                builder.setAnimated(true);
                builder.setExpandable(true);
                builder.setPeekHeights(PoiDetailSheet.DEFAULT_PEEK_HEIGHT, PoiDetailSheet.peekHeight);
                builder.setArguments(b);
                builder.build().launch();
                updateHelperVisibility();
                showFrequentLinks();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keyed on "id". A showing PoiDetailFragment with another id is switched with showPoi, using
     * the "icon", "x" and "y" extras.
     */
    public void showOnlineRealtimePointDetail(Bundle b) {
        try {
            int id = b.getInt("id");
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof PoiDetailFragment) {
                if (((PoiDetailFragment) bottomSheet.getInnerFragment()).getPoiId() == id)
                    bottomSheet.setPeekActiveIndex(1);
                else
                    ((PoiDetailFragment) bottomSheet.getInnerFragment()).showPoi(id, b.getString("icon"), new MapPos(b.getDouble("x"), b.getDouble("y")));
                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).transitioning = false;
            } else {
                FragmentLauncher.Builder<PoiDetailFragment> builder = new FragmentLauncher.Builder<>(getActivity(), bottomSheet, PoiDetailFragment.class);
                builder.setAnimated(true);
                builder.setExpandable(true);
                // Expandable but with a single peek height, and updateHelperVisibility is not
                // called, so the helper row keeps its previous state.
                builder.setPeekHeights(PoiDetailSheet.DEFAULT_PEEK_HEIGHT);
                builder.setArguments(b);
                builder.build().launch();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keyed on "cam_id". The same camera is expanded through the fragment's own expand, not a peek
     * index. A different camera is shown in place with "title", "x" and "y".
     */
    public void showCameraDetail(Bundle b) {
        try {
            int id = b.getInt("cam_id");
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof CameraDetailFragment) {
                if (((CameraDetailFragment) bottomSheet.getInnerFragment()).getCameraId() == id)
                    ((CameraDetailFragment) bottomSheet.getInnerFragment()).expand();
                else
                    ((CameraDetailFragment) bottomSheet.getInnerFragment()).showCamera(id, b.getString("title"), new MapPos(b.getDouble("x"), b.getDouble("y")));
                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).transitioning = false;
            } else {
                FragmentLauncher.Builder<CameraDetailFragment> builder = new FragmentLauncher.Builder<>(getActivity(), bottomSheet, CameraDetailFragment.class);
                builder.setAnimated(true);
                // Uses the camera fragment's own peek height and is not marked expandable.
                builder.setPeekHeights(CameraDetailFragment.peekHeight);
                builder.setArguments(b);
                builder.build().launch();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always launches a new MeasureFragment, even if one is already showing, and never clears
     * transitioning.
     */
    public void showMeasure(Bundle b) {
        try {
            FragmentLauncher.Builder<MeasureFragment> builder = new FragmentLauncher.Builder<>(getActivity(), bottomSheet, MeasureFragment.class);
            builder.setAnimated(true);
            builder.setPeekHeights(MeasureFragment.peekHeight);
            builder.setArguments(b);
            builder.build().launch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads "bid" as a long line id and "ln" as the line number. A different line in a showing
     * BusLineFragment is replaced in place, with "srx"/"sry" as its position.
     */
    public void showBusLineDetail(Bundle b) {
        try {
            long id = b.getLong("bid");
            String lineNumber = b.getString("ln");
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof BusLineFragment) {
                if (((BusLineFragment) bottomSheet.getInnerFragment()).getLineId() == id)
                    bottomSheet.setPeekActiveIndex(1);
                else
                    ((BusLineFragment) bottomSheet.getInnerFragment()).showLine(id, lineNumber, new MapPos(b.getDouble("srx"), b.getDouble("sry")));
                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).transitioning = false;
            } else {
                // Expandable with two peek heights and the helper updated, but frequent links are
                // not shown.
                FragmentLauncher.Builder<BusLineFragment> builder = new FragmentLauncher.Builder<>(getActivity(), bottomSheet, BusLineFragment.class);
                builder.setAnimated(true);
                builder.setExpandable(true);
                builder.setPeekHeights(PoiDetailSheet.DEFAULT_PEEK_HEIGHT, PoiDetailSheet.peekHeight);
                builder.setArguments(b);
                builder.build().launch();
                updateHelperVisibility();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads "busId", "lineId", "is_accessibility" and the "x"/"y" position up front, so all are
     * taken from the Bundle even when the same bus is only expanded.
     */
    public void showBusDetail(Bundle b) {
        try {
            int id = b.getInt("busId");
            long lineId = b.getLong("lineId");
            boolean isAccessibility = b.getBoolean("is_accessibility");
            MapPos position = new MapPos(b.getDouble("x"), b.getDouble("y"));
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof BusDetailFragment) {
                if (((BusDetailFragment) bottomSheet.getInnerFragment()).getBusId() == id)
                    bottomSheet.setPeekActiveIndex(1);
                else
                    ((BusDetailFragment) bottomSheet.getInnerFragment()).showBus(id, lineId, isAccessibility, position);
                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).transitioning = false;
            } else {
                // Single peek height and not expandable. Failures in this method are swallowed
                // without printing.
                FragmentLauncher.Builder<BusDetailFragment> builder = new FragmentLauncher.Builder<>(getActivity(), bottomSheet, BusDetailFragment.class);
                builder.setAnimated(true);
                builder.setPeekHeights(PoiDetailSheet.DEFAULT_PEEK_HEIGHT);
                builder.setArguments(b);
                builder.build().launch();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Keyed on "sid". It follows the same flow as showBusLineDetail, including the helper update
     * on launch.
     */
    public void showBusStationDetail(Bundle b) {
        try {
            int id = b.getInt("sid");
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof BusStationFragment) {
                if (((BusStationFragment) bottomSheet.getInnerFragment()).getStationId() == id)
                    bottomSheet.setPeekActiveIndex(1);
                else
                    ((BusStationFragment) bottomSheet.getInnerFragment()).showStation(id);
                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).transitioning = false;
            } else {
                FragmentLauncher.Builder<BusStationFragment> builder = new FragmentLauncher.Builder<>(getActivity(), bottomSheet, BusStationFragment.class);
                builder.setAnimated(true);
                builder.setExpandable(true);
                builder.setPeekHeights(PoiDetailSheet.DEFAULT_PEEK_HEIGHT, PoiDetailSheet.peekHeight);
                builder.setArguments(b);
                builder.build().launch();
                updateHelperVisibility();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keyed on "event_id". Switching events in place passes position, name, description, unit,
     * date and link from the Bundle.
     */
    public void showCultureEventDetail(Bundle b) {
        try {
            int id = b.getInt("event_id");
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof CultureEventDetailFragment) {
                if (((CultureEventDetailFragment) bottomSheet.getInnerFragment()).getEventId() == id)
                    bottomSheet.setPeekActiveIndex(1);
                else
                    ((CultureEventDetailFragment) bottomSheet.getInnerFragment()).showEvent(id, new MapPos(b.getDouble("x"), b.getDouble("y")), b.getString("name"), b.getString("description"), b.getString("unit"), b.getString("date"), b.getString("link"));
                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).transitioning = false;
            } else {
                FragmentLauncher.Builder<CultureEventDetailFragment> builder = new FragmentLauncher.Builder<>(getActivity(), bottomSheet, CultureEventDetailFragment.class);
                builder.setAnimated(true);
                builder.setExpandable(true);
                // Expandable with one peek height, and the helper is not updated.
                builder.setPeekHeights(PoiDetailSheet.DEFAULT_PEEK_HEIGHT);
                builder.setArguments(b);
                builder.build().launch();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always launches a new UserLocationFragment with one peek height and no in-place reuse.
     */
    public void showPersonWhereIs(Bundle b) {
        try {
            FragmentLauncher.Builder<UserLocationFragment> builder = new FragmentLauncher.Builder<>(getActivity(), bottomSheet, UserLocationFragment.class);
            builder.setAnimated(true);
            builder.setPeekHeights(PoiDetailSheet.DEFAULT_PEEK_HEIGHT);
            builder.setArguments(b);
            builder.build().launch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Events are matched by position, not id. Exact coordinate equality expands the current event,
     * and any other position replaces it with "title", "description", "icon" and the new position.
     */
    public void showEventDetail(Bundle b) {
        try {
            MapPos pos = new MapPos(b.getDouble("x"), b.getDouble("y"));
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof EventDetailFragment) {
                MapPos shownPos = ((EventDetailFragment) bottomSheet.getInnerFragment()).getPosition();
                if (shownPos.getX() == pos.getX() && shownPos.getY() == pos.getY())
                    ((EventDetailFragment) bottomSheet.getInnerFragment()).expand();
                else
                    ((EventDetailFragment) bottomSheet.getInnerFragment()).showEvent(b.getString("title"), b.getString("description"), b.getInt("icon"), pos);
                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).transitioning = false;
            } else {
                FragmentLauncher.Builder<EventDetailFragment> builder = new FragmentLauncher.Builder<>(getActivity(), bottomSheet, EventDetailFragment.class);
                builder.setAnimated(true);
                builder.setPeekHeights(EventDetailFragment.peekHeight);
                builder.setArguments(b);
                builder.build().launch();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keyed on "lineNumber" as an int. A launch is expandable with one peek height, and any
     * exception is swallowed silently.
     */
    public void showMetroLineDetail(Bundle b) {
        try {
            int id = b.getInt("lineNumber");
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof MetroLineDetailFragment) {
                if (((MetroLineDetailFragment) bottomSheet.getInnerFragment()).getLineNumber() == id)
                    bottomSheet.setPeekActiveIndex(1);
                else
                    ((MetroLineDetailFragment) bottomSheet.getInnerFragment()).showLine(id);
                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).transitioning = false;
            } else {
                FragmentLauncher.Builder<MetroLineDetailFragment> builder = new FragmentLauncher.Builder<>(getActivity(), bottomSheet, MetroLineDetailFragment.class);
                builder.setAnimated(true);
                builder.setExpandable(true);
                builder.setPeekHeights(PoiDetailSheet.DEFAULT_PEEK_HEIGHT);
                builder.setArguments(b);
                builder.build().launch();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Keyed on "stationId". Launches are not expandable, and exceptions are dropped silently.
     */
    public void showMetroStationDetail(Bundle b) {
        try {
            int id = b.getInt("stationId");
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof MetroStationDetailFragment) {
                if (((MetroStationDetailFragment) bottomSheet.getInnerFragment()).getStationId() == id)
                    bottomSheet.setPeekActiveIndex(1);
                else
                    ((MetroStationDetailFragment) bottomSheet.getInnerFragment()).showStation(id);
                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).transitioning = false;
            } else {
                FragmentLauncher.Builder<MetroStationDetailFragment> builder = new FragmentLauncher.Builder<>(getActivity(), bottomSheet, MetroStationDetailFragment.class);
                builder.setAnimated(true);
                builder.setPeekHeights(PoiDetailSheet.DEFAULT_PEEK_HEIGHT);
                builder.setArguments(b);
                builder.build().launch();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Keyed on "tid". Launches are not expandable, use one peek height, and print any exception.
     */
    public void showTaxiDetail(Bundle b) {
        try {
            int id = b.getInt("tid");
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof TaxiDetailFragment) {
                if (((TaxiDetailFragment) bottomSheet.getInnerFragment()).getTaxiId() == id)
                    bottomSheet.setPeekActiveIndex(1);
                else
                    ((TaxiDetailFragment) bottomSheet.getInnerFragment()).showTaxi(id);
                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).transitioning = false;
            } else {
                FragmentLauncher.Builder<TaxiDetailFragment> builder = new FragmentLauncher.Builder<>(getActivity(), bottomSheet, TaxiDetailFragment.class);
                builder.setAnimated(true);
                builder.setPeekHeights(PoiDetailSheet.DEFAULT_PEEK_HEIGHT);
                builder.setArguments(b);
                builder.build().launch();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No id check: a showing RoadDetailFragment is always refreshed from "x", "y", "title", "type"
     * and "zoom". A new launch gets two peek heights, the helper and the frequent links.
     */
    public final void showRoadDetailByNode(Bundle b) {
        try {
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof RoadDetailFragment) {
                ((RoadDetailFragment) bottomSheet.getInnerFragment()).showRoadByNode(new MapPos(b.getDouble("x"), b.getDouble("y")), b.getString("title"), b.getString("type"), b.getFloat("zoom"));
                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).transitioning = false;
            } else {
                FragmentLauncher.Builder<RoadDetailFragment> builder = new FragmentLauncher.Builder<>(getActivity(), bottomSheet, RoadDetailFragment.class);
                builder.setAnimated(true);
                builder.setExpandable(true);
                builder.setPeekHeights(PoiDetailSheet.DEFAULT_PEEK_HEIGHT, PoiDetailSheet.peekHeight);
                builder.setArguments(b);
                builder.build().launch();
                updateHelperVisibility();
                showFrequentLinks();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like showRoadDetailByNode, but a showing fragment is refreshed from the "x"/"y" position
     * alone.
     */
    public final void showRoadDetailByPos(Bundle b) {
        try {
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof RoadDetailFragment) {
                ((RoadDetailFragment) bottomSheet.getInnerFragment()).showRoadByPos(new MapPos(b.getDouble("x"), b.getDouble("y")));
                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).transitioning = false;
            } else {
                FragmentLauncher.Builder<RoadDetailFragment> builder = new FragmentLauncher.Builder<>(getActivity(), bottomSheet, RoadDetailFragment.class);
                builder.setAnimated(true);
                builder.setExpandable(true);
                builder.setPeekHeights(PoiDetailSheet.DEFAULT_PEEK_HEIGHT, PoiDetailSheet.peekHeight);
                builder.setArguments(b);
                builder.build().launch();
                updateHelperVisibility();
                showFrequentLinks();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BottomSheetLayout getBottomSheet() {
        return bottomSheet;
    }

    public void showCenterScreen() {
        centerScreenImage.setVisibility(View.VISIBLE);
    }

    public void hideCenterScreen() {
        centerScreenImage.setVisibility(View.GONE);
    }

    /**
     * Clearing the tag is what makes a pending PanoramaLoadTask discard its result and what leaves
     * the click handler with no position.
     */
    public void hidePanorama() {
        streetViewLayout.setVisibility(View.GONE);
        streetViewLayout.setTag(null);
    }

    public void hideMenu() {
        menuButton.setVisibility(View.GONE);
    }

    public void showMenu() {
        menuButton.setVisibility(View.VISIBLE);
    }

    /**
     * The helper appears only when the sheet has more than one peek size. It is then reset to the
     * details label with a dark-gray info icon, whatever peek index is active.
     */
    public void updateHelperVisibility() {
        if (bottomSheet.getPeekSheetSize() <= 1) {
            helperView.setVisibility(View.GONE);
        } else if (bottomSheet.getPeekSheetSize() > 1) {
            helperView.setVisibility(View.VISIBLE);
            helperText.setText("نمایش جزییات");
            helperText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_info_outline_white_24dp), null);
            helperText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Shows the frequent-link row and hides the user helper row. Nothing here hides the frequent
     * links again.
     */
    public final void showFrequentLinks() {
        this.frequentLinkView.setVisibility(View.VISIBLE);
        this.userHelperView.setVisibility(View.GONE);
    }

    /**
     * Supplies the layer ids that showPanorama passes to PanoramaLoadTask for the request's
     * "layers" field.
     */
    public final int[] getPanoramaLayers() {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides with animate true, so bus live updates are not stopped and no CLOSE_BOTTOM_SHEET
        // is dispatched during destruction.
        hideBottomSheet(true);
    }
}
