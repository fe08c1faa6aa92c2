/*
 * The contract every analytics destination implements. A recorder attaches to the app, starts and
 * ends sessions, follows each activity lifecycle step and receives app events through onEvent.
 * Each recorder uses only the event shapes it recognizes.
 */
package com.obdaro.android.mln.session;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.session.events.Event;

/**
 * One destination of the session's lifecycle and analytics events.
 */
public interface EventRecorder {
	void attach(Context context, String appId, String appVersion);

	void startSession(Context context, String appId, String appVersion, ReadableSessionInfo currentSession);

	void endSession(Context context, ReadableSessionInfo session);

	void onActivityCreated(Activity activity);

	void onActivityStarted(Activity activity);

	void onActivityResumed(Activity activity);

	void onActivityPaused(Activity activity);

	void onActivityStopped(Activity activity);

	void onActivityDestroyed(Activity activity);

	void onEvent(Event event);
}
