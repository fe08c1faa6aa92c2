/*
 * Feeds comScore from the session's callbacks. Attach and every startSession apply the application
 * context, the client id and the publisher secret. Every resume and pause marks entering and
 * leaving the foreground, and all other callbacks keep the empty behaviour of BaseEventRecorder.
 */
package com.obdaro.android.mln.session.comscore;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.comscore.analytics.comScore;

/**
 * Configures comScore with the app's ids, and enters and leaves the foreground with each activity.
 */
public class ComscoreEventRecorder extends BaseEventRecorder {
    private final String mClientId;
    private final String mPublisherSecret;

    public ComscoreEventRecorder(String clientId, String publisherSecret) {
        mClientId = clientId;
        mPublisherSecret = publisherSecret;
    }

    @Override
    public void attach(Context context, String appId, String appVersion) {
        setup(context);
    }

    @Override
    public void startSession(Context context, String appId, String appVersion, ReadableSessionInfo currentSession) {
        super.startSession(context, appId, appVersion, currentSession);
        // Setup runs again at each session start, not only on attach, so comScore gets the ids
        // whichever of the two runs first.
        setup(context);
    }

    private void setup(Context context) {
        comScore.setAppContext(context.getApplicationContext());
        comScore.setCustomerC2(mClientId);
        comScore.setPublisherSecret(mPublisherSecret);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Android delivers resume and pause in pairs, so each foreground enter is matched by an
        // exit.
        super.onActivityResumed(activity);
        comScore.onEnterForeground();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        comScore.onExitForeground();
    }
}
