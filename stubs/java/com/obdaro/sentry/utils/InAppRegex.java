/*
 * Stand-in for the maker's Sentry client library (com.obdaro.sentry), which is not served: tells
 * the app's own frames by their class name.
 */
package com.obdaro.sentry.utils;

import java.util.regex.Pattern;

public class InAppRegex {
    private final Pattern mPattern;

    public InAppRegex(String regex) {
        mPattern = Pattern.compile(regex);
    }

    public boolean isInApp(StackTraceElement element) {
        return mPattern.matcher(element.getClassName()).matches();
    }
}
