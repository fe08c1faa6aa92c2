/*
 * Stand-in for the maker's Sentry client library (com.obdaro.sentry), which is not served: the user
 * an event is about.
 */
package com.obdaro.sentry.data;

public class SentryUser {
    private final String id;

    private SentryUser(String id) {
        this.id = id;
    }

    public static SentryUser withId(String id) {
        return new SentryUser(id);
    }
}
