/*
 * Stand-in for the maker's Sentry client library (com.obdaro.sentry), which is not served: one
 * crash event, written as JSON.
 */
package com.obdaro.sentry.data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SentryEvent {
    private final String event_id = UUID.randomUUID().toString().replace("-", "");
    private final SentryException exception;
    private Map<String, String> tags;
    private String release;
    private SentryUser user;
    private List<String> fingerprint;
    private final Map<String, Object> extra = new LinkedHashMap<>();

    public SentryEvent(SentryException exception) {
        this.exception = exception;
    }

    public String getEventId() {
        return event_id;
    }

    public SentryException getException() {
        return exception;
    }

    public SentryEvent tags(Map<String, String> tags) {
        this.tags = tags;
        return this;
    }

    public SentryEvent release(String release) {
        this.release = release;
        return this;
    }

    public SentryEvent user(SentryUser user) {
        this.user = user;
        return this;
    }

    public SentryEvent fingerprint(List<String> fingerprint) {
        this.fingerprint = fingerprint;
        return this;
    }

    public SentryEvent addExtra(String key, Object value) {
        extra.put(key, value);
        return this;
    }
}
