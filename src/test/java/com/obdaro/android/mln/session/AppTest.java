/*
 * A base class for session tests, with helpers over the static state of MobileLocalNews. The
 * helpers replace settings, wait for queued background work, read logged messages and wipe the
 * static session and crash reporting objects. After each test, that state is cleared and the
 * Timber trees are uprooted.
 */
package com.obdaro.android.mln.session;

import android.app.Application;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.sentry.SentryManager;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.time.Clock;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import timber.log.Timber;

/**
 * Each test starts as a new process: Robolectric creates MobileLocalNews, which loads the shipped
 * settings, configures crash reports and restores the session.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();

    /** The shipped settings with the given keys changed; a null value leaves a key out. */
    protected void useSettings(String... keysAndValues) throws Exception {
        Map<String, String> settings = DataUtils.gson().fromJson(
                new InputStreamReader(app.getAssets().open("settings.json")),
                new TypeToken<Map<String, String>>() {}.getType());
        // Arguments alternate key and value, and an odd count throws
        // ArrayIndexOutOfBoundsException at the last key. For example, passing APP_ID and x
        // replaces only APP_ID.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            settings.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Replaces the retriever that onCreate built, so later getSettingRetriever calls see the
        // new map.
        MobileLocalNews.setSettingRetriever(new SettingRetriever(settings));
    }

    /** Waits for what the app queued on its executor. */
    protected static void drainExecutor() throws Exception {
        // The executor has one thread, so this empty task finishes only after everything queued
        // before it. After 30 seconds, get throws TimeoutException.
        MobileLocalNews.getExecutorService().submit(() -> { }).get(30, TimeUnit.SECONDS);
    }

    /** What a class logged through Timber. */
    protected static List<String> log(String tag) {
        // Returns only the message texts, in the order they were logged, without level or
        // throwable.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** As when the process starts again: no session and no crash reporting in memory. */
    protected static void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[] {MLNSession.class, SentryManager.class}) {
            // The field names must match those classes exactly, or getDeclaredField throws
            // NoSuchFieldException. Static fields take null as the instance.
            Field field = type.getDeclaredField(type == MLNSession.class ? "sInstance" : "INSTANCE");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void endProcess() throws Exception {
        newProcess();
        // onCreate plants a new DebugTree in every test, so the trees must be removed or they
        // would pile up and repeat each log line.
        Timber.uprootAll();
    }

    protected static class TestClock implements Clock {
        /**
         * Tests move time by assigning this field; now and timestamp both read it.
         */
        DateTime time;

        TestClock(DateTime time) {
            this.time = time;
        }

        @Override
        public DateTime now() {
            return time;
        }

        @Override
        public long timestamp() {
            return time.getMillis();
        }
    }
}
