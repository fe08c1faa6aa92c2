/*
 * A read-only view of a session, implemented by SessionInfo and passed to recorders when a session
 * starts and ends.
 */
package com.obdaro.android.mln.session;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * What recorders may read of a session.
 */
public interface ReadableSessionInfo {
	Duration getDuration();

	DateTime getEndDate();

	SessionInfo getLastSession();

	double getLatitude();

	double getLongitude();

	String getSessionId();

	DateTime getStartDate();

	boolean isClosed();
}
