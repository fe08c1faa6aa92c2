/*
 * Stand-in for Quantcast's measurement SDK (com.quantcast.measurement.service), which is not
 * served: it keeps and logs the API key and how many activities are started, and ignores a start
 * without a key.
 */
package com.quantcast.measurement.service;

import android.app.Activity;

import com.google.common.base.Strings;

import timber.log.Timber;

public final class QuantcastClient {
    private static String sApiKey;
    private static int sActiveCount;

    private QuantcastClient() {
    }

    public static synchronized void activityStart(
            Activity activity,
            String apiKey,
            String userId,
            String[] labels
    ) {
        if (Strings.isNullOrEmpty(apiKey)) {
            Timber.w("Quantcast start without an API key ignored");
            return;
        }
        // This only records the key and counts the start in a log, while the Quantcast SDK begins
        // a measurement session reported to Quantcast.
        sApiKey = apiKey;
        sActiveCount++;
        Timber.d("Quantcast %s started %s", apiKey, activity.getClass().getSimpleName());
    }

    public static synchronized void activityStop() {
        if (sActiveCount > 0) {
            sActiveCount--;
            Timber.d("Quantcast %s stopped", sApiKey);
        }
    }

    public static synchronized String getApiKey() {
        return sApiKey;
    }

    public static synchronized int getActiveCount() {
        return sActiveCount;
    }
}
