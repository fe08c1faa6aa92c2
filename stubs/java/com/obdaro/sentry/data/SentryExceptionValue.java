/*
 * Stand-in for the maker's Sentry client library (com.obdaro.sentry), which is not served: one
 * throwable of an event, with its frames and which of them are the app's own.
 */
package com.obdaro.sentry.data;

import java.util.List;

public class SentryExceptionValue {
    private final String type;
    private final String value;
    private final String label;
    private final List<Frame> frames;

    public SentryExceptionValue(String type, String value, String label, List<Frame> frames) {
        this.type = type;
        this.value = value;
        this.label = label;
        this.frames = frames;
    }

    String getType() {
        return type;
    }

    List<Frame> getFrames() {
        return frames;
    }

    public static class Frame {
        private final String function;
        private final int lineno;
        private final boolean in_app;

        public Frame(StackTraceElement element, boolean inApp) {
            function = element.getClassName() + "." + element.getMethodName();
            lineno = element.getLineNumber();
            in_app = inApp;
        }

        boolean isInApp() {
            return in_app;
        }

        @Override
        public String toString() {
            return function;
        }
    }
}
