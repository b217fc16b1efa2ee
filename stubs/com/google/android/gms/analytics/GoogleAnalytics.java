// Plain stand-in for Google's analytics service (com.google.android.gms.analytics.GoogleAnalytics): its classes are not
// served by Maven Central. It hands out trackers that keep their settings and send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
