// Plain stand-in for Google's analytics tracker (com.google.android.gms.analytics.Tracker): keeps its settings, sends
// nothing.
package com.google.android.gms.analytics;

public class Tracker {

    public final String trackingId;
    public boolean exceptionReporting;
    public boolean advertisingIdCollection;
    public String clientId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Only stores the flag; Google's tracker installs a crash-reporting uncaught-exception
     * handler.
     */
    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        advertisingIdCollection = enable;
    }
}
