/*
 * Stand-in for Google's analytics SDK (com.google.android.gms.analytics), whose classes are not
 * served: it makes the trackers and keeps them, so a run or a test can read what they were sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private final List<Tracker> mTrackers = new CopyOnWriteArrayList<>();

    /**
     * This stub ignores the context, which Google's SDK uses to set itself up.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        mTrackers.add(tracker);
        return tracker;
    }

    public List<Tracker> getTrackers() {
        return mTrackers;
    }
}
