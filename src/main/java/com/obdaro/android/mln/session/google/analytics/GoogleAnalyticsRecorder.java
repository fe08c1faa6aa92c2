/*
 * Creates one Google Analytics Tracker lazily, on attach or on session start, and turns each
 * recognized event into hits. Events with the screen shape set the tracker's screen name and send
 * a screen view; events with the event shape send an event hit. The isAdmin flag changes only the
 * log line.
 */
package com.obdaro.android.mln.session.google.analytics;

import android.content.Context;

import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import timber.log.Timber;

/**
 * Sends GoogleAnalyticsScreen and GoogleAnalyticsEvent events to one tracker, the admin or the
 * partner one.
 */
public class GoogleAnalyticsRecorder extends BaseEventRecorder {
    private final String mTrackingId;
    private final boolean mIsAdmin;
    /**
     * Null until attach or startSession runs; after that it stays the same Tracker.
     */
    private Tracker mTracker;

    public GoogleAnalyticsRecorder(String trackingId, boolean isAdmin) {
        mTrackingId = trackingId;
        mIsAdmin = isAdmin;
    }

    @Override
    public void attach(Context context, String appId, String appVersion) {
        setup(context);
    }

    @Override
    public void startSession(Context context, String appId, String appVersion, ReadableSessionInfo currentSession) {
        super.startSession(context, appId, appVersion, currentSession);
        setup(context);
    }

    private void setup(Context context) {
        // The guard stops repeated attach calls and session starts from creating a second tracker
        // for the same id.
        if (mTracker == null) {
            Timber.d("%s Google Analytics tracker %s", mIsAdmin ? "Admin" : "Partner", mTrackingId);
            mTracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(mTrackingId);
        }
    }

    @Override
    public void onEvent(Event event) {
        // Events that arrive before the first setup are dropped, not queued.
        if (mTracker == null) {
            return;
        }
        if (event instanceof GoogleAnalyticsScreen) {
            // The screen name stays set on the tracker, so later hits also carry the last screen
            // name.
            mTracker.setScreenName(((GoogleAnalyticsScreen) event).getScreenName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        // This is not an else-if, so an event implementing both shapes sends two hits.
        if (event instanceof GoogleAnalyticsEvent) {
            GoogleAnalyticsEvent gae = (GoogleAnalyticsEvent) event;
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(gae.getEventCategory())
                    .setAction(gae.getEventAction())
                    .setLabel(gae.getEventLabel())
                    .setValue(gae.getEventValue())
                    .build());
        }
    }
}
