/*
 * Sets up process-wide state when Android creates the application. It parses settings.json into a
 * SettingRetriever and weather.json into a WeatherModule, both kept in static fields that the
 * static getters expose to the rest of the app. It then configures crash reporting, restores the
 * stored session and registers callbacks that forward each activity lifecycle step to that
 * session. Every static field is null until onCreate runs, and tests replace the retriever and
 * weather module through the setters. The single-thread executor is created first, so work queued
 * later runs one task at a time, in the order it was submitted.
 */
package com.obdaro.android.mln.application;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.SettingRetriever;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

/**
 * The app: loads the settings and the weather module, configures crash reports, restores the
 * session and hands every activity's lifecycle to it.
 */
public class MobileLocalNews extends Application {
    private static SettingRetriever sSettingRetriever;
    private static ExecutorService sExecutorService;
    private static WeatherModule sWeatherModule;
    /**
     * Volatile because other threads may poll it. It becomes true only after both assets have been
     * parsed, never before.
     */
    private static volatile boolean sLoadingComplete = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // With DEBUG false no tree is planted, and every Timber call in the app logs nothing.
        if (BuildConfig.DEBUG) {
            Timber.plant(new Timber.DebugTree());
        }
        sExecutorService = Executors.newSingleThreadExecutor();
        // Both assets load before the flag turns true and before any session code runs. A missing
        // asset throws from readAsset and stops app creation.
        Map<String, String> settings = DataUtils.gson().fromJson(
                readAsset("settings.json"),
                new TypeToken<Map<String, String>>() {}.getType()
        );
        sSettingRetriever = new SettingRetriever(settings);
        sWeatherModule = DataUtils.gson().fromJson(readAsset("weather.json"), WeatherModule.class);
        sLoadingComplete = true;
        // Runs before the session is fetched and before any activity callback can reach it.
        MLNSession.configureSentry(this, new OkHttpClient());
        MLNSession.getExistingInstance(this);
        registerActivityLifecycleCallbacks(new SessionLifecycleCallbacks());
    }

    private String readAsset(String name) {
        try (InputStream in = getAssets().open(name)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Wrapped as an unchecked exception so onCreate needs no throws clause; the cause
            // keeps the original IOException.
            throw new IllegalStateException("Missing asset " + name, e);
        }
    }

    public static SettingRetriever getSettingRetriever() {
        return sSettingRetriever;
    }

    @VisibleForTesting
    public static void setSettingRetriever(SettingRetriever settingRetriever) {
        sSettingRetriever = settingRetriever;
    }

    public static ExecutorService getExecutorService() {
        return sExecutorService;
    }

    public static String getAppId() {
        // Null when settings.json has no APP_ID. Called before onCreate has set the retriever, it
        // throws NullPointerException.
        return sSettingRetriever.getSettingForKey("APP_ID").orNull();
    }

    public static String getPhoneModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static boolean isLoadingComplete() {
        return sLoadingComplete;
    }

    public static WeatherModule getWeatherModule() {
        return sWeatherModule;
    }

    @VisibleForTesting
    public static void setWeatherModule(WeatherModule weatherModule) {
        sWeatherModule = weatherModule;
    }

    /**
     * Hands each callback to the session. A resumed activity ends an expired session and starts a
     * new one; a paused one stores the session.
     */
    private static class SessionLifecycleCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            MLNSession.getExistingInstance(activity).recordActivityCreated(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            MLNSession.getExistingInstance(activity).recordActivityStarted(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Expiry is checked only on resume. The expired session is ended before its
            // replacement is created, and the resume is recorded on whichever session is current.
            MLNSession session = MLNSession.getExistingInstance(activity);
            if (session.isExpired()) {
                session.end(activity);
                session = MLNSession.getNewInstance(activity);
            }
            session.recordActivityResumed(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            MLNSession session = MLNSession.getExistingInstance(activity);
            // The pause is recorded before storing is queued, so the queued store comes after the
            // pause.
            session.recordActivityPaused(activity);
            session.queueStore(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            MLNSession.getExistingInstance(activity).recordActivityStopped(activity);
        }

        /**
         * Nothing is recorded for saved instance state.
         */
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            MLNSession.getExistingInstance(activity).recordActivityDestroyed(activity);
        }
    }
}
