/*
 * Sends app analytics to the Adobe Mobile library. attach and startSession both give Adobe's
 * Config the application context and build one fixed map of base context data, a product name and
 * a market name. Later calls reuse that map: lifecycle collection on each activity resume, and
 * every action or state sent from onEvent. Until one of those two setup calls runs, the map is
 * empty and no base keys are sent.
 */
package com.obdaro.android.mln.session.adobe.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class AdobeAnalyticsRecorder extends BaseEventRecorder {

    private static final String TAG
            = AdobeAnalyticsRecorder.class.getSimpleName();

    /**
     * Empty until setup runs, so lifecycle and tracking calls made earlier carry no base keys;
     * setup replaces the whole map rather than changing it.
     */
    private Map<String, Object> baseContextData = ImmutableMap.of();

    @Override public void attach(
            Context context,
            String appID,
            String appVersion
    ) {
        setup(context, false);
    }

    @Override public void endSession(
            Context context,
            ReadableSessionInfo session
    ) {

    }

    @Override public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        Config.pauseCollectingLifecycleData();
    }

    @Override public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        // Sends the same base context data with lifecycle hits as with actions and states, so all
        // of them carry the same market keys.
        Config.collectLifecycleData(activity, this.baseContextData);
    }

    @Override public void onEvent(Event event) {
        // The two type checks are independent, so an event that is both an AdobeAction and an
        // AdobeState is sent twice, once as an action and once as a state.
        if (event instanceof AdobeAction) {
            AdobeAction action = (AdobeAction) event;

            Analytics.trackAction(
                    action.getActionName(),
                    action.getContextData(
                            baseContextData
                    )
            );
        }

        if (event instanceof AdobeState) {
            AdobeState state = (AdobeState) event;

            Analytics.trackState(
                    state.getStateName(),
                    state.getContextData(
                            baseContextData
                    )
            );
        }
    }

    private void setup(
            Context context,
            boolean start
    ) {
        // Hands Adobe the application context rather than the caller's context, so Config does not
        // hold on to a single activity.
        Context myContext = context.getApplicationContext();
        String appName = "3TV Weather";
        Config.setContext(myContext);

        String id = "gpapermobilebcst";
        // The market name is the fixed prefix followed by the app name, lowercased and with spaces
        // removed; for example "Abc Def" adds "abcdef".
        if (appName != null) {
            id += appName
                    .toLowerCase()
                    .replace(" ", "");
        }
        this.baseContextData = ImmutableMap.<String, Object>builder()
                .put("gnt.ProductName", "bcstnewsandroidphone")
                .put("gnt.MarketName", id)
                .build();
    }

    @Override public void startSession(
            Context context,
            String appName,
            String appVersion,
            ReadableSessionInfo currentSession
    ) {
        setup(context, true);
    }
}
