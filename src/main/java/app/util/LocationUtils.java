package app.util;

import android.content.Context;
import android.location.LocationManager;

public class LocationUtils {

    /** High accuracy location mode: both the GPS and the network providers are on. */
    public static boolean isHighAccuracy(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        try {
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
