/*
 * Plans routes between an origin and a destination inside a draggable bottom sheet over the map,
 * and can hand the chosen route to a navigator. Endpoints come from the embedded SearchFragment,
 * from intents sent by other screens, from launch arguments or from the current location. Their
 * positions live in the tags of fromView and toView and their titles in the text, and
 * currentTarget decides which of the two setEndpoint fills. A complete pair goes through
 * startNavigatorOrRoute and requestRoute to ApiClient, with options read from the ROUTING
 * preferences. The reply is parsed by RoutingHelper into routingResult, and showRouteLayer draws
 * the route selected by selectedIndex and lists its instructions. setState is the single switch
 * that picks which views are visible and records previousState for back and search-close.
 * onCreateView must run before setListeners and onViewsReady, because both use the views it binds.
 */
package app.bottomsheet.detail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.ScreenBounds;
import com.carto.core.ScreenPos;
import com.carto.core.Variant;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.VectorLayer;
import com.carto.styles.BalloonPopupMargins;
import com.carto.styles.BalloonPopupStyle;
import com.carto.styles.BalloonPopupStyleBuilder;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.vectorelements.BalloonPopup;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.VectorElement;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import mobile.maps.app.AppConfig;
import app.adapter.PopupItemAdapter;
import app.bottomsheet.detail.base.BaseFloatFragment;
import app.bottomsheet.detail.base.FragmentArgs;
import app.map.main.layer.manager.ElementClickListener;
import app.map.metro.PointItem;
import app.rightmenu.AppUtils;
import app.rightmenu.ConfirmDialog;
import app.rightmenu.MapIntentHelper;
import app.rightmenu.NavigatorState;
import app.rightmenu.PluginHelper;
import app.rightmenu.RouteHistoryDatabase;
import app.routing.model.CarInstruction;
import app.routing.model.RouteInstruction;
import app.routing.model.TransitInstruction;
import app.routing.model.data.PriceItem;
import app.routing.model.data.RoutingHelper;
import app.routing.model.data.RoutingOption;
import app.routing.model.data.RoutingResult;
import app.routing.model.data.SavedRoute;
import app.modules.core.location.LocationProvider;
import app.service.NavigationLink;
import app.service.NavigatorType;
import app.core.main.data.database.DatabaseManager;
import app.network.api.ApiClient;
import app.storage.history.HistoryStore;
import app.core.main.util.BitmapUtils;
import app.util.DimenUtils;
import app.util.FontManager;
import app.util.GeoUtils;
import app.util.LocationUtils;
import app.utils.StringUtils;
import app.utils.ViewAnimator;
import lib.map.datasource.VectorElementCollection;
import lib.map.drawable.DrawableConverter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;
import org.zenvevex.neshan.model.ActionPopupItem;

public class RoutingFragment extends BaseFloatFragment {

    /**
     * Copied from the AUTO_NAVIGATE argument in onViewsReady; showRouteLayer clears it once it has
     * started navigation, provided the saved routing type is car.
     */
    public boolean autoNavigate;
    /**
     * Set false at ACTION_DOWN and true on any ACTION_MOVE, so a release can tell a tap from a
     * drag.
     */
    public boolean dragged = false;
    /**
     * draggingUp and draggingDown hold the direction of the latest move that had a non-zero delta;
     * both are false until the finger moves.
     */
    public boolean draggingUp;
    public boolean draggingDown;
    /**
     * Y of the ACTION_DOWN event in the touched view's coordinates; each move measures its delta
     * from here.
     */
    public float dragStartY;

    /**
     * Filled once in onCreateView from the default display; getFullHeight and getMediumHeight are
     * derived from its heightPixels.
     */
    public DisplayMetrics metrics;
    /**
     * Logical sheet size. Both animate methods set it when the animation starts, not when it ends,
     * so taps during an animation already see the target size.
     */
    public Size sheetSize;
    /**
     * Stores the navigation origin when startNavigator runs and reloads it in onViewsReady while a
     * navigation is active.
     */
    public NavigatorDataSaverHandler dataSaverHandler;
    /**
     * Sheet layout height at ACTION_DOWN; at release a change larger than dragThreshold (8 dp)
     * counts as a real drag.
     */
    public int dragStartHeight;
    public int dragThreshold;
    /**
     * Endpoint that the next setEndpoint writes. None means both fields are settled and routing
     * has been started, and in that state setEndpoint only re-routes.
     */
    public Target currentTarget;
    public SearchFragment innerSearchFragment;

    public LinearLayout routingTypeContainer;
    /**
     * Persisted by name under routing_type_2. It picks the server method in buildRoutingParams and
     * the option arrays shown in the settings dialog.
     */
    public RoutingHelper.RoutingType routingType;
    public LinearLayout bottomSheet;
    public ImageButton routingTypeButton;
    public ImageButton settingButton;
    public TextView fromView;
    public TextView toView;
    public ImageButton swapButton;
    public ImageButton fromButton;
    public ImageButton toButton;
    public TextView statusTypeText;
    public ScrollView resultScroll;
    public TextView reroutingText;
    public ImageButton leftButton;
    public ImageButton rightButton;
    /**
     * State that setState replaced, used by restorePreviousState and handleBackPressed; setState
     * sets it to null when leaving SelectRoutingType.
     */
    public State previousState;

    public FrameLayout searchContainer;

    /**
     * rightButtonMinWidth and rightButtonMaxWidth bound the arrow widths that
     * updateSheetHeightPercent interpolates from the sheet percent.
     */
    public int rightButtonMinWidth;
    public int rightButtonMaxWidth;
    public TextView distanceText;
    public int iconPadding;
    public int bottomBasePadding;
    public LinearLayout resultContainer;

    public LinearLayout bottomBase;
    public ImageView statusIcon;
    public TextView searchSettingDetail;
    /**
     * Icon of the current routing option, shown in statusIcon when the sheet is more than halfway
     * toward medium height.
     */
    public int routingIconRes;
    public TextView statusText;
    public FrameLayout rightFrame;
    public int shadowHeight;
    public State state;
    public View touchOverlay;
    public int rightPadding;
    public RelativeLayout resultLayout;
    public int leftButtonPadding;
    public LinearLayout bottomDetail;
    public int detailMaxPadding;
    /**
     * The nine views that hideViewsExcept may hide, built by initViewList; a view outside this
     * list keeps its visibility through every state change.
     */
    public List<View> hideableViews;
    public RelativeLayout reroutingLayout;
    public TextView navigateButton;
    public RelativeLayout statusLayout;
    /**
     * Collapsed sheet height. updateSettingsSummary switches it between the plain footer dimension
     * and the taller one that leaves room for the options summary.
     */
    public int footerHeight;
    public int leftButtonMaxWidth;
    /**
     * Parsed reply of the last request, reroute or history load; the JSON it came from is kept on
     * it through setJson for navigation and saving.
     */
    public RoutingResult routingResult = null;
    public ImageButton closeButton;
    public ImageView shadowView;
    /**
     * False while a finger is on the sheet and until the first sheet touch is released, because
     * onCreateView starts it at false; onRoutingItemClicked ignores clicks while it is false.
     */
    public boolean touchEnabled;
    public RelativeLayout headerLayout;

    public View backgroundView;
    /**
     * Holds only the A and B markers; showRouteOnMap replaces it with a new collection each time.
     */
    public VectorElementCollection markerSource;
    /**
     * Created once in showRouteLayer as an ElementClickListener, so a tap on any element it holds
     * reaches onElementClicked; later calls empty it and refill it.
     */
    public VectorElementCollection onRouteSource;
    public ImageButton menuButton;
    public VectorLayer routeLayer;
    public VectorLayer markerLayer;
    public Dialog loadingDialog;

    /**
     * Index into routingResult.getRoutes() of the route that is drawn and listed; every new result
     * resets it to 0.
     */
    public int selectedIndex = 0;
    public int animDuration;

    public List<RoutingOption> routingOptions;
    /**
     * Guards against switching routes again before the camera has finished fitting the previous
     * one; selectNextRoute and selectPrevRoute set it, and fitRouteToScreen or showRouteLayer
     * clear it.
     */
    public boolean routingLocked = false;
    /**
     * Set when the loading dialog is cancelled and reset by requestRoute; replies and failures
     * that arrive while it is true are dropped.
     */
    public boolean cancelled;
    public LocationProvider locationProvider;
    public ArrayList<View> sheetViews;
    public View warningView;
    public TextView warningText;
    public ImageButton closeWarningButton;
    /**
     * Last point moveMapToPos centred on; moveMapTo skips a repeat move to the same coordinates.
     */
    public MapPos lastPos = null;
    /**
     * Origin of the latest request; buildRoutingResultList uses it as the position of leading
     * instructions that have no geometry.
     */
    public MapPos startPos;
    /**
     * Entries of the overflow menu. onCreateView adds one with id 0, which onPopupSelected maps to
     * saving the route.
     */
    public List<ActionPopupItem> popupItems;


    /**
     * Swaps positions and titles together, then moves the highlight to the other field, so the
     * highlight stays on the value the user had focused. Only when no field is focused, that is
     * after a route was requested, does the swap request a new route.
     */
    private void onSwapClicked(final View view) {
        final Object temp = fromView.getTag();
        final String tempText = fromView.getText().toString();
        fromView.setTag(toView.getTag());
        fromView.setText(toView.getText().toString());
        toView.setTag(temp);
        toView.setText(tempText);
        if (currentTarget == Target.From) {
            new ViewAnimator(getContext(), view, R.anim.rotate_right_half, 300L, 0).start();
            setTarget(Target.To);
        } else if (currentTarget == Target.To) {
            new ViewAnimator(getContext(), view, R.anim.rotate_left_half, 300L, 0).start();
            setTarget(Target.From);
        } else
            new ViewAnimator(getContext(), view, R.anim.rotate_left_half, 300L, 0).start();
        if (currentTarget == Target.None)
            startNavigatorOrRoute();
    }

    /**
     * Header taps change the sheet only while a result is shown: Min goes to Med and Med goes to
     * Min. Max goes back to Med. Each animation ends in a camera fit because moveCamera is true on
     * every path.
     */
    private void onHeaderClicked(View view) {
        if (state != State.RoutingResult)
            return;

        switch (sheetSize) {
            case Min:
                animateSheetToHeight(getSheetHeight(), getMediumHeight(), Size.Med);
                break;
            case Med:
                animateSheetWithCallback(getSheetHeight(), getMinHeight(), Size.Min, true);
                break;
            case Max:
                animateSheetWithCallback(getSheetHeight(), getMediumHeight(), Size.Med, true);
                break;
            default:
                break;
        }

    }

    private void onFromClicked(View view) {
        setTarget(Target.From);
        innerSearchFragment.openSearch();
    }

    /**
     * Static accessors used by the anonymous Animation, listener and ElementClickListener classes
     * in this file to reach fields and methods of the enclosing fragment.
     */
    public static LinearLayout getBottomSheet(RoutingFragment routingFragment) {
        return routingFragment.bottomSheet;
    }

    public static void updateSheetHeight(RoutingFragment routingFragment, int heightPercent) {
        routingFragment.updateSheetHeightPercent(heightPercent);
    }

    public static void onSheetAnimated(RoutingFragment routingFragment) {
        routingFragment.updateRouteButtons();
    }

    public static void onSheetMax(RoutingFragment routingFragment) {
        routingFragment.onSheetMaxFinished();
    }

    public static int getSelectedIndex(RoutingFragment routingFragment) {
        return routingFragment.selectedIndex;
    }

    /**
     * Returns the stored index so a caller can write and read it in one expression.
     */
    public static int setSelectedIndex(RoutingFragment routingFragment, int index) {
        routingFragment.selectedIndex = index;
        return index;
    }

    private boolean onLocationUpdated(Location location, MapPos mapPos) {
        // Once this fragment has left its activity, returning true drops the listener.
        if (!isActive() || NavigatorState.isNavigating(getActivity()))
            return getActivity() == null;
        // The first fix fills an empty origin with the current location. setTarget comes first
        // because setEndpoint writes the field that currentTarget names; setEndpoint then runs
        // updateFromTo, which may focus the destination or start routing.
        if (fromView.getTag() == null) {
            setTarget(Target.From);
            setEndpoint(mapPos, getString(R.string.your_location));
        }
        if (loadingDialog != null)
            loadingDialog.dismiss();
        return false;
    }


    /**
     * Passes the adapter's row id to onPopupSelected, where id 0 saves the route, and closes the
     * popup either way.
     */
    private void onPopupItemClicked(ListPopupWindow listPopupWindow, AdapterView adapterView, View view, int position, long id) {
        onPopupSelected((int) id);
        listPopupWindow.dismiss();

    }


    private void onToClicked(View view) {
        setTarget(Target.To);
        innerSearchFragment.openSearch();
    }

    /**
     * This handler and the two after it forward map touches to the main fragment and return false,
     * so the map still receives the gesture; each is installed by a different intent in
     * handleIntent.
     */
    private boolean onSearchMapTouch(View view, MotionEvent motionEvent) {
        if (isActive()) {
            ((MainActivity2) getActivity()).getMainFragment().onMapTouched();
        }
        return false;
    }

    private boolean onSelectMapTouch(View view, MotionEvent motionEvent) {
        if (isActive()) {
            ((MainActivity2) getActivity()).getMainFragment().onMapTouched();
        }
        return false;
    }

    private boolean onMapTouchFinished(View view, MotionEvent event) {
        if (isActive()) {
            ((MainActivity2) getActivity()).getMainFragment().onMapTouched();
        }
        return false;
    }

    @Override
    public boolean handleIntent(Intent intent, Runnable runnable) {
        // Every action handled here returns false after acting; any other action is passed to the
        // base class.
        switch (intent.getAction()) {
            // Gives the map its normal touch handling back after the point chooser closes.
            case "CLOSE_LOCATION_SELECTOR": {
                ((MainActivity2) getActivity()).resetMapTouch();
                ((MainActivity2) getActivity()).getMapView().setOnTouchListener((view, motionEvent) -> onMapTouchFinished(view, motionEvent));
                return false;
            }

            case "SHOW_SEARCH": {
                setState(State.Search);
                return false;
            }

            case "CLOSE_SEARCH": {
                // Closing search does not restore a state while loading, or just after it, so the
                // loading view is not replaced.
                if (state != State.Loading && previousState != State.Loading)
                    restorePreviousState();
                return false;
            }

            // Opens the map point chooser titled and iconned for the focused endpoint; with no
            // focus the title is empty and the icon resource is 0.
            case "SHOW_CHOOSE_ON_MAP": {
                ((MainActivity2) getActivity()).showFloatFragment(
                        new FloatPointSelectorFragment(),
                        FragmentArgs
                                .chooser(
                                        currentTarget == Target.From ? "انتخاب مبدا" : (currentTarget == Target.To ? "انتخاب مقصد" : ""),
                                        currentTarget == Target.From ? R.drawable.ic_routing_new_a : (currentTarget == Target.To ? R.drawable.ic_routing_new_b : 0)
                                ),
                        "chooser");
                return false;
            }

            case "SELECT_LOCATION": {
                ((MainActivity2) getActivity()).resetMapTouch();

                ((MainActivity2) getActivity()).getMapView().setOnTouchListener((view, motionEvent) -> onSearchMapTouch(view, motionEvent));

                // The extras carry x, y and title. setEndpoint runs before search closes and may
                // itself start routing, which is why the later restore is skipped when the state
                // is already Loading.
                setEndpoint(
                        new MapPos(
                                intent.getExtras().getDouble("x"),
                                intent.getExtras().getDouble("y")
                        ),
                        intent.getExtras().getString("title")
                );

                innerSearchFragment.clearQuery();
                innerSearchFragment.closeSearch();
                if (state != State.Loading)
                    restorePreviousState();

                return false;
            }

            case "CLOSE_NAVIGATOR": {
                ((MainActivity2) getActivity()).resetMapTouch();

                // Route layers are removed first. While a navigation is still running the fragment
                // asks to be closed; otherwise it stays open with the destination cleared for a
                // new search.
                closeRoutingLayers();

                ((MainActivity2) getActivity()).getMapView().setOnTouchListener((view, motionEvent) -> onSelectMapTouch(view, motionEvent));
                if (NavigatorState.isNavigating(getActivity())) {
                    ((MainActivity2) getActivity()).sendIntent(RoutingFragment.class.getName(), new Intent("CLOSE_ROUTING"));
                } else {
                    resetDestination();
                }

                return false;
            }

            case "SELECT_POI": {
                // A POI without a position is ignored. Only POIs that were not picked on the map
                // are added to the search history, by id.
                final PointItem poiNode = intent.getExtras().getParcelable("poiNode");
                if (poiNode != null && poiNode.getPos() != null) {
                    setEndpoint(poiNode.getPos(), poiNode.getTitle());
                    if (!poiNode.isFromMap()) {
                        new HistoryStore(getContext()).add(poiNode.getId());
                    }
                }
                return false;
            }

            case "CHOOSE_MY_LOCATION": {
                useCurrentLocation();
                return false;
            }
            // Follows the same steps as onRoutesReceived, but without a loading dialog and with
            // showRouteLayer(false), so the camera does not jump during a reroute. A parse failure
            // or missing routes leaves the current view unchanged, and exceptions are only logged.
            case "REROUTE": {
                try {
                    JSONObject routeJson = new JSONObject(intent.getExtras().getString("route"));
                    routingResult = RoutingHelper.parse(getActivity(), routeJson, routingType);
                    selectedIndex = 0;
                    if (routingResult == null || routingResult.getRoutes() == null)
                        return false;
                    routingResult.setJson(routeJson);
                    updateRouteButtons();
                    setState(State.RoutingResult);
                    showRouteLayer(false);
                    if (routingType == RoutingHelper.RoutingType.ROUTING_TYPE_CAR)
                        updateStartButton();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
            default:
                return super.handleIntent(intent, runnable);
        }
    }


    /**
     * A row tap toggles the box and stores the new value under StringUtils.toKey(title) in the
     * ROUTING preferences, the same key buildSettingsList, updateSettingsSummary and
     * showRoutingWarning read.
     */
    private void onCheckBoxRowClicked(CheckBox checkBox, String tag, View view) {
        checkBox.setChecked(!checkBox.isChecked());
        getContext()
                .getSharedPreferences("ROUTING", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(StringUtils.toKey(tag), checkBox.isChecked())
                .apply();
    }

    /**
     * The radio's tag is its title, so passing the radio to unselectOtherOptions clears every
     * other option in the group. Each cleared option is also stored false, and this one is then
     * checked and stored true.
     */
    private void onRadioOptionSelected(LinearLayout layout, RadioButton radioButton, String tag, View view) {
        unselectOtherOptions(layout, radioButton);

        radioButton.setChecked(true);
        getContext()
                .getSharedPreferences("ROUTING", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(StringUtils.toKey(tag), radioButton.isChecked())
                .apply();
    }

    /**
     * A click on the radio itself has already checked it, so only the other options need clearing
     * before the new value is stored.
     */
    private void onRadioOptionClicked(LinearLayout layout, String tag, RadioButton radioButton, View view) {
        unselectOtherOptions(layout, view);
        getContext()
                .getSharedPreferences("ROUTING", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(StringUtils.toKey(tag), radioButton.isChecked())
                .apply();
    }

    public static void onSheetMin(RoutingFragment routingFragment) {
        routingFragment.onSheetMinFinished();
    }

    /**
     * Builds a temporary point source from the corners of the route extent and the marker extent,
     * so their combined extent gives one bounding box for both.
     */
    private void fitRouteToScreen() {
        if (!isActive())
            return;
        MapView mapView = ((MainActivity2) getActivity()).getMapView();
        PointStyle pointStyle = new PointStyleBuilder().buildStyle();
        LocalVectorDataSource pointSource = new LocalVectorDataSource(MapView.projection);
        pointSource.add(new Point(onRouteSource.getDataExtent().getMin(), pointStyle));
        pointSource.add(new Point(onRouteSource.getDataExtent().getMax(), pointStyle));

        // markerSource holds only the A/B markers and is absent until showRouteOnMap has run.
        if (markerSource != null) {
            pointSource.add(new Point(markerSource.getDataExtent().getMin(), pointStyle));
            pointSource.add(new Point(markerSource.getDataExtent().getMax(), pointStyle));
        }
        MapBounds mapBounds = new MapBounds(pointSource.getDataExtent().getMin(), pointSource.getDataExtent().getMax());
        // Only fits while a result is shown. The box keeps 12 dp at the sides and 48 dp at the
        // top, and stops 16 dp above the sheet so the route is not hidden behind it.
        if (state == State.RoutingResult)
            mapView.moveToFitBounds(
                    mapBounds,
                    new ScreenBounds(
                            new ScreenPos(
                                    DimenUtils.dpToPx(getContext(), 12),
                                    DimenUtils.dpToPx(getContext(), 48)
                            ),
                            new ScreenPos(
                                    mapView.getWidth() - DimenUtils.dpToPx(getContext(), 12),
                                    mapView.getHeight() - bottomSheet.getHeight() - DimenUtils.dpToPx(getContext(), 16)
                            )
                    ),
                    false,
                    false,
                    true,
                    0.5f
            );
        // Releases the lock taken by route switching once the fit has been issued.
        routingLocked = false;
    }

    public static void onSheetMedium(RoutingFragment routingFragment, boolean moveCamera) {
        routingFragment.onSheetMediumFinished(moveCamera);
    }

    private void animateCameraTo(MapPos mapPos) {
        // Passes the result list height, so moveMapToPos places the point above the centre by half
        // that height, clear of the sheet.
        moveMapTo(mapPos, resultLayout.getHeight(), false);
    }

    /**
     * Ignored while a drag is in progress and when the sheet is collapsed.
     */
    private void onRoutingItemClicked(View view) {
        if (!touchEnabled || sheetSize == Size.Min)
            return;
        if (view.getTag(R.id.routing_instruction_tag) == null)
            return;
        if (!(view.getTag(R.id.routing_instruction_tag) instanceof RouteInstruction))
            return;

        RouteInstruction instruction = (RouteInstruction) view.getTag(R.id.routing_instruction_tag);
        MapPos mapPos = null;
        // Position is chosen in order: the explicit tag that buildRoutingResultList sets for
        // instructions without geometry, then the first marker, then the first vertex of the line.
        if (view.getTag(R.id.routing_mapPos_tag) != null)
            mapPos = (MapPos) view.getTag(R.id.routing_mapPos_tag);
        else {
            if (instruction.getMarkers().size() > 0)
                mapPos = instruction.getMarkers().get(0).getGeometry().getCenterPos();
            else if (instruction.getLine() != null &&
                    instruction.getLine().getGeometry() != null &&
                    instruction.getLine().getGeometry().getPoses().size() != 0) {
                mapPos = instruction.getLine().getGeometry().getPoses().get(0);
            }
        }


        if (mapPos == null)
            return;
        int delay = 0;
        // A full-height sheet first shrinks to medium with moveCamera false, so its own camera fit
        // does not fight this move; the move then waits 250 ms for the 300 ms shrink to be mostly
        // done.
        if (sheetSize == Size.Max) {
            animateSheetWithCallback(getSheetHeight(), getMediumHeight(), Size.Med, false);
            delay = 250;
        }

        final MapPos finalMapPos = mapPos;
        new Handler().postDelayed(() -> animateCameraTo(finalMapPos), delay);
    }

    /**
     * When the user cancelled, onLoadingCancelled has already shown the error state, so a late
     * failure only logs and closes the dialog.
     */
    private void onRouteFailed(Dialog dialog, Exception e) {
        e.printStackTrace();
        dialog.dismiss();
        if (!cancelled) {
            showRoutingError(dialog);
        }
    }

    private void hideWarning(View view) {
        warningView.setVisibility(View.GONE);
    }

    /**
     * The touch listener returns true, so the button's own click handling does not run;
     * onSheetTouch calls performClick itself when the touch was not a drag.
     */
    private boolean onLeftTouch(View view, MotionEvent motionEvent) {
        onSheetTouch(view, motionEvent);
        return true;
    }

    private void onRerouteClicked(View view) {
        startNavigatorOrRoute();
    }

    private void onRightClicked(View view) {
        selectPrevRoute();
    }

    /**
     * The left arrow moves toward the end of the route list and the right arrow toward the start.
     */
    private void onLeftClicked(View view) {
        selectNextRoute();
    }

    private void onSettingClicked(View view) {
        new ViewAnimator(getContext(), view, R.anim.punch).start();
        showSettingsDialog();
    }

    private void onRoutingTypeClicked(View view) {
        setState(State.SelectRoutingType);
    }

    /**
     * Marks the request cancelled so a late reply or failure is dropped, and shows the error panel
     * with refresh text; tapping that text calls startNavigatorOrRoute again.
     */
    private void onLoadingCancelled(DialogInterface dialogInterface) {
        cancelled = true;
        reroutingText.setBackgroundColor(getResources().getColor(R.color.routing_cancel));
        reroutingText.setText(getResources().getString(R.string.routing_get_data_refresh));
        setState(State.RoutingError);
    }

    /**
     * showWarning is true here, so every condition that blocks navigation is explained in a
     * dialog.
     */
    private void onNavigateClicked(View view) {
        startRouting(true);
    }

    private void onCloseClicked(View view) {
        // Layers are removed here before the close request is sent.
        closeRoutingLayers();
        ((MainActivity2) getActivity()).sendIntent(RoutingFragment.class.getName(), new Intent("CLOSE_ROUTING"));
    }

    private void onBackClicked(View view) {
        handleBackPressed();
    }

    /**
     * Focuses the origin, opens search and starts speech input; the spoken result reaches the
     * inner search fragment through onActivityResult.
     */
    private void onFromLocationClicked(View view) {
        setTarget(Target.From);
        innerSearchFragment.openSearch();
        AppUtils.startSpeechInput(getActivity(), "صحبت کنید", 2500);
    }

    /**
     * Called after the routing type list has collapsed. With no field focused it routes again with
     * the new type; otherwise it returns to the earlier state unless a request is loading.
     */
    private void onRoutingTypeListClosed() {
        if (currentTarget == Target.None)
            startNavigatorOrRoute();
        else if (state != State.Loading)
            restorePreviousState();
    }

    /**
     * Same guard as CLOSE_SEARCH; used after useCurrentLocation fills an endpoint.
     */
    private void restoreStateIfNotLoading() {
        if (state != State.Loading && previousState != State.Loading)
            restorePreviousState();
    }

    private void onToLocationClicked(View view) {
        setTarget(Target.To);
        innerSearchFragment.openSearch();
        AppUtils.startSpeechInput(getActivity(), "صحبت کنید", 2500);
    }

    private boolean onBottomTouch(View view, MotionEvent motionEvent) {
        onSheetTouch(view, motionEvent);
        return true;
    }

    private void onRoutingTypeSelected(View view) {
        // Rows built by buildRoutingTypeItems carry their RoutingOption as tag; any other view is
        // ignored.
        if (view.getTag() == null || !(view.getTag() instanceof RoutingOption))
            return;
        RoutingOption option = (RoutingOption) view.getTag();
        routingTypeButton.setImageResource(option.getIconRes());
        routingTypeButton.setColorFilter(getResources().getColor(option.getColorRes()), PorterDuff.Mode.SRC_ATOP);
        routingType = option.getType();
        // Stored before anything else, because showRouteLayer and showRoutingWarning read the
        // saved type name rather than the field.
        getContext()
                .getSharedPreferences("NESHAN", Context.MODE_PRIVATE)
                .edit()
                .putString("routing_type_2", routingType.name())
                .apply();

        statusTypeText.setText(getResources().getString(option.getTitleRes()));

        routingIconRes = option.getIconRes();
        statusIcon.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);

        // A type with no options hides the settings button: it fades for 150 ms and is removed at
        // 200 ms. A type with options fades it back in if it was hidden.
        if (getResources().obtainTypedArray(option.getOptionsRes()).length() == 0) {
            if (settingButton.isShown()) {
                new ViewAnimator(getContext(), settingButton, R.anim.fade_out, 150L, 0).start();
                new Handler().postDelayed(this::hideSettingButton, 200);
            }
        } else {
            if (!settingButton.isShown()) {
                settingButton.setVisibility(View.VISIBLE);
                new ViewAnimator(getContext(), settingButton, R.anim.fade_in, 150L, 0).start();
            }
        }
        animateRoutingTypeItems();

        final int count = routingTypeContainer.getChildCount();
        // After the collapse delay, onRoutingTypeListClosed routes again with the new type when no
        // field is focused. Otherwise it returns to the previous state.
        new Handler().postDelayed(this::onRoutingTypeListClosed, count + 100 + 200);


        // Recomputing the summary can change footerHeight, so a result or error sheet gets the new
        // height at once.
        updateSettingsSummary(
                getResources().obtainTypedArray(option.getOptionsRes()),
                getResources().obtainTypedArray(option.getDefaultsRes()),
                getResources().getBoolean(option.getMultiSelectRes())
        );


    }

    /**
     * Builds the options dialog for the current routing type from its resource arrays. Choices are
     * written to the preferences as soon as they are clicked, so Cancel does not undo them; both
     * buttons only refresh the summary.
     */
    public final void showSettingsDialog() {
        Dialog settingsDialog = new Dialog(getActivity());

        Window dialogWindow = settingsDialog.getWindow();
        dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        settingsDialog.setCanceledOnTouchOutside(true);
        settingsDialog.setCancelable(true);

        settingsDialog.setContentView(R.layout.dialog_routing_settings);
        TextView tvTitle = settingsDialog.findViewById(R.id.tvTitle);
        TextView tvCancel = settingsDialog.findViewById(R.id.tvCancel);
        TextView tvAccept = settingsDialog.findViewById(R.id.tvAccept);
        LinearLayout llSetting = settingsDialog.findViewById(R.id.llSetting);

        // Before routing, while a field is still focused, only Cancel is offered. After a route
        // was requested only Accept is offered, and Accept requests a new route.
        if (currentTarget != Target.None)
            tvAccept.setVisibility(View.GONE);
        else
            tvCancel.setVisibility(View.GONE);

        tvTitle.setTypeface(FontManager.getInstance(getContext()).getRegular());
        tvAccept.setTypeface(FontManager.getInstance(getContext()).getRegular());
        tvCancel.setTypeface(FontManager.getInstance(getContext()).getRegular());

        for (RoutingOption option : routingOptions)
            if (option.getType() == routingType) {
                tvTitle.setText(getResources().getString(option.getTitleRes()));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(option.getIconRes()), null);
                tvTitle.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(option.getColorRes()), PorterDuff.Mode.SRC_ATOP);
                tvTitle.setTextColor(getResources().getColor(option.getColorRes()));

                buildSettingsList(
                        llSetting,
                        getResources().obtainTypedArray(option.getOptionsRes()),
                        getResources().obtainTypedArray(option.getDefaultsRes()),
                        getResources().getBoolean(option.getMultiSelectRes())
                );
            }

        tvCancel.setOnClickListener(v -> onSettingsCancel(settingsDialog, v));
        tvAccept.setOnClickListener(v -> onSettingsAccept(settingsDialog, v));

        settingsDialog.show();
    }

    private void onSettingsCancel(Dialog settingsDialog, View v) {
        settingsDialog.cancel();
        // Redraws the summary for the active type from the stored choices.
        for (RoutingOption option : routingOptions)
            if (option.getType() == routingType) {

                updateSettingsSummary(
                        getResources().obtainTypedArray(option.getOptionsRes()),
                        getResources().obtainTypedArray(option.getDefaultsRes()),
                        getResources().getBoolean(option.getMultiSelectRes())
                );
            }
    }

    /**
     * Closes the dialog, refreshes the summary and routes again with the new options.
     */
    private void onSettingsAccept(Dialog settingsDialog, View v) {
        settingsDialog.cancel();
        for (RoutingOption option : routingOptions)
            if (option.getType() == routingType) {
                updateSettingsSummary(
                        getResources().obtainTypedArray(option.getOptionsRes()),
                        getResources().obtainTypedArray(option.getDefaultsRes()),
                        getResources().getBoolean(option.getMultiSelectRes())
                );
            }
        startNavigatorOrRoute();
    }

    /**
     * Only detaches the two layers from the map; the sources, routingResult and the layer fields
     * stay set.
     */
    public void closeRoutingLayers() {
        if (!isActive())
            return;
        if (routeLayer != null)
            ((MainActivity2) getActivity()).getMapView().getLayers().remove(routeLayer);
        if (markerLayer != null)
            ((MainActivity2) getActivity()).getMapView().getLayers().remove(markerLayer);
    }

    public void showRouteLayer(boolean moveCamera) {

        // Redraws all route elements for routingResult and selectedIndex, rebuilds the instruction
        // list, then either starts automatic navigation or fits the camera.
        menuButton.setVisibility(View.VISIBLE);
        final MapView mapView = ((MainActivity2) getActivity()).getMapView();
        if (onRouteSource == null)
            onRouteSource = new ElementClickListener() {
                private void selectRoute() {
                    onSheetAnimated(RoutingFragment.this);
                    RoutingFragment.this.showRouteLayer(true);
                }

                @Override
                public boolean onElementClicked(VectorElement element) {
                    RoutingResult result = RoutingFragment.this.routingResult;
                    // Switching by tapping a line only applies to car results with more than one
                    // route. The LN metadata on each element holds its route index as a string.
                    if (result != null &&
                            result.getRoutes() != null &&
                            RoutingFragment.this.routingResult.getRoutes().size() > 1 &&
                            RoutingFragment.this.routingResult.getVehicle() == RoutingResult.Vehicle.Car &&
                            StringUtils.isNotEmpty(element.getMetaDataElement("LN").getString())) {
                        Integer index = Integer.valueOf(element.getMetaDataElement("LN").getString());
                        // A tap on the route already selected does nothing. The redraw is posted
                        // to the UI thread, and it also refreshes the arrows through
                        // onSheetAnimated.
                        if (getSelectedIndex(RoutingFragment.this) != index.intValue()) {
                            setSelectedIndex(RoutingFragment.this, index);
                            RoutingFragment.this.getActivity().runOnUiThread(() -> selectRoute());
                        }
                    }
                    return false;
                }
            };
        else
            onRouteSource.removeAll(onRouteSource.getAll());
        // Drops the old layer before its replacement is added, so two route layers are never on
        // the map together.
        if (routeLayer != null)
            mapView.getLayers().remove(routeLayer);


        List<List<RouteInstruction>> routes = routingResult.getRoutes();

        // Car results first add the alternative line of every unselected route, each tagged with
        // its index so a tap can select it.
        if (routingResult.getVehicle() == RoutingResult.Vehicle.Car) {
            for (int r = 0; r < routes.size(); r++) {
                if (r != selectedIndex) {
                    for (int i = 0; i < routes.get(r).size(); i++) {
                        if (routes.get(r).get(i).getLine() == null)
                            continue;
                        VectorElement vectorElement = ((CarInstruction) routes.get(r).get(i)).getAlternativeLine();
                        vectorElement.setMetaDataElement("LN", new Variant(String.valueOf(r)));
                        onRouteSource.add(vectorElement);
                    }
                }
            }
        }


        // Then the selected route: other vehicles add each instruction's markers, and every
        // instruction with a line adds that line, which car results tag with the selected index.
        for (int i = 0; i < routes.get(selectedIndex).size(); i++) {
            if (routingResult.getVehicle() != RoutingResult.Vehicle.Car &&
                    routes.get(selectedIndex).get(i).getMarkers() != null)
                for (Marker marker : routes.get(selectedIndex).get(i).getMarkers())
                    onRouteSource.add(marker);
            VectorElement element = routes.get(selectedIndex).get(i).getLine();
            if (element != null) {
                if (routingResult.getVehicle() == RoutingResult.Vehicle.Car)
                    element.setMetaDataElement("LN", new Variant(String.valueOf(selectedIndex)));
                onRouteSource.add(element);
            }
        }

        // Each car route gets a duration balloon. It sits at the centre of the line of its middle
        // instruction when the route has more than two instructions, for example index 3 of 7, and
        // at the first instruction otherwise. Routes with no duration text get no balloon.
        if (routingResult.getVehicle() == RoutingResult.Vehicle.Car) {
            for (int r = 0; r < routes.size(); r++) {

                BalloonPopupStyle style = createBalloonStyle(((CarInstruction) routes.get(r).get(0)).getDurationText(), r == selectedIndex);
                if (style == null)
                    continue;
                VectorElement vectorElement = new BalloonPopup(routes.get(r).get(routes.get(r).size() > 2 ? (routes.get(r).size() / 2) : 0).getLine().getGeometry().getCenterPos(), style, "", "");
                vectorElement.setMetaDataElement("LN", new Variant(String.valueOf(r)));
                onRouteSource.add(vectorElement);
            }
        }

        // The layer wraps the refilled source and is added through the map helper.
        routeLayer = new VectorLayer(onRouteSource);
        mapView.getHelper().addLayer(routeLayer);

        buildRoutingResultList();

        if (autoNavigate && getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getString("routing_type_2", RoutingHelper.RoutingType.ROUTING_TYPE_CAR.name()).equals(RoutingHelper.RoutingType.ROUTING_TYPE_CAR.name())) {
            // Only once: a reroute or another route's redraw does not start it again.
            autoNavigate = false;
            startRouting(false);
            // The navigation start does not fit the camera, so the lock is released here.
            routingLocked = false;
        } else if (moveCamera)
            fitCameraToRoute();
        else
            routingLocked = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are always forwarded to the inner search fragment by its tag, for example spoken
        // input, before this fragment handles a route picked from history.
        super.onActivityResult(requestCode, resultCode, data);
        getActivity().getSupportFragmentManager().findFragmentByTag("innerSearch").onActivityResult(requestCode, resultCode, data);
        // Only a successful result for this request code with an id loads a saved route; an
        // unknown id or a failed load changes nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == 9898 && data != null && data.hasExtra("id")) {
            long id = data.getExtras().getLong("id");
            SavedRoute historyItem = RouteHistoryDatabase.getInstance(getActivity()).find(id);
            if (historyItem != null) {
                try {
                    loadRouteFromHistory(historyItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the navigator with both endpoints, a fresh copy of the route JSON and the selected
     * index. Re-parsing that JSON is what can throw JSONException. The origin is saved for
     * resuming, and the route layers are hidden, not removed, so they can be shown again.
     */
    public final void startNavigator() throws JSONException {
        ((MainActivity2) getActivity()).showFloatFragment(
                new NavigatorFragment(),
                FragmentArgs.navigator(
                        (MapPos) fromView.getTag(),
                        fromView.getText().toString(),
                        (MapPos) toView.getTag(),
                        toView.getText().toString(),
                        new JSONObject(routingResult.getJson().toString()),
                        selectedIndex
                ),
                "navigator"
        );

        dataSaverHandler.setSrc((MapPos) fromView.getTag());

        routeLayer.setVisible(false);
        markerLayer.setVisible(false);
    }

    /**
     * A repeat move to lastPos is skipped. Tilt goes to 90 over 0.4 s. When the map was tilted,
     * the move waits 500 ms so it starts after the tilt animation. onSheetMaxFinished and
     * onSheetMinFinished clear lastPos, so the same point can be recentred after a size change.
     */
    public void moveMapTo(MapPos mapPos, int height, boolean afterExpand) {
        final MapView mapView = ((MainActivity2) getActivity()).getMapView();
        // Coordinates are compared exactly, so any change at all triggers a new move.
        if (lastPos == null || lastPos.getX() != mapPos.getX() || lastPos.getY() != mapPos.getY()) {
            mapView.setTilt(90, 0.4f);
            new Handler().postDelayed(() -> moveMapToPos(mapPos, mapView, afterExpand, height), mapView.getTilt() != 90 ? 500 : 0);
        }
    }

    @Override
    public void onViewsReady() {
        // The embedded search fragment is created and committed into flSearch under the tag
        // innerSearch, which onActivityResult looks up.
        innerSearchFragment = new SearchFragment();
        innerSearchFragment.setArguments(FragmentArgs.search(false, true, true, false, true, true, false, false));
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.flSearch, innerSearchFragment, "innerSearch");
        transaction.commit();
        setState(State.Default);
        // Without a working connection and without saved routes the fragment cannot route. With no
        // network it shows the no-internet notice; with a network that cannot reach the server it
        // shows a toast and closes. Otherwise it builds the routing type list.
        if (!AppUtils.isOnline(getContext())
                && !RouteHistoryDatabase.getInstance(getActivity()).hasRoutes()) {
            if (!AppUtils.isNetworkConnected(getActivity())) {
                AppUtils.showNoInternet(getActivity());
            } else {
                Toast.makeText(getActivity(), getString(R.string.no_ping), Toast.LENGTH_LONG).show();
                close();
            }
        } else {
            buildRoutingTypeItems();
        }

        setTarget(Target.From);

        String strFrom = getArguments().getString("FROM", null);
        MapPos fromPos = null;
        // A launch coordinate counts only when both values are above zero, so zero or negative
        // input leaves that endpoint empty. A missing title falls back to the formatted
        // coordinates.
        if (getArguments().getDouble("FROM_X") > 0 && getArguments().getDouble("FROM_Y") > 0)
            fromPos = new MapPos(getArguments().getDouble("FROM_X"), getArguments().getDouble("FROM_Y"));
        if (fromPos != null)
            setEndpoint(fromPos, !StringUtils.isNotEmpty(strFrom) ? StringUtils.format(fromPos) : strFrom);

        String strTo = getArguments().getString("TO", null);
        MapPos toPos = null;
        if (getArguments().getDouble("TO_X") > 0 && getArguments().getDouble("TO_Y") > 0)
            toPos = new MapPos(getArguments().getDouble("TO_X"), getArguments().getDouble("TO_Y"));
        // With both endpoints given, the origin's setEndpoint moves focus to the destination, and
        // the destination's setEndpoint then starts routing through updateFromTo.
        if (toPos != null) {
            if (!StringUtils.isNotEmpty(strTo)) strTo = StringUtils.format(toPos);
            setTarget(Target.To);
            setEndpoint(toPos, strTo);
        }
        autoNavigate = getArguments().getBoolean("AUTO_NAVIGATE");

        // While a navigation is running, the origin is replaced by the saved navigation origin and
        // startNavigatorOrRoute reopens the navigator.
        if (NavigatorState.isNavigating(getActivity())) {
            setTarget(Target.From);
            dataSaverHandler.load();
            setEndpoint(dataSaverHandler.src, getString(R.string.your_location));
            startNavigatorOrRoute();
        }

    }

    @Override
    public void applyTheme() {
        // mutate gives each view its own drawable state, so the tint does not reach other views
        // that share the same resource.
        rightButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        leftButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        navigateButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.SRC_ATOP);
        statusIcon.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.text), PorterDuff.Mode.SRC_ATOP);

    }

    public final void requestRouteFromServer(MapPos src, MapPos dst, Dialog dialog) {
        // Both callbacks receive the loading dialog so they can close it.
        ApiClient.getRoute(
                getActivity(),
                buildRoutingParams(
                        src,
                        dst,
                        routingType
                ),
                json -> onRoutesReceived(dialog, json),
                e -> onRouteFailed(dialog, e)
        );
    }

    @Override
    public boolean handleBackPressed() {
        // The inner search fragment handles back first; false from it, or from any step below,
        // means the press was used here. Only the last step returns true, after the route layers
        // are removed.
        if (!innerSearchFragment.handleBackPressed())
            return false;
        if (state == State.Search) {
            restorePreviousState();
            return false;
        }
        // The type list collapses item by item, and the earlier state is restored once the child
        // count plus 300 ms has passed.
        if (state == State.SelectRoutingType && previousState != null) {
            animateRoutingTypeItems();

            final int count = routingTypeContainer.getChildCount();
            new Handler().postDelayed(this::restoreState, count + 100 + 200);
            return false;
        }
        // A sheet larger than its minimum shrinks by one step, with a camera fit at the end.
        if (sheetSize == Size.Med) {
            animateSheetWithCallback(getSheetHeight(), getMinHeight(), Size.Min, true);
            return false;
        }
        if (sheetSize == Size.Max) {
            animateSheetWithCallback(getSheetHeight(), getMediumHeight(), Size.Med, true);
            return false;
        }
        closeRoutingLayers();
        return true;
    }

    /**
     * Animates the sheet height from heightFrom to heightTo and on end calls the finish handler of
     * the target size; a medium target receives moveCamera as given.
     */
    public final void animateSheetWithCallback(final int heightFrom, final int heightTo, final Size size, final boolean moveCamera) {
        // A running height animation is cancelled first so two animations do not both write the
        // layout params.
        if (bottomSheet.getAnimation() != null)
            bottomSheet.getAnimation().cancel();
        bottomSheet.clearAnimation();
        sheetSize = size;
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                ViewGroup.LayoutParams params = getBottomSheet(RoutingFragment.this).getLayoutParams();
                // At t = 1 the exact target is written, avoiding truncation. Between, height is
                // from - (from - to) * t; for example from 200 to 1000 at t = 0.5 gives 200 + 400
                // = 600.
                params.height = interpolatedTime == 1 ? heightTo : heightFrom - (int) ((heightFrom - heightTo) * interpolatedTime);
                getBottomSheet(RoutingFragment.this).requestLayout();
                // -1 makes updateSheetHeightPercent derive the percent from the new height, so
                // colours and sizes follow every frame.
                updateSheetHeight(RoutingFragment.this, -1);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                switch (size) {
                    case Min:
                        onSheetMin(RoutingFragment.this);
                        break;
                    case Med:
                        onSheetMedium(RoutingFragment.this, moveCamera);
                        break;
                    case Max:
                        onSheetMax(RoutingFragment.this);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        a.setDuration(300L);
        bottomSheet.startAnimation(a);

    }

    /**
     * Same animation as animateSheetWithCallback, except that a medium target always ends with a
     * camera fit.
     */
    public final void animateSheetToHeight(final int heightFrom, final int heightTo, final Size size) {
        if (bottomSheet.getAnimation() != null)
            bottomSheet.getAnimation().cancel();
        bottomSheet.clearAnimation();
        sheetSize = size;
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                ViewGroup.LayoutParams params = getBottomSheet(RoutingFragment.this).getLayoutParams();
                // Same interpolation written as from + (to - from) * t; for example from 1000 to
                // 500 at t = 0.2 gives 900.
                params.height = interpolatedTime == 1 ? heightTo : (int) ((heightTo - heightFrom) * interpolatedTime) + heightFrom;
                getBottomSheet(RoutingFragment.this).requestLayout();
                updateSheetHeight(RoutingFragment.this, -1);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                switch (size) {
                    case Med:
                        onSheetMedium(RoutingFragment.this, true);
                        break;
                    case Max:
                        onSheetMax(RoutingFragment.this);
                        break;
                    case Min:
                        onSheetMin(RoutingFragment.this);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        a.setDuration(300L);
        bottomSheet.startAnimation(a);

    }

    /**
     * Writes the position and title into the focused field and moves the flow on through
     * updateFromTo. A position equal to the other endpoint's is refused with a toast and false,
     * and no field changes. With no field focused nothing is written, but updateFromTo still
     * routes again with the current endpoints, and true is returned. A missing title falls back to
     * the formatted coordinates.
     */
    public final boolean setEndpoint(MapPos mapPos, String title) {
        if (currentTarget == Target.From) {
            if (toView.getTag() != null && toView.getTag() instanceof MapPos) {
                MapPos toMapPos = (MapPos) toView.getTag();
                if (mapPos.getX() == toMapPos.getX() && mapPos.getY() == toMapPos.getY()) {
                    Toast.makeText(getActivity(), "مبدا و مقصد نمی\u200cتواند یکی باشد", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            fromView.setTag(mapPos);
            if (StringUtils.isNotEmpty(title))
                fromView.setText(title);
            else
                fromView.setText(StringUtils.format(mapPos));
        } else if (currentTarget == Target.To) {
            if (fromView.getTag() != null && fromView.getTag() instanceof MapPos) {
                MapPos fromMapPos = (MapPos) fromView.getTag();
                if (mapPos.getX() == fromMapPos.getX() && mapPos.getY() == fromMapPos.getY()) {
                    Toast.makeText(getActivity(), "مبدا و مقصد نمی\u200cتواند یکی باشد", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            toView.setTag(mapPos);
            if (StringUtils.isNotEmpty(title))
                toView.setText(title);
            else
                toView.setText(StringUtils.format(mapPos));
        }
        updateNavigateButton();

        updateFromTo();
        return true;
    }

    /**
     * Styles the focused field bold and bright and the other one dimmed, and changes the search
     * hint to match; None dims both and keeps the last hint.
     */
    public final void setTarget(Target target) {
        currentTarget = target;
        if (target == Target.From) {
            toView.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded_deactive));
            fromView.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded_active));
            toView.setTypeface(toView.getTypeface(), Typeface.NORMAL);
            fromView.setTypeface(fromView.getTypeface(), Typeface.BOLD);
            toView.setHintTextColor(Color.parseColor("#77ffffff"));
            fromView.setHintTextColor(Color.parseColor("#ffffff"));
            toView.setTextColor(Color.parseColor("#99ffffff"));
            fromView.setTextColor(Color.parseColor("#ffffff"));
            toButton.setAlpha(0.7f);
            fromButton.setAlpha(1f);
            innerSearchFragment.setSearchHints("جستجوی مبدا", "جستجوی مبدا");
        } else if (target == Target.To) {
            toView.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded_active));
            fromView.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded_deactive));
            toView.setTypeface(toView.getTypeface(), Typeface.BOLD);
            fromView.setTypeface(fromView.getTypeface(), Typeface.NORMAL);
            toView.setHintTextColor(Color.parseColor("#ffffff"));
            fromView.setHintTextColor(Color.parseColor("#77ffffff"));
            toView.setTextColor(Color.parseColor("#ffffff"));
            fromView.setTextColor(Color.parseColor("#99ffffff"));
            toButton.setAlpha(1f);
            fromButton.setAlpha(0.7f);
            innerSearchFragment.setSearchHints("جستجوی مقصد", "جستجوی مقصد");
        } else {
            toView.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded_deactive));
            fromView.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded_deactive));

            toView.setTextColor(Color.parseColor("#ffffff"));
            fromView.setTextColor(Color.parseColor("#ffffff"));
            toView.setTypeface(toView.getTypeface(), Typeface.NORMAL);
            fromView.setTypeface(fromView.getTypeface(), Typeface.NORMAL);
            toView.setHintTextColor(Color.parseColor("#77ffffff"));
            fromView.setHintTextColor(Color.parseColor("#77ffffff"));
            toButton.setAlpha(0.85f);
            fromButton.setAlpha(0.85f);
        }
        // The search list offers the current location option only when neither field already holds
        // it.
        if (!(fromView.getText().toString().equals(getString(R.string.your_location)) ||
                toView.getText().toString().equals(getString(R.string.your_location))
        ))
            innerSearchFragment.showMyLocationOption();
        else
            innerSearchFragment.hideMyLocationOption();
    }

    public void setSheetViews(ArrayList<View> sheetViews) {
        this.sheetViews = sheetViews;

    }

    /**
     * Replaces the A and B markers and frames both. The frame uses display metrics rather than the
     * map view's size, with 24 dp margins, and ends above the sheet.
     */
    public final void showRouteOnMap(MapPos from, MapPos to) {
        MapView mapView = ((MainActivity2) getActivity()).getMapView();
        if (mapView == null)
            return;
        if (markerLayer != null)
            mapView.getLayers().remove(markerLayer);
        markerSource = new VectorElementCollection(MapView.projection);
        markerSource.add(new Marker(from, createMarkerStyle(R.drawable.ic_routing_new_a)));
        markerSource.add(new Marker(to, createMarkerStyle(R.drawable.ic_routing_new_b)));
        markerLayer = new VectorLayer(markerSource);
        // Without a layer list the new layer is not added, but markerLayer already points to it.
        if (mapView.getLayers() == null)
            return;
        mapView.getHelper().addLayer(markerLayer);


        // An infinite extent means the source has no usable bounds, so the camera is left alone.
        if (Double.isInfinite(markerSource.getDataExtent().getMin().getX()))
            return;
        mapView.moveToFitBounds(
                new MapBounds(markerSource.getDataExtent().getMin(), markerSource.getDataExtent().getMax()),
                new ScreenBounds(
                        new ScreenPos(
                                DimenUtils.dpToPx(getContext(), 24),
                                DimenUtils.dpToPx(getContext(), 24)
                        ),
                        new ScreenPos(
                                metrics.widthPixels - DimenUtils.dpToPx(getContext(), 24),
                                metrics.heightPixels - bottomSheet.getHeight() - DimenUtils.dpToPx(getContext(), 24)
                        )
                ),
                true,
                0.5f
        );


    }

    /**
     * Maps the sheet height onto the look of the header. A heightPercent of -1 is derived as
     * (height - min) / (medium - min) * 100; with min 100 and medium 1000, a height of 550 gives
     * 50. Heights above medium clamp to 100, and heights below min give a negative value, which
     * leaves everything unchanged.
     */
    public final void updateSheetHeightPercent(int heightPercent) {
        if (heightPercent == -1)
            heightPercent = (int) (((float) (getSheetHeight() - getMinHeight()) / (float) (getMediumHeight() - getMinHeight())) * 100);

        if (heightPercent > 100)
            heightPercent = 100;
        if (heightPercent < 0 || heightPercent > 100)
            return;
        // percent runs the other way: 100 when collapsed and 0 at medium height or above.
        int percent = 100 - heightPercent;
        // Above 10 % expansion the routing type button and the navigate button are hidden.
        if (percent < 90)
            routingTypeButton.setVisibility(View.GONE);
        else
            routingTypeButton.setVisibility(View.VISIBLE);
        if (canNavigate()) {
            if (percent >= 90) {
                navigateButton.setVisibility(View.VISIBLE);
                updateStartButton();
            } else
                navigateButton.setVisibility(View.GONE);
        } else
            navigateButton.setVisibility(View.GONE);


        // The icon switches at halfway, where scale2 below brings its alpha to 0, so the swap is
        // not visible.
        if (percent < 50)
            statusIcon.setImageDrawable(getResources().getDrawable(routingIconRes));
        else
            statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_routing_result_list_white_24dp));

        shadowView.getLayoutParams().height = DimenUtils.interpolate(0, shadowHeight, percent);
        shadowView.requestLayout();
        // scale = percent / 10 - 9 goes from 0 at 90 to 1 at 100, so the two buttons grow during
        // the last tenth of collapsing; outside that range they are hidden anyway.
        float scale = ((percent / ((float) 10)) - (float) 9);
        if (scale >= 0 && scale <= 1) {
            routingTypeButton.setScaleX(scale);
            routingTypeButton.setScaleY(scale);
            navigateButton.setScaleX(scale);
            navigateButton.setScaleY(scale);
        }

        // Alpha is |percent / 50 - 1|: 1 when collapsed or at medium, 0 at halfway.
        float scale2 = ((percent / ((float) 50)) - (float) 1);
        statusIcon.setAlpha(Math.abs(scale2));

        statusLayout.setBackgroundColor(DimenUtils.blendColor(getContext(), R.color.theme_color, R.color.white, percent));
        statusTypeText.setTextColor(DimenUtils.blendColor(getContext(), R.color.theme_color_trans_2, R.color.white, percent));
        statusText.setTextColor(DimenUtils.blendColor(getContext(), R.color.white, R.color.black, percent));
        distanceText.setTextColor(DimenUtils.blendColor(getContext(), R.color.white, R.color.black, percent));
        statusIcon.getDrawable().mutate().setColorFilter(DimenUtils.blendColor(getContext(), R.color.white, R.color.black, percent), PorterDuff.Mode.SRC_ATOP);


        rightButton.getLayoutParams().width = DimenUtils.interpolate(rightButtonMinWidth, rightButtonMaxWidth, percent);
        rightFrame.requestLayout();
        leftButton.getLayoutParams().width = DimenUtils.interpolate(rightButtonMinWidth, leftButtonMaxWidth, percent);
        leftButton.setPadding(DimenUtils.interpolate(0, leftButtonPadding, percent), 0, 0, 0);
        bottomBase.setPadding(0, DimenUtils.interpolate(0, bottomBasePadding, percent), 0, 0);
        bottomDetail.setPadding(0, 0, 0, DimenUtils.interpolate(-detailMaxPadding, 0, percent));
        // With several routes, the arrow at the end of the list that cannot move further is
        // coloured unlike the other; in the middle both match. A single route only shifts the icon
        // padding.
        if (routingResult.getRoutes().size() > 1) {
            if (selectedIndex == 0) {
                rightButton.setColorFilter(DimenUtils.blendColor(getContext(), R.color.theme_color, R.color.white, percent), PorterDuff.Mode.SRC_ATOP);
                leftButton.setColorFilter(DimenUtils.blendColor(getContext(), R.color.white, R.color.theme_color, percent), PorterDuff.Mode.SRC_ATOP);
            } else if (selectedIndex == routingResult.getRoutes().size() - 1) {
                rightButton.setColorFilter(DimenUtils.blendColor(getContext(), R.color.white, R.color.theme_color, percent), PorterDuff.Mode.SRC_ATOP);
                leftButton.setColorFilter(DimenUtils.blendColor(getContext(), R.color.theme_color, R.color.white, percent), PorterDuff.Mode.SRC_ATOP);
            } else {
                rightButton.setColorFilter(DimenUtils.blendColor(getContext(), R.color.white, R.color.theme_color, percent), PorterDuff.Mode.SRC_ATOP);
                leftButton.setColorFilter(DimenUtils.blendColor(getContext(), R.color.white, R.color.theme_color, percent), PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            statusIcon.setPadding(0, 0, DimenUtils.interpolate(rightPadding, iconPadding, percent), 0);
        }

    }

    // Shows the given views and hides every other view of the routing layout.
    public final synchronized void hideViewsExcept(View... views) {
        // The views shown are stored as sheetViews, which showRoutingTypes later extends.
        // Collections2.filter is a live view over hideableViews, so the loop sees that list as it
        // is.
        ArrayList<View> visibleViews = new ArrayList<>(Arrays.asList(views));
        setSheetViews(visibleViews);
        for (Iterator iterator = Collections2.filter(hideableViews, Predicates.not(Predicates.in(visibleViews))).iterator(); iterator.hasNext(); ) {
            View view = (View) iterator.next();
            // Views being hidden have their alpha reset and animations cancelled, so a later show
            // starts from a fully visible, still view.
            view.setVisibility(View.GONE);
            view.setAlpha(1.0f);
            view.clearAnimation();
            view.animate().cancel();
        }
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Entrance animations run only for views that are not already on screen, checked before
     * hideViewsExcept makes them visible.
     */
    public final void showSheetAndButtons() {

        if (!bottomSheet.isShown())
            new ViewAnimator(getContext(), bottomSheet, R.anim.down_to_100, 300L, 0).start();
        if (!routingTypeButton.isShown())
            new ViewAnimator(getContext(), routingTypeButton, R.anim.routing_main_items, 350L, 300).start();

        hideViewsExcept(searchContainer, bottomSheet, backgroundView);


    }

    public final void showLoading() {
        // Only the sheet stays visible while loading, and the main fragment is told a route is
        // loading.
        hideViewsExcept(bottomSheet);
        ((MainActivity2) getActivity()).getMainFragment().onRouteLoading();
    }

    public final MarkerStyle createMarkerStyle(int drawable) {
        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
        markerStyleBuilder.setSize(20);
        markerStyleBuilder.setBitmap(
                BitmapUtils.toCartoBitmap(DrawableConverter.toBitmap(
                        getResources().getDrawable(drawable)
                ))
        );
        // Overlap hiding is off so the A and B markers stay visible over other map elements.
        markerStyleBuilder.setHideIfOverlapped(false);
        return markerStyleBuilder.buildStyle();
    }

    /**
     * Returns null when there is no duration, and showRouteLayer then skips that balloon. Selected
     * and unselected balloons differ only in fill colour. The duration text must be a number,
     * because Float.valueOf parses it.
     */
    public final BalloonPopupStyle createBalloonStyle(String duration, boolean selected) {
        if (!StringUtils.isNotEmpty(duration))
            return null;
        BalloonPopupStyleBuilder builder = new BalloonPopupStyleBuilder();
        com.carto.graphics.Color color;
        if (selected)
            color = new com.carto.graphics.Color(-16347917);
        else
            color = new com.carto.graphics.Color(-4669242);
        builder.setColor(color);
        builder.setStrokeColor(new com.carto.graphics.Color(-1));
        builder.setStrokeWidth(1);
        builder.setCornerRadius(10);
        builder.setLeftColor(color);
        builder.setRightColor(color);
        builder.setCausesOverlap(true);
        builder.setTriangleHeight(3);
        builder.setTriangleWidth(4);
        builder.setLeftMargins(new BalloonPopupMargins(4, 1, 1, 1));
        builder.setRightMargins(new BalloonPopupMargins(1, 1, 4, 1));
        // duration is given in seconds and shown rounded to minutes
        builder.setRightImage(BitmapUtils.toCartoBitmap(BitmapUtils.createBoldTextBitmap(
                String.valueOf(Math.max(1, (int) ((Float.valueOf(duration) + 30.0f) / 60.0f))),
                DimenUtils.dpToPx(getActivity(), 10),
                getResources().getColor(R.color.white),
                FontManager.getInstance(getActivity()).getBold())));
        builder.setLeftImage(BitmapUtils.toCartoBitmap(BitmapUtils.createTextBitmap(
                "دقیقه",
                DimenUtils.dpToPx(getActivity(), 8),
                getResources().getColor(R.color.white),
                FontManager.getInstance(getActivity()).getRegular())));
        return builder.buildStyle();
    }

    /**
     * Returns false after an alert only when location permission is held and high-accuracy mode is
     * off; every other combination returns true.
     */
    public final boolean checkLocationPermission() {
        if (AppUtils.hasLocationPermission(getActivity()) && !LocationUtils.isHighAccuracy(getContext())) {
            AppUtils.showAlert(getActivity(), "برای استفاده از مسیریاب سخنگو، باید سرویس موقعیت\u200cیابی (GPS) را در حالت «High Accuracy» روشن کنید.");
            return false;
        }
        return true;
    }

    /**
     * Closes the dialog when one is given. Online it shows a data error, offline a server access
     * error; both lead to the RoutingError state, whose panel can be tapped to retry.
     */
    public final void showRoutingError(Dialog dialog) {
        MapIntentHelper.onRoutingFailed(getActivity());
        if (dialog != null)
            dialog.dismiss();
        if (AppUtils.isOnline(getContext())) {
            reroutingText.setBackgroundColor(getResources().getColor(R.color.routing_error));
            reroutingText.setText(getResources().getString(R.string.routing_get_data_error));
        } else {
            reroutingText.setBackgroundColor(getResources().getColor(R.color.routing_cancel));
            reroutingText.setText(R.string.server_access_error);
        }
        setState(State.RoutingError);
    }

    /**
     * The navigate button is full strength only when the origin is the current location, lies
     * within 200 distance units of the first marker of route 0, and a plugin or built-in navigator
     * can run; otherwise it is dimmed to 0.4.
     */
    public final void updateStartButton() {
        boolean fromMyLocation = fromView.getText().equals(getResources().getString(R.string.your_location));
        // Route 0's first instruction must have at least one marker, since its first marker is
        // read without a check.
        boolean tooFar = GeoUtils.distance((MapPos) fromView.getTag(), routingResult.getRoutes().get(0).get(0).getMarkers().get(0).getGeometry().getCenterPos()) > 200;
        NavigatorType navigatorType = AppConfig.navigatorType;
        boolean supportThirdParty = navigatorType == NavigatorType.plugin &&
                PluginHelper.isAvailable(getContext(), PluginHelper.VOICE_PLUGIN) &&
                PluginHelper.isInstalled(getContext(), PluginHelper.VOICE_PLUGIN);
        boolean internalNav = navigatorType == NavigatorType.internal ||
                navigatorType == NavigatorType.any;
        if (fromMyLocation && !tooFar && (supportThirdParty || internalNav))
            navigateButton.setAlpha(1);
        else
            navigateButton.setAlpha(0.4f);
    }

    /**
     * Shows the button, with its strength refreshed, only when canNavigate allows it.
     */
    public final void updateNavigateButton() {
        if (canNavigate()) {
            navigateButton.setVisibility(View.VISIBLE);
            updateStartButton();
        } else
            navigateButton.setVisibility(View.GONE);

    }

    /**
     * True only for car routing with a navigable result and a navigator type other than none.
     */
    public final boolean canNavigate() {
        return routingType == RoutingHelper.RoutingType.ROUTING_TYPE_CAR &&
                routingResult != null &&
                routingResult.isNavigable() &&
                AppConfig.navigatorType != NavigatorType.none;
    }

    /**
     * Runs checks in order and stops at the first one that fails: a missing voice plugin, location
     * accuracy, distance from the route start, and an origin that is not the current location.
     * With showWarning false, as in automatic navigation, the failing checks stop silently without
     * a dialog.
     */
    public final void startRouting(boolean showWarning) {
        updateNavigateButton();
        NavigatorType navigatorType = AppConfig.navigatorType;
        // The plugin case applies only when the plugin is offered but not installed; the dialog
        // offers to open its store page.
        if (navigatorType == NavigatorType.plugin &&
                PluginHelper.isAvailable(getContext(), PluginHelper.VOICE_PLUGIN) &&
                !PluginHelper.isInstalled(getContext(), PluginHelper.VOICE_PLUGIN)) {
            if (!showWarning)
                return;
            new ConfirmDialog(
                    getActivity(),
                    null,
                    "با دریافت افزونه «مسیریاب سخنگو فارسی» در مسیر خود تا مقصد از راهنمای صوتی لذت ببرید.",
                    null,
                    null,
                    new ConfirmDialog.DialogButton("انصراف", new ConfirmDialog.DialogAction() {
                        @Override
                        public void run() {
                            getDialog().dismiss();
                        }
                    }),
                    new ConfirmDialog.DialogButton("نصب افزونه", R.color.theme_color, new ConfirmDialog.DialogAction() {
                        @Override
                        public void run() {
                            MapIntentHelper.openPluginPage(RoutingFragment.this.getContext(), 15963);
                            getDialog().dismiss();
                        }
                    }),
                    null
            );
            return;
        }
        if (!checkLocationPermission())
            return;

        if (GeoUtils.distance((MapPos) fromView.getTag(), routingResult.getRoutes().get(0).get(0).getMarkers().get(0).getGeometry().getCenterPos()) > 200) {
            if (showWarning)
                new ConfirmDialog(
                        getActivity(),
                        null,
                        "فاصله شما از ابتدای مسیر برای استفاده از مسیریاب سخنگو زیاد است.",
                        null,
                        null,
                        null,
                        new ConfirmDialog.DialogButton("باشه", R.color.theme_color, new ConfirmDialog.DialogAction() {
                            @Override
                            public void run() {
                                getDialog().dismiss();
                            }
                        }),
                        null
                );

            updateStartButton();
            return;
        }
        if (!fromView.getText().equals(getResources().getString(R.string.your_location))) {
            if (showWarning)
                new ConfirmDialog(
                        getActivity(),
                        null,
                        "برای استفاده از مسیریاب سخن\u200cگو، نقطه\u200cی ابتدای مسیر باید «موقعیت فعلی شما» باشد.",
                        null,
                        null,
                        null,
                        new ConfirmDialog.DialogButton("باشه", R.color.theme_color, new ConfirmDialog.DialogAction() {
                            @Override
                            public void run() {
                                getDialog().dismiss();
                            }
                        }),
                        null
                );
            return;
        }
        // Built-in and plugin navigation open the navigator fragment. The any type opens an
        // external VIEW intent built from NavigationLink, and none hides the button.
        if (
                navigatorType == NavigatorType.internal ||
                        navigatorType == NavigatorType.plugin
                ) {
            try {
                startNavigator();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (
                navigatorType == NavigatorType.any) {
            NavigationLink url = new NavigationLink((MapPos) fromView.getTag(), fromView.getText().toString(), (MapPos) toView.getTag(), toView.getText().toString(), selectedIndex);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url.getUrl()));
            startActivity(intent);
        } else if (
                navigatorType == NavigatorType.none
                ) {
            navigateButton.setVisibility(View.GONE);
        }
    }

    private void restoreState() {
        // previousState may be null after the type list; setState ignores null, so the state then
        // stays as it is.
        setState(previousState);
    }

    /**
     * Keeps the origin, refreshing its position if it is the current location, and clears the
     * destination with focus on it. The sheet wraps its content again, so getSheetHeight reads
     * WRAP_CONTENT until the next drag or animation.
     */
    public final void resetDestination() {
        if (fromView.getText().toString().equals(getString(R.string.your_location))) {
            LocationProvider locationProvider = ((MainActivity2) getActivity()).getMainFragment().getLocationProvider();
            if (locationProvider.isEnabled()) {
                MapPos locationPoint = locationProvider.getLocation();
                if (locationPoint != null)
                    fromView.setTag(locationPoint);
            }
        }
        setState(State.Default);
        toView.setText("");
        toView.setTag(null);
        setTarget(Target.To);
        bottomSheet.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        bottomSheet.requestLayout();
    }

    /**
     * Leaves the tag untouched when there is no provider or no fix yet.
     */
    public final void setCurrentLocationTag(TextView textView) {
        LocationProvider locationProvider = ((MainActivity2) getActivity()).getMainFragment().getLocationProvider();
        if (locationProvider != null) {
            MapPos locationPoint = locationProvider.getLocation();
            if (locationPoint != null)
                textView.setTag(locationPoint);
        }
    }

    /**
     * The inner search fragment is removed before super.onDestroy(). A failure there is logged, so
     * super.onDestroy() still runs.
     */
    @Override
    public void onDestroy() {
        if (innerSearchFragment != null && innerSearchFragment.isAdded()) {
            try {
                FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                trans.remove(innerSearchFragment);
                trans.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        super.onDestroy();
    }

    /**
     * Without permission it does nothing. With the location service off it asks for it to be
     * turned on, and with no fix yet it shows a searching toast.
     */
    public final void useCurrentLocation() {
        if (!AppUtils.hasLocationPermission(getActivity())) {
            return;
        }
        LocationProvider locationProvider = ((MainActivity2) getActivity()).getMainFragment().getLocationProvider();
        if (!locationProvider.isEnabled())
            AppUtils.requestLocationService(getActivity());
        else {
            MapPos point = locationProvider.getLocation();
            if (point == null)
                Toast.makeText(getActivity(), R.string.location_searching, Toast.LENGTH_SHORT).show();
            else if (setEndpoint(point, getString(R.string.your_location)))
                new Handler().postDelayed(this::restoreStateIfNotLoading, state != State.Search ? 200 : 0);
        }
    }

    /**
     * Takes the lock before the checks; a successful switch redraws with a camera fit, and that
     * fit releases the lock.
     */
    public final void selectNextRoute() {
        if (routingLocked)
            return;
        routingLocked = true;
        if (routingResult == null ||
                routingResult.getRoutes() == null ||
                routingResult.getRoutes().size() <= 1)
            return;
        // At the last route the index stays put and the lock is released at once.
        if (selectedIndex < routingResult.getRoutes().size() - 1) {
            ++selectedIndex;
            updateRouteButtons();
            showRouteLayer(true);
        } else {
            routingLocked = false;
        }
    }

    public final void selectPrevRoute() {
        if (routingLocked)
            return;
        routingLocked = true;
        if (routingResult == null ||
                routingResult.getRoutes() == null ||
                routingResult.getRoutes().size() <= 1)
            return;
        // At the first route the index stays put and the lock is released at once.
        if (selectedIndex > 0) {
            --selectedIndex;
            updateRouteButtons();
            showRouteLayer(true);
        } else {
            routingLocked = false;
        }
    }

    public final void onSheetMaxFinished() {
        // 100 means expanded, which gives percent 0 and the expanded header look; lastPos is
        // cleared so the same point can be recentred at the new size.
        updateSheetHeightPercent(100);
        lastPos = null;
    }

    public final void onSheetMediumFinished(boolean moveCamera) {
        updateSheetHeightPercent(100);
        if (moveCamera)
            fitCameraToRoute();
    }

    /**
     * Collapses the header look and hides the list. The new bottom-aligned WRAP_CONTENT params
     * replace the animated pixel height, and the list is scrolled back to the top for the next
     * expansion.
     */
    public final void onSheetMinFinished() {
        updateSheetHeightPercent(0);
        resultLayout.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomSheet.setLayoutParams(params);
        fitCameraToRoute();
        resultScroll.fullScroll(ScrollView.FOCUS_UP);
        lastPos = null;
    }

    /**
     * Finds the centre that puts mapPos above the middle of the map by half of height. The zoom is
     * set to the target level without animation, the point is projected, and the screen y is moved
     * down by height / 2 and converted back to a map position. The old zoom is restored before the
     * animated move, so only the 0.5 s move is visible. The target zoom is at least 16 after an
     * expansion and exactly 16 otherwise.
     */
    private void moveMapToPos(MapPos mapPos, MapView mapView, boolean afterExpand, int height) {
        lastPos = mapPos;
        final float zoom = mapView.getZoom();
        mapView.setZoom(afterExpand ? Math.max(16.0f, mapView.getZoom()) : 16.0f, 0);
        final int y = (int) mapView.mapToScreen(mapPos).getY() + height / 2;
        final int x = (int) mapView.mapToScreen(mapPos).getX();
        MapPos mapCentre = mapView.screenToMap(new ScreenPos(x, y));
        mapView.setZoom(zoom, 0);
        mapView.moveTo(mapCentre, afterExpand ? Math.max(16.0f, mapView.getZoom()) : 16.0f, 0.5f);
    }

    /**
     * Shows the result sheet at footer height with the header, plus a zone warning when one
     * applies, then clears the field focus and refreshes the navigate button.
     */
    public final void showRoutingWarning() {

        ArrayList<View> views = new ArrayList<>();
        try {
            Context context = getContext();
            int restriction = 0;
            // The zone checks run only for car routing as saved in the preferences. The traffic
            // zone is checked when its option is on, and the odd-even zone only when that option
            // is on and the first check found nothing.
            if (context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getString("routing_type_2", RoutingHelper.RoutingType.ROUTING_TYPE_CAR.name()).equals(RoutingHelper.RoutingType.ROUTING_TYPE_CAR.name())) {
                if (getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getBoolean(StringUtils.toKey(getResources().getString(R.string.car_options_texts_with_traffic_area_restriction)), false))
                    restriction = queryRestrictionZone("traffic_zone", (MapPos) fromView.getTag(), (MapPos) toView.getTag());
                else
                    restriction = 0;
                if (restriction == 0 &&
                        getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getBoolean(StringUtils.toKey(getResources().getString(R.string.car_options_texts_odd_and_even)), false)) {
                    restriction = queryRestrictionZone("odd_even", (MapPos) fromView.getTag(), (MapPos) toView.getTag());
                }
            }

            if (restriction != 0) {
                views.add(warningView);
                // Both zone types use the same three messages, chosen by the return code of
                // queryRestrictionZone.
                switch (restriction) {
                    case -1:
                        warningText.setText("مقصد درون محدوده ترافیکی است");
                        break;
                    case 1:
                        warningText.setText("مبدا درون محدوده ترافیکی است");
                        break;
                    case 2:
                        warningText.setText("مبدا و مقصد درون محدوده ترافیکی است");
                        break;
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (!bottomSheet.isShown())
            new ViewAnimator(getContext(), bottomSheet, R.anim.down_to_100, 300L, 0).start();
        bottomSheet.getLayoutParams().height = footerHeight;
        bottomSheet.requestLayout();
        views.add(bottomSheet);
        views.add(headerLayout);

        hideViewsExcept(views.toArray(new View[views.size()]));

        setTarget(Target.None);
        updateNavigateButton();

        // The header is expanded when it is hidden, has zero height or the result follows loading,
        // so it animates back in after startNavigatorOrRoute collapsed it.
        if (!headerLayout.isShown() || headerLayout.getHeight() == 0 || previousState == State.Loading)
            DimenUtils.expand(headerLayout, animDuration);

        ((MainActivity2) getActivity()).getMainFragment().setBottomOffset(footerHeight);
    }

    /**
     * Shows the sheet at footer height with only the retry panel, expanding it under the same
     * conditions the header uses for a result.
     */
    public final void showErrorState() {
        bottomSheet.getLayoutParams().height = footerHeight;
        bottomSheet.requestLayout();
        hideViewsExcept(bottomSheet, reroutingLayout);
        if (!reroutingLayout.isShown() || reroutingLayout.getHeight() == 0 || previousState == State.Loading)
            DimenUtils.expand(reroutingLayout, animDuration);
        ((MainActivity2) getActivity()).getMainFragment().setBottomOffset(footerHeight);
    }

    public final void showSearch() {
        hideViewsExcept(searchContainer);

    }

    public ArrayList<View> getSheetViews() {
        return sheetViews;
    }

    @Override
    public View onCreateView(LayoutInflater inflater) {
        // Binds every view this fragment uses, then derives pixel sizes from dp values and
        // resources.
        View view = inflater.inflate(R.layout.float_routing_fragment, null);
        searchContainer = view.findViewById(R.id.flSearch);
        routingTypeContainer = view.findViewById(R.id.llRoutingType);
        touchOverlay = view.findViewById(R.id.vGetTouch);
        bottomSheet = view.findViewById(R.id.llBottomRouting);
        headerLayout = view.findViewById(R.id.rlHeader);
        statusLayout = view.findViewById(R.id.rlRoutingStatus);
        reroutingLayout = view.findViewById(R.id.rlReRouting);
        statusText = view.findViewById(R.id.tvRoutingStatus);
        distanceText = view.findViewById(R.id.tvRoutingDistance);
        statusTypeText = view.findViewById(R.id.tvRoutingStatusType);
        rightButton = view.findViewById(R.id.ibRoutingRight);
        leftButton = view.findViewById(R.id.ibRoutingLeft);
        fromView = view.findViewById(R.id.tvFrom);
        fromButton = view.findViewById(R.id.ibFrom);
        toView = view.findViewById(R.id.tvTo);
        toButton = view.findViewById(R.id.ibTo);
        swapButton = view.findViewById(R.id.ibSwap);
        settingButton = view.findViewById(R.id.ibSetting);
        routingTypeButton = view.findViewById(R.id.ibSelectRoutingType);
        navigateButton = view.findViewById(R.id.tvNavigate);
        closeButton = view.findViewById(R.id.ibClose);
        menuButton = view.findViewById(R.id.ibMenu);
        reroutingText = view.findViewById(R.id.tvReRouting);
        searchSettingDetail = view.findViewById(R.id.tvSearchSettingDetail);
        backgroundView = view.findViewById(R.id.vBackground);
        resultLayout = view.findViewById(R.id.rlRoutingResult);
        resultContainer = view.findViewById(R.id.llRoutingResult);
        resultScroll = view.findViewById(R.id.svRoutingResult);
        bottomDetail = view.findViewById(R.id.llBottomDetail);
        bottomBase = view.findViewById(R.id.llBottomBase);
        rightFrame = view.findViewById(R.id.flRoutingRight);
        shadowView = view.findViewById(R.id.ivShadow);
        statusIcon = view.findViewById(R.id.ivRoutingStatusIcon);
        warningView = view.findViewById(R.id.vWarning);
        warningText = view.findViewById(R.id.tvWarning);
        closeWarningButton = view.findViewById(R.id.ibCloseWarning);

        currentTarget = Target.From;
        metrics = new DisplayMetrics();
        // The display size is read once here; getFullHeight and getMediumHeight rely on it and do
        // not follow later size changes.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        sheetSize = Size.Min;

        footerHeight = (int) getResources().getDimension(R.dimen.routing_footer_height);
        dragThreshold = DimenUtils.dpToPx(getContext(), 8);
        shadowHeight = DimenUtils.dpToPx(getContext(), 3);
        rightPadding = DimenUtils.dpToPx(getContext(), 16);
        bottomBasePadding = DimenUtils.dpToPx(getContext(), 21);
        iconPadding = DimenUtils.dpToPx(getContext(), 28);
        rightButtonMinWidth = DimenUtils.dpToPx(getContext(), 56);
        leftButtonPadding = DimenUtils.dpToPx(getContext(), 50);
        rightButtonMaxWidth = DimenUtils.dpToPx(getContext(), 80);
        leftButtonMaxWidth = (int) getResources().getDimension(R.dimen.routing_footer_inner_height);
        detailMaxPadding = DimenUtils.dpToPx(getContext(), 480);
        touchEnabled = false;
        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        locationProvider = ((MainActivity2) getActivity()).getMainFragment().getLocationProvider();

        dataSaverHandler = new NavigatorDataSaverHandler(getActivity());
        popupItems = new ArrayList<>();
        popupItems.add(new ActionPopupItem(0, "ذخیره مسیر"));
        // Must come after the views are bound, because it stores references to them.
        initViewList();
        return view;
    }

    @Override
    public void setListeners() {
        fromView.setOnClickListener(v -> onFromClicked(v));
        toView.setOnClickListener(v -> onToClicked(v));
        swapButton.setOnClickListener(v -> onSwapClicked(v));
        touchOverlay.setOnClickListener(v -> onBackClicked(v));
        routingTypeButton.setOnClickListener(v -> onRoutingTypeClicked(v));
        settingButton.setOnClickListener(v -> onSettingClicked(v));
        rightButton.setOnClickListener(v -> onRightClicked(v));
        leftButton.setOnClickListener(v -> onLeftClicked(v));
        reroutingText.setOnClickListener(v -> onRerouteClicked(v));
        // The arrows have both click and touch listeners; the touch handler consumes events and
        // turns taps into clicks through performClick.
        rightButton.setOnTouchListener((v, event) -> onRightTouch(v, event));
        leftButton.setOnTouchListener((v, event) -> onLeftTouch(v, event));
        headerLayout.setOnTouchListener((v, event) -> onBottomTouch(v, event));
        fromButton.setOnClickListener(v -> onFromLocationClicked(v));
        toButton.setOnClickListener(v -> onToLocationClicked(v));
        headerLayout.setOnClickListener(v -> onHeaderClicked(v));
        navigateButton.setOnClickListener(v -> onNavigateClicked(v));
        closeButton.setOnClickListener(v -> onCloseClicked(v));
        closeWarningButton.setOnClickListener(v -> hideWarning(v));
        // The listener fills an empty origin on the first fix and removes itself once the fragment
        // has left its activity.
        locationProvider.addListener((location, mapPos) -> onLocationUpdated(location, mapPos));
        menuButton.setOnClickListener(v -> showPopupMenu(v));

    }

    public final void initViewList() {
        hideableViews = new ArrayList<>();
        hideableViews.add(searchContainer);
        hideableViews.add(bottomSheet);
        hideableViews.add(routingTypeContainer);
        hideableViews.add(touchOverlay);
        hideableViews.add(headerLayout);
        hideableViews.add(reroutingLayout);
        hideableViews.add(navigateButton);
        hideableViews.add(warningView);
        hideableViews.add(backgroundView);

    }

    /**
     * Rebuilds the type list from RoutingHelper.getOptions and restores the saved type. The saved
     * name must be a RoutingType constant, because valueOf throws on any other.
     */
    public final void buildRoutingTypeItems() {
        routingOptions = RoutingHelper.getOptions(getContext());
        routingTypeContainer.removeAllViews();
        final LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        DimenUtils.dpToPx(getContext(), 40)
                );
        String lastRoutingType = getContext()
                .getSharedPreferences("NESHAN", Context.MODE_PRIVATE)
                .getString("routing_type_2", RoutingHelper.RoutingType.ROUTING_TYPE_CAR.name());

        routingType = RoutingHelper.RoutingType.valueOf(lastRoutingType);

        for (RoutingOption option : routingOptions) {
            View row = LayoutInflater.from(getContext()).inflate(R.layout.layout_routing_type_item, null);
            row.setTag(option);

            TextView tv = row.findViewById(R.id.tv);
            tv.setText(option.getTitleRes());
            tv.setTypeface(FontManager.getInstance(getContext()).getRegular());
            tv.setTextColor(getResources().getColor(option.getColorRes()));

            ImageView iv = row.findViewById(R.id.iv);
            iv.setImageResource(option.getItemIconRes());
            iv.setColorFilter(getResources().getColor(option.getColorRes()), PorterDuff.Mode.SRC_ATOP);

            row.setOnClickListener(v -> onRoutingTypeSelected(v));

            routingTypeContainer.addView(row, params);

            // For the saved type, the summary, button icon, status title and status icon are set;
            // the settings button is hidden when the type has no default values.
            if (option.getType() == routingType) {

                updateSettingsSummary(
                        getResources().obtainTypedArray(option.getOptionsRes()),
                        getResources().obtainTypedArray(option.getDefaultsRes()),
                        getResources().getBoolean(option.getMultiSelectRes())
                );
                routingTypeButton.setImageResource(option.getIconRes());
                routingTypeButton.setColorFilter(getResources().getColor(option.getColorRes()), PorterDuff.Mode.SRC_ATOP);

                if (getResources().obtainTypedArray(option.getDefaultsRes()).length() == 0)
                    settingButton.setVisibility(View.GONE);

                statusTypeText.setText(getResources().getString(option.getTitleRes()));

                routingIconRes = option.getIconRes();
                statusIcon.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            }

        }
    }

    /**
     * Builds one row per option, with checkboxes for multi-select types and radio buttons
     * otherwise. Each row starts from the stored value, or from the default at the same index.
     */
    public final void buildSettingsList(LinearLayout container, TypedArray titles, TypedArray defaults, boolean checkbox) {
        container.removeAllViews();
        // A type without options hides the settings button and leaves the list empty.
        if (titles.length() == 0) {
            settingButton.setVisibility(View.GONE);
            return;
        }

        for (int i = 0; i < titles.length(); i++) {
            final String title = titles.getString(i);

            if (checkbox) {
                View row = LayoutInflater.from(getContext()).inflate(R.layout.layout_routing_setting_check_box_item, container, false);
                TextView tv = row.findViewById(R.id.tv);
                tv.setText(title);
                tv.setTypeface(FontManager.getInstance(getContext()).getRegular());

                final CheckBox checkBox = row.findViewById(R.id.chk);
                checkBox.setChecked(getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getBoolean(StringUtils.toKey(title), defaults.getBoolean(i, false)));

                row.setOnClickListener(v -> onCheckBoxRowClicked(checkBox, title, v));
                checkBox.setOnClickListener(v -> saveRoutingCheckBox(title, checkBox, v));

                container.addView(row);

            } else {
                View row = LayoutInflater.from(getContext()).inflate(R.layout.layout_routing_setting_radio_button_item, container, false);
                TextView tv = row.findViewById(R.id.tv);
                tv.setText(title);
                tv.setTypeface(FontManager.getInstance(getContext()).getRegular());

                final RadioButton radioButton = row.findViewById(R.id.chk);
                radioButton.setChecked(getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getBoolean(StringUtils.toKey(title), defaults.getBoolean(i, false)));
                // The title tag is what unselectOtherOptions compares to spare the clicked radio.
                radioButton.setTag(title);

                row.setOnClickListener(v -> onRadioOptionSelected(container, radioButton, title, v));
                radioButton.setOnClickListener(v -> onRadioOptionClicked(container, title, radioButton, v));

                container.addView(row);
            }
        }
    }

    public final void showRoutingTypes() {
        // Extends the list stored by the last hideViewsExcept, so the type list and overlay appear
        // on top of whatever the sheet showed.
        ArrayList<View> viewList = getSheetViews();
        viewList.add(routingTypeContainer);
        viewList.add(touchOverlay);
        hideViewsExcept(viewList.toArray(new View[viewList.size()]));
        int lastIndex = routingTypeContainer.getChildCount() - 1;
        for (int i = lastIndex; i > -1; i--) {
            View child = routingTypeContainer.getChildAt(i);
            TextView tv = child.findViewById(R.id.tv);
            ImageView iv = child.findViewById(R.id.iv);
            // Items animate in from the bottom up: order 0 is the last child. With three items,
            // the last one's icon starts at 0 ms and its text at 40 ms, while the first one's icon
            // starts at 100 ms and its text at 120 ms.
            int order = lastIndex - i;
            new ViewAnimator(getContext(), iv, R.anim.expand_bottom, 50L, order * 50).start();
            new ViewAnimator(getContext(), tv, R.anim.expand_left, 100L, (order + 1) * 40).start();

        }
    }

    /**
     * Collapses in the opposite order, from the top down: text at i * 40 ms and icon at (i + 1) *
     * 50 ms.
     */
    public final void animateRoutingTypeItems() {
        int totalViews = routingTypeContainer.getChildCount();
        for (int i = 0; i < totalViews; i++) {
            View child = routingTypeContainer.getChildAt(i);
            TextView tv = child.findViewById(R.id.tv);
            ImageView iv = child.findViewById(R.id.iv);
            new ViewAnimator(getContext(), tv, R.anim.collapse_left, 100L, i * 40).start();
            new ViewAnimator(getContext(), iv, R.anim.collapse_bottom, 50L, (i + 1) * 50).start();


        }
    }

    private void showPopupMenu(View v) {
        final ListPopupWindow listPopupWindow = new ListPopupWindow(getContext());

        ArrayAdapter<ActionPopupItem> adapter = new PopupItemAdapter(getContext());
        adapter.addAll(popupItems);
        listPopupWindow.setAdapter(adapter);
        listPopupWindow.setAnchorView(v);
        // A modal list anchored to the menu button, 224 dp wide.
        listPopupWindow.setWidth(DimenUtils.dpToPx(getContext(), 224));
        listPopupWindow.setModal(true);

        listPopupWindow.setOnItemClickListener((adapterView, view, position, id) -> onPopupItemClicked(listPopupWindow, adapterView, view, position, id));

        listPopupWindow.show();
    }

    public final void onPopupSelected(int index) {
        switch (index) {
            case 0:
                saveRecentRoute();
                break;
        }
    }

    /**
     * Stores the raw route JSON with type, titles and positions so loadRouteFromHistory can
     * rebuild the result without the server. Empty JSON is skipped and failures are only logged.
     */
    public final void saveRecentRoute() {
        try {
            String recentJson = routingResult.getJson().toString();
            if (!StringUtils.isNotEmpty(recentJson))
                return;
            RouteHistoryDatabase.getInstance(getActivity()).insert(
                    new SavedRoute(
                            recentJson,
                            routingType.name(),
                            fromView.getText().toString(),
                            (MapPos) fromView.getTag(),
                            toView.getText().toString(),
                            (MapPos) toView.getTag()
                    )
            );

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds one request parameter per option. The name comes from titles, and the value is "1" or
     * "0" from the preference keyed by the tag at the same index, with the default array as
     * fallback. The tags array must be at least as long as titles.
     */
    public final void loadRoutingOptions(int titles, int tags, int defaults, Map<String, String> params) {
        String[] titlesArray = getResources().getStringArray(titles);
        String[] tagsArray = getResources().getStringArray(tags);
        TypedArray defaultsArray = getResources().obtainTypedArray(defaults);

        for (int i = 0; i < titlesArray.length; i++) {
            boolean isChecked = getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getBoolean(StringUtils.toKey(tagsArray[i]), defaultsArray.getBoolean(i, false));
            params.put(titlesArray[i], isChecked ? "1" : "0");
        }
        defaultsArray.recycle();
    }

    /**
     * Empty hook, called after each parse in onRoutesReceived.
     */
    public final void onRouteParsed(RoutingResult result) {
    }

    /**
     * Coordinates are converted from the map projection to WGS84 longitude and latitude. method
     * names the server call for the type, followed by that type's option flags. A type not listed
     * gets no method.
     */
    public final Map<String, String> buildRoutingParams(MapPos src, MapPos dst, RoutingHelper.RoutingType type) {
        Map<String, String> params = new HashMap<>();
        params.put("p1[lng]", String.valueOf(MapView.projection.toWgs84(src).getX()));
        params.put("p1[lat]", String.valueOf(MapView.projection.toWgs84(src).getY()));
        params.put("p2[lng]", String.valueOf(MapView.projection.toWgs84(dst).getX()));
        params.put("p2[lat]", String.valueOf(MapView.projection.toWgs84(dst).getY()));
        params.put("uuid", AppUtils.getUuid(getActivity()));
        params.put("resName", "res");
        switch (type) {
            case ROUTING_TYPE_CAR:
                params.put("method", "getCarRoute");
                loadRoutingOptions(
                        R.array.car_options,
                        R.array.car_options_texts,
                        R.array.car_options_defaults,
                        params
                );
                break;
            case ROUTING_TYPE_WALK:
                params.put("method", "getWalkRoute");
                loadRoutingOptions(
                        R.array.walk_options,
                        R.array.walk_options_texts,
                        R.array.walk_options_defaults,
                        params
                );
                break;
            case ROUTING_TYPE_BIKE:
                params.put("method", "getBicycleRoute");
                loadRoutingOptions(
                        R.array.bike_options,
                        R.array.bike_options_texts,
                        R.array.bike_options_defaults,
                        params
                );
                break;
            case ROUTING_TYPE_BUS:
                params.put("method", "getBusRoute");
                loadRoutingOptions(
                        R.array.bus_options,
                        R.array.bus_options_texts,
                        R.array.bus_options_defaults,
                        params
                );
                break;
            case ROUTING_TYPE_TAXI:
                params.put("method", "getTaxiRoute");
                loadRoutingOptions(
                        R.array.taxi_options,
                        R.array.taxi_options_texts,
                        R.array.taxi_options_defaults,
                        params
                );
                break;
            case ROUTING_TYPE_HYBRID:
                params.put("method", "getHybridRoute");
                loadRoutingOptions(
                        R.array.hybrid_options,
                        R.array.hybrid_options_texts,
                        R.array.hybrid_options_defaults,
                        params
                );
                break;
            default:
                break;
        }
        params.put("module", "NativeV6");
        return params;
    }


    /**
     * Expects each settings row to be a LinearLayout with its radio at child index 1. Tags are
     * compared by reference, which matches because the clicked radio carries the very title object
     * its row was built with. Each other radio is unchecked and stored false; any exception is
     * only logged.
     */
    public final void unselectOtherOptions(LinearLayout llSetting, View v) {
        try {
            for (int i = 0; i < llSetting.getChildCount(); i++) {
                View row = llSetting.getChildAt(i);
                if (!(row instanceof LinearLayout))
                    continue;
                View view = ((LinearLayout) row).getChildAt(1);
                if (!(view instanceof RadioButton))
                    continue;
                if (view.getTag() == v.getTag())
                    continue;

                ((RadioButton) view).setChecked(false);
                getContext()
                        .getSharedPreferences("ROUTING", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean(StringUtils.toKey((String) view.getTag()), false)
                        .apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Returns 2 if both points lie in a restricted zone, 1 for the origin only, -1 for the destination only, else 0.
    public final int queryRestrictionZone(String type, MapPos src, MapPos dst) throws SQLException {
        boolean in_src = false;
        boolean in_dst = false;

        // Selects every polygon of the layer whose table name matches type.
        PreparedStatement preparedStatement = SFSUtilities.wrapConnection(DatabaseManager.getConnection(getActivity()))
                .prepareStatement("SELECT * from polygons join layers on(layers.id=polygons.layer_id) where `table`=?");
        preparedStatement.setString(1, type);
        SpatialResultSet spatialResultSet = preparedStatement.executeQuery().unwrap(SpatialResultSet.class);
        while (spatialResultSet.next()) {
            Geometry geometry = spatialResultSet.getGeometry("GEOMETRY");
            // Only plain polygons are tested. The points use MapPos coordinates unchanged, so the
            // stored polygons must be in the same coordinate system for contains to match.
            if (geometry instanceof Polygon) {
                if (geometry.contains(new GeometryFactory().createPoint(new Coordinate(src.getX(), src.getY()))))
                    in_src = true;

                if (geometry.contains(new GeometryFactory().createPoint(new Coordinate(dst.getX(), dst.getY()))))
                    in_dst = true;
            }
        }
        spatialResultSet.close();
        preparedStatement.close();
        if (in_src && in_dst) {
            return 2;
        } else if (in_src) {
            return 1;
        } else if (in_dst) {
            return -1;
        }
        return 0;
    }

    /**
     * These four wrappers all call requestRoute; each one is the callback run after a panel has
     * finished collapsing in startNavigatorOrRoute.
     */
    private void requestRouteOnError(MapPos src, MapPos dst) {
        requestRoute(src, dst);
    }

    private void requestRouteOnResult(MapPos src, MapPos dst) {
        requestRoute(src, dst);
    }


    private void requestRouteAfterSwitch(MapPos src, MapPos dst) {
        requestRoute(src, dst);
    }

    private void requestRouteAfterSelect(MapPos src, MapPos dst) {
        requestRoute(src, dst);
    }

    /**
     * startPos is the fallback position for the first instructions without geometry in
     * buildRoutingResultList. The loading dialog can be cancelled with back or its cancel text,
     * but not by touching outside. Cancelling sets cancelled, which makes onRoutesReceived and
     * onRouteFailed ignore a late reply. cancelled is reset before the dialog is shown. Offline,
     * the error state is shown without a request.
     */
    public final void requestRoute(MapPos src, MapPos dst) {
        startPos = src;
        setState(State.Loading);
        // Removes the old route so stale lines are not shown while loading.
        if (routeLayer != null)
            ((MainActivity2) getActivity()).getMapView().getLayers().remove(routeLayer);
        final Dialog dialog = new Dialog(getActivity());

        Window dialogWindow = dialog.getWindow();
        dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        dialog.setContentView(R.layout.dialog_routing_loading);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setTypeface(FontManager.getInstance(getContext()).getRegular());
        TextView tvCancel = dialog.findViewById(R.id.tvCancel);
        tvCancel.setTypeface(FontManager.getInstance(getContext()).getRegular());
        tvCancel.setOnClickListener(v -> dialog.cancel());
        dialog.setOnCancelListener(dialogInterface -> onLoadingCancelled(dialogInterface));
        cancelled = false;
        dialog.show();
        // The new dialog is shown before the old one is dismissed.
        if (loadingDialog != null)
            loadingDialog.dismiss();
        if (AppUtils.isOnline(getContext()))
            requestRouteFromServer(src, dst, dialog);
        else
            showRoutingError(dialog);
    }

    /**
     * Results for an inactive fragment or a cancelled request are dropped. Otherwise the raw reply
     * is saved under LAST_ROUTES_JSON before it is parsed, so it is kept even when parsing fails.
     */
    private void onRoutesReceived(Dialog dialog, JSONObject response) {
        if (!isActive() || cancelled)
            return;
        try {
            dialog.dismiss();
            SharedPreferences.Editor editor = getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit();
            editor.putString("LAST_ROUTES_JSON", response.toString());
            editor.apply();
            routingResult = RoutingHelper.parse(getActivity(), response, routingType);
            onRouteParsed(routingResult);
            selectedIndex = 0;
            // A reply with no routes, or any exception below, leads to the error state.
            if (routingResult == null || routingResult.getRoutes() == null) {
                if (!cancelled)
                    showRoutingError(dialog);
                return;
            }
            routingResult.setJson(response);
            updateRouteButtons();
            setState(State.RoutingResult);
            showRouteLayer(true);
            if (routingType == RoutingHelper.RoutingType.ROUTING_TYPE_CAR)
                updateStartButton();
        } catch (Exception e) {
            e.printStackTrace();
            showRoutingError(dialog);
        }

    }

    /**
     * The box has already toggled itself on click, so only its new value is stored.
     */
    private void saveRoutingCheckBox(String tag, CheckBox checkBox, View v) {
        getContext()
                .getSharedPreferences("ROUTING", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(StringUtils.toKey(tag), checkBox.isChecked())
                .apply();
    }

    /**
     * Drag handler shared by the header and both route arrows. While a finger is down, every
     * tappable control in the sheet and touchEnabled are switched off, so a drag cannot also fire
     * a click. All of them are switched back on at ACTION_UP, or at ACTION_CANCEL, which clicks
     * nothing. Other actions are not handled.
     */
    public final void onSheetTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragged = false;
            dragStartY = event.getY();
            dragStartHeight = getSheetHeight();
            draggingDown = draggingUp = false;

            routingTypeButton.setClickable(false);
            navigateButton.setClickable(false);
            swapButton.setClickable(false);
            settingButton.setClickable(false);
            fromView.setClickable(false);
            toView.setClickable(false);
            rightButton.setClickable(false);
            leftButton.setClickable(false);
            touchEnabled = false;
            resultLayout.setVisibility(View.VISIBLE);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            dragged = true;
            // A positive delta means the finger moved up, so the sheet grows by the same amount.
            float delta = dragStartY - event.getY();
            int realDelta = (int) (bottomSheet.getLayoutParams().height + delta);
            // The sheet never goes below the footer height, and at that floor the collapsed look
            // is forced.
            if (realDelta < footerHeight) {
                bottomSheet.getLayoutParams().height = footerHeight;
                bottomSheet.requestLayout();
                updateSheetHeightPercent(0);
            } else {
                bottomSheet.getLayoutParams().height = realDelta;
                bottomSheet.requestLayout();
                updateSheetHeightPercent(-1);
            }
            if (delta < 0) {
                draggingDown = true;
                draggingUp = false;
            } else if (delta > 0) {
                draggingDown = false;
                draggingUp = true;
            }


        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A change larger than the threshold snaps to a size. If the finger never moved, the
            // release counts as a click instead.
            if (Math.abs(dragStartHeight - getSheetHeight()) > dragThreshold) {
                if (!dragged) {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        v.performClick();
                } else if (getSheetHeight() < getMinHeight()) {
                    animateSheetToHeight(getSheetHeight(), getMinHeight(), Size.Min);
                } else if (getSheetHeight() > getMediumHeight()) {
                    if (draggingUp)
                        animateSheetToHeight(getSheetHeight(), getFullHeight(), Size.Max);
                    else if (draggingDown)
                        animateSheetWithCallback(getSheetHeight(), getMediumHeight(), Size.Med, true);
                    else {
                        int halfHeight = (getFullHeight() + getMediumHeight()) / 2;
                        if (getSheetHeight() > halfHeight)
                            animateSheetToHeight(getSheetHeight(), getFullHeight(), Size.Max);
                        else
                            animateSheetWithCallback(getSheetHeight(), getMediumHeight(), Size.Med, true);
                    }
                } else {
                    // Between minimum and medium the same rule picks medium or minimum, split at
                    // the midpoint of the two heights.
                    if (draggingUp)
                        animateSheetToHeight(getSheetHeight(), getMediumHeight(), Size.Med);
                    else if (draggingDown)
                        animateSheetWithCallback(getSheetHeight(), getMinHeight(), Size.Min, true);
                    else {
                        int halfHeight = (getMediumHeight() + getMinHeight()) / 2;
                        if (getSheetHeight() > halfHeight)
                            animateSheetToHeight(getSheetHeight(), getMediumHeight(), Size.Med);
                        else
                            animateSheetWithCallback(getSheetHeight(), getMinHeight(), Size.Min, true);
                    }
                }
            } else {
                // A small movement puts the exact height of the current size back and counts as a
                // tap.
                switch (sheetSize) {
                    case Max:
                        bottomSheet.getLayoutParams().height = getFullHeight();
                        bottomSheet.requestLayout();
                        break;
                    case Med:
                        bottomSheet.getLayoutParams().height = getMediumHeight();
                        bottomSheet.requestLayout();
                        break;
                    case Min:
                        bottomSheet.getLayoutParams().height = getMinHeight();
                        bottomSheet.requestLayout();
                        break;
                    default:
                        break;
                }
                if (event.getAction() == MotionEvent.ACTION_UP)
                    v.performClick();
            }
            // Runs on both ACTION_UP and ACTION_CANCEL, so the controls are never left disabled.
            routingTypeButton.setClickable(true);
            navigateButton.setClickable(true);
            swapButton.setClickable(true);
            settingButton.setClickable(true);
            fromView.setClickable(true);
            toView.setClickable(true);
            rightButton.setClickable(true);
            leftButton.setClickable(true);
            touchEnabled = true;
        }
    }

    /**
     * Reads the layout parameter, not the measured height. After onSheetMinFinished or
     * resetDestination it is WRAP_CONTENT (-2) until a drag or animation writes a pixel value.
     */
    public final int getSheetHeight() {
        return bottomSheet.getLayoutParams().height;
    }

    /**
     * Decides the next step after an endpoint changes. From with no destination moves focus to To,
     * and To with no origin moves it to From. From with a destination, To with an origin, and None
     * all request a route.
     */
    public final void updateFromTo() {
        if (currentTarget == Target.From && toView.getTag() == null) {
            setTarget(Target.To);
        } else if (currentTarget == Target.From && toView.getTag() != null) {
            startNavigatorOrRoute();
        } else if (currentTarget == Target.To && fromView.getTag() == null) {
            setTarget(Target.From);
        } else {
            startNavigatorOrRoute();
        }
    }

    public final void restorePreviousState() {
        // Falls back to Default when nothing was recorded, for example after leaving the type
        // list.
        setState(previousState != null ? previousState : State.Default);
    }

    /**
     * Ignores null and repeated states, so the show methods run only on a real change.
     */
    public final synchronized void setState(State newState) {
        if (newState == null)
            return;
        State oldState = this.state;
        if (oldState == newState)
            return;
        // Leaving the type list records no previous state, so a restore afterwards goes back to
        // Default rather than to the list.
        if (oldState != State.SelectRoutingType)
            previousState = oldState;
        else
            previousState = null;
        this.state = newState;
        switch (newState) {
            case Default:
                showSheetAndButtons();
                break;
            case Search:
                showSearch();
                break;
            case SelectRoutingType:
                showRoutingTypes();
                break;
            case Loading:
                showLoading();
                break;
            case RoutingResult:
                showRoutingWarning();
                break;
            case RoutingError:
                showErrorState();
                break;
            default:
                break;
        }
    }

    /**
     * Hides both arrows for zero or one route; a single route gets 28 dp of icon padding instead.
     */
    public final void updateRouteButtons() {
        if (
                routingResult == null ||
                        routingResult.getRoutes() == null ||
                        routingResult.getRoutes().size() == 0
                ) {
            rightButton.setVisibility(View.GONE);
            leftButton.setVisibility(View.GONE);
        } else {
            rightButton.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.VISIBLE);
            statusIcon.setPadding(0, 0, 0, 0);

            if (routingResult.getRoutes().size() == 1) {
                rightButton.setVisibility(View.GONE);
                leftButton.setVisibility(View.GONE);
                statusIcon.setPadding(0, 0, DimenUtils.dpToPx(getContext(), 28), 0);
            } else {

                // Colours follow the route position. The collapsed sheet uses the opposite pair to
                // the expanded sheet, matching the colour blend in updateSheetHeightPercent at
                // each end.
                if (selectedIndex == 0) {
                    if (sheetSize == Size.Min) {
                        rightButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                        leftButton.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        rightButton.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                        leftButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                    }
                } else if (selectedIndex == routingResult.getRoutes().size() - 1) {
                    if (sheetSize == Size.Min) {
                        rightButton.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                        leftButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        rightButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                        leftButton.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                    }
                } else {
                    if (sheetSize == Size.Min) {
                        rightButton.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                        leftButton.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        rightButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                        leftButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
        }

        updateRouteIndexText();
    }

    /**
     * Refreshes the position tag of any field that shows the current location, so routing uses the
     * latest fix.
     */
    public final void fillCurrentLocationEndpoints() {
        if (fromView.getText().equals(getString(R.string.your_location)))
            setCurrentLocationTag(fromView);
        if (toView.getText().equals(getString(R.string.your_location)))
            setCurrentLocationTag(toView);
    }

    /**
     * With a navigation already running, it only reopens the navigator.
     */
    public final void startNavigatorOrRoute() {
        if (NavigatorState.isNavigating(getActivity())) {
            try {
                setTarget(Target.None);
                ((MainActivity2) getActivity()).showFloatFragment(new NavigatorFragment(), FragmentArgs.resumeNavigator(), "navigator");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        fillCurrentLocationEndpoints();
        setTarget(Target.None);
        MapPos fromMapPos = null;
        // When the origin is the current location, its position comes from the provider. With the
        // service off it asks for it, and fromMapPos stays null, so the missing-origin toast below
        // follows.
        if (fromView.getText().toString().equals(getString(R.string.your_location))) {
            LocationProvider locationProvider = ((MainActivity2) getActivity()).getMainFragment().getLocationProvider();
            if (!locationProvider.isEnabled()) {
                AppUtils.requestLocationService(getActivity());
            } else {
                fromMapPos = locationProvider.getLocation();
                if (fromMapPos == null) {
                    Toast.makeText(getActivity(), R.string.location_searching, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        } else {
            fromMapPos = (MapPos) fromView.getTag();
        }
        final MapPos toMapPos = (MapPos) toView.getTag();
        if (fromMapPos == null)
            Toast.makeText(getActivity(), "مبدا را انتخاب نکرده اید", Toast.LENGTH_SHORT).show();
        else if (toMapPos == null)
            Toast.makeText(getActivity(), "مقصد را انتخاب نکرده اید", Toast.LENGTH_SHORT).show();
        else if (fromMapPos.getX() == toMapPos.getX() && fromMapPos.getY() == toMapPos.getY())
            Toast.makeText(getActivity(), "مبدا و مقصد نمیتواند یکی باشد", Toast.LENGTH_SHORT).show();
        else {
            // Places the A and B markers before the request, so they show during loading.
            showRouteOnMap(fromMapPos, toMapPos);
            resultLayout.setVisibility(View.GONE);
            final MapPos finalFromMapPos = fromMapPos;
            // A visible retry panel or header is collapsed first, and the request starts when the
            // collapse ends; otherwise it starts at once.
            if (state == State.RoutingError)
                DimenUtils.collapse(reroutingLayout, animDuration, () -> requestRouteOnError(finalFromMapPos, toMapPos));
            else if (state == State.RoutingResult)
                DimenUtils.collapse(headerLayout, animDuration, () -> requestRouteOnResult(finalFromMapPos, toMapPos));
            else if (state == State.SelectRoutingType && reroutingLayout.isShown())
                DimenUtils.collapse(reroutingLayout, animDuration, () -> requestRouteAfterSwitch(finalFromMapPos, toMapPos));
            else if (state == State.SelectRoutingType && headerLayout.isShown())
                DimenUtils.collapse(headerLayout, animDuration, () -> requestRouteAfterSelect(finalFromMapPos, toMapPos));
            else
                requestRoute(fromMapPos, toMapPos);
        }
        // The summary for the active type is refreshed while online, even when validation above
        // stopped the request.
        if (routingOptions != null)
            for (RoutingOption option : routingOptions) {
                if (option == null)
                    continue;
                if (option.getType() == routingType && AppUtils.isOnline(getContext())) {
                    updateSettingsSummary(
                            getResources().obtainTypedArray(option.getOptionsRes()),
                            getResources().obtainTypedArray(option.getDefaultsRes()),
                            getResources().getBoolean(option.getMultiSelectRes())
                    );
                }
            }
    }

    /**
     * Builds the route label with ordinal words for the first ten routes and an empty word beyond
     * them. A single route gets the suggested-route label instead.
     */
    public final void updateRouteIndexText() {
        String strPoint;
        switch (selectedIndex) {
            case 0:
                strPoint = "اول";
                break;
            case 1:
                strPoint = "دوم";
                break;
            case 2:
                strPoint = "سوم";
                break;
            case 3:
                strPoint = "چهارم";
                break;
            case 4:
                strPoint = "پنجم";
                break;
            case 5:
                strPoint = "ششم";
                break;
            case 6:
                strPoint = "هفتم";
                break;
            case 7:
                strPoint = "هشتم";
                break;
            case 8:
                strPoint = "نهم";
                break;
            case 9:
                strPoint = "دهم";
                break;
            default:
                strPoint = "";
                break;
        }
        if (routingResult.getRoutes().size() > 1)
            statusText.setText("مسیر " + strPoint);
        else
            statusText.setText("مسیر پیشنهادی");
        distanceText.setText("");
        distanceText.setVisibility(View.GONE);
        // Only car results show a distance, taken from the first instruction of the selected route
        // and put in parentheses.
        if (routingResult.getVehicle() == RoutingResult.Vehicle.Car) {
            String strDistance = ((CarInstruction) routingResult.getRoutes().get(selectedIndex).get(0)).getDistanceText();
            if (StringUtils.isNotEmpty(strDistance)) {
                distanceText.setText("(" + strDistance + ")");
                distanceText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The three sheet sizes: full display height, half of it (960 on a 1920 pixel display), and
     * the footer height.
     */
    public final int getFullHeight() {
        return metrics.heightPixels;
    }

    public final int getMediumHeight() {
        return metrics.heightPixels / 2;
    }

    public final int getMinHeight() {
        return footerHeight;
    }

    public final void addPriceRows(LinearLayout basePriceContainer, List<PriceItem> priceList) {
        for (PriceItem price : priceList) {
            // Prices with an empty or "0" amount are skipped; the rest are shown as HTML from the
            // item's toString.
            if (!(StringUtils.isNotEmpty(price.amount) && !price.amount.equals("0")))
                continue;
            TextView tv = new TextView(getContext());
            tv.setTypeface(FontManager.getInstance(getContext()).getRegular());
            tv.setTextColor(getResources().getColor(R.color.text));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tv.setText(Html.fromHtml(price.toString()));
            basePriceContainer.addView(tv);
        }
    }

    public final void fitCameraToRoute() {

        // An infinite extent means the route source is empty, so there is nothing to fit and the
        // lock is released here.
        if (Double.isInfinite(onRouteSource.getDataExtent().getMin().getX())) {
            routingLocked = false;
            return;
        }
        // The fit runs 500 ms later, and fitRouteToScreen releases the lock.
        new Handler().postDelayed(this::fitRouteToScreen, 500);
    }

    /**
     * Lists the enabled options, each followed by a comma and a space, and drops the last two
     * characters. Two enabled options A and B give "A، B". A non-empty summary makes footerHeight
     * the taller dimension; an empty one keeps the plain one.
     */
    public final void updateSettingsSummary(TypedArray titles, TypedArray defaults, boolean checkbox) {
        searchSettingDetail.setVisibility(View.GONE);
        footerHeight = (int) getResources().getDimension(R.dimen.routing_footer_height);
        if (titles.length() > 0) {
            String summary = "";
            for (int i = 0; i < titles.length(); i++) {
                String title = titles.getString(i);
                if (checkbox && getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getBoolean(StringUtils.toKey(title), defaults.getBoolean(i, false))) {
                    summary += title + "، ";
                } else if (getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getBoolean(StringUtils.toKey(title), defaults.getBoolean(i, false))) {
                    summary += title + "، ";
                }
            }
            if (summary.length() > 0) {
                searchSettingDetail.setVisibility(View.VISIBLE);
                footerHeight = (int) getResources().getDimension(R.dimen.routing_footer_with_detail_height);
                searchSettingDetail.setText(summary.substring(0, summary.length() - 2));
            }
        }

        // The new height is applied at once only in the result and error states, where the sheet
        // sits at footer height.
        if (state == State.RoutingResult || state == State.RoutingError) {
            bottomSheet.getLayoutParams().height = footerHeight;
            bottomSheet.requestLayout();


        }
    }

    /**
     * Rebuilds the list for the selected route: an optional header with price and time totals,
     * then one clickable row per instruction.
     */
    public final void buildRoutingResultList() {
        resultContainer.removeAllViews();
        List<RouteInstruction> result = routingResult.getRoutes().get(selectedIndex);
        int allPrice = 0,
                allTime = 0;
        // Price totals use the first price of each transit instruction and must be whole numbers.
        // Time adds car seconds as whole minutes (150 s gives 2), or the instruction duration,
        // plus any wait time.
        for (RouteInstruction r : result) {
            if (r.getPrices() != null &&
                    r.getPrices().size() > 0 &&
                    (r instanceof TransitInstruction)) {
                allPrice += Integer.parseInt(r.getPrices().get(0).amount);
            }
            if (r instanceof CarInstruction &&
                    ((CarInstruction) r).getDurationSeconds() > 0) {
                allTime += (((CarInstruction) r).getDurationSeconds() / 60);
            } else if (r.getDuration() > 0) {
                allTime += r.getDuration();
            }
            if (r.getWaitTime() > 0)
                allTime += r.getWaitTime();
        }

        // Bus, taxi and bike show the totals; other types show the result's per-route price list
        // when it has one.
        if ((routingType == RoutingHelper.RoutingType.ROUTING_TYPE_BUS ||
                routingType == RoutingHelper.RoutingType.ROUTING_TYPE_TAXI ||
                routingType == RoutingHelper.RoutingType.ROUTING_TYPE_BIKE) &&
                (allPrice > 0 || allTime > 0)) {
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
            LinearLayout basePriceContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.row_routing_result_price, null);
            if (allPrice > 0) {
                TextView tv = new TextView(getContext());
                tv.setTypeface(FontManager.getInstance(getContext()).getRegular());
                tv.setTextColor(getResources().getColor(R.color.text));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tv.setText(Html.fromHtml("<font color='#10c074'><b>هزینه سفر</b></font>: " + allPrice + " تومان"));
                basePriceContainer.addView(tv, params);
            }

            if (allTime > 0) {
                TextView tv = new TextView(getContext());
                tv.setTypeface(FontManager.getInstance(getContext()).getRegular());
                tv.setTextColor(getResources().getColor(R.color.text));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tv.setText(Html.fromHtml("<font color='#10c074'><b>زمان سفر</b></font>: حدود " + allTime + " دقیقه"));
                basePriceContainer.addView(tv, params);
            }

            resultContainer.addView(basePriceContainer);
        } else if (routingResult.getPriceLists() != null && routingResult.getPriceLists().size() > 0) {
            List<String[]> priceList = routingResult.getPriceLists().get(selectedIndex);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
            LinearLayout basePriceContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.row_routing_result_price, null);
            for (String[] priceItem : priceList) {
                TextView tv = new TextView(getContext());
                tv.setTypeface(FontManager.getInstance(getContext()).getRegular());
                tv.setTextColor(getResources().getColor(R.color.text));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                // Each price label must contain a '-': the part before it is shown plainly and the
                // part after it in bold.
                tv.setText(Html.fromHtml(String.format("%s <font color='#10c074'><b>%s</b></font>: %s تومان", priceItem[0].split("-")[0], priceItem[0].split("-")[1], priceItem[1])));
                basePriceContainer.addView(tv, params);
            }
            resultContainer.addView(basePriceContainer);
        }

        MapPos lastMapPos = null;
        for (RouteInstruction r : result) {

            View row = LayoutInflater.from(getContext()).inflate(R.layout.row_routing_result, null);
            TextView tvTitle = row.findViewById(R.id.tvTitle);
            ImageView ivIcon = row.findViewById(R.id.ivIcon);
            TextView tvPrice = row.findViewById(R.id.tvPrice);
            LinearLayout llPrice = row.findViewById(R.id.llPrice);

            if (r.getPrices() != null && r.getPrices().size() > 0) {
                if (r instanceof TransitInstruction) {
                    Integer.parseInt(r.getPrices().get(0).amount);
                } else {
                    tvPrice.setVisibility(View.VISIBLE);
                    tvPrice.setTypeface(FontManager.getInstance(getContext()).getRegular());
                }
                llPrice.setVisibility(View.VISIBLE);
                addPriceRows(llPrice, r.getPrices());
            }

            if ((r instanceof TransitInstruction) && (
                    r.getDuration() > 0
            )) {
                TextView tv = new TextView(getContext());
                tv.setTypeface(FontManager.getInstance(getContext()).getRegular());
                tv.setTextColor(getResources().getColor(R.color.text));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tv.setText(Html.fromHtml("<font color='#10c074'><b>زمان مسیر</b></font>: " + (int) r.getDuration() + " دقیقه"));
                llPrice.addView(tv);
                allTime += r.getDuration();
            }

            if ((r instanceof TransitInstruction) && (
                    r.getWaitTime() > 0
            )) {
                TextView tv = new TextView(getContext());
                tv.setTypeface(FontManager.getInstance(getContext()).getRegular());
                tv.setTextColor(getResources().getColor(R.color.text));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tv.setText(Html.fromHtml("<font color='#10c074'><b>میانگین زمان انتظار</b></font>: " + r.getWaitTime() + " دقیقه"));
                llPrice.addView(tv);
                allTime += r.getWaitTime();
            }

            tvTitle.setTypeface(FontManager.getInstance(getContext()).getRegular());
            tvTitle.setText(Html.fromHtml(r.getTitle()));
            ivIcon.setImageResource(r.getIcon());
            ivIcon.setColorFilter(r.getColor(), PorterDuff.Mode.SRC_ATOP);
            row.setTag(R.id.routing_instruction_tag, r);
            // Tracks the last known position along the route, starting from startPos. An
            // instruction with no markers and no line is tagged with it, so onRoutingItemClicked
            // still has somewhere to move the camera.
            if (lastMapPos == null)
                lastMapPos = this.startPos;
            try {
                if (r.getMarkers().size() == 0 && r.getLine() == null && lastMapPos != null)
                    row.setTag(R.id.routing_mapPos_tag, lastMapPos);
                else if (r.getMarkers().size() > 0)
                    lastMapPos = Iterables.getLast(r.getMarkers()).getGeometry().getCenterPos();
                else if (r.getLine() != null)
                    lastMapPos = r.getLine()
                            .getGeometry()
                            .getPoses()
                            .get((int) (r.getLine().getGeometry().getPoses().size() - 1L));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            row.setOnClickListener(v -> onRoutingItemClicked(v));
            resultContainer.addView(row);
        }
    }

    private boolean onRightTouch(final View v, MotionEvent event) {
        onSheetTouch(v, event);

        return true;
    }

    private void hideSettingButton() {
        settingButton.setVisibility(View.GONE);
    }

    public final void loadRouteFromHistory(SavedRoute item) throws
            JSONException {
        // The type is saved first, so buildRoutingTypeItems selects it and sets routingType before
        // the saved JSON is parsed.
        JSONObject routeJson = new JSONObject(item.json);
        getContext()
                .getSharedPreferences("NESHAN", Context.MODE_PRIVATE)
                .edit()
                .putString("routing_type_2", item.type)
                .apply();
        buildRoutingTypeItems();
        routingResult =
                RoutingHelper.parse(
                        getActivity(),
                        routeJson,
                        RoutingHelper.RoutingType.valueOf(item.type)
                );
        selectedIndex = 0;
        if (routingResult == null || routingResult.getRoutes() == null) {
            if (!cancelled) {
                reroutingText.setBackgroundColor(getResources().getColor(R.color.routing_error));
                reroutingText.setText("خطا در بارگذاری مسیر");
                setState(State.RoutingError);
            }
            return;
        }
        // The fields are filled directly rather than through setEndpoint, so no new request
        // starts.
        fromView.setText(item.fromTitle);
        fromView.setTag(item.fromPos);
        toView.setText(item.toTitle);
        toView.setTag(item.toPos);
        showRouteOnMap(item.fromPos, item.toPos);
        routingResult.setJson(routeJson);
        updateRouteButtons();
        setState(State.RoutingResult);
        showRouteLayer(true);
        // Hides the menu that showRouteLayer just showed, so a route loaded from history is not
        // offered for saving again.
        menuButton.setVisibility(View.GONE);
    }

    /**
     * Each state maps to one show method in setState: Default shows the search bar, Search the
     * search list, SelectRoutingType the type list, Loading the bare sheet, RoutingResult the
     * result sheet and RoutingError the retry panel.
     */
    public enum State {
        Default, Search, SelectRoutingType, Loading, RoutingResult, RoutingError
    }

    /**
     * Minimum is the footer height, medium half the display height and maximum the full display
     * height.
     */
    public enum Size {
        Min, Med, Max
    }

    /**
     * Which endpoint field is focused; None after routing has been requested.
     */
    public enum Target {

        None, From, To
    }
}
