package app.rightmenu;

import android.content.Context;
import android.os.Build;

/** The app's add-on apps (plugins), found by package name. */
public class PluginHelper {

    /** The spoken-guidance plugin for the navigator (its page in the plugin list is 15963). */
    public static final String VOICE_PLUGIN = "org.zenvevex.navigator.voice";

    /** The plugin runs on this device (the voice plugin needs Android 5 or later). */
    public static boolean isAvailable(Context context, String plugin) {
        return VOICE_PLUGIN.equals(plugin) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isInstalled(Context context, String plugin) {
        return context != null && AppUtils.isPackageInstalled(context, plugin);
    }
}
