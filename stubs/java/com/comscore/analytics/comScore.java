/*
 * Stand-in for comScore's analytics SDK (com.comscore.analytics), whose served build is Android
 * native code that can't load here: it keeps and logs the client id, the publisher secret and
 * whether the app is in the foreground.
 */
package com.comscore.analytics;

import android.content.Context;

import timber.log.Timber;

public final class comScore {
    private static String sCustomerC2;
    private static String sPublisherSecret;
    private static int sForegroundCount;

    private comScore() {
    }

    /**
     * This stub only logs the context and sends nothing, whereas comScore's SDK collects and
     * transmits measurement data.
     */
    public static void setAppContext(Context context) {
        Timber.d("comScore context %s", context);
    }

    public static void setCustomerC2(String clientId) {
        sCustomerC2 = clientId;
    }

    public static void setPublisherSecret(String publisherSecret) {
        sPublisherSecret = publisherSecret;
    }

    public static synchronized void onEnterForeground() {
        sForegroundCount++;
        Timber.d("comScore %s entered foreground", sCustomerC2);
    }

    public static synchronized void onExitForeground() {
        sForegroundCount--;
        Timber.d("comScore %s left foreground", sCustomerC2);
    }

    public static String getCustomerC2() {
        return sCustomerC2;
    }

    public static String getPublisherSecret() {
        return sPublisherSecret;
    }

    public static synchronized boolean isInForeground() {
        return sForegroundCount > 0;
    }
}
