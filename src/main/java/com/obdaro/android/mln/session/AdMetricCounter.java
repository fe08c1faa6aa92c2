/*
 * A read-only view of ad counts; CounterRecorder implements it.
 */
package com.obdaro.android.mln.session;

/**
 * Ads counted in a session.
 */
public interface AdMetricCounter {
	int getBannerAdRotations();
}
