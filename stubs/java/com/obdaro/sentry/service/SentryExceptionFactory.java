/*
 * Stand-in for the maker's Sentry client library (com.obdaro.sentry), which is not served: turns a
 * throwable into the values of an event, through the parse hook registered for its class.
 */
package com.obdaro.sentry.service;

import com.obdaro.sentry.Sentry;
import com.obdaro.sentry.data.SentryException;
import com.obdaro.sentry.data.SentryExceptionValue;
import com.obdaro.sentry.utils.InAppRegex;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

public class SentryExceptionFactory {
    private final InAppRegex mInAppFilter;
    private final Map<Class<? extends Throwable>, Sentry.ParseThrowableHook> mParseHooks;

    public SentryExceptionFactory(
            InAppRegex inAppFilter,
            Map<Class<? extends Throwable>, Sentry.ParseThrowableHook> parseHooks
    ) {
        mInAppFilter = inAppFilter;
        mParseHooks = parseHooks;
    }

    public SentryExceptionValue getValue(Throwable throwable) {
        return getValue(throwable, null);
    }

    public SentryExceptionValue getValue(Throwable throwable, String label) {
        ImmutableList.Builder<SentryExceptionValue.Frame> frames = ImmutableList.builder();
        for (StackTraceElement element : throwable.getStackTrace()) {
            frames.add(new SentryExceptionValue.Frame(element, mInAppFilter.isInApp(element)));
        }
        return new SentryExceptionValue(
                throwable.getClass().getName(),
                throwable.getMessage(),
                label,
                frames.build()
        );
    }

    public SentryException parseException(Throwable throwable) {
        return parseException(throwable, true);
    }

    /**
     * With hooks, the hook registered for the throwable's class parses it; otherwise the values are
     * the throwable and then each of its causes.
     */
    public SentryException parseException(Throwable throwable, boolean useHooks) {
        Sentry.ParseThrowableHook hook = useHooks ? mParseHooks.get(throwable.getClass()) : null;
        if (hook != null) {
            return hook.parseThrowable(this, throwable);
        }
        ImmutableList.Builder<SentryExceptionValue> values = ImmutableList.builder();
        Set<Throwable> seen = Sets.newIdentityHashSet();
        for (Throwable t = throwable; t != null && seen.add(t); t = t.getCause()) {
            values.add(getValue(t));
        }
        return SentryException.ofValues(values.build());
    }
}
