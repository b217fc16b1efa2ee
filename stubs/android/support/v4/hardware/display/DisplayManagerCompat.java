// Stand-in for the old Android support library's DisplayManagerCompat, which ACRA 4.9.2 calls: the support library is
// not served by Maven Central, so this hands on to androidx's DisplayManagerCompat.
package android.support.v4.hardware.display;

import android.content.Context;
import android.view.Display;

public class DisplayManagerCompat {

    private final androidx.core.hardware.display.DisplayManagerCompat manager;

    private DisplayManagerCompat(Context context) {
        manager = androidx.core.hardware.display.DisplayManagerCompat.getInstance(context);
    }

    public static DisplayManagerCompat getInstance(Context context) {
        return new DisplayManagerCompat(context);
    }

    public Display[] getDisplays() {
        return manager.getDisplays();
    }
}
