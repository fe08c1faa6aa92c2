/*
 * Sets up the Sentry crash reporter once per process and adds information to every captured event.
 * configureSentry creates the single SentryManager and registers it both as the capture listener
 * and as the parse hook for RxJava CompositeException. It then initializes Sentry and installs the
 * uncaught-exception handler on the main looper's thread. For each captured event, onEventCapture
 * adds fixed build and device tags, the release and a user id, and a fingerprint taken from the
 * exception. When available, it also adds the DebugEventRecorder session log split by entry type,
 * plus the current weather channel selection. The session log is attached only after
 * setSessionLogger has supplied a recorder. That recorder is static, so it can be set before or
 * after configureSentry.
 */
package com.obdaro.android.mln.session.sentry;

import android.os.Build;
import android.os.Looper;

import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.doapp.analytics.DebugEventRecorder;
import com.obdaro.android.mln.session.doapp.analytics.DebugEventRecorder.EventEntry;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.sentry.Sentry;
import com.obdaro.sentry.data.SentryEvent;
import com.obdaro.sentry.data.SentryException;
import com.obdaro.sentry.data.SentryExceptionValue;
import com.obdaro.sentry.data.SentryUser;
import com.obdaro.sentry.service.SentryExceptionFactory;
import com.obdaro.sentry.utils.InAppRegex;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

import okhttp3.OkHttpClient;

import rx.exceptions.CompositeException;

import static com.obdaro.android.mln.session.doapp.analytics.DebugEventRecorder.EVENT_TYPE_ACTIVITY_PAUSE;
import static com.obdaro.android.mln.session.doapp.analytics.DebugEventRecorder.EVENT_TYPE_ACTIVITY_RESUME;
import static com.obdaro.android.mln.session.doapp.analytics.DebugEventRecorder.EVENT_TYPE_EVENT;
import static com.obdaro.android.mln.session.doapp.analytics.DebugEventRecorder.EVENT_TYPE_SCREEN;
import static java.lang.String.format;

public class SentryManager
        implements
        Sentry.OnCaptureListener,
        Sentry.ParseThrowableHook {

    /**
     * Formats an entry as "[time] type: data" and returns the string "null" for a null entry.
     */
    private static final Function<EventEntry, String> SESSION_EVENT_AS_STRING =
            new Function<EventEntry, String>() {
                private static final String LOGFORMAT
                        = "[%s] %s: %s";

                @Nullable @Override public String apply(
                        @Nullable EventEntry input
                ) {
                    String result = "null";
                    if (input != null) {
                        result = format(
                                LOGFORMAT,
                                input.time,
                                input.type,
                                input.data
                        );
                    }
                    return result;
                }
            };
    /**
     * Null until the first configureSentry call. Later calls do nothing, so the DSN, cache
     * directory and HTTP client from the first call stay in effect.
     */
    private static SentryManager INSTANCE = null;
    /**
     * Read by onEventCapture each time an event is captured; while it is null, events go out
     * without the session log.
     */
    private static DebugEventRecorder sessionRecorder = null;
    /**
     * Built once in the constructor; every captured event gets this same map.
     */
    private final ImmutableMap<String, String> tags;
    private final String appVersion;

    public static void setSessionLogger(DebugEventRecorder recorder) {
        sessionRecorder = recorder;
    }

    public static void configureSentry(
            String sentryDSN,
            File cacheDir,
            OkHttpClient okHttpClient
    ) {
        if (INSTANCE == null) {
            INSTANCE = new SentryManager();
            // The in-app filter marks stack frames from the app's own packages. The same instance
            // serves as the capture listener and as the CompositeException parse hook.
            Sentry.Config config = new Sentry.Config(
                    sentryDSN,
                    cacheDir
            )
                    .inAppFilter(new InAppRegex("com.obdaro.*"))
                    .gson(DataUtils.gson())
                    .network(okHttpClient)
                    .captureListener(INSTANCE)
                    .registerParseHook(
                            CompositeException.class,
                            INSTANCE
                    );
            // Sentry is initialized with this configuration first; then the handler is installed
            // on the main looper's thread.
            Thread thread = Looper.getMainLooper().getThread();
            Sentry.init(config);
            Sentry.installUncaughtExceptionHandler(thread);
        }
    }

    private SentryManager() {
        String appId = MobileLocalNews.getAppId();
        ImmutableMap.Builder<String, String> baseTags
                = new ImmutableMap.Builder<String, String>();
        // Fixed build identifiers plus device fields from android.os.Build, read once when the
        // manager is constructed.
        baseTags.put("AppId", "2956")
                .put("AppName", "3TV Weather")
                .put("BuildDate", "February 20 2016")
                .put(
                        "BuildNumber",
                        Integer.toString(17)
                )
                .put("BuildFlavor", "prodNoToolNoReveal")
                .put("DeviceBrand", Build.BRAND)
                .put("DeviceType", Build.MODEL)
                .put(
                        "AndroidApi",
                        Integer.toString(Build.VERSION.SDK_INT)
                )
                .put("AndroidRelease", Build.VERSION.RELEASE);

        // running under a different app id than the one this build was made for
        if (!"2956".equals(appId)) {
            baseTags.put("DebugAppId", appId);
        }

        tags = baseTags.build();
        appVersion = "v4.17.0.6";
    }

    @Override
    public SentryException parseThrowable(
            SentryExceptionFactory factory,
            Throwable throwable
    ) {
        SentryException result;
        // Flattens an RxJava composite into one value list. First comes the composite itself, then
        // each inner exception labelled "[0]", "[1]" and so on, each followed by the values parsed
        // from its cause. For example, a composite of A and B where B has cause C gives:
        // composite, [0] A, [1] B, then the values for C.
        if (throwable instanceof CompositeException) {
            ImmutableList.Builder<SentryExceptionValue> builder
                    = ImmutableList.builder();
            builder.add(factory.getValue(throwable));
            int count = 0;
            CompositeException ce = (CompositeException) throwable;
            for (Throwable inner : ce.getExceptions()) {
                SentryExceptionValue value = factory.getValue(
                        inner,
                        String.format(
                                "[%d]",
                                count
                        )
                );
                builder.add(value);
                ++count;
                if (inner.getCause() != null) {
                    SentryException cause = factory.parseException(
                            inner.getCause(),
                            false
                    );
                    builder.addAll(cause.getExceptionValues());
                }
            }
            result = SentryException.ofValues(builder.build());
        } else {
            // Any other throwable goes through the factory's default parsing.
            result = factory.parseException(throwable);
        }
        return result;
    }

    @Override public void onEventCapture(SentryEvent event) {
        // Build.DISPLAY is used as the user id, so reports group by device build string rather
        // than by any person.
        event.tags(tags)
                .release(appVersion)
                .user(SentryUser.withId(Build.DISPLAY));

        SentryException e = event.getException();
        if (e != null) {
            // The fingerprint is set only when the exception yields at least one entry; otherwise
            // the event keeps no explicit fingerprint.
            List<String> fingerprints = e.calculateFingerprint();
            if (!fingerprints.isEmpty()) {
                event.fingerprint(fingerprints);
            }
        }

        // Checked on every capture because the static recorder may be set or left unset at any
        // time.
        if (sessionRecorder != null) {
            setSessionLogInfo(event);
        }

        // Weather channel details are added only once app loading has completed, since they come
        // from the weather module's state.
        if (MobileLocalNews.isLoadingComplete()) {
            setWxChannelInfo(event, MobileLocalNews.getWeatherModule());
        }
    }

    private void setSessionLogInfo(SentryEvent event) {
        // Logs the crash first, so the copy of the entries taken below already contains it.
        sessionRecorder.onCrash();
        FluentIterable
                .from(sessionRecorder.getEntries())
                .transform(SESSION_EVENT_AS_STRING)
                .toList();

        ImmutableList.Builder<String> resumes = ImmutableList.builder();
        ImmutableList.Builder<String> screens = ImmutableList.builder();
        ImmutableList.Builder<String> events = ImmutableList.builder();

        // Reversed so each extra lists the newest entries first.
        List<EventEntry> entries = Lists.reverse(
                ImmutableList.copyOf(sessionRecorder.getEntries())
        );
        for (EventEntry entry : entries) {
            // The type is left out of the line because the list it lands in already shows it;
            // pause and resume share one list and get a suffix instead.
            String base = format(
                    "[%s] %s",
                    entry.time,
                    entry.data
            );
            // Session start and end entries, and any other type, fall to the default case and are
            // not attached.
            switch (entry.type) {
                case EVENT_TYPE_ACTIVITY_PAUSE:
                    resumes.add(base + " (pause)");
                    break;
                case EVENT_TYPE_ACTIVITY_RESUME:
                    resumes.add(base + " (resume)");
                    break;
                case EVENT_TYPE_SCREEN:
                    screens.add(base);
                    break;
                case EVENT_TYPE_EVENT:
                    events.add(base);
                    break;
                default:
                    break;
            }
        }

        List<String> res = resumes.build();
        // Each extra is added only when it has at least one line, so empty groups do not appear on
        // the event.
        if (res.size() > 0) {
            event.addExtra("Activity", res);
        }
        List<String> scr = screens.build();
        if (scr.size() > 0) {
            event.addExtra("Screen", scr);
        }
        List<String> evt = events.build();
        if (evt.size() > 0) {
            event.addExtra("Events", evt);
        }
    }

    private void setWxChannelInfo(
            SentryEvent event,
            WeatherModule module
    ) {
        CurrentWeatherState state = module.getState();
        // Uses the channel resolved from location when there is one, otherwise the default
        // channel.
        WeatherContentChannel wx = state.getResolvedLocationChannel()
                .or(state.getDefaultChannel());
        // A channel id the user activated takes priority; otherwise the id of the channel chosen
        // above is used.
        String selectedId = state.getUserActivatedChannelId()
                .or(wx.getChannelId());
        final ChannelManager<WeatherContentChannel> manager
                = module.getManager();
        // Builds one line per channel the manager holds: name, id, the channel's push flag, and
        // the user push flag from the manager's config for that id. Null channels map to null, and
        // the filter drops those along with empty strings.
        List<String> userChans = FluentIterable
                .from(manager.getAllChannels())
                .transform(new Function<WeatherContentChannel, String>() {
                    @Nullable @Override public String apply(
                            @Nullable WeatherContentChannel input) {
                        String res = null;
                        if (input != null) {
                            res = format(
                                    "%s (%s) channelPush %b, userPush %b",
                                    input.getName(),
                                    input.getChannelId(),
                                    input.isPushEnabled(),
                                    manager.getConfig(input.getChannelId())
                                            .isUserPush()
                            );
                        }
                        return res;
                    }
                })
                .filter(new Predicate<String>() {
                    @Override public boolean apply(
                            @Nullable String input
                    ) {
                        return !Strings.isNullOrEmpty(input);
                    }
                })
                .toList();


        event.addExtra("SelectedChannelId", selectedId);
        // Stores the channel's toString output as the detected channel.
        event.addExtra("DetectedChannel", wx.toString());

        if (!userChans.isEmpty()) {
            event.addExtra("UserChannels", userChans);
        }
    }
}
