/*
 * Holds the app's single analytics session. It is built from the most recently saved SessionInfo
 * or a fresh one, given a chain of event recorders chosen from remote settings, and given a
 * fail-safe paywall. Each lifecycle callback, event, start and end call is passed to every
 * recorder in the order they were added, and the counting recorder is always first, so the counter
 * getters reflect every event. recordEvent, start and end move the session end time forward, and
 * isExpired measures the idle time since then against a ten-minute limit. Creating or replacing
 * the static instance is serialized on one lock, and queueStore writes the session info as JSON on
 * the app's executor.
 */
package com.obdaro.android.mln.session;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.adobe.analytics.AdobeAnalyticsRecorder;
import com.obdaro.android.mln.session.adobe.analytics.AdobeSettingConfig;
import com.obdaro.android.mln.session.comscore.ComscoreEventRecorder;
import com.obdaro.android.mln.session.doapp.analytics.CounterRecorder;
import com.obdaro.android.mln.session.doapp.analytics.DebugEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsRecorder;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastAnalyticsRecorder;
import com.obdaro.android.mln.session.sentry.SentryManager;
import com.obdaro.android.tools.data.CacheUtils;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.paywall.FailSafePaywall;
import com.obdaro.paywall.Paywall;
import com.obdaro.paywall.PaywallService;
import com.obdaro.time.Clock;
import com.obdaro.time.SystemClock;
import com.google.common.base.CharMatcher;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import okhttp3.OkHttpClient;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;

import timber.log.Timber;

public class MLNSession implements MLNMetricCounter, ReadableSessionInfo, AdMetricCounter {
	private static final String TAG = MLNSession.class.getSimpleName();
	/**
	 * The same SessionInfo object is handed to SessionPersister, so changes made before the
	 * background write runs end up in the saved JSON.
	 */
	private SessionInfo mInfo;
	private static MLNSession sInstance;
	private static final Object sCreationLock = new Object();
	/**
	 * Copy-on-write lets add or remove run during a fan-out loop without a
	 * ConcurrentModificationException, because each loop iterates over a snapshot.
	 */
	private List<EventRecorder> mRecorders;
	private boolean mDebugMode = false;
	private MLNEventFactory mEventFactory = null;
	private Clock mClock;
	/**
	 * This recorder is also in mRecorders and receives every event; the article, ad and category
	 * getters read its counts.
	 */
	private CounterRecorder mCountingRecorder;
	private final String appName;
	private final String appVersion;
	private Paywall mPaywall;

	/**
	 * 1000 * 60 * 10 = 600,000 ms, which is ten minutes of inactivity.
	 */
	private static final long APP_TIMEOUT_LENGTH = 1000 * 60 * 10;

	private MLNSession(Context context, Clock clock, SessionInfo sessionInfo) {
		// A null clock falls back to the system clock. setClock can swap it later, which changes
		// how end times and expiry are measured.
		mClock = clock == null ? SystemClock.getInstance() : clock;
		mInfo = sessionInfo;
		mRecorders = new CopyOnWriteArrayList<EventRecorder>();
		mCountingRecorder = new CounterRecorder();
		// The counting recorder is added first so that it sees each event before any recorder
		// attached by buildInstance.
		mRecorders.add(mCountingRecorder);
		// These fixed strings are what every recorder receives in attach and startSession.
		appName = "Example Station";
		appVersion = "v4.17.0.6";
		// The factory is built last, after the session info and recorders are already set.
		mEventFactory = new MLNEventFactory(this);
	}

	/**
	 * With reuseExisting false a new SessionInfo is always made, and the previous one (or null) is
	 * passed in. The lock is reentrant, so calling this from getExistingInstance or
	 * getNewInstance, which already hold it, does not deadlock.
	 */
	private static MLNSession buildInstance(Context context, boolean reuseExisting) {
		synchronized (sCreationLock) {
			final Context appContext = context.getApplicationContext();
			final Clock clock = SystemClock.getInstance();
			final SettingRetriever settings = MobileLocalNews.getSettingRetriever();
			SessionInfo info = SessionInfo.getExistingMostRecentSession(
					context,
					DataUtils.gson()
			);

			if (info == null || !reuseExisting) {
				info = SessionInfo.getNewSessionInfo(context, clock, info);
			}

			MLNSession instance = new MLNSession(
					appContext,
					clock,
					info
			);

			// Create the only logger that writes things to a file
			DebugEventRecorder debugRecorder = new DebugEventRecorder(clock);
			// Order after the counting recorder: debug, admin, partner, the client-id recorder,
			// the config-file recorder, then the id-based recorder added last.
			instance.addRecorder(debugRecorder);

			// Give the Sentry to the Logger so we have session logs for breadcrumbs
			SentryManager.setSessionLogger(debugRecorder);

			// Each optional recorder is attached only when its setting is non-null and non-empty.
			// A missing key just logs and skips that recorder.
			final String googleAnalyticsAdmin = settings
					.getSettingForKey("GOOGLE_ANALYTICS_NATIVE_ADMIN")
					.orNull();
			if (!Strings.isNullOrEmpty(googleAnalyticsAdmin)) {
				Timber.d("Enabling Admin Google Analytics");
				Optional<EventRecorder> oRecorder = createGoogleAnalyticsRecorder(googleAnalyticsAdmin, true);
				if (oRecorder.isPresent()) {
					Timber.d("Attaching Admin Google Analytics");
					instance.addRecorder(oRecorder.get());
				} else {
					Timber.d("Failed loading extension for Google Analytics");
				}
			} else {
				Timber.d("Disabling Admin Google Analytics");
			}

			final String googleAnalytics = settings
					.getSettingForKey("GOOGLE_ANALYTICS_NATIVE_PARTNER")
					.orNull();
			if (!Strings.isNullOrEmpty(googleAnalytics)) {
				Timber.d("Enabling Partner Google Analytics");
				Optional<EventRecorder> oRecorder = createGoogleAnalyticsRecorder(googleAnalytics, false);
				if (oRecorder.isPresent()) {
					Timber.d("Attaching Partner Google Analytics");
					instance.addRecorder(oRecorder.get());
				} else {
					Timber.d("Failed loading extension for Google Analytics");
				}
			} else {
				Timber.d("Disabling Partner Google Analytics");
			}

			// Comscore Integration
			final String comScoreClientId = settings
					.getSettingForKey("COMSCORE_CLIENT_ID")
					.orNull();
			final String comScorePubSecret = settings
					.getSettingForKey("COMSCORE_PUB_SEC")
					.orNull();
			// Both the client id and the secret must be non-empty; if either is missing, the
			// recorder is skipped.
			if (!Strings.isNullOrEmpty(comScoreClientId) && !Strings.isNullOrEmpty(comScorePubSecret)) {
				final Optional<EventRecorder> oRecorder = createComscoreRecorder(comScoreClientId, comScorePubSecret);
				if (oRecorder.isPresent()) {
					instance.addRecorder(oRecorder.get());
					Timber.d("Attaching ComScore Analytics");
				} else {
					Timber.d("Failed loading extension for ComScore Analytics");
				}
			} else {
				Timber.d("Disabling ComScore Analytics");
			}

			// Adobe Analytics Integration
			final String adobeMetricsConfig = settings
					.getSettingForKey("ADOBE_METRICS_CONFIG")
					.orNull();
			// The setting is JSON parsed into AdobeSettingConfig. The recorder is added only if
			// the setting is enabled and the bundled asset file reads as non-empty and is not the
			// literal text "DISABLED".
			if(!Strings.isNullOrEmpty(adobeMetricsConfig)){
				// we have a setting, look at it
				final AdobeSettingConfig adobeConfig = DataUtils.gson().fromJson(adobeMetricsConfig, AdobeSettingConfig.class);
				if( adobeConfig != null && adobeConfig.isEnabled() ){
					Timber.d("Adobe Analytics setting enable : true" );
					try (InputStream assetStream = context.getAssets().open("ADBMobileConfig.json")) {
						String assetJson = IOUtils.toString(assetStream);
						if( !Strings.isNullOrEmpty(assetJson) && !"DISABLED".equals(assetJson) ){
							Timber.d("Found Adobe Analytics config json");
							instance.addRecorder( createAdobeRecorder().get() );
						}else{
							Timber.d("Found empty or \"DISABLED\" Adobe Analytics config json") ;
						}
					} catch (Exception e) {
						Timber.d("Could not access assets to find Adobe Analytics config json") ;
					}
				}else{
					Timber.d("Adobe Analytics setting enable : false" );
				}
			}else{
				Timber.d("Adobe Analytics setting not present, assuming false" );
			}
			// End Adobe Analytics

			// Quantcast Integration
			final String quantcastId = settings
					.getSettingForKey("QUANTCAST_ID")
					.orNull();

			// Both branches create a recorder, so it is always attached. With no setting it gets a
			// null id.
			final Optional<EventRecorder> oQuantcastRecorder;
			if( !Strings.isNullOrEmpty( quantcastId) ){
				oQuantcastRecorder = createQuantcastRecorder(quantcastId);
			}else{
				oQuantcastRecorder = createQuantcastRecorder(null);
			}
			// End Quantcast

			if (oQuantcastRecorder.isPresent()) {
				Timber.d("Attaching Partner Quantcast Analytics");
				instance.addRecorder(oQuantcastRecorder.get());
			} else {
				Timber.d("Failed loading extension for Quantcast Analytics");
			}

			final String paywallConfig = settings.getSettingForKey("PAYWALL_CONFIG_OBJECT").orNull();
			final CharMatcher sanitizer = CharMatcher.JAVA_LETTER_OR_DIGIT.or(CharMatcher.WHITESPACE);
			// Keeps only letters, digits and whitespace, then turns whitespace into underscores.
			// For example, "Example Station" becomes the directory name "Example_Station-paywall"
			// under the files dir.
			String cleanName = sanitizer.retainFrom("Example Station");
			cleanName = CharMatcher.WHITESPACE.replaceFrom(cleanName, '_');
			final File paywallFileStorage = new File(context.getFilesDir(), cleanName + "-paywall");
			if (!paywallFileStorage.exists()) {
				// The result of mkdirs is not checked; PaywallService receives the directory
				// whether or not it was created.
				paywallFileStorage.mkdirs();
			}
			PaywallService paywallService = new PaywallService(paywallConfig, paywallFileStorage);

			// The service is wrapped in FailSafePaywall, and getPaywall returns this wrapper.
			instance.mPaywall = new FailSafePaywall(paywallService);
			Timber.d("PAYWALL Enabled: " + instance.mPaywall.getStatus().isPaywallEnabled());


			// Builds with TEST_MODE set start in debug mode; otherwise mDebugMode keeps its false
			// default.
			if (BuildConfig.TEST_MODE) {
				instance.setDebugMode(true);
			}
			return instance;
		}
	}

	//---------------------------------------------
	// Swap methods for different Analytics tools
	//---------------------------------------------
	private static Optional<EventRecorder> createQuantcastRecorder(String quantcastId) {
		// Each of these helpers wraps a new recorder in Optional.of, so the result is always
		// present.
		EventRecorder recorder = new QuantcastAnalyticsRecorder( quantcastId );
		return Optional.of(recorder);
	}

	private static Optional<EventRecorder> createAdobeRecorder() {
		EventRecorder recorder = new AdobeAnalyticsRecorder();
		return Optional.of(recorder);
	}

	private static Optional<EventRecorder> createComscoreRecorder(String comScoreClientId, String comScorePubSecret) {
		EventRecorder recorder = new ComscoreEventRecorder(comScoreClientId, comScorePubSecret);
		return Optional.of(recorder);
	}

	private static Optional<EventRecorder> createGoogleAnalyticsRecorder(String googleAnalyticsKey, boolean isAdmin) {
		EventRecorder recorder = new GoogleAnalyticsRecorder(googleAnalyticsKey, isAdmin);
		return Optional.of(recorder);
	}
	//---------------------------------------------

	public static void configureSentry(Context context, OkHttpClient httpClient) {
		// Initialize the Sentry lib
		String sentryUrl = MobileLocalNews.getSettingRetriever().getSettingForKey
				("SENTRY_V2_DSN").orNull();
		// Sentry is configured only when the DSN setting is non-empty, and it uses a cache
		// subdirectory named "sentry" for storage.
		if (!Strings.isNullOrEmpty(sentryUrl)) {
			File storageDirectory = CacheUtils.getCacheDir(context, "sentry");
			SentryManager.configureSentry(sentryUrl, storageDirectory, httpClient);
		}
	}

	/**
	 * Builds lazily on the first call, reusing the stored session when one exists, and attaches
	 * recorders to the context. It does not call start; later calls return the cached instance
	 * unchanged.
	 */
	public static MLNSession getExistingInstance(Context context) {
		synchronized (sCreationLock) {
			if (sInstance == null) {
				sInstance = buildInstance(context, true);
				sInstance.attachToContext(context);
				Timber.d("Existing Instance: Restored session instance " + sInstance.getSessionId());
			} else {
				Timber.d("Existing Instance: Using cached session instance " + sInstance.getSessionId());
			}
			return sInstance;
		}
	}

	/**
	 * Replaces any cached instance unconditionally and calls start instead of attachToContext. The
	 * previous instance is not ended here.
	 */
	public static MLNSession getNewInstance(Context context) {
		synchronized (sCreationLock) {
			sInstance = buildInstance(context, false);
			Timber.d("New Instance: Created all new instance " + sInstance.getSessionId());
			sInstance.start(context);
			return sInstance;
		}
	}

	public void addRecorder(EventRecorder recorder) {
		mRecorders.add(recorder);
	}

	public void attachToContext(Context context) {
		if (!mRecorders.isEmpty()) {
			for (EventRecorder recorder : mRecorders) {
				recorder.attach(context, appName, appVersion);
			}
		}
	}

	/**
	 * The end time is updated before the recorders are told, so endSession reads the final end
	 * date through this session.
	 */
	public void end(Context context) {
		mInfo.updateEndTime(mClock);
		if (!mRecorders.isEmpty()) {
			for (EventRecorder recorder : mRecorders) {
				recorder.endSession(context, this);
			}
		}
	}

	/**
	 * The counter getters only read mCountingRecorder; they change nothing.
	 */
	@Override
	public int getArticlesViewed() {
		return mCountingRecorder.getArticlesViewed();
	}

	@Override
	public int getBannerAdRotations() {
		return mCountingRecorder.getBannerAdRotations();
	}

	@Override
	public int getCategoriesVisited() {
		return mCountingRecorder.getCategoriesVisited();
	}

	public Clock getClock() {
		return mClock;
	}

	void setClock(Clock clock) {
		this.mClock = clock;
	}

	@Override
	public Duration getDuration() {
		return mInfo.getDuration();
	}

	@Override
	public DateTime getEndDate() {
		return mInfo.getEndDate();
	}

	public MLNEventFactory getEventFactory() {
		return mEventFactory;
	}

	@Override
	public SessionInfo getLastSession() {
		return mInfo.getLastSession();
	}

	@Override
	public double getLatitude() {
		return mInfo.getLatitude();
	}

	@Override
	public double getLongitude() {
		return mInfo.getLongitude();
	}

	@Override
	public String getSessionId() {
		return mInfo.getSessionId();
	}

	@Override
	public DateTime getStartDate() {
		return mInfo.getStartDate();
	}

	@Override
	public int getSubcategoriesVisited() {
		return mCountingRecorder.getSubcategoriesVisited();
	}

	public boolean inDebugMode() {
		return mDebugMode;
	}

	@Override
	public boolean isClosed() {
		return mInfo.isClosed();
	}

	/**
	 * Idle time runs from the last end-time update to now. For example, an end time 601,000 ms ago
	 * gives true, and exactly 600,000 ms gives false. An end time later than now gives a negative
	 * span, so the result is false.
	 */
	public boolean isExpired() {
		DateTime currTime = mClock.now();
		DateTime endTime = mInfo.getEndDate();
		Duration span = new Duration(
				endTime,
				currTime
		);
		return span.getMillis() > APP_TIMEOUT_LENGTH;
	}

	/**
	 * The write is skipped silently when there is no executor or it is shut down. Otherwise it
	 * runs later on the executor, not on the caller's thread.
	 */
	public void queueStore(Context context) {
		ExecutorService execServ = MobileLocalNews.getExecutorService();
		if (execServ != null && !execServ.isShutdown()) {
			SessionPersister runnable = new SessionPersister(
					context,
					DataUtils.gson(),
					mInfo
			);
			execServ.submit(runnable);
		}
	}

	/**
	 * The activity callbacks below only forward to each recorder in list order and leave the
	 * session info unchanged.
	 */
	public void recordActivityCreated(Activity activity) {
		if (!mRecorders.isEmpty()) {
			for (EventRecorder recorder : mRecorders) {
				recorder.onActivityCreated(activity);
			}
		}
	}

	public void recordActivityDestroyed(Activity activity) {
		if (!mRecorders.isEmpty()) {
			for (EventRecorder recorder : mRecorders) {
				recorder.onActivityDestroyed(activity);
			}
		}
	}

	public void recordActivityPaused(Activity activity) {
		if (!mRecorders.isEmpty()) {
			for (EventRecorder recorder : mRecorders) {
				recorder.onActivityPaused(activity);
			}
		}
	}

	public void recordActivityResumed(Activity activity) {
		if (!mRecorders.isEmpty()) {
			for (EventRecorder recorder : mRecorders) {
				recorder.onActivityResumed(activity);
			}
		}
	}

	public void recordActivityStarted(Activity activity) {
		if (!mRecorders.isEmpty()) {
			for (EventRecorder recorder : mRecorders) {
				recorder.onActivityStarted(activity);
			}
		}
	}

	public void recordActivityStopped(Activity activity) {
		if (!mRecorders.isEmpty()) {
			for (EventRecorder recorder : mRecorders) {
				recorder.onActivityStopped(activity);
			}
		}
	}
	/**
	 * Moving the end time first keeps an active session from reaching the isExpired timeout, and
	 * the counting recorder counts the event before the other recorders receive it.
	 */
	public void recordEvent(Event event) {
		mInfo.updateEndTime(mClock);
		if (!mRecorders.isEmpty()) {
			for (EventRecorder recorder : mRecorders) {
				recorder.onEvent(event);
			}
		}
	}

	public void removeRecorder(EventRecorder recorder) {
		mRecorders.remove(recorder);
	}

	public void setDebugMode(boolean on) {
		mDebugMode = on;
	}

	/**
	 * Like recordEvent, this refreshes the end time before telling the recorders, so a session
	 * that has just started is not already expired.
	 */
	public void start(Context context) {
		mInfo.updateEndTime(mClock);
		if (!mRecorders.isEmpty()) {
			for (EventRecorder recorder : mRecorders) {
				recorder.startSession(context, appName, appVersion, this);
			}
		}
	}

	public Paywall getPaywall() {
		return mPaywall;
	}

	/**
	 * Serializes a SessionInfo to its own file on a worker thread and holds only weak references
	 * to the context and Gson.
	 */
	private static class SessionPersister implements Runnable {

		private WeakReference<Context> wContext;
		private WeakReference<Gson> wGson;
		private SessionInfo mInfo;

		public SessionPersister(Context context, Gson gson, SessionInfo info) {
			// The application context is stored so that a short-lived Activity passed in is not
			// the one referenced.
			wContext = new WeakReference<>(context.getApplicationContext());
			wGson = new WeakReference<>(gson);
			mInfo = info;
		}

		@Override
		public void run() {
			Context context = wContext.get();
			Gson gson = wGson.get();
			// If the context or Gson was garbage-collected before the task ran, nothing is
			// written.
			if (context != null && gson != null && mInfo != null) {
				File destFile = mInfo.getSessionInfoFile(context);

				// The parent directories and the file are created first. An IOException here is
				// logged, and the write below is still attempted.
				if (!destFile.exists()) {
					try {
						File parent = destFile.getParentFile();
						if (!parent.exists()) {
							//noinspection ResultOfMethodCallIgnored - Not checking this case
							parent.mkdirs();
						}
						//noinspection ResultOfMethodCallIgnored - Not checking this case
						destFile.createNewFile();
					} catch (IOException e) {
						Timber.d(e, "Could not create session file!");
					}
				}
				try {
					// FileOutputStream truncates the file, so each run replaces the whole JSON
					// with the current state of the session info.
					FileOutputStream out = new FileOutputStream(destFile);
					String json = gson.toJson(mInfo);
					// The writer uses the platform default charset.
					OutputStreamWriter writer = new OutputStreamWriter(out);
					writer.write(json);
					writer.flush();
					writer.close();
					out.flush();
					out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
