/*
 * Models one usage session. getNewSessionInfo starts it at the clock's time, with a random UUID
 * and the last network location, and links the previous session after closing it.
 * getExistingMostRecentSession reads the stored copy back with Gson from session/session.json
 * under the files directory. updateEndTime moves the end forward, and getDuration measures from
 * start to end.
 */
package com.obdaro.android.mln.session;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.obdaro.time.Clock;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import timber.log.Timber;

/**
 * One session's id, dates and place, persisted with Gson. It holds the session before it, so the
 * file keeps two sessions at most.
 */
public class SessionInfo implements ReadableSessionInfo {
	private static final String SESSION_FOLDER = "session";
	private static final String SESSION_FILE = "session.json";
	private String mSessionId;
	private DateTime mStartDate;
	private DateTime mEndDate;
	private double mLatitude;
	private double mLongitude;
	private boolean mClosed;
	private SessionInfo mLastSession;

	/**
	 * Starts now at the last known place, and closes the last session, which drops its own last
	 * session.
	 */
	public static SessionInfo getNewSessionInfo(Context context, Clock clock, SessionInfo last) {
		SessionInfo info = new SessionInfo();
		info.mSessionId = UUID.randomUUID().toString();
		info.mStartDate = clock.now();
		// The end equals the start, so a new session has zero duration until updateEndTime runs.
		info.mEndDate = info.mStartDate;
		Location location = getLastKnownLocation(context);
		// Without the permission or a location fix, the coordinates stay at 0.0, 0.0.
		if (location != null) {
			info.mLatitude = location.getLatitude();
			info.mLongitude = location.getLongitude();
		}
		// Closing last and unlinking it keeps the chain at two. When C starts after B, B's link to
		// A is dropped, so C holds B and B holds nothing. The caller's object is changed in place.
		if (last != null) {
			last.mClosed = true;
			last.mLastSession = null;
		}
		info.mLastSession = last;
		return info;
	}

	private static Location getLastKnownLocation(Context context) {
		// Only the coarse permission is checked and only the network provider is read, so the
		// result may be null or stale.
		if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * The persisted session, or null when there is none or it can't be read.
	 */
	public static SessionInfo getExistingMostRecentSession(Context context, Gson gson) {
		// A missing file raises FileNotFoundException and bad JSON raises a RuntimeException; both
		// return null. An empty file also gives null, because Gson returns null at end of input.
		try (Reader reader = new InputStreamReader(new FileInputStream(getSessionInfoFile(context)))) {
			return gson.fromJson(reader, SessionInfo.class);
		} catch (IOException | RuntimeException e) {
			Timber.d("No readable session: %s", e.toString());
			return null;
		}
	}

	public static File getSessionInfoFile(Context context) {
		// Only builds the path; nothing here creates the session folder.
		return new File(new File(context.getFilesDir(), SESSION_FOLDER), SESSION_FILE);
	}

	public void updateEndTime(Clock clock) {
		mEndDate = clock.now();
	}

	@Override
	public Duration getDuration() {
		return new Duration(mStartDate, mEndDate);
	}

	@Override
	public DateTime getEndDate() {
		return mEndDate;
	}

	@Override
	public SessionInfo getLastSession() {
		return mLastSession;
	}

	@Override
	public double getLatitude() {
		return mLatitude;
	}

	@Override
	public double getLongitude() {
		return mLongitude;
	}

	@Override
	public String getSessionId() {
		return mSessionId;
	}

	@Override
	public DateTime getStartDate() {
		return mStartDate;
	}

	@Override
	public boolean isClosed() {
		return mClosed;
	}
}
