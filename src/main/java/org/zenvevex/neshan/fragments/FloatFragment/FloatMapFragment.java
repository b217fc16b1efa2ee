/*
 * Hosts the map view and its on-screen controls, and manages the vector layers, location display
 * and compass rotation drawn on that map; the activity calls its public methods to show or clear
 * results. onCreateView finds the views and builds the click layer and location overlay,
 * initMapListeners wires map gestures and buttons, and initMap adds the base and click layers.
 * onResume starts the orientation sensor, location tracking and layerManager, and onPause stops
 * them. Result layers live in layerManager under fixed keys such as "__PIN", "__POI", "__RESULT",
 * "__ACCURACY", "__POLYGON" and "__user_layer", and each is replaced by removing its key and
 * adding a new source. Orientation readings are averaged in pairs; they rotate the location
 * overlay always, and the map only while compass mode is on.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.ScreenBounds;
import com.carto.core.ScreenPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.graphics.Color;
import com.carto.layers.VectorLayer;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;

import mobile.maps.app.AppConfig;
import app.util.GeoUtils;
import app.modules.core.location.LocationProvider;
import app.core.main.data.database.DatabaseManager;
import app.map.IconLoader;
import app.map.main.layer.manager.ElementClickListener;
import app.map.main.layer.manager.LayerManager;
import app.modules.core.poi.layer.LocationOverlay;
import app.map.main.layer.manager.MapLayer;
import app.modules.core.poi.layer.UserLayer;
import app.map.metro.BusLineElement;
import app.map.metro.MapItem;
import app.map.metro.MetroLine;
import app.map.metro.PointItem;
import app.map.main.layer.request.GeoItemRequest;
import app.bottomsheet.detail.RoutingFragment;
import app.rightmenu.AppUtils;
import app.rightmenu.MapIntentHelper;
import app.rightmenu.ServiceHelper;
import app.client.core.base.BaseFragment;
import app.core.main.util.BitmapUtils;
import app.util.DisplayUtils;
import app.map.main.util.MapActions;
import app.utils.StringUtils;
import lib.map.drawable.DrawableConverter;
import app.modules.mapkit.vector.source.SearchResult;
import lib.map.datasource.VectorElementCollection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.services.PingService;

public class FloatMapFragment extends BaseFragment implements View.OnClickListener, SensorEventListener {
    public MapView mapView;
    public ImageButton compassButton, gpsButton, connectionStatusButton, zoomInButton, zoomOutButton;
    public View zoomView, mapActionView;
    public TextView copyrightText;
    public VectorLayer clickLayer;
    public ElementClickListener poiListener;
    public Line routeLine;
    public ElementClickListener clickablePinSource;
    public VectorElementCollection pinSource;
    public MarkerStyle pinStyle;
    public MapPosVector routePoints;
    public LineStyle routeLineStyle;
    public LocationOverlay locationOverlay;
    public List<String> layerIds;
    public MapLayer layerManager;
    /**
     * Last map position reported by the locator, or null until the first fix arrives.
     */
    public MapPos lastPos = null;
    /**
     * followLocation starts true, so only the first fix re-centres the map on its own;
     * locationRequested is set by the GPS button and cleared by any map touch; firstFixDone makes
     * the nearby search run once.
     */
    public boolean firstFixDone = false, followLocation = true, locationRequested = false;
    public LocationProvider locator;
    public SeekBar tiltSeekBar;
    public SensorManager sensorManager;
    /**
     * Holds at most two orientation readings between averages; onSensorChanged clears it after
     * each pair.
     */
    public ArrayList<Float> sensorValues;
    /**
     * lastRotation is written both by setCompassRotation (from map moves) and by onSensorChanged,
     * so the 10-degree animation threshold compares against whichever ran last.
     */
    public float lastRotation, targetRotation = 0;
    /**
     * Compass mode: while true, sensor headings rotate the map. resetMapRotation turns it on and
     * off.
     */
    public boolean compassRotationEnabled = false;

    @Override
    public View onCreateView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.float_map_fragment, null);
        ((MainActivity2) getActivity()).setMapFragment(this);
        mapView = view.findViewById(R.id.mvMain);
        compassButton = view.findViewById(R.id.ibCompass);
        tiltSeekBar = view.findViewById(R.id.tiltSeekBar);
        gpsButton = view.findViewById(R.id.ibGPS);
        connectionStatusButton = view.findViewById(R.id.ibConnectionStatus);
        zoomView = view.findViewById(R.id.vZoom);
        mapActionView = view.findViewById(R.id.vMapAction);
        zoomInButton = view.findViewById(R.id.ibZoomIn);
        zoomOutButton = view.findViewById(R.id.ibZoomOut);
        copyrightText = view.findViewById(R.id.tvCopyright);


        tiltSeekBar.setMax(0);
        tiltSeekBar.setMax(50);
        // The bar shows tilt above 40 degrees: tilt 65 gives progress 25, and any tilt of 40 or
        // less gives 0. The same mapping is repeated in onMapTouch, onMapMoved and onMapTouched.
        tiltSeekBar.setProgress((int) (mapView.getTilt() > 40 ? mapView.getTilt() - 40 : 0));
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        sensorValues = new ArrayList<>();

        // Only Point elements are handled: they open the road detail at the element's centre, on
        // the UI thread and only when the activity allows details. Any other element returns false
        // and is left unhandled.
        clickLayer = new VectorLayer(new ElementClickListener() {
            private void showRoadDetail(VectorElement e) {
                if (((MainActivity2) getActivity()).canShowDetail())
                    ((MainActivity2) getActivity()).showRoadDetailAtPos(e.getGeometry().getCenterPos());
            }

            @Override
            public boolean onElementClicked(VectorElement e) {
                if (e instanceof Point) {
                    getActivity().runOnUiThread(() -> showRoadDetail(e));
                    return true;
                }
                return false;
            }
        });

        // The location overlay draws its elements into clickLayer, so hiding or re-adding
        // clickLayer also affects the position marker.
        locationOverlay = new LocationOverlay(getActivity(), clickLayer);

        // layerManager is the map layer of a shared LayerManager instance; it is attached here,
        // again in initMap and in restoreLayers.
        layerManager = LayerManager.getInstance(getActivity()).getMapLayer();
        layerManager.attach(mapView);
        layerIds = new ArrayList<>();
        return view;
    }


    @Override
    public void initMapListeners() {
        mapView.setOnLongPressListener((pos, view) -> onMapLongPress(pos, view));

        mapView.setOnTapListener((point, view) -> onMapTapped(point, view));

        // A one-element array so the touch lambda can update it. It starts at -1, below any value
        // the tilt mapping yields, so the first touch always syncs the bar.
        final float[] lastTilt = {-1};
        mapView.setOnTouchListener((view, event) -> onMapTouch(lastTilt, view, event));

        mapView.setOnMapMovedListener(view -> onMapMoved(view));

        tiltSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Reverses the bar mapping with no animation: progress 25 sets tilt 65.
                    // Changes not made by the user are ignored, so the syncs from map moves do not
                    // feed back into the map.
                    getMapViewOf(FloatMapFragment.this).setTilt(progress + 40, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        compassButton.setOnClickListener(this);
        gpsButton.setOnClickListener(this);
        connectionStatusButton.setOnClickListener(this);
        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);
    }

    private boolean onMapTapped(MapPos point, MapView view) {
        return false;
    }

    private boolean onMapLongPress(MapPos pos, MapView view) {
        // Work is posted to the UI thread, and true is returned at once.
        getActivity().runOnUiThread(() -> onLongPressAt(pos));
        return true;
    }

    private void onLongPressAt(MapPos pos) {
        if (!((MainActivity2) getActivity()).canShowDetail()) return;
        ((MainActivity2) getActivity()).showRoadDetailAtPos(pos);
    }

    /**
     * Runs on every touch event: the bar is updated only when the mapped tilt differs from the
     * last value, and false is returned so the event is not consumed here.
     */
    private boolean onMapTouch(float[] lastTilt, View view, MotionEvent event) {
        float tilt = mapView.getTilt();
        tilt = tilt > 40 ? tilt - 40 : 0;
        if (tilt != lastTilt[0]) {
            tiltSeekBar.setProgress((int) tilt);
            lastTilt[0] = tilt;
        }
        // Touching the map cancels a GPS-button request, so later fixes stop re-centring the map.
        clearLocationRequest();
        return false;
    }

    private void onMapMoved(MapView view) {
        tiltSeekBar.setProgress(view.getTilt() > 40 ? (int) (view.getTilt() - 40) : 0);
        // Compass icon and overlay zoom are view updates, so they are posted to the UI thread.
        getActivity().runOnUiThread(() -> updateCompassAndZoom());

    }

    private void updateCompassAndZoom() {
        setCompassRotation(mapView.getMapRotation());
        if (locationOverlay != null) locationOverlay.setZoom(mapView.getZoom());
    }

    public static MapView getMapViewOf(FloatMapFragment f) {
        return f.mapView;
    }

    @Override
    public void initMap() {

        // The application's first layer is used as the base map.
        MapActions.initLayer(getActivity(), mapView, ((NeshanApplication) getActivity().getApplication()).getLayers().get(0));

        // clickLayer is added after the base layer, so its elements draw above it.
        mapView.getHelper().addLayer(clickLayer);
        layerManager.attach(mapView);

        String copyright = AppConfig.copyrightNotice;
        if (StringUtils.isNotEmpty(copyright)) {
            copyrightText.setVisibility(View.VISIBLE);
            copyrightText.setText(copyright);
        } else copyrightText.setVisibility(View.GONE);

        // The tilt bar starts hidden. updateTiltVisibility, called from onResume, shows it again when
        // the setting allows.
        compassButton.setVisibility(View.VISIBLE);
        ((View) tiltSeekBar.getParent()).setVisibility(View.GONE);

        // One delayed check only; later changes reach the button through onConnected and
        // onDisconnected.
        scheduleConnectivityCheck();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibCompass:
                resetMapRotation();
                break;
            case R.id.ibGPS:
                // Does nothing unless AppUtils.isGpsEnabled returns true. locator is created in
                // startLocationTracking, so onResume must have run before this button is pressed.
                if (AppUtils.isGpsEnabled(getActivity())) {
                    if (!locator.isSearching()) {
                        AppUtils.enableGps(getActivity());
                    } else
                        Toast.makeText(getActivity(), R.string.location_searching, Toast.LENGTH_SHORT).show();
                    // Makes the next location fix animate to the user even though followLocation
                    // is already false.
                    locationRequested = true;
                    refreshClickLayer();
                }
                break;
            case R.id.ibConnectionStatus:
                // Three cases: no network opens network settings; a network without internet opens
                // the map app and, if a ping time was stored, shows a toast; a working connection
                // hides the button.
                if (!AppUtils.isConnected(getActivity())) {
                    AppUtils.openNetworkSettings(getActivity());
                } else if (!AppUtils.isOnline(getActivity())) {
                    MapIntentHelper.openMapApp(getActivity());
                    long pingTime = getActivity().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getLong("ping_time", 0);
                    if (pingTime != 0) {
                        Toast.makeText(getActivity(), getString(R.string.no_ping), Toast.LENGTH_LONG).show();
                    }
                } else {
                    hideConnectionStatus();
                }
                break;
            case R.id.ibZoomIn:
                // Zooms in or out by 1.5 levels, animated over 0.4 s.
                mapView.zoom(1.5f, .4f);
                break;
            case R.id.ibZoomOut:
                mapView.zoom(-1.5f, .4f);
                break;
        }
    }

    public void clearLocationRequest() {
        locationRequested = false;
    }

    public void replacePin(MapPos pos) {
        // The route points and route line are cleared too, so the pin layer is left holding only
        // the new marker.
        clearRoutePins();
        addPinMarker(pos);
    }

    public final void resetMapRotation() {
        ((MainActivity2) getActivity()).dispatchIntent(new Intent("MAP_MOVE"));
        // Press cycle: with compass mode on, it is turned off, the map is made rotatable again,
        // tilted back to 90 and turned north. With the map already north and no fragment open, the
        // map tilts to 50 and compass mode starts 650 ms later, without a rotation reset.
        // Otherwise the map just turns north over 0.5 s.
        if (compassRotationEnabled) {
            mapView.getOptions().setRotatable(true);
            compassRotationEnabled = false;
            mapView.setTilt(90, .6f);
        } else if (mapView.getMapRotation() == 0 && ((MainActivity2) getActivity()).getFragmentCount() == 0) {
            mapView.setTilt(50, .6f);
            // Compass mode is switched on by a delayed callback, after the 0.6 s tilt animation
            // has begun; the early return skips the north reset below.
            new Handler().postDelayed(this::enableCompassRotation, 650);
            return;
        }
        mapView.setMapRotation(0, 0.5f);
        lastRotation = 0;

    }

    private void enableCompassRotation() {
        compassRotationEnabled = true;
    }

    public void setCompassRotation(float rotation) {
        // The compass icon turns with the map, so its needle keeps pointing north on screen.
        compassButton.setRotation(rotation);
        lastRotation = rotation;
    }

    public void updateZoomVisibility() {
        if (!SettingsActivity.isZoomButtonsEnabled(getActivity())) {
            // INVISIBLE keeps the views' layout space, unlike GONE.
            zoomView.setVisibility(View.INVISIBLE);
        } else zoomView.setVisibility(View.VISIBLE);
    }

    public void updateTiltVisibility() {
        if (!SettingsActivity.isTiltBarEnabled(getActivity())) {
            ((View) tiltSeekBar.getParent()).setVisibility(View.INVISIBLE);
        } else ((View) tiltSeekBar.getParent()).setVisibility(View.VISIBLE);
    }

    public void hideZoomControls() {
        zoomView.setVisibility(View.INVISIBLE);
    }

    public void hideTiltBar() {
        ((View) tiltSeekBar.getParent()).setVisibility(View.INVISIBLE);
    }

    public void setCompassTopMargin(int dp) {
        if (compassButton != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) compassButton.getLayoutParams();
            // Left margin stays at 18 dp; only the top margin changes, converted from dp to
            // pixels.
            layoutParams.setMargins(DisplayUtils.dpToPx(getContext(), 18), DisplayUtils.dpToPx(getContext(), dp), 0, 0);
            compassButton.requestLayout();
        }
    }

    public void resetCompassMargin() {
        if (compassButton != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) compassButton.getLayoutParams();
            // 68 dp is the default top margin that setCompassTopMargin overrides.
            layoutParams.setMargins(DisplayUtils.dpToPx(getContext(), 18), DisplayUtils.dpToPx(getContext(), 68), 0, 0);
            compassButton.requestLayout();
        }
    }

    public void setMapActionBottomMargin(int dp) {
        if (mapActionView != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mapActionView.getLayoutParams();
            layoutParams.setMargins(0, 0, DisplayUtils.dpToPx(getContext(), 18), DisplayUtils.dpToPx(getContext(), dp));
            mapActionView.requestLayout();
        }
    }

    public void setMapActionMarginPx(int marginPx) {
        if (mapActionView != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mapActionView.getLayoutParams();
            // Unlike setMapActionBottomMargin, the bottom margin is taken as pixels while the
            // right margin is still 18 dp.
            layoutParams.setMargins(0, 0, DisplayUtils.dpToPx(getContext(), 18), marginPx);
            mapActionView.requestLayout();
        }

    }

    public void resetMapActionMargin() {
        if (mapActionView != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mapActionView.getLayoutParams();
            layoutParams.setMargins(0, 0, DisplayUtils.dpToPx(getContext(), 18), DisplayUtils.dpToPx(getContext(), StringUtils.isNotEmpty(AppConfig.copyrightNotice) ? 68 : 60));
            mapActionView.requestLayout();
        }
    }

    public final void scheduleConnectivityCheck() {
        // The Handler is bound to the calling thread's looper, so the check runs on that thread
        // after 5 s.
        new Handler().postDelayed(this::checkConnectivity, 5000);
    }

    private void checkConnectivity() {
        // Online hides the button; connected but not online shows it and starts PingService; no
        // network just shows it.
        if (AppUtils.isOnline(getActivity())) {
            hideConnectionStatus();
        } else if (AppUtils.isConnected(getActivity())) {
            showConnectionStatus();
            PingService.start(getActivity());
        } else {
            showConnectionStatus();
        }
    }

    public void hideGpsButton() {
        if (gpsButton != null) {
            gpsButton.setVisibility(View.GONE);
        }
    }

    public void showGpsButton() {
        if (gpsButton != null) {
            gpsButton.setVisibility(View.VISIBLE);
        }
    }

    public void hideConnectionStatus() {
        if (AppUtils.isOnline(getActivity()) || !StringUtils.isNotEmpty("http://tiles.example/"))
            connectionStatusButton.setVisibility(View.GONE);
    }

    public void showConnectionStatus() {
        if (StringUtils.isNotEmpty("http://tiles.example/")) connectionStatusButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void applyThemeTint() {
        // mutate gives each button its own drawable state, so the tint does not spread to other
        // users of the same drawable.
        gpsButton.getDrawable().mutate()
                .setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        connectionStatusButton.getDrawable().mutate()
                .setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        zoomInButton.getDrawable().mutate()
                .setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        zoomOutButton.getDrawable().mutate()
                .setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        if (!StringUtils.isNotEmpty("http://tiles.example/")) {
            hideConnectionStatus();
        }
    }

    public final void startLocationTracking() {
        // A new provider is created on each onResume; onPause stops it through the static
        // LocationProvider.stop.
        locator = LocationProvider.create(getActivity(), MapView.projection);
        locator.setOnLocationListener((location, pos) -> onLocationUpdated(location, pos));

        locator.start();
    }

    private boolean onLocationUpdated(Location location, MapPos mapPos) {
        if (followLocation || locationRequested) {
            // Zoom never drops below 16 here: at zoom 12 the map animates to 16, at zoom 18 it
            // stays at 18.
            mapView.animateTo(mapPos, Math.max(16f, mapView.getZoom()), 0.5f);
        }
        // Cleared after any fix, so only the first fix re-centres the map unless the GPS button
        // set locationRequested.
        followLocation = false;
        lastPos = mapPos;
        // Update location in map
        locationOverlay.updateLocation(mapPos, location.getAccuracy(), mapView.getZoom(), true);

        // The nearby search needs an initialized fragment; if the first fix comes too early, a
        // later fix triggers it instead.
        if (!firstFixDone && isInitialized()) {
            firstFixDone = true;
            ((MainActivity2) getActivity()).searchNearbyPoints(mapPos);
        }
        return false;
    }

    private void showPoi(SearchResult result) {
        ((MainActivity2) getActivity()).showPointDetail(result.getId(), false);
    }

    public final void initRouteLine() {
        if (routeLineStyle == null) {
            LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
            lineStyleBuilder.setColor(new Color(-1593853318));
            lineStyleBuilder.setWidth(3.2f);
            routeLineStyle = lineStyleBuilder.buildStyle();
        }
        if (routePoints == null) routePoints = new MapPosVector();

        // The previous line is removed because addRoutePoint rebuilds a new line from all the
        // points each time.
        if (routeLine != null) pinSource.removeElement(routeLine);

    }

    public final void initPinLayer() {
        if (pinSource == null) {
            pinSource = new VectorElementCollection(MapView.projection);
        }

        if (pinStyle == null) {
            MarkerStyleBuilder markerStyleCreator = new MarkerStyleBuilder();
            markerStyleCreator.setSize(20f);
            markerStyleCreator.setBitmap(BitmapUtils.scale(DrawableConverter.toBitmap(getResources().getDrawable(R.drawable.ic_marker))));
            markerStyleCreator.setHideIfOverlapped(false);
            pinStyle = markerStyleCreator.buildStyle();
        }
        // The pin source is registered once under "__PIN"; clearRoutePins removes the key and
        // deletes the source, so the next call rebuilds both.
        if (!layerManager.contains("__PIN"))
            layerManager.add(pinSource, "__PIN", false);
    }

    public void addRoutePoint(MapPos pos) {
        initRouteLine();
        routePoints.add(pos);

        // After three calls the source holds one line through all three points, each older line
        // having been removed by initRouteLine.
        routeLine = new Line(routePoints, routeLineStyle);
        pinSource.add(routeLine);
    }

    public void addPinMarker(MapPos pos) {
        initPinLayer();
        pinSource.add(new Marker(pos, pinStyle));
    }

    public void addLayerId(String id) {
        if (layerIds == null) layerIds = new ArrayList<>();
        layerIds.add(id);
    }

    public void clearPoiLayer() {
        ensurePoiLayer();
        // The source is emptied and then removed and re-added under the same key.
        poiListener.removeAll(poiListener.getAll());
        layerManager.remove("__POI", false);
        layerManager.add(poiListener, "__POI", false);
    }

    public void clearLayerIds() {
        if (layerIds == null) layerIds = new ArrayList<>();
        // Ids are removed through the shared LayerManager with the flag set to true, unlike the
        // fixed keys that use false.
        if (mapView != null && mapView.getLayers() != null && layerIds != null && layerIds.size() > 0) {
            for (String s : layerIds) {
                LayerManager.getInstance(getActivity()).getMapLayer().remove(s, true);
            }
        }
        layerIds.clear();
    }

    public MapPos getLastPos() {
        return lastPos;
    }

    public void refreshClickLayer() {
        // Removes clickLayer and adds it again through the helper.
        mapView.getLayers().remove(clickLayer);
        mapView.getHelper().addLayer(clickLayer);
    }

    public MapLayer getLayerManager() {
        return layerManager;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity2) getActivity()).resetMapLayers();
        // Registered here and unregistered in onPause. SENSOR_DELAY_FASTEST gives the highest reading
        // rate, which onSensorChanged halves by averaging pairs.
        sensorManager.registerListener(FloatMapFragment.this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_FASTEST);
        startLocationTracking();
        updateZoomVisibility();
        updateTiltVisibility();
        layerManager.resume();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Math.round gives whole degrees.
        float degree = Math.round(event.values[0]) - 0;
        sensorValues.add(degree);

        // The first reading of a pair is only stored; the average is taken when the second
        // arrives.
        if (sensorValues.size() < 2) return;

        float sum = 0;
        for (int i = 0; i < sensorValues.size(); i++) {
            sum += sensorValues.get(i);
        }
        // Readings either side of north, e.g. 359 and 1, are averaged across 0: 0, not 180.
        if (Math.abs(sensorValues.get(0) - sensorValues.get(1)) > 180) sum += 360;
        // Plain pairs average normally: 10 and 20 give 15. Across north, 350 and 20 give sum 370,
        // plus 360 is 730, halved 365, modulo 360 gives 5.
        degree = sum / 2 % 360;
        sensorValues.clear();

        // The location overlay shows the heading whether or not compass mode is on.
        locationOverlay.setRotation(degree);

        // Map rotation follows the sensor only in compass mode and only while no fragment is open.
        if (!compassRotationEnabled || ((MainActivity2) getActivity()).getFragmentCount() > 0) return;

        // The map turns against the heading so the direction faced points up; the display rotation
        // is then added. A heading of 30 with the screen at ROTATION_90 gives -120.
        targetRotation = -degree;
        int rotation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getOrientation();
        switch (rotation) {
            case Surface.ROTATION_0:
                break;
            case Surface.ROTATION_90:
                targetRotation += -90;
                break;
            case Surface.ROTATION_180:
                targetRotation += 180;
                break;
            case Surface.ROTATION_270:
                targetRotation += 90;
                break;
        }

        // Jumps of more than 10 degrees animate over 0.21 s. Smaller changes are applied instantly,
        // which avoids queuing animations at the high sensor rate.
        if (Math.abs(lastRotation - targetRotation) > 10) {
            mapView.setMapRotation(targetRotation, 0.21f);
        } else mapView.setMapRotation(targetRotation, 0);
        lastRotation = targetRotation;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes what onResume started: the sensor listener, location tracking and layerManager.
        sensorManager.unregisterListener(this);
        LocationProvider.stop();
        layerManager.pause();
    }

    /**
     * Point Locations Search Layer
     */

    public ElementClickListener getPoiListener() {
        ensurePoiLayer();
        return poiListener;
    }

    public final void ensurePoiLayer() {
        // The listener is built once; later calls only re-register it if "__POI" was removed from
        // layerManager.
        if (poiListener == null) {
            this.poiListener = new ElementClickListener() {
                private void handleElement(String id, String type, VectorElement e) {
                    try {
                        // A non-numeric id throws here; the exception is printed and the click
                        // does nothing.
                        int i = Integer.parseInt(id);
                        switch (type) {
                            // "point" opens the point detail; "busstations" builds a PointItem at
                            // the element's centre and goes through showPoiDetails. Other types
                            // are ignored.
                            case "point":
                                ((MainActivity2) getActivity()).showPointDetail(i, false);
                                break;
                            case "busstations":
                                showPoiDetails(new PointItem(i, e.getGeometry().getCenterPos(), "", "", "busstations", ""));
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public boolean onElementClicked(VectorElement e) {
                    // Both "id" and "type" metadata are read as strings; empty values skip the
                    // click.
                    String id = e.getMetaDataElement("id").getString();
                    String type = e.getMetaDataElement("type").getString();
                    if (StringUtils.isNotEmpty(id) && StringUtils.isNotEmpty(type)) {
                        try {
                            getActivity().runOnUiThread(() -> handleElement(id, type, e));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // True is returned even when the metadata was empty and nothing was shown.
                    return true;
                }
            };
            layerManager.add(poiListener, "__POI", false);
        } else if (!layerManager.contains("__POI"))
            layerManager.add(poiListener, "__POI", false);
    }



    public synchronized void showPoiLater(SearchResult result) {
        getActivity().runOnUiThread(() -> showPoi(result));
    }



    private void handlePoiClick(PointItem item) {
        // Items with an empty icon name are ignored.
        if (StringUtils.isNotEmpty(item.getIconName())) {
            boolean handled = false;
            switch (item.getIconName()) {
                case "busstations":
                    handled = true;
                    ((MainActivity2) getActivity()).showBusStation(item.getId());
                    break;
                case "bus":
                    handled = true;
                    String name;
                    MapPos pos = null;
                    try {
                        // Bus items that are BusLineElement give their line name and position;
                        // others fall back to the description and a null position.
                        name = ((BusLineElement) item).getLineName();
                        pos = item.getPosition();
                    } catch (ClassCastException e) {
                        name = item.getDescription();
                    }

                    ((MainActivity2) getActivity()).showBusLine(item.getFullId(), name, pos);
                    break;
                case "metro":
                    handled = true;
                    ((MainActivity2) getActivity()).showMetroLine(item.getId());
                    break;
                case "taxi":
                    handled = true;
                    ((MainActivity2) getActivity()).showTaxiDetail(item.getId());
                    break;
                default:
                    // An unselected item with a positive id opens the point detail and gets no
                    // marker; a selected item or one without a positive id opens the road detail
                    // by node.
                    if (!item.isSelected() && item.getId() > 0) {
                        ((MainActivity2) getActivity()).showPointDetail(item.getId(), true);
                    } else {
                        handled = true;
                        ((MainActivity2) getActivity()).showRoadDetailByNode(item);
                    }
            }
            // Marker goes into the POI layer, which showPoiDetails cleared just before posting
            // this call.
            if (handled) {
                item.addMarker(getActivity(), poiListener);
            }
        }
    }

    public final int findNearestPointId(MapPos pos) {
        // The "?1" parameter is used twice but set once. Candidates must overlap a buffer of 5 map
        // units around the point, and the closest one is returned.
        try (PreparedStatement pstmt = DatabaseManager.getConnection(getContext()).prepareStatement("SELECT id FROM points WHERE ST_BUFFER(ST_GEOMFROMTEXT(?1),5) && GEOMETRY order by st_distance(ST_GEOMFROMTEXT(?1),GEOMETRY) LIMIT 1")) {
            // Locale.UK keeps a dot as decimal separator, so the text stays valid geometry on
            // devices whose locale uses commas.
            pstmt.setString(1, String.format(Locale.UK, "POINT(%f %f)", pos.getX(), pos.getY()));
            ResultSet result = pstmt.executeQuery();
            if (result.next()) return result.getInt("id");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // 0 means no point in range or a failed query; onRouteResult treats 0 as no point.
        return 0;
    }

    public void showPoiList(List<PointItem> list, String label) {
        ((MainActivity2) getActivity()).hideTopFragment(false);

        // The header and icon come from the first item, so the list must not be empty.
        String mapHeader = IconLoader.getTypeLabel(getActivity(), list.get(0).getIconName());

        // Types without a label fall back to the taxi, bus or metro line strings; other types keep
        // the empty label.
        if (mapHeader.isEmpty())
        {
            switch (list.get(0).getIconName()) {
                case "taxi":
                    mapHeader = getString(R.string.taxiLine);
                    break;
                case "bus":
                    mapHeader = getString(R.string.busLine);
                    break;
                case "metro":
                    mapHeader = getString(R.string.metroLine);
                    break;
            }
        }

        // An empty label gives "<type> - <near>"; otherwise "<type> - <label>".
        if (!StringUtils.isNotEmpty(label)) {
            mapHeader += " - " + getActivity().getString(R.string.near);
        } else {
            mapHeader += " - " + label;
        }

        ((MainActivity2) getActivity()).showMessage(mapHeader, list.get(0).getIconName(), R.color.theme_color);
        clearPoiLayer();

        for (PointItem pointItem : list) {
            pointItem.addMarker(getActivity(), poiListener);
        }

        // An infinite minimum X is taken to mean the layer has no extent, and the map is not
        // moved.
        if (!Double.isInfinite(poiListener.getDataExtent().getMin().getX())) {
            MapBounds bounds = new MapBounds(poiListener.getDataExtent().getMin(),
                    poiListener.getDataExtent().getMax());
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;
            // Fits the markers into the screen inset by 48 px on each side and 92 px at the
            // bottom.
            ScreenBounds screenBounds = new ScreenBounds(
                    new ScreenPos(48, 48),
                    new ScreenPos(width - 48, height - 92)
            );
            mapView.moveToFitBounds(bounds, screenBounds, true, 0.5f);
        }
    }

    public LocationProvider getLocator() {
        return locator;
    }

    public void showPoiDetails(PointItem item) {
        ((MainActivity2) getActivity()).hideTopFragment(false);

        clearPoiLayer();

        // The POI layer and top fragment are cleared even when item is null.
        if (item == null) return;
        // Posted to the UI thread, so markers are added after the camera code below has started.
        getActivity().runOnUiThread(() -> handlePoiClick(item));
        if (((MainActivity2) getActivity()).canShowDetail() || item.getIconName().equals("bus") || item.getIconName().equals("metro")) {
            float zoom = item.getWeight();
            // Zoom comes from the item's weight: 0 gives 15, 12 gives 13.5, and 14 or more is kept
            // as is.
            if (zoom == 0) {
                zoom = 15;
            } else if (zoom < 14) zoom = zoom + 1.5f;

            // Exact class checks, so subclasses of these types take the animateTo path. Below zoom
            // 16 that zoom is used; at 16 or more the current zoom is kept if higher.
            if (item.getClass() == BusLineElement.class || item.getClass() == MapItem.class || item.getClass() == MetroLine.class) {
                fitPoiBounds();
            } else mapView.animateTo(item.getPosition(), zoom < 16 ? zoom : Math.max(zoom, mapView.getZoom()), 0.5f);
        }

    }

    // Moves the map so that all elements of the POI layer are visible
    public final void fitPoiBounds() {
        if (Double.isInfinite(poiListener.getDataExtent().getMin().getX())) return;
        PointStyle pointStyle = new PointStyleBuilder().buildStyle();
        // A temporary source holds two points at the POI extent's corners, and the bounds are
        // taken from that source's extent.
        LocalVectorDataSource extentSource = new LocalVectorDataSource(MapView.projection);
        extentSource.add(new Point(poiListener.getDataExtent().getMin(), pointStyle));
        extentSource.add(new Point(poiListener.getDataExtent().getMax(), pointStyle));
        MapBounds bounds = new MapBounds(extentSource.getDataExtent().getMin(), extentSource.getDataExtent().getMax());
        // Insets are 12 dp at the sides, 32 dp at the top and 16 dp at the bottom, measured
        // against the map view's size.
        ScreenBounds screenBounds = new ScreenBounds(
                new ScreenPos(DisplayUtils.dpToPx(getContext(), 12), DisplayUtils.dpToPx(getContext(), 32)),
                new ScreenPos(mapView.getWidth() - DisplayUtils.dpToPx(getContext(), 12), mapView.getHeight() - DisplayUtils.dpToPx(getContext(), 16))
        );
        mapView.moveToFitBounds(bounds, screenBounds, false, false, true, 0.5f);
    }

    private void showRoutePoi(GeoUtils geo) {
        ((MainActivity2) getActivity()).resetMapState();
        ((MainActivity2) getActivity()).showPointDetail(geo.id, true);
    }

    private void showRoutePos(GeoUtils geo) {
        ((MainActivity2) getActivity()).resetMapState();
        ((MainActivity2) getActivity()).showRoadDetailAtPos(geo.pos);

    }

    public final void showResultMarker(int poiId) {
        PointItem pointItem = IconLoader.findPointById(getActivity(), poiId);

        if (pointItem != null) {
            // The old result marker is removed only when the new point is found; otherwise it
            // stays.
            layerManager.remove("__RESULT", false);
            VectorElementCollection resultSource = new VectorElementCollection(MapView.projection);
            MarkerStyleBuilder markerStyleCreator = new MarkerStyleBuilder();
            markerStyleCreator.setBitmap(BitmapUtils.scale(DrawableConverter.toBitmap(IconLoader.getIconDrawable(getActivity(), pointItem.getIconName()))));
            markerStyleCreator.setSize(15f);
            markerStyleCreator.setHideIfOverlapped(false);
            // A single marker at the point, using the icon of its type at size 15, never hidden by
            // overlap.
            resultSource.add(new Marker(pointItem.getPosition(), markerStyleCreator.buildStyle()));

            layerManager.add(resultSource, "__RESULT", false);
        }
    }

    public void clearPolygonLayer() {
        getLayerManager().remove("__POLYGON", false);
    }

    public void clearAccuracyCircle() {
        getLayerManager().remove("__ACCURACY", false);
    }

    public void showAccuracyCircle(MapPos location, int accuracy) {
        // The circle is replaced, not added to, so only one accuracy circle exists.
        layerManager.remove("__ACCURACY", false);
        // Circle around location with radius accuracy, passed unchanged to
        // MapActions.createCircle.
        Polygon polygon = MapActions.createPolygon(-1711293830,
                MapActions.createCircle(location, accuracy));
        VectorElementCollection source = new VectorElementCollection(MapView.projection);
        source.add(polygon);
        layerManager.add(source, "__ACCURACY", false);
    }

    /**
     * Draws a polygon on map
     *
     * @param polygon polygon to draw
     */
    public void showPolygon(Polygon polygon) {

        layerManager.remove("__POLYGON", false);
        VectorElementCollection source = new VectorElementCollection(MapView.projection);
        source.add(polygon);
        layerManager.add(source, "__POLYGON", false);
    }

    public void clearRoutePins() {
        if (routePoints != null) {
            // The native vectors are deleted and the fields set to null, so initRouteLine and
            // initPinLayer rebuild them on next use.
            routePoints.delete();
            routePoints = null;
        }

        if (pinSource != null) {
            pinSource.removeAll(pinSource.getAll());
            pinSource.delete();
            // routeLine is dropped with its source, so initRouteLine does not try to remove it
            // from a new source.
            pinSource = null;
            routeLine = null;
        }
        if (getLayerManager() != null)
            getLayerManager().remove("__PIN", false);
    }

    public void clearClickablePins() {
        if (clickablePinSource != null) {
            clickablePinSource.removeAll(clickablePinSource.getAll());
            clickablePinSource.delete();
            clickablePinSource = null;
        }
        if (getLayerManager() != null)
            getLayerManager().remove("__PIN_CLICKABLE", false);
    }

    public MapView getMapView() {
        return mapView;
    }

    public void hideClickLayer() {
        clickLayer.setVisible(false);
    }

    public void showClickLayer() {
        clickLayer.setVisible(true);
        refreshClickLayer();
    }

    public void scheduleRouteIntent(Intent intent) {
        // Keeps the next location fix from moving the map away from the requested place.
        followLocation = false;
        ServiceHelper.stopService(getActivity());
        // The intent is parsed 1.5 s later through GeoUtils, whose callback is onRouteResult.
        new Handler().postDelayed(() -> handleRouteIntent(intent), 1500);
    }

    private void handleRouteIntent(Intent intent) {
        new GeoUtils(getActivity(), intent, geo -> onRouteResult(geo));
    }

    private void onRouteResult(GeoUtils geo) {
        RoutingFragment routingFragment = (RoutingFragment) getActivity().getSupportFragmentManager().findFragmentByTag("routing");
        // An open routing screen's layers are closed before the new result is shown.
        if (routingFragment != null) routingFragment.closeRoutingLayers();

        // A direction request starts routing only when its route bounds are valid; any other kind
        // needs its point inside the bounds.
        if (geo.kind == GeoUtils.Kind.direction) {
            if (geo.isRouteBoundsValid()) {
                ((MainActivity2) getActivity()).startRouting(geo.pos, geo.name, geo.toPos, geo.toName, false, false, true);
            } else {
                Toast.makeText(getActivity(), "مکان مورد نظر خارج از محدوده است", Toast.LENGTH_SHORT).show();
            }
        } else if (geo.isPointInBounds()) {
            // A point query without an id is resolved to the nearest stored point, which may give
            // 0.
            if (geo.id == 0 && geo.kind == GeoUtils.Kind.point)
            { //No id but query is point
                geo.id = findNearestPointId(geo.pos);
            } else if (geo.id != 0) {
                //Check if point exists
                PointItem pointItem = IconLoader.findPoint(getActivity(), geo.id);
                // A given id is kept only if that point exists; otherwise it becomes 0.
                if (pointItem != null) {
                    geo.id = pointItem.getId();
                } else geo.id = 0; //reset as point doesn't exist
            }
            // A found id shows its marker and point detail; 0 falls back to the road detail at the
            // position.
            if (geo.id != 0) {
                showResultMarker(geo.id);
                getActivity().runOnUiThread(() -> showRoutePoi(geo));
            } else getActivity().runOnUiThread(() -> showRoutePos(geo));
            // The map moves to zoom 17.5 in both cases.
            mapView.animateTo(geo.pos, 17.5f, 0.5f);

        } else {
            Toast.makeText(getActivity(), "مکان مورد نظر خارج از محدوده است", Toast.LENGTH_SHORT).show();
        }
    }

    public void showMapItem(GeoItemRequest request, boolean stopLocation) {
        LayerManager.getInstance(getActivity()).showItem(request, stopLocation);
    }

    public void showUserLayer(int userLayer) {
        // 0 means no user layer, and the current one is left in place.
        if (userLayer != 0) {
            UserLayer ul = new UserLayer(getActivity(), userLayer);
            layerManager.remove("__user_layer", false);
            layerManager.add(ul, "__user_layer", false);
        }
    }

    /**
     * A touch on the map (through a touch listener set by another screen): the tilt bar follows
     * the map and a pending GPS-button request is dropped.
     */
    public void onMapTouched() {
        if (tiltSeekBar != null && mapView != null)
            tiltSeekBar.setProgress(mapView.getTilt() > 40 ? (int) (mapView.getTilt() - 40) : 0);
        clearLocationRequest();
    }

    public void handleMapTouch() {
        onMapTouched();
    }

    // The compass is the top panel.
    public void hideTopPanel() {
        compassButton.setVisibility(View.GONE);
    }

    public void showTopPanel() {
        compassButton.setVisibility(View.VISIBLE);
    }

    // The tilt bar is the side panel.
    public void hideSidePanel() {
        hideTiltBar();
    }

    public void showSidePanel() {
        updateTiltVisibility();
    }

    // The map actions (zoom, GPS, connection) and the copyright are the bottom panel.
    public void hideBottomPanel() {
        mapActionView.setVisibility(View.GONE);
        copyrightText.setVisibility(View.GONE);
    }

    public void showBottomPanel() {
        mapActionView.setVisibility(View.VISIBLE);
        if (StringUtils.isNotEmpty(AppConfig.copyrightNotice))
            copyrightText.setVisibility(View.VISIBLE);
        updateZoomVisibility();
    }

    /**
     * These Controls, Location button, alias show and getter methods delegate unchanged to the
     * methods above.
     */
    public void hideTopControls() {
        hideTopPanel();
    }

    public void showTopControls() {
        showTopPanel();
    }

    public void hideSideControls() {
        hideSidePanel();
    }

    public void showSideControls() {
        showSidePanel();
    }

    public void hideBottomControls() {
        hideBottomPanel();
    }

    public void showBottomControls() {
        showBottomPanel();
    }

    public void hideLocationButton() {
        hideGpsButton();
    }

    public void showLocationButton() {
        showGpsButton();
    }

    /**
     * Puts the compass and the map actions back at their default margins.
     */
    public void resetMapControls() {
        resetCompassMargin();
        resetMapActionMargin();
    }

    /**
     * Moves the compass down to dp below the top, e.g. under the navigator's panel.
     */
    public void setMapPadding(int dp) {
        setCompassTopMargin(dp);
    }

    /**
     * Raises the map actions to dp above the bottom, e.g. over the point selector's panel.
     */
    public void applyBottomOffset(int dp) {
        setMapActionBottomMargin(dp);
    }

    /**
     * Raises the map actions to px pixels above the bottom, e.g. over the routing footer.
     */
    public void setBottomOffset(int px) {
        setMapActionMarginPx(px);
    }

    public void restoreMarkers() {
        showClickLayer();
    }

    public void restoreLayers() {
        // Attaching is skipped before the map view exists.
        if (mapView != null)
            layerManager.attach(mapView);
    }

    public void showPointItem(PointItem item) {
        showPoiDetails(item);
    }

    public void showPoint(PointItem item) {
        showPoiDetails(item);
    }

    public void showNearbyResults(List<PointItem> list, String label) {
        showPoiList(list, label);
    }

    /**
     * The nearby list is shown again: the map goes back to its results.
     */
    public void onNearbyPageResumed() {
        ensurePoiLayer();
        // Bounds are fitted only when the POI layer still holds elements.
        if (poiListener.getAll().size() > 0)
            fitPoiBounds();
    }

    public void onConnected() {
        hideConnectionStatus();
    }

    public void onDisconnected() {
        showConnectionStatus();
    }

    public void handleViewIntent(Intent intent) {
        scheduleRouteIntent(intent);
    }

    /**
     * All three locator getters return the same provider, which stays null until onResume first
     * runs.
     */
    public LocationProvider getLocationTracker() {
        return locator;
    }

    public LocationProvider getLocationProvider() {
        return locator;
    }

    public LocationProvider getUserLocation() {
        return locator;
    }

    public MapLayer getMapLayer() {
        return layerManager;
    }

    /**
     * Where a search around "here" looks: the map's focus.
     */
    public MapPos getSearchCenter() {
        // Uses the map's focus position, not the last location fix.
        return mapView.getFocusPos();
    }

    // The selected point and the shown POI list.
    public void clearSelection() {
        layerManager.remove("__RESULT", false);
        clearPoiLayer();
    }

    // Bus lines and bus stations are shown in the POI layer.
    public void clearBusLine() {
        clearPoiLayer();
    }

    public void clearBusStations() {
        clearPoiLayer();
    }

    public void clearRoute() {
        clearRoutePins();
    }

    public void clearMarkers() {
        // Clickable pins and all ids from addLayerId are removed; route pins stay.
        clearClickablePins();
        clearLayerIds();
    }

    public void clearOverlays() {
        clearAccuracyCircle();
        clearPolygonLayer();
        layerManager.remove("__user_layer", false);
    }

    /**
     * The point selector takes over the map: earlier selections and overlays go, and a pending
     * GPS-button request is dropped.
     */
    public void enterSelectionMode() {
        clearSelection();
        clearOverlays();
        clearLocationRequest();
    }

    /**
     * While a route loads the map stays where it is: the next location fix does not move it.
     */
    public void onRouteLoading() {
        // Both flags are cleared, so neither the first fix nor a GPS-button request moves the map.
        followLocation = false;
        clearLocationRequest();
    }
}
