package app.core.main.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtils {

    /** value rounded half up to the given number of decimal places. */
    public static double round(double value, int places) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return value;
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}
