package mobile.maps.app.helper;

import android.content.Context;

/**
 * State of the downloaded data pack. The pack is ready once its download has finished, which is
 * recorded as "pack_finished" in the app's main preferences.
 */
public class PackManager {
    private static PackManager instance;

    private final Context context;

    private PackManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PackManager getInstance(Context context) {
        if (instance == null) {
            instance = new PackManager(context);
        }
        return instance;
    }

    public boolean isReady() {
        return context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getBoolean("pack_finished", false);
    }
}
