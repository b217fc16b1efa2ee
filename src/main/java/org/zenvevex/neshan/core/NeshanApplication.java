/*
 * Sets up the app process: it loads the native map library, configures crash reporting, logging
 * and analytics in onCreate, and holds the shared layer and right-menu lists. initData fills both
 * lists from bundled JSON resources. It then starts a background thread that fetches dynamic
 * layers from the server, or reads the last saved copy when offline, and merges them into the
 * menu. The merge runs in a block synchronized on the application, the same monitor that initData
 * and getMenuItems use, so readers get a consistent snapshot. findLayer and findMap look items up
 * by key and fall back to the first entry.
 */
package org.zenvevex.neshan.core;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.carto.utils.Log;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

import app.main.common.general.AppLifecycleCallbacks;
import app.rightmenu.AppUtils;
import app.main.common.data.PrefCategory;
import app.network.api.ApiClient;
import app.main.common.data.config.ServerConfig;
import app.main.common.utils.MapHelper;
import app.main.common.utils.PreferenceStore;
import app.main.common.utils.CommonUtils;
import app.main.common.model.layer.DynamicLayer;
import app.main.common.model.layer.DynamicLayerChild;
import app.main.common.model.layer.DynamicLayersResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.model.core.LayerItem;
import org.zenvevex.neshan.model.core.LayerMapItem;
import org.zenvevex.neshan.model.core.RightMenuItem;
import org.zenvevex.neshan.model.core.RightMenuItemType;
import org.zenvevex.neshan.odmatrix.ODLocationService;

@ReportsCrashes(
        formUri = "http://crash-reports.example/report.php",
        mode = ReportingInteractionMode.DIALOG,
        resToastText = R.string.crash_toast_text,
        resDialogText = R.string.crash_dialog_text,
        resDialogTitle = R.string.crash_dialog_title,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogOkToast = R.string.crash_dialog_ok_toast,
        resDialogIcon = android.R.drawable.ic_dialog_info
)
public class NeshanApplication extends MultiDexApplication {
    public static final Object lock = new Object();
    static {
        // Runs when the class loads, so the native map code is available before any map view is
        // made.
        System.loadLibrary("carto_mobile_sdk");
    }

    public List<LayerItem> layers;
    public List<RightMenuItem> menuItems;

    /**
     * Turns one server layer into a menu entry and appends it to menuItems; callers must hold the
     * application's monitor, as parseDynamicLayers does. A merged layer becomes a single toggle,
     * and any other layer becomes an expander whose children each become a toggle.
     */
    public final void addLayerToMenu(DynamicLayer dLayer) {
        RightMenuItem menuItem = new RightMenuItem();
        menuItem.key = dLayer.getKey();
        menuItem.name = dLayer.getTitle();
        menuItem.icon = dLayer.getIcon();
        menuItem.position = dLayer.getOrder();
        if (dLayer.isMerged()) {
            menuItem.type = RightMenuItemType.manual;
            menuItem.tag = dLayer.getTag() + "_merged";
            menuItem.id = dLayer.getCategoryId();
            menuItem.active = dLayer.isActive();
        } else {
            menuItem.type = RightMenuItemType.expander;
            menuItem.child = new ArrayList<>();

            // An expander layer with no children adds nothing, so after parseDynamicLayers removes
            // its old entry the layer drops out of the menu.
            if (dLayer.getLayers() == null || dLayer.getLayers().size() == 0)
                return;

            int index = 1;
            for (DynamicLayerChild child : dLayer.getLayers()) {
                RightMenuItem childItem = new RightMenuItem();
                // Child keys join the parent key and the child id, and positions count from 1: a
                // layer "bus" with children 7 and 9 yields "bus_7" at position 1 and "bus_9" at
                // position 2.
                childItem.key = dLayer.getKey() + "_" + child.getId();
                childItem.name = child.getTitle();
                childItem.icon = child.getIcon() == null ? "" : child.getIcon();
                childItem.type = RightMenuItemType.manual;
                childItem.tag = dLayer.getTag();
                childItem.id = child.getId();
                childItem.position = index;
                childItem.geometry_type = child.getType();
                childItem.active = dLayer.isActive();
                menuItem.child.add(childItem);
                ++index;
            }

        }
        menuItems.add(menuItem);
    }

    public LayerItem findLayer(String key) {
        if (CommonUtils.isNotEmpty(key)) {
            for (LayerItem layer : layers) {
                if (layer.key.equals(key)) {
                    return layer;
                }
            }
        }
        // No match, or an empty key, returns the first layer; an empty list throws
        // IndexOutOfBoundsException.
        return layers.get(0); // default
    }

    public List<LayerItem> getLayers() {
        return layers;
    }

    public LayerMapItem findMap(String key) {
        for (LayerItem layer : layers) {
            for (LayerMapItem map : layer.maps) {
                if (map.key.equals(key)) {
                    return map;
                }
            }
        }
        // Falls back to the first map of the first layer when no map in any layer has the key.
        return layers.get(0).maps.get(0); // default
    }

    /** A copy taken under the lock that parseDynamicLayers holds while it changes the list. */
    public synchronized List<RightMenuItem> getMenuItems() {
        return menuItems == null ? null : new ArrayList<>(menuItems);
    }

    public synchronized Tracker getTracker() {
        String trackingId = "";
        if (CommonUtils.isNotEmpty(trackingId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            return analytics.newTracker(trackingId);
        } else {
            return null;
        }
    }

    /**
     * Holding the monitor here makes the fetch thread's merge wait until this method returns, and
     * menuItems is assigned before the thread starts, so the merge never sees null. Copying into a
     * new ArrayList gives parseDynamicLayers a list whose iterator can remove entries.
     */
    public synchronized void initData() {
        registerActivityLifecycleCallbacks(new AppLifecycleCallbacks());

        String layerJson = CommonUtils.readRawResource(this, R.raw.layer);
        layers = LayerItem.parsJsonArray(layerJson);

        String menu = CommonUtils.readRawResource(this, R.raw.menu);
        menuItems = new ArrayList<>(RightMenuItem.parsJsonArray(menu));

        new Thread(this::fetchDynamicLayers).start();

        MapHelper.setLayers(layers);
    }

    /**
     * Runs off the main thread because call.execute blocks. With no network, a missing cache value
     * is passed on as null, which parseDynamicLayers treats as a failed parse.
     */
    public void fetchDynamicLayers() {
        // Offline: fall back to the last saved dynamic layers
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            String dynamicLayersJson = PreferenceStore.getInstance(getApplicationContext()).getString(PrefCategory.General, "MENU_DYNAMIC_LAYERS", null);
            parseDynamicLayers(dynamicLayersJson);
        } else {
            try {
                Call<ResponseBody> call = ApiClient.getInstance().getLayersCall();
                Response<ResponseBody> response = call.execute();
                // Retrofit leaves body null for unsuccessful HTTP codes, so error responses are
                // ignored; an IOException is only printed, and the menu keeps its bundled items.
                if (response.body() != null) {
                    String responseStr = response.body().string();
                    parseDynamicLayers(responseStr);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final void parseDynamicLayers(String responseStr) {
        DynamicLayersResponse res = null;
        List<DynamicLayer> dynamicLayers = null;
        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            // Any parse failure leaves dynamicLayers null, including a response missing data or a
            // null string, since Gson returns null for null input and res.getData() then throws
            // inside this try.
            res = gson.fromJson(responseStr, DynamicLayersResponse.class);
            dynamicLayers = res.getData().getDynamic_layers();

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (dynamicLayers == null)
            return;

        // Saved only after a successful parse, so a bad response never overwrites the last good
        // copy used offline.
        PreferenceStore.getInstance(getApplicationContext()).putString(PrefCategory.General, "MENU_DYNAMIC_LAYERS", responseStr);

        // Update menu items. getMenuItems copies the list under the same lock, so a reader on the
        // UI thread never sees it half changed.
        synchronized (this) {
            for (DynamicLayer dLayer : dynamicLayers) {
                // Removes every entry with this key before adding the new one, so repeated fetches
                // replace items instead of duplicating them.
                Iterator<RightMenuItem> iterator = this.menuItems.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().key.equals(dLayer.getKey())) {
                        iterator.remove();
                    }
                }
                addLayerToMenu(dLayer);
            }
        }
    }

    @Override
    public void onCreate() {
        // Installed before super.onCreate so that classes in secondary dex files can load during
        // the rest of startup.
        MultiDex.install(this);
        super.onCreate();

        ServerConfig.baseUrl = AppUtils.getBaseUrl(this);

        // Turns off the map SDK's debug, info, error and warning output under one tag.
        Log.setTag("ris");
        Log.setShowDebug(false);
        Log.setShowInfo(false);
        Log.setShowError(false);
        Log.setShowWarn(false);

        ACRA.init(this);

        AppUtils.applyPreferences(this, false);
        ODLocationService.onDeviceBoot(this);
        AppUtils.initialize(this);
        Tracker tracker = getTracker();
        // getTracker returns null when its tracking id is empty, and analytics setup is skipped
        // then.
        if (tracker != null) {
            tracker.enableExceptionReporting(true);
            tracker.setClientId(AppUtils.getClientInfo(this));
            tracker.enableAdvertisingIdCollection(true);
        }
    }
}
