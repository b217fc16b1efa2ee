/*
 * Runs the main map screen: it holds a FloatMapFragment handed in through setMapFragment, a stack
 * of overlay fragments added into R.id.flOver, two drawers, and a header and footer around the
 * map. Detail requests such as points, bus lines, cameras or graves pack their data into a Bundle
 * keyed by "BST" and either push a new FloatBottomSheetFragment or refresh the one already found
 * by tag. pushFragment, popFragment and clearBackStack keep fragmentStack and the fragment manager
 * in step, and switch the panels, drawer lock, header and footer between overlay mode and map
 * mode. Back presses, fragment intents and activity results all pass through handleBackStack and
 * dispatchIntentInternal, which work from the top of that stack. Network changes arrive through a
 * ConnectivityManager callback that sends broadcasts, which the receiver registered in initViews
 * forwards to the map fragment.
 */
package org.zenvevex.neshan.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.carto.core.MapPos;
import com.carto.core.MapRange;
import com.google.android.material.snackbar.Snackbar;
import com.vividsolutions.jts.geom.Geometry;

import mobile.maps.app.AppConfig;
import mobile.maps.app.base.BaseActivity;
import app.client.core.base.BaseFragment;
import app.bottomsheet.detail.FloatBottomSheetFragment;
import app.bottomsheet.detail.FloatMessageFragment;
import app.bottomsheet.detail.base.FragmentArgs;
import app.bottomsheet.detail.NavigatorFragment;
import app.bottomsheet.detail.NearbyFragment;
import app.bottomsheet.detail.RoutingFragment;
import app.bottomsheet.detail.SearchFragment;
import mobile.maps.app.common.PrefKey;
import mobile.maps.app.common.ShakeDetector;
import app.core.main.data.database.DatabaseManager;
import mobile.maps.app.feature.account.AccountSyncer;
import mobile.maps.app.feature.command.CommandHandler;
import mobile.maps.app.feature.grave.GraveInfo;
import app.storage.history.HistoryStore;
import app.rightmenu.AppUtils;
import mobile.maps.app.helper.LifecycleCallbacks;
import app.rightmenu.MapIntentHelper;
import mobile.maps.app.helper.OfflineHelper;
import mobile.maps.app.helper.PackManager;
import app.rightmenu.ServiceHelper;
import app.rightmenu.WhatsNewHelper;
import app.map.IconLoader;
import app.map.metro.BusLineElement;
import app.map.metro.PointItem;
import app.map.main.layer.manager.LayerManager;
import app.map.main.layer.request.GeoItemRequest;
import app.message.MessageStore;
import app.util.FontManager;
import app.map.main.util.MapActions;
import mobile.maps.app.util.PointIdFinder;
import mobile.maps.app.util.PrefsManager;
import app.utils.StringUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.drawers.PointErrorReviewActivity;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;
import org.zenvevex.neshan.fragments.drawers.RightDrawerFragment4;
import org.zenvevex.neshan.map.tools.GeoType;
import org.zenvevex.neshan.model.core.LayerItem;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.services.PackHandlerService;
import org.zenvevex.neshan.services.PingService;

public class MainActivity2 extends BaseActivity {

    /**
     * Created in initSensors and registered with the accelerometer only between onResume and
     * onPause, together with sensorManager and accelerometer below.
     */
    public ShakeDetector shakeDetector;

    public SensorManager sensorManager;

    public Sensor accelerometer;

    public DrawerLayout drawerLayout;

    /**
     * Routing and navigator views are toggled against each other by updateRoutingButtons. Only one
     * of them is visible at a time unless routingDisabled is set.
     */
    public View publicTransportView, rightMenuView, nearbyView, routingView, navigatorView;

    public ImageButton menuButton, voiceSearchButton;

    public TextView searchText, rightMenuText, nearbyText, publicTransportText;

    public View loadingView;

    public View headerView, footerView, notificationView;

    public BroadcastReceiver connectionChangeReceiver;
    public ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Mirrors the overlay fragments added to R.id.flOver, with the newest on top. It is created in
     * initViews, so every stack-based method expects initViews to have run. pushFragment adds
     * entries, while popFragment and removeDetailFragments take them out.
     */
    public Stack<Fragment> fragmentStack;

    public LayerItem currentLayer;

    /**
     * Time of the first back press in the exit window that onBackPressed uses; a second press
     * within 2500 ms of it exits.
     */
    public long lastBackPressTime;
    public Toast exitToast;
    public RightDrawerFragment4 rightDrawerFragment;
    public FloatMapFragment mapFragment;
    /**
     * Pending point and person fields are filled by onActivityResult and consumed, after a delay,
     * in onResume.
     */
    public int pendingPointId, pendingPersonId;
    /**
     * backStackCleared is set by clearBackStack and reset at the end of pushFragment, so a push
     * that follows a clear, as in replaceFragment, skips the duplicate-removal step.
     * routingDisabled is set once in onInitComplete when no routing types are configured.
     */
    public boolean backStackCleared = false, routingDisabled = false;
    public String pendingPersonTitle;
    /**
     * Guard shared by the show* detail methods: the first call sets it to true, and any later call
     * made while it is still true does nothing.
     */
    public boolean transitioning = false;
    /**
     * While true, onBackPressed returns at once and no back handling runs at all.
     */
    public boolean backDisabled = false;
    public boolean hasPendingPoint = false;
    public boolean hasPendingPerson;
    public boolean busy = false;

    /**
     * Passed as the callback to WhatsNewHelper in checkAppVersion, so migration runs after the
     * what's-new step instead of right away.
     */
    private void migrateData() {
        AppUtils.migrate(MainActivity2.this);
    }


    /**
     * Shared by the routing and navigator views through one listener in bindListeners. It
     * refreshes the buttons, then opens routing with no preset origin or destination and without
     * stopping a running navigation.
     */
    private void onRoutingButtonClick(View v) {
        updateRoutingButtons();
        startRouting(null, null, null, null, false, false, false);
    }

    /**
     * Posted 600 ms after an OPEN_NAVIGATOR intent by handleIntent; it does the same work as a
     * routing button click.
     */
    private void onNavigatorOpen() {
        updateRoutingButtons();
        startRouting(null, null, null, null, false, false, false);
    }

    private void onSearchClick(View v) {
        // replaceFragment clears the whole stack first, so search always opens on an empty
        // overlay.
        replaceFragment(new SearchFragment(), FragmentArgs.Builder.searchBundle(), "search");
    }

    private void onNearbyClick(View v) {
        // Passing false for pushFragment makes showNearBy replace the current stack rather than
        // stack on top of it.
        showNearBy(getMapView().getFocusPos(), false, false);
    }

    private void onRightMenuClick(View v) {
        // Opening one drawer closes the other, so at most one drawer is open after either menu
        // click.
        this.drawerLayout.openDrawer(Gravity.RIGHT);
        this.drawerLayout.closeDrawer(Gravity.LEFT);
    }

    private void onLeftMenuClick(View v) {
        this.drawerLayout.openDrawer(Gravity.LEFT);
        this.drawerLayout.closeDrawer(Gravity.RIGHT);
    }


    private void onVoiceSearchClick(View v) {
        // Same as onSearchClick, except the bundle asks the search fragment to start with voice
        // input.
        replaceFragment(new SearchFragment(), FragmentArgs.Builder.voiceSearchBundle(true), "search");
    }


    private void onPublicTransportClick(View v) {
        // Same nearby screen as onNearbyClick, with the public-transport flag set to true.
        showNearBy(getMapView().getFocusPos(), false, true);
    }


    /**
     * These three listeners are installed by handleBackStack, resetMapState and CLOSE_ROUTING.
     * Each one returns false, which leaves the touch unconsumed, so the map view still pans and
     * zooms.
     */
    private boolean onMapTouchAfterClose(View view, MotionEvent event) {
        getMapFragment().onMapTouched();
        return false;
    }

    private boolean onMapTouchDismiss(View view, MotionEvent event) {
        getMapFragment().onMapTouched();
        return false;
    }

    private boolean onRoutingTouch(View view, MotionEvent event) {
        getMapFragment().onMapTouched();
        return false;
    }


    /**
     * A shake opens nearby only when all three checks pass. For example, level 2 with shake
     * enabled and an empty stack vibrates for 50 ms and opens nearby at the focus position. Any
     * stacked fragment, or any other level, makes the shake do nothing.
     */
    private void onShakeDetected(int level) {
        if (SettingsActivity.isShakeEnabled(getBaseContext()) && fragmentStack.size() == 0 && level == 2) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(50L);
            showNearBy(getMapView().getFocusPos(), false, false);
        }
    }


    /**
     * Shows the pattern that the other show* methods below follow. The "BST" extra names the
     * detail kind. The tag lookup makes an existing sheet refresh through showDetailByType instead
     * of stacking a second sheet of the same kind.
     */
    public void showMetroLine(int lineNum) {
        if (!transitioning) {
            transitioning = true;
            Bundle extras = new Bundle();
            extras.putString("BST", "showMetroLineDetail");
            extras.putInt("lineNumber", lineNum);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("showMetroLineDetail");
            if (fragment == null) {
                pushFragment(new FloatBottomSheetFragment(), extras, "showMetroLineDetail");
            } else {
                ((FloatBottomSheetFragment) fragment).showDetailByType(extras);
            }
        }
    }

    public void showMetroStation(int stationId) {
        if (!transitioning) {
            transitioning = true;
            Bundle extras = new Bundle();
            extras.putString("BST", "showMetroStationDetail");
            extras.putInt("stationId", stationId);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("showMetroStationDetail");
            if (fragment == null) {
                pushFragment(new FloatBottomSheetFragment(), extras, "showMetroStationDetail");
            } else {
                ((FloatBottomSheetFragment) fragment).showDetailByType(extras);
            }
        }
    }


    public void showOnlinePoint(int pointId) {
        if (!this.transitioning) {
            this.transitioning = true;
            Bundle extras = new Bundle();
            extras.putString("BST", "showOnlinePointDetail");
            extras.putInt("point_id", pointId);
            Fragment findFragmentByTag = getSupportFragmentManager().findFragmentByTag("showOnlinePointDetail");
            if (findFragmentByTag == null) {
                pushFragment(new FloatBottomSheetFragment(), extras, "showOnlinePointDetail");
            } else {
                ((FloatBottomSheetFragment) findFragmentByTag).showDetailByType(extras);
            }
            // History is recorded whether a new sheet was pushed or an existing one was refreshed.
            new HistoryStore(getBaseContext()).recordPoint(pointId);
        }
    }


    /**
     * position must be non-null, because its x and y are read as doubles into the bundle.
     */
    public void showOnlineRealtimePoint(int pointId, String icon, MapPos position) {
        if (!transitioning) {
            transitioning = true;
            Bundle extras = new Bundle();
            extras.putString("BST", "showOnlineRealtimePointDetail");
            extras.putInt("id", pointId);
            extras.putString("icon", icon);
            extras.putDouble("x", position.getX());
            extras.putDouble("y", position.getY());
            Fragment findFragmentByTag = getSupportFragmentManager().findFragmentByTag("showOnlineRealtimePointDetail");
            if (findFragmentByTag == null) {
                pushFragment(new FloatBottomSheetFragment(), extras, "showOnlineRealtimePointDetail");
            } else {
                ((FloatBottomSheetFragment) findFragmentByTag).showDetailByType(extras);
            }
        }
    }


    /**
     * Puts the screen into overlay mode: the drawer is locked closed, the map panels are hidden,
     * and the header and footer are gone. pushFragment and showFragment call it, and
     * resetMapLayers undoes each of these steps.
     */
    public void resetMapOverlays() {
        lockDrawer();
        getMapFragment().hideTopPanel();
        getMapFragment().hideSidePanel();
        getMapFragment().hideBottomPanel();
        headerView.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
    }


    /**
     * userId travels as "playerId", the same key that showPersonFromIntent and onActivityResult
     * read from incoming intents.
     */
    public void showPersonLocation(String title, int userId) {
        if (!transitioning) {
            transitioning = true;
            Bundle extras = new Bundle();
            extras.putString("BST", "showPersonWhereIs");
            extras.putString("title", title);
            extras.putInt("playerId", userId);
            Fragment findFragmentByTag = getSupportFragmentManager().findFragmentByTag("showPersonWhereIs");
            if (findFragmentByTag == null) {
                pushFragment(new FloatBottomSheetFragment(), extras, "showPersonWhereIs");
            } else {
                ((FloatBottomSheetFragment) findFragmentByTag).showDetailByType(extras);
            }
        }
    }


    public void showPointDetail(int pointId, boolean showIcon) {
        if (!this.transitioning) {
            this.transitioning = true;
            Bundle extras = new Bundle();
            extras.putString("BST", "showPointDetail");
            extras.putInt("point_id", pointId);
            extras.putBoolean("showIcon", showIcon);
            Fragment findFragmentByTag = getSupportFragmentManager().findFragmentByTag("showPointDetail");
            // Unlike most show* methods, the existing sheet is reused only while the top of the
            // stack is a bottom sheet. Otherwise a new sheet is pushed, and pushFragment first
            // removes every older bottom sheet from the stack.
            if (findFragmentByTag != null && getTopFragment() instanceof FloatBottomSheetFragment) {
                ((FloatBottomSheetFragment) findFragmentByTag).showDetailByType(extras);
            } else {
                pushFragment(new FloatBottomSheetFragment(), extras, "showPointDetail");
            }
            new HistoryStore(getBaseContext()).recordPoint(pointId);
        }
    }


    /**
     * Shares the tag "showRoadDetail" with showRoadDetailByNode, so one sheet serves both. The
     * empty title and type and the zero zoom fill fields that a bare position cannot supply.
     */
    public void showRoadDetailAtPos(MapPos mapPos) {
        if (!transitioning) {
            transitioning = true;
            Bundle extras = new Bundle();
            extras.putString("BST", "showRoadDetailByPos");
            extras.putDouble("x", mapPos.getX());
            extras.putDouble("y", mapPos.getY());
            extras.putString("title", "");
            extras.putString("type", "");
            extras.putFloat("zoom", 0.0f);
            Fragment findFragmentByTag = getSupportFragmentManager().findFragmentByTag("showRoadDetail");
            if (findFragmentByTag == null) {
                pushFragment(new FloatBottomSheetFragment(), extras, "showRoadDetail");
            } else {
                ((FloatBottomSheetFragment) findFragmentByTag).showDetailByType(extras);
            }
        }
    }


    public void showRoadDetailByNode(PointItem pointItem) {
        if (!transitioning) {
            transitioning = true;
            Bundle extras = new Bundle();
            extras.putString("BST", "showRoadDetailByNode");
            extras.putDouble("x", pointItem.getPosition().getX());
            extras.putDouble("y", pointItem.getPosition().getY());
            extras.putString("title", pointItem.getDisplayName());
            extras.putString("type", pointItem.getIconName());
            // The item's weight is passed as the zoom value for the road detail.
            extras.putFloat("zoom", pointItem.getWeight());
            Fragment findFragmentByTag = getSupportFragmentManager().findFragmentByTag("showRoadDetail");
            if (findFragmentByTag == null) {
                pushFragment(new FloatBottomSheetFragment(), extras, "showRoadDetail");
            } else {
                ((FloatBottomSheetFragment) findFragmentByTag).showDetailByType(extras);
            }
        }
    }

    @Override
    public void initViews() {
        // Every view field used later by bindListeners, tintIcons and the overlay methods is
        // looked up here, so initViews must run before those methods.
        setContentView(R.layout.main_activity_2);
        drawerLayout = findViewById(R.id.drawer_layout);

        menuButton = findViewById(R.id.ibLeftMenu);
        voiceSearchButton = findViewById(R.id.ibVoiceSearch);

        searchText = findViewById(R.id.tvSearch);
        nearbyText = findViewById(R.id.tvNearby);
        rightMenuText = findViewById(R.id.tvRightMenu);
        publicTransportText = findViewById(R.id.tvPublicTransport);

        nearbyView = findViewById(R.id.vNearby);
        routingView = findViewById(R.id.vRouting);
        navigatorView = findViewById(R.id.vNavigator);
        rightMenuView = findViewById(R.id.vRightMenu);
        publicTransportView = findViewById(R.id.vPublicTransport);

        headerView = findViewById(R.id.vHeader);
        footerView = findViewById(R.id.vFooter);

        loadingView = findViewById(R.id.vLoading);

        notificationView = findViewById(R.id.vNotification);

        // Forwards connect and disconnect broadcasts to the map fragment. Broadcasts that arrive
        // while mapFragment is still null, or that carry no action, are dropped.
        connectionChangeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null && mapFragment != null) {
                    if (intent.getAction().equals("connectBroadcast")) {
                        mapFragment.onConnected();
                    } else if (intent.getAction().equals("disconnectBroadcast")) {
                        mapFragment.onDisconnected();
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("connectBroadcast");
        intentFilter.addAction("disconnectBroadcast");
        // The matching unregisterReceiver call is in onDestroy.
        registerReceiver(connectionChangeReceiver, intentFilter);

        fragmentStack = new Stack<>();

        // ConnectivityManager.registerNetworkCallback needs API 21, so older devices get only the
        // broadcast receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            registerNetworkCallback();
        }
    }

    /**
     * The snackbar is anchored on drawerLayout and lasts LENGTH_LONG. An action button is added
     * only when onActionClick is non-null, so actionName is ignored when there is no callback.
     */
    public final void showSnackbar(String message, String actionName, Runnable onActionClick) {
        Snackbar snack = Snackbar.make(this.drawerLayout, message, Snackbar.LENGTH_LONG);
        if (onActionClick != null) {
            snack.setAction(actionName, v -> onActionClick.run());
        }
        snack.setActionTextColor(getResources().getColor(R.color.theme_color));
        View view = snack.getView();
        view.setBackgroundColor(Color.WHITE);
        // snackbar_text is the message view id from the Material library, restyled here with the
        // app font and black text on a white background.
        TextView textView = view.findViewById(R.id.snackbar_text);
        textView.setTypeface(FontManager.getInstance(getBaseContext()).getTypeface());
        textView.setTextColor(Color.BLACK);
        snack.show();
    }

    @Override
    public void bindListeners() {
        // One listener object serves both routing and navigator views, so both open routing in the
        // same way.
        View.OnClickListener clickListener = this::onRoutingButtonClick;
        routingView.setOnClickListener(clickListener);
        navigatorView.setOnClickListener(clickListener);

        searchText.setOnClickListener(this::onSearchClick);
        nearbyView.setOnClickListener(this::onNearbyClick);
        rightMenuView.setOnClickListener(this::onRightMenuClick);
        menuButton.setOnClickListener(this::onLeftMenuClick);
        voiceSearchButton.setOnClickListener(this::onVoiceSearchClick);
        publicTransportView.setOnClickListener(this::onPublicTransportClick);
    }


    public void showTaxiDetail(int taxiId) {
        if (!transitioning) {
            transitioning = true;
            Bundle extras = new Bundle();
            extras.putString("BST", "showTaxiDetail");
            extras.putInt("tid", taxiId);
            Fragment findFragmentByTag = getSupportFragmentManager().findFragmentByTag("showTaxiDetail");
            if (findFragmentByTag == null) {
                pushFragment(new FloatBottomSheetFragment(), extras, "showTaxiDetail");
            } else {
                ((FloatBottomSheetFragment) findFragmentByTag).showDetailByType(extras);
            }
        }
    }

    /**
     * Shows the point on the map itself through the map fragment and does not open a detail sheet.
     * pendingPointId comes from onActivityResult.
     */
    private void showPendingPoint() {
        getMapFragment().showPointItem(IconLoader.loadPoint(getBaseContext(), pendingPointId));
    }

    @Override
    public void onInitComplete() {
        // The version check, and the migration it may run, happen before the launch intent is
        // handled.
        checkAppVersion();

        initSensors();

        // The launch intent goes through the same handleIntent path that onNewIntent uses for
        // later intents.
        handleIntent(getIntent());

        MapIntentHelper.handleStartup(this, true);

        schedulePointCountCheck();

        // The update check reads only preferences and the file system on a pool thread, then shows
        // its banner on the UI thread.
        new UpdateCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

        // An empty routing_types array hides the routing entry and sets routingDisabled.
        // updateRoutingButtons then leaves both routing views alone from that point on.
        TypedArray routingArray = getResources().obtainTypedArray(R.array.routing_types);

        if (routingArray.length() == 0) {
            routingView.setVisibility(View.GONE);
            routingDisabled = true;
        }

        // recycle returns the TypedArray to the resources pool, so it must not be read after this
        // line.
        routingArray.recycle();

        updateNightMode();
    }

    public final void unlockDrawer() {
        // Pairs with lockDrawer. resetMapLayers unlocks the drawer and resetMapOverlays locks it
        // closed.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void tintIcons() {
        // mutate gives each drawable its own state, so the color filter does not spread to other
        // views that use the same drawable resource. getCompoundDrawables returns left, top, right
        // and bottom, so index 2 is the right icon and index 1 is the top icon.
        menuButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        voiceSearchButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        searchText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        nearbyText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        publicTransportText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        rightMenuText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        // Locking and then unlocking leaves the drawer in the unlocked state.
        lockDrawer();
        unlockDrawer();
    }

    /**
     * Throttled through the "JOBS" preferences. For example, with last-run at 100000 and now at
     * 130000, the gap of 30000 is under 60000, so nothing runs. The timestamp is saved before any
     * job starts, so a run that fails still blocks another run for a minute.
     */
    public final void scheduleJobs() {

        SharedPreferences preferences = getSharedPreferences("JOBS", MODE_PRIVATE);
        long lastRun = preferences.getLong("last-run", 0);
        long currentTime = System.currentTimeMillis();
        // Run the background jobs at most once a minute
        if (currentTime - lastRun < 60000L) {
            return;
        }
        preferences.edit().putLong("last-run", currentTime).apply();

        AccountSyncer.getInstance(MainActivity2.this).sync();
        MapIntentHelper.refresh(MainActivity2.this);
        // Both services started here are stopped again in onPause.
        startService(new Intent(MainActivity2.this, JobSendingService.class));
        startService(new Intent(MainActivity2.this, PackHandlerService.class));
        // runJobs runs on a plain new thread, off the UI thread.
        new Thread(() -> runJobs()).start();
    }

    /**
     * Pushes are ignored while a NavigatorFragment is on top. Unless the stack was just cleared, a
     * new bottom sheet first removes all other bottom sheets, and any other fragment clears the
     * whole stack if its tag is already in the fragment manager. Then every stacked fragment is
     * hidden, the new one is added over the map and pushed, and overlay mode and the loading view
     * are switched on.
     */
    public void pushFragment(Fragment fragment, Bundle bundle, String tag) {
        if (getTopFragment() instanceof NavigatorFragment) {
            return;
        }
        if (!backStackCleared) {
            if (fragment instanceof FloatBottomSheetFragment) {
                removeDetailFragments(tag);
            } else if (getSupportFragmentManager().findFragmentByTag(tag) != null) {
                clearBackStack();
            }
        }
        // A null bundle leaves any arguments the fragment already has in place.
        if (bundle != null) {
            fragment.setArguments(bundle);
        }

        // Stacked fragments are hidden rather than removed, so the back handling can show them
        // again later.
        for (int i = 0; i < fragmentStack.size(); i++) {
            hideFragment(fragmentStack.get(i));
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.flOver, fragment, tag);
        ft.commit();


        fragmentStack.push(fragment);

        // Runs after the hides, so the header and footer end up gone even though each hideFragment
        // call just made them visible.
        resetMapOverlays();
        showLoading();

        backStackCleared = false;
    }

    /**
     * A null fragment is ignored, which lets callers pass getTopFragment() on an empty stack.
     */
    public final void hideFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.hide(fragment);
        ft.commit();
        // Header and footer are shown again on every hide, undoing resetMapOverlays.
        headerView.setVisibility(View.VISIBLE);
        footerView.setVisibility(View.VISIBLE);
    }

    /**
     * Switches back to map mode: the drawer is unlocked, the panels are shown, markers and layers
     * are restored, and the header and footer are made visible.
     */
    public void resetMapLayers() {
        unlockDrawer();
        getMapFragment().showTopPanel();
        getMapFragment().showSidePanel();
        getMapFragment().showBottomPanel();
        getMapFragment().restoreMarkers();
        getMapFragment().restoreLayers();
        headerView.setVisibility(View.VISIBLE);
        footerView.setVisibility(View.VISIBLE);
    }

    /**
     * A bottom sheet on top is hidden only when hideSheet is true; any other top fragment is
     * always hidden. On an empty stack the call passes null and hideFragment does nothing.
     */
    public void hideTopFragment(boolean hideSheet) {
        Fragment topFragment = getTopFragment();
        if (hideSheet || !(topFragment instanceof FloatBottomSheetFragment)) {
            hideFragment(topFragment);
        }
    }

    /**
     * True with no fragment, when the top is hidden, or when the top is a bottom sheet whose
     * sheet exists and is not hidden.
     */
    public boolean canGoBack() {
        Fragment topFragment = getTopFragment();
        return topFragment == null || topFragment.isHidden()
                || (topFragment instanceof FloatBottomSheetFragment &&
                (((FloatBottomSheetFragment) topFragment).getBottomSheet() != null
                        && !((FloatBottomSheetFragment) topFragment).getBottomSheet().isSheetHidden()));
    }

    /**
     * Runs on the worker thread started by schedulePointCountCheck, so the snackbar is posted
     * through runOnUiThread. For example, a stored count of 1000 and a current count of 1060 give
     * 60, which reaches 50, so 1060 and the time are saved and the notice is shown. A stored 0
     * counts as the first run and only saves a baseline.
     */
    private void checkPointCountUpdate() {
        try {
            Statement statement = DatabaseManager.getConnection(this).createStatement();
            ResultSet resultSet = statement.executeQuery("SELECT count(*) from points WHERE player_id is not null");

            if (resultSet.next()) {
                int count = resultSet.getInt(1);

                int lastPointCount = getSharedPreferences("NESHAN", MODE_PRIVATE).getInt("last_point_count", 0);

                SharedPreferences.Editor editor = getSharedPreferences("NESHAN", MODE_PRIVATE).edit();

                if (lastPointCount == 0) {
                    editor.putInt("last_point_count", count);
                    editor.apply();
                } else {
                    int newPointsCount = count - lastPointCount;
                    if (newPointsCount >= 50) {
                        editor.putInt("last_point_count", count);
                        // last_point_count_time is written only when a notice is shown, so the
                        // six-hour gate in schedulePointCountCheck counts from the last notice,
                        // not from the last check.
                        editor.putLong("last_point_count_time", System.currentTimeMillis());
                        editor.apply();
                        runOnUiThread(() -> showSnackbar(String.format(Locale.US, getString(R.string.new_points_message), newPointsCount), null, null));
                    }
                }

            }
            resultSet.close();
            statement.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    public final void schedulePointCountCheck() {
        SharedPreferences sharedPreferences = getSharedPreferences("NESHAN", MODE_PRIVATE);
        long lastCheckTime = sharedPreferences.getLong("last_point_count_time", 0);
        // 6 * 60 * 60 * 1000 is 21,600,000 ms. With no stored time the default is 0, so the first
        // call always starts the check.
        if (System.currentTimeMillis() - lastCheckTime < 6 * 60 * 60 * 1000) {
            return;
        }

        new Thread(() -> {
            checkPointCountUpdate();
        }).start();
    }

    // Night mode is on outside sunrise..sunset at the default position, unless navigation is running
    public final void updateNightMode() {
        if (!ServiceHelper.isServiceRunning(this)) {
            // The configured default position is converted to WGS84. The sunrise library's
            // Location takes latitude (y) first, then longitude (x).
            MapPos defaultPosition = MapView.projection.toWgs84(AppConfig.defaultPos);
            com.luckycatlabs.sunrisesunset.dto.Location defaultLocation = new com.luckycatlabs.sunrisesunset.dto.Location(defaultPosition.getY(), defaultPosition.getX());
            // Sunrise and sunset are computed for the fixed GMT+3:30 offset, not the device zone.
            // The comparison below works on instants, so the device zone does not change the
            // result.
            com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator sunTimeCalculator = new com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator(defaultLocation, TimeZone.getTimeZone("GMT+3:30"));
            Calendar calendar = Calendar.getInstance();

            Calendar sunRise = sunTimeCalculator.getOfficialSunriseCalendarForDate(calendar);
            Calendar sunSet = sunTimeCalculator.getOfficialSunsetCalendarForDate(calendar);

            // The flag is true when now is not after sunrise or not before sunset. For example,
            // with sunrise at 06:00 and sunset at 18:00, 20:00 gives true and 12:00 gives false.
            PrefsManager.getInstance(this).setBoolean(PrefKey.Navigator, "nightMode", !calendar.after(sunRise) || !calendar.before(sunSet));
        }
    }

    /**
     * Clears the whole stack, installs the dismiss touch listener and refreshes the routing
     * buttons. Every CLOSE_* intent and the last back press end here.
     */
    public void resetMapState() {
        clearBackStack();
        if (getMapView() != null) {
            getMapView().setOnTouchListener((view, event) -> onMapTouchDismiss(view, event));
        }
        updateRoutingButtons();
    }

    public void closeNavDrawer() {
        this.drawerLayout.closeDrawer(Gravity.LEFT);
    }

    public void searchNearbyPoints(MapPos pos) {
        // Runs PointIdFinder on a pool thread; the result may show a review snackbar in
        // onPostExecute.
        new NearbyPointsTask(MainActivity2.this, pos).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Lazily falls back to the application's first layer. onCreate makes sure that layer list
     * exists before the base class starts.
     */
    public LayerItem getCurrentLayer() {
        if (this.currentLayer == null) {
            this.currentLayer = ((NeshanApplication) getApplication()).getLayers().get(0);
        }
        return this.currentLayer;
    }

    public int getFragmentCount() {
        return this.fragmentStack.size();
    }

    /**
     * Returns null on an empty stack, which hideFragment, showFragment and popFragment all accept.
     */
    public Fragment getTopFragment() {
        if (this.fragmentStack.isEmpty()) {
            return null;
        }
        return this.fragmentStack.peek();
    }

    public MapView getMapView() {
        return getMapFragment().getMapView();
    }

    /**
     * Ignored while navigation is on top, like pushFragment. clearBackStack sets backStackCleared,
     * so the push that follows skips its own duplicate removal.
     */
    public void replaceFragment(Fragment fragment, Bundle bundle, String fragmentName) {
        if (getTopFragment() instanceof NavigatorFragment) {
            return;
        }
        clearBackStack();
        pushFragment(fragment, bundle, fragmentName);
    }

    public FloatMapFragment getMapFragment() {
        return this.mapFragment;
    }

    /**
     * getMainFragment and getFloatMapFragment below both return the same map fragment as
     * getMapFragment.
     */
    public FloatMapFragment getMainFragment() {
        return getMapFragment();
    }

    public FloatMapFragment getFloatMapFragment() {
        return getMapFragment();
    }

    public void showFloatFragment(Fragment fragment, Bundle bundle, String tag) {
        pushFragment(fragment, bundle, tag);
    }

    public void closeFloatFragment() {
        handleBackStack();
    }

    /**
     * sourceTag is compared with the class names of stacked fragments, so the fragment that sends
     * the intent is skipped when the receiver is chosen.
     */
    public void sendIntent(String sourceTag, Intent intent) {
        dispatchIntentForTag(sourceTag, intent);
    }

    public boolean canShowDetail() {
        return canGoBack();
    }

    /**
     * Closes the fragment stacked over the current one (map chooser or navigator) and shows the
     * one beneath it again. With one fragment or none, nothing changes.
     */
    public void resetMapTouch() {
        if (fragmentStack.size() > 1) {
            popFragment(getTopFragment());
            showFragment(getTopFragment());
        }
    }

    public final void lockDrawer() {
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public RightDrawerFragment4 getRightDrawerFragment() {
        return this.rightDrawerFragment;
    }

    /**
     * pushFragment true stacks nearby over the current fragments; false clears the stack first
     * through replaceFragment.
     */
    public void showNearBy(MapPos pos, boolean pushFragment, boolean isPublicTransport) {
        if (pushFragment) {
            pushFragment(new NearbyFragment(), FragmentArgs.Builder.nearbyBundle(pos, null, isPublicTransport), "nearBy");
        } else {
            replaceFragment(new NearbyFragment(), FragmentArgs.Builder.nearbyBundle(pos, null, isPublicTransport), "nearBy");
        }
    }

    /**
     * Handles two independent parts, and both may run for one intent: first the intent's own
     * action, then an "action" string extra.
     */
    public final void handleIntent(Intent intent) {
        if (intent != null) {
            if (StringUtils.isNotEmpty(intent.getAction())) {
                if (intent.getAction().equals("ACTION_COMMAND")) {
                    CommandHandler.getInstance(this).handle(this);
                } else if (intent.getAction().equals("android.intent.action.VIEW")) {

                    // VIEW intents are expected to carry a scheme, since equals is called on
                    // getScheme(). http, https and geo go to the map fragment. The "neshan" scheme
                    // and the one in the scheme_handle resource go to handleDeepLink.
                    if (intent.getScheme().equals("http") || intent.getScheme().equals("https") || intent.getScheme().equals("geo")) {
                        getMapFragment().handleViewIntent(intent);
                    } else if (intent.getScheme().equals("neshan") || intent.getScheme().equals(getResources().getString(R.string.scheme_handle))) {
                        handleDeepLink(intent.getData());
                    }
                } else if (intent.getAction().equals("OPEN_NAVIGATOR")) {
                    new Handler().postDelayed(this::onNavigatorOpen, 600);
                }
            }
            String action = intent.getStringExtra("action");
            if (StringUtils.isNotEmpty(action)) {
                // c starts at 65535 as a no-match marker. Each hash case checks equals again,
                // because different strings can share a hash. For example, "open" selects 0, and
                // an unknown action keeps 65535 and falls through every branch.
                char c = 65535;
                switch (action.hashCode()) {
                    case 3417674:
                        if (action.equals("open")) {
                            c = 0;
                            break;
                        }
                        break;
                    case -788388728:
                        if (action.equals("showNotification")) {
                            c = 1;
                            break;
                        }
                        break;
                    case 683372722:
                        if (action.equals("showPerson")) {
                            c = 2;
                            break;
                        }
                        break;
                }
                if (c == 0) {
                    String target = intent.getStringExtra("target");

                    if (StringUtils.isNotEmpty(target)) {
                        // Only one target starts an activity. "PointSubmissionActivity" is opened
                        // through MapIntentHelper with the intent's entity list, and any other
                        // target starts nothing.
                        Intent toStart = null;
                        if (target.equals("PointSubmissionActivity")) {
                            MapIntentHelper.openPointSubmission(this, intent.getIntegerArrayListExtra("entity_list"));
                        } else if (target.equals("PointErrorReviewActivity")) {
                            toStart = new Intent(this, PointErrorReviewActivity.class);
                        }
                        if (toStart != null) {
                            // All extras of the incoming intent are copied to the started
                            // activity.
                            toStart.putExtras(intent.getExtras());
                            startActivity(toStart);
                        }
                    }
                    // The notification is marked read even when the target is missing or unknown.
                    // A missing notification_id reads as 0.
                    MessageStore messageStore = new MessageStore(this);
                    messageStore.markReadByType(intent.getIntExtra("notification_id", 0));
                } else if (c == 1) {
                    MapIntentHelper.showNotification(this);
                    intent.hasExtra("OSID");
                } else if (c == 2) {
                    // The person view opens one second later, through the same showPersonLocation
                    // path as the pending-person case.
                    new Handler().postDelayed(() -> {
                        showPersonFromIntent(intent);
                    }, 1000);
                }
            }
        }
    }


    public final void checkConnectionOrNotify() {
        // Pings only when the network is not blocked; otherwise the user gets a no-ping toast
        // instead.
        if (!AppUtils.isNetworkBlocked(this)) {
            AppUtils.startPing(this);
        } else {
            Toast.makeText(this, getString(R.string.no_ping), Toast.LENGTH_LONG).show();
        }
    }

    private void showPendingPerson() {
        showPersonLocation(pendingPersonTitle, pendingPersonId);
    }

    public void updateRoutingButtons() {
        if (!routingDisabled) {
            // A running navigation service shows the navigator entry in place of routing.
            if (ServiceHelper.isServiceRunning(this)) {
                navigatorView.setVisibility(View.VISIBLE);
                routingView.setVisibility(View.GONE);
            } else {
                navigatorView.setVisibility(View.GONE);
                routingView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showPersonFromIntent(Intent intent) {
        // A missing "playerId" extra reads as 0.
        showPersonLocation(intent.getStringExtra("title"), intent.getIntExtra("playerId", 0));
    }

    /**
     * The callback is kept in networkCallback so onDestroy can unregister it. When a network
     * becomes available, an online check sends connectBroadcast; otherwise PingService is started.
     * Any exception in that path is dropped. A lost network always sends disconnectBroadcast. The
     * receiver from initViews passes these broadcasts to the map fragment.
     */
    public final void registerNetworkCallback() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            cm.registerNetworkCallback(
                    new NetworkRequest.Builder().build(),
                    networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            try {
                                if (AppUtils.isOnline(getBaseContext())) {
                                    sendBroadcast(new Intent("connectBroadcast"));
                                } else {
                                    PingService.start(getBaseContext());
                                }
                            } catch (Exception ignore) {
                            }
                        }

                        @Override
                        public void onLost(Network network) {
                            sendBroadcast(new Intent("disconnectBroadcast"));
                        }
                    }
            );
        }
    }

    /**
     * Returns true whenever back was consumed here, and false only when no fragment is stacked, so
     * onBackPressed goes on to the drawers and the exit prompt. The checks run in order: a
     * BaseFragment that refuses back swallows the press, a hidden top is shown again, a deeper
     * stack pops one level, and a single fragment resets the map.
     */
    public boolean handleBackStack() {
        Fragment topFragment = getTopFragment();
        if (topFragment instanceof BaseFragment && !((BaseFragment) topFragment).allowsBack()) {
            return true;
        }
        // A hidden top, for example after hideTopFragment, is shown again instead of being popped.
        if (topFragment != null && this.fragmentStack.size() > 0 && topFragment.isHidden()) {
            showFragment(topFragment);
            return true;
        }
        if (topFragment != null && this.fragmentStack.size() > 1) {
            // Pops the top, then shows the newly exposed fragment again through showFragment. The
            // exposed fragment stays on the stack.
            popFragment(topFragment);
            showFragment(getTopFragment());
            return true;
        } else if (this.fragmentStack.size() == 1) {
            // A single stacked fragment is cleared along with all map overlays. Location following
            // is stopped, and the map touch listener is replaced.
            resetMapState();
            if (getMapFragment() != null) {
                if (getMapFragment().getLocationTracker() != null && getMapFragment().getLocationTracker().isFollowing()) {
                    getMapFragment().getLocationTracker().stopFollowing();
                }
                getMapView().setOnTouchListener((view, event) -> onMapTouchAfterClose(view, event));
            }
            return true;
        } else {
            // Reached only with an empty stack, so onBackPressed goes on to the drawers and then
            // the exit prompt.
            return false;
        }
    }

    /**
     * Runs on the thread started by scheduleJobs.
     */
    private void runJobs() {
        AppUtils.sendPendingJobs(MainActivity2.this);
    }

    public void dispatchIntent(Intent intent) {
        // With no source tag, the topmost non-null stacked fragment sees the intent first.
        dispatchIntentInternal(null, intent, null);
    }

    /**
     * Routing opens only when at least one of three holds: the device is online, offline data is
     * available, or the pack manager is ready. If none holds, the user is prompted through
     * checkConnectionOrNotify. The last known user position, or null, goes into the bundle. The
     * tracker is reset and following is turned off before the routing fragment replaces the stack.
     */
    public final void startRouting(MapPos origin, String originName, MapPos destination, String destinationName,
                                   boolean isDirect, boolean replace, boolean stopNavigation) {
        // A running navigation service is stopped before the connectivity check, so it stops even
        // when routing then cannot open.
        if (stopNavigation) {
            ServiceHelper.stopService(this);
        }
        if (!AppUtils.isOnline(getApplicationContext()) && !OfflineHelper.isAvailable(this)
                && !PackManager.getInstance(this).isReady()) {
            checkConnectionOrNotify();
        } else {
            MapPos userPos = getMapFragment().getUserLocation() != null ? getMapFragment().getUserLocation().getLastPos() : null;
            getMapFragment().getLocationTracker().reset();
            getMapFragment().getLocationTracker().setFollowing(false);
            if (replace) {
                replaceFragment(new RoutingFragment(), FragmentArgs.Builder.routingBundle(this, userPos, origin, originName, destination, destinationName, isDirect), "routing");
            } else {
                replaceFragment(new RoutingFragment(), FragmentArgs.Builder.routingBundle(this, userPos, origin, originName, destination, destinationName, isDirect), "routing");
            }
        }
    }

    public void dispatchIntentWithCallback(Intent intent, Runnable callback) {
        // The callback goes to the chosen fragment's onDispatchIntent along with the intent.
        dispatchIntentInternal(null, intent, callback);
    }

    /**
     * Pops every stacked fragment, then clears the selection, bus line, route, markers and bus
     * stations on the map before returning to map mode. backStackCleared tells the next
     * pushFragment not to run its duplicate removal.
     */
    public void clearBackStack() {
        while (!fragmentStack.isEmpty()) {
            popFragment(fragmentStack.peek());
        }
        backStackCleared = true;
        getMapFragment().clearSelection();
        getMapFragment().clearBusLine();
        getMapFragment().clearRoute();
        getMapFragment().clearMarkers();
        getMapFragment().clearBusStations();
        resetMapLayers();
    }

    public void dispatchIntentForTag(String tag, Intent intent) {
        dispatchIntentInternal(tag, intent, null);
    }

    /**
     * Removes every bottom sheet from the stack and the fragment manager, and clears the map state
     * tied to it. The loop runs from the top down, so remove(i) shifts only entries that were
     * already visited. A "showBusDetail" push keeps the bus line and stations drawn.
     */
    public void removeDetailFragments(String tag) {
        for (int i = fragmentStack.size() - 1; i >= 0; i--) {
            Fragment fragment = fragmentStack.get(i);
            if (fragment instanceof FloatBottomSheetFragment) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();

                getMapFragment().clearSelection();
                getMapFragment().clearRoute();
                getMapFragment().clearMarkers();

                if (!tag.equals("showBusDetail")) {
                    getMapFragment().clearBusLine();
                    getMapFragment().clearBusStations();
                }
                fragmentStack.remove(i);
            }
        }
    }

    /**
     * Picks the highest non-null stacked fragment whose class name differs, ignoring case, from
     * sourceTag. For example, with the stack [NearbyFragment, FloatBottomSheetFragment] and the
     * sheet's class name as sourceTag, the nearby fragment is chosen. A BaseFragment that returns
     * false from onDispatchIntent stops all handling here.
     */
    public void dispatchIntentInternal(String sourceTag, Intent intent, Runnable callback) {
        Fragment fragment = null;
        for (int i = fragmentStack.size() - 1; i >= 0; i--) {
            Fragment candidate = fragmentStack.get(i);
            if (candidate != null && (sourceTag == null || !candidate.getClass().getName().equalsIgnoreCase(sourceTag))) {
                fragment = candidate;
                break;
            }
        }

        if (fragment instanceof BaseFragment)
            if (!((BaseFragment) fragment).onDispatchIntent(intent, callback)) {
                return;
            }

        // The intent action must be non-null, because a switch on a null String throws
        // NullPointerException. Unknown actions fall through with no effect.
        switch (intent.getAction()) {
            case "SELECT_POI":
                if (intent.getExtras() != null) {
                    PointItem node = intent.getExtras().getParcelable("poiNode");
                    if (node != null) {
                        // A bus station is made visible, and the map focuses on it at zoom 17
                        // before it is shown.
                        if (node.getIconName().equals("busstations")) {
                            node.setVisible(true);
                            getMapView().focusOn(node.getPosition(), 17, 0.5f);
                        } else if (node.getIconName().equals("bus")) {

                            Connection conn = null;
                            try {
                                // The wrapped connection lets the query result be unwrapped to a
                                // SpatialResultSet, so the geometry column can be read.
                                conn = SFSUtilities.wrapConnection(DatabaseManager.getConnection(this));
                                PreparedStatement preparedStatement = conn.prepareStatement("SELECT * FROM BUS_LINES WHERE id = ?");
                                preparedStatement.setDouble(1, node.getFullId());
                                SpatialResultSet resultSet = preparedStatement.executeQuery().unwrap(SpatialResultSet.class);
                                if (resultSet.next()) {
                                    Geometry geometry = resultSet.getGeometry("geometry");
                                    // A matching row replaces the node with a BusLineElement that
                                    // carries the line geometry, so showPointItem below draws the
                                    // line.
                                    node = new BusLineElement(node.getId(), null, geometry, node.getDisplayName(), "", node.getIconName(), "", node.getDescription(), node.getTag());
                                }
                                resultSet.close();
                                preparedStatement.close();
                                conn.close();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                        // The node is shown whether or not the bus-line lookup found a row or
                        // failed.
                        getMapFragment().showPointItem(node);
                    }
                }
                break;
            case "CLOSE_SEARCH":
                resetMapState();
                break;
            case "CLOSE_NAVIGATOR":
                resetMapState();
                break;
            case "CLOSE_ROUTING":
                resetMapState();
                // CLOSE_ROUTING also stops location following and installs the routing touch
                // listener, which the other close actions do not.
                if (getMapFragment().getLocationTracker().isFollowing()) {
                    getMapFragment().getLocationTracker().stopFollowing();
                }
                getMapView().setOnTouchListener((view, event) -> onRoutingTouch(view, event));
                break;
            case "CLOSE_BOTTOM_SHEET":
                handleBackStack();
                break;
        }
    }

    /**
     * Removes the given fragment from the fragment manager but pops the top stack entry whatever
     * is passed, so callers pass the top fragment.
     */
    public void popFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(fragment);
        ft.commit();
        fragmentStack.pop();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // SHOW_USER_LAYER intents must carry extras; a missing player_id reads as 0. Every other
        // intent goes through handleIntent.
        if ("SHOW_USER_LAYER".equals(intent.getAction())) {
            getMapFragment().showUserLayer(intent.getExtras().getInt("player_id", 0));
        } else {
            handleIntent(intent);
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loads the application data when the layer list is missing or its first entry is null,
        // before super.onCreate starts the base activity. The null check on the list comes first,
        // so get(0) is never called on a null list.
        if (((NeshanApplication) getApplicationContext()).getLayers() == null
                || ((NeshanApplication) getApplicationContext()).getLayers().get(0) == null)
            ((NeshanApplication) getApplicationContext()).initData();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Releases what initViews registered: the connection receiver and, on API 21 and above,
        // the network callback. It also releases the LayerManager.
        super.onDestroy();
        if (connectionChangeReceiver != null) {
            unregisterReceiver(connectionChangeReceiver);
        }
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        }
        LayerManager.release();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The true argument asks the fragment manager to report lifecycle events of child
        // fragments as well.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new LifecycleCallbacks(), true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // MapActions is released on every stop, not only when the activity is destroyed.
        MapActions.release();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onActivityResult runs before onResume, so pending results set there are picked up here.
        // Each flag is cleared before its delayed task is posted, so a result is shown only once.
        scheduleJobs();

        if (hasPendingPoint) {
            hasPendingPoint = false;
            new Handler().postDelayed(() -> {
                showPendingPoint();
            }, 1000);
        }

        if (hasPendingPerson) {
            hasPendingPerson = false;
            new Handler().postDelayed(() -> {
                showPendingPerson();
            }, 1000);
        }

        // sensorManager and shakeDetector come from initSensors in onInitComplete. onPause
        // unregisters the listener again.
        sensorManager.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_UI);

        // The notification marker is shown only while MessageStore reports unread messages.
        notificationView.setVisibility(new MessageStore(this).getUnreadCount() > 0
                ? View.VISIBLE
                : View.GONE);

        updateRoutingButtons();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the two services that scheduleJobs started, and stops shake detection while the
        // activity is in the background.
        stopService(new Intent(this, JobSendingService.class));
        stopService(new Intent(this, PackHandlerService.class));
        sensorManager.unregisterListener(shakeDetector);
    }

    public final void initSensors() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shakeDetector = new ShakeDetector();
        // The shake count is handed to onShakeDetected as its level.
        shakeDetector.setOnShakeListener(count -> onShakeDetected(count));
    }

    /**
     * A null location is sent as 0 for both srx and sry rather than being left out.
     */
    public void showBusLine(long lineId, String lineName, MapPos location) {
        if (!transitioning) {
            transitioning = true;
            Bundle extras = new Bundle();
            extras.putString("BST", "showBusLineDetail");
            extras.putLong("bid", lineId);
            extras.putString("ln", lineName);
            if (location != null) {
                extras.putDouble("srx", location.getX());
                extras.putDouble("sry", location.getY());
            } else {
                extras.putDouble("srx", 0);
                extras.putDouble("sry", 0);
            }
            Fragment findFragmentByTag = getSupportFragmentManager().findFragmentByTag("showBusLineDetail");
            if (findFragmentByTag == null) {
                pushFragment(new FloatBottomSheetFragment(), extras, "showBusLineDetail");
            } else {
                ((FloatBottomSheetFragment) findFragmentByTag).showDetailByType(extras);
            }
        }
    }


    public void showBusStation(int stationId) {
        if (!transitioning) {
            transitioning = true;
            Bundle extras = new Bundle();
            extras.putString("BST", "showBusStationDetail");
            extras.putInt("sid", stationId);
            Fragment findFragmentByTag = getSupportFragmentManager().findFragmentByTag("showBusStationDetail");
            if (findFragmentByTag == null) {
                pushFragment(new FloatBottomSheetFragment(), extras, "showBusStationDetail");
            } else {
                ((FloatBottomSheetFragment) findFragmentByTag).showDetailByType(extras);
            }
        }
    }


    /**
     * location must be non-null, because its x and y are read into the bundle; the direction
     * travels as "title".
     */
    public void showCamera(int cameraId, String direction, MapPos location) {
        if (!transitioning) {
            transitioning = true;
            Bundle extras = new Bundle();
            extras.putString("BST", "showCameraDetail");

            extras.putString("title", direction);
            extras.putInt("cam_id", cameraId);
            extras.putDouble("x", location.getX());
            extras.putDouble("y", location.getY());

            Fragment findFragmentByTag = getSupportFragmentManager().findFragmentByTag("showCameraDetail");
            if (findFragmentByTag == null) {
                pushFragment(new FloatBottomSheetFragment(), extras, "showCameraDetail");
            } else {
                ((FloatBottomSheetFragment) findFragmentByTag).showDetailByType(extras);
            }
        }
    }


    /**
     * location must be non-null here as well; the icon id travels as an int under "icon".
     */
    public void showEvent(String eventName, String description, int iconId, MapPos location) {
        if (!transitioning) {
            transitioning = true;
            Bundle extras = new Bundle();
            extras.putString("BST", "showEventDetail");

            extras.putString("title", eventName);
            extras.putString("description", description);
            extras.putInt("icon", iconId);
            extras.putDouble("x", location.getX());
            extras.putDouble("y", location.getY());
            Fragment findFragmentByTag = getSupportFragmentManager().findFragmentByTag("showEventDetail");
            if (findFragmentByTag == null) {
                pushFragment(new FloatBottomSheetFragment(), extras, "showEventDetail");
            } else {
                ((FloatBottomSheetFragment) findFragmentByTag).showDetailByType(extras);
            }
        }
    }

    /**
     * Showing any fragment puts the screen back into overlay mode through resetMapOverlays.
     */
    public void showFragment(Fragment f) {
        if (f == null) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.show(f);
        ft.commit();
        resetMapOverlays();
    }


    /**
     * Lines for name, last name, father name and date are added only when the matching field is
     * non-empty, and block, row and plot are always added last. Like showPointDetail, an existing
     * sheet is reused only while a bottom sheet is on top.
     */
    public void showGrave(GraveInfo graveInfo) {
        if (!transitioning) {
            transitioning = true;
            ArrayList<String> details = new ArrayList<>();
            if (!TextUtils.isEmpty(graveInfo.getFirstName()))
                details.add(getResources().getString(R.string.first_name_info, graveInfo.getFirstName()));
            if (!TextUtils.isEmpty(graveInfo.getLastName()))
                details.add(getResources().getString(R.string.last_name_info, graveInfo.getLastName()));
            if (!TextUtils.isEmpty(graveInfo.getFatherName()))
                details.add(getResources().getString(R.string.father_name_info, graveInfo.getFatherName()));
            if (!TextUtils.isEmpty(graveInfo.getDafnDate()))
                details.add(getResources().getString(R.string.dafn_date_info, graveInfo.getDafnDate()));
            details.add(getResources().getString(R.string.block_row_plot_info, graveInfo.getBlock(), graveInfo.getRow(), graveInfo.getPlot()));

            Bundle extras = new Bundle();
            extras.putString("BST", "showGraveDetail");
            extras.putInt("point_id", graveInfo.getDeadId());
            extras.putString("title", graveInfo.getFullName());
            extras.putString("desc", graveInfo.getDafnDate());
            // The lat and lng values are stored as strings under "x" and "y", unlike the doubles
            // that the other detail methods send.
            extras.putString("x", graveInfo.getLat());
            extras.putString("y", graveInfo.getLng());
            extras.putString("type", "empty");
            extras.putStringArrayList("details", details);
            extras.putBoolean("showIcon", true);
            Fragment findFragmentByTag = getSupportFragmentManager().findFragmentByTag("showGraveDetail");
            if (findFragmentByTag != null && getTopFragment() instanceof FloatBottomSheetFragment) {
                ((FloatBottomSheetFragment) findFragmentByTag).showDetailByType(extras);
            } else {
                pushFragment(new FloatBottomSheetFragment(), extras, "showGraveDetail");
            }
        }
    }

    public void showLoading() {
        // Switched on by every pushFragment; hideLoading is public so the pushed fragment side can
        // turn it off.
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    public void searchByWord(String word) {
        // Searches around the map fragment's search center rather than the focus position, and
        // clears the stack first.
        replaceFragment(new NearbyFragment(), FragmentArgs.Builder.nearbyBundle(getMapFragment().getSearchCenter(), word, false), "searchByWord");
    }

    public void hideUpdateView() {
        findViewById(R.id.vUpdate).setVisibility(View.GONE);
    }

    /**
     * location must be non-null; all text fields go into the bundle as given, including null ones.
     */
    public void showCultureEvent(int id, MapPos location, String name, String description, String unit, String date, String link) {
        if (!transitioning) {
            transitioning = true;
            Bundle extras = new Bundle();
            extras.putString("BST", "showCultureEventDetail");
            extras.putInt("event_id", id);
            extras.putDouble("x", location.getX());
            extras.putDouble("y", location.getY());
            extras.putString("name", name);
            extras.putString("description", description);
            extras.putString("unit", unit);
            extras.putString("date", date);
            extras.putString("link", link);

            Fragment findFragmentByTag = getSupportFragmentManager().findFragmentByTag("showCultureEventDetail");
            if (findFragmentByTag == null) {
                pushFragment(new FloatBottomSheetFragment(), extras, "showCultureEventDetail");
            } else {
                ((FloatBottomSheetFragment) findFragmentByTag).showDetailByType(extras);
            }
        }
    }

    /**
     * Tagged "showMeasure", so a second measure call refreshes the open sheet with the new
     * position.
     */
    public void showMeasure(MapPos mapPos) {
        if (!transitioning) {
            transitioning = true;
            Bundle extras = new Bundle();
            extras.putString("BST", "showMeasure");
            extras.putDouble("x", mapPos.getX());
            extras.putDouble("y", mapPos.getY());
            Fragment findFragmentByTag = getSupportFragmentManager().findFragmentByTag("showMeasure");
            if (findFragmentByTag == null) {
                pushFragment(new FloatBottomSheetFragment(), extras, "showMeasure");
            } else {
                ((FloatBottomSheetFragment) findFragmentByTag).showDetailByType(extras);
            }
        }
    }

    /**
     * Only URIs whose "a" query parameter equals "message" do anything; they show a dialog titled
     * with "t" and filled with "c". data must be non-null, since getQueryParameter is called on
     * it.
     */
    public final void handleDeepLink(Uri data) {
        if ("message".equals(data.getQueryParameter("a"))) {
            String title = data.getQueryParameter("t");
            String content = data.getQueryParameter("c");
            Dialog dialog = new Dialog(this);
            Window window = dialog.getWindow();
            if (window != null) {
                // requestFeature must come before setContentView, because Android rejects window
                // features once content has been added.
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialog_message_without_button);
            TextView dialogTitle = dialog.findViewById(R.id.tvTitle);
            TextView dialogMessage = dialog.findViewById(R.id.tvContent);
            dialogTitle.setText(title);
            dialogMessage.setText(content);
            dialogTitle.setTypeface(FontManager.getInstance(getBaseContext()).getTypeface());
            dialogMessage.setTypeface(FontManager.getInstance(getBaseContext()).getTypeface());
            dialog.show();

        }
    }

    /**
     * Has no transitioning guard. A second "message" push clears the whole stack first, because
     * the tag is already in the fragment manager and this is not a bottom sheet.
     */
    public void showMessage(String text, String iconName, int color) {
        Bundle extras = new Bundle();
        extras.putString("message", text);
        extras.putString("iconName", iconName);
        extras.putInt("colorId", color);
        pushFragment(new FloatMessageFragment(), extras, "message");
    }

    /**
     * A stored version below 20016, including the default 0 on a first install, shows the
     * what's-new step and migrates through its callback. Otherwise the migration runs directly.
     * 20016 is then saved, so later runs take the direct path.
     */
    public final void checkAppVersion() {
        SharedPreferences sharedPreferences = getSharedPreferences("NESHAN", MODE_PRIVATE);
        int lastRunVersion = sharedPreferences.getInt("app_version", 0);
        if (lastRunVersion < 20016) {
            WhatsNewHelper.show(this, lastRunVersion, () -> migrateData());
        } else {
            AppUtils.migrate(MainActivity2.this);
        }
        sharedPreferences.edit().putInt("app_version", 20016).apply();
    }

    public void setRightDrawerFragment(RightDrawerFragment4 fragment) {
        this.rightDrawerFragment = fragment;
    }

    public void setMapFragment(FloatMapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every stacked fragment receives the result from bottom to top, whatever the result code.
        updateRoutingButtons();
        super.onActivityResult(requestCode, resultCode, data);
        for (int i = 0; i < fragmentStack.size(); i++) {
            fragmentStack.get(i).onActivityResult(requestCode, resultCode, data);
        }
        // Only RESULT_OK results are handled. Every stacked fragment has already received the
        // result above, from bottom to top.
        if (resultCode == RESULT_OK) {
            // Only RESULT_OK results reach this branch. Code 1 runs the version check again; code
            // 2 and code 5050 are handled in the last two branches.
            if (requestCode == 1) {
                checkAppVersion();
            } else if (requestCode != 2) {
                if (requestCode != 5050) {
                    if (requestCode == MapIntentHelper.SHOW_POINT_REQUEST) {
                        // The point is shown later from onResume; a missing pointId reads as 0.
                        hasPendingPoint = true;
                        pendingPointId = data.getExtras().getInt("pointId", 0);
                    } else if (requestCode == 8035) {
                        hasPendingPerson = true;
                        pendingPersonTitle = data.getExtras().getString("title");
                        pendingPersonId = data.getExtras().getInt("playerId");
                    } else if (requestCode == 5000) {
                        LayerItem currentLayer = getCurrentLayer();
                        // With overZoom at 0 or equal to maxZoom, or with over-zoom turned off,
                        // the range stops at maxZoom. For example, min 5, max 18 and a current
                        // zoom of 19 give the range 5..18 and a refocus at 18. With min 5, max 18,
                        // over 20 and the setting on, the range becomes 5..20.
                        if (currentLayer.overZoom == 0 || currentLayer.overZoom == currentLayer.maxZoom || !SettingsActivity.isOverZoomEnabled(this)) {
                            getMapView().getOptions().setZoomRange(new MapRange(currentLayer.minZoom, currentLayer.maxZoom));
                            if (getMapView().getZoom() > currentLayer.maxZoom) {
                                getMapView().focusOn(getMapView().getFocusPos(), currentLayer.maxZoom, 0.5f);
                            }
                        } else {
                            getMapView().getOptions().setZoomRange(new MapRange(currentLayer.minZoom, currentLayer.overZoom));
                        }
                    }
                } else {
                    // The extras hold longitude and latitude, built as x = lng and y = lat, then
                    // projected into map coordinates.
                    MapPos pos = MapView.projection.fromWgs84(new MapPos(data.getExtras().getDouble("lng"), data.getExtras().getDouble("lat")));
                    showRoadDetailAtPos(pos);
                }
            } else {
                // Code 2 loads the chosen layer and searches for nearby points around the returned
                // x and y, with both tasks running in parallel on the pool.
                new LayerLoadTask(data.getExtras().getInt("layer_id")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                new NearbyPointsTask(MainActivity2.this, new MapPos(data.getExtras().getDouble("x"), data.getExtras().getDouble("y"))).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }
    }

    public void setCurrentLayer(LayerItem currentLayer) {
        this.currentLayer = currentLayer;
    }

    @Override
    public void onBackPressed() {
        if (this.backDisabled) {
            return;
        }
        // Routing buttons are refreshed on every back press, even one that handleBackStack
        // consumes.
        updateRoutingButtons();
        if (!handleBackStack()) {
            // Once the stack is empty, an open right drawer closes first, then an open left
            // drawer, and only then does the exit prompt logic run.
            if (this.drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                this.drawerLayout.closeDrawer(Gravity.RIGHT);
                return;
            } else if (this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                this.drawerLayout.closeDrawer(Gravity.LEFT);
                return;
            } else {
                // A second back press within 2.5 seconds exits the app
                long currentTime = System.currentTimeMillis();
                if (currentTime - this.lastBackPressTime <= 2500) {
                    SharedPreferences preferences = getSharedPreferences("NESHAN", MODE_PRIVATE);
                    // The stored count starts at 1 and is raised on each confirmed exit. The share
                    // screen appears when the value read is a multiple of 10, so it shows on the
                    // tenth confirmed exit and every tenth after that, unless the user has opted
                    // out.
                    int exitCount = preferences.getInt("exitcount", 1);
                    boolean dontShowAgain = preferences.getBoolean("shareActivity_dont_show", false);
                    preferences.edit().putInt("exitcount", exitCount + 1).apply();

                    if (exitCount % 10 == 0 && !dontShowAgain) {
                        Intent intent = new Intent(MainActivity2.this, ShareAppActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    if (this.exitToast != null) {
                        this.exitToast.cancel();
                    }
                    // The exit toast is cancelled first, so it does not stay on screen after the
                    // activity finishes.
                    finish();
                    super.onBackPressed();
                    return;
                }
                // A first press, or one more than 2500 ms after the last, only records the time
                // and shows the exit toast.
                this.lastBackPressTime = currentTime;
                this.exitToast = Toast.makeText(this, R.string.exit_message, Toast.LENGTH_SHORT);
                this.exitToast.show();
            }
        }
    }

    public static boolean hasStarted = false;


    /**
     * Looks up the layer's table and type and, when the layer manager already holds that table,
     * shows it through the map fragment twice, once with false and once with true. Every error,
     * including a missing row, is printed and the layer is left unchanged.
     */
    public class LayerLoadTask extends AsyncTask<Void, Void, Void> {
        public int layerId;

        public LayerLoadTask(int layerId) {
            this.layerId = layerId;
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                PreparedStatement statement = DatabaseManager.getConnection(MainActivity2.this).prepareStatement("SELECT `table`,type FROM layers WHERE id=?");
                statement.setInt(1, this.layerId);

                ResultSet rs = statement.executeQuery();

                if (rs.next()) {
                    String table = rs.getString(1);
                    GeoType type;
                    try {
                        String layerType = rs.getString(2).toLowerCase();
                        // Any type containing "point" maps to Point, "polygon" and "line" must
                        // match exactly, and anything else maps to Custom. For example, "LINE"
                        // lowercases to "line" and maps to Line.
                        if (layerType.contains("point")) {
                            type = GeoType.Point;
                        } else if (layerType.equals("polygon")) {
                            type = GeoType.Polygon;
                        } else if (layerType.equals("line")) {
                            type = GeoType.Line;
                        } else {
                            type = GeoType.Custom;
                        }
                    } catch (NullPointerException e) {
                        type = GeoType.Point;
                    }
                    if (table != null) {
                        GeoItemRequest request = new GeoItemRequest(rs.getString("table"), type, null, this.layerId, false);
                        if (LayerManager.getInstance(MainActivity2.this).getLayers().contains(request.getTable())) {
                            getMapFragment().showMapItem(request, false);
                            getMapFragment().showMapItem(request, true);
                        }
                    }

                }
                rs.close();
                statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }


    /**
     * Finds point ids near a position on a pool thread. On the UI thread, it offers a snackbar
     * that opens point submission for those ids.
     */
    public class NearbyPointsTask extends AsyncTask<Void, Void, ArrayList<Integer>> {

        public MainActivity2 activity;
        public MapPos position;

        public NearbyPointsTask(MainActivity2 activity, MapPos position) {
            this.activity = activity;
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public ArrayList<Integer> doInBackground(Void... params) {
            return PointIdFinder.find(this.activity, this.position);
        }

        @Override
        public void onPostExecute(ArrayList<Integer> integers) {
            super.onPostExecute(integers);
            // Three or more ids are needed, and the stack must be empty, so the notice never
            // covers an open overlay.
            if (integers.size() <= 2) {
                return;
            }
            if (fragmentStack.size() != 0) {
                return;
            }
            String msg;
            // Above 50 ids a fixed message is shown; otherwise the count is put in front of the
            // text. For example, 12 ids give a message starting with 12.
            if (integers.size() > 50) {
                msg = "بیش از ۵۰ مکان در اطراف شما نیاز به ارزیابی دارد";
            } else {
                msg = integers.size() + " مکان در اطراف شما نیاز به ارزیابی دارد";
            }
            showSnackbar(msg, "نمایش", () -> openPointList(integers));
        }

        private void openPointList(ArrayList<Integer> integers) {
            MapIntentHelper.openPointSubmission(MainActivity2.this, integers);
        }
    }


    /**
     * Checks a downloaded update recorded in the "UPDATE" preferences and, when it is ready, shows
     * the vUpdate banner that opens the installer.
     */
    public class UpdateCheckTask extends AsyncTask<Void, Boolean, Void> {

        public File apkFile;


        @Override
        public Void doInBackground(Void... voids) {
            int TARGET_APK_VERSION_CODE = 20016;
            SharedPreferences pref = getSharedPreferences("UPDATE", MODE_PRIVATE);
            // The stored target must equal the built-in version code or be -1, the stored version
            // must be higher, and the stored path must be non-empty and point to an existing file.
            if (pref.getInt("target", 0) == TARGET_APK_VERSION_CODE || pref.getInt("target", 0) == -1) {
                if (pref.getInt("version", 0) > TARGET_APK_VERSION_CODE) {
                    if (StringUtils.isNotEmpty(pref.getString("address", null))) {
                        String filePath = pref.getString("address", null);
                        if (StringUtils.isNotEmpty(filePath)) {
                            apkFile = new File(filePath);
                            if (apkFile.exists()) {
                                // publishProgress may be called from any thread; onProgressUpdate
                                // then runs on the UI thread, where the banner is changed.
                                runOnUiThread(this::notifyUpdateReady);
                            }
                        }
                    }
                }
            }
            return null;
        }

        private void notifyUpdateReady() {
            publishProgress(true);
        }

        private void installUpdate(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The content URI comes from a FileProvider whose authority is the package name plus
            // ".provider". The read grant lets the package installer open the file.
            Uri data = FileProvider.getUriForFile(MainActivity2.this, MainActivity2.this.getApplicationContext().getPackageName() + ".provider", apkFile);
            intent.setDataAndType(data, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }

        @Override
        public void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            // Only a true value shows the banner. It sets the app-name headline and the action
            // label, and a click installs the update.
            if (values[0] == true) {
                View update = findViewById(R.id.vUpdate);
                TextView tv1 = findViewById(R.id.tv1);
                TextView tv2 = findViewById(R.id.tv2);

                tv1.setText(getString(R.string.app_name) + " جدید رسید!");
                tv2.setText("بروزرسانی");
                update.setVisibility(View.VISIBLE);
                update.setOnClickListener(this::installUpdate);
            }
        }

    }


}
