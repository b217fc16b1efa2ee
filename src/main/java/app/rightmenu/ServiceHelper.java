/*
 * Checks and stops the background MapService; both operations get the class from getServiceClass,
 * so the service class is named in one place.
 */
package app.rightmenu;

import android.content.Context;
import android.content.Intent;

import app.map.main.service.background.core.MapService;

public class ServiceHelper {
    public static Class<?> getServiceClass() {
        return MapService.class;
    }

    public static boolean isServiceRunning(Context context) {
        return AppUtils.isServiceRunning(context, getServiceClass());
    }

    public static void stopService(Context context) {
        Intent serviceIntent = new Intent(context, getServiceClass());
        context.stopService(serviceIntent);
    }
}
