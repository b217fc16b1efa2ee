// Plain-Java stand-in for the native map SDK class com.carto.utils.Log.
package com.carto.utils;

/** The SDK's log switches and messages, written to Android's log under the tag. */
public class Log {
    private static volatile String tag = "carto-mobile-sdk";
    private static volatile boolean showDebug = false;
    private static volatile boolean showInfo = true;
    private static volatile boolean showWarn = true;
    private static volatile boolean showError = true;

    private Log() {
    }

    public static String getTag() {
        return tag;
    }

    public static void setTag(String tag) {
        Log.tag = tag;
    }

    public static void setShowDebug(boolean show) {
        showDebug = show;
    }

    public static void setShowInfo(boolean show) {
        showInfo = show;
    }

    public static void setShowWarn(boolean show) {
        showWarn = show;
    }

    public static void setShowError(boolean show) {
        showError = show;
    }

    public static void debug(String message) {
        if (showDebug) android.util.Log.d(tag, message);
    }

    public static void info(String message) {
        if (showInfo) android.util.Log.i(tag, message);
    }

    public static void warn(String message) {
        if (showWarn) android.util.Log.w(tag, message);
    }

    public static void error(String message) {
        if (showError) android.util.Log.e(tag, message);
    }
}
