package mobile.maps.app.helper;

import android.content.Context;

import java.io.File;

/**
 * Offline map data lives in the "offline" folder of the app's files; it counts as available when
 * that folder holds at least one file.
 */
public class OfflineHelper {

    public static boolean isAvailable(Context context) {
        String[] files = new File(context.getFilesDir(), "offline").list();
        return files != null && files.length > 0;
    }
}
