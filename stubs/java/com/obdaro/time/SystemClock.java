/*
 * Stand-in for the maker's time library (com.obdaro.time), which is not served: the clock of this
 * machine.
 */
package com.obdaro.time;

import org.joda.time.DateTime;

public final class SystemClock implements Clock {
    private static final SystemClock INSTANCE = new SystemClock();

    public static SystemClock getInstance() {
        return INSTANCE;
    }

    @Override
    public DateTime now() {
        return DateTime.now();
    }

    @Override
    public long timestamp() {
        return System.currentTimeMillis();
    }
}
