/*
 * Every EventRecorder method has an empty body here. Subclasses in this code call super before
 * their own work, which is harmless now and keeps them chained if these bodies gain logic.
 */
package com.obdaro.android.mln.session.events;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.session.EventRecorder;
import com.obdaro.android.mln.session.ReadableSessionInfo;

/**
 * Ignores everything, so a recorder overrides only what it uses.
 */
public abstract class BaseEventRecorder implements EventRecorder {
    @Override
    public void attach(Context context, String appId, String appVersion) {
    }

    @Override
    public void startSession(Context context, String appId, String appVersion, ReadableSessionInfo currentSession) {
    }

    @Override
    public void endSession(Context context, ReadableSessionInfo session) {
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * A recorder that doesn't override this drops every event, as ComscoreEventRecorder and
     * QuantcastAnalyticsRecorder do.
     */
    @Override
    public void onEvent(Event event) {
    }
}
