// Plain-Java stand-in for the native map SDK class com.carto.utils.AssetUtils.
package com.carto.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.carto.core.UnsignedCharVector;

import java.io.IOException;
import java.io.InputStream;

/** Reads files from the app's assets. The assets are those of the context of the first map view. */
public class AssetUtils {
    private static volatile AssetManager assets;

    private AssetUtils() {
    }

    /** Called by com.carto.ui.MapView when made: gives access to the app's assets. */
    public static void setContext(Context context) {
        if (assets == null && context != null) assets = context.getApplicationContext() != null
                ? context.getApplicationContext().getAssets() : context.getAssets();
    }

    /** The bytes of the asset, or null when it cannot be read (or no map view was made yet). */
    public static UnsignedCharVector loadBytes(String path) {
        AssetManager am = assets;
        if (am == null) {
            Log.error("AssetUtils: no assets known yet, cannot load " + path);
            return null;
        }
        try (InputStream in = am.open(path)) {
            UnsignedCharVector data = new UnsignedCharVector();
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                for (int i = 0; i < n; i++) data.add((short) (buffer[i] & 0xff));
            }
            return data;
        } catch (IOException e) {
            Log.error("AssetUtils: cannot load " + path + ": " + e);
            return null;
        }
    }
}
