/*
 * Stand-in for the maker's Sentry client library (com.obdaro.sentry), which is not served: the
 * throwables of an event, in order, and the fingerprint that groups like crashes.
 */
package com.obdaro.sentry.data;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class SentryException {
    private final List<SentryExceptionValue> values;

    private SentryException(List<SentryExceptionValue> values) {
        this.values = values;
    }

    public static SentryException ofValues(List<SentryExceptionValue> values) {
        return new SentryException(values);
    }

    public List<SentryExceptionValue> getExceptionValues() {
        return values;
    }

    /**
     * Each value's type and its first in-app frame; empty when no value has an in-app frame.
     */
    public List<String> calculateFingerprint() {
        ImmutableList.Builder<String> fingerprint = ImmutableList.builder();
        boolean inApp = false;
        for (SentryExceptionValue value : values) {
            fingerprint.add(value.getType());
            for (SentryExceptionValue.Frame frame : value.getFrames()) {
                if (frame.isInApp()) {
                    fingerprint.add(frame.toString());
                    inApp = true;
                    break;
                }
            }
        }
        return inApp ? fingerprint.build() : ImmutableList.<String>of();
    }
}
