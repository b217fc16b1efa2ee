/*
 * Packs snapped and GPS map coordinates, a speed and a degree into a new Bundle under fixed string
 * keys, so a reader can fetch them by the same keys.
 */
package app.map.args;

import android.os.Bundle;

public class MapStateBundle {

    public static Bundle create(double snappedMapPosX,
                                double snappedMapPosY,
                                double gpsMapPosX,
                                double gpsMapPosY,
                                int speed,
                                float degree) {

        Bundle bundle = new Bundle();
        bundle.putDouble("SNAPPED_MAP_POS_X", snappedMapPosX);
        bundle.putDouble("SNAPPED_MAP_POS_Y", snappedMapPosY);
        bundle.putDouble("GPS_MAP_POS_X", gpsMapPosX);
        bundle.putDouble("GPS_MAP_POS_Y", gpsMapPosY);
        // Speed is stored as an int and degree as a float, so readers must use getInt and getFloat
        // for these keys.
        bundle.putInt("SPEED", speed);
        bundle.putFloat("DEGREE", degree);
        return bundle;
    }
}
