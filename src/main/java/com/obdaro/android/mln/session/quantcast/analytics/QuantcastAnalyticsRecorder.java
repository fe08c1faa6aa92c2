/*
 * Brackets each started activity with Quantcast's activityStart and activityStop, passing the API
 * key on every start. Session and app events are ignored.
 */
package com.obdaro.android.mln.session.quantcast.analytics;

import android.app.Activity;

import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.quantcast.measurement.service.QuantcastClient;

/**
 * Starts and stops Quantcast measurement with each activity. The key may be null.
 */
public class QuantcastAnalyticsRecorder extends BaseEventRecorder {
    private final String mApiKey;

    public QuantcastAnalyticsRecorder(String apiKey) {
        mApiKey = apiKey;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        // Android may start the next activity before stopping the previous one, so these calls can
        // overlap, yet each start still pairs with one stop.
        QuantcastClient.activityStart(activity, mApiKey, null, null);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);
        QuantcastClient.activityStop();
    }
}
