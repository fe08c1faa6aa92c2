/*
 * Supplies the screen name that GoogleAnalyticsRecorder sets before it sends a screen view.
 */
package com.obdaro.android.mln.session.google.analytics;

import com.obdaro.android.mln.session.events.Event;

/**
 * An event sent to Google Analytics as a screen view.
 */
public interface GoogleAnalyticsScreen extends Event {
    String getScreenName();
}
