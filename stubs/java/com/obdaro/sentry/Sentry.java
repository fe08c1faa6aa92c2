/*
 * Stand-in for the maker's Sentry client library (com.obdaro.sentry), which is not served. On an
 * uncaught throwable it builds the event, hands it to the capture listener and writes it as JSON
 * into the cache folder. Sending events to a Sentry server is not rebuilt: the DSN and the network
 * client are taken and not used.
 */
package com.obdaro.sentry;

import com.obdaro.sentry.data.SentryEvent;
import com.obdaro.sentry.data.SentryException;
import com.obdaro.sentry.service.SentryExceptionFactory;
import com.obdaro.sentry.utils.InAppRegex;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import timber.log.Timber;

public final class Sentry {
    private static Config sConfig;

    private Sentry() {
    }

    public interface OnCaptureListener {
        void onEventCapture(SentryEvent event);
    }

    public interface ParseThrowableHook {
        SentryException parseThrowable(SentryExceptionFactory factory, Throwable throwable);
    }

    public static class Config {
        private final File mCacheDir;
        private InAppRegex mInAppFilter = new InAppRegex("");
        private Gson mGson = new Gson();
        private OnCaptureListener mCaptureListener;
        private final Map<Class<? extends Throwable>, ParseThrowableHook> mParseHooks = new HashMap<>();

        public Config(String dsn, File cacheDir) {
            mCacheDir = cacheDir;
        }

        public Config inAppFilter(InAppRegex filter) {
            mInAppFilter = filter;
            return this;
        }

        public Config gson(Gson gson) {
            mGson = gson;
            return this;
        }

        public Config network(OkHttpClient client) {
            return this;
        }

        public Config captureListener(OnCaptureListener listener) {
            mCaptureListener = listener;
            return this;
        }

        public Config registerParseHook(Class<? extends Throwable> type, ParseThrowableHook hook) {
            mParseHooks.put(type, hook);
            return this;
        }
    }

    public static void init(Config config) {
        sConfig = config;
    }

    /**
     * Installed once a thread: a second call keeps the handler there, which reports to the config
     * of the latest init.
     */
    public static void installUncaughtExceptionHandler(Thread thread) {
        Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        if (!(previous instanceof CrashHandler)) {
            thread.setUncaughtExceptionHandler(new CrashHandler(previous));
        }
    }

    private static void capture(Throwable throwable) {
        Config config = sConfig;
        SentryExceptionFactory factory = new SentryExceptionFactory(config.mInAppFilter, config.mParseHooks);
        SentryEvent event = new SentryEvent(factory.parseException(throwable));
        if (config.mCaptureListener != null) {
            config.mCaptureListener.onEventCapture(event);
        }
        File file = new File(config.mCacheDir, event.getEventId() + ".json");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            config.mGson.toJson(event, writer);
        } catch (IOException e) {
            Timber.e(e, "Could not store the crash event");
        }
    }

    private static class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler mPrevious;

        CrashHandler(Thread.UncaughtExceptionHandler previous) {
            mPrevious = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            try {
                capture(throwable);
            } finally {
                mPrevious.uncaughtException(thread, throwable);
            }
        }
    }
}
