/*
 * Stand-in for Google's analytics SDK (com.google.android.gms.analytics), whose classes are not
 * served: it logs and keeps each hit it is sent, with its tracking id and screen name.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

public class Tracker {
    private final String mTrackingId;
    private String mScreenName;
    private final List<Map<String, String>> mHits = new CopyOnWriteArrayList<>();

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /**
     * Here hits are only logged and kept in memory, whereas Google's tracker dispatches them to
     * Analytics servers.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", mTrackingId);
        if (mScreenName != null) {
            hit.put("&cd", mScreenName);
        }
        Timber.d("Google Analytics hit: %s", hit);
        mHits.add(hit);
    }

    public String getTrackingId() {
        return mTrackingId;
    }

    public List<Map<String, String>> getHits() {
        return mHits;
    }
}
