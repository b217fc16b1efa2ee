package app.rightmenu;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.services.PingService;

import app.network.api.ApiClient;
import mobile.maps.app.common.PrefKey;
import mobile.maps.app.util.PrefsManager;

/**
 * App-wide helpers: connectivity, location settings, device and account values kept in the
 * General settings group, sharing, clipboard and small dialogs.
 */
public class AppUtils {

    /** Default port of the app server; the system property app.server.port overrides it. */
    private static final int DEFAULT_SERVER_PORT = 8765;

    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_MIGRATED_VERSION = "migrated_version";
    private static final String KEY_BOOT_ENABLED = "boot_enabled";
    private static final String KEY_PUSH_TOKEN = "push_token";
    private static final String KEY_PUSH_TOKEN_SENT = "push_token_sent";

    // ---- server and device values ----

    /**
     * The app server's base URL, ending in "/": the General setting "base_url" when set, else the
     * local server at http://localhost:PORT/ with PORT from the system property app.server.port
     * (8765 when unset).
     */
    public static String getBaseUrl(Context context) {
        String url = PrefsManager.getInstance(context).getString(PrefKey.General, KEY_BASE_URL, null);
        if (url == null || url.trim().isEmpty()) {
            url = "http://localhost:" + System.getProperty("app.server.port", String.valueOf(DEFAULT_SERVER_PORT)) + "/";
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /** A random id made once per installation. */
    public static synchronized String getUuid(Context context) {
        PrefsManager prefs = PrefsManager.getInstance(context);
        String uuid = prefs.getString(PrefKey.General, KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.putString(PrefKey.General, KEY_UUID, uuid);
        }
        return uuid;
    }

    /** The signed-in user's access token (General setting "access_token"), "" when signed out. */
    public static String getAccessToken(Context context) {
        return PrefsManager.getInstance(context).getString(PrefKey.General, KEY_ACCESS_TOKEN, "");
    }

    public static String getToken(Context context) {
        return getAccessToken(context);
    }

    /** "versionName (versionCode); Android release; manufacturer model". */
    public static String getClientInfo(Context context) {
        String version = "?";
        long code = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
            code = info.versionCode;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return version + " (" + code + "); Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** Makes the per-installation values (the device id) at application start. */
    public static void initialize(Application application) {
        getUuid(application);
    }

    /**
     * Applies the language setting (General "language", a language tag; unset = the system's) to
     * the app's resources; with recreate, an activity context is recreated to show it.
     */
    public static void applyPreferences(Context context, boolean recreate) {
        String language = PrefsManager.getInstance(context).getString(PrefKey.General, KEY_LANGUAGE, null);
        if (language == null || language.isEmpty()) return;
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        Locale locale = Locale.forLanguageTag(language);
        if (locale.equals(configuration.getLocales().get(0))) return;
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        if (recreate && context instanceof Activity) {
            ((Activity) context).recreate();
        }
    }

    /**
     * Once per app version: drops the icon images cached from the previous version's assets (the
     * search list keeps them under cacheDir/icons).
     */
    public static void migrate(Activity activity) {
        PrefsManager prefs = PrefsManager.getInstance(activity);
        long versionCode;
        try {
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        String done = prefs.getString(PrefKey.General, KEY_MIGRATED_VERSION, null);
        if (String.valueOf(versionCode).equals(done)) return;
        deleteTree(new File(activity.getCacheDir(), "icons"));
        prefs.putString(PrefKey.General, KEY_MIGRATED_VERSION, String.valueOf(versionCode));
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }

    /** Records whether the boot broadcast has been received (General "boot_enabled"). */
    public static void setBootEnabled(Context context, boolean enabled) {
        PrefsManager.getInstance(context).putBoolean(PrefKey.General, KEY_BOOT_ENABLED, enabled);
    }

    /** Keeps the push token and registers it with the app server. */
    public static void saveFcmToken(Context context, String token) {
        PrefsManager prefs = PrefsManager.getInstance(context);
        prefs.putString(PrefKey.General, KEY_PUSH_TOKEN, token);
        prefs.putBoolean(PrefKey.General, KEY_PUSH_TOKEN_SENT, false);
        sendPendingJobs(context);
    }

    /** Sends what is still waiting for the server: the push token, when not yet registered. */
    public static void sendPendingJobs(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        PrefsManager prefs = PrefsManager.getInstance(app);
        String token = prefs.getString(PrefKey.General, KEY_PUSH_TOKEN, null);
        if (token == null || prefs.getBoolean(PrefKey.General, KEY_PUSH_TOKEN_SENT, false) || !isConnected(app)) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "registerPushToken");
        params.put("resName", "res");
        params.put("uuid", getUuid(app));
        params.put("token", token);
        ApiClient.send(params,
                response -> {
                    if (token.equals(prefs.getString(PrefKey.General, KEY_PUSH_TOKEN, null))) {
                        prefs.putBoolean(PrefKey.General, KEY_PUSH_TOKEN_SENT, true);
                    }
                },
                Throwable::printStackTrace);
    }

    // ---- connectivity ----

    /** None without a context (a detached fragment's), so the helpers then report no network. */
    private static ConnectivityManager connectivity(Context context) {
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = connectivity(context);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** The device has a connected network. */
    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return isConnected(context);
    }

    /** No usable network: none at all, or the active one is blocked for this app. */
    public static boolean isNetworkBlocked(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info == null || info.getDetailedState() == NetworkInfo.DetailedState.BLOCKED;
    }

    /** A connected network that is not blocked, so the app server can be asked. */
    public static boolean isOnline(Context context) {
        return isConnected(context) && !isNetworkBlocked(context);
    }

    /**
     * The active network offers internet access (validated when the system reports capabilities;
     * otherwise a connected network counts).
     */
    public static boolean isReachable(Context context) {
        ConnectivityManager cm = connectivity(context);
        if (cm == null) return false;
        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = network != null ? cm.getNetworkCapabilities(network) : null;
        if (capabilities == null) return isConnected(context);
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** Asks the ping service to check the app server now. */
    public static void startPing(Context context) {
        PingService.start(context);
    }

    public static void openNetworkSettings(Activity activity) {
        startSafely(activity, new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    /** Tells the user the app server cannot be reached and offers the network settings. */
    public static void showNoInternet(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setMessage(R.string.server_access_error)
                .setPositiveButton(android.R.string.ok, (d, w) -> openNetworkSettings(activity))
                .setNegativeButton(android.R.string.cancel, (d, w) -> d.dismiss())
                .show();
    }

    // ---- location ----

    public static boolean hasLocationPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** The app may use the device position (location permission granted). */
    public static boolean isGpsEnabled(Context context) {
        return hasLocationPermission(context);
    }

    /** A location provider (GPS or network) is switched on. */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        try {
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Opens the location settings when location is switched off. */
    public static void requestLocationService(Activity activity) {
        if (!isLocationEnabled(activity)) {
            startSafely(activity, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    public static void enableGps(Activity activity) {
        requestLocationService(activity);
    }

    // ---- packages, services, app ----

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return isPackageInstalled(context, packageName);
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** Starts the app again from its launcher activity in a fresh task. */
    public static void restartApp(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent == null) {
            activity.recreate();
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** Ends a previous run's background-navigation state before the navigator starts again. */
    public static void clearNavigation(Context context) {
        PrefsManager.getInstance(context).putBoolean(PrefKey.Navigator, "navigatorRunInBackground", false);
    }

    // ---- sharing and messages ----

    public static void shareText(Context context, String text, String title) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, title);
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startSafely(context, chooser);
    }

    /** Shares the app's name with its store page. */
    public static void shareApp(Context context) {
        String text = context.getString(R.string.app_name) + "\nhttps://cafebazaar.ir/app/" + context.getPackageName();
        shareText(context, text, context.getString(R.string.app_name));
    }

    public static void copyToClipboard(Context context, String text, String label) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        Toast.makeText(context, label + " کپی شد", Toast.LENGTH_SHORT).show();
    }

    public static void copyText(Context context, String text, String label) {
        copyToClipboard(context, text, label);
    }

    public static void showAlert(Activity activity, String message) {
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (d, w) -> d.dismiss())
                .show();
    }

    /**
     * Opens speech input with prompt; the recognised text comes back to the activity (and the
     * fragments it forwards results to) with requestCode. Without a recogniser the prompt is
     * shown as a toast.
     */
    public static void startSpeechInput(Activity activity, String prompt, int requestCode) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR");
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, prompt, Toast.LENGTH_SHORT).show();
        }
    }

    private static void startSafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
