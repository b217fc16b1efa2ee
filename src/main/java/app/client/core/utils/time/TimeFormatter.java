package app.client.core.utils.time;

import android.text.format.DateUtils;

/**
 * A past time as a relative phrase in the device language ("5 minutes ago", "yesterday", ...).
 */
public class TimeFormatter {

    private final long timeMs;

    public TimeFormatter(long timeMs) {
        this.timeMs = timeMs;
    }

    public String format() {
        return DateUtils.getRelativeTimeSpanString(timeMs, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
