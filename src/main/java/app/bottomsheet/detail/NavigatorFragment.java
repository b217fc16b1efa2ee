/*
 * Runs the turn-by-turn navigation screen on top of the map and mirrors the state of a separately
 * running navigation service. On first open it starts that service with the destination, route
 * JSON and zone keys taken from the fragment arguments. When the screen is reopened it rebuilds
 * itself from the state saved in NavigatorDataSaverHandler. While visible, the service's
 * "navigatorBroadcast" intents drive the labels, speed gauge, marker and camera, and each setter
 * also writes its value back to that saved state. Background AsyncTasks parse the route into map
 * lines and LineData rows, and load traffic and odd-even zone polygons and labels.
 * finishNavigation tears all of this down once closeConfirmed is set.
 */
package app.bottomsheet.detail;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.MapRange;
import com.carto.core.ScreenPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.geometry.PolygonGeometry;
import com.carto.graphics.Color;
import com.carto.layers.Layer;
import com.carto.layers.VectorLayer;
import com.carto.styles.BalloonPopupMargins;
import com.carto.styles.BalloonPopupStyle;
import com.carto.styles.BalloonPopupStyleBuilder;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.vectorelements.BalloonPopup;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Point;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.linearref.LengthIndexedLine;

import lib.map.datasource.VectorElementCollection;
import app.core.main.bottomsheet.SettingsDialogFragment;
import app.bottomsheet.detail.base.BaseFloatFragment;
import app.core.main.bottomsheet.report.CrowdReportDialogFragment;
import app.map.args.MapStateBundle;
import app.modules.core.location.LocationProvider;
import mobile.maps.app.common.PrefKey;
import app.core.main.data.database.DatabaseManager;
import app.core.main.map.layer.ZoneLayer;
import app.odmatrix.OdMatrixClient;
import app.rightmenu.AppUtils;
import app.rightmenu.ConfirmDialog;
import app.rightmenu.ServiceHelper;
import app.core.main.routing.route.RouteSegment;
import app.core.main.routing.route.parser.RouteParser;
import app.core.main.routing.route.parser.RouteResult;
import app.core.main.util.BitmapUtils;
import app.util.DisplayUtils;
import app.util.FontManager;
import app.map.main.util.MapActions;
import app.core.main.util.NumberUtils;
import mobile.maps.app.util.PrefsManager;
import app.utils.StringUtils;
import app.utils.ViewAnimator;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;
import org.zenvevex.neshan.model.LineData;

public class NavigatorFragment extends BaseFloatFragment {

    /**
     * Gate for finishNavigation: while false, it only shows the stop-or-background dialog; once
     * true, it removes layers and restores the normal map UI.
     */
    public boolean closeConfirmed = false;
    /**
     * Created once by initReceiver, registered in onStart and unregistered in onStop, so
     * broadcasts arrive only while the fragment is started.
     */
    public BroadcastReceiver navigatorReceiver;
    /**
     * While true, updateCamera moves the camera to each new position and onMapMoved keeps the
     * marker at the focus point. A touch on the map clears it.
     */
    public boolean followMode;
    public boolean nightMode = true;
    /**
     * Holds the navigation marker, route lines, destination flag and speed camera markers.
     * RouteLoadTask replaces it with a fresh source on every route load.
     */
    public LocalVectorDataSource markerSource;
    public VectorLayer markerLayer;
    public Point markerPoint;
    /**
     * Heading last used to draw the marker bitmap; updateMarkerStyle compares new headings against
     * it.
     */
    public float lastMarkerDegree;
    /**
     * Tilt and zoom used by updateCamera; setSpeed lowers both as speed rises so more road is
     * visible ahead.
     */
    public float tiltAngle = 45;
    public float zoomLevel = 19;
    public NavigatorDataSaverHandler dataSaver;
    /**
     * Decoded once per theme and reused for every rotation; onModeClick clears it so the other
     * theme's image is decoded.
     */
    public Bitmap markerBitmap;
    /**
     * Last speed limit passed to setMaxSpeed; setSpeed compares the current speed against it to
     * choose the gauge colour.
     */
    public int speedLimit;
    public boolean soundActive;
    /**
     * Saved route time of the most recently loaded route, compared in refreshState to detect that
     * the service has stored a newer route.
     */
    public long lastRouteTime = 0;
    /**
     * Filled row by row from RouteLoadTask.onProgressUpdate and read by updateLineList to build
     * the manoeuvre list.
     */
    public List<LineData> lineDataList;
    /**
     * Key of the map style in use before navigation began, restored by finishNavigation.
     */
    public String layerKey;
    /**
     * Line number the list was last built for; -1 forces the first build.
     */
    public int lastLineNumber = -1;
    /**
     * Together with sampleCount and scaleFactor, keeps a running mean of the seconds between
     * "setMapStatus" broadcasts.
     */
    public long startTime;
    public int sampleCount;
    /**
     * Set once the navigation has been stopped, so a later "stopNavigator" broadcast does not run
     * finishNavigation a second time.
     */
    public boolean stopped = false;
    /**
     * Mean gap in seconds between position updates, starting at 2. updateCamera multiplies it by a
     * duration scale to time camera moves.
     */
    public float scaleFactor = 2;
    public ZoneLayer trafficZoneLayer;
    public ZoneLayer oddEvenZoneLayer;
    /**
     * Zone label collections for three zoom bands, created by ZoneLoadTask and deleted in
     * finishNavigation.
     */
    public VectorElementCollection polygonCollection;
    public VectorElementCollection midZoomCollection;
    public VectorElementCollection closeZoomCollection;
    public View crowdReportMessage;
    public TextView crowdReportMessageText;
    public TextView messageText;
    public View topView;
    public View bottomView;
    public ImageView iconView;
    public TextView distanceText;
    public TextView distanceUnitText;
    public TextView nextPositionText;
    public ImageView listIcon;
    public TextView timeText;
    public TextView remainingDistanceText;
    public TextView remainingTimeText;
    public ImageButton followButton;
    public ImageButton soundButton;
    public ImageButton settingButton;
    public ImageButton modeButton;
    public View speedView;
    public CircularProgressView speedProgress;
    public TextView speedText;
    public TextView maxSpeedText;
    public TextView floatMessageText;
    public ImageView speedCameraIcon;
    public ImageView crowdReportButton;
    public TextView positionText;
    public View listContainer;
    public LinearLayout listLayout;

    @Override
    public View onCreateView(LayoutInflater inflater) {
        // attachToRoot is false here, so fonts, theme, state and listeners are not applied in this
        // call; onConfigurationChanged passes true to apply them when it rebuilds the views.
        View fragView = inflateViews(inflater, null, false);
        markerSource = new LocalVectorDataSource(MapView.projection);
        dataSaver = new NavigatorDataSaverHandler(getContext());
        // Sound preference and theme come from saved preferences, so they survive closing and
        // reopening the screen. Night mode defaults to true when nothing is stored.
        soundActive = dataSaver.isActiveSound();
        PrefsManager prefsManager = PrefsManager.getInstance(getContext());
        nightMode = prefsManager.getBoolean(PrefKey.Navigator, "nightMode", true);
        startTime = System.currentTimeMillis();
        // Starts the camera-timing mean with one sample, using the initial scaleFactor of 2.
        sampleCount = 1;
        return fragView;
    }

    @Override
    public void onActivityCreated() {
        // Hides the normal map controls and applies the navigation map style before any route is
        // drawn. Zone loading then starts in the background.
        initNavigation();
        loadZones();
        AppUtils.clearNavigation(getActivity());
        // Clears the position and distance labels so no values from an earlier session show before
        // the first broadcast.
        setLocation("");
        setDistance(0);
        initReceiver();
        // Restore path: a running service or the LOAD_OLD argument means a session already exists,
        // so the saved route and leg index are used instead of the arguments.
        if (ServiceHelper.isServiceRunning(getActivity()) || getArguments().getBoolean("LOAD_OLD")) {
            String to = PrefsManager.getInstance(getContext()).getString(PrefKey.Navigator, "savedTo", null);
            int index = dataSaver.getIndex();
            String route = dataSaver.getRoute();
            // A saved route and a non-negative leg index are both needed to redraw. Otherwise the
            // session is closed without asking, because closeConfirmed is set first.
            if (StringUtils.isNotEmpty(route) && index > -1) {
                // moveMarker is false because the saved marker position is applied just below
                // instead of the route's first point.
                loadRoute(route, index, to, false, true);
                dataSaver.load();
                setNextLocation(dataSaver.nextLocation);
                setIcon(dataSaver.icon);
                updateMarker(dataSaver.pos, dataSaver.markerDegree);
                // A duration scale of 0 jumps the camera straight to the saved position without
                // animating.
                updateCamera(dataSaver.pos, dataSaver.degree, dataSaver.markerDegree, 0, false);
                refreshState(true);
            } else {
                closeConfirmed = true;
                finishNavigation();
            }
        } else {
            // New session: the service gets the destination, leg index and route JSON from the
            // fragment arguments.
            Intent service = new Intent(getActivity(), ServiceHelper.getServiceClass());
            service.putExtra("toX", getArguments().getDouble("TO_X"));
            service.putExtra("toY", getArguments().getDouble("TO_Y"));
            String to = getArguments().getString("TO");
            service.putExtra("to", to);
            int index = getArguments().getInt("INDEX");
            service.putExtra("index", index);
            String route = getArguments().getString("ROUTE");
            service.putExtra("route", route);

            // The origin is sent only when FROM_X is positive. With no origin the service is
            // started without fromX and fromY.
            if (getArguments().getDouble("FROM_X") > 0) {
                service.putExtra("fromX", getArguments().getDouble("FROM_X"));
                service.putExtra("fromY", getArguments().getDouble("FROM_Y"));
                dataSaver.setSrc(new MapPos(getArguments().getDouble("FROM_X"), getArguments().getDouble("FROM_Y")));
            }

            // Zone table keys and their display names are sent as two parallel arrays, so index 0
            // of each belongs together.
            service.putExtra(
                    "zone",
                    new String[]{
                            "traffic_zone",
                            "odd_even"
                    }
            );
            service.putExtra(
                    "zoneName",
                    new String[]{
                            "طرح ترافیک",
                            "طرح زوج و فرد"
                    }
            );


            // From Android O on, a service started from the app must be started as a foreground
            // service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getActivity().startForegroundService(service);
            } else {
                getActivity().startService(service);
            }

            // The route is saved with the current time before drawing. That time is what
            // refreshState later compares with lastRouteTime.
            if (StringUtils.isNotEmpty(route)) {
                dataSaver.setRoute(route);
                dataSaver.setTime(Calendar.getInstance().getTimeInMillis());
                loadRoute(route, index, to, true, true);
            }
            // Destination name and leg index are persisted so that the restore path, reroutes and
            // theme changes can rebuild the route later.
            PrefsManager.getInstance(getContext()).putString(PrefKey.Navigator, "savedTo", to);
            dataSaver.setIndex(index);
        }
    }

    public final View inflateViews(LayoutInflater inflater, ViewGroup container, boolean attachToRoot) {
        // Only the container is passed to inflate, so a non-null container receives the inflated
        // views, as in onConfigurationChanged.
        View fragView = inflater.inflate(R.layout.float_navigator_frament_2, container);
        topView = fragView.findViewById(R.id.vTop);
        bottomView = fragView.findViewById(R.id.vBottom);
        iconView = fragView.findViewById(R.id.ivIcon);
        distanceText = fragView.findViewById(R.id.tvDistance);
        distanceUnitText = fragView.findViewById(R.id.tvDistanceUnit);
        nextPositionText = fragView.findViewById(R.id.tvNextPosition);
        listIcon = fragView.findViewById(R.id.ivList);
        timeText = fragView.findViewById(R.id.tvTime);
        remainingDistanceText = fragView.findViewById(R.id.tvRemainingDistance);
        remainingTimeText = fragView.findViewById(R.id.tvRemainingTime);
        followButton = fragView.findViewById(R.id.ibFallow);
        soundButton = fragView.findViewById(R.id.ibSound);
        settingButton = fragView.findViewById(R.id.ibSetting);
        modeButton = fragView.findViewById(R.id.ibMode);
        speedView = fragView.findViewById(R.id.vSpeed);
        speedProgress = fragView.findViewById(R.id.cpvSpeed);
        speedText = fragView.findViewById(R.id.tvSpeed);
        maxSpeedText = fragView.findViewById(R.id.tvMaxSpeed);
        floatMessageText = fragView.findViewById(R.id.tvFloatMessage);
        speedCameraIcon = fragView.findViewById(R.id.ivSpeedCamera);
        positionText = fragView.findViewById(R.id.tvPosition);
        messageText = fragView.findViewById(R.id.tvMessage);
        listContainer = fragView.findViewById(R.id.vList);
        listLayout = fragView.findViewById(R.id.llMain);
        crowdReportButton = fragView.findViewById(R.id.crowdReportButton);
        crowdReportMessage = fragView.findViewById(R.id.vCrowdReportMessage);
        crowdReportMessageText = fragView.findViewById(R.id.tvCrowdReportMessage);
        // Rebuilding the views turns follow mode back on, matching the speed view that the fresh
        // layout shows.
        followMode = true;
        // The setup below needs the views just looked up, so it runs only after all of them are
        // assigned.
        if (attachToRoot) {
            FontManager.applyTo(getContext(), (ViewGroup) fragView);
            applyTheme();
            refreshState(true);
            bindListeners();
        }
        return fragView;
    }

    public final void refreshState(boolean doReroute) {
        // Reloads everything the service and the setters have saved and pushes it into the views.
        // Most setters below also write their value back to dataSaver.
        dataSaver.load();
        setNextLocation(dataSaver.nextLocation);
        setIcon(dataSaver.icon);
        setDistance(dataSaver.distance);
        setRemainingDistance(dataSaver.remainingDistance);
        setRemainingTime(dataSaver.remainingTime);
        setMaxSpeed(dataSaver.maxSpeed);
        setSpeed(dataSaver.speed);
        setLocation(dataSaver.location);
        updateCamera(dataSaver.pos, dataSaver.degree, dataSaver.markerDegree, 0, false);
        dataSaver.load();
        updateLineList();
        // Reloads the route only when asked to and when the saved route time differs from the one
        // last drawn, for example after the service rerouted while the screen was hidden.
        if (doReroute && lastRouteTime != dataSaver.time) {
            loadRoute(dataSaver.getRoute(), dataSaver.getIndex(), PrefsManager.getInstance(getContext()).getString(PrefKey.Navigator, "savedTo", null), true, true);
        }
        ((MainActivity2) getActivity()).getMapFragment().setMapPadding(96);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((MainActivity2) getActivity()).getMapFragment().setMapPadding(56);
        }
    }

    public final void updateLineList() {
        // Rebuilds only when the current line changed or the list is empty, so repeated broadcasts
        // for the same line leave the rows alone.
        if (lineDataList != null && lineDataList.size() > 0 && (lastLineNumber != dataSaver.getCurrentLineNumber() || listLayout.getChildCount() == 0)) {
            lastLineNumber = dataSaver.currentLineNumber;
            listLayout.removeAllViews();
            for (int i = lastLineNumber + 2; i < lineDataList.size(); i++) {
                LineData lineData = lineDataList.get(i);
                addLineRow(lineData, i == (lineDataList.size() - 1));
            }
        }
    }

    public final void addLineRow(LineData lineData, boolean isEnd) {
        // Lines without a name get no row, so the row count can be lower than the number of lines.
        if (StringUtils.isNotEmpty(lineData.getLineName())) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View v = inflater.inflate(R.layout.float_navigator_frament_row, null, false);
            FontManager.applyTo(getActivity(), (ViewGroup) v);
            // Stripes rows by the current child count: the first row gets colour a, the second
            // colour b, and so on.
            v.setBackgroundColor((listLayout.getChildCount() % 2) == 0 ? getResources().getColor(R.color.navigator_list_row_a) : getResources().getColor(R.color.navigator_list_row_b));
            ImageView ivIcon = v.findViewById(R.id.ivIcon);
            TextView tvUnit = v.findViewById(R.id.tvDistanceUnit);
            TextView tvDistance = v.findViewById(R.id.tvDistance);
            TextView tvTitle = v.findViewById(R.id.tvTitle);

            if (isEnd) {
                ivIcon.setImageResource(R.drawable.ic_end);
            } else {
                ivIcon.setImageResource(lineData.getIconResId());
            }
            tvTitle.setText(lineData.getLineName());
            // Metres are rounded up first. From 1000 on, the value is shown in kilometres to one
            // place, and a whole result such as 2.0 is shown as "2".
            int number = (int) Math.ceil(lineData.getLineDistance());
            if (number >= 1000) {
                double doubleNumber = NumberUtils.round(number / (double) 1000, 1);
                int intNumber = (int) doubleNumber;
                if (doubleNumber - intNumber == 0) {
                    tvDistance.setText(String.valueOf(intNumber));
                } else {
                    tvDistance.setText(String.valueOf(doubleNumber));
                }
                tvUnit.setText("کیلومتر");
            } else if (number >= 100) {
                // rounds the distance to the nearest 50 meters
                int rem = number % 100;
                // Traced examples: 340 has rem 40 and rounds to 300, plus 50 gives 350; 360 rounds
                // to 400, minus 50 gives 350; 380 gives 400; 320 gives 300.
                int rounded = (int) (Math.round(number / (double) 100) * 100);
                int r = 0;
                if (rem >= 50 && rem < 75) {
                    r = -1 * 50;
                } else if (rem < 50 && rem > 25) {
                    r = 50;
                }
                tvDistance.setText(String.valueOf(rounded + r));
                tvUnit.setText("متر");
            } else {
                // Under 100 metres, to the nearest 10: 47 becomes 50 and 44 becomes 40.
                tvDistance.setText(String.valueOf((int) (Math.round(number / (double) 10) * 10)));
                tvUnit.setText("متر");
            }
            listLayout.addView(v);
        }
    }

    public final void initNavigation() {
        try {
            // Resets the shared request counter of OdMatrixClient at the start of every navigation
            // session.
            OdMatrixClient.requestCounter = new AtomicInteger(0);
            // Moves the camera focus point down the screen before the controls are hidden, so the
            // marker sits in the lower part of the view.
            updateFocusOffset();
            ((MainActivity2) getActivity()).getMapFragment().hideTopControls();
            ((MainActivity2) getActivity()).getMapFragment().hideBottomControls();
            ((MainActivity2) getActivity()).getMapFragment().hideSideControls();
            ((MainActivity2) getActivity()).getMapFragment().hideLocationButton();
            ((MainActivity2) getActivity()).hideUpdateView();
            DisplayUtils.prepareWindow(getActivity().getWindow());
            // Remembers the current map style key so finishNavigation can reapply it. This must
            // run before the navigation style replaces it.
            layerKey = ((MainActivity2) getActivity()).getCurrentLayer().key;
            MapActions.applyMapStyle(
                    getActivity(),
                    ((MainActivity2) getActivity()).getMapView(),
                    nightMode ? "navigatorDark" : "navigatorLight",
                    true,
                    false
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void updateFocusOffset() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Offsets the focus upward by half the screen height minus 165 dp in portrait or 150 dp in
        // landscape. For a 2000 px tall screen at density 2, that is -(1000 - 330) = -670 px.
        getMapView().getOptions().setFocusPointOffset(new ScreenPos(0, -1 * (metrics.heightPixels / (float) 2 - DisplayUtils.dp(getActivity(), getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? 165 : 150))));
    }

    public final MapView getMapView() {
        // The context is cast to MainActivity2, so the fragment only works when hosted by that
        // activity.
        return ((MainActivity2) getContext()).getMapView();
    }

    public final void loadZones() {
        // Both tasks use the thread pool so they run in parallel with each other and with route
        // loading. The second task gets the two zone table keys.
        new ZoneLayerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new ZoneLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "traffic_zone", "odd_even");
    }

    public final void initReceiver() {
        if (navigatorReceiver == null) {
            navigatorReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The service puts an "action" extra on every "navigatorBroadcast" intent; the
                    // rest of the extras depend on that action.
                    String action = intent.getExtras().getString("action");
                    // Broadcasts are ignored while the fragment is not active. The refreshState
                    // call in onResume later reads the saved state back from dataSaver.
                    if (StringUtils.isNotEmpty(action) && isActive()) {
                        switch (action) {
                            case "location":
                                setLocation(intent.getExtras().getString("location"));
                                break;
                            case "nextLocation":
                                // A new next location usually means a new line, so the manoeuvre
                                // list is rebuilt here as well.
                                setNextLocation(intent.getExtras().getString("location"));
                                updateLineList();
                                break;
                            case "setIcon":
                                setIcon(intent.getExtras().getInt("resId"));
                                break;
                            case "showMessage":
                                showMessage(intent.getExtras().getString("message"), intent.getExtras().getInt("duration"), intent.getExtras().getInt("delay"));
                                break;
                            case "message":
                                showFloatMessage(intent.getExtras().getString("message"), intent.getExtras().getBoolean("transparent"));
                                break;
                            case "distance":
                                setDistance(intent.getExtras().getInt("distance"));
                                break;
                            case "setDegree":
                                updateMarkerStyle(intent.getExtras().getFloat("degree"));
                                break;
                            case "remainingDistance":
                                setRemainingDistance(intent.getExtras().getDouble("distance"));
                                break;
                            case "remainingTime":
                                setRemainingTime(intent.getExtras().getLong("time"));
                                break;
                            case "reroute":
                                // A reroute always draws leg 0 of the new route, with the stored
                                // destination name, and moves both marker and camera.
                                loadRoute(intent.getExtras().getString("route"), 0, PrefsManager.getInstance(getContext()).getString(PrefKey.Navigator, "savedTo", null), true, true);
                                break;
                            case "setSpeed":
                                setSpeed(intent.getExtras().getInt("speed"));
                                break;
                            case "maxSpeed":
                                setMaxSpeed(intent.getExtras().getInt("speed"));
                                break;
                            case "showSpeedCameraIcon":
                                showSpeedCamera();
                                break;
                            case "setMapStatus":
                                // running average of the whole seconds between location updates,
                                // used to scale the camera animation duration
                                float timeDelta = (System.currentTimeMillis() - startTime) / 1000L;

                                // Folds the newest gap into the running mean. With sampleCount 1,
                                // scaleFactor 2 and a 4 s gap, total is 6, sampleCount becomes 2
                                // and scaleFactor becomes 3. The division above is done on longs,
                                // so a gap under one second counts as 0.
                                float total = (sampleCount * scaleFactor) + timeDelta;

                                sampleCount++;
                                startTime = System.currentTimeMillis();

                                scaleFactor = total / sampleCount;
                                // A duration scale of 2 makes the camera move for about twice the
                                // mean gap between updates, capped inside updateCamera.
                                updateCamera(new MapPos(intent.getExtras().getDouble("x"), intent.getExtras().getDouble("y")), intent.getExtras().getFloat("degree"), intent.getExtras().getFloat("markerDegree"), 2, false);
                                break;
                            case "stopNavigator":
                                // A stop broadcast after the user already pressed stop is ignored,
                                // so finishNavigation runs only once.
                                if (!stopped) {
                                    stopped = true;
                                    closeConfirmed = true;
                                    finishNavigation();
                                }
                                break;
                        }
                    }
                }
            };
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            initReceiver();
            // From TIRAMISU on, the receiver is registered as not exported, so only broadcasts
            // from this app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(navigatorReceiver, new IntentFilter("navigatorBroadcast"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(navigatorReceiver, new IntentFilter("navigatorBroadcast"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showFloatMessage(String message, boolean transparent) {
        // An empty message hides the floating label. Otherwise it is shown, with alpha 0.6 when
        // the sender asks for transparency.
        if (StringUtils.isNotEmpty(message)) {
            floatMessageText.setVisibility(View.VISIBLE);
            floatMessageText.setText(message);
            floatMessageText.setAlpha(transparent ? 0.6f : 1f);
        } else {
            floatMessageText.setVisibility(View.GONE);
        }
    }

    public final void setMaxSpeed(int speed) {
        dataSaver.setMaxSpeed(speed);
        speedLimit = speed;
        // The speed limit becomes the maximum of the circular gauge, so the ring is full when
        // driving exactly at the limit.
        speedProgress.setMaxProgress(speed);
        maxSpeedText.setText(String.valueOf(speed));
    }

    public final void setSpeed(int speed) {
        dataSaver.setSpeed(speed);

        // Each band applies to speeds above its lower bound. For example, 60 is above 50, so tilt
        // is 37.5 and zoom is 17.5; 10 or less gives tilt 45 and zoom 19.
        if (speed > 100) {
            tiltAngle = 35f;
            zoomLevel = 16f;
        } else if (speed > 90) {
            tiltAngle = 35;
            zoomLevel = 16.5f;
        } else if (speed > 70) {
            tiltAngle = 35;
            zoomLevel = 17f;
        } else if (speed > 50) {
            tiltAngle = 37.5f;
            zoomLevel = 17.5f;
        } else if (speed > 30) {
            tiltAngle = 40;
            zoomLevel = 18;
        } else if (speed > 10) {
            tiltAngle = 42.5f;
            zoomLevel = 18.5f;
        } else {
            tiltAngle = 45;
            zoomLevel = 19;
        }

        // Speeds 1 to 9 show the "< 10" label in Persian digits, while 0 is shown as "0".
        if (speed < 10 && speed != 0) {
            speedText.setText("< ۱۰");
        } else {
            speedText.setText(String.valueOf(speed));
        }

        // The limit label appears only while the speed is above the limit, and the gauge turns to
        // the over-limit colour at the same point.
        maxSpeedText.setVisibility(speed > speedLimit ? View.VISIBLE : View.GONE);

        speedProgress.setProgress(speed);
        if (speed > speedLimit) {
            speedProgress.setColor(getResources().getColor(R.color.navigator_over_max_speed));
        } else {
            speedProgress.setColor(getResources().getColor(R.color.navigator_progress));
        }
    }

    public final void setLocation(String location) {
        // Saved even when empty, so a later refreshState also clears the label. INVISIBLE keeps
        // the label's space in the layout.
        dataSaver.setLocation(location);
        if (StringUtils.isNotEmpty(location)) {
            positionText.setVisibility(View.VISIBLE);
            positionText.setText(location);
        } else {
            positionText.setVisibility(View.INVISIBLE);
        }
    }

    public final void setDistance(int distance) {
        dataSaver.setDistance(distance);
        // A distance of zero or less means the manoeuvre point is reached: the icon is animated
        // and the numbers are hidden.
        if (distance > 0) {
            if (distanceText.getVisibility() == View.GONE) {
                distanceText.setVisibility(View.VISIBLE);
                distanceUnitText.setVisibility(View.VISIBLE);
            }
            if (distance >= 1000) {
                // From 1000 m the value is shown in kilometres to one place through
                // NumberUtils.round; shorter distances are shown as whole metres.
                distanceText.setText(String.valueOf(NumberUtils.round(distance / (double) 1000, 1)));
                distanceUnitText.setText("کیلومتر");
            } else {
                distanceText.setText(String.valueOf(distance));
                distanceUnitText.setText("متر");
            }
        } else {
            animateIcon();
            distanceUnitText.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);
        }
    }

    public final void setIcon(int resId) {
        // -1 means no icon, so the previous image stays.
        if (resId != -1) {
            try {
                iconView.setImageResource(resId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void setNextLocation(String nextLocation) {
        // An empty value keeps the previous text rather than blanking the label.
        if (StringUtils.isNotEmpty(nextLocation)) {
            nextPositionText.setText(nextLocation);
        }
    }

    public final void setRemainingDistance(double remainingDistance) {
        dataSaver.setRemainingDistance(remainingDistance);
        // Values above 1 are shown as kilometres as given. Otherwise they are converted to whole
        // metres, so 0.45 is shown as 450 metres.
        if (remainingDistance > 1) {
            remainingDistanceText.setText(String.format("%s کیلومتر", remainingDistance));
        } else {
            remainingDistanceText.setText(String.format("%d متر", (int) (remainingDistance * 1000)));
        }
    }

    public final void setRemainingTime(long remainingTime) {
        dataSaver.setRemainingTime(remainingTime);
        remainingTimeText.setText(StringUtils.formatTime(remainingTime));

        // Arrival clock is now plus the remaining seconds, with minutes padded to two digits.
        // Remaining 1200 s at 14:05 shows "14:25". Hours are not padded.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, (int) remainingTime);
        timeText.setText(calendar.get(Calendar.HOUR_OF_DAY) + ":" + (calendar.get(Calendar.MINUTE) < 10 ? "0" : "") + calendar.get(Calendar.MINUTE));
    }

    @Override
    public void bindListeners() {
        // The sound button opens SettingsDialogFragment, while the settings button opens the
        // simpler layout dialog.
        modeButton.setOnClickListener(this::onModeClick);
        followButton.setOnClickListener(this::onFollowClick);
        soundButton.setOnClickListener(this::onSettingsClick);
        settingButton.setOnClickListener(this::showSettingsDialog);
        // Map listeners are attached only when a map view exists. onMapTouch also turns off follow
        // mode when the user touches the map.
        if (getMapView() != null) {
            getMapView().setOnTouchListener(this::onMapTouch);
            getMapView().setOnMapMovedListener(this::onMapMoved);
        }
        topView.setOnClickListener(this::onListToggleClick);
        crowdReportButton.setOnClickListener(this::onCrowdReportClick);
    }

    private void onModeClick(View v) {
        // The new theme is saved right away, so the next session opens in it.
        nightMode = !nightMode;
        PrefsManager.getInstance(getContext()).putBoolean(PrefKey.Navigator, "nightMode", nightMode);
        applyTheme();
        // Clearing the cached marker bitmap makes createMarkerStyle decode the image for the new
        // theme.
        markerBitmap = null;
        dataSaver.load();
        MapActions.setMapStyle(
                getActivity(),
                ((MainActivity2) getActivity()).getMapView(),
                nightMode ? "navigatorDark" : "navigatorLight",
                true,
                false
        );

        String to = PrefsManager.getInstance(getContext()).getString(PrefKey.Navigator, "savedTo", null);
        int index = dataSaver.getIndex();
        String route = dataSaver.getRoute();
        // The route is redrawn so its lines use the variant for the new theme. Marker and camera
        // are not moved from the route's first point.
        if (StringUtils.isNotEmpty(to) && StringUtils.isNotEmpty(route) && index > -1) {
            loadRoute(route, index, to, false, false);
            dataSaver.load();
            // loadRoute runs the task's onPreExecute on this thread before returning, so the
            // marker source has already been replaced and this marker goes into the new source.
            updateMarker(dataSaver.pos, dataSaver.markerDegree);
        }
    }

    private void onFollowClick(View v) {
        enterFollowMode();
    }

    private void onSettingsClick(View v) {
        SettingsDialogFragment settingsDialogFragment = new SettingsDialogFragment();
        settingsDialogFragment.show(getActivity().getSupportFragmentManager(), settingsDialogFragment.getTag());
    }

    private void showSettingsDialog(View view) {
        final Dialog settingsDialog = new Dialog(getActivity());
        Window window = settingsDialog.getWindow();
        // The title feature must be requested before setContentView, or the window refuses the
        // change.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        settingsDialog.setCanceledOnTouchOutside(true);
        settingsDialog.setCancelable(true);
        settingsDialog.setContentView(R.layout.dialog_navigator_settings);
        View vBase = settingsDialog.findViewById(R.id.vBase);
        FontManager.applyTo(getActivity(), (ViewGroup) vBase);
        settingsDialog.show();
    }

    private boolean onMapTouch(View view, MotionEvent motionEvent) {
        // Touches are passed on only while the fragment is active. A finger down ends follow mode,
        // so the user can pan freely.
        if (isActive()) {
            ((MainActivity2) getActivity()).getMapFragment().handleMapTouch();
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                disableFollowMode();
            }
        }
        // Returning false leaves the event unconsumed, so the map still handles the gesture.
        return false;
    }

    public final void enterFollowMode() {
        // followMode turns back on only after 1.5 s. Until then onMapMoved does not pin the marker
        // to the focus point while the camera flies back.
        new Handler().postDelayed(() -> setFollowMode(), 1500);
        speedView.setVisibility(View.VISIBLE);
        followButton.setVisibility(View.GONE);
        // force makes the camera move even though followMode is still false, with half the mean
        // update gap as duration.
        updateCamera(dataSaver.getPos(), dataSaver.degree, dataSaver.markerDegree, 0.5f, true);
    }

    public final void disableFollowMode() {
        // Only changes the views when follow mode was on, so repeated touches do nothing more.
        if (followMode) {
            followMode = false;
            speedView.setVisibility(View.GONE);
            followButton.setVisibility(View.VISIBLE);
        }
    }

    private void setFollowMode() {
        followMode = true;
    }

    public final void updateMarkerStyle(float degree) {
        if (markerPoint != null) {
            // lastMarkerDegree holds the degree last passed to createMarkerStyle. The marker bitmap is
            // rebuilt only when the heading moves by more than 2 degrees. Going from 359 to 1
            // counts as a change of 358 and rebuilds it.
            if (Math.abs(lastMarkerDegree - degree) > 2) {
                markerPoint.setStyle(createMarkerStyle(degree));
            }
        }
    }

    private void onMapMoved(MapView mapView) {
        // In follow mode the marker is placed on the camera focus point on every map move, so it
        // stays fixed on screen while the camera animates.
        if (followMode && markerPoint != null) {
            markerPoint.setPos(mapView.getFocusPos());
        }
    }

    /**
     * Synchronized because RouteLoadTask calls this from its background thread as well as from the
     * main thread.
     */
    public final synchronized void updateMarker(MapPos pos, float degree) {
        if (markerPoint != null && markerSource != null) {
            // The old point is removed before a new one is made, so at most one navigation marker
            // is added by this method.
            markerSource.remove(markerPoint);
        }
        // A null position or a missing map view leaves the map without a marker, but the old one
        // is still removed.
        if (getMapView() != null && pos != null) {
            markerPoint = new Point(pos, createMarkerStyle(degree));
            markerSource.add(markerPoint);
        }
    }

    public final PointStyle createMarkerStyle(float degree) {
        Bitmap bitmap;
        if (markerBitmap == null) {
            if (nightMode) {
                markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.navigator_marker_night);
            } else {
                markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.navigator_marker_day);
            }
        }
        // Recorded before rotating, so updateMarkerStyle compares later headings with the angle of
        // the bitmap now on screen.
        this.lastMarkerDegree = degree;
        bitmap = BitmapUtils.rotate(markerBitmap, degree);
        PointStyleBuilder pointStyleBuilder = new PointStyleBuilder();
        pointStyleBuilder.setBitmap(BitmapUtils.toCartoBitmap(bitmap));
        pointStyleBuilder.setSize(55f);
        return pointStyleBuilder.buildStyle();
    }

    private void onListToggleClick(View view) {
        // When the list is hidden it is rebuilt first, and shown only if it has rows. With no
        // rows, the list icon stays visible instead.
        if (listContainer.isShown()) {
            listContainer.setVisibility(View.GONE);
            listIcon.setVisibility(View.VISIBLE);
        } else {
            updateLineList();
            listContainer.setVisibility(listLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
            listIcon.setVisibility(listLayout.getChildCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    private void onCrowdReportClick(View view) {
        CrowdReportDialogFragment crowdReportDialogFragment = new CrowdReportDialogFragment();
        LocationProvider locationProvider = LocationProvider.getInstance(getContext(), MapView.projection);
        Bundle bundle = new Bundle();
        // Both the saved navigation position and a last location fix are needed to fill the report
        // bundle. Otherwise a "location not found" toast is shown.
        if (dataSaver.getPos() != null && locationProvider.getLastLocation() != null) {
            bundle.putBundle("SEND_DATA_BUNDLE_TAG",
                    MapStateBundle.create(dataSaver.getPos().getX(),
                            dataSaver.getPos().getY(),
                            locationProvider.getLastLocation().getX(),
                            locationProvider.getLastLocation().getY(),
                            dataSaver.getSpeed(),
                            dataSaver.getDegree()));
            crowdReportDialogFragment.setArguments(bundle);
            crowdReportDialogFragment.show(getChildFragmentManager(), "bottom_sheet_dialog_fragment_crowd_report");
        } else {
            Toast.makeText(getContext(), "موقعیت یافت نشد.", Toast.LENGTH_LONG).show();
        }
    }

    public final void finishNavigation() {
        if (closeConfirmed) {
            // Each zone layer and label collection is emptied and deleted only if its loading task
            // has created it.
            if (trafficZoneLayer != null) {
                trafficZoneLayer.removeAll(trafficZoneLayer.getAll());
                trafficZoneLayer.delete();
            }
            if (oddEvenZoneLayer != null) {
                oddEvenZoneLayer.removeAll(oddEvenZoneLayer.getAll());
                oddEvenZoneLayer.delete();
            }
            if (polygonCollection != null) {
                polygonCollection.removeAll(polygonCollection.getAll());
                polygonCollection.delete();
            }
            if (closeZoomCollection != null) {
                closeZoomCollection.removeAll(closeZoomCollection.getAll());
                closeZoomCollection.delete();
            }
            if (midZoomCollection != null) {
                midZoomCollection.removeAll(midZoomCollection.getAll());
                midZoomCollection.delete();
            }
            // The marker source is deleted in every confirmed close, including when the fragment
            // is no longer active.
            markerSource.removeAll(markerSource.getAll());
            markerSource.delete();
            // The map controls, tilt, rotation, window state and style are restored only while the
            // fragment is still attached, since they need its activity.
            if (isActive()) {
                try {
                    // Resets the focus offset set by updateFocusOffset, so the map focus returns
                    // to the centre of the screen.
                    getMapView().getOptions().setFocusPointOffset(new ScreenPos(0, 0));
                    ((MainActivity2) getActivity()).getMapFragment().showTopControls();
                    ((MainActivity2) getActivity()).getMapFragment().showBottomControls();
                    ((MainActivity2) getActivity()).getMapFragment().resetMapControls();
                    ((MainActivity2) getActivity()).getMapFragment().showSideControls();
                    ((MainActivity2) getActivity()).getMapFragment().showLocationButton();
                    ((MainActivity2) getActivity()).getMapFragment().getMapView().setTilt(90, 0);
                    ((MainActivity2) getActivity()).getMapFragment().getMapView().setMapRotation(0, 0);
                    DisplayUtils.restoreWindow(getActivity().getWindow());
                    MapActions.applyMapStyle(
                            getActivity(),
                            ((MainActivity2) getActivity()).getMapView(),
                            layerKey,
                            true,
                            false
                    );
                    ((MainActivity2) getActivity()).dispatchIntentForTag(NavigatorFragment.class.getName(), new Intent("CLOSE_NAVIGATOR"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Without confirmation, a dialog asks whether to stop. Both buttons set closeConfirmed
            // and call this method again to run the teardown.
            new ConfirmDialog(getActivity(), null, "آیا مسیریابی متوقف شود؟", null, null,
                    new ConfirmDialog.DialogButton("مسیریابی در پس‌زمینه", R.color.theme_color, new ConfirmDialog.DialogAction() {
                        @Override
                        public void run() {
                            // The first button keeps the service running and records that
                            // navigation continues in the background.
                            PrefsManager.getInstance(getContext()).putBoolean(PrefKey.Navigator, "navigatorRunInBackground", true);
                            getDialog().dismiss();
                            closeConfirmed = true;
                            finishNavigation();
                        }
                    }),
                    new ConfirmDialog.DialogButton("توقف", new ConfirmDialog.DialogAction() {
                        @Override
                        public void run() {
                            PrefsManager.getInstance(getContext()).putBoolean(PrefKey.Navigator, "navigatorRunInBackground", false);
                            // The second button stops the service and sets stopped, so a stop
                            // broadcast that arrives later is ignored.
                            ServiceHelper.stopService(getActivity());
                            getDialog().dismiss();
                            closeConfirmed = true;
                            stopped = true;
                            finishNavigation();
                        }
                    })
                    , null);
        }
    }

    public final void loadRoute(String route, int index, String to, boolean moveMarker, boolean moveCamera) {
        lastRouteTime = dataSaver.getTime();
        // The sixth argument lands in the task's selected field, so the night theme draws the
        // selected line variants and the day theme the plain ones. moveMarker and moveCamera become
        // markerPending and cameraPending. lastRouteTime records the saved route time, so
        // refreshState(true) reloads only when a newer route has been saved.
        new RouteLoadTask(route, index, to, moveMarker, moveCamera, nightMode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void applyTheme() {
        // Night and day differ in the bottom panel, text, button tints and report banner colours.
        // The settings after the if-else are the same for both.
        if (nightMode) {
            modeButton.setImageDrawable(getResources().getDrawable(R.drawable.navigator_night));
            bottomView.setBackgroundColor(getResources().getColor(R.color.navigator_dark_bg));
            timeText.setTextColor(getResources().getColor(R.color.navigator_text_dark));
            remainingTimeText.setTextColor(getResources().getColor(R.color.navigator_text_dark));
            remainingDistanceText.setTextColor(getResources().getColor(R.color.navigator_text_dark));
            soundButton.setColorFilter(getResources().getColor(R.color.navigator_sound_dark), PorterDuff.Mode.SRC_ATOP);
            settingButton.setColorFilter(getResources().getColor(R.color.navigator_sound_dark), PorterDuff.Mode.SRC_ATOP);
            positionText.getBackground().setColorFilter(getResources().getColor(R.color.navigator_position_dark), PorterDuff.Mode.SRC_ATOP);
            crowdReportMessage.setBackgroundColor(getResources().getColor(R.color.navigator_header_bg));
            crowdReportMessageText.setTextColor(getResources().getColor(R.color.white));
        } else {
            modeButton.setImageDrawable(getResources().getDrawable(R.drawable.navigator_day));
            bottomView.setBackgroundColor(getResources().getColor(R.color.white));
            timeText.setTextColor(getResources().getColor(R.color.navigator_time));
            remainingTimeText.setTextColor(getResources().getColor(R.color.navigator_detail));
            remainingDistanceText.setTextColor(getResources().getColor(R.color.navigator_detail));
            soundButton.setColorFilter(getResources().getColor(R.color.navigator_sound), PorterDuff.Mode.SRC_ATOP);
            settingButton.setColorFilter(getResources().getColor(R.color.navigator_sound), PorterDuff.Mode.SRC_ATOP);
            positionText.getBackground().setColorFilter(getResources().getColor(R.color.navigator_position), PorterDuff.Mode.SRC_ATOP);
            crowdReportMessage.setBackgroundColor(getResources().getColor(R.color.white));
            crowdReportMessageText.setTextColor(getResources().getColor(R.color.navigator_header_bg));
        }
        floatMessageText.getBackground().setColorFilter(getResources().getColor(R.color.navigator_header_bg), PorterDuff.Mode.SRC_ATOP);
        iconView.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        listIcon.getBackground().setColorFilter(getResources().getColor(R.color.navigator_header_bg), PorterDuff.Mode.SRC_ATOP);
        distanceText.setTextColor(getResources().getColor(R.color.white));
        distanceUnitText.setTextColor(getResources().getColor(R.color.white));
        speedCameraIcon.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        // Index 2 of getCompoundDrawables is the right-side drawable, which is tinted green in
        // both themes.
        crowdReportMessageText.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);

        // An empty position text keeps the label invisible after the theme is applied.
        if (!StringUtils.isNotEmpty(positionText.getText().toString())) {
            positionText.setVisibility(View.INVISIBLE);
        }

        if (soundActive) {
            soundButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
        } else {
            soundButton.setImageResource(R.drawable.ic_volume_off_white_24dp);
        }

        ((MainActivity2) getActivity()).getMapFragment().setMapPadding(96);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((MainActivity2) getActivity()).getMapFragment().setMapPadding(56);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the views in place for the new configuration. Passing true reapplies fonts,
        // theme, saved state and listeners to the new views.
        if (getView() != null) {
            ((ViewGroup) (getView())).removeAllViewsInLayout();
            inflateViews(LayoutInflater.from(getActivity()), (ViewGroup) getView(), true);
        }
        // The focus offset depends on screen height and orientation, so it is recomputed after
        // every configuration change.
        updateFocusOffset();
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open manoeuvre list. Otherwise an unconfirmed close shows the stop
        // dialog, and only a confirmed close returns true.
        if (listContainer.isShown()) {
            listContainer.setVisibility(View.GONE);
            listIcon.setVisibility(View.VISIBLE);
        } else {
            if (!closeConfirmed) {
                this.finishNavigation();
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onNewIntent(Intent intent, Runnable back) {
        switch (intent.getAction()) {
            // A MAP_MOVE intent ends follow mode and is not passed to the base class.
            case "MAP_MOVE":
                disableFollowMode();
                return false;
        }
        return super.onNewIntent(intent, back);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Catches up on broadcasts missed while stopped, reloading the route if the service saved
        // a newer one.
        refreshState(true);
        // If the service ended while the screen was away, there is nothing left to show, so the
        // screen closes without asking.
        if (!ServiceHelper.isServiceRunning(getActivity())) {
            closeConfirmed = true;
            finishNavigation();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Unregistering can throw if registration in onStart failed, so the error is caught
            // and printed.
            getActivity().unregisterReceiver(navigatorReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showMessage(String message, int duration, int delay) {
        messageText.setText(message);
        // Slides the message in by 48 dp in landscape or 88 dp in portrait. Once the slide ends,
        // the hide is scheduled after the given delay.
        DisplayUtils.slideIn(messageText, duration, DisplayUtils.dp(getActivity(), getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 48 : 88), () -> {
            scheduleHideMessage(duration, delay);
        });
    }

    private void hideMessage(int duration) {
        DisplayUtils.hideView(messageText, duration);
    }

    public final void showSpeedCamera() {
        speedCameraIcon.setVisibility(View.VISIBLE);
        // The speed camera icon is hidden again after 7 seconds, even if more speed camera
        // broadcasts arrive in between.
        new Handler().postDelayed(() -> hideSpeedCamera(), 7000);
    }

    public void showCrowdReportMessage() {
        // Slides the banner in over 300 ms by 64 dp, then hides it 1.5 s after the slide ends.
        DisplayUtils.slideIn(crowdReportMessage, 300, DisplayUtils.dp(getActivity(), 64), this::scheduleHideCrowdMessage);
    }


    private void hideSpeedCamera() {
        speedCameraIcon.setVisibility(View.GONE);
    }

    private void scheduleHideMessage(int duration, int delay) {
        new Handler().postDelayed(() -> hideMessage(duration), delay);
    }

    private void hideCrowdReportMessage() {
        DisplayUtils.hideView(crowdReportMessage, 300);

    }

    private void scheduleHideCrowdMessage() {
        new Handler().postDelayed(this::hideCrowdReportMessage, 1500);
    }

    public final void updateCamera(MapPos pos, float degree, float markerDegree, float durationScale, boolean force) {
        if (getMapView() != null && pos != null) {
            // The heading is saved even when the camera is not moved, so enterFollowMode and
            // refreshState can reuse it.
            dataSaver.setDegree(degree);

            if (followMode || force) {
                // The move lasts scaleFactor times durationScale seconds, capped at 4. setMapStatus
                // passes 2, so a 3 s mean gap gives 6, which is clamped to 4. A scale of 0, used
                // by refreshState and the restore path, moves the camera at once.
                float moveDuration = Math.min(scaleFactor * durationScale, 4);

                // The position and zoomLevel animate over the computed duration, while rotation
                // and tilt always take 1.5 s.
                getMapView().moveCamera(pos, zoomLevel, moveDuration);

                getMapView().setMapRotation(degree, 1.5f);
                getMapView().setTilt(tiltAngle, 1.5f);
            } else {
                // Outside follow mode the camera stays where the user put it, and only the marker
                // follows the position.
                if (markerPoint != null) {
                    markerPoint.setPos(pos);
                }
            }

            // The marker bitmap is rotated to the marker heading, which can differ from the map
            // rotation.
            updateMarkerStyle(markerDegree);
        }
    }

    public void updateSoundIcon() {
        // Reads the sound setting again from dataSaver, so a change made in the settings dialog
        // shows on the button.
        soundActive = dataSaver.isActiveSound();
        if (soundActive) {
            soundButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
        } else {
            soundButton.setImageResource(R.drawable.ic_volume_off_white_24dp);
        }
    }

    public final void animateIcon() {
        new ViewAnimator(getActivity(), iconView, R.anim.navigator_icon).start();
    }

    // maps the angle into (-180, 180]
    public final float normalizeAngle(float angle) {
        // For example, -90 becomes 270 and then -90, 450 becomes 90, and 360 stays 360 and then
        // becomes 0.
        if (angle > 0) {
            while (angle > 360) angle -= 360;
        } else {
            while (angle < 0) angle += 360;
        }
        if (angle <= 180) {
            return angle;
        } else {
            return angle - 360;
        }
    }

    /**
     * Draws one leg of a route: onPreExecute resets the marker layer and list on the main thread,
     * and doInBackground parses the JSON and fills the marker source. LineData rows are published
     * to the main thread, and the first drawable line places the marker and camera.
     */
    public class RouteLoadTask extends AsyncTask<Void, LineData, Void> {

        public String routeJson;
        public int legIndex;
        public String destName;
        public boolean markerPending;
        /**
         * Picks the selected line variants when true; loadRoute passes nightMode here.
         */
        public boolean selected;
        /**
         * markerPending and cameraPending are one-shot flags, cleared after the first line with
         * more than one point places the marker and camera.
         */
        public boolean cameraPending;

        public RouteLoadTask(String routeJson, int legIndex, String destName, boolean markerPending, boolean cameraPending, boolean selected) {
            this.routeJson = routeJson;
            this.legIndex = legIndex;
            this.destName = destName;
            this.markerPending = markerPending;
            this.selected = selected;
            this.cameraPending = cameraPending;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // The old list is cleared and a new one created, so rows from the previous route
            // cannot be shown.
            if (lineDataList != null) {
                lineDataList.clear();
            }

            lineDataList = null;
            lineDataList = new ArrayList<>();

            // Empties and deletes the old marker source and creates a new one. The navigation
            // marker itself is added again later by updateMarker.
            markerSource.removeAll(markerSource.getAll());
            markerSource.delete();

            markerSource = new LocalVectorDataSource(MapView.projection);
            try {
                if (getMapView() != null && getMapView().getLayers() != null) {
                    // The old marker layer is removed before a layer is built on the new source,
                    // so only one route layer stays on the map.
                    if (markerLayer != null)
                        getMapView().getLayers().remove(markerLayer);
                    markerLayer = new VectorLayer(markerSource);
                    getMapView().getHelper().addLayer(markerLayer);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Empties the list rows now; they are rebuilt after onPostExecute calls refreshState.
            listLayout.removeAllViews();
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                if (StringUtils.isNotEmpty(routeJson)) {
                    // An empty route string skips parsing entirely, leaving the map with an empty
                    // marker layer.
                    RouteResult route = RouteParser.parse(
                            getActivity(),
                            new JSONObject(routeJson),
                            RouteParser.RoutingType.ROUTING_TYPE_CAR
                    );

                    if (route != null && route.getRouteLegs() != null && route.getRouteLegs().size() > 0) {
                        List<List<RouteSegment>> segmentList = route.getRouteLegs();

                        // The destination flag is the first marker of the leg's last segment. It
                        // is drawn only when the leg has more than one segment and that segment
                        // has markers.
                        if (segmentList.get(legIndex).size() > 1 && segmentList.get(legIndex).get(segmentList.get(legIndex).size() - 1).getMarkers() != null) {
                            MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                            markerStyleBuilder.setSize(16f);
                            Bitmap destFlag = BitmapFactory.decodeResource(getResources(), R.drawable.navigator_destination_flag);
                            markerStyleBuilder.setBitmap(BitmapUtils.toCartoBitmap(destFlag));
                            Marker marker = segmentList.get(legIndex).get(segmentList.get(legIndex).size() - 1).getMarkers().get(0);
                            marker.setStyle(markerStyleBuilder.buildStyle());
                            markerSource.add(marker);
                        }

                        // A segment's main line is drawn only when it has a selected line, even
                        // when the plain variant is the one drawn.
                        for (int j = 0; j < segmentList.get(legIndex).size(); j++) {
                            if (segmentList.get(legIndex).get(j).getSelectedLine() != null) {
                                Line line = selected ? segmentList.get(legIndex).get(j).getSelectedLine() : segmentList.get(legIndex).get(j).getLine();
                                markerSource.add(line);
                            }
                        }

                        for (int j = 0; j < segmentList.get(legIndex).size(); j++) {
                            // Alternate lines are drawn the same way. Each one with at least two
                            // points also becomes a LineData row for the list.
                            if (segmentList.get(legIndex).get(j).getSelectedAltLine() != null) {

                                Line line = selected ? segmentList.get(legIndex).get(j).getSelectedAltLine() : segmentList.get(legIndex).get(j).getAltLine();

                                markerSource.add(line);

                                if (line.getPoses().size() > 1) {
                                    LineData lineData = new LineData(j, line, route.getRouteLegs().get(legIndex), destName);
                                    // Handed to onProgressUpdate, which appends it on the main
                                    // thread, so lineDataList keeps segment order.
                                    publishProgress(lineData);
                                    try {
                                        // A failed sort is only printed, and the speed cameras are
                                        // still drawn in their existing order.
                                        lineData.sortSpeedCameraByDistance();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Each speed camera on the line gets its own 18-unit marker,
                                    // decoded from the same drawable every time.
                                    for (MapPos mapPos : lineData.getSpeedCamera()) {
                                        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                                        markerStyleBuilder.setSize(18f);
                                        Bitmap speedCamera = BitmapFactory.decodeResource(getResources(), R.drawable.ic_speed_camera);
                                        markerStyleBuilder.setBitmap(BitmapUtils.toCartoBitmap(speedCamera));
                                        Marker marker = new Marker(mapPos, markerStyleBuilder.buildStyle());
                                        markerSource.add(marker);
                                    }

                                    if (markerPending) {
                                        markerPending = false;
                                        updateMarker(lineData.getFirstPoint(), lineData.getLineFirstDegree());
                                    }
                                    if (cameraPending) {
                                        cameraPending = false;

                                        // The camera heading is the line's tangent at its first
                                        // point, negated, normalised and turned by 180. A tangent
                                        // of 30 gives -30, and the camera rotation becomes 150.
                                        float degree = lineData.getTangentDegree(lineData.getFirstPoint());

                                        degree = normalizeAngle(-degree);

                                        // Uses a short animation of 0.2 times the mean update gap,
                                        // and only moves the camera while follow mode is on.
                                        updateCamera(lineData.getFirstPoint(), degree + 180, lineData.getLineFirstDegree(), 0.2f, false);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any parse or drawing failure is only printed. Whatever was added to the source
                // before it stays on the map.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onProgressUpdate(LineData... values) {
            lineDataList.add(values[0]);
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // refreshState(false) rebuilds the labels and list from the new lines without loading
            // the route again.
            if (isActive()) {
                refreshState(false);
                // Sets the list background to the colour the next row would have, by the parity of
                // the row count.
                listContainer.setBackgroundColor((listLayout.getChildCount() % 2) == 0 ? getResources().getColor(R.color.navigator_list_row_a) : getResources().getColor(R.color.navigator_list_row_b));
            }
        }
    }

    /**
     * Reads zone polygons for each table key from the local spatial database and builds balloon
     * labels for them. Each polygon gets one label near its corner for low zooms and labels spaced
     * along its boundary for mid and close zooms.
     */
    public class ZoneLoadTask extends AsyncTask<String, Object, Void> {

        public Map<String, BalloonPopupStyle> generatedStyleMap;

        /**
         * Label colours for the two zone types; a key other than the two known ones adds no
         * labels.
         */
        public int trafficColor = 0xffc2763c;
        public int oddEvenColor = 0xff4555e8;

        @Override
        public void onPreExecute() {
            // Created on the main thread before the query runs, so finishNavigation can always
            // delete them once this task has started.
            polygonCollection = new VectorElementCollection(MapView.projection);
            midZoomCollection = new VectorElementCollection(MapView.projection);
            closeZoomCollection = new VectorElementCollection(MapView.projection);
        }

        @Override
        public Void doInBackground(String... strings) {
            try {
                // One prepared statement is reused for every key, rebinding only the table name
                // between queries.
                PreparedStatement ps = SFSUtilities
                        .wrapConnection(DatabaseManager.getConnection(getActivity()))
                        .prepareStatement("SELECT * from polygons join layers on(layers.id=polygons.layer_id) where `table`=?");
                for (String key : strings) {
                    ps.setString(1, key);
                    SpatialResultSet rs = ps.executeQuery().unwrap(SpatialResultSet.class);
                    while (rs.next()) {
                        Geometry geometry = rs.getGeometry("GEOMETRY");
                        // Only Polygon geometries get labels; other geometry types from the table
                        // are skipped.
                        if (geometry instanceof Polygon) {
                            PolygonGeometry polygonGeometry = toPolygonGeometry((Polygon) geometry);
                            LineString lineString = toLineString((Polygon) geometry);
                            switch (key) {
                                case "traffic_zone":
                                    addZoneLabel(polygonGeometry, trafficColor, getString(R.string.traffic), getString(R.string.tarh));
                                    addLineLabels(lineString, trafficColor, getString(R.string.traffic), getString(R.string.tarh));
                                    break;
                                case "odd_even":
                                    addZoneLabel(polygonGeometry, oddEvenColor, getString(R.string.odd_even), getString(R.string.tarh));
                                    addLineLabels(lineString, oddEvenColor, getString(R.string.odd_even), getString(R.string.tarh));
                                    break;
                            }
                        }
                    }
                    rs.close();
                }
                ps.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public final PolygonGeometry toPolygonGeometry(Polygon polygon) {
            MapPosVector mapPosVector2D = new MapPosVector();
            // Coordinates are copied in the order the polygon returns them into the map's vector
            // type.
            for (Coordinate coord : polygon.getCoordinates()) {
                MapPos mapPos = new MapPos(coord.x, coord.y);
                mapPosVector2D.add(mapPos);
            }
            return new PolygonGeometry(mapPosVector2D);
        }

        public final LineString toLineString(Polygon polygon) {
            Coordinate[] coord = polygon.getCoordinates();
            // The same coordinates become a JTS line, so distances along the boundary can be
            // measured with LengthIndexedLine.
            return new GeometryFactory().createLineString(coord);
        }

        public final void addZoneLabel(PolygonGeometry geom, int color, String title, String tag) {
            // The label goes 800 map units left of and below the top-right corner of the bounds,
            // inside the zone when it is large enough.
            MapPos pos = geom.getBounds().getMax();
            addPopup(new MapPos(pos.getX() - 800, pos.getY() - 800), polygonCollection, color, title, tag);
        }

        public final void addPopup(MapPos pos, VectorElementCollection collection, int color, String title, String tag) {
            BalloonPopupStyle style = createStyle(tag, title, color);
            // The popup's own title and description are empty; the text is drawn by the images in
            // the style.
            collection.add(new BalloonPopup(
                    pos,
                    style,
                    "",
                    ""
            ));
        }

        public final void addLineLabels(LineString lineString, int color, String title, String tag) {
            LengthIndexedLine indexedLine = new LengthIndexedLine(lineString);
            // Places one close-zoom label every 1000 length units along the boundary, and a
            // mid-zoom label at every fifth one. A boundary 12000 long gets 12 close labels and 3
            // mid labels, at 0, 5000 and 10000.
            for (int i = 0; i < indexedLine.getEndIndex(); i += 1000) {
                Coordinate point = indexedLine.extractPoint(i);
                MapPos pos = new MapPos(point.x, point.y);
                addPopup(pos, closeZoomCollection, color, title, tag);
                if (i % 5000 == 0) {
                    addPopup(pos, midZoomCollection, color, title, tag);
                }
            }
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // Skips adding layers once the fragment is inactive. The collections stay unattached
            // until finishNavigation deletes them.
            if (!isActive())
                return;
            // Each non-empty collection gets its own layer for its zoom band: 0 to 14, 14 to 17
            // and 17 to 22.
            if (!polygonCollection.getAll().isEmpty()) {
                Layer layer = new VectorLayer(polygonCollection);
                layer.setVisibleZoomRange(new MapRange(0, 14));
                getMapView().getHelper().addLayer(layer);
            }
            if (!midZoomCollection.getAll().isEmpty()) {
                Layer layer = new VectorLayer(midZoomCollection);
                layer.setVisibleZoomRange(new MapRange(14, 17));
                getMapView().getHelper().addLayer(layer);
            }
            if (!closeZoomCollection.getAll().isEmpty()) {
                Layer layer = new VectorLayer(closeZoomCollection);
                layer.setVisibleZoomRange(new MapRange(17, 22));
                getMapView().getHelper().addLayer(layer);
            }
        }

        public final BalloonPopupStyle createStyle(String tag, String title, int color) {
            if (generatedStyleMap == null) {
                generatedStyleMap = new HashMap<>();
            }
            // Styles are cached by a hash of tag, title and colour, so all popups of one zone type
            // share one style instead of rendering text bitmaps again.
            String key = StringUtils.hash(tag + title + color);
            if (generatedStyleMap.get(key) != null) {
                return generatedStyleMap.get(key);
            } else {

                BalloonPopupStyleBuilder styleBuilder = new BalloonPopupStyleBuilder();

                Color bgColor = new Color(color);
                styleBuilder.setColor(bgColor);

                Color strokeColor = new Color(0xffffffff);
                styleBuilder.setStrokeColor(strokeColor);

                styleBuilder.setStrokeWidth(1);
                styleBuilder.setCornerRadius(10);
                styleBuilder.setLeftColor(bgColor);
                styleBuilder.setRightColor(bgColor);
                styleBuilder.setCausesOverlap(true);
                styleBuilder.setTriangleHeight(3);
                styleBuilder.setTriangleWidth(4);

                styleBuilder.setLeftMargins(new BalloonPopupMargins(4, 1, 1, 1));
                styleBuilder.setRightMargins(new BalloonPopupMargins(1, 1, 4, 1));

                // The right side shows the tag text and the left side the title, both rendered as
                // 8 dp white text in the app font.
                styleBuilder.setRightImage(BitmapUtils.toCartoBitmap(
                        BitmapUtils.textBitmap(
                                tag,
                                DisplayUtils.dp(getActivity(), 8),
                                getResources().getColor(R.color.white),
                                FontManager.getInstance(getActivity()).getTypeface()
                        )
                ));

                styleBuilder.setLeftImage(BitmapUtils.toCartoBitmap(
                        BitmapUtils.textBitmap(
                                title,
                                DisplayUtils.dp(getActivity(), 8),
                                getResources().getColor(R.color.white),
                                FontManager.getInstance(getActivity()).getTypeface()
                        )
                ));

                BalloonPopupStyle balloonPopupStyle = styleBuilder.buildStyle();

                generatedStyleMap.put(key, balloonPopupStyle);

                return balloonPopupStyle;
            }
        }
    }

    /**
     * Builds the two ZoneLayer sources in the background and hands each to the main thread with
     * its key. There each one is added to the map and stored, so finishNavigation can remove it.
     */
    public class ZoneLayerTask extends AsyncTask<Void, Object, Void> {

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // Each layer is built in its own try block, so a failure on the traffic zone still
                // lets the odd-even layer load.
                publishProgress(new ZoneLayer(getActivity(), "traffic_zone") {
                    @Override
                    public int getColor() {
                        return 0xffff7000;
                    }
                }, "traffic_zone");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                publishProgress(new ZoneLayer(getActivity(), "odd_even") {
                    @Override
                    public int getColor() {
                        return 0xff0000ff;
                    }
                }, "odd_even");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Object... values) {
            // Layers that finish after the fragment has become inactive are dropped, and are then
            // not kept for removal either.
            if (isActive() && values[0] != null && values[1] != null) {
                getMapView().getHelper().addLayer(new VectorLayer((ZoneLayer) values[0]));
                switch ((String) values[1]) {
                    case "traffic_zone":
                        trafficZoneLayer = (ZoneLayer) values[0];
                        break;
                    case "odd_even":
                        oddEvenZoneLayer = (ZoneLayer) values[0];
                        break;
                }
            }
        }
    }
}
