/*
 * Supplies the four fields of a Google Analytics event hit; GoogleAnalyticsRecorder copies them
 * into one EventBuilder.
 */
package com.obdaro.android.mln.session.google.analytics;

import com.obdaro.android.mln.session.events.Event;

/**
 * An event sent to Google Analytics as an event hit.
 */
public interface GoogleAnalyticsEvent extends Event {
    String getEventCategory();

    String getEventAction();

    String getEventLabel();

    long getEventValue();
}
